package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API class, which no package serves: a Canvas that takes the whole
 * screen, nothing more.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Nokia's FullCanvas throws on addCommand; this stub does not.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
