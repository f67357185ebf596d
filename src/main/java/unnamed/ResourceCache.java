/*
 * Keeps the game's loaded data in static state: an image cache keyed by numeric id, named layout
 * tables and groups, map sprite entries, toggleable flag entries with scripts, item records with
 * owned counts, frame byte tables, lookup strings and small string tables. getImage loads a sheet
 * through Resources on a miss, stores it in imageTable and appends its id to lruOrder, whose front
 * is evicted first when the cache grows or memory runs low. Each read method parses a
 * DataInputStream into one table. The matching write and read pairs save and restore only the
 * changeable parts, so the base tables must be loaded before their saved state is read back.
 * clearAll releases everything except lookupStrings and the fields filled by readStringTables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache
{
	/**
	 * Indexed by the thousands part of an image id minus one, so ids 1000 to 1999 use /sprite/ and
	 * 4000 to 4999 use /effect/.
	 */
	private static final String[] folderPaths =
	{
		"/sprite/", "/mappic/", "/face/", "/effect/",
		"/fighter/", "/other/", "/emotion/"
	};

	/**
	 * Only loadImage adds entries here, and getImage then appends a matching key to lruOrder.
	 */
	private static Hashtable imageTable = new Hashtable();

	/**
	 * Reused probe for activeCounts lookups; its id is overwritten on every call, so it is never
	 * stored as a key.
	 */
	private static IdKey lookupKey = new IdKey();

	/**
	 * Ordered from least to most recently used; trimming and low-memory eviction remove from the
	 * front.
	 */
	private static Vector lruOrder = new Vector();

	/**
	 * Shared probe whose value is reassigned by each lookup, so the tables always receive fresh
	 * IntKey objects instead.
	 */
	private static IntKey probeKey = new IntKey();

	/**
	 * Ids are copied here before evicting, because evict removes keys from lruOrder and would
	 * shift the indices being read.
	 */
	private static int[] batchIds = new int[GameConfig.evictBatchSize];

	private static Hashtable namedTables = new Hashtable();

	private static Hashtable namedGroups = new Hashtable();

	private static SpriteData[] mapEntries = null;

	private static FlagEntry[] flagEntries = null;

	/**
	 * One more than the item count read by readItemRecords; save data repeats it so
	 * readActiveCounts can reject a mismatched file.
	 */
	private static int dataCount = 0;

	private static String[] strings = null;

	private static BaitItem[] itemRecords;

	/**
	 * Holds an IdKey for each item with a positive count; the value is a placeholder and the count
	 * itself lives on the BaitItem.
	 */
	private static Hashtable activeCounts = new Hashtable();

	/**
	 * Index 0 is unused; in each frame, row 0 is a header and later rows hold bytes or one-byte
	 * references to another row.
	 */
	public static byte[][][] frameData;

	private static String[] lookupStrings;

	private static int pendingCount;

	/**
	 * These ids index lookupStrings through getString.
	 */
	public static int STR_APPEARED = 1;

	public static int STR_BATTLE_START = 2;

	public static int STR_FLEE_FAILED = 3;

	public static int STR_MENU_ATTACK = 10;

	public static int STR_MENU_SKILL = 11;

	public static int STR_MENU_ITEM = 12;

	public static int STR_MENU_FLEE = 13;

	public static int pausedText = 14;

	public static int pressToContinueText = 15;

	public static int partyMenuText = 16;

	public static int itemMenuText = 17;

	public static int systemMenuText = 18;

	public static int equipMenuText = 19;

	public static int statusMenuText = 20;

	public static int skillMenuText = 21;

	public static int logMenuText = 22;

	public static int saveMenuText = 23;

	public static int loadMenuText = 24;

	public static int soundMenuText = 25;

	public static int quitMenuText = 26;

	public static int equipSlotText0 = 28;

	public static int equipSlotText1 = 29;

	public static int equipSlotText2 = 30;

	public static int unequipText = 31;

	public static int yesText = 32;

	public static int cancelText = 33;

	public static int saveSlotText1 = 34;

	public static int saveSlotText2 = 35;

	public static int saveSlotText3 = 36;

	public static int soundOffText = 37;

	public static int soundLowText = 38;

	public static int soundHighText = 39;

	public static int blankText = 40;

	public static int buyText = 41;

	public static int sellText = 42;

	public static int buyPriceText = 43;

	public static int sellPriceText = 44;

	public static int goldText = 45;

	public static int cannotUseHereText = 48;

	public static int saveSuccessText = 49;

	public static int noText = 51;

	public static int STR_RAN_AWAY = 52;

	public static int STR_VICTORY = 53;

	public static int STR_DEFEAT = 54;

	public static int STR_AUTO_ATTACK = 57;

	public static int STR_AUTO_FLEE = 58;

	public static int quantityFullText = 59;

	public static int kindSixty = 60;

	public static int kindSixtyOne = 61;

	public static int kindSixtyTwo = 62;

	public static int kindSixtyThree = 63;

	public static int lockedText = 65;

	public static int musicPromptText = 68;

	private static int[] pairTable;

	private static String[] pairNames;

	private static int[] byteMap;

	private static byte[] unusedBytes;

	/**
	 * Filled by readStringTables; fileStates and fileStateMode are then saved and restored by
	 * writeState and readState.
	 */
	public static String[] fileNames;

	public static int[] fileLevels;

	public static byte[] fileStates;

	public static int fileStateMode;

	public static boolean stateFlag;

	private static String[] flagNames;

	private static String[][] flagLabels;

	public static boolean[] flagValues;

	public static int flagSelector;

	public static SpriteSheet getImage(int imageId)
	{
		SpriteSheet result;

		probeKey.value = imageId;

		if (!isCachedKey(probeKey))
		{
			result = loadImage(imageId);

			if (result != null)
			{
				lruOrder.addElement(new IntKey(imageId));
			}
		}
		else
		{
			result = (SpriteSheet) imageTable.get(probeKey);

			// Move a recently used key towards the end of the eviction order
			if (lruOrder.size() > 1)
			{
				int index;

				// Keys already in the last two positions stay where they are, and any other hit
				// moves to the end. With five keys, a hit at index 1 moves to index 4, but a hit
				// at index 3 does not move.
				if ((index = lruOrder.indexOf(probeKey)) < lruOrder.size() - 2)
				{
					// indexOf returns -1 when the key is absent from lruOrder; the sheet is then
					// returned without any reordering.
					if ((index < 0) || (index >= lruOrder.size()))
					{
						return result;
					}

					IntKey tail = (IntKey) lruOrder.elementAt(index);

					lruOrder.removeElementAt(index);

					lruOrder.addElement(tail);
				}
			}
		}

		return result;
	}


	/**
	 * With more than 200 images cached, this evicts from the front of lruOrder: 205 cached gives
	 * 205 - 200 - 1 = 4 removals, leaving 201.
	 */
	public static void trimCache(boolean allowShrink)
	{
		if (imageTable.size() > 200 || allowShrink && imageTable.size() > 200)
		{
			int amountToRemove = imageTable.size() - 200 - 1;

			for (int i = 0; i < amountToRemove; i++)
			{
				IntKey key;

				// Each evict removes the front key, so the next pass reads the next oldest one.
				if ((key = (IntKey) lruOrder.firstElement()) != null)
				{
					evict(key.value);
				}
			}

			System.gc();
		}
	}

	public static boolean isCached(int imageId)
	{
		probeKey.value = imageId;

		return isCachedKey(probeKey);
	}

	private static boolean isCachedKey(IntKey key)
	{
		if (imageTable.containsKey(key))
		{
			return true;
		}

		return false;
	}


	/**
	 * Returns null for ids of zero or below, or when the resource cannot be opened; read errors
	 * become a RuntimeException.
	 */
	private static SpriteSheet loadImage(int imageId)
	{
		if (imageId <= 0)
		{
			return null;
		}

		trimCache(false);

		// Drop the oldest images in batches while memory stays low
		if (Resources.isLowMemory())
		{
			while (true)
			{
				// One key is always kept. With 8 keys and a batch size of 5, the first pass drops
				// 5 and the next drops 2, with passes stopping early once memory recovers.
				int currentSize = lruOrder.size() - 1;

				if (currentSize <= 0)
				{
					break;
				}

				int dropCount = currentSize > GameConfig.evictBatchSize ? GameConfig.evictBatchSize : currentSize;

				for (int i = 0; i < dropCount; i++)
				{
					batchIds[i] = ((IntKey) lruOrder.elementAt(i)).value;
				}

				for (int i = 0; i < dropCount; i++)
				{
					evict(batchIds[i]);
				}

				// Collecting garbage and pausing a second gives the memory time to be reclaimed
				// before isLowMemory is checked again.
				System.gc();

				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception ignored)
				{
				}

				if (!Resources.isLowMemory() || imageTable.size() <= 1)
				{
					break;
				}
			}
		}

		// The thousands digit selects the folder, the rest is the file number
		int folderIndex;

		if ((folderIndex = imageId / 1000) > 6000)
		{
			throw new RuntimeException();
		}

		try
		{
			// Example: id 2015 gives folder index 2, path /mappic/ and file name 15.img.
			String path = folderPaths[folderIndex - 1];

			StringBuffer sb;
			(sb = new StringBuffer()).append(imageId - folderIndex * 1000).append(".img");

			Resources.openResource(path, sb.toString());

			if (Resources.currentStream == null)
			{
				return null;
			}

			// The file starts with the sheet's column and row counts; the rest of the stream is
			// passed to SpriteSheet.
			int columns = Resources.currentStream.readInt();
			int rows = Resources.currentStream.readInt();

			SpriteSheet result = new SpriteSheet(Resources.currentStream, columns, rows);

			imageTable.put(new IntKey(imageId), result);

			Resources.closeStream();

			return result;
		}
		catch (IOException e)
		{
			// The stream is closed before the read failure is turned into an unchecked exception.
			Resources.closeStream();
			throw new RuntimeException();
		}
	}

	/**
	 * Removes the id from both the table and the recency list; ids that are not cached are
	 * ignored.
	 */
	public static void evict(int imageId)
	{
		probeKey.value = imageId;

		if (isCachedKey(probeKey))
		{
			imageTable.remove(probeKey);
			lruOrder.removeElement(probeKey);
		}
	}

	public static void clearAll()
	{
		imageTable.clear();
		lruOrder.removeAllElements();

		System.gc();

		namedTables.clear();
		namedGroups.clear();

		strings = null;
		itemRecords = null;

		clearMapEntries();
		clearFlagEntries();

		activeCounts.clear();
		frameData = null;

		System.gc();
	}

	public static LayoutTable getNamedTable(String name)
	{
		return (LayoutTable) namedTables.get(name);
	}

	/**
	 * The first table stored under a name wins; later puts with the same name are ignored.
	 */
	public static void putNamedTable(String name, LayoutTable table)
	{
		if (!namedTables.containsKey(name))
		{
			namedTables.put(name, table);
		}
	}

	public static NamedGroup getNamedGroup(String name)
	{
		return (NamedGroup) namedGroups.get(name);
	}

	/**
	 * Follows the same first-wins rule as putNamedTable.
	 */
	public static void putNamedGroup(String name, NamedGroup group)
	{
		if (!namedGroups.containsKey(name))
		{
			namedGroups.put(name, group);
		}
	}

	public static SpriteData getMapEntry(int index)
	{
		return mapEntries[index];
	}

	/**
	 * Reads an int count, then for each entry its id, a name, an int array of sprite ids, a
	 * discarded short array, and x and y short arrays. The array gets ten percent spare slots (a
	 * count of 25 gives length 27), and entries are placed by id, so every id must be below that
	 * length.
	 */
	public static void readMapEntries(DataInputStream in)
	{
		clearMapEntries();

		try
		{
			int count = in.readInt();

			mapEntries = new SpriteData[count + count / 10];

			for (int i = 0; i < count; i++)
			{
				int entryId = in.readInt();

				String name = Resources.readString(in);

				int[] spriteIds = Resources.readIntArray(in);

				Resources.readShortArray(in);

				short[] xPositions = Resources.readShortArray(in);

				short[] yPositions = Resources.readShortArray(in);

				mapEntries[entryId] = new SpriteData(name, spriteIds, xPositions, yPositions);
			}

			return;
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
	}

	private static void clearMapEntries()
	{
		if (mapEntries == null)
		{
			return;
		}

		for (int i = 0; i < mapEntries.length; i++)
		{
			mapEntries[i] = null;
		}

		mapEntries = null;

		System.gc();
	}


	/**
	 * Sizes and places entries the same way readMapEntries does; each entry reads its toggle and
	 * active flags and then a script table.
	 */
	public static void readFlagEntries(DataInputStream in)
	{
		clearFlagEntries();

		try
		{
			int count = in.readInt();

			flagEntries = new FlagEntry[count + count / 10];

			for (int i = 0; i < count; i++)
			{
				int entryId = in.readInt();

				boolean toggleable = in.readBoolean();

				boolean active = in.readBoolean();

				Object[] script = Resources.readTable(in);

				flagEntries[entryId] = new FlagEntry(entryId, toggleable, active, script);
			}

			return;
		}
		catch (IOException e)
		{
			throw new RuntimeException();
		}
	}

	private static void clearFlagEntries()
	{
		if (flagEntries == null)
		{
			return;
		}

		for (int i = 0; i < flagEntries.length; i++)
		{
			flagEntries[i] = null;
		}

		flagEntries = null;

		System.gc();
	}

	/**
	 * Writes the array length, then one boolean for each non-null slot in slot order.
	 * readFlagStates reads them in the same order, so both sides need the same flagEntries layout.
	 */
	public static void writeFlagStates(DataOutputStream out, boolean flag) throws IOException
	{
		out.writeInt(flagEntries.length);

		for (int i = 0; i < flagEntries.length; i++)
		{
			FlagEntry entry;

			if ((entry = flagEntries[i]) != null)
			{
				out.writeBoolean(entry.active);
			}
		}
	}

	public static void readFlagStates(DataInputStream in, boolean flag) throws IOException
	{
		System.gc();

		int count;

		if ((count = in.readInt()) != flagEntries.length)
		{
			throw new RuntimeException();
		}

		for (int i = 0; i < count; i++)
		{
			if (flagEntries[i] != null)
			{
				flagEntries[i].active = in.readBoolean();
			}
		}


		System.gc();
	}

	/**
	 * A non-toggleable entry fires once: the first call activates it and returns its values, and
	 * later calls return null. A toggleable entry flips on each call and returns its values. An
	 * empty slot throws.
	 */
	public static Object[] toggleFlag(int index)
	{
		FlagEntry entry;

		if ((entry = flagEntries[index]) != null)
		{
			if (!entry.toggleable && entry.active)
			{
				return null;
			}

			if (!entry.toggleable)
			{

				entry.active = true;
			}
			else
			{

				entry.active = !entry.active;
			}

			return entry.values;
		}

		throw new RuntimeException();
	}

	/**
	 * An empty slot throws instead of reporting false.
	 */
	public static boolean isFlagSet(int index)
	{
		FlagEntry entry;

		if ((entry = flagEntries[index]) != null)
		{
			return entry.active;
		}

		throw new RuntimeException();
	}

	/**
	 * Reads the slot count, a string pool, pairs of short id and int offset, and then a byte block
	 * holding the records. Each id with an offset is parsed after a reset and a skip to that
	 * offset. The pool is dropped at the end, so names must be resolved during this call. The
	 * passed stream is closed here.
	 */
	public static void readItemRecords(DataInputStream in)
	{
		try
		{
			int[] offsets = new int[dataCount = in.readInt() + 1];

			itemRecords = new BaitItem[dataCount];

			for (int i = 0; i < dataCount; i++)
			{
				// A value of -1 marks slots with no record, which the parse loop skips.
				offsets[i] = -1;
			}

			strings = new String[in.readInt()];

			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = in.readUTF();
			}

			int recordCount = in.readInt();

			for (int i = 0; i < recordCount; i++)
			{
				offsets[in.readShort()] = in.readInt();
			}

			byte[] dataBytes = new byte[in.readInt()];

			in.readFully(dataBytes);

			DataInputStream dataIn = new DataInputStream(new ByteArrayStream(dataBytes));

			in.close();

			System.gc();

			for (int i = 0; i < dataCount; i++)
			{
				int offset;

				if ((offset = offsets[i]) >= 0)
				{
					dataIn.reset();

					dataIn.skip(offset);

					BaitItem item;

					if ((item = readItemRecord(dataIn)) != null)
					{
						// The record is stored by the id read from its own data, not by the slot
						// index.
						itemRecords[item.id] = item;
					}
				}
			}

			strings = null;

			System.gc();

			return;
		}
		catch (Exception e)
		{
			throw new RuntimeException();
		}
	}

	/**
	 * Reads shorts in this order: id, quality narrowed to a byte, name and description indices
	 * into strings (-1 for none), kind, then counted stat and price lists, which stay null when
	 * their count is zero or below.
	 */
	private static BaitItem readItemRecord(DataInputStream in) throws IOException
	{
		short id = in.readShort();

		byte quality = (byte) in.readShort();

		short nameIndex = in.readShort();

		String name = null;

		if (nameIndex != -1)
		{
			name = strings[nameIndex];
		}

		short descIndex = in.readShort();

		String description = null;

		if (descIndex != -1)
		{
			description = strings[descIndex];
		}

		short kind = in.readShort();

		short statCount = in.readShort();

		short[] stats = null;

		if (statCount > 0)
		{
			stats = new short[statCount];

			for (int i = 0; i < statCount; i++)
			{
				stats[i] = in.readShort();
			}
		}

		short priceCount = in.readShort();

		short[] prices = null;

		if (priceCount > 0)
		{
			prices = new short[priceCount];

			for (int i = 0; i < priceCount; i++)
			{
				prices[i] = in.readShort();
			}
		}

		return new BaitItem(id, quality, name, description, kind, stats, prices);
	}

	/**
	 * An out-of-range id or an unloaded table yields null instead of an exception.
	 */
	public static BaitItem getItemRecord(int id)
	{
		try
		{
			return itemRecords[id];
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Ids of zero or below are skipped; other ids are added even when their slot is null.
	 */
	public static void addItemRecords(short[] ids, Vector out)
	{
		for (int i = 0; i < ids.length; i++)
		{
			if (ids[i] > 0)
			{
				out.addElement(getItemRecord(ids[i]));
			}
		}
	}


	/**
	 * The first positive amount for an untracked id resets the item's count and used to zero and
	 * tracks it. The count then changes by amount, and the id is dropped once the count falls to
	 * zero or below: adding 3 and then -5 leaves count 0 with no key. The id must have a loaded
	 * record.
	 */
	public static void addActiveCount(int id, int amount)
	{
		lookupKey.id = id;

		BaitItem item = getItemRecord(id);

		if (!activeCounts.containsKey(lookupKey) && amount > 0)
		{
			item.count = 0;

			item.used = 0;

			// Reads lookupStrings, so loadStrings must have run before this call.
			activeCounts.put(new IdKey(id), lookupStrings[blankText]);
		}

		item.count += amount;

		if (item.count <= 0)
		{
			item.count = 0;

			activeCounts.remove(lookupKey);
		}
	}

	/**
	 * Returns true only when the id is tracked and count minus used is at least amount; count 5
	 * with used 2 covers 3 but not 4.
	 */
	public static boolean hasActiveCount(int id, int amount)
	{
		lookupKey.id = id;

		BaitItem item;

		if (activeCounts.containsKey(lookupKey))
		{
			if ((item = getItemRecord(id)).count -
					item.used >= amount)
			{
				return true;
			}

			return false;
		}

		return false;
	}

	public static void collectActiveItems(short[] kinds, Vector out)
	{
		// The result follows Hashtable enumeration order, not id order.
		out.removeAllElements();


		Enumeration keys = activeCounts.keys();


		while (keys.hasMoreElements())
		{
			BaitItem item = getItemRecord(((IdKey) keys.nextElement()).id);

			// A null filter accepts every item
			boolean include = true;

			if (kinds != null)
			{
				include = false;

				for (int i = 0; i < kinds.length; i++)
				{
					if (item.kind == kinds[i])
					{
						include = true;

						break;
					}
				}
			}

			if (include)
			{
				out.addElement(item);
			}


		}
	}

	/**
	 * Writes dataCount as a check value, the entry count, and then the id, count and used of each
	 * item. writeByte keeps only the low eight bits of count and used.
	 */
	public static void writeActiveCounts(DataOutputStream out) throws IOException
	{
		out.writeInt(dataCount);

		out.writeInt(activeCounts.size());

		Enumeration keys = activeCounts.keys();

		while (keys.hasMoreElements())
		{
			BaitItem item = getItemRecord(((IdKey) keys.nextElement()).id);

			out.writeInt(item.id);

			out.writeByte(item.count);

			out.writeByte(item.used);
		}
	}

	/**
	 * Replaces the tracked set with the saved entries. A slot-count mismatch, an unknown id or a
	 * read error surfaces as a RuntimeException.
	 */
	public static void readActiveCounts(DataInputStream in, boolean flag)
	{
		System.gc();

		try
		{
			if (in.readInt() != dataCount)
			{
				throw new RuntimeException();
			}

			int entryCount = in.readInt();

			activeCounts.clear();

			for (int i = 0; i < entryCount; i++)
			{
				BaitItem item;

				(item = getItemRecord(in.readInt())).count = in.readByte();

				item.used = in.readByte();

				activeCounts.put(new IdKey(item.id), lookupStrings[blankText]);
			}

		}
		catch (Exception e)
		{
			throw new RuntimeException();
		}

		System.gc();
	}

	/**
	 * Skips a short and a counted list of byte pairs, then reads the frame count. For each frame
	 * it reads a row count, and for each row a short length followed by that many bytes. Rows of
	 * zero length stay null. Frames start at index 1, so a count of 3 fills indices 1 to 3.
	 */
	public static void readFrameData(DataInputStream in)
	{
		frameData = null;

		System.gc();

		try
		{
			in.readShort();

			short rowCount = in.readShort();

			for (int i = 0; i < rowCount; i++)
			{
				in.readByte();

				in.readByte();

			}

			frameData = new byte[in.readShort() + 1][][];

			for (int i = 1; i < frameData.length; i++)
			{
				byte[][] rows = new byte[in.readShort()][];

				for (int j = 0; j < rows.length; j++)
				{
					short count;

					if ((count = in.readShort()) > 0)
					{
						rows[j] = new byte[count];

						for (int k = 0; k < rows[j].length; k++)
						{
							rows[j][k] = in.readByte();
						}
					}
				}

				frameData[i] = rows;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException();
		}
	}

	public static void clearFrameData()
	{
		frameData = null;

		System.gc();
	}

	/**
	 * The header row returns byte 0 as width and byte 1 as height, and the rest are values, so a
	 * 6-byte header gives getFrameCount 4.
	 */
	public static int getFrameWidth(int frame)
	{
		return frameData[frame][0][0];
	}

	public static int getFrameHeight(int frame)
	{
		return frameData[frame][0][1];
	}

	public static int getFrameCount(int frame)
	{
		return frameData[frame][0].length - 2;
	}

	public static int getFrameValue(int frame, int index)
	{
		return frameData[frame][0][index + 2];
	}

	public static byte[] getFrameBytes(int frame, int index)
	{
		byte[] data;

		byte[][] rows;

		// Index 0 refers to row 1, just past the header.
		if ((data = (rows = frameData[frame])[index + 1]) == null)
		{
			return null;
		}

		// A single byte refers to another row of the same frame
		if (data.length == 1)
		{
			// A row holding only 3 returns row 4, and that row is returned without following any
			// reference inside it.
			return rows[data[0] + 1];
		}

		return data;
	}

	/**
	 * Id 7 becomes 4007, which loadImage reads as /effect/7.img.
	 */
	public static SpriteSheet getEffectImage(int id)
	{
		return getImage(id + 4000);
	}

	/**
	 * Reads an int count and that many UTF strings from tek.bin at the root; any failure is
	 * rethrown unchanged.
	 */
	public static void loadStrings()
	{
		try
		{
			Resources.openResource("/", "tek.bin");

			lookupStrings = new String[Resources.currentStream.readInt()];

			for (int i = 0; i < lookupStrings.length; i++)
			{
				lookupStrings[i] = Resources.currentStream.readUTF();
			}

			Resources.closeStream();

			return;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public static String getString(int index)
	{
		return lookupStrings[index];
	}

	/**
	 * Reads four byte-counted sections: pairs of two unsigned shorts plus a name, pairs of bytes,
	 * files with a name and a level, and flags with a name and three labels. Pairs are stored
	 * flat, with the key at the even index and the value after it. Flag arrays are created only
	 * when the flag count is positive. An exception ends the read quietly, keeping whatever was
	 * filled so far.
	 */
	public static void readStringTables(DataInputStream in)
	{
		try
		{
			int pairCount;

			pairTable = new int[(pairCount = in.readUnsignedByte()) << 1];

			pairNames = new String[pairCount];

			for (int i = 0; i < pairCount; i++)
			{
				pairTable[i << 1] = in.readUnsignedShort();

				pairTable[(i << 1) + 1] = in.readUnsignedShort();

				pairNames[i] = in.readUTF();
			}

			int byteCount;

			byteMap = new int[(byteCount = in.readUnsignedByte()) << 1];

			for (int i = 0; i < byteCount; i++)
			{
				byteMap[i << 1] = in.readUnsignedByte();

				byteMap[(i << 1) + 1] = in.readUnsignedByte();
			}

			int fileCount;

			fileNames = new String[fileCount = in.readUnsignedByte()];

			fileStates = new byte[fileCount];

			fileLevels = new int[fileCount];

			fileStateMode = 0;

			for (int i = 0; i < fileCount; i++)
			{
				fileNames[i] = in.readUTF();

				fileLevels[i] = in.readUnsignedByte();

				fileStates[i] = 0;
			}

			int flagCount;

			if ((flagCount = in.readUnsignedByte()) > 0)
			{
				flagNames = new String[flagCount];

				flagLabels = new String[flagCount][4];

				flagValues = new boolean[flagCount];
				flagSelector = 0;

				for (int i = 0; i < flagCount; i++)
				{
					flagNames[i] = in.readUTF();

					flagValues[i] = false;

					for (int j = 0; j < 3; j++)
					{
						flagLabels[i][j] = in.readUTF();
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Scans the even slots for the key and returns the value stored beside it, or -1 if none
	 * match; with byteMap {5,9,7,2}, key 7 gives 2.
	 */
	public static int findPairValue(int key)
	{
		int count = byteMap.length / 2;

		for (int i = 0; i < count; i++)
		{
			if (byteMap[i << 1] == key)
			{
				return byteMap[(i << 1) + 1];
			}
		}

		return -1;
	}

	/**
	 * Reads the mode, one state byte per file and stateFlag; when the flag is set, each state of 2
	 * becomes 1. fileNames must already be loaded so the count matches what writeState wrote.
	 */
	public static void readState(DataInputStream in) throws IOException
	{
		fileStateMode = in.readUnsignedByte();

		for (int i = 0; i < fileNames.length; i++)
		{
			fileStates[i] = in.readByte();
		}

		if (stateFlag = in.readBoolean())
		{
			for (int i = 0; i < fileNames.length; i++)
			{
				if (fileStates[i] == 2)
				{
					fileStates[i] = 1;
				}
			}
		}
	}

	public static void writeState(DataOutputStream out) throws IOException
	{
		out.writeByte(fileStateMode);

		for (int i = 0; i < fileNames.length; i++)
		{
			out.writeByte(fileStates[i]);
		}

		out.writeBoolean(stateFlag);
	}

	/**
	 * Requires flag arrays made by readStringTables from a positive flag count, with one boolean
	 * read per flag.
	 */
	public static void readFlagBits(DataInputStream in) throws IOException
	{
		flagSelector = in.readUnsignedByte();

		for (int i = 0; i < flagNames.length; i++)
		{
			flagValues[i] = in.readBoolean();
		}
	}

	public static void writeFlagBits(DataOutputStream out) throws IOException
	{
		out.writeByte(flagSelector);

		for (int i = 0; i < flagNames.length; i++)
		{
			out.writeBoolean(flagValues[i]);
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so this unchecked cast lets a
		// checked throwable escape undeclared, and callers can write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
