package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game loop canvas. A dedicated thread updates and draws the scene, and key presses are collected
 * into a bit mask until they are read.
 */
public final class Screen extends GameCanvas implements Runnable {
    
    private Graphics graphics;
    private int keyMask;
    
    public boolean paused;
    
    public boolean finished;
    
    public boolean suspended;
    
    public Listener scene;
    
    /**
     * Obtiene el -ancho- de la pantalla.
     */
    public final int getWidth() {
        // Overrides the Canvas size with a fixed 240 by 320, whatever the device reports.
        return 240;
    }
    
    /**
     * Obtiene el -alto- de la pantalla.
     */
    public final int getHeight() {
        return 320;
    }
    
    public Screen() {
        // Passing false keeps the keyPressed callbacks coming; they feed the mask returned by
        // getKeyStates.
        super(false);
        setFullScreenMode(true);
        
        // Obtiene el gráfico de la GameCanvas
        graphics = getGraphics();
    }
    
    public final void start() {
        // scene must be set before this call, because the loop synchronizes on it and calls it
        // directly.
        Thread t= new Thread(this);
        t.start();
    }
    
    public final void run() {
        while (true) {
            // While the canvas is hidden or suspended, the thread spins with yield instead of
            // blocking. finished is not checked in this branch, so the thread only exits after a
            // visible, unsuspended frame.
            if ((!isShown()) || suspended) {
                Thread.yield();
            } else {
                
                // Actualiza la escena y, si no está en pausa, la dibuja
                synchronized (scene) {
                    // Updates still run while paused; only drawing and flushing are skipped. Other
                    // threads that change the scene should lock the same object.
                    scene.update();
                    if (!paused) {
                        scene.render(graphics);
                        flushGraphics();
                    }
                }

                // duerme el thread
                try {
                    // The 20 ms pause, added to the frame time, keeps the loop at no more than
                    // about 50 frames per second.
                    Thread.sleep(20);
                } catch (Exception ie) {}
                
                if (finished) {
                    scene.onExit();
                    break;
                }
            }
        }
    }

    protected final void showNotify() {
        // scene must already be set when the canvas is first shown.
        scene.onShow();
    }

    protected final void hideNotify() {
    }

    // Convierte el código de una tecla en su bit dentro de la máscara de teclas
    private static int keyCodeToMask(int code) {
        // Codes with no mapping return 0, so they add nothing to the mask.
        int bitmask = 0;

        switch (code) {
            case -1000:
            case -7:
                bitmask = 0x4;
                break;
            case -8:
                bitmask = 0x8;
                break;
            case -6:
                bitmask = 0x2;
                break;
            case -5:
                bitmask = 0x1;
                break;
            case -4:
                bitmask = 0x80;
                break;
            case -3:
                bitmask = 0x40;
                break;
            case -2:
                bitmask = 0x20;
                break;
            case -1:
                bitmask = 0x10;
                break;
            // 35, 42 and 48 to 57 are the standard Canvas codes for #, * and the digits 0 to 9.
            // The digits get one bit each, from 0x400 up to 0x80000.
            case 35:
                bitmask = 0x200;
                break;
            case 42:
                bitmask = 0x100;
                break;
            case 48:
                bitmask = 0x400;
                break;
            case 49:
                bitmask = 0x800;
                break;
            case 50:
                bitmask = 0x1000;
                break;
            case 51:
                bitmask = 0x2000;
                break;
            case 52:
                bitmask = 0x4000;
                break;
            case 53:
                bitmask = 0x8000;
                break;
            case 54:
                bitmask = 0x10000;
                break;
            case 55:
                bitmask = 0x20000;
                break;
            case 56:
                bitmask = 0x40000;
                break;
            case 57:
                bitmask = 0x80000;
                break;
        }
        
        return bitmask;
    }

    public final synchronized int getKeyStates() {
        // Returns every key pressed since the previous call and clears the mask, so a tap between
        // two frames is not lost; reading and clearing hold the lock a press takes. Releases are
        // never recorded.
        int keyStates = keyMask;
        keyMask = 0;
        return keyStates;
    }
    
    private synchronized void addKeyState(int keyMask) {
        this.keyMask |= keyMask;
    }

    protected final void keyPressed(int keyCode) {
        addKeyState(keyCodeToMask(keyCode));
    }

    protected final void keyRepeated(int keyCode) {
        // Holding a key repeats it as a fresh press.
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
    }
}
