/*
 * Exercises fishing reached from the map through the fisherman: opening, choosing and spending
 * bait, casting, timing the strike, and the outcome each strike gives. fish builds a seeded new
 * game with the given baits and waits for the fade-in. cast, strikeAt and result then move the
 * screen's phase field through cast (1), bite (4) and result (2), then back to bait choice (6).
 * The Resources random source is swapped between steps, and rolls makes every number fixed so the
 * biting fish and the catch roll can be set.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Fishing from the map: open, bait, cast, strike, catch and back. */
@RunWith(MicroEmuRunner.class)
public class FishingTest {
    /**
     * Fish item ids whose inventory counts the tests read after a catch.
     */
    static final int CARP = 130, CATFISH = 131, GOLDFISH = 132;
    /** Outcomes: 1 escaped, 3 caught, 4 bait eaten, 5 too early, 6 bait refused. */
    static final int ESCAPED = 1, CAUGHT = 3, EATEN = 4, EARLY = 5, REFUSED = 6;

    /** A new game given baits (id, count pairs), seeded, that talks to the fisherman at (6, 20). */
    static Play fish(int seed, int[] baits) {
        // Baits arrive through item commands, read as id/count pairs, so the array needs an even
        // length. The random source is seeded before the talk, and the player speaks to the
        // fisherman from (6, 19), the tile above him, facing down.
        Play play = Play.newGame();
        for (int i = 0; i < baits.length; i += 2) {
            play.game.runCommand(new String[] {"item", "" + baits[i], "" + baits[i + 1]}, false);
        }
        Play.set(Resources.class, null, "random", new Random(seed));
        play.talkTo(6, 19, 2, Play.DOWN, 5);
        // A busyCount at or below zero marks the end of the fade-in, after which the tests press
        // keys on the fishing screen.
        play.until("the fade-in's end", new Play.Check() {
            boolean done(GameCanvas game) {
                return game.busyCount <= 0;
            }
        });
        return play;
    }

    static int phase(Play play) {
        return ((Byte) Play.field(play.game.screen, "phase")).intValue();
    }

    static int outcome(Play play) {
        return ((Integer) Play.field(play.game.screen, "outcome")).intValue();
    }

    static int count(int id) {
        return ResourceCache.getItemRecord(id).count;
    }

    /** Moves the bait menu to bait id. */
    static void choose(Play play, int id) {
        // Presses DOWN until the selected row of the bait menu holds bait id. The loop stops after
        // four presses even when id is not listed, without failing.
        Object menu = Play.field(play.game.screen, "baitMenu");
        Vector baits = (Vector) Play.field(menu, "items");
        for (int i = 0; i < 4 && ((BaitItem) baits.elementAt(((Integer) Play.field(menu, "selected")).intValue())).id != id; i++) {
            play.press(Play.DOWN);
        }
    }

    /** Chooses bait id, casts and waits for the bite. */
    static void cast(Play play, int id) {
        choose(play, id);
        // FIRE on the chosen bait gives phase 1, the cast, and the wait ends once the phase
        // reaches 4, the bite.
        play.press(Play.FIRE);
        assertEquals(1, phase(play));
        play.until("the bite", new Play.Check() {
            boolean done(GameCanvas game) {
                return ((Byte) Play.field(game.screen, "phase")).intValue() == 4;
            }
        });
    }

    /** Strikes on the bite's tick t and returns the outcome; its message is closed. */
    static int strikeAt(Play play, int t) {
        // Counting the bite's frame as tick 1, t - 1 more frames put the press on tick t.
        play.frames(t - 1);
        play.press(Play.FIRE);
        return result(play);
    }

    static int result(Play play) {
        // A strike leaves phase 2 with the outcome set. Closing its message and running two frames
        // returns to phase 6, so another cast can follow at once.
        assertEquals(2, phase(play));
        int outcome = outcome(play);
        play.closeDialogs();
        play.frames(2);
        assertEquals(6, phase(play));
        return outcome;
    }

    /** A random source whose every number is v: fish v % 3, catch roll v % 100. */
    static Random rolls(final int v) {
        // Only nextInt() is overridden, so every call to it gives v. For example, v = 174 yields
        // fish 174 % 3 = 0 and catch roll 174 % 100 = 74.
        return new Random() {
            public int nextInt() {
                return v;
            }
        };
    }

    @Test
    public void theFishermanOpensFishingAndTheFishSwim() {
        Play play = fish(1, new int[] {125, 1});
        // Mode 5 is fishing, opened in phase 6 with three fish, each of whose pixel positions must
        // change within ten frames.
        assertEquals(5, play.game.mode);
        assertEquals(6, phase(play));
        Vector fishes = (Vector) Play.field(play.game.screen, "fishes");
        assertEquals(3, fishes.size());
        int[] before = new int[6];
        for (int i = 0; i < 3; i++) {
            before[2 * i] = ((SpriteState) fishes.elementAt(i)).pixelX;
            before[2 * i + 1] = ((SpriteState) fishes.elementAt(i)).pixelY;
        }
        play.frames(10);
        for (int i = 0; i < 3; i++) {
            SpriteState fish = (SpriteState) fishes.elementAt(i);
            assertTrue(fish.pixelX != before[2 * i] || fish.pixelY != before[2 * i + 1]);
        }
    }

    @Test
    public void choosingABaitSpendsOneAndCastsWithIt() {
        // Casting spends the single bait 127, and the catch state records the bait with a chance
        // bonus of 15.
        Play play = fish(1, new int[] {125, 2, 127, 1});
        choose(play, 127);
        play.press(Play.FIRE);
        assertEquals(1, phase(play));
        assertFalse(ResourceCache.hasActiveCount(127, 1));
        Catch line = (Catch) Play.field(play.game.screen, "catchState");
        assertEquals(127, line.baitId);
        assertEquals(15, line.chanceBonus);
    }

    @Test
    public void withoutBaitTheNoBaitMessageShowsAndTheMapReturns() {
        // With no bait, a message shows and closing it returns to the map, mode 4.
        Play play = fish(1, new int[0]);
        play.frames(3);
        assertTrue(PopupDialog.visible);
        play.closeDialogs();
        assertEquals(4, play.game.mode);
    }

    @Test
    public void castingAndStrikingInTimeCatchesAFishIntoTheInventory() {
        Play play = fish(1, new int[] {128, 1});
        cast(play, 128);
        // A second of frames after the bite puts the strike past the early window. rolls(0) then
        // gives fish 0 and roll 0, which lands a carp.
        play.frames(GameConfig.framesPerSecond);
        Play.set(Resources.class, null, "random", rolls(0));
        play.press(Play.FIRE);
        assertTrue(PopupDialog.visible);
        assertEquals(CAUGHT, result(play));
        assertEquals(1, count(CARP));
        assertEquals(1, ((Integer) Play.field(play.game.screen, "catchCount")).intValue());
    }

    @Test
    public void backLeavesTheCastForTheBaitsThenFishingForTheMap() {
        // Backing out of the cast returns to the bait choice without refunding the spent bait,
        // leaving one of two. Backing out again leaves for the map with no popup.
        Play play = fish(1, new int[] {125, 2});
        play.press(Play.FIRE);
        assertEquals(1, phase(play));
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, phase(play));
        assertEquals(1, count(125));
        play.press(Play.RIGHT_SOFT);
        assertEquals(4, play.game.mode);
        assertFalse(PopupDialog.visible);
    }

    @Test
    public void aStrikeUpToFramesPerSecondTicksIsEarlyThenInTimeUpToTwiceThatThenTheBaitIsEaten() {
        // With t frames per second, a strike on tick t is early, while ticks t + 1 and 2t both
        // catch. With no strike, phase 4 still holds after 2t frames and the bait is eaten on the
        // next frame. All four baits 128 are spent, and the two catches under rolls(0) are carp.
        Play play = fish(1, new int[] {128, 4});
        int t = GameConfig.framesPerSecond;
        cast(play, 128);
        assertEquals(EARLY, strikeAt(play, t));
        cast(play, 128);
        Play.set(Resources.class, null, "random", rolls(0));
        assertEquals(CAUGHT, strikeAt(play, t + 1));
        cast(play, 128);
        assertEquals(CAUGHT, strikeAt(play, 2 * t));
        cast(play, 128);
        play.frames(2 * t);
        assertEquals(4, phase(play));
        play.frames(1);
        assertEquals(EATEN, result(play));
        assertEquals(0, count(128));
        assertEquals(2, count(CARP));
    }

    @Test
    public void aFishTakesABaitOfAtLeastItsScoreAndIsCaughtWhenChancePlusBonusBeatsTheRoll() {
        // rolls(1) picks fish 1, which refuses bait 125 but takes bait 126 and is caught with roll
        // 1 as a catfish. rolls(75) and rolls(174) both pick fish 0 with bait 125, with rolls 75
        // and 74. The first escapes and the second is caught as a carp, so that fish's chance plus
        // bonus with bait 125 beats 74 but not 75.
        Play play = fish(1, new int[] {125, 3, 126, 1});
        int t = GameConfig.framesPerSecond + 1;
        cast(play, 125);
        Play.set(Resources.class, null, "random", rolls(1));
        assertEquals(REFUSED, strikeAt(play, t));
        cast(play, 126);
        assertEquals(CAUGHT, strikeAt(play, t));
        assertEquals(1, count(CATFISH));
        cast(play, 125);
        Play.set(Resources.class, null, "random", rolls(75));
        assertEquals(ESCAPED, strikeAt(play, t));
        cast(play, 125);
        Play.set(Resources.class, null, "random", rolls(174));
        assertEquals(CAUGHT, strikeAt(play, t));
        assertEquals(1, count(CARP));
    }
}
