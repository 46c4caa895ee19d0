import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.cldc.sms.Connection;

class MapPurchaseTest {

	// Map navigation: seasons wrap both ways, a locked season takes only back, inside a season
	// the cursor skips locked stages, back leaves the season and then the map, fire loads.
	@Test
	void mapSelectionAndLocks() {
		Game g = Game.fresh().toMainMenu();
		GameSession s = g.session;
		// Spring stages 2 and 4 are opened, so the cursor has open stages on both sides of locked
		// stage 3.
		s.stageLocked[0][1] = false;
		s.stageLocked[0][3] = false;
		g.screen.changeState((byte) 9);
		g.frames(2);
		g.key(-4);
		g.key(-2);
		// Two moves from season 0 reach season 2.
		assertEquals(2, s.levelIndex);
		g.key(-1);
		g.key(-3);
		g.key(-3);
		// From season 2, one move back, then two the other way, wrap past 0 onto 3.
		assertEquals(3, s.levelIndex);
		g.key(-4);
		g.key(-4);
		g.key(-5); // summer is locked: inside it nothing but back works
		g.key(-4);
		g.key(-5);
		// Two moves on from season 3 wrap through 0 to summer, season 1. The move and the fire
		// inside it changed nothing: the cursor is still at column 0 on the map.
		assertEquals(1, s.levelIndex);
		assertEquals(0, s.subLevelIndex);
		assertEquals(9, GameSession.gameMode);
		g.key(-7);
		// The back key leaves summer, and the move reaches spring, season 0.
		g.key(-3);
		assertEquals(0, s.levelIndex);
		g.key(-5);
		g.key(-4);
		g.key(-4); // stage 3 is locked
		// The move toward locked stage 3 leaves the cursor on 1. Only the wrap the other way
		// reaches stage 4.
		assertEquals(1, s.subLevelIndex);
		g.key(-3);
		g.key(-3); // wraps onto open stage 4
		assertEquals(3, s.subLevelIndex);
		g.key(-7);
		// Leaving a season resets its column to 0, and the game stays on the map.
		assertEquals(0, s.subLevelIndex);
		assertEquals(9, GameSession.gameMode);
		g.key(-5);
		g.key(-3);
		g.key(-5);
		// Loading carries the column in menuCol and the season in menuRow.
		assertEquals(7, GameSession.gameMode);
		assertEquals(3, s.menuCol);
		assertEquals(0, s.menuRow);
		g.screen.changeState((byte) 9);
		// The back key on the map itself returns to the main menu.
		g.key(-7);
		assertEquals(5, GameSession.gameMode);
	}

	// Without a delivering connection the send fails: the dialog shows the failure, the game
	// stays unpaid (also as saved), and both soft keys lead back to the map.
	@Test
	void failedSendLeavesGameUnpaid() throws Exception {
		Game g = toSmsDialog();
		GameSession s = g.session;
		assertEquals(1, s.smsStage);
		g.key(-2);
		// -2 raises subFrame and -1 brings it back to 0.
		assertTrue(s.subFrame > 0);
		g.key(-1);
		assertEquals(0, s.subFrame);
		g.key(-6);
		g.frame();
		assertEquals(2, s.smsStage); // sending: the sender waits in the test connection
		awaitResult(g);
		// Status 3 is what this failed send leaves.
		assertEquals(3, s.smsSender.getStatus());
		g.key(-6);
		assertEquals(9, GameSession.gameMode);
		assertFalse(s.paid);
		// clearStores seeded this byte with -1, so the 0 shows that an unpaid save was written.
		assertEquals(0, RecordStore.openRecordStore("baseDataPay", false).getRecord(1)[0]);
		g.key(-5);
		// The purchase gate still holds: choosing the stage again opens the dialog.
		assertEquals(49, GameSession.gameMode);
		g.key(-7);
		assertEquals(9, GameSession.gameMode);
		assertFalse(s.paid);
	}

	// Four delivered sends pay, save it, open spring stage 2 and go back to the map.
	@Test
	void fourDeliveredSendsPayAndOpenStage() throws Exception {
		Game g = toSmsDialog();
		GameSession s = g.session;
		Connection.deliver = true;
		// delivered is static, so it is reset to count this test's sends only.
		Connection.delivered = 0;
		try {
			for (int i = 0; i < 4; i++) {
				g.key(-6);
				awaitResult(g);
				assertEquals(1, s.smsSender.getStatus());
				assertEquals(49, GameSession.gameMode);
			}
		} finally {
			// Reset in finally, so a failing assertion cannot leave later tests' sends delivering.
			Connection.deliver = false;
		}
		assertEquals(4, Connection.delivered);
		// Four deliveries alone do not pay; only the confirm after them does.
		assertFalse(s.paid);
		g.key(-6);
		assertTrue(s.paid);
		assertEquals(9, GameSession.gameMode);
		assertEquals(1, RecordStore.openRecordStore("baseDataPay", false).getRecord(1)[0]);
		g.key(-5);
		assertEquals(7, GameSession.gameMode);
		// Column 1 is spring stage 2, now open.
		assertEquals(1, s.menuCol);
		assertTrue(g.until(() -> GameSession.gameMode == 11 && StageScene.pendingEvent == 1 && !g.screen.stage.introRunning, 400));
	}

	// Free mode (submenu entry 1) stays locked while unpaid; once paid it runs the longer trial
	// stage, whose scroll speeds up at rows 100 and 150.
	@Test
	void freeModeLockedUntilPaid() {
		Game g = Game.fresh().toMainMenu();
		g.key(-5);
		assertEquals(37, GameSession.gameMode);
		g.key(-2);
		// A move on the submenu leaves selection 0, because entry 1 is skipped while unpaid.
		assertEquals(0, g.session.selection);
		g.key(-7);
		g.session.paid = true;
		startFreeMode(g);
		StageScene st = g.screen.stage;
		assertTrue(st.rowCount >= 100);
		int speed = Math.abs(g.screen.scrollSpeed);
		// The row counter is set directly, so no frames are needed to climb to row 100.
		st.highestIndex = 100;
		g.frame();
		assertEquals(5, Math.abs(g.screen.scrollSpeed));
		st.highestIndex = 150;
		g.frame();
		assertEquals(6, Math.abs(g.screen.scrollSpeed));
		// The starting speed was below both steps.
		assertTrue(speed < 5);
	}

	// A free-mode score is saved when the stage is left and shows in the ranking in order.
	@Test
	void freeModeScoreReachesRanking() {
		Game g = Game.fresh().toMainMenu();
		g.session.paid = true;
		// With 300, 200 and 50 in the table, a score between 50 and 200 must land third and push
		// 50 down.
		g.session.highScores = new int[] { 300, 200, 50, 0, 0 };
		startFreeMode(g);
		assertTrue(g.until(() -> GameSession.gameMode != 11, 3000));
		int score = g.screen.scoreValue;
		assertTrue(score > 50 && score < 200);
		// A fresh game rereads the stores, so the ranking proves the score was saved.
		Game r = Game.fresh().toMainMenu();
		r.key(-2);
		r.key(-2);
		r.key(-5);
		assertEquals(35, GameSession.gameMode);
		assertArrayEquals(new int[] { 300, 200, score, 50, 0 }, r.session.highScores);
		r.key(-7);
		assertEquals(5, GameSession.gameMode);
	}

	private static Game toSmsDialog() {
		Game g = Game.fresh().toMainMenu();
		// Unlocked only so the cursor can reach it; while unpaid, choosing it shows the purchase
		// dialog.
		g.session.stageLocked[0][1] = false;
		g.screen.changeState((byte) 9);
		g.frames(2);
		g.key(-5);
		g.key(-4);
		g.key(-5);
		g.frames(2);
		assertEquals(49, GameSession.gameMode);
		return g;
	}

	/** The sender runs on its own thread: let it through, join it, and show its result. */
	private static void awaitResult(Game g) throws InterruptedException {
		// Throws if no send reached open within 5 s. The frame after the join picks up the result.
		Connection.pass();
		g.frame();
		assertEquals(3, g.session.smsStage);
	}

	private static void startFreeMode(Game g) {
		g.key(-5);
		g.key(-2);
		g.key(-5);
		assertEquals(1, GameSession.trialMode);
		assertTrue(g.until(() -> GameSession.gameMode == 11 && StageScene.pendingEvent == 1 && !g.screen.stage.introRunning, 400));
	}

	/** Memory record stores outlive a test: mark the pay and score stores unwritten. */
	@BeforeEach
	@AfterEach
	void clearStores() throws Exception {
		assertTrue(Game.midlet != null); // starts the emulator before the stores are touched
		for (String name : new String[] { "baseDataPay", "baseDataScore" }) {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// A single byte of -1 marks a store as unwritten; unwrittenStoresReadAsNoData checks
			// that it loads as no save.
			byte[] seed = { -1 };
			// setRecord needs record 1 to exist, so an empty store gets it through addRecord.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(seed, 0, 1);
			} else {
				rs.setRecord(1, seed, 0, 1);
			}
			rs.closeRecordStore();
		}
	}
}
