/*
 * Runs the SDK's ad kinds against the local ad server inside one game, entered once. Each test
 * goes through request, which builds an AdRequest, waits until something other than the game holds
 * the display and records any WrapperCanvas it got. After every test, handBack sets running to
 * false on each recorded canvas and puts the game back on the display, so the next test starts
 * from the game. Tests then watch the server log, the emulator output or the current displayable;
 * tapPrimary and runAction reach the text ad's action list by touch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import adserver.AdServer;

/**
 * The SDK's ad kinds and actions against the ad-server stand-in. Each test asks for one ad the way
 * the wrapper does (AdRequest with a zone and showAt "mid") while the game runs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkAdsTest {
	/**
	 * SdkTimeoutTest also sets this field and reuses the helpers below.
	 */
	static MenuCanvas game;
	/**
	 * Grows with each canvas shown and is not cleared, so handBack stops all of them after each
	 * test.
	 */
	static Vector shownAds = new Vector();

	@BeforeClass
	public static void start() throws Exception {
		game = Game.enter();
	}

	/** Stops the ads of the last test and gives the display back to the game, as a finished ad does. */
	@After
	public void handBack() throws Exception {
		for (int i = 0; i < shownAds.size(); i++) {
			java.lang.reflect.Field running = ads.WrapperCanvas.class.getDeclaredField("running");
			running.setAccessible(true);
			running.setBoolean(shownAds.elementAt(i), false);
		}
		// Hands the display back directly, then waits until the game really is current before the
		// next test.
		Display.getDisplay(WrapperMIDlet.getInstance()).setCurrent(game);
		Device.waitFor("the game", new Device.Condition() {
			public boolean met() {
				return Device.current() == game;
			}
		});
	}

	/**
	 * The server picks the ad kind from the zone: image, text, form or video; any other zone gets
	 * an image.
	 */
	static ads.WrapperCanvas request(String zone) throws Exception {
		Hashtable config = new Hashtable();
		config.put("zoneId", zone);
		config.put("showAt", "mid");
		return request(config);
	}

	static ads.WrapperCanvas request(Hashtable config) throws Exception {
		// The request object is not kept; the request is observed only through the display change.
		new ads.AdRequest(WrapperMIDlet.getInstance(), config);
		Device.waitFor("the ad's screen", new Device.Condition() {
			public boolean met() {
				// Any screen but the game ends the wait, so a Form or Alert also returns here.
				return Device.current() != game;
			}
		});
		if (Device.current() instanceof ads.WrapperCanvas) {
			shownAds.addElement(Device.current());
			return (ads.WrapperCanvas) Device.current();
		}
		// Null when the new screen is not a WrapperCanvas; such a screen is not recorded for
		// handBack.
		return null;
	}

	/**
	 * Overlapping hits count too, because the search resumes one character after each hit:
	 * count("aa", "aaa") is 2.
	 */
	static int count(String text, String in) {
		int n = 0;
		for (int i = in.indexOf(text); i >= 0; i = in.indexOf(text, i + 1)) {
			n++;
		}
		return n;
	}

	/**
	 * Tests read this before an ad and then wait for it to grow.
	 */
	static int resumed() {
		return count("resumeMainApp()", Device.output());
	}

	/**
	 * before must be taken before the ad is requested; a resume already counted in it would never
	 * raise the count and the wait could not end.
	 */
	static void waitForResume(final int before) throws Exception {
		Device.waitFor("control back to the application", new Device.Condition() {
			public boolean met() {
				return resumed() > before;
			}
		});
	}

	/**
	 * Turns the checked exceptions of Device.field into unchecked ones so it can be called inside
	 * Condition.met, which declares none.
	 */
	static Object field(Object owner, String name) {
		try {
			return Device.field(owner, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the label a touch screen shows for the ad's primary key. */
	static void tapPrimary(final ads.WrapperCanvas ad) throws Exception {
		Device.waitFor("the primary label", new Device.Condition() {
			public boolean met() {
				// The tap lands one pixel inside the overlay's top-left corner, so the commands
				// must be ready and the overlay must have a width first.
				return ((Boolean) field(ad, "commandsReady")).booleanValue() && ((Integer) field(ad, "overlayWidth")).intValue() > 0;
			}
		});
		Device.tap(((Integer) field(ad, "overlayX")).intValue() + 1, ((Integer) field(ad, "overlayY")).intValue() + 1);
	}

	/** Opens the text ad's action list and runs the entry at index. */
	static List runAction(int index) throws Exception {
		final ads.WrapperCanvas ad = request("text");
		tapPrimary(ad);
		Device.waitFor("the ad's action list", new Device.Condition() {
			public boolean met() {
				// Compared with the ad's own selectList, so an unrelated List does not count.
				return Device.current() instanceof List && Device.current() == field(ad, "selectList");
			}
		});
		List list = (List) Device.current();
		// The index follows the menu order in the text ad's XML: Visit site, Call us, Send SMS,
		// Call me back.
		list.setSelectedIndex(index, true);
		Device.select(list);
		return list;
	}

	@Test
	public void a01_trackingUrlsAreSent() throws Exception {
		// The four notify names come from the render and advs elements of the served image XML.
		request("image");
		Device.waitFor("the notifies", new Device.Condition() {
			public boolean met() {
				java.util.List log = AdServer.log();
				return log.contains("notify GET image-adv") && log.contains("notify GET image-adv-once")
						&& log.contains("notify GET image-render") && log.contains("notify GET image-render-once");
			}
		});
	}

	@Test
	public void a02_anImageAdIsShown() throws Exception {
		final ads.WrapperCanvas ad = request("image");
		Device.waitFor("the image", new Device.Condition() {
			public boolean met() {
				// Waits for both the image and screenState 3 before asserting that the ad still
				// holds the display.
				return field(ad, "image") != null && ((Integer) field(ad, "screenState")).intValue() == 3;
			}
		});
		assertTrue(Device.current() == ad);
	}

	@Test
	public void a03_aTextAdIsShown() throws Exception {
		final ads.WrapperCanvas ad = request("text");
		Device.waitFor("the text", new Device.Condition() {
			public boolean met() {
				return field(ad, "textLines") != null;
			}
		});
		String[] lines = (String[]) field(ad, "textLines");
		assertTrue(lines[0], lines[0].startsWith("Race on!"));
	}

	@Test
	public void a04_aVideoAdThatCannotPlayHandsBackAtOnce() throws Exception {
		int before = resumed();
		request("video");
		// The served clip has only a file-type box and an empty media box, so it cannot play and
		// the ad hands back.
		Device.waitForLog("media GET /ad.3gp");
		waitForResume(before);
		Device.waitFor("the notifies queued as it ended", new Device.Condition() {
			public boolean met() {
				java.util.List log = AdServer.log();
				return log.contains("notify GET video-adv") && log.contains("notify GET video-adv-once")
						&& log.contains("notify GET video-render") && log.contains("notify GET video-render-once");
			}
		});
	}

	@Test
	public void a05_theSkipKeyHandsBack() throws Exception {
		int before = resumed();
		final ads.WrapperCanvas ad = request("image");
		Device.waitFor("the image", new Device.Condition() {
			public boolean met() {
				return field(ad, "image") != null;
			}
		});
		Device.command("Skip Ad");
		waitForResume(before);
	}

	@Test
	public void a06_browsingOpensTheLandingPage() throws Exception {
		runAction(0);
		// The landing URL carries the server's actual port, because every URL in the answer is
		// built from its own base.
		Device.waitForOutput("MIDlet requests that the device handle the following URL: http://127.0.0.1:" + Device.server.getPort()
				+ "/landing");
	}

	@Test
	public void a07_callingDialsTheNumber() throws Exception {
		runAction(1);
		// The number comes from the voice call action in the text ad's XML.
		Device.waitForOutput("MIDlet requests that the device handle the following URL: tel:+15550100");
	}

	@Test
	public void a08_anSmsIsSent() throws Exception {
		runAction(2);
		// Number and message come from the data and detail attributes of the sms action.
		Device.waitForOutput("SMS to sms://+15550101: GAME");
	}

	@Test
	public void a09_aPingShowsTheServersReply() throws Exception {
		runAction(3);
		Device.waitFor("the reply", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof Alert
						&& "Thanks, we will call you back.".equals(((Alert) Device.current()).getString());
			}
		});
		assertTrue(AdServer.log().contains("ping GET"));
	}

	@Test
	public void a10_theActionListOffersEveryEntryAndCancelsBackToTheAd() throws Exception {
		final ads.WrapperCanvas ad = request("text");
		tapPrimary(ad);
		Device.waitFor("the action list", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof List;
			}
		});
		List list = (List) Device.current();
		assertEquals("Select Action", list.getTitle());
		StringBuffer entries = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			entries.append(list.getString(i)).append('|');
		}
		// The trailing bar is there because one is appended after every entry.
		assertEquals("Visit site|Call us|Send SMS|Call me back|", entries.toString());
		Device.command("Cancel");
		Device.waitFor("the ad again", new Device.Condition() {
			public boolean met() {
				return Device.current() == ad;
			}
		});
	}

	@Test
	public void a11_theLeadFormChecksRequiredFieldsAndPostsTheAnswers() throws Exception {
		request("form");
		Device.waitFor("the form", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof Form;
			}
		});
		Form form = (Form) Device.current();
		// Sending with the required Name empty must show its error-message alert first.
		Device.command("Send");
		Device.waitFor("the error", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof Alert;
			}
		});
		assertEquals("Please enter your name", ((Alert) Device.current()).getString());
		Device.command("OK");
		((TextField) form.get(0)).setString("Bob");
		Device.command("Send");
		// Judged by the expected body, Age sends its first choice and the unset date field is sent
		// as null.
		Device.waitForLog("form POST body=data=Name%3ABob|Age%3Aunder%2018|Born%3Anull");
		Device.waitFor("the reply", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof Alert
						&& "Thank you, your details were sent.".equals(((Alert) Device.current()).getString());
			}
		});
		// the ad's own notifies carry none of the answers
		final String[] notifies = { "adv", "adv-once", "render", "render-once" };
		// Each of the four notifies must reach the server on its own.
		for (int i = 0; i < notifies.length; i++) {
			final String line = "notify GET form-" + notifies[i];
			Device.waitFor(line, new Device.Condition() {
				public boolean met() {
					return AdServer.log().contains(line);
				}
			});
		}
	}
}
