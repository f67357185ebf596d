/*
 * Fixed-capacity FIFO queue on an array: push writes at tail, pop takes from head, and both wrap
 * modulo the array length. Pushing when full or popping when empty throws RuntimeException.
 */
package unnamed;

public final class RingBuffer
{
  public Object[] items;
  public int head;
  private int tail;
  public int modCount;
  public int size;

  public RingBuffer(int capacity)
  {
    if (capacity <= 0)
    {
      throw new RuntimeException();
    }

    this.items = new Object[capacity];
  }

  /**
   * Wraps the given array as a full queue with head and tail at 0, so a push throws until
   * something has been popped.
   */
  public RingBuffer(Object[] initialItems)
  {
    if (initialItems == null)
    {
      throw new RuntimeException();
    }

    this.items = initialItems;
    this.size = initialItems.length;
  }

  public final void push(Object newItem)
  {
    int nextTail = (this.tail + 1) % this.items.length;

    if (this.size < this.items.length) {
      this.items[this.tail] = newItem;
      this.tail = nextTail;
      this.size += 1;
      return;
    }

    throw new RuntimeException();
  }

  public final Object pop()
  {
    int nextHead = (this.head + 1) % this.items.length;

    if (this.size > 0) {
      Object res = this.items[this.head];
      this.items[this.head] = null;
      this.head = nextHead;
      this.size -= 1;
      return res;
    }

    throw new RuntimeException();
  }

  /**
   * index counts from head and wraps; for example, with capacity 4 and head 3, index 2 reads slot
   * 1.
   */
  public final Object peek(int index)
  {
    return this.items[((index + this.head) % this.items.length)];
  }

  public final void clear()
  {
    // Each pop nulls its slot before the indices are reset.
    while (this.size > 0) {
      pop();
    }

    this.head = 0;
    this.tail = 0;
    this.size = 0;
    this.modCount = 0;
  }
}
