/*
 * Drives the game through its title, menus and play screen with simulated key presses, checking
 * screens, menu state, save slots and drawn pixels after each step. The game boots once, and the
 * tests run in name order, each starting on the screen, cursor position and save data the previous
 * test left behind. Private fields are read by name through the static get helper, and waitScreen
 * and waitFor pause until the expected screen or condition appears.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters because each test continues from shared static state: reordering or running a
 * test alone starts it on the wrong screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	@BeforeClass
	public static void boot() {
		// Game state lives in statics, so a single boot serves every test.
		start();
	}

	@Test
	public void a1_splashSoundChoiceLeadsToTitle() {
		assertTrue(screen() instanceof SplashScreen);
		assertTrue(MainCanvas.findElementIndex(UiElement.RIGHT_SOFTKEY) >= 0);
		press(LEFT_SOFT);
		assertEquals(0, SplashScreen.soundMode);
		assertEquals(40, MainCanvas.volumeTarget);
		assertEquals(-1, MainCanvas.findElementIndex(UiElement.LEFT_SOFTKEY));
		waitScreen(TitleScreen.class, 0);
		// The sound player's currentIndex is a Byte, so it is unboxed before comparing.
		assertEquals("title music", 0, ((Byte) get(SoundPlayer.class, null, "currentIndex")).intValue());
		// The first start counted one launch in slot 0 and wrote an empty slot 1.
		assertFalse(MainCanvas.firstRun);
		assertFalse((Boolean) get(MainCanvas.class, null, "loading")); // the bar ran to its end
		assertTrue(GameMain.loadProgress >= 100);
		assertEquals(1, MainCanvas.getSaveInt0(0));
		assertEquals(-1, MainCanvas.getSaveInt1(0));
	}

	@Test
	public void a2_anyKeyOpensMenuAndRightSoftGoesBack() {
		press(KEY0);
		waitScreen(TitleScreen.class, 1);
		assertTrue(MainCanvas.fadeStyle >= 0 && MainCanvas.fadeStyle <= 6); // one of the seven fades
		// With no save there are six items; once a7 saves, item 2 is inserted at index 1.
		assertArrayEquals(new byte[] { 1, 8, 4, 5, 6, 7 }, MainCanvas.menuItems[0]);
		// On a larger screen the items stay in the centred view, each icon in its frame.
		Image shot = Image.createImage(360, 640);
		// The view origin is moved to (60, 160) for the drawing and restored right after, so later
		// tests draw at the normal origin.
		int x = MainCanvas.viewX, y = MainCanvas.viewY;
		MainCanvas.viewX = 60;
		MainCanvas.viewY = 160;
		MainCanvas.drawMenuItems(shot.getGraphics());
		MainCanvas.viewX = x;
		MainCanvas.viewY = y;
		int[] icon = new int[1], frame = new int[1];
		// The pixels sampled are 35 and 55 pixels right of the view's centre, and the expected
		// colours are exact ARGB values.
		shot.getRGB(icon, 0, 1, 60 + (MainCanvas.viewWidth >> 1) + 35, 198, 1, 1);
		shot.getRGB(frame, 0, 1, 60 + (MainCanvas.viewWidth >> 1) + 55, 185, 1, 1);
		assertEquals(0xFF3CA03C, icon[0]); // option 1's icon colour
		assertEquals(0xFF3C2814, frame[0]);
		press(RIGHT_SOFT);
		waitScreen(TitleScreen.class, 0);
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
	}

	@Test
	public void a3_cursorWrapsAroundTheMenu() {
		press(UP);
		press(FIRE); // the last option, exit
		assertEquals(6, MainCanvas.menuMode);
		press(RIGHT_SOFT); // cancel returns to the title
		waitScreen(TitleScreen.class, 0);
		MainCanvas.setPendingState(1);
		waitScreen(TitleScreen.class, 1);
		// With six items, six DOWN presses go 0, 1, 2, 3, 4, 5, 0, ending back where they started.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(DOWN); // past the exit, back to new game
		assertEquals(0, ((Byte) get(MainCanvas.class, null, "menuCursor")).intValue());
		// Two UP presses from index 0 wrap to 5, then 4.
		press(UP);
		press(UP);
		press(FIRE); // more games
		assertEquals(5, MainCanvas.menuMode);
		press(RIGHT_SOFT);
		waitScreen(TitleScreen.class, 0);
		MainCanvas.setPendingState(1);
		waitScreen(TitleScreen.class, 1);
	}

	@Test
	public void a4_soundPageStepsAndRestores() {
		press(DOWN);
		press(FIRE);
		assertEquals(2, MainCanvas.menuMode);
		assertEquals(1, MainCanvas.volumeLevel);
		for (int i = 0; i < 5; i++) {
			// Starting at level 1, three presses reach 4; the other two show the level stays
			// capped at 4.
			press(UP);
		}
		assertEquals(4, MainCanvas.volumeLevel);
		assertEquals(100, MainCanvas.volumeOffset);
		press(RIGHT_SOFT); // restores the old level
		assertEquals(40, MainCanvas.volumeTarget);
		assertEquals(1, MainCanvas.volumeLevel);
		press(DOWN);
		press(FIRE);
		for (int i = 0; i < 4; i++) {
			// Level 1 goes to 0, then -1 (mute), and the last two presses show -1 is the floor.
			press(DOWN);
		}
		assertEquals(-1, MainCanvas.volumeLevel);
		assertEquals(0, MainCanvas.volumeOffset);
		press(FIRE); // keeps mute
		assertEquals(0, MainCanvas.volumeTarget);
		assertEquals(-1, MainCanvas.volumeLevel);
		assertEquals(0, MainCanvas.menuMode);
		// This leaves the cursor where a5's first DOWN expects it.
		press(DOWN);
	}

	@Test
	public void a5_helpAndAboutShowTheirPakTexts() {
		press(DOWN); // help
		press(FIRE);
		// The check waits for fadePhase 0 as well, so the dialog is read only after the fade has
		// finished.
		waitFor("help", () -> MainCanvas.menuMode == 3 && MainCanvas.fadePhase == 0);
		ScrollingText text = (ScrollingText) get(MainCanvas.class, null, "dialog");
		assertEquals("游戏帮助", text.lines[0]);
		press(RIGHT_SOFT);
		waitFor("menu", () -> MainCanvas.menuMode == 0 && MainCanvas.fadePhase == 0);
		press(DOWN); // about
		press(FIRE);
		waitFor("about", () -> MainCanvas.menuMode == 4 && MainCanvas.fadePhase == 0);
		text = (ScrollingText) get(MainCanvas.class, null, "dialog");
		assertEquals("关于本游戏", text.lines[0]);
		int offset = (Integer) get(ScrollingText.class, text, "scrollOffset");
		// No key is pressed here, so the growing offset shows the about text scrolls on its own.
		frames(5);
		assertTrue((Integer) get(ScrollingText.class, text, "scrollOffset") > offset);
		press(RIGHT_SOFT);
		waitFor("menu", () -> MainCanvas.menuMode == 0 && MainCanvas.fadePhase == 0);
		press(RIGHT_SOFT);
		waitScreen(TitleScreen.class, 0);
	}

	@Test
	public void a6_newGameWithoutSaveEntersTheGame() {
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		press(UP);
		press(UP);
		press(UP);
		press(FIRE);
		waitScreen(GameState.class, 0);
		assertEquals(0, GameState.currentStage);
	}

	@Test
	public void a7_newGameWithSaveAsksFirstThenWritesStartValues() {
		// Saving creates slot 1, which makes the title menu show the continue item.
		GameState.getInstance().save();
		MainCanvas.setStateWithFade(2);
		waitScreen(TitleScreen.class, 0);
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		assertArrayEquals(new byte[] { 1, 2, 8, 4, 5, 6, 7 }, MainCanvas.menuItems[0]);
		press(FIRE);
		assertEquals(1, MainCanvas.menuMode);
		press(RIGHT_SOFT);
		assertEquals(0, MainCanvas.menuMode);
		press(FIRE);
		// A non-start money value is planted before confirming, so the assertion proves new game
		// overwrites it with startValues[8] = 100.
		MainCanvas.setSaveInt1(12, 7);
		press(LEFT_SOFT);
		waitScreen(GameState.class, 0);
		assertEquals(GameState.startValues[8], MainCanvas.getSaveInt1(12));
		assertEquals(GameState.startValues[8], GameState.getInstance().money);
		assertEquals(1, MainCanvas.getSaveInt1(11));
	}

	@Test
	public void a8_continueEntersTheGameAndSlotOneOutlivesItsFields() {
		GameState.getInstance().money = 321;
		GameState.getInstance().save();
		MainCanvas.setStateWithFade(2);
		waitScreen(TitleScreen.class, 0);
		MainCanvas.setSaveInt1(12, 0);
		// The flag is written to slot 1 and then cleared in memory, so reading 9 back proves
		// progressFlags round-trip through the save.
		GameState.progressFlags[5][12] = 9;
		MainCanvas.writeSaveData(1);
		GameState.progressFlags[5][12] = 0;
		assertTrue(MainCanvas.loadSaveData(1));
		assertEquals(9, GameState.progressFlags[5][12]);
		assertTrue(MainCanvas.loadSaveData(0));
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		// Continue is index 1, one below new game.
		press(DOWN);
		press(FIRE);
		waitScreen(GameState.class, 0);
	}

	@Test
	public void a9_pauseStopsAndStartResumes() throws Exception {
		MainCanvas.setStateWithFade(2);
		waitScreen(TitleScreen.class, 0);
		GameMain.midlet.getClass().getMethod("pauseApp").invoke(GameMain.midlet);
		// GameState.init clears the pause on entering play, so play() never sees it.
		assertTrue(MainCanvas.paused);
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		press(DOWN);
		press(FIRE);
		waitScreen(GameState.class, 0);
		// A pause on the title does not open the in-game list.
		frames(5);
		assertEquals(0, MainCanvas.currentState);
		assertFalse(MainCanvas.paused);
	}

	@Test
	public void b0_textWrapsAtItsWidthAndScrollsUpByItself() {
		ScrollingText text = new ScrollingText(2, 60, 40, -1, 0, 0, 0);
		// The newline forces a break after "ab", and the backquoted style code does not appear in
		// the lines, so the remaining lines join to exactly the ten characters.
		text.wrapText("ab\n`cFF0000一二三四五六七八九十");
		assertEquals("ab", text.lines[0]);
		StringBuffer rest = new StringBuffer();
		// stringWidth measures with GameMain.font, so the text's font size must be set first.
		GameMain.setFont(text.fontSize);
		for (int i = 1; i < text.lines.length; i++) {
			assertTrue(GameMain.stringWidth(text.lines[i]) <= 60);
			rest.append(text.lines[i]);
		}
		assertEquals("一二三四五六七八九十", rest.toString());
		int calls = 1;
		while (!text.updateScroll()) {
			calls++;
		}
		// updateScroll returns true on the call after the text has moved its own height plus one
		// line pitch (fontHeight + 2) per line.
		assertEquals(text.textHeight + text.lines.length * (GameMain.fontHeight + 2), calls);
		// Text too tall for its panel wraps again from the start, with the first style.
		text = new ScrollingText(0, 60, 40, -1, 0, 0, 0);
		text.wrapText("`cFF0000ab`sA一二三四五六七八九十一二三四五六七八九十");
		int[][] runs = (int[][]) get(ScrollingText.class, text, "styleRuns");
		assertEquals(2, runs.length);
		assertEquals(0, runs[0][2]);
		// 495 is drawText's all-round outline mask, so the second run is outlined and the first is
		// not.
		assertEquals(495, runs[1][2]);
	}

	@Test
	public void b1_exitConfirmsTwiceAndEndsTheMidlet() {
		MainCanvas.setStateWithFade(2);
		waitScreen(TitleScreen.class, 0);
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		press(UP);
		press(FIRE);
		// The first LEFT_SOFT only confirms; the direct keyPressed then ends the MIDlet.
		press(LEFT_SOFT);
		assertTrue((Boolean) get(MainCanvas.class, null, "exitConfirmed"));
		MainCanvas.getInstance().keyPressed(LEFT_SOFT);
		// The test polls for up to five seconds for the emulator's current MIDlet to change.
		long end = System.currentTimeMillis() + 5000;
		while (org.microemu.MIDletBridge.getCurrentMIDlet() == GameMain.midlet && System.currentTimeMillis() < end) {
			sleep(10);
		}
		assertNotSame(GameMain.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
