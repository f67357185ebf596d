/*
 * Drives the shop as a player would. Each test starts a new game and walks into a trader in the
 * village, or opens a shop by script command, then presses keys frame by frame. Shop state is read
 * through reflection: the BattleMenu in "layout", "quantity", "items" and the popup's "text". The
 * level column (0 list, 1 quantity, 2 confirm buy, 3 confirm sell) tells where in the flow the
 * shop is. Expected gold and counts follow from the 300 starting gold and the starting stock the
 * assertions use.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The shop from the map: buy, sell, back and the quantity limits. */
@RunWith(MicroEmuRunner.class)
public class ShopTest {
    /**
     * Village columns on row 9 where the two traders stand; talkTo puts the player one tile to
     * their left.
     */
    static final int SHOPKEEPER = 12, BUYER = 14;

    /** A new game with the player beside the trader at (x, 9); walking into him opens his shop. */
    static Play talkTo(int x) {
        Play play = Play.newGame();
        // Direction 1 with a RIGHT step walks into the trader; mode 3 is the shop screen that
        // talkTo waits for.
        play.talkTo(x - 1, 9, 1, Play.RIGHT, 3);
        assertEquals(3, play.game.mode);
        return play;
    }

    /** Runs a script command, as a talk script runs it. */
    static void run(Play play, String command) {
        // The trailing ";" closes the command as one statement, and element 0 holds its words
        // split on spaces; for example "item 1 96" becomes {"item", "1", "96"}.
        play.game.runCommand((String[]) Resources.split(command + ";", ';', ' ')[0], false);
        play.frames(2);
    }

    static BattleMenu menu(Play play) {
        return (BattleMenu) Play.field(play.game.screen, "layout");
    }

    static int quantity(Play play) {
        return ((Integer) Play.field(play.game.screen, "quantity")).intValue();
    }

    /** The open level's column: 0 the list, 1 the quantity, 2 confirm buy, 3 confirm sell. */
    static int level(Play play) {
        BattleMenu menu = menu(play);
        // Part 0 of the level under the cursor is that level's column, which tells the shop's
        // step.
        return menu.getLevelPart(menu.cursor, (byte) 0);
    }

    /** The item of the selected list row. */
    static BaitItem selected(Play play) {
        Vector items = (Vector) Play.field(play.game.screen, "items");
        // Level 0's selected menu item carries an index into the screen's item Vector, not the
        // item id.
        return (BaitItem) items.elementAt(menu(play).getMenuItem(0).index);
    }

    /** Moves the list down to the row of item id. */
    static void choose(Play play, int id) {
        // At most 20 DOWN presses; the assertion fails if the id is never reached.
        for (int i = 0; i < 20 && selected(play).id != id; i++) {
            play.press(Play.DOWN);
        }
        assertEquals(id, selected(play).id);
    }

    /** The listed item ids, sorted. */
    static String listed(Play play) {
        Vector rows = menu(play).columns[0];
        Vector items = (Vector) Play.field(play.game.screen, "items");
        // The TreeSet sorts the ids and drops duplicates, so toString gives a stable form such as
        // "[1, 2, 20]".
        TreeSet ids = new TreeSet();
        for (int i = 0; i < rows.size(); i++) {
            ids.add(new Integer(((BaitItem) items.elementAt(((MenuItem) rows.elementAt(i)).index)).id));
        }
        return ids.toString();
    }

    static int count(int id) {
        return ResourceCache.getItemRecord(id).count;
    }

    /** The pixels of a w x h area at (x, y), as the game paints the screen. */
    static int[] pixels(Play play, int x, int y, int w, int h) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        // Paints one frame without an update, so reading pixels does not advance the game.
        play.game.render(image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, x, y, w, h);
        return pixels;
    }

    /** The text of the dialog shown. */
    static String message(Play play) {
        assertTrue(PopupDialog.visible);
        return (String) Play.field(Play.field(play.game, "popup"), "text");
    }

    @Test
    public void buyingTakesGoldAndAddsTheChosenQuantity() {
        Play play = talkTo(SHOPKEEPER);
        // DOWN selects item 2. The quantity starts at 1; three RIGHT and one LEFT give 1 + 3 - 1 =
        // 3. Buying costs 3 * 30 = 90 of 300 gold, the stock goes from 2 to 5, and the shop
        // returns to the list.
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(1, level(play));
        play.press(Play.RIGHT, 3);
        play.press(Play.LEFT);
        assertEquals(3, quantity(play));
        play.press(Play.FIRE);
        assertEquals(2, level(play));
        play.press(Play.FIRE);
        assertEquals(300 - 3 * 30, play.game.gold);
        assertEquals(2 + 3, count(2));
        assertEquals(0, level(play));
    }

    @Test
    public void sellingListsOwnedSellableKindsAndPaysSixtyPercent() {
        Play play = talkTo(BUYER);
        // Items 1 (3 owned, price 20) and 100 appear; selling 2 of item 1 pays 2 * (20 * 60 / 100)
        // = 24, so gold is 324 and one is left.
        assertEquals("[1, 2, 20, 23, 100, 101]", listed(play));
        choose(play, 1);
        play.press(Play.FIRE);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertEquals(3, level(play));
        play.press(Play.FIRE);
        assertEquals(300 + 2 * (20 * 60 / 100), play.game.gold);
        assertEquals(1, count(1));
        play.closeDialogs();
        assertEquals(0, level(play));
    }

    @Test
    public void backLeavesTheQuantityThenTheShopForTheMap() {
        Play play = talkTo(SHOPKEEPER);
        play.press(Play.FIRE);
        assertEquals(1, level(play));
        // The first RIGHT_SOFT leaves the quantity for the list; the second leaves the shop for
        // the map (mode 4) with gold and stock untouched.
        play.press(Play.RIGHT_SOFT);
        assertEquals(0, level(play));
        play.press(Play.RIGHT_SOFT);
        assertEquals(4, play.game.mode);
        assertEquals(300, play.game.gold);
        assertEquals(3, count(1));
    }

    @Test
    public void theQuantityBoxShowsTheChosenQuantityAndNothingBesideIt() {
        Play play = talkTo(SHOPKEEPER);
        // The area beside the quantity box must look the same before and after the box opens. The
        // box's digits area changes when the quantity goes to 2 and is identical again back at 1.
        int[] beside = pixels(play, 64, 140, 16, 40);
        play.press(Play.FIRE);
        assertArrayEquals(beside, pixels(play, 64, 140, 16, 40));
        int[] one = pixels(play, 104, 152, 32, 16);
        play.press(Play.RIGHT);
        assertFalse(Arrays.equals(one, pixels(play, 104, 152, 32, 16)));
        play.press(Play.LEFT);
        assertArrayEquals(one, pixels(play, 104, 152, 32, 16));
    }

    @Test
    public void buyingIsRefusedWhenGoldIsShortOrTheStackIsFull() {
        Play play = talkTo(SHOPKEEPER);
        // With 19 gold the shop refuses at once with a message and never enters the quantity
        // prompt.
        play.game.gold = 19;
        play.press(Play.FIRE);
        assertEquals("Số còn lại không đủ", message(play));
        assertFalse(((Boolean) Play.field(play.game.screen, "inQuantityPrompt")).booleanValue());
        play.closeDialogs();
        assertEquals(0, level(play));
        play.game.gold = 300;
        // Adding 96 to the 3 owned makes 99, so buying more is refused with the full-stack text
        // and gold stays 300.
        run(play, "item 1 96");
        play.press(Play.FIRE);
        assertEquals(ResourceCache.getString(ResourceCache.quantityFullText), message(play));
        play.closeDialogs();
        assertEquals(0, level(play));
        assertEquals(300, play.game.gold);
        assertEquals(99, count(1));
    }

    @Test
    public void theBuyQuantityStepsOncePerPressAndStopsAtTheRoomUnder99AndAtWhatGoldPays() {
        Play play = Play.newGame();
        run(play, "shop 1 2 1 2");
        // Item 1 at 3 + 94 = 97 leaves room for 99 - 97 = 2, so five RIGHT presses stop at 2.
        run(play, "item 1 94");
        play.press(Play.FIRE);
        play.press(Play.RIGHT, 5);
        assertEquals(99 - 97, quantity(play));
        play.press(Play.RIGHT_SOFT);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.RIGHT, 9);
        // For item 2 the cap is what gold pays: 300 / (2 * 30) = 5. Nine LEFT presses stop at 1.
        assertEquals(300 / (2 * 30), quantity(play));
        play.press(Play.LEFT, 9);
        assertEquals(1, quantity(play));
        // Holding RIGHT for four frames counts as one press: the quantity steps from 1 to 2 only.
        InputState.setKeyState(true, Play.RIGHT);
        play.frames(4);
        InputState.setKeyState(false, Play.RIGHT);
        assertEquals(2, quantity(play));
        play.press(Play.RIGHT, 9);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        // Buying 5 spends all 300 gold and raises item 2 from 2 to 7.
        assertEquals(0, play.game.gold);
        assertEquals(2 + 5, count(2));
    }

    @Test
    public void theSellQuantityStopsAtWhatIsOwnedAndOneLeftSkipsIt() {
        Play play = talkTo(BUYER);
        choose(play, 1);
        play.press(Play.FIRE);
        // The sell quantity stops at the 3 owned. Selling them all removes item 1 from the list.
        play.press(Play.RIGHT, 5);
        assertEquals(3, quantity(play));
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.closeDialogs();
        assertEquals(0, count(1));
        assertEquals("[2, 20, 23, 100, 101]", listed(play));
        choose(play, 100);
        // With one item 100 owned the quantity step is skipped and FIRE goes straight to the sell
        // confirm (column 3). Gold ends at 300 + 3 * 12 + 200 * 60 / 100 = 456.
        play.press(Play.FIRE);
        assertEquals(3, level(play));
        play.press(Play.FIRE);
        assertEquals(300 + 3 * 12 + 200 * 60 / 100, play.game.gold);
        assertEquals("[2, 20, 23, 101]", listed(play));
    }

    @Test
    public void allTenVisibleRowsStartAboveTheDescriptionLine() {
        Play play = talkTo(SHOPKEEPER);
        BattleMenu menu = menu(play);
        // Four pixels above listHeight is taken as the description line; the tenth row (index 9)
        // must start above it.
        int line = ((Integer) Play.field(play.game.screen, "listHeight")).intValue() - 4;
        assertTrue(menu.top + menu.margin + 9 * menu.rowHeight < line);
    }
}
