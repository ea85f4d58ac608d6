/*
 * Plays the opening story of a new game and checks what the scripts, dialogs, area trigger and
 * mission do. The a-tests run in name order on one session: a1 samples each frame until the skip
 * hint shows, a2 closes it with key 0, a3 ends the dialog, and a4 and a5 start mission 0 and
 * finish it until map 1 is up. The b-tests write small list and script files into
 * target/test-classes and run TriggerList and ScriptRunner on them directly. message reads the
 * private text only while its timer runs, so an expired message reads as null.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	static GameState game;

	@BeforeClass
	public static void boot() {
		game = newGame();
	}

	static String message() {
		return (Integer) get(GameState.class, game, "messageTimer") > 0 ? (String) get(GameState.class, game, "message") : null;
	}

	@Test
	public void a1_openingScriptRunsItsCommands() {
		// Each effect may last only a few frames, so the flags gather what was seen over the whole
		// loop.
		boolean bars = false, shake = false, flash = false, added = false, placed = false;
		int fades = 0;
		String said = null;
		while (!TileMap.skipHintVisible) {
			frames(1);
			bars |= (Integer) get(ScriptRunner.class, null, "barHeight") == 30;
			// 1 << fadeDirection sets one bit per direction seen, so 2 + 4 + 8 + 16 needs
			// directions 1 to 4 each to occur.
			fades |= TileMap.fadeEnabled ? 1 << TileMap.fadeDirection : 0;
			shake |= game.map.shakeVertical;
			flash |= !game.map.active;
			added |= game.getSpeakerId(5) == 42;
			placed |= added && ((Button[]) get(GameState.class, game, "actors"))[5].x == 880;
			// Only the first message shown is kept.
			said = said == null ? message() : said;
			assertTrue(GameState.skipMode);
		}
		assertEquals("to and from black and white", 2 + 4 + 8 + 16, fades);
		assertTrue("" + bars + shake + flash + added + placed, bars && shake && flash && added && placed);
		assertEquals("山贼来了！", said);
		Button npc = SpriteLayers.layers[1][0];
		assertEquals(30, npc.spriteId);
		assertEquals(120, npc.x);
		assertEquals(1, GameState.progressFlags[0][3]);
		assertEquals(1, GameState.progressFlags[4][2]);
		assertEquals(0, GameState.progressFlags[4][3]);
		// Sprite 42, added as actor 5 during the script, must be gone from layer 1 once the script
		// ends.
		for (int i = 0; i < SpriteLayers.layers[1].length; i++) {
			assertNotEquals(42, SpriteLayers.layers[1][i].spriteId);
		}
		game.map.startShake(true, false, (byte) 4, (byte) 16); // a sideways shake runs too
		game.map.updateShake();
		assertTrue(game.map.shakeDuration > 0 && game.map.shakeOffset != 0);
	}

	@Test
	public void a2_keyZeroEndsTheTextOverlay() {
		frames(5);
		assertTrue(TileMap.skipHintVisible);
		press(KEY0);
		frames(2);
		assertFalse(TileMap.skipHintVisible);
	}

	@Test
	public void a3_dialogShowsSpeakerAndEndsWithTheKeys() {
		waitFor("dialog", () -> DialogScene.active);
		Object scene = get(DialogScene.class, null, "instance");
		assertEquals("侍女", get(DialogScene.class, scene, "speakerName"));
		assertEquals(1, get(DialogScene.class, scene, "headSide"));
		assertNotNull(get(DialogScene.class, scene, "headImage"));
		press(FIRE);
		assertFalse(DialogScene.active);
		waitFor("script end", () -> !GameState.skipMode);
	}

	@Test
	public void a4_areaTriggerStartsTheMissionAndSavesTheChain() {
		// Save int 13 holds 1 until the player stands at (100, 351); then the trigger starts
		// mission 0 and raises it to 2.
		assertEquals(1, MainCanvas.getSaveInt1(13));
		frames(5);
		assertEquals(-1, Mission.currentIndex);
		game.player.setPosition(100, 351);
		frames(3);
		assertEquals(0, Mission.currentIndex);
		assertEquals(2, MainCanvas.getSaveInt1(13));
	}

	@Test
	public void a5_missionStepsRewardsAndTheWayToMapOne() {
		// Talking to the NPC pays 50 as the give step. A strike at 620 does not end the mission,
		// but one at 700 does, for a total of 150 money and 50 experience. Map 1 then loads and
		// save int 13 becomes 3.
		int money = game.money;
		int experience = game.experience;
		game.player.setPosition(100, 351);
		game.player.facing = 1;
		press(FIRE);
		assertTrue(DialogScene.active);
		press(FIRE);
		press(FIRE);
		assertFalse(DialogScene.active);
		assertEquals("对话完成!", message());
		frames(2);
		assertEquals(money + 50, game.money); // the give step
		game.player.setPosition(620, 351);
		press(FIRE);
		assertFalse(Mission.getMission(0).isFinished());
		game.player.setPosition(700, 351);
		press(FIRE);
		assertEquals("击杀完成!", message());
		assertTrue(Mission.getMission(0).isFinished());
		assertEquals(money + 150, game.money);
		assertEquals(experience + 50, game.experience);
		waitFor("map 1", () -> GameState.currentStage == 1 && !GameState.skipMode);
		assertEquals(money + 150, game.money);
		assertEquals(3, MainCanvas.getSaveInt1(13));
		assertEquals(40, game.player.x);
		// The instance and save int 13 are cleared, so list id 3 can only come back from slot 1.
		TriggerList.setInstance(null);
		MainCanvas.setSaveInt1(13, 0);
		MainCanvas.loadSaveData(1);
		assertEquals(3, ((Short) get(TriggerList.class, TriggerList.getInstance(), "listId")).intValue());
	}

	/**
	 * Layout: id short; stage, mission and step bytes; four area shorts; level byte; money int;
	 * then shorts -1 and 0. Fields left at -1 drop out, as list 902 fires with stage and area at
	 * -1.
	 */
	static void list(int n, int stage, int mission, int step, int[] area, int level, int money) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/list" + n + ".dat"));
		out.writeShort(n);
		out.writeByte(stage);
		out.writeByte(mission);
		out.writeByte(step);
		for (int i = 0; i < 4; i++) {
			out.writeShort(area[i]);
		}
		out.writeByte(level);
		out.writeInt(money);
		out.writeShort(-1);
		out.writeShort(0);
		out.close();
	}

	/** Whether list n fires for these values: it then starts mission 0. */
	static boolean fires(int n, Mission active, int stage, int x, int y, int level, int money) {
		TriggerList list = TriggerList.getInstance();
		list.load(n);
		// The index is reset so that a start can only come from this call.
		Mission.currentIndex = -1;
		list.trigger(active, stage, x, y, level, money);
		return Mission.currentIndex == 0;
	}

	@Test
	public void b1_eachTriggerConditionMustHold() throws Exception {
		int[] none = { -1, -1, -1, -1 };
		// Read as x, y, width, height, the area 5, 5, 2, 2 covers 5 and 6 on each axis: (6, 6)
		// fires, but x 7 and y 4 do not. Level 2 and money 71 also fail against 3 and 70.
		list(900, 1, -1, -1, new int[] { 5, 5, 2, 2 }, 3, 70);
		assertTrue(fires(900, null, 1, 6, 6, 3, 70));
		assertFalse(fires(900, null, 0, 6, 6, 3, 70));
		assertFalse(fires(900, null, 1, 7, 6, 3, 70));
		assertFalse(fires(900, null, 1, 6, 4, 3, 70));
		assertFalse(fires(900, null, 1, 6, 6, 2, 70));
		assertFalse(fires(900, null, 1, 6, 6, 3, 71));
		list(901, -1, -1, -1, none, -1, -1);
		Mission.startMission(0);
		assertFalse(fires(901, Mission.getMission(0), 1, 0, 0, 0, 0)); // never while a mission runs
		GameState.skipMode = true;
		assertFalse(fires(901, null, 1, 0, 0, 0, 0));
		GameState.skipMode = false;
		// List 902 names mission 5, step 100, yet still fires with no mission active.
		list(902, -1, 5, 100, none, -1, -1);
		assertTrue(fires(902, null, 1, 0, 0, 0, 0));
	}

	static Vector commands(ScriptRunner r, String name) {
		return (Vector) get(ScriptRunner.class, r, name);
	}

	@Test
	public void b2_scriptQueueBlocksUnlessTypeEightOverlaps() throws Exception {
		// Format: a command count, then for each command a type byte, an argument count byte and
		// UTF arguments. This script is a wait, two type 8 states, and a type 12 showing "x".
		DataOutputStream out = new DataOutputStream(new FileOutputStream("target/test-classes/script900.dat"));
		String[][] script = { { "9", "2" }, { "8", "0", "2", "3", "1" }, { "8", "0", "2", "1", "0" }, { "12", "x" } };
		out.writeShort(script.length);
		for (int i = 0; i < script.length; i++) {
			out.writeByte(Integer.parseInt(script[i][0]));
			out.writeByte(script[i].length - 1);
			for (int k = 1; k < script[i].length; k++) {
				out.writeUTF(script[i][k]);
			}
		}
		out.close();
		press(RIGHT_SOFT); // the list pauses play while the runner is stepped here
		waitScreen(GameState.class, 1);
		ScriptRunner r = new ScriptRunner();
		r.loadScript(900);
		assertEquals(4, commands(r, "pendingCommands").size());
		r.processCommands(); // the wait starts
		r.processCommands(); // the overlapping state starts beside it
		assertEquals(2, commands(r, "activeCommands").size());
		r.processCommands(); // the wait ends; the blocking state must wait for the other
		assertEquals(2, commands(r, "pendingCommands").size());
		// After four more steps one command is still pending, and four more leave the runner idle
		// with "x" as the message.
		for (int i = 0; i < 4; i++) {
			r.processCommands();
		}
		assertEquals(1, commands(r, "pendingCommands").size());
		for (int i = 0; i < 4; i++) {
			r.processCommands();
		}
		assertTrue(r.isIdle());
		assertEquals("x", message());
		// Closes the list so play goes on.
		press(RIGHT_SOFT);
	}
}
