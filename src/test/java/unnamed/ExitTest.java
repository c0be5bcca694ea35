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
		Device.waitFor("the wrapper", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof WrapperCanvas;
			}
		});
		assertFalse(game.running);
		Device.waitForLog("X-VSERV-UID: u-1");
		Device.waitForOutput("destroyMIDletContext");
	}
}
