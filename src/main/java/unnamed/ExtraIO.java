/*
 * Holds a fixed table of 128 sprite slots, stored as five shorts per slot in one flat array:
 * sprite id, x offset, y offset, frame count and first frame. A slot's resource key is
 * baseResourceId plus its id, and an id of 0 or below marks the slot empty. For an empty slot,
 * getSprite returns null and unloadSprite does nothing. save and load write and read the table in
 * the same slot-by-slot format, and load rejects data whose slot count differs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ExtraIO {
    private static int   baseResourceId = 7000;
    private static short slotCount      = 128;
    private static byte  stride         = 5;
    /**
     * 128 slots times a stride of 5 gives 640 shorts. Slot n starts at index n * 5.
     */
    private static short[] table        = new short[slotCount * stride];

    private static byte reserved;
    private static byte offsetXField    = 1;
    private static byte offsetYField    = 2;
    private static byte frameCountField = 3;
    private static byte firstFrameField = 4;

    /**
     * Every value is cast to short, so numbers outside -32768 to 32767 wrap.
     */
    public static void setSlot(int slotIndex, int spriteId, int offsetX, int offsetY, int frameCount, int firstFrame) {
        table[slotIndex * stride]             = (short)spriteId;
        table[slotIndex * stride + offsetXField] = (short)offsetX;
        table[slotIndex * stride + offsetYField]= (short)offsetY;
        table[slotIndex * stride + frameCountField]= (short)frameCount;
        table[slotIndex * stride + firstFrameField] = (short)firstFrame;
    }

    /**
     * Only the cached image is evicted. The slot entry stays, so a later getSprite asks
     * ResourceCache for the same key again.
     */
    public static void unloadSprite(int slotIndex) {
        short id = table[slotIndex * stride];
        if (id > 0) ResourceCache.evict(baseResourceId + id);
    }

    public static SpriteSheet getSprite(int slotIndex) {
        short id = table[slotIndex * stride];
        if (id <= 0) return null;
        return ResourceCache.getImage(baseResourceId + id);
    }

    public static int getFrameCount(int slotIndex)  { return table[slotIndex * stride + frameCountField]; }
    public static int getFirstFrame(int slotIndex)   { return table[slotIndex * stride + firstFrameField];  }
    public static int getOffsetX(int slotIndex)   { return table[slotIndex * stride + offsetXField];  }
    public static int getOffsetY(int slotIndex)  { return table[slotIndex * stride + offsetYField]; }

    /**
     * Writes the slot count, then each slot's index and id. The four other fields are written only
     * when the id is positive, so an empty slot takes 4 bytes and a filled one takes 12.
     */
    public static void save(DataOutputStream out) throws IOException {
        out.writeShort(slotCount);
        for (int i = 0; i < slotCount; i++) {
            short id = table[i * stride];
            out.writeShort(i);
            out.writeShort(id);
            if (id > 0) {
                out.writeShort(table[i * stride + offsetXField]);
                out.writeShort(table[i * stride + offsetYField]);
                out.writeShort(table[i * stride + frameCountField]);
                out.writeShort(table[i * stride + firstFrameField]);
            }
        }
    }

    /**
     * Each entry goes to the slot index read from the stream, not to the loop index. For an empty
     * slot, the other four fields keep their previous values.
     */
    public static void load(DataInputStream in) throws IOException {
        short count = in.readShort();
        if (count != slotCount) {
            throw new RuntimeException();
        }
        for (int i = 0; i < count; i++) {
            short slot = in.readShort();
            short id   = in.readShort();
            table[slot * stride] = id;
            if (id > 0) {
                table[slot * stride + offsetXField] = in.readShort();
                table[slot * stride + offsetYField]= in.readShort();
                table[slot * stride + frameCountField]= in.readShort();
                table[slot * stride + firstFrameField] = in.readShort();
            }
        }
    }
}
