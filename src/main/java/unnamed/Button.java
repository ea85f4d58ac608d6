package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One sprite on the map: a character, an enemy or an object. x and y are its foot point in map
 * pixels; its frames are the images MainCanvas.imageCache[spriteId].
 */
public class Button {
	public int spriteId;

	public int x;

	public int y;

	public int speedX;

	public int speedY;

	/**
	 * 1 faces right, 0 faces left (the frames are drawn mirrored).
	 */
	public int facing = 1;

	public int height;

	/**
	 * Draw bucket, 0 to 4.
	 */
	public byte layer;

	/**
	 * 3 is crouching.
	 */
	public int action;

	public int frame;

	public boolean visible = true;

	public boolean onPlatform;

	public Button platform;

	public static Button create(int spriteId, int x, int y, byte layer) {
		Button b = new Button();
		b.spriteId = spriteId;
		b.layer = layer;
		b.setPosition(x, y);
		// Frame 0 sets the height, so a Button made before its kind is loaded gets height 0.
		b.height = b.getFrameHeight(0);
		return b;
	}

	/**
	 * Makes imageCache hold kinds sprite kinds, keeping only those the stage lists.
	 */
	public static void allocate(int stage, int kinds) {
		// Every id the stage lists must be below kinds, or the copy and the load index past the
		// array.
		Image[][] cache = new Image[kinds][];
		int[] ids = ResourceTables.stageSpriteIds[stage];
		for (int i = 0; i < ids.length; i++) {
			// Kinds the new stage does not list are dropped, and so are listed ids that were past
			// the end of the old cache.
			if (MainCanvas.imageCache != null && ids[i] < MainCanvas.imageCache.length) {
				cache[ids[i]] = MainCanvas.imageCache[ids[i]];
			}
		}
		MainCanvas.imageCache = cache;
	}

	/**
	 * Allocates the stage's sprite kinds and loads each one not yet loaded from its pak.
	 */
	public static void initScene(int stage, int kinds) {
		allocate(stage, kinds);
		int[] ids = ResourceTables.stageSpriteIds[stage];
		for (int i = 0; i < ids.length; i++) {
			// Only empty slots are read, so a kind the previous stage already held is not loaded
			// again.
			if (MainCanvas.imageCache[ids[i]] == null) {
				MainCanvas.imageCache[ids[i]] = GameMain.loadImages("/" + ResourceTables.spriteNames[ids[i]] + ".pak");
			}
		}
	}

	/**
	 * The image of frame f, or null when the kind has no such frame.
	 */
	private Image image(int f) {
		Image[] frames = MainCanvas.imageCache == null ? null : MainCanvas.imageCache[spriteId];
		// The frame index wraps: with 5 frames, f = 7 shows frame 2.
		return frames == null || frames.length == 0 ? null : frames[f % frames.length];
	}

	public int getFrameWidth(int f) {
		return image(f) == null ? 0 : image(f).getWidth();
	}

	public int getFrameHeight(int f) {
		return image(f) == null ? 0 : image(f).getHeight();
	}

	/**
	 * The frame's box is centred on x.
	 */
	public int getFrameX(int f) {
		// For a width of 24 this gives -12, which puts x at the centre of the box.
		return -(getFrameWidth(f) >> 1);
	}

	/**
	 * The frame's box stands on y.
	 */
	public int getFrameY(int f) {
		return -getFrameHeight(f);
	}

	/**
	 * Index 2 is the height of the top of the current frame above y; the others are the box's x,
	 * y offsets and width.
	 */
	public int getBoundsValue(int index) {
		switch (index) {
		case 0:
			return getFrameX(frame);
		case 1:
			return getFrameY(frame);
		case 2:
			// The box stands on y, so its top is one frame height above y.
			return getFrameHeight(frame);
		default:
			return getFrameWidth(frame);
		}
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g) {
		Image img = image(frame);
		if (visible && img != null) {
			// Map position plus frame offset, minus the camera: x = 100, width 24 and cameraX = 40
			// draw at 48.
			GameMain.drawImage(g, img, x + getFrameX(frame) - TileMap.cameraX, y + getFrameY(frame)
					- TileMap.cameraY, facing == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		}
	}

	/**
	 * Inserts delta empty slots at position, or removes -delta slots there.
	 */
	public static Button[] resizeArray(Button[] source, int position, int delta) {
		// Removing slots also uses this, with a negative delta.
		return (Button[]) GameMain.resize(source, source.length, new Button[source.length + delta], position, delta);
	}
}
