/*
 * A full-screen GameCanvas that makes itself current on the midlet's display and forwards key and
 * pointer events to the midlet. Only paint(null) draws: it renders the midlet's frame into the
 * off-screen buffer and flushes it. The painting flag drops a nested paint(null).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class WrapperCanvas extends GameCanvas
{
	private WrapperMIDlet midlet;
	private boolean painting;
	
	WrapperCanvas(WrapperMIDlet midlet)
	{
		// Passing false keeps key events reaching keyPressed, which hands them to the midlet.
		super(false); //true = suppress keys
		painting = false;
		
		super.setFullScreenMode(true);
		
		if(this.midlet == null)
			this.midlet = midlet;
		
	    // show this canvas on the midlet's display
	    javax.microedition.lcdui.Display.getDisplay(this.midlet).setCurrent(this);
	}
	
	public final void paint(Graphics g)
	{
		// A paint from the system shows the flushed buffer; only the loop's paint(null) draws.
		if(g != null)
		{
			super.paint(g);
			return;
		}
		g = super.getGraphics();
		// Returns before midlet.paint when an earlier paint(null) is still drawing, so two frames
		// never draw into one buffer at once.
		if(painting)
			return;
		painting = true;

		midlet.paint(g);

		super.flushGraphics();
		painting = false;
	}
	
	public final void showNotify()
	{
	}
	
	public final void hideNotify()
	{
	}
	
    public final void keyPressed(int keyCode)
	{
		if(midlet != null)
        	midlet.keyPressed(keyCode);
    }
	
    public final void pointerDragged(int x, int y) 
	{
		if(midlet != null)
			midlet.pointerDragged(x, y);
	}
	
    public final void pointerPressed(int x, int y) 
	{
		if(midlet != null)
			midlet.pointerPressed(x, y);
	}
	
    public final void pointerReleased(int x, int y) 
	{
		if(midlet != null)
			midlet.pointerReleased(x, y);
	}
}
