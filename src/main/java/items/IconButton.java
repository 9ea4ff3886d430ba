package items;

import javax.microedition.lcdui.Graphics;

import engine.Tileset;
import platform.Item;
import platform.Screen;

/**
 * Un objeto que muestra un icono un botón.
 */
public final class IconButton extends Item {
    // La imagen que se utilizara para el boton.
    public Tileset icon;
    
    // Guarda las coordenadas en la imagen que se necesita copiar
    public int frameRow;
    public int frameCol;
    
    // Indica cuando el icono se animara o no
    public boolean animating;
       
    // Indica si el icono se puede cambiar de cuadro para indicar su precionado
    public boolean pressable;
    
    private int frameTick;
    
    private String label;
    
    /**
     * Crea un nuevo objeto de IconButton.
     */
    public IconButton(Screen owner, Tileset icon, int framerow, int framecol, boolean pressable, String label) {
        super(owner);
        
        this.icon = icon;
        this.frameRow = framerow;
        this.frameCol = framecol;
        
        // The size is fixed to one icon cell here, so layout has nothing to do.
        width = icon.cellWidth;
        height = icon.cellHeight;

        this.pressable = pressable;
        this.label = label;
    }
    
    public final boolean onKey(int keyMask) {
        return false;
    }
    
    /**
     * Imprime el icono y su etiqueta en su posición.
     * @param g
     */
    public final void paint(Graphics g) {
        // The pressed look is the next column.
        if (pressable && isCurrent()) {
            icon.drawFrame(g, frameRow, frameCol + 1, x, y);
        }
        else {
            icon.drawFrame(g, frameRow, frameCol, x, y);
        }

        if (label != null) {
            // The label is centered on the icon. A 32-pixel cell with a 20-pixel label starts it 6
            // pixels in.
            font.drawString(g, x + (width - font.stringWidth(label)) / 2,
                y + (height - font.lineHeight) / 2 - 1, label);            
        }
    }
    
    public final boolean pollChanged() {
        if (animating) {
            // Moves one frame every 5 polls. frameCol steps up to icon.columns, then frameRow
            // steps up to icon.rows, then both wrap to the first frame.
            frameTick = (frameTick + 1) % 5;
            
            if (frameTick == 0) {
                frameCol += 1;
                                          
                if (frameCol >= icon.columns) {
                    frameCol = 0;
                    frameRow += 1;

                    if (frameRow >= icon.rows) {
                        frameRow = 0;
                    }
                }

                return true;
            }
        }
        
        return false;      
    }
    
    public final void layout() {
    }
}
