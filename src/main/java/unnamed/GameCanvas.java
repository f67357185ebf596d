package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import operator.Billing;

/**
 * The part every screen runs through: it owns the screens, the dialog and the game state, runs the
 * script commands and switches screens. Screen ids are 1 the in-game menu, 2 battle, 3 shop, 4
 * the map and 5 fishing; id 0 with a second number picks 0 the splash, 1 the title, 2 the end
 * screen, 11 the operator exit screen and 12 the network prompt.
 */
public final class GameCanvas {
    private static GameCanvas instance;
    public static GameCanvas callbackHandler;

    public GameScreen2 app;
    public GameScreen screen;
    public int mode = -1;
    /**
     * Indexed by screen id; slot 0 stays empty.
     */
    private GameScreen[] screens = new GameScreen[6];
    /**
     * Only codes 0, 1, 2, 11 and 12 are filled.
     */
    private GameScreen[] rootScreens = new GameScreen[13];
    private PopupDialog popup;
    private Vector script = new Vector();

    public int busyCount;
    public int lockCount;
    public int activeBattles;
    public int pendingMoves;
    public int selectedIndex;
    public boolean confirmed;
    private boolean dialogDone = true;

    /** Entries of cfg.bin's key/value table. */
    public Hashtable data = new Hashtable();
    public Vector fighters = new Vector();
    public Vector enemies = new Vector();
    public Vector logLines = new Vector();
    public GameMap level;
    public int gold;
    public int stage;
    public int battleKind;
    public int battleResult;
    public IdKey backgrounds = new IdKey();
    public boolean inventoryChanged;
    /** The map's music, kept in saved games. */
    public String musicName = "";
    public int musicLoops = -1;

    public boolean restoring;
    public int turnCount;
    public byte mapStyle;
    public int recordMapId, recordTileX, recordTileY, recordDirection;
    public int keys, exp, score, scrollX;

    public boolean hidden;
    public boolean hasPartner;
    public int playerSpriteId = 1001;
    public boolean returning;
    public boolean resuming;
    public int returnMapId, returnTileX, returnTileY;
    public byte playerFrameDelay = 2;
    public String playerLayoutName = "4*2*3";
    public SpriteSheet customRenderer;
    public boolean shaking;
    public boolean particlesVisible;
    public boolean fullRedraw;
    public Vector spriteEntries = new Vector();

    public GameCanvas(GameScreen2 app) {
        instance = this;
        this.app = app;
        SaveManager.setGameState(this);
        Transition.setOwner(this);
        popup = new PopupDialog(this);
        String[] layouts = {"1*1*1", "1*1*2", "4*1*1", "4*2*2", "4*2*3"};
        for (int i = 0; i < layouts.length; i++) {
            ResourceCache.putNamedTable(layouts[i], new LayoutTable(layouts[i]));
        }
        ResourceCache.putNamedGroup("manual", new PlayerMovement(this));
        ResourceCache.putNamedGroup("wander", new WanderStep(this));
        ResourceCache.putNamedGroup("still", new NamedGroup(this));
        // The switch goes by position, so this order must match the readers.
        String[] files = {"items.bin", "flags.bin", "tables.bin"};
        for (int i = 0; i < files.length; i++) {
            Resources.openResource("/", files[i]);
            switch (i) {
                case 0: ResourceCache.readItemRecords(Resources.currentStream); break;
                case 1: ResourceCache.readFlagEntries(Resources.currentStream); break;
                default: ResourceCache.readStringTables(Resources.currentStream);
            }
            Resources.closeStream();
        }
        // The table's key/value pairs give each gallery entry its first state; a saved one wins.
        for (int i = 0; i < ResourceCache.fileStates.length; i++) {
            // A missing or negative value starts at 0; the saved states loaded next override
            // these.
            ResourceCache.fileStates[i] = (byte) Math.max(0, ResourceCache.findPairValue(i));
        }
        SaveManager.loadOpenState();
        SaveManager.loadSlotTimes(0);
        // cfg.bin may have no key table.
        for (int i = 0; Cipher.keys != null && i < Cipher.keys.length; i++) {
            data.put(Cipher.keys[i], Cipher.values[i]);
        }
        level = new GameMap(this);
        screens[1] = new EquipmentScreen(this);
        screens[2] = new BattleScreen(this);
        screens[3] = new ShopScreen(this);
        screens[4] = level;
        screens[5] = new FishingScreen(this);
        rootScreens[0] = new LoadingScene(this);
        rootScreens[1] = new HelpMenuScreen(this);
        rootScreens[2] = new EndScreen(this);
        rootScreens[11] = new ExitScreen(this, 0);
        rootScreens[12] = new ExitScreen(this, 1);
        // All screens must exist before the splash becomes active.
        setScreen(0, 0);
    }

    /** No dialog, fade or camera pan is pending, so screens may take input. */
    public static boolean isReady() {
        return instance.busyCount <= 0 && instance.lockCount <= 0 && instance.pendingMoves <= 0;
    }

    public void update() {
        popup.update();
        // Map entities move only while nothing holds the screen.
        if (mode == 4) {
            level.setAllActive(isReady());
        }
        screen.update();
        // Several commands can run in one update. The loop stops once a command raises a counter,
        // as black, fadein and camera do, or once a battle is active.
        while (!script.isEmpty() && busyCount <= 0 && lockCount <= 0 && pendingMoves <= 0 && activeBattles <= 0) {
            String[] command = (String[]) script.elementAt(0);
            script.removeElementAt(0);
            execute(command);
        }
    }

    public void render(Graphics g) {
        screen.paint(g);
        Transition.drawLetterbox(g);
        popup.paint(g);
        Transition.render(g);
    }

    /** Switches to screen id, or for id 0 to the root screen code. */
    public void setScreen(int id, int code) {
        GameScreen next = id == 0 ? rootScreens[code] : screens[id];
        // Switching screens ends any battle hold on the script.
        activeBattles = 0;
        SaveManager.saveOpenState();
        if (screen != null) {
            screen.setActive(false, code);
        }
        screen = next;
        mode = id;
        next.setActive(true, code);
        // The map music restarts every time the map is entered.
        if (id == 4 && musicName.length() > 0) {
            MusicPlayer.play(musicName, musicLoops);
        }
    }

    /**
     * Queues one script command; first puts it before the rest of the running script. Commands
     * run in order while no dialog, fade, pan or battle holds the script.
     */
    public void runCommand(String[] command, boolean first) {
        if (first) {
            // Several commands queued first each go to the front, so they run in reverse order.
            script.insertElementAt(command, 0);
        } else {
            script.addElement(command);
        }
    }

    /** Queues the rows of a script (String[] commands); a null script does nothing. */
    public void handle(Object rows, Object first) {
        // The second argument is not read.
        Object[] lines = (Object[]) rows;
        for (int i = 0; lines != null && i < lines.length; i++) {
            runCommand((String[]) lines[i], false);
        }
    }

    private static int number(String[] command, int index, int otherwise) {
        // A missing argument gives the default; a non-numeric one throws NumberFormatException.
        return index < command.length ? Integer.parseInt(command[index]) : otherwise;
    }

    private void execute(String[] c) {
        String name = c[0];
        if (name.equals("trigger")) {
            // The flag's script goes to the end of the queue, after the commands already waiting.
            handle(ResourceCache.toggleFlag(number(c, 1, 0)), null);
        } else if (name.equals("stage")) {
            setScreen(number(c, 1, 0), number(c, 2, 0));
        } else if (name.equals("reset")) {
            app.resetGame();
        } else if (name.equals("image")) {
            // With no argument the banner is hidden.
            Transition.bannerId = c.length > 1 ? 6000 + number(c, 1, 0) : -1;
            Transition.offsetX = number(c, 2, 0);
            Transition.offsetY = number(c, 3, 0);
            Transition.targetX = number(c, 4, 0);
            Transition.targetY = number(c, 5, 0);
            // For example, an offset of 0 and a target of 40 move by +step per update.
            Transition.speedX = Resources.sign(Transition.targetX - Transition.offsetX) * Transition.step;
            Transition.speedY = Resources.sign(Transition.targetY - Transition.offsetY) * Transition.step;
        } else if (name.equals("black")) {
            Transition.messageTimer = number(c, 1, 1);
            Transition.messageLines = c;
            // Both counters are raised, so whatever ends the message must lower both.
            busyCount++;
            lockCount++;
        } else if (name.equals("fadein")) {
            Transition.wipeProgress = -1;
            busyCount++;
            lockCount++;
        } else if (name.equals("cost")) {
            runAction(number(c, 1, 0), new int[]{0});
        } else if (name.equals("scene")) {
            loadScene(number(c, 1, 0), number(c, 2, 0), number(c, 3, 0), number(c, 4, 0));
            setScreen(4, 0);
        } else if (name.equals("say")) {
            // c[3] is required. The line is also kept in the log, highlighted.
            showDialog(number(c, 1, -1), number(c, 2, 0), c[3], null, false);
            log(c[3], 1);
        } else if (name.equals("music")) {
            musicName = c[1];
            musicLoops = number(c, 2, -1);
            MusicPlayer.play(musicName, musicLoops);
        } else if (name.equals("camera")) {
            // Tiles to the pixel centre of a 16 px tile; for example tile 3 gives 56.
            level.focusOffsetX = number(c, 1, 0) * 16 + 8;
            level.focusOffsetY = number(c, 2, 0) * 16 + 8;
            level.cameraSpeed = number(c, 3, 0);
            level.cameraMoving = true;
            pendingMoves++;
        } else if (name.equals("shake")) {
            shaking = number(c, 1, 0) != 0;
        } else if (name.equals("particles")) {
            particlesVisible = number(c, 1, 0) != 0;
        } else if (name.equals("letterbox")) {
            Transition.letterboxOn = number(c, 1, 0) != 0;
        } else if (name.equals("overlay")) {
            fullRedraw = number(c, 1, 0) != 0;
        } else if (name.equals("deco")) {
            // With fewer than five parts the list is cleared; otherwise exactly four numbers are
            // added and extras are ignored.
            if (c.length < 5) {
                spriteEntries.removeAllElements();
            }
            for (int i = 1; i < 5 && c.length >= 5; i++) {
                spriteEntries.addElement(new Integer(number(c, i, 0)));
            }
        } else if (name.equals("join")) {
            // A joining party member is never on the enemy side.
            fighters.addElement(new Fighter(number(c, 1, 1), false));
            hasPartner = fighters.size() > 1;
        } else if (name.equals("gold")) {
            addGold(number(c, 1, 0), true, false);
        } else if (name.equals("item")) {
            ResourceCache.addActiveCount(number(c, 1, 0), number(c, 2, 1));
        } else if (name.equals("battle")) {
            // The ';' added at the end makes the list one row; for example "3,3,5" gives enemies
            // 3, 3 and 5.
            String[] ids = (String[]) Resources.split(c[3] + ";", ';', ',')[0];
            int[] enemyIds = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                enemyIds[i] = Integer.parseInt(ids[i]);
            }
            startBattle(0, number(c, 1, 0), number(c, 2, 0), enemyIds, c.length > 4 ? c[4] : null, c.length > 5 ? c[5] : null);
        } else if (name.equals("shop")) {
            ShopScreen shop = (ShopScreen) screens[3];
            shop.buying = number(c, 1, 1) != 0;
            shop.multiplier = number(c, 2, 1);
            // Item ids fill every part from index 3 on.
            shop.itemIds = new int[c.length - 3];
            for (int i = 3; i < c.length; i++) {
                shop.itemIds[i - 3] = Integer.parseInt(c[i]);
            }
            setScreen(3, 0);
        } else if (name.equals("fish")) {
            FishingScreen.currentMap = number(c, 1, 0);
            setScreen(5, 0);
        }
    }

    /** Fills the battle screen with the party and the enemies and opens it. */
    private void startBattle(int battleMode, int battleStage, int battleMap, int[] enemyIds, String intro, String outro) {
        BattleScreen battle = (BattleScreen) screens[2];
        battle.mapId = String.valueOf(battleMap);
        for (int i = 0; i < fighters.size(); i++) {
            // The party's own Fighter objects go into battle.
            battle.addFighter((Fighter) fighters.elementAt(i));
        }
        for (int i = 0; i < enemyIds.length; i++) {
            battle.addFighter(new Fighter(enemyIds[i], true));
        }
        if (intro != null) {
            battle.introDialogs.push(intro);
        }
        if (outro != null) {
            battle.outroDialogs.push(outro);
        }
        battleKind = battleMode;
        stage = battleStage;
        backgrounds.id = level.backgroundId;
        // Counts battles started.
        turnCount++;
        setScreen(2, 0);
    }

    /**
     * Shows a dialog: speaker -1 has no name, icon above 0 draws that face, options split on '|'
     * and the choice comes back in selectedIndex; a centred dialog closes by itself.
     */
    public void showDialog(int speaker, int icon, String text, String options, boolean centered) {
        // A speaker outside the name table shows no name.
        String name = speaker >= 0 && speaker < Cipher.speakerNames.length ? Cipher.speakerNames[speaker] : null;
        popup.show(name, icon, text, options, centered);
    }

    /** Keeps a line of a script or a battle in the message log (kind 1: highlighted), the last 30. */
    public void log(String text, int kind) {
        UIInteractive line = new UIInteractive(logLines.size(), text);
        line.kind = kind;
        logLines.addElement(line);
        // Only the newest 30 lines are kept.
        if (logLines.size() > 30) {
            logLines.removeElementAt(0);
        }
    }

    /** Offers feature fn for purchase through the operator's billing service. */
    public void runAction(int fn, int[] args) {
        confirmed = Billing.request(fn, args);
        // Only an accepted request with an in-range value index marks that value bought.
        if (confirmed && args.length > 0 && args[0] < FunctionStateIO.flagGrid[fn].length) {
            FunctionStateIO.flagGrid[fn][args[0]] = true;
        }
        // Set whether or not the request was accepted.
        dialogDone = true;
    }

    public boolean isDialogDone() {
        return dialogDone;
    }

    /** Adds gold up to 999999; returns -1, or the amount that did not fit. */
    public int addGold(int amount, boolean capped, boolean announce) {
        gold += amount;
        if (announce) {
            // The amount shown is the full amount, even when the cap keeps part of it.
            showDialog(-1, 0, "Ti\u1ec1n t\u00e0i +" + amount, null, true);
        }
        // Without the cap, gold may pass 999999.
        if (capped && gold > 999999) {
            int over = gold - 999999;
            gold = 999999;
            return over;
        }
        return -1;
    }

    /** Clears the running script and battle state before the game is left. */
    public void resetState() {
        script.removeAllElements();
        activeBattles = 0;
        hidden = false;
        returning = false;
    }

    /** Raises a stat of the party member of classId; stat 0 raises whole levels. */
    public void boostFighter(int stat, int amount, int classId, boolean announce) {
        for (int i = 0; i < fighters.size(); i++) {
            Fighter f = (Fighter) fighters.elementAt(i);
            if (f.classId != classId) {
                continue;
            }
            if (stat != 0) {
                f.setStat(stat, 0, amount, false);
            }
            Vector learned = new Vector();
            // Stops early at the class's last level or for a fighter with no class.
            for (int n = 0; stat == 0 && n < amount && f.tryLevelUp(f.getStat(0, 0) + 1, learned); n++) {
            }
            for (int n = 0; n < learned.size(); n++) {
                // Learned skills go to every party member of the class.
                addSkill(classId, announce, ((Integer) learned.elementAt(n)).intValue());
            }
        }
    }

    public void addSkill(int classId, boolean announce, int skillId) {
        for (int i = 0; i < fighters.size(); i++) {
            Fighter f = (Fighter) fighters.elementAt(i);
            if (f.classId == classId) {
                f.addSkill(skillId);
            }
        }
    }

    /** Loads scene map from the scene bundle with the player at tile (x, y) facing dir. */
    public void loadScene(int map, int x, int y, int dir) {
        // State 1 holds while the map loads, then returns to 0.
        app.setState((byte) 1);
        Resources.openResource("/scene/", String.valueOf(map));
        level.entities.removeAllElements();
        spriteEntries.removeAllElements();
        level.loadMap(Resources.currentStream, map, x, y, dir);
        app.setState((byte) 0);
        for (int i = 0; i < level.entities.size(); i++) {
            TileLayer entity = (TileLayer) level.entities.elementAt(i);
            // Entities enter their group's state only once the whole map is loaded.
            entity.group.enterState(entity);
        }
    }

    /** Remembers where the player stands before a trip, in tiles. */
    public void setReturnPoint(int map, int x, int y, int dir) {
        returnMapId = map;
        returnTileX = x;
        returnTileY = y;
    }

    /** The player takes control of the map. */
    public void resetScene() {
        InputState.clearKeys();
        level.resetEncounterSteps();
    }

    /** The player bumped entity kind target: it turns to dir and runs its script. */
    public void pushDirection(int target, int dir) {
        TileLayer entity = level.findEntity(target);
        entity.turnPending = true;
        entity.turnDirection = (byte) dir;
    }

    /** The player reached tile (x, y): a trigger zone there runs its script. */
    public boolean runTriggerAt(int x, int y) {
        for (int i = 0; level.triggerZones != null && i < level.triggerZones.length; i++) {
            ObjectPair zone = (ObjectPair) level.triggerZones[i];
            for (int j = 0; j < zone.keys.length; j++) {
                short[] point = (short[]) zone.keys[j];
                // The first zone holding the tile wins, and its script is queued. A true result
                // means the step counts no encounter.
                if (point[0] == x && point[1] == y) {
                    handle(zone.values, null);
                    return true;
                }
            }
        }
        return false;
    }

    /** A step with no trigger: it counts down to a random encounter where the scene has one. */
    public void countEncounterStep() {
        // The step count is lowered first; the encounter comes when it reaches 0.
        if (level.encounterData == null || hidden || --level.encounterSteps > 0) {
            return;
        }
        level.resetEncounterSteps();
        // Encounter rows are 0 enemy type, 1 enemy count and 2 battle map; one column is picked at
        // random.
        int i = Resources.nextRandom(level.encounters[0].length);
        int[] enemyIds = new int[level.encounters[1][i]];
        // Every enemy in the group is the same type; for example a count of 3 gives three of it.
        for (int n = 0; n < enemyIds.length; n++) {
            enemyIds[n] = level.encounters[0][i];
        }
        startBattle(1, 1, level.encounters[2][i], enemyIds, null, null);
    }

    public void exitGame() {
        SaveManager.saveOpenState();
        app.saveSettings();
    }

    public String getProperty(String key) {
        return app.readAppProperty(key);
    }

    public int dispatch(int id, Event e, int k) {
        return 0;
    }
}
