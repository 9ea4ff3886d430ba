package items;

import javax.microedition.lcdui.Graphics;

import engine.Tileset;
import platform.Item;
import platform.Screen;

/**
 * Un objeto para mostrar un borde, con un size variable.
 */
public final class FrameBorder extends Item {
    public Tileset topCap, bottomCap, bodyTile;
            
    public FrameBorder(Screen owner, Tileset top, Tileset bottom, Tileset body, int innerHeight) {
        super(owner);
        topCap = top;
        bottomCap = bottom;
        bodyTile = body;

        // height includes both caps; innerHeight is the body between them.
        height = innerHeight + top.cellHeight + bottom.cellHeight;
    }
    
    public final void layout() {
    }
    
    public final void paint(Graphics g) {
        // Imprime la parte superior del marco
        topCap.drawFrame(g, 0, 0, x, y);

        // Imprime la parte central del marco
        for (int i = 0; i < height - topCap.cellHeight - bottomCap.cellHeight; i++) {
            // The body tile is drawn again at every pixel row between the caps, so any body height
            // is filled. The bottom cap is drawn last and covers whatever runs into it.
            bodyTile.drawFrame(g, 0, 0, x, y + topCap.cellHeight + i);
        }
        
        // Imprime la parte inferior del marco
        bottomCap.drawFrame(g, 0, 0, x, y + height - bottomCap.cellHeight);
    }
    
    public final boolean pollChanged() {
        return false;
    }

    public final boolean onKey(int keyMask) {
        return false;
    }
}
