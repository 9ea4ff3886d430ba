package box;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.ContentServer;

/**
 * Starts the real MIDlet in Headless MicroEmulator, with the content server and the SMS outbox of
 * stubs/, presses keys through DisplayAccess and reads the app's state through the MIDlet's class
 * loader. One MIDlet per JVM: surefire forks a JVM per test class.
 */
final class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static File outbox;
    static int port;
    private static ClassLoader loader;

    /** Starts the MIDlet and waits for its first screen. */
    static void start() throws Exception {
        // Take a free port from the OS and release it at once, so the content server and the JAD
        // can use it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ContentServer.start(port, new File("stubs/data"));
        File jad = File.createTempFile("SmsBox", ".jad");
        String text = new String(Files.readAllBytes(new File("src/main/jad/SmsBox.jad").toPath()), StandardCharsets.UTF_8);
        // Every "8765" in the JAD text becomes the chosen port, so the app's addresses reach this
        // content server.
        Files.write(jad.toPath(), text.replace("8765", String.valueOf(port)).getBytes(StandardCharsets.UTF_8));
        outbox = File.createTempFile("outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        // HTTP goes through a proxy at the content server's port; NetworkTest h moves
        // http.proxyPort to a pausing server for one request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--propertiesjad",
                jad.getPath(), "box.SmsBox"});
        waitFor(() -> {
            // App classes live in the MIDlet's class loader, not the test's, so the loader is
            // taken from a displayable each poll. Until then state() throws, and passes() counts
            // that as not yet.
            loader = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent().getClass().getClassLoader();
            return state() != 0;
        }, 20000);
        waitForGame();
    }

    /** Waits until the splash has given the engine's scene to Game. */
    private static void waitForGame() throws Exception {
        // The state is set before the splash ends; only when the scene is Game itself may keys be
        // pressed.
        waitFor(() -> state() != 0 && get("Game", "instance.screen.scene") == get("Game", "instance"), 20000);
    }

    /**
     * Ends this start as the host ends a MIDlet (destroyApp) and its engine loop, then runs
     * SmsBox.startApp again, as a new start would.
     */
    static void restart() throws Exception {
        Object midlet = get("SmsBox", "instance");
        // Passing true makes destroyApp unconditional, as the host does on exit.
        invoke(midlet.getClass(), midlet, "destroyApp", true);
        Object screen = get("Game", "instance.screen");
        // Setting finished ends the engine loop of this start.
        screen.getClass().getField("finished").setBoolean(screen, true);
        // Give the loop time to see finished. Game.instance is then cleared, so state() reads 0
        // and waitForGame waits for the new Game, not the old one.
        Thread.sleep(200);
        set("Game", "instance", null);
        Method startApp = type("SmsBox").getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        new Thread(() -> {
            try {
                startApp.invoke(midlet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        waitForGame();
    }

    static Class<?> type(String name) throws Exception {
        // Names without a dot are taken as classes of package box; names with a dot are full
        // names.
        return Class.forName(name.contains(".") ? name : "box." + name, true, loader);
    }

    /** A static field of an app class, or a field of the object in a static field: "instance.state". */
    static Object get(String type, String field) throws Exception {
        Object value = null;
        Class<?> owner = type(type);
        // The first step reads a static field (value is null). Each later step uses the runtime
        // class of the previous value. A null partway makes the next step throw, which waitFor
        // counts as not yet.
        for (String name : field.split("\\.")) {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            value = f.get(value);
            if (value != null) owner = value.getClass();
        }
        return value;
    }

    /** A field of an app object. */
    static Object field(Object item, String name) throws Exception {
        Field f = item.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }

    static void setField(Object item, String name, Object value) throws Exception {
        Field f = item.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(item, value);
    }

    /** A new app object. */
    static Object create(String type, Object... args) throws Exception {
        // Only the first declared constructor is tried, so args must match it.
        java.lang.reflect.Constructor<?> c = type(type).getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }

    static void set(String type, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String type, String method, Object... args) throws Exception {
        return invoke(type(type), null, method, args);
    }

    /** A method of an app object, or a static one when target is null. */
    static Object invoke(Class<?> owner, Object target, String method, Object... args) throws Exception {
        // Methods are matched by name and argument count only; the first such overload wins.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int state() throws Exception {
        // 0 stands for no Game: before the first start, and after restart clears the instance.
        return get("Game", "instance") == null ? 0 : (Integer) get("Game", "instance.state");
    }

    /**
     * Presses keys one at a time, each in a frame of its own: keys that reach the engine in one
     * frame merge into one mask. A screen that reads no keys leaves it after a second.
     */
    static void press(int... codes) throws Exception {
        Object screen = get("Game", "instance.screen");
        for (int code : codes) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            // The engine clears keyMask once it has taken the key. A key that is never read stops
            // the wait after a second, and 100 ms more lets that frame act.
            long end = System.currentTimeMillis() + 1000;
            while ((Integer) field(screen, "keyMask") != 0 && System.currentTimeMillis() < end) Thread.sleep(10);
            Thread.sleep(100);
        }
    }

    /** Opens the main menu entry at index, counted from the top. */
    static void openMenuEntry(int index) throws Exception {
        // Eight presses of UP come first, so index counts from the top whatever entry was last
        // selected.
        for (int i = 0; i < 8; i++) press(UP);
        for (int i = 0; i < index; i++) press(DOWN);
        press(FIRE);
    }

    static void typeKeys(String digits) throws Exception {
        // A char goes in as its code, so '0' to '9' are the codes 48 to 57 of the MIDP digit keys.
        for (char c : digits.toCharArray()) press(c);
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!passes(check)) {
            // The check runs at least once, even with a zero timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    private static boolean passes(Check check) {
        try {
            return check.ok();
        } catch (Exception e) {
            return false;
        }
    }

    static void waitForState(int state) throws Exception {
        try {
            waitFor(() -> state() == state, 10000);
        } catch (AssertionError e) {
            // The message reports the state actually reached.
            throw new AssertionError("state " + state() + ", not " + state);
        }
    }

    static List<String> outbox() throws Exception {
        // Before the first send there may be no file; that reads as no lines.
        return outbox.exists() ? Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
