package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends Canvas implements Runnable {
	private boolean idleFlag = false;
	private static int versionNumber = 18;
	private boolean canPaint = true;
	private boolean pauseRequested;
	private boolean resumeRequested;
	public static boolean hidden = false; //true if we are hidden
	public static boolean debug = false;

	private static boolean initFlag = false;
	public static long lastPauseTime;
	private static boolean painting = false;
	private int frameStep = 1;
	private static int displayState, pendingState;
	public String statusText = "";
	public int[] dirtyRegion; //regions of the screen that need to be redrawn
	public static ScreenHandler handler; //the screen state handler
	private long startTime = 0L;
	public static boolean optionFlag = false;
	private int[] pointerPressedPos = new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE};
	private int[] pointerReleasedPos = new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE};
	private int[] pointerDraggedPos = new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE};
	public boolean clipApplied = false;
	public static int[] clipRect; //graphics rectange clipping mask
	public static int defaultWidth = -1;
	public static int defaultHeight = -1;

	public static int softKey1Code = 0;
	public static int softKey2Code = 0;
	public static int softKey3Code = 0;
	private int frameInterval = 1;
	static int frameCountdown = 1;
	public static MIDlet midlet; //the midlet referencing this game
	public static final int[] colorBlack = {0, 0, 0};
	public static final int[] colorWhite = {255, 255, 255};
	public static final int[] colorRed = {255, 0, 0};
	public static int[] palette;
	public Thread gameThread;
	private int frameCounter = 0;
	public int pauseWait = 0;
	public static GameEngine instance;
	public boolean running = false;
	public boolean paused = false;
	public static String resourcePrefix = "/"; //Resource paths are relative to this
	public Group scene;
	public static int width = 0;
	public static int height = 0;
	private static Graphics currentGraphics;
	private static Random random = null;
	public Timer timer;
	public static boolean modeFlag = false;
	public static boolean soundOn; //sound is on
	public static boolean flagV2;
	public static boolean showExpired;
	private int clipOffsetX = 0;
	private int unusedCounter = 0;
	byte tick = (byte)1;
	private static int lastCounter;

	private boolean[] keyStates = new boolean[100];
	private int keyQueueSize = 0;
	private int keyQueue[] = new int[10];
	private int nextKeyQueue[] = new int[10];
	private int currentKeyQueue[] = new int[10];
	public static int fixedShift;
	private static int fixedScale;
	private static int roundingBias;

	private static int decimalDigits;
	private static int decimalScale;
	
	public static final int fixedOne;
	public static final int fixedHalf;
	public static final int fixedMax;
	public static final int fixedMin;
	
	private static int fixedTwoPi;
	private static int fixedHalfPi;
	static {
		int[] colorGreen = {0, 255, 0};
		int[] colorBlue = {0, 0, 255};
		int[] colorCyan = {0, 255, 255};
		int[] colorMagenta = {255, 0, 255};
		int[] colorYellow = {255, 255, 0};
		int[] colorDarkGray = {128, 128, 128};
		// Fixed point uses 12 fraction bits: fixedOne = 4096, fixedHalf = 2048, roundingBias =
		// 2047.
		fixedShift = 12;
		fixedScale = intPow(2, fixedShift);
		roundingBias = fixedScale / 2 - 1;
		   
		// 4096 / 1000 = 4 decimal digits, and decimalScale = 10^4 matches that.
		decimalDigits = (1 << fixedShift) / 1000;
		decimalScale = 10000;
		fixedOne = 1 << fixedShift;
		fixedHalf = fixedOne / 2;
		// The limits are kept one roundingBias inside the int range.
		fixedMax = 0x7fffffff - roundingBias;
		fixedMin = 0x80000000 + roundingBias;

		// 12867 is pi in fixed point
		fixedTwoPi = fixedMul(12867, 2 << fixedShift);
		fixedHalfPi = fixedDiv(12867, 2 << fixedShift);
	}

	// Save the midlet reference to the static variable
	public static void setMidlet(MIDlet midlet) {
		GameEngine.midlet = midlet;
	}
	
	// Constructor sets the global midlet and dimensions
	public GameEngine (MIDlet midlet, int width, int height) {
		System.out.println(new StringBuffer("MEAT Version ").append(versionNumber).toString());
		instance = this;
		GameEngine.handler = createScreenHandler();
		displayState = 0x00070004;
		pendingState = 0x00070000;
		GameEngine.handler.setEngine(this);
		// We need to save the width and height of the screen if we have not yet
		if (defaultWidth == -1) {
			this.defaultWidth = this.getWidth();
		}
		if (defaultHeight == -1) {
			this.defaultHeight = this.getHeight();
		}
		if (width != -1 && height != -1) {
			GameEngine.width = width;
			GameEngine.height = height;
		}
		else {
			GameEngine.width = defaultWidth;
			GameEngine.height = defaultHeight;
		}
		if (midlet != null) GameEngine.midlet = midlet;
		clipRect = new int[] {0, 0, GameEngine.width, GameEngine.height}; // Default clip
		scene = new Group();
		scene.dirty = true;
		frameCountdown = 1;
	}
	
	public final void setFillColor(int[] color) {
		scene.setFillColor(color);
	}
	
	public final void addDrawable(Sprite spr) {
		scene.add(spr);
	}
	
	public final void removeDrawable(Sprite spr) {
		scene.remove(spr);
	}

	// Main game loop
	public final void run() {
		// Used to restore from pauses
		startTime = System.currentTimeMillis();
		lastPauseTime = System.currentTimeMillis();
		resumeRequested = false;
		pauseRequested = false;
		while (running) {
			// update key state by copying key presses into key state array; keyPressed and
			// keyReleased hold the same lock, so no key lands between the copy and the clear
			synchronized (this) {
				System.arraycopy(keyQueue, 0, currentKeyQueue, 0, currentKeyQueue.length);
				// nextKeyQueue is never written, so it stays all zeros. Copying it over keyQueue
				// empties the queue for the next frame's input.
				System.arraycopy(nextKeyQueue, 0, keyQueue, 0, keyQueue.length);
				keyQueueSize = 0;
			}
			// Events are applied in arrival order, so a press and a release of the same key in one
			// frame leave that key up.
			for (int i=0; i<currentKeyQueue.length && currentKeyQueue[i] != 0; i++) {
				if (currentKeyQueue[i] < 0) {
					int arg = 0 - currentKeyQueue[i];
					// Codes outside 0..99 are dropped so that they cannot index past keyStates.
					if (arg < keyStates.length && arg >= 0) {
						onKeyDown(arg);
						keyStates[arg] = true;
						// The mapped game action is set as well, so isKeyDown works both with the
						// raw code and with the action code.
						int ga = getGameAction(arg);
						if (ga > 0) {
							keyStates[ga] = true;
						}
					}
				}
				else {
					int arg = currentKeyQueue[i];
					if (arg < keyStates.length && arg >= 0) {
						onKeyUp(arg);
						keyStates[arg] = false;
						int ga = getGameAction(arg);
						if (ga > 0) {
							keyStates[ga] = false;
						}
					}
				}
			}
			// Counts down to the next repaint. frameInterval frames pass between repaints.
			frameCountdown--;

			// Check to see if we should pause
			if (pauseRequested) {
				clearKeyStates();
				if (!paused) {
					pause();
				}
				paused = true;
				pauseRequested = false;
			}

			// Check to see if we should resume
			if (resumeRequested) {
				clearKeyStates();
				long tt = System.currentTimeMillis();
				// A resume request while not paused causes a pause instead, but at most once every
				// 15 seconds.
				if (!paused && tt - lastPauseTime > 15 * 1000) {
					// While running, pause at most once every 15 seconds
					lastPauseTime = tt;
					pause();
				}
				else
				if (paused) {
				    paused = false;
				    resume();
				}
				resumeRequested = false;
			}

			//Only update if we're not paused
			if (!paused && isShown()) {
				frameCounter++;
				// tick is a byte, so after 127 it wraps to -128 and is passed on as a negative
				// int.
				scene.update(tick);
				update();
				scene.tick(tick);
			}

			// Swap the buffer with the screen if it's time
			if (frameCountdown == 0) {
					repaintNow();

				// While pauseWait is nonzero the loop blocks here until notifyAll() is called,
				// which stop() does.
				if (pauseWait != 0) {
					synchronized (this) {
						try {
							wait();
						} catch (InterruptedException e) { }
					}
				}
				frameCountdown = frameInterval;
			}
			++tick;
		}
		//Call to release game resources
	 	releaseResources();
		return;
	}
    
	//Stops the game session
	public final synchronized boolean stop() {		
		System.out.println("stop");
		if (timer != null) {
			timer.cancel();
		}
		// The stored sizes are reset to -1 so that the next GameEngine constructor reads the canvas
		// size again.
		defaultWidth = -1;
		defaultHeight = -1;
		width = -1;
		height = -1;
		pauseWait = 0;
		this.running = false;
		//Notify any threads that are waiting on this object
		notifyAll();
		return true;
	}
	//Render the graphics to the canvas
	public void paint(Graphics g) {
		// In these display states only paint requested by repaintNow() is rendered
		switch (displayState) {
			// In these two display states, paint calls made outside repaintNow() return at once.
			// repaintNow() clears canPaint for its own call.
			case 0x00010002:
			case 0x000c0001:
				if (canPaint) {
					return; //Determine whether the latest render has caused this event
				}
				canPaint = true;
		}
		// The painting flag makes a nested paint call skip drawing instead of drawing twice over
		// the same Graphics.
		if (running && !painting) {
			painting = true;
			currentGraphics = g;
			//If a clip rectangle hasn't been set yet, set it using the size of our canvas
			if ((!clipApplied || displayState == 0x000c0001 || pendingState == 0x00130000) && dirtyRegion == null) {
				g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				clipApplied = true;
			}
			
			// Just paint the dirty region if we supply one
			if (dirtyRegion != null) {
				// The dirty region is used for this one paint only. The full clip is restored
				// afterwards and clipApplied is cleared, so the next full paint sets the clip
				// again.
				int[] oldClip = clipRect; //Save our old clip
				clipRect = dirtyRegion;
				// Set the clip rectangle
				currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
				scene.paint(clipOffsetX, 0, currentGraphics);
				clipRect = oldClip;
				clipApplied = false;
				dirtyRegion = null;
			}
			else { // If no dirty region is specified, repaint the full scene
				scene.paint(0, 0, currentGraphics);
			}
			painting = false;
		}
		else {
			System.out.println(new StringBuffer("Not running or paint in progress ").append(running).append(" ").append(painting).toString());
		}
	}
	
	public final int getFrame() {
		return frameCounter;
	}

	// Generate a random number between 0 and a value
	public static int randomInt(int values) {
		// Assign a random object when we need it the first time
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}
		
		if (values == 0) {
		    return 0;
		}
		// The result lies in 0..|values|-1. values == 0 returns 0 instead of dividing by zero.
		int rand = random.nextInt() % values;
		// If the result is negative, negate it to make it positive
		if (rand < 0) {
			rand = 0 - rand;
		}
		return rand;
	}

	public final void repaintNow() {
		if (clipRect == null) {
			clipRect = new int[] { 0, 0, width, height };
		}
		canPaint = false; //Let paint() render this frame
		if (dirtyRegion != null) {
			repaint(); //The dirty region is clipped in paint()
		}
		else {
			repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
		}
		// serviceRepaints() blocks until paint() has run, so canPaint is false for the whole of
		// that call.
		serviceRepaints(); //Render immediately
		canPaint = true; //Ignore paint requests not made by repaintNow()
	}

	public static Image createImage(String fileName) { 
		Image i = null;
		// Attempt to load the image as a resource
		try {
			System.out.println(new StringBuffer("Loading Image:").append(resourcePrefix).append(fileName).toString());
			i = Image.createImage(ResourceManager.checkResource(new StringBuffer().append(resourcePrefix).append(fileName).toString()));
		} 
		catch (Exception e) {
			System.out.println(new StringBuffer("Could not load image ").append(resourcePrefix).append(fileName).toString());
			e.printStackTrace();
		}
		// If we count not load this file as a resource, attempt to load the
		// image from the archive of all game images. If this fails, the method throws
		// an exception
		if (i == null) {
			// Fallback for images that cannot be loaded as separate resources. It throws if the
			// name is not in the archive.
			InputStream imageArchive = RectSprite.getResourceAsStream(ResourceManager.checkResource("/img.dat"));
			byte[] imageBuf = readArchivedImage(imageArchive, fileName);
			i = Image.createImage(imageBuf, 0, imageBuf.length);
		}
		return i;
	}

	// Read an image from the archive
	private static byte[] readArchivedImage(InputStream is, String imageName) {
		try
		{
			byte[] name;
			
			DataInputStream dis = new DataInputStream(is);
	
			short nameLength = 0;
			// Read through the archive searching for the image name we specified
			while (true) {
				nameLength = dis.readShort();
				name = new byte[nameLength];
				readFully(is, name, nameLength);
				// If this is the image named we're looking for
				if (imageName.equals(new String(name))) {
					// Read the offset and size of this image's binary
					int imageOffset = (int) dis.readInt();
					int imageSize = (int) dis.readInt();
	
					// Skip to the image, read it in and return it
					is.skip(imageOffset);
					byte[] image = new byte[imageSize];
					readFully(is, image, imageSize);
					// Close the input stream
					is.close();
	
					return image;
				}
				// Not this image so skip the offset and size and continue
				else {
					// This will skip 8 bytes which is the int offset and int size we need to skip
					is.skip(8);
				}
			}
		} catch (Throwable throwable) {
			// The name was not found or the archive could not be read: the stream is closed here too.
			try {
				is.close();
			} catch (Exception e) { }
			// Passes checked exceptions on to the caller without declaring them.
			throw rethrow(throwable);
		}
	}
    
	/**
	 * Reads until len bytes are in or the stream ends. It returns the number read, which can be
	 * less than len. Exceptions are swallowed.
	 */
	private static int readFully(InputStream is, byte[] buf, int len) {
	    int read = 0;
	    int totalRead = 0;
	    try {
	        while (totalRead < len) {
	            read = is.read(buf, totalRead, len - totalRead);
	            if (read >= 0) totalRead += read;
	            else if (read < 0) 
	                break;
	        }
	    }
	    catch (Exception e) {}
	    return totalRead;
	}
	public static Image createBlankImage(int width, int height, int color) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		return image;
	}
	//The canvas has been shown
	public void showNotify() {
		resumeRequested = true;
		hidden = false;
	}
	//We have been hidden
	public void hideNotify() {
		hidden = true;
		if (!paused) {
			this.pauseRequested = true;
		}
	}
	//Key input management
	//Unpress all keys, useful during resume when keydown/press
	//events might be skipped.
	public final void clearKeyStates() {
		for (int i=keyStates.length - 1;i>=0;i--) {
			keyStates[i] = false;
		}
	}
	/**
	 * Soft key codes are checked first. While they are still 0, key code 0 maps to 15.
	 */
	public int getGameAction(int k) {
		//Map the configured soft keys first
		if (k == softKey1Code) {
			return 15; //LEFT_SOFT
		}
		if (k == softKey2Code) {
			return 17; //RIGHT_SOFT
		}
		if (k == softKey3Code) {
			return 16; //MIDDLE_SOFT
		}
		switch (k) {
		//Game actions and soft keys are already mapped
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.FIRE:
		case 15:
		case 17:
			return k;
		//Symbols
		case Canvas.KEY_POUND:
			return Canvas.KEY_POUND;
		case Canvas.KEY_STAR:
			return Canvas.KEY_STAR;
		//Number keys used as directions
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case Canvas.KEY_NUM4:
			return Canvas.LEFT; 
		case Canvas.KEY_NUM5:
			return Canvas.FIRE; 
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT; 
		case Canvas.KEY_NUM8:
			return Canvas.DOWN; 
		default:
			int action;
			try
			{
				action = super.getGameAction(k);
			}
			catch (Exception e) {
				return 0;
			}
			if (action != 0) {
				return action;
			}
			// Unmapped keys keep their key code
			return k;
		}
	}

	public synchronized void keyPressed(int keyCode) {
		boolean contains = false;

		// At most 9 entries are queued, so slot 9 always stays 0 and ends the scan in run().
		if (keyQueueSize >= 9) return;
		
		// Ignore keys that are already held down
		if (isKeyDown(keyCode)) {
			contains = true;
		}

		if (!contains) {
			try
			{
				int ga = getGameAction(keyCode);
				// Soft keys, and codes below 35 that have an action, are queued as their action.
				// Other negative codes are dropped.
				if (ga == 15 || ga == 17 || (keyCode < 35 && ga > 0)) {
					keyQueue[keyQueueSize++] = 0 - ga;
				}
				else {
					if (keyCode < 0) return;
					keyQueue[keyQueueSize++] = 0 - keyCode;
				}
			}
			catch (IllegalArgumentException e)
			{
				if (keyCode < 0) return;
				keyQueue[keyQueueSize++] = 0 - keyCode;
			}
		}
		return;
	}

	public synchronized void keyReleased(int keyCode) {
		if (keyQueueSize >= 9) return;

			try
			{
				int ga = getGameAction(keyCode);
				if (ga == 15 || ga == 17 || (keyCode < 35 && ga > 0)) {
					keyQueue[keyQueueSize++] = ga;
				}
				else {
					if (keyCode < 0) return;
					keyQueue[keyQueueSize++] = keyCode;
				}
			}
			catch (IllegalArgumentException e) 
			{
				if (keyCode < 0) return;
				keyQueue[keyQueueSize++] = keyCode;
			}
	}
	public void onKeyDown(int keyCode) {
	    //Override this keypress method anytime
	    
	}
	public void onKeyUp(int keyCode) {
	    
	}

	public final boolean isKeyDown(int key) {
		if (key < keyStates.length && key >= 0)
			return keyStates[key];
		return false;
	}
	
	public abstract void pause();
	public abstract void resume();
	public abstract void initialize();
	public abstract void update();
	public abstract void releaseResources();
	public abstract int getFrameRate();
	public abstract int getLevelCount();
	public abstract ScreenHandler createScreenHandler();
	public abstract void onPlayerEvent();
	
	public static final int[] unionRect(int[] a, int[] b) {
		int x, y, width, height;
		x = Math.min(a[0], b[0]);
		// This holds the right and bottom edges until the width and height are worked out below.
		// The result is {x, y, w, h}.
		width = Math.max(a[0] + a[2], b[0] + b[2]);
		y = Math.min(a[1], b[1]);
		height = Math.max(a[1] + a[3], b[1] + b[3]);
		int[] rect = new int[] {x, y, width - x, height - y};
		return rect;
	}
	
	/**
	 * Edges are inclusive: a point at x + w or y + h counts as inside.
	 */
	public static final boolean containsPoint(int x, int y, int[] target) {
		if (x >= target[0] && x <= target[0] + target[2]) {
			if (y >= target[1] && y <= target[1] + target[3]) {
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * Edges are exclusive: rectangles that only touch do not intersect.
	 */
	public static final boolean intersects(int[] a, int[] b) {
		   if (b[0] + b[2] > a[0] && b[1] + b[3] > a[1]) {
			   if (b[0] < a[0] + a[2] && b[1] < a[1] + a[3]) {
				   return true;
			   }
		   }
		return false; 
	}
	public static final int[] createRect(int x, int y, int w, int h) {
		int[] rect = new int[] {x, y, w, h};
		return rect;
	}
	public void pointerPressed(int x, int y) {
		pointerPressedPos[0] = x;
		pointerPressedPos[1] = y;
		return;
	}
	public void pointerReleased(int x, int y) {
		pointerReleasedPos[0] = x;
		pointerReleasedPos[1] = y;
	}
	public void pointerDragged(int x, int y) {
		pointerDraggedPos[0] = x;
		pointerDraggedPos[1] = y;
	}
	public static final int toFixed(int val) {
		return val << fixedShift;
	}
	/**
	 * Takes at most decimalDigits (4) fraction digits. Example: "1.5" gives frac "5000", add 5001,
	 * and 4096 + 5001*4096/10000 = 4096 + 2048 = 6144, which is 1.5.
	 */
	public static final int parseFixed(String s) {
		boolean neg = false;
		long add = 0;
		if (s.indexOf('-') == 0) {
			neg = true;
			s = s.substring(1);
		}
		int out = s.indexOf('.');
		if (out >= 0) {
			String frac = s.substring(out + 1);
			while (frac.length() < decimalDigits) {
				frac = new StringBuffer().append(frac).append("0").toString();
			}
			if (frac.length() > decimalDigits) {
				frac = frac.substring(0, decimalDigits);
			}
			add = Long.parseLong(frac);
			add++;
		}
		else {
			out = s.length();
		}
		long val = Long.parseLong(s.substring(0, out));
		val = (val << fixedShift) + ((add << fixedShift) / decimalScale);
		return (int)(neg ? -val : val);
	}

	/**
	 * Example: 6144 gives "1" and (2048*10000) >> 12 = 5000, so the result is "1.5000".
	 */
	public static final String fixedToString(int num) {

		boolean neg = false; // Value is negative?
		if (num < 0) {
			neg = true;
			num = -num;
		}


		// Integer part
		String i = new StringBuffer().append(num >> fixedShift).toString();
		// Remove the top few bits to get the modulo
		int fracBits = (1 << fixedShift) - 1;
		// Fractional part, just as char array
		String fracStr = new StringBuffer().append(
				((num &  fracBits) * decimalScale ) >> fixedShift).toString();

		// Zero pad to decimal places
		while (fracStr.length() < decimalDigits) {
			fracStr = new StringBuffer("0").append(fracStr).toString();
		}

		// Build the fixed point string
		return new StringBuffer().append(neg ? "-" : "").append(i).append(".").append(fracStr).toString();
	}
	public static final int fixedToInt(int val) {
		boolean neg = false;
		if (val < 0) {
			neg = true;
			val = -val;
		}
		val >>= fixedShift;
		return neg ? -val : val; //Truncate
	}
	/**
	 * Exactly half rounds toward zero: 2.5 (10240) gives 2, and -2.5 gives -2.
	 */
	public static final int fixedToRoundedInt(int val) {
		boolean neg = false;
		if (val < 0) {
			neg = true;
			val = -val;
		}
		int fp = val & (fixedOne - 1);
		// Rounds up only for more than half. Rounding is done on the magnitude, so negative values
		// mirror positive ones.
		if (fp > fixedHalf) {
			val = (val >> fixedShift) + 1;
		}
		else {
			val = val >> fixedShift;
		}
		return neg ? -val : val;
	}
	//a * b
	public static final int fixedMul(int a, int b) {
		long mult = (long)a * (long)b + roundingBias;
		return (int)(mult >> fixedShift);
	}
	//a / b
	public static final int fixedDiv(int a, int b) {
		// a is shifted by 24 so that after dividing by b and shifting back by 12 the result is
		// still in fixed point. Example: 3.0 / 2.0 = (12288 << 24) / 8192 = 25165824, plus 2047,
		// shifted right by 12 gives 6144, which is 1.5.
		long shifted = (long)a << (fixedShift << 1);
		long d = shifted / b + roundingBias;
		return (int)(d >> fixedShift);
	}
	/**
	 * intPow(b, 0) returns 1. A negative exponent returns base unchanged.
	 */
	public static final int intPow(int base, int exponent) {
		int orig = base;
		if (exponent == 0) return 1;
		exponent--;
		while (exponent > 0) {
			base *= orig;
			exponent--;
		}
		return base;
	}
	public static Vector splitString(String s, char div) {
		Vector list = new Vector();
		if (s == null || s.length() == 0) return list;
		int start = 0;
		int i;
		int ssz = s.length();
		// An empty field before a leading separator is dropped. Empty fields between adjacent
		// separators are added as "".
		do {
			i = s.indexOf(div, start);
			if (i == -1) i = ssz;
			if (i > 0) {
				list.addElement(s.substring(start, i));
			}
			start = i + 1;
		}
		while (i < ssz);
		return list;
	}
	public static final int toRgb(int[] col) {
		// Components are expected in 0..255. Larger values carry into the next channel.
		return (col[0] << 16) + (col[1] << 8) + (col[2]);
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
