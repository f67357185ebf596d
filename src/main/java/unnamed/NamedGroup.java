package unnamed;

/**
 * The movement controller of a map entity, registered by name; this base kind stands still.
 */
public class NamedGroup {
    protected GameCanvas game;
    /** Entity id found in the cell a move was refused for, or -1 for a wall. */
    public int blockingEntity = -1;
    public boolean keysReleased;

    public NamedGroup(GameCanvas game) {
        this.game = game;
    }

    public boolean enterState(TileLayer layer) {
        return true;
    }

    /** Puts the entity on the grid at its pixel position, keeping the cell it covers. */
    public void refresh(TileLayer layer) {
        // Shifting by 4 gives 16-pixel cells, so pixel 37 lands in cell 2. The tile and cell
        // fields get the same value.
        layer.tileX = layer.cellX = (short) (layer.pixelX >> 4);
        layer.tileY = layer.cellY = (short) (layer.pixelY >> 4);
        int cell = layer.cellY * layer.columns + layer.cellX;
        // The cell's old byte goes into savedCell before the cell is overwritten with entityId +
        // 10. canMoveTo reads that marker back.
        layer.savedCell = layer.cells[cell];
        layer.cells[cell] = (byte) (layer.entityId + 10);
    }

    /** Sets the next direction (moveDirection) and step count (stepsLeft); standing still by default. */
    public void nextMove(TileLayer layer) {
    }

    public boolean canMoveTo(TileLayer layer, int x, int y) {
        if (Resources.isWalkable(layer, x, y)) {
            return true;
        }
        // The bounds are checked before indexing. A byte of 10 or more marks an entity, so a byte
        // of 13 names entity 3.
        if (x >= 0 && y >= 0 && x < layer.columns && y < layer.rows && layer.cells[y * layer.columns + x] >= 10) {
            blockingEntity = layer.cells[y * layer.columns + x] - 10;
        }
        return false;
    }

    public boolean tryAction(TileLayer layer, int target) {
        return false;
    }

    public void finishStep(TileLayer layer) {
    }
}
