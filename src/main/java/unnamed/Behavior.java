package unnamed;

/**
 * A sprite behavior component. Subclasses implement <tt>update()</tt>
 * to act on the host object once per frame.
 */
public abstract class Behavior {

	/** Current host object, if present */
	protected Sprite host;
	
	/** Lower bound parameter (key 1) */
	protected int lowerBound;
	
	/** Upper bound parameter (key 0) */
	protected int upperBound;
	
	/** Behavior type */
	protected int type = 17;
	
	/** Behavior state */
	protected int state = 18;
	
	/** Behavior mode */
	protected int mode = 0;
	
	/** Limit parameter (key 3) */
	protected int limit;
	
	/**
	 * Constructs a live behavior and attaches it to the given object.
	 */
	public Behavior(Sprite host, int type) {
		// The host is assigned before the switch so the setParam calls below can reach
		// host.layoutBounds().
		this.host = host;
		this.type = type;
		
		// Types 15 and 16 start from the host's coordinate on that axis.
		switch(type) {
		case 15:
			setParam(1, host.position[0]);
		    setParam(0, host.position[0]);
		break;
		
		case 16:
			setParam(1, host.position[1]);
		    setParam(0, host.position[1]);
		break;
		
		default:
			// Every other type gets these fixed starting values for keys 1 and 0.
			setParam(1, -1073741824);
		    setParam(0, Integer.MAX_VALUE);
		break;
		}
	}
	
	/**
	 * Reattaches the behavior to a host so it can be reused.
	 */
	public void reset(Sprite host, int type) {
		this.host = host;
		this.type = type;
		// The upper and lower bounds start again as the constructor sets them, from the new host for
		// types 15 and 16. Limit and mode keep their previous values.
		int start = type == 15 ? host.position[0] : host.position[1];
		setParam(1, type == 15 || type == 16 ? start : -1073741824);
		setParam(0, type == 15 || type == 16 ? start : Integer.MAX_VALUE);
		this.state = 18;
	}
	
	/**
	 * Sets a behavior property using an integer value.
	 * @param   key         Parameter to set
	 * @param   value       Value to use, if possible.
	 * @return  boolean     True if the parameter was set, otherwise false.
	 */
	public boolean setParam(int key, int value) {
		// Keys 0 and 1 change the host's bounds, so the host re-lays them out; keys 2 to 4 do not.
		switch(key) {
		case 0:
			upperBound = value;
			if(host != null) host.layoutBounds();
		return true;
		
		case 1: lowerBound = value;
			if(host != null) host.layoutBounds();
		return true;
		
		case 2: state = value;
		return true;
		
		case 3: limit = value;
		return true;
		
		case 4: mode = value;
		return true;
		
		default: return false;
		}
	}
	
	/**
	 * Gets a behavior property as an integer value.
	 * @param   prop        Parameter to get
	 * @return  the value of that parameter, or -1 if value not found.
	 */	
	public int getParam(int prop) {
		switch(prop) {
		case 0: return upperBound;
		case 1: return lowerBound;
		case 2: return state;		
		case 3: return limit;
		case 4: return mode;
		// Key 5 can be read but not set; setParam has no case for it.
		case 5: return type; 
		// A stored value of -1 cannot be told apart from an unknown key.
		default: return -1;
		}
	}
	
	/**
	 * Updates the behavior by a single frame. Implement this method to do
	 * something to <tt>host</tt>.
	 */
	public abstract void update();	
		
	/**
	 * Notifies the host's listener of an event, if present. Otherwise does
	 * nothing and returns true.
	 * @return true if the action should continue, false otherwise. 
	 */
	protected final boolean fire(int status) {
		// This needs a host: after invalidate() the host is null and this line throws.
		if(host.listener != null) 
			return host.listener.onCollide(host, type, status);
		return true;
	}	
	
	/**
	 * Clear host.
	 */
	public final void invalidate() {
		host = null;
	}
		
    /**
     * Checks if the object is valid. 
     * @return  True if the object is valid, otherwise false.
     */
	public final boolean isValid() {
		return host != null;
	}
}
