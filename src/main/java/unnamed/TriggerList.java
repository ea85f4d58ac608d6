/*
 * Holds one trigger record at a time, read from a numbered list resource, and checks it against
 * game state. trigger tests each required field, where -1 means no requirement. When all fields
 * pass and no mission is active, it starts a mission or runs a script, then loads the next
 * numbered record. Without an active mission, the mission and step requirements are only logged
 * and do not block. The record number is kept in save value 13, so the constructor resumes from
 * the saved record and each load stores the new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class TriggerList {
	private short listId;

	private byte requiredStage;

	private byte requiredMission;

	private byte requiredStep;

	/**
	 * Four bounds passed to CollisionUtil.pointInRect; setting all four to -1 turns the area check
	 * off.
	 */
	private short[] requiredArea;

	private byte requiredLevel;

	private int requiredMoney;

	private short scriptId;

	private short missionId;

	private static boolean debug = false;

	private static TriggerList instance;

	private void log(String msg) {
		if (debug) {
			System.out.println(msg);
		}
	}

	public static TriggerList getInstance() {
		if (instance == null) {
			instance = new TriggerList();
		}
		return instance;
	}

	public static void setInstance(TriggerList list) {
		instance = list;
		TileMap.fadeEnabled = false;
	}

	private TriggerList() {
		// When save value 0 is exactly 0, the record number is reset to 0 first, so reading starts
		// from list0.dat.
		if (MainCanvas.getSaveInt1(0) == 0) {
			MainCanvas.setSaveInt1(13, 0);
			MainCanvas.writeSaveData(1);
		}
		this.load(MainCanvas.getSaveInt1(13));
	}

	public void load(int listIndex) {
		try {
			InputStream resourceStream = GameMain.midlet.getClass()
					.getResourceAsStream("/list" + listIndex + ".dat");
			DataInputStream stream = new DataInputStream(resourceStream);
			// Field order in the file: id, stage, mission, step, four area shorts, level, money as
			// an int, script id, mission id.
			this.listId = stream.readShort();
			this.requiredStage = stream.readByte();
			this.requiredMission = stream.readByte();
			this.requiredStep = stream.readByte();
			this.requiredArea = new short[4];
			for (int i = 0; i < 4; i++) {
				this.requiredArea[i] = stream.readShort();
			}
			this.requiredLevel = stream.readByte();
			this.requiredMoney = stream.readInt();
			this.scriptId = stream.readShort();
			this.missionId = stream.readShort();
			resourceStream.close();
			// The saved number is the id read from the file, not listIndex, and the record loaded
			// after a trigger is that id + 1.
			MainCanvas.setSaveInt1(13, this.listId);
			MainCanvas.writeSaveData(1);
		} catch (Exception ex) {
			// A failure is only printed: fields read before it are replaced, the rest keep their
			// old values, and the save is not updated.
			ex.printStackTrace();
		}
	}

	public void trigger(Mission activeMission, int stage, int playerTileX,
			int playerTileY, int playerLevel, int money) {
		this.log("*********************************************");
		this.log("The cur list id is:" + this.listId);
		boolean canTrigger = true;
		if (this.requiredStage != -1 && this.requiredStage != stage) {
			this.log("Required stage num is " + this.requiredStage);
			this.log("Your stage num is " + stage);
			canTrigger = false;
		}
		if (this.requiredMission != -1) {
			if (activeMission == null) {
				this.log("You do not have any mission.");
			} else if (this.requiredMission != activeMission.getId()) {
				this.log("Required mission id is " + this.requiredMission);
				this.log("Your mission id is" + activeMission.getId());
				canTrigger = false;
			}
		}
		if (this.requiredStep != -1) {
			if (activeMission == null) {
				this.log("You do not have any mission.");
			} else if (this.requiredStep != activeMission.getStep()) {
				// A required step equal to the current step passes even if the mission is
				// unfinished; a required step of 100 passes any step once the mission is finished.
				if (this.requiredStep == 100) {
					if (!activeMission.isFinished()) {
						this.log("The mission is not finished yet....");
						canTrigger = false;
					}
				} else {
					this.log("Required mission step is " + this.requiredStep);
					this.log("Your mission status is " + activeMission.getStep());
					canTrigger = false;
				}
			}
		}
		if ((this.requiredArea[0] != -1 || this.requiredArea[1] != -1
				|| this.requiredArea[2] != -1 || this.requiredArea[3] != -1)
				&& !CollisionUtil.pointInRect(playerTileX, playerTileY,
						this.requiredArea[0], this.requiredArea[1],
						this.requiredArea[2], this.requiredArea[3])) {
			this.log("Out of range....");
			canTrigger = false;
		}
		if (this.requiredLevel != -1 && this.requiredLevel != playerLevel) {
			this.log("Required player lv is " + this.requiredLevel);
			this.log("Your lv is:" + playerLevel);
			canTrigger = false;
		}
		// Level and money must match exactly, so a required 100 fails with 150.
		if (this.requiredMoney != -1 && this.requiredMoney != money) {
			this.log("Required money " + this.requiredMoney);
			this.log("But you have " + money);
			canTrigger = false;
		}
		// Fires only when no mission is active and skip mode is off.
		if (canTrigger && activeMission == null && !GameState.skipMode) {
			this.log("Finally come to the update list.....");
			// If scriptId is -1 the mission starts; otherwise, if missionId is -1, the script
			// runs. Both 0, or neither -1, only logs.
			if (this.scriptId == 0 && this.missionId == 0) {
				this.log("You set both script id and mission id to zero, what are you thinking about....");
			} else if (this.scriptId == -1 || this.missionId == -1) {
				if (this.scriptId == -1) {
					GameState.getInstance().startMission(this.missionId);
				} else {
					GameState.getInstance().runScript(this.scriptId);
				}
			} else {
				this.log("Sorry, i do not suggest that you triger script and mission simultaneously...");
			}
			// The next record is loaded whenever the conditions pass, including the cases that
			// only log.
			this.load(this.listId + 1);
		}
	}
}
