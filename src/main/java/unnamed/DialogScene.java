/*
 * Plays a dialog as a series of rows, each holding speaker name, head image id, head side and
 * text, and feeds the text to a ScrollingText box. update moves to the next row whenever
 * updateScroll returns true. After the last row it tells Mission the dialog is done and resets.
 * The reset clears the static instance, so getInstance then builds a fresh scene. draw places the
 * portrait just above a bottom panel, a name tab over the panel's top left, and the wrapped text
 * centered in the panel. start must run before update or draw, since both use the rows and head
 * that showLine sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DialogScene {
	private ImageBank scene;

	private ScrollingText textBox;

	private String[][] dialogLines;

	private int lineIndex;

	private String speakerName;

	private int headId;

	private int headSide;

	private Image headImage;

	public static boolean active;

	public static int dialogId;

	private static DialogScene instance = new DialogScene();

	private int panelHeight = 60;

	private int padding = 30;

	/**
	 * Sample glyph whose width, times four, sets the inner width of the speaker name tab, so the
	 * tab fits about four such characters.
	 */
	String measureText = "我";

	public static DialogScene getInstance() {
		if (instance == null) {
			instance = new DialogScene();
		}
		return instance;
	}

	private DialogScene() {
		this.init();
	}

	private final void init() {
		this.scene = new ImageBank();
		this.textBox = new ScrollingText(1, MainCanvas.screenWidth - 30,
				panelHeight - 10, 0, 0xFFFF0000, 0, 0);
	}

	public void update() {
		if (this.textBox.updateScroll()) {
			this.lineIndex++;
			// Past the last row: with 3 rows, lineIndex reaching 3 ends the dialog instead of
			// indexing a fourth row.
			if (this.lineIndex > this.dialogLines.length - 1) {
				Mission.onDialogDone();
				this.reset();
			} else {
				this.showLine(this.dialogLines[this.lineIndex]);
			}
		}
	}

	private final void reset() {
		if (instance != null) {
			this.textBox.clearLines();
			this.scene.clear();
			active = false;
			this.lineIndex = 0;
			this.dialogLines = null;
			// Nulling the singleton makes the next getInstance call build a new scene rather than
			// reuse this one.
			instance = null;
		}
	}

	public void start(String[][] lines, int id) {
		this.dialogLines = lines;
		dialogId = id;
		// lines must hold at least one row, and each row needs four entries: name, head id, side
		// and text.
		this.showLine(lines[0]);
	}

	public void showLine(String[] values) {
		this.textBox.wrapText(values[3]);
		this.speakerName = values[0];
		this.headId = Integer.parseInt(values[1]);
		this.headSide = Integer.parseInt(values[2]);
		// Head id 0 loads no portrait; otherwise pak entry headId - 1 is loaded, so id 1 is entry
		// 0.
		if (this.headId != 0) {
			GameMain.loadPak("/roleHead.pak");
			this.headImage = GameMain.loadImage(this.headId - 1);
			GameMain.releasePak();
		}
		active = true;
	}

	public void draw(Graphics g) {
		int xOffset = 0;
		int yOffset = 0;
		if (!GameState.skipMode) {
			xOffset = 0;
			yOffset = 0;
		}
		// Side 0 draws no portrait, side 1 draws it mirrored at the left edge, and any other side
		// draws it unmirrored at the right edge, with its bottom on the panel's top.
		if (this.headSide != 0) {
			if (this.headSide == 1) {
				GameMain.drawImage(g, this.headImage, 0 + xOffset, (0
						+ MainCanvas.screenHeight - this.headImage.getHeight() - this.panelHeight)
						- yOffset, Sprite.TRANS_MIRROR);
			} else {
				GameMain.drawImage(g, this.headImage, MainCanvas.screenWidth
						- this.headImage.getWidth(), (MainCanvas.screenHeight
						- this.headImage.getHeight() - this.panelHeight)
						- yOffset, Sprite.TRANS_NONE);
			}
		}
		if (this.speakerName != null) {
			GameState.getInstance().drawWindowFrame(
					g, 0,
					((MainCanvas.screenHeight - this.panelHeight) - yOffset)
							- GameMain.fontHeight - 6,
					12 + (GameMain.stringWidth(this.measureText) << 2),
					GameMain.fontHeight + 6);
			// The x is 5 + (tab inner width - name width) / 2, which centers the name in the tab;
			// a name wider than four sample glyphs starts left of 5.
			GameMain.drawText(g, this.speakerName, 5
					+ ((GameMain.stringWidth(this.measureText) << 2) - GameMain.stringWidth(this.speakerName))
					/ 2, ((MainCanvas.screenHeight - this.panelHeight) - yOffset)
					- GameMain.fontHeight - 2, 0xFFFFFF, 0xFFFFFF,
					0x000000);
		}
		GameState.getInstance().drawWindow(g, 0,
				(MainCanvas.screenHeight - this.panelHeight) - yOffset,
				MainCanvas.screenWidth, this.panelHeight);
		this.textBox.paintAligned(g, 15,
				(MainCanvas.screenHeight - this.panelHeight) - yOffset,
				MainCanvas.screenWidth - 30, this.panelHeight,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
