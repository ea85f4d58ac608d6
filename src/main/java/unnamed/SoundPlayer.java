/*
 * Manages a growing array of media players, one per loaded sound, and tracks at most one as
 * current. loadSound appends a player built from resource bytes, with the MIME type chosen from
 * the first byte. playSound starts a sound only when volume is above zero and no player is
 * running. stop, resume and rewind act on the current sound. Volume starts at 0, so nothing plays
 * until setVolume sets a positive level. Media errors are swallowed, leaving a null slot or no
 * change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static Player[] players = new Player[0];

	static Object[][] objects = new Object[0][];

	private static byte volume;

	private static byte currentIndex = -1;

	private final static String[] MIME_TYPES = { "audio/x-wav", "audio/midi",
			"audio/x-tone-seq", "audio/amr" };

	/**
	 * Maps the data's first byte to a MIME_TYPES index: 82 gives wav, 77 midi, 35 amr, and any
	 * other byte the tone sequence type.
	 */
	private final static int mimeTypeIndex(int formatCode) {
		switch (formatCode & 0xFF) {
		case 82:
			return 0;
		case 77:
			return 1;
		case 35:
			return 3;
		}
		return 2;
	}
	public final static void loadSound(int resourceId, int loopCount) {
		int currentLength = players.length;
		Player[] tempPlayers = players;
		// The array grows by one per call, so sound indices follow load order and the first load
		// is index 0.
		players = new Player[currentLength + 1];
		System.arraycopy(tempPlayers, 0, players, 0, currentLength);
		byte[] data = GameMain.loadData(resourceId);
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
		
		try {
			players[currentLength] = Manager.createPlayer(inputStream,
					MIME_TYPES[mimeTypeIndex(data[0])]);
			
			players[currentLength].realize();
			players[currentLength].prefetch();
			players[currentLength].setLoopCount(loopCount);
		} catch (IOException ex) {
		}  catch (MediaException ex) {
			if (players[currentLength] != null) {
				players[currentLength].close();
				players[currentLength] = null;
			}
		}
	}
	public final static synchronized void playSound(int soundIndex) {
		// No new sound starts while any player is in the STARTED state, so a running sound is
		// never cut off.
		if (volume > 0 && !isPlaying()) {
			try {
				if (players[soundIndex] != null) {
					currentIndex = (byte) soundIndex;
					players[soundIndex].setMediaTime(0L);
					players[soundIndex].start();
				}
			} catch (MediaException ex) {

			}
		}
	}
	public final static void stopSound() {
		try {
			if (currentIndex >= 0) {
				players[currentIndex].stop();
			}
		} catch (MediaException ex) {
		}
	}
	public final static void resumeSound() {
		try {
			if (currentIndex >= 0 && volume > 0 && !isPlaying()) {
				players[currentIndex].start();
			}
		} catch (MediaException ex) {
		}
	}
	public final static void stopAndRewind() {
		try {
			if (currentIndex >= 0) {
				players[currentIndex].stop();
				players[currentIndex].setMediaTime(0L);
			}
		} catch (MediaException ex) {
		}
		// Clearing the index makes resumeSound do nothing until playSound picks a sound again.
		currentIndex = -1;
	}
	public final static void release() {
		stopAndRewind();
		for (int soundIndex = players.length - 1; soundIndex >= 0; soundIndex--) {
			if (players[soundIndex] != null) {
				players[soundIndex].close();
			}
		}
		// This must be the last call, since every other method reads players.length.
		players = null;
	}
	public final static void setVolume(int level) {
		// Kept as a byte for the play checks, and also passed unchanged to each player's
		// VolumeControl.
		volume = (byte) level;
		for (int soundIndex = players.length - 1; soundIndex >= 0; soundIndex--) {
			if (players[soundIndex] != null) {
				((VolumeControl) players[soundIndex].getControl("VolumeControl"))
						.setLevel(level);
			}
		}
	}
	public final static boolean isPlaying() {
		for (int soundIndex = players.length - 1; soundIndex >= 0; soundIndex--) {
			if (players[soundIndex] != null
					&& players[soundIndex].getState() == Player.STARTED) {
				return true;
			}
		}
		return false;
	}
}
