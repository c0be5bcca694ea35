/*
 * Timer task that pauses the MIDlet, records its display and current screen, and makes sure a
 * wrapper canvas exists. It then sets the wrapper flags and creates, stores and starts the
 * MainLoopThread ticker.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * Timer task that sets up the wrapper state and starts the main loop thread.
 * 
 * 
 */
final class StartupTask extends TimerTask {
	/**
	 * Constructor.
	 */
	private StartupTask() {}
	
	/**
	 * Timer entry point.
	 */
	public final void run() {
		WrapperMIDlet.getInstance().pauseApp();
		WrapperMIDlet.setDisplay(Display.getDisplay(WrapperMIDlet.getInstance()));
		WrapperMIDlet.setNextDisplayable( WrapperMIDlet.getDisplay().getCurrent() );
	
	    if (WrapperMIDlet.getCanvas() == null)
	    	WrapperMIDlet.setCanvas(new WrapperCanvas(WrapperMIDlet.getInstance()));
	        
	    WrapperMIDlet.requestRebuild(true);
	    WrapperMIDlet.clearBuildFlag(false);
	    WrapperMIDlet.setStarted(true);
	    WrapperMIDlet.clearWrappedPending(false);
	    WrapperMIDlet.setInWrapper(true);
	    WrapperMIDlet.setMenuEnabled(true);
	    
	    // The ticker is stored before start, so it is already set when run begins; run clears it
	    // on exit.
	    WrapperMIDlet.setTicker(new MainLoopThread());
	    WrapperMIDlet.getTicker().start();
	}

	StartupTask(byte unused) {
		this();
	}
}
