package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's Headless host and drives it by key.
 */
public class Game {
	/**
	 * The arrow and soft keys use their negative codes; KEY0 is 48, the character code of '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, KEY0 = 48;

	/**
	 * Set before the launch so every test class in the JVM shares one Headless run; a second
	 * start() only returns.
	 */
	static boolean started;

	/** Starts the game and waits for the splash's sound choice. */
	public static void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "main.GameMIDlet" });
			waitFor("sound choice", () -> MainCanvas.findElementIndex(UiElement.LEFT_SOFTKEY) >= 0);
		}
	}

	/** Sound off, title, new game; returns once the game screen is up. */
	public static GameState newGame() {
		start();
		press(RIGHT_SOFT);
		waitScreen(TitleScreen.class, 0);
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		press(FIRE);
		waitFor("game", () -> screen() instanceof GameState);
		return GameState.getInstance();
	}

	public static void frames(int n) {
		int target = GameMain.frameCount + n;
		// After 60 s this returns without error, so callers must assert the result themselves.
		long end = System.currentTimeMillis() + 60000;
		while (GameMain.frameCount < target && System.currentTimeMillis() < end) {
			MainCanvas.frameDelay = 10;
			sleep(2);
		}
	}

	public static void press(int key) {
		hold(key, 1);
	}

	public static void hold(int key, int n) {
		MainCanvas.getInstance().keyPressed(key);
		frames(n);
		MainCanvas.getInstance().keyReleased(key);
		frames(2);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked once per frame, for up to 30 s.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			frames(1);
		}
	}

	public static Object screen() {
		return get(MainCanvas.class, null, "currentScreen");
	}

	/** Waits until screen's class is up, its state set and no fade runs. */
	public static void waitScreen(Class<?> c, int state) {
		waitFor(c.getSimpleName() + " " + state, () -> c.isInstance(screen()) && MainCanvas.currentState == state
				&& MainCanvas.fadePhase == 0 && (Integer) get(MainCanvas.class, null, "pendingScreen") < 0);
		frames(2);
	}

	public static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			// Reflection failures become unchecked so the Condition lambdas can call this.
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
		}
	}
}
