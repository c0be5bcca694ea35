package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every resource, application property and record store the game and the ad SDK ask for passes
 * through here. Resource names the game loads while it has the display are counted against the
 * wrapper's ad triggers.
 */
public final class ResourceManager {
	/**
	 * Trigger name patterns, in the wrapper's trigger order: '?' stands for any one character, a
	 * '*' as the first or the last character for any run of characters.
	 */
	private static Vector triggers;

	public static void setTrigger(WrapperMIDlet midlet, Vector names) {
		triggers = names;
	}

	/**
	 * Returns the name to load. Each trigger whose pattern matches the name counts one occurrence,
	 * unless the wrapper or an ad has the display.
	 */
	public static String checkResource(String name) {
		if (triggers != null && !WrapperMIDlet.isInWrapper()) {
			for (int i = 0; i < triggers.size(); i++) {
				if (matches((String) triggers.elementAt(i), name)) {
					WrapperMIDlet.startTriggerTimer(i);
				}
			}
		}
		return name;
	}

	static boolean matches(String pattern, String name) {
		int length = pattern.length();
		int offset = 0;
		if (pattern.charAt(0) == '*') {
			pattern = pattern.substring(1);
			offset = name.length() - --length;
		} else if (pattern.charAt(length - 1) == '*') {
			pattern = pattern.substring(0, --length);
		} else if (name.length() != length) {
			return false;
		}
		if (offset < 0 || name.length() < length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			char c = pattern.charAt(i);
			if (c != '?' && c != name.charAt(offset + i)) {
				return false;
			}
		}
		return true;
	}

	public static String checkJadParam(String name) {
		return name;
	}

	public static RecordStore checkOpenRecordStore(String name, boolean create) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}
}
