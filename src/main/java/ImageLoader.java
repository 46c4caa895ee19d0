import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static resource helpers: PNG images, UTF-8 text files and tagged sections in them, line
 * wrapping, random numbers and score sorting.
 */
public final class ImageLoader {

	/**
	 * One Random, seeded at class load, serves the whole game.
	 */
	static Random random = new Random();

	/** load("images/x") reads /images/x.png; null when it cannot be read. */
	public static Image load(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/** A number in [0, n). */
	public static int randomInt(int n) {
		// n must be positive; Random.nextInt(n) throws otherwise.
		return random.nextInt(n);
	}

	/** The UTF-8 resource at path (relative to the jar root), "" when it cannot be read. */
	public static String readText(String path) {
		try {
			// Any read failure, a missing resource included, returns "" and drops what was read.
			InputStreamReader in = new InputStreamReader(ImageLoader.class.getResourceAsStream("/" + path), "UTF-8");
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
			}
			in.close();
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The text between the first startTag at or after from and the next endTag after it,
	 * without surrounding blanks; "" when either tag is missing.
	 */
	public static String extractSection(String text, String startTag, String endTag, int from) {
		int start = text.indexOf(startTag, from);
		if (start < 0) {
			return "";
		}
		start += startTag.length();
		int end = text.indexOf(endTag, start);
		if (end < 0) {
			return "";
		}
		// The end tag is searched only after the start tag. Example: ("a[x] b [/x]", "[x]",
		// "[/x]", 0) gives "b".
		return text.substring(start, end).trim();
	}

	/** Splits text into lines no wider than width in font, at any character and at '\n'. */
	public static String[] wrapLines(String text, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				// A '\n' always ends a line, so blank lines stay; a final '\n' adds no empty line.
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A line's first character is always kept, so a character wider than width gets a line
			// of its own and the loop always advances.
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** Sorts scores in place, highest first. */
	public static void sortScores(int[] scores) {
		for (int i = 1; i < scores.length; i++) {
			int v = scores[i];
			int j = i - 1;
			// Insertion sort; the strict < keeps equal scores in their order.
			while (j >= 0 && scores[j] < v) {
				scores[j + 1] = scores[j];
				j--;
			}
			scores[j + 1] = v;
		}
	}
}
