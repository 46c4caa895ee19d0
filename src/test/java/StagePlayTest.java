import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StagePlayTest {

	// Main menu entry 0, submenu entry 0, the restart confirm with the left soft key: progress
	// is reset, the loading screen runs, and spring stage 1's intro drops the hero in on row 0
	// and hands control over.
	@Test
	void newGameReachesPlay() {
		Game g = Game.fresh().toMainMenu();
		// Opened first, so that 626 can show the restart locked it again.
		g.session.stageLocked[0][1] = false;
		g.key(-5);
		g.frames(2);
		g.key(-5);
		g.frames(2);
		assertEquals(38, GameSession.gameMode);
		// The left soft key confirms the restart prompt.
		g.key(-6);
		assertEquals(7, GameSession.gameMode);
		assertTrue(g.session.stageLocked[0][1]);
		assertTrue(g.until(() -> GameSession.gameMode == 11, 100));
		assertTrue(g.until(() -> g.screen.heroSprite.getAction() == 7, 20));
		assertTrue(g.until(() -> StageScene.pendingEvent == 1, 100));
		assertFalse(g.screen.stage.locked);
		assertFalse(g.screen.player.resumePending);
		assertEquals(0, g.screen.player.platformIndex);
		assertEquals(3, g.session.lives);
	}

	// Landing on the goal row plays the success sequence, opens spring stage 2 and returns to
	// the big map.
	@Test
	void goalOpensNextStage() {
		Game g = stage(0, 0);
		int last = g.screen.stage.rowCount - 1;
		// The last row is the goal.
		drop(g, last);
		assertTrue(g.until(() -> g.screen.stage.goalReached, 20));
		assertEquals(1, g.screen.heroSprite.getAction());
		assertTrue(g.until(() -> GameSession.gameMode == 9, 200));
		assertFalse(g.session.stageLocked[0][1]);
	}

	// A hero below the view loses a life: the respawn screen, then the hero drops back in from
	// the top and play resumes with one life fewer; a key let go meanwhile does not stop a walk
	// afterwards.
	@Test
	void lifeLostRespawns() {
		Game g = stage(0, 0);
		fallOut(g);
		assertTrue(g.screen.stage.respawning);
		assertEquals(2, g.session.lives);
		// Pressed and let go during the respawn; the walk below must still work.
		g.key(-4);
		assertTrue(g.until(() -> !g.screen.player.resumePending, 60));
		assertEquals(8, g.screen.heroSprite.getAction());
		// The hero respawns at the horizontal centre of the screen.
		assertEquals(Display.width / 2, g.screen.heroSprite.getX());
		assertEquals(5, StageScene.pendingEvent);
		assertTrue(g.until(() -> !g.screen.stage.respawning, 100));
		assertEquals(1, StageScene.pendingEvent);
		assertFalse(g.screen.stage.locked);
		assertFalse(g.screen.player.resumePending);
		int cam = g.screen.offsetY;
		int x = g.screen.heroSprite.getX();
		g.press(-3);
		g.frames(3);
		assertTrue(g.screen.offsetY > cam);
		// Held for three frames, the walk covers 15 px, 5 px a frame, while the camera scrolls on.
		assertEquals(x - 15, g.screen.heroSprite.getX());
	}

	// Losing the last life plays the failure sequence and ends at the main menu.
	@Test
	void lastLifeLostReturnsToMainMenu() {
		Game g = stage(0, 0);
		// With one life left, this fall is the last.
		g.session.lives = 1;
		fallOut(g);
		assertTrue(g.screen.stage.failed);
		assertFalse(g.screen.stage.respawning);
		assertEquals(0, g.session.lives);
		assertTrue(g.until(() -> g.screen.heroSprite.getAction() == 3, 5));
		assertTrue(g.until(() -> GameSession.gameMode == 5, 100));
	}

	// The first tip of spring stage 1 opens when the hero's spawn protection ends on row 0;
	// each fire turns a page, the last one resumes play with time to walk off the row (past the
	// edge tip) to a lower one.
	@Test
	void eventPagesTurnAndPlayResumes() {
		Game g = Game.fresh().toMainMenu().playStage(0, 0);
		assertTrue(g.until(() -> StageScene.pendingEvent == 2, 60));
		assertTrue(g.screen.stage.locked);
		int cam = g.screen.offsetY;
		// Each fire turns one page and leaves the camera where it was.
		for (int page = 1; page < g.session.lineCount; page++) {
			g.key(-5);
			g.frame();
			assertEquals(page, g.session.scrollRow);
			assertEquals(2, StageScene.pendingEvent);
			assertEquals(cam, g.screen.offsetY);
		}
		g.key(-5);
		g.frame();
		assertEquals(1, StageScene.pendingEvent);
		// Flag 0 of spring stage 1 records that its first tip was read.
		assertTrue(g.session.stageFlags[0][0][0]);
		assertFalse(g.screen.stage.locked);
		// Holding -4 walks to the edge tip within 10 frames. The key is let go before fire closes
		// that tip.
		g.press(-4);
		assertTrue(g.until(() -> StageScene.pendingEvent == 2, 10));
		g.release(-4);
		g.key(-5);
		assertTrue(g.until(() -> g.screen.player.platformIndex > 0, 10));
		assertEquals(3, g.session.lives);
	}

	// A hero falling onto a row stands on it: the row index, pose 5, feet on its standing line.
	@Test
	void fallingHeroLandsOnRowBelow() {
		Game g = stage(0, 0);
		drop(g, 9);
		MoveTrack row = g.screen.stage.monsters[9];
		assertTrue(g.until(() -> g.screen.player.platformIndex != -1, 10));
		assertEquals(9, g.screen.player.platformIndex);
		assertEquals(5, g.screen.player.pose);
		assertTrue(g.screen.player.ready);
		// The standing line is row y - height + 3. drop puts the feet at y - height - 7, 10 px
		// higher.
		assertEquals(row.getY() - row.getHeight() + 3, g.screen.heroSprite.getY());
	}

	// A breaking board vanishes after its animation and the hero falls through.
	@Test
	void breakingBoardDropsHero() {
		Game g = stage(2, 0);
		// Type 2 is a breaking board, 5 is spikes and 8 is a blood board, all searched for from
		// row 8 on.
		int r = first(g, 2);
		drop(g, r);
		MoveTrack row = g.screen.stage.monsters[r];
		assertTrue(g.until(() -> g.screen.player.platformIndex == r, 10));
		assertTrue(g.until(() -> !row.isActive(), 40));
		g.frames(2);
		assertTrue(g.screen.player.platformIndex != r);
		assertTrue(g.screen.heroSprite.getY() > row.getY() - row.getHeight() + 3);
	}

	// Spikes cost a heart; once the hurt is over, a blood board gives one back, never above
	// three.
	@Test
	void spikesHurtAndBloodHeals() {
		Game g = stage(2, 0);
		drop(g, first(g, 5));
		assertTrue(g.until(() -> g.session.stageLives == 2, 10));
		assertTrue(g.until(() -> !g.screen.player.hurt, 20));
		// Spikes take from stageLives; lives stays at 3.
		assertEquals(3, g.session.lives);
		int blood = first(g, 8);
		drop(g, blood);
		assertTrue(g.until(() -> g.session.stageLives == 3, 10));
		assertTrue(g.until(() -> !g.screen.player.hurt, 20));
		// A second blood board at full health must leave stageLives at 3.
		drop(g, blood);
		assertTrue(g.until(() -> g.screen.player.hurt, 10));
		g.frame();
		assertEquals(3, g.session.stageLives);
	}

	// Standing on spikes hurts again after 31 frames, also while another spike row is in view.
	@Test
	void spikesHurtAgainWhileStoodOn() {
		Game g = stage(2, 0);
		int r = first(g, 5);
		// The row below is also made spikes, to check the repeat hurt with another spike row in
		// view.
		g.screen.stage.spriteTypes[r + 1] = 5;
		drop(g, r);
		assertTrue(g.until(() -> g.session.stageLives == 2, 10));
		// The second hurt must come within 40 frames of the first, 31 by the test's name.
		assertTrue(g.until(() -> g.session.stageLives == 1, 40));
	}

	// On an upward stage a jump with a direction held reaches the row above from the near end
	// of the hero's row, its centre 128 px away at the other side of the screen (the row two
	// up out of the way).
	@Test
	void sidewaysJumpReachesFarRowAbove() {
		Game g = stage(1, 0);
		int r = g.screen.player.platformIndex;
		MoveTrack[] rows = g.screen.stage.monsters;
		// Rows r and r - 1 sit 128 px apart, 24 and 152. Row r - 2 is moved back to 24, out of the
		// jump's way. The hero stands at 43, near the end of row r.
		rows[r].setPosition(24, rows[r].getY());
		rows[r - 1].setPosition(152, rows[r - 1].getY());
		rows[r - 2].setPosition(24, rows[r - 2].getY());
		g.screen.heroSprite.setPosition(43, g.screen.heroSprite.getY());
		// The direction is held for a frame before the jump, and is still held during it.
		g.press(-4);
		g.frame();
		g.press(-1);
		assertTrue(g.until(() -> g.screen.player.platformIndex == r - 1, 10));
	}

	// A wing flight that ends without a landing drops the hero from where it floated, not back
	// onto the row it took off from, by then far above the view.
	@Test
	void wingFlightEndsInAFall() {
		Game g = stage(0, 0);
		int r = g.screen.player.platformIndex;
		// the wing pickup, as StageScene makes it
		g.screen.heroSprite.setAction(12);
		g.screen.player.speedY = g.screen.scrollSpeed;
		g.screen.player.floating = true;
		StageScene.pendingEvent = 5;
		assertTrue(g.until(() -> !g.screen.player.floating, 120));
		g.frames(2);
		// A fall onto a row costs no life.
		assertEquals(3, g.session.lives);
		assertTrue(g.screen.player.platformIndex != r);
	}

	// Fire starts the four trails; a second press while any piece still flies does nothing.
	@Test
	void fireOnlyWhenLastVolleyIsGone() {
		Game g = stage(0, 0);
		g.key(-5);
		assertFalse(g.screen.stage.inputReady);
		g.frame();
		// No frame runs before the second press, so a changed y could only come from that press
		// restarting the trail.
		int y = g.screen.stage.bulletGrid[0][0].getY();
		g.key(-5);
		assertEquals(y, g.screen.stage.bulletGrid[0][0].getY());
		assertTrue(g.until(() -> g.screen.stage.inputReady, 30));
		g.key(-5);
		assertFalse(g.screen.stage.inputReady);
		assertTrue(g.screen.stage.bulletGrid[0][0].isActive());
	}

	// On an upward stage the trail going up also moves with the scroll: 25 px a frame on screen.
	@Test
	void upTrailKeepsPaceWithUpwardScroll() {
		Game g = stage(1, 0);
		g.key(-5);
		g.frame();
		// Measured against the view, so the scroll is part of the 25 px.
		int y = g.screen.stage.bulletGrid[0][0].getY() - g.screen.offsetY;
		g.frame();
		assertEquals(y - 25, g.screen.stage.bulletGrid[0][0].getY() - g.screen.offsetY);
	}

	// A stage entered through the big map with its tips already read.
	private static Game stage(int season, int col) {
		Game g = Game.fresh().toMainMenu();
		g.session.levelLocked[season] = false;
		g.session.stageLocked[season][col] = false;
		g.playStage(season, col);
		// Tips are marked read only after entering, so no later tip locks play.
		for (int e = 0; e < 10; e++) {
			g.session.stageFlags[season][col][e] = true;
		}
		return g;
	}

	private static int first(Game g, int type) {
		int f = 8;
		while (g.screen.stage.spriteTypes[f] != type) {
			f++;
		}
		return f;
	}

	// Puts the hero in the air 10 px above row r's standing line, the row on screen.
	private static void drop(Game g, int r) {
		MoveTrack row = g.screen.stage.monsters[r];
		// The camera is placed so the row is 180 px below the top of the view.
		g.screen.offsetY = row.getY() - 180;
		g.screen.heroSprite.setPosition(row.getX(), row.getY() - row.getHeight() - 7);
		g.screen.player.platformIndex = -1;
		// No row under the hero and pose 3, so the next frame treats it as falling.
		g.screen.player.pose = 3;
		g.screen.player.ready = false;
	}

	private static void fallOut(Game g) {
		// 30 px below the bottom of the view.
		g.screen.heroSprite.setPosition(4, g.screen.offsetY + Display.height + 30);
		g.screen.player.platformIndex = -1;
		g.frame();
	}
}
