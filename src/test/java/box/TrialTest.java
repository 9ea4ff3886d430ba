package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The trial and its payment: from the 4th start the payment screen comes first; only a paid SMS
 * to the short number unlocks, and the licence lasts to the next start.
 */
public class TrialTest {
    @Test
    public void fourthStartAsksPaymentAndOnlyPaidSendUnlocks() throws Exception {
        Harness.start();
        assertEquals(Game.MENU, state());
        // Three starts have been counted
        RecordStore.deleteRecordStore("Love3Shop");
        RecordStore store = RecordStore.openRecordStore("Love3Shop", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(3);
        store.addRecord(bytes.toByteArray(), 0, 4);
        store.closeRecordStore();

        restart();
        assertEquals(Game.PAY, state());
        assertEquals(4, get("Navigation", "releaseId"));
        // Billing is not paid yet, so the stub refuses the short number: the send ends in NOT_SENT
        // and writes nothing to the outbox.
        press(FIRE);
        waitForState(Game.NOT_SENT);
        assertEquals(false, get("SmsBox", "licensed"));
        assertTrue(outbox().isEmpty());
        press(FIRE);
        waitForState(Game.PAY);

        // A static flag in the stub; it stays set until set again.
        org.microemu.cldc.sms.Connection.setBillingPaid(true);
        press(DOWN, FIRE);
        waitForState(Game.SENT);
        assertEquals(true, get("SmsBox", "licensed"));
        // The outbox file is only appended to, so just its last line is this send.
        List<String> sent = outbox();
        assertEquals("1121\tP15BOXF", sent.get(sent.size() - 1));
        press(FIRE);
        waitForState(Game.MENU);

        restart();
        assertEquals(Game.MENU, state());
        assertEquals(true, get("SmsBox", "licensed"));
    }
}
