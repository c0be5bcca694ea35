package unnamed;

/**
 * Prepares the engine's screen and plays the game's sounds.
 */
public class ScreenHandler {
	private MediaPlayer player;

	/**
	 * Runs in the engine's constructor, before the screen size is read: the canvas goes full
	 * screen here.
	 */
	public void setEngine(GameEngine engine) {
		player = new MidiSoundPlayer(engine);
		player.setFullScreen(engine);
	}

	public void setVolume(int level) {
		player.setVolume(level);
	}

	public void resetAudio() {
		player.stopAll();
	}

	public int loadSound(byte[] soundData, int format) {
		return player.loadSound(soundData, format);
	}

	public void play(int soundId, int loops) {
		player.play(soundId, loops);
	}
}
