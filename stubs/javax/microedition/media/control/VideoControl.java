/*
 * Stand-in for the JSR-135 interface of the same name, which no served MIDP library carries: only
 * the members the ad SDK calls, for compiling. MicroEmulator creates no video player, so a video ad
 * takes the SDK's own failure path.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
	int USE_DIRECT_VIDEO = 1;

	void setVisible(boolean visible);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;
}
