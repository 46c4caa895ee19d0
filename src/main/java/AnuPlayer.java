import javax.microedition.lcdui.Graphics;

/**
 * Plays an AnuScript at a fixed point. With loop 0 it holds the last frame, otherwise it
 * starts again at the start frame. A null script plays nothing and has no frames.
 */
public final class AnuPlayer {

	private final AnuScript script;
	private final int x;
	private final int y;
	private int loop;
	private int start;
	private int frame;

	public AnuPlayer(AnuScript script, int x, int y) {
		this.script = script;
		this.x = x;
		this.y = y;
	}

	public void setLoop(int loop) {
		this.loop = loop;
	}

	/** Sets the frame the player starts and loops from, and goes there. */
	public void setStart(int start) {
		this.start = start;
		frame = start;
	}

	public void draw(Graphics g) {
		if (script == null) {
			return;
		}
		// The frame is not range-checked here; setStart and jumpTo must give an index below
		// getFrameCount().
		int[][] parts = script.frames[frame];
		for (int i = 0; i < parts.length; i++) {
			int[] p = parts[i];
			// Parts draw untransformed in file order, so later parts cover earlier ones.
			g.drawRegion(script.images[p[0]], p[1], p[2], p[3], p[4], 0, x + p[5], y + p[6], Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return script == null ? 0 : script.frames.length;
	}

	public void nextFrame() {
		// With no frames the count is 0, so this never advances and a loop resets to start.
		if (frame < getFrameCount() - 1) {
			frame++;
		} else if (loop != 0) {
			frame = start;
		}
	}

	public void jumpTo(int frame) {
		this.frame = frame;
	}
}
