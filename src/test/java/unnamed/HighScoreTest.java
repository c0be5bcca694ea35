/*
 * Seeds the record stores before the game reads them. The high-score table gets an empty leading
 * name and ten entries of score 0 named "nobody", and the save record gets one byte. While the
 * save exists Play stops at ST_START_MENU. Once it is deleted Play goes straight to the frog, and
 * a death with a positive score goes into the table and is written back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The saved-game prompt and the high-score entry (one device, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
	static MenuCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		Device.start("AdWrap-AppID: video", "AdWrap-Trigger: none");
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// The layout that the s2 test reads back: a UTF name first, then ten pairs of an int score
		// and a UTF name.
		out.writeUTF("");
		for (int i = 0; i < 10; i++) {
			out.writeInt(0);
			out.writeUTF("nobody");
		}
		MovieCanvas.saveRecord("highscore_agent", table.toByteArray());
		MovieCanvas.saveRecord("CrossTheRoad-save", new byte[] { 1 });
		game = Game.proceed();
		Device.press(Device.FIRE);
	}

	static void quit(GameScreen play) throws Exception {
		Device.press(Device.SOFT1);
		Game.waitForState(play, ArcadeGame.ST_IN_MENU);
		Device.press('#');
		Game.waitForMenu(game);
	}

	@Test
	public void s1_g06_aSavedGameAsksToStartNewOrUseIt() throws Exception {
		GameScreen play = Game.play(game);
		// Both '*' and '#' leave the prompt for state 1. The prompt comes back on the second Play,
		// so the save is still there after the '*' answer.
		assertEquals(ArcadeGame.ST_START_MENU, play.state);
		Device.press('*');
		Game.waitForState(play, 1);
		quit(play);
		play = Game.play(game);
		assertEquals(ArcadeGame.ST_START_MENU, play.state);
		Device.press('#');
		Game.waitForState(play, 1);
		quit(play);
	}

	@Test
	public void s2_g08_aQualifyingScoreAsksForANameAndStoresTheTable() throws Exception {
		// Without the save, Play goes straight to state 1, so the game can end with a score.
		javax.microedition.rms.RecordStore.deleteRecordStore("CrossTheRoad-save");
		final GameScreen play = Game.play(game);
		Device.press(Device.DOWN);
		final Sprite frog = (Sprite) Device.field(play, "frog");
		final int road = 2 * GameScreen.cellSize + GameScreen.cellSize / 2;
		Device.waitFor("a car", new Device.Condition() {
			public boolean met() {
				return GamePlayTest.find(play, 7, road) != null && play.state == 2 && !frog.hasFlag(512);
			}
		});
		Sprite car = GamePlayTest.find(play, 7, road);
		frog.position[1] = car.position[1];
		frog.position[0] = car.position[0];
		// The score is read as the frog is put on the car, after its one DOWN hop and before the
		// round ends.
		final int score = play.getProgress();
		Game.waitForState(play, ArcadeGame.ST_INTRO);
		Device.press(Device.FIRE);
		final HighScoreTable scores = (HighScoreTable) Device.field(game, "scores");
		Device.waitFor("the name entry", new Device.Condition() {
			public boolean met() {
				return scores.state == 2 && scores.nameInput != null;
			}
		});
		// The letters are keyed by pressing digit keys, and each wait lets the entry take its keys
		// before the next one. The final text has to be exactly "cg".
		Device.press('2');
		Device.press('2');
		Device.press('2');
		Device.waitFor("the letter taken", new Device.Condition() {
			public boolean met() {
				return scores.nameInput.cursorPos == 2;
			}
		});
		Device.press('3');
		Device.press(Device.LEFT);
		Device.press('4');
		Device.waitFor("the name typed", new Device.Condition() {
			public boolean met() {
				return scores.nameInput.getText().equals("cg");
			}
		});
		Device.press('#');
		Game.waitForHighScores(game);
		// Any score above 0 beats all ten seeded entries, so it goes in at index 0. The record
		// then starts with "cg" as the leading name, followed by the new entry's score and name,
		// then the first former entry.
		assertEquals(0, scores.insertIndex);
		DataInputStream stored = MovieCanvas.readRecord("highscore_agent");
		assertEquals("cg", stored.readUTF());
		assertEquals(score, stored.readInt());
		assertEquals("cg", stored.readUTF());
		assertEquals(0, stored.readInt());
		assertEquals("nobody", stored.readUTF());
		assertSame(game, game.highScoreLayer.listener);
	}

	@Test
	public void s3_onlyAScoreAboveATableEntryQualifies() throws Exception {
		// The table now holds 0 below the new entry. A 0 only equals those entries and does not
		// qualify, while 1 exceeds them and does.
		assertFalse(game.isHighScore(0));
		assertTrue(game.isHighScore(1));
	}
}
