/*
 * Draws the fishing screen's bait list as a centred panel, with each bait's icon, name and count,
 * and outlines the selected row; setItems fills the list and resets the selection to the first
 * row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The bait list of the fishing screen; the screen moves the selection itself.
 */
final class BaitMenu {
    Object owner;
    Vector items;
    int selected;
    int count;

    BaitMenu(FishingScreen owner) {
        this.owner = owner;
    }

    void setItems(Vector items) {
        this.items = items;
        this.count = items.size();
        this.selected = 0;
    }

    void paint(Graphics g) {
        int w = GameConfig.viewWidth - 40;
        // The panel is one lineStep per bait plus 12 pixels, split as 6 above the first row and 6
        // below; for example, 3 baits with a lineStep of 14 give 54.
        int h = count * GameConfig.lineStep + 12;
        int x = 20;
        int y = (GameConfig.viewHeight - h) / 2;
        RenderUtil.fillPanel(g, x, y, w, h, 0);
        RenderUtil.drawInset(g, x, y, w, h, 0);
        SpriteSheet icons = ResourceCache.getImage(6046);
        for (int i = 0; i < count; i++) {
            BaitItem bait = (BaitItem) items.elementAt(i);
            int ry = y + 6 + i * GameConfig.lineStep;
            if (i == selected) {
                g.setColor(0x22CEFF);
                g.drawRect(x + 3, ry - 1, w - 7, GameConfig.lineStep);
            }
            // The icon frame comes from stats[0], and the name starts just right of that frame.
            icons.draw(g, bait.stats[0], x + 6, ry);
            g.setColor(0xFFFFFF);
            RenderUtil.drawTextShadow(g, bait.name, x + 8 + icons.getFrameWidth(), ry, GameConfig.drawShadow);
            RenderUtil.drawNumber(bait.count, 2, g, x + w - 8, ry);
        }
    }
}
