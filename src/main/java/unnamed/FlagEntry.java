/*
 * Compares and hashes entries only by the hash value given at construction, so two entries with
 * the same hash are equal whatever their flags or values, and can stand in for each other as
 * hash-table keys.
 */
package unnamed;

public final class FlagEntry {
    private int hash;
    public boolean active;
    public boolean toggleable;
    public Object[] values;

    public FlagEntry(int hash, boolean toggleable, boolean active, Object[] values) {
        this.hash    = hash;
        this.toggleable = toggleable;
        this.active = active;
        this.values = values;
    }

    public final int hashCode() { return this.hash; }

    public final boolean equals(Object o) {
        if (!(o instanceof FlagEntry)) return false;
        return ((FlagEntry)o).hash == this.hash;
    }
}
