/*
 * Declares, as a group, the hooks every game screen provides, such as progress, idle expiry,
 * pause, resume, saving and focus; the sized constructor places that group at the origin.
 */
package unnamed;

import java.io.IOException;

public abstract class GameScreenBase extends Group
{
	private static int maxFrameTicks = 240;

	public abstract boolean isIdleExpired();

	public abstract boolean isFinished();

	public abstract int getProgress();

	public abstract void onEnter();

	public abstract void saveState() throws IOException;

	public abstract void onFrame();

	public abstract void restoreFocus();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void setFocusLock(boolean focus);

	public GameScreenBase()
	{
	}

	public GameScreenBase(int width, int height)
	{
		super(0, 0, width, height);
	}
}
