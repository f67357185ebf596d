/*
 * Plays whole battles on an emulated device through Play: it starts a game, swaps Resources.random
 * for a scripted Random, presses keys and steps frames, then reads private BattleScreen fields by
 * reflection to check the outcome. The helpers work in layers: forest or elder reach a battle,
 * nextTurn pages the log until a command is awaited, command, pick and pickRow choose it, and
 * settle or readToTheEnd run it out. A roll set with roll feeds every random draw that follows
 * until the next roll call, so each array is set just before the action it must steer. Static
 * state such as PopupDialog.visible, the billing flag and FunctionStateIO.flagGrid carries over
 * between tests, so helpers and finally blocks reset it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

import operator.Billing;

/** Battles: every job from the map, then the rules they rest on. */
@RunWith(MicroEmuRunner.class)
public class BattleTest {
    /**
     * Values of the top menu level as read by getLevelPart(0, 1); command presses RIGHT until that
     * value matches.
     */
    static final int ATTACK = 0, SKILL = 1, ITEM = 2, FLEE = 3;

    /** Resources.random answers each roll in turn (nextRandom(n) = roll % n), then the last again. */
    static void roll(final int[] values) {
        // Math.min pins the index at the end, so a one-element array fixes every later draw, and
        // {10, 99} gives 10, then 99 forever. The caller's array is read on each call, not copied.
        Play.set(Resources.class, null, "random", new Random() {
            int next;

            public int nextInt() {
                return values[Math.min(next++, values.length - 1)];
            }
        });
    }

    /** A new game on the map (a dialog left open by an earlier test must not count). */
    static Play newGame() {
        // The flag is static, so a popup left open by an earlier test would otherwise count as
        // visible here.
        PopupDialog.visible = false;
        return Play.newGame();
    }

    /** A new game walked east and west in the forest until its step countdown starts a battle. */
    static Play forest(int encounterRoll) {
        Play play = newGame();
        // The roll is set before the scene change so the step countdown and the encounter table
        // both use it: SLIMES (0) gives the slime pair and BAT (1) the bat.
        roll(new int[] {encounterRoll});
        play.game.runCommand(new String[] {"scene", "2", "1", "12", "1"}, false);
        play.frames(5);
        return walkIntoBattle(play);
    }

    /** Walks east and west on the forest path until a battle starts. */
    static Play walkIntoBattle(Play play) {
        // Mode 4 is the map and 2 a battle, as the assertions below expect. i / 8 % 2 gives eight
        // steps east (i = 0..7), then eight west (8..15), and so on, at most 40 steps. Each step
        // holds the key for one frame and then waits eight frames for the move to finish.
        for (int i = 0; i < 40 && play.game.mode == 4; i++) {
            int key = i / 8 % 2 == 0 ? Play.RIGHT : Play.LEFT;
            InputState.setKeyState(true, key);
            play.frames(1);
            InputState.setKeyState(false, key);
            play.frames(8);
        }
        assertEquals("a battle started", 2, play.game.mode);
        return play;
    }

    /** Encounter rolls: the forest's table holds two slimes, a bat and a wolf. */
    static final int SLIMES = 0, BAT = 1;

    /** A new game where the player walks into the elder, whose talk starts the wolf battle. */
    static Play elder() {
        Play play = newGame();
        // After each step closeDialogs pages the elder's talk, so the battle it starts can take
        // over within twelve steps.
        for (int i = 0; i < 12 && play.game.mode == 4; i++) {
            play.press(Play.RIGHT);
            play.frames(8);
            play.closeDialogs();
        }
        assertEquals("the elder's battle started", 2, play.game.mode);
        return play;
    }

    static BattleScreen battle(Play play) {
        return (BattleScreen) play.game.screen;
    }

    static RingBuffer log(Play play) {
        return (RingBuffer) Play.field(battle(play), "logQueue");
    }

    static Fighter active(Play play) {
        return (Fighter) Play.field(battle(play), "activeFighter");
    }

    static BattleMenu menu(Play play) {
        return (BattleMenu) Play.field(battle(play), "battleMenu");
    }

    static Fighter fighter(Play play, int slot) {
        // The forest and elder battles in these tests put An and Bình in slots 0 and 1 and the
        // enemies in slots 2 and 3.
        return (Fighter) ((RingBuffer) Play.field(battle(play), "allFighters")).peek(slot);
    }

    static Fighter member(Play play, int i) {
        return (Fighter) play.game.fighters.elementAt(i);
    }

    /** The battle's top-line messages seen by nextTurn, one a line. */
    static StringBuffer shown = new StringBuffer();

    /** Pages the log and closes dialogs until a party member's menu waits for a command. */
    static Fighter nextTurn(Play play) {
        // The buffer is static and reused, so each call starts it empty; tests read it right after
        // the call.
        shown.setLength(0);
        Object last = null;
        for (int i = 0; i < 2000; i++) {
            // Null means the battle screen was left, which tests use to prove that no further
            // command was asked for.
            if (play.game.mode != 2) {
                return null;
            }
            Object text = Play.field(battle(play), "overlayText");
            // The reference comparison records a message once while the same overlay object stays
            // shown.
            if (text != null && text != last) {
                shown.append(text).append('\n');
            }
            last = text;
            Fighter f = active(play);
            // Returns only when the active fighter is not flagged isPlayer and the battle is fully
            // idle: log empty, no popup, canvas ready, and overlayTimer, menuMode and phase all
            // zero.
            if (f != null && !f.isPlayer && log(play).size == 0 && !PopupDialog.visible && GameCanvas.isReady()
                    && ((Integer) Play.field(battle(play), "overlayTimer")).intValue() == 0
                    && ((Integer) Play.field(battle(play), "menuMode")).intValue() == 0
                    && ((Integer) Play.field(battle(play), "phase")).intValue() == 0) {
                return f;
            }
            // FIRE pages the log or closes a popup; otherwise one frame lets animations and timers
            // run. After 2000 rounds with no turn the helper fails.
            if (log(play).size > 0 || PopupDialog.visible) {
                play.press(Play.FIRE);
            } else {
                play.frames(1);
            }
        }
        throw new AssertionError("no party turn came");
    }

    /** The next party turn, which must be f's. */
    static void turnOf(Play play, Fighter f) {
        assertSame(f.name + "'s turn", f, nextTurn(play));
    }

    /** Moves the top menu to command and confirms it. */
    static void command(Play play, int command) {
        // Bounded at four presses, so an unreachable command still ends by confirming whatever is
        // selected.
        for (int i = 0; i < 4 && menu(play).getLevelPart(0, (byte) 1) != command; i++) {
            play.press(Play.RIGHT);
        }
        play.press(Play.FIRE);
    }

    /** Moves the open list down to the row labelled label and confirms it. */
    static void pick(Play play, String label) {
        BattleMenu menu = menu(play);
        // At most ten DOWN presses; the assertion then reports the label the cursor stopped on if
        // the row is missing.
        for (int i = 0; i < 10 && !label.equals(menu.getMenuItem(menu.cursor).label); i++) {
            play.press(Play.DOWN);
        }
        assertEquals(label, menu.getMenuItem(menu.cursor).label);
        play.press(Play.FIRE);
    }

    /** Moves the open list to row n and confirms it. */
    static void pickRow(Play play, int n) {
        // The list starts at row 0, so pickRow(play, 1) picks the second target, which is slot 3
        // in the attack test.
        play.press(Play.DOWN, n);
        play.press(Play.FIRE);
    }

    /** Runs frames until the action started has been applied (the next turn is being picked). */
    static void settle(Play play) {
        play.until("the action's end", new Play.Check() {
            boolean done(GameCanvas game) {
                // Leaving battle mode also ends the wait, so an action that ends the battle does
                // not hang.
                return game.mode != 2 || ((Integer) Play.field(game.screen, "phase")).intValue() == 0;
            }
        });
    }

    static boolean logShows(Play play, String line) {
        // Reads the queue with peek only, so the lines stay for the player to page.
        RingBuffer log = log(play);
        for (int i = 0; i < log.size; i++) {
            if (line.equals(log.peek(i))) {
                return true;
            }
        }
        return false;
    }

    /** Reads the whole log as the player pages it, until the battle screen is left. */
    static String readToTheEnd(Play play) {
        StringBuffer seen = new StringBuffer();
        for (int i = 0; i < 3000 && play.game.mode == 2; i++) {
            RingBuffer log = log(play);
            if (log.size > 0) {
                // Up to four queued lines are copied before each FIRE, so a line still queued
                // after a press is copied again; callers only search with indexOf.
                for (int j = 0; j < log.size && j < 4; j++) {
                    seen.append(log.peek(j)).append('\n');
                }
            }
            if (log.size > 0 || PopupDialog.visible) {
                play.press(Play.FIRE);
            } else {
                play.frames(1);
            }
        }
        return seen.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Jobs
    // ---------------------------------------------------------------------------------------------

    @Test
    public void forestStepsAndTheElderStartBattles() {
        // SLIMES sets battleKind 1 and stage 1, and party member 0 is the same object as fighter
        // slot 0.
        Play play = forest(SLIMES);
        assertEquals(1, play.game.battleKind);
        assertEquals(1, play.game.stage);
        assertEquals("Slime", fighter(play, 2).name);
        assertEquals("Slime", fighter(play, 3).name);
        assertSame(member(play, 0), fighter(play, 0));
        assertTrue(logShows(play, "Slime xuất hiện!"));

        // The elder battle is kind 0, stage 0; its first FIRE shows the wolves' popup line.
        play = elder();
        assertEquals(0, play.game.battleKind);
        assertEquals(0, play.game.stage);
        assertEquals("Sói", fighter(play, 2).name);
        assertEquals("Sói", fighter(play, 3).name);
        play.press(Play.FIRE);
        play.frames(2);
        assertTrue(PopupDialog.visible);
        assertEquals("Sói lao tới!", Play.field(Play.field(play.game, "popup"), "text"));
    }

    @Test
    public void attackHitsTheChosenEnemy() {
        Play play = forest(SLIMES);
        // 99 clears the miss check and the crit chance, so the blow lands plain: slime 1 stays at
        // 30 and slime 2 takes 8 - 2 = 6.
        roll(new int[] {99});
        Fighter slime1 = fighter(play, 2), slime2 = fighter(play, 3);
        turnOf(play, member(play, 1));
        command(play, ATTACK);
        pickRow(play, 1);
        settle(play);
        assertEquals(30, slime1.getStat(3, 0));
        assertEquals("Bình's attack 8 against defence 2", 24, slime2.getStat(3, 0));
    }

    @Test
    public void skillsCostMpAreGreyedWhenShortAndHitOneOrAll() {
        Play play = forest(SLIMES);
        roll(new int[] {99});
        Fighter an = member(play, 0), binh = member(play, 1), slime1 = fighter(play, 2), slime2 = fighter(play, 3);
        turnOf(play, binh);
        command(play, SKILL);
        pick(play, "Cầu lửa");
        // The fire skill targets every enemy, so both slimes take 6 + 8 - 2 = 12 (30 -> 18) and
        // Bình pays 8 MP.
        assertTrue("every enemy is targeted", menu(play).allSelected[menu(play).cursor]);
        play.press(Play.FIRE);
        settle(play);
        assertEquals("power 6 + attack 8 - defence 2", 18, slime1.getStat(3, 0));
        assertEquals(18, slime2.getStat(3, 0));
        assertEquals(30 - 8, binh.getStat(5, 0));

        turnOf(play, an);
        // With 4 MP against a cost of 5 the row gets actionId -1, which MenuItem treats as opening
        // no column; confirming it only shows a popup.
        an.setStat(5, 0, 4, true);
        command(play, SKILL);
        assertEquals("Chém mạnh costs 5: greyed", -1, menu(play).getMenuItem(1).actionId);
        play.press(Play.FIRE);
        assertTrue("not enough MP is said", PopupDialog.visible);
        play.closeDialogs();
        assertSame("the turn stays", an, active(play));
        assertEquals(4, an.getStat(5, 0));

        an.setStat(5, 0, 10, true);
        // RIGHT_SOFT steps back out of the skill list so command can pick again from the top
        // level.
        play.press(Play.RIGHT_SOFT);
        command(play, SKILL);
        pick(play, "Chém mạnh");
        pickRow(play, 1);
        settle(play);
        assertEquals(18, slime1.getStat(3, 0));
        // 10 + 12 - 2 = 20 against 18 HP ends at 0, not -2, and marks the slime defeated; An's MP
        // falls 10 -> 5.
        assertEquals("power 10 + attack 12 - defence 2", 0, slime2.getStat(3, 0));
        assertTrue(slime2.defeated);
        assertEquals(5, an.getStat(5, 0));
    }

    @Test
    public void anItemHealsTheChosenAllyAndItsCountDrops() {
        Play play = forest(SLIMES);
        roll(new int[] {99});
        Fighter an = member(play, 0), binh = member(play, 1);
        // Both members start at 5 HP so only the chosen one moves: 5 + 50 is held to Bình's
        // maximum of 45.
        an.setStat(3, 0, 5, true);
        binh.setStat(3, 0, 5, true);
        turnOf(play, binh);
        command(play, ITEM);
        assertTrue("four rows fit on the screen", menu(play).top + menu(play).height <= GameConfig.viewHeight);
        pick(play, "Thuốc hồi máu");
        pick(play, "Bình");
        settle(play);
        assertEquals(5, an.getStat(3, 0));
        assertEquals("5 + 50, up to the maximum", 45, binh.getStat(3, 0));
        // Item 1 drops from 3 to 2; the victory test counts 3 plus two drops as 5.
        assertEquals(2, ResourceCache.getItemRecord(1).count);
    }

    @Test
    public void fleeingWorksByChanceInTheForestAndNeverInTheScriptedBattle() {
        Play play = forest(SLIMES);
        Fighter an = member(play, 0), binh = member(play, 1);
        turnOf(play, binh);
        // Roll 60 fails to flee and 59 succeeds, which places the threshold between them.
        roll(new int[] {60});
        command(play, FLEE);
        turnOf(play, an);
        assertTrue(shown.toString(), shown.toString().indexOf("Chạy trốn thất bại!") >= 0);
        roll(new int[] {59});
        command(play, FLEE);
        String log = readToTheEnd(play);
        assertTrue(log, log.indexOf("Thoát khỏi chiến đấu") >= 0);
        assertEquals(0, play.game.battleResult);
        assertEquals(4, play.game.mode);

        play = elder();
        binh = member(play, 1);
        turnOf(play, binh);
        // Roll 0 would escape in the forest, yet the elder's battle still refuses; the HASH
        // auto-flee then shows the refusal popup and the turn returns to Bình with menuMode 0.
        roll(new int[] {0});
        command(play, FLEE);
        play.press(Play.HASH);
        assertTrue("Không thể lui lại", PopupDialog.visible);
        play.closeDialogs();
        play.frames(20);
        assertEquals(2, play.game.mode);
        assertSame(binh, active(play));
        assertEquals(0, ((Integer) Play.field(battle(play), "menuMode")).intValue());
    }

    @Test
    public void starAttacksByItselfAndHashFleesByItself() {
        Play play = forest(SLIMES);
        // 99 makes every STAR auto-attack hit, so the party wins without another command
        // (battleResult 1).
        roll(new int[] {99});
        turnOf(play, member(play, 1));
        play.press(Play.STAR);
        assertEquals("Tự động tấn công", Play.field(battle(play), "overlayText"));
        assertNull("no more party turns wait for a command", nextTurn(play));
        assertEquals("won", 1, play.game.battleResult);

        play = forest(SLIMES);
        turnOf(play, member(play, 1));
        // Roll 0 lets HASH escape at once, giving battleResult 0.
        roll(new int[] {0});
        play.press(Play.HASH);
        assertEquals("Tự động chạy trốn", Play.field(battle(play), "overlayText"));
        assertNull(nextTurn(play));
        assertEquals("escaped", 0, play.game.battleResult);
    }

    @Test
    public void enemiesFollowTheirAiScript() {
        Play play = forest(BAT);
        Fighter an = member(play, 0), binh = member(play, 1), bat = fighter(play, 2);
        assertEquals("Dơi", bat.name);
        // 99 is odd, so the bat's script (-2) bites Bình for 3 + 10 - 4 = 9, 45 -> 36.
        roll(new int[] {99});
        turnOf(play, binh);
        assertTrue("script -2: odd roll picks the bite", shown.toString().indexOf("Cắn") >= 0);
        assertEquals("bite 3 + attack 10 - defence 4", 45 - 9, binh.getStat(3, 0));
        assertEquals(0, bat.skillIndex);
        // Roll 0 makes the party's attacks miss, keeping the bat at 24, and gives the bat an even
        // draw, so it uses its plain attack.
        roll(new int[] {0});
        command(play, ATTACK);
        play.press(Play.FIRE);
        turnOf(play, an);
        // After An's turn the plain attack deals 10 - 5 = 5 on An, 60 -> 55.
        roll(new int[] {0, 98});
        command(play, ATTACK);
        play.press(Play.FIRE);
        turnOf(play, binh);
        assertEquals("even roll picks the plain attack, 10 - 5 on An", 60 - 5, an.getStat(3, 0));
        assertEquals(24, bat.getStat(3, 0));
    }

    @Test
    public void victoryShowsAndGivesExpGoldLootLevelAndSkill() {
        Play play = forest(SLIMES);
        // 49 wins the fight and passes both slimes' loot checks; the rewards test shows 50 gives
        // no drop.
        roll(new int[] {49});
        Fighter an = member(play, 0), binh = member(play, 1);
        turnOf(play, binh);
        play.press(Play.STAR);
        String log = readToTheEnd(play);
        String[] lines = {"Chiến thắng!", "Kinh nghiệm +24", "Tiền tài +30", "Đạt được (Thuốc hồi máu",
            "An(Đẳng cấp tăng lên", "Bình(Đẳng cấp tăng lên", "Lĩnh ngộ (Hồi sinh"};
        for (int i = 0; i < lines.length; i++) {
            assertTrue(log, log.indexOf(lines[i]) >= 0);
        }
        assertEquals(4, play.game.mode);
        assertEquals(1, play.game.battleResult);
        // Gold starts at 300, and each slime gives 15: 300 + 30 = 330.
        assertEquals(330, play.game.gold);
        assertEquals("3 and two drops", 5, ResourceCache.getItemRecord(1).count);
        // 24 exp takes An from level 1 to 2 with 24 - 20 = 4 left, raising maximum HP to 75 and
        // refilling HP to it; Bình's last skill id becomes 55 on level-up.
        assertEquals(2, an.getStat(0, 0));
        assertEquals("24 - 20 left over", 4, an.getStat(1, 4));
        assertEquals(75, an.getStat(2));
        assertEquals(75, an.getStat(3, 0));
        assertEquals(2, binh.getStat(0, 0));
        assertEquals(55, binh.skillIds[binh.skillIds.length - 1]);
    }

    @Test
    public void defeatInTheScriptedBattleGoesBackToTheMap() {
        Play play = elder();
        // At 1 HP the party falls, and the elder's battle returns to the map with battleResult 0
        // instead of offering revival.
        member(play, 0).setStat(3, 0, 1, true);
        member(play, 1).setStat(3, 0, 1, true);
        roll(new int[] {99});
        turnOf(play, member(play, 1));
        play.press(Play.STAR);
        String log = readToTheEnd(play);
        assertTrue(log, log.indexOf("Thất bại...") >= 0);
        assertEquals(0, play.game.battleResult);
        assertEquals(4, play.game.mode);
    }

    /** Plays a forest battle with the party at 1 HP until the revive offer, and says yes. */
    static Play loseInTheForest(int gold) {
        Play play = forest(SLIMES);
        play.game.gold = gold;
        member(play, 0).setStat(3, 0, 1, true);
        member(play, 1).setStat(3, 0, 1, true);
        roll(new int[] {99});
        turnOf(play, member(play, 1));
        play.press(Play.STAR);
        play.until("the revive offer", new Play.Check() {
            boolean done(GameCanvas game) {
                return PopupDialog.visible;
            }
        });
        final Object popup = Play.field(play.game, "popup");
        assertEquals("Hồi sinh trừ 3000 tiền tài.", Play.field(popup, "text"));
        // FIRE pages the cost message until the popup carries options; the later presses confirm
        // the first option, which is yes.
        for (int i = 0; i < 20 && Play.field(popup, "options") == null; i++) {
            play.press(Play.FIRE);
            play.frames(3);
        }
        assertEquals("Bạn có muốn hồi sinh không?", Play.field(popup, "text"));
        assertEquals("Có|Không", Play.field(popup, "options"));
        for (int i = 0; i < 20 && PopupDialog.visible; i++) {
            play.press(Play.FIRE);
            play.frames(3);
        }
        return play;
    }

    @Test
    public void theReviveOfferTakes3000GoldWhenThePartyHasIt() {
        // 3300 - 3000 leaves 300; revival restores An to 50 and Bình to 45 HP and leaves item
        // 100's count at 1.
        Play play = loseInTheForest(3300);
        play.frames(60);
        assertEquals(2, play.game.mode);
        assertEquals(300, play.game.gold);
        assertEquals(50, member(play, 0).getStat(3, 0));
        assertFalse(member(play, 0).defeated);
        assertEquals(45, member(play, 1).getStat(3, 0));
        assertEquals("the feather is not used", 1, ResourceCache.getItemRecord(100).count);
    }

    @Test
    public void withoutGoldTheReviveEndsUnpaidAndTheGameIsOver() {
        // 300 is under the 3000 cost, so confirmed stays false, no gold is taken and the game
        // moves to EndScreen with mode 0.
        Play play = loseInTheForest(300);
        readToTheEnd(play);
        assertFalse(play.game.confirmed);
        assertEquals(300, play.game.gold);
        assertTrue(play.game.screen instanceof EndScreen);
        assertEquals(0, play.game.mode);
    }

    // ---------------------------------------------------------------------------------------------
    // Rules
    // ---------------------------------------------------------------------------------------------

    @Test
    public void turnsGoByFastestGaugeAndTiesToTheEarlierFighter() {
        Play play = elder();
        roll(new int[] {99});
        turnOf(play, member(play, 1));
        play.press(Play.STAR);
        StringBuffer order = new StringBuffer();
        Object last = null;
        // A slot is appended each time selectedFighter changes, up to ten entries, giving two full
        // rounds and a partial third.
        for (int i = 0; i < 3000 && order.length() < 10; i++) {
            Fighter f = (Fighter) Play.field(battle(play), "selectedFighter");
            if (f != null && f != last) {
                order.append(f.slot);
            }
            last = f;
            if (log(play).size > 0 || PopupDialog.visible) {
                play.press(Play.FIRE);
            } else {
                play.frames(1);
            }
        }
        // Speeds 10, 9, 9, 8: the two wolves tie, and slot 2 acts before slot 3.
        assertEquals("Bình 10, wolves 9, An 8; then again", "1230123012", order.toString());
    }

    @Test
    public void theHitRollMissesUnderEvasionLessAccuracyAndCritsUnderTheCritChance() {
        Play play = forest(BAT);
        Fighter an = member(play, 0), binh = member(play, 1), bat = fighter(play, 2);
        roll(new int[] {99});
        // Per round: 9 misses; 10 hits and 99 rolls no crit (7 damage); 10 hits and 4 crits for
        // 14. Expected HP is 24, 17, then 3.
        int[][] rolls = {{9}, {10, 99}, {10, 4}};
        int[] hp = {24, 24 - 7, 24 - 7 - 14};
        for (int i = 0; i < 3; i++) {
            turnOf(play, binh);
            roll(rolls[i]);
            command(play, ATTACK);
            play.press(Play.FIRE);
            settle(play);
            assertEquals("evasion 10 - 10% = 9; crit 5%", hp[i], bat.getStat(3, 0));
            turnOf(play, an);
            // An's turn draws 0 first, so the bat's HP changes only by Bình's blows.
            roll(new int[] {0, 99});
            command(play, ATTACK);
            play.press(Play.FIRE);
        }
    }

    @Test
    public void rewardsCountOnlyEnemiesThatStayedAndLootNeedsARollUnderItsChance() {
        Play play = forest(SLIMES);
        roll(new int[] {99});
        Fighter an = member(play, 0), slime1 = fighter(play, 2), slime2 = fighter(play, 3);
        // At 6 HP slime 1 falls to Bình's 8 - 2 = 6 damage.
        slime1.setStat(3, 0, 6, true);
        turnOf(play, member(play, 1));
        command(play, ATTACK);
        play.press(Play.FIRE);
        turnOf(play, an);
        command(play, ATTACK);
        // These draws feed An's hit, the bat's turn and the loot check. Slime 2 runs away and
        // counts for nothing, so only 12 exp and 15 gold come, and 50 misses the drop.
        roll(new int[] {99, 99, 5, 50});
        play.press(Play.FIRE);
        String log = readToTheEnd(play);
        assertTrue("the second slime ran away", slime2.dead);
        assertTrue(log, log.indexOf("Kinh nghiệm +12") >= 0);
        assertTrue(log, log.indexOf("Tiền tài +15") >= 0);
        assertTrue(log, log.indexOf("Đạt được") < 0);
        assertEquals(315, play.game.gold);
        assertEquals(3, ResourceCache.getItemRecord(1).count);
        assertEquals(12, an.getStat(1, 4));
        assertEquals(1, an.getStat(0, 0));
    }

    @Test
    public void levelFiveHoldsAllExpUntilTheCapIsBought() {
        Play play = newGame();
        // boostFighter puts An at level 5 before the forest scene.
        play.game.boostFighter(0, 4, 1, false);
        Fighter an = member(play, 0), binh = member(play, 1);
        assertEquals(5, an.getStat(0, 0));
        play.game.runCommand(new String[] {"scene", "2", "1", "12", "1"}, false);
        play.frames(5);
        try {
            for (int paid = 0; paid < 2; paid++) {
                // The first pass runs unpaid, the second paid: An stays at level 5 and banks 0
                // then 24 exp, while Bình reaches level 1 + paid.
                Billing.setPaidForTest(paid == 1);
                roll(new int[] {0});
                play = walkIntoBattle(play);
                roll(new int[] {49});
                nextTurn(play);
                play.press(Play.STAR);
                readToTheEnd(play);
                assertEquals("the cap was offered", paid == 1, play.game.confirmed);
                assertEquals(5, an.getStat(0, 0));
                assertEquals(paid * 24, an.getStat(1, 4));
                assertEquals(1 + paid, binh.getStat(0, 0));
            }
        } finally {
            // Both statics would leak into later tests, so they are reset even when an assertion
            // fails.
            Billing.setPaidForTest(false);
            FunctionStateIO.flagGrid[0][0] = false;
        }
    }

    @Test
    public void confirmingAnEmptyItemListKeepsTheBattleGoing() {
        Play play = forest(SLIMES);
        int[] owned = {1, 2, 100, 101};
        for (int i = 0; i < owned.length; i++) {
            // Subtracting 99 from each owned item id clears the list, so the ITEM column opens
            // with zero rows.
            ResourceCache.addActiveCount(owned[i], -99);
        }
        turnOf(play, member(play, 1));
        command(play, ITEM);
        assertEquals(0, menu(play).columns[2].size());
        play.press(Play.FIRE);
        // Confirming the empty list does nothing; RIGHT_SOFT backs out, and the turn and cursor
        // stay at Bình and 0.
        play.press(Play.RIGHT_SOFT);
        play.frames(2);
        assertEquals(0, menu(play).cursor);
        assertSame(member(play, 1), active(play));
    }
}
