import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test harness: starts the real MIDlet once in MicroEmulator's headless host (memory record
 * stores), stops its frame loop, and then steps the game on the test thread: update, then
 * paint into an off-screen image, as Display's loop does.
 */
final class Game {

	static _Project midlet;
	final GameScreen screen;
	final GameSession session;
	private final Image image = Image.createImage(Display.width, Display.height);

	static {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "176", "208", "_Project" });
		midlet = _Project.midlet;
		midlet.canvas.running = false;
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
		}
	}

	/** The running MIDlet's own screen and session. */
	Game() {
		this(midlet.screen, midlet.session);
	}

	Game(GameScreen screen, GameSession session) {
		this.screen = screen;
		this.session = session;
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

	void key(int code) {
		midlet.canvas.screen = this.screen;
		this.screen.handleKey(code);
	}
}
