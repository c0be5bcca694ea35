package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends RectSprite {
	private boolean debug = false;

	/**
	 * helper field used for enabling/disabling image sprites clipping. Images
	 * created with specified clip bounds are clipped by default.
	 */
	private boolean clipped;

	/**
	 * image offset for clipping images.
	 */
	private int centerX;
	private int centerY;

	private int shiftX;
	private int shiftY;

	private int[] offset;
	private Image image;

	public static boolean flag = false;

	public ImageSprite(Image img) {
		this(0, 0, img);
	}

	/**
	 * create image sprite from existing image, using default alignment values
	 * (rectangle / anchor point / etc.).
	 * 
	 * @param img
	 *            image from which to create sprite.
	 */
	private ImageSprite(int x, int y, Image img) {
		this(0, 0, img, null, null);
	}

	/**
	 * create image sprite from existing image, using given alignment values
	 * (rectangle / anchor point / etc.).
	 * 
	 * @param img
	 *            image from which to create sprite.
	 * @param bounds
	 *            clipping rectangle to use.
	 * @param offset
	 *            not used.
	 */
	public ImageSprite(int x, int y, Image img, int[] bounds, int[] offset) {
		// Starts with the full image size; a clipping rectangle, if given, replaces it.
		super(x, y, img.getWidth(), img.getHeight());
		image = img;
		int[] frameOffset = null;

		if (bounds != null) {
			clipped = true;
			setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);

			// centerX and centerY are the image draw position that places the clipped region
			// centered on the origin.
			centerX = 0 - bounds[0] - bounds[2] / 2;
			centerY = 0 - bounds[1] - bounds[3] / 2;

			// frameOffset is always null at this point, so offset is never set by this
			// constructor.
			if (frameOffset != null) {
				this.offset = frameOffset;
			}
		} else {
			clipped = false;
		}

		// Recenters the box on x, y using the width and height just set.
		this.bounds[0] = x - this.bounds[2] / 2;
		this.bounds[1] = y - this.bounds[3] / 2;
	}

	public final boolean draw(Graphics gr, int offsetX, int offsetY) {
		Image img = image;
		int anchor = Graphics.TOP | Graphics.LEFT;

		if (!clipped) {
			gr.drawImage(img, bounds[0] + offsetX, bounds[1] + offsetY, anchor);
		} else {
			if (offset == null) {
				// The clip is saved so it can be restored after clipRect narrows it to this frame.
				int clX = gr.getClipX();
				int clY = gr.getClipY();
				int clWidth = gr.getClipWidth();
				int clHeight = gr.getClipHeight();

				gr.clipRect(offsetX + bounds[0] + shiftX, offsetY + bounds[1]
						+ shiftY, bounds[2], bounds[3]);

				gr.drawImage(img, offsetX + centerX + shiftX, offsetY + centerY
						+ shiftY, anchor);

				// restore clip rect
				gr.setClip(clX, clY, clWidth, clHeight);
			} else {
				gr.drawImage(img, offsetX + offset[0], offsetY + offset[1],
						anchor);
			}
		}

		return true;
	}

	/**
	 * move the sprite.
	 * 
	 * @param dx
	 *            the relative X position change.
	 * @param dy
	 *            the relative Y position change.
	 */
	public final void move(int dx, int dy) {
		// Clipped sprites move through the shift values, so the clip window and the image move
		// together.
		if (clipped) {
			shiftX += dx;
			shiftY += dy;
		} else {
			bounds[0] += dx;
			bounds[1] += dy;
		}
	}

	public final int[] getBounds() {
		return super.getBounds();
	}
}
