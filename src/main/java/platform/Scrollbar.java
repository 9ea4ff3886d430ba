/*
 * Scroll indicator whose thumb size comes from the ratio of view height to content height;
 * registering with its owner lets scrollBy update its offset, and subclasses draw it.
 */
package platform;

import javax.microedition.lcdui.Graphics;

public class Scrollbar extends Item {
    protected int scrollOffset;
    protected int thumbHeight;
    protected int remaining;

    public Scrollbar(Screen owner) {
        super(owner);
        owner.scrollbar = this;
    }

    public void paint(Graphics g) {
    }

    public final void layout() {
        int contentHeight = this.owner.nextY + this.owner.bottomPadding - this.owner.viewY;
        // viewHeight 200, a track height of 100 and content of 400 give a thumb of 50, remaining
        // 200, and a visible bar.
        this.thumbHeight = this.owner.viewHeight * this.height / contentHeight;
        this.visible = this.thumbHeight < this.height;
        this.remaining = contentHeight - this.owner.viewHeight;
        this.scrollOffset = 0;
    }

    public final boolean pollChanged() {
        return false;
    }

    public final boolean onKey(int keys) {
        return false;
    }
}
