package unnamed;

/**
 * An item or skill record from the item table, with the party's count of it.
 */
public final class BaitItem {
    public short id;
    public byte quality;
    public String name;
    public String description;
    public short kind;
    /** Icon frame, effect id, cost or weapon type, then effect values. */
    public short[] stats;
    public int price;
    public int count;
    /** Units equipped. */
    public int used;

    public BaitItem(short id, byte quality, String name, String description, short kind, short[] stats, short[] prices) {
        this.id = id;
        this.quality = quality;
        this.name = name;
        this.description = description;
        this.kind = kind;
        this.stats = stats;
        // Only the first entry of prices is kept; a null table gives a price of 0.
        this.price = prices == null ? 0 : prices[0];
    }
}
