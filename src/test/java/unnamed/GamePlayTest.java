/*
 * Plays one game on one device in name order, each test carrying on from the last. The states used
 * here are 1 before the first hop, 2 while playing, 3 after a death, 5 at game over and ST_IN_MENU
 * on the quit prompt. Sprites of the world are told apart by timers[2]: 7 for cars, 8 for logs and
 * 9 for coins. Several tests move the frog by writing straight into its position array and then
 * let the running game react to where it stands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: hops, the lanes' rules, the quit prompt, interruptions and game over (one device, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamePlayTest {
	static MenuCanvas game;
	static GameScreen play;

	@BeforeClass
	public static void start() throws Exception {
		game = Game.enter();
		Device.press(Device.FIRE);
		play = Game.play(game);
	}

	static Sprite frog() throws Exception {
		return (Sprite) Device.field(play, "frog");
	}

	static Group world() throws Exception {
		return (Group) Device.field(play, "rootLayer");
	}

	/** Presses a key and waits until the frog has landed. */
	static void hop(int key) throws Exception {
		Device.press(key);
		Device.waitFor("the landing", new Device.Condition() {
			public boolean met() {
				try {
					// Flag 512 stays set on the frog until the hop has landed, so the next key is
					// only pressed after the landing.
					return !frog().hasFlag(512);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	static Sprite find(int tag, int y) throws Exception {
		return find(play, tag, y);
	}

	/** The first sprite of the world with this tag that covers y (any y when y < 0). */
	static Sprite find(GameScreen play, int tag, int y) {
		Group world;
		try {
			world = (Group) Device.field(play, "rootLayer");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (Sprite s = world.getHead(); s != null; s = s.next) {
			// Only the row is tested: the point at the sprite's own x and the given y has to fall
			// inside the sprite's bounds.
			if (s.timers[2] == tag && (y < 0 || GameEngine.containsPoint(s.position[0], y, s.getBounds()))) {
				return s;
			}
		}
		return null;
	}

	@Test
	public void s1_g03_theFrogHopsOneCellPerKeyAndScoresEachNewRow() throws Exception {
		assertEquals(1, play.state);
		int x = frog().position[0], y = frog().position[1];
		hop(Device.DOWN);
		assertEquals(2, play.state);
		// DOWN adds one cellSize to y, and LEFT takes one cellSize from x.
		assertEquals(y + GameScreen.cellSize, frog().position[1]);
		hop(Device.LEFT);
		assertEquals(x - GameScreen.cellSize, frog().position[0]);
		hop(Device.UP);
		assertEquals(y, frog().position[1]);
		hop(Device.DOWN);
		// After DOWN, LEFT, UP and DOWN the frog is back on the row it reached first, so the score
		// is still 1.
		assertEquals("a row scores once", 1, play.getProgress());
	}

	@Test
	public void s2_aCoinTouchedScoresFive() throws Exception {
		// The coin is built from the screen's first coin frame, tagged 9 and put on the frog's
		// cell. Touching it adds 5 to the 1 already scored, which gives 6.
		Sprite coin = new Vehicle(play.coinSprites[0], play);
		coin.setExtra(0, 0);
		coin.timers[2] = 9;
		coin.listener = play;
		coin.position[0] = frog().position[0];
		coin.position[1] = frog().position[1];
		world().add(coin);
		Device.waitFor("the coin", new Device.Condition() {
			public boolean met() {
				return play.getProgress() == 6;
			}
		});
	}

	@Test
	public void s3_onWaterALogCarriesTheFrog() throws Exception {
		// rows 6 and 7 of a new world are water
		final int row6 = 6 * GameScreen.cellSize + GameScreen.cellSize / 2;
		// Row 6's centre is 6.5 cells down. The log has to be at least two cells from either side
		// so that the frog can be set just above it.
		Device.waitFor("a log in row 6 away from the edges", new Device.Condition() {
			public boolean met() {
				try {
					Sprite log = find(8, row6);
					return log != null && log.position[0] > 2 * GameScreen.cellSize
							&& log.position[0] < MovieCanvas.gameWidth - 2 * GameScreen.cellSize;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Sprite log = find(8, row6);
		frog().position[0] = log.position[0];
		// One row above the log, a DOWN hop lands on it. The frog's tag then holds that log, its x
		// moves with the log, and the state stays 2.
		frog().position[1] = row6 - GameScreen.cellSize;
		hop(Device.DOWN);
		assertSame(log, frog().tag);
		final int x = frog().position[0];
		Device.waitFor("the ride", new Device.Condition() {
			public boolean met() {
				try {
					return frog().position[0] != x;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals(2, play.state);
	}

	@Test
	public void s4_onWaterWithoutALogTheFrogDrowns() throws Exception {
		int row7 = 7 * GameScreen.cellSize + GameScreen.cellSize / 2;
		for (Sprite log = find(8, -1); log != null; log = find(8, -1)) {
			// Clearing the tag before release makes find stop returning this log, so the loop ends
			// even while the sprite is still linked.
			log.timers[2] = 0;
			log.release();
		}
		// mid-row, far from the edges where new logs come in
		frog().position[0] = MovieCanvas.gameWidth / 2;
		frog().position[1] = row7 - GameScreen.cellSize;
		// The frog may still hold the log from the last test, so its tag is cleared and nothing
		// carries it. Landing on row 7's water then gives state 3 and clears flag 1.
		frog().tag = null;
		hop(Device.DOWN);
		assertEquals(3, play.state);
		assertFalse(frog().hasFlag(1));
	}

	@Test
	public void s5_g07_gameOverDropsTheTitleShowsThePanelsAndRestarts() throws Exception {
		Game.waitForState(play, 5);
		Group panels = (Group) Device.field(play, "menuLayer");
		int tags = 0;
		for (Sprite s = panels.getHead(); s != null; s = s.next) {
			tags += s.timers[2];
		}
		// The three game-over panels carry tags 14, 13 and 12, which sum to 39. SOFT2 starts a new
		// round at state 1 with a frog.
		assertEquals("title 14, game over 13, score 12", 39, tags);
		Device.press(Device.SOFT2);
		Game.waitForState(play, 1);
		assertNotNull(frog());
	}

	@Test
	public void s6_onARoadACarKillsTheFrogAndGameOverGoesBackToTheMenu() throws Exception {
		hop(Device.DOWN);
		// The road row is row 2. Moving the frog onto a car's position kills it without a hop,
		// giving state 3 and then 5, and SOFT1 on the game-over panels returns to the menu.
		final int road = 2 * GameScreen.cellSize + GameScreen.cellSize / 2;
		Device.waitFor("a car", new Device.Condition() {
			public boolean met() {
				try {
					return find(7, road) != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Sprite car = find(7, road);
		frog().position[1] = car.position[1];
		frog().position[0] = car.position[0];
		Game.waitForState(play, 3);
		Game.waitForState(play, 5);
		Device.press(Device.SOFT1);
		Game.waitForMenu(game);
	}

	@Test
	public void s7_g04_theQuitPromptResumesOnNoAndEndsOnYes() throws Exception {
		play = Game.play(game);
		Device.press(Device.SOFT1);
		// On the quit prompt, '*' answers No and resumes play at state 1, and '#' answers Yes and
		// returns to the menu.
		Game.waitForState(play, ArcadeGame.ST_IN_MENU);
		Device.press('*');
		Game.waitForState(play, 1);
		hop(Device.DOWN);
		Device.press(Device.SOFT2);
		Game.waitForState(play, ArcadeGame.ST_IN_MENU);
		Device.press('#');
		Game.waitForMenu(game);
	}

	@Test
	public void s8_g05_anInterruptionPausesAndComesBackToTheQuitPromptWhoseNoPlaysTheThemeAgain() throws Exception {
		play = Game.play(game);
		interruptThenSayNo();
		Device.waitFor("the theme again", new Device.Condition() {
			public boolean met() {
				// No on the prompt must start GameScreen's theme again as the looping sound.
				return playing() == ((Integer) SdkAdsTest.field(GameScreen.class, "themeId")).intValue();
			}
		});
		// With sound switched off, the same interruption must leave nothing looping after half a
		// second. Sound is switched back on for whatever runs later on this device.
		GameEngine.soundOn = false; // what the sound row switches off
		interruptThenSayNo();
		Thread.sleep(500);
		assertEquals("silent with sound off", -1, playing());
		GameEngine.soundOn = true;
	}

	/** The looping sound the sound player was last asked to play, or -1. */
	static int playing() {
		// Follows the static handler on MovieCanvas to its player and reads the index of the loop
		// last asked for.
		Object player = SdkAdsTest.field(SdkAdsTest.field(MovieCanvas.class, "handler"), "player");
		return ((Integer) SdkAdsTest.field(player, "playingIndex")).intValue();
	}

	static void interruptThenSayNo() throws Exception {
		Display display = Display.getDisplay(WrapperMIDlet.getInstance());
		// Showing another screen over the game pauses it. Showing the game again brings up the
		// quit prompt, and '*' is pressed only after the game runs again.
		display.setCurrent(new Form("call"));
		Device.waitFor("paused", new Device.Condition() {
			public boolean met() {
				return game.paused;
			}
		});
		display.setCurrent(game);
		Game.waitForState(play, ArcadeGame.ST_IN_MENU);
		Device.waitFor("running", new Device.Condition() {
			public boolean met() {
				return !game.paused;
			}
		});
		Device.press('*');
		Game.waitForState(play, 1);
		assertTrue(game.running);
	}
}
