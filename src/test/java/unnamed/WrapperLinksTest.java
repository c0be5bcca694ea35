/*
 * Starts the wrapper without triggers, moves down once from the default item and fires, expecting
 * the premium link to go to the device and the MIDlet context to be destroyed.
 */
package unnamed;

import org.junit.Test;

public class WrapperLinksTest {
	@Test
	public void w4_thePremiumItemOpensItsLinkAndEndsTheMidletBeforeTheGameRan() throws Exception {
		Device.start("AdWrap-Trigger: none");
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		Device.waitForOutput("MIDlet requests that the device handle the following URL: http://premium.example/crosstheroad");
		Device.waitForOutput("destroyMIDletContext");
	}
}
