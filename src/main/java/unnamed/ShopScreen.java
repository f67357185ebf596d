/*
 * Runs a shop as a stack of menu levels: column 0 lists items, column 1 is a quantity prompt, and
 * columns 2 and 3 are confirm/cancel menus for buying and selling. Activation builds the rows.
 * After each poll, update reads the open level's column and row to move gold and item counts,
 * while drawLayer, paintItem and handleItem draw panels, price and gold lines, counts and
 * descriptions. selectedItem, quantity and its bounds carry a choice from the list through the
 * prompt to confirmation. Deactivation drops the item list and the two images drawLayer loads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A buy screen while buying is set, a sell screen otherwise. Each menu row's index points into
 * items, so items must be rebuilt whenever the rows are.
 */
public final class ShopScreen extends GameScreen {

    public ShopScreen(GameCanvas canvas) {
        super(canvas);
        // Buy mode by default; buying, multiplier and itemIds are read when onActiveChanged runs,
        // so they must be set before activation.
        buying = true;
        multiplier = 1;
        itemRows = new Vector();
        buyRows = new Vector();
        sellRows = new Vector();
        countRows = new Vector();
        minQuantity = 0;
        maxQuantity = 0;
        quantity = 0;
        selectedItem = null;
        inQuantityPrompt = false;
        // Layout worked for a content height of 320 and a lineStep of 20: listBottom 260,
        // listHeight 210, infoTop 120, visibleRows 10.
        listBottom = GameConfig.contentHeight - 60;
        listHeight = listBottom - 2 * GameConfig.lineStep - 10;
        width = GameConfig.contentWidth;
        infoTop = GameConfig.contentHeight - listHeight + 10;
        height = GameConfig.contentHeight;
        visibleRows = (GameConfig.contentHeight - infoTop) / GameConfig.lineStep;
        // One Vector per column in the order update's switch uses: 0 item list, 1 quantity row, 2
        // buy confirm/cancel, 3 sell confirm/cancel.
        layout = new BattleMenu(new Vector[] { itemRows, countRows,
                buyRows, sellRows }, new int[][] {
                { width - 16, visibleRows, 2, 1, 0, 10, 8, 13 },
                { 104, 1, 0, 1, 0, -1, -1, 0 },
                { 51, 2, 0, 0, 1, -1, -1, 21 },
                { 51, 2, 0, 0, 1, -1, -1, 21 } });
        sellableKinds = (new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13, 14 });
        // Row 0 confirms and row 1 cancels; update only acts on row 0.
        Resources.fillVector(buyRows, new String[] {
            ResourceCache
                    .getString(ResourceCache.buyText),
            ResourceCache
                    .getString(ResourceCache.cancelText)
        }, null);
        Resources.fillVector(sellRows, new String[] {
            ResourceCache
                    .getString(ResourceCache.sellText),
            ResourceCache
                    .getString(ResourceCache.cancelText)
        }, null);
        layout.layoutMode = 5;
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            // A fresh items Vector is made on each activation, so the rows built next index into a
            // list built in the same call.
            layout.reset();
            items = new Vector();
            if (this.buying) {
                buildBuyRows();
            } else {
                buildSellRows();
            }
            // Puts the cursor on the first row of the item list.
            layout.setColumnRow(0, 0);
        } else {
            // items stays null while inactive, and update and the draw methods dereference it, so
            // they rely on the screen being active.
            items.removeAllElements();
            items = null;
            // Releases the label icon (6035) and arrow sheet (6040) that drawLayer fetches through
            // getImage.
            ResourceCache.evict(6035);
            ResourceCache.evict(6040);
        }
    }

    /**
     * Needs itemIds set; a null array throws at itemIds.length. Row i gets index i, so row i's
     * record is element i of items, and values[1] takes the record's first stat.
     */
    private void buildBuyRows() {
        items.removeAllElements();
        itemRows.removeAllElements();
        for (int i = 0; i < itemIds.length; i++) {
            BaitItem bait = ResourceCache.getItemRecord(itemIds[i]);
            items.addElement(bait);
            MenuItem item = new MenuItem(bait.name, bait.description, 1);
            item.index = i;
            item.values[0] = 6046;
            item.values[1] = bait.stats[0];
            item.values[2] = 0;
            itemRows.addElement(item);
        }

    }

    /**
     * Fills items with owned records of the sellable kinds, then builds itemRows with
     * filterMatches, whose rows carry indexes into items. actionId is 1 when hasActiveCount(id, 2)
     * holds and 3 otherwise, the numbers of the quantity column and the sell confirmation column.
     */
    private void buildSellRows() {
        ResourceCache.collectActiveItems(sellableKinds, items);
        Resources.filterMatches(sellableKinds, items, itemRows, 1);
        for (int i = 0; i < itemRows.size(); i++) {
            MenuItem item = (MenuItem) itemRows.elementAt(i);
            if (ResourceCache.hasActiveCount(((BaitItem) items
                    .elementAt(item.index)).id, 2))
                item.actionId = 1;
            else
                item.actionId = 3;
        }

    }

    public final void update() {
        // frame advances even before the canvas is ready, feeding the frame % 52 value that paint
        // passes to drawCheckerBackground.
        frame++;
        if (!GameCanvas.isReady()) {
            return;
        }
        
        int action = layout.poll();
        // column picks which menu the open level shows, and row the entry chosen in it.
        int level = layout.cursor;
        int column = layout.getLevelPart(level, (byte) 0);
        int row = layout.getLevelPart(level, (byte) 1);
        // Shadows the field: the record under the list's cursor at level 0, looked up anew every
        // tick, or null when the list has no current row.
        BaitItem selectedItem = null;
        if (layout.getMenuItem(0) != null) {
            selectedItem = (BaitItem) items.elementAt(layout.getMenuItem(0).index);
        }
        switch (column) {
        default:
            break;

        case 2:
        case 3:
            if (action == 2) {
                if (row == 0) {
                    // Buying charges multiplier * price * quantity, for example 1 * 30 * 3 = 90
                    // gold, and adds quantity to the owned count.
                    if (this.buying) {
                        app.gold -= this.multiplier
                                * selectedItem.price * quantity;
                        ResourceCache.addActiveCount(
                                selectedItem.id, quantity);
                    } else {
                    	// Selling pays 60% per unit, truncated before multiplying: price 7 gives
                    	// 420 / 100 = 4 per unit, so 3 units pay 12 rather than 12.6. The rows are
                    	// then rebuilt so the list reflects the new counts.
                    	int price = (selectedItem.price * 60 / 100) * quantity;
                    	app.addGold( price, true, true);
                        ResourceCache.addActiveCount(
                        		selectedItem.id, -quantity);
                        buildSellRows();
                    }
                }
                // When a quantity prompt was opened for this choice, both it and the confirmation
                // level close; otherwise only the confirmation does.
                if (inQuantityPrompt) {
                    layout.levelsToClose = 2;
                    return;
                } else {
                    layout.levelsToClose = 1;
                    return;
                }
            }
            break;

        case 0:
            if (action == 2) {
                if (buying) {
                    // Refuses when even one unit costs more than the gold held, closing one level
                    // and showing a message.
                    if (this.app.gold < multiplier
                            * selectedItem.price) {
                        layout.levelsToClose = 1;
                        this.app.showDialog(-1, 0,
                                "Số còn lại không đủ",
                                null, true);
                        return;
                    } else if (selectedItem.count >= 99) {
                        layout.levelsToClose = 1;
                        this.app.showDialog(-1, 0,
                                ResourceCache
                                        .getString(ResourceCache.quantityFullText),
                                null, true);
                        return;
                    }
                }
                this.selectedItem = selectedItem;
                quantity = 1;
                inQuantityPrompt = false;
                // The prompt opens when buying, or when selling with more than one free unit
                // (count - used > 1); otherwise quantity stays 1 and inQuantityPrompt false.
                if (buying
                        || !buying
                        && this.selectedItem.count
                                - this.selectedItem.used > 1) {
                    countRows.removeAllElements();
                    inQuantityPrompt = true;
                    if (buying) {
                        minQuantity = 1;
                        int room = 99 - selectedItem.count;
                        // maxQuantity is the smaller of the room under 99 and what gold affords:
                        // count 90, price 30, multiplier 1 gives room 9 costing 270, so 500 gold
                        // allows 9 and 100 gold allows 100 / 30 = 3.
                        if (app.gold < room
                                * multiplier * selectedItem.price) {
                            maxQuantity = app.gold
                                    / (multiplier * selectedItem.price);
                        } else {
                            maxQuantity = room;
                        }
                    } else {
                        minQuantity = 1;
                        // Selling allows up to the units not marked used.
                        maxQuantity = selectedItem.count
                                - selectedItem.used;
                    }
                    quantity = 1;
                    // The row's label stays "1" because drawLayer draws the live quantity instead;
                    // the third argument, 2 or 3, matches the buy or sell confirmation column.
                    MenuItem item = new MenuItem(
                            "1", "", buying ? 2
                                    : 3);
                    countRows.addElement(item);
                }
            }
            if (action == 3) {
                // Action 3 on the list switches to screen 4, leaving the shop.
                this.app.setScreen(4, 0);
                return;
            }
            break;

        case 1:
            // Keys 4 and 5 step quantity down and up within minQuantity to maxQuantity; clearing
            // the keys makes each press count once.
            if (InputState.isKeyDown(4)) {
                if (this.quantity > this.minQuantity) {
                    this.quantity--;
                }
                InputState.clearKeys();
            } else if (InputState.isKeyDown(5)) {
                if (this.quantity < this.maxQuantity) {
                    this.quantity++;
                }
                InputState.clearKeys();
            }
            break;
        }

    }

    public final void paint(Graphics g) {
        RenderUtil.drawCheckerBackground(g, frame
                % 52, true);
        g.setClip(0, 0, GameConfig.contentWidth, GameConfig.contentHeight);
        layout.paint(this, g);
        RenderUtil.restoreOrigin(g);
        RenderUtil.drawTopCorners(g, GameConfig.viewHeight);
    }

    public final boolean drawLayer(Graphics g, int level) {
        switch (layout.getLevelPart(level, (byte) 0)) {
        default:
            break;

        case 2:
        case 3:
            break;

        case 0:
            BaitItem bait = null;
            MenuItem itm = layout.getMenuItem(level);
            if (itm != null) {
                bait = (BaitItem) items.elementAt(itm.index);
            }
            // With the constructor's worked layout numbers, the description rule sits at 206, the
            // price row's rule at 258 and the gold row's at 285.
            int descriptionLineY = listHeight - 4;
            int menuLeft = layout.left;
            int infoLineY = listBottom - 2;
            int lineRight = width + 12;
            RenderUtil.fillPanel(g, 0, 0, width, height,
                    0);
            SpriteSheet labelIcon = ResourceCache
                    .getImage(6035);
            // Each rule is a light line with a slightly darker line one pixel below it.
            g.setColor(0xf1f0df);
            g.drawLine(-4, descriptionLineY, lineRight, descriptionLineY);
            g.drawLine(-4, infoLineY, lineRight, infoLineY);
            g.setColor(0xeae8d4);
            g.drawLine(-4, descriptionLineY + 1, lineRight, descriptionLineY + 1);
            g.drawLine(-4, infoLineY + 1, lineRight, infoLineY + 1);
            // The icon's bottom sits 2 pixels above the end of a 24-pixel row that starts at the
            // rule.
            labelIcon.draw(g, menuLeft + 2,
                    infoLineY + 24 - 2 - labelIcon.getFrameHeight());
            int price = 0;
            String label = null;
            // The price shown matches what update applies per unit: price * multiplier when
            // buying, price * 60 / 100 when selling, and 0 with no current row.
            if (this.buying) {
                label = ResourceCache
                        .getString(ResourceCache.buyPriceText);
                price = bait != null ? bait.price
                        * this.multiplier : 0;
            } else {
                label = ResourceCache
                        .getString(ResourceCache.sellPriceText);
                price = bait != null ? bait.price * 60 / 100
                        : 0;
            }
            RenderUtil.drawWrappedTextSimple(label, 0x64, 0, 1,
                    g, menuLeft + labelIcon.getFrameWidth() + 6,
                    infoLineY
                            + (24 - GameConfig.lineHeight),
                    GameConfig.drawShadow);
            RenderUtil.drawNumber(price, 2, g, width
                    - 8, infoLineY + 5);
            // The gold row repeats the price row's layout 27 pixels lower.
            infoLineY += 27;
            g.setColor(0xf1f0df);
            g.drawLine(-4, infoLineY, lineRight, infoLineY);
            g.setColor(0xeae8d4);
            g.drawLine(-4, infoLineY + 1, lineRight, infoLineY + 1);
            labelIcon.draw(g, menuLeft + 2,
                    infoLineY + 24 - 2 - labelIcon.getFrameHeight());
            label = ResourceCache
                    .getString(ResourceCache.goldText);
            RenderUtil.drawWrappedTextSimple(label, 0x64, 0, 1,
                    g, menuLeft + labelIcon.getFrameWidth() + 6,
                    infoLineY
                            + (24 - GameConfig.lineHeight),
                    GameConfig.drawShadow);
            RenderUtil.drawNumber(app.gold, 2, g,
                    width - 8, infoLineY + 5);
            RenderUtil.drawInset(g, 0, 0, width, height,
                    0);
            return false;

        case 1:
            int boxWidth = 80;
            int boxHeight = 25;
            // The 80x25 box is centred horizontally; contentWidth 240 gives boxX 120 - 40 = 80,
            // and contentHeight 320 gives boxY (320 - 24) / 2 = 148.
            int boxX = GameConfig.contentWidth / 2
                    - boxWidth / 2;
            int boxY = (GameConfig.contentHeight
                    - 24) / 2;
            SpriteSheet arrows = ResourceCache
                    .getImage(6040);
            // Centres the arrow frames vertically in the 25-pixel box.
            int arrowOffsetY = (25 - arrows.getFrameHeight()) / 2;
            RenderUtil.fillPanel(g, boxX, boxY, boxWidth, boxHeight,
                    0);
            // A 34x18 dark rectangle under a 32x16 light one inset by a pixel gives the number
            // field a one-pixel border.
            RenderUtil.fillRectColor(g, boxX + 23,
                    boxY + 3, 34, 18, 0x5f4931);
            RenderUtil.fillRectColor(g, boxX + 24,
                    boxY + 4, 32, 16, 0xedebd7);
            // Frame 1 goes at the left edge and frame 0 at the right, each 6 pixels in.
            arrows.draw(g, 1, boxX + 6, boxY + arrowOffsetY);
            arrows.draw(g, 0, boxX + boxWidth - 6
                    - arrows.getFrameWidth(), boxY
                    + arrowOffsetY);
            RenderUtil.drawNumber(quantity, 1, g, boxX
                    + boxWidth / 2, boxY + 3);
            RenderUtil.drawInset(g, boxX, boxY, boxWidth, boxHeight,
                    0);
            return true;
        }
        return false;
    }

    public final void paintItem(Graphics g, int level, MenuItem item, int x,
            int y) {
        // Only list rows get extra drawing, and only in sell mode: the free count (count - used)
        // near the row's right edge. Buy rows draw nothing here.
        if (layout.getLevelPart(level, (byte) 0) == 0) {
            if (item == null) {
                return;
            }
            BaitItem bait = (BaitItem) items
                    .elementAt(item.index);
            if (!buying) {
                RenderUtil.drawNumber(
                        bait.count
                                - bait.used, 2, g,
                        x + (layout.width - layout.padding - 6),
                        y);
                return;
            }
        }
    }

    public final boolean handleItem(Graphics g, int level, MenuItem item) {
        // Draws the current item's description in the band starting at listHeight, just under the
        // description rule at listHeight - 4.
        RenderUtil.drawCenteredText(g, item.description,
                10, listHeight, width - 16, 2);
        return true;
    }

    public final boolean showsLevel(int level) {
        // Levels showing the list (column 0) are always drawn; others only while they are the top level.
        if (layout.getLevelPart(level, (byte) 0) == 0) {
            return true;
        }
        if (level == layout.cursor) {
            return true;
        }
        return false;
    }

    /**
     * Item ids offered for buying; read by buildBuyRows on activation.
     */
    public int[] itemIds;
    public boolean buying;
    /**
     * Scales buy prices and the gold checks; sell prices ignore it.
     */
    public int multiplier;
    private BattleMenu layout;
    private Vector items;
    private Vector itemRows;
    private Vector buyRows;
    private Vector countRows;
    private Vector sellRows;
    private int scrollOffset;
    private int listBottom;
    private int listHeight;
    private int width;
    private int height;
    private int visibleRows;
    private int infoTop;
    private int frame;
    private int scrollPos;
    /**
     * Bounds for quantity, set when the quantity prompt opens.
     */
    private int minQuantity;
    private int maxQuantity;
    private int quantity;
    private BaitItem selectedItem;
    /**
     * Decides whether confirming closes two levels or one.
     */
    private boolean inQuantityPrompt;
    private short sellableKinds[];
    
}
