package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A MenuItem is a simple helper class for rendering dialog text.
 * <tt>setContent</tt> word-wraps the text into lines that fit the width
 * of the host canvas. <p>
 *
 * <tt>setContent</tt> allows these commands to be embedded in the text:<br>
 * - <tt>%n</tt> forces a newline at whatever point on the string it is. <p>
 *
 * In addition, <tt>setContent</tt> also will strip whitespace around all
 * lines.
 */
public final class MenuItem {
	private Vector 		 lines;          // Display content	
	private String 		 text;           // Text content
	private Font   		 font;           // Font content	
	private int          textColor;      // Text color
	private int          width;          // Width of the box
	private int          height;         // Height of content
	private int          flags;          // Style/rendering flags for this box
	private int          contentWidth;   // Width of the widest line
	private int          backgroundColor; // Background color of the frame
	
	private boolean      laidOut = false;

	// Last paint bounds for hit testing
	private int left;
	private int top;
	private int right;
	private int bottom;
	
	// Color palette for dialog border
	private static int paletteIndex = 0;
	private static final int [] palette = {
		0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0, 0xc0c0c0,
		0xe0e0e0, 0xf0f0f0, 0xffffff, 0xf0f0f0, 0xe0e0e0, 0xc0c0c0,
		0xa0a0a0, 0x808080, 0x606060, 0x404040
	};
	
	/**
	 * Checks if the last painted bounds contain a pixel.
	 */
	public final boolean contains(int x, int y) {
		// These are the bounds from the last paint(); before any paint they are all zero.
		return x >= left && x <= right && y >= top && y <= bottom;
	}
	
	/**
	 * Gets the content of this box.
	 */
	public final String getText() {
		return text;
	}
	
	/**
	 * Gets the flags for this textbox.
	 */
	public final int getFlags() {
		return flags;
	}
	
	/**
	 * Gets the height of the box.
	 */
	public final int getHeight() {
		return height;
	}
	
	/**
	 * Draws a unique style frame for text boxes. 
	 * This is a handy util method for creating widgets.
	 * @param g The graphics context to draw this frame onto.
	 * @param x Left border X pixel of frame on context
	 * @param y Top border Y pixel of frame on context
	 * @param w Width of frame
	 * @param h Height of frame
	 * @param highlightColor Color of the corner highlights
	 * @param backgroundColor Background color; a darker shade of it draws the border
	 * @param animate True to cycle the border through the palette
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int highlightColor, int backgroundColor, boolean animate) {
		// Background
		g.setColor(backgroundColor);
		g.fillRect(x, y, w, h);
		
		// Border color: animated palette or darkened background
		if(animate) {
			g.setColor(palette[paletteIndex]);
			paletteIndex++;
			if(paletteIndex >= palette.length) paletteIndex = 0;
		} else {
			// Each channel is scaled to 75%, truncated. For example, 0x808080 gives 128*75/100 =
			// 96 per channel.
			g.setColor((((backgroundColor >> 16) & 0xff) * 75 / 100),
			   		   (((backgroundColor >> 8 ) & 0xff) * 75 / 100),
				       (((backgroundColor >> 0 ) & 0xff) * 75 / 100));
		}
		
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);		
		
		g.drawLine(x + 1, y + 1, x + 5,     y + 1);
		g.drawLine(x + 1, y + 1, x + 1,     y + 5);
		g.drawLine(x + 2, y + 2, x + 2,     y + 2);
		g.drawLine(x + w - 2, y + 1, x + w - 5, y + 1);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + 4);
		g.drawLine(x + w - 3, y + 2, x + w - 3, y + 2);
		g.drawLine(x + 1, y + h - 2, x + 1, y + h - 5);
		g.drawLine(x + 1, y + h - 2, x + 4, y + h - 2);
		g.drawLine(x + 2, y + h - 3, x + 2, y + h - 3);
		g.drawLine(x + w - 2, y + h - 2, x + w - 5, y + h - 2);
		g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 5);
		g.drawLine(x + w - 3, y + h - 3, x + w - 3, y + h - 3);
		
		// Highlight color for corners
		g.setColor(highlightColor);
		
		// Inner corners
		g.drawLine(x + 1,     y + 1,     x + 1,     y + 1);
		g.drawLine(x + w - 2, y + 1,     x + w - 2, y + 1);
		g.drawLine(x + 1,     y + h - 2, x + 1,     y + h - 2);
		g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
		
		// Lights around corner
		g.drawLine(x, y, x + 3, y);
		g.drawLine(x, y, x, y + 3);
		g.drawLine(x + w - 1, y, x + w - 4, y);
		g.drawLine(x + w - 1, y, x + w - 1, y + 3);
		g.drawLine(x, y + h - 1, x, y + h - 4);
		g.drawLine(x, y + h - 1, x + 3, y + h - 1);
		g.drawLine(x + w - 1, y + h - 1, x + w - 4, y + h - 1);
		g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 4);
	}
	
	/**
	 * Gives every box that has text the widest content width among them.
	 * @param boxes Text boxes to unify
	 * @return The widest content width.
	 */
	public static int unifyWidths(Vector boxes) {
		// Boxes with no text are ignored and left unchanged. An empty vector returns 0.
		int widest = 0;
		for(int j = 0; j < boxes.size(); ++j) {
			MenuItem box = (MenuItem) boxes.elementAt(j);
			if(box.text != null && box.contentWidth > widest) {
				widest = box.contentWidth;
			}
		}
		for(int j = 0; j < boxes.size(); ++j) {
			MenuItem box = (MenuItem) boxes.elementAt(j);
			if(box.text != null) {
				box.contentWidth = widest;
			}
		}
		return widest;
	}
	
	/**
	 * Sets the content of a text box. A text box must be set before
	 * it can be drawn. Pass it a big String and let it chop it up for you. 
	 * @param g The graphics object to use to layout this box.
	 * @param host The canvas for the game engine.
	 * @param f The font to use to layout this box.
	 * @param content Text to wrap into lines
	 * @param text Text returned by <tt>getText</tt>
	 * @param color Color to use for the text
	 * @param background Background color of the frame
	 * @param flags Flags to control rendering style and behavior. 
	 * @return Negative on error, other value on success
	 */
	public final int setContent(Graphics g, Canvas host, Font f, String content, String text, int color, int background, int flags) {
		// Nothing is changed when this returns -1.
		if(g == null || host == null || f == null || content == null) {
			return -1;
		}
		
		g.setFont(f);
		
		// Colors used when painting this box
		textColor = color;
		backgroundColor = background;
		
		int line_h = g.getFont().getHeight();
		
		int lines_w = host.getWidth();
		
		// Half width when flag 2 or 4 is combined with flag 8
		if(((flags & 2) != 0 || (flags & 4) != 0) && (flags & 8) != 0) {
			// For example, a 240px canvas gives 120px lines, and 110px once the frame's 10px is
			// subtracted below.
			lines_w = lines_w / 2;
		}
		
		// Width of the box itself, before room is made for the frame
		int boxWidth = lines_w;
		
		// Make room for the frame
		if((flags & 0x20) != 0) {
			lines_w -= 10;				
		}
		
		// Buffer for scanning
		StringBuffer c = new StringBuffer();
		
		// Wrapped lines
		Vector buf = new Vector();
		
		char ch;
		
		// Linear scan for word wrap
		for(int i = 0; i < content.length(); ++i) {
			ch = content.charAt(i);

			// "%n" forces a line break
			if(ch == '%' && i < content.length() - 1) {
				ch = content.charAt(++i);
				if(ch == 'n') {
					buf.addElement(c.toString().trim());
					c.setLength(0);
				} else {
					// Not an escape: keep both characters
					c.append('%');
					c.append(ch);
				}
			} else {
				// Normal string packaging operation
				c.append(ch);
			}
						
			// Once the line reaches the max width, break it at the last
			// space and carry the rest over to the next line.
			String trimmed = c.toString().trim();
			int string_w = g.getFont().stringWidth(trimmed);
			if(string_w >= lines_w) {				
								
				// A word wider than the whole line has no space to break at, so it is split one
				// character at a time in the else branch.
				int spaceMark = trimmed.lastIndexOf(' ');				
				if(spaceMark >= 0) {
					
					buf.addElement(trimmed.substring(0, spaceMark).trim());
					c.setLength(0);
					// The partial word after the last space starts the next line.
					c.append(trimmed.substring(spaceMark + 1, trimmed.length()));	
					
				} else {
					
					// No space to break at: drop the last character from
					// the line and start the next line with it.
					buf.addElement(trimmed.substring(0, trimmed.length() - 1).trim());
					c.setLength(0);
					
					// A space at the break is dropped, so the next line does not begin with one.
					if(ch != ' ') {
						c.append(ch);
					}
				}
			}
		}
		
		// Final scan to add trimmed line
		if(c.length() > 0) {
			buf.addElement(c.toString().trim());
		}	
		
		// Set fields
		lines = buf;
		this.text  = text;
		font  = f;
		this.flags = flags;
		
		// Width of the widest line
		int contentWidth = 0;
		for(int j = 0; j < buf.size(); ++j) {
			if(g.getFont().stringWidth((String) buf.elementAt(j)) > contentWidth) {
				contentWidth = g.getFont().stringWidth((String) buf.elementAt(j));
			}
		}
		width = boxWidth;
		this.contentWidth = contentWidth;
		
		// The spacing between lines is line_h/100, truncated, to match the step used in paint().
		// For example, 3 lines at 12px gives 36 + 24/100 = 36. Empty content gives 0 for any
		// line_h under 100.
		height = (buf.size() * line_h + ((buf.size()-1) * line_h) / 100);
		// 10px covers the 5px padding paint() adds above and below the lines.
		if((flags & 0x20) != 0) height += 10;
		laidOut = true;
		return 0;
	}
	
	/**
	 * Clears the text box and hides it.
	 */
	public final int clear(int x, int y) {
		lines = null;
		text = null;
		font = null;
		// 512 is the 0x200 hidden flag. laidOut is set so paint() reaches that check and skips
		// drawing. The arguments are not used.
		flags = 512;	
		width = height = 0;
		laidOut = true;
		return 0;
	}
	
	/**
	 * Paints the text box.
	 * @param g The graphics object to render into
	 * @param host The canvas for the game engine.
	 * @param _x Unused
	 * @param y Top coordinate of textbox
	 * @param highlightColor Highlight color for the frame corners
	 * @param animate True to cycle the frame border through the palette
	 * @return Updated y location in coordinate space after contents draw completely.
	 */
	public final int paint(Graphics g, Canvas host, int _x, int y, int highlightColor, boolean animate) {
		// The bounds are recorded before any early return, so contains() checks the latest
		// position even for boxes that are not drawn.
		left = 0;
		top = y;
		right = left + width;
		bottom = y + height;
		
		if(!laidOut) {
			return y;
		}
		
		// Boxes entirely above or below the screen still advance y by their height, so stacked
		// boxes keep their positions.
		if((y < 0) && (y+height < 0)) {
			return y + height;
		}		
		
		if(y > host.getHeight()) {
			return y + height;
		}
		
		// Do not draw hidden text boxes
		if((flags & 0x200) != 0) {
			return y + height;
		}
		
		// Left edge of the box
		int destX = 0;
		
		g.setFont(font);
		
		int line_h = g.getFont().getHeight();
		
		// Border
		if((flags & 0x20) != 0) {
			// Centered boxes with flag 0x100 shrink the frame to the content
			if((flags & 0x100) != 0 && (flags & 1) != 0) {
				// contentWidth plus the 10px frame allowance, centred inside the full width.
				int boxWidth = contentWidth + 10;
				MenuItem.drawFrame(g, destX + (width - boxWidth) / 2, y, boxWidth, height, highlightColor, this.backgroundColor, animate);
			} else {
				MenuItem.drawFrame(g, destX, y, width, height, highlightColor, this.backgroundColor, animate);
			}
			
			// 5px top padding
			y += 5;
		}		
		
		for(int i = 0; i < lines.size(); ++i) {
			String s = (String) lines.elementAt(i);
			int string_w = g.getFont().stringWidth(s);
			
			g.setColor(textColor);
			
			if((flags & 1) != 0) {
				g.drawString(s, destX + (width - string_w) / 2, y, Graphics.TOP|Graphics.LEFT);
			} else if((flags & 0x40) != 0) {
				if((flags & 0x20) != 0) {
					// Right-aligned text inside a frame keeps the 5px inner padding.
					g.drawString(s, destX + width - string_w - 5, y, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawString(s, destX + width - string_w, y, Graphics.TOP|Graphics.LEFT);
				}
			} else {
				if((flags & 0x20) != 0) {
					// 5px left padding inside the frame
					g.drawString(s, destX + 5, y, Graphics.TOP|Graphics.LEFT);
				} else {
					g.drawString(s, destX , y, Graphics.TOP|Graphics.LEFT);
				}
			}
			// This must stay in step with the height formula in setContent.
			y += (line_h/100) + line_h;
		}
		
		if((flags & 0x20) != 0) {
			// 5px space between string and end of dialog box
			y += 5;
		}
		
		return y;
	}
}
