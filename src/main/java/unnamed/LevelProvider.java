package unnamed;

/**
 * Supplies boards, placement checks and level selection to the level select screen.
 */
public abstract interface LevelProvider
{
  public abstract Sprite createBoard(int paramInt1, int paramInt2, int paramInt3);
  
  public abstract boolean canPlace(int paramInt, Sprite paramSprite);
  
  public abstract void selectLevel(int paramInt);
}
