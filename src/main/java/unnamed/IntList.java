/*
 * Implements a fixed-capacity stack of ints. add throws RuntimeException when the stack is full,
 * and pop and peek throw it when the stack is empty.
 */
package unnamed;

public final class IntList {
    private int[] stack;
    public int size;

    public IntList(int capacity) {
        if (capacity <= 0) throw new RuntimeException();
        stack = new int[capacity];
    }

    public final void add(int v) {
        if (size < stack.length) stack[size++] = v;
        else throw new RuntimeException();
    }

    public final int pop() {
        if (size > 0) return stack[--size];
        throw new RuntimeException();
    }

    public final int peek() {
        if (size > 0) return stack[size - 1];
        throw new RuntimeException();
    }

    /**
     * The bound here is capacity, not size, so an index at or above size returns whatever was last
     * stored there, or 0.
     */
    public final int get(int idx) {
        if (idx >= 0 && idx < stack.length) return stack[idx];
        throw new RuntimeException();
    }
}
