/*
 * With both links set to none, the wrapper requests the video ad without any key press and then
 * shows the game; the test waits for the ad POST in the server log and then for a MenuCanvas.
 */
package unnamed;

import org.junit.Test;

public class WrapperNoLinksTest {
	@Test
	public void w1_w3_withNeitherLinkTheAdIsAskedForWithoutAKeyThenTheGameStarts() throws Exception {
		Device.start("AdWrap-Trigger: none", "AdWrap-AppID: video", "AdWrap-PremiumLink: none", "AdWrap-MoreLink: none");
		Device.waitForLog("ad POST zone=video showat=mid");
		Device.waitFor("the game", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof MenuCanvas;
			}
		});
	}
}
