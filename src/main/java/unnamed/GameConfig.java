/*
 * Loads device settings once from the device.bin resource into static fields that other code
 * reads: key codes and soft-key roles, touch boxes, screen and content geometry, font and text
 * metrics, and assorted flags. loadConfig has to run before these fields are used. It reads values
 * strictly in stream order through readKeyConfig and then its own fields, so the order of reads
 * here defines the file layout. A missing resource throws RuntimeException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class GameConfig {
	public static int[] keyCodes;
	public static int keyCodeSets;
	public static int upKeyCode;
	public static int downKeyCode;
	public static int leftKeyCode;
	public static int rightKeyCode;
	public static int fireKeyCode;
	private static int firstSoftKeyCode;
	private static int secondSoftKeyCode;
	public static int positiveKey;
	public static int negativeKey;
	public static int positiveIndex;
	public static int negativeIndex;
	public static boolean confirmOnLeft;
	public static short[] touchBoxes;
	public static boolean touchInput;
	public static boolean showTouchIcon;
	public static short touchIconX;
	public static short touchIconY;
	public static boolean useViewOffset;
	public static boolean centerContent;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int viewWidth;
	public static int viewHeight;
	public static int contentWidth;
	public static int contentHeight;
	public static int contentOffsetX;
	public static int contentOffsetY;
	public static int areaLeft;
	public static int areaTop;
	public static int areaRight;
	public static int areaBottom;
	public static int framesPerSecond;
	public static Font font = null;
	public static int lineStep;
	public static int glyphWidth;
	public static int textMargin;
	public static int textPadding;
	private static boolean copyKeyEntry;
	private static boolean shortDelay;
	public static boolean drawShadow;
	public static byte gcPeriod;
	public static int lineHeight;
	public static int textOffsetY;
	public static int evictBatchSize = 5;
	public static int soundSupport;
	public static boolean showBanner;
	public static int bannerImage;
	public static boolean pixelDoubling;
	public static int pixelScale;

	public static void loadConfig() {
		if (!Resources.openResource("/", "device.bin")) {
			throw new RuntimeException();
		} else {
			DataInputStream dataInputStream = Resources.currentStream;

			try {
				// The leading int is read only to skip it.
				dataInputStream.readInt();
				readKeyConfig(dataInputStream);
				useViewOffset = dataInputStream.readBoolean();
				centerContent = dataInputStream.readBoolean();
				canvasWidth = dataInputStream.readInt();
				canvasHeight = dataInputStream.readInt();
				contentWidth = dataInputStream.readInt();
				contentHeight = dataInputStream.readInt();
				areaLeft = dataInputStream.readInt();
				areaTop = dataInputStream.readInt();
				areaRight = dataInputStream.readInt();
				areaBottom = dataInputStream.readInt();
				// View size comes from the area rectangle, and content is centred in it. For
				// example, an area 240 wide with content 176 wide gives contentOffsetX 32.
				viewWidth = areaRight - areaLeft;
				viewHeight = areaBottom - areaTop;
				contentOffsetX = (viewWidth - contentWidth) / 2;
				contentOffsetY = (viewHeight - contentHeight) / 2;
				byte fontSizeCode = dataInputStream.readByte();
				// Codes 1, 2 and 3 select the large, medium and small plain system font. Any other
				// code leaves font unchanged, which is null unless it was set earlier.
				switch (fontSizeCode) {
					case 1:
						font = Font.getFont(0, 0, 16);
						break;
					case 2:
						font = Font.getFont(0, 0, 0);
						break;
					case 3:
						font = Font.getFont(0, 0, 8);
				}

				glyphWidth = dataInputStream.readByte();
				lineStep = dataInputStream.readByte();
				textMargin = dataInputStream.readByte();
				lineHeight = lineStep + 3;
				textOffsetY = dataInputStream.readByte();
				textPadding = dataInputStream.readByte();
				// Both flags are stored as the inverse of the file's boolean.
				copyKeyEntry = !dataInputStream.readBoolean();
				shortDelay = !dataInputStream.readBoolean();
				drawShadow = dataInputStream.readBoolean();
				showBanner = dataInputStream.readBoolean();
				bannerImage = dataInputStream.readUnsignedByte();
				pixelDoubling = dataInputStream.readBoolean();
				pixelScale = dataInputStream.readInt();
				soundSupport = dataInputStream.readShort();
				dataInputStream.readShort();
				// framesPerSecond is 16 either way; only the table copy depends on the flag.
				if (copyKeyEntry) {
					framesPerSecond = 16;
					ByteTable.entries[2] = ByteTable.entries[3];
				} else {
					framesPerSecond = 16;
				}

				gcPeriod = (byte) (shortDelay ? 5 : 10);
			} catch (Exception e) {
			}

			// A read error stops parsing at that field and later fields keep their previous
			// values. The stream is closed either way.
			Resources.closeStream();
			System.gc();
		}
	}

	/**
	 * Reads the key block at the start of device.bin: the key-code sets
	 * (the digit codes when none are given), the up, down, left, right and
	 * fire key codes, two soft key codes and their order, the touch flags,
	 * the touch icon position and an optional table of five-short touch boxes.
	 */
	private static void readKeyConfig(DataInputStream stream) throws IOException {
		keyCodeSets = stream.readByte();
		// count only chooses between the defaults and a table; the table size comes from
		// keyCodeSets. With count 0 or less, the digit codes 48 to 57 form one set. Otherwise
		// keyCodeSets*10 unsigned bytes follow, e.g. 20 bytes for 2 sets.
		byte count = stream.readByte();
		if (count <= 0) {
			keyCodeSets = 1;
			keyCodes = new int[10];
			keyCodes[0] = 48;
			keyCodes[1] = 49;
			keyCodes[2] = 50;
			keyCodes[3] = 51;
			keyCodes[4] = 52;
			keyCodes[5] = 53;
			keyCodes[6] = 54;
			keyCodes[7] = 55;
			keyCodes[8] = 56;
			keyCodes[9] = 57;
		} else {
			int i;
			for (keyCodes = new int[keyCodeSets * 10], i = 0; i < keyCodeSets * 10; i++) {
				keyCodes[i] = stream.readUnsignedByte();
			}
		}

		upKeyCode = stream.readByte();
		downKeyCode = stream.readByte();
		leftKeyCode = stream.readByte();
		rightKeyCode = stream.readByte();
		fireKeyCode = stream.readByte();
		firstSoftKeyCode = stream.readByte();
		secondSoftKeyCode = stream.readByte();
		// When the flag is true, the positive role gets the first soft key and index 1. Otherwise
		// it gets the second soft key and index 3.
		if (confirmOnLeft = stream.readBoolean()) {
			positiveKey = firstSoftKeyCode;
			negativeKey = secondSoftKeyCode;
			positiveIndex = 1;
			GameConfig.negativeIndex = 3;
		} else {
			positiveKey = secondSoftKeyCode;
			negativeKey = firstSoftKeyCode;
			positiveIndex = 3;
			GameConfig.negativeIndex = 1;
		}

		touchInput = stream.readBoolean();
		showTouchIcon = stream.readBoolean();
		touchIconX = stream.readShort();
		touchIconY = stream.readShort();
		int entryCount;
		// Each touch box is five shorts stored flat at index*5, so 3 boxes fill 15 shorts. With
		// zero boxes, touchBoxes keeps its prior value.
		if ((entryCount = stream.readUnsignedByte()) > 0) {
			touchBoxes = new short[entryCount * 5];
			for (int index = 0; index < entryCount; index++) {
				touchBoxes[index * 5] = stream.readShort();
				touchBoxes[index * 5 + 1] = stream.readShort();
				touchBoxes[index * 5 + 2] = stream.readShort();
				touchBoxes[index * 5 + 3] = stream.readShort();
				touchBoxes[index * 5 + 4] = stream.readShort();
			}
		}
	}
}
