package engine;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tileset {
    public Image image;
    
    public int cellWidth, cellHeight;
    
    public byte columns, rows;
    
    public Tileset(String imageName, byte columns, byte rows) throws IOException {
        image = Image.createImage(imageName);
        this.columns = columns;
        this.rows = rows;
        // Integer division, so leftover pixels at the right or bottom edge are never drawn.
        cellWidth = image.getWidth() / columns;
        cellHeight = image.getHeight() / rows;
    }
    
    public Tileset(Image image) {
        this.image = image;
        columns = 1;
        rows = 1;
        
        cellWidth = image.getWidth() / columns;
        cellHeight = image.getHeight() / rows;
    }
    
    /**
     * Dibuja una parte especifica de la imagen, de acuerdo a la fila y columna.
     */
    public final void drawFrame (Graphics g, int row, int column, int x, int y) {
        // Obtiene los parámetros del graphics donde se imprimira la imagen
        int clip_x = g.getClipX(), clip_y = g.getClipY(), clip_width = g.getClipWidth(), clip_height = g.getClipHeight();

        // Configura el clip
        g.setClip(x, y, cellWidth, cellHeight);

        // Se pone la imagen
        g.drawImage(image, x - column * cellWidth, y - row * cellHeight, 0);

        // Se regresa el clipping
        g.setClip(clip_x, clip_y, clip_width, clip_height);
    }
}
