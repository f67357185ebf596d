/*
 * Drives the in-game menu opened from the map's right soft key, and the save records behind it.
 * The menu is a BattleMenu whose cursor holds a column (part 0) and a row (part 1). pick steers
 * the cursor to a row and fires, pickItem finds a row by an item's name, and back presses the
 * right soft key once per step. The tests cover equipment, status, field skills, items, the log,
 * saving, loading, sound, help and quit. The last two tests compare every value gathered by state
 * across a save and load, and read a record under another device key.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game menu and saved games, from the map's right soft key. */
@RunWith(MicroEmuRunner.class)
public class MenuTest {
    /**
     * Row indexes of the root bar, the party list and the system list. YES is row 0 of a confirm
     * list.
     */
    static final int PARTY = 0, ITEMS = 1, SYSTEM = 2;
    static final int EQUIP = 0, STATUS = 1, SKILLS = 2;
    static final int LOG = 0, SAVE = 1, LOAD = 2, SOUND = 3, HELP = 4, QUIT = 5;
    static final int YES = 0;

    static BattleMenu menu(Play play) {
        return (BattleMenu) Play.field(play.game.screen, "menu");
    }

    /**
     * Part 0 of the cursor names the column shown, which the tests use to tell which list is open.
     */
    static int column(Play play) {
        BattleMenu menu = menu(play);
        return menu.getLevelPart(menu.cursor, (byte) 0);
    }

    static Play openMenu() {
        Play play = Play.newGame();
        play.press(Play.RIGHT_SOFT);
        play.frames(2);
        assertEquals(1, play.game.mode);
        return play;
    }

    /** Moves the top level to row (the root bar with RIGHT, lists with DOWN) and confirms it. */
    static void pick(Play play, int row) {
        // Cursor 0 means the root bar, whose rows move with RIGHT; other lists move with DOWN. At
        // most 20 presses are made, and the assertion after the loop fails if the row was never
        // reached.
        BattleMenu menu = menu(play);
        for (int i = 0; i < 20 && menu.getLevelPart(menu.cursor, (byte) 1) != row; i++) {
            play.press(menu.cursor == 0 ? Play.RIGHT : Play.DOWN);
        }
        assertEquals(row, menu.getLevelPart(menu.cursor, (byte) 1));
        play.press(Play.FIRE);
        play.frames(2);
    }

    /** Picks the row of the top list that shows item id. */
    static void pickItem(Play play, int id) {
        // Rows are matched by label against the item record's name, so if two rows share a name
        // the first is picked.
        Vector rows = menu(play).columns[column(play)];
        for (int i = 0; i < rows.size(); i++) {
            if (ResourceCache.getItemRecord(id).name.equals(((MenuItem) rows.elementAt(i)).label)) {
                pick(play, i);
                return;
            }
        }
        fail("item " + id + " not listed");
    }

    static void back(Play play, int times) {
        for (int i = 0; i < times; i++) {
            play.press(Play.RIGHT_SOFT);
            play.frames(1);
        }
    }

    static String dialogText(Play play) {
        // Reads the text of the game's popup object by reflection.
        return (String) Play.field(Play.field(play.game, "popup"), "text");
    }

    static Fighter member(Play play, int i) {
        return (Fighter) play.game.fighters.elementAt(i);
    }

    @Test
    public void equipPutsOnAndTakesOffPerSlotAndRefusesAnItemAboveTheLevel() {
        Play play = Play.newGame();
        // Item 22 is given before the menu opens so that it appears in the equip list.
        play.game.runCommand(new String[] {"item", "22", "1"}, false);
        play.frames(1);
        play.press(Play.RIGHT_SOFT);
        play.frames(2);
        Fighter an = member(play, 0);
        // Stats 6 and 8 are read before equipping. Item 20 in slot 0 adds 5 to stat 6, and item 23
        // in slot 1 adds 4 to stat 8.
        int attack = an.getStat(6), defence = an.getStat(8);
        pick(play, PARTY);
        pick(play, EQUIP);
        // Row 0 of the first member opens slot 0's list in column 10. Picking item 20 equips it
        // and returns to the slot list in column 4.
        pick(play, 0);
        assertEquals(10, column(play));
        pickItem(play, 20);
        assertEquals(20, an.equipIds[0]);
        assertEquals(attack + 5, an.getStat(6));
        assertEquals(4, column(play));

        // Item 22 is refused with a message, and slot 0 and stat 6 stay as they were.
        pick(play, 0);
        pickItem(play, 22);
        assertTrue(dialogText(play).startsWith("Kh\u00f4ng \u0111\u1ea1t"));
        play.closeDialogs();
        assertEquals(20, an.equipIds[0]);
        assertEquals(attack + 5, an.getStat(6));

        pick(play, 1);
        pickItem(play, 23);
        assertEquals(23, an.equipIds[1]);
        assertEquals(defence + 4, an.getStat(8));

        // Picking slot 0 and then row 0 of its list takes the item off. Slot 0 reads 0, stat 6
        // returns to its old value and item 20's used count is 0.
        pick(play, 0);
        pick(play, 0);
        assertEquals(0, an.equipIds[0]);
        assertEquals(attack, an.getStat(6));
        assertEquals(0, ResourceCache.getItemRecord(20).used);
    }

    @Test
    public void statusShowsEachPartyMemberInTurn() {
        Play play = openMenu();
        pick(play, PARTY);
        pick(play, STATUS);
        // Column 5 is the status view. RIGHT and LEFT step statusFighterIndex through the two
        // members, wrapping at both ends, and back returns to column 1.
        assertEquals(5, column(play));
        assertEquals(0, ((Integer) Play.field(play.game.screen, "statusFighterIndex")).intValue());
        play.press(Play.RIGHT);
        assertEquals(1, ((Integer) Play.field(play.game.screen, "statusFighterIndex")).intValue());
        play.press(Play.RIGHT);
        assertEquals(0, ((Integer) Play.field(play.game.screen, "statusFighterIndex")).intValue());
        play.press(Play.LEFT);
        assertEquals(1, ((Integer) Play.field(play.game.screen, "statusFighterIndex")).intValue());
        back(play, 1);
        assertEquals(1, column(play));
    }

    @Test
    public void fieldSkillsCostMpHealATargetAndAreRefusedWhereTheyCannotBeUsed() {
        Play play = openMenu();
        Fighter an = member(play, 0), binh = member(play, 1);
        // Stat 3 part 0 of the first member is set to 5 so the heal has room to act. Skill 50 is
        // refused on the field with a message, and RIGHT then shows the second member's skills.
        an.setStat(3, 0, 5, true);
        pick(play, PARTY);
        pick(play, SKILLS);
        assertEquals(6, column(play));
        pickItem(play, 50);
        assertEquals("L\u00fac n\u00e0y kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng", dialogText(play));
        play.closeDialogs();

        play.press(Play.RIGHT);
        int mp = binh.getStat(5, 0);
        // Skill 51 opens target column 11. Healing the first member raises stat 3 part 0 from 5 to
        // 45 and takes 4 from the second member's stat 5 part 0. With that stat set to 3, the
        // skill is refused with a message and the skill list stays in column 6.
        pickItem(play, 51);
        assertEquals(11, column(play));
        pick(play, 0);
        assertEquals(45, an.getStat(3, 0));
        assertEquals(mp - 4, binh.getStat(5, 0));

        binh.setStat(5, 0, 3, true);
        back(play, 1);
        pick(play, SKILLS);
        pickItem(play, 51);
        assertEquals("Vi\u1ec7n c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u1ee7", dialogText(play));
        assertEquals(6, column(play));
    }

    @Test
    public void itemsHealOneOrAllUseUpOneUnitAndItem101MarksTheInventoryChanged() {
        Play play = Play.newGame();
        play.game.runCommand(new String[] {"item", "3", "1"}, false);
        play.frames(1);
        play.press(Play.RIGHT_SOFT);
        play.frames(2);
        Fighter an = member(play, 0), binh = member(play, 1);
        // Item 1 on one target raises 5 to 55 and leaves a stock of 2. Item 3 opens with every
        // target selected; it brings the first member to its stat 2 and the second from 1 to 41,
        // using up its only unit.
        an.setStat(3, 0, 5, true);
        binh.setStat(3, 0, 1, true);
        pick(play, ITEMS);
        assertEquals(2, column(play));
        pickItem(play, 1);
        pick(play, 0);
        assertEquals(55, an.getStat(3, 0));
        assertEquals(1, binh.getStat(3, 0));
        assertEquals(2, ResourceCache.getItemRecord(1).count);

        pickItem(play, 3);
        assertTrue(menu(play).allSelected[menu(play).cursor]);
        pick(play, 0);
        assertEquals(an.getStat(2), an.getStat(3, 0));
        assertEquals(41, binh.getStat(3, 0));
        assertFalse(ResourceCache.hasActiveCount(3, 1));

        // inventoryChanged stays clear through the other items, and only item 101 sets it.
        assertFalse(play.game.inventoryChanged);
        pickItem(play, 101);
        pick(play, 0);
        assertTrue(play.game.inventoryChanged);
    }

    @Test
    public void theLogShowsItsLinesNewestFirstAndScrollsWithUpAndDown() {
        Play play = openMenu();
        // After thirty log lines, logText starts with the newest, each written as "# (text)" and
        // joined by '|'. Holding DOWN for ten frames makes scrollPos negative, and holding UP for
        // four frames raises it again.
        for (int i = 0; i < 30; i++) {
            play.game.log("line " + i, 1);
        }
        pick(play, SYSTEM);
        pick(play, LOG);
        assertEquals(7, column(play));
        String text = (String) Play.field(play.game.screen, "logText");
        assertTrue(text.startsWith("# (line 29)|# (line 28)"));
        assertEquals(0, scroll(play));
        InputState.setKeyState(true, Play.DOWN);
        play.frames(10);
        InputState.setKeyState(false, Play.DOWN);
        int down = scroll(play);
        assertTrue(down < 0);
        InputState.setKeyState(true, Play.UP);
        play.frames(4);
        InputState.setKeyState(false, Play.UP);
        assertTrue(scroll(play) > down);
    }

    static int scroll(Play play) {
        return ((Integer) Play.field(play.game.screen, "scrollPos")).intValue();
    }

    @Test
    public void saveWritesTheSlotShowsItsPlayTimeAndIsRefusedWhereTheSceneForbidsIt() {
        // Saving row 0 writes record1 and makes slot 1 current. After the message closes, the
        // cursor is back at 0.
        Play play = openMenu();
        pick(play, SYSTEM);
        pick(play, SAVE);
        assertEquals(8, column(play));
        pick(play, 0);
        pick(play, YES);
        assertEquals(ResourceCache.getString(ResourceCache.saveSuccessText), dialogText(play));
        assertNotNull(Resources.loadEncodedBytes("record1"));
        assertEquals(1, SaveManager.getCurrentSlot());
        play.closeDialogs();
        assertEquals(0, menu(play).cursor);

        pick(play, SYSTEM);
        pick(play, SAVE);
        // The first save row now shows the slot's play time as digits:digits, the same text
        // getSlotLabel(1) gives.
        MenuItem slot = (MenuItem) menu(play).columns[8].elementAt(0);
        assertEquals(SaveManager.getSlotLabel(1), slot.label);
        assertTrue(slot.label.matches("\\d+:\\d+"));

        // With the level's saveAllowed cleared, saving row 1 is refused with a message and record2
        // stays unwritten.
        play.game.level.saveAllowed = false;
        pick(play, 1);
        pick(play, YES);
        assertEquals("Tr\u00e0ng c\u1ea3nh n\u00e0y t\u1ea1m th\u1eddi kh\u00f4ng th\u1ec3 l\u01b0u tr\u1eef", dialogText(play));
        assertNull(Resources.loadEncodedBytes("record2"));
    }

    @Test
    public void loadRestoresASlotInGameAndFromTheTitlesContinueAndAnEmptySlotSaysNoSave() {
        // Row 1 is saved with 300 gold, the gold is then set to 5, and loading row 1 brings back
        // 300 and returns to the map in mode 4. The load list opens on row 1, the row just saved.
        Play play = openMenu();
        pick(play, SYSTEM);
        pick(play, SAVE);
        pick(play, 1);
        pick(play, YES);
        play.closeDialogs();
        play.game.gold = 5;
        pick(play, SYSTEM);
        pick(play, LOAD);
        assertEquals(1, menu(play).getLevelPart(menu(play).cursor, (byte) 1));
        pick(play, 1);
        pick(play, YES);
        assertEquals(4, play.game.mode);
        assertEquals(300, play.game.gold);

        play.press(Play.RIGHT_SOFT);
        play.frames(2);
        pick(play, SYSTEM);
        pick(play, LOAD);
        // Row 2 holds no save, so loading it shows NO_SAVE and leaves the menu open in mode 1.
        pick(play, 2);
        pick(play, YES);
        assertTrue(PopupDialog.visible);
        assertEquals(NO_SAVE, dialogText(play));
        assertEquals(1, play.game.mode);

        // From the title, Continue lists the saved slot on row 1 and loads it with 300 gold and
        // both party members. The next row down is empty, shows NO_SAVE and leaves the title in
        // mode 0.
        Play title = Play.title();
        TitleTest.choose(title, TitleTest.CONTINUE);
        BattleMenu slots = TitleTest.titleMenu(title);
        assertEquals(1, slots.getLevelPart(1, (byte) 1));
        title.press(Play.FIRE);
        title.frames(2);
        assertEquals(4, title.game.mode);
        assertEquals(300, title.game.gold);
        assertEquals(2, title.game.fighters.size());

        title = Play.title();
        TitleTest.choose(title, TitleTest.CONTINUE);
        title.press(Play.DOWN);
        title.press(Play.FIRE);
        title.frames(2);
        assertEquals(NO_SAVE, dialogText(title));
        assertEquals(0, title.game.mode);
    }

    static final String NO_SAVE = "Kh\u00f4ng c\u00f3 hi\u1ec7u qu\u1ea3 l\u01b0u tr\u1eef";

    @Test
    public void soundLevelsAndHelpComeFromTheSystemMenu() {
        Play play = openMenu();
        pick(play, SYSTEM);
        pick(play, SOUND);
        assertEquals(9, column(play));
        // The sound column 9 opens on the current volumeLevel, and rows 0, 1 and 2 set that level.
        assertEquals(GameScreen2.volumeLevel, menu(play).getLevelPart(menu(play).cursor, (byte) 1));
        pick(play, 0);
        assertEquals(0, GameScreen2.volumeLevel);
        pick(play, SOUND);
        pick(play, 1);
        assertEquals(1, GameScreen2.volumeLevel);
        pick(play, SOUND);
        pick(play, 2);
        assertEquals(2, GameScreen2.volumeLevel);

        // Help is column 12. Holding DOWN for twenty frames makes helpScrollPos negative, and back
        // returns to the system list in column 3.
        pick(play, HELP);
        assertEquals(12, column(play));
        InputState.setKeyState(true, Play.DOWN);
        play.frames(20);
        InputState.setKeyState(false, Play.DOWN);
        assertTrue(((Integer) Play.field(play.game.screen, "helpScrollPos")).intValue() < 0);
        back(play, 1);
        assertEquals(3, column(play));
    }

    @Test
    public void quitGoesBackThroughTheResetCommandToANewStart() {
        Play play = openMenu();
        pick(play, SYSTEM);
        pick(play, QUIT);
        // Quit asks in column 13. Row 1 goes back to column 3, while YES clears the host's
        // menuScreen, and the next start shows the loading scene.
        assertEquals(13, column(play));
        pick(play, 1);
        assertEquals(3, column(play));
        pick(play, QUIT);
        pick(play, YES);
        play.frames(1);
        assertNull(Play.field(Play.host, "menuScreen"));
        assertTrue(Play.start().game.screen instanceof LoadingScene);
    }

    /** Party, inventory, flags, log, gold, music, scene and the player's tile and facing. */
    static String state(GameCanvas game) {
        // Folds game state into one string so that two states can be compared with a single
        // equals. For each fighter it records type, name, defeated flag, stats 0 to 18 in parts 0
        // to 4, equipment and skills. It then adds items 0 to 199 with an active count, flags 0 to
        // 29, log lines, gold, music, scene, the player's tile, facing and mode. Anything outside
        // these ranges is not compared.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < game.fighters.size(); i++) {
            Fighter f = (Fighter) game.fighters.elementAt(i);
            b.append("\nfighter ").append(f.typeId).append(f.name).append(f.defeated);
            for (int stat = 0; stat < 19; stat++) {
                for (int part = 0; part < 5; part++) {
                    b.append(',').append(f.getStat(stat, part));
                }
            }
            for (int j = 0; j < f.equipIds.length; j++) {
                b.append(" e").append(f.equipIds[j]);
            }
            for (int j = 0; j < f.skillIds.length; j++) {
                b.append(" s").append(f.skillIds[j]);
            }
        }
        b.append("\nitems");
        for (int id = 0; id < 200; id++) {
            if (ResourceCache.hasActiveCount(id, 0)) {
                BaitItem item = ResourceCache.getItemRecord(id);
                b.append(' ').append(id).append('x').append(item.count).append('/').append(item.used);
            }
        }
        b.append("\nflags");
        for (int i = 0; i < 30; i++) {
            b.append(ResourceCache.isFlagSet(i) ? '1' : '0');
        }
        b.append("\nlog");
        for (int i = 0; i < game.logLines.size(); i++) {
            UIInteractive line = (UIInteractive) game.logLines.elementAt(i);
            b.append(' ').append(line.id).append(':').append(line.kind).append(':').append(line.text);
        }
        TileLayer player = game.level.findEntity(0);
        b.append("\ngold ").append(game.gold).append(" music ").append(game.musicName)
            .append(" scene ").append(game.level.mapId).append(" at ").append(player.cellX).append(',')
            .append(player.cellY).append(" facing ").append(player.moveDirection).append(" mode ").append(game.mode);
        return b.toString();
    }

    @Test
    public void aSavedGameLoadsBackTheSameState() {
        Play play = Play.newGame();
        GameCanvas game = play.game;
        // Sets a distinct value for each part state() reads. The player goes to scene 2 at (3, 4)
        // facing 1, item counts change, and item 20 is equipped. A stat, a skill, flag 5, the gold
        // and a log line are also set.
        game.runCommand(new String[] {"scene", "2", "3", "4", "1"}, false);
        game.runCommand(new String[] {"item", "2", "-1"}, false);
        game.runCommand(new String[] {"item", "24", "2"}, false);
        play.frames(2);
        Fighter an = member(play, 0);
        an.equip(ResourceCache.getItemRecord(20), true);
        an.setStat(3, 0, 17, true);
        member(play, 1).addSkill(53);
        ResourceCache.toggleFlag(5);
        game.gold = 1234;
        UIInteractive line = new UIInteractive(7, "Th\u1eafng tr\u1eadn");
        line.kind = 2;
        game.logLines.addElement(line);
        String saved = state(game);
        assertTrue(saved, saved.indexOf("scene 2 at 3,4 facing 1 mode 4") > 0);
        // saveRecord returns null when the save works, and loadRecord below also returns null on
        // success.
        assertNull(SaveManager.saveRecord(3));

        // Every part is then changed, a third member joins included, so only a full reload can
        // match the saved string.
        game.runCommand(new String[] {"scene", "1", "8", "9", "2"}, false);
        game.runCommand(new String[] {"item", "1", "-3"}, false);
        game.runCommand(new String[] {"join", "3"}, false);
        play.frames(2);
        an.equip(ResourceCache.getItemRecord(20), false);
        ResourceCache.toggleFlag(6);
        game.gold = 1;
        game.logLines.removeAllElements();
        assertFalse(saved.equals(state(game)));

        // Loading slot 3 must rebuild exactly the string taken before the save.
        assertNull(SaveManager.loadRecord(3));
        assertEquals(saved, state(game));
    }

    @Test
    public void aRecordSavedUnderAnotherDeviceKeyReadsAsFailed() {
        Play play = Play.newGame();
        assertNull(SaveManager.saveRecord(1));
        assertNull(SaveManager.loadRecord(1));
        try {
            // Clearing cachedKey and setting the phone.imei property makes the store build its key
            // again from the new device value. The record saved earlier then loads as a message
            // instead of null. The finally block removes the property and the cached key, after
            // which slot 1 loads again.
            Play.set(EncryptedRecordStore.class, null, "cachedKey", null);
            System.setProperty("phone.imei", "356938035643809");
            assertEquals("\u0110\u1ecdc th\u1ea5t b\u1ea1i", SaveManager.loadRecord(1));
        } finally {
            System.getProperties().remove("phone.imei");
            Play.set(EncryptedRecordStore.class, null, "cachedKey", null);
        }
        assertNull(SaveManager.loadRecord(1));
    }
}
