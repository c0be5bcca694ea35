/*
 * Provides the shared base for an arcade game screen: a static initializer derives layout metrics
 * from the canvas grid size, and the constructor sizes the screen, lets the subclass lay itself
 * out, then places the screen inside the display. When the screen is smaller than the display, one
 * static overlay holding a backdrop fills the space around it. A state field routes frame updates
 * and key presses through an intro animation, a quit confirmation menu and a start menu.
 * Subclasses supply layout, background, save and load, game updates and key handling.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ArcadeGame extends GameScreenBase implements SpriteListener
{
	public MovieCanvas app;

	public static int hudHeight;

	public static int gridSize;

	private static int sizeW, sizeH;

	private static int padX, padY;

	private static int stepSpeed;

	public int state;
	private int savedState;
	private int subState;

	private Group menu;

	private static boolean layoutChanged;

	public static final int ST_INTRO = 23010800,
			ST_MAIN = 23010801,
			ST_EXPAND = 23010802,
			ST_START = 23010803,
			ST_WAIT = 23010804,
			ST_IN_MENU = 23010805,
			ST_START_MENU = 23010806,
			ST_BOSS_CARD = 23010807;

	private static Group overlay;

	private static long idleTime;

	private static int capW;
	private static int capH;
	private static int capD;
	private static int offsetA;
	private static int offsetB;
	private static int offsetC;
	private static int offsetD;
	private static int offsetE;
	private static int offsetF;
	private static int offsetG;
	private static int offsetH;

	private static int unitSize;
	private static int unitOffset;
	private static int rowSpan;
	private static int rowBase;
	private static int halfGridX;
	private static int totalA;
	private static int baseA;
	private static int baseB;
	private static int baseC;

	/**
	 * Field initializers run before the constructor body, so this uses the gridSize already set by
	 * the static initializer.
	 */
	private int halfGrid = gridSize / 2;

	private static int[] colorTop;
	private static int[] colorMid;
	private static int[] colorBorder;
	private static int[] colorFill;

	private int[] cornerBounds;
	private int[] cornerBoundsBase;

	private Sprite pendingAnim;
	private int animTick;

	// Layout metrics scale with the grid size chosen by the canvas
	static
	{
		gridSize = MovieCanvas.gridSize;

		// For each listed grid size, cap sizes are four thirds of the grid and offsetE is half a
		// cap; grid 24 gives caps of 32 and offsetE 16, and any unlisted size falls back to 24 and
		// 12.
		switch (MovieCanvas.gridSize)
		{
		case 12:
			capW = capH = capD = 16;
			offsetE = 8;
			break;
		case 24:
			capW = capH = capD = 32;
			offsetE = 16;
			break;
		case 36:
			capW = capH = capD = 48;
			offsetE = 24;
			break;
		case 48:
			capW = capH = capD = 64;
			offsetE = 32;
			break;
		case 72:
			capW = capH = capD = 96;
			offsetE = 48;
			break;
		default:
			capW = capH = capD = 24;
			offsetE = 12;
			break;
		}

		// Each offset builds on the one before; with grid 24: offsetA 32, offsetF 64, offsetC 24,
		// offsetG 88, offsetB 12, offsetH 100, unitOffset 12, offsetD 112.
		offsetA = capH;
		offsetF = capD + offsetA;
		offsetC = gridSize;
		offsetG = offsetF + offsetC;
		offsetB = gridSize / 2;
		offsetH = offsetG + offsetB;
		unitSize = gridSize / 2;
		unitOffset = gridSize / 2;
		offsetD = offsetH + unitOffset;

		// rowSpan is nine half-grid units and totalA adds four more half grids (the shift by 2
		// multiplies by 4); grid 24 gives 108 and 108 + 48 = 156.
		rowSpan = unitSize * 9;
		rowBase = offsetG;
		halfGridX = gridSize / 2;
		totalA = rowSpan + (halfGridX << 2);

		baseA = rowBase;
		baseB = gridSize / 2;
		baseC = gridSize / 2;

		idleTime = 0L;

		colorTop = new int[] { 8, 39, 3 };
		colorMid = new int[] { 1, 13, 1 };
		colorBorder = new int[] { 105, 255, 92 };
		colorFill = new int[] { 200, 255, 92 };

		GameEngine.toRgb(colorTop);
		GameEngine.toRgb(colorMid);
		GameEngine.toRgb(colorBorder);
		GameEngine.toRgb(colorFill);
	}

	public ArcadeGame(MovieCanvas app)
	{
		super(MovieCanvas.gameWidth, MovieCanvas.gameHeight);

		cornerBounds = new int[4];
		cornerBoundsBase = new int[4];

		// hudHeight is zeroed here, so only initLayout, called below, can make it nonzero before
		// positioning and the HUD image load use it.
		gridSize = MovieCanvas.gridSize;
		hudHeight = 0;

		System.out.println(
				new StringBuffer("Init ArcadeGame Constants With Grid Size:").append(gridSize).append(" and HUD Size: ")
						.append(hudHeight).toString());

		sizeW = 14;
		sizeH = 18;
		padX = 9;
		padY = 9;

		stepSpeed = 6;

		this.app = app;
		// initLayout runs before any setY or setX, so subclass changes to hudHeight take part in
		// the placement below.
		initLayout();

		if (MovieCanvas.volume >= 0)
		{
			GameEngine.handler.setVolume(MovieCanvas.volume);
		}
		setY(hudHeight);

		layoutChanged = false;

		// Two thirds of the spare height goes below the screen and one third above it; display
		// height 320, game 240 and HUD 0 give y = 80 / 3 = 26.
		if (MovieCanvas.gameHeight + hudHeight < GameEngine.height)
		{
			setY((GameEngine.height - (MovieCanvas.gameHeight + hudHeight)) / 3 + hudHeight);
			layoutChanged = true;
		}

		// Spare width is split evenly; display 240 and game 176 give x = 32.
		if (MovieCanvas.gameWidth < GameEngine.width)
		{
			setX((GameEngine.width - MovieCanvas.gameWidth) / 2);
			layoutChanged = true;
		}

		// The overlay is static, so the most recent screen that needed a backdrop owns it and
		// later calls on any instance reach the same group.
		if (layoutChanged)
		{
			Sprite backdrop;

			backdrop = new Sprite(new Animation(createBackground()));

			(overlay = new Group()).depth = 0;
			overlay.fadeCountdown = Group.defaultFadeCountdown;

			overlay.add(backdrop);
			app.addDrawable(overlay);
		}

		// Any exception while loading the HUD image is dropped, so a missing file does not stop
		// construction.
		try
		{
			if (hudHeight > 0)
			{
				new Animation(GameEngine.createImage(ResourceManager.checkResource("hud.png")));
			}
		}
		catch (Exception e)
		{
		}

		new TextFormat((app.getGameFont()).fallbackIndex, 3, 26, MovieCanvas.gameWidth - gridSize);
	}

	public final void onEnter()
	{
	}

	/**
	 * Sets the shared overlay back to the default fade countdown; does nothing when no backdrop
	 * was built.
	 */
	public final void restoreFocus()
	{
		if (overlay != null)
		{
			overlay.fadeCountdown = Group.defaultFadeCountdown;
		}
	}

	/**
	 * A failure while loading the save returns false before any menu exists; on success the start
	 * menu shows a warning plus two items, "start new" at bottom right and "use saved" at bottom
	 * left, with a key hint prefix when markSelected is set.
	 */
	public final boolean showNewGameMenu()
	{
		try
		{
			loadState(this.app.openSaveStream());
		}
		catch (Exception e)
		{
			return false;
		}

		state = ST_START_MENU;

		this.menu = new Group(0, 0, GameEngine.width, GameEngine.height);

		this.app.addText(this.menu, this.app.localize("G_ERASE_WARNING", "Starting a new game will erase the currently saved game."),
				(short) 0, 0);

		Sprite startItem;
		(startItem = this.app.addText(this.menu,
				MovieCanvas.markSelected ? new StringBuffer("#").append(this.app.localize("G_START_NEW", "start new")).toString()
						: this.app.localize("G_START_NEW", "start new"),
				(short) 10242, 0)).setBottom(GameEngine.height - 1);
		startItem.setRight(GameEngine.width - 1);

		startItem.listener = this;

		Sprite loadItem;

		(loadItem = this.app.addText(this.menu,
				MovieCanvas.markSelected ? new StringBuffer("*").append(this.app.localize("G_USE_SAVED", "use saved")).toString()
						: this.app.localize("G_USE_SAVED", "use saved"),
				(short) 10243, 0)).setBottom(GameEngine.height - 1);
		loadItem.setX(0);

		loadItem.listener = this;

		this.app.addDrawable(this.menu);
		return true;
	}

	/**
	 * The current state is kept in savedState so the "no" branch of onKeyDown can return to it.
	 */
	public final void showQuitMenu()
	{
		this.savedState = this.state;
		this.state = ST_IN_MENU;
		this.menu = new Group(0, 0, GameEngine.width, GameEngine.height);
		this.app.addText(this.menu,
				this.app.localize("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."),
				(short) 0, 0);
		Sprite yesItem;
		(yesItem = this.app.addText(this.menu,
				MovieCanvas.markSelected ? new StringBuffer("# ").append(this.app.localize("G_YES", "yes")).toString()
						: this.app.localize("G_YES", "yes"),
				(short) 10240, 0)).setBottom(GameEngine.height - 1);
		yesItem.setRight(GameEngine.width - 1);

		yesItem.listener = this;
		Sprite noItem;
		(noItem = this.app.addText(this.menu,
				MovieCanvas.markSelected ? new StringBuffer("* ").append(this.app.localize("G_NO", "no")).toString()
						: this.app.localize("G_NO", "no"),
				(short) 10241, 0)).setBottom(GameEngine.height - 1);
		noItem.setX(0);

		noItem.listener = this;
		this.app.addDrawable(this.menu);
	}

	/**
	 * Requires an open menu; menu is cleared afterwards, so a second call without a new menu fails
	 * on null.
	 */
	public void closeMenu()
	{
		this.menu.release();
		this.app.scene.remove(this.menu);
		this.menu = null;
	}

	/**
	 * Returns false whenever a menu is open, whatever the time.
	 */
	public final boolean isIdleExpired()
	{
		if ((state != ST_IN_MENU) && (state != ST_START_MENU) && (System.currentTimeMillis() >= 2500L))
		{
			return true;
		}
		return false;
	}

	/**
	 * Outside the intro, returns updateGame(); during the intro, returns true after one animation
	 * step.
	 */
	public final boolean canUpdate()
	{
		switch (this.state)
		{
		case ST_INTRO:

			switch (this.subState)
			{
			// Growing phase: each frame moves the corner up and left by stepSpeed and grows width
			// and height by twice that, so with stepSpeed 6 a box grows by 12 per frame until its
			// width passes the base width plus 2.
			case ST_MAIN:
				this.cornerBounds[0] -= stepSpeed;
				this.cornerBounds[1] -= stepSpeed;
				this.cornerBounds[2] += stepSpeed << 1;
				this.cornerBounds[3] += stepSpeed << 1;

				if (this.cornerBounds[2] > this.cornerBoundsBase[2] + 2)
				{
					this.subState = ST_EXPAND;
				}
				break;
			case ST_EXPAND:
				this.animTick += 1;

				if (this.animTick == 0)
				{
					this.subState = ST_START;
				}
				break;
			// Shrinking phase undoes the growth at the same rate and ends the intro once width
			// reaches zero or below.
			case ST_START:
				this.cornerBounds[0] += stepSpeed;
				this.cornerBounds[1] += stepSpeed;
				this.cornerBounds[2] -= (stepSpeed << 1);
				this.cornerBounds[3] -= (stepSpeed << 1);
				if (this.cornerBounds[2] <= 0)
				{
					endIntro();
				}
				break;
			default:
				break;
			}
			break;
		default:
			return updateGame();
		}
		return true;
	}

	public void onDetached(Sprite s)
	{
	}

	public void onTimer(Sprite s, int id)
	{
	}

	/**
	 * Forwarded actions reach the subclass only as key releases.
	 */
	public final void onAction(int action)
	{
		keyReleased(action);
	}

	public final void onKeyDown(int key)
	{
		int action = this.app.getGameAction(key);
		switch (this.state)
		{
		// Pressing a key during the opening or boss card subphase ends the intro; during growth it
		// skips straight to the shrinking phase, and later subphases ignore keys.
		case ST_INTRO:
			switch (this.subState)
			{
			case ST_INTRO:
			case ST_BOSS_CARD:
				endIntro();
				break;
			case ST_MAIN:
			case ST_EXPAND:
				this.subState = ST_START;
				return;
			case ST_START:
			case ST_WAIT:
			}

			break;
		case ST_IN_MENU:
			// Key or action 42, or action 15, cancels: the menu closes and the state saved by
			// showQuitMenu comes back.
			if ((key == 42) || (action == 42) || (action == 15))
			{
				closeMenu();
				this.state = this.savedState;
				this.app.setFocusLock(true);
				return;
			}
			// Any key that matches neither choice leaves the menu open.
			if ((key != 35) && (action != 35) && (action != 17))
				break;
			// State -1 matches no case here, so later keys go to keyPressed and updates go to
			// updateGame.
			this.state = -1;
			closeMenu();

			this.app.promptPending = true;
			idleTime = 0L;
			return;
		case ST_START_MENU:
			// This branch saves the game; if saving throws, the trace is printed and the game ends
			// through onGameOver.
			if ((key == 42) || (action == 42) || (action == 15))
			{
				this.state = 0;

				closeMenu();

				restoreFocus();
				try
				{
					saveState();
					return;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					onGameOver();
					return;
				}
			}
			if ((key != 35) && (action != 35) && (action != 17))
				break;
			this.state = 0;

			restoreFocus();

			closeMenu();
			onGameOver();
			return;
		default:
			keyPressed(key);
		}
	}

	/**
	 * The field is cleared before release, so a second call finds null and does not release the
	 * sprite twice.
	 */
	private void endIntro()
	{
		this.state = ST_WAIT;
		this.subState = ST_WAIT;
		Sprite tmp = this.pendingAnim;
		this.pendingAnim = null;

		if (tmp != null)
		{
			tmp.release();
		}
	}

	/**
	 * The timer sprite is added to this group with this screen as its listener; state and subState
	 * both become ST_INTRO, which canUpdate does not advance, so the intro stays there until a key
	 * ends it.
	 */
	public final void beginIntro(int tagId, int delay)
	{
		this.pendingAnim = new Sprite();

		this.pendingAnim.timers[2] = 15;

		this.pendingAnim.setDelay((short) 72);
		this.pendingAnim.listener = this;
		this.state = ST_INTRO;
		this.subState = ST_INTRO;

		add(this.pendingAnim);
	}

	/**
	 * Also releases the static overlay, which other instances share.
	 */
	public final void release()
	{
		super.release();
		if (overlay != null)
		{
			overlay.release();
		}
	}

	/**
	 * Locking sets the overlay to a fixed countdown and unlocking restores the default; both do
	 * nothing without a backdrop.
	 */
	public final void setFocusLock(boolean locked)
	{
		if (locked)
		{
			if (overlay != null)
			{
				overlay.fadeCountdown = 804001;
			}
		}
		else if (overlay != null)
		{
			overlay.fadeCountdown = Group.defaultFadeCountdown;
		}
	}

	/**
	 * Called from the constructor before the screen is placed, so implementations cannot rely on
	 * their own field initializers having run.
	 */
	public abstract void initLayout();

	public abstract Drawable createBackground();

	public abstract void loadState(DataInputStream input) throws IOException;

	public abstract void saveState() throws IOException;

	public abstract void onGameOver();

	public abstract boolean updateGame();

	public abstract void keyPressed(int key);

	public abstract void keyReleased(int key);

	/**
	 * The default sprite callbacks return true and take no other action.
	 */
	public boolean onUpdate(Sprite sprite)
	{
		return true;
	}

	public boolean onTick(Sprite sprite)
	{
		return true;
	}

	public boolean onCollide(Sprite sprite, int type, int param)
	{
		return true;
	}
}
