package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import engine.GameMIDlet;

/**
 * Test helper: the MIDlet started as MicroEmulator starts it, its game loop parked (hideNotify),
 * and a fresh GameCanvas driven frame by frame, with key presses through InputState as the
 * canvas's key handlers deliver them.
 */
final class Play {
    /**
     * Key codes as InputState and the display receive them: negative for direction, fire and soft
     * keys, character codes for * and #.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', HASH = '#';

    static GameMIDlet midlet;
    static GameScreen2 host;

    GameCanvas game;
    /**
     * Frames paint into this off-screen 240x320 image, never onto the emulator's display.
     */
    Graphics g = Image.createImage(240, 320).getGraphics();

    /**
     * A new game state from the splash on; the MIDlet starts once per test run, and again after a
     * test has ended it.
     */
    static Play start() {
        // A previous test stopped the loop (running is false), so wait for that MIDlet to end
        // before a new one is started.
        if (host != null && !((Boolean) field(host, "running")).booleanValue()) {
            awaitEnd();
        }
        if (host == null) {
            // Clears the thread's MIDlet context and the static instance, so the new MIDlet does
            // not pick up the ended one's screen.
            MIDletBridge.setThreadMIDletContext(null);
            set(GameScreen2.class, null, "instance", null);
            midlet = new GameMIDlet();
            try {
                MIDletBridge.getMIDletAccess(midlet).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            host = (GameScreen2) field(midlet, "screen");
            // Waits at most 100 x 50 ms = 5 s for the loop to create its menu screen.
            for (int i = 0; i < 100 && field(host, "menuScreen") == null; i++) {
                pause(50);
            }
            // Parks the game loop thread, so from here on only frames() advances the game.
            host.hideNotify();
            pause(300);
        }
        Play play = new Play();
        // These statics outlive a GameCanvas and the MIDlet is reused, so each test resets them.
        InputState.clearKeys();
        PopupDialog.visible = false;
        Transition.messageTimer = 0;
        Transition.wipeProgress = 0;
        Transition.letterboxOn = false;
        ResourceCache.clearAll();
        play.game = new GameCanvas(host);
        set(GameScreen2.class, host, "menuScreen", play.game);
        return play;
    }

    /** A game at the title, past the music prompt. */
    static Play title() {
        // Skips the music prompt and the tutorial, so until() stops at the title menu itself.
        HelpMenuScreen.introDone = true;
        set(HelpMenuScreen.class, null, "tutorialDone", Boolean.TRUE);
        Play play = start();
        play.until("the title", new Check() {
            boolean done(GameCanvas game) {
                return game.screen instanceof HelpMenuScreen;
            }
        });
        play.frames(25);
        return play;
    }

    /** A new game on the map after its opening script; the opening dialog is closed. */
    static Play newGame() {
        Play play = title();
        // Runs the opening script directly, without going through the title menu.
        play.game.runCommand(new String[] {"trigger", "0"}, false);
        play.frames(2);
        play.closeDialogs();
        return play;
    }

    /**
     * Puts the player at (x, y) of the village facing dir, walks one step with key into the
     * person there and reads their lines until screen id opens.
     */
    void talkTo(int x, int y, int dir, int key, int id) {
        game.runCommand(new String[] {"scene", "1", "" + x, "" + y, "" + dir}, false);
        frames(2);
        // The key is held for 4 frames, long enough for one step, then released.
        InputState.setKeyState(true, key);
        frames(4);
        InputState.setKeyState(false, key);
        // At most 50 rounds of 3 frames. If screen id never opens this returns silently; callers
        // assert the mode.
        for (int i = 0; i < 50 && game.mode != id; i++) {
            frames(3);
            if (PopupDialog.visible) {
                press(FIRE);
            }
        }
    }

    /** Runs n frames, each updated then painted as the game loop does. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Update before render, in the same order the game loop uses.
            game.update();
            game.render(g);
        }
    }

    /** Presses and releases a key over two frames. */
    void press(int keyCode) {
        // The press and the release fall on separate frames, so the game sees both edges.
        InputState.setKeyState(true, keyCode);
        frames(1);
        InputState.setKeyState(false, keyCode);
        frames(1);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Confirms dialogs until none is shown. */
    void closeDialogs() {
        // Bounded at 200 rounds; it ends without error if dialogs keep coming.
        for (int i = 0; i < 200 && (PopupDialog.visible || !GameCanvas.isReady()); i++) {
            frames(3);
            if (PopupDialog.visible) {
                press(FIRE);
            }
        }
    }

    abstract static class Check {
        abstract boolean done(GameCanvas game);
    }

    void until(String what, Check check) {
        // Gives up after 1000 frames with an AssertionError.
        for (int i = 0; i < 1000; i++) {
            if (check.done(game)) {
                return;
            }
            frames(1);
        }
        throw new AssertionError("never reached " + what);
    }

    /**
     * Waits until the game loop, stopped by saveSettings, has ended and destroyed the MIDlet, so
     * that nothing of it runs on into the next test; the next start() begins a new MIDlet.
     */
    static void awaitEnd() {
        // Waits at most 100 x 50 ms = 5 s. host is cleared even on failure, so the next start()
        // boots a fresh MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            pause(50);
        }
        host = null;
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            throw new AssertionError("the MIDlet was not destroyed");
        }
    }

    static Object field(Object owner, String name) {
        try {
            // Only fields declared on the runtime class itself are found, not inherited ones;
            // set() takes the declaring class instead, which also reaches statics.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An interrupt is ignored, so the sleep may end early.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
