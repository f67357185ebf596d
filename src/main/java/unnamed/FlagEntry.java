package unnamed;

public final class FlagEntry {
    private int hash;
    public boolean active;
    public boolean toggleable;
    public Object[] values;

    public FlagEntry(int hash, boolean enabled, boolean visible, Object[] payload) {
        this.hash    = hash;
        this.toggleable = enabled;
        this.active = visible;
        this.values = payload;
    }

    /**
     * Equality and hash use only the stored hash and ignore the flags and payload, so entries with
     * the same hash are interchangeable as keys.
     */
    public final int hashCode() { return this.hash; }

    public final boolean equals(Object o) {
        if (!(o instanceof FlagEntry)) return false;
        return ((FlagEntry)o).hash == this.hash;
    }
}
