/*
 * Holds the mission table read from a resource and tracks one current mission through its steps.
 * The event hooks for dialog end, kills and automatic steps all call advance. advance acts only
 * when the event type matches the current step's type. It then moves the step forward or counts
 * progress, and on the last step it grants rewards once and marks the mission finished. Its
 * boolean result tells the hook whether to show a completion message. All tracking state is
 * static; getMission and advance need the table loaded, which startMission does lazily.
 */
package unnamed;

import java.io.DataInputStream;

public class Mission {
	private static boolean debug = false;

	/**
	 * Position in missions of the active mission, or -1 for none; advance does nothing while it is
	 * negative.
	 */
	public static int currentIndex = -1;

	private short id;

	private String[][] texts;

	private String[][] descriptions;

	private short[][] rewards;

	/**
	 * One row per step, as advance reads it: event type, target, count or amount, stage, and a
	 * message flag that is 0 to show the message.
	 */
	private short[][] sequence;

	private byte step;

	private boolean finished;

	/**
	 * Matches counted toward the current kill or collect step; reset to 0 when the step's count is
	 * reached.
	 */
	private int progress;

	private static Mission[] missions;

	public short getId() {
		return this.id;
	}

	public byte getStep() {
		return this.step;
	}

	public boolean isFinished() {
		return this.finished;
	}

	public String[][] getTexts() {
		return this.texts;
	}

	public String[][] getDescriptions() {
		return this.descriptions;
	}

	public short[][] getSequence() {
		return this.sequence;
	}

	public static Mission getMission(int missionId) {
		if (debug) {
			System.out.println("Get the missionArr [" + missionId + "]!");
		}
		// Indexes by array position, not by the mission's id field; the table must already be
		// loaded.
		return missions[missionId];
	}

	/**
	 * Fills missions from /mission.dat: a count, then for each mission its id, its texts (a
	 * count of dialog lines of name, head id, side and text), its descriptions (a count of rows,
	 * each a count of strings), its rewards (a count of item and amount pairs) and its steps (a
	 * count of rows of five values), in DataInputStream order.
	 */
	public static void loadMissions() {
		try {
			DataInputStream in = new DataInputStream(GameMain.instance.getClass().getResourceAsStream("/mission.dat"));
			missions = new Mission[in.readShort()];
			for (int m = 0; m < missions.length; m++) {
				Mission mission = missions[m] = new Mission();
				mission.id = in.readShort();
				mission.texts = new String[in.readByte()][4];
				for (int i = 0; i < mission.texts.length; i++) {
					for (int j = 0; j < 4; j++) {
						mission.texts[i][j] = in.readUTF();
					}
				}
				mission.descriptions = new String[in.readByte()][];
				for (int i = 0; i < mission.descriptions.length; i++) {
					mission.descriptions[i] = new String[in.readByte()];
					for (int j = 0; j < mission.descriptions[i].length; j++) {
						mission.descriptions[i][j] = in.readUTF();
					}
				}
				mission.rewards = new short[in.readByte()][2];
				mission.sequence = new short[in.readByte()][5];
				// Both row counts come before any values, so the file holds the reward count, the
				// step count, all reward pairs, then all step rows.
				short[][][] tables = { mission.rewards, mission.sequence };
				for (int t = 0; t < 2; t++) {
					for (int i = 0; i < tables[t].length; i++) {
						for (int j = 0; j < tables[t][i].length; j++) {
							tables[t][i][j] = in.readShort();
						}
					}
				}
			}
			in.close();
		} catch (Exception ex) {
			// A read failure is only printed, leaving the table filled as far as reading got.
			ex.printStackTrace();
		}
	}

	/**
	 * Makes the mission with this id the active one, from its first step.
	 */
	public static void startMission(int missionId) {
		if (missions == null) {
			loadMissions();
		}
		// The scan never stops early, so if two missions share an id the last one becomes current.
		for (int m = 0; m < missions.length; m++) {
			if (missions[m].id == missionId) {
				missions[m].step = 0;
				missions[m].progress = 0;
				missions[m].finished = false;
				currentIndex = m;
			}
		}
	}

	public static void onDialogDone() {
		boolean needMsg = advance(0,
				DialogScene.dialogId, 0);
		if (needMsg) {
			GameState.getInstance().showMessage("对话完成!");
		}
	}

	public static void onKill(int spriteId) {
		boolean needMsg = advance(1, spriteId, 0);
		if (needMsg) {
			GameState.getInstance().showMessage("击杀完成!");
		}
	}

	public static void advanceAutoSteps() {
		// A give step and a following discard step can both pass in one call, because the first
		// advance moves step before the second checks it.
		advance(3, 0, 0);
		advance(4, 0, 0);
	}

	private static boolean advance(int eventType, int target, int parm2) {
		if (currentIndex < 0) {
			return false;
		}
		// Only an event of the current step's type is handled; any other type returns false with
		// no change.
		if (eventType == missions[currentIndex].sequence[missions[currentIndex].step][0]) {
			Mission mission = missions[currentIndex];
			boolean showFinishMsg = mission.sequence[mission.step][4] == 0;
			switch (mission.sequence[mission.step][0]) {
			case 0:
				if (debug) {
					System.out.println("MISSION:::update the dialog step.....");
				}
				if (debug) {
					System.out.println("对话……");
				}
				// Column 1 is mapped to a speaker id through GameState, and column 3 must equal
				// the current stage.
				if (target == GameState.getInstance().getSpeakerId(
						mission.sequence[mission.step][1])
						&& GameState.currentStage == mission.sequence[mission.step][3]) {
					if (mission.step == mission.sequence.length - 1) {
						if (!mission.finished) {
							giveRewards();
						}
						mission.finished = true; // Last step completes mission
					} else {
						mission.step++;
					}
				}
				break;
			case 1:
			case 2:
				if (debug) {
					System.out
							.println("MISSION:::update the kill/collect step.....");
					System.out
							.println("tem.sequence[tem.step][1]======" + mission.sequence[mission.step][1]);
					System.out.println("parm1======" + target);
				}
				if (target == mission.sequence[mission.step][1]) {
					mission.progress++;
					// Example: a count of 3 in column 2 means the third matching kill completes
					// the step, while the first two return false.
					if (mission.progress == mission.sequence[mission.step][2]) {
						if (mission.step == mission.sequence.length - 1) {
							if (!mission.finished) {
								giveRewards();
							}
							mission.finished = true;
						} else {
							mission.step++;
						}
						mission.progress = 0;
					} else {
						showFinishMsg = false;
					}
				} else {
					showFinishMsg = false;
				}
				break;
			case 3:
				if (debug) {
					System.out.println("MISSION:::update to the give step.....");
					System.out.println("系统给予");
					System.out.println("ItemDefine.ALL_ITEM_NUM======" + 48);
					System.out.println("parm1======" + mission.sequence[mission.step][1]);
					System.out.println("parm2======" + mission.sequence[mission.step][2]);
				}
				if (mission.sequence[mission.step][1] == 48) // 48: Currency item
				{
					GameState.getInstance().money += mission.sequence[mission.step][2];
				} else if (mission.sequence[mission.step][1] == 49) {
					GameState.getInstance().experience += mission.sequence[mission.step][2];
				}
				mission.step++;
				break;
			case 4:
				if (debug) {
					System.out
							.println("MISSION:::update to the discard step.....");
				}
				mission.step++;
				break;
			case 5:
				mission.step++;
			}
			return showFinishMsg;
		}
		return false;
	}

	/**
	 * Grants the current mission's reward pairs: item 62 adds the amount to money, item 63 adds it
	 * to experience, and other items are skipped.
	 */
	private static void giveRewards() {
		if (missions[currentIndex].rewards.length == 0) {
			return;
		}
		for (int idx = 0; idx < missions[currentIndex].rewards.length; idx++) {
			System.out
					.println("missionArr[curIndex].award[i][1]===="
							+ missions[currentIndex].rewards[idx][1]);
			if (missions[currentIndex].rewards[idx][0] == 62) {
				GameState.getInstance().money += missions[currentIndex].rewards[idx][1];
			} else if (missions[currentIndex].rewards[idx][0] == 63) {
				GameState.getInstance().experience += missions[currentIndex].rewards[idx][1];
			}
		}
	}
}
