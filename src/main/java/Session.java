import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Holds the images the .anu animations use, each loaded once. Setting instance to null frees
 * them; get() makes a new, empty one when needed.
 */
public final class Session {

	public static Session instance;
	private final Hashtable images = new Hashtable();

	public static Session get() {
		if (instance == null) {
			instance = new Session();
		}
		return instance;
	}

	/** The image /images/name.png, loaded on first use. */
	Image image(String name) throws java.io.IOException {
		// A failed load throws before put, so nothing is stored and the next call tries again.
		Image img = (Image) images.get(name);
		if (img == null) {
			img = Image.createImage("/images/" + name + ".png");
			images.put(name, img);
		}
		return img;
	}
}
