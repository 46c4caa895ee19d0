import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. The first start creates the session and the screen, joins them, and starts the
 * canvas with its frame loop; later starts only show the canvas again.
 */
public final class _Project extends MIDlet {

	public static _Project midlet;
	public GameSession session;
	public GameScreen screen;
	public Display canvas;

	public _Project() {
		midlet = this;
	}

	protected void startApp() {
		// startApp runs again after a pause; the null test keeps setup to the first start.
		if (this.canvas == null) {
			this.canvas = new Display();
			this.session = new GameSession();
			this.screen = new GameScreen();
			// The screen is set on the canvas before the thread starts, because run calls
			// screen.update at once.
			this.session.initialize(this.screen);
			this.screen.init(this.session);
			this.canvas.screen = this.screen;
			new Thread(this.canvas).start();
		}
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		exit();
	}

	public void exit() {
		if (this.canvas != null) {
			// The loop ends after its current frame; notifyDestroyed does not wait for it.
			this.canvas.running = false;
		}
		notifyDestroyed();
	}
}
