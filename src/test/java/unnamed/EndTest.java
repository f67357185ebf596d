/*
 * Drives the game through its closing paths. A lost battle and the story's last scene each reach
 * the end screen and then start over. When the game data holds "cmcc", the exit entry opens an
 * exit screen that can go back or quit. Gallery entries open, refuse, or unlock once billing
 * reports paid, and pointer taps become key presses. Each test builds its game through Play, steps
 * frames and reads private fields by reflection through Play.field. endsAndStartsOver is the
 * shared tail of both end-screen tests.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import operator.Billing;

/** The end screen, the operator exit screen, the gallery and touch input. */
@RunWith(MicroEmuRunner.class)
public class EndTest {
    /**
     * Waits for an EndScreen and checks its outcome field: 0 after a defeat, 1 after the cleared
     * story. It then runs two seconds of frames plus two so the end screen can time out. The
     * host's menuScreen reading null afterwards is the sign that the game has started over.
     */
    static void endsAndStartsOver(Play play, boolean defeated) {
        play.until("the end screen", new Play.Check() {
            boolean done(GameCanvas game) {
                return game.screen instanceof EndScreen;
            }
        });
        assertEquals(defeated ? 0 : 1, ((Integer) Play.field(play.game.screen, "outcome")).intValue());
        play.frames(2 * GameConfig.framesPerSecond + 2);
        assertNull(Play.field(Play.host, "menuScreen"));
    }

    @Test
    public void losingABattleWithAStageShowsTheEndScreenThenStartsOver() {
        Play play = Play.newGame();
        // Every fighter gets stat 3 part 0 set to 0 and is marked defeated, and gold is zeroed, so
        // the battle started next can only be lost.
        for (int i = 0; i < play.game.fighters.size(); i++) {
            Fighter f = (Fighter) play.game.fighters.elementAt(i);
            f.setStat(3, 0, 0, true);
            f.defeated = true;
        }
        play.game.gold = 0;
        // The battle command runs with arguments 2, 3, 3. The loop then steps up to 400 frames
        // until the end screen shows. It presses FIRE whenever a popup is visible and on every
        // tenth frame otherwise, so dialogs and battle prompts keep advancing.
        play.game.runCommand(new String[] {"battle", "2", "3", "3"}, false);
        play.frames(1);
        for (int i = 0; i < 400 && !(play.game.screen instanceof EndScreen); i++) {
            play.frames(1);
            if (PopupDialog.visible || i % 10 == 0) {
                play.press(Play.FIRE);
            }
        }
        endsAndStartsOver(play, true);
    }

    @Test
    public void theEndOfTheStoryShowsTheClearedEndScreen() {
        Play play = Play.newGame();
        // Places the player in scene 2 at tile (10, 2) facing 0. One step up runs the closing
        // script, and closing its dialogs leads to the cleared end screen.
        play.game.runCommand(new String[] {"scene", "2", "10", "2", "0"}, false);
        play.frames(2);
        MapTest.walk(play, Play.UP, 1);
        play.closeDialogs();
        endsAndStartsOver(play, false);
    }

    @Test
    public void theOperatorExitScreenConfirmsRefusesAndGoesBack() {
        Play play = Play.title();
        // With "cmcc" set to "1" in the game data, the title's exit entry opens an ExitScreen
        // rather than quitting at once.
        play.game.data.put("cmcc", "1");
        TitleTest.choose(play, TitleTest.EXIT);
        assertTrue("exit screen: " + play.game.screen, play.game.screen instanceof ExitScreen);
        // The right soft key backs out to the title menu. On the second visit the left soft key
        // puts the screen into state 2, and the right soft key in that state clears the host's
        // running flag.
        play.press(Play.RIGHT_SOFT);
        assertTrue("title: " + play.game.screen, play.game.screen instanceof HelpMenuScreen);
        TitleTest.choose(play, TitleTest.EXIT);
        play.press(Play.LEFT_SOFT);
        assertEquals(2, ((Byte) Play.field(play.game.screen, "state")).byteValue());
        play.press(Play.RIGHT_SOFT);
        assertFalse("quit", ((Boolean) Play.field(Play.host, "running")).booleanValue());
        Play.awaitEnd();
    }

    @Test
    public void galleryShowsAnOpenEntryRefusesAClosedOneAndALockedOneStaysLocked() {
        Play play = Play.title();
        // The gallery's first file state reads 1. Firing on that entry shows banner 6120 with a
        // running message timer, and 220 frames later the banner id is back to -1.
        TitleTest.choose(play, TitleTest.GALLERY);
        assertEquals(1, ResourceCache.fileStates[0]);
        play.press(Play.FIRE);
        play.frames(2);
        assertEquals(6120, Transition.bannerId);
        assertTrue(Transition.messageTimer > 0);
        play.frames(220);
        assertEquals(-1, Transition.bannerId);

        // The second entry answers FIRE with a popup. The third starts in state 2, and firing on
        // it leaves the game unconfirmed while billing reports unpaid.
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertTrue(PopupDialog.visible);
        play.closeDialogs();

        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.frames(2);
        assertEquals(2, ResourceCache.fileStates[2]);
        assertFalse(play.game.confirmed);

        // The paid flag is reset in finally, so a failing press cannot leave it set for later
        // tests.
        Billing.setPaidForTest(true);
        try {
            play.press(Play.FIRE);
            play.frames(2);
        } finally {
            Billing.setPaidForTest(false);
        }
        assertEquals(1, ResourceCache.fileStates[2]);
        // After the game exits, the third entry is forced back to state 2 and then reloaded with
        // loadOpenState. Reading 1 again shows that the unlock was stored by the save manager, not
        // only held in the array.
        play.game.exitGame();
        Play.awaitEnd();
        ResourceCache.fileStates[2] = 2;
        SaveManager.loadOpenState();
        assertEquals(1, ResourceCache.fileStates[2]);
    }

    @Test
    public void tapsActAsTheKeysOfTheirBoxesAndTheTutorialTakesThem() {
        Play play = Play.title();
        // Clearing the static tutorial fields makes the title run its tutorial. A tap at (20, 300)
        // moves it to step 1, and a tap at (220, 300) ends it.
        Play.set(HelpMenuScreen.class, null, "tutorialDone", Boolean.FALSE);
        Play.set(HelpMenuScreen.class, null, "tutorialStep", new Integer(0));
        play.frames(2);
        Play.host.pointerPressed(20, 300);
        play.frames(1);
        Play.host.pointerReleased(20, 300);
        play.frames(1);
        assertEquals(1, ((Integer) Play.field(play.game.screen, "tutorialStep")).intValue());
        Play.host.pointerPressed(220, 300);
        play.frames(1);
        Play.host.pointerReleased(220, 300);
        play.frames(1);
        assertTrue(((Boolean) Play.field(play.game.screen, "tutorialDone")).booleanValue());

        // handlePointer maps a touch point to a key by area: (120, 20) holds key 2, (20, 120) key
        // 4 and (120, 130) key 6. Each press is released before the next is made.
        InputState.handlePointer(120, 20, true);
        assertTrue(InputState.isKeyDown(2));
        InputState.handlePointer(120, 20, false);
        InputState.handlePointer(20, 120, true);
        assertTrue(InputState.isKeyDown(4));
        InputState.handlePointer(20, 120, false);
        InputState.handlePointer(120, 130, true);
        assertTrue(InputState.isKeyDown(6));
        InputState.handlePointer(120, 130, false);
    }
}
