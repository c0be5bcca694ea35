/*
 * Keeps a ten-slot high score list with a name per slot, saved in the "highscore_agent" record and
 * read back in the constructor, which seeds default scores if reading fails. In state 2, key
 * presses edit a name field. Confirming with a non-empty name inserts the pending row and score,
 * saves the whole table, then hands control to the listener or the high score screen; cancelling
 * leaves without saving. onUpdate adds key auto-repeat for callers tagged 6023. Loading and saving
 * share one field order that must stay in step.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HighScoreTable
  extends Sprite
  implements SpriteListener
{
  private boolean saving = false;
  private boolean loaded = false;
  int state;
  public static final int SLOT_SIZE = MovieCanvas.gridSize / 4;
  int scoreCount;
  private int rowCount;
  MovieCanvas canvas;
  int[][] scores;
  String[][] names;
  String mask;
  static String playerName = "";
  public static String defaultName = "rookie";
  int insertIndex;
  int row;
  int score;
  Sprite okLabel;
  BitmapFont font;
  TextInput nameInput;
  TextFormat nameFormat = new TextFormat(-1, 1, 32, GameEngine.width);
  TextFormat scoreFormat = new TextFormat(-1, 1, 33, GameEngine.width);
  private int pressCount = 0;
  
  public HighScoreTable(MovieCanvas canvas, int paramInt1, int paramInt2)
  {
    this.scoreCount = 10;
    this.rowCount = 1;
    this.canvas = canvas;
    this.insertIndex = -1;
    this.font = canvas.getGameFont();
    this.scores = new int[this.rowCount][this.scoreCount];
    this.names = new String[this.rowCount][this.scoreCount];
    // timers[2] holds the tag that onUpdate switches on to tell its callers apart.
    this.timers[2] = ((short)12071);
    for (int i = 0; i < this.rowCount; i++) {
      for (int j = 0; j < this.scoreCount; j++) {
        this.names[i][j] = defaultName;
      }
    }
    StringBuffer localStringBuffer = new StringBuffer();
    for (int k = 0; k < 9; k++) {
      localStringBuffer.append("M");
    }
    this.mask = localStringBuffer.toString();
    try
    {
      // Any read failure, including a missing or short record, prints the trace and reseeds the
      // scores; names stay as filled above or as far as loading got.
      loadScores();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      initScores();
    }
  }
  
  /**
   * Seeds scores in descending order: the last slot gets the width hint and each slot above adds
   * the height hint, so hints 100 and 50 give slot 9 = 100 and slot 0 = 550.
   */
  private final void initScores()
  {
    for (int k = 0; k < this.rowCount; k++)
    {
      int i = this.canvas.getWidthHint();
      for (int j = this.scoreCount - 1; j >= 0; j--)
      {
        this.scores[k][j] = i;
        i += this.canvas.getHeightHint();
      }
    }
  }
  
  public final void onKeyDown(int key)
  {
    switch (this.state)
    {
    case 2: 
      // Keys 17 and 35 confirm, but nothing happens while the name is empty, which matches the
      // hidden OK label.
      if ((key == 17) || (key == 35))
      {
        if (this.nameInput.getText().length() > 0)
        {
          playerName = this.nameInput.getText();
          this.canvas.screen.release();
          this.insertIndex = insertScore(this.row, this.score, playerName);
          // The table is saved even when insertScore returned -1, so an unchanged table is
          // rewritten.
          saveScores();
          if (this.listener != null) {
            this.listener.onTimer(this, 12071202);
          } else {
            showHighScores();
          }
        }
      }
      else if ((key == 15) || (key == 42))
      {
        // Keys 15 and 42 leave without inserting or saving.
        this.canvas.screen.release();
        if (this.listener != null) {
          this.listener.onTimer(this, 12071201);
        } else {
          this.canvas.setMode(MovieCanvas.MODE_MENU);
        }
      }
      else
      {
        // Any other key edits the name, and then the OK label is refreshed.
        this.nameInput.handleKey(key);
        updateSoftkeys();
      }
      break;
    }
  }
  
  /**
   * The OK label is shown and reports to this table only while the entered name is non-empty.
   */
  final void updateSoftkeys()
  {
    String str = this.nameInput.getText();
    if (str.length() == 0)
    {
      this.okLabel.hide();
      this.okLabel.listener = null;
    }
    else
    {
      this.okLabel.show();
      this.okLabel.listener = this;
    }
  }
  
  private final void showHighScores()
  {
    this.canvas.showHighScores();
    this.canvas.highScoreLayer.listener = this.canvas;
    this.canvas.highScoreLayer.setExpiry(240, (byte)MovieCanvas.TABLE_TIMEOUT);
  }
  
  // Returns the slot the score was put in, or -1 if it is too low for the table.
  private final int insertScore(int row, int score, String name)
  {
    this.insertIndex = -1;
    // Slots are kept in descending order, so the new score goes in the first slot whose score is
    // at or below it, and ties go above the older entry; with [500, 400, 300, ...] a score of 400
    // gets index 1.
    for (int i = 0; i < this.scoreCount; i++) {
      if (this.scores[row][i] <= score)
      {
        this.insertIndex = i;
        break;
      }
    }
    if (this.insertIndex == -1) {
      return -1;
    }
    // Copying from the bottom up moves each entry down one slot and drops the last one; copying
    // top down would repeat one entry over the whole tail.
    for (int j = this.scoreCount - 1; j > this.insertIndex; j--)
    {
      this.scores[row][j] = this.scores[row][(j - 1)];
      this.names[row][j] = this.names[row][(j - 1)];
    }
    this.scores[row][this.insertIndex] = score;
    this.names[row][this.insertIndex] = name;
    return this.insertIndex;
  }
  
  /**
   * True when any stored score in the row is strictly lower; a row that only holds equal scores
   * returns false, though insertScore would still accept that score.
   */
  public final boolean hasLowerScore(int row, int score, boolean paramBoolean)
  {
    for (int i = 0; i < this.scoreCount; i++) {
      if (this.scores[row][i] < score) {
        return true;
      }
    }
    return false;
  }
  
  private final void loadScores()
    throws IOException
  {
    // The read order must match saveScores: the last player name, then an int and a UTF name for
    // each slot, row by row.
    DataInputStream localDataInputStream = MovieCanvas.readRecord("highscore_agent");
    playerName = localDataInputStream.readUTF();
    for (int i = 0; i < this.rowCount; i++) {
      for (int j = 0; j < this.scoreCount; j++)
      {
        this.scores[i][j] = localDataInputStream.readInt();
        this.names[i][j] = localDataInputStream.readUTF();
      }
    }
    localDataInputStream.close();
  }
  
  private final void saveScores()
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
      localDataOutputStream.writeUTF(playerName);
      for (int i = 0; i < this.rowCount; i++) {
        for (int j = 0; j < this.scoreCount; j++)
        {
          localDataOutputStream.writeInt(this.scores[i][j]);
          localDataOutputStream.writeUTF(this.names[i][j]);
        }
      }
      // Closing flushes the data stream into the byte array before it is copied out.
      localDataOutputStream.close();
      MovieCanvas.saveRecord("highscore_agent", localByteArrayOutputStream.toByteArray());
    }
    catch (Exception localException)
    {
      // Save failures are only printed, and the in-memory table keeps the new entry.
      localException.printStackTrace();
    }
  }
  
  public final void onDetached(Sprite caller) {}
  
  /**
   * For callers tagged 6023, holding key 1 or 6 counts updates and sends the key to the name field
   * on every eighth one. Both keys share the counter, which resets after the key fires or when
   * neither key is held.
   */
  public final boolean onUpdate(Sprite caller)
  {
    switch (caller.timers[2])
    {
    case 6023: 
      if (this.canvas.isKeyDown(1))
      {
        this.pressCount += 1;
        // The break skips the reset at the end, so the count keeps climbing toward 8.
        if (this.pressCount != 8) {
          break;
        }
        this.nameInput.handleKey(1);
      }
      else if (this.canvas.isKeyDown(6))
      {
        this.pressCount += 1;
        if (this.pressCount != 8) {
          break;
        }
        this.nameInput.handleKey(6);
      }
      this.pressCount = 0;
    }
    return true;
  }
  
  public final boolean onTick(Sprite caller)
  {
    return true;
  }
  
  public final boolean onCollide(Sprite caller, int type, int param)
  {
    return true;
  }
  
  public final void onTimer(Sprite caller, int id) {}
}
