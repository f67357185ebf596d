/*
 * Holds a keys array and a values array together, storing the references passed in.
 */
package unnamed;

public final class ObjectPair {
    public Object[] keys;
    public Object[] values;

    public ObjectPair(Object[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
     }
}
