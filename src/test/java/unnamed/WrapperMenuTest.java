package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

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
		showsSelected(3);
	}

	@Test
	public void w2_keysMoveTheSelection() throws Exception {
		Device.press(Device.DOWN);
		showsSelected(4);
		Device.press('8');
		showsSelected(5);
		Device.press(Device.UP);
		Device.press('2');
		showsSelected(3);
	}

	/** Waits until the screen steadily shows the item selected: half a second of samples, not a flicker. */
	static void showsSelected(final int index) throws InterruptedException {
		Device.waitFor("the screen to show item " + index + " selected", new Device.Condition() {
			int seen;

			public boolean met() {
				seen = selectedIs(index) ? seen + 1 : 0;
				return seen == 25;
			}
		});
	}

	/** Whether this item is selected and the device's screen shows it so, the others in their plain frames. */
	static boolean selectedIs(int index) {
		try {
			for (int i = 3; i <= 5; i++) {
				if (plainFrame(i) == (i == index)) {
					return false;
				}
			}
			return selected() == index;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the screen's row through the middle of the item has the unselected frame's border colour. */
	static boolean plainFrame(int index) throws Exception {
		MenuItem item = (MenuItem) items().elementAt(index);
		int y = (((Integer) Device.field(item, "top")).intValue() + ((Integer) Device.field(item, "bottom")).intValue()) / 2;
		MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		if (screen == null) {
			return false; // nothing painted yet
		}
		int[] row = new int[screen.getWidth()];
		screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
		for (int x = 0; x < row.length; x++) {
			if ((row[x] & 0xFFFFFF) == 0x3F4C7F) { // 0x5566AA at 75%
				return true;
			}
		}
		return false;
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
				return Device.current() instanceof MenuCanvas;
			}
		});
		assertTrue(Device.output().indexOf("resumeMainApp()") >= 0);
		assertTrue(AdServer.log().toString().indexOf("notify GET image-adv") >= 0);
		Device.waitForLog("notify GET image-timeout"); // queued as the ad's time ran out
	}
}
