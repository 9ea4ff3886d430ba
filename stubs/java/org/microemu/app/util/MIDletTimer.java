/*
 * Stand-in for MicroEmulator 2.0.4's MIDletTimer, the class the emulator puts in place of
 * java.util.Timer in MIDlet code: not part of the MIDlet; it must stand ahead of the microemulator
 * jar on the classpath. The emulator's own one can miss a task scheduled while its thread is
 * between looking at its task list and going to wait, and then never runs it: now and then the
 * second splash (SmsBox.startApp) or a step of the progress bar waited for ever. This one lets
 * java.util.Timer run the tasks and keeps what the emulator calls: the constructor, and
 * contextDestroyed when a MIDlet ends.
 */
package org.microemu.app.util;

import java.util.Timer;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class MIDletTimer extends Timer {

    private static final Vector<MIDletTimer> timers = new Vector<>();

    private final MIDletContext context = MIDletBridge.getMIDletContext();

    public MIDletTimer() {
        timers.add(this);
    }

    /** Stops the timers of a MIDlet that has ended. */
    public static void contextDestroyed(MIDletContext context) {
        for (MIDletTimer timer : timers.toArray(new MIDletTimer[0])) {
            if (timer.context == context) {
                timer.cancel();
                timers.remove(timer);
            }
        }
    }
}
