import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers: panels, images, image regions, text and digit-strip numbers.
 * A null image draws nothing. Transforms are the MIDP Sprite TRANS_* values.
 */
public final class Draw {

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor);
		}
	}

	public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** Text in color, outlined one pixel around in outline; (dx, dy) shifts the whole text. */
	public static void drawTextShadow(Graphics g, String text, int x, int y, int dx, int dy, int color,
			int outline, int anchor) {
		x += dx;
		y += dy;
		g.setColor(outline);
		// The four shifted copies form the outline and are drawn before the text, so the text
		// stays on top.
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/** Draws the source rectangle (sx, sy, w, h) of img at (x, y). */
	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		// Transform 0 is Sprite.TRANS_NONE.
		drawRegion(g, img, x, y, sx, sy, w, h, (byte) 0, anchor);
	}

	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h,
			byte transform, int anchor) {
		if (img != null) {
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
		}
	}

	/**
	 * Draws value in decimal from the digit strip: digit d is the cell (d * digitW, 0, digitW,
	 * digitH), cells are gap pixels apart, and the anchor places the whole number. flag is
	 * passed false by every caller and changes nothing.
	 */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int digitW, int digitH,
			int gap, boolean flag, int anchor) {
		if (digits == null) {
			return;
		}
		String s = String.valueOf(value);
		int n = s.length();
		// Example: value 305, digitW 8, gap 1 gives 3 * 8 + 2 * 1 = 26 px.
		int w = n * digitW + (n - 1) * gap;
		// Anchors are applied by hand because each digit draws TOP|LEFT; any other vertical
		// anchor, BASELINE too, counts as the top.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= digitH;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= digitH / 2;
		}
		for (int i = 0; i < n; i++) {
			int d = s.charAt(i) - '0';
			g.drawRegion(digits, d * digitW, 0, digitW, digitH, 0, x + i * (digitW + gap), y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
