import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas: it holds the screen size and the font, hands paint and keys to
 * GameScreen, and runs the frame loop (update, repaint, about 80 ms a frame).
 */
public final class Display extends Canvas implements Runnable {

	/**
	 * Static so any class can read the screen size and font; they are set once, in the
	 * constructor.
	 */
	public static int width;
	public static int height;
	public static int lineHeight;
	public static Font font;
	public GameScreen screen;
	public boolean running = true;

	public Display() {
		// Full-screen mode is set first so getWidth and getHeight report the full-screen size.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
	}

	protected void paint(Graphics g) {
		this.screen.paint(g);
	}

	protected void keyPressed(int keyCode) {
		this.screen.handleKey(keyCode);
	}

	protected void keyReleased(int keyCode) {
		this.screen.handleKeyRelease(keyCode);
	}

	// An interruption (a call, another screen) pauses the game and its music; the resume key
	// in GameScreen.handleKey starts the players again.
	protected void hideNotify() {
		this.screen.paused = true;
		try {
			if (this.screen.game.bgmPlayer != null) {
				this.screen.game.bgmPlayer.stop();
			}
			if (this.screen.game.sfxPlayer != null) {
				this.screen.game.sfxPlayer.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (this.running) {
			this.screen.update();
			repaint();
			// serviceRepaints waits for paint, so update and paint never overlap.
			serviceRepaints();
			try {
				// The sleep follows the work, so a frame lasts 80 ms plus the update and paint
				// time.
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
	}
}
