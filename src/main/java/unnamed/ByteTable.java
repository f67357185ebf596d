package unnamed;

/**
 * Constant lookup tables.
 */
public final class ByteTable {
    /** Key entries; device.bin may copy entry 3 over entry 2. */
    public static int[] entries = {0, 1, 2, 3};
    /** Text colours by palette index; index 10 marks a used save slot. */
    public static int[] colors = {0xFFFFFF, 0xFFFFFF, 0x7CFC00, 0x22CEFF, 0xC080FF, 0xFFA000, 0, 0, 0, 0, 0xFFE070};
    /** Equipment quality to palette index. */
    public static int[] qualityColorIndex = {0, 1, 2, 3, 4, 5};
    /** Map animation speed index to ticks per frame. */
    public static byte[] ticksPerFrame = {1, 2, 3, 4, 6, 8};
    /** Map move speed index to pixels per tick (each divides 16). */
    public static byte[] walkSpeeds = {1, 1, 2, 4, 8};
    /** Classes whose presence is probed at start-up. */
    public static String[] classNames = {"javax.microedition.media.Player", "javax.microedition.media.control.VolumeControl"};

    /**
     * Holds only static tables. BattleMenu indexes colors by a row's values[3], so a palette index
     * above 10 would throw.
     */
    private ByteTable() {}
}
