/*
 * Stand-in for the JSR-135 interface of the same name, which no served MIDP library carries: only
 * the members the ad SDK calls, for compiling. The device provides the real one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
