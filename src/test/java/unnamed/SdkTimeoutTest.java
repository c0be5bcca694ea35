/*
 * Reuses SdkAdsTest's game field and helpers against the "slow" zone, which the server answers
 * only after 25 s. The first step checks the device details in the second logged line and the
 * X-VSERV-UID header the SDK stored from an earlier answer. It then starts a slow request with a 2
 * s timeout. The second step cancels that ad and checks that the late answer is dropped, and the
 * third sets proceedTime so the ad hands back by itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import adserver.AdServer;

/** An ad server that answers late: the request, the loading screen and the SDK's timeout (in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkTimeoutTest {
	@BeforeClass
	public static void start() throws Exception {
		SdkAdsTest.game = Game.enter();
	}

	/**
	 * proceedTime is added only when given; null leaves the ad waiting for Cancel.
	 */
	static ads.WrapperCanvas requestSlow(String proceedTime) throws Exception {
		Hashtable config = new Hashtable();
		config.put("zoneId", "slow");
		config.put("showAt", "mid");
		config.put("timeout", "2");
		if (proceedTime != null) {
			config.put("proceedTime", proceedTime);
		}
		return SdkAdsTest.request(config);
	}

	@Test
	public void a01_theRequestPostsTheDeviceAndSendsTheStoredHeadersBack() throws Exception {
		assertEquals("ad POST zone=video showat=mid sw=176 sh=176 ua=MicroEmulator-2.0 Profile/null Configuration/null",
				AdServer.log().get(1));
		RecordStore headers = RecordStore.openRecordStore("X_VSERV_PARAMETERS", false);
		assertEquals("X-VSERV-UID:u-1", new String(headers.getRecord(1)));
		headers.closeRecordStore();
		ads.WrapperCanvas ad = requestSlow(null);
		// Read right after the screen appears, while the answer is still pending.
		assertEquals("Fetching Data", 4, ((Integer) Device.field(ad, "screenState")).intValue());
		Device.waitForLog("ad POST zone=slow showat=mid sw=176 sh=176 ua=MicroEmulator-2.0 Profile/null Configuration/null X-VSERV-UID: u-1");
	}

	@Test
	public void a13_afterTheTimeoutCancelHandsBack() throws Exception {
		int before = SdkAdsTest.resumed();
		Device.command("Cancel");
		SdkAdsTest.waitForResume(before);
		Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(SdkAdsTest.game); // as the wrapper does then
		// The late answer is logged after the server's 25 s sleep; the extra second gives a
		// wrongly kept answer time to take the display.
		Device.waitForLog("late answer zone=slow");
		Thread.sleep(1000);
		assertSame("the late answer is dropped", SdkAdsTest.game, Device.current());
		assertFalse(AdServer.log().contains("media GET /ad.png"));
	}

	@Test
	public void a14_aProceedTimeHandsBackByItself() throws Exception {
		int before = SdkAdsTest.resumed();
		ads.WrapperCanvas ad = requestSlow("1");
		SdkAdsTest.waitForResume(before);
		assertTrue("it had timed out", Device.field(ad, "cancelCommand") != null);
	}
}
