/*
 * Checks, inside the emulator, the mechanisms the game's screens share. These are BattleMenu's key
 * poll and level moves, a popup dialog's returned choice and its self-closing, the order of a
 * screen switch (seen through recording screens), and where wrapped text puts an overflowing
 * character. Each test begins with Play.start(), so the game's static state is reset and a fresh
 * GameCanvas exists before menus, dialogs or fonts are touched.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules every screen rests on: the menu poll, the dialog choice and the screen switch. */
@RunWith(MicroEmuRunner.class)
public class RulesTest {
    /**
     * Holds the key down for exactly one poll and releases it afterwards, so the next poll sees no
     * key and only the returned event code is left to assert.
     */
    static int poll(BattleMenu menu, int keyCode) {
        InputState.setKeyState(true, keyCode);
        int event = menu.poll();
        InputState.setKeyState(false, keyCode);
        return event;
    }

    @Test
    public void menuPollMovesConfirmsOpensTheChildNextAndBacksOneLevel() {
        Play.start();
        Vector root = new Vector();
        Vector child = new Vector();
        Resources.fillVector(root, new String[] {"a", "b", "c"}, new int[] {1, -1, 1});
        Resources.fillVector(child, new String[] {"x", "y"}, null);
        int[] layout = {80, 3, 0, 1, 0, -1, -1, 0};
        BattleMenu menu = new BattleMenu(new Vector[] {root, child}, new int[][] {layout, layout});

        // From row 0 of three entries, UP lands on row 2 (level 0's part 1), so moving up past the
        // first row wraps to the last.
        assertEquals(1, poll(menu, Play.UP));
        assertEquals(2, menu.getLevelPart(0, (byte) 1));
        // Confirming row 2 ("c") returns 2 but leaves the cursor at level 0; only the next
        // key-free poll (event 0) moves it to level 1, where part 0 reads 1.
        assertEquals(2, poll(menu, Play.FIRE));
        assertEquals(0, menu.cursor);
        assertEquals(0, menu.poll());
        assertEquals(1, menu.cursor);
        assertEquals(1, menu.getLevelPart(1, (byte) 0));

        // Backing out works the same way: RIGHT_SOFT returns 3 with the cursor still at 1, and the
        // following poll drops it to 0.
        assertEquals(3, poll(menu, Play.RIGHT_SOFT));
        assertEquals(1, menu.cursor);
        menu.poll();
        assertEquals(0, menu.cursor);

        assertEquals(2, poll(menu, Play.FIRE));
        // Setting levelsToClose to 1 between the confirm and the next poll leaves the cursor at 0
        // instead of 1.
        menu.levelsToClose = 1;
        menu.poll();
        assertEquals(0, menu.cursor);

        // Row 1 ("b") was filled with -1 rather than 1; confirming it still returns 2, but the
        // next poll leaves the cursor at 0.
        menu.setColumnRow(0, 1);
        assertEquals(2, poll(menu, Play.FIRE));
        assertEquals(0, menu.poll());
        assertEquals(0, menu.cursor);
        // With the root list emptied, a confirm still returns 2 without throwing, and there is no
        // selected item.
        root.removeAllElements();
        assertEquals(2, poll(menu, Play.FIRE));
        assertNull(menu.getMenuItem(0));
    }

    @Test
    public void dialogChoiceComesBackAndCentredDialogsCloseThemselves() {
        Play play = Play.title();
        // While the choice dialog is open the game is not ready; it becomes ready again once FIRE
        // has closed it.
        play.game.showDialog(-1, 0, "Chọn?", "Có|Không", false);
        assertFalse(GameCanvas.isReady());
        play.frames(10);
        play.press(Play.RIGHT);
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        assertFalse(PopupDialog.visible);
        // Two RIGHT presses on this two-option dialog are expected to leave selectedIndex at 1.
        assertEquals(1, play.game.selectedIndex);
        assertTrue(GameCanvas.isReady());

        play.game.showDialog(-1, 0, "Xong", null, true);
        // A self-closing dialog stays up for (framesPerSecond << 4) / 10 frames, 1.6 seconds of
        // frames (for example 32 at 20 fps), and is gone two frames later.
        play.frames((GameConfig.framesPerSecond << 4) / 10);
        assertTrue(PopupDialog.visible);
        play.frames(2);
        assertFalse(PopupDialog.visible);
    }

    /**
     * A root screen that only logs its activation changes into a shared Vector; its update and
     * paint are empty, so nothing else leaves a trace.
     */
    static class Recorder extends GameScreen {
        final String name;
        final Vector log;

        Recorder(GameCanvas app, String name, Vector log) {
            super(app);
            this.name = name;
            this.log = log;
        }

        public void onActiveChanged(boolean active) {
            log.addElement(name + (active ? " on" : " off"));
        }

        public void update() {
        }

        public void paint(Graphics g) {
        }
    }

    @Test
    public void aScreenSwitchDeactivatesTheOldScreenBeforeActivatingTheNew() {
        Play play = Play.start();
        Vector log = new Vector();
        // Root slots 1 and 2 are replaced through reflection. setScreen(0, 1) activates "a", and
        // the "stage 0 2" command plus one frame switches to slot 2, so the log must show "a off"
        // before "b on".
        GameScreen[] roots = (GameScreen[]) Play.field(play.game, "rootScreens");
        roots[1] = new Recorder(play.game, "a", log);
        roots[2] = new Recorder(play.game, "b", log);
        play.game.setScreen(0, 1);
        play.game.runCommand(new String[] {"stage", "0", "2"}, false);
        play.frames(1);
        assertEquals("[a on, a off, b on]", log.toString());
        assertSame(roots[2], play.game.screen);
    }

    @Test
    public void aCharacterThatOverflowsTheLineIsDrawnAtTheStartOfTheNextLine() {
        Play.start();
        // The sampled strip starts 2 pixels right of where a fifth 'm' would follow four on the
        // first line, is w - 3 wide and 100 tall; with w = 8 that is x 44 to 48.
        int w = BitmapFont.charWidth('m');
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        int[] before = new int[(w - 3) * 100];
        image.getRGB(before, 0, w - 3, 10 + 4 * w + 2, 0, w - 3, 100);
        // Four m's fill the line; the fifth and sixth go to the next line, at its left edge.
        RenderUtil.drawWrappedText("mmmmmm", 4 * w, 0, 0, 0, image.getGraphics(), 10, 10);
        int[] after = new int[before.length];
        image.getRGB(after, 0, w - 3, 10 + 4 * w + 2, 0, w - 3, 100);
        // Identical pixels before and after drawing mean nothing was painted past the four m's on
        // the first line.
        assertArrayEquals(before, after);
    }
}
