package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreen {
    private static final int STATE_IDLE = 0, STATE_SHAKING = 2;
    private static final int STATE_FLASH_BLACK = 3, STATE_FLASH_WHITE = 4, STATE_FLASH_RED = 5, STATE_FLASH_BLUE = 6;
    private static final int STATE_FILL_BLACK = 7, STATE_FILL_WHITE = 8, STATE_FILL_RED = 9, STATE_FILL_BLUE = 10;
    private static final int STATE_HIDE_ACTOR = 11, STATE_HIDE_SIDE = 12;
    private static final int PHASE_SETUP = 0, PHASE_EXECUTE = 1, PHASE_APPLY = 2, PHASE_ITEM_APPLY = 3, PHASE_DONE = 4;
    private static final int REVIVE_PROMPT_1 = 0, REVIVE_CHOICE = 1, REVIVE_BROKE = 2, REVIVE_PROMPT_2 = 3;

    private int animState, animFrame;
    private static final short[] battleItemKinds = {0, 1, 2, 3, 4, 5};
    public String mapId;
    private byte[] mapData;
    private int mapWidth, mapHeight;
    private boolean needsRedraw = true;
    public RingBuffer introDialogs = new RingBuffer(20);
    public RingBuffer outroDialogs = new RingBuffer(20);
    private RingBuffer allFighters = new RingBuffer(10);
    private int playerCount, enemyCount;
    private Vector commandList = new Vector();
    private Vector skillList = new Vector();
    private Vector itemList = new Vector();
    private Vector targetList = new Vector();
    private Vector skillData;
    private final short menuTop = (short) (GameConfig.viewHeight - 4 * GameConfig.lineStep - 8);
    private BattleMenu battleMenu = null;
    private int boxHeight = 72;
    private int unusedF;
    private int rowY = GameConfig.viewHeight - boxHeight - 1;
    private int boxWidth = 78;
    private int bottomBarHeight = 26;
    private int unusedL;
    private int bottomBarY = GameConfig.viewHeight - bottomBarHeight;
    private int panelHeight = GameConfig.viewHeight - boxHeight - 48;
    private int panelInset = 50;
    private int spacing = (panelHeight - (panelInset << 1)) / 2;
    private short sideMargin = 40;
    private short[] enemyPositions = new short[] {
        (short) (sideMargin - 4), (short) (panelHeight - spacing),
        (short) sideMargin,       (short) (panelHeight - (spacing << 1)),
        (short) sideMargin,       (short) panelHeight,
        (short) sideMargin,       (short) (panelHeight - (spacing << 1)),
        (short) (sideMargin - 12), (short) (panelHeight - spacing),
        (short) sideMargin,       (short) panelHeight
    };
    private short[] partyPositions = new short[] {
        (short) (GameConfig.viewWidth - sideMargin + 4), (short) (panelHeight - spacing),
        (short) (GameConfig.viewWidth - sideMargin),     (short) (panelHeight - (spacing << 1)),
        (short) (GameConfig.viewWidth - sideMargin),     (short) panelHeight,
        (short) (GameConfig.viewWidth - sideMargin),     (short) (panelHeight - (spacing << 1)),
        (short) (GameConfig.viewWidth - sideMargin + 14), (short) (panelHeight - spacing),
        (short) (GameConfig.viewWidth - sideMargin),     (short) panelHeight
    };
    private Fighter activeFighter, selectedFighter;
    private boolean fleeFlag, battleOver;
    private int phase, actionItemId;
    private RingBuffer messageQueue = new RingBuffer(30);
    private RingBuffer logQueue = new RingBuffer(20);
    private String overlayText;
    private Vector attackTargets = new Vector(4);
    private int[] targetResults = new int[4];
    private String nextMusic;
    private int[][] rememberedRows;
    /** Background shake offsets as x, y pairs. */
    private static byte[] SHAKE_OFFSETS = {-2, -2, 2, -2, -2, 2, 2, -2, 0, 0};
    private byte[] effectFrames;
    private int effectMode, effectType, overlayTimer, frameCounter, effectIndex;
    private boolean musicPlaying, flashing;
    private int flashColor, hideMode, menuMode, reviveState;
    private int lastSkillIndex = -1;
    private int enemySlots, playerSlots, effectTimer;
    private static String[] labels = null;
    private boolean scrollingInfo = false;
    private int scrollTimer = 0, scrollPos = 0, scrollX = 0;
    private boolean effectsLoaded = true;
    private RingBuffer loadedEffectIds = new RingBuffer(20);
    private int pendingExp;

    public BattleScreen(GameCanvas app) {
        super(app);
        BattleScreen.labels = new String[]{ResourceCache.getString(ResourceCache.STR_MENU_ATTACK), ResourceCache.getString(ResourceCache.STR_MENU_SKILL), ResourceCache.getString(ResourceCache.STR_MENU_ITEM), ResourceCache.getString(ResourceCache.STR_MENU_FLEE)};
        final int[][] menuData = new int[][]{{34, 4, 0, 1, 1, 8, menuTop, 0}, {224, 4, 0, 1, 0, 8, menuTop, 31}, {224, 4, 0, 1, 0, 8, menuTop, 31}, {127, 3, 0, 1, 0, 45, menuTop, 0}};
        battleMenu = new BattleMenu(new Vector[]{commandList, skillList, itemList, targetList}, menuData);
        battleMenu.margin = 4;
        Resources.fillVector(commandList, labels, new int[]{3, 1, 2, -1});
    }

    public final void onActiveChanged(final boolean appearing) {
        if(appearing) {
            nextMusic = MusicPlayer.getCurrentTrack();
            MusicPlayer.release();
        }
        if(appearing) {
            Resources.openResource("/mapdata/", (new StringBuffer()).append(Integer.parseInt(mapId)).append(".map").toString());
            final DataInputStream in = Resources.currentStream;
            try {
                mapWidth = in.readInt();
                mapHeight = in.readInt();
                in.readByte();
                mapData = new byte[mapWidth * mapHeight];
                in.readFully(mapData, 0, mapWidth * mapHeight);
            }
            catch(Exception ex) {}
            Resources.closeStream();
            System.gc();
        } else {
            mapData = null;
            System.gc();
        }
        System.gc();
        needsRedraw = true;
        if(!appearing) {
            ResourceCache.clearFrameData();
            loadedEffectIds.clear();
            ResourceCache.evict(6045);
            ResourceCache.evict(6075);
            ResourceCache.evict(6046);
            ResourceCache.evict(6051);
            ResourceCache.evict(6037);
            ResourceCache.evict(6032);
            mapData = null;
            System.gc();
        }
        if(appearing) {
            if(ResourceCache.frameData == null) {
                Resources.openResource("/", "effect.bin");
                ResourceCache.readFrameData(Resources.currentStream);
                Resources.closeStream();
                System.gc();
            }
            System.gc();
        }
        for(int i = 0; i < allFighters.size; i++) {
            final Fighter fighter = (Fighter) allFighters.peek(i);
            if(appearing) {
                ResourceCache.getImage(fighter.spriteId);
            } else {
                ResourceCache.evict(fighter.spriteId);
                ResourceCache.evict(3000 + fighter.iconIndex + 20);
            }
            System.gc();
        }
        if(appearing) {
            app.activeBattles++;
            rememberedRows = new int[4][5];
            setPhase(PHASE_SETUP, 0);
            messageQueue.clear();
            logQueue.clear();
            reviveState = REVIVE_PROMPT_1;
            int j = 0;
            int k = 0;
            for(int i = 0; i < allFighters.size; i++) {
                Fighter fighter;
                if((fighter = (Fighter) allFighters.peek(i)).isPlayer) {
                    final int pos = enemyCount * enemyCount - enemyCount + (j << 1);
                    fighter.sprite.row = j;
                    if(enemyCount == 2 && j == 1) j++;
                    fighter.sprite.column = j++;
                    if(enemyCount == 1) fighter.sprite.column = 1;
                    fighter.sprite.setPosition(enemyPositions[pos], enemyPositions[pos + 1]);
                    logQueue.push((new StringBuffer()).append(fighter.name).append(ResourceCache.getString(ResourceCache.STR_APPEARED)).toString());
                } else {
                    final int pos = playerCount * playerCount - playerCount + (k << 1);
                    fighter.sprite.row = k;
                    if(playerCount == 2 && k == 1) k++;
                    fighter.sprite.column = k++;
                    if(playerCount == 1) fighter.sprite.column = 1;
                    fighter.sprite.setPosition(partyPositions[pos], partyPositions[pos + 1]);
                }
                fighter.startRound(true);
                fighter.setStat(10, 4, fighter.getStat(10), true);
            }
            logQueue.push(ResourceCache.getString(ResourceCache.STR_BATTLE_START));
            flashing = false;
            enemySlots = enemyCount;
            playerSlots = playerCount;
            menuMode = 0;
            overlayText = null;
            skillData = new Vector();
            refreshSkillList();
        } else {
            introDialogs.clear();
            outroDialogs.clear();
            allFighters.clear();
            enemyCount = 0;
            playerCount = 0;
            fleeFlag = false;
            battleOver = false;
            overlayText = null;
            skillData.removeAllElements();
            skillData = null;
        }
        System.gc();
        if(appearing) {
            if(app.battleKind == 1) {
                MusicPlayer.play("2.mid", -1);
                musicPlaying = false;
                return;
            }
            MusicPlayer.play("1.mid", -1);
            musicPlaying = true;
            return;
        }
        if(nextMusic != null) {
            MusicPlayer.play(nextMusic, -1);
            return;
        }
        MusicPlayer.release();
    }

    private void refreshSkillList() {
        skillData.removeAllElements();
        ResourceCache.collectActiveItems(battleItemKinds, skillData);
        for(int i = 0; i < app.fighters.size(); i++) {
            ResourceCache.addItemRecords(((Fighter) app.fighters.elementAt(i)).skillIds, skillData);
        }
    }

    private void setPhase(final int turnPhase, final int id) {
        phase = turnPhase;
        actionItemId = id;
        activeFighter = null;
        frameCounter = 0;
    }

    private void setAnimState(final int state) {
        animState = state;
        animFrame = 0;
    }

    public final void addFighter(final Fighter fighter) {
        fighter.slot = allFighters.size;
        if(fighter.isPlayer) {
            enemyCount++;
        } else {
            playerCount++;
        }
        fighter.inBattle = true;
        fighter.dead = false;
        allFighters.push(fighter);
    }

    private void fillFighterList(final Vector result, final boolean wantEnemy, final boolean wantDefeated) {
        result.removeAllElements();
        for(int i = 0; i < allFighters.size; i++) {
            Fighter fighter;
            if((fighter = (Fighter) allFighters.peek(i)).isPlayer == wantEnemy && fighter.defeated == wantDefeated && !fighter.dead) {
                MenuItem item;
                (item = new MenuItem(fighter.name, "", 0)).index = i;
                result.addElement(item);
            }
        }
    }

    private int pickFighterSlot(final boolean enemySide) {
        int remaining = Resources.nextRandom(enemySide ? enemyCount : playerCount);
        for(int i = 0; i < allFighters.size; i++) {
            Fighter fighter;
            if((fighter = (Fighter) allFighters.peek(i)).isPlayer == enemySide && !fighter.dead && !fighter.defeated) {
                if(remaining == 0) {
                    return fighter.slot;
                }
                remaining--;
            }
        }
        throw new RuntimeException();
    }

    private int indexOfFighter(final Fighter fighter) {
        for(int i = 0; i < app.fighters.size(); i++) {
            if(app.fighters.elementAt(i) == fighter) {
                return i;
            }
        }
        return -1;
    }

    private void runBattleTurn() {
        if(GameCanvas.isReady()) {
            if(menuMode == 0) {
                if(battleMenu.cursor == 0) {
                    battleMenu.horizontal = true;
                } else {
                    battleMenu.horizontal = false;
                }
                final int event = battleMenu.poll();
                final int cursor = battleMenu.cursor;
                final int column = battleMenu.getLevelPart(cursor, (byte) 0);
                final int row = battleMenu.getLevelPart(cursor, (byte) 1);
                final MenuItem selectedItem = battleMenu.getMenuItem(cursor);
                final Fighter previouslySelected = activeFighter;
                switch(column) {
                    case 0:
                        if(event == 2) {
                            switch(row) {
                                case 0:
                                    fillFighterList(targetList, true, false);
                                    break;
                                case 1:
                                    if(activeFighter.skillIds.length <= 0) {
                                        battleMenu.levelsToClose = 1;
                                        break;
                                    }
                                    Resources.filterById(activeFighter.skillIds, skillData, skillList, 3);
                                    for(int i = 0; i < skillList.size(); i++) {
                                        final MenuItem menuItem = (MenuItem) skillList.elementAt(i);
                                        // skills costing more MP than available are greyed out
                                        if(((BaitItem) skillData.elementAt(menuItem.index)).stats[2] > activeFighter.getStat(5, 0)) {
                                            menuItem.actionId = -1;
                                        }
                                    }
                                    break;
                                case 2:
                                    Resources.filterMatches(battleItemKinds, skillData, itemList, 3);
                                    break;
                                case 3:
                                    if(app.battleKind == 1) {
                                        if(Resources.nextRandom(100) < activeFighter.getStat(13)) {
                                            fleeFlag = true;
                                            playerCount = 0;
                                        } else {
                                            messageQueue.push(ResourceCache.getString(ResourceCache.STR_FLEE_FAILED));
                                        }
                                        activeFighter = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                        if(event == 2) {
                            if(selectedItem != null) {
                                if(selectedItem.actionId != -1) {
                                    final BaitItem record = (BaitItem) skillData.elementAt(selectedItem.index);
                                    final int kind = column == 1 ? record.kind - 20 : record.kind;
                                    fillFighterList(targetList, kind > 3, kind == 2 || kind == 3);
                                    battleMenu.allSelected[battleMenu.cursor + 1] = record.kind % 2 > 0;
                                    if(targetList.size() <= 0) {
                                        battleMenu.levelsToClose = 1;
                                    }
                                    break;
                                }
                                app.showDialog(-1, 0, "Vi\u1ec7n c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u1ee7", null, true);
                            }
                            break;
                        }
                        if(event == 1) {
                            scrollX = 10;
                            scrollPos = 0;
                            scrollingInfo = true;
                            scrollTimer = 0;
                        }
                        break;
                    case 3:
                        if(event == 2) {
                            final int actionCategory;
                            if((actionCategory = battleMenu.getLevelPart(0, (byte) 1)) == 0) {
                                startAction(1, ((Fighter) allFighters.peek(selectedItem.index)).slot, false, 0);
                                break;
                            }
                            final MenuItem skillItem;
                            if(actionCategory > 0 && (skillItem = battleMenu.getMenuItem(cursor - 1)) != null) {
                                final BaitItem record = (BaitItem) skillData.elementAt(skillItem.index);
                                final int kind = actionCategory == 1 ? record.kind - 20 : record.kind;
                                int target = ((Fighter) allFighters.peek(selectedItem.index)).slot;
                                // odd kinds hit the whole side
                                if(kind % 2 == 1) {
                                    target = kind > 3 ? -2 : -1;
                                }
                                startAction(actionCategory == 2 ? 3 : 2, target, kind == 2 || kind == 3, record.id);
                            }
                        }
                        break;
                    default:
                        break;
                }
                if(event != 0) {
                    final int fighterIndex = indexOfFighter(previouslySelected);
                    if(event == 2 && selectedItem != null) {
                        int nextColumn;
                        if((nextColumn = selectedItem.actionId) < 0) nextColumn = 0;
                        if(rememberedRows[fighterIndex][column] != row) {
                            rememberedRows[fighterIndex][column] = row;
                            battleMenu.setColumnRow(nextColumn, 0);
                        } else {
                            battleMenu.setColumnRow(nextColumn, rememberedRows[fighterIndex][nextColumn]);
                        }
                    }
                    if(event == 3) {
                        rememberedRows[fighterIndex][column] = row;
                    }
                }
                return;
            }
            if(menuMode == 1) {
                for(int i = 0; i < allFighters.size; i++) {
                    Fighter fighter;
                    if((fighter = (Fighter) allFighters.peek(i)).isPlayer && !fighter.dead && !fighter.defeated) {
                        startAction(1, fighter.slot, false, 0);
                        return;
                    }
                }
                throw new RuntimeException();
            }
            if(app.battleKind == 1) {
                if(Resources.nextRandom(100) < activeFighter.getStat(13)) {
                    fleeFlag = true;
                    playerCount = 0;
                } else {
                    messageQueue.push(ResourceCache.getString(ResourceCache.STR_FLEE_FAILED));
                }
                activeFighter = null;
            }
        }
    }

    /**
     * Starts an action of the active fighter: 1 attack, 2 skill, 3 item.
     * A target of -1 means the actor's side, -2 the other side, otherwise a fighter slot.
     */
    private void startAction(final int action, final int target, final boolean onDefeated, final int itemId) {
        hideMode = 0;
        attackTargets.removeAllElements();
        final BaitItem record = ResourceCache.getItemRecord(itemId);
        switch(action) {
            case 2:
                messageQueue.push(record.name);
                break;
            case 3:
                messageQueue.push(record.name);
                break;
            default:
                break;
        }
        for(int i = 0; i < allFighters.size; i++) {
            final Fighter fighter = (Fighter) allFighters.peek(i);
            if((target == -1 && activeFighter.isPlayer == fighter.isPlayer || target == -2 && activeFighter.isPlayer != fighter.isPlayer || target == fighter.slot) && fighter.defeated == onDefeated
                    && !fighter.dead) {
                attackTargets.addElement(fighter);
                final int index = attackTargets.size() - 1;
                if(action == 1) {
                    final int hitChance = fighter.getStat(12) - fighter.getStat(12) * activeFighter.getStat(7) / 100;
                    if(Resources.nextRandom(100) > hitChance) {
                        if(action == 1 && Resources.nextRandom(100) < activeFighter.getStat(11)) {
                            targetResults[index] = 2;
                        } else {
                            targetResults[index] = 1;
                        }
                    } else {
                        targetResults[index] = 0;
                        fighter.sprite.setMode(3);
                    }
                } else {
                    targetResults[index] = 1;
                }
            }
        }
        activeFighter.sprite.phase = action;
        if(action == 1) {
            final int dx = activeFighter.isPlayer ? 50 : 73;
            final int dy = activeFighter.isPlayer ? 0 : -5;
            final Fighter first = (Fighter) attackTargets.elementAt(0);
            if(activeFighter.isPlayer) {
                final int pos = playerSlots * playerSlots - playerSlots + 2 * first.sprite.row;
                activeFighter.sprite.offsetX = partyPositions[pos] - dx;
                activeFighter.sprite.offsetY = partyPositions[pos + 1] + dy;
            } else {
                final int pos = enemySlots * enemySlots - enemySlots + 2 * first.sprite.row;
                activeFighter.sprite.offsetX = enemyPositions[pos] + dx;
                activeFighter.sprite.offsetY = enemyPositions[pos + 1] + dy;
            }
        } else {
            final int width = activeFighter.isPlayer ? 16 : 32;
            if(activeFighter.isPlayer) {
                final int pos = enemySlots * enemySlots - enemySlots + 2 * activeFighter.sprite.row;
                activeFighter.sprite.offsetX = enemyPositions[pos] + width / 2;
                activeFighter.sprite.offsetY = enemyPositions[pos + 1];
            } else {
                final int pos = playerSlots * playerSlots - playerSlots + 2 * activeFighter.sprite.row;
                activeFighter.sprite.offsetX = partyPositions[pos] - width / 2;
                activeFighter.sprite.offsetY = partyPositions[pos + 1];
            }
        }
        setPhase(action, itemId);
    }

    public final void update() {
        frameCounter++;
        scrollTimer++;
        if(logQueue.size == 0 && introDialogs.size == 0) {
            if(InputState.isKeyDown(8)) {
                InputState.clearKeys();
                menuMode = menuMode == 0 ? 1 : 0;
                overlayText = null;
            }
            if(InputState.isKeyDown(9)) {
                InputState.clearKeys();
                menuMode = menuMode == 0 ? 2 : 0;
                overlayText = null;
                if(app.battleKind == 0 && menuMode == 2) {
                    app.showDialog(-1, 0, "Kh\u00f4ng th\u1ec3 lui l\u1ea1i", null, true);
                    menuMode = 0;
                }
            }
        }
        if(messageQueue.size > 0 && overlayTimer == 0) {
            overlayTimer = 10;
            overlayText = (String) messageQueue.pop();
        }
        if(overlayTimer > 0) {
            if(--overlayTimer == 0) overlayText = null;
            return;
        }
        if(!GameCanvas.isReady()) return;
        if(logQueue.size == 0 && introDialogs.size > 0) {
            app.showDialog(-1, 0, (String) introDialogs.pop(), null, false);
            return;
        }
        if(musicPlaying && introDialogs.size == 0) {
            musicPlaying = false;
            MusicPlayer.play("1.mid", -1);
        }
        if(logQueue.size > 0) {
            if(InputState.isKeyDown(6)) {
                InputState.clearKeys();
                for(int i = 0; i < 4 && logQueue.size > 0; i++) {
                    app.log((String) logQueue.pop(), 1);
                }
            }
            return;
        }
        if(battleOver && logQueue.size == 0) {
            app.activeBattles--;
            return;
        }
        if(activeFighter == null && phase == PHASE_SETUP) {
            // sync the alive counters with the fighters' current state
            for(int i = 0; i < allFighters.size; i++) {
                Fighter fighter;
                if((fighter = (Fighter) allFighters.peek(i)).inBattle && (fighter.defeated || fighter.dead)) {
                    fighter.inBattle = false;
                    if(fighter.isPlayer) {
                        fighter.sprite.visible = false;
                        enemyCount--;
                    } else {
                        playerCount--;
                    }
                }
                if(!fighter.defeated && !fighter.inBattle && !fighter.dead) {
                    fighter.inBattle = true;
                    if(fighter.isPlayer) {
                        fighter.sprite.visible = true;
                        enemyCount++;
                    } else {
                        playerCount++;
                    }
                }
            }
            if(playerCount > 0 && enemyCount > 0) {
                pickNextFighter();
                return;
            }
            boolean handled = false;
            revive: {
                if(playerCount == 0 && !fleeFlag && app.stage == 1 && FunctionStateIO.flags[5] && FunctionStateIO.flagGrid[5][0]) {
                    if(app.data.get("qqid") != null && !ResourceCache.isFlagSet(18)) {
                        app.resetState();
                        app.runCommand(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
                        battleOver = true;
                        handled = true;
                    } else if(reviveState == REVIVE_PROMPT_1) {
                        reviveState = REVIVE_PROMPT_2;
                        app.showDialog(-10, -1, "H\u1ed3i sinh tr\u1eeb 3000 ti\u1ec1n t\u00e0i.", null, false);
                        handled = true;
                    } else if(reviveState == REVIVE_PROMPT_2) {
                        reviveState = REVIVE_CHOICE;
                        app.showDialog(-10, -1, "B\u1ea1n c\u00f3 mu\u1ed1n h\u1ed3i sinh kh\u00f4ng?", "C\u00f3|Kh\u00f4ng", false);
                        handled = true;
                    } else if(reviveState == REVIVE_CHOICE) {
                        if(app.selectedIndex == 0) {
                            if(app.gold < 3000) {
                                app.showDialog(-1, -1, "Ti\u1ec1n t\u00e0i kh\u00f4ng \u0111\u1ee7", null, true);
                                app.runAction(12, new int[]{0, 3000});
                                reviveState = REVIVE_BROKE;
                                handled = true;
                                break revive;
                            }
                            if(app.gold >= 3000) {
                                reviveState = REVIVE_PROMPT_1;
                                activeFighter = (Fighter) app.fighters.elementAt(0);
                                menuMode = 0;
                                overlayText = null;
                                refreshSkillList();
                                ResourceCache.addActiveCount(100, 1);
                                startAction(3, -1, true, 100);
                                app.gold -= 3000;
                                handled = true;
                                break revive;
                            }
                        }
                    } else if(reviveState == REVIVE_BROKE) {
                        if(app.isDialogDone()) {
                            reviveState = REVIVE_PROMPT_1;
                            if(app.confirmed || FunctionStateIO.hasFlag((byte) 12, 0)) {
                                activeFighter = (Fighter) app.fighters.elementAt(0);
                                menuMode = 0;
                                overlayText = null;
                                refreshSkillList();
                                startAction(3, -1, true, 100);
                                app.gold -= 3000;
                                for(int i = 0; i < app.fighters.size(); i++) {
                                    final Fighter member = (Fighter) app.fighters.elementAt(i);
                                    app.boostFighter(0, 2, member.classId, true);
                                }
                                app.showDialog(-1, -1, "To\u00e0n b\u1ed9 \u0111\u1eb3ng c\u1ea5p t\u0103ng l\u00ean 2 c\u1ea5p.", null, false);
                                handled = true;
                            }
                        } else {
                            handled = true;
                        }
                    }
                }
            }
            if(handled || battleOver) return;
            if(outroDialogs.size > 0) {
                app.showDialog(-1, 0, (String) outroDialogs.pop(), null, false);
            } else if(pendingExp > 0) {
                if(lastSkillIndex < 0 || FunctionStateIO.hasFlag((byte) 0, lastSkillIndex)) {
                    final Vector learned = new Vector();
                    for(int i = 0; i < allFighters.size; i++) {
                        learned.removeAllElements();
                        final Fighter fighter;
                        if((fighter = (Fighter) allFighters.peek(i)).isPlayer) {
                            continue;
                        }
                        final int[] classRow = Cipher.intTables[fighter.classId - 1];
                        final int maxLevel = classRow[0] + (classRow.length - 1) / 8 - 1;
                        final int level;
                        if((level = fighter.getStat(0, 0)) < maxLevel) {
                            fighter.setStat(1, 4, pendingExp, false);
                            if(fighter.getStat(1, 4) >= fighter.getStat(1, 0) && fighter.tryLevelUp(level + 1, learned)) {
                                logQueue.push((new StringBuffer()).append(fighter.name).append("(\u0110\u1eb3ng c\u1ea5p t\u0103ng l\u00ean").toString());
                                for(int j = 0; j < learned.size(); j++) {
                                    final int learnedSkill = (Integer) learned.elementAt(j);
                                    final BaitItem record = ResourceCache.getItemRecord(learnedSkill);
                                    app.addSkill(fighter.classId, true, learnedSkill);
                                    logQueue.push(new StringBuffer("L\u0129nh ng\u1ed9 (").append(record.name).toString());
                                }
                            }
                        }
                    }
                }
                battleOver = true;
                pendingExp = 0;
            } else {
                if(!fleeFlag && playerCount <= 0 && app.stage != 0) {
                    if(!fleeFlag && playerCount == 0) {
                        app.resetState();
                        app.runCommand(new String[]{"stage", String.valueOf(0), String.valueOf(2)}, true);
                        battleOver = true;
                    }
                } else {
                    app.runCommand(new String[]{"stage", String.valueOf(4), "0"}, true);
                }
                if(fleeFlag) {
                    app.battleResult = 0;
                    logQueue.push("Tho\u00e1t kh\u1ecfi chi\u1ebfn \u0111\u1ea5u");
                    battleOver = true;
                } else if(playerCount > 0) {
                    app.battleResult = 1;
                    logQueue.push(ResourceCache.getString(ResourceCache.STR_VICTORY));
                    MusicPlayer.play("3.mid", 1);
                    int exp = 0;
                    int gold = 0;
                    final IntList drops = new IntList(20);
                    lastSkillIndex = 0;
                    for(int i = 0; i < allFighters.size; i++) {
                        final Fighter fighter;
                        if((fighter = (Fighter) allFighters.peek(i)).isPlayer && !fighter.dead) {
                            final int baseExp = fighter.getStat(1, 0);
                            if(FunctionStateIO.hasFlag((byte) 2, 0)) {
                                exp += baseExp * FunctionStateIO.rates[2][0] / 100;
                            } else if(FunctionStateIO.hasFlag((byte) 7, 0)) {
                                exp += baseExp * FunctionStateIO.rates[7][0] / 100;
                            } else {
                                exp += baseExp;
                            }
                            gold += fighter.getStat(18, 0);
                            for(int j = 0; fighter.lootTable != null && j < fighter.lootTable.length; j += 2) {
                                if(Resources.nextRandom(100) < fighter.lootTable[j + 1]) {
                                    drops.add(fighter.lootTable[j]);
                                }
                            }
                        }
                    }
                    logQueue.push(new StringBuffer("Kinh nghi\u1ec7m +").append(exp).toString());
                    pendingExp = exp;
                    if(FunctionStateIO.hasFlag((byte) 2, 0)) {
                        gold <<= 1;
                    }
                    boolean levelCapped = false;
                    final Vector vector = new Vector();
                    for(int i = 0; i < allFighters.size; i++) {
                        vector.removeAllElements();
                        final Fighter fighter;
                        if(!(fighter = (Fighter) allFighters.peek(i)).isPlayer) {
                            final int level = fighter.getStat(0, 0);
                            final int[] classRow = Cipher.intTables[fighter.classId - 1];
                            int maxLevel = classRow[0] + (classRow.length - 1) / 8 - 1;
                            boolean capped = false;
                            final int capIndex;
                            if((capIndex = FunctionStateIO.findIndex(0, level)) != -1) {
                                maxLevel = FunctionStateIO.rates[0][capIndex];
                                capped = true;
                                lastSkillIndex = capIndex;
                            }
                            if(level < maxLevel) {
                                lastSkillIndex = -1;
                            } else if(capped) {
                                levelCapped = true;
                                break;
                            }
                        }
                    }
                    logQueue.push(new StringBuffer("Ti\u1ec1n t\u00e0i +").append(gold).toString());
                    final int addGold = app.addGold(gold, true, false);
                    for(int j = 0; j < drops.size; j++) {
                        final BaitItem record = ResourceCache.getItemRecord(drops.get(j));
                        logQueue.push(new StringBuffer("\u0110\u1ea1t \u0111\u01b0\u1ee3c (").append(record.name).toString());
                        if(record.count >= 99) {
                            logQueue.push("V\u1eadt ph\u1ea9m \u0111\u00e3 \u0111\u1ea1t h\u1ea1n m\u1ee9c cao nh\u1ea5t");
                        } else {
                            ResourceCache.addActiveCount(record.id, 1);
                        }
                    }
                    if(levelCapped) {
                        app.runAction(0, new int[]{lastSkillIndex});
                    } else if(addGold != -1) {
                        app.runAction(1, new int[]{0, gold});
                    }
                    if(pendingExp == 0) {
                        battleOver = true;
                    }
                } else {
                    app.battleResult = 0;
                    logQueue.push(ResourceCache.getString(ResourceCache.STR_DEFEAT));
                    battleOver = true;
                }
                selectedFighter = null;
            }
        } else {
            boolean done = true;
            int effectId = 0;
            switch(phase) {
                case PHASE_SETUP:
                    if(activeFighter != null) runBattleTurn();
                    break;
                case PHASE_EXECUTE:
                    if(effectTimer == 0) {
                        effectTimer = 1;
                        selectedFighter.sprite.frameCount = 0;
                    }
                    final boolean normalHit = targetResults[0] < 2;
                    if(selectedFighter.isPlayer) {
                        effectId = normalHit ? 2 : 3;
                        break;
                    }
                    effectId = normalHit ? selectedFighter.classId + 1 << 1 : (selectedFighter.classId + 1 << 1) + 1;
                    break;
                case PHASE_APPLY:
                    effectId = ResourceCache.getItemRecord(actionItemId).stats[1];
                    break;
                case PHASE_ITEM_APPLY:
                    effectId = ResourceCache.getItemRecord(actionItemId).stats[1];
                    break;
                default:
                    break;
            }
            if(effectId != 0) {
                done = playEffectStep(true, effectId);
            } else {
                effectIndex = 0;
            }
            for(int i = 0; i < attackTargets.size(); i++) {
                if(!((Fighter) attackTargets.elementAt(i)).sprite.advance()) done = false;
            }
            if(phase == PHASE_DONE && done) {
                for(int i = 0; i < attackTargets.size(); i++) {
                    final Fighter fighter;
                    if((fighter = (Fighter) attackTargets.elementAt(i)).getStat(3, 0) == 0) {
                        fighter.defeated = true;
                        fighter.sprite.visible = false;
                        if(fighter.isPlayer) {
                            messageQueue.push((new StringBuffer()).append(fighter.name).append("B\u1ecb ti\u00eau di\u1ec7t").toString());
                        } else {
                            messageQueue.push((new StringBuffer()).append(fighter.name).append("Kh\u00f4ng th\u1ec3 chi\u1ebfn \u0111\u1ea5u").toString());
                        }
                    }
                }
                setAnimState(STATE_IDLE);
                setPhase(PHASE_SETUP, 0);
                effectTimer = 0;
            }
        }
    }

    private boolean playEffectStep(boolean done, final int effectId) {
        if(!effectsLoaded) {
            loadedEffectIds.clear();
            final int frameCount = ResourceCache.getFrameCount(effectId);
            for(int i = 0; i < frameCount; i++) {
                final byte[] frameData;
                if((frameData = ResourceCache.getFrameBytes(effectId, i)) != null) {
                    for(int j = 0; j < frameData.length; j += 5) {
                        final byte spriteId;
                        if(!ResourceCache.isCached((spriteId = frameData[j]) + 4000)) {
                            ResourceCache.getEffectImage(spriteId);
                            loadedEffectIds.push(new Integer(spriteId + 4000));
                        }
                    }
                }
            }
            effectsLoaded = true;
        }
        final int delay = selectedFighter.isPlayer ? 7 : 1;
        if(phase != PHASE_EXECUTE || ++effectTimer >= delay) {
            if(effectIndex >= ResourceCache.getFrameCount(effectId)) {
                switch(phase) {
                    case PHASE_EXECUTE:
                        if(targetResults[0] > 0) {
                            final Fighter target = (Fighter) attackTargets.elementAt(0);
                            target.applyAttack(selectedFighter, targetResults[0]);
                            target.sprite.setMode(5);
                        }
                        selectedFighter.sprite.recoilOffset = 5;
                        break;
                    case PHASE_APPLY:
                        applySkillEffects();
                        break;
                    case PHASE_ITEM_APPLY:
                        applyItemEffects();
                        break;
                    default:
                        break;
                }
                selectedFighter.sprite.phase = 0;
                setPhase(PHASE_DONE, 0);
                loadedEffectIds.clear();
                effectsLoaded = false;
            } else {
                effectMode = ResourceCache.getFrameWidth(effectId);
                effectType = ResourceCache.getFrameHeight(effectId);
                effectFrames = ResourceCache.getFrameBytes(effectId, effectIndex);
                final int eventId;
                if((eventId = ResourceCache.getFrameValue(effectId, effectIndex)) > 0) {
                    setAnimState(eventId);
                }
                if(eventId < 0) {
                    for(int i = 0; i < attackTargets.size(); i++) {
                        final Fighter target = (Fighter) attackTargets.elementAt(i);
                        if(targetResults[i] > 0) {
                            target.sprite.setMode(-eventId);
                        } else if(phase != PHASE_EXECUTE) {
                            target.sprite.setMode(4);
                        }
                    }
                }
            }
            done = false;
            effectIndex++;
        }
        return done;
    }

    private void pickNextFighter() {
        while(true) {
            Fighter bestFighter = (Fighter) allFighters.peek(0);
            for(int i = 1; i < allFighters.size; i++) {
                Fighter fighter;
                if(!(fighter = (Fighter) allFighters.peek(i)).defeated && !fighter.dead && (fighter.getStat(10, 4) > bestFighter.getStat(10, 4) || bestFighter.defeated || bestFighter.dead)) {
                    bestFighter = fighter;
                }
            }
            if(bestFighter.getStat(10, 4) != 0) {
                bestFighter.setStat(10, 4, 0, true);
                if(bestFighter.isPlayer) {
                    try {
                        Thread.sleep(300L);
                    } catch(Exception ex) {}
                    if(app.battleKind == 1 && Resources.nextRandom(100) < bestFighter.getStat(13)) {
                        bestFighter.dead = true;
                        messageQueue.push((new StringBuffer()).append(bestFighter.name).append(ResourceCache.getString(ResourceCache.STR_RAN_AWAY)).toString());
                    } else {
                        short skill;
                        if((skill = bestFighter.skillIds[bestFighter.skillIndex]) < 0) {
                            if(skill == -1) {
                                bestFighter.dead = true;
                                messageQueue.push((new StringBuffer()).append(bestFighter.name).append(ResourceCache.getString(ResourceCache.STR_RAN_AWAY)).toString());
                                selectedFighter = bestFighter;
                                return;
                            }
                            // a negative entry picks one of the following -skill entries at random
                            final int choices = -skill;
                            final int pick = bestFighter.skillIndex + Resources.nextRandom(choices) + 1;
                            bestFighter.skillIndex += choices;
                            skill = bestFighter.skillIds[pick];
                        }
                        int action = skill == 0 ? 1 : 2;
                        int target = pickFighterSlot(false);
                        if(action == 2) {
                            final BaitItem record;
                            if((record = ResourceCache.getItemRecord(skill)).stats[2] <= bestFighter.getStat(5, 0)) {
                                if(record.kind < 22) {
                                    target = record.kind % 2 == 0 ? pickFighterSlot(true) : -1;
                                } else {
                                    target = record.kind % 2 == 0 ? pickFighterSlot(false) : -2;
                                }
                            } else {
                                action = 1;
                            }
                        }
                        bestFighter.skillIndex = (bestFighter.skillIndex + 1) % bestFighter.skillIds.length;
                        activeFighter = bestFighter;
                        startAction(action, target, false, skill);
                    }
                } else {
                    activeFighter = bestFighter;
                    battleMenu.reset();
                    battleMenu.setColumnRow(0, rememberedRows[indexOfFighter(activeFighter)][0]);
                }
                selectedFighter = bestFighter;
                return;
            }
            for(int i = 0; i < allFighters.size; i++) {
                final Fighter fighter;
                (fighter = (Fighter) allFighters.peek(i)).setStat(10, 4, fighter.getStat(10), true);
                fighter.startRound(false);
            }
        }
    }

    private void applySkillEffects() {
        final BaitItem record = ResourceCache.getItemRecord(actionItemId);
        for(int i = 0; i < attackTargets.size(); i++) {
            final Fighter fighter = (Fighter) attackTargets.elementAt(i);
            if(targetResults[i] > 0) {
                fighter.applySkill(selectedFighter, record);
                fighter.sprite.setMode(5);
            }
        }
        selectedFighter.setStat(5, 0, -record.stats[2], false);
    }

    private void applyItemEffects() {
        final BaitItem record = ResourceCache.getItemRecord(actionItemId);
        for(int i = 0; i < attackTargets.size(); i++) {
            final Fighter fighter;
            (fighter = (Fighter) attackTargets.elementAt(i)).applyItem(record);
            fighter.sprite.setMode(5);
        }
        ResourceCache.addActiveCount(record.id, -1);
    }

    private void paintEffects(final Graphics graphics, final int layerIndex) {
        if(effectFrames == null) return;
        for(int i = effectFrames.length / 5 - 1; i >= 0; i--) {
            if(effectFrames[i * 5 + 4] == layerIndex) {
                final Fighter fighter = (Fighter) attackTargets.elementAt(0);
                final int n = i * 5;
                int x = effectFrames[n + 2];
                int y = effectFrames[n + 3];
                if(effectType == 0) {
                    final SpriteSheet image = ResourceCache.getImage(fighter.spriteId);
                    if(effectMode == 0) {
                        x += fighter.sprite.x + fighter.sprite.offsetX;
                        y += fighter.sprite.y + fighter.sprite.offsetY - image.getFrameHeight() / 2;
                    }
                } else if(effectMode == 0) {
                    if(fighter.sprite.offsetX == 0 && fighter.sprite.offsetY == 0) {
                        x += fighter.sprite.x;
                        y += fighter.sprite.y;
                    } else {
                        x += fighter.sprite.offsetX;
                        y += fighter.sprite.offsetY;
                    }
                } else if(fighter.isPlayer) {
                    x += 120;
                    y += 120;
                } else {
                    x += GameConfig.viewWidth - 120;
                    y += 120;
                }
                final SpriteSheet effectImage;
                if((effectImage = ResourceCache.getEffectImage(effectFrames[n])) != null) {
                    effectImage.draw(graphics, effectFrames[n + 1], x, y);
                }
            }
        }
    }

    private void paintFighters(final Graphics graphics, final int column, final boolean showEnemies) {
        for(int i = allFighters.size - 1; i >= 0; i--) {
            Fighter fighter;
            if((fighter = (Fighter) allFighters.peek(i)).sprite.column == column && (hideMode < 2 || selectedFighter.isPlayer != fighter.isPlayer) && (hideMode != 1 || fighter != selectedFighter)) {
                if(fighter.isPlayer && showEnemies) {
                    fighter.sprite.paint(graphics);
                } else if(!fighter.isPlayer && !showEnemies) {
                    fighter.sprite.paint(graphics);
                }
            }
        }
    }

    public final void paint(final Graphics graphics) {
        if(animState == STATE_FILL_BLACK || animState == STATE_FILL_BLUE
                || animState == STATE_FILL_WHITE || animState == STATE_FILL_RED) {
            flashing = !flashing;
            flashColor = animState;
            setAnimState(STATE_IDLE);
        }
        if(animState == STATE_HIDE_ACTOR || animState == STATE_HIDE_SIDE) {
            hideMode = hideMode > 0 ? 0 : (animState == STATE_HIDE_ACTOR ? 1 : 2);
            setAnimState(STATE_IDLE);
        }
        graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        switch(flashColor) {
            case STATE_FILL_BLACK:
                graphics.setColor(0);
                break;
            case STATE_FILL_WHITE:
                graphics.setColor(0xFFFFFF);
                break;
            case STATE_FILL_RED:
                graphics.setColor(0xFF0000);
                break;
            case STATE_FILL_BLUE:
                graphics.setColor(0x0000FF);
                break;
            default:
                break;
        }
        graphics.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        if(!flashing) {
            if(animState == STATE_SHAKING) {
                if(animFrame << 1 >= SHAKE_OFFSETS.length) {
                    setAnimState(STATE_IDLE);
                } else {
                    drawBackground(graphics, SHAKE_OFFSETS[animFrame << 1], SHAKE_OFFSETS[(animFrame << 1) + 1]);
                }
            }
            if(animState != STATE_SHAKING) {
                drawBackground(graphics, 0, 0);
            }
        }
        for(int i = 0; i < 4; i++) {
            paintFighters(graphics, i - 1, true);
            paintFighters(graphics, i - 1, false);
            if(phase != PHASE_SETUP) {
                final Fighter fighter = (Fighter) attackTargets.elementAt(0);
                if(effectMode == 0) {
                    paintEffects(graphics, i - fighter.sprite.column);
                } else {
                    paintEffects(graphics, i);
                }
            }
        }
        final int cursor = battleMenu.cursor;
        int boxX = 0;
        final int step = boxWidth + 5;
        final SpriteSheet digits = ResourceCache.getImage(6051);
        final SpriteSheet barLabels = ResourceCache.getImage(6037);
        final SpriteSheet barFrame = ResourceCache.getImage(6032);
        final int barWidth = barFrame.getFrameWidth() - 4;
        for(int i = 0; i < app.fighters.size(); i++) {
            final Fighter fighter = (Fighter) app.fighters.elementAt(i);
            final int y = (fighter == activeFighter && cursor == 0) ? rowY - bottomBarHeight : rowY;
            RenderUtil.fillRectColor(graphics, boxX, y, boxWidth, boxHeight, 0);
            RenderUtil.drawInset(graphics, boxX, y, boxWidth, boxHeight, 0);
            final int hp = fighter.getStat(3, 0);
            final int maxHp = fighter.getStat(2, 3);
            ResourceCache.getImage(3000 + fighter.iconIndex + 20).draw(graphics, boxX + 5, y + 6);
            barLabels.draw(graphics, 0, boxX + 4, y + 48);
            barLabels.draw(graphics, 1, boxX + 4, y + 58);
            barFrame.draw(graphics, 0, boxX + 14, y + 48 + 2);
            barFrame.draw(graphics, 1, boxX + 14, y + 58 + 2);
            if(hp > 0) {
                // blink the HP bar when below 30%
                if(hp * 100 / maxHp < 30 && frameCounter / 4 % 2 == 1) {
                    RenderUtil.drawStatMiniBar(fighter, graphics, boxX + 14 + 2, y + 48 + 2 + 1, barWidth);
                } else {
                    RenderUtil.drawStatBar(fighter, true, graphics, boxX + 14 + 2, y + 48 + 2 + 1, barWidth);
                }
            }
            final int hpDigits = hp / 1000 > 0 ? 4 : hp / 100 > 0 ? 3 : hp / 10 > 0 ? 2 : 1;
            RenderUtil.drawStatValue(fighter, true, true, graphics, digits, boxX + barWidth - digits.getFrameWidth() * hpDigits, y + 48 + 2 - 5);
            final int mp = fighter.getStat(5, 0);
            RenderUtil.drawStatBar(fighter, false, graphics, boxX + 14 + 2, y + 58 + 2 + 1, barWidth);
            final int mpDigits = mp / 1000 > 0 ? 4 : mp / 100 > 0 ? 3 : mp / 10 > 0 ? 2 : 1;
            RenderUtil.drawStatValue(fighter, false, true, graphics, digits, boxX + barWidth - digits.getFrameWidth() * mpDigits, y + 58 + 2 - 5);
            boxX += step;
        }
        graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        if(menuMode == 1) {
            overlayText = ResourceCache.getString(ResourceCache.STR_AUTO_ATTACK);
        } else if(menuMode == 2) {
            overlayText = ResourceCache.getString(ResourceCache.STR_AUTO_FLEE);
        }
        if(overlayText != null) {
            RenderUtil.fillRectColor(graphics, 0, 0, GameConfig.viewWidth, GameConfig.lineStep + 4, 0);
            RenderUtil.drawWrappedTextSimple(overlayText, GameConfig.viewWidth - 8, 0, 1, graphics, (GameConfig.viewWidth - RenderUtil.textWidth(overlayText)) / 2, 2, GameConfig.drawShadow);
            RenderUtil.drawInset(graphics, 0, 0, GameConfig.viewWidth, GameConfig.lineStep + 4, 0);
        }
        if(logQueue.size > 0) {
            final int logY = GameConfig.viewHeight - (GameConfig.lineStep << 2) - 8;
            RenderUtil.fillRectColor(graphics, 0, logY, GameConfig.viewWidth, (GameConfig.lineStep << 2) + 8, 1);
            graphics.setColor(0xFFFFFF);
            for(int j = 0; j < 4 && j < logQueue.size; j++) {
                RenderUtil.drawWrappedTextSimple((String) logQueue.peek(j), GameConfig.viewWidth, 0, 1, graphics, 7, logY + 4 + j * GameConfig.lineStep, GameConfig.drawShadow);
            }
            RenderUtil.drawInset(graphics, 0, logY, GameConfig.viewWidth, (GameConfig.lineStep << 2) + 8, 0);
            ResourceCache.getImage(6030).draw(graphics, GameConfig.viewWidth / 2 - 5, GameConfig.viewHeight - 12 + frameCounter % 4);
        }
        if(activeFighter != null) battleMenu.paint(this, graphics);
        boolean flashScreen = false;
        int color = 0;
        switch(animState) {
            case STATE_FLASH_BLACK:
                flashScreen = true;
                color = 0x000000;
                break;
            case STATE_FLASH_WHITE:
                flashScreen = true;
                color = 0xFFFFFF;
                break;
            case STATE_FLASH_RED:
                flashScreen = true;
                color = 0xFF0000;
                break;
            case STATE_FLASH_BLUE:
                flashScreen = true;
                color = 0x0000FF;
                break;
            default:
                break;
        }
        if(flashScreen) {
            graphics.setColor(color);
            graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            graphics.fillRect(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
            setAnimState(STATE_IDLE);
        }
        animFrame++;
        RenderUtil.drawTopCorners(graphics, GameConfig.viewHeight);
    }

    public final boolean drawLayer(final Graphics graphics, final int level) {
        final int cursor = battleMenu.cursor;
        final int column = battleMenu.getLevelPart(cursor, (byte) 0);
        if(level == 0) {
            RenderUtil.fillRectColor(graphics, 0, bottomBarY, GameConfig.viewWidth, bottomBarHeight, 1);
            RenderUtil.drawInset(graphics, 0, bottomBarY, GameConfig.viewWidth, bottomBarHeight, 0);
            final SpriteSheet tabs = ResourceCache.getImage(6045);
            final SpriteSheet highlight = ResourceCache.getImage(6075);
            final int y = bottomBarY + 2 + (bottomBarHeight - 4 - tabs.getFrameHeight()) / 2;
            final int tabSpacing = GameConfig.viewWidth / 4;
            final int startX = (tabSpacing - tabs.getFrameWidth()) / 2;
            final int offX = (highlight.getFrameWidth() - tabs.getFrameWidth()) / 2;
            final int offY = (highlight.getFrameHeight() - tabs.getFrameHeight()) / 2 + 1;
            final int selected = battleMenu.getLevelPart(0, (byte) 1);
            for(int j = 0; j < 4; j++) {
                final int x = startX + tabSpacing * j;
                if(j == selected) {
                    highlight.draw(graphics, x - offX, y - offY + 1);
                }
                tabs.draw(graphics, j, x, y);
            }
            return true;
        }
        if(column != 2 && column != 1) {
            if(column == 3) {
                final MenuItem item = battleMenu.getMenuItem(cursor);
                final Fighter fighter;
                if((fighter = (Fighter) allFighters.peek(item.index)) != null) {
                    final SpriteSheet arrow = ResourceCache.getImage(6039);
                    final int selectedIndex = battleMenu.getLevelPart(cursor, (byte) 1);
                    for(int i = 0; i < targetList.size(); i++) {
                        final MenuItem targetItem = (MenuItem) targetList.elementAt(i);
                        final Fighter target = (Fighter) allFighters.peek(targetItem.index);
                        if(battleMenu.allSelected[cursor] || i == selectedIndex) {
                            final SpriteSheet img = ResourceCache.getImage(target.spriteId);
                            final int bob = frameCounter / 2 % 4;
                            arrow.draw(graphics, fighter.isPlayer ? 1 : 0,
                                    fighter.isPlayer ? target.sprite.x + img.getFrameWidth() / 2 + bob : target.sprite.x - 24 - arrow.getFrameWidth() - bob,
                                    target.sprite.y - img.getFrameHeight() / 2);
                        }
                    }
                    graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                    if(fighter.isPlayer) {
                        final boolean allTargets;
                        final String s = (allTargets = battleMenu.allSelected[level]) ? "To\u00e0n b\u1ed9 ph\u00e1p thu\u1eadt" : fighter.name;
                        final Vector vector = battleMenu.columns[battleMenu.levelStack[level << 2]];
                        final int width = RenderUtil.textWidth("M\u1ed9t hai ba b\u1ed1n n\u0103m") + 6;
                        final int barY = GameConfig.lineStep + 4;
                        RenderUtil.drawSideDecor(graphics, 2, 1, width - 3);
                        RenderUtil.drawWrappedTextSimple(s, 0, 0, 0, graphics, 5, 4, GameConfig.drawShadow);
                        if(allTargets) {
                            for(int i = 0; i < vector.size(); i++) {
                                final MenuItem entry = (MenuItem) vector.elementAt(i);
                                final Fighter member;
                                final int maxHp = (member = (Fighter) allFighters.peek(entry.index)).getStat(2, 3);
                                drawHpBar(graphics, member.getStat(3, 0) * (width - 1) / maxHp, width - 1, barY + 1 + i * 5);
                            }
                        } else {
                            final int maxHp = fighter.getStat(2, 3);
                            drawHpBar(graphics, fighter.getStat(3, 0) * (width - 1) / maxHp, width - 1, barY + 1);
                        }
                        graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
                    }
                    return true;
                }
            }
            return false;
        }
        final MenuItem item;
        if((item = battleMenu.getMenuItem(level)) == null) return false;
        final BaitItem record;
        if((record = (BaitItem) skillData.elementAt(item.index)) != null) {
            RenderUtil.drawSideDecor(graphics, 3, 0, GameConfig.viewWidth - 6);
            if(scrollingInfo) {
                RenderUtil.drawWrappedTextSimple(record.description, GameConfig.viewWidth - 16, 0, 1, graphics, 10, 0, GameConfig.drawShadow);
                if(scrollTimer >= GameConfig.framesPerSecond << 1) scrollingInfo = false;
            } else {
                // marquee scrolling of the description
                if(scrollTimer % 5 == 0) {
                    if(scrollX == 10) {
                        if(++scrollPos >= record.description.length()) {
                            scrollPos = 0;
                            scrollX = GameConfig.viewWidth - 16 - GameConfig.textPadding - 3;
                        }
                    } else {
                        scrollX -= GameConfig.textPadding + 3;
                        if(scrollX <= 10) scrollX = 10;
                    }
                }
                RenderUtil.drawWrappedText(record.description, GameConfig.viewWidth - 6 - scrollX, scrollPos, 0, 1, graphics, scrollX, 0);
            }
        }
        return false;
    }

    private static void drawHpBar(final Graphics graphics, final int fillWidth, final int totalWidth, final int y) {
        graphics.setColor(0x370606);
        graphics.drawRect(1, y - 1, totalWidth + 1, 3);
        graphics.setColor(0x99160C);
        graphics.fillRect(2, y, totalWidth, 2);
        graphics.setColor(0xE8C862);
        graphics.fillRect(2, y, fillWidth, 2);
    }

    public final boolean drawItem(final Graphics graphics, final int level, final MenuItem menuItem, final int row, final int x, final int y) {
        final BaitItem record;
        if(battleMenu.getLevelPart(level, (byte) 0) == 1 && (record = (BaitItem) skillData.elementAt(menuItem.index)) != null && menuItem.actionId == -1) {
            final short[] stats = record.stats;
            int textOffset = 0;
            final SpriteSheet img;
            if(stats != null && (img = ResourceCache.getImage(6046)) != null) {
                img.draw(graphics, stats[0], x - 1, y + 1);
                textOffset = img.getFrameWidth() + 2;
            }
            if(GameConfig.drawShadow) {
                graphics.setColor(0x8394B8);
            } else {
                graphics.setColor(0x1E283B);
            }
            RenderUtil.drawTextShadow(graphics, record.name, x + textOffset, y, GameConfig.drawShadow);
            return true;
        }
        return false;
    }

    public final void paintItem(final Graphics graphics, final int level, final MenuItem menuItem, final int x, final int y) {
        final int column = battleMenu.getLevelPart(level, (byte) 0);
        final int valueX = battleMenu.width - battleMenu.padding - 6;
        if(column == 1) {
            graphics.setColor(0xFFFFFF);
            RenderUtil.drawNumber(((BaitItem) skillData.elementAt(menuItem.index)).stats[2], 2, graphics, x + valueX, y);
            return;
        }
        if(column == 2) {
            RenderUtil.drawNumber(((BaitItem) skillData.elementAt(menuItem.index)).count, 2, graphics, x + valueX, y);
        }
    }

    public final boolean showsLevel(final int level) {
        if(battleMenu.cursor != level) return false;
        return true;
    }

    private void drawBackground(final Graphics graphics, final int offsetX, final int offsetY) {
        if(needsRedraw) {
            needsRedraw = false;
            final SpriteSheet backgroundImage;
            if((backgroundImage = ResourceCache.getImage(app.backgrounds.id)) != null) {
                RenderUtil.clearBuffer();
                RenderUtil.drawTileMap(backgroundImage, mapData, 0, 0, mapWidth, 0, 0, mapWidth, mapHeight);
            }
        }
        graphics.setClip(0, 0, GameConfig.viewWidth, GameConfig.viewHeight);
        RenderUtil.drawBufferClip(graphics, offsetX, offsetY, offsetX, offsetY, GameConfig.viewWidth, GameConfig.viewHeight);
    }

    private void clearEffects() {
        loadedEffectIds.clear();
    }
}
