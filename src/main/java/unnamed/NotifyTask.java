/*
 * Timer task that wakes one thread waiting on the engine's monitor; notify requires holding that
 * lock.
 */
package unnamed;

import java.util.TimerTask;

public final class NotifyTask extends TimerTask {
	private GameEngine target;

	public NotifyTask(GameEngine target) {
		this.target = target;
	}

	public final void run() {
		synchronized (target) {
			target.notify();
		}
	}
}
