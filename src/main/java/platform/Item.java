/*
 * Base type for widgets that a Screen positions, lays out, polls for changes and paints; layout
 * must set height, which the screen uses to stack items.
 */
package platform;

import engine.Font;

import javax.microedition.lcdui.Graphics;

public abstract class Item {
    public Screen owner;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible;
    public boolean clipped; // Whether the background under this item is repainted before it on partial redraws
    public Font font;

    public Item(Screen owner) {
        this.owner = owner;
        visible = true;
    }

    public abstract void paint(Graphics g);

    public abstract void layout();

    public abstract boolean onKey(int keys);

    public abstract boolean pollChanged();

    /**
     * Needs the owner to hold at least one selectable item, since Screen.current reads
     * selectableItems at selectedIndex.
     */
    public final boolean isCurrent() {
        return owner.current() == this;
    }
}
