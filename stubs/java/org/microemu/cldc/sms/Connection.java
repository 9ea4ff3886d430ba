/*
 * Stand-in for the SMS network: not part of the MIDlet. MicroEmulator opens "sms://" addresses
 * through this class, which must stand ahead of microemu-jsr-120 on the emulator's classpath.
 * Each message part is delivered as one line, "address<TAB>text" (a line break in the text written
 * as \n), into the outbox file named by the system property sms.outbox (default outbox.txt).
 * Short numbers, six digits or fewer, are operator billing numbers: there is no billing here, so
 * a send to one fails as unpaid, unless a test's own call to setBillingPaid says otherwise.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static boolean billingPaid;

    /** For tests only: whether the operator takes payments to short numbers. */
    public static void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!number(name).matches("\\+?[0-9]+")) {
            throw new IOException("Bad SMS address: " + name);
        }
        return this;
    }

    private static String number(String address) {
        return address.startsWith("sms://") ? address.substring(6) : address;
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        // Only text is taken here, where MessageConnection also makes binary messages.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text messages: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public synchronized void send(Message message) throws IOException {
        String number = number(message.getAddress());
        if (number.replaceFirst("^\\+", "").length() <= 6 && !billingPaid) {
            throw new IOException("Not paid: " + number);
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.outbox", "outbox.txt"), true), "UTF-8");
        try {
            out.write(number + "\t" + ((TextMessage) message).getPayloadText().replace("\n", "\\n") + "\n");
        } finally {
            out.close();
        }
    }

    /**
     * Always 1 here, whatever the text's length, where MessageConnection counts the segments a
     * message would need.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("Receiving is not part of the stand-in");
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("Receiving is not part of the stand-in");
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
