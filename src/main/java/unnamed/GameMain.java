package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers of the engine: resource paks, save records, fonts and outlined text, alpha fills
 * and images placed in boxes.
 */
public final class GameMain {
	public static MIDlet midlet;

	public static GameMain instance = new GameMain();

	/**
	 * Loading bar progress, 0 to 100.
	 */
	public static int loadProgress = 0;

	public static int frameCount = 0;

	public static Font font = Font.getDefaultFont();

	public static int fontHeight = font.getHeight();

	/**
	 * The entries of the open pak, or null when none is open.
	 */
	public static byte[][] pakEntries;

	public static boolean debug = false;

	public static boolean canvasActive = false;

	private static Random random = new Random();

	/**
	 * A pak is a count, then each entry's length and bytes, all in DataInputStream order. A pak
	 * that cannot be read leaves no entries.
	 */
	public static void loadPak(String path) {
		pakEntries = readPak(path);
	}

	private static byte[][] readPak(String path) {
		try {
			// A missing resource fails on the first read and ends in the catch like any other
			// unreadable pak.
			InputStream in = instance.getClass().getResourceAsStream(path);
			DataInputStream data = new DataInputStream(in);
			byte[][] entries = new byte[data.readInt()][];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new byte[data.readInt()];
				data.readFully(entries[i]);
			}
			data.close();
			return entries;
		} catch (Exception ex) {
			log("pak " + path + ": " + ex);
			// The result is empty, not null, so loadImages returns no images instead of failing.
			return new byte[0][];
		}
	}

	public static Image loadImage(int index) {
		// Needs an open pak, with index below its entry count.
		return Image.createImage(pakEntries[index], 0, pakEntries[index].length);
	}

	/**
	 * Every entry of the pak at path as an image; the open pak is released.
	 */
	public static Image[] loadImages(String path) {
		// Any pak that was open before is replaced, and it is gone afterwards too.
		loadPak(path);
		Image[] images = new Image[pakEntries.length];
		for (int i = 0; i < images.length; i++) {
			images[i] = loadImage(i);
		}
		releasePak();
		return images;
	}

	public static byte[] loadData(int index) {
		return pakEntries[index];
	}

	public static void releasePak() {
		pakEntries = null;
	}

	/**
	 * Reads one entry of another pak and leaves the open pak as it was.
	 */
	public static byte[] readPakData(String path, int index) {
		// An unreadable pak has no entries, so any index here throws.
		return readPak(path)[index];
	}

	public static String decodeText(byte[] data) {
		try {
			return new String(data, "UTF-8");
		} catch (Exception ex) {
			// Falls back to the platform's default encoding.
			return new String(data);
		}
	}

	/**
	 * The bytes of save slot 0 or 1, or null when the slot holds none.
	 */
	public static byte[] loadRecord(int slot) {
		try {
			// Each slot is its own record store, created on first use.
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			// Only record 1 is used. In a new store the first added record gets id 1.
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			// Any failure reads as an empty slot.
			return null;
		}
	}

	public static void saveRecord(int slot, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			if (store.getNumRecords() == 0) {
				// The first save adds record 1, and every later save overwrites it.
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			// A failed save is only printed when debug is on.
			log("save " + slot + ": " + ex);
		}
	}

	/**
	 * Size is a Font size constant: 8 small, 0 medium, 16 large.
	 */
	public static void setFont(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		// fontHeight must follow every font change, because the text layout uses it.
		fontHeight = font.getHeight();
	}

	public static void resetState(int fontSize) {
		setFont(fontSize);
	}

	public static int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/**
	 * Start of a span of size placed in an area by the horizontal anchor bits.
	 */
	public static int alignX(int size, int areaStart, int areaSize, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Size 40 in an area from 0 to 100 starts at 30. In an area of size 0 the span is
			// centred on areaStart.
			return areaStart + (areaSize - size) / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return areaStart + areaSize - size;
		}
		return areaStart;
	}

	public static int alignY(int size, int areaStart, int areaSize, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return areaStart + (areaSize - size) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return areaStart + areaSize - size;
		}
		return areaStart;
	}

	/**
	 * Style is a 3x3 mask of outline offsets, bit (dy + 1) * 3 + (dx + 1): 495 all round, 170 the
	 * four sides, 256 a shadow, 0 none. The text is drawn in the outline colour at each marked
	 * offset, then in its colour at (x, y), its top left.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int colour, int outline, int style) {
		g.setFont(font);
		g.setColor(outline);
		for (int bit = 0; bit < 9; bit++) {
			if ((style & (1 << bit)) != 0) {
				// Bit 8 (256) gives dx +1, dy +1. 495 sets every bit except 4, the centre. 170
				// sets bits 1, 3, 5 and 7.
				g.drawString(s, x + bit % 3 - 1, y + bit / 3 - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setColor(colour);
		// The main colour goes last so it sits on top of the outline.
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The text placed in the box by the anchor; a box of width and height 0 is a point.
	 */
	public static void drawTextInBox(Graphics g, String s, int colour, int outline, int x, int y, int w, int h, int style, int anchor) {
		drawText(g, s, alignX(stringWidth(s), x, w, anchor), alignY(fontHeight, y, h, anchor), colour, outline, style);
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int colour, int outline, int anchor) {
		drawTextInBox(g, s, colour, outline, x, y, 0, 0, 495, anchor);
	}

	/**
	 * An alpha below 0xFF blends the colour over what is drawn; alpha 0 draws nothing.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		// The unsigned shift keeps alpha in 0 to 255. A signed shift would make alphas of 0x80 and
		// up negative.
		int alpha = argb >>> 24;
		if (alpha == 0xFF) {
			g.setColor(argb);
			g.fillRect(x, y, w, h);
		} else if (alpha != 0 && w > 0) {
			// One row of w pixels is reused for every line, so the memory needed does not grow
			// with h.
			int[] row = new int[w];
			for (int i = 0; i < w; i++) {
				row[i] = argb;
			}
			for (int i = 0; i < h; i++) {
				g.drawRGB(row, 0, w, x, y + i, w, 1, true);
			}
		}
	}

	/**
	 * A filled box whose corners are cut by style pixels.
	 */
	public static void fillRectStyled(Graphics g, int x, int y, int w, int h, int style, int argb) {
		// The two boxes cross. With style 2, a 20x10 box is filled as 16x10 and 20x6, which leaves
		// 2x2 corners empty.
		fillRect(g, x + style, y, w - 2 * style, h, argb);
		fillRect(g, x, y + style, w, h - 2 * style, argb);
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
		fillRect(g, x, y, w, thickness, argb);
		fillRect(g, x, y + h - thickness, w, thickness, argb);
		// The sides start below the top bar and stop above the bottom bar, so a translucent colour
		// is laid on each pixel only once.
		fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
		fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int colour) {
		g.setColor(colour);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * A line broken every step pixels of its length, each joint moved up to jitter pixels at
	 * random across it, drawn width pixels thick.
	 */
	public static void drawJaggedLine(Graphics g, int x1, int y1, int x2, int y2, int width, int jitter, int step, int colour) {
		// Length is measured along the longer axis. count is at least 1, so a line shorter than
		// step is still drawn as one segment.
		int length = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		int count = Math.max(1, length / step);
		int lastX = x1;
		int lastY = y1;
		for (int i = 1; i <= count; i++) {
			// The last joint gets no jitter, so the line always ends exactly at (x2, y2). For
			// (0,0) to (30,10) with step 10, the joints fall near x 10 and 20.
			int nextX = x1 + (x2 - x1) * i / count + (i < count ? randomInt(-jitter, jitter) : 0);
			int nextY = y1 + (y2 - y1) * i / count + (i < count ? randomInt(-jitter, jitter) : 0);
			for (int w = 0; w < width; w++) {
				// Thickness comes from copies shifted right one pixel each.
				drawLine(g, lastX + w, lastY, nextX + w, nextY, colour);
			}
			lastX = nextX;
			lastY = nextY;
		}
	}

	/**
	 * Transform is a Sprite transform; the image is placed at (x, y) by its top left.
	 */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	/**
	 * The transformed image placed inside the box by the anchor; w = h = 0 is a point.
	 */
	public static void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
		// The Sprite transforms numbered 4 to 7 turn the image a quarter, so width and height
		// swap.
		int iw = transform >= 4 ? img.getHeight() : img.getWidth();
		int ih = transform >= 4 ? img.getWidth() : img.getHeight();
		drawImage(g, img, alignX(iw, x, w, anchor), alignY(ih, y, h, anchor), transform);
	}

	/**
	 * Min and max are both included.
	 */
	public static int randomInt(int min, int max) {
		// max must not be below min. randomInt(0, 0) always gives 0.
		return min + random.nextInt(max - min + 1);
	}

	public static boolean hasFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	/**
	 * Copies the length slots of source into resized with delta empty slots inserted at position,
	 * or -delta slots removed there, as UiElement.resizeArray does.
	 */
	static Object resize(Object source, int length, Object resized, int position, int delta) {
		// Length 5, position 2, delta 1 gives 6 slots with slot 2 empty. Delta -1 gives 4 slots
		// with old slot 2 dropped.
		System.arraycopy(source, 0, resized, 0, position);
		if (delta > 0) {
			System.arraycopy(source, position, resized, position + delta, length - position);
		} else {
			System.arraycopy(source, position - delta, resized, position, length + delta - position);
		}
		return resized;
	}

	public static int[][] resizeArray(int[][] source, int position, int delta) {
		return (int[][]) resize(source, source.length, new int[source.length + delta][], position, delta);
	}

	public static byte[] resizeBytes(byte[] source, int position, int delta) {
		return (byte[]) resize(source, source.length, new byte[source.length + delta], position, delta);
	}

	public static void log(String s) {
		if (debug) {
			System.out.println(s);
		}
	}

	public static void freeMemory() {
		releasePak();
		// The open pak is dropped first so that its bytes can be collected.
		System.gc();
	}

	public static void setCanvasActive(boolean active) {
		canvasActive = active;
	}

	public static void showMessage(String s) {
		GameState.getInstance().showMessage(s);
	}
}
