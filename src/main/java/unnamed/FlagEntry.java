package unnamed;

public final class FlagEntry {
    private int hash;
    public boolean visible;
    public boolean enabled;
    public Object[] payload;

    public FlagEntry(int hash, boolean enabled, boolean visible, Object[] payload) {
        this.hash    = hash;
        this.enabled = enabled;
        this.visible = visible;
        this.payload = payload;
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
