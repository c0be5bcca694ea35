/*
 * Takes one device through the game's main menu in name order, and each test starts where the
 * previous one stopped. The tests cover the splash and the menu scene, moving and choosing rows by
 * key and by tap, the high-score table on row 1, the sound switch on row 2 and the link on row 3.
 * A last test measures text with the bitmap font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game from its splash through its main menu (one device, steps in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
	static MenuCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.enter();
	}

	/**
	 * Reads the canvas's private menu field, which stays null until the menu is built, so callers
	 * check for null.
	 */
	static ScrollMenu menu() throws Exception {
		return (ScrollMenu) Device.field(game, "menu");
	}

	/** Waits for the menu to settle on a row: the focused row is the menu's middle row. */
	static void focusOn(final int row) throws Exception {
		Device.waitFor("row " + row, new Device.Condition() {
			public boolean met() {
				try {
					ScrollMenu menu = menu();
					return menu != null && menu.focusIndex == row && menu.mode == 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Test
	public void g01_theSplashGivesWayToTheMenuOverTheDemoRoadWithTheLogoAndTheTheme() throws Exception {
		// The mode is read as soon as the game canvas appears, while the splash is still up and
		// before the menu exists.
		assertEquals(101, ((Byte) Device.field(game, "mode")).byteValue());
		Game.waitForMenu(game);
		// The game canvas fills the screen, and the screen is taller than it is wide.
		assertTrue(game.getHeight() == GameEngine.height && GameEngine.height > GameEngine.width);
		Device.waitFor("background, demo, menu and logo", new Device.Condition() {
			public boolean met() {
				// The scene is complete once its linked list holds exactly four sprites:
				// background, demo road, menu and logo.
				int sprites = 0;
				for (Sprite s = game.screen.getHead(); s != null; s = s.next) {
					sprites++;
				}
				return sprites == 4;
			}
		});
		GameScreen demo = null;
		for (Sprite s = game.screen.getHead(); s != null; s = s.next) {
			if (s instanceof GameScreen) {
				demo = (GameScreen) s;
			}
		}
		assertNotNull("demo road", Device.field(demo, "rootLayer"));
		assertNull("no frog in the demo", Device.field(demo, "frog"));
		// The theme has started once the canvas's static music id is 0 or more.
		Device.waitFor("the theme", new Device.Condition() {
			public boolean met() {
				try {
					return ((Integer) Device.field(MovieCanvas.class, "musicId")).intValue() >= 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(GameEngine.soundOn);
	}

	@Test
	public void g02_keysAndTapsMoveAndSelect() throws Exception {
		Device.press(Device.DOWN);
		focusOn(1);
		Device.press(Device.UP);
		focusOn(0);
		ScrollMenu menu = menu();
		// y is the screen top of row 0, the focused row. A tap one row height plus itemHeight
		// below that lands on row 1 and moves the focus there. Since the focused row stays in the
		// menu's middle, row 1 now fills the spot row 0 held, and tapping the focused row chooses
		// it, which opens the high-score table.
		int[] row = ((Sprite) menu.rows.elementAt(0)).getBounds();
		int y = menu.position[1] + row[1];
		Device.tap(GameEngine.width / 2, y + row[3] + menu.itemHeight);
		focusOn(1);
		Device.tap(GameEngine.width / 2, y + row[3] / 2);
		Game.waitForHighScores(game);
	}

	@Test
	public void g09_theHighScoreTableClosesByKeyOrAfterItsTimeout() throws Exception {
		// The table left open by the previous test closes on FIRE. Opened again from row 1 with no
		// further key, it closes by itself, which the last wait shows.
		assertNotNull(game.highScoreLayer);
		Device.press(Device.FIRE);
		Game.waitForMenu(game);
		Device.press(Device.DOWN);
		focusOn(1);
		Device.press(Device.FIRE);
		Game.waitForHighScores(game);
		Game.waitForMenu(game);
	}

	@Test
	public void g10_theSoundRowSwitchesTheSoundAndItsText() throws Exception {
		Device.press(Device.DOWN);
		focusOn(1);
		Device.press(Device.DOWN);
		focusOn(2);
		Device.press(Device.FIRE);
		Device.waitFor("sound off", new Device.Condition() {
			public boolean met() {
				return !GameEngine.soundOn;
			}
		});
		TextPanel row = (TextPanel) ((java.util.Vector) Device.field(menu(), "itemWidgets")).elementAt(2);
		assertEquals("sound off", Device.field(row.panel, "text"));
		// The menu has to settle on row 2 again before the second FIRE, or the key could miss the
		// row.
		focusOn(2);
		Device.press(Device.FIRE);
		Device.waitFor("sound on", new Device.Condition() {
			public boolean met() {
				return GameEngine.soundOn;
			}
		});
		assertEquals("sound on", Device.field(row.panel, "text"));
	}

	@Test
	public void g11_moreGamesOpensItsLink() throws Exception {
		focusOn(2);
		Device.press(Device.DOWN);
		focusOn(3);
		Device.press(Device.FIRE);
		// MicroEmulator prints the platform request on standard output, which Device copies into
		// the buffer searched here.
		Device.waitForOutput("MIDlet requests that the device handle the following URL: http://games.example/crosstheroad");
	}

	@Test
	public void m1_theFontMeasuresTheTextItIsGivenAfterDrawingOneLine() throws Exception {
		BitmapFont font = new BitmapFont("/MaxxiBold20px.gfnt");
		TextFormat line = new TextFormat(1, 0, 0, 0);
		// The width of "mm" is taken before any drawing and again after one line is drawn. It must
		// come back unchanged, and "m" alone must measure narrower.
		int two = font.measureText("mm", line);
		font.drawText(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics(), "mm", 0, 0, line);
		assertTrue(font.measureText("m", line) < two);
		assertEquals(two, font.measureText("mm", line));
	}
}
