import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Must run first: it checks the logo at mode 1, which later tests leave behind.
 */
@Order(1)
class StartTest {

	// The real MIDlet: logo for 20 frames, the sound prompt (keys ignored before it), the
	// title, and any key there opens the main menu with six entries and a wrapping cursor.
	@Test
	void logoSoundPromptTitleThenMainMenu() {
		// The MIDlet's own screen, still on the logo.
		Game game = new Game();
		assertEquals(1, GameSession.gameMode);
		game.frames(25);
		game.key(-6);
		game.frames(2);
		assertEquals(25, GameSession.gameMode);
		assertTrue(game.session.bgmEnabled);
		game.key(53);
		game.frames(2);
		assertEquals(5, GameSession.gameMode);
		// The main menu has six entries.
		assertEquals(6, game.session.spriteRow);
		game.key(-1);
		assertEquals(5, game.session.selection);
		game.key(-2);
		assertEquals(0, game.session.selection);
	}
}
