/*
 * Sprite that draws an image centred on its position and can show it wrapped vertically: rows from
 * scrollY onward go at the top and the rows above scrollY go below them. drawTile stamps other
 * sprites into the image itself through its Graphics, offset by their distance from lastY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite that shows part of the image and scrolls it.
 * 
 */
public final class ScrollingBackground extends Sprite {

    private Image image = null;
    private Graphics graphics   = null;

    int scrollY     = 0;
    int lastY       = 0;

    private int drawX  = 0;
    private int drawY  = 0;

    private int imageWidth  = 0;
    int imageHeight = 0;

    /**
     * Constructor.
     * 
     * @param image
     */
    public ScrollingBackground(Image image) {
	super();

	this.image = image;
	// MIDP's getGraphics works only on a mutable image and throws IllegalStateException for an
	// immutable one.
	graphics = image.getGraphics();

	drawX = 0 - image.getWidth() / 2;
	drawY = 0 - image.getHeight() / 2;

	imageWidth = image.getWidth();
	imageHeight = image.getHeight();
	setAnimation(new Animation(image));
    }

    public final boolean paint( int x, int y, Graphics g ){
	if( scrollY == 0 )
	    g.drawImage( image, x + drawX, y + drawY, Graphics.LEFT | Graphics.TOP );

	else{
	    // With height 100 and scrollY 30, rows 30-99 are drawn at the top, then rows 0-29 starting
	    // 70 pixels down.
	    g.drawRegion( image, 0, scrollY, imageWidth, imageHeight - scrollY, 0, x + drawX, y + drawY, Graphics.LEFT | Graphics.TOP );
	    g.drawRegion( image, 0, scrollY, 0, imageHeight - scrollY, 0, x + drawX + imageWidth, y + drawY, Graphics.LEFT | Graphics.TOP );
	    g.drawRegion( image, 0, 0, imageWidth, scrollY, 0, x + drawX, y + drawY + (imageHeight - scrollY), Graphics.LEFT | Graphics.TOP );
	    g.drawRegion( image, 0, 0, 0, scrollY, 0, x + drawX + imageWidth, y + drawY + (imageHeight - scrollY), Graphics.LEFT | Graphics.TOP );
	}

	return true;
    }

    public final void drawTile(Sprite sprite){
	int y = scrollY + (sprite.position[ 1 ] - lastY);

	// Wraps only once: a y of 130 with height 100 becomes 30.
	if( y >= imageHeight )
	    y -= imageHeight;

	int refPointX = sprite.position[ 0 ];

	if( refPointX >= imageWidth )
	    refPointX -= imageWidth;

	int oldX = sprite.position[ 0 ];
	int oldY = sprite.position[ 1 ];

	// Position is zeroed for the render call and then restored, so the sprite stays where it was.
	sprite.position[ 0 ] = 0;
	sprite.position[ 1 ] = 0;

	sprite.render(refPointX, y, graphics);

	sprite.position[ 0 ] = oldX;
	sprite.position[ 1 ] = oldY;
    }
}
