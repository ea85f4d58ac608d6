/*
 * Runs a two-state title sequence driven by MainCanvas.currentState. State 0 shows a background
 * and a blinking prompt until a key is held. State 1 then runs the shared menu over a darkened
 * background. init loads the image table slots and the UI assets only when the state is 0. Menu
 * results either go back to state 0 or move on to state 6, and both moves forward drop the
 * background and prompt. The cover and gaiyin pak images go into shared cache slots that the two
 * static buttons refer to.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Title screen showing the cover and the start menu. */
public class TitleScreen implements GameScreen {
	/** The cover and gaiyin sprites. */
	public static Button coverSprite = null;

	public static Button gaiyinSprite = null;

	int tickCount = 0;

	Image backgroundImage; // Static title background

	String hintText; // "Press any key" text

	public TitleScreen() {
		MainCanvas.loadMenu(0, 0, 0);
		SoundPlayer.playSound(0);
	}

	public void init() {
		switch (MainCanvas.currentState) {
		case 0:
			tickCount = 0;
			this.loadResources();
			this.loadAssets();
			break;
		default:
			break;
		}
	}
	
	public void loadResources() {
		if (MainCanvas.imageCache == null) {
			// The cache is sized once, one row per sprite name, and then kept, so later screens
			// see the same slots.
			MainCanvas.imageCache = new Image[ResourceTables.spriteNames.length][];
		}
		// Image table slots 68 and 80 hold the cover and gaiyin paks; the sprites created below
		// reference those slot numbers.
		Button.allocate(ResourceTables.stageSpriteIds.length - 1, ResourceTables.spriteNames.length);
		this.loadCoverImages(ResourceTables.stageSpriteIds.length - 1);
		// The cover button is placed 40 left of the view's right edge and 20 below its vertical
		// middle, in map coordinates offset by the camera.
		coverSprite = Button.create(68, TileMap.cameraX
				+ TileMap.viewWidth - 40, TileMap.cameraY
				+ (TileMap.viewHeight >> 1) + 20, (byte) 2);
		// The gaiyin button is placed 30 right of the view's left edge, at its bottom edge.
		gaiyinSprite = Button.create(80, TileMap.cameraX + 30,
				TileMap.cameraY + TileMap.viewHeight, (byte) 2);
		
	}

	/**
	 * Loads the cover and gaiyin pak images into the shared image table.
	 */
	public static void loadCoverImages(int imageId) {
		GameMain.loadPak("/cover.pak");
		// loadImage reads entry i of the pak loadPak last opened, so each row is filled between
		// its own loadPak and releasePak, sized by that pak's entry count.
		MainCanvas.imageCache[68] = new Image[GameMain.pakEntries.length];
		for (int i = 0; i < GameMain.pakEntries.length; i++) {
			MainCanvas.imageCache[68][i] = GameMain.loadImage(i);
		}
		GameMain.releasePak();
		GameMain.loadPak("/gaiyin.pak");
		MainCanvas.imageCache[80] = new Image[GameMain.pakEntries.length];
		for (int i = 0; i < GameMain.pakEntries.length; i++) {
			MainCanvas.imageCache[80][i] = GameMain
					.loadImage(i);
		}
		GameMain.releasePak();
	}

	/** Stop current sound and play specified index. */
	private final void playMusic(int index) {
		SoundPlayer.stopAndRewind();
		SoundPlayer.playSound(index);
	}

	public void update() {
		switch (MainCanvas.currentState) {
		case 0:
			if (MainCanvas.isKeyHeld(-1)) {
				MainCanvas.setPendingState(1);
				// playMusic rewinds before playing, so sound 0 restarts from the beginning when
				// the menu opens.
				this.playMusic(0);
			}
			break;
		case 1:
			// Result -2 returns to the prompt. Result 1 resets save values 1 and 13 to 0 and fades
			// to state 6, but only when save value 0 is negative. Result 2 fades to state 6
			// directly. Any other result keeps the menu.
			switch (MainCanvas.updateMenu()) {
			case -2:
				MainCanvas.setPendingState(0);
				return;
			case 1:
				if (MainCanvas.getSaveInt1(0) < 0) {
					MainCanvas.setSaveInt1(1, 0);
					MainCanvas.setSaveInt1(13, 0);
					MainCanvas.writeSaveData(1);
					MainCanvas.setScreenStateWithFade(6,
							0);
				}
				this.unloadAssets();
				return;
			case 2:
				MainCanvas.setStateWithFade(6);
				this.unloadAssets();
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	public void paint2(Graphics g) {
		MainCanvas.fillScreen(g, 0xFF000000);
		switch (MainCanvas.currentState) {
		case 0:
			if (this.backgroundImage != null) {
				GameMain.drawImage(g, this.backgroundImage,
						MainCanvas.viewX, MainCanvas.viewY, Sprite.TRANS_NONE);
			}
			// The prompt shows for 7 of every 10 frames, which makes it blink.
			if (GameMain.frameCount % 10 < 7 && this.hintText != null) {
				// Since >> binds looser than -, x is (view width - text width) / 2, which centers
				// the prompt: 240 and 120 give 60.
				GameMain.drawText(g, this.hintText,
						MainCanvas.viewWidth
								- GameMain.stringWidth(this.hintText) >> 1,
						MainCanvas.viewHeight - 50, 0xFFFFFFFF, 0xFF000000,
						495);
			}
			break;
		case 1:
			if (this.backgroundImage != null) {
				GameMain.drawImage(g, this.backgroundImage,
						MainCanvas.viewX, MainCanvas.viewY, Sprite.TRANS_NONE);
			}
			// A translucent black fill with alpha 0x33 darkens the background behind the menu.
			GameMain.fillRect(g, MainCanvas.viewX, MainCanvas.viewY,
					MainCanvas.viewWidth, MainCanvas.viewHeight, 0x33000000);
			MainCanvas.drawMenu(g);
		default:
			break;
		}
	}

	/** Loads cover-specific UI assets. */
	public void loadAssets() {
		if (this.backgroundImage == null) {
			// Loads only once; a failed load is printed and leaves the image null, and paint2 then
			// skips it.
			try {
				this.backgroundImage = Image
						.createImage("/cover_background.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (this.hintText == null) {
			this.hintText = "按任意键继续";
		}
	}

	/** Releases cover-specific UI assets. */
	public void unloadAssets() {
		// Nulling both makes paint2 skip the background and prompt, and lets the next loadAssets
		// load them again.
		this.backgroundImage = null;
		this.hintText = null;
	}
}
