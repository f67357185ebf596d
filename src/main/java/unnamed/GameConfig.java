package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class GameConfig {
	public static int[] keyCodes;
	public static int keyCodeSets;
	public static int padX;
	public static int padY;
	public static int spacingX;
	public static int spacingY;
	public static int borderSize;
	private static int firstSoftKeyCode;
	private static int secondSoftKeyCode;
	public static int positiveKey;
	public static int negativeKey;
	public static int positiveIndex;
	public static int negativeIndex;
	public static boolean softKeysSwapped;
	public static short[] entryTable;
	public static boolean fullScreenMode;
	public static boolean vibrationEnabled;
	public static short originX;
	public static short originY;
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static int tileWidth;
	public static int tileHeight;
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
	public static int titleHeight;
	public static Font font = null;
	public static int lineStep;
	public static int glyphWidth;
	public static int textMargin;
	public static int textPadding;
	private static boolean copyKeyEntry;
	private static boolean shortDelay;
	public static boolean boldText;
	public static byte scrollStep;
	public static int lineHeight;
	public static int iconGapX;
	public static int defaultSpeed = 5;
	public static int iconGapY;
	public static boolean hasExtraSetting;
	public static int extraSetting;
	public static boolean smoothScroll;
	public static int frameDelay;

	public static void loadConfig() {
		if (!Resources.openResource("/", "device.bin")) {
			throw new RuntimeException();
		} else {
			DataInputStream dataInputStream = Resources.currentStream;

			try {
				dataInputStream.readInt();
				readKeyConfig(dataInputStream);
				soundEnabled = dataInputStream.readBoolean();
				musicEnabled = dataInputStream.readBoolean();
				tileWidth = dataInputStream.readInt();
				tileHeight = dataInputStream.readInt();
				contentWidth = dataInputStream.readInt();
				contentHeight = dataInputStream.readInt();
				areaLeft = dataInputStream.readInt();
				areaTop = dataInputStream.readInt();
				areaRight = dataInputStream.readInt();
				areaBottom = dataInputStream.readInt();
				viewWidth = areaRight - areaLeft;
				viewHeight = areaBottom - areaTop;
				contentOffsetX = (viewWidth - contentWidth) / 2;
				contentOffsetY = (viewHeight - contentHeight) / 2;
				byte fontSizeCode = dataInputStream.readByte();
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
				iconGapX = dataInputStream.readByte();
				textPadding = dataInputStream.readByte();
				copyKeyEntry = !dataInputStream.readBoolean();
				shortDelay = !dataInputStream.readBoolean();
				boldText = dataInputStream.readBoolean();
				hasExtraSetting = dataInputStream.readBoolean();
				extraSetting = dataInputStream.readUnsignedByte();
				smoothScroll = dataInputStream.readBoolean();
				frameDelay = dataInputStream.readInt();
				iconGapY = dataInputStream.readShort();
				dataInputStream.readShort();
				if (copyKeyEntry) {
					titleHeight = 16;
					ByteTable.entries[2] = ByteTable.entries[3];
				} else {
					titleHeight = 16;
				}

				scrollStep = (byte) (shortDelay ? 5 : 10);
			} catch (Exception e) {
			}

			Resources.closeStream();
			System.gc();
		}
	}

	/**
	 * Reads the key block at the start of device.bin: the key-code sets
	 * (the digit codes when none are given), five layout bytes, two soft key
	 * codes and their order, flags, two shorts and an optional table of
	 * five-short entries.
	 */
	private static void readKeyConfig(DataInputStream stream) throws IOException {
		keyCodeSets = stream.readByte();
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

		padX = stream.readByte();
		padY = stream.readByte();
		spacingX = stream.readByte();
		spacingY = stream.readByte();
		borderSize = stream.readByte();
		firstSoftKeyCode = stream.readByte();
		secondSoftKeyCode = stream.readByte();
		if (softKeysSwapped = stream.readBoolean()) {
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

		fullScreenMode = stream.readBoolean();
		vibrationEnabled = stream.readBoolean();
		originX = stream.readShort();
		originY = stream.readShort();
		int entryCount;
		if ((entryCount = stream.readUnsignedByte()) > 0) {
			entryTable = new short[entryCount * 5];
			for (int index = 0; index < entryCount; index++) {
				entryTable[index * 5] = stream.readShort();
				entryTable[index * 5 + 1] = stream.readShort();
				entryTable[index * 5 + 2] = stream.readShort();
				entryTable[index * 5 + 3] = stream.readShort();
				entryTable[index * 5 + 4] = stream.readShort();
			}
		}
	}
}
