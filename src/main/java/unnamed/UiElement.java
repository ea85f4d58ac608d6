/*
 * A positioned box that paints an image, a text label or both, with its own font, colors and
 * alignment. setSize must come before layout, which places x and y inside an area through
 * GameMain's alignment helpers. paint switches to the element's font only for the text and
 * restores the previous size afterwards. The static resizeArray opens or closes a run of slots in
 * an element array.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiElement {
	public static byte TYPE_0 = 0;

	public static byte LEFT_SOFTKEY = 1;

	public static byte RIGHT_SOFTKEY = 2;

	public static byte TYPE_3 = 3;

	public static byte TYPE_4 = 4;

	public static byte TYPE_5 = 5;

	public static byte TYPE_6 = 6;

	public static byte TYPE_7 = 7;

	public static byte TYPE_8 = 8;

	public static byte TYPE_9 = 9;

	public static byte TYPE_10 = 10;

	public static byte TYPE_11 = 11;

	public static byte TYPE_12 = 12;

	public static byte TYPE_13 = 13;

	public static byte TYPE_MAX = Byte.MAX_VALUE;

	public byte type = TYPE_0;

	public short x;

	public short y;

	public short width;

	public short height;

	public String text = null;

	/**
	 * Holds a Font size constant, compared against GameMain.font.getSize() in paint.
	 */
	public int fontId = Font.SIZE_SMALL;

	public short textStyle = 495;

	public byte textAnchor = Graphics.HCENTER | Graphics.VCENTER;

	public int textColor = 0xFFFFFFFF;

	public int outlineColor = 0xFF000000;

	public Image image = null;

	public byte imageMode = 0;

	public byte imageAlign = Graphics.HCENTER | Graphics.VCENTER;

	public boolean visible = true;

	public UiElement(int type, String text) {
		this.type = (byte) type;
		this.text = text;
	}

	public UiElement(int type, Image image) {
		this.type = (byte) type;
		this.image = image;
	}

	public void setSize(int width, int height) {
		// Both values are cast to short, so sizes above 32767 wrap.
		this.width = (short) width;
		this.height = (short) height;
	}

	public void layout(int areaX, int areaY, int areaWidth, int areaHeight,
			int alignment) {
		this.x = (short) GameMain.alignX(this.width, areaX, areaWidth,
				alignment);
		this.y = (short) GameMain.alignY(this.height, areaY, areaHeight,
				alignment);
	}
	public void paint(Graphics g) {
		if (this.visible) {
			if (this.image != null) {
				GameMain.drawImageRegion(g, this.image, this.x, this.y, this.width,
						this.height, this.imageMode, this.imageAlign);
			}
			if (this.text != null) {
				int fontBackup = GameMain.font.getSize();
				if (this.fontId != fontBackup) {
					GameMain.setFont(this.fontId);
				}
				GameMain.drawTextInBox(g, this.text, this.textColor,
						this.outlineColor, this.x, this.y, this.width,
						this.height, this.textStyle, this.textAnchor);
				if (this.fontId != fontBackup) {
					GameMain.setFont(fontBackup);
				}
			}
		}
	}

	/**
	 * Example: for length 5 and position 2, delta 2 gives length 7, with slots 2 and 3 empty and
	 * old slots 2 to 4 moved to 4 to 6. Delta -2 drops old slots 2 and 3 and gives length 3. A
	 * negative delta needs position - delta within the old length.
	 */
	public final static UiElement[] resizeArray(UiElement[] source, int position, int delta) {
		int oldLength = source.length;
		UiElement[] resized = new UiElement[oldLength + delta];
		System.arraycopy(source, 0, resized, 0, position);
		if (delta > 0) {
			System.arraycopy(source, position, resized, position + delta,
					oldLength - position);
		} else {
			System.arraycopy(source, position - delta, resized, 
					position, oldLength + delta - position);
		}
		source = null;
		return resized;
	}
}
