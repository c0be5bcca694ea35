/*
 * Wraps another application behind a start menu and shows ads before it and while it runs, keeping
 * all state in static fields shared with helper classes through package-level getters and setters.
 * startApp reads the application properties once into these fields, builds the wrapper canvas and
 * starts a MainLoopThread. paint builds the menu lazily and draws it. The key and pointer
 * callbacks only record input, which keyPressedDo and pointerReleasedDo act on later. Choosing the
 * ad item sends an ads.AdRequest; startWrappedApplication then clears inWrapper so the next
 * startApp runs the superclass's startApp, while interval and trigger timers schedule StartupTask.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet that wraps the real application: it shows an ad menu first and
 * requests ads on timers and triggers while the wrapped application runs.
 */
public class WrapperMIDlet extends MenuMIDlet implements CommandListener, ads.AdEventListener {

	/**
	 * Used when AdWrap-IntervalMinutes is missing or unparsable; startTimer reads values up to 10
	 * as minutes, so 1 means one minute.
	 */
	private static final int DEFAULT_INTERVAL =1;
	/**
	 * Compared in startTriggerTimer as startTime + value against currentTimeMillis, so it is in
	 * milliseconds; 0 lets triggers count from the start.
	 */
	private static final int DEFAULT_TRIGGER_IGNORE_TIME = 0;
	/**
	 * Used only when AdWrap-Timeout is absent; an unparsable value leaves timeoutSeconds at 0,
	 * which hides the progress bar in paintWaiting.
	 */
	private static final int DEFAULT_TIMEOUT = 15;
	private static WrapperCanvas myCanvas;
	private static Displayable nextDisplay;
	private static Display myDisplay;
	private static boolean started=false;
	/**
	 * True while the wrapper screens own the display; startApp branches on it, and
	 * startWrappedApplication clears it before calling startApp.
	 */
	private static boolean inWrapper = true;
	private static boolean menuEnabled = true;
	private static boolean viewPending = false;
	/**
	 * Set by startWrappedApplication; notifyEndApplication returns to the wrapper only while it is
	 * set, and clears it when it does.
	 */
	private static boolean wrappedPending = false;
	private static boolean wrappedInitialized = false;
	private static boolean initFlag = false;
	private static boolean configLoaded = false;
	private static boolean canvasReady = false;
	/**
	 * Set by showAdNow; while set, startApp returns before setting started. resumeMainApp clears
	 * it.
	 */
	private static boolean adRequested=false;
	private static boolean paused=false;
	/**
	 * Together with paused, this decides whether a startApp call outside the wrapper starts or
	 * resumes the wrapped application, or ends the MIDlet.
	 */
	private static boolean mainStarted=false;
	private static WrapperMIDlet instance;
	private static MainLoopThread ticker;
	private static boolean returnFromAd=false;
	private static boolean adLoaded=false;
	/**
	 * Time of the last ad request from the menu; the progress bar in paintWaiting measures from
	 * it.
	 */
	private static long lastAdTime=0;
	private static String intervalMinutes;
	private static String timeout;
	private static String triggerIgnoreTime;
	private static String intervalRepeat;
	private static String noNetGracefulSetting;
	private static String premiumLink;
	private static String moreLink;
	private static String appName;
	private static String appId;
	private static String triggerSpec;
	private static String bgImageName;
	/**
	 * Its first two characters become languageCode, for example "en-US" gives "en".
	 */
	private static String locale = System.getProperty("microedition.locale");
	private static String language;
	private static String languageCode;

	/**
	 * Minutes for values up to 10 and seconds above that, as startTimer reads it; 0 turns off the
	 * interval timer.
	 */
	private static int intervalMinutesValue = DEFAULT_INTERVAL;
	private static int triggerIgnoreValue = DEFAULT_TRIGGER_IGNORE_TIME;
	private static long startTime = System.currentTimeMillis();

	/**
	 * The six trigger vectors are parallel: index i holds one trigger's name, delay, threshold,
	 * counter, last firing time and cooldown, so elements must be added to all of them together.
	 */
	private static Vector triggerDelays = null;
	private static Vector triggerThresholds = null;
	private static Vector triggerCounters = null;
	private static Vector triggerNames = null;
	private static Vector triggerLastTimes = null;
	private static Vector triggerCooldowns = null;

	/**
	 * Counts scheduled interval timers; unless repeatEnabled is set, only the first call to
	 * startTimer schedules one.
	 */
	private static int startCount = 0;
	private static int timeoutSeconds;
	private static boolean noNetGraceful;
	private static boolean repeatEnabled;

	// localizable strings
	private static TextResources strings = new TextResources("/wrapText.dat");

	private static boolean paintEnabled = false;

	private static Font bodyFont;
	private static Font titleFont;

	private static int colorIndex = 0;
	/**
	 * paint advances colorIndex through this table by one step per frame, wrapping at its end;
	 * paintWaiting uses the current entry for the text box when there is no timeout.
	 */
	private static final int[] colorCycle =
	{0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0,
		0xf0f0f0, 0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080,
		0x606060, 0x404040};
	private static Image bgImage = null;

	private static int lastKeyCode = 0;
	private static int releaseY = 0;
	private static int releaseX = 0;

	/**
	 * Vector of MenuItem built by paint; null until the first build, and the input handlers return
	 * early while it is null.
	 */
	private static Vector menuItems = null;
	private static int selectedIndex;
	private static int itemSpacing;
	private static int scrollOffset;
	private static int contentHeight;
	private static boolean scrollable;
	private static int bgColor = 0x6688DD;
	private static int borderColor = 0x5566AA;
	private static int textColor = 0xFFFFFF;
	/**
	 * The first paint builds the menu while this is true; needsRebuild, set through
	 * requestRebuild, makes the next paint build it again with another text for the ad item.
	 */
	private static boolean needsBuild = true;
	private static boolean needsRebuild = false;
	private static Timer timer;
	private static boolean pendingFlag = false;
	/**
	 * Set by pointerDragged once a move exceeds 4 pixels; pointerReleased reads it and then resets
	 * it.
	 */
	private static boolean dragged;
	private static int lastPointerY;

	/**
	 * "AdData" followed by at most 19 characters of appId, built in startApp.
	 */
	private static String recordStoreName;
	private static String recordValue;

	/**
	 * The only command listener set here is on the alert from showErrorAlert, so any command on
	 * that alert ends the MIDlet.
	 */
	public void commandAction(Command command, Displayable displayable) {
		instance.notifyDestroyed();
	}

/**
 * When the application is not paused, an ad click ends the MIDlet through destroyApp; the flags
 * are still updated afterwards.
 */
public void onAdClickRequestResume()
  {
    if(!paused) {
      onAdClickRequestTerminate();
    }
    viewPending=false;
    returnFromAd=true;
} /* onAdClickRequestResume */


public void onAdClickRequestTerminate()
  {
    destroyApp(false);
} /* onAdClickRequestTerminate */


/**
 * Marks the ad view as finished so code that reads isReturnFromAd can go back to the application.
 */
public void onCloseView()
  {
    viewPending=false;
    returnFromAd=true;
} /* onCloseView */


public void onStartView()
  { viewPending=false;
} /* onStartView */


public void onLoadComplete(int arg)
  {
} /* onLoadComplete */

	public static void onLoadCompleteDo(int arg)
  {
} /* onLoadCompleteDo */

	public static final WrapperMIDlet getMIDlet()
  {
    return instance;
} /* getMIDlet */

	/**
	 * Splits s at any character in separators and trims each piece. Runs of separators give no
	 * empty tokens, so "a,,b" gives [a, b] and "" gives an empty Vector.
	 */
	private static Vector splitTokens(String s, String separators) {
		StringBuffer token = new StringBuffer();
		Vector v = new Vector();
		for (int i = 0, len = s.length(); i < len; i++) {
			if (separators.indexOf(s.charAt(i)) == -1) {
				token.append(s.charAt(i));
			} else if (token.length() > 0) {
				v.addElement(token.toString().trim());
				token.setLength(0);
			}
		}
		if (token.length() > 0) {
			v.addElement(token.toString().trim());
		}

		return v;
	}

	/**
	 * When skipRead is true, recordValue keeps its old value; otherwise it takes the first record
	 * as text in the platform's default encoding, or a fixed default when the store is empty or
	 * unreadable.
	 */
	private static void loadStoredData(boolean skipRead){
		if(skipRead){
			return;
		}
		byte[] recordStoreByteArray;
		if ((recordStoreByteArray = readRecordStore(recordStoreName))!=null) {
			recordValue = (new String(recordStoreByteArray));
			return;
		}
		recordValue = "pmtest";
	}


public void startApp() {
	if (instance == null) {
		instance = this;
	}
	// The platform calls startApp again after a pause, and startWrappedApplication calls it as
	// well, so configuration is parsed only on the first call.
	if (!configLoaded) {
		if (locale!=null && locale.length()>=2)
			languageCode = locale.substring(0, 2);
		else
			languageCode ="en";

		intervalMinutes =  instance.getAppProperty("AdWrap-IntervalMinutes");
		timeout =  instance.getAppProperty("AdWrap-Timeout");
		triggerIgnoreTime =  instance.getAppProperty("AdWrap-TriggerIgnoreTime");
		intervalRepeat =   instance.getAppProperty("AdWrap-IntervalRepeat");
		noNetGracefulSetting =  instance.getAppProperty("AdWrap-NoNetGraceful");
		premiumLink =  instance.getAppProperty("AdWrap-PremiumLink");
		moreLink =  instance.getAppProperty("AdWrap-MoreLink");
		appId =  instance.getAppProperty("AdWrap-AppID");
		triggerSpec =  instance.getAppProperty("AdWrap-Trigger");
		bgImageName =  instance.getAppProperty("AdWrap-BGImage");
		appName = instance.getAppProperty("AdWrap-AppName");
		// A missing or "none" AdWrap-AppName falls back to MIDlet-Name, then to the name part of
		// MIDlet-1, then to an empty string.
		if (appName == null || appName.equals("none"))
			appName = instance.getAppProperty("MIDlet-Name");
		if (appName == null) {
			// "MIDlet-1" is "name, icon, class", so keep the part before
			// the first comma.
			appName = instance.getAppProperty("MIDlet-1");
			if (appName != null) {
				appName = appName.substring(0, appName.indexOf(','));
			}
		}
		if (appName == null) {
			appName = "";
		}
		instance.getAppProperty("MIDlet-Version");

		strings.setDomain(languageCode);
		// When getDomain returns null after setDomain, language becomes "en".
		if ((language = strings.getDomain())==null)
			language = "en";

		if (noNetGracefulSetting != null) {
			noNetGraceful = noNetGracefulSetting.equals("true");
		}
		if (appId == null) {
			appId = "test";
		}
		// Record store names in MIDP are limited to 32 characters; for example, a 25-character
		// appId is cut to 19, giving a 25-character name.
		if (appId.length() < 20) {
			recordStoreName = "AdData" + appId;
		} else {
			recordStoreName = "AdData" + appId.substring(0, 19);
		}
		if (premiumLink != null) {
			if (premiumLink.equals("none")) {
				premiumLink = null;
			} else if (!premiumLink.startsWith("http://")
					&& !premiumLink.startsWith("https://")) {
				premiumLink = "http://" + premiumLink;
			}
		}
		if (moreLink != null) {
			if (moreLink.equals("none")) {
				moreLink = null;
			} else if (!moreLink.startsWith("http://")
					&& !moreLink.startsWith("https://")) {
				moreLink = "http://" + moreLink;
			}
		}
		if (intervalRepeat != null) {
			repeatEnabled = intervalRepeat.equals("true");
		}
		// A failed parse leaves the default interval of 1.
		try {
			if (intervalMinutes != null) {
				intervalMinutesValue = Integer.parseInt(intervalMinutes);
			}
		} catch (Exception ex) {
		}
		if (triggerSpec != null) {
			if (triggerSpec.equals("none"))
				triggerSpec = null;
		}
		if (triggerSpec != null) {
			triggerNames = new Vector();
			triggerDelays = new Vector();
			triggerThresholds = new Vector();
			triggerCounters = new Vector();
			triggerCooldowns = new Vector();
			triggerLastTimes = new Vector();

			// Each trigger is "name:delay:threshold:cooldown", separated by commas.
			Vector triggers = splitTokens(triggerSpec, ",");

			for (int i=0, len=triggers.size(); i < len; i++) {
				Vector tokens = splitTokens((String)triggers.elementAt(i), ":");
				// Entries without exactly four colon-separated fields are dropped.
				if (tokens.size() == 4) {
					String name = (String)tokens.elementAt(0);
					// A name with wildcards is kept only if its first '*' is at the start or end,
					// it does not both start and end with '*', and it is not made of wildcards
					// alone: "lev*" and "l?v" are kept, while "le*v", "*lev*", "*" and "??" are
					// dropped.
					if (name.indexOf('?') >= 0 || name.indexOf('*')>=0) {
						int j = name.indexOf('*');
						if ((j<0 || j==0 || j==name.length()-1) &&
								(name.charAt(0)!='*' || name.charAt(name.length()-1)!='*')) {
							j = 0;
							for (; j < name.length() &&
									(name.charAt(j)=='*'||name.charAt(j)=='?'); j++) {
							}
							if (j == name.length()) {
								continue;
							}
						} else {
							continue;
						}
					}
					// All three numbers are parsed before any vector grows, so a bad number drops
					// the whole trigger and the parallel vectors stay aligned.
					try {
						Integer zero = new Integer(0);
						Long lzero = new Long(0);
						Integer delay = Integer.valueOf((String)tokens.elementAt(1));
						Integer threshold = Integer.valueOf((String)tokens.elementAt(2));
						Integer cooldown = Integer.valueOf((String)tokens.elementAt(3));
						triggerNames.addElement(tokens.elementAt(0));
						triggerDelays.addElement(delay);
						triggerThresholds.addElement(threshold);
						triggerCounters.addElement(zero);
						triggerLastTimes.addElement(lzero);
						triggerCooldowns.addElement(cooldown);
					} catch (Exception ex) {
					}

				}
			}
		}

		// An unparsable value leaves timeoutSeconds unchanged, which is 0 on the first pass.
		try {
			if (timeout != null) {
				timeoutSeconds = Integer.parseInt(timeout);
			} else {
				timeoutSeconds = DEFAULT_TIMEOUT;
			}
		} catch (Exception ex) {
		}

		try {
			if (triggerIgnoreTime != null) {
				triggerIgnoreValue = Integer.parseInt(triggerIgnoreTime);
			} else {
				triggerIgnoreValue = DEFAULT_TRIGGER_IGNORE_TIME;
			}
		} catch (Exception ex) {
		}

		if (triggerNames != null) {
			ResourceManager.setTrigger(instance, triggerNames);
    }

    loadStoredData(false);
    configLoaded = true;
  }

	// Wrapper branch: the canvas and fonts are built once and the loop thread is started once.
	if (inWrapper) {
		if (!canvasReady) {
			myCanvas = new WrapperCanvas(this);

			int w = myCanvas.getWidth();
			int h = myCanvas.getHeight();
			// Font size follows the smaller screen dimension: 120 or less gets small text and a
			// medium title, up to 230 (for example 176x208) gets medium text and a large title,
			// and 240x320 takes the last branch.
			if ((h <= 120) || (w <= 120)) {
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			}
			else if ((h <= 230) || (w <= 230)) {
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				titleFont =Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_BOLD, Font.SIZE_LARGE);
			} else {
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_BOLD, Font.SIZE_LARGE);
			}

			myCanvas.getKeyCode(myCanvas.UP);
			myCanvas.getKeyCode(myCanvas.DOWN);
			myCanvas.getKeyCode(myCanvas.LEFT);
			myCanvas.getKeyCode(myCanvas.RIGHT);
			myCanvas.getKeyCode(myCanvas.FIRE);
			canvasReady = true;
		}
		// notifyEndApplication also creates the ticker when it is null, so there is at most one at
		// a time from these two places.
		if (ticker == null) {
			ticker = new MainLoopThread();
			ticker.start();
		}

		if (adRequested) {
			// an ad was requested; wait until it finishes
			return;
		}

		started = true; }

	else if ((!mainStarted) || paused) {
		if (nextDisplay != null && myDisplay!=null) {
			myDisplay.setCurrent(nextDisplay);
		}
		paused = false;
		mainStarted = true;
		super.startApp();
	} else {
		instance.notifyDestroyed();
	}
} /* startApp */

	/**
	 * A pause while in the wrapper is not forwarded and does not set paused.
	 */
	public void pauseApp() {
		if (!inWrapper) {
			super.pauseApp();
			paused = true;
		}
	} /* pauseApp */


/**
 * Clearing adRequested lets the next startApp in the wrapper go on to set started.
 */
public void resumeMainApp()
  {
  System.out.println("resumeMainApp()");
  viewPending=false;
  returnFromAd=true;
  adRequested=false;
} /* resumeMainApp */


	/**
	 * The zone comes from AdWrap-AppID, or "test" when that is missing; this MIDlet is passed as
	 * the listener that gets the onStartView, onCloseView and click callbacks.
	 */
	public void loadVservAd() {
		Hashtable parameters = new Hashtable();
		parameters.put("zoneId", appId);
		parameters.put("showAt", "mid");
		new ads.AdRequest(this, parameters);
	}

	private static void showAdNow() {
		adRequested = true;
		getMIDlet().loadVservAd();
	}
	/**
	 * Does nothing unless the wrapped application was started. Otherwise it switches back to the
	 * wrapper, reuses or creates the canvas, shows it in full screen and requests an ad at once.
	 */
	public static void notifyEndApplication() {
		if (wrappedPending) {
			// Return to the wrapper and show an ad.
			inWrapper = true;
			wrappedPending = false;
			if (ticker == null) {
				ticker = new MainLoopThread();
				ticker.start();
			}
			if (myCanvas == null) {
				myCanvas = new WrapperCanvas(instance);
			}
			else {
				myCanvas.showNotify();
			}
			myCanvas.setFullScreenMode(true);
			Display.getDisplay(instance).setCurrent(myCanvas);
			showAdNow();
		}
	}
	public static void terminate() {
		instance.notifyDestroyed();
	} /* terminate */


	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
	} /* destroyApp */

	public static boolean isInWrapper() {
		return inWrapper;
	}

	/**
	 * Cancels any pending timer even when no new one is scheduled. For example, a value of 5 fires
	 * after 300000 ms and 30 fires after 30000 ms; 0 schedules nothing.
	 */
	public static void startTimer() {
		if (timer != null) {
			timer.cancel();
		}

		timer = null;
		if (intervalMinutesValue != 0 &&
				(startCount == 0 || repeatEnabled)) {
			startCount++;
			timer = new Timer();
			// values above 10 are taken as seconds, others as minutes
			if (intervalMinutesValue > 10)
				timer.schedule(new StartupTask((byte) 0), 1000*intervalMinutesValue);
			else
				timer.schedule(new StartupTask((byte) 0), 60000*intervalMinutesValue);
		}
	}

	/**
	 * Requires parsed triggers and an index within the vectors. The counter counts calls and
	 * resets to 0 on reaching the threshold even when a later check stops the ad: with threshold
	 * 3, calls 1 and 2 return, and call 3 resets and goes on. Delay, cooldown and ignore time are
	 * all in milliseconds, and a delay of 0 never schedules.
	 */
	public static void startTriggerTimer(int index) {
		int delay = ((Integer)triggerDelays.elementAt(index)).intValue();
		int threshold = ((Integer)triggerThresholds.elementAt(index)).intValue();
		int current = ((Integer)triggerCounters.elementAt(index)).intValue();
		int cooldown = ((Integer)triggerCooldowns.elementAt(index)).intValue();
		long last = ((Long)triggerLastTimes.elementAt(index)).longValue();
		current++;
		triggerCounters.setElementAt(new Integer(current), index);
		if (!(current >= threshold)) {
			return;
		}
		triggerCounters.setElementAt(new Integer(0), index);
		if (startTime + triggerIgnoreValue > System.currentTimeMillis()) {
			return;
		}
		if (delay == 0)
			return;
		// The last firing time is recorded only when a cooldown is set, so triggers without a
		// cooldown are never held back by it.
		if (cooldown != 0) {
			if (last + cooldown > System.currentTimeMillis()) {
				return;
			}
			triggerLastTimes.setElementAt(new Long(System.currentTimeMillis()), index);
		}
		// Any pending interval or trigger task is replaced, so at most one StartupTask waits on
		// this timer.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		timer = new Timer();
		timer.schedule(new StartupTask((byte) 0), delay);
	}

	/**
	 * inWrapper must be false before startApp so that startApp takes the wrapped-application
	 * branch. _init runs only on the first call, and startTime is set again after it so the
	 * trigger ignore window starts once initialisation is done.
	 */
	public static void startWrappedApplication() {
		inWrapper = false;

		wrappedPending = true;
		myCanvas = null;
		returnFromAd = false;
		startTimer();
		startTime = System.currentTimeMillis();

		System.gc();
		if (!wrappedInitialized) {
			wrappedInitialized = true;
			instance._init();
		}
		startTime = System.currentTimeMillis();
		instance.startApp();
	}

	/**
	 * Centres the localized waiting text and draws a framed box with a progress bar under it. Any
	 * exception while painting is caught, so a half-drawn frame is left as it is.
	 */
	public void paintWaiting(Graphics g) {
		try {
			String waitStr =
					strings.getText("w");

			g.setFont(bodyFont);

			Font graphFont = g.getFont();

			int waitWidth = graphFont.stringWidth(waitStr);
			int waitHeight = graphFont.getHeight();
			int waitX = (myCanvas.getWidth() - waitWidth)/2;
			int waitY = (myCanvas.getHeight() - waitHeight)/2;

			// The bar is 1% of the canvas height, at least 1 pixel; for example, 320 gives 3.
			int progressHeight = myCanvas.getHeight()/100;
			if (progressHeight <= 0) {
				progressHeight =1;
			}

			if (timeoutSeconds == 0) {
				g.setColor(colorCycle[colorIndex]);
			} else {
				g.setColor(0xff, 0xff, 0xff);
			}

			// The box is at least 70% of the canvas width: on a 240-wide screen that is 240 - 2*36
			// = 168 pixels.
			if (waitWidth < myCanvas.getWidth() - 2*(myCanvas.getWidth()*15)/100)
				waitWidth = myCanvas.getWidth() - 2*(myCanvas.getWidth() *15) / 100;

			MenuItem.drawFrame(g, (myCanvas.getWidth() - waitWidth) / 2 - 5,
					waitY-5, waitWidth + 10, 2*waitHeight + 15+progressHeight + 4,
					bgColor, borderColor, false);
			g.setColor(textColor);
			g.drawString(waitStr, waitX, waitY,Graphics.TOP|Graphics.LEFT);
			int progressY = waitY+2*waitHeight;
			int progressXPad = myCanvas.getWidth() * 15/ 100;
			// only show progress bar when timeout defined
			if (timeoutSeconds != 0) {
				int progressWidth = myCanvas.getWidth() - 2*progressXPad - 3;
				long progress = (System.currentTimeMillis() - lastAdTime);
				// The bar fills in proportion to the time since lastAdTime over the timeout. For
				// example, with a 100-pixel width, a 15 s timeout and 7.5 s gone, the progress is 50.
				// The progress is capped at full width.
				progress = progressWidth * progress / (timeoutSeconds * 1000);
				if(progress > progressWidth) {
					progress = progressWidth;
				}
				g.drawRect(progressXPad, progressY, myCanvas.getWidth() - 2*progressXPad, progressHeight + 4);
				g.fillRect(progressXPad + 2, progressY + 2, (int) progress, progressHeight + 1);
			}
		} catch (Exception ex) {
		}
	}

/**
 * Requires menuItems and myCanvas to be set. Space left after the item heights is split into count
 * + 1 equal gaps: with a 320 canvas, items totalling 200 and 4 counted items, the gap is 24 and
 * contentHeight is 319. A gap under 5 is forced to 5 and turns on scrolling.
 */
private static void layoutMenu() {
    int totalHeight = 0;
    boolean showAdPresent = false;
    int okCount = 0;

    // Don't show menu if only "showad" is present
    for (int i = 0, len = menuItems.size(); i < len; i++) {
      MenuItem mi = (MenuItem) menuItems.elementAt(i);
      if (mi.getText() != null) {
        okCount++;
        if (mi.getText().equals("showad")) {
          showAdPresent = true;
        }
      }
    }
    // A menu whose only selectable entry is "showad" is not shown: the ad is asked for at once and
    // the waiting screen is painted instead.
    if (okCount == 1 && showAdPresent) {
      // paint has just pointed selectedIndex at the ad item, so this requests the ad and the menu
      // is never drawn.
      doMenuAction(selectedIndex);
      return;
    }

    int count = 0;

    for (int i = 0, len = menuItems.size(); i < len; i++) {
      MenuItem mi = (MenuItem) menuItems.elementAt(i);
      // Only items with neither bit of 0x18 set count toward the number of gaps, but every item's
      // height is summed.
      if ((mi.getFlags() & 0x18) == 0) {
        count++;
      }
      totalHeight += mi.getHeight();
    }

    itemSpacing = (myCanvas.getHeight() - totalHeight) / (count + 1);
    if (itemSpacing < 5) {
      // Too many items, be ready to scroll
      itemSpacing = 5;
      scrollable = true;
    }
    else {
      scrollable = false;
    }
    contentHeight = totalHeight + itemSpacing * (count + 1) - 1;

    // Scroll to top
    scrollOffset = 0;
  }

/**
 * Draws nothing until enablePaint has been called. Each frame builds the menu if flagged, fills
 * the background, centres the optional image and advances the colour cycle, then draws either the
 * waiting box or the menu.
 */
public void paint(Graphics g)
  {
    if (!paintEnabled) {
      return;
    }

    if (myCanvas == null || g == null) {
      return;
    }

    if (needsBuild) {
      needsBuild = false;

      Vector temp = new Vector();

      MenuItem mi; // temporary

      mi = new MenuItem();
      mi.clear(0, 0);
      temp.addElement(mi);
      mi = new MenuItem();
      mi.setContent(g, myCanvas, titleFont, appName, null, textColor, borderColor, 33);
      temp.addElement(mi);

      mi = new MenuItem();
      mi.clear(0, 0);
      temp.addElement(mi);

      mi = new MenuItem();
      mi.setContent(g, myCanvas, bodyFont, strings.getText("a"),
                    "showad", textColor, borderColor, 289);
      temp.addElement(mi);
      // The ad item is always at index 3, after the blank, title and blank items, so it starts
      // selected.
      selectedIndex = temp.size() - 1;

      if (premiumLink != null) {
        mi = new MenuItem();
        mi.setContent(g, myCanvas, bodyFont, strings.getText("p"),
                      "premium", textColor, borderColor, 289);
        temp.addElement(mi);
      }
      if (moreLink != null) {
        mi = new MenuItem();
        mi.setContent(g, myCanvas, bodyFont, strings.getText("m"),
                      "getmore", textColor, borderColor, 289);
        temp.addElement(mi);
      }
      MenuItem.unifyWidths(temp);

      menuItems = temp;
      layoutMenu();
    }

    if (needsRebuild) {
      needsRebuild = false;

      // same as in needsBuild, with another text for the ad item
      Vector temp = new Vector();

      MenuItem mi;
      mi = new MenuItem();
      mi.clear(0, 0);
      temp.addElement(mi);
      mi = new MenuItem();
      mi.setContent(g, myCanvas, titleFont, appName, null, textColor, borderColor, 33);
      temp.addElement(mi);
      mi = new MenuItem();
      mi.clear(0, 0);
      temp.addElement(mi);
      mi = new MenuItem();
      mi.setContent(g, myCanvas, bodyFont, strings.getText("c"),
                    "showad", textColor, borderColor, 289);
      temp.addElement(mi);
      selectedIndex = temp.size() - 1;

      if (premiumLink != null) {
        mi = new MenuItem();
        mi.setContent(g, myCanvas, bodyFont, strings.getText("p"),
                      "premium", textColor, borderColor, 289);
        temp.addElement(mi);
      }
      if (moreLink != null) {
        mi = new MenuItem();
        mi.setContent(g, myCanvas, bodyFont, strings.getText("m"),
                      "getmore", textColor, borderColor, 289);
        temp.addElement(mi);
      }
      MenuItem.unifyWidths(temp);

      menuItems = temp;
      layoutMenu();
    }

    g.setClip(0, 0, myCanvas.getWidth(), myCanvas.getHeight());
    g.setColor(bgColor);
    g.fillRect(0, 0, myCanvas.getWidth(), myCanvas.getHeight());

    if (bgImage != null) {
      g.drawImage(bgImage, (myCanvas.getWidth() - bgImage.getWidth()) / 2,
                  (myCanvas.getHeight() - bgImage.getHeight()) / 2,
                  0);
    }
    if (++colorIndex >= colorCycle.length) {
      colorIndex = 0;
    }

    if (!menuEnabled) {
      paintWaiting(g);
      return;
    }

    // menuItems is a Vector of MenuItems
    if (menuItems != null) {
      // The offset is clamped to the range from -(contentHeight - canvas height) to 0; when the
      // content is shorter than the screen, the second check wins and the offset stays 0.
      int cScroll = contentHeight - myCanvas.getHeight();
      if (scrollOffset < -cScroll) {
        scrollOffset = -cScroll;
      }
      if (scrollOffset > 0) {
        scrollOffset = 0;
      }
      int ypos = scrollOffset;

      for (int i = 0, len = menuItems.size(); i < len; i++) {
        MenuItem mi = (MenuItem) menuItems.elementAt(i);
        // Items with bit 0x10 get no gap before them; each item's paint returns the y where the
        // next one starts.
        if ((mi.getFlags() & 0x10) == 0) {
          ypos += itemSpacing;
        }
        if (i == selectedIndex) {
          ypos = mi.paint(g, myCanvas, 0, ypos, bgColor, true);
        }
        else {
          ypos = mi.paint(g, myCanvas, 0, ypos, bgColor, false);
        }
      }
    }
  } /* paint */


	/**
	 * Runs the action of the selected item. The index argument is not read.
	 */
	public static void doMenuAction(int index)
  {
    if (menuItems == null) {
      return;
    }
    MenuItem mi = (MenuItem) menuItems.elementAt(selectedIndex);
    if (mi.getText() == null) {
      return; // Nothing to do
    }
    String link = null;
    if (mi.getText().equals("showad")) {
      // lastAdTime starts the progress bar and menuEnabled = false makes paint show the waiting
      // box instead of the menu.
      lastAdTime = System.currentTimeMillis();
      menuEnabled = false;
      getMIDlet().loadVservAd();
    }
    else if (mi.getText().equals("tbyb")) {
      returnFromAd = true;
    }
    else if (mi.getText().equals("premium")) {
      link = premiumLink;
    }
    else if (mi.getText().equals("getmore")) {
      link = moreLink;
    }
    else if (mi.getText().equals("exit")) {
      instance.notifyDestroyed();
    }

    if (link != null) {
      try {
        // platformRequest returns true when the MIDlet must exit before the request can be
        // handled; the MIDlet also ends if the wrapped application never started. A thrown
        // exception leaves it running.
        if ((instance.platformRequest(link)) || !mainStarted) {
          instance.notifyDestroyed();
        }
      }
      catch (Exception e) {
      }
    }
  }

	/**
	 * The stored key code is taken once and reset to 0, so each press is handled a single time. UP
	 * or 2 moves to the previous item that has text, DOWN or 8 to the next; when there is none,
	 * the view scrolls by a quarter of the screen, for example 80 pixels on a 320 canvas.
	 */
	public static void keyPressedDo()
  { int keyCode=lastKeyCode;
    lastKeyCode=0;
    boolean menu = false;

    if (!menuEnabled) {
      return;     // menus disabled
    }
    if (menuItems == null) {
      return;
    }

    if ((myCanvas.getGameAction(keyCode) == myCanvas.UP||keyCode == myCanvas.KEY_NUM2 )) {
      int i;
      for (i = selectedIndex - 1; i >= 0; i--) {
        MenuItem mi = (MenuItem) menuItems.elementAt(i);
        if (mi.getText() != null) {
          selectedIndex = i;
         menu = true;
          break;
        }
      }
      // nothing selectable above: scroll up instead
      if (i < 0) {
        scrollOffset += myCanvas.getHeight() / 4;
      }
    }
    if ((myCanvas.getGameAction(keyCode) == myCanvas.DOWN||keyCode == myCanvas.KEY_NUM8)) {
      int i;
      for (i = selectedIndex + 1; i < menuItems.size(); i++) {
        MenuItem mi = (MenuItem) menuItems.elementAt(i);
        if (mi.getText() != null) {
          selectedIndex = i;
          menu = true;
          break;
        }
      }
      // nothing selectable below: scroll down instead
      if (i == menuItems.size()) {
        scrollOffset -= myCanvas.getHeight() / 4;
      }
    }
    if ((myCanvas.getGameAction(keyCode) == myCanvas.FIRE || keyCode== myCanvas.KEY_NUM5)) {
      doMenuAction(selectedIndex);
    }

    // For example, with the selected item at yOfSel 400, a 320 canvas and an item 40 high, the
    // offset becomes -(400 - 140) = -260; paint clamps it later.
    if (scrollable && menu) {
      // Scroll so that selected item is centered (if possible)
      int yOfSel = 0;
      if (menuItems != null) {
        for (int i = 0; i < selectedIndex; i++) {
          MenuItem mi = (MenuItem) menuItems.elementAt(i);
          if ((mi.getFlags() & 0x10) == 0) {
            yOfSel += itemSpacing + mi.getHeight();
          }
        }
      }
      MenuItem mi = (MenuItem) menuItems.elementAt(selectedIndex);
      scrollOffset = - (yOfSel - (myCanvas.getHeight() - mi.getHeight()) / 2);
    }
  } /* keyPressedDo */


/**
 * Only records the key; 0 is skipped because keyPressedDo treats 0 as no key.
 */
public void keyPressed(int keyCode)
  {
  if (keyCode != 0) {
    lastKeyCode = keyCode;
  }
} /* keyPressed */


/**
 * The offset follows the finger by the change in y since the last event; a single move of more
 * than 4 pixels marks the gesture as a drag.
 */
public void pointerDragged(int x, int y)
  {
  if (menuItems == null) {
    return;
  }
  if (scrollable) {
    // Scroll along with finger
    scrollOffset += y - lastPointerY;
    if(y - lastPointerY != 0 && (y - lastPointerY > 4 || y - lastPointerY < -4))
    {
      dragged=true;
    }
    lastPointerY = y;
  }
} /* pointerDragged */


public void pointerPressed(int x, int y)
  {
  lastPointerY = y;
  int hit = findItemAt(x, y);
  if (hit >= 0) {
    selectedIndex = hit;
  }
} /* pointerPressed */


/**
 * A tap stores its position for the getters, where pointerReleasedDo's caller can pick it up;
 * after a drag the item under the finger is only selected, not run.
 */
public void pointerReleased(int x, int y)
  {
  if(!dragged)
  {releaseY = y ;
  releaseX = x ;}
  if(dragged)
  {int hit = findItemAt(x, y);
if(hit>=0)  selectedIndex = hit;
  }
dragged=false;
} /* pointerReleased */



/**
 * Returns the first item that has text and contains the point, or -1; blank and title items are
 * never hit.
 */
private static int findItemAt(int x, int y) {
    if (menuItems == null) {
      return -1;
    }
    for (int i = 0, len = menuItems.size(); i < len; i++) {
      MenuItem mi = (MenuItem) menuItems.elementAt(i);
      if (mi.getText() != null && mi.contains(x, y)) {
        return i;
      }
    }
    return -1;
  }

	/**
	 * Clears the stored tap position before acting, so the same tap is handled once.
	 */
	public static void pointerReleasedDo(int x, int y)
  {
  releaseY=0 ;
  releaseX=0 ;
  if (menuItems == null) {
    return;
  }
  int hit = findItemAt(x, y);
  if (hit >= 0) {
    selectedIndex = hit;
    doMenuAction(selectedIndex);
  }
} /* pointerReleasedDo */


	/**
	 * The old store is deleted first so the new store holds a single record with ID 1, which is
	 * the record readRecordStore reads. A null name or null data does nothing, and failures are
	 * swallowed.
	 */
	public static void writeRecordStore(String storeName, byte [] data){
		RecordStore rs = null;
		if (storeName != null && data != null) {
			try
			{
				// deletes an already existing record store with the same name
				RecordStore.deleteRecordStore(storeName);
			}
			catch (Exception ex)
			{
				// if it doesn't exist we can't
				// delete it
			}

			try
			{
				rs =
						RecordStore.openRecordStore(storeName, true);
				// adds the data we want
				rs.addRecord(data, 0, data.length);
			} catch (Exception ex) {}

			try
			{
				// finally, closes the recordstore
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			} catch (Exception ex){}
		}
	}

	/**
	 * Opening with create set to true makes a missing store empty, so the result is null when
	 * there is no record or when any step fails.
	 */
	public static byte [] readRecordStore(String storeName)
	{
		RecordStore rs = null;
		byte[] data = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() != 0) {
				data = rs.getRecord(1);
			}
		} catch (Exception ex) {}

		try {
			// closes the recordstore
			if (rs != null)
			{
				rs.closeRecordStore();
			}

		} catch (Exception ignored){}

		return data;
	}

	public void constructorMainApp() {
	} /* constructorMainApp */


	public void startMainApp() {
	} /* startMainApp */

	static boolean setAdLoaded(boolean newValue) {
		adLoaded = newValue;
		return newValue;
	}

	static boolean isAdBlocked() {
		return false;
	}

	static String getBgImageName() {
		return bgImageName;
	}

	static Image setBgImage(Image newValue) {
		bgImage = newValue;
		return newValue;
	}

	/**
	 * paint returns at once until this has been called.
	 */
	static boolean enablePaint(boolean b) {
		paintEnabled = true;
		return paintEnabled;
	}

	static boolean setReturnFromAd(boolean newValue) {
		returnFromAd = newValue;
		return newValue;
	}

	static WrapperCanvas getCanvas() {
		return myCanvas;
	}

	static WrapperCanvas setCanvas(WrapperCanvas newValue) {
		myCanvas = newValue;
		return newValue;
	}

	static WrapperMIDlet getInstance() {
		return instance;
	}

	/**
	 * Sets lastAdTime, the start point of the progress bar in paintWaiting.
	 */
	static long setTriggerTime(long newValue) {
		lastAdTime = newValue;
		return lastAdTime;
	}

	static long setStartTime(long newValue) {
		startTime = newValue;
		return startTime;
	}

	static void reloadAdData(boolean flag) {
		loadStoredData(false);
		return;
	}

	static boolean isAdLoaded() {
		return adLoaded;
	}

	static boolean setStarted(boolean b) {
		started = b;
		return started;
	}

	static boolean isStarted() {
		return started;
	}
	static String getRecordValue(){
		return recordValue;
	}

	static boolean isTimerBlocked() {
		return false;
	}

	/**
	 * The next paint builds the menu again, using the "c" text for the ad item.
	 */
	static boolean requestRebuild(boolean flag) {
		return needsRebuild = true;
	}

	static void showAdNowStatic() {
		WrapperMIDlet.showAdNow();

	}

	/**
	 * Stops the first-paint build, so paint draws no menu unless menuItems is already set or a
	 * rebuild is requested.
	 */
	static boolean clearBuildFlag(boolean retVal) {
		return needsBuild = false;

	}

	static boolean clearWrappedPending(boolean retVal) {
		return wrappedPending = false;
	}

	static boolean setInWrapper(boolean flag) {
		inWrapper= true;
		return true;
	}

	static boolean isWrapperActive (){
		return inWrapper;
	}

	static boolean setMenuEnabled(boolean flag) {
		return menuEnabled = true;
	}

	static boolean isCustomAdOff() {
		return false;
	}

	static boolean isMenuEnabled() {
		return menuEnabled;
	}

	static int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	static long getTriggerTime() {
		return lastAdTime;
	}

	static boolean isNoNetGraceful() {
		return noNetGraceful;
	}

	static boolean isMainStarted() {
		return mainStarted;
	}

	static boolean isPaused() {
		return paused;
	}

	static TextResources getStrings(){
		return strings;
	}

	/**
	 * The alert stays until dismissed, with an empty form queued after it; because this MIDlet is
	 * its listener, dismissing it reaches commandAction, which ends the MIDlet.
	 */
	static void showErrorAlert(String title, String message) {
		WrapperMIDlet.setAdLoaded(false);
		Form temp = new Form(title);
		Alert errAlert = new Alert(title, message, null, AlertType.ERROR);
		errAlert.setTimeout(Alert.FOREVER);
		errAlert.setCommandListener(WrapperMIDlet.getInstance());
		Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(errAlert, temp);

	}

	static boolean isWrappedPending() {
		return wrappedPending;
	}

	static int getLastKeyCode() {
		return lastKeyCode;
	}

	static int getReleaseY () {
		return releaseY;
	}

	static int getReleaseX () {
		return releaseX;
	}

	static boolean isReturnFromAd() {
		return returnFromAd;
	}

	static boolean isPremiumDisabled() {
		return false;
	}

	static Image getBgImage() {
		return bgImage;
	}

	static MainLoopThread setTicker( MainLoopThread newValue) {
		ticker = newValue;
		return newValue;
	}
	
	static Display setDisplay(Display newValue) {
		myDisplay = newValue;
		return newValue;
	}
	
	/**
	 * startApp shows this displayable when the wrapped application starts or resumes, but only if
	 * setDisplay has also been called.
	 */
	static Displayable setNextDisplayable(Displayable newValue) {
		nextDisplay = newValue;
		return newValue;
	}
	
	static Display getDisplay() {
		return myDisplay;
	}

	static MainLoopThread getTicker() {
		return ticker;
	}

}
