package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game screen, screen 6. State 0 plays the current stage, state 1 is the in-game list.
 */
public class GameState implements GameScreen, ColorPalettes {
	private static GameState instance;

	/**
	 * The new game's stats, in the order MainCanvas.updateMenu saves them: slot 1 ints 2, 3, 6, 5,
	 * the bases of 7 and 8, then 9, 10 and the money of 12.
	 */
	public static final int[] startValues = { 10, 10, 5, 5, 50, 30, 0, 0, 100 };

	/**
	 * Item counts and story flags, saved at the end of slot 1; item id n is the n-th cell.
	 */
	public static byte[][] progressFlags = { new byte[7], new byte[7], new byte[7], new byte[4],
			new byte[10], new byte[13] };

	public static int currentStage;

	/**
	 * True while a script runs; triggers wait for it.
	 */
	public static boolean skipMode;

	public static boolean skipPressed;

	public static boolean passThroughEnabled = true;

	public static boolean tilesVisible = true;

	public int money;

	public int experience;

	public int level;

	/**
	 * The Button the camera follows: the player, unless a script took the camera.
	 */
	public Button trackedObject;

	public Button player;

	public TileMap map;

	private SpriteLayers layers = new SpriteLayers();

	/**
	 * One per scene object of the map, null where the object is only a place.
	 */
	private Button[] actors = new Button[0];

	private int[] actorTimers = new int[0];

	private ScriptRunner script = new ScriptRunner();

	private String message;

	private int messageTimer;

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	public void init() {
		switch (MainCanvas.currentState) {
		case 0:
			MainCanvas.releaseMenuResources();
			// A pause on another screen, or while the list was up, is not handed on.
			MainCanvas.setPaused(false);
			// Back from the in-game list, play goes on where it stopped.
			if (MainCanvas.previousState != 1) {
				experience = MainCanvas.getSaveInt1(4);
				level = MainCanvas.getSaveInt1(11);
				money = MainCanvas.getSaveInt1(12);
				// A script still running from earlier play is discarded.
				script = new ScriptRunner();
				// x of -1 leaves the player where the map places it.
				loadStage(MainCanvas.getSaveInt1(1), -1, 0);
			}
			break;
		case 1:
			MainCanvas.loadMenu(1, 0, 0);
			break;
		}
	}

	/**
	 * Loads the stage's map with one Button per scene object that names a sprite; the player, the
	 * one named "zhujue", goes to (x, y) when x is not negative.
	 */
	private void loadStage(int stage, int x, int y) {
		currentStage = stage;
		map = new TileMap(stage);
		map.configureScroll(0, 0, 0, 0, 0, 0);
		layers = new SpriteLayers();
		player = null;
		int count = map.sceneObjects == null ? 0 : map.sceneObjects.length;
		// actors and actorTimers are indexed like map.sceneObjects, so an actor number is also a
		// scene-object number.
		actors = new Button[count];
		actorTimers = new int[count];
		for (int i = 0; i < count; i++) {
			FrameInfo place = map.sceneObjects[i];
			for (int id = 0; id < ResourceTables.spriteNames.length; id++) {
				// An object with no name gets no Button. The first sprite name that matches wins.
				if (place.name.length() > 0 && place.name.equals(ResourceTables.spriteNames[id])) {
					addActor(i, place.layer, id, true);
					actors[i].facing = place.mirror == 0 ? 1 : 0;
					// Sprite id 3 is the player. If several objects use it, the last one is taken.
					if (id == 3) {
						player = actors[i];
					}
					break;
				}
			}
		}
		trackedObject = player;
		if (player != null) {
			if (x >= 0) {
				player.setPosition(x, y);
			}
			// Uses 100 rather than the 25 used in play, so a new map opens on the player instead
			// of sliding to it.
			map.followTarget(player.x, player.y, 100, 100);
		}
	}

	public void save() {
		// Slot 1 int 0 keeps the farthest stage reached and is never lowered.
		MainCanvas.setSaveInt1(0, Math.max(MainCanvas.getSaveInt1(0), currentStage));
		MainCanvas.setSaveInt1(1, currentStage);
		MainCanvas.setSaveInt1(4, experience);
		MainCanvas.setSaveInt1(11, level);
		MainCanvas.setSaveInt1(12, money);
		MainCanvas.writeSaveData(1);
	}

	/**
	 * Loads map number map with the player at map pixel (x, y), and saves the current and farthest
	 * stage.
	 */
	public static void changeMap(int map, int x, int y) {
		getInstance().loadStage(map, x, y);
		getInstance().save();
	}

	public void update() {
		switch (MainCanvas.currentState) {
		case 0:
			play();
			break;
		case 1:
			switch (MainCanvas.updateMenu()) {
			// -2 from the list goes back to play. 3 saves and fades to screen 2.
			case -2:
				MainCanvas.setPendingState(0);
				break;
			case 3:
				save();
				MainCanvas.setStateWithFade(2);
				break;
			}
			break;
		}
	}

	private void play() {
		if (messageTimer > 0) {
			messageTimer--;
		}
		// Hidden during play (a call, pauseApp): play waits in the list until the player goes back.
		if (MainCanvas.paused || !skipMode && !DialogScene.active && MainCanvas.isKeyHeld(0x20000)) {
			MainCanvas.setPaused(false);
			MainCanvas.setPendingState(1);
			return;
		}
		// A map that could not be read shows only its message.
		if (map.tiles == null || player == null) {
			return;
		}
		script.processCommands();
		script.updateBars();
		// Worked out after the script's step, so a script that ends this frame frees the controls
		// at once.
		skipMode = !script.isIdle();
		if (!skipMode && trackedObject == null) {
			// A script may clear the camera target; once it ends, the camera goes back to the
			// player.
			trackedObject = player;
		}
		if (TileMap.skipHintVisible && MainCanvas.isKeyHeld(0x1)) {
			skipPressed = true;
		}
		boolean talking = DialogScene.active;
		if (talking) {
			DialogScene.getInstance().update();
		}
		// Horizontal speed lasts only while a key is held. Vertical speed carries over for
		// gravity.
		player.speedX = 0;
		if (!skipMode && !talking) {
			if (MainCanvas.isKeyHeldAny(0x4010)) {
				player.speedX = -4;
				player.facing = 0;
			} else if (MainCanvas.isKeyHeldAny(0x8040)) {
				player.speedX = 4;
				player.facing = 1;
			}
			player.action = MainCanvas.isKeyHeldAny(0x2100) ? 3 : 0;
			// A jump starts only when the player is blocked one pixel below, that is, when it
			// stands on something.
			if (MainCanvas.isKeyHeld(0x1004) && map.isBlockedY(player, 1)) {
				player.speedY = -16;
			}
			if (MainCanvas.isKeyHeld(0x40020)) {
				fire();
			}
		}
		// Gravity adds 2 a frame, up to a fall speed of 12. A jump of -16 rises for 7 frames: 14 +
		// 12 + … + 2 = 56 pixels.
		player.speedY = Math.min(player.speedY + 2, 12);
		map.resolveMovement(player);
		if (trackedObject != null) {
			map.followTarget(trackedObject.x, trackedObject.y, 25, 25);
		}
		map.updateShake();
		map.updateFlash();
		Mission.advanceAutoSteps();
		Mission active = Mission.currentIndex < 0 ? null : Mission.getMission(Mission.currentIndex);
		if (active != null && active.isFinished()) {
			// A finished mission is cleared before the triggers run, so they see no mission.
			Mission.currentIndex = -1;
			active = null;
		}
		// The foot point in tiles.
		TriggerList.getInstance().trigger(active, currentStage, player.x / map.tileWidth,
				player.y / map.tileHeight, level, money);
	}

	/**
	 * Talks to an NPC the player stands at, or strikes the enemies (group 1) within reach in front
	 * of it.
	 */
	private void fire() {
		// The player is moved 16 pixels forward only to test reach. The matching move at the end
		// must always run, or the player drifts.
		player.move(player.facing == 1 ? 16 : -16, 0);
		Button[] npcs = group(0);
		byte[] hits = SpriteLayers.collidingIndices(player, 0, npcs, 0, true);
		// An NPC only talks while a mission runs. Otherwise an NPC in reach does not stop the
		// strike.
		if (hits.length > 0 && Mission.currentIndex >= 0) {
			DialogScene.getInstance().start(Mission.getMission(Mission.currentIndex).getTexts(),
					npcs[hits[0]].spriteId);
		} else {
			Button[] enemies = group(1);
			hits = SpriteLayers.collidingIndices(player, 0, enemies, 0, false);
			for (int i = 0; i < hits.length; i++) {
				Button enemy = enemies[hits[i]];
				for (int a = 0; a < actors.length; a++) {
					if (actors[a] == enemy) {
						// hideActor reads the slot, so the slot is cleared only after it.
						hideActor(a);
						actors[a] = null;
					}
				}
				// Reported once for each enemy struck.
				Mission.onKill(enemy.spriteId);
			}
		}
		player.move(player.facing == 1 ? -16 : 16, 0);
	}

	/**
	 * The shown actors of one scene-object group, the player left out.
	 */
	private Button[] group(int group) {
		Button[] result = new Button[0];
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i] != player && actors[i].visible
					&& map.sceneObjects[i].group == group) {
				result = Button.resizeArray(result, result.length, 1);
				result[result.length - 1] = actors[i];
			}
		}
		return result;
	}

	public void paint2(Graphics g) {
		MainCanvas.fillScreen(g, 0xFF7EC0EE);
		if (map.tiles != null) {
			map.applyShake(g);
			map.render(g);
			// The shake's offset is undone so the bars, the dialog and the message do not shake.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			script.drawBars(g);
			if (DialogScene.active) {
				DialogScene.getInstance().draw(g);
			}
		}
		if (messageTimer > 0) {
			drawWindow(g, MainCanvas.viewX, MainCanvas.viewY + 40, MainCanvas.viewWidth, GameMain.fontHeight + 8);
			GameMain.drawTextInBox(g, message, 0xFF000000, 0xFFFFFFFF, MainCanvas.viewX, MainCanvas.viewY + 44,
					MainCanvas.viewWidth, GameMain.fontHeight, 0, Graphics.HCENTER | Graphics.TOP);
		}
		map.drawSkipHint(g);
		if (MainCanvas.currentState == 1) {
			MainCanvas.drawMenu(g);
		}
	}

	private static int colour(int palette, int index) {
		short[] rgb = palettes[palette][index];
		// Palette channels are 0 to 255 and come out opaque.
		return 0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	/**
	 * A panel in the light colour of palette 0, framed in its dark one.
	 */
	public void drawWindow(Graphics g, int x, int y, int w, int h) {
		// Lowers the alpha to 0xDD, so the panel is slightly see-through.
		GameMain.fillRect(g, x, y, w, h, colour(0, 0) & 0xDDFFFFFF);
		GameMain.drawFrame(g, x, y, w, h, 2, colour(0, 1));
	}

	/**
	 * A small tab in the dark colour of palette 2, framed in the light colour of palette 1.
	 */
	public void drawWindowFrame(Graphics g, int x, int y, int w, int h) {
		GameMain.fillRect(g, x, y, w, h, colour(2, 1));
		GameMain.drawFrame(g, x, y, w, h, 1, colour(1, 0));
	}

	/**
	 * Shows s on the message line for two seconds.
	 */
	public void showMessage(String s) {
		message = s;
		messageTimer = 30;
	}

	public void startMission(int id) {
		Mission.startMission(id);
	}

	public void runScript(int id) {
		script.loadScript(id);
	}

	/**
	 * Adds n of item id, the id-th cell of progressFlags.
	 */
	public void addItem(int id, int n) {
		for (int row = 0; row < progressFlags.length; row++) {
			if (id < progressFlags[row].length) {
				// Id 22 is row 3, cell 1, since the first three rows hold 21 cells. Ids past 47
				// change nothing.
				progressFlags[row][id] += n;
				return;
			}
			id -= progressFlags[row].length;
		}
	}

	/**
	 * Sets the story flag at row, col of progressFlags.
	 */
	public void setFlag(int row, int col) {
		progressFlags[row][col] = 1;
	}

	/**
	 * Clears the story flag at row, col of progressFlags.
	 */
	public void clearFlag(int row, int col) {
		progressFlags[row][col] = 0;
	}

	/**
	 * Event 0 shakes the map, event 1 flashes it.
	 */
	public void triggerEvent(int id) {
		if (id == 0) {
			map.startShake(false, true, (byte) 4, (byte) 16);
		} else {
			map.startFlash(8);
		}
	}

	/**
	 * The sprite id of actor, or -1 when it is no sprite.
	 */
	public int getSpeakerId(int actor) {
		return actor < actors.length && actors[actor] != null ? actors[actor].spriteId : -1;
	}

	/**
	 * Puts a new Button of spriteId at the place of scene object actor, as that actor, on layer;
	 * shown puts it on the map at once.
	 */
	public void addActor(int actor, int layer, int spriteId, boolean shown) {
		FrameInfo place = map.sceneObjects[actor];
		if (actors[actor] != null) {
			// The old Button is taken out of the layers so it is not drawn alongside the new one.
			layers.removeSprite(actors[actor]);
		}
		actors[actor] = Button.create(spriteId, place.offsetX, place.offsetY, (byte) layer);
		actors[actor].visible = shown;
		layers.addSprite(layer, actors[actor]);
	}

	/**
	 * Moves actor to the place of scene object place.
	 */
	public void setActorPosition(int actor, int place) {
		actors[actor].setPosition(map.sceneObjects[place].offsetX, map.sceneObjects[place].offsetY);
	}

	/**
	 * Moves actor by (speedX, speedY) a frame until it is at map pixel (x, y); true once there.
	 */
	public boolean moveActor(int actor, int x, int y, int speedX, int speedY) {
		Button a = actors[actor];
		// Each step is clipped to the distance left, so the actor never overshoots: 5 pixels away
		// at speed 8, it moves 5.
		a.move(Math.max(-Math.abs(x - a.x), Math.min(Math.abs(x - a.x), speedX * (x < a.x ? -1 : 1))),
				Math.max(-Math.abs(y - a.y), Math.min(Math.abs(y - a.y), speedY * (y < a.y ? -1 : 1))));
		return a.x == x && a.y == y;
	}

	/**
	 * Walks actor at speed towards the x of scene object place, facing its way, then turns it to
	 * facing (1 right, 0 left); true once there.
	 */
	public boolean walkActor(int actor, int place, int speed, int facing) {
		Button a = actors[actor];
		int dx = map.sceneObjects[place].offsetX - a.x;
		a.facing = dx < 0 ? 0 : 1;
		// Clipped to the distance left, so the actor stops exactly on the place.
		a.move(Math.max(-speed, Math.min(speed, dx)), 0);
		if (a.x == map.sceneObjects[place].offsetX) {
			a.facing = facing;
			return true;
		}
		return false;
	}

	/**
	 * Turns actor to facing (1 right, 0 left) and shows frame; true at once.
	 */
	public boolean turnActor(int actor, int facing, int frame) {
		actors[actor].facing = facing;
		actors[actor].frame = frame;
		return true;
	}

	/**
	 * Gives actor the action for frames frames, then action 0 again; true when the time is up.
	 */
	public boolean setActorState(int actor, int action, int frames) {
		actors[actor].action = action;
		// The timer counts calls. With frames = 3, the fourth call returns true and resets it for
		// the next use.
		if (++actorTimers[actor] > frames) {
			actorTimers[actor] = 0;
			actors[actor].action = 0;
			return true;
		}
		return false;
	}

	/**
	 * Shows each frame of actor's sprite once, one a game frame; true after the last.
	 */
	public boolean playActorAnimation(int actor) {
		Button a = actors[actor];
		// The frame goes back to 0 after the last one, ready for the next play.
		if (++a.frame >= MainCanvas.imageCache[a.spriteId].length) {
			a.frame = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves the camera a quarter of the way to actor each frame; true once it stops moving.
	 */
	public boolean focusActor(int actor) {
		int x = TileMap.cameraX;
		int y = TileMap.cameraY;
		map.followTarget(actors[actor].x, actors[actor].y, 25, 25);
		// Done when this frame's follow step moved the camera by nothing.
		return x == TileMap.cameraX && y == TileMap.cameraY;
	}

	/**
	 * Takes actor off the map; true at once.
	 */
	public boolean hideActor(int actor) {
		// The slot keeps its Button, so the actor can still be moved or shown again.
		actors[actor].visible = false;
		layers.removeSprite(actors[actor]);
		return true;
	}
}
