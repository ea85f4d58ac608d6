/*
 * Keeps sprites in 13 static layers, each an array resized through Button.resizeArray, and tests
 * sprite frames for overlap. Because layers is static, constructing any instance empties every
 * layer. addSprite stores the layer number in the sprite, and removeSprite uses it to find the
 * sprite again.
 */
package unnamed;

public final class SpriteLayers {	
	public static Button[][] layers;

	public SpriteLayers() {
		clearLayers();
	}

	public final void addSprite(int layer, Button sprite) {
		int layerSize = layers[layer].length;
		layers[layer] = Button.resizeArray(layers[layer], layerSize, 1);
		sprite.layer = (byte)layer;
		layers[layer][layerSize] = sprite;
	}

	public final void removeSpriteAt(int layer, int index) {
		layers[layer] = Button.resizeArray(layers[layer], index, -1);
	}

	public final void removeFromLayer(int layer, Button sprite) {
		// Matches by identity from the end, so only the last occurrence is removed.
		for (int i = layers[layer].length; --i >= 0;) {
			if (sprite == layers[layer][i]) {
				this.removeSpriteAt(layer, i);
				break;
			}
		}
	}

	public final void removeSprite(Button sprite) {
		this.removeFromLayer(sprite.layer, sprite);
	}

	public final void clearLayers() {
		SpriteLayers.layers = new Button[13][0];
	}

	public static final boolean collides(Button a, int frameA, Button b, int frameB) {
		// Each rectangle is the sprite position plus the frame offset, with that frame's width and
		// height.
		int x1 = a.x + a.getFrameX(frameA);
		int y1 = a.y + a.getFrameY(frameA);
		int x2 = b.x + b.getFrameX(frameB);
		int y2 = b.y + b.getFrameY(frameB);
		return CollisionUtil.rectsOverlap(x1, y1, a.getFrameWidth(frameA), a.getFrameHeight(frameA), x2, y2, b.getFrameWidth(frameB), b.getFrameHeight(frameB));
	}
	
	// Indices of the sprites in groupB that overlap a, in ascending order.
	public static final byte[] collidingIndices(Button a, int frameA, Button[] groupB, int frameB, boolean firstOnly) {
		byte[] result = new byte[0];
		// Indices are bytes, so groupB must hold at most 128 sprites. The scan runs from the end,
		// so with firstOnly the hit kept is the highest index.
		byte i = (byte)(groupB.length - 1);

		while (i >= 0) {
			if (overlaps(a, frameA, groupB[i], frameB)) {
				result = GameMain.resizeBytes(result, 0, 1);
				result[0] = i;
				if (firstOnly) {
					break;
				}
			}

			i--;
		}

		return result;
	}
	
	public static final boolean overlaps(Button a, int aFrame, Button b, int bFrame) {
		return collides(a, aFrame, b, bFrame);
	}	
}
