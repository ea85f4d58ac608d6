/*
 * Runs a single full-screen canvas that drives the whole game: update loops until exit, and each
 * pass latches key input, switches to any requested screen or state, calls the current screen's
 * update, repaints and sleeps to hold frameDelay. Screens ask for changes through setScreenState
 * and its variants, and the loop applies them on a later frame, never while a covering fade or the
 * loading bar is up. paint draws letterbox bars, the loading bar (animated by a second thread
 * through run), the current screen, UI elements and one of seven transition masks. Static menu
 * code builds, updates and draws the title and in-game menus, and two save slots are serialised
 * field by field into GameMain records.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainCanvas extends FullCanvas implements Runnable, GameScreen {

	/**
	 * Size of the logical play area, which sizeChanged caps at 240x320; viewX and viewY centre it
	 * on the physical screen.
	 */
	public static int viewWidth = 240;
	public static int viewHeight = 320;
	public static int viewX;
	public static int viewY;
	/**
	 * Largest canvas size reported so far, used for the letterbox bars in paint.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Second step of the exit dialog in menuMode 6; nothing in this class sets it back to false.
	 */
	private static boolean exitConfirmed = false;

	/**
	 * Target milliseconds per frame for both update and run; update resets it to 66 on every
	 * screen switch, about 15 frames per second.
	 */
	public static int frameDelay = 66;
	/**
	 * Ends the loop in update; the default case of the screen switch sets it for any unknown
	 * screen id.
	 */
	public static boolean exitRequested = false;
	public static boolean paused = false;
	public static boolean skipIntro = false;
	public static Image[][] imageCache = null;
	/**
	 * Screen whose update runs each frame and whose paint2 is drawn; it is null briefly while
	 * update swaps screens.
	 */
	private static GameScreen currentScreen = null;
	/**
	 * Screen id to build on the next eligible frame, or -1 for none: 1 splash, 2 title, 6 game,
	 * and any other id ends the game. Starting at 1 makes the first frame build the splash screen.
	 */
	private static int pendingScreen = 1;
	/**
	 * State handed to the current screen on the next eligible frame, or -1 for none; it is applied
	 * after any screen switch in the same frame.
	 */
	private static int pendingState = 0;
	/**
	 * currentState is set to -1 when a screen is built, so the first state applied afterwards
	 * leaves previousState at -1.
	 */
	static int currentState = 0;
	static int previousState = 0;
	/**
	 * Singleton; latchInput synchronises on it, so getInstance must run before the loop starts.
	 */
	private static MainCanvas instance = null;
	/**
	 * Stays true until a screen other than the splash is built; loadSoundAndData does its one-time
	 * loading only while it is true.
	 */
	public static boolean firstRun = true;
	/**
	 * While true, update skips screen work and paint shows only a text warning.
	 */
	public static boolean portraitWarning = false;
	/**
	 * Number of paint frames for each transition style, indexed by fadeStyle (0..6).
	 */
	private static final byte[] fadeDurations = new byte[] { 8, 10, 10, 8, 8,
			16, 16 };
	/**
	 * 0 means no transition, 2 means the mask is covering the old screen, 1 means it is uncovering
	 * the new one; input is cleared in every frame where it is not 0.
	 */
	public static int fadePhase = 0;
	/**
	 * Index into fadeDurations and the mask switch in paint; -1 disables transitions.
	 */
	public static int fadeStyle = -2;
	/**
	 * This is evaluated once at class load, while fadeStyle is still -2, so it stays true. Each
	 * transition then picks a random style.
	 */
	private static boolean randomFadeStyle = (fadeStyle == -2);
	/**
	 * Length and progress, in painted frames, of the current fade phase; fadeCounter runs from 0
	 * up to fadeDuration.
	 */
	private static byte fadeDuration;
	private static byte fadeCounter;
	/**
	 * Amount fadeCounter advances on each painted frame; paint clamps the result to fadeDuration.
	 */
	public static byte fadeStep = 1;
	/**
	 * ARGB colour of the transition mask; style 3 keeps only its RGB bits and supplies its own
	 * alpha.
	 */
	public static int fadeColor = 0xFF000000;
	/**
	 * While true, update clears input and skips screen work, paint draws only the loading bar, and
	 * run keeps animating.
	 */
	private static boolean loading = false;
	/**
	 * Progress value drawn by the bar; run moves it towards GameMain.loadProgress.
	 */
	private static int displayedProgress = 0;
	static String[] menuLabels = null;
	static ScrollingText[] textBoxes = null;
	static short[] shortData = null;
	static byte lastMenuIndex = -1;
	static byte menuLevel = 0;
	/**
	 * Option ids for each menu variant, indexed by menuGroup; each id is both the applyMenuOption
	 * case and the menuSprites index of its icon.
	 */
	public static byte[][] menuItems;
	private static byte menuVariant = 0;
	public static ImageBank menuSprites;
	private static String[] menuTitles = null;
	public static String aboutText = null;
	/**
	 * Scrolling text for menu modes 1, 3, 4 and 5; updateMenu sets it to null on every mode
	 * change.
	 */
	private static ScrollingText dialog = null;
	/**
	 * Variant whose items are shown and the selected row within it; loadMenu resets both.
	 */
	private static byte menuGroup = 0;
	private static byte menuCursor = 0;
	private static byte menuStartGroup = 0;
	private static byte menuStartCursor = 0;
	/**
	 * menuMode is the menu screen now shown; any nextMenuMode of 0 or more makes the next
	 * updateMenu rebuild for that mode, and -1 means no change.
	 */
	public static byte menuMode = 0;
	public static byte nextMenuMode = 0;
	/**
	 * Set when a volume is confirmed; slot 0 is written when the menu is left with the 0x20000
	 * key.
	 */
	private static boolean saveRequested = false;
	/**
	 * Index 0 is a full backdrop drawn once; 1 and 2 are tile layers drawn at their own scroll
	 * offsets.
	 */
	private static Image[] backgroundImages = null;
	public static int bgOffsetX1 = 0;
	public static int bgOffsetY1 = 0;
	public static int bgOffsetX2 = 0;
	public static int bgOffsetY2 = 0;
	public static int bgTileSize = 0;
	/**
	 * Selects the scroll pattern in scrollBackground; mode 5 moves layer 1 left and down by 1 and
	 * layer 2 by 2 on each call.
	 */
	public static int bgScrollMode = 5;
	public static int screenCenterY = 180;
	public static int itemHeight = 20;
	/**
	 * volumeLevel runs from -1 (mute) to 4; volumeOffset is the matching volume (level + 1) * 20,
	 * and volumeTarget is the confirmed volume given to SoundPlayer.
	 */
	public static int volumeLevel = 0;
	public static int volumeTarget = 50;
	public static int volumeOffset = 0;
	/**
	 * UI elements drawn over the screen every frame, in the order they were added.
	 */
	public static UiElement[] uiElements = new UiElement[0];
	public static boolean uiElementsVisible = true;
	public static int menuX = 0;
	public static int menuY = 0;
	private static int menuTextOffset = 0;
	static int idleCounter = 0;
	/**
	 * These positions are computed at class load from the initial 240x320 view, so later
	 * sizeChanged calls do not move them.
	 */
	static final int[] heartXs = { (MainCanvas.viewWidth >> 1) - 8,
			MainCanvas.viewWidth >> 1, (MainCanvas.viewWidth >> 1) + 8 };
	static final int[] heartOffsets = { 15, 0, 15 };
	static final int[] heartYs = { MainCanvas.viewHeight - 15,
			MainCanvas.viewHeight, MainCanvas.viewHeight - 15 };
	/**
	 * Each effect is an int array: [0] kind (0 straight line, 1 jagged line), [1] frames left to
	 * draw, [2..5] endpoints relative to the origin, [6] colour.
	 */
	private static int effectOriginX = 0;
	private static int effectOriginY = 0;
	private static int[][] effects = new int[0][];
	/**
	 * Record layout for each save slot, indexed by slot: slot 0 holds 13 ints, 4 bytes and 12
	 * strings, and slot 1 holds 14 ints plus the progress flags.
	 */
	public static final byte[] intCounts = { 13, 14 };
	public static final byte[] shortCounts = { 0, 0 };
	public static final byte[] byteCounts = { 4, 0 };
	public static final byte[] stringCounts = { 12, 0 };
	/**
	 * Value arrays sized from the count tables; loadSaveData and writeSaveData walk them in the
	 * same order.
	 */
	private static int[][] saveInts = { new int[intCounts[0]],
			new int[intCounts[1]] };
	public static short[][] saveShorts = {
			new short[shortCounts[0]],
			new short[shortCounts[1]] };
	private static byte[][] saveBytes = { new byte[byteCounts[0]],
			new byte[byteCounts[1]] };
	public static String[][] saveStrings = {
			new String[stringCounts[0]],
			new String[stringCounts[1]] };
	/**
	 * keyHeldMask follows keys currently down; keyPressedMask and keyReleasedMask collect edges
	 * since the last latchInput.
	 */
	private static int keyHeldMask = 0;
	private static int keyPressedMask = 0;
	private static int keyReleasedMask = 0;
	private static boolean inputReady = false;
	private static int keyHeldLastMask = 0;
	/**
	 * Presses latched for this frame; isKeyHeld tests this value, so it reports keys pressed since
	 * the previous latch rather than keys held down.
	 */
	public static int inputHeld = 0;
	private static int keyReleasedLatch = 0;
	private static boolean inputLocked = false;

	/**
	 * Places two images from the bank at the bottom-left and bottom-right of the view as
	 * soft-key labels. The 1-pixel inset keeps them off the view edge.
	 */
	public static final void addSoftKeyIcons(ImageBank bank, int leftIndex,
			int rightIndex) {
		// Each element gets its own image size before layout, so the two soft-key icons may differ
		// in size.
		int leftW = bank.imageWidth(leftIndex);
		int leftH = bank.imageHeight(leftIndex);
		int rightW = bank.imageWidth(rightIndex);
		int rightH = bank.imageHeight(rightIndex);

		// 左下角
		addLayoutElement(
			new UiElement(UiElement.LEFT_SOFTKEY, bank.images[leftIndex]),
			leftW, leftH,
			viewX + 1, viewY + 1, viewWidth - 2, viewHeight - 2,
			Graphics.BOTTOM | Graphics.LEFT);

		// 右下角
		addLayoutElement(
			new UiElement(UiElement.RIGHT_SOFTKEY, bank.images[rightIndex]),
			rightW, rightH,
			viewX + 1, viewY + 1, viewWidth - 2, viewHeight - 2,
			Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Returns at once when the state is unchanged; on resume, input is cleared so key edges
	 * collected while hidden are not acted on, then keyReleasedLatch is set to all bits.
	 */
	public static final void setPaused(boolean b) {
		if (paused == b) {
			return;
		}
		if (!b) {
			clearInput();
			keyReleasedLatch = -1;
		}
		paused = b;
	}

	/**
	 * Covers only the view rectangle; the letterbox bars around it are drawn by paint.
	 */
	public static final void fillScreen(
			Graphics graphics,
			int color) {
		graphics.setColor(color);
		graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
	}

	public static final void clipToView(
			Graphics graphics) {
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	/**
	 * Lazily creates the single canvas; the constructor tells GameMain the canvas is active.
	 */
	public static MainCanvas getInstance() {
		if (instance == null) {
			instance = new MainCanvas();
		}
		return instance;
	}

	private MainCanvas() {
		GameMain.setCanvasActive(true);
	}

	public void init() {
	}

	/**
	 * Every screen switch except to the splash calls this, but it only does work on the first such
	 * call while firstRun is still true. prepareLoading has already added 92 to loadProgress, and
	 * the steps here add 32 more (2 + 10 + 2 + 3 * 6), so the bar passes 100 and paint ends
	 * loading.
	 */
	public static void loadSoundAndData() {
		if (firstRun) {
			prepareLoading();
			GameMain.loadProgress = GameMain.loadProgress + 2;
			if (!loadSaveData(0)) {
				resetSaveData(0);
			}
			GameMain.loadProgress = GameMain.loadProgress + 10;
			// Slot 0 int 0 is incremented and written back on each first-run load.
			setSaveInt0(0, getSaveInt0(0) + 1);
			writeSaveData(0);
			GameMain.loadProgress = GameMain.loadProgress + 2;
			// Slot 1 is rebuilt and stored only when no readable record exists; an existing slot 1
			// is kept as loaded.
			if (!loadSaveData(1)) {
				resetSaveData(1);
				writeSaveData(1);
			}
			// Sounds 0 to 2 come from the sound pak, which is released once they are loaded.
			GameMain.loadPak("/sound.pak");
			for (int i = 0; i < 3; i = i + 1) {
				GameMain.loadProgress = GameMain.loadProgress + 6;
				SoundPlayer.loadSound(i, -1);
			}
			SoundPlayer.setVolume(volumeTarget);
			GameMain.releasePak();
			SoundPlayer.stopAndRewind();
		}
	}

	/**
	 * Screen size only ever grows, which keeps the largest size reported. Example: a 360x640
	 * screen gives a 240x320 view at (60,160). It always clears portraitWarning, so the warning
	 * screen in paint is never shown.
	 */
	protected synchronized void sizeChanged(
			int width,
			int height) {
		portraitWarning = false;

		screenWidth = Math.max(screenWidth, width);
		screenHeight = Math.max(screenHeight, height);
		viewWidth = Math.min(screenWidth, 240);
		viewHeight = Math.min(screenHeight, 320);
		// Subtraction binds tighter than >>, so each line halves the spare space, which centres
		// the view.
		viewX = screenWidth - viewWidth >> 1;
		viewY = screenHeight - viewHeight >> 1;
	}

	public final void update() {
		// Makes this canvas the shown display and takes its first size before any frame runs.
		Display.getDisplay(GameMain.midlet).setCurrent(this);
		sizeChanged(getWidth(), getHeight());
		try {
			while (!exitRequested) {
				long frameStart = System.currentTimeMillis();
				// Key edges are latched only outside transitions and loading; otherwise they are
				// cleared so presses made under a mask are dropped.
				if (fadePhase == 0 && !loading) {
					latchInput();
				} else {
					clearInput();
				}
				// While the fade is covering the old screen (fadePhase 2), the screen is neither
				// switched nor updated. The switch happens after startFade(1) starts the uncover
				// phase.
				if (!portraitWarning && fadePhase != 2 && !loading) {
					// Building a screen frees memory, releases menu images and UI elements and
					// resets frame timing before the new screen object is made.
					if (pendingScreen >= 0) {
						GameMain.freeMemory();
						releaseMenuResources();
						currentScreen = null;
						GameMain.resetState(Font.SIZE_SMALL);
						frameDelay = 66;
						if (pendingScreen != 1) {
							loadSoundAndData();
						}
						currentState = -1;
						switch (pendingScreen) {
						case 1:
							SoundPlayer.stopAndRewind();
							currentScreen = new SplashScreen();
							break;
						case 2:
							SoundPlayer.stopAndRewind();
							currentScreen = new TitleScreen();
							break;
						case 6:
							SoundPlayer.stopAndRewind();
							currentScreen = GameState.getInstance();
							break;
						// An unknown id such as 0 sets exitRequested, and continue goes straight
						// to the loop test, which then ends the loop.
						default:
							exitRequested = true;
							startFade(2);
							continue;
						}
						// firstRun is cleared only after loadSoundAndData ran for a non-splash
						// screen.
						if (pendingScreen != 1) {
							firstRun = false;
						}
						pendingScreen = -1;
					}
					// init runs on every state change, including a change within the same screen;
					// because setScreenState sets both fields, a new screen always gets init with
					// the requested state.
					if (pendingState >= 0) {
						previousState = currentState;
						currentState = pendingState;
						pendingState = -1;
						currentScreen.init();
					}
					currentScreen.update();
				}
				// serviceRepaints waits for paint to finish, so a fade advances once per loop
				// pass.
				repaint();
				serviceRepaints();
				GameMain.frameCount = GameMain.frameCount + 1;
				// Example: if update and paint took 20 ms with frameDelay 66, the thread sleeps 46
				// ms; a frame that overran only yields.
				long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < frameDelay) {
					Thread.sleep(frameDelay - elapsed);
				} else {
					Thread.yield();
				}
			}
			// Any exception in the loop, including an interrupt from sleep, ends update through
			// the empty catch.
			SoundPlayer.release();
		} catch (Exception ex) {
		}
	}

	/**
	 * Starting a covering fade holds back a pending screen switch until the mask reaches full
	 * cover and paint moves to phase 1.
	 */
	public static final void fadeScreen() {
		startFade(2);
	}

	/**
	 * Starts a fade in the given phase, with a fresh counter and a random style. When fadeStyle is -1,
	 * transitions are disabled and the phase is forced to 0.
	 */
	private static final void startFade(int phase) {
		if (fadeStyle == -1) {
			fadePhase = 0;
			return;
		}
		fadePhase = phase;
		// The counter restarts at 0 for each phase, so the covering and uncovering phases each
		// take their own full duration.
		fadeCounter = 0;
		if (randomFadeStyle) {
			fadeStyle = GameMain.randomInt(0, 6);
		}
		// A random style is drawn again for each phase, so the uncovering mask may differ from the
		// covering one.
		fadeDuration = fadeDurations[fadeStyle];
	}

	/**
	 * Requests a screen with state 0; the switch happens on a later update pass.
	 */
	public static final void setState(int screenId) {
		setScreenState(screenId, 0);
	}

	public static final void setStateWithFade(int screenId) {
		setScreenStateWithFade(screenId, 0);
	}

	/**
	 * Only records the request; update applies it on the first frame with no covering fade, no
	 * loading and no portrait warning.
	 */
	public static final void setScreenState(
			int screenId, int param) {
		pendingScreen = screenId;
		pendingState = param;
	}

	public static final void setScreenStateWithFade(int screenId, int param) {
		setScreenState(screenId, param);
		fadeScreen();
	}

	/**
	 * Changes the state of the current screen without rebuilding it.
	 */
	public static final void setPendingState(
			int param) {
		pendingState = param;
	}

	public static final void setPendingStateWithFade(int param) {
		pendingState = param;
		fadeScreen();
	}

	/**
	 * Shows the loading bar. This starts run() on a second thread that animates displayedProgress
	 * towards GameMain.loadProgress. paint clears loading once the bar reaches 100, and that ends
	 * the thread.
	 */
	public static void startLoadingThread() {
		GameMain.loadProgress = 0;
		displayedProgress = 0;
		loading = true;
		new Thread(getInstance()).start();
		getInstance().repaint();
		getInstance().serviceRepaints();
	}

	public static void prepareLoading() {
		startLoadingThread();
		// These steps add 2 + 10 + 20 + 20 + 15 + 10 + 10 + 5 = 92, so the bar heads straight to
		// 92 and callers add the rest.
		GameMain.loadProgress = GameMain.loadProgress + 2;
		GameMain.loadProgress = GameMain.loadProgress + 10;
		GameMain.loadProgress = GameMain.loadProgress + 20;
		GameMain.loadProgress = GameMain.loadProgress + 20;
		GameMain.loadProgress = GameMain.loadProgress + 15;
		GameMain.loadProgress = GameMain.loadProgress + 10;
		GameMain.loadProgress = GameMain.loadProgress + 10;
		GameMain.loadProgress = GameMain.loadProgress + 5;
	}

	/**
	 * Draws a bar across the bottom of the view, filled in proportion to displayedProgress, with the
	 * percentage drawn above it. The text is capped at 100.
	 */
	private void drawLoadingBar(Graphics graphics) {
		fillScreen(graphics, -16777216);
		// Example for a 240x320 view at (0,0): barHeight is 80, barY is 280 and the fill at 50% is
		// 234 * 50 / 100 = 117 pixels wide.
		int barHeight = viewHeight >> 2;
		int barWidth = viewWidth - 2;
		int barX = viewX + 1;
		int barY = viewY + viewHeight - (barHeight >> 1);
		GameMain.fillRect(graphics, barX + 2, barY + 2,
			(barWidth - 4) * displayedProgress / 100, 6, -45233);
		GameMain.drawFrame(graphics, barX, barY, barWidth, 10, 1, -394759);
		// The number is right-aligned 20 pixels left of the view edge, which leaves room for the
		// percent sign drawn at the edge.
		GameMain.drawTextInBox(graphics, (displayedProgress > 100 ? 100 : displayedProgress) + "",
			-394759, -16777216, viewX, viewY, viewWidth - 20, viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
		GameMain.drawTextInBox(graphics, "%", -394759, -16777216, viewX, viewY, viewWidth,
			viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public final void run() {
		long lastTime = System.currentTimeMillis();
		while (loading) {
			// The step is a quarter of the remaining gap, at least 1; with a target of 92 it goes
			// 0, 23, 40, 53 and so on, and the clamp below stops at the target or drops back to
			// it.
			displayedProgress = displayedProgress + Math.max(1, GameMain.loadProgress - displayedProgress >> 2);
			if (displayedProgress > GameMain.loadProgress) {
				displayedProgress = GameMain.loadProgress;
			}
			repaint();
			serviceRepaints();
			try {
				long elapsed = System.currentTimeMillis() - lastTime;
				// The sleep is frameDelay minus the time spent repainting, never less than 1 ms;
				// the loop ends only when paint clears loading.
				long wait = Math.max(1L, frameDelay - elapsed);
				Thread.sleep(wait);
			} catch (InterruptedException ex) {
			}
			lastTime = System.currentTimeMillis();
		}
	}

	public final void paint(Graphics graphics) {
		// The clip is opened to the whole screen first so the letterbox bars outside the view can
		// be drawn.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(-16777216);
		// Subtraction binds before >>, so this is half the spare height, the top bar's height.
		int offsetY = screenHeight - viewHeight >> 1;
		if (portraitWarning) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			graphics.drawString("请改成竖版继续游戏", screenWidth >> 1,
					screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		} else {
			// Black bars fill the space above and below the view, and the next block fills the
			// space left and right of it.
			if (viewHeight < screenHeight) {
				graphics.fillRect(0, 0, screenWidth, offsetY);
				graphics.fillRect(0, viewHeight + offsetY, screenWidth,
						screenHeight - viewHeight - offsetY);
			}
			if (viewWidth < screenWidth) {
				int sideWidth = screenWidth - viewWidth >> 1;
				graphics.fillRect(0, offsetY, sideWidth, viewHeight);
				graphics.fillRect(sideWidth + viewWidth, offsetY, screenWidth
						- viewWidth - sideWidth, viewHeight);
			}
			// Screen and mask drawing is clipped to the view so nothing spills onto the bars.
			clipToView(graphics);
			if (loading) {
				drawLoadingBar(graphics);
				// loading is cleared only after a frame shows 100, which also ends the run thread
				// and lets update resume screen work.
				if (displayedProgress >= 100) {
					loading = false;
				}
				return;
			}
			// Screen content is drawn first, UI elements over it, and any transition mask over
			// both.
			if (currentScreen != null) {
				currentScreen.paint2(graphics);
			}
			if (uiElementsVisible) {
				drawUiElements(graphics);
			}
			if (fadePhase != 0) {
				// 按过渡类型绘制遮罩
				switch (fadeStyle) {
				case 0:
					// Progress is fadeCounter while covering and fadeDuration minus fadeCounter
					// while uncovering. Example with duration 8 and counter 4 while covering: each
					// 16-pixel cell gets an 8x8 square inset by (16 - 8) / 2 = 4; the loops
					// include the partial cell at each edge.
					int cell = 16 * (fadePhase == 2 ? fadeCounter
							: fadeDuration - fadeCounter)
							/ fadeDuration;
					for (int row = viewHeight / 16; row >= 0; row--) {
						for (int col = viewWidth / 16; col >= 0; col--) {
							GameMain.fillRect(graphics, viewX + col * 16
									+ (16 - cell) / 2, viewY + row * 16
									+ (16 - cell) / 2, cell, cell, fadeColor);
						}
					}
					break;

				case 1:
					// Two bands grow from the top and bottom edges; at full progress each is
					// (viewHeight + 1) / 2 tall, for example 321 * 10 / 20 = 160 for a 320-pixel
					// view, so together they cover it.
					int band = (viewHeight + 1)
							* (fadePhase == 2 ? fadeCounter : fadeDuration
									- fadeCounter) / (fadeDuration << 1);
					GameMain.fillRect(graphics, viewX, viewY, viewWidth, band, fadeColor);
					GameMain.fillRect(graphics, viewX, (viewY + viewHeight) - band,
							viewWidth, band, fadeColor);
					break;

				case 2:
					// Same as the vertical bands, but growing from the left and right edges.
					band = (viewWidth + 1)
							* (fadePhase == 2 ? fadeCounter : fadeDuration
									- fadeCounter) / (fadeDuration << 1);
					GameMain.fillRect(graphics, viewX, viewY, band, viewHeight, fadeColor);
					GameMain.fillRect(graphics, (viewX + viewWidth) - band, viewY,
							band, viewHeight, fadeColor);
					break;

				case 3:
					// Alpha rises from 0 to 255 with progress and is shifted into the top byte,
					// then combined with fadeColor's RGB; & binds tighter than |, so only the
					// colour bits of fadeColor are kept.
					GameMain.fillRect(graphics, viewX, viewY, viewWidth, viewHeight,
							(255 * (fadePhase == 2 ? fadeCounter : fadeDuration
									- fadeCounter) / fadeDuration << 24)
									| fadeColor & 0xffffff);
					break;

				case 4:
					int ovalW;
					int ovalH;
					if (fadePhase == 1) {
						// The oval grows to 1.5 times the view size, for example 360x480 for
						// 240x320, so at full progress it covers the corners; in phase 1 it
						// shrinks back.
						ovalW = (viewWidth * 3 * (fadeDuration - fadeCounter))
								/ (fadeDuration << 1);
						ovalH = (viewHeight * 3 * (fadeDuration - fadeCounter))
								/ (fadeDuration << 1);
					} else {
						ovalW = (viewWidth * 3 * fadeCounter)
								/ (fadeDuration << 1);
						ovalH = (viewHeight * 3 * fadeCounter)
								/ (fadeDuration << 1);
					}
					graphics.setColor(fadeColor);
					graphics.fillArc(viewX + (viewWidth - ovalW >> 1), viewY
							+ (viewHeight - ovalH >> 1), ovalW, ovalH, 0, 360);
					break;

				case 5:
					// The view is cut into 10 strips, or 11 if the height does not divide evenly.
					// Each strip starts filling once fadeCounter passes its row, which staggers
					// the wipe. Example with duration 16, 10 strips of 32 and counter 8: row 2
					// fills 32 * 6 / 6 = 32 pixels, row 5 fills 16.
					int count = 10;
					int cellH = viewHeight / count;
					if (cellH * count < viewHeight) {
						count++;
					}
					for (int row = 0; row <= count; row++) {
						int len = (cellH * (fadeCounter - row))
								/ (fadeDuration - count);
						// While uncovering, each strip keeps only its lower cellH - len pixels, so
						// it opens from its top edge.
						if (fadePhase == 1) {
							GameMain.fillRect(graphics, viewX, viewY
									+ len + row * cellH,
									viewWidth, cellH - len, fadeColor);
						} else {
							GameMain.fillRect(graphics, viewX, viewY + row
									* cellH, viewWidth, len, fadeColor);
						}
					}
					break;

				case 6:
					// Same staggered wipe as the strip case, with columns 24 pixels wide for a
					// 240-pixel view.
					count = 10;
					int cellW = viewWidth / count;
					if (cellW * count < viewWidth) {
						count++;
					}
					for (int col = 0; col <= count; col++) {
						int len = (cellW * (fadeCounter - col))
								/ (fadeDuration - count);
						if (fadePhase == 1) {
							GameMain.fillRect(graphics, viewX
									+ len + col * cellW, viewY,
									cellW - len, viewHeight, fadeColor);
						} else {
							GameMain.fillRect(graphics, viewX + col
									* cellW, viewY, len, viewHeight,
									fadeColor);
						}
					}

					break;

				default:
					// A style with no drawing case ends the transition at once.
					fadePhase = 0;
					break;
				}
				// The counter is clamped at fadeDuration, so with a step of 1 each phase paints
				// fadeDuration + 1 frames. A finished covering phase starts uncovering, whose
				// first frame is fully covered, so the screen switch in update happens out of
				// sight.
				if (fadeCounter >= fadeDuration) {
					if (fadePhase == 2) {
						startFade(1);
					} else {
						fadePhase = 0;
					}
				} else {
					fadeCounter = (byte) (fadeCounter + fadeStep);
					if (fadeCounter > fadeDuration) {
						fadeCounter = fadeDuration;
					}
				}
			}
		}
	}

	/**
	 * Losing the display stops sound and marks the game paused.
	 */
	public void hideNotify() {
		SoundPlayer.stopSound();
		setPaused(true);
	}

	/**
	 * Key edges collected before the canvas was shown again are dropped.
	 */
	public void showNotify() {
		clearInput();
	}

	/**
	 * Builds the title menu for variant (0 = main, 1 = in-game list). When toVal > fromVal,
	 * loading progress moves from fromVal towards toVal in 5%, 30% and 30% steps of the range,
	 * then jumps to toVal. A fromVal of 0 also opens the loading bar.
	 */
	public static void loadMenu(int variant, int fromVal, int toVal) {
		// Example with fromVal 0 and toVal 100: the bar opens, then gains 5, 30 and 30, then is
		// set to 100 at the end.
		int delta = toVal - fromVal;
		boolean increasing = delta > 0;
		if (increasing) {
			if (fromVal == 0) {
				startLoadingThread();
			}
			GameMain.loadProgress = GameMain.loadProgress + (5 * delta / 100);
		}
		nextMenuMode = 0;
		GameMain.log(menuItems == null ? "正常调用loadMenu"
				: "没有卸载前次menus情况下调用loadMenu");
		menuX = viewX + (viewWidth >> 1);
		// The switch is on the constant 1, so menuY is always 10 pixels below the view.
		switch (1) {
		case 1:
			menuY = viewY + viewHeight + 10;
			break;

		case 2:
			menuY = (viewY + viewHeight) - 36;
			break;
		}
		menuVariant = (byte) variant;
		menuGroup = menuVariant;
		menuCursor = 0;
		menuStartGroup = menuVariant;
		menuStartCursor = 0;
		if (increasing) {
			GameMain.loadProgress = GameMain.loadProgress + (30 * delta / 100);
		}
		// Variant 0 gets its background later, when drawBackground finds none loaded.
		if (menuVariant != 0) {
			loadBackground();
		}
		GameMain.loadPak("/menu.pak");
		menuSprites = new ImageBank();
		// menuSprites index layout: 0-11 come from menu.pak, and 12 and 13 are the two soft-key
		// buttons from button.pak. addSoftKeyButtons and drawMenuItems rely on these indices.
		for (int i = 0; i < 12; i = i + 1) {
			menuSprites.addImage(GameMain.loadImage(i));
		}
		GameMain.releasePak();
		GameMain.loadPak("/button.pak");
		for (int i = 0; i < 2; i = i + 1) {
			menuSprites.addImage(GameMain.loadImage(i));
		}
		GameMain.releasePak();
		if (increasing) {
			GameMain.loadProgress = GameMain.loadProgress + (30 * delta / 100);
		}
		// Both variant slots are created, but loadMenuOptions fills only the one for menuVariant;
		// the other stays null.
		menuItems = new byte[2][];
		loadMenuOptions();
		if (increasing) {
			GameMain.loadProgress = toVal;
		}
	}

	public static void loadBackground() {
		if (backgroundImages == null) {
			backgroundImages = new Image[3];
		}
		GameMain.loadPak("/background.pak");
		for (int i = 0; i < backgroundImages.length; i++) {
			backgroundImages[i] = GameMain.loadImage(i);
		}
		GameMain.releasePak();
		// Layer 1's height sets the tile size, and both layers start one tile above the view.
		bgTileSize = backgroundImages[1].getHeight();
		bgOffsetX1 = 0;
		bgOffsetY1 = -bgTileSize;
		bgOffsetX2 = 0;
		bgOffsetY2 = -bgTileSize;
	}

	public static void scrollBackground() {
		// Each mode moves a layer by 1 or 2 pixels a call and wraps it into a one-tile range, so
		// the repeating tiles appear to scroll without end. Example with a 64-pixel tile in mode
		// 5: bgOffsetY2 steps by 2 from -64 up to 0, then the next step returns it to -64.
		switch (bgScrollMode) {
		case 0:
			bgOffsetX1 = bgOffsetX1 - 1 < -2 * bgTileSize ? -bgTileSize
					: bgOffsetX1 - 1;
			break;

		case 1:
			bgOffsetX1 = bgOffsetX1 + 1 > 0 ? -bgTileSize : bgOffsetX1 + 1;
			break;

		case 2:
			bgOffsetY1 = bgOffsetY1 - 1 < -2 * bgTileSize ? -bgTileSize
					: bgOffsetY1 - 1;
			break;

		case 3:
			bgOffsetY1 = bgOffsetY1 + 1 > 0 ? -bgTileSize : bgOffsetY1 + 1;
			break;

		case 4:
			bgOffsetX1 = bgOffsetX1 - 1 < -2 * bgTileSize ? -bgTileSize
					: bgOffsetX1 - 1;
			bgOffsetY1 = bgOffsetY1 - 1 < -2 * bgTileSize ? -bgTileSize
					: bgOffsetY1 - 1;
			break;

		case 5:
			bgOffsetX1 = bgOffsetX1 - 1 < -bgTileSize ? 0 : bgOffsetX1 - 1;
			bgOffsetY1 = bgOffsetY1 + 1 > 0 ? -bgTileSize : bgOffsetY1 + 1;
			bgOffsetX2 = bgOffsetX2 - 2 < -bgTileSize ? 0 : bgOffsetX2 - 2;
			bgOffsetY2 = bgOffsetY2 + 2 > 0 ? -bgTileSize : bgOffsetY2 + 2;
			break;

		case 6:
			bgOffsetX1 = bgOffsetX1 + 1 > 0 ? -bgTileSize : bgOffsetX1 + 1;
			bgOffsetY1 = bgOffsetY1 - 1 < -2 * bgTileSize ? -bgTileSize
					: bgOffsetY1 - 1;
			break;

		case 7:
			bgOffsetX1 = bgOffsetX1 + 1 > 0 ? -bgTileSize : bgOffsetX1 + 1;
			bgOffsetY1 = bgOffsetY1 + 1 > 0 ? -bgTileSize : bgOffsetY1 + 1;
			break;
		}
	}

	/**
	 * Draws a 3x4 grid of each tile layer from its offset. That is enough to cover 240x320 only if
	 * a tile is at least about 107 pixels wide.
	 */
	public static void drawBackground(
			Graphics graphics) {
		if (backgroundImages == null) {
			loadBackground();
		}
		graphics.drawImage(backgroundImages[0], viewX, viewY, Graphics.TOP | Graphics.LEFT);
		for (byte col = 0; col < 3; col++) {
			for (byte row = 0; row < 4; row++) {
				graphics.drawImage(
						backgroundImages[1],
						viewX + bgOffsetX1 + bgTileSize * col,
						viewY + bgOffsetY1 + bgTileSize * row,
						Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(
						backgroundImages[2],
						viewX + bgOffsetX2 + bgTileSize * col,
						viewY + bgOffsetY2 + bgTileSize * row,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Called on every screen switch in update; it drops images, item lists and all UI elements.
	 */
	public static void releaseMenuResources() {
		if (backgroundImages != null) {
			backgroundImages = null;
		}
		if (menuSprites != null) {
			menuSprites.clear();
			menuSprites = null;
		}
		if (menuTitles != null) {
			menuTitles = null;
		}
		menuItems = null;
		clearElements();
	}

	private static void loadMenuOptions() {
		switch (menuVariant) {
		case 0:
			GameMain.log("GameScreen.getSaveGameInt(SAVE_GAME_INT_最远到达的关卡): "
					+ getSaveInt1(0));
			// A negative slot 1 int 0 means no saved progress (resetSaveData sets -1), and then
			// option 2 is left out of the main list.
			if (getSaveInt1(0) < 0) {
				menuItems[0] = new byte[] { 1, 8, 4, 5, 6, 7 };
			} else {
				menuItems[0] = new byte[] { 1, 2, 8, 4, 5, 6, 7 };
			}
			break;

		case 1:
			// Option 0 in this list makes updateMenu return -2, the same as the back key.
			menuItems[1] = new byte[] { 0, 3, 8, 4, 5 };
			break;
		}
	}

	private static void applyMenuOption(int opt) {
		switch (opt) {
		// With no saved progress only the log runs here; the caller still gets 1 as updateMenu's
		// return value.
		case 1:
			if (getSaveInt1(0) >= 0) {
				nextMenuMode = 1;
			}
			GameMain.log("开始新的游戏");
			break;

		// Jumps to the game screen (id 6) under a fade.
		case 2:
			setStateWithFade(6);
			GameMain.log("继续游戏");
			break;

		// Options 4 and 5 open the two text pages under a fade, and 6 and 7 open the two
		// confirmation pages.
		case 4:
			fadeScreen();
			nextMenuMode = 3;
			break;

		case 5:
			fadeScreen();
			nextMenuMode = 4;
			break;

		case 6:
			nextMenuMode = 5;
			break;

		case 7:
			nextMenuMode = 6;
			break;

		case 8:
			// Entering the volume page from sound mode 0 preselects level 1 (40); from mode 1 it
			// preselects mute.
			if (SplashScreen.soundMode == 0) {
				volumeLevel = 1;
				volumeTarget = 40;
				volumeOffset = 0;
			} else if (SplashScreen.soundMode == 1) {
				volumeTarget = 0;
				volumeOffset = 0;
				volumeLevel = -1;
			}
			SoundPlayer.setVolume(volumeTarget);
			SoundPlayer.playSound(0);
			nextMenuMode = 2;
			break;
		}
	}

	public static void drawVolumeMenu(Graphics graphics) {
		GameMain.drawTextInBox(graphics, "音量", 0xffff0000, 0xffffcc33, viewX, viewY + 15,
				viewWidth, viewHeight, 0, Graphics.TOP | Graphics.HCENTER);
		GameMain.drawTextInBox(graphics, "大", 0xffff0000, 0xffffcc33, viewX, viewY + 45,
				viewWidth, viewHeight, 0, Graphics.TOP | Graphics.HCENTER);
		// Five outline bars step 15 pixels right and 30 pixels down each, with widths 150, 120,
		// 90, 60 and 30 when screenCenterY is 180.
		for (int i = 0; i < 5; i++) {
			GameMain.drawFrame(graphics, viewX + (i * 15) + 45, (viewY + 75)
							+ (i * (itemHeight + 10)), screenCenterY - 30
							- (i * 30), itemHeight, 2, -487424);
		}
		if (volumeLevel != -1) {
			// Fills start at the bottom bar and go up, so fill i sits inside outline 4 - i; level
			// 0 lights only the narrowest bar and level 4 lights all five.
			for (int i = 0; i <= volumeLevel; i++) {
				GameMain.fillRect(graphics, (viewX + 107) - (i * 15),
						(viewY + 197) - (i * (itemHeight + 10)),
						26 + (i * 30), itemHeight - 4, -13382401);
			}
		}
		// The bottom label changes when volumeLevel is -1.
		GameMain.drawTextInBox(graphics, volumeLevel == -1 ? "静音" : "小", 0xffff0000,
				0xffffcc33, viewX, (viewY + viewHeight) - 75, viewWidth,
				viewHeight, 0, Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawMenuItemIcon(Graphics graphics, int imageIdx, int x, int y) {
		menuSprites.drawImageRegion(graphics, imageIdx, x, y, 0, 0, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Adds the left and/or right soft-key buttons (images 12 and 13).
	 * Dialog sizes in updateMenu read uiElements[0].height, so at least one button must be added
	 * first.
	 */
	private static final void addSoftKeyButtons(
			boolean left, boolean right) {
		GameMain.resetState(Font.SIZE_SMALL);
		// Both buttons are laid out with image 12's size, which assumes images 12 and 13 match.
		int btnW = menuSprites.imageWidth(12);
		int btnH = menuSprites.imageHeight(12);
		int slotX = viewX + 1;
		int slotY = viewY + 1;
		int slotW = viewWidth - 2;
		int slotH = viewHeight - 2;
		if (left) {
			addLayoutElement(
					new UiElement(UiElement.LEFT_SOFTKEY, menuSprites.images[12]),
					btnW, btnH,
					slotX, slotY, slotW, slotH,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right) {
			addLayoutElement(
					new UiElement(UiElement.RIGHT_SOFTKEY, menuSprites.images[13]),
					btnW, btnH,
					slotX, slotY, slotW, slotH,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Grows the array by one and appends, so elements keep the order they were added in.
	 */
	public static final void addElement(UiElement item) {
		int oldLen = uiElements.length;
		uiElements = UiElement.resizeArray(uiElements, oldLen, 1);
		uiElements[oldLen] = item;
	}

	public static final void addLayoutElement(
			UiElement elem, int elemW, int elemH, int x,
			int y, int w, int h, int anchor) {
		elem.setSize(elemW, elemH);
		elem.layout(x, y, w, h, anchor);
		addElement(elem);
	}

	public static final void clearElements() {
		uiElements = new UiElement[0];
	}

	public static final void removeElementAt(int index) {
		uiElements = UiElement.resizeArray(uiElements, index, -1);
	}

	/**
	 * Returns the removed index, or -1 when no element has that type.
	 */
	public static final int removeElementByType(int type) {
		int existing = findElementIndex(type);
		if (existing >= 0) {
			removeElementAt(existing);
		}
		return existing;
	}

	public static final int findElementIndex(int type) {
		// Searching from the end returns the most recently added element of the type.
		for (int i = uiElements.length - 1; i >= 0; i--) {
			if (uiElements[i].type == type) {
				return i;
			}
		}
		return -1;
	}

	private static final void drawUiElements(Graphics graphics) {
		// Painting from last to first puts earlier elements on top of later ones.
		for (int i = uiElements.length - 1; i >= 0; i--) {
			uiElements[i].paint(graphics);
		}
	}

	/**
	 * Returns -1 when nothing was chosen, -2 for back or option 0, or the chosen option id. A
	 * pending nextMenuMode first rebuilds the page: dialog and elements are cleared, buttons
	 * added, and any dialog height reduced by the first button's height.
	 */
	public static int updateMenu() {
		if (nextMenuMode >= 0) {
			menuMode = nextMenuMode;
			nextMenuMode = -1;
			dialog = null;
			clearElements();
			switch (menuMode) {
			case 0:
				SoundPlayer.playSound(0);
				addSoftKeyButtons(true, true);
				break;

			case 1:
				addSoftKeyButtons(true, true);
				dialog = new ScrollingText(0, viewWidth - 20, viewHeight - 20
						- uiElements[0].height, -1, -16777216, 0, 0);
				dialog.wrapText("选择开始新游戏，之前的存档将被清除！是否继续？");
				break;

			case 2:
				addSoftKeyButtons(true, true);
				break;

			case 3:
				addSoftKeyButtons(false, true);
				dialog = new ScrollingText(0, viewWidth - 20, viewHeight - 30
						- uiElements[0].height, -1, -16777216, 0, 0);
				// The help page text is entry 12 of the menu pak, decoded by GameMain.
				dialog.wrapText(GameMain.decodeText(GameMain.readPakData("/menu.pak", 12)));
				dialog.anchor = Graphics.HCENTER | Graphics.VCENTER;
				break;

			case 4:
				addSoftKeyButtons(false, true);
				dialog = new ScrollingText(2, viewWidth - 20, viewHeight - 1
						- uiElements[0].height, -1, -16777216, 0, 0);
				dialog.wrapText(aboutText);
				dialog.anchor = Graphics.HCENTER | Graphics.VCENTER;
				break;

			case 5:
				addSoftKeyButtons(true, true);
				dialog = new ScrollingText(0, viewWidth - 20, viewHeight - 10
						- uiElements[0].height, -1, -16777216, 0, 0);
				dialog.wrapText("开启更多游戏，需要联网，是否确认继续？");
				break;
			}
		}
		byte ret = -1;
		switch (menuMode) {
		case 0:
			scrollBackground();
			// The switch is on the constant 1, so only the vertical list handling runs.
			switch (1) {
			case 1:
				byte origCursor = menuCursor;
				// 0x20000 is the bit for codes -7, -22 and 22; 0x50020 combines the bits for codes
				// -5, 20, -20, -6, 21 and -21 with NUM5; 0x2100 combines codes -2 and 6 with NUM8;
				// 0x1004 combines codes -1 and 1 with NUM2.
				if (!isKeyHeld(0x20000)) {
					if (!isKeyHeld(0x50020)) {
						if (isKeyHeld(0x2100)) {
							menuCursor++;
						} else if (isKeyHeld(0x1004)) {
							// Moving up adds length - 1, which the modulo below turns into one
							// step back. Example with 7 items: cursor 0 becomes 6, and moving down
							// from 6 gives 7 % 7 = 0.
							menuCursor += menuItems[menuGroup].length - 1;
						}
					} else {
						if (menuItems[menuGroup][menuCursor] == 0) {
							ret = -2;
						} else {
							ret = menuItems[menuGroup][menuCursor];
							applyMenuOption(ret);
						}
					}
				} else {
					if (saveRequested) {
						saveRequested = false;
						writeSaveData(0);
					}
					ret = -2;
				}
				// The modulo runs only when the cursor moved, which wraps it into the list.
				if (origCursor != menuCursor) {
					menuCursor %= menuItems[menuGroup].length;
				}
				break;

			case 2:
				origCursor = menuCursor;
				// Swings the side arrows' offset around 50 pixels over time for the horizontal
				// layout.
				menuTextOffset = 50 + (FixedMath.sin(GameMain.frameCount << 10) >> 4);
				if (!isKeyHeld(0x20000)) {
					if (!isKeyHeld(0x50020)) {
						if (!isKeyHeld(0x8040)) {
							if (isKeyHeld(0x4010)) {
								menuCursor += menuItems[menuGroup].length - 1;
							}
						} else {
							menuCursor++;
						}
					} else {
						if (menuItems[menuGroup][menuCursor] == 0) {
							ret = -2;
						} else {
							ret = menuItems[menuGroup][menuCursor];
							applyMenuOption(ret);
						}
					}
				} else {
					if (saveRequested) {
						saveRequested = false;
						writeSaveData(0);
					}
					ret = -2;
				}
				if (origCursor == menuCursor) {
					break;
				}
				menuCursor %= menuItems[menuGroup].length;
				break;
			}
			break;

		case 1:
			scrollBackground();
			if (isKeyHeld(65536)) {
				// The second setScreenStateWithFade below overwrites this pending screen and state
				// before update reads them, so the game starts with state 0 and the fade restarts
				// from counter 0.
				setScreenStateWithFade(6, 6);
				// Writes the new-game values into slot 1 from GameState.startValues and stores
				// them before the game screen is built.
				setSaveInt1(0, 0);
				setSaveInt1(1, 0);
				setSaveInt1(13, 0);
				setSaveInt1(11, 1);
				setSaveInt1(7, GameState.startValues[4] + 3 * GameState.startValues[2]
						+ 100);
				setSaveInt1(4, 0);
				setSaveInt1(5, GameState.startValues[3]);
				setSaveInt1(6, GameState.startValues[2]);
				setSaveInt1(3, GameState.startValues[1]);
				setSaveInt1(2, GameState.startValues[0]);
				setSaveInt1(8, GameState.startValues[5] + 1 * GameState.startValues[2]
						+ 100);
				setSaveInt1(10, GameState.startValues[7]);
				setSaveInt1(9, GameState.startValues[6]);
				setSaveInt1(12, GameState.startValues[8]);
				writeSaveData(1);
				// Clears the stored TriggerList instance before the new game begins.
				TriggerList.setInstance(null);
				setScreenStateWithFade(6, 0);
			} else if (isKeyHeld(0x20000)) {
				nextMenuMode = 0;
			}
			break;

		case 2:
			scrollBackground();
			if (isKeyHeld(0x1004)) {
				// The pre-increment raises the level, then clamps it at 4; the offset for level L
				// is (L + 1) * 20, so level 4 gives 100 and level 0 gives 20.
				volumeLevel = ++volumeLevel > 4 ? 4 : volumeLevel;
				if (volumeLevel == -1) {
					volumeOffset = 0;
				} else {
					volumeOffset = (volumeLevel + 1) * 20;
				}
				SoundPlayer.setVolume(volumeOffset);
				// Raising the volume from mute switches sound mode back on and plays sound 0 at
				// once.
				if (volumeOffset > 0 && SplashScreen.soundMode == 1) {
					SplashScreen.soundMode = 0;
					SoundPlayer.playSound(0);
				}
			} else if (isKeyHeld(0x2100)) {
				volumeLevel = --volumeLevel < -1 ? -1 : volumeLevel;
				if (volumeLevel == -1) {
					volumeOffset = 0;
				} else {
					volumeOffset = (volumeLevel + 1) * 20;
				}
				SoundPlayer.setVolume(volumeOffset);
				if (volumeOffset > 0 && SplashScreen.soundMode == 1) {
					SplashScreen.soundMode = 0;
					SoundPlayer.playSound(0);
				}
			} else if (isKeyHeld(65536) || isKeyHeld(0x40020)) {
				menuCursor = 0;
				SplashScreen.soundMode = -1;
				volumeTarget = volumeOffset;
				volumeLevel = (volumeTarget / 20) - 1;
				saveRequested = true;
				SoundPlayer.setVolume(volumeTarget);
				nextMenuMode = 0;
			} else if (isKeyHeld(0x20000)) {
				menuCursor = 0;
				SplashScreen.soundMode = -1;
				volumeLevel = (volumeTarget / 20) - 1;
				SoundPlayer.setVolume(volumeTarget);
				nextMenuMode = 0;
			}
			break;

		case 3:
		case 4:
			scrollBackground();
			dialog.updateScroll();
			if (isKeyHeld(0x20000)) {
				fadeScreen();
				nextMenuMode = 0;
			}
			break;

		case 5:
			// The request is followed by notifyDestroyed whether or not it throws.
			if (isKeyHeld(65536)) {
				try {
					GameMain.midlet.platformRequest("http://games.example");
				} catch (Exception ex) {
					GameMain.midlet.notifyDestroyed();
				}
				GameMain.midlet.notifyDestroyed();
			} else if (isKeyHeld(0x20000)) {
				setStateWithFade(2);
			}
			break;

		case 6:
			// The first confirm only sets exitConfirmed and clears input, so the same press is not
			// seen again by the second step in this call.
			if (!exitConfirmed) {
				if (isKeyHeld(65536)) {
					exitConfirmed = true;
					clearInput();
				} else if (isKeyHeld(0x20000)) {
					setStateWithFade(2);
				}
			}
			if (exitConfirmed) {
				if (isKeyHeld(65536)) {
					try {
						GameMain.midlet
								.platformRequest("http://games.example");
					} catch (Exception ex) {
						GameMain.midlet.notifyDestroyed();
					}
					GameMain.midlet.notifyDestroyed();
				} else if (isKeyHeld(0x20000)) {
					// Screen id 0 has no case in update, so this fade ends the game loop.
					setStateWithFade(0);
				}
			}
			break;
		}
		return ret;
	}

	/**
	 * Draws the item list at 43-pixel spacing, with connectors between items and arrows on both
	 * sides of the cursor row. Variant 0 starts 30 pixels higher than the others.
	 */
	public static void drawMenuItems(Graphics graphics) {
		if (menuGroup != 0) {
			// Items are drawn bottom-up, with the frame image 11 drawn once normally and once
			// mirrored about the centre to make a symmetric frame behind each icon.
			for (int i = menuItems[menuGroup].length - 1; i >= 0; i--) {
				menuSprites.drawImageRegion(graphics, 11, viewX + (viewWidth >> 1), viewY + 50 + (i * 43), 0, 0, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
				menuSprites.drawImageRegion(graphics, 11, viewX + (viewWidth >> 1), viewY + 50 + (i * 43), 0, 0, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
				drawMenuItemIcon(graphics, menuItems[menuGroup][i], viewX + (viewWidth >> 1), viewY + 68 + (i * 43));
				// Connectors (image 10) sit 60 pixels either side of centre between item i and
				// item i + 1, so the last item has none.
				if (i < menuItems[menuGroup].length - 1) {
					menuSprites.drawImageRegion(graphics, 10, (viewX + (viewWidth >> 1))
							- 60, (viewY + 44 + menuSprites.imageHeight(11)) + (i * 43), 0, 0, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
					menuSprites.drawImageRegion(graphics, 10, (viewX + (viewWidth >> 1))
							+ 60, (viewY + 44 + menuSprites.imageHeight(11)) + (i * 43), 0, 0, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
				}
			}
			// The cursor arrows (image 9) sit 45 pixels either side of centre on the selected row.
			menuSprites.drawImageRegion(graphics, 9, (viewX + (viewWidth >> 1))
					- 45, viewY + 58 + (menuCursor * 43), 0, 0, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
			menuSprites.drawImageRegion(graphics, 9, (viewX + (viewWidth >> 1))
					+ 45, viewY + 58 + (menuCursor * 43), 0, 0, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Example for variant 0 with 7 items: rows start at y 20, 63 and so on up to 20 + 6 * 43 =
		// 278 below viewY.
		for (int i = menuItems[menuGroup].length - 1; i >= 0; i--) {
			menuSprites.drawImageRegion(graphics, 11, viewX + (viewWidth >> 1), viewY + 20 + (i * 43), 0, 0, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
			menuSprites.drawImageRegion(graphics, 11, viewX + (viewWidth >> 1), viewY + 20 + (i * 43), 0, 0, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
			drawMenuItemIcon(graphics, menuItems[menuGroup][i], viewX + (viewWidth >> 1), viewY + 38 + (i * 43));
			if (i < menuItems[menuGroup].length - 1) {
				menuSprites.drawImageRegion(graphics, 10, (viewX + (viewWidth >> 1))
						- 60, (viewY + 14 + menuSprites.imageHeight(11)) + (i * 43), 0, 0, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
				menuSprites.drawImageRegion(graphics, 10, (viewX + (viewWidth >> 1))
						+ 60, (viewY + 14 + menuSprites.imageHeight(11)) + (i * 43), 0, 0, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
			}
		}
		menuSprites.drawImageRegion(graphics, 9, (viewX + (viewWidth >> 1))
				- 45, viewY + 28 + (menuCursor * 43), 0, 0, Sprite.TRANS_NONE, Graphics.TOP | Graphics.RIGHT);
		menuSprites.drawImageRegion(graphics, 9, (viewX + (viewWidth >> 1))
				+ 45, viewY + 28 + (menuCursor * 43), 0, 0, Sprite.TRANS_MIRROR, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawMenu(Graphics graphics) {
		switch (menuMode) {
		case 0:
			drawBackground(graphics);
			// The switch is on the constant 1, so the list layout is always drawn and the
			// single-icon layout below never runs.
			switch (1) {
			case 1:
				// The counter wraps to 0 after passing 10000 so it stays small.
				idleCounter = ++idleCounter > 10000 ? 0
						: idleCounter;
				drawMenuItems(graphics);
				return;

			case 2:
				drawMenuItemIcon(graphics, menuItems[menuGroup][menuCursor], menuX,
						menuY);
				GameMain.drawTextInBox(graphics, "<", 0xffff0000, 0xff00ffff, menuX
						- menuTextOffset, menuY, 0, 0, 495, Graphics.HCENTER | Graphics.VCENTER);
				GameMain.drawTextInBox(graphics, ">", 0xffff0000, 0xff00ffff, menuX
						+ menuTextOffset, menuY, 0, 0, 495, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			break;

		case 1:
			drawBackground(graphics);
			dialog.paintText(graphics, viewX + 10, viewY);
			break;

		case 2:
			drawBackground(graphics);
			drawVolumeMenu(graphics);
			break;

		case 3:
		case 4:
			drawBackground(graphics);
			dialog.paintText(graphics, viewX + 10, viewY + 20);
			break;

		case 5:
			fillScreen(graphics, 0xff000000);
			dialog.paintText(graphics, viewX + 10, viewY + 20);
			break;

		case 6:
			fillScreen(graphics, 0xff000000);
			graphics.setColor(0xffffff);
			// The first exit step shows a question with the two soft-key labels; after
			// confirmation the second step shows three lines and its own labels.
			if (!exitConfirmed) {
				GameMain.drawOutlinedText(graphics, "确认退出？",
						(viewWidth >> 1)
								- (GameMain.stringWidth("确认退出？") >> 1),
						screenHeight >> 1, 0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
				GameMain
						.drawOutlinedText(
								graphics,
								"返回",
								viewWidth - GameMain.stringWidth("返回"),
								screenHeight - GameMain.fontHeight,
								0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
				GameMain
						.drawOutlinedText(
								graphics,
								"确定",
								viewX,
								screenHeight - GameMain.fontHeight,
								0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
			} else {
				GameMain.drawOutlinedText(graphics, "更多精彩游戏",
						(viewWidth >> 1)
								- (GameMain.stringWidth("更多精彩游戏") >> 1),
						(screenHeight >> 1) - 25, 0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
				GameMain.drawOutlinedText(graphics, "尽在游戏频道",
						(viewWidth >> 1)
								- (GameMain.stringWidth("尽在游戏频道") >> 1),
						screenHeight >> 1, 0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
				GameMain.drawOutlinedText(graphics, "games.example",
						(viewWidth >> 1)
								- (GameMain.stringWidth("games.example") >> 1),
						(screenHeight >> 1) + 25, 0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
				GameMain
						.drawOutlinedText(
								graphics,
								"退出",
								viewWidth - GameMain.stringWidth("退出"),
								screenHeight - GameMain.fontHeight,
								0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
				GameMain
						.drawOutlinedText(
								graphics,
								"确定",
								viewX,
								screenHeight - GameMain.fontHeight,
								0xffffffff, 0xff000000, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
	}

	public static void drawEffects(Graphics graphics) {
		// Walking backwards lets an entry be removed without skipping the ones not yet visited. An
		// effect with 3 frames left is drawn at 3, 2 and 1 and removed on the fourth call.
		for (int i = effects.length - 1; i >= 0; i--) {
			int[] p = effects[i];
			if (p[1] <= 0) {
				effects = GameMain.resizeArray(effects, i, -1);
				continue;
			}
			switch (p[0]) {
			case 0:
				GameMain.drawLine(graphics, effectOriginX + p[2], effectOriginY
						+ p[3], effectOriginX + p[4], effectOriginY + p[5],
						p[6]);
				break;

			case 1:
				GameMain.drawJaggedLine(graphics, effectOriginX + p[2], effectOriginY
						+ p[3], effectOriginX + p[4], effectOriginY + p[5], 2,
						4, 10, p[6]);
				break;
			}
			p[1]--;
		}
	}

	public static void resetSaveData(int slot) {
		// Zeroes every field counted for the slot; strings become empty so writeUTF has a value
		// for each.
		for (int i = 0; i < intCounts[slot]; i++) {
			saveInts[slot][i] = 0;
		}
		for (int i = 0; i < shortCounts[slot]; i++) {
			saveShorts[slot][i] = 0;
		}
		for (int i = 0; i < byteCounts[slot]; i++) {
			saveBytes[slot][i] = 0;
		}
		for (int i = 0; i < stringCounts[slot]; i++) {
			saveStrings[slot][i] = "";
		}
		if (slot == 1) {
			// Slot 1 also owns six groups of progress flags, 7 + 7 + 7 + 4 + 10 + 13 = 48 bytes,
			// which loadSaveData and writeSaveData read and write in the same order.
			for (byte i = 0; i < 7; i++) {
				GameState.progressFlags[0][i] = 0;
			}
			for (byte i = 0; i < 7; i++) {
				GameState.progressFlags[1][i] = 0;
			}
			for (byte i = 0; i < 7; i++) {
				GameState.progressFlags[2][i] = 0;
			}
			for (byte i = 0; i < 4; i++) {
				GameState.progressFlags[3][i] = 0;
			}
			for (byte i = 0; i < 10; i++) {
				GameState.progressFlags[4][i] = 0;
			}
			for (byte i = 0; i < 13; i++) {
				GameState.progressFlags[5][i] = 0;
			}
		}
		switch (slot) {
		case 0:
			// Slot 0 defaults: byte 0 is 0, byte 1 is 1 and byte 3 is 1.
			setSaveByte0(0, 0);
			setSaveByte0(1, 1);
			setSoundFlag(0, 3, 1);
			break;

		case 1:
			// -1 marks slot 1 as holding no game, which hides the continue option, and the reset
			// is stored at once.
			setSaveInt1(0, -1);
			writeSaveData(1);
			break;
		}
	}

	public static boolean loadSaveData(int slot) {
		// No record for the slot gives false, and the caller then resets the slot.
		byte[] data = GameMain.loadRecord(slot);
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					data));
			// The fields are read in the order writeSaveData writes them: ints, shorts, bytes, UTF
			// strings, then slot 1's flags. With empty strings a slot 0 record is 13 * 4 + 4 + 12
			// * 2 = 80 bytes and a slot 1 record is 14 * 4 + 48 = 104 bytes.
			for (int i = 0; i < intCounts[slot]; i++) {
				saveInts[slot][i] = in.readInt();
			}
			for (int i = 0; i < shortCounts[slot]; i++) {
				saveShorts[slot][i] = in.readShort();
			}
			for (int i = 0; i < byteCounts[slot]; i++) {
				saveBytes[slot][i] = in.readByte();
			}
			for (int i = 0; i < stringCounts[slot]; i++) {
				saveStrings[slot][i] = in.readUTF();
			}
			if (slot == 1) {
				for (byte i = 0; i < 7; i++) {
					GameState.progressFlags[0][i] = in.readByte();
				}
				for (byte i = 0; i < 7; i++) {
					GameState.progressFlags[1][i] = in.readByte();
				}
				for (byte i = 0; i < 7; i++) {
					GameState.progressFlags[2][i] = in.readByte();
				}
				for (byte i = 0; i < 4; i++) {
					GameState.progressFlags[3][i] = in.readByte();
				}
				for (byte i = 0; i < 10; i++) {
					GameState.progressFlags[4][i] = in.readByte();
				}
				for (byte i = 0; i < 13; i++) {
					GameState.progressFlags[5][i] = in.readByte();
				}
			}
			in.close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	public static void writeSaveData(int slot) {
		// The record is built in memory and handed to GameMain.saveRecord in one piece; an
		// IOException skips the save.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < intCounts[slot]; i++) {
				data.writeInt(saveInts[slot][i]);
			}
			for (int i = 0; i < shortCounts[slot]; i++) {
				data.writeShort(saveShorts[slot][i]);
			}
			for (int i = 0; i < byteCounts[slot]; i++) {
				data.writeByte(saveBytes[slot][i]);
			}
			for (int i = 0; i < stringCounts[slot]; i++) {
				data.writeUTF(saveStrings[slot][i]);
			}
			if (slot == 1) {
				for (byte i = 0; i < 7; i++) {
					data.writeByte(GameState.progressFlags[0][i]);
				}
				for (byte i = 0; i < 7; i++) {
					data.writeByte(GameState.progressFlags[1][i]);
				}
				for (byte i = 0; i < 7; i++) {
					data.writeByte(GameState.progressFlags[2][i]);
				}
				for (byte i = 0; i < 4; i++) {
					data.writeByte(GameState.progressFlags[3][i]);
				}
				for (byte i = 0; i < 10; i++) {
					data.writeByte(GameState.progressFlags[4][i]);
				}
				for (byte i = 0; i < 13; i++) {
					data.writeByte(GameState.progressFlags[5][i]);
				}
			}
			data.close();
			byte[] save = bytes.toByteArray();
			bytes.close();
			GameMain.saveRecord(slot, save);
		} catch (IOException ex) {
		}
	}

	/**
	 * Slot 1 has no byte fields, so only slot 0 can be written here.
	 */
	public static void setSoundFlag(
			int slot, int index, int value) {
		saveBytes[slot][index] = (byte) value;
	}

	/**
	 * Slot 0 ints have indices 0 to 12 and slot 1 ints 0 to 13; other indices throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getSaveInt0(int index) {
		return saveInts[0][index];
	}

	public static void setSaveInt0(int index, int value) {
		saveInts[0][index] = value;
	}

	public static void setSaveByte0(int index, int value) {
		saveBytes[0][index] = (byte) value;
	}

	public static int getSaveInt1(int index) {
		return saveInts[1][index];
	}

	public static void setSaveInt1(int index, int value) {
		saveInts[1][index] = value;
	}

	// 按键码转换为按键位
	private static final int keyCodeToFlag(int code) {
		// Several codes share a bit so screens can test them together; code -8 sets two bits,
		// 0x4000000 and 0x200000.
		switch (code) {
		case -50:
			return 0x400000;
		case -31:
			return 0x4000000;
		case -30:
		case -9:
			return 0x2000000;
		case -23:
		case 23:
			return 0x800000;
		case -22:
		case -7:
		case 22:
			return 0x20000;
		case -21:
		case -6:
		case 21:
			return 0x10000;
		case -20:
		case -5:
		case 20:
			return 0x40000;
		case -12:
			return 0x1000000;
		case -11:
			return 0x100000;
		case -10:
		case 10:
			return 0x80000;
		case -8:
			return 0x4200000;
		case -4:
		case 5:
			return 0x8000;
		case -3:
		case 2:
			return 0x4000;
		case -2:
		case 6:
			return 0x2000;
		case -1:
		case 1:
			return 0x1000;
		case KEY_POUND:
			return 0x400;
		case KEY_STAR:
			return 0x800;
		case KEY_NUM0:
			return 0x1;
		case KEY_NUM1:
			return 0x2;
		case KEY_NUM2:
			return 0x4;
		case KEY_NUM3:
			return 0x8;
		case KEY_NUM4:
			return 0x10;
		case KEY_NUM5:
			return 0x20;
		case KEY_NUM6:
			return 0x40;
		case KEY_NUM7:
			return 0x80;
		case KEY_NUM8:
			return 0x100;
		case KEY_NUM9:
			return 0x200;
		}
		// Any unlisted code maps to 0x4, the same bit as KEY_NUM2, so it matches masks such as
		// 0x1004.
		return 4;
	}

	/**
	 * Synchronised on this canvas, the same lock latchInput takes through instance, so a key event
	 * cannot land between its snapshot and its reset.
	 */
	protected final synchronized void keyPressed(int code) {
		int mappedFlag = keyCodeToFlag(code);

		keyPressedMask = keyPressedMask | mappedFlag;
		keyHeldMask = keyHeldMask | mappedFlag;
	}

	protected final synchronized void keyReleased(int code) {
		int mappedFlag = keyCodeToFlag(code);

		// The pressed bit is not cleared, so a key pressed and released within one frame still
		// shows in the next latched press mask.
		keyReleasedMask = keyReleasedMask | mappedFlag;
		keyHeldMask = keyHeldMask & ~mappedFlag;
	}

	/**
	 * Touch input is ignored; these handlers do nothing.
	 */
	protected final void pointerPressed(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}

	protected final void pointerDragged(int x, int y) {
	}

	/**
	 * Copies the collected edges and the keys currently down into the per-frame fields, then
	 * resets the edge masks for the next frame.
	 */
	private static final void latchInput() {
		synchronized (instance) {
			inputHeld = keyPressedMask;
			keyHeldLastMask = keyHeldMask;
			keyReleasedLatch = keyReleasedMask;

			keyPressedMask = 0;
			keyReleasedMask = 0;
		}
	}

	/**
	 * Not synchronised, and it also forgets keys currently down, so a key still held must be
	 * pressed again to register.
	 */
	public static final void clearInput() {
		keyPressedMask = 0;
		keyHeldMask = 0;
		keyReleasedMask = 0;
		inputHeld = 0;
		keyHeldLastMask = 0;
		keyReleasedLatch = 0;
	}

	public static final boolean isKeyHeld(int mask) {
		return (inputHeld & mask) != 0;
	}

	/**
	 * Tests the keys that were down when input was last latched.
	 */
	public static final boolean isKeyHeldLast(int mask) {
		return (keyHeldLastMask & mask) != 0;
	}

	/**
	 * True when the key was pressed since the last latch or was down at that latch.
	 */
	public static final boolean isKeyHeldAny(int mask) {
		return ((inputHeld | keyHeldLastMask) & mask) != 0;
	}

	/**
	 * This canvas does no drawing of its own as a GameScreen.
	 */
	public void paint2(Graphics graphics) {
	}
}
