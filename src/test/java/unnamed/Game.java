package unnamed;

/**
 * Brings the device into the game: the wrapper's ad item is chosen and, with the video zone that
 * MicroEmulator cannot play, the SDK hands over to the game at once.
 */
final class Game {
	static MenuCanvas enter() throws Exception {
		Device.start("AdWrap-AppID: video", "AdWrap-Trigger: none");
		return proceed();
	}

	/** From the wrapper's menu to the game. */
	static MenuCanvas proceed() throws Exception {
		Device.press(Device.FIRE);
		Device.waitFor("the game", new Device.Condition() {
			public boolean met() {
				return Device.current() instanceof MenuCanvas;
			}
		});
		return (MenuCanvas) Device.current();
	}

	static void waitForMenu(final MenuCanvas game) throws Exception {
		Device.waitFor("the game menu", new Device.Condition() {
			public boolean met() {
				try {
					return Device.field(game, "menu") != null && Device.field(game, "logo") != null && game.highScoreLayer == null;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	static void waitForHighScores(final MenuCanvas game) throws Exception {
		Device.waitFor("the high-score table", new Device.Condition() {
			public boolean met() {
				return game.highScoreLayer != null;
			}
		});
	}

	/** Chooses Play on the menu and waits for the frog. */
	static GameScreen play(final MenuCanvas game) throws Exception {
		waitForMenu(game);
		Device.press(Device.FIRE);
		Device.waitFor("play", new Device.Condition() {
			public boolean met() {
				try {
					GameScreen play = (GameScreen) Device.field(game, "playScreen");
					return play != null && play.state != 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return (GameScreen) Device.field(game, "playScreen");
	}

	static void waitForState(final GameScreen play, final int state) throws Exception {
		Device.waitFor("state " + state, new Device.Condition() {
			public boolean met() {
				return play.state == state;
			}
		});
	}
}
