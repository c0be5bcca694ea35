package unnamed;

/** this object holds data about the format of a text string to be painted
 */
public final class TextFormat
{
	
	private int modeMask = 3;
	private int blockVAlignMask = 12;
	private int alignVMask = 48;
	
	private int flags;
	
	/// the text wrap width
	public int width;
	
	/// spacing between each character in the string
	int spacing;
	/// spacing between each line of text
	public int lineSpacing;
	
	public TextFormat(int spacing, int lineSpacing, int flags, int wrapWidth)
	{
		this.spacing = spacing;
		this.lineSpacing = lineSpacing;
		this.flags = flags;
		
		// A wrap width of zero or less means no wrapping. Integer.MAX_VALUE marks that in
		// BitmapFont.
		if(wrapWidth > 0)
			this.width = wrapWidth;
		else
			this.width = Integer.MAX_VALUE;
	}

	
	// these methods return the text formatting specified

	public final int getMode()
	{
		// Bits 0-1 give the mode, 2-3 the block's vertical alignment, and 4-5 the line's
		// vertical alignment, kept unshifted, e.g. 8 or 48.
		return flags & modeMask;
	}

	public final int getBlockVAlign()
	{
		return flags & blockVAlignMask;
	}

	public final int getVAlign()
	{
		return flags & alignVMask;
	}
}
