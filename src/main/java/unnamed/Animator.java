/*
 * Advances a fixed-point coordinate of the host sprite by speed each update, optionally changing
 * speed by accel within a magnitude range, and writes the rounded value back to the sprite's x or
 * y. Parameters arrive through setParam ids, with bounds given in whole units and converted to
 * fixed point. Every bound event is reported through fire, and a false result ends the update
 * before the sprite is written.
 */
package unnamed;

/**
 * moves a sprite along one axis in fixed-point steps between a lower and an upper bound.
 * on reaching a bound it bounces back; once the repeat limit is passed the mode decides
 * whether it wraps around (7), stops (9) or leaves the bound open (10).
 **/
public class Animator extends Behavior {

    int speed;
    private int accel;
    /**
     * Speed magnitude limits; setParam stores them as absolute values so the clamp works the same
     * way in both directions.
     */
    private int maxSpeed = GameEngine.fixedMax;
    private int minSpeed = 0;
    /**
     * Rounded value last written to the sprite, used to notice when something else has moved it.
     */
    private int lastValue;
    private int minBound;
    private int maxBound;
    /**
     * 127 means no limit: the repeat-limit branches are skipped while it holds that value.
     */
    private int repeatLimit = 127;
    int repeatCount = 0;
    private int fixedPosition;

    public Animator(Sprite sprite, int type) {
        super(sprite, type);
        reset(sprite, type);
    }

    public final void reset(Sprite sprite, int type) {
        super.reset(sprite, type);
        // lowerBound and upperBound of Behavior hold the whole-unit bounds set through
        // setParam ids 1 and 0.
        this.limit = 0;
        this.speed = 0;
        this.lowerBound = Integer.MIN_VALUE;
        this.upperBound = Integer.MAX_VALUE;
        this.minBound = GameEngine.fixedMin;
        this.maxBound = GameEngine.fixedMax;
        this.mode = 10;
        this.repeatLimit = 127;
        // type 15 moves along x, any other along y
        if (type == 15) {
            this.fixedPosition = GameEngine.toFixed(sprite.position[0]);
        } else {
            this.fixedPosition = GameEngine.toFixed(sprite.position[1]);
        }
    }

    public void update() {
        // A speed of 0 disables the behavior, which is how mode 9 halts it.
        if (speed == 0 || host == null) {
            return;
        }
        // If the sprite coordinate no longer equals the last written value, the fixed-point
        // position restarts from it, so outside moves are kept.
        if (type == 15) {
            if (lastValue != host.position[0]) {
                fixedPosition = GameEngine.toFixed(host.position[0]);
            }
        } else if (lastValue != host.position[1]) {
            fixedPosition = GameEngine.toFixed(host.position[1]);
        }
        if (accel != 0) {
            // speed is nonzero here, so this branch handles positive motion; speed 3, accel 2 and
            // maxSpeed 4 give 5, clamped to 4. The negative branch mirrors it, so speed -3 becomes
            // -4.
            if (speed >= 0) {
                speed += accel;
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                } else if (speed < minSpeed) {
                    speed = minSpeed;
                }
            } else {
                speed -= accel;
                if (speed < 0 - maxSpeed) {
                    speed = 0 - maxSpeed;
                } else if (speed > 0 - minSpeed) {
                    speed = 0 - minSpeed;
                }
            }
        }

        fixedPosition += speed;
        // A bound counts only when reached while moving toward it, so a position past the bound
        // while moving away is left alone.
        if (fixedPosition <= minBound && speed < 0) {
            repeatCount++;
            if (repeatCount > repeatLimit && repeatLimit != 127) {
                switch (mode) {
                    case 7: {
                        // wrap around to the upper bound
                        int bound = minBound;
                        if (!fire(7)) {
                            return;
                        }
                        if (speed < 0) {
                            // The overshoot is carried over: with bounds 0 and 100 and position
                            // -5, the sprite reappears at 95.
                            fixedPosition = maxBound + (fixedPosition - bound);
                        }
                        break;
                    }
                    case 9: {
                        // stop at the bound
                        fixedPosition = minBound;
                        if (!fire(9)) {
                            return;
                        }
                        speed = 0;
                        break;
                    }
                    default: {
                        // The lower bound is opened to GameEngine.fixedMin so motion continues
                        // past it.
                        minBound = GameEngine.fixedMin;
                        if (!fire(10)) {
                            return;
                        }
                    }
                }
            } else {
                // Within the repeat limit the position is clamped and the direction reversed; with
                // repeatLimit 2, the third arrival at a bound applies the mode instead.
                fixedPosition = minBound;
                speed = Math.abs(speed);
                if (!fire(1)) {
                    return;
                }
            }
        } else if (fixedPosition >= maxBound && speed > 0) {
            repeatCount++;
            if (repeatCount > repeatLimit && repeatLimit != 127) {
                switch (mode) {
                    case 7: {
                        // wrap around to the lower bound
                        int bound = maxBound;
                        if (!fire(7)) {
                            return;
                        }
                        if (speed > 0) {
                            fixedPosition = minBound + (fixedPosition - bound);
                        }
                        break;
                    }
                    case 9: {
                        // stop at the bound
                        fixedPosition = maxBound;
                        if (!fire(9)) {
                            return;
                        }
                        speed = 0;
                        break;
                    }
                    default: {
                        maxBound = GameEngine.fixedMax;
                        if (!fire(10)) {
                            return;
                        }
                    }
                }
            } else {
                fixedPosition = maxBound;
                speed = 0 - speed;
                if (!fire(0)) {
                    return;
                }
            }
        }
        syncToTarget();
    }

    private final void syncToTarget() {
        // lastValue is updated with each write so the next update can tell outside moves apart
        // from its own.
        lastValue = GameEngine.fixedToRoundedInt(fixedPosition);
        if (getParam(5) == 15) {
            host.position[0] = lastValue;
        } else {
            host.position[1] = lastValue;
        }
    }

    /**
     * Ids 10220220 and 2212041 give the raw fixed-point speed and position, while 3 gives speed
     * rounded to whole units.
     */
    public int getParam(int id) {
        switch (id) {
            case 10220220:
                return speed;
            case 2212041:
                return fixedPosition;
            case 3:
                return GameEngine.fixedToRoundedInt(speed);
            case 10220222:
                return repeatLimit;
            default:
                return super.getParam(id);
        }
    }

    /**
     * Ids 1 and 0 set the bounds and 3 sets speed in whole units; 10220220 and 2212041 take raw
     * fixed-point values. Unknown ids go to Behavior, and true is returned regardless.
     */
    public boolean setParam(int id, int value) {
        switch (id) {
            case 1:
                this.lowerBound = value;
                minBound = GameEngine.toFixed(lowerBound);
                return true;
            case 0:
                this.upperBound = value;
                maxBound = GameEngine.toFixed(upperBound);
                return true;
            case 2212041:
                fixedPosition = value;
                return true;
            case 3:
                speed = GameEngine.toFixed(value);
                return true;
            case 905071:
                accel = value;
                return true;
            case 905072:
                maxSpeed = Math.abs(value);
                return true;
            case 1110031:
                minSpeed = Math.abs(value);
                return true;
            case 10220220:
                speed = value;
                return true;
            case 10220222:
                repeatLimit = value;
                return true;
        }
        super.setParam(id, value);
        return true;
    }

    /**
     * Jumps to the bound ahead in the direction of travel; a speed of 0 goes to the lower bound.
     */
    public final void snapToEnd() {
        if (speed > 0) {
            fixedPosition = maxBound;
            syncToTarget();
        } else {
            fixedPosition = minBound;
            syncToTarget();
        }
    }
}
