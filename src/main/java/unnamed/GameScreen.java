/*
 * A contract for a screen: setup, an update step, and painting onto a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	void init();

	void update();
	
	void paint2(Graphics g);
}
