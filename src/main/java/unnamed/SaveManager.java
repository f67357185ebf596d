/*
 * Saves and restores game progress as byte records through Resources, reading and writing the
 * fields of the shared GameCanvas set by setGameState. saveRecord and loadRecord walk the same
 * field order, so a change to one must be mirrored in the other. Slot -1 uses a short form holding
 * only the fighter and enemy lists, the active counts and turnCount. Other slots also store world
 * state and a per-slot "funcr" record. A shared "time" record keeps play time per slot, measured
 * from setBaseTime. Both methods return null on success and a message otherwise.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SaveManager {
	private static GameCanvas gameState = null;

	/**
	 * Index 0 holds the number of the last saved slot; the other indexes hold play time in
	 * milliseconds for that slot.
	 */
	private static long[] slotTimes = new long[4];

	private static int currentSlot = 1;

	/**
	 * Current play time is computed as now minus startMillis plus baseTime.
	 */
	private static long startMillis;

	private static long baseTime;

	/**
	 * Display strings built by formatTime for slotTimes; entries stay null until a time record is
	 * read or written.
	 */
	private static String[] slotLabels = new String[4];

	private SaveManager() {}

	public static void setGameState(GameCanvas state) {
		gameState = state;
	}

	public static long getSlotTime(int slot) {
		return slotTimes[slot];
	}

	public static String getSlotLabel(int slot) {
		return slotLabels[slot];
	}

	public static int getCurrentSlot() {
		return currentSlot;
	}

	/**
	 * Restarts the play clock at base: with base 60000, a save made 5000 ms later stores 65000.
	 */
	public static void setBaseTime(long base) {
		baseTime = base;
		startMillis = System.currentTimeMillis();
	}

	/**
	 * Reads four longs from the "time" record and does nothing if it is missing; a positive slot
	 * then resumes the clock from that slot's stored time.
	 */
	public static void loadSlotTimes(int slot) {
		byte[] bytes;
		if ((bytes = Resources.loadEncodedBytes("time")) != null) {
			ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(buffer);
			try {
				for (int j = 0; j < slotTimes.length; ++j) {
					slotTimes[j] = in.readLong();
					slotLabels[j] = formatTime(slotTimes[j]);
				}
			} catch (Exception e) {
				setBaseTime(0);
			}
			if (slot > 0) {
				setBaseTime(slotTimes[slot]);
			}
		}
	}

    private static void saveSlotTime(int slot) {

		// The slot's entry becomes its total play time so far.
		slotTimes[slot] = System.currentTimeMillis() - startMillis + baseTime;

		// entry 0 holds the number of the last saved slot
		slotTimes[0] = slot;
		slotLabels[slot] = formatTime(slotTimes[slot]);

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
        try {
			for (int i = 0; i < slotTimes.length; ++i) {
                // Each stored value is written as its absolute value, so entry 0 and all times are
                // non-negative.
                slotTimes[i] = Math.abs(slotTimes[i]);
                out.writeLong(slotTimes[i]);
            }
        } catch (Exception e) {}
		Resources.saveBytes(buffer.toByteArray(), "time", false);
    }

	/**
	 * Each list is cleared, then filled from a count followed by, per fighter, its typeId and the
	 * data Fighter.readFrom consumes.
	 */
	public static String loadRecord(int slot) {
		try {
			byte[] bytes;
			if ((bytes = Resources.loadEncodedBytes(("record" + slot))) != null && bytes.length > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));

				Vector[] lists = {
                gameState.fighters, gameState.enemies
            };

            for (int i = 0; i < lists.length; ++i) {

                int count = in.readInt();
                lists[i].removeAllElements();

                for (int j = 0; j < count; ++j) {
                    Fighter fighter;
					(fighter = new Fighter(in.readInt(), false)).readFrom(in);
                    lists[i].addElement(fighter);
                }
            }

            // Slot -1 stores only the active counts and turnCount after the lists. Every other
            // slot also stores flags, extra data, map, log lines and the saved position.
            if (slot != -1) {

				// restoring is cleared before any of the slot's state is read.
				gameState.restoring = false;

				ResourceCache.readFlagStates(in, false);

				ResourceCache.readActiveCounts(in, false);

				ExtraIO.load(in);
  
				gameState.turnCount = in.readInt();

				gameState.musicName = in.readUTF();

				gameState.musicLoops = in.readInt();

				gameState.mapStyle = in.readByte();

                // Log lines are replaced, not merged; each entry is read as id, kind and text.
                gameState.logLines = new Vector();
                int itemCount = in.readInt();

				for (int i = 0; i < itemCount; ++i) {
					UIInteractive item;
					(item = new UIInteractive(0, null)).id = in.readInt();
					item.kind = in.readInt();
					item.text = in.readUTF();
					gameState.logLines.addElement(item);
				}

				gameState.recordMapId = in.readInt();
				gameState.recordTileX = in.readInt();
				gameState.recordTileY = in.readInt();
				gameState.recordDirection = in.readInt();
				gameState.gold = in.readInt();
				gameState.keys = in.readInt();
				gameState.exp = in.readInt();

				gameState.score = in.readInt();
				gameState.scrollX = in.readInt();

				// The scene is rebuilt from the restored map and position, and the saved scroll is
				// applied to the level only after loadScene and setScreen.
				gameState.loadScene(gameState.recordMapId, gameState.recordTileX, gameState.recordTileY, gameState.recordDirection);

				gameState.setScreen(4, 0);

				gameState.level.scrollX = gameState.scrollX;

				// Resumes the play clock from this slot's stored time.
				loadSlotTimes(slot);

				in.close();

				byte[] funcBytes;
				// The function-state record is optional; without it FunctionStateIO is not called.
				if ((funcBytes = Resources.loadEncodedBytes(("funcr" + slot))) != null) {
					DataInputStream funcIn;
					
					FunctionStateIO.read(funcIn = new DataInputStream(new ByteArrayInputStream(funcBytes)));
					
					funcIn.close();
				}
			} else { 
				ResourceCache.readActiveCounts(in, false);
				gameState.turnCount = in.readInt();
			}
			} else {
        // A missing or empty record returns a message and leaves currentSlot unchanged.
        return "Không có hiệu quả lưu trữ";
    }
		} catch (Exception e) {
			return "Đọc thất bại";
		}
		currentSlot = slot;
		return null;
	}

	/**
	 * Refused when the level disallows saving, or when entity 0's cell equals a (cellX, cellY)
	 * pair in entityTiles: with {3,4,7,2} and entity 0 at (7,2), pair i=1 matches.
	 */
	public static String saveRecord(int slot) {
		TileLayer layer = gameState.level.findEntity(0);
		if (!gameState.level.saveAllowed) {
			return "Tràng cảnh này tạm thời không thể lưu trữ";
		}

		// entityTiles holds (cellX, cellY) pairs; saving is refused while layer 0 matches
		// any pair.
		for (int i = 0; i < gameState.level.entityTiles.length / 2; i++) {
			if ((layer.cellX == gameState.level.entityTiles[(i << 1)]) && (layer.cellY == gameState.level.entityTiles[((i << 1) + 1)])) {
				return "Tạm thời không thể lưu trữ";
			}
		}

		// The buffer grows past its initial capacity as needed.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			Vector[] lists = {
                gameState.fighters, gameState.enemies
            };

            for (int i = 0; i < lists.length; ++i) {
				out.writeInt(lists[i].size());
				for (int j = 0; j < lists[i].size(); ++j) {
					Fighter fighter = (Fighter) lists[i].elementAt(j);
					out.writeInt(fighter.typeId);
					fighter.writeTo(out);
				}
			}

			// The short form stores no play time and no function state.
			if (slot == -1) {

				ResourceCache.writeActiveCounts(out);

				out.writeInt(gameState.turnCount);

				if (!Resources.saveBytes(buffer.toByteArray(), ("record" + slot), false)) {
					return "File lỗi";
				}

			} else {

				ResourceCache.writeFlagStates(out, false);

				ResourceCache.writeActiveCounts(out);

				ExtraIO.save(out);

				out.writeInt(gameState.turnCount);

				out.writeUTF(gameState.musicName);

				out.writeInt(gameState.musicLoops);

				out.writeByte(gameState.mapStyle);

				out.writeInt(gameState.logLines.size());

				for (int i = 0; i < gameState.logLines.size(); ++i) {
					UIInteractive item = (UIInteractive) gameState.logLines.elementAt(i);
					out.writeInt(item.id);
					out.writeInt(item.kind);
					out.writeUTF(item.text);
				}

			// Position is entity 0's cell and direction on the current map; loadRecord reads these
			// into the record fields.
			out.writeInt(gameState.level.mapId);
			out.writeInt(layer.cellX);
			out.writeInt(layer.cellY);
			out.writeInt(layer.moveDirection);

			out.writeInt(gameState.gold);
			out.writeInt(gameState.keys);
			out.writeInt(gameState.exp);
			out.writeInt(gameState.score);
			out.writeInt(gameState.level.scrollX);

			// saveSlotTime runs whether or not the record write succeeded.
			boolean saved = Resources.saveBytes(buffer.toByteArray(), ("record" + slot), false);

			saveSlotTime(slot);

			if (saved) {
			
				TileLayer activeLayer;

				if ((activeLayer = gameState.level.findEntity(0)) != null) {
					activeLayer.softKeysShown = true;
				}

				out.close();

				// Function state goes to "funcr" plus the slot; if that write fails an error is
				// returned although the main record is already written.
				ByteArrayOutputStream funcBuffer = new ByteArrayOutputStream(400);
				
			DataOutputStream funcOut;

			FunctionStateIO.write(funcOut = new DataOutputStream(funcBuffer));

			boolean savedFuncs = Resources.saveBytes(funcBuffer.toByteArray(), ("funcr" + slot), false);
				
			funcOut.close();

			if (!savedFuncs) {
				return "File lỗi";
			}
		} else {
			return "File lỗi";
		}
    }
		} catch (Exception e) {
			return "Lưu trữ thất bại";
		}
		currentSlot = slot;
		return null;
	}

	/**
	 * Writes ResourceCache state then its flag bits to "opend"; loadOpenState reads them in the
	 * same order, and both ignore exceptions.
	 */
	public static void saveOpenState() {

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);

		DataOutputStream out = new DataOutputStream(buffer);

		try {
			ResourceCache.writeState(out);
			ResourceCache.writeFlagBits(out);
			Resources.saveBytes(buffer.toByteArray(), "opend", false);
		} catch (Exception e) {}
	}

	public static void loadOpenState() {
		try {
			byte[] bytes;
			if (((bytes = Resources.loadEncodedBytes("opend")) != null) && (bytes.length > 0)) {
				DataInputStream in;
				ResourceCache.readState(in = new DataInputStream(new ByteArrayInputStream(bytes)));
				ResourceCache.readFlagBits(in);
			}
		} catch (Exception e) {}
	}

	/**
	 * Produces total hours, then minutes within the hour without padding: 3,723,000 ms is 3723 s,
	 * so 62 % 60 = 2 minutes and 1 hour, giving "1:2". Zero hours and minutes show as "0:1", and
	 * hours pass through Resources.clamp with 99.
	 */
	private static String formatTime(long millis)
	{
		int minutes, hours;
		minutes = (int) (millis / 1000);
		minutes /= 60;
		minutes %= 60;
		hours = (int) (millis / 1000);
		hours /= 3600;

		if ((minutes == 0) && (hours == 0)) {
			minutes = 1;
		}

		hours = Resources.clamp(hours, 99);
		
		return hours + ":" + minutes;
	}
}
