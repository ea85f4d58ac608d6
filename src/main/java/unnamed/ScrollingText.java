/*
 * Word-wraps a string into lines that fit a box, with inline markup that switches style and
 * colors, then paints a window over those lines and moves it. wrapText must run before paintText,
 * which reads lines without a null check. wrapText fills lines and styleRuns and sets the sizes
 * the other two methods read. scrollOffset is the shared position: updateScroll moves it according
 * to scrollMode, and paintText turns it into a first line, a shift within a line and a scrollbar
 * thumb.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Scrolling, word-wrapping text panel. */
public final class ScrollingText {
	/**
	 * In mode 0, updateScroll uses index 0 for a line up, 1 for a line down, 2 for a page up and 3
	 * for a page down.
	 */
	public static final int[] keyMasks = {4100, 8448, 16400, 327712};
	/**
	 * This is the same array object as keyMasks, so writing one of its elements changes keyMasks
	 * for every panel.
	 */
	public int[]      keyGroups = keyMasks;

	/**
	 * Mode 0 scrolls by line or page on keys, mode 1 advances one page at a time, and mode 2
	 * scrolls by itself, entering from below.
	 */
	public int        scrollMode;

	/**
	 * wrapText sets this when text in mode 0 overflows maxHeight; the lines then wrap 5 pixels
	 * narrower and paintText draws a scrollbar.
	 */
	private boolean   scrollable;

	public int        textWidth;

	public int        textHeight;

	private int       baseWidth;

	private int       maxHeight;

	public String[]   lines;

	private int pageHeight;
	private int lineHeight;
	private int contentHeight;
	public int lineWidth;
	public int backgroundColor;
	public  int    textColor;

	public int        outlineColor;
	public int        scrollbarColor = 0xFF666666;
	public int        thumbColor     = 0xFFAAAAAA;

	/**
	 * Bit 1 sets the width to the widest line; bit 2 lets short text shrink the height; bit 4
	 * sizes the height to the whole text and skips the overflow check.
	 */
	public int        flags;

	public int fontStyle = 0;
	public int anchor = Graphics.TOP | Graphics.LEFT;

	public int scrollSpeed = 1;
	/**
	 * Counts consecutive mode 0 updates with any of the four key groups held; once it passes 5,
	 * keys repeat.
	 */
	private int holdCount = 0;

	private int scrollOffset;
	/**
	 * One int[5] per markup tag, in text order: the line index, the character offset in that line,
	 * then the style, text color and outline color from there on.
	 */
	private int[][]   styleRuns;
	public   int      fontSize   = Font.SIZE_SMALL;

	public ScrollingText(int scrollMode, int width, int height, int textColor, int outlineColor, int bgColor, int flags) {
		this.scrollMode = scrollMode;
		this.baseWidth = width;
		this.maxHeight = height;
		this.textColor = textColor;
		this.outlineColor = outlineColor;
		this.backgroundColor = bgColor;
		this.flags = flags;
		this.styleRuns = new int[0][];
	}

	public void wrapText(String text) {
		// The font is switched so that stringWidth measures with this panel's size; the previous
		// size is restored at the end.
		int prevFont = GameMain.font.getSize();
		GameMain.setFont(this.fontSize);
		this.clearLines();
		this.lineHeight = GameMain.fontHeight + 2;
		Vector lineList = new Vector();
		StringBuffer current = new StringBuffer();
		this.lineWidth = this.baseWidth;
		this.scrollable = false;
		int style = this.fontStyle;
		int colour = this.textColor;
		int outline = this.outlineColor;

		int i = 0;
		int textLen = text.length();
		while (i < textLen) {
			if (text.charAt(i) != '\n' && text.charAt(i) != '|') {
				// '`' starts a markup tag: `b / `c with six hex digits set the colors, `s with A/C/N/S sets the style
				if (text.charAt(i) == '`') {
					int runCount = this.styleRuns.length;
					int[][] oldRuns = this.styleRuns;
					this.styleRuns = new int[runCount + 1][];
					System.arraycopy(oldRuns, 0, this.styleRuns, 0, runCount);
					this.styleRuns[runCount] = new int[5];
					this.styleRuns[runCount][0] = lineList.size();
					this.styleRuns[runCount][1] = current.length();
					// The run is positioned at the current line and column. A letter other than b,
					// c or s still records a run, but only the backquote is skipped.
					switch (text.charAt(i + 1)) {
						case 'b':
							// ORing with 0xFF000000 forces the color opaque. i += 7 plus the ++i
							// below consumes the backquote, the letter and six hex digits.
							outline = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | -16777216;
							i += 7;
							break;
						case 'c':
							colour = Integer.valueOf(text.substring(i + 2, i + 8), 16).intValue() | -16777216;
							i += 7;
							break;
						case 's':
							switch (text.charAt(i + 2)) {
								case 'A':
									style = 495;
									break;
								case 'C':
									style = 170;
									break;
								case 'N':
									style = 0;
									break;
								case 'S':
									style = 256;
							}

							// Consumes three characters; an unknown style letter leaves the style
							// unchanged.
							i += 2;
					}

					this.styleRuns[runCount][2] = style;
					this.styleRuns[runCount][3] = colour;
					this.styleRuns[runCount][4] = outline;
				} else {
					current.append(text.charAt(i));
					// On overflow the character is taken back and i steps back, so the character
					// starts the next line. Example: lineWidth 100, "abc" 96 wide, "abcd" 104
					// wide: "abc" is pushed and 'd' is read again.
					if (GameMain.stringWidth(current.toString()) > this.lineWidth) {
						current.setLength(current.length() - 1);
						--i;
						lineList.addElement(current.toString());
						current.setLength(0);
					}
				}
			} else {
				// A line break ends the current line even if it is empty, so two in a row give a
				// blank line.
				lineList.addElement(current.toString());
				current.setLength(0);
			}

			// Pushes the last line. Text that ends in a line break gets an extra empty last line.
			if (i == textLen - 1) {
				lineList.addElement(current.toString());
			}

			// Overflow restarts wrapping from the first character with narrower lines and reset
			// styles; scrollable limits this to one restart. Example: lineHeight 14, maxHeight 60:
			// the fifth finished line gives 70, which is over 60.
			if (this.scrollMode == 0 && !this.scrollable && (this.flags & 4) == 0) {
				int newLines = lineList.size() * this.lineHeight;
				if (newLines > this.maxHeight || newLines == this.maxHeight && i < textLen - 1) {
					this.scrollable = true;
					i = -1;
					this.styleRuns = new int[0][];
					style = this.fontStyle;
					colour = this.textColor;
					outline = this.outlineColor;
					this.lineWidth = this.baseWidth - 5;
					lineList.removeAllElements();
					current.setLength(0);
				}
			}

			++i;
		}

		// Empty text skips the loop, which leaves zero lines and contentHeight 0.
		this.lines = new String[lineList.size()];
		lineList.copyInto(this.lines);
		lineList = null;
		text = null;
		this.contentHeight = this.lines.length * this.lineHeight;
		// Measured while the panel font is still set; 5 is added for the scrollbar.
		if ((this.flags & 1) != 0) {
			this.lineWidth = 0;

			for (i = 0; i < this.lines.length; ++i) {
				int width = GameMain.stringWidth(this.lines[i]);
				if (width > this.lineWidth) {
					this.lineWidth = width;
				}
			}

			this.textWidth = this.lineWidth;
			if (this.scrollable) {
				this.textWidth += 5;
			}
		} else {
			this.textWidth = this.baseWidth;
		}

		if ((this.flags & 4) != 0) {
			this.textHeight = this.contentHeight;
			this.pageHeight = this.contentHeight;
		} else {
			// Rounds down to whole lines: maxHeight 60 with lineHeight 14 gives 56.
			this.pageHeight = this.maxHeight / this.lineHeight * this.lineHeight;
			if ((this.flags & 2) != 0) {
				this.textHeight = this.contentHeight <= this.maxHeight ? this.contentHeight : this.pageHeight;
			} else {
				this.textHeight = this.maxHeight;
			}
		}

		// Starts one box height below, so in mode 2 the text rises in from the bottom edge.
		this.scrollOffset = this.scrollMode == 2 ? -this.textHeight : 0;
		GameMain.setFont(prevFont);
	}

	public void clearLines() {
		// When lines is null, styleRuns is left alone; on first use it is the constructor's empty
		// array.
		if (this.lines != null) {
			this.styleRuns = new int[0][];
			this.lines = null;
		}
	}

	public void paintText(Graphics g, int px, int py) {
		GameMain.fillRect(g, px, py, this.textWidth, this.textHeight, this.backgroundColor);
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		// The clip is narrowed to lineWidth, which keeps the 5-pixel scrollbar strip free of text;
		// the old clip is restored after drawing.
		g.clipRect(px, py, this.lineWidth, this.textHeight);
		int lineY;
		int startLine;
		if (this.scrollMode == 2 && this.scrollOffset < 0) {
			lineY = -this.scrollOffset;
			startLine = 0;
		} else {
			startLine = this.scrollOffset / this.lineHeight;
			lineY = -this.scrollOffset % this.lineHeight;
		}

		// Mode 1 stops at the whole-line pageHeight, so no partial line is drawn at the bottom.
		int limit = this.scrollMode == 1 ? this.pageHeight : this.textHeight;
		int prevFont = GameMain.font.getSize();
		GameMain.setFont(this.fontSize);
		int style = this.fontStyle;
		int colour = this.textColor;
		int outline = this.outlineColor;

		int k;
		// The style in effect at startLine comes from the last run on an earlier line; k then
		// points just past that run, or at 0 if there is none.
		for (k = this.styleRuns.length - 1; k >= 0; --k) {
			if (this.styleRuns[k][0] < startLine) {
				style = this.styleRuns[k][2];
				colour = this.styleRuns[k][3];
				outline = this.styleRuns[k][4];
				break;
			}
		}

		k++;

		for (int line = startLine; line < this.lines.length && lineY < limit; lineY += this.lineHeight) {
			int substrStart = 0;
			int x = px;

			// Each run on this line splits it: the text before the run is drawn in the old style,
			// x moves by its width, and the run's style takes over.
			for (int idx = k; idx < this.styleRuns.length; ++idx) {
				if (this.styleRuns[idx][0] == line) {
					String substr = this.lines[line].substring(substrStart, this.styleRuns[idx][1]);
					substrStart = this.styleRuns[idx][1];
					k = idx;
					GameMain.drawTextInBox(g, substr, colour, outline, x, py + lineY, this.lineWidth, GameMain.fontHeight, style, this.anchor);
					x += GameMain.stringWidth(substr);
					style = this.styleRuns[idx][2];
					colour = this.styleRuns[idx][3];
					outline = this.styleRuns[idx][4];
				}
			}

			GameMain.drawTextInBox(g, this.lines[line].substring(substrStart, this.lines[line].length()), colour, outline, x, py + lineY, this.lineWidth, GameMain.fontHeight, style, this.anchor);
			++line;
		}

		GameMain.setFont(prevFont);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		if (this.scrollable) {
			int sx = px + this.textWidth - 5;
			int sy = py + 5 - 1;
			int sh = this.textHeight - 8;
			GameMain.fillRectStyled(g, sx, py, 5, 5, Graphics.HCENTER, this.scrollbarColor);
			GameMain.fillRectStyled(g, sx, py + this.textHeight - 5, 5, 5, Graphics.HCENTER, this.scrollbarColor);
			GameMain.fillRectStyled(g, sx, sy, 5, sh, Graphics.HCENTER, this.scrollbarColor);
			// The thumb is the track scaled by the visible fraction, at least 1 pixel. Example:
			// textHeight 56, contentHeight 112: sh 48, thumbH 23; at scrollOffset 28, thumbY is
			// 23*28/56+1 = 12.
			int thumbH = (sh - 2) * this.textHeight / this.contentHeight;
			if (thumbH < 1) {
				thumbH = 1;
			}

			int thumbY = (sh - 2 - thumbH) * this.scrollOffset / (this.contentHeight - this.textHeight) + 1;
			// Single pixels form small arrowheads in the top and bottom caps.
			GameMain.fillRect(g, sx + 2, py + 1, 1, 1, this.thumbColor);
			GameMain.fillRect(g, sx + 1, py + 2, 1, 1, this.thumbColor);
			GameMain.fillRect(g, sx + 3, py + 2, 1, 1, this.thumbColor);
			GameMain.fillRect(g, sx + 2, py + this.textHeight - 2, 1, 1, this.thumbColor);
			GameMain.fillRect(g, sx + 1, py + this.textHeight - 3, 1, 1, this.thumbColor);
			GameMain.fillRect(g, sx + 3, py + this.textHeight - 3, 1, 1, this.thumbColor);
			GameMain.fillRect(g, sx + 1, sy + thumbY, 3, thumbH, this.thumbColor);
		}
	}

	public void paintAligned(Graphics g, int px, int py, int w, int h, int alignment) {
		int x = GameMain.alignX(this.textWidth, px, w, alignment);
		int y = GameMain.alignY(this.textHeight, py, h, alignment);
		this.paintText(g, x, y);
	}

	public boolean updateScroll() {
		// Null or empty lines return true at once, the same result as finishing the text.
		if (this.lines != null && this.lines.length != 0) {
			switch (this.scrollMode) {
				case 0:
					// This reads as (holdCount > 5 && isKeyHeldLast) || isKeyHeld, so a group acts
					// through isKeyHeld, or through isKeyHeldLast after more than five held
					// updates.
					if (this.holdCount > 5 && MainCanvas.isKeyHeldLast(this.keyGroups[0])
							|| MainCanvas.isKeyHeld(this.keyGroups[0])) {
						this.scrollOffset -= this.lineHeight;
					} else if (this.holdCount > 5 && MainCanvas.isKeyHeldLast(this.keyGroups[1])
							|| MainCanvas.isKeyHeld(this.keyGroups[1])) {
						this.scrollOffset += this.lineHeight;
					} else if (this.holdCount > 5 && MainCanvas.isKeyHeldLast(this.keyGroups[2])
							|| MainCanvas.isKeyHeld(this.keyGroups[2])) {
						this.scrollOffset -= this.pageHeight;
					} else if (this.holdCount > 5 && MainCanvas.isKeyHeldLast(this.keyGroups[3])
							|| MainCanvas.isKeyHeld(this.keyGroups[3])) {
						// Paging down at the bottom returns true to report the end, without
						// moving.
						if (this.scrollOffset >= this.contentHeight - this.textHeight) {
							return true;
						}

						this.scrollOffset += this.pageHeight;
					}

					if (MainCanvas.isKeyHeldLast(this.keyGroups[0] | this.keyGroups[1] | this.keyGroups[2] | this.keyGroups[3])) {
						++this.holdCount;
					} else {
						this.holdCount = 0;
					}

					// Clamps to the last full view, then to 0; in that order, text shorter than
					// the box stays at 0.
					if (this.scrollOffset + this.textHeight > this.contentHeight) {
						this.scrollOffset = this.contentHeight - this.textHeight;
					}

					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					}
					break;
				case 1:
					// Example: contentHeight 112, pageHeight 56: offset 0 goes to 56, then the
					// next press returns true.
					if (MainCanvas.isKeyHeld(this.keyGroups[3] | 0x8000000)
							|| MainCanvas.isKeyHeld(262176)) {
						if (this.scrollOffset + this.pageHeight < this.contentHeight) {
							this.scrollOffset += this.pageHeight;
						} else {
							return true;
						}
					}
					break;
				case 2:
					// Moves scrollSpeed pixels per update, four times that while keyGroups[1] is
					// held, and pauses while keyGroups[0] or bit 0x8000000 is held.
					if (!MainCanvas.isKeyHeldLast(this.keyGroups[0] | 0x8000000)) {
						if (MainCanvas.isKeyHeldLast(this.keyGroups[1])) {
							this.scrollOffset += this.scrollSpeed << 2;
						} else {
							this.scrollOffset += this.scrollSpeed;
						}
					}

					// Once the whole text has scrolled past the top, it restarts from below and
					// returns true; further calls scroll it again.
					if (this.scrollOffset >= this.contentHeight) {
						this.scrollOffset = -this.textHeight;
						return true;
					}
			}

			return false;
		} else {
			return true;
		}
	}
}
