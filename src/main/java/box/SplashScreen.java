package box;

import engine.Listener;
import engine.Screen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen implements engine.Listener {
    // ************** Контрол и Конструктор ************** //
    public SplashScreen(Screen owner) {
        this.owner = owner;
    }

    // ************* Business-логика ************** //
    public void scheduleShow(int delay) {
        timerFired = released = false;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timerFired = true;

                // Keeps the timer thread busy until released, so the task does not end before the
                // caller catches up. Then the timer's thread ends with its one task.
                while (!released) {
                    Thread.yield();
                }
                timer.cancel();
            }
        }, delay);
    }

    /**
     * Blocks the calling thread by spinning until the scheduled delay elapses.
     */
    public void waitAndRelease() {
        while (!timerFired) {
            Thread.yield();
        }
        released = true;
    }

    // *********** Система, система и UI **************** //
    public void onShow() {
    }

    /**
     * Fills the screen black and centres the image; image must be set before painting.
     */
    public void render(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, owner.getWidth(), owner.getHeight());
        g.drawImage(image, owner.getWidth() >> 1, owner.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void update() {
    }

    public void onExit() {
    }

    /** Owner Screen */
    private Screen owner;

    /** Fullscreen image */
    public Image image;

    // **************** Прочее **************** //
    /** Signal to release */
    private volatile boolean released;

    /** Set once the scheduled delay has elapsed */
    private volatile boolean timerFired;
}
