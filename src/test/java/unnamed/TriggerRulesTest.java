/*
 * Exercises the trigger rules through ResourceManager.checkResource and the wrapper's static
 * fields, on a device that stays on the wrapper's menu, and tests the name patterns through
 * ResourceManager.matches.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Timer;

import org.junit.Test;

/** The rules the trigger ads rest on; one device that stays on the wrapper's menu. */
public class TriggerRulesTest {
	@Test
	public void triggersAreCountedAgainstThresholdIgnoreTimeAndCooldown() throws Exception {
		// Entries read name:delay:threshold:cooldown; only the first three survive, since the rest
		// lack fields, hold a non-numeric value or put a star in the middle.
		Device.start("AdWrap-Trigger: a.png:100000:2:0,b?.png:100000:1:600000,*.mid:0:1:0,bad:1:2,x.png:y:1:0,*,*c*,c*d:1:1:0",
				"AdWrap-TriggerIgnoreTime: 5000");
		assertEquals("the malformed entries are dropped", "[a.png, b?.png, *.mid]",
				Device.field(WrapperMIDlet.class, "triggerNames").toString());

		ResourceManager.checkResource("a.png");
		assertEquals("nothing counts while the wrapper has the display", new Integer(0), TriggerAdTest.counters().elementAt(0));
		// Clears inWrapper so later checks count as if the game held the display.
		java.lang.reflect.Field inWrapper = WrapperMIDlet.class.getDeclaredField("inWrapper");
		inWrapper.setAccessible(true);
		inWrapper.setBoolean(null, false);

		ResourceManager.checkResource("a.png");
		assertEquals(new Integer(1), TriggerAdTest.counters().elementAt(0));
		ResourceManager.checkResource("a.png");
		// a.png's threshold of 2 is reached on the second count, which resets it to 0.
		assertEquals("the threshold resets the count", new Integer(0), TriggerAdTest.counters().elementAt(0));
		// The 5000 ms ignore time counts from startTime.
		assertNull("but the ignore time holds the ad back", timer());

		final long start = ((Long) Device.field(WrapperMIDlet.class, "startTime")).longValue();
		Device.waitFor("the end of the ignore time", new Device.Condition() {
			public boolean met() {
				return System.currentTimeMillis() > start + 5000;
			}
		});
		ResourceManager.checkResource("/theme.mid");
		// *.mid has threshold 1 and delay 0: the count is reached and reset, yet no timer is set.
		assertEquals("a zero delay counts but schedules nothing", new Integer(0), TriggerAdTest.counters().elementAt(2));
		assertNull(timer());

		ResourceManager.checkResource("bx.png");
		// bx.png matches b?.png, whose threshold of 1 schedules the ad on the first count.
		assertNotNull("the threshold schedules the ad", timer());
		// The timer is cancelled and cleared so that the next null check reflects only the
		// cooldown.
		timer().cancel();
		java.lang.reflect.Field timer = WrapperMIDlet.class.getDeclaredField("timer");
		timer.setAccessible(true);
		timer.set(null, null);
		ResourceManager.checkResource("by.png");
		// by.png also matches b?.png, but its 600000 ms cooldown has not run out.
		assertNull("the cooldown holds the next one back", timer());
	}

	static Timer timer() throws Exception {
		return (Timer) Device.field(WrapperMIDlet.class, "timer");
	}

	@Test
	public void patternsMatchOneCharacterOrARunAtEitherEnd() {
		assertTrue(ResourceManager.matches("b?.png", "bx.png"));
		// ? stands for exactly one character, so b.png does not match.
		assertFalse(ResourceManager.matches("b?.png", "b.png"));
		assertTrue(ResourceManager.matches("*.mid", "/theme.mid"));
		assertTrue(ResourceManager.matches("titles*", "titles.png"));
		// Without a star the whole name must match, leading slash included.
		assertFalse(ResourceManager.matches("titles.png", "/titles.png"));
		// The star cannot supply the dot, so mid lacks the .mid ending.
		assertFalse(ResourceManager.matches("*.mid", "mid"));
	}
}
