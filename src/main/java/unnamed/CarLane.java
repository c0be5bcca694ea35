/*
 * Road lane that keeps launching vehicles across the screen while the lane is in view. When the
 * previous vehicle has moved a random gap clear of its entry edge, canUpdate starts a new one at
 * that edge, moves it at the lane's speed and, one time in five, puts a coin on it. Lanes take
 * turns in direction through a counter shared by all CarLane instances.
 */
package unnamed;

public final class CarLane extends TiledSprite {
    private int speed;
    private int spawnX;
    private Sprite lastVehicle;
    private GameScreen world;
    private int direction;
    private static int toggle;

    public CarLane(int xCount, int yCount, Animation pattern, GameScreen world) {
	super(xCount, 1, pattern, world);

	this.speed = world.currentTop - GameEngine.randomInt(GameScreen.topRange);

	spawnX = world.getJitteredWidth();
	// The first lane built gets direction 1 (toggle 0 becomes 1), the next gets 0, and so on.
	direction = (toggle + 1) % 2;
	toggle = direction;
	this.world = world;
    }

    public final boolean canUpdate() {
	if (!super.canUpdate())
	    return false;

	// For direction 0 with gameWidth 240 and spawnX 60, the next vehicle appears once the last
	// one's right edge is at 180 or less.
	if (lastVehicle == null || (lastVehicle.getRight() <= MovieCanvas.gameWidth - spawnX && direction == 0)
		|| (lastVehicle.getBounds()[0] >= spawnX && direction == 1)) {
	    Sprite vehicle = new Vehicle(world.logSprites[GameEngine.randomInt(world.logSprites.length)],
		    world);

	    vehicle.setBottom(getBottom());
	    

	    vehicle.timers[2] = 8;
	    vehicle.setLimits(0 - vehicle.getBounds()[2], Integer.MIN_VALUE,
		    MovieCanvas.gameWidth + vehicle.getBounds()[2], Integer.MAX_VALUE);
	    vehicle.setClampMode((byte) 19);
	    vehicle.depth = 490;
	    world.rootLayer.add(vehicle);
	    
	    Animator animator = new Animator( vehicle, 15 );
	    vehicle.setExtraBehavior( animator );

	    int param = 10220220;
	    switch( direction ) {
	    case 0:
	    	vehicle.setX(MovieCanvas.gameWidth);
	    	animator.setParam( param, 0-speed );
	    	break;
	    	
	    case 1:
	    	vehicle.setRight( 0 );
	    	animator.setParam( param, speed );
	    	break;
	    }

	    lastVehicle = vehicle;

	    if (GameEngine.randomInt(5) == 0) {
		int index = GameEngine.randomInt(world.coinSprites.length);
		Sprite coin = new Sprite(world.coinSprites[index]);
		
		Animator coinBehavior = new Animator( coin, 15 );
		coin.setExtraBehavior( coinBehavior );	
		// The coin copies the vehicle's velocity, so it stays on top of it.
		coinBehavior.setParam( 10220220, vehicle.xBinding.getParam(10220220) );
		
		// Snaps the coin to a whole cell inside the vehicle: a 48-wide vehicle with cellSize 12
		// gives offset 0, 12, 24 or 36.
		coin.setX( vehicle.getBounds()[0] + GameEngine.randomInt( vehicle.getBounds()[2] / GameScreen.cellSize) * GameScreen.cellSize );
		coin.position[1] = vehicle.position[1];
		
		
		coin.timers[2] = 9;
		coin.setLimits(0 - vehicle.getBounds()[2], Integer.MIN_VALUE,
			MovieCanvas.gameWidth + vehicle.getBounds()[2], Integer.MAX_VALUE);
		coin.setClampMode((byte) 19);
		coin.listener = world;
		coin.setExtra(0, index);
		coin.depth = 490;
		world.rootLayer.add(coin);
	    }

	    spawnX = world.getJitteredWidth();
	}

	return true;
    }
}
