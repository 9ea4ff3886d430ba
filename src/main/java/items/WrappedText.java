package items;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import platform.Item;
import platform.Screen;

/**
 * Representa un texto que se va a dividir en varias líneas para un objeto.
 */
public final class WrappedText extends Item {
    /**
     * El modo de alineamiento para el texto (1 = centrado).
     */
    public byte align = 0;
    
    /**
     * El texto completo.
     */
    public String text;
    
    // Posiciones en el texto donde termina cada línea
    public Vector lineBreaks;
    
    public int visibleTop;
    
    public WrappedText(Screen owner, String text) {
        super(owner);
        clipped = true;
        this.text = text;
    }
    
    /**
     * lineBreaks holds 0 and then the end of each line, so line k spans entries k-1 to k, and
     * height is the number of lines × lineHeight. Run this again after text or width changes.
     */
    public final void layout() {
        int index = 0, pixels = 0,
        w = 0, iTextLength = text.length(), iPosUltSpace = 0;
        
        boolean breakFound=false;
        char singleChar;
        lineBreaks = new Vector();
        
        // Guarda el primer valor en 0, indicando que en la posición 0, se acaba una cadena iniciada en 0.
        lineBreaks.addElement(new Integer(0));
        // Lines whose top lies above this view position at layout time are never painted.
        visibleTop = owner.viewY;
        
        while (index < iTextLength) {
            pixels = 0; w = 0; breakFound=false;
            
            // Aquí se decide en que parte cortar el texto. De acuerdo al espacio en pixeles. Se deja de recorrer el texto en esté while,
            // cuando se ocupe la máxima cantidad de pixeles disponibles por línea.
            // Se recorre hasta que pixels sea igual o mayor a width, esto indica que ya se ocupó todo las línea, 
            // y que tenemos que empezar una nueva línea.
            while (pixels < width) {
                
                // Si se llegó al fin del texto
                if (index + w >= iTextLength) {
                    // Agrega el final de la cadena
                    lineBreaks.addElement(new Integer(text.length()));
                    
                    // Obtiene el height que ocupa el texto
                    height = (lineBreaks.size() - 1) * font.lineHeight;
                    // Ya se obtuvieron los datos necesarios, puede salir de la funcion.
                    return;
                }
                
                // Obtiene el caracter.
                singleChar = text.charAt(index + w);
                    
                // Verifica si el caracter es un salto de línea
                if (singleChar == '\n') {
                    breakFound=true;
                    // La línea termina después del salto de línea
                    iPosUltSpace = index + w + 1;
                    
                    // A newline ends the line right after itself. A '\r' that follows it is also
                    // kept on this line.
                    if (iPosUltSpace < iTextLength) {
                        singleChar = text.charAt(iPosUltSpace);
                    }
                    
                    if ((singleChar == '\r')) iPosUltSpace++;
                    break;
                }
                    
                // En dado caso de que no lo sea, se trata de determinar donde separar la linea.
                // Verifica si el caracter es un espacio o una barra inclinada "/".
                if ((singleChar == ' ') || (singleChar == '/')) {
                    // Guarda la posición después del separador como posible corte de la línea.
                    iPosUltSpace = index + w + 1;
                    // Remembers the latest space or slash. The break goes after it, so the
                    // separator stays at the end of this line.
                    breakFound=true;
                }
                    
                // obtiene el ancho en pixeles de cada uno de los caracteres, en este caso solamente va sumando cada uno de los caracteres.
                pixels += font.charWidth(singleChar);
                w++;
            }
            
            // Cuando se sale del while, esto puede ser porque:
            // 1.- Se encontro un salto de línea "\n"
            // 2.- Se ocupó todo el ancho de la línea.
            
            // Si no se encontró ningún separador, la línea se corta dos caracteres antes del último recorrido.
            if (breakFound == false) {
                    // With no separator, the break goes two characters before the one that
                    // overflowed. Example: width 30 with 8-pixel characters stops at w = 4, so the
                    // line keeps 2 characters. A line keeps at least one character, so a narrow
                    // width still moves on.
                    iPosUltSpace = index + Math.max(w - 2, 1);
            }

            // Guarda en el vector la posición en el que termino la línea.
            lineBreaks.addElement(new Integer(iPosUltSpace));
            
            // La siguiente línea empieza donde se corto esta.
            index = iPosUltSpace;
        }
        
        // Obtiene el height que ocupa el texto
        height = (lineBreaks.size() - 1) * font.lineHeight;
    }
    
    public final boolean pollChanged() {
        // Static text never asks for a redraw and consumes no keys.
        return false;
    }

    public final boolean onKey(int keyMask) {
        return false;
    }
    
    /**
     * Imprime las líneas visibles del texto.
     * @param g
     */
    public final void paint(Graphics g) {
        // Obtiene los limites del viewport
        int  clipTop, clipBottom;
        // iLimiteInf is the bottom edge of the current line, counted from y.
        int iLimiteInf = y;
        String line;

        // Obtiene los limites del view port
        clipTop = owner.viewY;
        clipBottom = owner.viewY + owner.viewHeight;

        line = "";

        for (int lineIndex = 1, pos, length = lineBreaks.size(); lineIndex < length; lineIndex += 1) {
            // Obtiene el límite inferior
            iLimiteInf += font.lineHeight;
            
            // Si el límite inferior es menor al clipTop, continua hasta un texto visible
            if (iLimiteInf < clipTop) {
                continue;
            }

            // Cuando el texto pase del clipBottom, sal del for
            if (iLimiteInf > clipBottom) {
                // A line whose bottom passes the view bottom stops painting, so a partly visible
                // last line is not drawn.
                break;
            }
            
            pos = ((Integer) lineBreaks.elementAt(lineIndex - 1)).intValue();
            line = text.substring(pos, ((Integer) lineBreaks.elementAt(lineIndex)).intValue());
            pos = ((Integer) lineBreaks.elementAt(lineIndex)).intValue() - pos - 1;
            
            // Quita los saltos de línea del final
            while (pos >= 0 && (line.charAt(pos) == '\n' || line.charAt(pos) == '\r')) {
               // Trailing newline characters are dropped, so an empty line draws nothing.
               pos--;
            }
            line=line.substring(0,pos+1);

            
            // Obtiene la posición de x.
            pos = x;
            
            // dependiendo de el tipo de alinamiento
            switch (align) {
                case 1:
                    line = line.trim();
                    // Centered lines are trimmed first. Width 100 with 60-pixel text gives a
                    // 20-pixel offset.
                    pos += ((width - font.stringWidth(line)) >> 1);
                    break;
            }
            
            // Solamente imprime las líneas que empiezan debajo de visibleTop
            if ((iLimiteInf - font.lineHeight) >= visibleTop) {
                font.drawString(g, pos, iLimiteInf - font.lineHeight, line);
            }
        }
    }
}
