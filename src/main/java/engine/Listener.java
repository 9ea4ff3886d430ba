/*
 * Scene callbacks: Screen calls update every frame, render unless paused, onShow when shown,
 * onExit on finishing.
 */
package engine;

import javax.microedition.lcdui.Graphics;

public interface Listener {
    public void update();
    public void render(Graphics graphics);
    public void onShow();
    public void onExit();
}
