package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The cascading column menu. Each column is a Vector of MenuItems with a layout row: width,
 * visible rows, row style (2: icon rows with an amount, on the screen's own panel), a flag the
 * widget keeps, a small centred box, x and y in content coordinates (-1 centres) and an indent; a
 * level is boxed when it is a small box or an indented list of plain rows. Confirming a row whose
 * actionId is above 0 opens that column as the next level. Levels form a stack of four ints each:
 * column, selected row, first visible row.
 */
public final class BattleMenu {
    public Vector[] columns;
    private int[][] layouts;
    /** The level stack, four ints per level. */
    public int[] levelStack = new int[64];
    private int[] rememberedRows;
    /** The top (active) level. */
    public int cursor;
    /** Levels to close at the next poll; a child not yet opened counts as one. */
    public int levelsToClose;
    /** Per level: every row is chosen (a whole-side target). */
    public boolean[] allSelected = new boolean[16];
    /** The top level moves with left/right instead of up/down. */
    public boolean horizontal;
    /** A layout hint the screens set; the widget keeps it. */
    public int layoutMode;
    private int pendingChild = -1;

    /** Geometry of the level being drawn. */
    public int left;
    public int top;
    public int width;
    public int height;
    public int rowHeight = GameConfig.lineStep;
    public int padding = 4;
    public int margin = 5;

    public BattleMenu(Vector[] columns, int[][] layouts) {
        this.columns = columns;
        this.layouts = layouts;
        this.rememberedRows = new int[columns.length];
    }

    /**
     * Reads the keys once per update: 0 nothing, 1 the row moved, 2 confirm, 3 back. Confirm and
     * back refer to the level that was on top when the key came; the child opens, and the level
     * closes, at the next poll.
     */
    public int poll() {
        // A closing and a child still to open are both applied here, on the poll after the key,
        // and no key is read on that poll.
        if (levelsToClose > 0 || pendingChild >= 0) {
            int pops = levelsToClose;
            levelsToClose = 0;
            // A close that comes while a child is still pending cancels the child instead of
            // closing an open level.
            if (pendingChild >= 0 && pops > 0) {
                pops--;
            } else if (pendingChild >= 0) {
                push(pendingChild);
            }
            pendingChild = -1;
            // Level 0 never closes. The row of each closed level is kept for its column, so
            // reopening that column restores it.
            for (; pops > 0 && cursor > 0; pops--) {
                rememberedRows[levelStack[cursor << 2]] = levelStack[(cursor << 2) + 1];
                allSelected[cursor--] = false;
            }
            return 0;
        }
        Vector column = columns[levelStack[cursor << 2]];
        int size = column.size();
        int row = clampRow(cursor);
        // A column with one visible row and several items cycles on either key pair.
        boolean carousel = layouts[levelStack[cursor << 2]][1] == 1 && size > 1;
        boolean back = InputState.isKeyDown(horizontal || carousel ? 4 : 2) || carousel && InputState.isKeyDown(2);
        boolean next = InputState.isKeyDown(horizontal || carousel ? 5 : 3) || carousel && InputState.isKeyDown(3);
        // A column with one row or none ignores the move keys and leaves them uncleared.
        if ((back || next) && size > 1) {
            InputState.clearKeys();
            // Adding size - 1 steps back with wrap-around; for example row 0 of 5 becomes row 4.
            setRow(cursor, (row + (next ? 1 : size - 1)) % size);
            return 1;
        }
        if (InputState.isKeyDown(6)) {
            InputState.clearKeys();
            MenuItem item = getMenuItem(cursor);
            // Confirm returns 2 even when the row opens no child.
            if (item != null && item.actionId > 0) {
                pendingChild = item.actionId;
            }
            return 2;
        }
        if (InputState.isKeyDown(7)) {
            InputState.clearKeys();
            // Back on the root level returns 3 but closes nothing.
            if (cursor > 0) {
                levelsToClose = 1;
            }
            return 3;
        }
        return 0;
    }

    private void push(int column) {
        cursor++;
        levelStack[cursor << 2] = column;
        // The first visible row resets to 0, then setRow scrolls it to the remembered row.
        levelStack[(cursor << 2) + 2] = 0;
        setRow(cursor, rememberedRows[column]);
    }

    private int clampRow(int level) {
        int size = columns[levelStack[level << 2]].size();
        int row = levelStack[(level << 2) + 1];
        // An empty column ends at row 0: size - 1 is -1, which setRow raises to 0.
        if (row >= size || row < 0) {
            setRow(level, row >= size ? size - 1 : 0);
        }
        return levelStack[(level << 2) + 1];
    }

    private void setRow(int level, int row) {
        int at = level << 2;
        int visible = layouts[levelStack[at]][1];
        // Negative rows become 0. The window then scrolls just enough to keep the row visible; for
        // example 4 visible, first 0 and row 5 gives a first row of 2.
        levelStack[at + 1] = row = Math.max(row, 0);
        if (row < levelStack[at + 2]) {
            levelStack[at + 2] = row;
        } else if (row >= levelStack[at + 2] + visible) {
            levelStack[at + 2] = row - visible + 1;
        }
    }

    /** A part of a level: 0 its column, 1 its selected row. */
    public int getLevelPart(int level, byte part) {
        return levelStack[(level << 2) + part];
    }

    /** Presets the row of a column, and moves an open level that shows that column. */
    public void setColumnRow(int column, int row) {
        // Stored clamped at 0 so the next push of that column starts in range.
        rememberedRows[column] = Math.max(row, 0);
        for (int level = 0; level <= cursor; level++) {
            if (levelStack[level << 2] == column) {
                setRow(level, row);
            }
        }
    }

    public MenuItem getMenuItem(int level) {
        if (level < 0 || level > cursor) {
            return null;
        }
        Vector column = columns[levelStack[level << 2]];
        int row = levelStack[(level << 2) + 1];
        return row >= 0 && row < column.size() ? (MenuItem) column.elementAt(row) : null;
    }

    public void reset() {
        cursor = 0;
        levelsToClose = 0;
        pendingChild = -1;
        // The root level always shows column 0.
        levelStack[0] = 0;
        levelStack[2] = 0;
        setRow(0, rememberedRows[0]);
        for (int i = 0; i < allSelected.length; i++) {
            allSelected[i] = false;
        }
    }

    /** Sets the top of the level being drawn; the screen calls it from drawLayer. */
    public void setTop(int y) {
        top = y;
    }

    /** Draws every level the screen shows, through the screen's hooks. */
    public void paint(GameScreen screen, Graphics g) {
        for (int level = 0; level <= cursor; level++) {
            if (!screen.showsLevel(level)) {
                continue;
            }
            int at = level << 2;
            int[] layout = layouts[levelStack[at]];
            Vector column = columns[levelStack[at]];
            // Clamping can rewrite the stack while drawing, if a column shrank since the row was
            // set.
            int row = clampRow(level);
            width = layout[0];
            // Visible rows plus a margin above and below; for example 4 rows of 16 with a margin
            // of 5 give 74.
            height = layout[1] * rowHeight + (margin << 1);
            left = layout[5] < 0 ? (GameConfig.contentWidth - width) / 2 : layout[5];
            top = layout[6] < 0 ? (GameConfig.contentHeight - height) / 2 : layout[6];
            // The geometry is set first so the hook can read it or move top; a true result skips
            // the default drawing and handleItem for this level.
            if (screen.drawLayer(g, level)) {
                continue;
            }
            // A small box, or an indented list of plain rows, gets the panel; style 2 draws on the
            // screen's own panel.
            if (layout[4] != 0 || layout[7] != 0 && layout[2] != 2) {
                RenderUtil.fillPanel(g, left, top, width, height, 0);
                RenderUtil.drawInset(g, left, top, width, height, 0);
            }
            int first = levelStack[at + 2];
            for (int i = first; i < column.size() && i < first + layout[1]; i++) {
                MenuItem item = (MenuItem) column.elementAt(i);
                int x = left + padding;
                int y = top + margin + (i - first) * rowHeight;
                // Every row starts with the clip over the whole content area, whatever the
                // previous row's hooks set.
                g.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
                if (!screen.drawItem(g, level, item, i, x, y)) {
                    if (i == row || allSelected[level]) {
                        // The active level is highlighted brighter than the levels under it.
                        g.setColor(level == cursor ? 0x22CEFF : 0x8394B8);
                        g.drawRect(x - 2, y - 1, width - (padding << 1) + 3, rowHeight - 1);
                    }
                    drawRow(g, item, layout, x, y);
                }
                screen.paintItem(g, level, item, x, y);
            }
            MenuItem selected = getMenuItem(level);
            if (selected != null) {
                screen.handleItem(g, level, selected);
            }
        }
    }

    private void drawRow(Graphics g, MenuItem item, int[] layout, int x, int y) {
        int textX = x;
        // values: 0 image id (0 for none), 1 frame, 2 amount, 3 palette index.
        if (item.values[0] > 0) {
            SpriteSheet icon = ResourceCache.getImage(item.values[0]);
            icon.draw(g, item.values[1], x, y + 1);
            textX += icon.getFrameWidth() + 2;
        }
        g.setColor(ByteTable.colors[item.values[3]]);
        if (layout[4] != 0) {
            // Centred text in a small box ignores the icon offset.
            textX = left + (width - RenderUtil.textWidth(item.label)) / 2;
        }
        RenderUtil.drawTextShadow(g, item.label, textX, y, GameConfig.drawShadow);
        if (layout[2] == 2 && item.values[2] > 0) {
            RenderUtil.drawNumber(item.values[2], 2, g, left + width - padding - 2, y);
        }
    }
}
