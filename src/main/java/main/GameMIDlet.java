/*
 * Starts the canvas loop on its own thread at construction, sends pause and resume to sound and
 * the canvas, and exits once that loop's update call returns.
 */
package main;

import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;
import unnamed.MainCanvas;
import unnamed.SoundPlayer;

public class GameMIDlet extends MIDlet implements Runnable {

	public GameMIDlet() {
		GameMain.midlet = this;
		new Thread(this).start();
	}

	public void startApp() {
		SoundPlayer.resumeSound();
	}

	public void pauseApp() {
		SoundPlayer.stopSound();
		MainCanvas.paused = true;
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
		MainCanvas.getInstance().update();
		destroyApp(true);
	}
}
