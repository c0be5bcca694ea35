package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends RectSprite {
	private String text;
	private BitmapFont font;
	private TextFormat layout;
	private int[] padding;

	public TextLabel(BitmapFont textFont, TextFormat textLayout, String text,
			int[] padding) {
		this.text = text;
		layout = textLayout;

		// assign shared properties
		BitmapFont f = textFont;

		// instantiate new local font instance
		font = new BitmapFont(f.image, f.ascent, f.descent,
				f.cellWidths, f.charTable, f.accentsEnabled,
				f.accentOffset, f.lineWidths, f.lineCounts, f.glyphMetrics,
				f.hasUpperCase, f.hasLowerCase, f.dotlessI);
		font.fallbackIndex = f.fallbackIndex;

		// assign local properties
		this.padding = padding;

		// check for null string
		if (this.text == null) {
			this.text = "null";
		}

		// adjust letter case of label text to the font
		if (!textFont.hasUpperCase) {
			this.text = this.text.toLowerCase();
		} else if (!textFont.hasLowerCase) {
			this.text = this.text.toUpperCase();
		}

		updateLayout();
	}

	private void updateLayout() {
		int ascent = font.ascent;
		int descent = font.descent;

		bounds[2] = font.measureText(text, layout);
		font.wrapText(text, layout);
		// Multiple lines add ascent + descent + lineSpacing for each line after the first. For
		// example, 3 lines with ascent 8, descent 2 and spacing 1 give 10 + 2*11 = 32.
		bounds[3] = layout.width < Integer.MAX_VALUE
				&& font.lines.size() > 1 ? ascent + descent
				+ Math.max(0, font.lines.size() - 1)
				* (ascent + descent + layout.lineSpacing) : ascent + descent;

		switch (layout.getMode()) {
		case 0:
			bounds[0] = 0;
			break;

		case 1:
			bounds[0] = 0 - bounds[2];
			break;

		case 2:
			bounds[0] = 0 - bounds[2] / 2;
			break;

		default:
			break;
		}

		switch (layout.getVAlign()) {
		case 0:
			bounds[1] = 0 - ascent;
			break;

		case 16:
			bounds[1] = 0 - (ascent + descent);
			break;

		case 48:
			bounds[1] = 0 - (ascent + descent) / 2;
			break;

		case 32:
			bounds[1] = 0;
			break;

		default:
			break;
		}

		// The vertical offset for the whole block is applied after the single-line baseline
		// adjustment above.
		switch (layout.getBlockVAlign()) {
		case 4:
			bounds[1] -= bounds[3];

			break;

		case 8:
			bounds[1] -= bounds[3] / 2;

			break;
		}

		// offset text label by padding values
		if (padding != null && color != null) {
			bounds[0] -= padding[0];
			bounds[2] += padding[0] + padding[2];
			bounds[1] -= padding[1];
			bounds[3] += padding[1] + padding[3];
			hasBounds = true;
		}
	}

	/**
	 * set text of this label. the letter case of the text is adjusted to the
	 * font before the layout is updated.
	 */
	public final void setText(String text) {
		this.text = text;

		// setText does not check for null, unlike the constructor, so a null argument fails here.
		if (!font.hasUpperCase) {
			this.text = this.text.toLowerCase();
		} else if (!font.hasLowerCase) {
			this.text = this.text.toUpperCase();
		}

		// change text, therefore change bounding box
		updateLayout();
	}

	/**
	 * display this text label on specified graphics context.
	 * 
	 * @param gr
	 *            graphical context to use.
	 * @param parentX
	 *            offset of containing group on an X axis.
	 * @param parentY
	 *            offset of containing group on an Y axis.
	 */
	public final boolean draw(Graphics gr, int parentX, int parentY) {
		if (padding != null) {
			if (super.filled) {
				super.draw(gr, parentX, parentY);
			}

			switch (layout.getMode()) {
			case 0:
				font.drawText(gr, text, parentX + padding[0], parentY, layout);

				break;

			case 1:
				font.drawText(gr, text, parentX - padding[2], parentY, layout);

				break;

			case 2:
				font.drawText(gr, text, parentX, parentY, layout);

				break;

			default:
				break;
			}
		} else {
			font.drawText(gr, text, parentX, parentY, layout);
		}

		return true;
	}

	public final int[] getBounds() {
		return bounds;
	}
}
