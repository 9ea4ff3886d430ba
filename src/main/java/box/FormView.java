package box;

import javax.microedition.lcdui.Graphics;

import platform.Item;

/**
 * The screen that Game fills for each state; current is the one shown.
 */
final class FormView extends platform.Screen {
    public static FormView current;

    /** Resource id of the melody being fetched: the key it is cached under. */
    public int blobSlot;

    public FormView(engine.Screen surface) {
        super(surface);
    }

    public void paintContent(Graphics g) {
        // Items stay between the title and the soft keys; the title label opens the clip again.
        g.setClip(0, viewY, viewWidth, viewHeight);
        // The selection band is painted only on full redraws; partial redraws leave it where it
        // is.
        if (needsRedraw) paintHeader(g);
    }

    /**
     * Marks the selected item.
     */
    public void paintHeader(Graphics g) {
        if (hasSelectable) {
            Item item = current();
            g.setColor(0xD8E4FF);
            // The band reaches one pixel above and below the item and stops 6 pixels short of the
            // right edge.
            g.fillRect(0, item.y - 1, viewWidth - 6, item.height + 2);
        }
    }

    public void layout() {
    }

    public boolean onKey(int keys) {
        return Game.instance.onKey(keys);
    }

    public void animateMove(Item previous, Item next, int previousY) {
        // The positions are ignored; a full redraw moves the band.
        needsRedraw = true;
    }

    public void update() {
        handleInput();
    }

    public void render(Graphics g) {
        paint(g);
    }

    public void onShow() {
        needsRedraw = true;
    }

    public void onExit() {
    }
}
