/*
 * Plays numbered sound resources through MMAPI players. The constructor builds one realized Player
 * and its VolumeControl for each of count files named /0.ext, /1.ext and onward, with extension
 * and MIME type chosen by the format. load picks the player that play, stop, stopAndRewind,
 * deallocate and the media-time calls act on, while setVolume sets them all.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private final int FORMAT_AMR = 0;
    private final int FORMAT_MIDI = 1;
    private final int FORMAT_WAV = 2;

    Player[] players;
    private InputStream stream;
    private VolumeControl[] volumeControls;
    int currentIndex;
    private String fileExtension;
    private String mediaType;
    private int playerCount;

    /**
     * setFormat must run before the loop, since it sets the extension and type used for each name;
     * an exception ends the loop, leaving the player that failed and any after it null.
     */
    public SoundManager(int format, int count) {
        try {
            playerCount = count;
            setFormat(format);
            currentIndex = 0;
            players = new Player[count];
            volumeControls = new VolumeControl[count];

            for (int i = 0; i < count; i++) {
                // Format 1 with count 2 opens /0.mid and /1.mid as audio/midi.
                stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(i).append(".").append(fileExtension).toString());
                players[i] = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mediaType).toString());
                players[i].realize();
                volumeControls[i] = (VolumeControl)((Controllable)players[i]).getControl("VolumeControl");
            }
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    public void load(int index) {
        if (index < 0 || index >= players.length) {
            System.out.println("soundOpen Error!");
            return;
        }

        if (currentIndex > 0 && currentIndex < players.length) {
            stopAndRewind();
        }
        currentIndex = index;
    }

    /**
     * Does nothing while the player already plays; loopCount 0 keeps the player's current loop
     * count, and other values go to setLoopCount.
     */
    public void play(int loopCount) {
        if (currentIndex < 0 || currentIndex >= players.length) {
            return;
        }

        if (players[currentIndex] == null || players[currentIndex].getState() == Player.STARTED) {
            return;
        }

        try {
            Thread.sleep(0L);
            if (loopCount != 0) {
                players[currentIndex].setLoopCount(loopCount);
            }
            players[currentIndex].start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (players[currentIndex] == null) {
                return;
            }

            if (players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike stop, this also rewinds to the start, so the next play begins again rather than
     * resuming; both act only on a started player.
     */
    public void stopAndRewind() {
        try {
            if (players[currentIndex] == null) {
                return;
            }

            if (players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
                players[currentIndex].setMediaTime(0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deallocate() {
        try {
            if (players[currentIndex] != null) {
                players[currentIndex].deallocate();
            }
        } catch (Exception e) {
        }
    }

    public void setVolume(int level) {
        try {
            for (int i = 0; i < playerCount; i++) {
                if (volumeControls[i] != null) {
                    volumeControls[i].setMute(false);
                    // level is multiplied by 10 for VolumeControl's 0 to 100 range, so levels 0 to
                    // 10 cover it; each control is unmuted first.
                    volumeControls[i].setLevel(level * 10);
                }
            }
        } catch (Exception e) {
        }
    }

    public void close() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        // After close, players is null and getMediaTime returns 1000 instead of asking a player.
        players = null;
        stream = null;
        System.gc();
    }

    public void setMediaTime(long time) {
        try {
            // Seeks only when the time differs from the current one.
            if (time != players[currentIndex].getMediaTime()) {
                players[currentIndex].setMediaTime(time);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
    }

    public long getMediaTime() {
        if (players != null) {
            return players[currentIndex].getMediaTime();
        }
        return 1000L;
    }

    private void setFormat(int format) {
        switch (format) {
            case FORMAT_AMR:
                fileExtension = "amr";
                mediaType = "amr";
                break;
            case FORMAT_MIDI:
                fileExtension = "mid";
                mediaType = "midi";
                break;
            case FORMAT_WAV:
                fileExtension = "wav";
                mediaType = "x-wav";
                break;
        }
    }
}
