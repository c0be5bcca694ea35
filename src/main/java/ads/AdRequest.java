package ads;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Requests one ad for a MIDlet that implements AdEventListener. The SDK canvas takes the display,
 * fetches and shows the ad, and calls the MIDlet back when it ends.
 */
public class AdRequest {
	public AdRequest(MIDlet midlet, Hashtable config) {
		new WrapperCanvas(midlet, config);
	}
}
