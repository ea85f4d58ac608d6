/*
 * Runs the startup sequence as a phase machine: update moves phase, phaseTimer and three flash
 * frames forward, and paint2 draws from those values, so the timer windows in both must agree.
 * init loads thirteen logo images and the about text, then loads save slot 0 or resets it. Phase 0
 * holds a logo for 20 updates. Phase 1 waits for one of two keys that set soundMode and volume and
 * load sounds 0 to 2. Phases 2 and 3 show and animate three logo cells. Phase 4 stops the sound
 * and asks MainCanvas to fade to state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen implements GameScreen {
	private int tick;

	/**
	 * Entries 0 to 12 of this pak are logo images, and entry 13 is the text read into aboutText.
	 */
	private final String logoPath = "/logo.pak";
	private final String aboutPath = "/about.txt";
	private ImageBank logoSprites;

	private int phase;
	private int phaseTimer;
	private int flashFrameB;
	private int flashFrameA;
	private int flashFrameC;
	/**
	 * Stays -1 until a key is chosen in phase 1: that sets 0 with volume 40, or 1 with volume 0.
	 */
	public static byte soundMode = -1;
	
	private boolean started = false;
	
	public SplashScreen() {
		this.started = false;
		MainCanvas.frameDelay = 100;
	}
	
	public void init() {
		this.phase = 0;
		this.phaseTimer = 0;
		GameMain.loadPak(this.logoPath);
		this.logoSprites = new ImageBank();
		if(this.logoSprites != null) {
			for (int i = 0; i < 13; i++) {
	            this.logoSprites.addImage(GameMain.loadImage(i));
	            GameMain.log("g_plus_logo: " + i);
	        }
		}
		
		// Read before releasePak, while the logo pak is still loaded.
		MainCanvas.aboutText = GameMain.decodeText(GameMain.loadData(13));
		GameMain.releasePak();
		if (!MainCanvas.loadSaveData(0)) {
			MainCanvas.resetSaveData(0);
		}
		
		this.tick = 0;
	}

	public void update() {
		switch (phase) {
			case 0:
				// tick counts updates since init, so the first logo holds for 20 updates.
				if (tick == 20) {
					phase = 1;
					MainCanvas.addSoftKeyIcons(this.logoSprites, 11, 12);
				}
				break;
			case 1:
				if (phase == 1) {
					if (MainCanvas.isKeyHeld(65536)) {
						soundMode = 0;
						GameMain.loadPak("/sound.pak");
						// audio: init sound 0-2
						for (int i = 0; i < 3; i++) {
							// Each of the three sounds adds 6 to loadProgress, 18 in all.
							GameMain.loadProgress += 6;
							SoundPlayer.loadSound(i, -1);
						}
						MainCanvas.volumeTarget = 40;
						SoundPlayer.setVolume(MainCanvas.volumeTarget);
						GameMain.releasePak();
						phase = 2;
						MainCanvas.removeElementByType(UiElement.LEFT_SOFTKEY);
						MainCanvas.removeElementByType(UiElement.RIGHT_SOFTKEY);
					} else if (MainCanvas.isKeyHeld(131072)) {
						soundMode = 1;
						phase = 2;
						MainCanvas.removeElementByType(UiElement.LEFT_SOFTKEY);
						MainCanvas.removeElementByType(UiElement.RIGHT_SOFTKEY);
						GameMain.loadPak("/sound.pak");
						// audio: init sound 0-2
						for (int i = 0; i < 3; i++) {
							GameMain.loadProgress += 6;
							SoundPlayer.loadSound(i, -1);
						}
						MainCanvas.volumeTarget = 0;
						SoundPlayer.setVolume(MainCanvas.volumeTarget);
						GameMain.releasePak();
					}
				}
				break;
			case 2:
				// The post-increment compares the old value, so phase 2 lasts 11 updates.
				if (phaseTimer++ >= 10) {
					phaseTimer = 0;
					phase = 3;
					// The different start values make the three slots show different frames at
					// each step.
					flashFrameB = 0;
					flashFrameA = 2;
					flashFrameC = 1;
				}
				break;
			case 3:
				phaseTimer++;
				if (phaseTimer >= 0) {
					// The net effect is one step through 0, 1, 2 and back. From 0, the first ++
					// yields 0, and the second yields 1, which is assigned. From 2, the test fails
					// and 0 is assigned.
					flashFrameA = flashFrameA++ < 2 ? flashFrameA++ : 0;
				}
				// B starts stepping at timer 4 and C at 8, which staggers the slots.
				if (phaseTimer >= 4) {
					flashFrameB = flashFrameB++ < 2 ? flashFrameB++ : 0;
				}
				if (phaseTimer >= 8) {
					flashFrameC = flashFrameC++ < 2 ? flashFrameC++ : 0;
				}
				// Phase 3 lasts 33 updates.
				if (phaseTimer > 32) {
					phaseTimer = 0;
					phase = 4;
				}
				break;
			case 4:
				// phase is not changed here, so these calls run on every update that reaches phase
				// 4.
				SoundPlayer.stopAndRewind();
				MainCanvas.setStateWithFade(2);
				GameMain.freeMemory();
				break;
		}
		tick++;
	}

	public void paint2(Graphics g) {
		MainCanvas.fillScreen(g, 0xFF000000);
		if(this.logoSprites != null) {
			if (phase == 0) {
				this.logoSprites.drawImageRegion(g, 0, MainCanvas.viewX, MainCanvas.viewY - 45, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				this.logoSprites.drawImageRegion(g, 3, MainCanvas.viewX, MainCanvas.viewY + 15, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (phase == 1) {
				this.logoSprites.drawImageRegion(g, 0, MainCanvas.viewX, MainCanvas.viewY - 45, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				this.logoSprites.drawImageRegion(g, 3, MainCanvas.viewX, MainCanvas.viewY + 15, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				this.logoSprites.drawImageRegion(g, 1, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
			}

			if (phase == 2) {
				this.logoSprites.drawImageRegion(g, 2, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				// Three 51 by 102 cells side by side from viewX + 43, showing images 3, 4 and 5.
				this.logoSprites.drawImageRegion(g, 3, MainCanvas.viewX + 43, MainCanvas.viewY + 101, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				this.logoSprites.drawImageRegion(g, 4, MainCanvas.viewX + 43 + 51, MainCanvas.viewY + 101, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				this.logoSprites.drawImageRegion(g, 5, MainCanvas.viewX + 43 + 102, MainCanvas.viewY + 101, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (phase == 3) {
				this.logoSprites.drawImageRegion(g, 2, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);

				// Each slot flashes images 6 to 8 for 14 timer steps, 4 steps after the slot
				// before it. A is the middle cell, B the left and C the right, all 4 pixels higher
				// than in phase 2.
				if (phaseTimer > 0 && phaseTimer <= 14) {//A
					this.logoSprites.drawImageRegion(g, 6 + flashFrameA,
							MainCanvas.viewX + 43 + 51, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (phaseTimer > 4 && phaseTimer <= 18) {//B
					this.logoSprites.drawImageRegion(g, 6 + flashFrameB,
							MainCanvas.viewX + 43 - 1, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (phaseTimer > 8 && phaseTimer <= 22) {//C
					this.logoSprites.drawImageRegion(g, 6 + flashFrameC,
							MainCanvas.viewX + 43 + 102 + 2, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				}

				// After its window, each slot shows its final image: 3 for A, 9 for B, 10 for C.
				if (phaseTimer > 14) {//A
					this.logoSprites.drawImageRegion(g, 3,
							MainCanvas.viewX + 43 + 51, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (phaseTimer > 18) {//B
					this.logoSprites.drawImageRegion(g, 9,
							MainCanvas.viewX + 43 - 1, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (phaseTimer > 22) {//C
					this.logoSprites.drawImageRegion(g, 10,
							MainCanvas.viewX + 43 + 102 + 2, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			if (phase == 4) {
				// Redraws the final picture of phase 3, so the screen stays still in phase 4.
				this.logoSprites.drawImageRegion(g, 2, MainCanvas.viewX, MainCanvas.viewY, MainCanvas.viewWidth, MainCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
				this.logoSprites.drawImageRegion(g, 9, MainCanvas.viewX + 43 - 1, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);//B
				this.logoSprites.drawImageRegion(g, 3, MainCanvas.viewX + 43 + 51, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);//A
				this.logoSprites.drawImageRegion(g, 10, MainCanvas.viewX + 43 + 102 + 2, MainCanvas.viewY + 101 - 4, 51, 102, 0, Graphics.HCENTER | Graphics.VCENTER);//C
			}
		}
	}
}
