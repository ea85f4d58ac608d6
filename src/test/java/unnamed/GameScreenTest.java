/*
 * Drives one game session through Game's key helpers to check the game screen. It covers loading
 * the stage, walking, jumping, the camera limits, attacks, the in-game list with save and
 * continue, and map changes, including one that fails to load. It then runs TileMap's sweeps and
 * the sprite box checks by hand. The tests share the static game and the running MIDlet, so name
 * order matters: each a-test starts on the screen the one before it left, and boot runs first,
 * pressing FIRE through every dialog until the opening script ends and the camera tracks the
 * player again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreenTest {
	static GameState game;

	/** New game, past the opening script. */
	@BeforeClass
	public static void boot() {
		game = newGame();
		// The script must have started first; otherwise the next condition could already hold
		// before the script sets skipMode.
		waitFor("script start", () -> GameState.skipMode);
		waitFor("opening script", () -> {
			// The condition is polled once per frame, so each open dialog line gets a FIRE press
			// until the script finishes.
			if (DialogScene.active) {
				press(FIRE);
			}
			return !GameState.skipMode && !DialogScene.active && game.trackedObject == game.player;
		});
	}

	/**
	 * Compares by identity, so a sprite counts as gone once no slot in any layer holds it.
	 */
	static boolean onMap(Button b) {
		for (int i = 0; i < SpriteLayers.layers.length; i++) {
			for (int k = 0; k < SpriteLayers.layers[i].length; k++) {
				if (SpriteLayers.layers[i][k] == b) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Vertical speed is zeroed so an earlier jump or fall does not carry over, and three frames
	 * let the game apply the new position before anything is checked.
	 */
	static Button place(int x, int y) {
		game.player.setPosition(x, y);
		game.player.speedY = 0;
		frames(3);
		return game.player;
	}

	/** Gravity and TileMap's sweeps, as a frame of play applies them. */
	static void fall(TileMap map, Button b, int n) {
		for (int i = 0; i < n; i++) {
			// Speed grows by 2 per step and is capped at 12; a jump at -16 rises for 8 steps
			// before its speed reaches 0.
			b.speedY = Math.min(b.speedY + 2, 12);
			map.resolveMovement(b);
		}
	}

	@Test
	public void a1_entersTheSavedStageWithItsSprites() {
		assertSame(TileMap.getInstance(), game.map);
		// These are the values of the stage a new game opens on, with the player's foot on the
		// floor at y 351.
		assertEquals(4, game.map.tileImages.length);
		assertEquals(60, game.map.mapCols);
		assertEquals(3, game.player.spriteId);
		assertTrue(onMap(game.player));
		assertEquals(351, game.player.y);
		assertEquals(40, game.player.height);
	}

	@Test
	public void a2_keysWalkJumpAndFaceTheirWay() {
		Button p = place(100, 351);
		hold(RIGHT, 5);
		assertTrue(p.x > 110);
		assertEquals(1, p.facing);
		hold(LEFT, 3);
		assertEquals(0, p.facing);
		int x = p.x;
		press(UP);
		// press takes three frames in all, so the jump must already be above 340; twenty more
		// frames bring it back to 351 with no drift in x.
		assertTrue(p.y < 340);
		frames(20);
		assertEquals(351, p.y);
		assertEquals(x, p.x);
	}

	@Test
	public void a3_cameraFollowsAndStopsAtTheEdges() {
		place(60, 351);
		frames(30);
		// At x 60 the half-view offset would be negative, so the camera stops at 0; near x 930 it
		// stops at the map's pixel size, 960 by 384, minus the view.
		assertEquals(0, TileMap.cameraX);
		Button p = place(500, 351);
		frames(30);
		assertEquals(p.x - TileMap.viewWidth / 2, TileMap.cameraX);
		place(930, 351);
		frames(40);
		assertEquals(960 - TileMap.viewWidth, TileMap.cameraX);
		assertEquals(384 - TileMap.viewHeight, TileMap.cameraY);
		// The clamp applies at once, without any frames.
		game.map.setCameraPosition(-50, -50);
		assertEquals(0, TileMap.cameraX);
		assertEquals(0, TileMap.cameraY);
	}

	@Test
	public void a4_fireStrikesTheEnemyInFront() {
		// The test relies on the stage layout: at 620, facing right, the strike reaches the enemy
		// at 640 but not the one in slot 2.
		Button near = SpriteLayers.layers[1][1];
		Button far = SpriteLayers.layers[1][2];
		assertEquals(640, near.x);
		Button p = place(620, 351);
		p.facing = 1;
		press(FIRE);
		assertFalse(onMap(near));
		assertTrue(onMap(far));
	}

	@Test
	public void a5_inGameListResumesAndSaves() {
		Button p = place(300, 351);
		// Hiding during play opens the list (state 1) and leaves paused false, so LEFT moves the
		// cursor and not the player.
		MainCanvas.getInstance().hideNotify(); // hidden during play, as by a call
		waitScreen(GameState.class, 1);
		assertFalse(MainCanvas.paused);
		assertArrayEquals(new byte[] { 0, 3, 8, 4, 5 }, MainCanvas.menuItems[1]);
		hold(LEFT, 5);
		assertEquals(300, p.x);
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 0);
		assertSame(p, game.player);
		assertEquals(300, p.x);
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 1);
		// DOWN then FIRE takes the second list entry back to the title; afterwards the title
		// list's second entry holds item 2, which a6 picks.
		press(DOWN);
		press(FIRE);
		waitScreen(TitleScreen.class, 0);
		assertEquals(0, MainCanvas.getSaveInt1(0));
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		assertEquals(2, MainCanvas.menuItems[0][1]);
	}

	@Test
	public void a6_changeMapLoadsAndContinueComesBack() {
		// This starts on the title list left by a5, and the marker values set next can only return
		// through the save.
		press(DOWN);
		press(FIRE);
		waitScreen(GameState.class, 0);
		game.money = 55;
		game.experience = 66;
		game.level = 3;
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 1);
		// changeMap works while the list holds play: it loads 40 columns, puts the player at x 40,
		// and writes 1 to save ints 0 and 1.
		GameState.changeMap(1, 40, 200);
		assertEquals("Map0_0", MapResources.mapNames[GameState.currentStage]);
		assertEquals(40, game.player.x);
		assertEquals(40, game.map.mapCols);
		assertEquals(1, MainCanvas.getSaveInt1(0));
		assertEquals(1, MainCanvas.getSaveInt1(1));
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 0);
		frames(20);
		// Twenty frames let the player drop from y 200 to this map's floor at 287.
		assertEquals(287, game.player.y);
		// Money is zeroed so that only the saved data can bring back 55 on continue.
		game.money = 0;
		MainCanvas.loadSaveData(1);
		MainCanvas.setStateWithFade(2);
		waitScreen(TitleScreen.class, 0);
		press(FIRE);
		waitScreen(TitleScreen.class, 1);
		press(DOWN);
		press(FIRE);
		waitScreen(GameState.class, 0);
		assertEquals(1, GameState.currentStage);
		assertEquals(55, game.money);
		assertEquals(66, game.experience);
		assertEquals(3, game.level);
	}

	@Test
	public void a7_unreadableMapShowsTheMessageAndPlayGoesOn() {
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 1);
		// Stage 2 fails to load: the message shows at once, frames keep counting, and tiles stay
		// null until stage 0 is loaded again.
		GameState.changeMap(2, 40, 200);
		press(RIGHT_SOFT);
		assertEquals("加载异常", get(GameState.class, game, "message"));
		int frame = GameMain.frameCount;
		frames(5);
		assertTrue(GameMain.frameCount > frame);
		assertNull(game.map.tiles);
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 1);
		GameState.changeMap(0, 48, 351);
		press(RIGHT_SOFT);
		waitScreen(GameState.class, 0);
		assertNotNull(game.map.tiles);
	}

	@Test
	public void b1_sweepsStopAtFloorsWallsAndCeilings() {
		TileMap map = game.map;
		Button b = Button.create(3, 100, 200, (byte) 1);
		fall(map, b, 40);
		assertEquals(351, b.y);
		b.speedX = -6;
		for (int i = 0; i < 30; i++) {
			// speedX is set again on each pass, so the run does not depend on what resolveMovement
			// leaves in it.
			b.speedX = -6;
			map.resolveMovement(b);
		}
		assertEquals(16, b.x); // the wall of column 0 ends at 15
		b.setPosition(208, 351);
		b.speedY = -16;
		int top = 351;
		// Unhindered, the speeds -14, -12, -10, -8, -6 and -4 would lift the foot by 54 to 297, so
		// a top of 328 shows the stop.
		for (int i = 0; i < 6; i++) {
			fall(map, b, 1);
			top = Math.min(top, b.y);
		}
		assertEquals(288 + 40, top); // the head stops under the ceiling's bottom at 288
	}

	@Test
	public void b2_slopesCarryTheFootUpAndDown() {
		TileMap map = game.map;
		Button b = Button.create(3, 300, 351, (byte) 1);
		int top = 351;
		for (int i = 0; i < 20; i++) {
			b.speedX = 2;
			b.facing = 1;
			fall(map, b, 1);
			top = Math.min(top, b.y);
		}
		// Walking right at speed 2 must carry the foot up the slope by at least 14 pixels; once
		// the sprite stands still again it comes back to the floor at 351.
		assertTrue(b.x > 336);
		assertTrue(top <= 337);
		b.speedX = 4;
		fall(map, b, 5);
		b.speedX = 0;
		fall(map, b, 10);
		assertEquals(351, b.y);
		map.tileFlags[21][50] = 3; // facing left, a lone flag 3 slope rises from its own left edge
		b.setPosition(804, 344);
		b.speedY = 0;
		b.facing = 0;
		map.resolveMovement(b);
		// The flag is restored before the assertion, so a failure does not leave the changed map
		// for later tests.
		map.tileFlags[21][50] = -1;
		// 16 + 4 >> 1 groups as 20 >> 1 = 10, so the expected foot is 352 - 10 + 4 = 346.
		assertEquals(352 - (16 + 4 >> 1) + 4, b.y);
	}

	@Test
	public void b3_oneWayFloorHoldsUnlessCrouchingThrough() {
		TileMap map = game.map;
		Button b = Button.create(3, 450, 280, (byte) 1);
		fall(map, b, 20);
		assertEquals(303, b.y);
		GameState.passThroughEnabled = false;
		// Action 3 alone does not drop through while passThroughEnabled is false; once it is true,
		// the sprite falls to 351.
		b.action = 3;
		fall(map, b, 5);
		assertEquals(303, b.y);
		GameState.passThroughEnabled = true;
		fall(map, b, 20);
		assertEquals(351, b.y);
		b.action = 0;
		b.speedY = -16;
		fall(map, b, 30); // jumping up passes the floor from below, then lands on it
		assertEquals(303, b.y);
	}

	@Test
	public void b4_collisionBoxesStandOnTheFootPoint() {
		Button a = Button.create(23, 100, 100, (byte) 1);
		Button[] group = { Button.create(23, 124, 100, (byte) 1), Button.create(23, 110, 100, (byte) 1),
				Button.create(23, 100, 136, (byte) 1), Button.create(23, 90, 120, (byte) 1) };
		// The box starts 12 left of and 36 above the foot; at x 124 the neighbour's box begins
		// where a's box ends.
		assertEquals(-12, a.getFrameX(0));
		assertEquals(-36, a.getFrameY(0));
		assertFalse(SpriteLayers.collides(a, 0, group[0], 0)); // edges only touch
		assertArrayEquals(new byte[] { 1, 3 }, SpriteLayers.collidingIndices(a, 0, group, 0, false));
		// With the last argument true, only index 3 is returned instead of 1 and 3.
		assertArrayEquals(new byte[] { 3 }, SpriteLayers.collidingIndices(a, 0, group, 0, true));
	}
}
