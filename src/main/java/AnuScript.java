import javax.microedition.lcdui.Image;

/** A loaded .anu animation: its images and its frames of image parts (see AnuLoader). */
public final class AnuScript {

	final Image[] images;
	// [frame][part] = {image index, sx, sy, w, h, dx, dy}
	final int[][][] frames;

	/**
	 * The arrays are kept as given, not copied.
	 */
	AnuScript(Image[] images, int[][][] frames) {
		this.images = images;
		this.frames = frames;
	}
}
