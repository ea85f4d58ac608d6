/*
 * Integer rectangle tests: overlap of two rectangles, and whether a point lies inside one, with
 * the right and bottom edges excluded.
 */
package unnamed;

public final class CollisionUtil {
	public int[]    spriteIds = new int[0];

	public int      count = 0;

	public byte[][] frameData = new byte[0][];
	
	/**
	 * Touching edges don't overlap: x1=0, w1=10 and x2=10 gives false, and any size of zero or
	 * less gives false.
	 */
	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}
	
	public static final boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
