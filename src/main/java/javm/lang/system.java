package javm.lang;

/**
 * The java.lang.System members the game calls, under the lowercase name its files import.
 */
public final class system {
    public static final java.io.PrintStream out = System.out;

    private system() {}

    public static void gc() {
        System.gc();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }
}
