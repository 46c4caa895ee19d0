import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

class BossTest {

	// The season's boss stage (column 3) opened, the hero put on its last row (row 0 for the
	// upward summer stage) short of where the camera stops; the stage locks there, the boss
	// event's text is paged through with fire, and the fight starts with bossLife 12.
	private static Game bossFight(int season) {
		Game game = bossStage(season);
		StageScene stage = game.screen.stage;
		MoveTrack row = stage.monsters[season == 1 ? 0 : stage.rowCount - 1];
		// The view's top is 140 px above the row.
		game.screen.offsetY = row.getY() - 140;
		// The feet go on the row's standing line, 12 px left of its centre, so reset finds the
		// row.
		game.screen.heroSprite.setPosition(row.getX() - 12, row.getY() - row.getHeight() + 3);
		// reset runs after the hero is placed, so it picks up the row.
		game.screen.player.reset();
		pageToBoss(game);
		return game;
	}

	private static Game bossStage(int season) {
		Game game = Game.fresh().toMainMenu();
		game.session.levelLocked[season] = false;
		game.session.stageLocked[season][3] = false;
		return game.playStage(season, 3);
	}

	private static void pageToBoss(Game game) {
		StageScene stage = game.screen.stage;
		// Wait at most 60 frames for the boss text, then page with fire, at most 20 times.
		assertTrue(game.until(() -> StageScene.pendingEvent == 2, 60));
		for (int i = 0; i < 20 && StageScene.pendingEvent == 2; i++) {
			game.key(-5);
			game.frame();
		}
		assertEquals(1, StageScene.pendingEvent);
		assertTrue(stage.bossActive);
		assertEquals(12, stage.bossLife);
	}

	// A life lost once the view has stopped at the end of spring stage 4: the respawn drop lands
	// on the last row (the rows above it moved aside), and the boss text and the boss still come.
	@Test
	void respawnOnLastRowStillBringsBoss() {
		Game game = bossStage(0);
		StageScene stage = game.screen.stage;
		int last = stage.rowCount - 1;
		// The view's top is 120 px above the last row.
		game.screen.offsetY = stage.monsters[last].getY() - 120;
		for (int f = last - 8; f < last; f++) {
			// Moved to x -200, these rows fail the centre test, so the drop can land only on the
			// last row.
			stage.monsters[f].setPosition(-200, stage.monsters[f].getY());
		}
		// 30 px below the view, so the first frame loses a life and starts the respawn.
		game.screen.heroSprite.setPosition(4, game.screen.offsetY + Display.height + 30);
		// No row holds the hero.
		game.screen.player.platformIndex = -1;
		game.frame();
		assertTrue(stage.respawning);
		assertTrue(game.until(() -> game.screen.player.platformIndex == last, 200));
		pageToBoss(game);
		assertFalse(stage.respawning);
	}

	// Fire every third frame until the boss is dead: it drops the key, which flies to the centre.
	private static void win(Game game) {
		StageScene stage = game.screen.stage;
		for (int i = 0; i < 600 && !stage.finished; i++) {
			if (i % 3 == 0) {
				// At most 600 frames, firing on every third.
				game.key(-5);
			}
			game.frame();
		}
		assertTrue(stage.finished);
		assertEquals(0, stage.bossLife);
		assertTrue(game.until(() -> game.session.stage == 1, 60));
		int keyX = stage.keyItem.getX();
		assertTrue(keyX >= 108 && keyX <= 120, "key at " + keyX);
	}

	// Spring, summer, autumn: after the key the season's word animation plays to its last frame,
	// the unlock banner opens the next season and the game returns to the big map on it.
	@ParameterizedTest
	@ValueSource(ints = { 0, 1, 2 })
	void bossWonOpensNextSeason(int season) {
		Game game = bossFight(season);
		win(game);
		AnuPlayer word = game.screen.anuPlayer;
		assertTrue(word.getFrameCount() > 1);
		assertTrue(game.until(() -> game.session.stage == 2, 60));
		// The word animation does not loop, so it is held on its last frame.
		assertEquals(word.getFrameCount() - 1, word.getFrame());
		// The next season's first stage stays locked until the unlock banner.
		assertTrue(game.session.stageLocked[season + 1][0]);
		assertTrue(game.until(() -> GameSession.gameMode == 9, 200));
		assertFalse(game.session.levelLocked[season + 1]);
		assertFalse(game.session.stageLocked[season + 1][0]);
		assertEquals(season + 1, game.session.levelIndex);
	}

	// The winter boss leads to the ending: four story pages, the game-over/thanks screen, then
	// the main menu.
	@Test
	void winterBossLeadsToEndingThenMainMenu() {
		Game game = bossFight(3);
		win(game);
		assertTrue(game.until(() -> GameSession.gameMode == 33, 200));
		assertEquals(4, game.session.textLines.length);
		int pages = 0;
		for (int i = 0; i < 200 && GameSession.gameMode == 33 && game.session.stage < 4; i++) {
			// One bit per page seen; 15 means pages 0 to 3 were each shown.
			pages |= 1 << game.session.scrollRow;
			game.frame();
		}
		assertEquals(15, pages);
		assertEquals(4, game.session.stage);
		assertTrue(game.until(() -> GameSession.gameMode == 5, 60));
	}

	// The winter boss drops an ice shard on the hero: one heart is lost, no life.
	@Test
	void bossBulletCostsAHeart() {
		Game game = bossFight(3);
		assertEquals(3, game.session.stageLives);
		// Within 20 frames of the fight starting.
		assertTrue(game.until(() -> game.session.stageLives < 3, 20));
		assertEquals(2, game.session.stageLives);
		assertEquals(3, game.session.lives);
	}
}
