package unnamed;

/**
 * One row of a BattleMenu column.
 */
public final class MenuItem {
    public String label;
    public String description;
    /** Column opened when the row is confirmed; 0 or less opens none. */
    public int actionId;
    /** Index into the screen's data Vector. */
    public int index = -1;
    /** Icon sheet, icon frame, amount, colour index. */
    public int[] values = new int[4];

    /**
     * index starts at -1, which is no position in the Vector, and all four values start at zero.
     */
    public MenuItem(String label, String description, int actionId) {
        this.label = label;
        this.description = description;
        this.actionId = actionId;
    }
}
