package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's own MIDlet: it builds the game canvas once and runs its loop.
 */
public abstract class MenuMIDlet extends MIDlet {
	private MovieCanvas canvas;

	/**
	 * Builds the game. It runs once, before the first startApp of the game.
	 */
	public void _init() {
		GameEngine.setMidlet(this);
		canvas = new MenuCanvas();
		canvas.initialize();
	}

	/**
	 * The first call shows the game and starts its loop, woken getFrameRate() times a second.
	 * Later calls come back through the wrapper, which restores the screen itself.
	 */
	public void startApp() {
		if (!canvas.running) {
			Display.getDisplay(this).setCurrent(canvas);
			int period = 1000 / canvas.getFrameRate();
			canvas.running = true;
			canvas.timer = new Timer();
			canvas.timer.schedule(new NotifyTask(canvas), period, period);
			canvas.pauseWait = 1;
			canvas.gameThread = new Thread(canvas);
			canvas.gameThread.start();
		}
	}

	public void pauseApp() {
		GameEngine.handler.resetAudio();
	}
}
