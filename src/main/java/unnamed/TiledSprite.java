package unnamed;

import javax.microedition.lcdui.Graphics;

public class TiledSprite extends Sprite {

    /**
     * Tiled pattern by x axis.
     */
    private int columns;

    /**
     * Tiled pattern by y axis.
     */
    private int rows;
    
    private int[] bounds;

    private GameScreen world;

    public TiledSprite(int xTileCount, int yTileCount, Animation pattern, GameScreen world) {
        super(pattern);
        this.columns = xTileCount;
        this.rows = yTileCount;
        this.world = world;
        // Width and height cover the whole tile grid; getBounds refreshes x and y from position on
        // each call.
        bounds = new int[] {0, 0, (pattern.getBounds()[2] * xTileCount),(pattern.getBounds()[3] * yTileCount)};
    }

    public boolean canUpdate() {
        return getBottom() >= world.getScrollOffset();
    }

    /**
     * Draws the pattern across the grid, passing tile centres to super.paint. x goes back to the
     * left edge for each row.
     */
    public final boolean paint( int x, int y, Graphics g ){
        int dx       = animation.getBounds()[2];
        int dy       = animation.getBounds()[3];
        int rightX   = x + dx * this.columns;
        int bottomY  = y + dy * this.rows;
        
        while (y < bottomY) {
            while (x < rightX) {
                super.paint(x + (dx / 2), y + (dy / 2), g);
                x += dx;
            }
            
            y += dy;
            x = rightX - dx * this.columns;
        }
     
        return true;
    }
    
    /**
     * Returns the shared array, so callers see it change on the next call.
     */
    public final int[] getBounds()
    {
    	bounds[0]=position[0];
    	bounds[1]=position[1];
    	return bounds;
    }
}
