/*
 * Keeps each loaded sound as a byte copy indexed in load order, and builds a Player for a sound
 * only when it is first played. play moves the sound's index to the front of playOrder, so the
 * tail holds the sound evicted when the player limit is reached. A sound started with a loop count
 * of 0 is remembered so playerUpdate can restart it once the device is available again. Every
 * recognized player event is passed on to the host through onPlayerEvent.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * audio playback using the <b>javax.microedition.media</b> API. at most maxPlayers players
 * are kept open; the least recently played one is closed to make room for a new one.
 */
public final class MidiSoundPlayer implements PlayerListener, MediaPlayer {

    private boolean looping = false;
    /**
     * Index of the sound looping until stopped, or -1; cleared by stop and stopAll.
     */
    private int playingIndex = -1;
    /**
     * Integer sound indices, most recently played first; its size stays within maxPlayers because
     * play removes the last entry before adding a new one.
     */
    private Vector playOrder = new Vector();
    /**
     * Maps each stored byte array to its audio type; arrays hash and compare by identity, so
     * lookups must pass the same array held in sounds.
     */
    private Hashtable soundTypes = new Hashtable();
    /**
     * When set, a player that is still started is neither evicted nor stopped before being
     * restarted.
     */
    private boolean keepLoaded;
    private int volume = 100;
    private int maxPlayers = 2;
    /**
     * One slot per entry of sounds, null until that sound is first played or after it is closed.
     */
    private Player[] players = new Player[0];
    private byte[][] sounds = new byte[0][];
    private GameEngine host;

   /**
    * constructor for midi playback.
    *
    * @param host a reference to the caller.
    */
    public MidiSoundPlayer(GameEngine host) {
        this.host = host;
        host.getFrameRate();
        this.keepLoaded = true;
    }

    /**
     * <b>load an array of sound data as a playable resource.</b><br/>
     * the data is always registered as midi.
     *
     * @param soundData a byte array of the audio.
     * @param format not used.
     * @return the index of the sound, or a negative value on failure.
     */
    public final int loadSound(byte[] soundData, int format) {
        int result = -1;
        try {

            // register copies as many bytes as its third argument, so passing the full length
            // stores the whole array; the second argument is not read.
            result = register(soundData, 0, soundData.length, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // audio types: 1 midi, 4 wav, 6 amr
    private int register(byte[] audioData, int offset, int length, int audioType) {
        ByteArrayInputStream stream = new ByteArrayInputStream(audioData);
        stream.skip(0);
        byte[] streamData = null;
        int result = -2;
        switch (audioType) {
            case 1:
            case 4:
            case 6: {
                try {
                    // A separate copy is kept, so later changes to the caller's array do not reach
                    // playback.
                    streamData = new byte[length];
                    System.arraycopy(audioData, 0, streamData, 0, length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -2;
                }
                break;
            }
            case 3: {
                return -1;
            }
            case 5: {
                return -1;
            }
            default: {
                break;
            }
        }
        try {
            // Grows sounds by one slot, so the returned index is the new last position; with two
            // sounds loaded the next one gets index 2.
            byte[][] grownSounds = new byte[sounds.length + 1][];
            System.arraycopy(sounds, 0, grownSounds, 0, sounds.length);
            grownSounds[sounds.length] = streamData;
            sounds = grownSounds;
            result = sounds.length - 1;
            Player[] grown = new Player[sounds.length];
            System.arraycopy(players, 0, grown, 0, players.length);
            players = grown;
            soundTypes.put(streamData, new Integer(audioType));
        } catch (Exception e) {
            e.printStackTrace();
            result = -2;
        }
        return result;
    }

    /**
     * <b>prepare the audio for playback.</b>
     *
     * @param soundId the index that identifies the sound to play.
     * @param loopTimes the loop count passed to the player; 0 loops the sound until stopped.
     */
    public final void play(int soundId, int loopTimes) {
        Integer index = new Integer(soundId);
        // Nothing plays while GameEngine.soundOn is false, for negative ids, or when the volume is 0
        // or below.
        if ((!GameEngine.soundOn) || (soundId < 0) || (volume <= 0)) {
            return;
        }
        // A loop count of 0 becomes -1, which the media API treats as endless looping, and the
        // sound is recorded as the looping one.
        if (loopTimes == 0) {
            loopTimes = -1;
            looping = true;
            playingIndex = soundId;
        } else {
            looping = false;
            playingIndex = -1;
        }
        try {
            Player player;
            if (players[soundId] == null) {
                // Eviction happens only when the limit is reached and this sound is not already
                // listed; with maxPlayers 2 and playOrder [5, 3], playing 7 closes the player of
                // sound 3.
                if (playOrder.size() == maxPlayers && playOrder.indexOf(index) == -1) {
                    int evicted = ((Integer) playOrder.elementAt(maxPlayers - 1)).intValue();
                    Player sndHandle = players[evicted];
                    if (!keepLoaded) {
                        sndHandle.close();
                    } else {
                        // With keepLoaded, a still-started player is not cut off; the new sound is
                        // skipped instead.
                        if (sndHandle.getState() == Player.STARTED) {
                            return;
                        }
                        sndHandle.close();
                    }
                    players[evicted] = null;
                    playOrder.removeElementAt(maxPlayers - 1);
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(sounds[soundId]);
                // The MIME type passed to Manager comes from the type stored at registration; any
                // other type leaves no player and returns.
                int type = ((Integer) soundTypes.get(sounds[soundId])).intValue();
                if (type == 1) {
                    player = Manager.createPlayer(stream, "audio/midi");
                } else if (type == 6) {
                    player = Manager.createPlayer(stream, "audio/amr");
                } else if (type == 4) {
                    player = Manager.createPlayer(stream, "audio/x-wav");
                } else {
                    return;
                }
                player.realize();
                Control control;
                if (volume >= 0 && (control = ((Controllable) player).getControl("VolumeControl")) != null) {
                    ((VolumeControl) control).setLevel(volume);
                }
                player.addPlayerListener(this);
                players[soundId] = player;
            } else {
                player = players[soundId];
            }
            playOrder.removeElement(index);
            playOrder.insertElementAt(index, 0);
            if (player.getState() == Player.STARTED && !keepLoaded) {
                player.stop();
            }
            player.setLoopCount(loopTimes);
            player.start();
            Control control;
            if (volume >= 0 && (control = ((Controllable) player).getControl("VolumeControl")) != null) {
                ((VolumeControl) control).setLevel(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, closes and forgets every open player, then clears the play order and the looping
     * record, so the next play of any sound builds a new player.
     */
    public final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stop(i);
                players[i].close();
                players[i] = null;
            }
        }
        playOrder.removeAllElements();
        looping = false;
        playingIndex = -1;
    }

    /**
     * Exceptions from stop are ignored; if the stopped sound was the looping one, the record is
     * cleared so it is not resumed.
     */
    private void stop(int soundId) {
        if (soundId >= 0 && players[soundId] != null) {
            try {
                players[soundId].stop();
            } catch (Exception e) {
            }
        }
        if (soundId == playingIndex) {
            looping = false;
            playingIndex = -1;
        }
    }

    public final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }

    /**
     * Each recognized event calls host.onPlayerEvent; events not listed return without it.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        int n = 0;
        for (n = 0; n < players.length && players[n] != player; n++);
        if (event.equals("endOfMedia")) {
            host.onPlayerEvent();
        } else if (event.equals("stopped")) {
            host.onPlayerEvent();
        } else if (event.equals("closed")) {
            host.onPlayerEvent();
        } else if (event.equals("started")) {
            host.onPlayerEvent();
        } else if (event.equals("deviceUnavailable")) {
            // Clearing looping here is what lets deviceAvailable resume: play(id, 0) sets looping
            // true and playingIndex id, device loss sets looping false, and on return play(id, 0)
            // restarts the loop.
            this.looping = false;
            host.onPlayerEvent();
        } else if (event.equals("deviceAvailable")) {
            if (keepLoaded && (!looping & playingIndex >= 0)) {
                play(playingIndex, 0);
            }
            host.onPlayerEvent();
        } else {
            return;
        }
    }

    /**
     * The level is stored even when negative, but only a non-negative level is pushed to players
     * that are past realization and not closed.
     */
    public final void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() != Player.UNREALIZED && (players[i].getState() != Player.CLOSED && volume >= 0)) {
                Control control;
                if ((control = ((Controllable) players[i]).getControl("VolumeControl")) != null) {
                    ((VolumeControl) control).setLevel(volume);
                }
            }
        }
    }
}
