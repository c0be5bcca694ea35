/*
 * Supplies boards by level, column and row, checks placement, and selects levels.
 */
package unnamed;

public abstract interface LevelProvider
{
  public abstract Sprite createBoard(int level, int column, int row);
  
  public abstract boolean canPlace(int level, Sprite sprite);
  
  public abstract void selectLevel(int level);
}
