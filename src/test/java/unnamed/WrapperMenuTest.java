package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import adserver.AdServer;

/** The wrapper's own menu, from the start to the game (one device, steps in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WrapperMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Device.start("AdWrap-Trigger: none");
	}

	static Vector items() {
		try {
			return (Vector) Device.field(WrapperMIDlet.class, "menuItems");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int selected() throws Exception {
		return ((Integer) Device.field(WrapperMIDlet.class, "selectedIndex")).intValue();
	}

	@Test
	public void w1_theMenuShowsTheNameTheAdItemAndTheLinks() throws Exception {
		Vector items = items();
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			shown.append(item.getText()).append(Device.field(item, "lines")).append(' ');
		}
		assertEquals("nullnull null[Cross The Road] nullnull showad[Watch an ad and play] premium[Get the premium version] "
				+ "getmore[More games] ", shown.toString());
		assertEquals(3, selected());
	}

	@Test
	public void w2_keysMoveTheSelection() throws Exception {
		Device.press(Device.DOWN);
		Device.waitFor("premium selected", new Device.Condition() {
			public boolean met() {
				return WrapperMenuTest.selectedIs(4);
			}
		});
		Device.press('8');
		Device.waitFor("more games selected", new Device.Condition() {
			public boolean met() {
				return WrapperMenuTest.selectedIs(5);
			}
		});
		Device.press(Device.UP);
		Device.press('2');
		Device.waitFor("the ad item selected", new Device.Condition() {
			public boolean met() {
				return WrapperMenuTest.selectedIs(3);
			}
		});
	}

	static boolean selectedIs(int index) {
		try {
			return selected() == index;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void w3_tappingTheAdItemShowsTheAdThenTheGame() throws Exception {
		MenuItem item = (MenuItem) items().elementAt(3);
		int x = (((Integer) Device.field(item, "left")).intValue() + ((Integer) Device.field(item, "right")).intValue()) / 2;
		int y = (((Integer) Device.field(item, "top")).intValue() + ((Integer) Device.field(item, "bottom")).intValue()) / 2;
		Device.tap(x, y);
		Device.waitForLog("ad POST zone=image showat=mid");
		Device.waitForLog("media GET /ad.png");
		assertTrue(Device.current() instanceof ads.WrapperCanvas);
		Device.waitFor("the game", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof GameScreen2;
			}
		});
		assertTrue(Device.output().indexOf("resumeMainApp()") >= 0);
		assertTrue(AdServer.log().toString().indexOf("notify GET image-adv") >= 0);
	}
}
