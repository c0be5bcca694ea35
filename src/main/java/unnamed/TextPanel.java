/*
 * Draws a string in one of two ways picked by the static layoutMode when constructed: mode 0 picks
 * a proportional device font from the bitmap style's line height and builds a wrapped, padded
 * TextBlock, while mode 1 builds a TextLabel from the bitmap style. draw and getBounds send each
 * call to whichever one was built.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel implements Drawable
{
	TextBlock text;
	TextLabel panel;
	Font font;
	public static int layoutMode = 1;

	public static int[] textColor = { 255, 255, 0 };

	public static int lastLayout;

	public TextPanel(BitmapFont style, TextFormat layoutParams, String content, int[] margin)
	{
		switch (layoutMode)
		{
		case 0:
			// The line height picks the first band it fits; ascent 9 plus descent 3 gives 12,
			// which selects size 11.
			int lineHeight = style.ascent + style.descent;
			if (lineHeight <= 9)
			{
				this.font = Font.getFont(Font.FACE_PROPORTIONAL, 9, 8);
			}
			else if (lineHeight <= 13)
			{
				this.font = Font.getFont(Font.FACE_PROPORTIONAL, 9, 11);
			}
			else if (lineHeight <= 18)
			{
				this.font = Font.getFont(Font.FACE_PROPORTIONAL, 9, 14);
			}
			else if (lineHeight <= 26)
			{
				this.font = Font.getFont(Font.FACE_PROPORTIONAL, 9, 20);
			}
			else if (lineHeight <= 34)
			{
				this.font = Font.getFont(Font.FACE_PROPORTIONAL, 9, 28);
			}
			else
			{
				this.font = Font.getFont(Font.FACE_PROPORTIONAL, 9, 38);
			}

			this.text = new TextBlock(content);
			this.text.setFont(this.font);
			this.text.setColor(textColor);

			// Index 2 of the bounds is the width; text is wrapped only when it is wider than the
			// layout width.
			if (this.text.getBounds()[2] > layoutParams.width)
			{
				this.text.wrap(layoutParams.width);
			}
			if (margin == null)
				return;
			// The caller's margin array is changed in place: entries 2 and 3 swap, then entries 0
			// and 1 swap, before it becomes the padding.
			int swap = margin[3];
			margin[3] = margin[2];
			margin[2] = swap;

			swap = margin[1];
			margin[1] = margin[0];
			margin[0] = swap;
			this.text.setPadding(margin);
			break;
		case 1:
			this.panel = new TextLabel(style, layoutParams, content, margin);
		}
	}

	public final boolean draw(Graphics graphics, int x, int y)
	{
		// In mode 0 text is set and used; in mode 1 only panel is set.
		if (this.text != null)
		{
			return this.text.draw(graphics, x, y);
		}
		return this.panel.draw(graphics, x, y);
	}

	public final int[] getBounds()
	{
		if (this.text != null)
		{
			return this.text.getBounds();
		}
		return this.panel.getBounds();
	}
}
