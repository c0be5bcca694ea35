/*
 * Shows a full-screen advertisement when the host MIDlet starts, resumes or ends, then hands
 * control back to it. The constructor reads the host's config and starts either a bundled ad
 * (startDisplay) or a network request (startAdRequest); both make this canvas current and start
 * two threads on run(): a main thread that repaints and watches timers, and a notify thread that
 * does the network and file work requested through boolean flags. A response, whether read from a
 * resource or fetched into a static cache, is parsed by parseConfig into tables of styles,
 * renders, actions, menus and ad slots, and processResponse shows the first slot's render or runs
 * its action. Renders are text, image, video or form screens; commands and taps go through
 * commandAction and handleCommand to menu entries, actions and notification URLs queued by
 * addPendingNotify. finishAd releases media and sets the flags on which the main thread starts or
 * resumes the host app, or the MIDlet exits.
 */
package ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import parser.XmlNode;
import parser.XmlNodeList;

import unnamed.ResourceManager;

/**
 * Implements Runnable for its two worker threads, CommandListener for every displayable it creates
 * (canvas, form, list, alerts) and PlayerListener to learn when a video ends. State lives in
 * fields read by paint, both run() threads and the UI callbacks, and work is handed between them
 * by setting boolean flags that the loop polls every frame.
 */
public final class WrapperCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

	/**
	 * Queue of notification URLs: the value "false" means waiting and "true" means already sent or
	 * tried. Entries are never removed, so addPendingNotify ignores a URL it has seen before and
	 * each URL goes out at most once per instance, even the "notify" URLs that are queued again
	 * each time an entry is used.
	 */
	private Hashtable pendingNotifies = new Hashtable();
	/**
	 * Wakes the notify thread's send pass; run() clears it before the pass and keeps the notify
	 * thread looping after running drops while it is set.
	 */
	private boolean notifyPending = false;
	/**
	 * Keyed by the same URLs as pendingNotifies: pendingData holds a form body to POST as
	 * data=..., and expectResponse marks URLs whose reply is shown in an info alert.
	 */
	private Hashtable pendingData = new Hashtable();
	private Hashtable expectResponse = new Hashtable();
	/**
	 * Opened by storeHeaders and applyStoredHeaders for the saved response headers and closed
	 * again before they return.
	 */
	private RecordStore recordStore;
	/**
	 * Filled by parseConfig. Other tables refer to entries by index: adSlots[0].get("render") is
	 * an Integer index into renders, and a "style" value indexes styles.
	 */
	private Hashtable[] styles;
	private Hashtable[] renders;
	private Hashtable[] actions;
	/**
	 * menus[i][j] is entry j of menu i, holding either an "action" or a "render" index.
	 */
	private Hashtable[][] menus;
	private Hashtable[] adSlots;

	private Font font;
	private Image image;
	private String userAgent = "";
	private Player player = null;
	// the network stream the player reads; closed with the player
	private InputStream videoStream = null;
	/**
	 * Raw response bytes keyed by zone id and by each id in the config "cache" list. Static, so
	 * responses prefetched for later positions outlive this instance; finishAd removes only the
	 * current zone's entry.
	 */
	private static Hashtable responseCache = new Hashtable();
	private MIDlet midlet;
	private Form form;
	private List selectList;

	private Hashtable config = new Hashtable();
	private Alert infoAlert;

	private Thread mainThread;
	private Thread notifyThread;

	private Command primaryCommand;
	private Command skipCommand;
	private Command resumeCommand;
	private Command cancelCommand;

	private Font loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC,
			Font.SIZE_MEDIUM);
	private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	/**
	 * The Graphics of the most recent paint call; drawText, drawImage, drawLoading and drawAdLabel
	 * draw through it instead of taking a parameter.
	 */
	private static Graphics graphics;

	/**
	 * Shared by drawLoading, which cycles it 0 to 4, and the progress dots in drawAdLabel, which
	 * cycle it 0 to 2.
	 */
	private byte loadingDotIndex;

	private int actionIndex;
	private int renderIndex = 0;
	/**
	 * Seconds a request may run before paint flags a timeout; replaced by config "timeout".
	 */
	private int timeoutSeconds = 20;
	/**
	 * Seconds after a timeout before run() gives up and calls finishAd; -1, the default, disables
	 * that.
	 */
	private int proceedTime = -1;

	private int fontSize;
	private int fontFace;
	private int fontStyle;
	private int constraints;

	private int dateType;
	private int choiceType;
	/**
	 * Chooses what paint draws: 1 text, 2 video, 3 image, 4 the loading text alone.
	 */
	private int screenState;
	private int imageBgColor;
	/**
	 * Display durations in seconds, copied from the slot's display-duration; -1 switches the
	 * expiry check off.
	 */
	private int textDuration = -1;
	private int imageDuration = -1;
	private int foregroundColor;
	private int highlightColor;

	private int textBgColor;
	private int videoBgColor;

	private static int screenWidth;
	private static int screenHeight;

	private long frameStart;
	private long frameEnd;
	private long frameTime;
	/**
	 * Time the current HTTP request began; 0 means no request is being timed, which disables the
	 * timeout checks in paint.
	 */
	private long requestStart = 0;
	/**
	 * Set when a timeout starts the proceedTime countdown; 0 while no countdown runs.
	 */
	private long proceedStart = 0;

	private long displayStart;
	private long imageStart;
	private long textStart;

	/**
	 * Set by paint when requestStart is older than timeoutSeconds; cleared by a 200 reply, Cancel
	 * or Retry.
	 */
	private boolean timedOut = false;
	private boolean loadPending = false;
	private boolean imagePending = false;
	private boolean videoPending = false;

	private boolean actionTaken = false;
	private boolean[] actionNotified;
	private boolean[] renderNotified;
	private boolean[] adSlotNotified;

	/**
	 * Static flag set by finishAd at the start position; the main thread polls it and then starts
	 * the host app.
	 */
	private static boolean skipToMainApp = false;

	/**
	 * Mid-position counterpart: the main thread polls it and resumes the host app.
	 */
	private boolean resumeMainPending = false;
	private boolean running = false;
	private boolean timeoutNotified = false;
	private boolean videoEnded = false;
	/**
	 * Set once text or an image has been on screen longer than its duration; run() then sends the
	 * timeout-notify URLs and calls skipAd once.
	 */
	private boolean displayExpired = false;

	private boolean videoStarted = false;
	private boolean imageReady = false;

	private boolean alertShown = false;
	private boolean imageLoaded;
	private boolean mandatoryAlert = false;

	/**
	 * Value of the context response header from the last 200 reply, sent back on each later ad
	 * request; static so it carries over to new instances.
	 */
	private static String vservContext;
	private boolean adsDisabled;

	private String showAt = "";
	private String[] cacheUrls;
	private String requestUrl = "";
	private String lastData = "";
	private String videoUrl;
	private String imageUrl = "";
	private String videoSource = "";

	private String textData;
	private String[] textLines;

	private String loadingText = "Fetching Data";
	private String adLabel = "Advt";
	private String adTag = "";

	private String cancelLabel = "Cancel";
	private String retryLabel = "Retry";
	private String exitLabel = "Exit";
	private String helpLabel = "Help";

	private String skipLabel = "Skip Ad";
	private String endExitLabel = "Exit";
	private String submitLabel = "Submit";
	private String closeLabel = "Close";

	private String selectLabel = "Select";
	private String cancelListLabel = "Cancel";
	private String resumeLabel = "Resume";
	private String replayLabel = "Replay";

	/**
	 * Device values looked up by buildRequestParams and cached statically, so later instances
	 * reuse them without reading properties again.
	 */
	private static String imei;
	private static String cellId;
	private static String mnc;
	private static String mcc;
	private static String lac;

	private String dateString;
	private String timeString;

	private boolean loadingAnimating;

	// Bounds of the drawn ad content, used for pointer hit tests
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int contentHeight;

	/**
	 * pointerDown marks a tap on the ad content and pointerHeld a command press; while either is
	 * in progress run() sets pointerBlocked so further taps and presses don't start the same
	 * action again, and releases them after 10 s and 1 s.
	 */
	private boolean pointerDown;
	private boolean pointerHeld;
	private boolean pointerBlocked;

	private int lastWidth;
	private int lastHeight;

	/**
	 * Time of the last first-entry selection; run() measures the input lockouts from it, and while
	 * it is 0 the lockouts never time out.
	 */
	private long pressTime;

	private boolean staticFailed = false;
	private boolean mandatoryViewed = false;
	private VideoControl videoControl;
	private boolean replayVisible = false;

	private boolean geoEnabled = false;
	private boolean pointerEvents = false;

	/**
	 * Permutation of the ten digits used by checksumDigits, which outputs a digit's position in
	 * this array shifted by a value derived from the key.
	 */
	private char[] digitOrder = { '9', '5', '2', '4', '3', '8', '7', '6',
			'1', '0' };
	/**
	 * currentLabel holds the first menu entry's label shown on the primary key; secondaryLabel the
	 * second entry's label once secondaryMode is set; overlayLabel, when non-null, is drawn as a
	 * tappable box under the content instead of a soft key.
	 */
	private String currentLabel;
	private boolean secondaryMode;
	private String secondaryLabel;
	private String overlayLabel;
	/**
	 * Bounds of the overlay box, recomputed on each draw and hit-tested by pointerPressed.
	 */
	private int overlayX;
	private int overlayY;
	private int overlayWidth;
	private int overlayHeight;
	/**
	 * staticPending asks the notify thread to load the bundled ad template; renderPending asks it
	 * to send the current render's notify URLs.
	 */
	private boolean staticPending;
	/**
	 * True while a bundled ad is shown: images and video then come from application resources
	 * rather than the network, and font size follows screen width. Cleared when its skip command
	 * is pressed.
	 */
	private boolean adStarted;
	private boolean renderPending;
	/**
	 * Set by buildCommands once a primary command exists; taps and the progress dots are ignored
	 * until then.
	 */
	private boolean commandsReady;
	/**
	 * Mark the current render type so buildCommands can turn the primary command into the overlay
	 * box on touch screens.
	 */
	private boolean isImageRender;
	private boolean isTextRender;

	/**
	 * Demo mode: no request parameters are added, notifications are not queued, and the bundled
	 * template loads after a random pause.
	 */
	private boolean staticDemo;
	private Random random;

	/**
	 * Set by startAdRequest when the user agent contains a particular vendor string; those devices
	 * read the settings store and build request parameters on the notify thread.
	 */
	private boolean nokiaDevice;
	/**
	 * Static; true when record 1 of the settings store holds "1", which processResponse writes
	 * after handling a response. Only then does buildRequestParams add network, country and cell
	 * codes.
	 */
	private static boolean firstLaunch = false;

	/**
	 * Asks the notify thread to run buildRequestParams.
	 */
	private boolean recordPending;
	/**
	 * Maps each row of selectList to an entry index of the open menu; -1 marks the Replay row
	 * added for video.
	 */
	private int[] selectionMap;

	/**
	 * Settings record store named by storeName, which startAdRequest builds from the MIDlet name.
	 */
	private RecordStore paramStore;
	private static String storeName = "";

	/**
	 * Fetches an ad response by POST and keeps the body in responseCache under cacheKey, returning
	 * true when the cache holds it. The url must contain '?': the text after the first '?' becomes
	 * the form body and cacheKey takes its place in the address, so "h/p?ua=x&zoneid=7" with key
	 * "7" posts "ua=x&zoneid=7" to "h/p?7". A key already cached returns true with no network
	 * traffic.
	 */
	private boolean fetchToCache(String url, String cacheKey) {
		final String path = url.substring(0, url.indexOf("?")) + "?" + cacheKey;
		final String data = url.substring(url.indexOf("?") + 1);

		url = path.trim();

		if (responseCache.containsKey(cacheKey)) {

			return true;
		}

		HttpConnection request = null;
		InputStream responseStream = null;
		OutputStream out = null;
		int rc = 0;
		requestStart = 0;

		try {
			// Follows 301, 302 and 307 replies to their Location header, posting the same body
			// again; requestStart is set only on the first connection so the timeout in paint
			// spans the whole redirect chain.
			while (true) {
				request = (HttpConnection) Connector.open(url,
						Connector.READ_WRITE);

				if (requestStart == 0) {
					requestStart = System.currentTimeMillis();
				}

				// Saved headers from earlier replies go first, then the context header and the
				// user agent when they are non-blank.
				applyStoredHeaders(request);

				if (vservContext != null && vservContext.trim().length() != 0) {

					request.setRequestProperty("X-VSERV-CONTEXT",
							vservContext);
				}

				if (userAgent != null && userAgent.trim().length() != 0) {

					request.setRequestProperty("User-Agent", userAgent);
				}

				// urlEncode escapes only a few characters and leaves '&' and '=' as they are, so
				// the body keeps its name=value pairs.
				final byte[] message = urlEncode(data).getBytes();
				request.setRequestMethod(HttpConnection.POST);
				request.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				request.setRequestProperty("Content-length",
						String.valueOf(message.length));
				out = request.openOutputStream();
				out.write(message);

				rc = request.getResponseCode();

				if (rc == HttpConnection.HTTP_TEMP_REDIRECT || rc == HttpConnection.HTTP_MOVED_TEMP
						|| rc == HttpConnection.HTTP_MOVED_PERM) {
					url = request.getHeaderField("location");
					request.close();
				} else {
					break;
				}
			}

			// Any other final status returns false, and loadAds then chooses between the mandatory
			// alert and finishing.
			if (rc == HttpConnection.HTTP_OK) {
				removeCommand(cancelCommand);
				requestStart = 0;
				timedOut = false;

				// an answer after Cancel or proceedTime handed back is dropped
				if (skipToMainApp || !running) {

					return false;
				}

				// Saves the reply's own headers for later requests; the context header is kept in
				// its static field instead.
				storeHeaders(request);

				if (request.getHeaderField("X-VSERV-CONTEXT") != null) {
					vservContext = request
							.getHeaderField("X-VSERV-CONTEXT");
				}

				responseStream = request.openInputStream();

				// An unknown or zero length stores a single zero byte; processResponse turns that
				// into text that trims to empty and finishes the ad.
				int contentLength = (int) request.getLength();

				byte[] raw;

				if (contentLength > 0) {
					raw = readBody(responseStream, contentLength);

				} else {
					raw = new byte[1];
				}

				responseCache.put(cacheKey, raw);

				return true;
			} else {
				return false;
			}

		} catch (Exception e) {

			return false;
		} finally {
			// Streams and connection are closed whether or not the fetch worked; if closing
			// throws, the return here makes the method report false even after the body was
			// cached.
			try {

				if (responseStream != null) {
					responseStream.close();
				}

				if (out != null) {
					out.close();
				}

				if (request != null) {
					request.close();
				}

				System.gc();
			} catch (Exception e) {

				return false;
			}
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 1024, so a 2500-byte body takes at least
	 * three reads (1024, 1024, 452). A negative length or a stream that ends early throws
	 * IOException, and length 0 returns an empty array. The buffer starts at min(length, 4096)
	 * bytes and grows as needed.
	 */
	private static byte[] readBody(InputStream in, int length)
			throws IOException {

		if (length < 0) {
			throw new IOException("Unknown content length");
		}

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math
				.min(length, 4096));
		final byte[] chunk = new byte[1024];
		int remaining = length;

		while (remaining > 0) {
			final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));

			if (n < 0) {
				throw new IOException("Unexpected end of stream");
			}

			buffer.write(chunk, 0, n);
			remaining -= n;
		}

		return buffer.toByteArray();
	}

	/**
	 * Starts showing an ad response. Empty or whitespace-only text finishes the ad at once.
	 * Otherwise it records that a response was handled, parses the XML into the tables, resets the
	 * per-entry notified flags, queues the first slot's notify URLs and then shows the slot's
	 * render or runs its action. Only adSlots[0] is used anywhere; a slot with neither render nor
	 * action leaves the loading screen in place.
	 */
	private void processResponse(byte[] response) {

		String text = new String(response);

		if (text.trim().length() == 0) {

			finishAd(false);

			return;
		}

		try {
			// mandatoryViewed stops paint from raising the mandatory-view alert once a response
			// has arrived. Writing "1" to record 1 makes the next startAdRequest set firstLaunch;
			// store failures are ignored.
			mandatoryViewed = true;
			openRecordStore();
			byte[] data = "1".getBytes();

			try {

				paramStore.setRecord(1, data, 0, data.length);

			} catch (Exception e) {

			}

			closeRecordStore();
		} catch (Exception e) {

		}

		// A bundled ad sets adStarted before its template is processed, so this marks a network
		// response; run() and finishAd read it with staticAdOnlyOnFailure to decide whether the
		// bundled ad still follows.
		if (adStarted == false) {
			staticFailed = true;
		}

		parseConfig(text);

		// New all-false arrays per response, so each entry's notify-once URLs may be queued again
		// for a new response; addPendingNotify still drops URLs already queued on this instance.
		if (actions != null && actions.length > 0) {
			actionNotified = new boolean[actions.length];

			for (int i = 0; i < actionNotified.length; i++) {
				actionNotified[i] = false;
			}
		}

		if (renders != null && renders.length > 0) {
			renderNotified = new boolean[renders.length];

			for (int i = 0; i < renderNotified.length; i++) {
				renderNotified[i] = false;
			}
		}

		if (adSlots != null && adSlots.length > 0) {
			adSlotNotified = new boolean[adSlots.length];

			for (int i = 0; i < adSlotNotified.length; i++) {
				adSlotNotified[i] = false;
			}
		}

		if (adSlots != null && adSlots[0].containsKey("notify-once")
				&& adSlotNotified[0] == false) {
			notifyOnce(adSlots[0]);

			adSlotNotified[0] = true;
		}

		if (adSlots != null && adSlots[0].containsKey("notify")) {
			sendNotify(adSlots[0]);
		}

		if (adSlots == null) {

			finishAd(false);
		} else if (adSlots[0].containsKey("render")) {

			final int renderNo = ((Integer) adSlots[0].get("render"))
					.intValue();

			showScreen(renderNo);
		} else if (adSlots[0].containsKey("action")) {

			final int actionNo = ((Integer) adSlots[0].get("action"))
					.intValue();

			// A slot that is an action runs it and finishes at once, so a call, SMS or browser
			// launch happens without any ad screen.
			handleAction(actionNo);

			finishAd(false);
		}
	}

	/**
	 * Queues each notify-once URL of an entry; callers keep a per-entry flag so this runs at most
	 * once per entry per response.
	 */
	private void notifyOnce(Hashtable ad) {

		String[] urls = (String[]) ad.get("notify-once");

		for (int k = 0; k < urls.length; k++) {
			addPendingNotify(null, urls[k].trim(), false);
		}

		notifyPending = true;
	}

	/**
	 * Queues the entry's notify URLs each time the entry is used; repeats are still dropped by
	 * addPendingNotify.
	 */
	private void sendNotify(Hashtable ad) {

		String[] urls = (String[]) ad.get("notify");

		for (int k = 0; k < urls.length; k++) {
			addPendingNotify(null, urls[k].trim(), false);
		}

		notifyPending = true;
	}

	/**
	 * Blocks the user with a Retry/Exit/Help alert when the ad must be seen before the app starts
	 * (showAt "start" and viewMandatory "true"); every other case finishes the ad. The constructor
	 * fills defaults for both keys, so neither lookup returns null. mandatoryAlert stops loadAds
	 * from finishing and routes the alert's commands in commandAction.
	 */
	private void showMandatoryAlert() {

		final String viewMandatory = "viewMandatory";
		String messageKey = "viewMandatoryMessage";

		if (config.get("showAt").toString().equals("start")
				&& config.get(viewMandatory).toString().toLowerCase().equals(
						"true")) {

			String mssg = "Data connection unavailable";

			// A message from the config replaces the default text.
			if (config.containsKey(messageKey)) {
				mssg = config.get(messageKey).toString();
			}

			final Alert alert = new Alert("Error", mssg, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			alert
					.addCommand(new Command(retryLabel, Command.OK,
							1));
			alert
					.addCommand(new Command(exitLabel, Command.CANCEL,
							2));
			alert.addCommand(new Command(helpLabel, Command.CANCEL, 3));
			alert.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(alert);

			mandatoryAlert = true;
		} else {

			finishAd(false);
		}
	}

	/**
	 * Converts the XML response into the tables. Each root list (style, render, action, menu,
	 * advs) becomes an array of Hashtables with plain values copied as given, while list-valued
	 * children (form-elements, element-data, notify-once, notify, timeout-notify, key) become
	 * arrays. Each section has its own try, so a failure calls finishAd but later sections are
	 * still parsed. Later code casts index values such as render, action, menu and style to
	 * Integer, so the parser must supply them that way.
	 */
	private void parseConfig(String xml) {

		try {
			final XmlNode root = new XmlNode(xml);

			XmlNodeList stylesList = null;
			XmlNodeList rendersList = null;
			XmlNodeList actionsList = null;
			XmlNodeList menusList = null;
			XmlNodeList adsList = null;

			// Only the five known root names are kept; other root keys are ignored.
			Enumeration rootElements = root.keys();

			while (rootElements.hasMoreElements()) {

				String current = (String) rootElements.nextElement();

				if (current.equals("style")) {
					stylesList = root.getList("style");
				} else if (current.equals("render")) {
					rendersList = root.getList("render");
				} else if (current.equals("action")) {
					actionsList = root.getList("action");
				} else if (current.equals("menu")) {
					menusList = root.getList("menu");
				} else if (current.equals("advs")) {
					adsList = root.getList("advs");
				}
			}

			try {

				if (stylesList != null) {
					final XmlNode[] stylesContainer = new XmlNode[stylesList
							.size()];
					styles = new Hashtable[stylesList.size()];

					for (int i = 0; i < stylesList.size(); i++) {
						stylesContainer[i] = (XmlNode) stylesList.get(i);
						styles[i] = new Hashtable();

						if (stylesContainer[i] != null) {

							Enumeration styleData = stylesContainer[i].keys();

							while (styleData.hasMoreElements()) {
								String current = (String) styleData
										.nextElement();

								styles[i].put(current, stylesContainer[i]
										.get(current));
							}
						}
					}

				}

			} catch (Exception e) {

				finishAd(false);
			}

			try {

				if (rendersList != null) {
					final XmlNode[] rendersContainer = new XmlNode[rendersList
							.size()];
					renders = new Hashtable[rendersList.size()];

					// Declared outside the per-render loop, so each is set back to null once
					// stored; otherwise a render without the key would pick up the previous
					// render's list.
					XmlNodeList subArray = null;
					XmlNodeList notifyOnceList = null;
					XmlNodeList notifyList = null;

					for (int i = 0; i < rendersList.size(); i++) {
						rendersContainer[i] = (XmlNode) rendersList.get(i);
						renders[i] = new Hashtable();

						if (rendersContainer[i] != null) {
							Enumeration renderData = rendersContainer[i].keys();

							while (renderData.hasMoreElements()) {
								String current = (String) renderData
										.nextElement();

								if (current.equals("form-elements")) {
									subArray = rendersContainer[i]
											.getList("form-elements");
								} else if (current.equals("notify-once")) {
									notifyOnceList = rendersContainer[i]
											.getList("notify-once");
								} else if (current.equals("notify")) {
									notifyList = rendersContainer[i]
											.getList("notify");
								} else {
									renders[i].put(current, rendersContainer[i]
											.get(current));
								}
							}

							// Same reset for element-data, which is shared by all elements of one
							// render.
							XmlNodeList array = null;

							if (subArray != null) {
								final XmlNode[] childContainer = new XmlNode[subArray
										.size()];
								final Hashtable[] childData = new Hashtable[subArray
										.size()];

								for (int j = 0; j < subArray.size(); j++) {
									childContainer[j] = (XmlNode) subArray
											.get(j);
									childData[j] = new Hashtable();

									if (childContainer[j] != null) {
										Enumeration childElements = childContainer[j]
												.keys();

										while (childElements.hasMoreElements()) {
											String current = (String) childElements
													.nextElement();

											if (current.equals("element-data")) {
												array = childContainer[j]
														.getList("element-data");
											} else {
												childData[j]
														.put(
																current,
																childContainer[j]
																		.get(current));
											}
										}

										if (array != null) {
											final String[] values = new String[array
													.size()];

											for (int k = 0; k < values.length; k++) {
												values[k] = (String) array
														.get(k);
											}

											// element-data becomes a String array, used by
											// showScreen as the choices of a ChoiceGroup.
											childData[j].put("element-data",
													values);

											array = null;
										}
									}
								}

								// Stored as a Hashtable array in element order, the order
								// showScreen builds the form in and commandAction reads it back.
								renders[i].put("form-elements", childData);

								subArray = null;
							}

							if (notifyOnceList != null) {
								final String[] values = new String[notifyOnceList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) notifyOnceList.get(j);
								}

								renders[i].put("notify-once", values);

								notifyOnceList = null;
							}

							if (notifyList != null) {
								final String[] values = new String[notifyList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) notifyList.get(j);
								}

								renders[i].put("notify", values);

								notifyList = null;
							}
						}
					}

				}

			} catch (Exception e) {

				finishAd(false);

			}

			try {

				if (actionsList != null) {
					final XmlNode[] actionsContainer = new XmlNode[actionsList
							.size()];
					actions = new Hashtable[actionsList.size()];

					XmlNodeList notifyOnceList = null;
					XmlNodeList notifyList = null;

					for (int i = 0; i < actionsList.size(); i++) {
						actionsContainer[i] = (XmlNode) actionsList.get(i);
						actions[i] = new Hashtable();

						if (actionsContainer[i] != null) {
							Enumeration actionData = actionsContainer[i]
									.keys();

							while (actionData.hasMoreElements()) {
								final String current = (String) actionData
										.nextElement();

								if (current.equals("notify-once")) {
									notifyOnceList = actionsContainer[i]
											.getList("notify-once");
								} else if (current.equals("notify")) {
									notifyList = actionsContainer[i]
											.getList("notify");
								} else {
									actions[i]
											.put(current,
													actionsContainer[i]
															.get(current));
								}
							}

							if (notifyOnceList != null) {
								final String[] values = new String[notifyOnceList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) notifyOnceList.get(j);
								}

								actions[i].put("notify-once", values);

								notifyOnceList = null;
							}

							if (notifyList != null) {
								final String[] values = new String[notifyList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) notifyList.get(j);
								}

								actions[i].put("notify", values);

								notifyList = null;
							}
						}
					}
				}

			} catch (Exception e) {

				finishAd(false);

			}

			try {

				if (menusList != null) {
					XmlNode[] menusContainer = null;
					final XmlNodeList[] menuData = new XmlNodeList[menusList
							.size()];
					menus = new Hashtable[menusList.size()][];

					for (int i = 0; i < menusList.size(); i++) {
						// Unlike the other sections, each menu is itself a list of nodes, which is
						// why menus is two-dimensional.
						menuData[i] = (XmlNodeList) menusList.get(i);

						if (menuData[i] != null) {
							menusContainer = new XmlNode[menuData[i]
									.size()];
							menus[i] = new Hashtable[menuData[i].size()];

							for (int j = 0; j < menuData[i].size(); j++) {

								menusContainer[j] = (XmlNode) menuData[i]
										.get(j);
								menus[i][j] = new Hashtable();

								Enumeration menuElements = menusContainer[j]
										.keys();

								while (menuElements.hasMoreElements()) {
									String current = (String) menuElements
											.nextElement();

									menus[i][j]
											.put(current,
													menusContainer[j]
															.get(current));
								}
							}
						}
					}

				}

			} catch (Exception e) {

				finishAd(false);

			}

			try {

				if (adsList != null) {
					final XmlNode[] adsContainer = new XmlNode[adsList.size()];
					adSlots = new Hashtable[adsList.size()];

					for (int i = 0; i < adsList.size(); i++) {
						adsContainer[i] = (XmlNode) adsList.get(i);
						adSlots[i] = new Hashtable();

						XmlNodeList keysArray = null;
						XmlNodeList notifyOnceList = null;
						XmlNodeList notifyList = null;
						XmlNodeList timeoutNotifyList = null;

						if (adsContainer[i] != null) {
							Enumeration adData = adsContainer[i].keys();

							while (adData.hasMoreElements()) {
								String current = (String) adData.nextElement();

								// Key entries describe the soft keys: key[0] the primary key and
								// key[1], when present, the skip or exit key.
								if (current.equals("key")) {
									keysArray = adsContainer[i].getList("key");
								} else if (current.equals("notify-once")) {
									notifyOnceList = adsContainer[i]
											.getList("notify-once");
								} else if (current.equals("notify")) {
									notifyList = adsContainer[i]
											.getList("notify");
								} else if (current.equals("timeout-notify")) {
									timeoutNotifyList = adsContainer[i]
											.getList("timeout-notify");
								} else {
									adSlots[i].put(current, adsContainer[i]
											.get(current));
								}
							}

							if (keysArray != null) {
								final XmlNode[] keysContainer = new XmlNode[keysArray
										.size()];
								final Hashtable[] keysData = new Hashtable[keysArray
										.size()];

								for (int j = 0; j < keysArray.size(); j++) {
									keysContainer[j] = (XmlNode) keysArray
											.get(j);
									keysData[j] = new Hashtable();

									if (keysContainer[j] != null) {
										Enumeration keyData = keysContainer[j]
												.keys();

										while (keyData.hasMoreElements()) {
											String current = (String) keyData
													.nextElement();

											keysData[j].put(current,
													keysContainer[j]
															.get(current));
										}
									}
								}

								adSlots[i].put("key", keysData);
							}

							if (notifyOnceList != null) {
								final String[] values = new String[notifyOnceList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) notifyOnceList.get(j);
								}

								adSlots[i].put("notify-once", values);
							}

							if (notifyList != null) {
								final String[] values = new String[notifyList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) notifyList.get(j);
								}

								adSlots[i].put("notify", values);
							}

							// Timeout-notify URLs are sent by run() when the display duration runs
							// out without an action being chosen.
							if (timeoutNotifyList != null) {
								final String[] values = new String[timeoutNotifyList
										.size()];

								for (int j = 0; j < values.length; j++) {
									values[j] = (String) timeoutNotifyList.get(j);
								}

								adSlots[i].put("timeout-notify", values);
							}
						}
					}
				}

			} catch (Exception e) {

				finishAd(false);
			}

		} catch (Exception e) {

			finishAd(false);

		}

	}

	/**
	 * Queues the current action's notify URLs; handleAction sets actionIndex before anything calls
	 * this.
	 */
	private void notifyCurrentAction() {

		if (actions[actionIndex].containsKey("notify")) {

			sendNotify(actions[actionIndex]);
		}
	}

	/**
	 * Queues the current action's notify-once URLs unless this response already did so.
	 */
	private void notifyCurrentActionOnce() {

		if (actions[actionIndex].containsKey("notify-once")
				&& actionNotified[actionIndex] == false) {

			notifyOnce(actions[actionIndex]);

			actionNotified[actionIndex] = true;
		}
	}

	/**
	 * Render counterpart of notifyCurrentAction, using renderIndex set by showScreen.
	 */
	private void notifyCurrentRender() {

		if (renders[renderIndex].containsKey("notify")) {

			sendNotify(renders[renderIndex]);
		}
	}

	/**
	 * Queues the current render's notify-once URLs unless this response already did so.
	 */
	private void notifyCurrentRenderOnce() {

		if (renders[renderIndex].containsKey("notify-once")
				&& renderNotified[renderIndex] == false) {

			notifyOnce(renders[renderIndex]);

			renderNotified[renderIndex] = true;
		}
	}

	/**
	 * Draws the wrapped text lines centered, each on a highlight band, records the content bounds
	 * for pointer hit tests and draws the overlay command box beneath the block.
	 */
	private void drawText() {

		// With textDuration 5 and textStart 6 s ago, 6000 > 5000 sets displayExpired; run() then
		// sends the timeout-notify URLs and calls skipAd.
		if (displayExpired == false && textDuration != -1 && textStart != 0
				&& System.currentTimeMillis() - textStart > textDuration * 1000) {

			displayExpired = true;
		}

		graphics.setFont(font);

		try {
			contentX = 0;
			contentY = 0;
			contentWidth = 0;
			contentHeight = 0;

			for (int i = 0; i < textLines.length; i++) {
				graphics.setColor(highlightColor);
				// Lines are centered horizontally, and the block, one font height plus 5 px per
				// line, vertically: with 3 lines, font height 10 and screen height 200 the top is
				// 100 - 3*15/2 = 78, and lines start at 78, 93 and 108.
				int centerWidth = screenWidth / 2
						- font.stringWidth(textLines[i]) / 2;
				int centerHeight = screenHeight / 2 - textLines.length
						* (font.getHeight() + 5) / 2 + i
						* (font.getHeight() + 5);
				int stringWidth = font.stringWidth(textLines[i]);
				int fontHeight = font.getHeight();
				graphics.fillRect(centerWidth, centerHeight, stringWidth,
						fontHeight);

				// Hit bounds take x and width from the first line only, while the height grows by
				// each line plus its 5 px gap.
				if (i == 0) {
					contentX = centerWidth;
					contentY = centerHeight;
					contentWidth = stringWidth;
					contentHeight += fontHeight;
				} else {
					contentHeight += fontHeight + 5;
				}

				graphics.setColor(foregroundColor);
				graphics.drawString(textLines[i], screenWidth / 2
						- font.stringWidth(textLines[i]) / 2, screenHeight / 2
						- textLines.length * (font.getHeight() + 5) / 2 + i
						* (font.getHeight() + 5), Graphics.TOP
						| Graphics.LEFT);
			}

			if (overlayLabel != null) {

				// The overlay box sits 5 px under the text block and is 2 px wider on each side
				// than its label; the label is drawn one pixel lower inside it.
				overlayX = screenWidth / 2 - labelFont.stringWidth(overlayLabel)
						/ 2 - 2;
				overlayY = contentY + contentHeight + 5;

				overlayWidth = labelFont.stringWidth(overlayLabel) + 4;
				overlayHeight = labelFont.getHeight() + 2;

				graphics.setFont(labelFont);
				graphics.setColor(192, 192, 192);
				graphics.fillRect(overlayX, overlayY, overlayWidth,
						overlayHeight);
				graphics.setColor(0);
				graphics.drawString(overlayLabel, screenWidth / 2
						- labelFont.stringWidth(overlayLabel) / 2, contentY
						+ contentHeight + 6, Graphics.TOP | Graphics.LEFT);
			}

		} catch (Exception e) {

			finishAd(false);

		}
	}

	/**
	 * Downloads a render's media by GET. mediaType 1 decodes an image and marks it ready for
	 * paint; 2 creates a Player on the response stream and starts it through startVideo; for 3 the
	 * timeout clock is not started. A non-200 reply changes nothing here, and since requestStart
	 * stays set the timeout in paint still applies. Exceptions finish the ad.
	 */
	private void loadMedia(String url, int mediaType) {
		HttpConnection request = null;
		InputStream stream = null;
		int rc = 0;

		requestStart = 0;

		try {
			while (true) {
				request = (HttpConnection) Connector.open(url);

				if (mediaType != 3 && requestStart == 0) {
					requestStart = System.currentTimeMillis();
				}

				if (userAgent != null && userAgent.trim().length() != 0) {
					request.setRequestProperty("User-Agent", userAgent);
				}

				rc = request.getResponseCode();

				// Same redirect handling as fetchToCache, but the request stays a GET with no
				// stored headers.
				if (rc == HttpConnection.HTTP_TEMP_REDIRECT || rc == HttpConnection.HTTP_MOVED_TEMP
						|| rc == HttpConnection.HTTP_MOVED_PERM) {
					url = request.getHeaderField("location");
					request.close();
				} else {
					break;
				}
			}

			if (rc == HttpConnection.HTTP_OK) {

				removeCommand(cancelCommand);
				requestStart = 0;
				timedOut = false;

				// Cancel or proceedTime already handed control back, so the body is not read.
				if (skipToMainApp) {

					return;
				}

				stream = request.openInputStream();

				if (mediaType == 1) {
					int size = (int) request.getLength();
					byte[] newImage = readBody(stream, size);

					image = Image.createImage(newImage, 0, newImage.length);

					// renderPending makes the notify thread send the render's notify URLs,
					// imageLoaded makes the next drawImage build the commands, and imageStart
					// starts the duration clock.
					renderPending = true;
					imageReady = true;
					imageLoaded = true;
					imageStart = System.currentTimeMillis();
				} else if (mediaType == 2) {

					player = Manager.createPlayer(stream, request.getType());
					// The stream must stay open for the player, so it is remembered and closed
					// later together with the player.
					videoStream = stream;

					renderPending = true;
					player.addPlayerListener(this);
					player.prefetch();
					player.realize();

					startVideo();
				}
			}
		} catch (Exception e) {

			finishAd(false);
		} finally {
			try {

				// Closes the response stream unless it now belongs to the player.
				if (stream != null && stream != videoStream) {
					stream.close();
				}

				if (request != null) {
					request.close();
				}

				System.gc();
			} catch (Exception e) {

				finishAd(false);
			}
		}
	}

	/**
	 * Draws the loaded image centered with its overlay box below. The first call after a load
	 * builds the commands, so soft keys and the overlay appear only once the image is on screen.
	 * contentX and contentY are set for pointerPressed, which takes width and height from the
	 * image itself.
	 */
	private void drawImage() {

		if (imageLoaded == true) {
			buildCommands();

			imageLoaded = false;
		}

		if (image != null) {

			if (overlayLabel != null) {

				overlayX = screenWidth / 2 - labelFont.stringWidth(overlayLabel)
						/ 2 - 2;
				// The overlay sits 5 px below the image's bottom edge: with screen height 320 and
				// image height 100 it starts at y = 160 + 50 + 5 = 215.
				overlayY = screenHeight / 2 + image.getHeight() / 2 + 5;

				overlayWidth = labelFont.stringWidth(overlayLabel) + 4;
				overlayHeight = labelFont.getHeight() + 2;

				graphics.setFont(labelFont);
				graphics.setColor(192, 192, 192);
				graphics.fillRect(overlayX, overlayY, overlayWidth,
						overlayHeight);
				graphics.setColor(0);
				graphics.drawString(overlayLabel, screenWidth / 2
						- labelFont.stringWidth(overlayLabel) / 2, screenHeight
						/ 2 + image.getHeight() / 2 + 6, Graphics.TOP
						| Graphics.LEFT);
			}

			graphics.drawImage(image, screenWidth / 2 - image.getWidth() / 2,
					screenHeight / 2 - image.getHeight() / 2, Graphics.TOP
							| Graphics.LEFT);

			// Same expiry rule as drawText, measured from imageStart.
			if (displayExpired == false && imageDuration != -1 && imageStart != 0
					&& System.currentTimeMillis() - imageStart > imageDuration * 1000) {

				displayExpired = true;
			}

			contentX = screenWidth / 2 - image.getWidth() / 2;
			contentY = screenHeight / 2 - image.getHeight() / 2;
		}
	}

	/**
	 * Puts the player's video on this canvas full screen and starts playback; getControl needs a
	 * realized player, so callers realize it first. Commands are built right away, and
	 * videoStarted then stops run() from repainting over the video. A missing VideoControl or any
	 * failure finishes the ad.
	 */
	private void startVideo() {

		try {

			videoControl = (VideoControl) player
					.getControl("javax.microedition.media.control.VideoControl");

			if (videoControl == null) {

				throw new Exception("No VideoControl!!");
			}

			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			videoControl.setDisplayFullScreen(true);

			videoControl.setVisible(true);

			graphics.setColor(videoBgColor);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			Display.getDisplay(midlet).setCurrent(this);

			player.start();

			imageLoaded = true;

			if (imageLoaded == true) {
				buildCommands();

				imageLoaded = false;
			}

			videoStarted = true;

		} catch (Exception e) {

			finishAd(false);
		}
	}

	/**
	 * On end of media hides the video and shows the replay screen: paint in state 2 draws the
	 * replay icon while replayVisible is set, and buildCommands has already placed a Replay key
	 * for video renders. Other events are ignored; the event is compared by reference with the
	 * constant.
	 */
	public final void playerUpdate(Player playerInstance, String event,
			Object data) {

		if (event == PlayerListener.END_OF_MEDIA) {

			videoEnded = true;
			replayVisible = true;
			screenState = 2;

			videoControl.setVisible(false);

			Display.getDisplay(midlet).setCurrent(this);
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Plays the video again from the start. After end of media the player only needs starting;
	 * during playback it is stopped and rewound to 0 when its time is known. If that throws, the
	 * player is deallocated and started again, and a second failure finishes the ad.
	 */
	private void resumeVideo() {
		try {

			replayVisible = false;
			videoControl.setVisible(true);

			if (player != null) {

				if (Display.getDisplay(midlet).getCurrent() instanceof Canvas) {

					videoControl.setDisplayFullScreen(true);

					repaint();
					serviceRepaints();
				}

				if (videoEnded == true) {

					videoEnded = false;
				} else {
					player.stop();

					if (player.getMediaTime() != Player.TIME_UNKNOWN) {
						player.setMediaTime(0);
					}
				}

				player.prefetch();
				player.realize();

				Display.getDisplay(midlet).setCurrent(this);

				player.start();
			}

		} catch (Exception e) {

			try {

				player.stop();
				player.deallocate();
				player.prefetch();
				player.realize();

				Display.getDisplay(midlet).setCurrent(this);

				player.start();

			} catch (Exception mediaError) {

				finishAd(false);
			}
		}
	}

	/**
	 * MIDP 2.0 defines a null command as doing nothing; some hosts throw instead.
	 */
	public void removeCommand(Command cmd) {
		if (cmd != null) {
			super.removeCommand(cmd);
		}
	}

	/**
	 * Reads the host's config, writes its defaults into that same table, and starts the first
	 * stage. staticAdPosition "1" means the bundled ad comes before the network one, so
	 * startDisplay runs first; otherwise startAdRequest fetches at once. A non-numeric timeout or
	 * proceedTime throws and finishes the ad.
	 */
	public WrapperCanvas(MIDlet midlet, Hashtable config) {

		currentLabel = "";
		secondaryMode = false;
		secondaryLabel = "";
		staticPending = false;
		adStarted = false;
		renderPending = false;
		commandsReady = false;
		isImageRender = false;
		isTextRender = false;
		staticDemo = false;
		nokiaDevice = false;
		recordPending = false;
		paramStore = null;

		try {
			if (adsDisabled) {
				return;
			}

			this.midlet = midlet;
			this.config = config;

			// Touch support decides elsewhere between EXIT and CANCEL command types and whether
			// the primary command becomes an overlay box.
			if (hasPointerEvents()) {
				pointerEvents = true;
			} else {
				pointerEvents = false;
			}

			// geoData "true" lets buildRequestParams send cell id and area code.
			if (config.containsKey("geoData")
					&& config.get("geoData").toString().toLowerCase().trim()
							.equals("true")) {

				geoEnabled = true;
			}

			// Demo mode needs the Random used for the pause before the bundled template.
			if (config.containsKey("staticDemo")
					&& config.get("staticDemo").toString().trim().equals("true")) {
				random = new Random();
				staticDemo = true;
			}

			// A missing showAt becomes "both", which matches none of the start, mid or end checks
			// elsewhere.
			if (!config.containsKey("showAt")) {
				config.put("showAt", "both");
			}

			showAt = config.get("showAt").toString();

			{
				// adTag is the bracketed label drawn at the top of text and image screens.
				final StringBuffer adTagString = new StringBuffer();
				adTagString.append("[");
				adTagString.append(adLabel);
				adTagString.append("]");

				adTag = adTagString.toString();
			}

			if (config.get("showAt").toString().equals("end")) {

				adsDisabled = true;
			}

			if (config.containsKey("timeout")) {

				timeoutSeconds = Integer.parseInt(config.get("timeout")
						.toString().trim());
			}

			if (config.containsKey("proceedTime")) {

				proceedTime = Integer.parseInt(config.get("proceedTime")
						.toString().trim());
			}

			if (!config.containsKey("viewMandatory")) {
				config.put("viewMandatory", "false");
			}

			if (!config.containsKey("staticAdOnlyOnFailure")) {
				config.put("staticAdOnlyOnFailure", "false");
			}

			if (!config.containsKey("staticAdPosition")) {
				config.put("staticAdPosition", "0");
			}

			if (!config.containsKey("staticAdPosition")) {
				config.put("staticAdPosition", "0");
			}

			if (resumeCommand != null) {
				removeCommand(resumeCommand);
			}

			if (primaryCommand != null) {
				removeCommand(primaryCommand);
			}

			if (skipCommand != null) {
				removeCommand(skipCommand);
			}

			if (cancelCommand != null) {
				removeCommand(cancelCommand);
			}

			mainThread = null;
			notifyThread = null;

			// running keeps both run() threads looping; it is cleared when the host app is started
			// or resumed.
			running = true;

			try {
				String positionKey = "";

				if (showAt.equals("start")) {
					positionKey = "staticAdPosition";
				} else if (showAt.equals("end")) {
					positionKey = "staticAdPosition";
				}

				// Only start and end read staticAdPosition here: showAt "start" with "1" shows the
				// bundled ad first, while "0", "2" or showAt "mid" go straight to the network.
				if (showAt.equals("start") && config.get(positionKey).equals("1")
						|| showAt.equals("end")
						&& config.get(positionKey).equals("1")) {

					startDisplay();
				} else {
					startAdRequest();
				}

			} catch (Exception e) {

				finishAd(false);
			}

		} catch (Exception ex) {

			finishAd(false);
		}
	}

	/**
	 * Rebuilds the primary and skip commands from the slot's key entries. With only-first "false"
	 * the primary shows keys[0]'s fixed label; with "true" it first shows the menu's first entry
	 * (saved in currentLabel), and after that entry was used (secondaryMode) the key label, a
	 * Replay key or the second entry (saved in secondaryLabel). In the remaining cases only video
	 * renders get a Replay primary. keys[1] adds a skip or exit command unless hidden; failures
	 * finish the ad.
	 */
	private void buildCommands() {

		try {

			overlayLabel = null;

			final Hashtable[] keys = (Hashtable[]) adSlots[0].get("key");

			removeCommand(resumeCommand);
			removeCommand(primaryCommand);
			removeCommand(skipCommand);
			removeCommand(cancelCommand);

			primaryCommand = null;

			final Vector commands = new Vector();

			String labelAttr = "";

			// At the end position a "label_end" attribute replaces "label" when keys[0] has one.
			if (config.get("showAt").equals("start")) {
				labelAttr = "label";

			} else if (config.get("showAt").equals("end")) {
				labelAttr = "label_end";
			}

			if (!keys[0].containsKey(labelAttr)) {
				labelAttr = "label";
			}

			if (keys[0].containsKey("only-first")
					&& keys[0].get("only-first").toString().equals("false")
					&& keys[0].containsKey(labelAttr)) {

				primaryCommand = new Command(
						keys[0].get(labelAttr).toString(),
						Command.OK, 1);

				commands.addElement(primaryCommand);

			} else if (keys[0].containsKey("only-first")
					&& keys[0].get("only-first").toString().equals("true")
					&& secondaryMode == false) {
				final int menuIndex = ((Integer) keys[0].get("menu"))
						.intValue();

				if (menus[menuIndex][0].containsKey("action")) {
					final int actionNo = ((Integer) menus[menuIndex][0]
							.get("action")).intValue();

					primaryCommand = new Command(actions[actionNo].get("label").toString(),
							Command.OK, 1);
					currentLabel = actions[actionNo].get("label").toString();

				} else if (menus[menuIndex][0].containsKey("render")) {

					final int renderNo = ((Integer) menus[menuIndex][0]
							.get("render")).intValue();

					primaryCommand = new Command(renders[renderNo].get("label").toString(),
							Command.OK, 1);
					currentLabel = renders[renderNo].get("label").toString();
				}

				commands.addElement(primaryCommand);

			} else if (keys[0].containsKey("only-first")
					&& keys[0].get("only-first").toString().equals("true")
					&& secondaryMode == true && keys[0].containsKey(labelAttr)) {

				final int menuIndex = ((Integer) keys[0].get("menu"))
						.intValue();

				// After the first entry, a video with two or more menu entries, or any render with
				// more than two, shows the key label, which opens the select list in
				// handleCommand; a 3-entry menu on an image render takes this branch since 3 > 2.
				if ((renders[renderIndex].get("type").equals("video") && menus[menuIndex].length >= 2)
						|| menus[menuIndex].length > 2) {

					primaryCommand = new Command(keys[0].get(
							labelAttr).toString(), Command.OK, 1);

					commands.addElement(primaryCommand);
				} else if ((renders[renderIndex].get("type").equals("video") && menus[menuIndex].length == 1)) {

					// replay command

					if (renders[renderIndex].containsKey("replay")) {

						replayLabel = renders[renderIndex].get("replay")
								.toString();
					}

					primaryCommand = new Command(replayLabel, Command.OK, 1);

					commands.addElement(primaryCommand);
				} else if (menus[menuIndex].length >= 2) {
					if (menus[menuIndex][1].containsKey("action")) {
						final int actionNo = ((Integer) menus[menuIndex][1]
								.get("action")).intValue();

						primaryCommand = new Command(actions[actionNo].get("label")
								.toString(), Command.OK, 1);
						secondaryLabel = actions[actionNo].get("label")
								.toString();

					} else if (menus[menuIndex][1].containsKey("render")) {

						final int renderNo = ((Integer) menus[menuIndex][1]
								.get("render")).intValue();

						primaryCommand = new Command(renders[renderNo].get("label")
								.toString(), Command.OK, 1);
						secondaryLabel = renders[renderNo].get("label")
								.toString();
					}

					commands.addElement(primaryCommand);
				}
			} else {

				if (renders[renderIndex].get("type").equals("video")) {

					// replay command

					if (renders[renderIndex].containsKey("replay")) {

						replayLabel = renders[renderIndex].get("replay")
								.toString();
					}

					primaryCommand = new Command(replayLabel, Command.OK, 1);

					commands.addElement(primaryCommand);
				}
			}

			// The skip command exists only with exactly two keys; it reads skipLabel at start or
			// mid and endExitLabel at end, the same rule commandAction uses to recognise it.
			if (keys.length == 2) {
				String value = "";

				if (config.get("showAt").toString().toLowerCase().equals(
						"start")
						|| config.get("showAt").toString().equals("mid")) {
					value = skipLabel;
				} else if (config.get("showAt").toString().toLowerCase().equals(
						"end")) {
					value = endExitLabel;
				}

				if (((keys[1].containsKey("hide") && !keys[1].get("hide")
						.equals("true")) || !keys[1].containsKey("hide"))) {

					// Touch devices get an EXIT-type command, others CANCEL; the platform places
					// keys by type.
					if (pointerEvents == true) {
						skipCommand = new Command(value, Command.EXIT, 2);
					} else {
						skipCommand = new Command(value, Command.CANCEL, 2);
					}

					commands.addElement(skipCommand);
				}
			}

			for (int i = 0; i < commands.size(); i++) {

				if (((Command) commands.elementAt(i)).equals(primaryCommand)) {

					// On touch screens showing text or an image the primary command becomes the
					// overlay box, tapped through pointerPressed, instead of a soft key.
					if (pointerEvents == true
							&& (isImageRender == true || isTextRender == true)) {
						overlayLabel = primaryCommand.getLabel().trim();
					} else {
						addCommand(primaryCommand);
					}
				}

				if (((Command) commands.elementAt(i)).equals(skipCommand)) {
					addCommand(skipCommand);
				}
			}

			setCommandListener(this);

		} catch (Exception e) {

			finishAd(false);

		}

		// Runs even after an exception, so commandsReady follows whichever primary command was
		// set.
		if (primaryCommand != null) {
			commandsReady = true;
		}

	}

	/**
	 * Called by the platform when this canvas leaves the screen. If a canvas is still current and
	 * all three display start times are non-zero, the duration clocks are switched off and, when
	 * two keys exist, the slot has a display-duration and the skip key was hidden, the skip
	 * command is added so the user can leave without waiting. A playing video is stopped and the
	 * primary command is swapped for Resume.
	 */
	protected final void hideNotify() {
		try {

			if (Display.getDisplay(midlet).getCurrent() instanceof Canvas) {

				if (imageStart == 0 || textStart == 0
						|| displayStart == 0) {

					return;
				}

				resetTimers();

				if (!adSlots[0].containsKey("key")) {

					return;
				}

				final Hashtable[] keys = (Hashtable[]) adSlots[0].get("key");

				if (keys.length != 2) {
					return;
				}

				final Vector commands = new Vector();

				String value = "";

				if (config.get("showAt").toString().toLowerCase().equals(
						"start")
						|| config.get("showAt").toString().toLowerCase().equals(
								"mid")) {
					value = skipLabel;
				} else if (config.get("showAt").toString().toLowerCase().equals(
						"end")) {
					value = endExitLabel;
				}

				boolean condition = false;

				if (adSlots != null
						&& adSlots[0].containsKey("display-duration")
						&& keys[1].containsKey("hide")
						&& keys[1].get("hide").toString().equals("true")) {

					condition = true;
				}

				if (condition == true) {

					if (pointerEvents == true) {
						skipCommand = new Command(value, Command.EXIT, 2);
					} else {
						skipCommand = new Command(value, Command.CANCEL, 2);
					}

					commands.addElement(skipCommand);

					addCommand((Command) commands.elementAt(0));

					setCommandListener(this);
				}

			}

			if (player != null && player.getState() == Player.STARTED) {

				player.stop();

				removeCommand(primaryCommand);

				if (renders[renderIndex].containsKey("resume")) {
					resumeLabel = renders[renderIndex].get("resume").toString();
				}

				// Resume label from the render's "resume" attribute when present; handleCommand
				// checks it before any other label.
				resumeCommand = new Command(resumeLabel, Command.OK, 1);

				addCommand(resumeCommand);
			}

		} catch (Exception e) {

			finishAd(false);

		}
	}

	/**
	 * Starts the bundled-ad path: loading screen, cleared UI state, adStarted set, and both worker
	 * threads started if not already running. Both threads run the same run() and pick their role
	 * by comparing themselves with mainThread and notifyThread. staticPending is set last; the
	 * notify thread loads the template on its next pass.
	 */
	private void startDisplay() {

		screenState = 4;

		screenWidth = getWidth();
		screenHeight = getHeight();

		resetPlayer();

		adStarted = true;

		Display.getDisplay(midlet).setCurrent(this);

		if (mainThread == null) {
			mainThread = new Thread(this);
			mainThread.start();
		}

		if (notifyThread == null) {
			notifyThread = new Thread(this);
			notifyThread.start();
		}

		staticPending = true;

	}

	/**
	 * Maps a resource name to the variant for this screen. From config "supportedScreens", e.g.
	 * "240x320|176x208", it sorts sizes widest first, picks the first one no larger than the
	 * screen, or the last when none fits, and then tries "/name_WxH.ext", the same with a capital
	 * X, and finally "/name.ext".
	 */
	private String getScreenResourceName(String resourceName) {

		screenWidth = getWidth();
		screenHeight = getHeight();

		int selectedWidth = 0;
		int selectedHeight = 0;

		if (config.containsKey("supportedScreens")) {

			final String[] sizes = split(config
					.get("supportedScreens").toString(), "|");
			final int[] widths = new int[sizes.length];
			final int[] heights = new int[sizes.length];

			for (int i = 0; i < sizes.length; i++) {

				final String[] parts = split(sizes[i].toLowerCase(),
						"x");

				widths[i] = Integer.parseInt(parts[0]);
				heights[i] = Integer.parseInt(parts[1]);
			}

			// Selection sort by width, descending.
			for (int i = 0; i < sizes.length - 1; i++) {
				String value = sizes[i];
				int max = widths[i];
				int width = widths[i];
				int height = heights[i];
				int index = i;

				for (int j = i; j < sizes.length - 1; j++) {

					if (widths[j + 1] > max) {
						max = widths[j + 1];
						index = j + 1;
					}
				}

				sizes[i] = sizes[index];
				widths[i] = widths[index];
				heights[i] = heights[index];

				sizes[index] = value;
				widths[index] = width;
				heights[index] = height;
			}

			// Then moves taller sizes forward among sizes of equal width, so 240x400 comes before
			// 240x320.
			for (int i = 0; i < sizes.length - 1; i++) {
				String value = sizes[i];
				int max = heights[i];

				int height = heights[i];
				int width = widths[i];
				int index = i;

				for (int j = i; j < sizes.length - 1; j++) {

					if (heights[j + 1] > max && widths[j + 1] == width) {

						max = heights[j + 1];
						width = widths[j + 1];

						index = j + 1;
					}
				}

				sizes[i] = sizes[index];
				widths[i] = widths[index];
				heights[i] = heights[index];

				sizes[index] = value;
				widths[index] = width;
				heights[index] = height;
			}

			// The first size fitting both dimensions wins: a 200x300 screen with 240x320 and
			// 176x208 selects 176x208.
			for (int i = 0; i < sizes.length; i++) {

				if (screenWidth >= widths[i] && screenHeight >= heights[i]) {

					selectedWidth = widths[i];
					selectedHeight = heights[i];

					break;
				}
			}

			// Falls back to the last size after sorting when nothing fits or the screen reports a
			// zero dimension.
			if (selectedWidth == 0 || selectedHeight == 0 || screenWidth == 0
					|| screenHeight == 0) {

				selectedWidth = widths[sizes.length - 1];
				selectedHeight = heights[sizes.length - 1];
			}

		}

		// The text after the last dot is the extension and earlier parts are joined again with
		// dots, so "a.b.png" gives base "a.b"; a name with no dot leaves base empty and the
		// substring throws.
		final String[] dotParts = split(resourceName, ".");
		final String ext = dotParts[dotParts.length - 1];

		String base = "";

		for (int i = 0; i < dotParts.length - 1; i++) {

			base += dotParts[i] + ".";
		}

		base = base.substring(0, base.length() - 1);

		// Without supportedScreens the size stays 0x0, so "/ad_0x0.png" is tried first for
		// "ad.png".
		String assetPath = "/" + base + "_" + selectedWidth + "x"
				+ selectedHeight + "." + ext;

		if (getClass().getResourceAsStream(
				ResourceManager.checkResource(assetPath)) == null) {
			assetPath = "/" + base + "_" + selectedWidth + "X" + selectedHeight
					+ "." + ext;

			if (getClass().getResourceAsStream(
					ResourceManager.checkResource(assetPath)) == null) {
				assetPath = "/" + base + "." + ext;
			}
		}

		return assetPath;
	}

	private String[] wrapText(String text) {

		final String fontText = text;

		final int maxWidth = screenWidth;
		String[] displayText = null;
		byte lineCounter = 0;
		int localWidth = 0;
		int txtBufferCount = 0;
		String[] localText;
		final StringBuffer wordBuffer = new StringBuffer();

		// The line array holds text width divided by screen width plus 5 lines; words past that
		// are dropped. screenWidth must be non-zero.
		localText = new String[(font.stringWidth(fontText) / maxWidth) + 5];

		try {

			for (int i = 0; i < fontText.length(); i++) {

				if (fontText.charAt(i) == '\n'
						|| fontText.charAt(i) == '\r'
						|| fontText.charAt(i) == '*') {
					continue;
				}

				wordBuffer.append(new StringBuffer().append(
						fontText.charAt(i)).toString());

				if ((fontText.charAt(i) == ' ')
						|| (i == fontText.length() - 1)) {
					// Reaching the width exactly also wraps; the new line's running width starts
					// at the word's width.
					if ((localWidth + font.stringWidth(wordBuffer.toString())) >= maxWidth) {

						localWidth = font.stringWidth(wordBuffer.toString());
						lineCounter++;

						if (lineCounter >= localText.length) {
							break;
						}

						if (localText[lineCounter] != null) {

							localText[lineCounter] = new StringBuffer()
									.append(localText[lineCounter]).append(
											wordBuffer.toString()).toString();
						} else {
							localText[lineCounter] = wordBuffer.toString();
						}

					} else {
						localWidth += font.stringWidth(wordBuffer.toString());

						if (localText[lineCounter] != null) {

							localText[lineCounter] = new StringBuffer()
									.append(localText[lineCounter]).append(
											wordBuffer).toString();
						} else {
							localText[lineCounter] = wordBuffer.toString();
						}
					}

					wordBuffer.delete(0, wordBuffer.length());

				}

			}

			for (int i = 0; i < localText.length; i++) {

				if (localText[i] != null) {
					txtBufferCount++;
				}
			}

			displayText = new String[txtBufferCount];

			for (int j = 0, i = 0; i < localText.length; i++) {

				if (localText[i] != null) {

					displayText[j] = localText[i];
					j++;
				}
			}

			return displayText;

		} catch (Exception fontWrapException) {

			finishAd(false);
		}

		return displayText;
	}

	/**
	 * Switches to render renderNo. Non-form renders first release the previous player, image and
	 * commands and reset the duration clocks; forms leave them so Close can return to the canvas
	 * beneath. Each type then sets screenState and its data: videos and network images are handed
	 * to the notify thread by flags, bundled images and text are prepared here, and forms are
	 * built and shown directly.
	 */
	private void showScreen(int renderNo) {

		replayVisible = false;
		isImageRender = false;
		isTextRender = false;

		renderIndex = renderNo;

		if (!renders[renderNo].get("type").equals("form")) {

			commandsReady = false;

			try {
				removeCommand(primaryCommand);

				// The player's stream is closed with it, since loadMedia kept it open for
				// playback.
				if (player != null && player.getState() != Player.CLOSED) {

					player.stop();
					player.deallocate();
					player.close();
					player = null;

					if (videoStream != null) {
						videoStream.close();
						videoStream = null;
					}
				}

				System.gc();

			} catch (Exception ex) {

				finishAd(false);
			}

			if (image != null) {
				image = null;
			}

			imageReady = false;
			videoStarted = false;
			resetTimers();

			imageStart = 0;
			textStart = 0;
			displayStart = 0;
		}

		if (renders[renderNo].get("type").equals("video")) {

			screenState = 2;

			try {
				int renderDuration = 0;

				if (adSlots[0].containsKey("display-duration")) {

					renderDuration = ((Integer) adSlots[0].get("display-duration"))
							.intValue();
				}

				Hashtable style = null;

				if (adSlots[0].containsKey("style")) {
					style = styles[((Integer) adSlots[0].get("style"))
							.intValue()];
				}

				// Colors are hex strings: "FF0000" parses to 0xFF0000; a missing style or
				// attribute gives black.
				if (style != null) {

					if (style.containsKey("background-color")) {
						videoBgColor = Integer.parseInt(style.get(
								"background-color").toString().trim(), 16);
					} else {
						videoBgColor = 0x000000;
					}
				} else {
					videoBgColor = 0x000000;
				}

				String source = renders[renderNo].get("data").toString();
				// width and height must be present as Integer values or the cast throws and
				// finishes the ad.
				final int width = ((Integer) renders[renderNo].get("width"))
						.intValue();

				final int height = ((Integer) renders[renderNo].get("height"))
						.intValue();

				videoUrl = source.trim();
				videoSource = videoSource.trim();

				// The notify thread loads the video from the network, or from resources for a
				// bundled ad, and starts it.
				videoPending = true;

			} catch (Exception e) {

				finishAd(false);

			}

		} else if (renders[renderNo].get("type").equals("image")) {

			isImageRender = true;
			screenState = 3;

			if (adSlots[0].containsKey("display-duration")) {

				imageDuration = ((Integer) adSlots[0].get("display-duration"))
						.intValue();
			}

			imageUrl = renders[renderNo].get("data").toString().trim();

			Hashtable style = null;

			if (adSlots[0].containsKey("style")) {
				style = styles[((Integer) adSlots[0].get("style"))
						.intValue()];
			}

			if (style != null) {

				if (style.containsKey("background-color")) {

					imageBgColor = Integer.parseInt(style.get(
							"background-color").toString().trim(), 16);
				} else {
					imageBgColor = 0x000000;
				}

			} else {
				imageBgColor = 0x000000;
			}

			// A bundled ad loads the image here from resources; a missing resource leaves image
			// null but still marks it ready, so paint shows only background and label. Network
			// images are fetched by the notify thread.
			if (adStarted == true) {

				try {
					image = Image.createImage(ResourceManager
							.checkResource(getScreenResourceName(imageUrl)));
				} catch (Exception e) {

				}

				imageLoaded = true;
				imageReady = true;

			} else {
				imagePending = true;
			}

		} else if (renders[renderNo].get("type").equals("text")) {

			isTextRender = true;

			if (adSlots[0].containsKey("display-duration")) {

				textDuration = ((Integer) adSlots[0].get("display-duration"))
						.intValue();
			}

			// Fonts and colors come from the render's style; the slot's style, if any, then
			// overrides only the background.
			Hashtable style = null;

			if (renders[renderNo].containsKey("style")) {

				style = styles[((Integer) renders[renderNo].get("style"))
						.intValue()];
			}

			Hashtable advStyle = null;

			if (adSlots[0].containsKey("style")) {
				advStyle = styles[((Integer) adSlots[0].get("style"))
						.intValue()];
			}

			if (style != null) {

				if (style.containsKey("font-face")) {
					parseFontFace(style.get("font-face").toString());
				} else {
					parseFontFace("");
				}

				if (style.containsKey("font-style")) {
					parseFontStyle(style.get("font-style").toString());
				} else {
					parseFontStyle("");
				}

				if (style.containsKey("font-size")) {
					parseFontSize(style.get("font-size").toString());
				} else {
					parseFontSize("");
				}

				if (style.containsKey("background-color")) {
					textBgColor = Integer.parseInt(style.get(
							"background-color").toString().trim(), 16);
				} else {
					textBgColor = 0x000000;
				}

				font = Font.getFont(fontFace, fontStyle, fontSize);

				if (style.containsKey("foreground-color")) {
					foregroundColor = Integer.parseInt(style.get(
							"foreground-color").toString().trim(), 16);
				} else {
					foregroundColor = 0x000000;
				}

				if (style.containsKey("highlight-color")) {
					highlightColor = Integer.parseInt(style.get(
							"highlight-color").toString().trim(), 16);
				} else {
					highlightColor = 0xFFFFFF;
				}
			} else {
				parseFontFace("");
				parseFontStyle("");
				parseFontSize("");
				textBgColor = 0x000000;
				font = Font.getFont(fontFace, fontStyle, fontSize);
				foregroundColor = 0x000000;
				highlightColor = 0xFFFFFF;
			}

			if (advStyle != null) {

				if (advStyle.containsKey("background-color")) {
					textBgColor = Integer.parseInt(advStyle.get(
							"background-color").toString().trim(), 16);
				} else {
					textBgColor = 0x000000;
				}
			}

			// The duration clock starts now; drawText checks it against textDuration.
			textStart = System.currentTimeMillis();

			textData = renders[renderNo].get("data").toString();

			// Wrapping measures with the font chosen above, so the font must be set before this
			// call.
			textLines = wrapText(textData);

			notifyCurrentRenderOnce();

			renderPending = true;

			buildCommands();

			// screenState changes only after lines and commands exist, so paint never draws a
			// half-built text screen.
			screenState = 1;

		} else if (renders[renderNo].get("type").equals("form")) {

			notifyCurrentRenderOnce();
			form = null;

			if (renders[renderNo].containsKey("title")) {
				form = new Form("[" + adLabel + "] "
						+ renders[renderNo].get("title").toString());
			} else {
				form = new Form("[" + adLabel + "]");
			}

			final Hashtable[] formElements = (Hashtable[]) renders[renderNo]
					.get("form-elements");

			final Vector commands = new Vector();

			boolean submitAdded = false;
			boolean closeAdded = false;

			// Element names are matched case-insensitively; unknown names add nothing.
			for (int i = 0; i < formElements.length; i++) {

				if (formElements[i].get("form-element").toString().toLowerCase()
						.equals("TextField".toLowerCase())) {

					String fieldLabel = "";

					// A text field holds up to 30 characters unless max-size is given.
					int maxSize = 30;

					if (formElements[i].containsKey("label")) {
						fieldLabel = formElements[i].get("label")
								.toString();
					}

					if (formElements[i].containsKey("max-size")) {
						maxSize = ((Integer) formElements[i].get("max-size"))
								.intValue();
					}

					if (formElements[i].containsKey("constraints")) {
						parseConstraints(formElements[i].get("constraints")
								.toString());
					} else {
						parseConstraints("");
					}

					final TextField textField = new TextField(fieldLabel, "",
							maxSize, constraints);

					form.append(textField);
				} else if (formElements[i].get("form-element").toString()
						.toLowerCase().equals("ChoiceGroup".toLowerCase())) {

					String label = "";
					String[] groupElements;

					if (formElements[i].containsKey("label")) {
						label = formElements[i].get("label").toString();
					}

					if (formElements[i].containsKey("choice-type")) {
						parseChoiceType(formElements[i].get("choice-type")
								.toString());
					} else {
						parseChoiceType("");
					}

					groupElements = (String[]) formElements[i]
							.get("element-data");

					final ChoiceGroup choiceGroup = new ChoiceGroup(label,
							choiceType, groupElements, null);

					// A ChoiceGroup style applies one font to all its choices.
					if (formElements[i].containsKey("style")) {

						final int style = ((Integer) formElements[i]
								.get("style")).intValue();

						if (styles[style].containsKey("font-face")) {
							parseFontFace(styles[style].get("font-face")
									.toString());
						} else {
							parseFontFace("");
						}

						if (styles[style].containsKey("font-style")) {
							parseFontStyle(styles[style].get("font-style")
									.toString());
						} else {
							parseFontStyle("");
						}

						if (styles[style].containsKey("font-size")) {
							parseFontSize(styles[style].get("font-size")
									.toString());
						} else {
							parseFontSize("");
						}

						final Font groupFont = Font.getFont(fontFace, fontStyle,
								fontSize);

						for (int j = 0; j < choiceGroup.size(); j++) {

							choiceGroup.setFont(j, groupFont);
						}
					}

					form.append(choiceGroup);
				} else if (formElements[i].get("form-element").toString()
						.toLowerCase().equals("DateField".toLowerCase())) {

					String label = "";
					if (formElements[i].containsKey("label")) {
						label = formElements[i].get("label").toString();
					}

					if (formElements[i].containsKey("date-type")) {
						parseDateType(formElements[i].get("date-type")
								.toString());
					} else {
						parseDateType("");
					}

					// Dates are entered in GMT.
					final DateField dateField = new DateField(label, dateType,
							TimeZone.getTimeZone("GMT"));

					form.append(dateField);
				} else if (formElements[i].get("form-element").toString()
						.toLowerCase().equals("submit".toLowerCase())) {

					// Submit and close elements only supply command labels; the fields are updated
					// so commandAction recognises the chosen text, and "Submit" and "Close"
					// defaults are added when absent.
					submitAdded = true;
					submitLabel = formElements[i].get("label").toString();
					final Command submitCommand = new Command(submitLabel,
							Command.OK, 1);

					commands.addElement(submitCommand);
				} else if (formElements[i].get("form-element").toString()
						.toLowerCase().equals("close".toLowerCase())) {

					closeAdded = true;
					closeLabel = formElements[i].get("label").toString();
					final Command closeCommand = new Command(closeLabel,
							Command.BACK, 2);

					commands.addElement(closeCommand);
				}
			}

			if (submitAdded == false) {
				final Command submitCommand = new Command(submitLabel,
						Command.OK, 1);

				commands.addElement(submitCommand);
			}

			if (closeAdded == false) {
				final Command closeCommand = new Command(closeLabel,
						Command.BACK, 2);

				commands.addElement(closeCommand);
			}

			for (int i = 0; i < commands.size(); i++) {

				form.addCommand((Command) commands.elementAt(i));
			}

			form.setCommandListener(this);
			// The form render's notify URLs are sent by the notify thread.
			renderPending = true;
			Display.getDisplay(midlet).setCurrent(form);
		}
	}

	/**
	 * Percent-escapes only space, '-', '/', ':', '<' and '>' and leaves every other character
	 * unchanged, so "a b/c" becomes "a%20b%2Fc"; null returns null.
	 */
	private static String urlEncode(String text) {

		if (text == null) {
			return null;
		}

		final StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			final char current = text.charAt(i);

			switch (current) {
			case ' ':
				buffer.append("%20");
				break;
			case '-':
				buffer.append("%2D");
				break;
			case '/':
				buffer.append("%2F");
				break;
			case ':':
				buffer.append("%3A");
				break;
			case '<':
				buffer.append("%3C");
				break;
			case '>':
				buffer.append("%3E");
				break;
			default:
				buffer.append(current);
				break;
			}
		}

		return buffer.toString();
	}

	/**
	 * Runs on the notify thread after buildRequestParams. It fetches the zone's response,
	 * prefetches end-position responses for each config "cache" id, then processes the cached zone
	 * response or finishes. A failed zone fetch raises the mandatory alert when required; while
	 * that alert is up the rest is skipped, and Retry sets loadPending to run this again.
	 */
	private void loadAds() {

		final String zoneKey = "zoneId";

		if (config.containsKey(zoneKey)) {

			// The zone id is both the last query value and the cache key, so a cached response for
			// the zone is reused until finishAd removes it.
			final boolean fetched = fetchToCache(requestUrl + "&showat="
					+ urlEncode(config.get("showAt").toString()) + "&zoneid="
					+ urlEncode(config.get(zoneKey).toString()), config.get(
					zoneKey).toString());

			if (fetched) {
				removeCommand(cancelCommand);
				requestStart = 0;
			}

			if (!fetched) {

				if (skipToMainApp) {
					return;
				}

				showMandatoryAlert();
			}
		}

		if (!mandatoryAlert && config.containsKey("cache")) {

			// Prefetching stops at the first failure; cacheUrls comes from the same config key in
			// buildRequestParams.
			for (int i = 0; i < cacheUrls.length; i++) {

				final boolean fetched = fetchToCache(requestUrl
						+ "&showat=end&zoneid=" + urlEncode(cacheUrls[i]),
						cacheUrls[i]);

				if (fetched) {
					removeCommand(cancelCommand);
					requestStart = 0;
				}

				if (!fetched) {
					break;
				}
			}
		}

		if (!mandatoryAlert && config.containsKey(zoneKey)
				&& responseCache.containsKey(config.get(zoneKey).toString())) {

			processResponse((byte[]) responseCache.get(config.get(zoneKey)
					.toString()));

			return;
		}

		if (!mandatoryAlert) {
			finishAd(false);
		}
	}

	/**
	 * Loop for both worker threads, paced to about one pass per 80 ms. The main thread handles
	 * input lockouts, display expiry and proceedTime, hands control to the host app when finishAd
	 * asked for it, and repaints. The notify thread sends queued notifications and performs
	 * flagged work in a fixed order: bundled template, request parameters, ad load, image, video,
	 * render notifications. Any exception ends the ad.
	 */
	public final void run() {

		try {
			while (true) {

				// the notify thread finishes a pass queued before the ad ended
				if (running == false && !(Thread.currentThread() == notifyThread && notifyPending)) {

					break;
				}

				if (Thread.currentThread() == mainThread) {

					// A tap locks input and runs the progress dots for up to 10 s from pressTime;
					// a command press locks input for 1 s.
					if (commandsReady == true && pointerDown == true
							&& pointerHeld == false) {
						pointerBlocked = true;
						loadingAnimating = true;

						if (pressTime != 0) {

							if ((System.currentTimeMillis() - pressTime) >= 10000) {
								pressTime = System.currentTimeMillis();

								loadingAnimating = false;

								pointerDown = false;

								pointerBlocked = false;
							}
						}
					} else if (commandsReady == true && pointerHeld
							&& pointerDown == false) {

						pointerBlocked = true;

						if (pressTime != 0) {

							if ((System.currentTimeMillis() - pressTime) >= 1000) {
								pressTime = System.currentTimeMillis();

								pointerHeld = false;

								pointerBlocked = false;
							}
						}
					}

					// Runs once: timeoutNotified stays set, and actionTaken, set when the user
					// chose a menu action, suppresses it.
					if (displayExpired == true && actionTaken == false
							&& timeoutNotified == false) {

						final Hashtable display = adSlots[0];

						if (display.containsKey("timeout-notify")) {

							final String[] urls = (String[]) display
									.get("timeout-notify");

							for (int k = 0; k < urls.length; k++) {
								addPendingNotify(null, urls[k].trim(), false);
							}

							notifyPending = true;
						}

						skipAd();

						timeoutNotified = true;
					}

					// With proceedTime 10 and proceedStart 11 s ago, 11000 >= 10000 gives up on
					// the request and finishes the ad.
					if (timedOut == true && proceedTime != -1
							&& proceedStart != 0
							&& (System.currentTimeMillis() - proceedStart) >= (proceedTime * 1000)) {

						removeCommand(cancelCommand);

						proceedStart = 0;
						requestStart = 0;
						timedOut = false;

						finishAd(false);
					}

				}

				// At start, staticAdPosition "2" shows the bundled ad after the network one unless
				// staticAdOnlyOnFailure is "true" and a network response was shown. The thread
				// fields are cleared so startDisplay starts new threads, and this thread exits.
				if (Thread.currentThread() == mainThread
						&& skipToMainApp == true
						&& config.get("showAt").equals("start")) {

					this.removeCommand(this.resumeCommand);
					this.removeCommand(this.primaryCommand);
					this.removeCommand(this.skipCommand);
					this.removeCommand(this.cancelCommand);

					if (config.get("staticAdPosition").equals("2")
							&& (!staticFailed || !config.get(
									"staticAdOnlyOnFailure").equals("true"))) {
						skipToMainApp = false;
						mainThread = null;
						notifyThread = null;
						startDisplay();

						break;
					}

					((AdEventListener) midlet).constructorMainApp();
					((AdEventListener) midlet).startMainApp();

					// running is cleared so both threads stop; the notify thread still finishes a
					// queued pass first.
					skipToMainApp = false;
					running = false;
					mainThread = null;

					break;
				} else if (Thread.currentThread() == mainThread
						&& resumeMainPending == true
						&& config.get("showAt").equals("mid")) {

					((AdEventListener) midlet).resumeMainApp();

					// Mid position: the host app resumes and the threads stop.
					resumeMainPending = false;
					running = false;
					mainThread = null;
					break;
				} else if (Thread.currentThread() == notifyThread) {

					if (notifyPending) {
						// cleared before the pass, so a URL queued while it runs sets it again
						notifyPending = false;

						// Each URL is marked "true" before it is sent, so a failed send is not
						// retried.
						for (final Enumeration e = pendingNotifies.keys(); e.hasMoreElements();) {

							String url = ((String) e.nextElement());

							if (pendingNotifies.containsKey(url)
									&& pendingNotifies.get(url)
											.equals("false")) {

								pendingNotifies.put(url, "true");

								String notifyData = (String) pendingData.get(url);
								boolean response = expectResponse.containsKey(url);

								url = url.trim();

								HttpConnection request = null;
								InputStream responseStream = null;
								OutputStream out = null;

								try {
									request = (HttpConnection) Connector.open(
											url, Connector.READ_WRITE);

									if (userAgent != null
											&& userAgent.trim().length() != 0) {

										request.setRequestProperty(
												"User-Agent", userAgent);
									}

									int rc = 0;

									// With a body the request is a POST of data= and the encoded
									// body; without one it uses the connection's default method.
									if (notifyData != null) {
										final String buffer = "data="
												+ urlEncode(notifyData);

										request
												.setRequestMethod(HttpConnection.POST);
										request
												.setRequestProperty(
														"Content-Type",
														"application/x-www-form-urlencoded");
										request
												.setRequestProperty(
														"Content-length",
														String
																.valueOf(buffer
																		.getBytes().length));

										out = request.openOutputStream();

										final byte[] message = buffer
												.getBytes();
										out.write(message);

									}

									rc = request.getResponseCode();

									// Only URLs queued with a reply expected, from ping actions
									// and form submits, read the body; it is shown in an info
									// alert, "Thank You" when empty, whose dismissal calls
									// returnFromAd.
									if (response && rc == HttpConnection.HTTP_OK) {

										responseStream = request
												.openInputStream();

										int contentLength = (int) request
												.getLength();

										byte[] raw = readBody(responseStream,
												contentLength);

										// A ping, having no body, also queues the current action's
										// notify URLs after a successful reply.
										if (notifyData == null) {
											notifyCurrentAction();
										}

										{
											String info = "Thank You";
											if (raw.length != 0) {
												info = new String(raw);
											}

											infoAlert = new Alert("Info", info,
													null, AlertType.INFO);
											infoAlert.setTimeout(Alert.FOREVER);
											infoAlert.setCommandListener(this);
											Display.getDisplay(midlet)
													.setCurrent(infoAlert);
										}
									}

								} catch (Exception ex) {

								} finally {

									try {

										if (responseStream != null) {
											responseStream.close();
										}

										if (out != null) {
											out.close();
										}

										if (request != null) {
											request.close();
										}

										System.gc();
									} catch (Exception ex) {

									}
								}
							}
						}
					}

					if (staticPending) {

						// nextInt() >>> 1 lies in 0 to 2^31-1 and modulo 1001 gives 0 to 1000, so
						// the pause is 2000 to 3000 ms.
						if (staticDemo) {
							long maxPause = 3000;
							long minPause = 2000;
							Thread.sleep(minPause
									+ (Math.abs(random.nextInt() >>> 1) % (maxPause
											- minPause + 1)));
						}

						// Template name from config "staticAdTemplate", else a default per
						// position; for other positions it stays empty.
						String xmlAd = "";

						if (showAt.equals("start")) {

							if (config.containsKey("staticAdTemplate")) {
								xmlAd = config.get("staticAdTemplate")
										.toString();
							} else {
								xmlAd = "staticAd_start.txt";
							}

						} else if (showAt.equals("end")) {

							if (config.containsKey("staticAdTemplate")) {
								xmlAd = config.get("staticAdTemplate")
										.toString();
							} else {
								xmlAd = "staticAd_end.txt";
							}
						}

						InputStream adstream = getClass().getResourceAsStream(
								ResourceManager.checkResource("/" + xmlAd));

						try {
							// available() is taken as the whole resource length.
							byte[] response = new byte[adstream.available()];
							int bytesRead = 0;

							while (bytesRead != response.length) {
								bytesRead += adstream.read(response,
										bytesRead, response.length - bytesRead);
							}

							processResponse(response);
						} catch (Exception e) {

							// When the template can't be read: with "1" the network request
							// follows, with "2" the start position goes to the host app and the
							// end position exits.
							if (showAt.equals("start")) {
								if (config.get("staticAdPosition").equals("1")) {
									startAdRequest();
								} else if (config.get("staticAdPosition")
										.equals("2")) {
									finishAd(false);
								}
							} else {
								if (config.get("staticAdPosition").equals("1")) {
									startAdRequest();
								} else if (config.get("staticAdPosition")
										.equals("2")) {

									Display.getDisplay(midlet).setCurrent(null);
									midlet.notifyDestroyed();
								}
							}
						} finally {
							try {
								adstream.close();
							} catch (Exception e) {

							}
						}

						staticPending = false;
					}

					if (recordPending) {

						// Deferred parameter building for devices matched in startAdRequest; it
						// sets loadPending, so the ad load below follows in the same pass.
						buildRequestParams();
						recordPending = false;
					}

					if (loadPending) {

						loadAds();

						loadPending = false;
					}

					if (imagePending) {

						// The render's notify-once URLs are queued before the download starts.
						notifyCurrentRenderOnce();
						loadMedia(imageUrl, 1);
						imagePending = false;
					}

					if (videoPending) {

						notifyCurrentRenderOnce();

						// Network video is streamed; a bundled ad plays a 3GPP resource chosen for
						// the screen size.
						if (adStarted == false) {

							loadMedia(videoUrl, 2);
						} else {

							player = Manager.createPlayer(
									getClass()
											.getResourceAsStream(
													ResourceManager
															.checkResource(getScreenResourceName(videoUrl))),

									"video/3gpp");

							renderPending = true;

							player.addPlayerListener(this);

							player.prefetch();
							player.realize();

							startVideo();
						}

						videoPending = false;
					}

					if (renderPending) {

						// Sends the render's notify URLs each time a render is shown; showScreen,
						// loadMedia and the bundled video path set the flag.
						notifyCurrentRender();

						renderPending = false;
					}
				}

				frameStart = System.currentTimeMillis();

				// Repaints stop once video plays, so the canvas doesn't draw over it.
				if (Thread.currentThread() == mainThread && videoStarted == false) {
					repaint();
					serviceRepaints();
				}

				frameEnd = System.currentTimeMillis();
				frameTime = frameEnd - frameStart;

				// If the pass took 30 ms the thread sleeps 50 ms; a pass of 80 ms or more only
				// yields.
				if (frameTime < 80) {
					Thread.sleep(80 - frameTime);
				} else {
					Thread.yield();
				}
			}

		} catch (Exception e) {

			finishAd(false);

		}
	}

	/**
	 * Returns the key followed by checksumDigits of the value, or the value itself when the key is
	 * null or empty. The round trip through getBytes uses the platform's default encoding.
	 */
	private String encodeParam(String param, String key) {

		if (key != null && !key.equals("")) {

			final String chksumStr = checksumDigits(param, key);
			String encodedParam = key.trim() + chksumStr;
			encodedParam = new String(encodedParam.getBytes());

			return encodedParam;
		}

		return param;
	}

	/**
	 * Reduces the key to one digit and shifts each digit of the input by it. Each uppercased key
	 * character adds itself when it is a digit and its character code otherwise, so "A1" gives
	 * "651". Digits are then summed until one remains: 6+5+1 = 12, then 1+2 = 3. An input
	 * character at position j of digitOrder outputs j+3, or j+3-10 when that reaches 10, so
	 * position 8 gives 1; characters not in digitOrder are dropped. Any exception returns null.
	 */
	private String checksumDigits(String inputString, String key) {

		try {
			String intString = "";
			final String keyToDig = key.toUpperCase();
			int i = 0;

			for (i = 0; i < keyToDig.length(); i++) {
				String keyDigit = new StringBuffer().append(keyToDig.charAt(i))
						.toString();

				try {
					intString += Integer.parseInt(keyDigit);
				} catch (NumberFormatException ne) {
					char keyDig = keyToDig.charAt(i);
					intString += (int) keyDig;
				}
			}

			intString = intString.trim();

			StringBuffer intStringBuffer = new StringBuffer();

			for (i = 0; i < intString.length(); i++) {
				char tempChr = intString.charAt(i);
				intStringBuffer.append(tempChr);
			}

			int sum;

			// Sum the digits repeatedly until a single digit remains
			while (intStringBuffer.length() > 1) {
				sum = 0;

				for (i = 0; i < intStringBuffer.length(); i++) {
					StringBuffer tempStrBuffer = new StringBuffer();

					tempStrBuffer.append(intStringBuffer.charAt(i));

					sum += Integer.parseInt(new String(tempStrBuffer));
				}

				intStringBuffer = new StringBuffer(sum + "");
			}

			int sumOfkeyDigit = Integer
					.parseInt(new String(intStringBuffer));
			StringBuffer checkSumBuffer = new StringBuffer();

			for (i = 0; i < inputString.length(); i++) {
				for (int j = 0; j < digitOrder.length; j++) {

					if (inputString.charAt(i) == digitOrder[j]) {

						if ((j + sumOfkeyDigit) < digitOrder.length) {
							checkSumBuffer.append((j + sumOfkeyDigit));
						} else {
							final int difference = (j + sumOfkeyDigit - digitOrder.length);

							checkSumBuffer.append(Math.abs(difference));
						}

						break;
					}
				}
			}

			return new String(checkSumBuffer);
		} catch (Exception ce) {

			return null;

		}
	}

	/**
	 * Starts the network path: loading screen, both threads, the user agent and the base request
	 * URL with screen size and a version tag. Most devices get their request parameters appended
	 * here at once; devices matching the vendor check read the settings store first and leave
	 * parameter building to the notify thread. Either way buildRequestParams ends by setting
	 * loadPending.
	 */
	private void startAdRequest() {

		// lastWidth and lastHeight let paint rewrap text when the screen size changes.
		lastWidth = screenWidth = getWidth();
		lastHeight = screenHeight = getHeight();

		resetPlayer();

		Display.getDisplay(midlet).setCurrent(this);
		if (mainThread == null) {
			mainThread = new Thread(this);
			mainThread.start();
		}

		if (notifyThread == null) {

			notifyThread = new Thread(this);
			notifyThread.start();
		}

		screenState = 4;

		try {

			// Properties are read through ResourceManager.checkJadParam; without a platform
			// property the user agent stays empty and the header is not sent.
			String profile = System.getProperty(ResourceManager
					.checkJadParam("microedition.profiles"));
			String configuration = System.getProperty(ResourceManager
					.checkJadParam("microedition.configuration"));
			String platform;

			if ((platform = System.getProperty(ResourceManager
					.checkJadParam("microedition.platform"))) != null) {

				userAgent = platform + " Profile/" + profile
						+ " Configuration/" + configuration;

				if (userAgent.toLowerCase().indexOf("nokia") != -1) {

					nokiaDevice = true;
				}
			}

		} catch (Exception e) {

		}

		requestUrl = "http://a.vserv.mobi/delivery/adapi.php?ua="
				+ urlEncode(userAgent) + "&sw=" + screenWidth + "&sh="
				+ screenHeight + "&vr=" + urlEncode("j" + "0.1.17") + "&app=1";

		if (nokiaDevice == false) {
			buildRequestParams();
		} else {

			try {
				final int maxLength = 32;

				String storePrefix = "vssettings";
				int storePrefixLength = storePrefix.length();
				String midletName;
				int midletNameLen = midlet.getAppProperty(
						ResourceManager.checkJadParam("MIDlet-Name"))
						.toString().trim().length();
				// Store names allow 32 characters: 32 - 10 - 1 = 21 remain for the MIDlet name
				// after the prefix and '_', so a 30-character name is cut to its first 21.
				int midletSpaceLeft = (maxLength - storePrefixLength) - 1;

				// Keep the record store name within 32 characters
				if ((midletSpaceLeft > 0) && (midletNameLen > midletSpaceLeft)) {
					midletName = midlet.getAppProperty(
							ResourceManager.checkJadParam("MIDlet-Name"))
							.toString().trim().substring(0, midletSpaceLeft);
				} else {
					midletName = midlet.getAppProperty(
							ResourceManager.checkJadParam("MIDlet-Name"))
							.toString().trim();
				}

				storeName = "vssettings" + "_" + midletName;

				openRecordStore();

				// A new store gets record 1 = "0" and firstLaunch false; otherwise record 1 = "1",
				// written by processResponse, sets firstLaunch.
				if (paramStore.getNumRecords() == 0
						&& paramStore.getNextRecordID() == 1) {
					byte[] data = "0".getBytes();

					try {
						paramStore.addRecord(data, 0, data.length);
					} catch (Exception e) {

					}

					firstLaunch = false;

				} else {

					String state = readRecord(1);

					if (state.equals("1")) {
						firstLaunch = true;
					} else {
						firstLaunch = false;
					}
				}

				closeRecordStore();

				recordPending = true;

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Appends device and app details to requestUrl, each in its own try so a missing property
	 * drops only that parameter. Values found once (device id, network codes, cell data) are
	 * cached statically. Network and country codes, and cell data when geoData is on, are sent
	 * only when firstLaunch is set, and demo mode skips all of this. Cache clearing and the cache
	 * list apply either way, and loadPending is set last so the URL is complete before loadAds
	 * runs.
	 */
	private void buildRequestParams() {

		if (staticDemo == false) {

			try {
				if (midlet.getAppProperty(ResourceManager
						.checkJadParam("MIDlet-Name")) != null) {

					requestUrl += "&mn="
							+ urlEncode(midlet.getAppProperty(ResourceManager
									.checkJadParam("MIDlet-Name")));
				}
			} catch (Exception e) {

			}

			try {
				if (System.getProperty(ResourceManager
						.checkJadParam("video.encodings")) != null) {

					if (System.getProperty(
							ResourceManager.checkJadParam("video.encodings"))
							.indexOf("video/3gpp") != -1) {
						requestUrl += "&vs3=1";
					} else {
						requestUrl += "&vs3=0";
					}

				}
			} catch (Exception e) {

			}

			try {
				if (midlet.getAppProperty(ResourceManager
						.checkJadParam("jadParam")) != null) {

					config.put("jadParam",
							midlet.getAppProperty(
									ResourceManager.checkJadParam("jadParam"))
									.toString().trim());
				}
			} catch (Exception e) {

			}

			try {

				if (midlet.getAppProperty(ResourceManager
						.checkJadParam("vservParam")) != null) {

					config.put("vservParam",
							midlet.getAppProperty(
									ResourceManager
											.checkJadParam("vservParam"))
									.toString().trim());
				}
			} catch (Exception e) {

			}

			try {
				if (config.containsKey("vservParam")) {
					requestUrl += "&"
							+ urlEncode(config.get("vservParam")
									.toString().trim());
				}
			} catch (Exception e) {

			}

			try {
				if (config.containsKey("vservJarParam")) {
					requestUrl += "&"
							+ urlEncode(config.get("vservJarParam")
									.toString().trim());
				}
			} catch (Exception e) {

			}

			try {
				if (config.containsKey("categoryId")) {
					requestUrl += "&zc="
							+ urlEncode(config.get("categoryId")
									.toString().trim());
				}
			} catch (Exception e) {

			}

			try {
				if (midlet
						.getAppProperty(ResourceManager
								.checkJadParam("MIDlet-Certificate-1-1")) != null) {

					requestUrl += "&sg=1";
				}
			} catch (Exception e) {

			}

			try {
				if (hasPointerEvents()) {

					requestUrl += "&ts=1";
				}
			} catch (Exception e) {

			}

			try {
				if (System.getProperty(ResourceManager
						.checkJadParam("microedition.pim.version")) != null) {

					requestUrl += "&ps=1";
				}
			} catch (Exception e) {

			}

			try {
				if (System.getProperty(ResourceManager
						.checkJadParam("microedition.locale")) != null) {

					requestUrl += "&lc="
							+ urlEncode(System
									.getProperty(ResourceManager
											.checkJadParam("microedition.locale")));
				}
			} catch (Exception e) {

			}

			try {

				// The device id is the first listed property with at least 8 non-blank characters;
				// it is sent encoded with the zone id as key, and a missing zoneId throws here and
				// omits the parameter.
				if (imei == null) {

					Vector deviceProps = new Vector();
					deviceProps.addElement("phone.imei");
					deviceProps.addElement("com.nokia.IMEI");
					deviceProps.addElement("com.nokia.mid.imei");
					deviceProps.addElement("com.sonyericsson.imei");
					deviceProps.addElement("IMEI");
					deviceProps.addElement("com.motorola.IMEI");
					deviceProps.addElement("com.samsung.imei");
					deviceProps.addElement("com.siemens.imei");
					deviceProps.addElement("com.lge.imei");

					boolean propFound = false;

					for (Enumeration e = deviceProps.elements(); e
							.hasMoreElements();) {

						String prop = (String) e.nextElement();

						String value = System.getProperty(ResourceManager
								.checkJadParam(prop));

						if (value != null && value.trim().length() >= 8) {
							propFound = true;
							imei = value;
							requestUrl += "&im="
									+ urlEncode(encodeParam(imei, config.get(
											"zoneId").toString().trim()));
							break;
						}
					}

					if (propFound == false) {
						imei = null;
					}
				} else {
					requestUrl += "&im="
							+ urlEncode(encodeParam(imei, config
									.get("zoneId").toString().trim()));
				}
			} catch (Exception e) {

			}

			try {
				if (System.getProperty(ResourceManager
						.checkJadParam("wireless.messaging.sms.smsc")) != null) {
					requestUrl += "&smsc="
							+ urlEncode(System
									.getProperty(ResourceManager
											.checkJadParam("wireless.messaging.sms.smsc")));
				}
			} catch (Exception e) {

			}

			if (firstLaunch == true) {

				boolean mncInCombination = false;
				try {
					if (mnc == null) {
						Vector mncProps = new Vector();
						mncProps.addElement("com.nokia.mid.mnc");
						mncProps.addElement("MNC");
						mncProps.addElement("device.mnc");
						mncProps.addElement("system.mnc");
						mncProps.addElement("sim.mnc");
						mncProps.addElement("com.sonyericsson.net.mnc");
						mncProps.addElement("com.lge.net.mnc");
						mncProps.addElement("com.lge.net.hmnc");
						mncProps.addElement("com.nokia.mid.networkid");

						boolean propFound = false;

						for (Enumeration e = mncProps.elements(); e
								.hasMoreElements();) {

							String prop = (String) e.nextElement();

							String value = System.getProperty(ResourceManager
									.checkJadParam(prop));

							// Each candidate is stored before the test, and it is reset to null
							// when nothing is found; any non-null value is accepted, empty
							// included.
							mnc = value;

							if (value != null && value.trim().length() >= 0) {

								// The first property may hold country and network codes together:
								// its first 3 characters go out as cc and the rest as nc, so
								// "12345" gives cc "123" and nc "45".
								if (prop.equals("com.nokia.mid.mnc")
										&& value.length() > 3) {

									requestUrl += "&nc="
											+ urlEncode(value.substring(
													3, value.length()));

									requestUrl += "&cc="
											+ urlEncode(value.substring(0, 3));

									mcc = value.substring(0, 3);
									mnc = value.substring(3, value.length());

									propFound = true;
									mncInCombination = true;
								} else {
									propFound = true;

									requestUrl += "&nc=" + urlEncode(value);
								}

								break;
							}
						}

						if (propFound == false) {
							mnc = null;
						}

						if (mncInCombination == false) {
							mcc = null;
						}

					} else {
						requestUrl += "&nc=" + urlEncode(mnc);
					}
				} catch (Exception e) {

				}

				// The country code is looked up on its own only when the combined form was not
				// used.
				if (mncInCombination == false) {
					try {
						if (mcc == null) {
							Vector mccProps = new Vector();
							mccProps.addElement("com.nokia.mid.countrycode");
							mccProps.addElement("MCC");
							mccProps.addElement("device.mcc");
							mccProps.addElement("system.mcc");
							mccProps.addElement("sim.mcc");
							mccProps.addElement("com.sonyericsson.net.mcc");
							mccProps.addElement("com.lge.net.mcc");
							mccProps.addElement("com.lge.net.hmcc");

							boolean propFound = false;

							for (Enumeration e = mccProps.elements(); e
									.hasMoreElements();) {

								String prop = (String) e.nextElement();

								String value = System
										.getProperty(ResourceManager
												.checkJadParam(prop));

								mcc = value;

								if (value != null && value.trim().length() >= 0) {
									requestUrl += "&cc=" + urlEncode(value);
									propFound = true;
									break;
								}
							}

							if (propFound == false) {
								mcc = null;
							}
						} else {
							requestUrl += "&cc=" + urlEncode(mcc);
						}
					} catch (Exception e) {

					}
				}

				// Cell id and area code are sent only with geoData "true".
				if (geoEnabled == true) {

					try {
						if (cellId == null) {
							Vector cellIdProps = new Vector();
							cellIdProps.addElement("phone.cid");
							cellIdProps.addElement("CellID");
							cellIdProps.addElement("Cell-ID");
							cellIdProps.addElement("com.nokia.mid.cellid");
							cellIdProps.addElement("com.sonyericsson.net.cellid");
							cellIdProps.addElement("com.samsung.cellid");
							cellIdProps.addElement("com.siemens.cellid");
							cellIdProps.addElement("com.lge.net.cellid");

							boolean propFound = false;

							for (Enumeration e = cellIdProps.elements(); e
									.hasMoreElements();) {

								String prop = (String) e.nextElement();

								String value = System
										.getProperty(ResourceManager
												.checkJadParam(prop));

								cellId = value;

								if (value != null && value.trim().length() >= 0) {
									requestUrl += "&ce=" + urlEncode(value);
									propFound = true;
									break;
								}
							}

							if (propFound == false) {
								cellId = null;
							}
						} else {
							requestUrl += "&ce=" + urlEncode(cellId);
						}
					} catch (Exception e) {

					}

					try {

						if (lac == null) {
							Vector lacProps = new Vector();
							lacProps.addElement("phone.lac");
							lacProps.addElement("com.nokia.mid.lac");
							lacProps.addElement("com.sonyericsson.net.lac");
							lacProps.addElement("LAC");

							boolean propFound = false;

							for (Enumeration e = lacProps.elements(); e
									.hasMoreElements();) {

								String prop = (String) e.nextElement();

								String value = System
										.getProperty(ResourceManager
												.checkJadParam(prop));

								lac = value;

								if (value != null && value.trim().length() >= 0) {
									requestUrl += "&lac=" + urlEncode(value);
									propFound = true;
									break;
								}
							}

							if (propFound == false) {
								lac = null;
							}
						} else {
							requestUrl += "&lac=" + urlEncode(lac);
						}
					} catch (Exception e) {

					}
				}
			}

			try {
				final Date date = new Date();
				final Calendar calendar = Calendar.getInstance();
				final DateField currentDate = new DateField("",
						DateField.DATE);
				currentDate.setDate(date);

				final int year = calendar.get(Calendar.YEAR);
				final int month = calendar.get(Calendar.MONTH) + 1;
				final int day = calendar.get(Calendar.DAY_OF_MONTH);
				// Local date as day/month/year without zero padding, month counted from 1; the
				// time follows as H:M:S, e.g. "9:5:7".
				dateString = String.valueOf(day) + "/"
						+ String.valueOf(month) + "/" + String.valueOf(year);

				if (dateString != null) {
					requestUrl += "&pd=" + urlEncode(dateString);
				}

				calendar.setTime(date);

				timeString = calendar.get(Calendar.HOUR_OF_DAY) + ":"
						+ calendar.get(Calendar.MINUTE) + ":"
						+ calendar.get(Calendar.SECOND);

				if (timeString != null) {
					requestUrl += "&pt=" + urlEncode(timeString);
				}

			} catch (Exception e) {

			}

			// config jadParam names a further application property whose value is sent as
			// userProfile.
			try {
				if (config.containsKey("jadParam")
						&& midlet.getAppProperty(ResourceManager
								.checkJadParam(config.get("jadParam")
										.toString())) != null) {

					requestUrl += "&userProfile="
							+ urlEncode(midlet.getAppProperty(ResourceManager
									.checkJadParam(config.get("jadParam")
											.toString())));
				}
			} catch (Exception e) {

			}

			try {
				if (midlet.getAppProperty(
						ResourceManager.checkJadParam("MIDlet-Version"))
						.toString() != null) {

					requestUrl += "&av="
							+ urlEncode(midlet.getAppProperty(
									ResourceManager
											.checkJadParam("MIDlet-Version"))
									.toString());
				}
			} catch (Exception e) {

			}
		}

		// An empty clearCache drops every cached response; otherwise it is a '|' list of cache
		// keys to remove.
		if (config.containsKey("clearCache")) {

			String toClear = config.get("clearCache").toString().trim();

			if (toClear.trim().length() == 0) {
				responseCache.clear();
			} else {
				String[] clearData = split(toClear, "|");

				for (int i = 0; i < clearData.length; i++) {
					if (responseCache.containsKey(clearData[i])) {

						responseCache.remove(clearData[i]);
					}
				}
			}
		}

		// loadAds reads cacheUrls, which holds because loadPending is set only after this.
		if (config.containsKey("cache")) {
			cacheUrls = split(config.get("cache").toString(), "|");
		}

		loadPending = true;
	}

	/**
	 * Splits on every occurrence of the literal separator and trims each part. The result always
	 * has at least one element: "a| b|" gives "a", "b" and an empty string, and text without the
	 * separator gives itself.
	 */
	private static String[] split(String original, String separator) {
		Vector nodes = new Vector();

		int index = original.indexOf(separator);

		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}

		nodes.addElement(original);

		final String[] result = new String[nodes.size()];

		if (nodes.size() > 0) {
			for (int i = 0; i < nodes.size(); i++) {
				result[i] = (String) nodes.elementAt(i);
				result[i] = result[i].trim();
			}
		}

		return result;
	}

	/**
	 * Shows at most one alert until alertShown is cleared; form submission clears it after
	 * checking all fields, so only the first missing field is reported and nothing is sent.
	 */
	private void showAlert(String alertTitle, String alertString,
			AlertType alertThemeType) {

		if (alertShown == false) {
			alertShown = true;

			final Alert alert = new Alert(alertTitle, alertString, null,
					alertThemeType);
			alert.setTimeout(Alert.FOREVER);

			Display.getDisplay(midlet).setCurrent(alert);
		}
	}

	/**
	 * Draws the text with trailing dots following loadingDotIndex as it cycles 0 to 4: values 1,
	 * 2, 3 and 4 give 1, 2, 3 and 4 dots, and 0 gives 4 again. Centering uses the width without
	 * dots, so the text stays still while the dots grow.
	 */
	private void drawLoading(String loadText) {
		if (loadingDotIndex < 4) {
			loadingDotIndex++;
		} else {
			loadingDotIndex = 0;
		}

		graphics.setColor(0xFFFFFF);
		graphics.setFont(loadingFont);

		if (loadingDotIndex % 4 == 0) {
			graphics.drawString(loadText + "....", getWidth() / 2
					- loadingFont.stringWidth(loadText) / 2, getHeight() / 2
					- loadingFont.getHeight() / 2, Graphics.TOP
					| Graphics.LEFT);
		} else if (loadingDotIndex % 3 == 0) {
			graphics.drawString(loadText + "...", getWidth() / 2
					- loadingFont.stringWidth(loadText) / 2, getHeight() / 2
					- loadingFont.getHeight() / 2, Graphics.TOP
					| Graphics.LEFT);
		} else if (loadingDotIndex % 2 == 0) {
			graphics.drawString(loadText + "..", getWidth() / 2
					- loadingFont.stringWidth(loadText) / 2, getHeight() / 2
					- loadingFont.getHeight() / 2, Graphics.TOP
					| Graphics.LEFT);
		} else {
			graphics.drawString(loadText + ".", getWidth() / 2
					- loadingFont.stringWidth(loadText) / 2, getHeight() / 2
					- loadingFont.getHeight() / 2, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Draws the tag in a gray box at the top center and, once commands exist and an action is in
	 * progress, three progress dots below it. Each dot first sleeps 255 ms, so such a paint takes
	 * at least 765 ms. The marked dot is loadingDotIndex, advanced and wrapped at 3 on each paint.
	 */
	private void drawAdLabel() {
		graphics.setFont(labelFont);
		graphics.setColor(0xC0C0C0);
		graphics.fillRect(screenWidth / 2 - labelFont.stringWidth(adTag) / 2
				- 2, 0, labelFont.stringWidth(adTag) + 4, labelFont
				.getHeight()
				+ 2);
		graphics.setColor(0x000000);
		graphics.drawString(adTag, screenWidth / 2
				- labelFont.stringWidth(adTag) / 2, 1, Graphics.TOP
				| Graphics.LEFT);

		if (commandsReady == true) {
			final int buttonCoordinatesY = labelFont.getHeight() + 2;

			// Three progress dots shown while a selected action is pending
			if (loadingAnimating) {
				final int buttonDotSize = 10;
				final int dotY = buttonCoordinatesY + buttonDotSize + 1;
				int dotX = screenWidth / 2 - 25;

				graphics.setColor(0xFFFFFF);

				for (int i = 0; i < 3; i++) {

					try {
						Thread.sleep(255);
					} catch (Exception e) {

					}

					graphics.setColor(0xFFFFFF);
					graphics.fillRect(dotX, dotY, buttonDotSize, buttonDotSize);

					graphics.setColor(0xC0C0C0);
					graphics.fillRect(dotX + 1, dotY + 1, 8, 8);

					if (i == loadingDotIndex) {

						graphics.setColor(0xC0C0C0);
					} else {
						graphics.setColor(0xFFFFFF);
					}

					graphics.fillRect(dotX + 2, dotY + 2, 6, 6);

					dotX += 20;
				}

				loadingDotIndex++;

				if (loadingDotIndex > 2) {
					loadingDotIndex = 0;
				}
			}
		}
	}

	/**
	 * Checks the request timeout and then draws the screen chosen by screenState; the drawing
	 * helpers use the static graphics set here. Any exception finishes the ad.
	 */
	public final void paint(Graphics g) {

		graphics = g;

		try {

			// With timeoutSeconds 20 and a request started 21 s ago, 21000 > 20000 times out. If
			// no response was handled and viewMandatory is "true" the mandatory alert appears; if
			// viewMandatory is "false" or a response was handled, a Cancel command appears and
			// proceedTime, when set, starts counting.
			if (timedOut == false && requestStart != 0
					&& System.currentTimeMillis() - requestStart > (timeoutSeconds * 1000)) {

				if (mandatoryViewed == false
						&& (!config.containsKey("viewMandatory") || !config
								.get("viewMandatory").equals("false"))) {

					if (mandatoryViewed == false
							&& config.containsKey("viewMandatory")
							&& config.get("viewMandatory").equals("true")) {

						timedOut = true;
						requestStart = 0;

						showMandatoryAlert();
					}
				} else {

					timedOut = true;
					requestStart = 0;

					if (proceedTime != -1) {
						proceedStart = System.currentTimeMillis();
					}

					if (pointerEvents == true) {
						cancelCommand = new Command(cancelLabel,
								Command.EXIT, 2);
					} else {
						cancelCommand = new Command(cancelLabel,
								Command.CANCEL, 2);
					}

					addCommand(cancelCommand);
					setCommandListener(this);
				}
			}

			// Reached only when the block above set nothing, i.e. viewMandatory holds some other
			// value and no response was handled; it adds Cancel and starts the proceed clock
			// regardless of proceedTime.
			if (timedOut == false && requestStart != 0
					&& System.currentTimeMillis() - requestStart > (timeoutSeconds * 1000)) {

				timedOut = true;
				requestStart = 0;

				proceedStart = System.currentTimeMillis();

				cancelCommand = new Command(cancelLabel, Command.CANCEL, 2);
				addCommand(cancelCommand);
				setCommandListener(this);
			}

			switch (screenState) {
			case 1:

				// Text is rewrapped only when width and height both differ from the last recorded
				// size.
				if (screenWidth != lastWidth && screenHeight != lastHeight) {
					lastWidth = screenWidth;
					lastHeight = screenHeight;
					textLines = wrapText(textData);
				}

				g.setColor(textBgColor);
				g.fillRect(0, 0, screenWidth, screenHeight);

				try {
					drawText();

				} catch (Exception e) {

					finishAd(false);

				}

				drawAdLabel();

				break;
			case 2:

				if (videoStarted == false) {

					g.setColor(0x000000);

					g.fillRect(0, 0, screenWidth, screenHeight);

					drawLoading(loadingText);

				} else {

					if (replayVisible) {
						videoControl.setVisible(false);

						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, screenHeight);

						try {
							g.drawImage(Image.createImage(ResourceManager
									.checkResource("/replay-icon.png")),
									getWidth() / 2, getHeight() / 2,
									Graphics.TOP | Graphics.LEFT);
						} catch (IOException e) {

							e.printStackTrace();
						}
					}
				}
				break;
			case 3:

				// Until the image is ready only the loading text is drawn, without the ad label.
				if (!imageReady) {

					g.setColor(0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);

					drawLoading(loadingText);
					return;
				} else {

					g.setColor(imageBgColor);
					g.fillRect(0, 0, screenWidth, screenHeight);

					drawImage();

				}

				drawAdLabel();

				break;
			case 4:

				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				drawLoading(loadingText);

				break;
			}

		} catch (Exception e) {

			finishAd(false);
		}
	}

	/**
	 * Ends the current ad; bringingContent true means the user opened content outside the MIDlet,
	 * such as a call or browser page. It drops the zone's cached response, flags the main thread
	 * to start (start) or resume (mid) the host app, releases player, form and list, and at the
	 * end position, or whenever bringingContent is true, either shows the bundled ad or exits the
	 * MIDlet. config must contain zoneId.
	 */
	private void finishAd(boolean bringingContent) {

		final String zoneKey = "zoneId";

		if (responseCache.containsKey(config.get(zoneKey)
				.toString())) {

			responseCache.remove(config.get(zoneKey).toString());
		}

		if (bringingContent == false && config.get("showAt")
				.equals("start")) {

			skipToMainApp = true;

		} else if (bringingContent == false
				&& config.get("showAt").toString().toLowerCase().equals(
						"mid")) {

			resumeMainPending = true;
		}

		try {

			if (player != null && player.getState() != Player.CLOSED) {
				player.stop();
				player.deallocate();
				player.close();
				player = null;

				if (videoStream != null) {
					videoStream.close();
					videoStream = null;
				}
			}

			form = null;
			selectList = null;

			System.gc();

		} catch (Exception ex) {

		}

		// A call launched at the start position also lands here and exits, since only the end
		// position with staticAdPosition "2" shows the bundled ad.
		if (bringingContent != false
				|| config.get("showAt").equals("end")) {

			// The bundled ad follows when staticAdOnlyOnFailure is "false", or "true" with no
			// network response shown; it is not started again if already showing.
			if (showAt.equals("end") == true
					&& config.get("staticAdPosition").equals("2")
					&& bringingContent == false
					&& ((config.get("staticAdOnlyOnFailure").equals("true") && staticFailed == false) || config
							.get("staticAdOnlyOnFailure").equals("false"))) {

				if (adStarted == false) {
					startDisplay();
				}

			} else {

				Display.getDisplay(midlet).setCurrent(null);
				midlet.notifyDestroyed();
			}
		}
	}

	private void sendSms(int index) {

		String message = actions[index].get("detail").toString();

		notifyCurrentActionOnce();

		String phone = actions[index].get("data").toString();

		String data = message;

		phone = "sms://" + phone;

		MessageConnection messageConn = null;

		try {

			messageConn = (MessageConnection) Connector.open(phone);

			TextMessage textMessage = (TextMessage) messageConn.newMessage(
					MessageConnection.TEXT_MESSAGE);
			textMessage.setPayloadText(data);

			messageConn.send(textMessage);
			notifyCurrentAction();
		} catch (Exception e) {

		}

		if (messageConn != null) {
			try {
				messageConn.close();
			} catch (IOException ioe) {

			}
		}

	}

	/**
	 * Opens result, or the action's data when result is null, with platformRequest. A true return
	 * means the MIDlet must exit for the request to proceed, so the ad ends with finishAd(true).
	 * If the request throws, the input locks are cleared so the user can try again.
	 */
	private void openUrl(int action, String result) {
		String url;

		if (result == null) {

			url = actions[action].get("data").toString();
		} else {
			url = result;
		}

		try {

			notifyCurrentActionOnce();
			notifyCurrentAction();

			if (midlet.platformRequest("" + url)) {
				finishAd(true);
			}
		} catch (Exception e) {

			pressTime = 0;
			loadingAnimating = false;
			pointerDown = false;
			pointerHeld = false;
			pointerBlocked = false;

			return;
		}

	}

	/**
	 * Queues url once per instance with an optional POST body and a flag asking for the reply to
	 * be shown; in demo mode nothing is queued. Callers set notifyPending to wake the notify
	 * thread.
	 */
	private void addPendingNotify(String data, String url, boolean expectsResponse) {

		if (staticDemo == false
				&& !pendingNotifies.containsKey(url)) {

			if (data != null) {
				pendingData.put(url, data);
			}

			if (expectsResponse != false) {
				expectResponse.put(url, "true");
			}

			pendingNotifies.put(url, "false");
		}
	}

	/**
	 * Runs action actionNo by its type, compared case-insensitively: "voice call" dials tel: plus
	 * data, "sms" sends a message, "ping" requests the data URL and shows its reply, "wap" opens
	 * data in the browser. Unknown types do nothing. actionIndex is set first so the notify
	 * helpers refer to this action.
	 */
	private void handleAction(int actionNo) {

		actionIndex = actionNo;

		final String actionType = actions[actionNo].get("type").toString();

		if (actionType.toLowerCase().equals("voice call".toLowerCase())) {
			try {
				notifyCurrentActionOnce();
				notifyCurrentAction();

				if (midlet.platformRequest("tel:"
						+ actions[actionNo].get("data").toString())) {
					finishAd(true);
				}
			} catch (Exception e) {

				return;
			}

		} else if (actionType.toLowerCase().equals("sms".toLowerCase())) {

			sendSms(actionNo);
		} else if (actionType.toLowerCase().equals("ping".toLowerCase())) {

			if (actions[actionNo].containsKey("data")) {

				String url = actions[actionNo].get("data").toString()
						.trim();

				notifyCurrentActionOnce();

				addPendingNotify(null, url, true);

				notifyPending = true;
			}

		} else if (actionType.toLowerCase().equals("wap".toLowerCase())) {

			openUrl(actionNo, actions[actionNo].get("data").toString());
		}
	}

	/**
	 * "exclusive" and "multiple" in any case select those modes; anything else gives POPUP.
	 */
	private void parseChoiceType(String choiceTypeString) {
		if (choiceTypeString.toLowerCase().equals("exclusive".toLowerCase())) {
			choiceType = Choice.EXCLUSIVE;
		} else if (choiceTypeString.toLowerCase().equals("multiple")) {
			choiceType = Choice.MULTIPLE;
		} else {
			choiceType = Choice.POPUP;
		}
	}

	/**
	 * "time" and "date_time" in any case select those modes; every other value gives DATE.
	 */
	private void parseDateType(String dateTypeString) {
		if (dateTypeString.toLowerCase().equals("Date")) {
			dateType = DateField.DATE;
		} else if (dateTypeString.toLowerCase().equals("Time".toLowerCase())) {
			dateType = DateField.TIME;
		} else if (dateTypeString.toLowerCase()
				.equals("Date_Time".toLowerCase())) {
			dateType = DateField.DATE_TIME;
		} else {
			dateType = DateField.DATE;
		}
	}

	/**
	 * Maps a constraint name in any case; unknown or empty names give ANY.
	 */
	private void parseConstraints(String constraintsString) {
		if (constraintsString.toLowerCase().equals("any".toLowerCase())) {
			constraints = TextField.ANY;
		} else if (constraintsString.toLowerCase().equals("email".toLowerCase())) {
			constraints = TextField.EMAILADDR;
		} else if (constraintsString.toLowerCase().equals("numeric".toLowerCase())) {
			constraints = TextField.NUMERIC;
		} else if (constraintsString.toLowerCase().equals(
				"phonenumber".toLowerCase())) {
			constraints = TextField.PHONENUMBER;
		} else if (constraintsString.toLowerCase().equals("url".toLowerCase())) {
			constraints = TextField.URL;
		} else if (constraintsString.toLowerCase().equals("decimal".toLowerCase())) {
			constraints = TextField.DECIMAL;
		} else if (constraintsString.toLowerCase().equals(
				"password".toLowerCase())) {
			constraints = TextField.PASSWORD;
		} else {
			constraints = TextField.ANY;
		}
	}

	/**
	 * For a bundled ad the size follows screen width and ignores the style: below 240 small, 240
	 * to 479 medium, 480 and up large. Otherwise small, medium or large by name, medium by
	 * default.
	 */
	private void parseFontSize(String fontSizeString) {

		if (adStarted == true) {
			if (screenWidth < 240) {
				fontSize = Font.SIZE_SMALL;
			} else if (screenWidth >= 240 && screenWidth < 480) {
				fontSize = Font.SIZE_MEDIUM;
			} else if (screenWidth >= 480) {

				fontSize = Font.SIZE_LARGE;
			} else {

				fontSize = Font.SIZE_MEDIUM;

			}
		} else {
			if (fontSizeString.toLowerCase().equals("small".toLowerCase())) {
				fontSize = Font.SIZE_SMALL;
			} else if (fontSizeString.toLowerCase().equals("medium".toLowerCase())) {
				fontSize = Font.SIZE_MEDIUM;
			} else if (fontSizeString.toLowerCase().equals("large".toLowerCase())) {
				fontSize = Font.SIZE_LARGE;
			} else {
				fontSize = Font.SIZE_MEDIUM;
			}
		}

	}

	/**
	 * Unknown or empty names give MONOSPACE.
	 */
	private void parseFontFace(String fontFaceString) {
		if (fontFaceString.toLowerCase().equals("system".toLowerCase())) {
			fontFace = Font.FACE_SYSTEM;
		} else if (fontFaceString.toLowerCase().equals(
				"monospace".toLowerCase())) {
			fontFace = Font.FACE_MONOSPACE;
		} else if (fontFaceString.toLowerCase()
				.equals("proportional".toLowerCase())) {
			fontFace = Font.FACE_PROPORTIONAL;
		} else {
			fontFace = Font.FACE_MONOSPACE;
		}
	}

	/**
	 * One name sets that style; a comma list ORs its parts, so "bold,italic" gives STYLE_BOLD |
	 * STYLE_ITALIC and unknown parts add 0. Empty gives PLAIN.
	 */
	private void parseFontStyle(String fontStyleString) {
		if (fontStyleString.toLowerCase().equals("plain".toLowerCase())) {
			fontStyle = Font.STYLE_PLAIN;
		} else if (fontStyleString.toLowerCase().equals("bold".toLowerCase())) {
			fontStyle = Font.STYLE_BOLD;
		} else if (fontStyleString.toLowerCase().equals("italic".toLowerCase())) {
			fontStyle = Font.STYLE_ITALIC;
		} else if (fontStyleString.toLowerCase()
				.equals("underlined".toLowerCase())) {
			fontStyle = Font.STYLE_UNDERLINED;
		} else if (fontStyleString.length() != 0) {
			final String[] strings = split(fontStyleString, ",");
			int style = 0;
			int computedStyle = 0;

			for (int i = 0; i < strings.length; i++) {

				computedStyle = 0;

				if (strings[i].toLowerCase().equals("plain".toLowerCase())) {
					computedStyle = Font.STYLE_PLAIN;
				}

				if (strings[i].toLowerCase().equals("bold".toLowerCase())) {
					computedStyle = Font.STYLE_BOLD;
				}

				if (strings[i].toLowerCase().equals("italic".toLowerCase())) {
					computedStyle = Font.STYLE_ITALIC;
				}

				if (strings[i].toLowerCase().equals("underlined".toLowerCase())) {
					computedStyle = Font.STYLE_UNDERLINED;
				}

				if (i == 0) {
					style = computedStyle;
				} else {
					style |= computedStyle;
				}

			}

			fontStyle = style;
		} else {
			fontStyle = Font.STYLE_PLAIN;
		}
	}

	/**
	 * Runs entry selectionIndex of menu menuIndex: an action index goes to handleAction, a render
	 * index to showScreen. Before a non-form render the canvas is made current and its commands
	 * removed; showScreen builds new ones.
	 */
	private void handleMenuItem(int menuIndex, int selectionIndex) {

		if (menus[menuIndex][selectionIndex].containsKey("action")) {
			final int actionNo = ((Integer) menus[menuIndex][selectionIndex]
					.get("action")).intValue();
			handleAction(actionNo);
		} else if (menus[menuIndex][selectionIndex].containsKey("render")) {
			final int renderNo = ((Integer) menus[menuIndex][selectionIndex]
					.get("render")).intValue();

			if (!renders[renderNo].get("type").equals("form")) {
				Display.getDisplay(midlet).setCurrent(this);
				removeCommand(primaryCommand);
				removeCommand(skipCommand);
			}

			showScreen(renderNo);
		}
	}

	/**
	 * Switches off the expiry checks in drawText and drawImage; start times are kept.
	 */
	private void resetTimers() {
		imageDuration = -1;
		textDuration = -1;
	}

	/**
	 * Restarts all three duration clocks from now with the slot's display-duration, used when
	 * returning from the select list or resuming video; without display-duration nothing changes.
	 */
	private void startDisplayDuration() {
		if (adSlots[0].containsKey("display-duration")) {
			displayStart = System.currentTimeMillis();
			int duration = ((Integer) adSlots[0].get("display-duration"))
					.intValue();
			imageStart = System.currentTimeMillis();
			imageDuration = ((Integer) adSlots[0].get("display-duration"))
					.intValue();
			textStart = System.currentTimeMillis();
			textDuration = ((Integer) adSlots[0].get("display-duration"))
					.intValue();
		}
	}

	/**
	 * Treats a tap as pressing the primary command. On image screens it must hit the image or
	 * overlay box, on text screens the text bounds or overlay, and on other screens any point
	 * counts. Nothing happens before commandsReady, and pointerDown, set when input isn't locked,
	 * starts the 10 s lockout in run().
	 */
	protected final void pointerPressed(int x, int y) {

		boolean hit = false;

		if (commandsReady == true) {
			if (screenState == 3 && image != null) {
				if ((x >= contentX && y >= contentY
						&& x <= contentX + image.getWidth() && y <= contentY + image.getHeight())
						|| (x >= overlayX && y >= overlayY
								&& x <= overlayX + overlayWidth && y <= overlayY
								+ overlayHeight)) {

					hit = true;

					if (pointerBlocked == false) {
						pointerDown = true;
					}
				}
			} else if (screenState == 1 && textLines != null) {

				if ((x >= contentX && y >= contentY && x <= contentX + contentWidth && y <= contentY + contentHeight)
						|| (x >= overlayX && y >= overlayY
								&& x <= overlayX + overlayWidth && y <= overlayY
								+ overlayHeight)) {

					hit = true;

					if (pointerBlocked == false) {
						pointerDown = true;
					}
				}
			} else {

				hit = true;

				if (pointerBlocked == false) {
					pointerDown = true;
				}
			}
		}

		if (hit == true) {
			// The primary command's label is used even when it is drawn as the overlay, since
			// buildCommands still creates the Command.
			handleCommand((Hashtable[]) adSlots[0].get("key"),
					primaryCommand.getLabel());
		}

	}

	/**
	 * Leaves the ad: at the end position a skip key carrying an action runs it first and marks
	 * actionTaken, then finishAd(false) hands control on.
	 */
	private void skipAd() {
		if (adSlots[0].containsKey("key")) {
			final Hashtable[] keys = (Hashtable[]) adSlots[0].get("key");

			if (config.get("showAt").equals("end")
					&& keys[1].containsKey("action")) {

				final int actionNo = ((Integer) keys[1].get("action"))
						.intValue();
				handleAction(actionNo);
				actionTaken = true;
			}
		}
		finishAd(false);
	}

	/**
	 * Used when a form closes or an info alert is dismissed: back to the select list when one was
	 * opened, otherwise the ad ends through skipAd.
	 */
	private void returnFromAd() {

		if (selectList != null) {
			Display.getDisplay(midlet).setCurrent(selectList);
		} else {
			skipAd();
		}
	}

	/**
	 * Dispatches a primary-command label, compared case-insensitively in this order: Resume,
	 * Replay (video only), the second menu entry, the first menu entry, the key's own label; when
	 * two labels share text the earlier branch wins. Choosing an action entry switches off the
	 * duration clocks and sets actionTaken, so expiry no longer skips the ad.
	 */
	private void handleCommand(Hashtable[] keys, String label) {

		if (resumeCommand != null
				&& label.toLowerCase().equals(
						resumeCommand.getLabel().toLowerCase())) {

			try {

				startDisplayDuration();

				// Resume continues only from the PREFETCHED state that player.stop() leaves, and
				// swaps Resume back for the primary command.
				if (player != null && player.getState() == Player.PREFETCHED) {

					player.start();

					removeCommand(resumeCommand);
					addCommand(primaryCommand);
				}

			} catch (Exception e) {

				finishAd(false);
			}

		} // "replay" command
		else if (renders[renderIndex].get("type").equals("video")
				&& label.toLowerCase().equals(replayLabel.toLowerCase())) {

			resumeVideo();

		} else if (label.toLowerCase().equals(secondaryLabel.toLowerCase())) {

			final int menuIndex = ((Integer) keys[0].get("menu")).intValue();
			handleMenuItem(menuIndex, 1);

			if (menus[menuIndex][1].containsKey("action")) {

				resetTimers();
				actionTaken = true;
			}
		} else if (label.toLowerCase().equals(currentLabel.toLowerCase())) {

			// While input is locked the first entry is ignored. Choosing it sets secondaryMode, so
			// the next buildCommands offers the second entry or the list, and starts pressTime for
			// the lockout.
			if (pointerBlocked == false) {

				secondaryMode = true;

				loadingDotIndex = 0;

				pressTime = System.currentTimeMillis();

				final int menuIndex = ((Integer) keys[0].get("menu")).intValue();

				handleMenuItem(menuIndex, 0);

				if (menus[menuIndex][0].containsKey("action")) {

					resetTimers();

					actionTaken = true;
				}
			}
		} else if (keys[0].containsKey("label")
				&& label.toLowerCase().equals(
						keys[0].get("label").toString().toLowerCase())) {

			try {
				if (keys[0].containsKey("menu")) {
					final int menuIndex = ((Integer) keys[0].get("menu")).intValue();

					final int current = renderIndex;

					if (renders[current].get("type").equals("video")) {
						try {
							if (player != null
									&& player.getState() == Player.STARTED) {

								player.stop();
							}
						} catch (Exception ex) {

							finishAd(false);
						}
					}

					// A list is shown for video renders or menus with more than one entry; a
					// non-video render with a single entry does nothing here.
					if (renders[current].get("type").equals("video")
							|| menus[menuIndex].length != 1) {

						selectList = null;

						selectList = new List("Select Action",
								Choice.IMPLICIT);

						selectionMap = null;

						if (renders[renderIndex].get("type").equals("video")) {
							// One extra slot for the Replay row.
							selectionMap = new int[menus[menuIndex].length + 1];
						} else {

							selectionMap = new int[menus[menuIndex].length];
						}

						int j = 0;

						// Render entries for the render already shown are left out, so rows and
						// entries can differ and selectionMap keeps the link: for entries [action
						// 2, render 0, render 1] on render 0 the rows are the action and render 1,
						// mapped to entries 0 and 2.
						for (int i = 0; i < menus[menuIndex].length; i++) {

							if (menus[menuIndex][i].containsKey("action")) {

								final int actionNo = ((Integer) menus[menuIndex][i]
										.get("action")).intValue();

								selectionMap[j] = i;

								selectList.append(actions[actionNo].get("label").toString(), null);

								j++;

							} else if (menus[menuIndex][i].containsKey("render")) {

								final int renderNum = ((Integer) menus[menuIndex][i]
										.get("render")).intValue();

								if (renderIndex != renderNum) {

									selectionMap[j] = i;

									selectList.append(renders[renderNum].get("label")
											.toString(), null);

									j++;
								}
							}
						}

						// Video adds a Replay row mapped to -1, which commandAction turns into
						// resumeVideo.
						if (renders[renderIndex].get("type").equals("video")) {

							selectionMap[j] = -1;

							if (renders[renderIndex].containsKey("replay")) {

								selectList.append(renders[renderIndex].get(
										"replay").toString(), null);
							} else {

								selectList.append("Replay", null);
							}
						}

						if (keys[0].containsKey("style")) {
							final int style = ((Integer) keys[0].get("style"))
									.intValue();

							if (styles[style].containsKey("font-face")) {
								parseFontFace((String) styles[style].get("font-face"));
							} else {
								parseFontFace("");
							}

							if (styles[style].containsKey("font-style")) {
								parseFontStyle((String) styles[style]
										.get("font-style"));
							} else {
								parseFontStyle("");
							}

							if (styles[style].containsKey("font-size")) {
								parseFontSize((String) styles[style].get("font-size"));
							} else {
								parseFontSize("");
							}

							final Font listFont = Font.getFont(fontFace, fontStyle,
									fontSize);

							for (int i = 0; i < selectList.size(); i++) {
								selectList.setFont(i, listFont);
							}
						}

						// The slot's "cancel" and "select" attributes rename the list commands,
						// and commandAction compares against the updated fields.
						if (adSlots[0].containsKey("cancel")) {

							cancelListLabel = adSlots[0].get("cancel")
									.toString();
						}

						selectList.addCommand(new Command(cancelListLabel,
								Command.BACK, 2));

						if (adSlots[0].containsKey("select")) {

							selectLabel = adSlots[0].get("select").toString();
						}

						selectList.setSelectCommand(new Command(selectLabel,
								Command.OK, 1));

						selectList.setCommandListener(this);
						Display.getDisplay(midlet).setCurrent(selectList);
					}

				} else
					return;
			} catch (Exception ex) {

				finishAd(false);
			}
		}
	}

	/**
	 * Central listener for the canvas, select list, form and alerts, told apart by the displayable
	 * s.
	 */
	public final void commandAction(Command c, Displayable s) {

		// The skip command during a bundled ad ends it and picks what follows: with showAds
		// "false" the host app starts (start) or the MIDlet exits (end); otherwise
		// staticAdPosition "1" starts the network request and "2" starts the host app or exits.
		if (adStarted == true && c == skipCommand) {
			adStarted = false;
			this.removeCommand(this.resumeCommand);
			this.removeCommand(this.primaryCommand);
			this.removeCommand(this.skipCommand);
			this.removeCommand(this.cancelCommand);

			imageReady = false;
			image = null;

			String positionKey = "staticAdPosition";

			if (config.containsKey("showAds")
					&& config.get("showAds").equals("false")
					&& showAt.equals("start")) {
				try {
					if (player != null
							&& player.getState() != Player.CLOSED) {
						player.stop();
						player.deallocate();
						player.close();
						player = null;

						if (videoStream != null) {
							videoStream.close();
							videoStream = null;
						}
					}
				} catch (Exception ex) {

				}

				((AdEventListener) midlet).constructorMainApp();
				((AdEventListener) midlet).startMainApp();
			} else if (config.containsKey("showAds")
					&& config.get("showAds").equals("false")
					&& showAt.equals("end")) {
				Display.getDisplay(midlet).setCurrent(null);
				midlet.notifyDestroyed();
			} else if (config.get(positionKey).equals("1")) {
				startAdRequest();
			} else if (config.get(positionKey).equals("2")) {
				if (showAt.equals("start")) {
					((AdEventListener) midlet).constructorMainApp();
					((AdEventListener) midlet).startMainApp();
				} else if (showAt.equals("end")) {
					Display.getDisplay(midlet).setCurrent(null);
					midlet.notifyDestroyed();
				}
			}

			return;

		}

		// Any other command starts the 1 s input lockout in run() unless input is already locked.
		if (pointerBlocked == false) {
			pointerHeld = true;
		}

		final String label = c.getLabel();

		if (s.equals(selectList)) {
			Hashtable[] keys;

			// Cancel restarts the duration clocks and returns to the canvas, restarting a video
			// that was paused for the list.
			if (label.toLowerCase().equals(cancelListLabel.toLowerCase())) {
				final int current = renderIndex;

				startDisplayDuration();

				if (!renders[current].get("type").equals("video")) {

					Display.getDisplay(midlet).setCurrent(WrapperCanvas.this);
				} else {
					try {
						if (player == null) {
							return;
						}

						if (player.getState() != Player.PREFETCHED) {
							Display.getDisplay(midlet)
									.setCurrent(WrapperCanvas.this);
							player.start();
						} else {
							Display.getDisplay(midlet)
									.setCurrent(WrapperCanvas.this);

							player.start();
						}

					} catch (Exception ex) {

						try {
							Display.getDisplay(midlet)
									.setCurrent(WrapperCanvas.this);
							player.start();
						} catch (Exception mediaError) {

							finishAd(false);
						}
					}
				}
			} else if (label.toLowerCase().equals(selectLabel.toLowerCase())) {

				// Select turns the row into a menu entry through selectionMap; -1 replays the
				// video.
				resetTimers();

				keys = (Hashtable[]) adSlots[0].get("key");

				final int selectedAction = selectList.getSelectedIndex();

				int phoneAction = selectionMap[selectedAction];

				if (phoneAction == -1) {
					resumeVideo();
				} else {
					final int phoneMenuIndex = ((Integer) keys[0].get("menu")).intValue();

					if (keys[0].containsKey("menu")) {
						handleMenuItem(phoneMenuIndex, phoneAction);
					}
				}
			}
		} else if (s instanceof Canvas) {
			// Cancel counts only during a timeout and finishes the ad. The skip label is derived
			// as in buildCommands and matched only when two keys exist; every other label goes to
			// handleCommand.
			if (timedOut == true
					&& (label.toLowerCase().equals(cancelLabel.toLowerCase()))) {

				removeCommand(cancelCommand);

				timedOut = false;
				requestStart = 0;
				finishAd(false);

			} else {

				final Hashtable[] keys = (Hashtable[]) adSlots[0].get("key");

				String value = "";

				if (config.get("showAt").toString().toLowerCase()
						.equals("start")
						|| config.get("showAt").toString().toLowerCase()
								.equals("mid")) {
					value = skipLabel;
				} else if (config.get("showAt").toString().toLowerCase()
						.equals("end")) {
					value = endExitLabel;
				}

				if (keys.length == 2
						&& label.toLowerCase().equals(value.toLowerCase())) {
					skipAd();
				} else {
					handleCommand(keys, label);
				}
			}
		} else if (s.equals(form)) {
			String notifyUrl;
			Item item;

			// Submit joins "label:value" parts with '|' in form order; a ChoiceGroup gives its
			// selected strings joined by commas and a DateField gives Date.toString(). A text
			// field "Name" holding "Al" and a choice "Size" with "M" selected give
			// "Name:Al|Size:M".
			if (label.toLowerCase().equals(submitLabel.toLowerCase())) {

				notifyUrl = renders[renderIndex].get("data").toString();
				notifyUrl = notifyUrl.trim();

				final Hashtable[] allElements = (Hashtable[]) renders[renderIndex]
						.get("form-elements");

				// submit and close entries make no form item: the others line up with the items
				final Vector itemElements = new Vector();

				for (int i = 0; i < allElements.length; i++) {
					final String element = allElements[i].get("form-element").toString().toLowerCase();

					if (!element.equals("submit") && !element.equals("close")) {
						itemElements.addElement(allElements[i]);
					}
				}

				final Hashtable[] formElements = new Hashtable[itemElements.size()];
				itemElements.copyInto(formElements);

				String formBody = "";

				for (int i = 0; i < form.size(); i++) {
					if (i != 0) {
						formBody += "|";
					}

					if ((item = form.get(i)) instanceof TextField) {
						final TextField textField = (TextField) item;

						formBody += formElements[i].get("label") + ":"
								+ textField.getString();

						// A required field left empty raises one error alert and the body is not
						// sent.
						if (formElements[i].containsKey("is-required")
								&& formElements[i].get("is-required")
										.toString().toLowerCase()
										.equals("true")
								&& textField.getString().length() == 0) {

							if (formElements[i].containsKey("error-message")) {

								showAlert("Error",
										formElements[i].get("error-message")
												.toString(), AlertType.ERROR);
							} else {
								showAlert("Error", "Please Enter "
										+ formElements[i].get("label"),
										AlertType.ERROR);

							}
						}
					} else if (item instanceof ChoiceGroup) {
						formBody += formElements[i].get("label") + ":";

						final ChoiceGroup choiceElement = (ChoiceGroup) item;

						final boolean selected[] = new boolean[choiceElement
								.size()];

						choiceElement.getSelectedFlags(selected);

						boolean choiceElementAppended = false;

						for (int j = 0; j < selected.length; j++) {

							if (selected[j]) {
								if (!choiceElementAppended) {
									choiceElementAppended = true;
									formBody += choiceElement.getString(j);
								} else {

									formBody += "," + choiceElement.getString(j);
								}
							}
						}

						if (formElements[i].containsKey("is-required")
								&& formElements[i].get("is-required")
										.toString().toLowerCase()
										.equals("true")
								&& choiceElementAppended == false) {

							if (formElements[i].containsKey("error-message")) {

								showAlert("Error",
										formElements[i].get("error-message")
												.toString(), AlertType.ERROR);
							} else {
								showAlert("Error", "Please Enter "
										+ formElements[i].get("label"),
										AlertType.ERROR);
							}
						}
					} else if (item instanceof DateField) {
						final DateField dateField = (DateField) item;
						formBody += formElements[i].get("label") + ":"
								+ dateField.getDate();

						if (formElements[i].containsKey("is-required")
								&& formElements[i].get("is-required")
										.toString().toLowerCase()
										.equals("true")
								&& dateField.getDate() == null) {

							if (formElements[i].containsKey("error-message")) {

								showAlert("Error", formElements[i].get(
										"error-message").toString(),
										AlertType.ERROR);
							} else {
								showAlert("Error", "Please Enter "
										+ formElements[i].get("label"),
										AlertType.ERROR);
							}
						}
					}
				}

				// Demo mode only shows a thank-you alert; otherwise the body is POSTed as data= to
				// the render's data URL and the reply shown in an info alert.
				if (alertShown == false) {

					if (staticDemo != false) {

						infoAlert = new Alert("Info", "Thank You", null,
								AlertType.INFO);
						infoAlert.setTimeout(Alert.FOREVER);
						infoAlert.setCommandListener(this);
						Display.getDisplay(midlet).setCurrent(infoAlert);

					} else {
						addPendingNotify(formBody, notifyUrl, true);

						notifyPending = true;
					}
				}

				alertShown = false;

			} else if (label.toLowerCase().equals(closeLabel.toLowerCase())) {
				returnFromAd();
			}

		} else if (s.equals(infoAlert)) {
			returnFromAd();
		} else if (s instanceof Alert && mandatoryAlert) {

			// Mandatory alert: Exit closes the MIDlet, Retry returns to the canvas and lets the
			// notify thread run loadAds again, Help opens a help page and exits when the platform
			// requires that.
			if (label.toLowerCase().equals(exitLabel.toLowerCase())) {
				Display.getDisplay(midlet).setCurrent(null);
				midlet.notifyDestroyed();
			} else if (label.toLowerCase().equals(retryLabel.toLowerCase())) {
				mandatoryAlert = false;
				timedOut = false;
				requestStart = 0;

				this.removeCommand(cancelCommand);

				Display.getDisplay(midlet).setCurrent(this);
				loadPending = true;
			} else if (label.toLowerCase().equals(helpLabel.toLowerCase())) {
				try {
					if (midlet.platformRequest("http://www.vserv.mobi/gprshelp.php")) {

						midlet.notifyDestroyed();
					}

				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Saves each reply header with the library's x- prefix in all-lower or all-upper case, except
	 * the context header, as a "key:value" record, overwriting records 1, 2 and so on in order and
	 * appending when there are more headers than records. The loop ends when getHeaderFieldKey
	 * returns null; that last null key throws inside the inner try and is skipped.
	 */
	private void storeHeaders(HttpConnection request) {
		int i = 0;
		int j = 0;
		String headerKey = "";

		try {

			recordStore = ResourceManager.checkOpenRecordStore("X_VSERV_PARAMETERS", true);

			final int recordCount = recordStore.getNumRecords();

			while (headerKey != null) {
				headerKey = request.getHeaderFieldKey(i);

				try {
					if ((headerKey.startsWith("x-vserv-")
							|| headerKey.startsWith("X-VSERV-"))
							&& !headerKey.equals("X-VSERV-CONTEXT")
							&& !headerKey.equals("x-vserv-context")) {
						final String headerValue = request
								.getHeaderField(headerKey);

						String entryValue = headerKey.trim() + ":" + headerValue.trim();

						final byte[] bytes = entryValue.getBytes();
						if (j < recordCount) {
							recordStore.setRecord(j + 1, bytes, 0, bytes.length);
						} else {
							recordStore.addRecord(bytes, 0, bytes.length);
						}

						j++;
					}
				} catch (Exception headerException) {

				}

				i++;
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {

		}
	}

	/**
	 * Sends each saved record back as a request header, split at its first colon; fetchToCache
	 * calls it for every connection, redirects included.
	 */
	private void applyStoredHeaders(HttpConnection request) {
		try {

			recordStore = ResourceManager.checkOpenRecordStore("X_VSERV_PARAMETERS", true);
			RecordEnumeration recordEnumeration;
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			int recordCount = 0;

			if ((recordCount = recordEnumeration.numRecords()) > 0) {
				for (int i = 0; i < recordEnumeration.numRecords(); i++) {
					String record = new String(recordEnumeration.nextRecord());
					String headerKey = record.substring(0, record.indexOf(":"));
					String headerValue = record.substring(record.indexOf(":") + 1);
					try {
						request.setRequestProperty(headerKey.trim(), headerValue
								.trim());
					} catch (IOException e) {

					}
				}

			}
			recordEnumeration.destroy();
			recordStore.closeRecordStore();

		} catch (RecordStoreException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Clears per-ad UI state (labels, input locks, replay, display start) and releases the player,
	 * its stream, the form and the list, so a new ad starts fresh.
	 */
	private void resetPlayer() {
		replayVisible = false;
		videoControl = null;
		currentLabel = "";
		secondaryMode = false;
		secondaryLabel = "";
		pointerDown = false;
		pointerBlocked = false;
		pointerHeld = false;
		pressTime = 0;
		videoStarted = false;
		displayStart = 0;

		{
			try {
				if (player != null
						&& player.getState() != Player.CLOSED) {
					player.stop();
					player.deallocate();
					player.close();
					player = null;

					if (videoStream != null) {
						videoStream.close();
						videoStream = null;
					}
				}

				form = null;
				selectList = null;

				System.gc();

			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Opens or creates the settings store named storeName; on failure paramStore keeps its old
	 * value and callers catch the exceptions that follow.
	 */
	private void openRecordStore() {
		try {
			{
				paramStore = ResourceManager.checkOpenRecordStore(storeName, true);
			}
		} catch (Exception storeException) {

		}
	}

	private void closeRecordStore() {
		try {

			paramStore.closeRecordStore();
		} catch (Exception e) {

		}
	}

	/**
	 * Reads record 1 into a string, growing the 5-byte buffer when the record is larger. Failures
	 * return an empty string, which startAdRequest treats as not "1".
	 */
	private String readRecord(int recordId) {
		String stringRecord = "";
		try {
			byte[] data = new byte[5];
			int len;

			for (int i = 1; i < 2; i++) {
				if (paramStore.getRecordSize(1) > data.length) {
					data = new byte[paramStore.getRecordSize(1)];
				}
				len = paramStore.getRecord(1, data, 0);
				stringRecord = new String(data, 0, len);
			}

		} catch (Exception e) {

		}

		return stringRecord;
	}
}
