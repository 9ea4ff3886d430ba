/*
 * Shows one string in the item's font at its position. Layout sizes the item to the string's pixel
 * width and one line height. It never reports a change and never consumes a key.
 */
package items;

import javax.microedition.lcdui.Graphics;

import platform.Item;
import platform.Screen;

/**
 * Un objeto para mostrar un simple texto.
 */
public class TextLabel extends Item {
    public String text;
    
    public TextLabel(Screen owner, String text) {
        super(owner);
        clipped = true;
        this.text = text;
    }
    
    public void layout() {
        height = font.lineHeight;
        width = font.stringWidth(text);
    }

    public void paint(Graphics g) {
        font.drawString(g, x, y, text);
    }
    
    public boolean pollChanged() {
        return false;
    }

    public final boolean onKey(int keyMask) {
        return false;
    }
}
