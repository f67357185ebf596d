/*
 * Plays MIDI tracks from the /audio/ resource folder through a single Player. The track name and
 * loop count are remembered so that volume changes, pausing and replay can restart or rebuild the
 * player. A volume of 0 releases the player, and play then only records the track; raising the
 * volume again rebuilds it with loop count -1.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one static MIDI player. Every method does nothing unless GameConfig.soundSupport is positive.
 */
public final class MusicPlayer
{
    private static Player player;
    private static String currentTrack;
    private static int loopCount;
    private static int volume = 100;

    /**
     * Going from a positive volume to a positive level changes the live player's level, or starts
     * the current track if no player exists. Going from 0 to a positive level starts the track,
     * and a level of 0 or less releases the player. If any of this throws, the level is still
     * stored and playback is retried when the level is positive.
     */
    public static void setVolume(int level)
    {
        if (GameConfig.soundSupport > 0) {
            try {
                if (level > 0) {
                    if (volume > 0) {
                        volume = level;
                        if (player != null) {
                            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
                            return;
                        }
                        play(currentTrack, -1);
                    } else {
                        volume = level;
                        play(currentTrack, -1);
                    }
                } else {
                    volume = level;
                    release();
                }
            } catch (Exception e) {
                volume = level;
                if (level > 0) {
                    play(currentTrack, -1);
                }
            }
        }
    }

    public static void play(String track, int loops)
    {
        if (GameConfig.soundSupport > 0) {
            // The same track and loop count with a live player only restarts it, so pause followed
            // by replay resumes instead of reloading.
            if (currentTrack != null && player != null && currentTrack.equals(track) && loopCount == loops) {
                startPlayback();
            } else if (track == null) {
            } else {
                if (player != null) {
                    release();
                }
                currentTrack = track;
                loopCount = loops;
                // At volume 0 the track is recorded without building a player, so a later
                // setVolume can start it.
                if (volume == 0) {
                    return;
                }
                try {
                    player = Manager.createPlayer(track.getClass().getResourceAsStream(new StringBuffer("/audio/").append(track).toString()), "audio/midi");
                    player.realize();
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
                    // In the Mobile Media API a loop count of -1 repeats without end.
                    player.setLoopCount(loops);
                    startPlayback();
                } catch (Exception e) {
                    // currentTrack is cleared so that replay does not retry a track that failed to
                    // load.
                    currentTrack = null;
                    if (player != null) {
                        player.close();
                    }
                    player = null;
                }
            }
        }
    }

    private static void startPlayback()
    {
        // An already running player is not started again.
        if (GameConfig.soundSupport > 0 && player != null && (player == null || player.getState() != Player.STARTED)) {
            try {
                player.start();
            } catch (Exception e) {
                player.close();
                player = null;
            }
        }
    }

    public static void release()
    {
        if (GameConfig.soundSupport > 0) {
            if (player != null) {
                player.close();
            }
            player = null;
            System.gc();
        }
    }

    public static void pause()
    {
        if (GameConfig.soundSupport > 0 && player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                player = null;
            }
        }
    }

    public static void replay()
    {
        play(currentTrack, -1);
    }

    public static String getCurrentTrack()
    {
        return currentTrack;
    }
}
