/*
 * Starts a device that counts titles.png against a threshold of 2, then checks that the counter is
 * 1 once the menu's demo has loaded it and 0 again once play loads it and the trigger ad takes the
 * display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class TriggerAdTest {
	@Test
	public void w7_aResourceTheGameLoadsFiresTheTriggerAdAtItsThreshold() throws Exception {
		Device.start("AdWrap-AppID: video", "AdWrap-Trigger: titles.png:500:2:0", "AdWrap-TriggerIgnoreTime: 0");
		MenuCanvas game = Game.proceed();
		Device.press(Device.FIRE);
		Game.waitForMenu(game);
		assertEquals("the demo road loaded the titles", new Integer(1), counters().elementAt(0));
		Game.play(game);
		Device.waitFor("the trigger ad", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof WrapperCanvas;
			}
		});
		assertEquals(new Integer(0), counters().elementAt(0));
	}

	/**
	 * Kept in trigger order, so element 0 belongs to the first trigger entry.
	 */
	static Vector counters() throws Exception {
		return (Vector) Device.field(WrapperMIDlet.class, "triggerCounters");
	}
}
