package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Feature switches by feature id: whether a feature is on, its values (for example the level caps
 * of feature 0 or the EXP rates of features 2 and 7) and, per value, whether it is bought. The
 * switches come from gamedata.bin and cfg.bin; the bought states are saved per slot.
 */
public final class FunctionStateIO {
    private static final int COUNT = 32;

    public static boolean[] flags = new boolean[COUNT];
    /**
     * Each feature starts with one slot, so setFlags works before setValues.
     */
    public static boolean[][] flagGrid = new boolean[COUNT][1];
    public static int[][] rates = new int[COUNT][];

    private FunctionStateIO() {}

    public static void setValues(byte id, int count, int[] values) {
        rates[id] = values;
        // A feature with no values still gets one slot.
        flagGrid[id] = new boolean[Math.max(count, 1)];
    }

    public static void setFlags(byte id, boolean on, boolean first) {
        flags[id] = on;
        flagGrid[id][0] = first;
    }

    public static boolean hasFlag(byte id, int index) {
        // An index outside the feature's values reads as not bought.
        return index >= 0 && index < flagGrid[id].length && flagGrid[id][index];
    }

    /** The index of value among the feature's values, or -1. */
    public static int findIndex(int id, int value) {
        for (int i = 0; rates[id] != null && i < rates[id].length; i++) {
            if (rates[id][i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** The section of gamedata.bin: a count, then per feature its id, switch, values and states. */
    public static void load(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            // Ids must be below 32.
            byte id = in.readByte();
            boolean on = in.readBoolean();
            int[] values = new int[in.readInt()];
            for (int j = 0; j < values.length; j++) {
                values[j] = in.readInt();
            }
            // setValues replaces the grid, so the bought states have to be read after it.
            setValues(id, values.length, values);
            flags[id] = on;
            for (int j = 0; j < values.length; j++) {
                flagGrid[id][j] = in.readBoolean();
            }
        }
    }

    public static void write(DataOutputStream out) throws IOException {
        // Counts are written as bytes, as read expects. The values are not saved; they come from
        // gamedata.bin.
        out.writeByte(COUNT);
        for (int i = 0; i < COUNT; i++) {
            out.writeBoolean(flags[i]);
            out.writeByte(flagGrid[i].length);
            for (int j = 0; j < flagGrid[i].length; j++) {
                out.writeBoolean(flagGrid[i][j]);
            }
        }
    }

    public static void read(DataInputStream in) throws IOException {
        // Features past the stored count keep their current states.
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            flags[i] = in.readBoolean();
            boolean[] states = new boolean[in.readByte()];
            for (int j = 0; j < states.length; j++) {
                states[j] = in.readBoolean();
            }
            flagGrid[i] = states;
        }
    }
}
