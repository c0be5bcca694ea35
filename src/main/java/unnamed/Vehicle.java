/*
 * Keeps updating while its bottom is at most one cell above the world's scroll offset.
 */
package unnamed;

public final class Vehicle extends Sprite {
    private GameScreen world;

    public Vehicle(Animation pattern, GameScreen world) {
        super(pattern);

        this.world = world;
    }

    public final boolean canUpdate() {
        return getBottom() >= ( world.getScrollOffset() - GameScreen.cellSize );
    }
}
