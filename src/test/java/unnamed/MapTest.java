/*
 * Checks the map reached by New game. It covers eight-frame tile steps, walls and the camera's
 * clamp at map edges, bumping and wandering NPCs, and a trigger zone with its pan, letterbox,
 * shake and particles. It also covers scene exits, hiding and grove trips on the hash and star
 * keys, and the menu's round trip. walk holds a direction key through InputState and teleport runs
 * a scene command. Both then step frames so the next assertion sees the finished move or loaded
 * scene.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The map from New game: walking, NPCs, zones, scenes and the scripts' effects. */
@RunWith(MicroEmuRunner.class)
public class MapTest {
    /** Holds a direction key for n tiles (8 frames a tile) and lets the last step end. */
    static void walk(Play play, int key, int tiles) {
        // The key is held n * 8 - 4 frames, so the last step has begun, then released, with 12
        // more frames for it to end. One tile holds the key 4 frames, three tiles 20.
        InputState.setKeyState(true, key);
        play.frames(tiles * 8 - 4);
        InputState.setKeyState(false, key);
        play.frames(12);
    }

    static TileLayer player(Play play) {
        return play.game.level.player;
    }

    static void teleport(Play play, int scene, int x, int y, int dir) {
        // The scene command takes scene, tile x, tile y and facing, and two frames let the new
        // scene settle.
        play.game.runCommand(new String[] {"scene", "" + scene, "" + x, "" + y, "" + dir}, false);
        play.frames(2);
    }

    @Test
    public void newGameShowsThePlayerOnTheMap() {
        Play play = Play.newGame();
        assertEquals(4, play.game.mode);
        // Entity 0 is the player, which New game places at tile (4, 6) in mode 4 with "4.mid"
        // playing.
        assertSame(player(play), play.game.level.findEntity(0));
        assertEquals(4, player(play).cellX);
        assertEquals(6, player(play).cellY);
        assertEquals("4.mid", play.game.musicName);
    }

    @Test
    public void wallsBlockAndTheCameraFollowsUpToTheMapEdges() {
        Play play = Play.newGame();
        // Three steps up stop after one, at row 5, with the camera at its top edge. At (20, 16) in
        // scene 1 scrollX is 120 - 20 * 16 - 9 = -209. After walking right to column 28 it clamps
        // at 240 - 30 * 16 = -240.
        walk(play, Play.UP, 3);
        assertEquals(5, player(play).cellY);
        assertEquals(0, play.game.level.scrollY);
        teleport(play, 1, 20, 16, 1);
        assertEquals(120 - 20 * 16 - 9, play.game.level.scrollX);
        walk(play, Play.RIGHT, 8);
        assertEquals(28, player(play).cellX);
        assertEquals(240 - 30 * 16, play.game.level.scrollX);
    }

    @Test
    public void bumpingAnNpcTurnsItAndRunsItsScript() {
        Play play = Play.newGame();
        // Walking right from (3, 5) in scene 2 stops at column 4 against entity 1. That entity
        // faces direction 3 while its dialog shows and returns to 2 after it closes.
        teleport(play, 2, 3, 5, 1);
        walk(play, Play.RIGHT, 2);
        assertEquals(4, player(play).cellX);
        TileLayer traveller = play.game.level.findEntity(1);
        assertEquals(3, traveller.direction);
        assertTrue("dialog shown", PopupDialog.visible);
        play.closeDialogs();
        play.frames(2);
        assertFalse("dialog closed", PopupDialog.visible);
        assertEquals(2, traveller.direction);
    }

    @Test
    public void steppingOnATriggerZoneRunsItsScriptAndItsEffects() {
        Play play = Play.newGame();
        // Stepping up from (10, 5) onto the zone sets flag 3, turns the letterbox on and starts a
        // camera pan. The pan ends when the dialog appears, with scrollX at the -240 limit. FIRE
        // after twenty frames reaches a line that shakes the screen and shows particles. Closing
        // the dialogs clears both and the letterbox, and leaves four sprite entries.
        teleport(play, 1, 10, 5, 0);
        walk(play, Play.UP, 1);
        assertTrue("zone ran", ResourceCache.isFlagSet(3));
        assertTrue("letterbox", Transition.letterboxOn);
        assertTrue("pan", play.game.level.cameraMoving);
        play.until("the pan's end", new Play.Check() {
            boolean done(GameCanvas game) {
                return PopupDialog.visible;
            }
        });
        assertEquals(240 - 30 * 16, play.game.level.scrollX);
        play.frames(20);
        play.press(Play.FIRE);
        play.frames(3);
        assertTrue("shake", play.game.shaking);
        assertTrue("particles", play.game.particlesVisible);
        play.closeDialogs();
        assertFalse(play.game.shaking);
        assertFalse(play.game.particlesVisible);
        assertEquals(4, play.game.spriteEntries.size());
        assertFalse(Transition.letterboxOn);
    }

    @Test
    public void exitsChangeToTheSecondSceneAndBack() {
        Play play = Play.newGame();
        // From (27, 14) in scene 1, one step right enters scene 2 at column 1, and one step left
        // returns to the same tile.
        teleport(play, 1, 27, 14, 1);
        walk(play, Play.RIGHT, 1);
        assertEquals(2, play.game.level.mapId);
        assertEquals(1, player(play).cellX);
        walk(play, Play.LEFT, 1);
        assertEquals(1, play.game.level.mapId);
        assertEquals(27, player(play).cellX);
        assertEquals(14, player(play).cellY);
    }

    @Test
    public void theWanderingNpcMovesAndStaysInItsPen() {
        Play play = Play.newGame();
        // Entity 2 is sampled every ten frames for 600 frames. Every sample must lie within
        // columns and rows 19 to 21, and at least one must differ from the sample before it.
        TileLayer girl = play.game.level.findEntity(2);
        int moves = 0;
        for (int i = 0; i < 60; i++) {
            int x = girl.cellX;
            int y = girl.cellY;
            play.frames(10);
            if (x != girl.cellX || y != girl.cellY) {
                moves++;
            }
            assertTrue(girl.cellX >= 19 && girl.cellX <= 21 && girl.cellY >= 19 && girl.cellY <= 21);
        }
        assertTrue(moves > 0);
    }

    @Test
    public void hashHidesWithAPartnerAndStarTripsToTheGroveAndBack() {
        Play play = Play.newGame();
        // HASH toggles hiding, switching the player's sprite to 1049 and back to playerSpriteId.
        // With the second fighter removed and hasPartner cleared, it shows a message and does not
        // hide.
        play.press(Play.HASH);
        assertTrue(play.game.hidden);
        assertEquals(1049, player(play).spriteId);
        play.press(Play.HASH);
        assertFalse(play.game.hidden);
        assertEquals(play.game.playerSpriteId, player(play).spriteId);
        play.game.fighters.removeElementAt(1);
        play.game.hasPartner = false;
        play.press(Play.HASH);
        assertFalse(play.game.hidden);
        assertTrue(PopupDialog.visible);
        play.closeDialogs();

        // STAR leaves scene 1 unchanged until trigger 26 has run. Afterwards it goes to scene 128
        // at column 15, and STAR there returns to (4, 6) in scene 1, where the trip began.
        play.press(Play.STAR);
        assertEquals(1, play.game.level.mapId);
        play.game.runCommand(new String[] {"trigger", "26"}, false);
        play.frames(1);
        play.press(Play.STAR);
        assertEquals(128, play.game.level.mapId);
        assertEquals(15, player(play).cellX);
        play.press(Play.STAR);
        assertEquals(1, play.game.level.mapId);
        assertEquals(4, player(play).cellX);
        assertEquals(6, player(play).cellY);
    }

    @Test
    public void rightSoftKeyOpensTheMenuAndBackReturnsToTheSamePlace() {
        Play play = Play.newGame();
        // After two steps down to (4, 8), the right soft key opens the menu in mode 1 and closes
        // it again without moving the player.
        walk(play, Play.DOWN, 2);
        play.press(Play.RIGHT_SOFT);
        assertEquals(1, play.game.mode);
        play.press(Play.RIGHT_SOFT);
        assertEquals(4, play.game.mode);
        assertEquals(4, player(play).cellX);
        assertEquals(8, player(play).cellY);
    }

    @Test
    public void aStepTakesEightFramesAndABlockedMoveSlidesPastACorner() {
        Play play = Play.newGame();
        // A one-frame press starts a step that carries on by itself. Seven frames later the player
        // is 14 pixels lower, and eight more end the step on row 7 at pixel 7 * 16 = 112.
        InputState.setKeyState(true, Play.DOWN);
        play.frames(1);
        InputState.setKeyState(false, Play.DOWN);
        int y = player(play).pixelY;
        play.frames(7);
        assertEquals(y + 14, player(play).pixelY);
        play.frames(8);
        assertEquals(7, player(play).cellY);
        assertEquals(7 * 16, player(play).pixelY);

        // The way up from (6, 5) in scene 1 is blocked, so holding UP slides the player to column
        // 7 and then on upward past row 5.
        teleport(play, 1, 6, 5, 0);
        walk(play, Play.UP, 3);
        assertEquals(7, player(play).cellX);
        assertTrue(player(play).cellY < 5);
    }
}
