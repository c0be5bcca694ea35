package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * interface implemented by drawable elements: each one draws itself and
 * reports its bounds.
 */
public interface Drawable {
	/**
	 * Draws this element offset by the parent position and returns whether anything was drawn.
	 */
	boolean draw(Graphics gr, int parentX, int parentY);

	/**
	 * Returns an array of four ints: x, y, width, height.
	 */
	int[] getBounds();
}
