/*
 * Exercises the start-up and the title menu: the splash logos, the music prompt, the sound level
 * kept in the "config" record, help scrolling, the about page, exit, pausing and new game. Tests
 * set HelpMenuScreen's static flags and GameScreen2.volumeLevel before Play.start or Play.title,
 * because the title reads them. Tests that save settings or exit call Play.awaitEnd, so that the
 * next test boots a new MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** The start and the title screen's jobs. */
@RunWith(MicroEmuRunner.class)
public class TitleTest {
    /**
     * Title carousel rows in order, as matched against level 0's row part in choose.
     */
    static final int NEW_GAME = 0, CONTINUE = 1, SOUND = 2, HELP = 3, ABOUT = 4, GALLERY = 5, EXIT = 6;

    /** Moves the title carousel to entry row and confirms it. */
    static void choose(Play play, int row) {
        HelpMenuScreen title = (HelpMenuScreen) play.game.screen;
        BattleMenu menu = (BattleMenu) Play.field(title, "mainMenu");
        // Up to 10 DOWN presses until the carousel's row part equals the wanted row, then FIRE and
        // two frames for the choice to take effect.
        for (int i = 0; i < 10 && menu.getLevelPart(0, (byte) 1) != row; i++) {
            play.press(Play.DOWN);
        }
        play.press(Play.FIRE);
        play.frames(2);
    }

    static BattleMenu titleMenu(Play play) {
        return (BattleMenu) Play.field(play.game.screen, "mainMenu");
    }

    @Test
    public void splashLogosPlayThenTheTitleMenuShows() {
        HelpMenuScreen.introDone = true;
        Play play = Play.start();
        assertTrue(play.game.screen instanceof LoadingScene);
        int logos = 0;
        int last = -1;
        while (play.game.screen instanceof LoadingScene) {
            int shown = ((Integer) Play.field(play.game.screen, "stageIndex")).intValue();
            // Counts each change of stageIndex while the loading scene runs; three changes are
            // expected before the title appears.
            if (shown != last) {
                logos++;
                last = shown;
            }
            play.frames(1);
        }
        assertEquals(3, logos);
        assertTrue(play.game.screen instanceof HelpMenuScreen);
        assertEquals(Cipher.menuLabels.length, ((java.util.Vector) Play.field(play.game.screen, "mainItems")).size());
    }

    @Test
    public void theMusicPromptTurnsMusicOffOrOn() {
        // With introDone false the music prompt shows. Starting from volume 2, DOWN then FIRE sets
        // it to 0 and marks the intro done. Clearing the flag again and answering with UP then
        // FIRE gives 1.
        HelpMenuScreen.introDone = false;
        Play.set(HelpMenuScreen.class, null, "tutorialDone", Boolean.TRUE);
        GameScreen2.volumeLevel = 2;
        Play play = Play.start();
        play.until("the title", new Play.Check() {
            boolean done(GameCanvas game) {
                return game.screen instanceof HelpMenuScreen;
            }
        });
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertTrue(HelpMenuScreen.introDone);
        assertEquals(0, GameScreen2.volumeLevel);

        HelpMenuScreen.introDone = false;
        play.press(Play.UP);
        play.press(Play.FIRE);
        assertEquals(1, GameScreen2.volumeLevel);
    }

    @Test
    public void soundLevelIsKeptInTheConfigRecord() {
        GameScreen2.volumeLevel = 0;
        Play play = Play.title();
        choose(play, SOUND);
        // From volume 0, two DOWN presses in the sound page then FIRE give 2. saveSettings writes
        // it as config byte 0 and also stops the game loop, hence the awaitEnd.
        play.press(Play.DOWN, 2);
        play.press(Play.FIRE);
        assertEquals(2, GameScreen2.volumeLevel);
        Play.host.saveSettings();
        byte[] config = Resources.loadEncodedBytes("config");
        assertEquals(2, config[0]);
        assertEquals(1, config[1]);
        Play.awaitEnd();
    }

    @Test
    public void helpTextScrollsWithUpAndDown() {
        Play play = Play.title();
        choose(play, HELP);
        assertEquals(2, titleMenu(play).getLevelPart(1, (byte) 0));
        InputState.setKeyState(true, Play.DOWN);
        // Twenty frames with DOWN held make scrollY negative; sixty frames with UP held bring it
        // back exactly to 0, so scrolling stops at the top.
        play.frames(20);
        InputState.setKeyState(false, Play.DOWN);
        int scrolled = ((Integer) Play.field(play.game.screen, "scrollY")).intValue();
        assertTrue(scrolled < 0);
        InputState.setKeyState(true, Play.UP);
        play.frames(60);
        InputState.setKeyState(false, Play.UP);
        assertEquals(0, ((Integer) Play.field(play.game.screen, "scrollY")).intValue());
    }

    @Test
    public void aboutShowsTheBuildTagPage() {
        Play play = Play.title();
        choose(play, ABOUT);
        // About opens level 1 with column 5; RIGHT_SOFT and one more frame return the cursor to
        // level 0.
        assertEquals(1, titleMenu(play).cursor);
        assertEquals(5, titleMenu(play).getLevelPart(1, (byte) 0));
        assertTrue(Cipher.buildTag.length() > 0);
        play.press(Play.RIGHT_SOFT);
        play.frames(1);
        assertEquals(0, titleMenu(play).cursor);
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() {
        Play play = Play.title();
        GameScreen2.volumeLevel = 1;
        choose(play, EXIT);
        // Choosing exit clears the host's running flag and has already written volume 1 into the
        // config record.
        assertFalse(((Boolean) Play.field(Play.host, "running")).booleanValue());
        assertEquals(1, Resources.loadEncodedBytes("config")[0]);
        Play.awaitEnd();
    }

    static byte hostState() {
        return ((Byte) Play.field(Play.host, "state")).byteValue();
    }

    @Test
    public void pausedScreenShowsWhileHiddenAndTheResumeKeyReturns() {
        Play.start();
        Play.host.hideNotify();
        // hideNotify puts the host in state 2, and showNotify alone leaves it there; only a key
        // pressed through the display brings it back to 0.
        assertEquals(2, hostState());
        Play.host.showNotify();
        Play.pause(300);
        assertEquals(2, hostState());
        MIDletBridge.getMIDletAccess(Play.midlet).getDisplayAccess().keyPressed(Play.FIRE);
        // The key is handled off the test thread, so this polls up to 40 times 50 ms for state 0.
        for (int i = 0; i < 40 && hostState() != 0; i++) {
            Play.pause(50);
        }
        // The state is captured, the key released and the host hidden again before asserting, so a
        // failing assertion still leaves the loop parked for the next test.
        byte resumed = hostState();
        MIDletBridge.getMIDletAccess(Play.midlet).getDisplayAccess().keyReleased(Play.FIRE);
        Play.host.hideNotify();
        Play.pause(300);
        assertEquals(0, resumed);
    }

    @Test
    public void newGameRunsItsOpeningScript() {
        Play play = Play.title();
        choose(play, NEW_GAME);
        play.frames(3);
        // The opening script sets flag 0, leaves two fighters and ends in mode 4, the map.
        assertTrue(ResourceCache.isFlagSet(0));
        assertEquals(2, play.game.fighters.size());
        assertEquals(4, play.game.mode);
    }
}
