/*
 * Opens main menu entry 7 and waits up to five seconds for SmsBox's destroyed flag. It then checks
 * Game's EXIT state and the first byte of each Love3Stat record.
 */
package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Exit saves the exit log entry with the start entry and ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitSavesLogAndEndsMidlet() throws Exception {
        Harness.start();
        openMenuEntry(7);
        waitFor(() -> (Boolean) get("SmsBox", "instance.destroyed"), 5000);
        assertEquals(Game.EXIT, state());
        RecordStore store = RecordStore.openRecordStore("Love3Stat", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        List<Byte> types = new ArrayList<>();
        while (records.hasNextElement()) types.add(records.nextRecord()[0]);
        // Enumeration order is not fixed, so the types are sorted first; exactly one 1 and one 2
        // must then remain.
        Collections.sort(types);
        assertEquals(Arrays.asList((byte) 1, (byte) 2), types);
    }
}
