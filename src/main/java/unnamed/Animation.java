package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bounds arrays here are always four ints: x, y, width, height, with x and y relative to the
 * drawing origin.
 */
public final class Animation {
	/**
	 * Built in the static block from defaultFrame, so it holds one frame; clear() leaves this
	 * instance untouched.
	 */
	static Animation EMPTY;

	int[] frameBounds = new int[4];

	/** default animation frame. */
	private static Drawable defaultFrame;

	public int frame = 0;
	/**
	 * Defaults to -1, and nothing shown here assigns it.
	 */
	int lastFrame = -1;
	int loopStart = 0;
	int[] sequence;
	public boolean single = false;

	// runtime fields
	transient int tick = 0;

	/** speed of animation */
	public int speed = 1;

	/** play mode. */
	public int mode = 0;

	/** animation delay */
	transient int loopLimit = 0xffff;

	/** animation state. */
	transient int direction = 3;

	/** number of display ticks with given animation */
	transient int frameTimer = 0;

	private transient boolean visible = true;

	Animation next = null;
	public Drawable[] frames = new Drawable[0];

	transient int lastTick;

	boolean playing = true;

	/** boundaries of animation. */
	int[] bounds;

	private boolean debug = false;

	static {
		// Must come before EMPTY is built, because the no-argument constructor reads defaultFrame.
		defaultFrame = new RectSprite();
		EMPTY = new Animation();
	}

	public Animation() {
		this(defaultFrame);
	}

	/**
	 * create animation from single image file. single-frame animation is
	 * created with no parameter settings.
	 */
	public Animation(Image img) {
		this(new ImageSprite(img));
	}

	public Animation(Image img, int startX, int startY, int width, int height,
			int count) {
		this(img, startX, startY, width, height, count, 15, 127);
	}

	/**
	 * create animation from image file containing list of frames.
	 * 
	 * @param startX
	 *            leftmost edge of first frame
	 * @param startY
	 *            topmost edge of first frame
	 * @param width
	 *            width of single frame
	 * @param height
	 *            height of single frame
	 * @param frameCount
	 *            number of frames
	 * @param axis
	 *            direction in which the frames follow each other (15
	 *            horizontal, 16 vertical)
	 * @param framesPerRow
	 *            if those frames are stored in several rows, then this
	 *            parameter should be set to not more than single row size
	 *            (number of columns); 127 keeps all frames in one row
	 */
	public Animation(Image img, int startX, int startY, int width, int height,
			int frameCount, int axis, int framesPerRow) {
		int x = startX;
		int y = startY;

		for (int i = 0; i < frameCount; ++i) {
			switch (axis) {
			case 15:
				// Wraps to a new row after every framesPerRow frames; with 127 the frames never
				// wrap. For example, framesPerRow 3 puts frames 0-2 in the first row and frame 3
				// at startX, startY + height.
				if (framesPerRow != 127 && i > 0 && i % framesPerRow == 0) {
					x = startX;
					y += height;
				}
				break;

			case 16:
				if (framesPerRow != 127 && i > 0 && i % framesPerRow == 0) {
					y = startY;
					x += width;
				}
				break;
			}

			// Every frame shares the same image and is clipped to its own cell of width by height.
			addFrame(new ImageSprite(0, 0, img, GameEngine.createRect(x, y,
					width, height), null));

			// Advances only after the frame is added, so frame 0 sits at startX, startY. If
			// axis is neither 15 nor 16, every frame gets the same cell.
			switch (axis) {
			case 15:
				x += width;
				break;

			case 16:
				y += height;
				break;
			}
		}
	}

	/**
	 * create single-frame animation from any drawable object.
	 * 
	 * @param sprite
	 *            frame to add.
	 */
	public Animation(Drawable sprite) {
		addFrame(sprite);

		// update bounds, and set up fixed bounds
		computeBounds();
		// initBounds copies bounds into frameBounds only while frameBounds is still zero-sized, so
		// bounds must be computed first.
		initBounds();
	}

	/**
	 * create empty animation.
	 */
	public Animation(boolean enableUpdate) {
		computeBounds(); // set boundaries of this animation to 0
	}

	/**
	 * display currently set animation frame on given coordinates.
	 */
	public final boolean draw(Graphics gr, int offsetX, int offsetY) {
		// 65535, or a frame list emptied by clear(), marks "no frame": nothing is drawn and false
		// is returned.
		if (frame == 65535 || frames.length == 0) {
			return false;
		}

		// A hidden animation still reports success, so callers treat it as drawn.
		if (!visible) {
			return true;
		}

		return frames[frame].draw(gr, offsetX, offsetY);
	}

	public final void setFrame(int newFrame) {
		// Out-of-range values leave the frame unchanged, but the elapsed count is reset either
		// way.
		if (newFrame >= 0 && newFrame <= frames.length - 1) {
			frame = newFrame;
		}

		frameTimer = 0;
	}

	private void addFrame(Drawable frame) {
		// Grows the array by one on every call, so the whole array is copied each time a frame is
		// added.
		Drawable[] a = new Drawable[frames.length + 1];

		System.arraycopy(frames, 0, a, 0, frames.length);

		a[frames.length] = frame;

		frames = a;
		reset();
	}

	private final void reset() {
		computeBounds();
		initBounds();

		// single is true only when there is exactly one frame; setDelay and copy can override it
		// later.
		if (frames.length == 1) {
			single = true;
		} else {
			single = false;
		}
	}

	public final void setFrames(Drawable[] frameSet) {
		frame = 0;
		// The caller's array is kept without being copied, so later changes to it show through
		// here.
		frames = frameSet;
		reset();
	}

	public final void setRepeat(int loopCount) {
		loopLimit = loopCount;
		tick = 0;

		// A frame index left invalid by setFrames or clear is pulled back to 0, and the phase
		// returns to 3.
		if (frame > frames.length - 1 || frame < 0) {
			direction = 3;
			frame = 0;
		}

		// Setting a delay on a one-frame animation clears the single flag.
		if (frames.length == 1) {
			single = false;
		}
	}

	public final void setCollisionBox(int[] newFrameBounds) {
		// Copies exactly four ints, so newFrameBounds must hold at least four elements.
		System.arraycopy(newFrameBounds, 0, frameBounds, 0, 4);
	}

	public final void initBounds() {
		// Only a zero width and zero height count as unset, so explicit frame bounds are kept once
		// given.
		if (frameBounds[2] == 0 && frameBounds[3] == 0) {
			System.arraycopy(getBounds(), 0, frameBounds, 0, 4);
		}
	}

	public final int[] getBounds() {
		if (bounds == null) {
			return null;
		}

		return bounds;
	}

	public final void refresh() {
		computeBounds();
	}

	/**
	 * recompute sprite bounds.
	 */
	private final void computeBounds() {
		if (bounds == null) {
			bounds = new int[4];
		}

		if (frames.length == 0) {
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = 0;
			bounds[3] = 0;

			return;
		}

		Drawable f = frames[0];

		int[] fB;

		// If the first frame reports no bounds, the previous bounds are left as they were.
		if ((fB = f.getBounds()) == null) {
			return;
		}

		bounds[0] = fB[0];
		bounds[1] = fB[1];
		bounds[2] = fB[2];
		bounds[3] = fB[3];

		for (int i = 1; i < frames.length; ++i) {
			f = frames[i];

			// Later frames must not return null bounds here; the result is dereferenced without a
			// check.
			if ((fB = f.getBounds())[0] < bounds[0]) {
				// Moving the left edge out also widens the box so the old right edge stays
				// covered. For example, x 5 width 10 joined with x 2 gives x 2 width 13.
				bounds[2] = bounds[2] + bounds[0] - fB[0];
				bounds[0] = fB[0];
			}

			if (fB[1] < bounds[1]) {
				bounds[3] = bounds[3] + bounds[1] - fB[1];
				bounds[1] = fB[1];
			}

			// Width is measured from the possibly new left edge, so the result is the union of all
			// frames.
			if (fB[0] + fB[2] - bounds[0] > bounds[2]) {
				bounds[2] = fB[0] + fB[2] - bounds[0];
			}

			if (fB[1] + fB[3] - bounds[1] > bounds[3]) {
				bounds[3] = fB[1] + fB[3] - bounds[1];
			}
		}
	}

	public final void clear() {
		// never modify empty animation
		if (this == EMPTY) {
			return;
		}

		for (int f = 0; f < frames.length; ++f) {
			frames[f] = null;
		}

		frames = new Drawable[0];

		computeBounds();
		// reset recomputes bounds again and sets single to false for the now empty frame list.
		reset();
	}

	public final Animation copy() {
		Animation ani = new Animation();

		// copy animation fields
		ani.setFrames(frames);
		ani.speed = speed;
		ani.mode = mode;
		ani.setRepeat(loopLimit);
		ani.next = next;
		// Runs after setDelay, because setDelay may reset frame to 0.
		ani.setFrame(frame);
		ani.setCollisionBox(frameBounds);

		if (sequence != null) {
			ani.sequence = sequence;
			// A copied loop always starts in mode 2 at the loop's first entry, overriding the
			// frame set above.
			ani.loopStart = -1;
			ani.mode = 2;
			ani.frame = ani.sequence[0];
		}

		if (single) {
			ani.single = true;
		}

		else {
			ani.single = false;
		}

		return ani;
	}
}
