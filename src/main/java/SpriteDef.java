import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A sprite sheet and its actions of frames, shared by any number of MoveTracks. */
// Sprite file: a line per action, frames apart by ';', each x,y,w,h on the sheet [,bx,by,bw,bh collision box in the frame; default the whole frame].
public final class SpriteDef {

	final Image sheet;
	// [action][frame] = {x, y, w, h} or {x, y, w, h, bx, by, bw, bh}
	final int[][][] frames;

	public SpriteDef(String path, Image sheet) {
		this.sheet = sheet;
		int[][][] f = null;
		try {
			f = parse(text(path), 0);
		} catch (Exception e) {
			System.out.println("sprite error: " + path);
		}
		// frames stays null when the file cannot be read or parsed.
		frames = f;
	}

	/** The resource at path as ASCII text. */
	static String text(String path) throws java.io.IOException {
		// A missing file makes in null, so the read throws, which the constructor catches.
		InputStream in = SpriteDef.class.getResourceAsStream(path);
		StringBuffer sb = new StringBuffer();
		for (int c = in.read(); c >= 0; c = in.read()) {
			// Each byte becomes one char, so only ASCII text reads as written.
			sb.append((char) c);
		}
		in.close();
		return sb.toString();
	}

	/**
	 * The integers of s from index i on: one array per non-empty line, in it one array per
	 * ';'-separated group of comma-separated numbers.
	 */
	static int[][][] parse(String s, int i) {
		Vector lines = new Vector();
		Vector groups = new Vector();
		// At most 16 numbers per group; a 17th throws.
		int[] g = new int[16];
		int n = 0;
		int v = 0;
		int sign = 1;
		boolean num = false;
		for (; i <= s.length(); i++) {
			// The extra '\n' past the end closes the last group and line when the text has no
			// final newline.
			char c = i < s.length() ? s.charAt(i) : '\n';
			if (c >= '0' && c <= '9') {
				v = v * 10 + c - '0';
				num = true;
				continue;
			}
			if (num) {
				g[n++] = sign * v;
			}
			// Only the character right before the digits sets the sign: "-5" is -5, "- 5" is 5.
			// Other characters, spaces and '\r' too, only separate.
			sign = c == '-' ? -1 : 1;
			v = 0;
			num = false;
			// Empty groups and blank lines are dropped, so action indices count only non-empty
			// lines. Example: "1,2;3\n" gives {{{1,2},{3}}}.
			if ((c == ';' || c == '\n') && n > 0) {
				int[] a = new int[n];
				System.arraycopy(g, 0, a, 0, n);
				groups.addElement(a);
				n = 0;
			}
			if (c == '\n' && groups.size() > 0) {
				int[][] line = new int[groups.size()][];
				groups.copyInto(line);
				lines.addElement(line);
				groups.removeAllElements();
			}
		}
		int[][][] r = new int[lines.size()][][];
		lines.copyInto(r);
		return r;
	}
}
