import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class MenuSaveTest {

	// The memory record stores live as long as the JVM: each test meets and leaves them as a first
	// start finds them.
	@BeforeEach
	@AfterEach
	void wipeStores() throws Exception {
		for (String name : new String[] { "baseDataAlways", "baseDataPay", "baseDataScore" }) {
			wipe(name);
		}
	}

	private static void wipe(String name) throws Exception {
		// Opening with create first means deleteRecordStore never meets a missing store. Closing
		// first means it never meets an open one.
		RecordStore.openRecordStore(name, true).closeRecordStore();
		RecordStore.deleteRecordStore(name);
	}

	private static Game stage() {
		return Game.fresh().toMainMenu().playStage(0, 0);
	}

	private static void keys(Game g, int... codes) {
		for (int c : codes) {
			g.key(c);
			// Each key gets two frames to take effect before the next key.
			g.frames(2);
		}
	}

	// Leaving a stage saves progress; after a restart the main menu's entry 1 reads it and the
	// purchase state, and the loading screen leads into a stage.
	@Test
	void continueLoadsSavedProgressAndPurchaseIntoTheStage() {
		Game first = stage();
		first.session.lives = 2;
		first.session.stageLocked[0][2] = false;
		first.session.stageFlags[0][0][3] = true;
		first.session.paid = true;
		// Saved through layout 3 directly; the restart below reads it back through main menu entry
		// 1.
		first.session.saveData((byte) 3);
		keys(first, -6);
		assertEquals(43, GameSession.gameMode);

		// A fresh session resets the statics, so only the record stores carry the save over.
		Game next = Game.fresh().toMainMenu();
		keys(next, -2, -5);
		assertEquals(7, GameSession.gameMode);
		assertEquals(2, next.session.lives);
		assertFalse(next.session.stageLocked[0][2]);
		assertTrue(next.session.stageFlags[0][0][3]);
		assertTrue(next.session.paid);
		assertTrue(next.until(() -> GameSession.gameMode == 11, 100));
		assertNotNull(next.screen.stage);
	}

	@Test
	void inStageMenuResumesAsksForTheMapOpensHelpAndQuitsToTheMainMenu() {
		Game g = stage();
		StageScene scene = g.screen.stage;
		keys(g, -6);
		assertEquals(43, GameSession.gameMode);
		// spriteRow counts the menu's entries: five here, four in free mode, six on the main menu.
		assertEquals(5, g.session.spriteRow);
		keys(g, -5);
		assertEquals(11, GameSession.gameMode);
		// Resuming keeps the same stage object rather than building a new one.
		assertSame(scene, g.screen.stage);
		// Entry 1 asks about the big map: no stays, yes goes there and drops the stage.
		keys(g, -6, -2, -5, -7);
		assertEquals(43, GameSession.gameMode);
		keys(g, -5, -6);
		assertEquals(9, GameSession.gameMode);
		assertNull(g.screen.stage);
		// Help (entry 3) backs out to this menu, main menu (entry 4, up wraps there) asks first.
		g.playStage(0, 0);
		keys(g, -6, -2, -2, -2, -5);
		assertEquals(39, GameSession.gameMode);
		keys(g, -7);
		assertEquals(43, GameSession.gameMode);
		keys(g, -1, -5);
		assertEquals(44, GameSession.gameMode);
		keys(g, -7);
		assertEquals(43, GameSession.gameMode);
		keys(g, -1, -5, -5);
		assertEquals(5, GameSession.gameMode);
		assertNull(g.screen.stage);
	}

	// Free mode (main menu entry 0, entry 1 once paid) has no map entry: entry 3 is the main menu.
	@Test
	void freeModeInStageMenuHasFourEntries() {
		Game g = Game.fresh().toMainMenu();
		g.session.paid = true;
		// Main menu entry 0, then submenu entry 1, which is open only because paid is set.
		keys(g, -5, -2, -5);
		assertTrue(g.until(() -> GameSession.gameMode == 11 && StageScene.pendingEvent == 1, 300));
		g.screen.stage.totalScore = 50;
		// One frame carries totalScore into scoreValue.
		g.frame();
		int score = g.screen.scoreValue;
		keys(g, -6);
		assertEquals(4, g.session.spriteRow);
		keys(g, -1, -5);
		assertEquals(44, GameSession.gameMode);
		// Leaving the free stage put its score in the high score store.
		Game next = Game.fresh();
		// Layout 11 holds the high scores.
		next.session.loadData((byte) 11);
		assertEquals(score, next.session.highScores[0]);
	}

	@Test
	void soundSettingsSwitchMusicAndReturnWithTheCursor() {
		Game g = Game.fresh().toMainMenu();
		keys(g, -2, -2, -2, -5);
		assertEquals(27, GameSession.gameMode);
		// Entry 1 turns both music and sound effects off and drops the music player. Entry 2 turns
		// both back on.
		keys(g, -2, -5);
		assertFalse(g.session.bgmEnabled || g.session.sfxEnabled);
		assertNull(g.session.bgmPlayer);
		keys(g, -2, -5);
		assertTrue(g.session.bgmEnabled && g.session.sfxEnabled);
		// Track 2 is the menu music.
		assertEquals(2, g.session.musicTrack);
		assertEquals(Player.STARTED, g.session.bgmPlayer.getState());
		keys(g, -7);
		assertEquals(5, GameSession.gameMode);
		// Going back restores the cursor to the entry the settings were opened from: 3 here, 2
		// from the stage menu.
		assertEquals(3, g.session.selection);

		g.playStage(0, 0);
		keys(g, -6, -2, -2, -5);
		assertEquals(27, GameSession.gameMode);
		keys(g, -7);
		assertEquals(43, GameSession.gameMode);
		assertEquals(2, g.session.selection);
		assertNotNull(g.screen.stage);
	}

	@Test
	void helpPagesThroughControlsAndAbout() {
		Game g = Game.fresh().toMainMenu();
		keys(g, -1, -1, -5);
		assertEquals(39, GameSession.gameMode);
		keys(g, -5);
		assertEquals(29, GameSession.gameMode);
		// One fire scrolls the controls page by contentY less one line.
		int step = g.session.contentY - Display.lineHeight;
		keys(g, -5);
		assertEquals(step, g.session.subFrame);
		keys(g, -1);
		assertEquals(0, g.session.subFrame);
		keys(g, -2);
		assertEquals(step, g.session.subFrame);
		// Back, then entry 1 of help, opens the about page.
		keys(g, -7, -2, -5);
		assertEquals(31, GameSession.gameMode);
		keys(g, -7);
		assertEquals(39, GameSession.gameMode);
		keys(g, -7);
		assertEquals(5, GameSession.gameMode);
	}

	// The right soft key backs out here; the left one ends the MIDlet, which is tried in a JVM of
	// its own so the MIDlet the other tests share stays alive.
	@Test
	void exitAsksThenEndsTheMidlet() throws Exception {
		Game g = Game.fresh().toMainMenu();
		keys(g, -1, -5);
		assertEquals(40, GameSession.gameMode);
		keys(g, -7);
		assertEquals(5, GameSession.gameMode);

		// The child runs Exit on the same class path; its output goes to target/exit-child.log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "MenuSaveTest$Exit").redirectErrorStream(true)
				.redirectOutput(new java.io.File("target/exit-child.log")).start();
		// A 60 s limit turns a hung child into a failure instead of a blocked build.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	static final class Exit {
		public static void main(String[] args) {
			// The child JVM's own MIDlet, started by Game's static block.
			Game g = new Game().toMainMenu();
			// Entry 5 opens the exit prompt, and the left soft key confirms it.
			keys(g, -1, -5, -6);
			// Both must hold: the frame loop is stopped, and the host no longer knows the MIDlet.
			boolean ended = !Game.midlet.canvas.running && MIDletBridge.getMIDletContext(Game.midlet) == null;
			System.exit(ended ? 0 : 1);
		}
	}

	@Test
	void hidingTheCanvasPausesUntilFiveAndRestartsTheMusic() {
		Game g = stage();
		Player music = g.session.bgmPlayer;
		assertEquals(Player.STARTED, music.getState());
		// Called directly; it must stop the music back to PREFETCHED.
		Game.midlet.canvas.hideNotify();
		assertEquals(Player.PREFETCHED, music.getState());
		int y = g.screen.offsetY;
		keys(g, -6);
		assertEquals(11, GameSession.gameMode);
		// While paused, -6 opens no menu and the camera does not move.
		assertEquals(y, g.screen.offsetY);
		Image shot = Image.createImage(176, 208);
		g.screen.paint(shot.getGraphics());
		int[] px = new int[1];
		shot.getRGB(px, 0, 1, 5, 5, 1, 1);
		// Only the low 24 bits are compared, so alpha does not matter.
		assertEquals(0, px[0] & 0xFFFFFF);
		// Key 53 ends the pause.
		keys(g, 53);
		assertFalse(g.screen.paused);
		assertEquals(Player.STARTED, music.getState());
	}

	// Menu music on the menus, stage music in the stage, the success jingle over stopped music.
	@Test
	void musicFollowsTheScreens() {
		Game g = Game.fresh().toMainMenu();
		assertEquals(2, g.session.musicTrack);
		g.playStage(0, 0);
		assertEquals(3, g.session.musicTrack);
		Player stageMusic = g.session.bgmPlayer;
		assertEquals(Player.STARTED, stageMusic.getState());
		g.screen.stage.goalReached = true;
		g.frames(2);
		assertEquals(Player.PREFETCHED, stageMusic.getState());
		assertEquals(Player.STARTED, g.session.sfxPlayer.getState());
	}

	@Test
	void saveLayoutsReadBackWhatTheyWrote() {
		Game a = Game.fresh();
		a.session.lives = 1;
		a.session.levelLocked[2] = false;
		a.session.stageLocked[3][1] = false;
		a.session.stageFlags[1][2][9] = true;
		a.session.levelIndex = 2;
		a.session.subLevelIndex = 3;
		a.session.paid = true;
		a.session.sentCount[0] = 4;
		a.session.saveData((byte) 1);
		a.session.saveData((byte) 3);
		// The score layout is written with trialMode 1, as in free mode.
		GameSession.trialMode = 1;
		a.screen.scoreValue = 470;
		a.session.saveData((byte) 11);

		Game b = Game.fresh();
		b.session.loadData((byte) 1);
		b.session.loadData((byte) 3);
		b.session.loadData((byte) 11);
		assertEquals(1, b.session.lives);
		assertFalse(b.session.levelLocked[2]);
		assertFalse(b.session.stageLocked[3][1]);
		assertTrue(b.session.stageFlags[1][2][9]);
		assertEquals(2, b.session.levelIndex);
		assertEquals(3, b.session.subLevelIndex);
		assertTrue(b.session.paid);
		assertEquals(4, b.session.sentCount[0]);
		assertEquals(470, b.session.highScores[0]);
	}

	// A store holding only the seed byte is no save: it must not read as paid.
	@Test
	void unwrittenStoresReadAsNoData() throws Exception {
		Game g = Game.fresh();
		// lives is set before loading, so an unchanged 2 shows that nothing was read.
		g.session.lives = 2;
		g.session.loadData((byte) 1);
		g.session.loadData((byte) 3);
		g.session.loadData((byte) 11);
		assertEquals(2, g.session.lives);
		assertFalse(g.session.paid);
		assertEquals(0, g.session.sentCount[0]);
		assertEquals(0, g.session.highScores[0]);
	}
}
