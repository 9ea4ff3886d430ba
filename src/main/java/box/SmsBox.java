/*
 * Runs the application lifecycle: startApp shows two splash images while it loads configuration,
 * the first-run and licence flags, localisation and all stored state into Navigation's static
 * fields, then builds Game and hands it the screen. Every start and exit appends a LogEntry (type
 * 1 or 2) to Navigation.pendingLog, capped at 1000 entries by dropping the oldest, and exit saves
 * the log. The licence flag comes from the votk property or from a record store holding the MIDlet
 * name.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import engine.Localizer;
import engine.Screen;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SmsBox extends MIDlet {
    
    public static int buildMode;
    static {
        // Checksum of the manifest; the result is then replaced by a fixed mode
        try {
            InputStream is = new Object().getClass().getResourceAsStream("/META-INF/MANIFEST.MF"); 
            long sum = 0; int b;
            while ((b = is.read()) != -1) sum += b;
            buildMode = (byte)(sum % 5 + 5);
            buildMode = 2;
        } catch (IOException e) { 
            buildMode = 1;
        }
    }
    
    /**
     * Store read by checkRecord and written by writeRecord.
     */
    public static String storeName = GameStorage.storePrefix + "Demo";
    public static boolean licensed;
    
    private boolean destroyed;
    public static SmsBox instance;
    
    private boolean paused = false;
    
    protected final void startApp() {
        // A resume after pauseApp skips start-up, which runs only on the first call.
        if (paused) {
            paused = false;
            return;
        }
        instance = this;
        Screen screen = new Screen();
        SplashScreen splashDisplay = new SplashScreen(screen);
        try {
            splashDisplay.image = Image.createImage("/logo-smsbox.png");
        } catch (IOException e) {}
        screen.scene = splashDisplay;
        Display.getDisplay(this).setCurrent(screen);
        screen.start();
        // scheduleShow and waitAndRelease bracket each splash; the second is released only after
        // all loading below has run.
        splashDisplay.scheduleShow(2000);
        splashDisplay.waitAndRelease();
        try {
            splashDisplay.image = Image.createImage("/splash.png");
            splashDisplay.scheduleShow(2000);
        } catch (IOException e) {}
        AppConfig.loadAppProperties(this);
        Navigation.firstRun = Navigation.checkAccessRecord();
        // A votk property of 99 marks the app licensed without reading the store.
        if (AppConfig.votk != null && AppConfig.votk.compareTo("99") == 0) {
            licensed = true;
        } else {
            licensed = checkRecord();
        }
        try {
            Localizer.init(buildMode, "/data/", "ru");
        } catch (IOException e) {}

        Navigation.pendingLog = new Vector<>();
        GameStorage.loadStats(Navigation.pendingLog);
        Navigation.deviceCode = GameStorage.loadStatId();
        LogEntry entry = new LogEntry();
        entry.time = System.currentTimeMillis() / 1000L;
        entry.type = 1;
        // Drops the oldest entry at 1000 so the log never grows past that.
        if (Navigation.pendingLog.size() == 1000) Navigation.pendingLog.removeElementAt(0);
        Navigation.pendingLog.addElement(entry);
        Navigation.cacheKeys = new Vector<>();
        Navigation.cacheValues = new Vector<>();
        GameStorage.loadRecordEntries(Navigation.cacheKeys, Navigation.cacheValues);
        Navigation.smsHistory = new Vector<>();
        GameStorage.loadSmsInfo(Navigation.smsHistory);
        Navigation.selectedNumber = GameStorage.loadSelectedNumber();
        Navigation.sessionId = GameStorage.loadLastSend();
        Vector vector;
        int vectorCount = Navigation.smsHistory.size();
        // Keeps the directions of the last history entry matching the selected number; with no
        // match selectedDirections is left as it was.
        for (int i = 0; i < vectorCount; i++) {
            vector = (Vector)Navigation.smsHistory.elementAt(i);
            if (((String)vector.elementAt(0)).compareTo(Navigation.selectedNumber) == 0) {
                Navigation.selectedDirections = new int[vector.size() - 1];
                int viCount = vector.size();
                for (int vi = 1; vi < viCount; vi++) {
                    Navigation.selectedDirections[vi - 1] = GameStorage.readSmsDirection(((Integer)vector.elementAt(vi)).intValue());
                }
            }
        }
        Navigation.releaseId = GameStorage.incrementShopCount();
        
        Game game = new Game(screen);
        splashDisplay.waitAndRelease();
        // The scene switch happens under the lock of the splash scene it replaces.
        synchronized (screen.scene) {
            screen.getKeyStates();
            screen.scene = game;
        }
    }
    
    protected final void pauseApp() {
        paused = true;
    }

    /**
     * Skips logging after quit, which has already written the exit entry, so an exit is logged
     * once.
     */
    protected final void destroyApp(boolean cond) {
        if (!destroyed) {
            LogEntry entry = new LogEntry();
            entry.time = System.currentTimeMillis() / 1000L;
            entry.type = 2;
            if (Navigation.pendingLog.size() == 1000) Navigation.pendingLog.removeElementAt(0);
            Navigation.pendingLog.addElement(entry);
            GameStorage.saveStats(Navigation.pendingLog);
        }
    }

    /**
     * Logs and saves before notifyDestroyed; destroyed is set first so the destroyApp call that
     * follows adds nothing.
     */
    public final void quit() {
        LogEntry entry = new LogEntry();
        entry.time = System.currentTimeMillis() / 1000L;
        entry.type = 2;
        if (Navigation.pendingLog.size() == 1000) Navigation.pendingLog.removeElementAt(0);
        Navigation.pendingLog.addElement(entry);
        GameStorage.saveStats(Navigation.pendingLog);
        destroyed = true;
        notifyDestroyed();
        destroyApp(true);
    }
    
    /**
     * Returns true only when the store's first record is a UTF string equal to midletName; a
     * mismatch deletes the store, and any failure, such as an empty store, returns false.
     */
    public static final boolean checkRecord() {
        boolean temp = false;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration rEnum = store.enumerateRecords(null, null, true);
            byte[] bytes = store.getRecord(rEnum.nextRecordId());
            DataInputStream dInputStream = new DataInputStream(
                    new ByteArrayInputStream(bytes));
            String rec = dInputStream.readUTF();
            if (rec.compareTo(AppConfig.midletName) == 0) {
                temp = true;
            }
            store.closeRecordStore();
            if (!temp) RecordStore.deleteRecordStore(storeName);
        } catch (Throwable t) {}
        return temp;
    }

    /**
     * Appends midletName as a UTF record, which checkRecord then accepts; failures are ignored.
     */
    public static final void writeRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
            DataOutputStream dOutputStream = new DataOutputStream(bOutputStream);
            dOutputStream.writeUTF(AppConfig.midletName);
            store.addRecord(bOutputStream.toByteArray(), 0, bOutputStream.toByteArray().length);
            store.closeRecordStore();
        } catch (Throwable t) {}
    }
}
