/*
 * Draws a filled or outlined rectangle in the stored RGB color, shifted by the parent's position,
 * and is the base for sprites whose bounds array holds x, y, width and height.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class RectSprite implements Drawable {
	public int[] bounds;
	protected int[] color = GameEngine.colorBlack;
	public boolean filled = true;
	boolean hasBounds = false;

	public RectSprite(int x, int y, int width, int height) {
		bounds = GameEngine.createRect(x, y, width, height);
		hasBounds = true;
	}

	/**
	 * Zero size with hasBounds false, so draw paints nothing until setBounds is called.
	 */
	public RectSprite() {
		this(0, 0, 0, 0);
		hasBounds = false;
	}

	public boolean draw(Graphics gr, int parentX, int parentY) {
		if (!hasBounds) {
			return true;
		}

		// A null color skips painting, yet draw still reports success.
		if (color != null) {
			gr.setColor(color[0], color[1], color[2]);

			if (filled) {
				gr.fillRect(bounds[0] + parentX, bounds[1] + parentY,
						bounds[2], bounds[3]);
			} else {
				gr.drawRect(bounds[0] + parentX, bounds[1] + parentY,
						bounds[2], bounds[3]);
			}
		}

		return true;
	}

	public final void setBounds(int x, int y, int width, int height) {
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;

		hasBounds = true;
	}

	public int[] getBounds() {
		if (bounds != null) {
			return bounds;
		}

		// Reached only when bounds has been set to null from outside.
		return Group.EMPTY_BOUNDS;
	}

	public final void setColor(int[] color) {
		this.color = color;
	}

	public void move(int dx, int dy) {
		if (bounds != null) {
			bounds[0] += dx;
			bounds[1] += dy;
		}
	}

	/**
	 * The name goes through ResourceManager.checkResource before loading relative to the engine
	 * instance's class.
	 */
	public static InputStream getResourceAsStream(String resource) {
		return GameEngine.instance.getClass().getResourceAsStream(
				ResourceManager.checkResource(resource));
	}
}
