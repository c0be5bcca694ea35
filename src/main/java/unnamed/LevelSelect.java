/*
 * Runs a level-selection view through a mode value. Mode 2 takes keys, a selection key moves to
 * mode 3, and resume or the 126 timer brings it back; in mode 1, onUpdate nudges a scroll
 * parameter by direction. Animator events move a column and row index, then rebuild the board from
 * a LevelProvider and reset the scroll limits from the board's bounds.
 */
package unnamed;

public final class LevelSelect
  extends Group
  implements SpriteListener
{
  /**
   * Passed to blink each time the view is shown again; it is static, so every instance shares it.
   */
  public static byte transition = 6;
  private int columnIndex;
  private int rowIndex;
  private Sprite board;
  /**
   * 2 accepts keys, 3 follows a selection key, and 1 turns on scroll nudging in onUpdate.
   */
  private int mode;
  /**
   * Step added to a scroll parameter in mode 1; every key in mode 2 clears it, and event 7 negates
   * it.
   */
  private int direction;
  
  public final void onKeyDown(int key)
  {
    // Keys are mapped to game actions first, so actions 8 and 53 both act as select.
    int action = GameEngine.instance.getGameAction(key);
    switch (this.mode)
    {
    case 2: 
      this.direction = 0;
      switch (action)
      {
      case 8: 
      case 53: 
        if (((LevelProvider)null).canPlace(0, null))
        {
          this.mode = 3;
        }
        else
        {
          ((Animator)null).setParam(3, MovieCanvas.gridSize / 3);
          ((Animator)null).setParam(1, ((Sprite)null).position[0] - MovieCanvas.gridSize / 6);
          ((Animator)null).setParam(0, ((Sprite)null).position[0] + MovieCanvas.gridSize / 6);
          ((Animator)null).setParam(10220222, 127);
          ((Sprite)null).setExpiry(24, (byte)126);
          this.mode = 3;
        }
        break;
      }
      if ((this.mode == 1) || (this.mode == 3) || (this.mode == 3)) {
        ((Sprite)null).hide();
      }
      break;
    }
  }
  
  public final void resume()
  {
    // Only mode 3 returns to mode 2; any other mode is left as it is.
    if (this.mode == 3)
    {
      this.mode = 2;
      ((Sprite)null).blink(transition);
      ((Sprite)null).listener = this;
    }
  }
  
  /**
   * Sets both scroll limits from the board's bounds; without force, a limit is rewritten only
   * while its current value is non-zero.
   */
  private void scrollToTop(boolean force)
  {
    if ((force) || (((Animator)null).getParam(1) != 0)) {
      ((Animator)null).setParam(1, 0 + this.board.getBounds()[1]);
    }
    if ((force) || (((Animator)null).getParam(0) != 0)) {
      ((Animator)null).setParam(0, 0 + this.board.getBottom());
    }
  }
  
  /**
   * Same rule as scrollToTop, with the limits taken as negatives built from bounds entries 0 and
   * 2.
   */
  private void scrollToBottom(boolean force)
  {
    if ((force) || (((Animator)null).getParam(1) != 0)) {
      ((Animator)null).setParam(1, 0 - (this.board.getBounds()[0] + this.board.getBounds()[2]));
    }
    if ((force) || (((Animator)null).getParam(0) != 0)) {
      ((Animator)null).setParam(0, 0 - this.board.getBounds()[0]);
    }
  }
  
  public final void onDetached(Sprite caller) {}
  
  public final boolean onUpdate(Sprite caller)
  {
    // Callbacks from a sprite return at once; only an update with no caller does any work.
    if (caller != null) {
      return true;
    }
    if (this.mode == 1)
    {
      int i = ((Animator)null).getParam(10220220);
      int j = ((Animator)null).getParam(10220220);
      if (i != 0)
      {
        if ((i + this.direction >= 0) || (i + this.direction <= 0)) {
          ((Animator)null).setParam(10220220, i + this.direction);
        }
      }
      else if ((j != 0) && ((j + this.direction >= 0) || (j + this.direction <= 0))) {
        ((Animator)null).setParam(10220220, j + this.direction);
      }
    }
    return true;
  }
  
  public final boolean onTick(Sprite caller)
  {
    return true;
  }
  
  /**
   * Event 9 resets to mode 2 and level 0. Event 7 flips direction, steps the column (animator 15)
   * or the row (animator 16) by the sign of parameter 3, then rebuilds the board.
   */
  public final boolean onCollide(Sprite caller, int animatorId, int event)
  {
    switch (event)
    {
    case 9: 
      this.mode = 2;
      ((Animator)null).setParam(3, 0);
      ((Animator)null).setParam(4, 7);
      ((Animator)null).setParam(3, 0);
      ((Animator)null).setParam(4, 7);
      scrollToBottom(true);
      scrollToTop(true);
      ((Sprite)null).position[0] = 0;
      ((Sprite)null).position[1] = 0;
      ((Sprite)null).show();
      ((Sprite)null).blink(transition);
      ((LevelProvider)null).selectLevel(0);
      break;
    case 7: 
      this.direction = (0 - this.direction);
      switch (animatorId)
      {
      case 15: 
        if (((Animator)null).getParam(3) < 0)
        {
          ((Animator)null).setParam(1, 0);
          this.columnIndex += 1;
          if (this.columnIndex == 0) {
            this.columnIndex = 0;
          }
        }
        else
        {
          ((Animator)null).setParam(0, 0);
          // A step back never lets the index drop below 0.
          this.columnIndex -= 1;
          if (this.columnIndex < 0) {
            this.columnIndex = 0;
          }
        }
        ((Animator)null).setParam(4, 9);
        break;
      case 16: 
        if (((Animator)null).getParam(3) < 0)
        {
          ((Animator)null).setParam(1, 0);
          this.rowIndex += 1;
          if (this.rowIndex == 0) {
            this.rowIndex = 0;
          }
        }
        else
        {
          ((Animator)null).setParam(0, 0);
          this.rowIndex -= 1;
          if (this.rowIndex < 0) {
            this.rowIndex = 0;
          }
        }
        ((Animator)null).setParam(4, 9);
      }
      ((Sprite)null).hide();
      GameEngine.instance.repaintNow();
      ((Sprite)null).show();
      // The old board is released before its replacement is built, and the limits are then
      // rechecked without force, so only the active ones move.
      this.board.release();
      this.board = ((LevelProvider)null).createBoard(0, this.columnIndex, this.rowIndex);
      scrollToBottom(false);
      scrollToTop(false);
      ((Group)null).clear();
      ((Group)null).add(this.board);
      ((Group)null).updateBounds();
    }
    return true;
  }
  
  public final void onTimer(Sprite caller, int id)
  {
    // 12051 resumes from mode 3; 126 matches the expiry set in onKeyDown and restores the
    // position, the scroll limits and mode 2.
    switch (id)
    {
    case 12051: 
      resume();
      return;
    case 126: 
      ((Sprite)null).position[0] = 0;
      ((Sprite)null).position[1] = 0;
      scrollToBottom(true);
      scrollToTop(true);
      ((Animator)null).setParam(10220222, 0);
      ((Animator)null).setParam(3, 0);
      ((Sprite)null).show();
      ((Sprite)null).blink(transition);
      this.mode = 2;
    }
  }
  
  public final void release()
  {
    ((Sprite)null).release();
    ((Sprite)null).release();
  }
}
