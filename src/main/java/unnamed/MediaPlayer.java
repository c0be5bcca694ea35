/*
 * Contract for sound playback: loading byte data as numbered sounds, playing, stopping, volume and
 * full-screen setup.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public interface MediaPlayer {

    public int loadSound(byte[] soundData, int format);

    public void play(int soundId, int loops);

    public void stopAll();

    public void setFullScreen(Canvas canvas);

    public void setVolume(int level);
}
