package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void g12_w8_exitFromTheMenuShowsTheExitAdThenEndsTheMidlet() throws Exception {
		GameScreen2 game = Game.enter();
		Device.press(Device.FIRE);
		Game.waitForMenu(game);
		Device.press(Device.UP);
		GameMenuTest.game = game;
		GameMenuTest.focusOn(4);
		Device.press(Device.FIRE);
		// the wrapper takes the display only for as long as the exit ad takes to fail: its request shows it
		Device.waitForLog("X-VSERV-UID: u-1");
		assertFalse(game.running);
		Device.waitForOutput("destroyMIDletContext");
	}
}
