package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock implements Drawable {
    /**
     * text content of this element
     */
    public String text;

    /**
     * maximum line width used for wrapping (default is max integer)
     */
    private int maxWidth = Integer.MAX_VALUE;
    
    private int emWidth;

    private int textWidth = 0;
    private int textX = 0,  top = 0;
    private int[] offset = new int[]{0, 0};
    private int ascent = 0, descent = 0;
    private int[] bounds = new int[4];
    
    private static Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static int[] defaultColor = GameEngine.colorWhite;
    private static int[] defaultPadding = new int[]{0, 0, 0, 0};
    private static int defaultAlign = 2;
    
    private static int defaultStyle = 0;
    private Font font = defaultFont;
    private int[] color = defaultColor;
    private int align = defaultAlign;
    
    private int lineSpacing = 0;
    private int[] padding = defaultPadding;
    
    /**
     * background color for the text block; simple background may be drawn around text block
     */
    public int[] background = null;
    
    /**
     * should text block be wrapped around spaces, or in the middle of words if necessary?
     */
    public static boolean splitWords = false;    
    
    /**
     * list (vector) of all lines into which the TextBlock is chunked after wrapping
     */
    private Vector lines;

    public TextBlock(String text)
    {
        this.text = text;
        updateMetrics();
    }

    public final void setFont(Font font)
    {
        this.font = font;

        updateMetrics();
    }

    public final void setColor(int[] color)
    {
        this.color = color;

        if (lines != null)
        {
            for (Enumeration en = lines.elements(); en.hasMoreElements(); )
            {
                ((TextBlock)en.nextElement()).setColor(color);
            }
        }
    }

    public final boolean draw(Graphics gr, int offsetX, int offsetY)
    {
        // The returned frame rate is not used.
        GameEngine.instance.getFrameRate();
        
        // draw background rectangle, if it is defined
        if(background != null)
        {
        	// set color and paint :)
        	gr.setColor(background[0], background[1], background[2]);
        	gr.fillRect(
        		offsetX + bounds[0] + offset[0], 
        		offsetY + bounds[1] + offset[1], 
        		bounds[2], 
        		bounds[3]);
        }
        
        // if there are no lines
        if (lines == null)
        {        	
            gr.setFont(this.font);
            gr.setColor(color[0], color[1], color[2]);
            gr.drawString(
                text, 
                offsetX + textX + offset[0], 
                offsetY + top + offset[1] - ascent, 
                Graphics.LEFT | Graphics.TOP);
            
            return true;                
        }
        // otherwise draw lines one-by-one
        else
        {
            for (Enumeration en = lines.elements(); en.hasMoreElements(); )
            {
                ((TextBlock)en.nextElement()).draw(gr, offsetX, offsetY);
            }
        }

        return true;
    }

    public final int[] getBounds()
    {
        return bounds;
    }    

    public void updateMetrics()
    {
        textWidth = font.stringWidth(text);
        // The width of one "M" is measured here but not read by any code shown.
        emWidth = font.stringWidth("M");
                
        int height = font.getHeight();
        ascent = font.getBaselinePosition();
        
        descent = height - ascent;
        
        // adjust the global, text element x offset for alignment
        switch(align)
        {
        	// if align is set to right
        	case 1:
        	{
        		textX = 0 - textWidth;
        	} break;
        	// if align is set to center
        	case 2:
        	{
        		// For centered text the width is rounded to an even number so both halves match.
        		// For example, a width of 7 gives textX -3 and textWidth 6.
        		textX = 0 - textWidth / 2;
        		textWidth = 0 - (textX << 1);
        	} break;        	
        	// otherwise align to the left
        	default:
        	{
        		textX = 0;        		
        	} break;
        }
        
        
        // Padding order here is top, left, bottom, right, which differs from TextLabel's left,
        // top, right, bottom.
        bounds[0] = textX - padding[1];
        bounds[1] = 0 - ascent - padding[0];
        bounds[2] = textWidth + padding[1] + padding[3];
        bounds[3] = ascent + descent + padding[0] + padding[2];

        // Re-wraps at the last width; with the default Integer.MAX_VALUE, wrap returns at once and
        // lines stays null.
        wrap(maxWidth);
    }
    
    public final void setPadding(int[] padding)
    {
        this.padding = padding;
        
        updateMetrics();
    }
    

    public final void wrap(int width)
    {
        // No wrapping happens for a non-positive width, the default width, or empty text, and any
        // existing lines are kept.
        if (width <= 0 || width == Integer.MAX_VALUE || text.equals(""))
        {
            return;
        }
        
        
        maxWidth = width;

        lines = new Vector();
        StringBuffer line = new StringBuffer();
        
        String word;
    		
        // divide whole text into vector of words. words contain all newly line characters,
        //otherwise newline characters are lost in process of wrapping.
        Vector words = new Vector();
        
        // Each run up to a space becomes one word; consecutive spaces produce empty words, and the
        // space itself is skipped by i++.
        for(int i = 0; i < text.length(); i++)
        {
        	StringBuffer word_ = new StringBuffer();
        	while(i < text.length() && text.charAt(i) != ' ')
        	{
        		word_.append(text.charAt(i++));
        	}
        	words.addElement(word_.toString());
        }
                    
        // if words may be split, cut those wider than the maximum line width
        if(splitWords)
        {
        	Vector words_ = new Vector();
        	
        	Enumeration cutter = words.elements();
        	
        	// while there are any words at all
        	while(cutter.hasMoreElements())
        	{
        		String word_ = (String)(cutter.nextElement());
        		
        		// if word is wider than the maximum line width, so cut it on pieces
        		if(font.stringWidth(word_) > maxWidth)
        		{
        			// number of pieces to cut the word into
        			int cuttingLevel = font.stringWidth(word_) / maxWidth + 1;
        			
        			int lengthToChomp = word_.length() / cuttingLevel;
        			
        			int prev_ = 0;
        			
        			// i.e. if there are three slices to chomp, then cut only two
        			for(int j = 0; j < cuttingLevel - 1; j++)
        			{
        				words_.addElement(word_.substring(prev_, prev_ + lengthToChomp));
        				prev_ += lengthToChomp;
        			}
        			
        			// now rest of word
        			words_.addElement(word_.substring(prev_));
        		}
        		// otherwise add normal, no-need-to-be-cuted word to the output list
        		else
        		{
        			words_.addElement(word_);
        		}
        	}
        	        		
        	words = words_;
        }
                
        Enumeration e = words.elements();        
        word = e.nextElement().toString();
        
        while (true)
        {
            // An empty line always accepts the next word, so a word wider than the limit still
            // gets a line of its own.
            if ((font.stringWidth(line + " " + word) < width) || 
            	line.length() == 0)
            {
            	// Every line starts with a space, because the space is added before each word,
            	// including the first.
            	line.append(' ');           		
                line.append(word);

                // no more words - that's it
                if (!e.hasMoreElements())
                {
                    word = null;
                }
                else
                {
                	word = e.nextElement().toString();
                    
                    // next word is a newline, so new line is requested
                    while (word.equals("\n"))
                    {
                        lines.addElement(new TextBlock(line.toString()));
                        
                        line = new StringBuffer();
                        
                        if(!e.hasMoreElements())
                        {
                        	break;
                        }
                        word = e.nextElement().toString();
                    }
                    
                    // keep filling the current line
                    if(word != null)
                    {
                    	continue;
                    }
                }
            }

            // current line is complete, add it to list of lines
            lines.addElement(new TextBlock(line.toString()));
            
            if (word == null)
            {
                break;
            }

            line = new StringBuffer();
        }

        // vertically center the lines around the origin
        int lineTop = 0 - (ascent + descent + lineSpacing) * lines.size() / 2;
        for (Enumeration en = lines.elements(); en.hasMoreElements(); )
        {
        	TextBlock t = (TextBlock)en.nextElement();        	
            t.top = lineTop;
            // setFont recomputes each line's metrics; a line longer than one word never wraps
            // further, because its maxWidth stays at the default.
            t.setFont(font);
            t.align = align;
            t.updateMetrics();
            t.setColor(color);
            
            lineTop += (ascent + descent + lineSpacing);
        }
        
        
        
        switch(align)
        {
        	// if align is set to right
        	case 1:
        	{
        		bounds[0] = 0 - maxWidth;
        	} break;
        	// if align is set to center
        	case 2:
        	{
        		bounds[0] = 0 - maxWidth / 2;
        	} break;        	
        	// otherwise align to the left
        	default:        		
        	{
        		bounds[0] = 0;
        	} break;
        }
        
        bounds[0] -= padding[1];
        bounds[1] = 0 - (ascent + descent + lineSpacing) * lines.size() / 2 - ascent - padding[0];
        // The width is the wrap limit, not the widest line, so the background spans the full wrap
        // width.
        bounds[2] = maxWidth + padding[1] + padding[3];
        bounds[3] = (ascent + descent + lineSpacing) * lines.size() + padding[0] + padding[2];

        // pass the offset of this text block on to its lines
        applyOffsets();
    }
    
    private final void applyOffsets()
    {
    	// nothing to update if the text has not been wrapped into lines
        if (lines == null)
        {
            return;
        }
        
        // iterate all text lines and apply new offset
        for (Enumeration en = lines.elements(); en.hasMoreElements(); )
        {         	
        	TextBlock t = (TextBlock)en.nextElement();
        	t.offset[0] = offset[0];
        	t.offset[1] = offset[1];
        }
    }
}
