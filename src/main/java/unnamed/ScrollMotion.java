package unnamed;

/**
 * A scroll motion moves sprites along the vertical axis with speed and
 * acceleration.
 */
public final class ScrollMotion extends Behavior {
	private int speed, pendingStep;
	private int acceleration;
	private int deceleration;
	private int maxSpeed;
	private int target, targetLimit, hits;
	private int fixedPosition;
	private int lastPosition;
	
	public ScrollMotion(Sprite host) {
		super(host, 16);
		// The super constructor called setParam before this class's fields were set up, so reset()
		// sets them here.
		reset(host, 16);
		this.pendingStep = 0;
	}
	
	/**
	 * Reset defaults.
	 */
	public final void reset(Sprite host, int type) {
		super.reset(host, type);
		acceleration = GameEngine.fixedHalf;
		deceleration = 409;
		maxSpeed = GameEngine.toFixed(10);
		// With the target at Integer.MAX_VALUE, the end point is only reached when fixedPosition
		// equals it exactly.
		target = Integer.MAX_VALUE;
		// A targetLimit of 127 means bounces are never limited; see the check in update().
		targetLimit = 127;
		lastPosition = Integer.MAX_VALUE;
		hits = 0;
		// Zero the speed and start playing
		setParam(3, 0);
		// This is not 90803, so it falls through to Behavior and just stores the state.
		setParam(2, 90801);
		super.setParam(0, GameEngine.fixedToInt(target));
		fixedPosition = GameEngine.toFixed(host.position[1]);
	}
	
	/**
	 * Advances the motion by one frame.
	 */
	public final void update() {
		// snapTo() puts the motion into this halted state.
		if(state == 90800) {
			// Nothing to do while halted.
			return;
		}
		
		// Copy live position if it changed.
		if(host.position[1] != lastPosition) {
			fixedPosition = GameEngine.toFixed(host.position[1]);
		}
		
		// From here until the end of update(), lastPosition holds the fixed-point position, so
		// frameSpeed below is in fixed-point units.
		lastPosition = fixedPosition;
		
		int lastV = speed;
		
		// The sign of the speed sets the direction of the pending step; its size is only used
		// while it is no larger than the speed.
		if(pendingStep != 0 && Math.abs(pendingStep) <= Math.abs(speed)) {
			// Move by the pending step while it does not exceed the speed.
			fixedPosition += speed > 0 ? pendingStep : -pendingStep;		
		} else {
			fixedPosition += speed;
		}
		
		// Intercept end point and reverse direction.
		// Then continue with normal updates.
		if(fixedPosition >= target && speed > 0) {			
			// The limit applies only once hits reaches targetLimit. Mode 9 snaps to the target;
			// any other mode asks the listener whether to continue.
			if(hits >= targetLimit && targetLimit != 127) {
				if(this.getParam(4) == 9) {
					if(!snapTo(target)) return;
				} else {
					if(!fire(10)) return;
				}
			} else {
				int gap = (fixedPosition - target);
				int frameSpeed = target - lastPosition;
				int ratio;
				if(lastV != 0) {
					// ratio is the fraction of last frame's speed that was used up before reaching
					// the target.
					ratio = GameEngine.fixedDiv(frameSpeed, lastV);
				} else {
					// No previous speed: use a full ratio.
					ratio = GameEngine.fixedOne;
				}
				
				speed += Math.abs(GameEngine.fixedMul(acceleration, ratio));
				speed -= deceleration;
				if(speed <= 0) {
					// Too slow to bounce: stop at the target.
					if(!snapTo(target)) return;
				}
				
				// Reverse direction.
				speed = -speed;
				speed += acceleration;
				
				// Compensate for the part of the frame past the target.
				if(ratio != GameEngine.fixedOne) {
				   speed += Math.abs(GameEngine.fixedMul(acceleration, GameEngine.fixedOne - ratio)); 
				}
				
				// If not in halt state...
				if(getParam(2) != 90800) {
					// Reflect the distance overshot past the target.
					fixedPosition = target - gap;
					
					if(!fire(8)) return;
				} else {
					// Stopped at the target above: the reversal must not leave it a speed.
					speed = 0;
				}
				
				// hits counts bounces and is compared with targetLimit above.
				hits++;
			}
		} else {
			// Normal scroll motion
			int lastSpeed = speed;
			speed += acceleration;
			if(getParam(4) == 20) {
				// Mode 20 reports the moment upward motion turns downward. If the listener agrees,
				// the motion freezes there.
				if(lastSpeed < 0 && speed >= 0) {
					if(fire(20)) {
						speed = 0;
						acceleration = 0;
					}
				}
			}
		}
		
		// Speed limiters
		if(speed <= -maxSpeed) {
			speed = -maxSpeed;
		} else if(speed > maxSpeed) {
			speed = maxSpeed;
		}	
		
		// Rounded fixed-point to int conversion
		host.position[1] = GameEngine.fixedToRoundedInt(fixedPosition);			
		
		// Get position as-is
		lastPosition = host.position[1];
	}
	
	private final boolean snapTo(int value) {
		speed = 0;
		fixedPosition = value;
		// key 2 with a value other than 90803 falls through and only stores the state.
		this.setParam(2, 90800);
		return fire(9);
	}
	
	/**
	 * Gets a parameter as an int.
	 * @param prop A property key.
	 */
	public final int getParam(int prop) {
		switch(prop) {
		case 10220220: return speed;
		case 21100210: return acceleration;
		case 21100211: return deceleration;
		case 21100212: return maxSpeed;
		case 21100213: return target;
		case 21100214: return targetLimit;
		case 21100216: return fixedPosition;
		// Key 3 reads the speed as a whole number, matching the whole-number value setParam(3)
		// takes.
		case 3: return GameEngine.fixedToInt(speed);
		default: return super.getParam(prop);
		}
	}
	
	/**
	 * Sets a parameter as an int.
	 * @param key Property key.
	 * @param value Value to set
	 * @return Validity of <tt>key</tt> for <tt>value</tt>.
	 */
	public final boolean setParam(int key, int value) {
		switch(key) {
		case 3: {
			speed = GameEngine.toFixed(value);
			return true;
		}
		
		case 10220220: {
			speed = value;
			return true;
		}
		
		case 21100216: {
			fixedPosition = value;
			return true;
		}
		
		case 21100210: {
			acceleration = value;
			return true;
		}
		
		case 21100211: {
			deceleration = value;
			return true;
		}
		
		case 21100212: {
			// Stored as an absolute value so the limiter bounds stay ordered.
			maxSpeed = Math.abs(value);
			return true;
		}
		
		case 21100213: {
			target = value;
			// Turn the value into an integer for normal position tracking
			super.setParam(0, GameEngine.fixedToInt(target));
			return true;
		}
		
		case 21100214: {
			targetLimit = value;
			return true;
		}
		
		case 18101001: {
			this.pendingStep = GameEngine.toFixed(value);
			return true;
		}
		
		// Only 90803 is handled here: it restarts play and clears the bounce count. Other values
		// fall into default.
		case 2: {
			if(value == 90803) {
				state = 90801;
				hits = 0;
				return true;
			}
		}
		
		// Intentional pass-thru
		default: 	return super.setParam(key, value);
		}
	}
}
