package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas between the engine and the game: the layout sizes, the splash, the main menu,
 * play, the high-score entry and table, sound and the record stores. Each screen is a group in the
 * scene; the sprite in focus gets the keys.
 */
public abstract class MovieCanvas extends GameEngine implements SpriteListener {
	/** layout sizes in pixels, set in the constructor from the screen size */
	public static int gridSize;
	public static int cellSize;
	public static int gameWidth;
	public static int gameHeight;
	/** one cell in fixed point */
	public static int scrollUnit;
	public static int defaultAnchor = Graphics.HCENTER | Graphics.VCENTER;
	/** prefixes prompt labels with the '#' and '*' keys that choose them */
	public static boolean markSelected = false;

	/** settings the game makes before initialize() */
	public static int volume = -1;
	public static int selectedOption;
	public static boolean keepAspect;
	public static int menuTopPad;
	public static boolean centerText;
	public static int[] gradientTop;
	public static int[] gradientBottom;
	public static boolean moreGamesEnabled;
	public static boolean useAdCache;
	public static int itemPadding;
	public static String splash2Path;
	public static int menuItemGap;
	public static int marginSize;

	private static final byte MODE_SPLASH = 101;
	static final byte MODE_MENU = 103;
	private static final byte MODE_PLAY = 104;
	private static final int[] GRID_SIZES = { 8, 12, 18, 24, 36, 48, 72 };
	// menu item ids; the sound row must be 8, the one ScrollMenu.setItemText changes
	private static final int ITEM_PLAY = 1, ITEM_SCORES = 2, ITEM_MORE = 3, ITEM_EXIT = 5, ITEM_SOUND = 8;
	static final int TABLE_TIMEOUT = 126;
	private static int musicId = -1;

	public Group screen;
	public Sprite highScoreLayer;
	public Animation[] arrowIcons;
	public Animation selectIcon;
	public BitmapFont gameFont;
	/** set by the play screen when play is over */
	public boolean promptPending;

	private byte mode;
	private int modeTicks;
	private Sprite focus;
	private GameScreen playScreen;
	private ScrollMenu menu;
	private HighScoreTable scores;
	private Image background;
	private TextFormat messageFormat;
	private TextFormat labelFormat;
	private Hashtable audioIds = new Hashtable();
	private int pressY;

	/**
	 * The grid is the largest listed size that fits getWidthHint() cells across and
	 * getHeightHint() cells down.
	 */
	public MovieCanvas(MIDlet midlet, int width, int height) {
		super(midlet, width, height);
		int fit = Math.min(GameEngine.width / getWidthHint(), GameEngine.height / getHeightHint());
		gridSize = GRID_SIZES[0];
		for (int i = 1; i < GRID_SIZES.length && GRID_SIZES[i] <= fit; i++) {
			gridSize = GRID_SIZES[i];
		}
		cellSize = gridSize;
		scrollUnit = toFixed(cellSize);
		gameWidth = GameEngine.width;
		gameHeight = GameEngine.height;
	}

	public abstract Sprite createEmptyItem();

	public abstract GameScreenBase createPlayScreen();

	public abstract void onLoaded();

	public abstract void onInit();

	public abstract String getPropertyPrefix();

	public abstract void playClick();

	public abstract void loadArrows();

	public abstract void loadFonts();

	public abstract int getWidthHint();

	public abstract int getHeightHint();

	public void initialize() {
		// a landscape screen keeps a 4:3 play area, centred by the play screen
		if (keepAspect && gameWidth * 3 > gameHeight * 4) {
			gameWidth = gameHeight * 4 / 3;
		}
		loadFonts();
		loadArrows();
		if (selectIcon == null) {
			selectIcon = new Animation(new RectSprite(0, 0, gameWidth / 2, gridSize * 2));
		}
		scores = new HighScoreTable(this, 0, 0);
		softKey1Code = -6;
		softKey2Code = -7;
		soundOn = true;
		messageFormat = new TextFormat(getBaseSize(), 3, 26, gameWidth - gridSize);
		labelFormat = new TextFormat(getBaseSize(), 0, 0, 0);
		background = createBlankImage(GameEngine.width, GameEngine.height, 0);
		Graphics g = background.getGraphics();
		for (int y = 0; y < GameEngine.height; y++) {
			g.setColor(blend(0, y), blend(1, y), blend(2, y));
			g.drawLine(0, y, GameEngine.width, y);
		}
		setMode(MODE_SPLASH);
	}

	private static int blend(int channel, int y) {
		return gradientTop[channel] + (gradientBottom[channel] - gradientTop[channel]) * y / GameEngine.height;
	}

	/**
	 * Leaves the current screen and builds the screen of the given mode.
	 */
	public void setMode(byte mode) {
		stopScreen();
		this.mode = mode;
		modeTicks = 0;
		newScreen();
		switch (mode) {
		case MODE_SPLASH:
			screen.add(new Sprite(GameEngine.width / 2, GameEngine.height / 2,
					new Animation(createImage(ResourceManager.checkResource(splash2Path)))));
			break;
		case MODE_MENU:
			Sprite item = createEmptyItem();
			if (item != null) {
				screen.add(item);
			}
			menu = new ScrollMenu(this, selectIcon, gameFont);
			menu.rowGap = menuItemGap;
			menu.padding = itemPadding;
			menu.itemAlign = centerText ? 2 : 0;
			menu.alignMode = selectedOption;
			menu.activateMode = ScrollMenu.EXIT_BLINK;
			menu.createPanel();
			menu.addItem(localize("G_PLAY", "play"), null, ITEM_PLAY);
			menu.addItem(localize("G_HIGH_SCORES", "high scores"), null, ITEM_SCORES);
			// rows that keep the menu on screen are not editable
			menu.addItemFull(soundText(), null, ITEM_SOUND, false, false);
			if (moreGamesEnabled) {
				menu.addItemFull(localize("G_MORE_GAMES", "more games"), null, ITEM_MORE, false, false);
			}
			menu.addItem(localize("G_EXIT", "exit"), null, ITEM_EXIT);
			menu.position[0] = gameWidth / 2;
			menu.position[1] = gameHeight / 3 + menuTopPad * gridSize;
			screen.add(menu);
			focus = menu;
			onLoaded();
			break;
		case MODE_PLAY:
			playScreen = (GameScreen) createPlayScreen();
			screen.add(playScreen);
			focus = playScreen;
			playScreen.loadAudio();
			playScreen.begin();
			break;
		}
	}

	private void newScreen() {
		screen = new Group();
		screen.addAt(new Sprite(GameEngine.width / 2, GameEngine.height / 2, new Animation(background)), 0);
		scene.add(screen);
	}

	/**
	 * Takes the current screen out of the scene.
	 */
	public void stopScreen() {
		if (screen != null) {
			screen.release();
		}
		if (playScreen != null) {
			playScreen.release();
		}
		onInit();
		screen = null;
		playScreen = null;
		menu = null;
		highScoreLayer = null;
		focus = null;
	}

	private String soundText() {
		return soundOn ? localize("G_SOUND_ON", "sound on") : localize("G_SOUND_OFF", "sound off");
	}

	public void update() {
		modeTicks++;
		if (mode == MODE_SPLASH && modeTicks > 2 * getFrameRate()) {
			setMode(MODE_MENU);
		}
		if (promptPending) {
			promptPending = false;
			int score = playScreen.getProgress();
			if (isHighScore(score)) {
				showNameEntry(score);
			} else {
				setMode(MODE_MENU);
			}
		}
	}

	/**
	 * A key closes the table and ends the splash. During play a soft key asks to quit, unless
	 * the play screen shows a prompt or play is over.
	 */
	public void onKeyDown(int key) {
		int action = getGameAction(key);
		if (highScoreLayer != null || mode == MODE_SPLASH) {
			setMode(MODE_MENU);
		} else if (playScreen != null && (action == 15 || action == 17) && playScreen.isIdleExpired()
				&& playScreen.state <= 2) {
			playScreen.onBackPressed();
		} else if (focus != null) {
			focus.onKeyDown(key);
		}
	}

	public void onKeyUp(int key) {
		if (focus != null) {
			focus.onAction(key);
		}
	}

	public void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		pressY = y;
	}

	/**
	 * On the menu a tap on the selected row chooses it, a tap above or below it moves the
	 * selection, and a drag moves it against the drag.
	 */
	public void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		if (menu == null || focus != menu) {
			return;
		}
		int[] row = ((Sprite) menu.rows.elementAt(menu.focusIndex)).getBounds();
		int top = menu.position[1] + row[1];
		int action;
		if (Math.abs(y - pressY) > menu.itemHeight / 2) {
			action = y < pressY ? Canvas.DOWN : Canvas.UP;
		} else if (y < top) {
			action = Canvas.UP;
		} else if (y > top + row[3]) {
			action = Canvas.DOWN;
		} else {
			action = Canvas.FIRE;
		}
		keyPressed(getKeyCode(action));
		keyReleased(getKeyCode(action));
	}

	public void pause() {
		handler.resetAudio();
		if (playScreen != null) {
			playScreen.onPause();
		}
	}

	public void resume() {
		if (playScreen != null) {
			playScreen.onResume();
		} else {
			playSound(musicId, 0);
		}
	}

	public void releaseResources() {
		handler.resetAudio();
		onInit();
	}

	public ScreenHandler createScreenHandler() {
		return new ScreenHandler();
	}

	public int getFrameRate() {
		return 24;
	}

	public int getLevelCount() {
		return 1;
	}

	public BitmapFont getGameFont() {
		return gameFont;
	}

	/**
	 * The letter spacing of the game font.
	 */
	public int getBaseSize() {
		return gameFont.fallbackIndex;
	}

	public void setFocusLock(boolean locked) {
		focus = playScreen;
		playScreen.setFocusLock(locked);
		playScreen.onResume(); // the quit prompt closed with "no": the theme plays again
	}

	public String localize(String key, String dflt) {
		String text = midlet.getAppProperty(key);
		return text != null ? text : dflt;
	}

	/**
	 * Adds a line of text in the game font, tagged with id. Text with id 0 is a message, centred
	 * and wrapped; the caller places the others.
	 */
	public Sprite addText(Group group, String text, short id, int style) {
		Sprite label = new Sprite(new Animation(new TextLabel(gameFont, id == 0 ? messageFormat : labelFormat, text, null)));
		label.timers[2] = id;
		if (id == 0) {
			label.position[0] = GameEngine.width / 2;
			label.position[1] = GameEngine.height / 3;
		}
		group.add(label);
		return label;
	}

	/**
	 * Loads /name.mid once and returns its sound id, negative when it cannot be loaded.
	 */
	public int getAudioId(String name) {
		Integer id = (Integer) audioIds.get(name);
		if (id == null) {
			byte[] sound = new TextResources(null).readResource("/" + name + ".mid");
			id = new Integer(sound == null ? -1 : handler.loadSound(sound, 1));
			audioIds.put(name, id);
		}
		return id.intValue();
	}

	/**
	 * Plays a sound; 0 loops means until stopped.
	 */
	public static void playSound(int id, int loops) {
		handler.play(id, loops);
	}

	public static void playMusic(int id, int loops) {
		musicId = id;
		playSound(id, loops);
	}

	public void playDeathEffect() {
		Display.getDisplay(midlet).vibrate(300);
	}

	public boolean isHighScore(int score) {
		return scores.hasLowerScore(0, score, false);
	}

	/**
	 * Scales a fixed-point value tuned for an 18-pixel grid to the current grid.
	 */
	public static int scaleToGrid(int fixed) {
		return fixed * gridSize / 18;
	}

	public static int scaleToScreen(int fixed) {
		return scaleToGrid(fixed);
	}

	private void showNameEntry(int score) {
		stopScreen();
		newScreen();
		addText(screen, localize("G_ENTER_NAME", "new high score! enter your name"), (short) 0, 0);
		scores.nameInput = new TextInput(scores, gameFont, new TextFormat(getBaseSize(), 0, 2, 0), null, 9, null);
		scores.nameInput.position[0] = GameEngine.width / 2;
		scores.nameInput.position[1] = GameEngine.height / 2;
		screen.add(scores.nameInput);
		scores.okLabel = addText(screen, localize("G_OK", "ok"), (short) 1, 0);
		scores.okLabel.setBottom(GameEngine.height - 1);
		scores.okLabel.setRight(GameEngine.width - 1);
		scores.updateSoftkeys();
		scores.row = 0;
		scores.score = score;
		scores.state = 2;
		focus = scores;
	}

	/**
	 * Lists the table, the last entry blinking; a key or the timeout returns to the menu.
	 */
	public void showHighScores() {
		stopScreen();
		newScreen();
		Group table = new Group();
		int y = gridSize;
		for (int i = 0; i < scores.scoreCount; i++) {
			Sprite name = new Sprite(marginSize, y, new Animation(new TextLabel(gameFont, scores.nameFormat, scores.names[0][i], null)));
			Sprite value = new Sprite(GameEngine.width - marginSize, y,
					new Animation(new TextLabel(gameFont, scores.scoreFormat, String.valueOf(scores.scores[0][i]), null)));
			if (i == scores.insertIndex) {
				name.blink(LevelSelect.transition);
				value.blink(LevelSelect.transition);
			}
			table.add(name);
			table.add(value);
			y += gameFont.ascent + gameFont.descent + HighScoreTable.SLOT_SIZE;
		}
		screen.add(table);
		highScoreLayer = table;
		table.listener = this;
		table.setExpiry(240, (byte) TABLE_TIMEOUT);
	}

	public static DataInputStream readRecord(String name) throws IOException {
		byte[] data = WrapperMIDlet.readRecordStore(name);
		if (data == null) {
			throw new IOException(name);
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static void saveRecord(String name, byte[] data) {
		WrapperMIDlet.writeRecordStore(name, data);
	}

	/**
	 * The saved game; it throws when there is none.
	 */
	public DataInputStream openSaveStream() throws IOException {
		return readRecord(getPropertyPrefix() + "-save");
	}

	public void onTimer(Sprite sprite, int id) {
		switch (id) {
		case ITEM_PLAY:
			setMode(MODE_PLAY);
			break;
		case ITEM_SCORES:
			scores.insertIndex = -1;
			showHighScores();
			break;
		case ITEM_SOUND:
			soundOn = !soundOn;
			menu.setItemText(ITEM_SOUND, null, soundText());
			if (soundOn) {
				playSound(musicId, 0);
			} else {
				handler.resetAudio();
			}
			break;
		case ITEM_MORE:
			try {
				midlet.platformRequest(localize(getPropertyPrefix() + "-MoreGames", null));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case ITEM_EXIT:
			stop();
			WrapperMIDlet.notifyEndApplication();
			break;
		case TABLE_TIMEOUT:
			setMode(MODE_MENU);
			break;
		}
	}

	public boolean onUpdate(Sprite sprite) {
		return true;
	}

	public boolean onTick(Sprite sprite) {
		return true;
	}

	public boolean onCollide(Sprite sprite, int type, int param) {
		return true;
	}

	public void onDetached(Sprite sprite) {
	}
}
