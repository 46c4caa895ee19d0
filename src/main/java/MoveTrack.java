import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite on a shared SpriteDef: its action, frame, position and whether it is shown.
 * The position (x, y) is the bottom centre of the current frame's box. A null SpriteDef gives
 * an empty sprite: one frame of size 0 that draws nothing and never collides.
 */
public final class MoveTrack {

	/**
	 * The empty sprite has only action 0, so setAction with any other value makes later frame
	 * access throw.
	 */
	private static final int[][][] EMPTY = { { { 0, 0, 0, 0 } } };
	private final int[][][] frames;
	private final Image sheet;
	private int action;
	private int frame;
	private int x;
	private int y;
	private boolean active = true;

	public MoveTrack(SpriteDef def) {
		frames = def == null ? EMPTY : def.frames;
		sheet = def == null ? null : def.sheet;
	}

	/** Starts action a at its frame 0. */
	public void setAction(int a) {
		action = a;
		frame = 0;
	}

	public int getAction() {
		return action;
	}

	/**
	 * Not range-checked; an out-of-range frame throws on the next size, draw or box call.
	 */
	public void setFrame(int f) {
		frame = f;
	}

	public int getFrame() {
		return frame;
	}

	public int getFrameCount() {
		return frames[action].length;
	}

	/** The next frame of the action, back to 0 after the last. */
	public void nextFrame() {
		// Example: with 4 frames, frame 3 goes to 0.
		frame = (frame + 1) % frames[action].length;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public int getWidth() {
		return frames[action][frame][2];
	}

	public int getHeight() {
		return frames[action][frame][3];
	}

	/** Draws the current frame with its bottom centre at (x, y); the sprite does not move. */
	public void draw(Graphics g, int x, int y) {
		int[] f = frames[action][frame];
		if (active && sheet != null) {
			g.drawRegion(sheet, f[0], f[1], f[2], f[3], 0, x - f[2] / 2, y - f[3], Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawAtPosition(Graphics g) {
		draw(g, x, y);
	}

	/** The number of collision boxes in the current frame: 1, or 0 for an empty box. */
	public int getSize() {
		int[] b = box();
		return b[2] > 0 && b[3] > 0 ? 1 : 0;
	}

	/**
	 * Whether this sprite's box, moved by (dx, dy), intersects other's box. With activeOnly
	 * an inactive sprite on either side never overlaps.
	 */
	public boolean overlaps(MoveTrack other, int dx, int dy, boolean activeOnly) {
		// With activeOnly false the active flags are ignored.
		if (activeOnly && !(active && other.active)) {
			return false;
		}
		int[] a = box();
		int[] b = other.box();
		// Strict comparisons: boxes that only touch edges do not overlap. (dx, dy) tests a move
		// before it is made.
		return a[0] + dx < b[0] + b[2] && b[0] < a[0] + dx + a[2] && a[1] + dy < b[1] + b[3] && b[1] < a[1] + dy + a[3];
	}

	// the collision box at the sprite's position: {left, top, width, height}
	private int[] box() {
		int[] f = frames[action][frame];
		int left = x - f[2] / 2;
		int top = y - f[3];
		// bx, by are offsets from the frame's top left. Example: w 20, h 30 at (100, 200) gives
		// left 90, top 170; box 2,4,16,26 gives {92, 174, 16, 26}.
		return f.length > 4 ? new int[] { left + f[4], top + f[5], f[6], f[7] } : new int[] { left, top, f[2], f[3] };
	}
}
