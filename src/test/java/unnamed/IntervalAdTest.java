/*
 * Drives one emulated device, started with app id "slow", a 2 s timeout, graceful no-network
 * handling and a repeating 12-minute interval, through two ordered steps. The first step only
 * waits for Game.proceed to hand over the game canvas and keeps it for the second. The second
 * starts play and waits for a WrapperCanvas to take the display. It then runs the menu item at
 * index 3 and checks that the same play screen comes back with the frog where it stood, neither
 * hidden nor paused, and with the interval timer still set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An ad server that does not answer in time, then an interval ad during play (one device, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntervalAdTest {
	/**
	 * Shared by the ordered steps: s1 stores it and s2 compares the current display against it.
	 */
	static MenuCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Device.start("AdWrap-Trigger: none", "AdWrap-AppID: slow", "AdWrap-Timeout: 2", "AdWrap-NoNetGraceful: true",
				"AdWrap-IntervalMinutes: 12", "AdWrap-IntervalRepeat: true");
	}

	@Test
	public void s1_w5_aGracefulTimeoutStartsTheGame() throws Exception {
		game = Game.proceed();
	}

	@Test
	public void s2_w6_theIntervalAdPausesTheGameAndResumesItWhereItWas() throws Exception {
		Device.press(Device.FIRE);
		GameScreen play = Game.play(game);
		Device.press(Device.DOWN);
		Sprite frog = (Sprite) Device.field(play, "frog");
		Device.waitFor("the interval ad", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof WrapperCanvas;
			}
		});
		// Read only once the ad holds the display, so the row is captured after play stopped; the
		// check after the ad compares against it.
		int y = frog.position[1];
		Device.waitFor("the menu", new Device.Condition() {
			public boolean met() {
				try {
					// The item is read only after the list exists and the rebuild flag is false,
					// so it comes from a finished list.
					return Device.field(WrapperMIDlet.class, "menuItems") != null
							&& !((Boolean) Device.field(WrapperMIDlet.class, "needsRebuild")).booleanValue();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		MenuItem item = (MenuItem) ((Vector) Device.field(WrapperMIDlet.class, "menuItems")).elementAt(3);
		assertEquals("[Watch an ad and continue]", Device.field(item, "lines").toString());
		Device.press(Device.FIRE);
		Device.waitForLog("ad POST zone=slow showat=mid sw=");
		Device.waitFor("the game again", new Device.Condition() {
			public boolean met() {
				return Device.current() == game;
			}
		});
		assertSame(play, Device.field(game, "playScreen"));
		assertEquals(y, frog.position[1]);
		// Gives the resumed game half a second before its flags are read.
		Thread.sleep(500);
		assertFalse("hidden", GameEngine.hidden);
		assertFalse("paused", game.paused);
		assertNotNull("repeats", Device.field(WrapperMIDlet.class, "timer"));
	}
}
