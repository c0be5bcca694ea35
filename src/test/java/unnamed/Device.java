package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import adserver.AdServer;

/**
 * Runs the program as a player does: MicroEmulator's headless device starts WrapperMIDlet from a
 * JAD, with the ad-server stand-in on a free loopback port reached through the proxy settings.
 * One device a JVM; each test class gets its own JVM.
 */
final class Device {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	static AdServer server;

	/**
	 * Starts the MIDlet with game.jad, each "Key: value" given replacing or adding a line.
	 */
	static void start(String... jadLines) throws Exception {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (output) {
					output.write(b);
				}
			}
		}, true));
		server = AdServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		java.util.Properties jad = new java.util.Properties();
		java.io.FileInputStream in = new java.io.FileInputStream("game.jad");
		jad.load(in);
		in.close();
		for (int i = 0; i < jadLines.length; i++) {
			int colon = jadLines[i].indexOf(':');
			jad.setProperty(jadLines[i].substring(0, colon).trim(), jadLines[i].substring(colon + 1).trim());
		}
		File file = File.createTempFile("test", ".jad");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		for (Enumeration keys = jad.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			writer.write(key + ": " + jad.getProperty(key) + "\n");
		}
		writer.close();
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--propertiesjad", file.getPath(),
				"unnamed.WrapperMIDlet" });
		waitFor("the wrapper menu", new Condition() {
			public boolean met() {
				try {
					return WrapperMIDlet.getInstance() != null && field(WrapperMIDlet.class, "menuItems") != null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Reads a field the program keeps to itself, to see the state a player sees on screen. */
	static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true) {
			try {
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	interface Condition {
		boolean met();
	}

	/** Waits for a condition; generous, since the device runs in real time. */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitForOutput(final String text) throws InterruptedException {
		waitFor("output \"" + text + "\"", new Condition() {
			public boolean met() {
				return output().indexOf(text) >= 0;
			}
		});
	}

	static String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	static void waitForLog(final String line) throws InterruptedException {
		waitFor("ad server log \"" + line + "\"", new Condition() {
			public boolean met() {
				return AdServer.log().toString().indexOf(line) >= 0;
			}
		});
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(WrapperMIDlet.getInstance()).getDisplayAccess();
	}

	static Displayable current() {
		return Display.getDisplay(WrapperMIDlet.getInstance()).getCurrent();
	}

	/** Presses and releases a key on the current screen. */
	static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		if (current() instanceof WrapperCanvas) {
			waitFor("the wrapper to take the key", new Condition() {
				public boolean met() {
					return WrapperMIDlet.getLastKeyCode() == 0;
				}
			});
		}
		Thread.sleep(60);
		try {
			display().keyReleased(keyCode);
		} catch (RuntimeException e) {
			if (MIDletBridge.getMIDletContext(WrapperMIDlet.getInstance()) != null) { // else the key ended the MIDlet
				throw e;
			}
		}
		Thread.sleep(60);
	}

	static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		Thread.sleep(60);
	}

	/** Chooses the selected entry of an implicit list, as the list's select key does. */
	static void select(javax.microedition.lcdui.List list) throws Exception {
		display().commandAction((Command) field(list, "selCommand"), list);
	}

	/** Runs the command of the current screen that has this label. */
	static void command(final String label) throws InterruptedException {
		waitFor("command " + label, new Condition() {
			public boolean met() {
				return find(label) != null;
			}
		});
		display().commandAction(find(label), current());
	}

	private static Command find(String label) {
		Displayable shown = current();
		if (shown == null) {
			return null;
		}
		java.util.Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equalsIgnoreCase(label)) {
				return c;
			}
		}
		return null;
	}
}
