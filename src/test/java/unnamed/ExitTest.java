/*
 * Drives the exit from the game's main menu. The test moves up from row 0 to row 4 and chooses it.
 * That must request a new ad, show its image on the SDK's canvas and stop the game, and the ad
 * must stay up until MicroEmulator reports the MIDlet destroyed.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import adserver.AdServer;

public class ExitTest {
	@Test
	public void g12_w8_exitFromTheMenuShowsTheExitAdUntilItClosesItselfThenEndsTheMidlet() throws Exception {
		Device.start("AdWrap-Trigger: none");
		MenuCanvas game = Game.proceed();
		Device.press(Device.FIRE);
		Game.waitForMenu(game);
		Device.press(Device.UP);
		GameMenuTest.game = game;
		GameMenuTest.focusOn(4);
		// Both counts are taken before the key, so the wait below needs a fresh ad request and the
		// loop accepts a later resume.
		final int requests = SdkAdsTest.count("ad POST", AdServer.log().toString()), resumed = SdkAdsTest.resumed();
		Device.press(Device.FIRE);
		Device.waitFor("the exit ad's image", new Device.Condition() {
			public boolean met() {
				return SdkAdsTest.count("ad POST", AdServer.log().toString()) > requests && Device.current() instanceof ads.WrapperCanvas
						&& SdkAdsTest.field(Device.current(), "image") != null;
			}
		});
		assertFalse(game.running);
		while (Device.output().indexOf("destroyMIDletContext") < 0) {
			assertTrue("the exit ad stays on the screen until it ends", SdkAdsTest.resumed() > resumed
					|| Device.current() instanceof ads.WrapperCanvas);
			Thread.sleep(20);
		}
	}
}
