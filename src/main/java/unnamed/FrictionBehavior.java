package unnamed;

/**
 * A behavior that slows something down over time.
 */
public final class FrictionBehavior extends Animator {
	private int friction      = 0;
	private int extraFriction = 0;
	
	public FrictionBehavior(Sprite host) {
		super(host, 15);
	}
	
	/**
	 * Applies friction to the speed each frame, with extra friction on
	 * frames that registered a hit.
	 */
	public final void update() {
		// A rise in repeatCount across super.update() means a hit happened during this frame.
		int prevHits = repeatCount;
		super.update();		
		// On a hit frame, friction and extraFriction are both subtracted from the speed.
		boolean subFriction = repeatCount > prevHits ? true : false;
		if(speed > 0) {
			if(subFriction)
				speed -= (friction + extraFriction);
			else
				speed -= friction;
				
			// Clamping to zero keeps friction from flipping the direction of motion.
			if(speed < 0) speed = 0;
		} else if(speed < 0) {
			if(subFriction)
				speed += (friction + extraFriction);
			else
				speed += friction;
				
			if(speed > 0) speed = 0;
		}
		
		if(speed == 0) {
			// This fires on every frame the speed is zero, including frames where it was already
			// stopped.
			fire(9);
		}
	}
	
	/**
	 * Gets a friction parameter.
	 * @param  id    Key to read
	 * @return int   Value of the parameter.
	 */
	public final int getParam(int id) {
		// Unknown keys go to the parent, so these two keys override any meaning the parent gives
		// them.
		switch(id) {
		case 10220221: return friction;
		case 1105021: return extraFriction;
		default: return super.getParam(id);
		}
	}
	
	/**
	 * Sets a friction parameter.
	 * @param   key      Key to set onto this object
	 * @param   value    Value to set.
	 * @return  boolean  True if the parameter was set, false if invalid key.
	 */
	public final boolean setParam(int key, int value) {
		switch(key) {
		case 21100211:
		case 10220221: friction = value; return true;
		case 1105021: extraFriction = value; return true;
		default: return super.setParam(key, value);
		}	
	}
}
