/*
 * With the slow zone, a 2 s timeout and graceful handling off, a fire press sends the ad request.
 * The test checks that the menu is disabled while waiting, that the timeout brings up the No
 * connection alert, and that its OK ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class WrapperTimeoutTest {
	@Test
	public void w5_withoutAnAnswerTheWaitingScreenTimesOutIntoTheErrorAlertThatEndsTheMidlet() throws Exception {
		Device.start("AdWrap-Trigger: none", "AdWrap-AppID: slow", "AdWrap-Timeout: 2", "AdWrap-NoNetGraceful: false");
		Device.press(Device.FIRE);
		Device.waitForLog("ad POST zone=slow");
		// menuEnabled being false is what marks the waiting screen here.
		assertFalse("the waiting screen", ((Boolean) Device.field(WrapperMIDlet.class, "menuEnabled")).booleanValue());
		Device.waitFor("the error alert", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof Alert;
			}
		});
		Alert alert = (Alert) Device.current();
		assertEquals("No connection", alert.getTitle());
		assertEquals("The ad could not be loaded. The application will close.", alert.getString());
		Device.command("OK");
		Device.waitForOutput("destroyMIDletContext");
	}
}
