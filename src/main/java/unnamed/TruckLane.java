/*
 * Lane that sends vehicles across the screen while it is in view. Its direction alternates between
 * TruckLane instances through a static counter separate from CarLane's. Each new vehicle is placed
 * a random gap behind the previous one. spawnVehicle may add up to four more in a close convoy
 * when the lane is over six cells below the scroll offset.
 */
package unnamed;

public final class TruckLane extends TiledSprite {
    private int speed;
    private int spawnX;
    private Sprite vehicle;
    private GameScreen world;
    private int spawnCount;
    private int direction;
    private static int toggle;

    public TruckLane(int xCount, int yCount, Animation pattern, GameScreen world) {
        super(xCount, 1, pattern, world);

        this.world = world;
        // Speed is currentLeft minus a random amount below leftRange; the gap comes from
        // getJitteredHeight.
        this.speed = world.currentLeft - GameEngine.randomInt(GameScreen.leftRange);
        this.spawnX = world.getJitteredHeight();

        System.out.println( "Road Speed Is " + GameEngine.fixedToString( speed ) );
        this.direction = (toggle + 1) % 2;
        toggle = direction;
    }

    public final boolean canUpdate() {
    	if(!super.canUpdate())
    		return false;
    	
        if (vehicle == null) {
			switch( direction ) {
			    case 0:
			    	spawnVehicle(MovieCanvas.gameWidth);
			    	break;
			    case 1:
			    	spawnVehicle(0);
			    	break;
			}
        }

        else if( ( direction == 0 && vehicle.getRight() <= MovieCanvas.gameWidth - spawnX ) ||
                 ( direction == 1 && vehicle.getBounds()[ 0 ] >= spawnX ) ) {
            if (spawnCount > 0)
                spawnCount--;
            
            // The next vehicle starts spawnX beyond the last one: direction 0 with a right edge of
            // 200 and spawnX 50 spawns at x 250.
            spawnVehicle(direction == 0 ? (vehicle.getRight() + spawnX) :
            														(vehicle.getBounds()[ 0 ] - spawnX) );
        }

        return true;
    }

    private Sprite spawnVehicle( int refPoint ) {
		Sprite newVehicle = new Vehicle(world.roadSprites[ GameEngine.randomInt( world.roadSprites.length ) ].copy(), world);
		
		newVehicle.setBottom(getBottom() - MovieCanvas.cellSize / 12);
		newVehicle.timers[2] = 7;
		newVehicle.setClampMode( (byte) 19 );
		newVehicle.depth = 490;
		newVehicle.listener = world;
		world.rootLayer.add( newVehicle );
		
		Animator animator = new Animator( newVehicle, 15 );
		newVehicle.setExtraBehavior( animator );
	
		int param = 10220220;
		
		switch( direction ) {
		    case 0:
		    	newVehicle.setX( refPoint );
		    	newVehicle.animation.setFrame( 1 );
		    	animator.setParam( param, 0-speed );
		    	// Only the exit side is limited: the left edge minus width for leftward vehicles,
		    	// the right edge plus width for rightward ones.
		    	newVehicle.setLimits( 0-newVehicle.getBounds()[2], Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE );
		    	break;
	    	
		    case 1:
		    	newVehicle.setRight(refPoint);
		    	
		    	animator.setParam( param, speed );
		    	newVehicle.setLimits( Integer.MIN_VALUE, Integer.MIN_VALUE, MovieCanvas.gameWidth + newVehicle.getBounds()[2], Integer.MAX_VALUE );
		    	break;
			}

		vehicle = newVehicle;
	
		spawnX = world.getJitteredHeight();
	
		// Each extra convoy vehicle raises spawnCount, which is capped at 4 and lowered by one per
		// gap spawn, and sits a quarter cell behind the last; the innermost call leaves vehicle
		// pointing at the rearmost one.
		if (spawnCount < 4 && position[1] > world.getScrollOffset() + (MovieCanvas.cellSize * 6)
				&& GameEngine.randomInt(3) == 0) {
		    spawnCount++;
		    switch( direction ) {
			    case 0:
			    	spawnVehicle(newVehicle.getRight() + MovieCanvas.cellSize / 4);
			    	break;
			    case 1:
			    	spawnVehicle(newVehicle.getBounds()[0] - MovieCanvas.cellSize / 4);
			    	break;
		    }
		}
		
		return newVehicle;
    }    
}
