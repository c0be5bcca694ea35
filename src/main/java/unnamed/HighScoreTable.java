package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps rowCount rows of scoreCount scores with names, ordered highest first, and persists them in
 * the record "highscore_agent".
 */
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
  MovieCanvas midlet;
  int[][] scores;
  String[][] names;
  String mask;
  static String playerName = "";
  public static String defaultName = "rookie";
  int insertIndex;
  int row;
  int score;
  Sprite display;
  BitmapFont palette;
  TextInput nameInput;
  TextFormat upCursor = new TextFormat(-1, 1, 32, GameEngine.width);
  TextFormat downCursor = new TextFormat(-1, 1, 33, GameEngine.width);
  private int pressCount = 0;
  
  public HighScoreTable(MovieCanvas paramMovieCanvas, int paramInt1, int paramInt2)
  {
    this.scoreCount = 10;
    this.rowCount = 1;
    this.midlet = paramMovieCanvas;
    this.insertIndex = -1;
    this.palette = paramMovieCanvas.getGameFont();
    // The arrays are sized from rowCount and scoreCount, so both must be set before this point.
    this.scores = new int[this.rowCount][this.scoreCount];
    this.names = new String[this.rowCount][this.scoreCount];
    this.timers[2] = ((short)12071);
    // Every name starts as defaultName, so saveScores never passes a null to writeUTF, which would
    // throw.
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
      // If the record is missing or unreadable, scores fall back to initScores while names keep
      // the default. playerName may already have been read.
      loadScores();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      initScores();
    }
  }
  
  private final void initScores()
  {
    for (int k = 0; k < this.rowCount; k++)
    {
      // Scores are filled from the last slot upward, each one a height hint larger. With width
      // hint 100, height hint 20 and 10 slots, slot 9 is 100 and slot 0 is 280, giving the
      // descending order insertScore relies on.
      int i = this.midlet.getWidthHint();
      for (int j = this.scoreCount - 1; j >= 0; j--)
      {
        this.scores[k][j] = i;
        i += this.midlet.getHeightHint();
      }
    }
  }
  
  public final void onSizeChanged(int i)
  {
    switch (this.state)
    {
    case 2: 
      // Confirm keys act only once a name has been typed. With an empty name the key is ignored.
      if ((i == 17) || (i == 35))
      {
        if (this.nameInput.getText().length() > 0)
        {
          playerName = this.nameInput.getText();
          this.midlet.screen.release();
          this.insertIndex = insertScore(this.row, this.score, playerName);
          // Saved right after the insert, so the stored record includes the new entry.
          saveScores();
          if (this.listener != null) {
            this.listener.onTimer(this, 12071202);
          } else {
            showHighScores();
          }
        }
      }
      else if ((i == 15) || (i == 42))
      {
        this.midlet.screen.release();
        if (this.listener != null) {
          this.listener.onTimer(this, 12071201);
        } else {
          this.midlet.setMode((byte)103);
        }
      }
      else
      {
        this.nameInput.handleKey(i);
        updateSoftkeys();
      }
      break;
    }
  }
  
  final void updateSoftkeys()
  {
    String str = this.nameInput.getText();
    if (str.length() == 0)
    {
      this.display.hide();
      this.display.listener = null;
    }
    else
    {
      this.display.show();
      this.display.listener = this;
    }
  }
  
  private final void showHighScores()
  {
    this.midlet.showHighScores();
    this.midlet.highScoreLayer.listener = this.midlet;
    this.midlet.highScoreLayer.setExpiry(240, (byte)126);
  }
  
  // Returns the slot the score was put in, or -1 if it is too low for the table.
  private final int insertScore(int paramInt1, int paramInt2, String paramString)
  {
    this.insertIndex = -1;
    // Takes the first slot whose score is not above the new one, so a tie places the new entry
    // above the existing equal score.
    for (int i = 0; i < this.scoreCount; i++) {
      if (this.scores[paramInt1][i] <= paramInt2)
      {
        this.insertIndex = i;
        break;
      }
    }
    if (this.insertIndex == -1) {
      return -1;
    }
    // Shifts entries down from the end. The old last entry is dropped.
    for (int j = this.scoreCount - 1; j > this.insertIndex; j--)
    {
      this.scores[paramInt1][j] = this.scores[paramInt1][(j - 1)];
      this.names[paramInt1][j] = this.names[paramInt1][(j - 1)];
    }
    this.scores[paramInt1][this.insertIndex] = paramInt2;
    this.names[paramInt1][this.insertIndex] = paramString;
    return this.insertIndex;
  }
  
  public final boolean hasLowerScore(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    for (int i = 0; i < this.scoreCount; i++) {
      // Only a strictly lower score counts, although insertScore also accepts an equal one.
      if (this.scores[paramInt1][i] < paramInt2) {
        return true;
      }
    }
    return false;
  }
  
  private final void loadScores()
    throws IOException
  {
    // Layout is a UTF player name, then per slot an int score and a UTF name in row-major order.
    // It must match saveScores exactly.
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
      // Same field order as loadScores.
      localDataOutputStream.writeUTF(playerName);
      for (int i = 0; i < this.rowCount; i++) {
        for (int j = 0; j < this.scoreCount; j++)
        {
          localDataOutputStream.writeInt(this.scores[i][j]);
          localDataOutputStream.writeUTF(this.names[i][j]);
        }
      }
      localDataOutputStream.close();
      MovieCanvas.saveRecord("highscore_agent", localByteArrayOutputStream.toByteArray());
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public final void onDetached(Sprite paramSprite) {}
  
  public final boolean onUpdate(Sprite paramSprite)
  {
    switch (paramSprite.timers[2])
    {
    case 6023: 
      // A held key acts only on the 8th consecutive update. The counter then resets, and releasing
      // the key resets it too.
      if (((GameEngine)this.midlet).isKeyDown(1))
      {
        this.pressCount += 1;
        if (this.pressCount != 8) {
          break;
        }
        this.nameInput.handleKey(1);
      }
      else if (((GameEngine)this.midlet).isKeyDown(6))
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
  
  public final boolean onTick(Sprite paramSprite)
  {
    return true;
  }
  
  public final boolean onCollide(Sprite paramSprite, int paramInt1, int paramInt2)
  {
    return true;
  }
  
  public final void onTimer(Sprite paramSprite, int paramInt) {}
}
