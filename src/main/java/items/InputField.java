package items;

import javax.microedition.lcdui.Graphics;

import box.Game;
import platform.Item;
import platform.Screen;

/**
 * Un campo de texto que se edita con el teclado numérico, y cual es posible desplazarlo.
 */
public final class InputField extends Item {
    /**
     * La cadena que contiene el objeto.
     */
    public String content;
    
    /**
     * El modo de entrada (1 = solamente números).
     */
    public byte inputMode;
    
    /**
     * Los colores del cursor, del borde y del fondo.
     */
    public int textColor, borderColor, fillColor;
    
    /**
     * maxLength counts characters. Once it is reached, no key inserts or replaces a character.
     */
    public int maxLength;
    
    // Indica cuando el shift esta activo, esto para los números. y letras mayúsculas o minúsculas
    public boolean shiftLocked;
    public boolean autoCapitalize;
    public boolean capitalizeAfterSpace;
    public boolean needsRedraw;
    
    public boolean autoShift;
    
    // Indica si esta disponible el cursor 
    public boolean cursorVisible;
    
    // Indica cuando el cursor se movió hace menos de 1 segundo, y no debe parpadear.
    public boolean cursorHeld;
    
    private long lastKeyTime;
    private long lastMoveTime;
    
    // Variable de timer para el cursor
    private int blinkTick;
    
    // Indica el inicio del scroll
    private int scrollX;
    
    // Indica el ciclo entre los caracteres de la tecla actual
    private int keyCycle;
    
    // Indica la última tecla numérica presionada
    private int lastKey;
    
    // Posición en pixeles del cursor
    private int cursorX;
    
    // Posición del cursor en el texto
    private int cursorPos;
    
    /**
     * Crea un nuevo objeto.
     */
    public InputField(Screen owner) {
        super(owner);
        clipped = true;
        content = "";
        maxLength = 300;
        textColor = 0x000000;
        borderColor = 0x000000;
        fillColor = 0x000000;
    }
    
    public final boolean onKey(int keyMask) {
        // Indica el siguiente caracter a ser puesto en el texto
        int charInt = -1;
        
        // Bits are tested in a fixed order and only the first match acts, so one call performs one
        // action. While the game is paused, keys are ignored and pending redraws are cancelled.
        if (Screen.surface.paused) {
            needsRedraw = Screen.needsRedraw = false;
            return false;
        }
        
        // Manda el cursor a la izquierda en el texto
        if ((keyMask & 0x40) != 0) {
            moveCursor(-1);
            needsRedraw = true;
            return true;
        // Manda el cursor a la derecha en el texto
        } else if ((keyMask & 0x80) != 0) {
            moveCursor(1);
            needsRedraw = true;
            return true;
        // Coloca el símbolo 0
        } else if ((keyMask & 0x400) != 0) {
            // The ten digit bits, 0x400 up to 0x80000, select keys 0 to 9 in order.
            charInt = 0;
        // Coloca el símbolo 1
        } else if ((keyMask & 0x800) != 0) {
            charInt = 1;
        // Coloca el símbolo 2
        } else if ((keyMask & 0x1000) != 0) {
            charInt = 2;
        // Coloca el símbolo 3
        } else if ((keyMask & 0x2000) != 0) {
            charInt = 3;
        // Coloca el símbolo 4
        } else if ((keyMask & 0x4000) != 0) {
            charInt = 4;
        // Coloca el símbolo 5
        } else if ((keyMask & 0x8000) != 0) {
            charInt = 5;
        // Coloca el símbolo 6
        } else if ((keyMask & 0x10000) != 0) {
            charInt = 6;
        // Coloca el símbolo 7
        } else if ((keyMask & 0x20000) != 0) {
            charInt = 7;
        // Coloca el símbolo 8
        } else if ((keyMask & 0x40000) != 0) {
            charInt = 8;
        // Coloca el símbolo 9
        } else if ((keyMask & 0x80000) != 0) {
            charInt = 9;
        // Presiono la opción: CLR o *, borra el caracter antes del cursor
        } else if (((keyMask & 0x8) != 0) || ((keyMask & 0x100) != 0)) {
            // Deleting from empty text returns false, so the key is not consumed.
            if (content.length() == 0) return false;
            
            // Pone keyCycle en 0
            keyCycle = 0;
            
            // Elimina el caracter antes del Cursor
            if (cursorPos > 0) {
                // Removes the character left of the cursor; nothing happens at position 0.
                content = content.substring(0, cursorPos - 1) + content.substring(cursorPos);
                moveCursor(-1);
            }
            
            needsRedraw = true;
            return true;
        // Presiono la tecla #: solamente se redibuja
        } else if ((keyMask & 0x200) != 0) {
            // # changes nothing but still counts as handled.
            needsRedraw = true;
            return true;
        }
        
        // Si se presiono un número del teclado numérco, entonces una tecla
        if (charInt >= 0) {
            // Si solamente se tiene que ingresar un número
            if (inputMode == 1) {
                // solamente puede ingresar un caracter
                keyCycle = 1;
                
                // Verifica si el número de caracteres no es mayor al Máximo
                if (content.length() < maxLength) {
                    // Inserta el número en la posición del cursor
                    content = content.substring(0, cursorPos) + charForKey(charInt) + content.substring(cursorPos);
                }
                
                // moveCursor runs even when nothing was inserted; the position is clamped to the
                // text length.
                moveCursor(1);
            } else {
                // Cuando ya llego al último item "cycled"
                if (keyCycle == 5) {
                    // El siguiente ciclo es el 1
                    keyCycle = 1;
                } else {
                    // Incrementa en 1 el ciclo de la tecla, y
                    keyCycle++;
                }

                // Verifica si el número de caracteres no es mayor al Máximo
                if (content.length() < maxLength) {
                    // Multi-tap. keyCycle counts 1 to 5 and wraps, and it is incremented before
                    // this check. A new character starts when more than 1000 ms passed since the
                    // last key, when a different key is pressed on non-empty text (a cursor move
                    // forgets the last key), or when the cursor is at the start. Otherwise the
                    // character left of the cursor is replaced by the next one in the cycle.
                    // Example: three quick presses of 2 insert cycle 1, then replace it with
                    // cycles 2 and 3.
                    long now;

                    // Obtiene el tiempo, y la diferencia del tiempo con la última entrada
                    if (((now = System.currentTimeMillis()) - lastKeyTime > 1000L) || ((charInt != lastKey) && (content.length() != 0)) || (cursorPos == 0)) {
                        if (autoCapitalize) {
                            // Si es el primer caracter de todo el texto, va en mayúscula
                            if (cursorPos == 0) {
                                // The case is chosen only when a new character starts, so cycling
                                // through a key keeps it.
                                autoShift = true;
                            // Verifica si capitalizeAfterSpace es igual a true, indica que se coloca la letra mayúscula después de un espacio.
                            // Si se cumple, consulta el caracter antes del cursor, para verificar si es un espacio.
                            } else if (capitalizeAfterSpace && content.substring(cursorPos - 1, cursorPos).compareTo(" ") == 0) {
                                autoShift = true;
                            } else {
                                // Se pone en false, para indicarle que este caracter no debe ser letra mayúscula.
                                autoShift = false;
                            }
                        }

                        // Debido a que es la siguiente entrada diferente (de teclas), 
                        // se pone el keyCycle en 1, debido a que es natural, y es la nueva entrada.
                        keyCycle = 1;
                        
                        // Se tiene que modificar a partir de la posición del cursor
                        content = content.substring(0, cursorPos) + charForKey(charInt) + content.substring(cursorPos);
                        
                        // mueve la posición del cursor
                        moveCursor(1);
                    } else {
                        // Reemplaza el caracter antes del cursor con el nuevo que se encuentra
                        // en charForKey(charInt)
                        content = content.substring(0, cursorPos - 1) + charForKey(charInt) + content.substring(cursorPos);
                    }

                    // Guarda el tiempo en la variable de objeto lastKeyTime, y en lastKey se guarda la tecla digitada.
                    lastKeyTime = now;
                    lastKey = charInt;   
                }
                
                // Mueve el cursor de acuerdo al movimiento del caracter actual
                moveCursor(0);
            }
            
            // The moveCursor(0) call above recomputes the cursor's pixel position, because a
            // replacement can change the width of the text before it.
            needsRedraw = true;
            return true;
        }
        
        return false;
    }
    
    /**
     * Obtiene un caracter de acuerdo a la tecla numérica presionada y al ciclo actual de la tecla.
     * @param key Número del teclado numérico seleccionado.
     * @return String Caracter seleccionado. (Es un String, de otra forma no se puede concatenar cada uno de ellos después).
     */
    private String charForKey(int key) {
        // keyCycle runs from 1 to 5 here. Key 0 alternates space and '0'. Key 1 gives . , ? ! and
        // then '1'. Keys 2 to 9 give four Cyrillic letters and then the digit.
        int iMayMinMod = 0;
        char c = ' ';
        
        // Si solamente se ingresan números
        if (inputMode == 1) {
            // Obtiene el caracter.
            c = (char) (key + 48);
        } else {
            // Varia el numero con respecto al caracter que se presiono
            switch (key) {
                case 0:
                    switch (keyCycle) {
                        case 0: c = ' '; break;
                        case 1: c = ' '; break;
                        case 2: c = '0'; break;
                        case 3: c = ' '; break;
                        case 4: c = '0'; break;
                        case 5: c = ' '; break;
                    }
                    break;

                case 1:
                    switch (keyCycle) {
                        case 0: c = ' '; break;
                        case 1: c = '.'; break;
                        case 2: c = ','; break;
                        case 3: c = '?'; break;
                        case 4: c = '!'; break;
                        case 5: c = '1'; break;
                    }
                    break;

                default:
                    if (keyCycle == 5) {
                        c = (char) (key + 48);
                    } else {
                        // Cada tecla tiene cuatro letras cirílicas, empezando en 1040 ("А") con la tecla 2.
                        // Sumando 32 se obtiene la letra minúscula.
                        if (!shiftLocked && !autoShift) {
                            iMayMinMod = 32;
                        }
                        
                        // Example: key 2 on cycle 1 gives 1031 + 8 + 1 = 1040, or 1072 in lower
                        // case. Key 9 on cycle 4 gives 1071, so keys 2 to 9 cover the 32 letters
                        // 1040 to 1071.
                        c = (char) (1031 + (key << 2) + keyCycle + iMayMinMod);
                    }
                    break;
            }
        }

        return String.valueOf(c);
    }
    
    /**
     * Mueve el cursor del texto hacia un lado, y verifica si hay necesidad de hacer scroll al texto.
     * @param lr 0=centro, 1=derecha, -1=izquierda.
     */
    private void moveCursor(int lr) {
        // scrollX is the absolute x of the text's first character, so cursorX is absolute too. A
        // step of 0 uses the right-edge check.
        int scrollXPixels = 0;
        
        // Pone el cursor encendido
        cursorHeld = cursorVisible = true;

        // Obtiene el tiempo en el que se movio el cursor
        lastMoveTime = System.currentTimeMillis();
        
        // A move or a deletion ends the multi-tap of the last key, so its next press starts a new
        // character; an insertion sets lastKey again afterwards.
        if (lr != 0) lastKey = -1;
        
        // Asigna la nueva posición del cursor
        // Recordar que la posicion (de un caracter) del 0 es en la posición de inicio del String.
        // Entonces, cursorPos no puede ser mayor al tamaño del text o menor a 0.
        cursorPos += lr;
        
        // Corrige la posición del cursor
        if (cursorPos < 0) {
            cursorPos = 0;
        } else if (cursorPos > content.length()) {
            cursorPos = content.length();
        }
        
        // Obtiene la posición del cursor en pixeles, ya que se puede mover a la posición del cursor en
        // el texto, no necesariamente es al final.
        cursorX = scrollX + font.stringWidth(content.substring(0, cursorPos));

        // Verificar si es necesario desplazar el texto hacia los lados.--------------------------------------------------
        
        // Verifica si se le esta sumando 
        if (lr >= 0) {
            // Verifica si el cursor llego hasta la parte derecha del rectangulo
            if (cursorX > (x + width - 2 - 2)) {
                // Obtiene cuantos pixeles se tiene que desplazar hacia la izquierda (MAS PIXELES HACIA ATRAS).
                scrollXPixels = cursorX - (x + width - 2 - 2);
                // Desplaza el texto hacia los lados
                scrollX -= scrollXPixels;
            }
        } else {
            // Verifica si el cursor llego hasta la parte izquierda del rectangulo
            if (cursorX < (x + 2)) {
                // Obtiene cuantos pixeles se tiene que desplazar hacia la derecha (MENOS PIXELES HACIA ATRAS).
                scrollXPixels = cursorX - (x + 2);
                // Verifica si el borde izquierdo del rect esta libre
                if ((scrollX - scrollXPixels + 15) <= (x + 2)) {
                    // When moving left, the text scrolls back 15 more pixels so some of it shows
                    // left of the cursor. This is skipped if it would push the text start past the
                    // left margin at x + 2.
                    scrollXPixels -= 15;
                }
                // Desplaza el texto hacia la derecha
                scrollX -= scrollXPixels;
            }
        }
        
        // Keeps cursorX on the same character after the text moves. Example: x 10 and width 100
        // put the right limit at 106; a cursor at 112 shifts the text 6 pixels left and the cursor
        // to 106.
        cursorX -= scrollXPixels;
    }
    
    /**
     * Hace parpadear el cursor mientras esta seleccionado, e indica si se tiene que redibujar.
     */
    public final boolean pollChanged() {
        // Losing focus resets the cursor and scroll to the left margin, so the field shows the
        // start of the text when it is focused again.
        if (!isCurrent()) {
            // Si no esta seleccionado, oculta el cursor
            cursorVisible = false;
            
            // Regresa el scroll y el cursor al borde izquierdo.
            cursorX = scrollX = x + 2;
            
            // pone la posición del cursor en el texto al inicio
            cursorPos = 0;
        } else {
            // incrementa el blinkTick
            blinkTick = (blinkTick + 1) % 10;

            // Verifica si ya se acabó el tiempo del cursor como prendido o apagado
            if (blinkTick == 0) {
                // Every 10 polls the blink state is checked. The cursor stays lit for 1000 ms
                // after it moves, and always while the game is paused; otherwise it toggles.
                if (System.currentTimeMillis() - lastMoveTime > 1000L) {
                    cursorHeld = false;
                }
                
                if (Screen.surface.paused) {
                    cursorHeld = true;
                }
                
                if (!cursorHeld) {
                    cursorVisible = !cursorVisible;
                    needsRedraw = true;
                }
            }

            if (needsRedraw) {
                // Returns true once per redraw request, including requests set by onKey.
                needsRedraw = false;
                return true;
            }
        }

        return false;
    }
    
    public final void layout() {
        // Only height is set here; width must come from outside. Run this after x is final, since
        // the scroll origin is x + 2.
        height = font.lineHeight + 2;
        cursorX = x + 2;
        scrollX = cursorX;
    }
    
    public final void paint(Graphics g) {
        // Guarda el clip actual
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

        // La parte interior del rectangulo donde se mostrara el texto
        if (isCurrent()) {
            g.setColor(fillColor);
            // The fill is drawn only while the field has focus.
            g.fillRect(x, y, width - 1, height - 1);
        }
        
        // Dibuja un rectagulo alrededor
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);

        // Texto
        g.setClip(x + 2, y, width - 2 - 2, font.lineHeight);

        if (content.length() == 0) {
            content = "";
        }

        // Text is drawn inside a 2-pixel margin on each side. setClip replaces the caller's clip,
        // which is restored at the end.
        font.drawString(g, scrollX, y, content);

        // Cursor
        if (cursorVisible) {
            g.setColor(textColor);
            // The 2-pixel cursor runs from y + 2 to one pixel above the bottom border.
            g.fillRect(cursorX, y + 2, 2, height - 2 - 1);
        }

        // regresa todos los valores anteriores
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
