/*
 * Menu screen for the game. Its constructor sets shared MovieCanvas options, and the class
 * supplies what the base canvas asks for: a play screen, a background demo with a scrolling logo,
 * arrow icons, fonts and theme music. The constructor must run before loadArrows, which cuts the
 * icons using the frame size chosen from cellSize.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class MenuCanvas extends MovieCanvas {
	private static int frameWidth;
	private static int frameHeight;
	private Animation logo;

	public MenuCanvas() {
		super(GameEngine.midlet, 0xffffffff, 0xffffffff);

		MovieCanvas.selectedOption = 3;

		MovieCanvas.keepAspect = true;
		MovieCanvas.volume = 100;
		MovieCanvas.menuTopPad = 2;
		MovieCanvas.centerText = false;

		MovieCanvas.gradientTop = new int[] { 0xae, 0xc8, 0xca };
		MovieCanvas.gradientBottom = new int[] { 0x96, 0x96, 0x96 };
		MovieCanvas.moreGamesEnabled = true;

		MovieCanvas.useAdCache = true;

		HighScoreTable.defaultName = "gamestudio.example";

		// Only the listed cell sizes set padding and frame size; any other size leaves them
		// unchanged.
		switch (MovieCanvas.cellSize) {
		case 8:
			MovieCanvas.itemPadding = 1;
			frameWidth = 9;
			frameHeight = 9;
			break;

		case 12:
			MovieCanvas.itemPadding = 3;
			frameWidth = 13;
			frameHeight = 13;
			break;
		case 18:
			MovieCanvas.itemPadding = 5;
			frameWidth = 17;
			frameHeight = 17;
			break;
		case 24:
			MovieCanvas.itemPadding = 6;
			frameWidth = 21;
			frameHeight = 21;
			break;
		case 36:
			MovieCanvas.itemPadding = 10;
			frameWidth = 34;
			frameHeight = 34;
			break;
		case 48:
			MovieCanvas.itemPadding = 12;
			frameWidth = 42;
			frameHeight = 42;
			break;
		case 72:
			MovieCanvas.itemPadding = 16;
			frameWidth = 68;
			frameHeight = 68;
			break;
		}

		GameEngine.handler.setVolume(MovieCanvas.volume);
		MovieCanvas.splash2Path = "splash_2.jpg";
	}

	public void initialize() {
		TextPanel.textColor = new int[] { 251, 202, 89 };


		// Set before super.initialize; cellSize 24 gives a gap of 3 and a margin of 4.
		MovieCanvas.menuItemGap = MovieCanvas.cellSize / 8;
		MovieCanvas.marginSize = MovieCanvas.cellSize / 6;

		super.initialize();
	}

	public void stopScreen() {
		super.stopScreen();
	}

	public Sprite createEmptyItem() {
		return null;
	}

	public GameScreenBase createPlayScreen() {
		// demoMode is static, so it is reset here before the real game screen is built.
		GameScreen.demoMode = false;

		return new GameScreen(this);
	}

	public void onLoaded() {
		// The demo screen goes in at index 0, under the logo added later, and is ticked once.
		GameScreen demo = new GameScreen(this);

		GameScreen.demoMode = true;

		this.screen.addAt(demo, 0);

		demo.onTick();

		try {
			logo = new Animation(GameEngine.createImage(ResourceManager
					.checkResource("logo.png")));
			Sprite sprite = new Sprite(logo);

			// The logo starts with its bottom at the top edge, centred horizontally; gameHeight/3
			// is turned into fixed point by shifting it left by fixedShift.
			sprite.setBottom(0);
			sprite.position[0] = MovieCanvas.gameWidth / 2;

			ScrollMotion motion = new ScrollMotion(sprite);

			motion.setParam(21100214, 5);
			motion.setParam(21100213, (MovieCanvas.gameHeight / 3) << GameEngine.fixedShift);
			motion.setParam(3, 0);

			motion.setParam(21100210,
					MovieCanvas.scaleToGrid(GameEngine.parseFixed("0.8")));
			motion.setParam(21100211,
					MovieCanvas.scaleToGrid(GameEngine.parseFixed("4.5")));

			motion.setParam(21100212, MovieCanvas.scrollUnit);
			motion.setParam(4, 9);

			sprite.setBehavior(motion);
			this.screen.add(sprite);
		} catch (Exception e) {
			// A logo failure is only printed, and the theme music still starts.
			e.printStackTrace();
		}

		playClick();
	}

	public void onInit() {
		// Drops the logo created in onLoaded; a later call finds null and does nothing.
		if (logo != null) {
			logo.clear();
			logo = null;
		}
	}

	public String getPropertyPrefix() {
		return "CrossTheRoad";
	}

	public void playClick() {
		GameEngine.handler.resetAudio();
		MovieCanvas.playMusic(this.getAudioId("theme"), 0);
	}

	public void loadArrows() {
		this.arrowIcons = new Animation[4];

		Image arrows = null;
		Image highlight = null;

		try {
			arrows = GameEngine.createImage(ResourceManager
					.checkResource("arrows.png"));
			highlight = GameEngine.createImage(ResourceManager
					.checkResource("menu_icon.png"));
			this.selectIcon = new Animation(highlight);
		} catch (Exception e) {
			// If either image fails, all four slots get empty animations so none is null, and no
			// selectIcon is set.
			this.arrowIcons[3] = new Animation();
			this.arrowIcons[1] = new Animation();
			this.arrowIcons[0] = new Animation();
			this.arrowIcons[2] = new Animation();

			return;
		}

		// arrows.png is a 2x2 grid of frameWidth by frameHeight cells: icon 1 top-left, 3
		// top-right, 0 bottom-left, 2 bottom-right; with frame 21, icon 2 starts at (21, 21).
		this.arrowIcons[1] = new Animation(arrows, 0, 0,
				frameWidth, frameHeight, 1);
		this.arrowIcons[3] = new Animation(arrows,
				frameWidth, 0, frameWidth, frameHeight, 1);
		this.arrowIcons[0] = new Animation(arrows, 0,
				frameHeight, frameWidth, frameHeight, 1);
		this.arrowIcons[2] = new Animation(arrows,
				frameWidth, frameHeight, frameWidth, frameHeight, 1);
	}

	public void onPlayerEvent() {
	}

	public int getWidthHint() {
		return 20;
	}

	public int getHeightHint() {
		return 20;
	}

	public void loadFonts() {
		// A font loading error is printed and leaves gameFont unchanged.
		try {
			String gameFontPath = "/MaxxiBold20px.gfnt";

			if (!gameFontPath.equals("")) {
				this.gameFont = new BitmapFont(gameFontPath);

				return;
			}

			switch (MovieCanvas.cellSize) {
			case 8:
				gameFontPath = "/04b038px.gfnt";
				break;
			case 12:
				gameFontPath = "/TeachersPetBold8px.gfnt";
				break;
			case 18:
				gameFontPath = "/MaxxiBold20px.gfnt";
				break;
			case 24:
				gameFontPath = "/Gothic821_22px.gfnt";
				break;
			case 36:
				gameFontPath = "/Gothic821_32px.gfnt";
				break;
			case 48:
				gameFontPath = "/Gothic821_52px.gfnt";
				break;
			case 72:
				gameFontPath = "/Gothic821_64px.gfnt";
				break;
			default:
				gameFontPath = "/Gothic821_22px.gfnt";
				break;
			}

			this.gameFont = new BitmapFont(gameFontPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
