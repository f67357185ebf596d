package unnamed;

/**
 * Device set-up run once before the first frame.
 */
public final class Initializer {
    /** Cleared when a bottom dialog is confirmed closed. */
    public static boolean dialogActive;

    private Initializer() {}

    /**
     * Loads the configuration first, then creates the render buffer.
     */
    public static void init() {
        GameConfig.loadConfig();
        RenderUtil.createBuffer();
    }
}
