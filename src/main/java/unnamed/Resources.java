/*
 * Gathers static helpers shared across the game. These cover opening resource streams into
 * currentStream (including entries of a packed, masked scene bundle), parsing semicolon- and
 * space-delimited tables from length-prefixed strings, and length-prefixed array serialization.
 * They also cover random numbers, building menu lists from item vectors, grid walkability, and
 * small values kept in encrypted record stores. Readers use currentStream after a true return from
 * openResource and release it with closeStream. lineBuffer and the two separator lists are shared
 * static scratch space, so parsing calls must not overlap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class Resources
{
	public static boolean openResource(String folder, String fileName)
	{
		// Trimming the cache, and pausing three seconds when free memory is still under 20480
		// bytes, happen before every open, scene or not.
		ResourceCache.trimCache(true);
		if (isLowMemory())
		{
			try { Thread.sleep(3000L); } catch (Exception ex) {}
		}

		// pathBuffer is a shared static buffer, so this method is not reentrant.
		if (pathBuffer.length() > 0) pathBuffer.delete(0, pathBuffer.length());

		if (folder != null) pathBuffer.append(folder);

		pathBuffer.append(fileName);

		// Scene resources are packed in one bundle: the header size in bytes, then name/size headers,
		// then all payloads in header order.
		if ("/scene/".equals(folder))
		{
			currentStream = null;
			// getClass() only serves to reach getResourceAsStream; the leading slash makes the
			// path absolute, so the class used does not matter.
			InputStream bundleStream = pathBuffer.getClass().getResourceAsStream("/scene.bin");
			try
			{
				DataInputStream stream;
				// headerSize counts the header bytes that follow this short.
				short headerSize = (stream = new DataInputStream(bundleStream)).readShort();
				int headerEnd = 0;
				int byteOffset        = 0;

				while (headerEnd < headerSize)
				{
					String entryName    = stream.readUTF();
					short  entrySize    = stream.readShort();
					// Each header entry takes the UTF length prefix (2 bytes), the name and the
					// size (2 bytes). The name length is counted in chars, so one byte per char is
					// assumed.
					headerEnd           += entryName.length() + 4;

					if (entryName.equals(fileName))
					{
						// Skips the rest of the header and then every payload before this one.
						// Example: with headerSize 20, a first entry "a.bin" of size 100 gives
						// headerEnd 9 and byteOffset 100. Matching a second entry "b.bin" gives
						// headerEnd 18, so 2 header bytes plus 100 payload bytes, 102 in all, are
						// skipped.
						stream.skip(headerSize - headerEnd + byteOffset);
						byte[] extractedData = new byte[entrySize];
						stream.readFully(extractedData);

						// scene entries are stored XOR-ed with 5
						for (int i = 0; i < entrySize; i++) extractedData[i] ^= 5;

						bundleStream.close();
						currentStream = new DataInputStream(new ByteArrayInputStream(extractedData));
						return true;
					}

					byteOffset += entrySize;
				}
				bundleStream.close();
				// A name not in the header returns false with currentStream left null.
				return false;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				try { bundleStream.close(); } catch (Exception e) {}
				return false;
			}
		}

		InputStream resourceStream;
		if ((resourceStream = pathBuffer.getClass().getResourceAsStream(pathBuffer.toString())) != null)
		{
			// The stream stays open in currentStream until closeStream.
			currentStream = new DataInputStream(resourceStream);
			return true;
		}

		currentStream = null;
		return false;
	}

	public static void closeStream()
	{
		if (currentStream != null)
		{
			try
			{
				currentStream.close();
				currentStream = null;
			}
			catch (IOException ex) {}
		}
	}

	public static int nextRandom(int range)
	{
		// A range of 0 throws ArithmeticException from the modulo.
		return Math.abs(random.nextInt()) % range;
	}

	public static int randomInRange(int min, int max)
	{
		// min is inclusive and max exclusive: randomInRange(3, 7) gives 3..6.
		return min + nextRandom(max - min);
	}

	public static Object[] split(String data, char rowDelim, char colDelim)
	{
		// Returns one String[] per row. The segment after the final row delimiter is dropped, so
		// rows are expected to end with rowDelim. Example: "1 2;3 4;" gives row separators -1, 3,
		// 7, 8, which make three segments but two rows, {"1","2"} and {"3","4"}.
		Object[] rows   = new Object[findSeparators(data, rowDelim, 0, data.length(), rowSeparators) - 1];
		for (int r = 0; r < rows.length; r++)
		{
			// Column separators go into a second list, so the row separators the loop still needs
			// survive.
			String[] cols  = new String[findSeparators(data, colDelim, rowSeparators.get(r) + 1, rowSeparators.get(r + 1), colSeparators)];
			for (int c = 0; c < cols.length; c++)
			{
				int startIndex = colSeparators.get(c) + 1;
				int endIndex   = colSeparators.get(c + 1);
				// One leading and one trailing double quote are stripped from each field.
				if (data.charAt(startIndex) == '"') startIndex++;
				if (data.charAt(endIndex - 1) == '"') endIndex--;
				cols[c] = data.substring(startIndex, endIndex);
			}
			rows[r] = cols;
		}
		return rows;
	}

	/**
	 * Stores startIndex - 1, every unquoted delimiter position and endIndex, so consecutive
	 * entries bound each field, and returns the field count (delimiters plus one). Quotes toggle
	 * only when splitting on spaces, so a quoted field may hold spaces, but quotes do not hide a
	 * row delimiter.
	 */
	private static int findSeparators(String data, char delimiter, int startIndex, int endIndex, IntList separators)
	{
		boolean outsideQuotes  = true;
		separators.size = 0;
		separators.add(startIndex - 1);
		for (int i = startIndex; i < endIndex; i++)
		{
			char currentChar = data.charAt(i);
			if ((delimiter == ' ') && (currentChar == '"')) outsideQuotes = !outsideQuotes;
			if (outsideQuotes && (currentChar == delimiter)) separators.add(i);
		}
		separators.add(endIndex);
		return separators.size - 1;
	}

	public static String readString(DataInputStream stream)
	{
		int length = 0;
		try
		{
			// A length byte of 0 stands for no string, returned as null.
			if ((length = (stream.readUnsignedByte())) <= 0)
			{
				return null;
			}
			if (length == 255) {
				// The escape value 255 is followed by a two-byte length stored low byte first:
				// bytes 0x34 0x12 read as 0x3412 and swap to 0x1234, which is 4660.
				length = ((length = (stream.readUnsignedShort())) >> 8 | (length & 0xFF) << 8);
			}
			// A length over lineBuffer's 51200 bytes makes readFully throw, which is caught and
			// gives null.
			stream.readFully(lineBuffer, 0, length);
			if (length < lineBuffer.length) {
				lineBuffer[length] = 0;
			}
			return new String(lineBuffer, 0, length, "UTF-8");
		}
		catch (Exception ex) {}
		return null;
	}

	public static Object[] readTable(DataInputStream stream)
	{
		String text;
		if (((text = readString(stream)) != null) && (text.length() > 0)) {
			// Rows are split on ';' and fields on spaces.
			return split(text, ';', ' ');
		}
		return null;
	}

	public static RingBuffer readRingBuffer(DataInputStream stream)
	{
		String text;
		if(((text = readString(stream)) != null) && (text.length() > 0))
		{
			return new RingBuffer(Resources.split(text, ';', ' '));
		}
		return null;
	}

	public static short[] readShorts(DataInputStream stream)
	{
		Object[] table;
		if((table = Resources.readTable(stream)) != null)
		{
			// Only the first row is used; any further rows are ignored.
			String[] values = (String[]) table[0];
			short[] result = new short[values.length];
			for (int i = 0; i < values.length; i++) {
				// Values are narrowed to short, keeping their low 16 bits.
				result[i] = ((short)Integer.parseInt(values[i]));
			}
			return result;
		}
		return null;
	}

	public static int[] readInts(DataInputStream stream)
	{
		Object[] table;
		if((table = Resources.readTable(stream)) != null)
		{
			String[] values = (String[]) table[0];
			int[] result = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = Integer.parseInt(values[i]);
			}
			return result;
		}
		return null;
	}

	/**
	 * Reads a decimal integer from text[start, end) by adding digits from the right with growing
	 * powers of ten; it checks no character other than a leading '-'. Example: "-42" over 0..3
	 * gives sign -1, then 2 + 4*10 = 42, returning -42.
	 */
	public static int parseNumber(String text, int start, int end)
	{
		int sign = 1;
		if (text.charAt(start) == '-')
		{
			sign = -1;
			start++;
		}
		int value = 0;
		int multiplier = 1;
		while (end-- > start)
		{
			value += (text.charAt(end) - '0') * multiplier;
			multiplier *= 10;
		}
		return value * sign;
	}

	public static void fillVector(Vector menuItems, String[] labels, int[] commandIds) {
		menuItems.removeAllElements();
		for (int i = 0; i < labels.length; i++) {
			// With commandIds null every item gets command -1; otherwise commandIds needs at least
			// labels.length entries.
			menuItems.addElement(new MenuItem(labels[i], "", commandIds == null ? -1 : commandIds[i]));
		}
	}

	public static void filterMatches(short[] categories, Vector items, Vector menuItems, int commandId)
	{
		menuItems.removeAllElements();
		for (int i = 0; i < items.size(); i++)
		{
			BaitItem item;
			// Null entries, items with a count of 0 and items whose count is fully used are left
			// out.
			if (((item = (BaitItem)items.elementAt(i)) != null) && (item.count > 0) && (item.count != item.used))
			{
				// An item is added at most once, at its first matching category, and index keeps
				// its position in items.
				for (int j = 0; j < categories.length; j++) {
					if (item.kind == categories[j])
					{
						MenuItem menuItem;
						(menuItem = new MenuItem(item.name, item.description, commandId)).index = i;
						// values[0] holds the constant 6046, then the first stat, then the
						// remaining count, and for categories 10..14 the palette index of its quality.
						menuItem.values[0] = 6046;
						menuItem.values[1] = item.stats[0];
						int remaining = item.count - item.used;
						menuItem.values[2] = remaining;
						if ((item.kind >= 10) && (item.kind <= 14))
						{
							// stats[2] indexes qualityColorIndex, so for these kinds it must be in
							// range.
							menuItem.values[3] = ByteTable.qualityColorIndex[item.stats[2]];
						}
						menuItems.addElement(menuItem);
						break;
					}
				}
			}
		}
	}

	public static void filterById(short[] ids, Vector items, Vector menuItems, int commandId)
	{
		menuItems.removeAllElements();
		// Output follows the order of ids; ids of 0 or below are skipped, and each id takes the
		// first item carrying it.
		for (int i = 0; i < ids.length; i++) {
			short id;
			if ((id = ids[i]) > 0) {
				for (int j = 0; j < items.size(); j++)
				{
					BaitItem item;
					if ((item = (BaitItem)items.elementAt(j)).id == id)
					{
						MenuItem menuItem;
						(menuItem = new MenuItem(item.name, item.description, commandId)).values[0] = 6046;
						menuItem.values[1] = item.stats[0];
						// Unlike filterMatches, values[2] holds stats[2] rather than a remaining
						// count, and values[3] is not set.
						menuItem.values[2] = item.stats[2];
						menuItem.index = j;
						menuItems.addElement(menuItem);
						break;
					}
				}
			}
		}
	}

	public static int sign(int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	/**
	 * Keeps value in 0..max, testing 0 first: clamp(-5, 9) is 0 and clamp(12, 9) is 9.
	 */
	public static int clamp(int value, int max) {
		if (value < 0) {
			return 0;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	public static void writeShorts(DataOutputStream stream, short[] values)
			throws IOException
	{
		if (values == null) {
			// A length of -1 encodes null, and readShortArray turns any negative length back into
			// null.
			stream.writeInt(-1);
			return;
		}
		stream.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			stream.writeShort(values[i]);
		}
	}

	public static short[] readShortArray(DataInputStream stream) throws IOException {
		int length;
		// Pairs with writeShorts: an int length, then that many shorts.
		if ((length = stream.readInt()) < 0) {
			return null;
		}
		short[] values = new short[length];
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readShort();
		}
		return values;
	}

	public static void writeInts(DataOutputStream stream, int[] values)
			throws IOException
	{
		if (values == null) {
			stream.writeInt(-1);
			return;
		}
		stream.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			stream.writeInt(values[i]);
		}
	}

	public static int[] readIntArray(DataInputStream stream) throws IOException {
		int length;
		// Pairs with writeInts: an int length, then that many ints.
		if ((length = stream.readInt()) < 0) {
			return null;
		}
		int[] values = new int[length];
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readInt();
		}
		return values;
	}

	public static boolean isWalkable(TileLayer tile, int xi, int yi)
	{
		// Coordinates outside the grid are not walkable; inside it, a cell value of 7 or more
		// blocks. Cells are row-major: xi 3, yi 2 with 10 columns checks cell 23.
		if ((xi >= 0) && (xi <= tile.columns - 1) && (yi >= 0) && (yi <= tile.rows - 1))
		{
			int cellIndex;
			if (((cellIndex = yi * tile.columns + xi) < 0) && (cellIndex >= tile.cells.length) || (tile.cells[cellIndex] >= 7))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	public static boolean isLowMemory() {
		boolean low = false;
		if (Runtime.getRuntime().freeMemory() < 20480L)
			low = true;
		return low;
	}

	public static boolean isInside(int x, int y, int left, int top, int right, int bottom)
	{
		// All four edges are exclusive: a point exactly on left or top is outside.
		return (x > left) && (x < right) && (y > top) && (y < bottom);
	}

	public static String readEncodedString(String recordKey)
	{
		try
		{
			byte[] buffer = Resources.loadEncodedBytes(recordKey);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			// Expects record 1 to start with a writeUTF string; any failure gives null.
			return dataStream.readUTF();
		}
		catch (Exception ex) {}
		return null;
	}

	public static int readEncodedInt(String recordKey)
	{
		try {
			byte[] buffer;
			if ((buffer = loadEncodedBytes(recordKey)) == null) {
				// 9999 stands for a missing or unreadable value, so a stored 9999 reads the same
				// way.
				return 9999;
			}
			ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
			DataInputStream dataStream = new DataInputStream(byteStream);
			return dataStream.readInt();
		}
		catch (Exception ex) {}
		return 9999;
	}

	public static byte[] loadEncodedBytes(String recordKey)
	{
		EncryptedRecordStore store = null;
		try {
			// Only record 1 of the store is read.
			byte[] data = (store = EncryptedRecordStore.openStore(recordKey, false))
					.readRecord(1);
			store.close();
			return data;
		}
		catch (Exception ex) {
			// If opening failed, store is still null and the exception from close is swallowed.
			try { store.close(); } catch (Exception e) {}
		}
		return null;
	}

	public static boolean saveBytes(byte[] data, String recordKey, boolean replaceIfExists) {
		if (replaceIfExists) {
			try {
				// Deleting first leaves the reopened store with no records, so the data is added
				// as a new record.
				EncryptedRecordStore.deleteStore(recordKey);
			} catch (Exception ex) {
			}
		}
		EncryptedRecordStore store = null;
		try {
			if ((store = EncryptedRecordStore.openStore(recordKey, true)).getNumRecords() == 0) {
				store.addEncryptedRecord(data, 0, data.length);
			} else {
				// An existing store has its record 1 overwritten.
				store.writeRecord(1, data, 0, data.length);
			}
			store.close();
			return true;
		} catch (Exception ex) {
			try { store.close(); } catch (Exception e) {}
		}
		return false;
	}

	public static boolean saveInt(int value, String recordKey)
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(64);
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		try { dataStream.writeInt(value); } catch (Exception ex) {}
		// Stores the int as four big-endian bytes, always replacing the store.
		return saveBytes(byteStream.toByteArray(), recordKey, true);
	}

	/**
	 * Scratch space for readString; 51200 bytes is the longest string it can read.
	 */
	public static byte[] lineBuffer = new byte[51200];
	/**
	 * Set by openResource, set to null on failure, and released by closeStream.
	 */
	public static DataInputStream currentStream;
	private static StringBuffer pathBuffer = new StringBuffer();
	private static Random random = new Random(System.currentTimeMillis());
	private static IntList rowSeparators = new IntList(400);
	private static IntList colSeparators = new IntList(400);
}
