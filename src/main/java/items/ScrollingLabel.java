package items;

import javax.microedition.lcdui.Graphics;

import engine.Tileset;
import platform.Screen;

/**
 * Un objeto para mostrar un ícono seguido por un texto.
 */
public final class ScrollingLabel extends TextLabel {
    public Tileset icon;
    
    // Guarda los valores necesarios para indexar el Tileset
    public int frameRow, frameCol;
    
    // El ancho en pixeles que habrá entre el icono y el texto
    public int iconGap;
    
    // Desplazamiento actual en pixeles del texto cuando no cabe.
    private int scrollOffset;
    
    // Indica si el texto necesita desplazarse, y si el ícono se muestra presionado
    public boolean scrolls;
    public boolean pressed;
    
    // Desplazamiento máximo del texto.
    private int maxScroll;
    
    // Las posiciones donde debe iniciar el icono en pixeles y del texto
    private int iconY, textY, textX;
    
    /**
     * scrollState 0 waits, 1 scrolls, and 2 waits again before jumping back. pauseTicks counts the
     * waits.
     */
    private byte scrollState, pauseTicks, tickCount;
    public boolean animating;
    
    // Controla el tiempo de cuanto dura el cuadro con el objeto de animating 
    private int frameTick; 
    
    public ScrollingLabel(Screen owner, String text, Tileset icon, int frameRow, int frameCol, int iconGap) {
        super(owner, text);
        this.icon = icon;
        this.frameRow = frameRow;
        this.frameCol = frameCol;
        pauseTicks = tickCount = 0;
        this.iconGap = iconGap;
        animating = false;
    }
    
    public final void layout() {
        // Unlike in TextLabel, width is not computed from the text and must be set before layout.
        // maxScroll is the text overflow: width 100, a 16-pixel icon, gap 4 and 95-pixel text give
        // 95 - 100 + 16 + 4 = 15.
        height = Math.max(font.lineHeight, icon.cellHeight);
        maxScroll = (font.stringWidth(text) - width + icon.cellWidth) + iconGap;
        scrolls = maxScroll > 0;

        // La posición en y del icono que se va a imprimir
        iconY = (height - icon.cellHeight) >> 1;

        // El texto a al vez en y
        textY = (height - font.lineHeight) >> 1;
        
        // El x del texto
        textX = icon.cellWidth + iconGap;
    }

    public final boolean pollChanged() {
        if (animating) {
            // incrementa el frameTick
            frameTick = (frameTick + 1) % 10;

            // Verifica si ya se acabó el cuadro se ese icono.
            if (frameTick == 0) {
                // Same frame stepping as IconButton, but once every 10 polls.
                frameCol += 1;
                                          
                if (frameCol >= icon.columns) {
                    frameCol = 0;
                    frameRow += 1;

                    if (frameRow >= icon.rows) {
                        frameRow = 0;
                    }
                }

                // Se tiene que avisar que la pantalla ya se tiene que volver a repintar.
                Screen.needsRedraw = true;
                // A frame change uses up the whole poll; the scroll step waits for the next one.
                return true;
            }
        }
        
        // Si no necesita animación, continua acá.
        if (!scrolls) {
            // No scrolleará, no hay mas que hacer aquí.
            return false;
        } else if (isCurrent()) {
            switch (scrollState) {
                // Esperando para hacer la siguiente línea del scroller
                case 0:
                    // Incrementa en 1 el pauseTicks, si llego al limite, pasa a la siguiente iteración.
                    if (++pauseTicks == 16) {
                        // Waits 16 polls before scrolling and asks for a redraw on each of them.
                        scrollState = 1;
                    }
                    // Necesita redibujarse
                    return true;
                    
                // Hacer la siguiente linea del scroller
                case 1:
                    // Incrementa en 1 el contador, y verifica si ah llegado al limite de mover el contador
                    if (++tickCount == 2) {
                        // Incrementa el scrollOffset (el texto no cabe entonces hay que desplazar [imprimiendo correctamente] dicho texto)
                        scrollOffset += 1;

                        // Si llegó al límite, se queda ahí y pasa a esperar.
                        if (scrollOffset >= maxScroll) {
                            scrollOffset = maxScroll;
                            scrollState = 2;
                        }

                        // Pone el contador tickCount a 0.
                        tickCount = 0;
                        // Moves the text one pixel every 2 polls until it reaches maxScroll.
                        return true;
                    }
                    
                    return false;
                    
                // Esperando para restaurar el scroller
                case 2:
                    // Decrementa el contador en 1, y verifica si se completó.
                    if (--pauseTicks == 0) {
                        // pauseTicks counts back down from 16, so the end pause matches the start
                        // pause. Then the text jumps back to the start.
                        scrollState = 0;
                        scrollOffset = 0;
                        return true;
                    }
                    
                    return false;
            }
        } else {
            // No scrolleará, por lo que se limpia el estado
            // de desplazamiento, para que el scroller
            // aparezca completo cuando sea seleccionado
            // nuevamente.
            tickCount = 0;
            pauseTicks = 0;
            scrollState = 0;
            scrollOffset = 0;
        }
        
        return false;
    }
    
    public final void paint(Graphics g) {
        int cellX, cellY, clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

        // La posición en que se va empezar a imprimir el tileset (Si esta seleccionado y presionado, se le agregan dos a la columna de la imagen)
        if (isCurrent() && pressed) {
            // The pressed look is two columns further on.
            icon.drawFrame(g, frameRow, frameCol + 2, x, y + iconY);
        }
        else {
            icon.drawFrame(g, frameRow, frameCol, x, y + iconY);
        }
        
        // Define cual va a ser el x y y del texto
        cellX = x + textX;
        cellY = y + textY;
        
        if (scrolls) {
            // Posiciona el clip, para el texto
            g.setClip(cellX, cellY, width - textX, font.lineHeight);

            // Agrega el texto
            font.drawString(g, cellX - scrollOffset, cellY, text);
            
            // Regresa el clip a su estado anterior
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // Agrega el texto sin problemas de desplazamiento, ya que cabe totalmente en el label
            font.drawString(g, cellX, cellY, text);
        }
    }
}
