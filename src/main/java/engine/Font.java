package engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font made of one glyph image plus a 256-entry table. Each entry keeps the glyph's x
 * offset in the image in bits 0 to 7, its width in bits 8 to 12 and its image row in bits 13 and
 * up. The glyph sits at y = row × lineHeight.
 */
public final class Font {
    private int[] glyphs;
    
    public Image image;
    
    public int lineHeight;
    
    public Font(String fileName) {
        try {
            // The file holds one byte with lineHeight, then 256 big-endian 16-bit entries. image
            // is not loaded here and must be assigned before drawString is used.
            InputStream stream = getClass().getResourceAsStream(fileName);
            lineHeight = stream.read();
            glyphs = new int[256];
            
            for (int i = 0; i < 256; i++) {
                glyphs[i] = stream.read() << 8;
                glyphs[i] += stream.read();
            }
            stream.close();
        } catch (IOException ex) {
        }
    }
    
    public final int charWidth(char c) {
        if (c == 32) {
            // Space is not looked up in the table; it is given half the line height, 3 less at a
            // line height of 17.
            return lineHeight == 17 ? (lineHeight >> 1) - 3 : lineHeight >> 1;
        } else if (c == '\r') {
            return lineHeight >> 1;
        } else {
            int index = c;
            
            if ((c > 1039) && (c < 1104)) {
                // Cyrillic 1040 to 1103 moves down by 848 into slots 192 to 255, so 1040 becomes
                // 192. ё and Ё use slots 229 and 197.
                index -= 1039 - 191;
            } else {
                if (c == 1105) {
                    index = 197 + 32;
                } else if (c == 1025) {
                    index = 197;
                } else if ((c < 32) || (c >= 256)) {
                    // Control characters and code points drawString skips have no width.
                    return 0;
                }
            }
            
            return (glyphs[index] & 0x1F00) >> 8;
        }
    }
    
    public final int stringWidth(String str) {
        if (str == null) return 0;
            int width = 0;
            int l = str.length();

            for (int i = 0; i < l; i++) {
                width += charWidth(str.charAt(i));
            }
            
            return width;
    }
    
    public final void drawString(Graphics g, int x, int y, String text) {
        int index, ix, iImgX, iWidth, clip_x = g.getClipX(), clip_y = g.getClipY(),
            clip_width = g.getClipWidth(), clip_height = g.getClipHeight(), clip_right;
        
        
        clip_right = clip_x + clip_width;
        ix = x;

        // text must not be null; unlike stringWidth, this method has no null check.
        for (int l = text.length(), i = 0; i < l; i++) {
            index = text.charAt(i);

            if (index == ' ' || index == '\r') {
                // Space and CR draw no glyph; they advance by the width charWidth gives them.
                ix += charWidth((char) index);
            } else {
                // Verifica si el carácter es una letra cirílica
                if ((index > 1039) && (index < 1104)) {
                    index -= 1039 - 191;
                } else {
                    // Verifica si el carácter es la letra "ё" 
                    if (index == 1105) {
                        index = 197 + 32;
                    }
                    // Verifica si el caracter es la letra "Ё" 
                    else if (index == 1025) {
                        index = 197;
                    }
                    // Si el carácter no está en la fuente, se omite
                    else if ((index < 32) || (index >= 256)) {
                        // Control characters and unmapped code points above 255 draw nothing and
                        // do not advance.
                        continue;
                    }
                }

                // Obtiene el ancho en pixeles del glifo
                iWidth = (glyphs[index] & 0x1F00) >> 8;

                // Calcula la posición de la imagen para que el glifo quede en "ix"
                iImgX = ix - (glyphs[index] & 0xFF);


                // Después de este if, se calcula el ancho real del glifo en pixeles con el clipping
                // realizado, y se mueve "ix" al nuevo lugar.
                // Solamente se imprime lo que se pueda
                if (ix < clip_x) {
                    if ((ix + iWidth) <= clip_x) {
                        ix += iWidth;
                        continue;
                    } else {
                        // When a glyph starts left of the clip, its hidden part is trimmed. iImgX
                        // is left unchanged, so the image stays aligned and only the visible
                        // columns show. Example: ix 8, width 6 and clip_x 10 draw 4 columns
                        // starting at x 10.
                        iWidth -= (clip_x - ix);
                        ix = clip_x;
                    }
                }

                if (ix + iWidth > clip_right) {
                    if (ix < clip_right) {
                        iWidth = clip_right - ix;
                    } else {
                        // The first glyph that starts at or past the right clip edge ends the
                        // string.
                        break;
                    }
                }

                // The glyph's clip lies within the caller's clip.
                g.setClip(clip_x, clip_y, clip_width, clip_height);
                g.clipRect(ix, y, iWidth, lineHeight);

                // The y shift selects the glyph's row in the image.
                g.drawImage(image, iImgX, y - ((glyphs[index] >> 13)* lineHeight), Graphics.TOP | Graphics.LEFT);

                ix += iWidth;
            }
        }    
        
        // Restores the caller's clip, which each glyph narrowed.
        g.setClip(clip_x, clip_y, clip_width, clip_height);
    }
}
