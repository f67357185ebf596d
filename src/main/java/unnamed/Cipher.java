/*
 * Loads three XOR-masked binary resources into static fields that the rest of the program reads.
 * Each loader reads an int size and that many bytes from Resources.currentStream, unmasks them in
 * place with xorWithKey, and then parses them with a DataInputStream in a fixed field order. The
 * reads must match the file layout exactly, so the skipped fields are still read and discarded.
 * loadGameData builds the names, menu table, fighter types, dialog texts and int tables.
 * loadConfig then adds to the menu and fills placeholders in the names. loadExData uses its own
 * built-in key, and each loader rethrows any Throwable unchecked through rethrow.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class Cipher {

    public static String[] menuLabels;
    public static int[]    menuColumns;
    public static int[]    menuActionCodes;
    public static String   helpText;
    public static String   author;
    private static byte    entryCount;
    public static String[]  keys;
    public static String[]  values;
    private static int[]     lengths;
    private static boolean[] flags;
    public static boolean showSelectHint;
    public static String  locale;

    public static short[][] fighterTypes;
    private static String[]  dialogTexts;
    public static int[][] intTables;
    public static String[] speakerNames;
    public static String[] fighterNames;
    public static boolean soundEnabled;
    public static int     startStage;

    public static String buildTag;
    public static int[]  menuIconFrames;
    public static int[]  signedValues;
    public static String exitUrl;

    /**
     * Reads a build tag, then menu icon frames as unsigned bytes (0 to 255) and signed values as
     * signed bytes (-128 to 127). Each count is a signed byte, so a count byte of 128 or more
     * reads as negative and the array allocation throws.
     */
    public static void loadExData() {
        try {
            byte[] key = "Hime".getBytes();
            Resources.openResource("/", "exdata.bin");
            // The resource begins with an int giving the payload size, and the buffer is sized
            // from it.
            byte[] data = new byte[Resources.currentStream.readInt()];
            Resources.currentStream.read(data);
            Resources.currentStream.close();
            // Unmasking must come before the DataInputStream wraps the buffer, because parsing
            // reads the plain bytes.
            xorWithKey(data, key);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            buildTag = in.readUTF();
            int count;
            menuIconFrames = new int[count = in.readByte()];
            for (int i = 0; i < count; i++) menuIconFrames[i] = in.readUnsignedByte();
            // One byte between the two tables is read and discarded so that the next count lines
            // up.
            in.readUnsignedByte();
            signedValues = new int[count = in.readByte()];
            for (int i = 0; i < count; i++) signedValues[i] = in.readByte();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Must run after loadGameData: it extends menuLabels and patches fighterNames and speakerNames,
     * which that method creates.
     */
    public static void loadConfig(byte[] key) {
        try {
            Resources.openResource("/", "cfg.bin");
            byte[] data = new byte[Resources.currentStream.readInt()];
            Resources.currentStream.read(data);
            Resources.closeStream();
            xorWithKey(data, key);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // locale is always set to "0" here and is not read from the file.
            locale = "0";
            in.readUTF();
            in.readUTF();
            // entryCount is a signed byte. When it is zero or negative, keys, values, lengths and
            // flags keep whatever they held before, which is null on a first call.
            if ((entryCount = in.readByte()) > 0) {
                keys    = new String[entryCount];
                values  = new String[entryCount];
                lengths = new int[entryCount];
                flags   = new boolean[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    keys[i]    = in.readUTF();
                    values[i]  = in.readUTF();
                    lengths[i] = in.readInt();
                    flags[i]   = in.readBoolean();
                }
            }
            soundEnabled   = in.readBoolean();
            startStage     = in.readInt();
            showSelectHint = in.readBoolean();
            // These five reads skip fields so that later fields stay aligned.
            in.readUTF();
            in.readBoolean();
            in.readInt();
            in.readInt();
            in.readInt();
            int extraCount;
            // New menu entries are added after the existing ones. For example, 5 base entries and
            // 2 extra give arrays of length 7, with the new entries at indices 5 and 6.
            if ((extraCount = in.readInt()) > 0) {
                int    baseLen = menuLabels.length;
                String[] labels = new String[baseLen + extraCount];
                int[]  columns = new int[baseLen + extraCount];
                int[]  actionCodes = new int[baseLen + extraCount];
                System.arraycopy(menuLabels, 0, labels, 0, baseLen);
                System.arraycopy(menuColumns, 0, columns, 0, baseLen);
                System.arraycopy(menuActionCodes, 0, actionCodes, 0, baseLen);
                for (int i = 0; i < extraCount; i++) {
                    labels[i + baseLen]      = in.readUTF();
                    columns[i + baseLen]     = in.readInt();
                    actionCodes[i + baseLen] = in.readInt();
                }
                menuLabels      = labels;
                menuColumns     = columns;
                menuActionCodes = actionCodes;
            }
            author   = in.readUTF();
            helpText = in.readUTF();
            // Each flag record holds an id byte and an optional int array, which goes to
            // setValues. Two booleans follow, and Java evaluates arguments left to right, so the
            // first boolean in the stream becomes setFlags' second argument.
            int flagCount = in.readInt();
            for (int i = 0; i < flagCount; i++) {
                byte fId = in.readByte();
                if (in.readBoolean()) {
                    int[] fVals = new int[in.readInt()];
                    for (int j = 0; j < fVals.length; j++) fVals[j] = in.readInt();
                    FunctionStateIO.setValues(fId, fVals.length, fVals);
                }
                FunctionStateIO.setFlags(fId, in.readBoolean(), in.readBoolean());
            }
            int patchCount;
            // Placeholder $[j] is 1-based and maps to patches[j - 1]. Only the first occurrence of
            // each placeholder in a string is replaced, and null entries are skipped. For example,
            // with patches {"A", "B"}, "x$[2]y$[1]" becomes "x$[2]yA" at j = 1 and then "xByA" at
            // j = 2.
            if ((patchCount = in.readInt()) > 0) {
                String[] patches = new String[patchCount];
                for (int i = 0; i < patchCount; i++) patches[i] = in.readUTF();
                int len = fighterNames.length;
                for (int i = 0; i < len; i++) {
                    String s = fighterNames[i];
                    for (int j = 1; j <= patchCount; j++) {
                        if (s != null && s.indexOf("$[" + j + "]") >= 0) {
                            int idx = s.indexOf("$[" + j + "]");
                            String rest = s.substring(idx + ("$[" + j + "]").length());
                            s = s.substring(0, idx) + patches[j - 1] + rest;
                        }
                    }
                    fighterNames[i] = s;
                }
                len = speakerNames.length;
                for (int i = 0; i < len; i++) {
                    String s = speakerNames[i];
                    for (int j = 1; j <= patchCount; j++) {
                        if (s != null && s.indexOf("$[" + j + "]") >= 0) {
                            int idx = s.indexOf("$[" + j + "]");
                            String rest = s.substring(idx + ("$[" + j + "]").length());
                            s = s.substring(0, idx) + patches[j - 1] + rest;
                        }
                    }
                    speakerNames[i] = s;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads, in order: fighter names, speaker names, the menu triples (label, column, action
     * code), the FunctionStateIO section, fighter types, dialog texts and int tables.
     */
    public static void loadGameData(byte[] key) {
        try {
            Resources.openResource("/", "gamedata.bin");
            byte[] data = new byte[Resources.currentStream.readInt()];
            Resources.currentStream.read(data);
            Resources.closeStream();
            xorWithKey(data, key);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count;
            fighterNames = new String[count = in.readInt()];
            for (int i = 0; i < count; i++) fighterNames[i] = in.readUTF();
            speakerNames = new String[count = in.readInt()];
            for (int i = 0; i < count; i++) speakerNames[i] = in.readUTF();
            menuLabels      = new String[count = in.readInt()];
            menuColumns     = new int[count];
            menuActionCodes = new int[count];
            for (int i = 0; i < count; i++) {
                menuLabels[i]      = in.readUTF();
                menuColumns[i]     = in.readInt();
                menuActionCodes[i] = in.readInt();
            }
            // FunctionStateIO consumes its own section from the middle of this stream, so its
            // format decides where the following reads begin.
            FunctionStateIO.load(in);
            // fighterTypes and dialogTexts are 1-based: the count gets one extra slot and index 0
            // stays null. intTables below starts at 0.
            fighterTypes = new short[count = in.readInt() + 1][];
            for (int i = 1; i < count; i++) {
                short[] row = new short[in.readInt()];
                for (int j = 0; j < row.length; j++) row[j] = in.readShort();
                fighterTypes[i] = row;
            }
            dialogTexts = new String[count = in.readInt() + 1];
            for (int i = 1; i < count; i++) dialogTexts[i] = in.readUTF();
            intTables = new int[count = in.readInt()][];
            for (int i = 0; i < count; i++) {
                int[] row = new int[in.readInt()];
                for (int j = 0; j < row.length; j++) row[j] = in.readInt();
                intTables[i] = row;
            }
            in.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Masks data in place by cycling through the key. For example, with a 4-byte key, data byte 5
     * is XORed with key[1]. XOR undoes itself, so the same call both masks and unmasks. Empty data
     * changes nothing, while an empty key with non-empty data throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void xorWithKey(byte[] data, byte[] key) {
        int dLen = data.length;
        int kLen = key.length;
        int k = 0;
        for (int i = 0; i < dLen; i++) {
            data[i] ^= key[k];
            if (++k == kLen) k = 0;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
