import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Reads .anu animations. */
// Anu file: line 1 image names (images/NAME.png) apart by ' '; then a line per frame, parts apart by ';', each i,sx,sy,w,h,dx,dy (image i's rectangle, top left at dx,dy from the player).
public final class AnuLoader {

	/** The animation at path, its images taken from session; flag is unused (callers pass false). */
	public static AnuScript load(String path, boolean flag, Session session) throws java.io.IOException {
		String s = SpriteDef.text(path);
		int end = s.indexOf('\n');
		// The added space ends the last name too, so the loop takes every name; without a '\n' end
		// is -1 and substring throws.
		String names = s.substring(0, end).trim() + " ";
		Vector v = new Vector();
		for (int i = 0, j; (j = names.indexOf(' ', i)) >= 0; i = j + 1) {
			v.addElement(session.image(names.substring(i, j)));
		}
		Image[] images = new Image[v.size()];
		v.copyInto(images);
		// Parsing starts at the first newline, so the name line is never read as numbers.
		return new AnuScript(images, SpriteDef.parse(s, end));
	}
}
