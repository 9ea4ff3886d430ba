/*
 * Draws a horizontal bar that either fills in timed steps (fixed mode) or shows a segment sliding
 * across it (otherwise), and acts as the screen's scene. start installs the bar as
 * Screen.surface.scene, resets the fill and arms a Timer task that sets tickReady after stepDelay.
 * Each advance call waits for that flag, widens the fill and arms the next tick, so the steps are
 * paced by the timer. render draws the frame, and update turns the pressed keys into
 * Navigation.abortCode values and moves the sliding segment.
 */
package box;

import engine.Listener;
import platform.Screen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class AnimatedBar implements Listener {
	/**
	 * Set from the Timer thread and read in busy-wait loops, so it is volatile.
	 */
	public volatile boolean tickReady;
	/**
	 * Fixed mode repaints only while this is set, and render clears it after each repaint.
	 */
	public boolean dirty;
	public boolean enabled;
	public boolean fixed;

	public int width;
	public int height;
	public int border;
	public int x;
	public int y;
	public int innerWidth;
	public int fillWidth;
	public int stepWidth;
	public int stepDelay;
	public int stepIndex;
	public int stepCount;
	public int barLength;
	private int scrollOffset;
	private Timer timer;
	public static String pendingText = "";
	public static int pendingY = 0;

	public AnimatedBar(int w, int h, int b, boolean act, boolean fixed, int length) {
		timer = new Timer();
		enabled = act;
		width = w;
		height = h;
		border = b;
		// The inner width leaves out the border on both sides plus one frame pixel per side: width
		// 100 and border 3 give 92.
		innerWidth = width - (border * 2) - 2;
		fillWidth = 0;
		scrollOffset = 0;
		this.fixed = fixed;
		barLength = length;
	}

	public final void setSteps(int count, int delay) {
		stepDelay = delay;
		stepCount = count;
		// Integer division: an inner width of 92 over 10 steps gives 9 per step, and the final
		// step snaps the fill to the full width. A count of zero throws ArithmeticException.
		stepWidth = innerWidth / count;
	}

	/**
	 * This needs start to have armed the first tick, or the wait never ends. It blocks the calling
	 * thread until the previous delay has passed.
	 */
	public final void advance() {
		while (tickReady != true) {
			Thread.yield();
		}
		fillWidth += stepWidth;
		stepIndex += 1;
		// The flag is cleared before the next task is scheduled, so the task's set cannot be lost.
		tickReady = false;
		dirty = true;
		this.timer.schedule(new TimerTask() {
			public final void run() {
				AnimatedBar.this.tickReady = true;
			}
		}, stepDelay);
		// On the last step the bar is forced full, and the call waits one more delay so the full
		// bar stays on screen.
		if (stepIndex == stepCount) {
			fillWidth = innerWidth;
			while (tickReady != true) {
				Thread.yield();
			}
		}
	}

	public final void start() {
		Screen.surface.scene = this;
		fillWidth = 0;
		stepIndex = 0;
		tickReady = false;
		dirty = true;
		this.timer.schedule(new TimerTask() {
			public final void run() {
				AnimatedBar.this.tickReady = true;
			}
		}, stepDelay);
	}

	public final void onExit() {
	}

	public final void onShow() {
		dirty = true;
	}

	public final void render(Graphics g) {
		// Any queued text line is drawn once. pendingY then moves down one font line, so the next
		// message stacks below it.
		if (pendingText != "") {
			Game.instance.font.drawString(g, 10, pendingY, pendingText);
			pendingText = "";
			pendingY += Game.instance.font.lineHeight;
		}

		if (fixed == true) {
			if (dirty) {
				g.setColor(10777495);
				g.fillRect(x, y, width - 1, height - 1);

				g.setColor(8606075);
				g.drawRect(x, y, width - 1, height - 1);

				// The clip is only fillWidth wide, so the full-width stripes below show just the
				// filled part.
				g.setClip(x + border + 1, y + border + 1, fillWidth, height
						- (border * 2) - 2);

				g.setColor(16710908);
				g.fillRect(x + border + 1, y + border + 1, width
						- (border * 2) - 2, 1);
				g.setColor(11105178);
				g.fillRect(x + border + 1, y + border + 1 + 1, width
						- (border * 2) - 2, 1);
				g.setColor(15051467);
				g.fillRect(x + border + 1, y + border + 1 + 2, width
						- (border * 2) - 2, 1);
				g.setColor(5386573);
				g.fillRect(x + border + 1, y + border + 1 + 3, width
						- (border * 2) - 2, 1);

				// Restores a full 240 by 320 clip.
				g.setClip(0, 0, 240, 320);
				dirty = false;
			}
		} else {
			// The sliding mode redraws on every frame and ignores dirty.
			g.setColor(10777495);
			g.fillRect(x, y, width - 1, height - 1);

			g.setColor(8606075);
			g.drawRect(x, y, width - 1, height - 1);

			g.setClip(x + border + 1, y + border + 1, width
					- (border * 2) - 2, height - (border * 2) - 2);

			g.setColor(16710908);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1,
					barLength, 1);
			g.setColor(11105178);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1 + 1,
					barLength, 1);
			g.setColor(15051467);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1 + 2,
					barLength, 1);
			g.setColor(5386573);
			g.fillRect(x + border + 1 + scrollOffset, y + border + 1 + 3,
					barLength, 1);

			g.setClip(0, 0, 240, 320);
		}
		Game.instance.repaintPending = false;
	}

	public final void update() {
		int keyState;
		// Key bits 4, 64 and 128 set abort codes 1, 2 and 3, but only while the bar is enabled.
		if (((keyState = Screen.surface.getKeyStates()) & 4) != 0) {
			if (enabled == true)
				Navigation.abortCode = 1;
		}
		// Codes 2 and 3 are also blocked by Navigation.notPicture; a later key in the same frame
		// overrides an earlier one.
		if ((keyState & 64) != 0) {
			if ((enabled == true) && (!Navigation.notPicture))
				Navigation.abortCode = 2;
		}
		if ((keyState & 128) != 0) {
			if ((enabled == true) && (!Navigation.notPicture))
				Navigation.abortCode = 3;
		}
		if (!fixed) {
			// The segment moves 5 pixels per update. Once past the inner width it wraps to
			// -barLength + border, so it comes in again from the left. With barLength 30 and
			// border 3 that is -27.
			scrollOffset += 5;
			if (scrollOffset > innerWidth) {
				scrollOffset = -barLength + border;
			}
		}
	}
}
