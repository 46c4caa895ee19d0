import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test harness. The real MIDlet starts once in MicroEmulator's headless host (memory record
 * stores) and its frame loop is stopped; a test then steps a game on the test thread, update and
 * then paint into an off-screen image, as Display's loop does. fresh() joins a new session and
 * screen the way _Project.startApp does, from the static state of a first start, with a seeded
 * random for a fixed stage layout. StartTest runs first, on the MIDlet's own screen.
 */
final class Game {

	static final _Project midlet;
	final GameScreen screen;
	final GameSession session;
	private final Image image = Image.createImage(Display.width, Display.height);

	static {
		// Starts the MIDlet in the headless host; _Project.midlet is only read after this start
		// has set it.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208", "_Project" });
		midlet = _Project.midlet;
		// Stops the MIDlet's own frame loop, so only the test thread updates and paints.
		midlet.canvas.running = false;
		try {
			// A fixed wait after the loop is stopped; an interruption is ignored and only shortens
			// it.
			Thread.sleep(400);
		} catch (InterruptedException e) {
		}
	}

	/** The running MIDlet's own screen and session. */
	Game() {
		this(midlet.screen, midlet.session);
	}

	private Game(GameScreen screen, GameSession session) {
		this.screen = screen;
		this.session = session;
		// Points the canvas at this screen, so keys given through the canvas reach this game.
		midlet.canvas.screen = screen;
	}

	static Game fresh() {
		// Seed 1 gives every fresh() the same stage layout.
		ImageLoader.random = new Random(1);
		// These statics outlive a session: each is reset to what a first start finds, whatever the
		// previous test left.
		GameSession.gameMode = -1;
		GameSession.trialMode = 0;
		StageScene.pendingEvent = 0;
		Player2.command = 0;
		Player2.hurtKind = 0;
		GameSession session = new GameSession();
		GameScreen screen = new GameScreen();
		session.initialize(screen);
		screen.init(session);
		return new Game(screen, session);
	}

	void frame() {
		this.screen.update();
		this.screen.paint(this.image.getGraphics());
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Steps up to max frames until done holds; returns whether it does. */
	boolean until(BooleanSupplier done, int max) {
		// done is checked before each frame, so a condition that already holds steps no frame.
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			frame();
		}
		return done.getAsBoolean();
	}

	/** A key press and its release, through the canvas. */
	void key(int code) {
		midlet.canvas.keyPressed(code);
		midlet.canvas.keyReleased(code);
	}

	void press(int code) {
		midlet.canvas.keyPressed(code);
	}

	void release(int code) {
		midlet.canvas.keyReleased(code);
	}

	/** From the logo past the sound prompt (sound on) and the title to the main menu. */
	Game toMainMenu() {
		// Waits up to 40 frames for the logo's 20. Then -6 answers the sound prompt with sound on,
		// and 53 leaves the title.
		until(() -> GameSession.gameMode == 1 && this.session.frameCount >= 20, 40);
		key(-6);
		frames(2);
		key(53);
		frames(2);
		return this;
	}

	/**
	 * From the big map into season row, stage col as a player picks it (the purchase gate of
	 * spring stage 2 stays in force), then through the loading screen and the stage intro until
	 * the player has control.
	 */
	Game playStage(int row, int col) {
		this.session.levelIndex = row;
		this.screen.changeState((byte) 9);
		frames(2);
		key(-5);
		// Set between the two fires: the first enters the season, the second loads this column.
		this.session.subLevelIndex = col;
		key(-5);
		// Waits up to 300 frames through the loading screen and the intro.
		until(() -> GameSession.gameMode == 11 && StageScene.pendingEvent == 1 && !this.screen.stage.introRunning, 300);
		return this;
	}
}
