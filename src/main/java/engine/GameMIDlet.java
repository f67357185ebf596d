package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;

/**
 * The MIDlet: builds the game canvas once and shows it.
 */
public class GameMIDlet extends MIDlet {
    /**
     * Set by the constructor; openUrl uses it, so it needs a constructed MIDlet.
     */
    private static GameMIDlet instance;
    private GameScreen2 screen;
    private boolean destroyed;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is built only on the first start; later starts show the same one again.
        if (screen == null) {
            // The canvas repaints in showNotify; a blank screen shown first gives the display a
            // current screen to repaint, which MicroEmulator needs on the very first change.
            Display.getDisplay(this).setCurrent(new Form(""));
            screen = new GameScreen2(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    /**
     * Runs when the game loop ends and again when the host closes the MIDlet; the settings are
     * saved on the host's close only.
     */
    public void destroyApp(boolean unconditional) {
        // Only the first call saves the settings; any later call does nothing.
        if (!destroyed) {
            destroyed = true;
            if (screen != null) {
                screen.saveSettings();
            }
        }
    }

    public static void openUrl(String url) {
        try {
            // Any failure of the request is swallowed, so a URL the device cannot open does
            // nothing.
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
