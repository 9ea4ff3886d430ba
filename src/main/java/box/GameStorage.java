/*
 * Stores game data in MIDP record stores whose names all begin with storePrefix. The bare prefix
 * holds tagged blobs; suffixed stores hold a birthday, statistics, a last-send time, a stat id,
 * SMS history info, SMS messages, a selected number and a shop counter. Each method opens its
 * store, does one operation and closes it, so no handle is kept between calls. Single-value stores
 * are rewritten by deleting the whole store and recreating it with one record, and their loaders
 * read the first record of the enumeration. Errors do not propagate: loaders return null, 0 or an
 * empty string, or leave caller vectors partly filled, and appenders return -1.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameStorage {
    /**
     * Every store name is built from this at call time, e.g. "Love3" gives "Love3DayBirth" and
     * "Love3Stat"; changing it redirects all later calls, while data already saved stays under the
     * old names.
     */
    public static String storePrefix = "Love3";

    /**
     * Writes each array element as a four-byte int into a single record; deleting the store first
     * keeps exactly one record. loadBirthDay reads back only three ints, so extra elements are
     * ignored, and fewer than three make the load hit end-of-stream and return null.
     */
    public static void saveBirthDay(int[] birthDay) {
        RecordStore storage = null;
        try {
            deleteRecordStore(storePrefix + "DayBirth");
            storage = openStore(storePrefix + "DayBirth");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < birthDay.length; i++) {
                dos.writeInt(birthDay[i]);
            }

            storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the store is empty, when the record holds fewer than 12 bytes (the
     * EOFException reaches the outer catch), or when the store cannot be opened (openStore's null
     * causes a NullPointerException there).
     */
    public static int[] loadBirthDay() {
        int day[] = null;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "DayBirth");
            try {
                if (storage.getNumRecords() > 0) {
                    day = new int[3];
                    // saveBirthDay leaves exactly one record, so the first record of the
                    // enumeration is the saved one.
                    RecordEnumeration e = storage.enumerateRecords(null, null, true);
                    ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
                    DataInputStream dios = new DataInputStream(bais);
                    for (int i = 0; i < 3; i++) {
                        day[i] = dios.readInt();
                    }
                }
            } catch (InvalidRecordIDException irie) {
                day = null;
            }

            closeStore(storage);
        } catch (Exception e) {
            day = null;
            closeStore(storage);
        }
        return day;
    }

    /**
     * Removes one record from the blob store by its record id; an id that does not exist is
     * ignored.
     */
    public static void deleteRecord(int recordID) {
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix);
            storage.enumerateRecords(null, null, true);
            try {
                storage.deleteRecord(recordID);
            } catch (InvalidRecordIDException ex) {
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
        }
    }

    /**
     * A missing store throws inside and is caught, so callers can delete unconditionally before
     * recreating a store.
     */
    public static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The true argument creates the store if it does not exist, so loading a never-saved store
     * creates an empty one. On failure this returns null, and callers then throw a
     * NullPointerException inside their own try, which sends them to their failure result.
     */
    private static RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Passing null or an already closed store throws inside and is ignored, so error paths call
     * this without checking.
     */
    private static void closeStore(RecordStore storage) {
        try {
            storage.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Record layout shared with appendBlob: int blobID, int length, then the data bytes. Here
     * length is taken from the caller rather than from data.length, and readers allocate the
     * stored length. Returns the new record id (RMS ids start at 1) or -1 on any error.
     */
    public static int appendRecord(byte[] data, int blobID, int length) {
        int id = 0;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(blobID);
            dos.writeInt(length);
            dos.write(data);

            id = storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Exception ex) {
            closeStore(storage);
            id = -1;
        }
        return id;
    }

    /**
     * Same layout as appendRecord with the length taken from data.length, so readBlob returns
     * exactly these bytes. For example, 5 bytes of data make a 13-byte record: 4 for blobID, 4 for
     * the length and 5 for the data.
     */
    public static int appendBlob(byte[] data, int blobID) {
        int id = 0;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeInt(blobID);
            dos.writeInt(data.length);
            dos.write(data);

            id = storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Exception ex) {
            closeStore(storage);
            ex.printStackTrace();
            id = -1;
        }
        return id;
    }

    /**
     * Skips the blobID, reads the stored length, then reads up to that many bytes into a new
     * array. Returns null for an unknown record id or on any error.
     */
    public static byte[] readBlob(int id) {
        byte[] blob = null;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix);
            storage.enumerateRecords(null, null, true);

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(id));
                DataInputStream dios = new DataInputStream(bais);

                dios.readInt();

                int length = dios.readInt();
                blob = new byte[length];
                // If the record holds fewer bytes than the stored length, read fills only what is
                // there and the rest of the array stays zero.
                dios.read(blob, 0, length);
            } catch (InvalidRecordIDException irie) {
                blob = null;
            }

            closeStore(storage);
        } catch (Exception e) {
            blob = null;
            closeStore(storage);
        }
        return blob;
    }

    /**
     * For each record in the blob store, appends its blobID (the first int) to record and its
     * record id to records at the same position. This makes two parallel vectors whose ids feed
     * readBlob or deleteRecord. Neither vector is cleared first. With a null comparator, RMS
     * leaves the record order undefined, and an error keeps whatever entries were already added.
     */
    public static void loadRecordEntries(Vector record, Vector records) {
        RecordStore storage = null;

        try {
            storage = openStore(storePrefix);

            RecordEnumeration e = storage.enumerateRecords(null, null, true);

            try {
                while (e.hasNextElement()) {
                    int rs = e.nextRecordId();
                    ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(rs));
                    DataInputStream dios = new DataInputStream(bais);

                    record.addElement(new Integer(dios.readInt()));
                    records.addElement(new Integer(rs));
                }
            } catch (InvalidRecordIDException irie) {
            }

            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
        }
    }

    /**
     * Reads the same layout as readBlob. An unknown record id leaves the result null.
     */
    public static byte[] readRawBlob(int id) {
        byte[] blob = null;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix);
            storage.enumerateRecords(null, null, true);

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(id));
                DataInputStream dios = new DataInputStream(bais);

                dios.readInt();

                int length = dios.readInt();
                blob = new byte[length];
                dios.read(blob);
            } catch (InvalidRecordIDException irie) {
            }

            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
        }
        return blob;
    }

    // ********************** Stat *********************** //
    public static void saveStats(Vector statEntries) {
        // Rebuilds the Stat store with one 13-byte record per entry: a byte for type, an int for
        // value and a long for time. Only the low eight bits of type are written. A non-LogEntry
        // element throws ClassCastException, which ends the save with the earlier entries already
        // stored.
        RecordStore storage = null;
        try {
            deleteRecordStore(storePrefix + "Stat");
            storage = openStore(storePrefix + "Stat");
            int s = statEntries.size();
            for (int i = 0; i < s; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                LogEntry entry = (LogEntry) statEntries.elementAt(i);
                dos.writeByte(entry.type);
                dos.writeInt(entry.value);
                dos.writeLong(entry.time);

                storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    /**
     * Walks the enumeration backwards with previousRecordId and appends a new LogEntry for each
     * record, read in the same byte, int, long order saveStats writes. The caller's vector is not
     * cleared. With a null comparator the record order is undefined by RMS.
     */
    public static void loadStats(Vector statEntries) {
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "Stat");
            RecordEnumeration e = storage.enumerateRecords(null, null, true);
            try {
                while (e.hasPreviousElement()) {
                    int rs = e.previousRecordId();
                    ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(rs));
                    DataInputStream dios = new DataInputStream(bais);
                    LogEntry entry = new LogEntry();
                    entry.type = dios.readByte();
                    entry.value = dios.readInt();
                    entry.time = dios.readLong();
                    statEntries.addElement(entry);
                }
            } catch (InvalidRecordIDException irie) {
                irie.printStackTrace();
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    /**
     * Keeps one eight-byte record holding the time; the delete-and-recreate step means only the
     * latest value survives.
     */
    public static void saveLastSend(long time) {
        RecordStore storage = null;
        try {
            deleteRecordStore(storePrefix + "StatlastSend");
            storage = openStore(storePrefix + "StatlastSend");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeLong(time);

            storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    /**
     * An empty or missing store makes nextRecord throw, so 0 is returned; 0 therefore also means
     * the time was never saved.
     */
    public static long loadLastSend() {
        long n = 0;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "StatlastSend");
            RecordEnumeration e = storage.enumerateRecords(null, null, true);

            ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
            DataInputStream dios = new DataInputStream(bais);
            n = dios.readLong();
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
        return n;
    }

    /**
     * writeUTF stores a two-byte length followed by modified UTF-8. A null id, or a string too
     * long for that length, throws after the delete, leaving the store empty.
     */
    public static void saveStatId(String id) {
        RecordStore storage = null;
        try {
            deleteRecordStore(storePrefix + "StatID");
            storage = openStore(storePrefix + "StatID");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(id);
            storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string when nothing was saved or the record cannot be read.
     */
    public static String loadStatId() {
        String n = "";
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "StatID");
            RecordEnumeration e = storage.enumerateRecords(null, null, true);

            ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
            DataInputStream dios = new DataInputStream(bais);
            n = dios.readUTF();
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
        return n;
    }

    // ***************** SMS Info Additional Information ********************** //
    public static void saveSmsInfo(Vector smsInfo) {
        // Each record is element 0 written as UTF, then the entry's full size as an int, then
        // elements 1..size-1 as ints. For example, ["a", 3, 7] gives "a", 3, 3, 7. The stored
        // count includes the string slot, and loadSmsInfo relies on that by reading count-1 ints.
        // If the history holds fewer entries than smsInfo.size(), the loop throws and keeps the
        // records already written.
        RecordStore storage = null;
        try {
            deleteRecordStore(storePrefix + "SMSInf");
            storage = openStore(storePrefix + "SMSInf");
            int size = smsInfo.size();
            for (int i = 0; i < size; i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Entries come from Navigation.smsHistory; the argument only gives the count
                Vector v = (Vector) Navigation.smsHistory.elementAt(i);
                dos.writeUTF((String) v.elementAt(0));
                int s1 = v.size();
                dos.writeInt(s1);
                for (int j = 1; j < s1; j++) {
                    dos.writeInt(((Integer) v.elementAt(j)).intValue());
                }

                storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds each entry as a Vector of one String followed by Integers. The loop starts at 1
     * because the stored count includes the string, e.g. count 3 reads two ints. Entries are
     * appended to smsInfo without clearing it, walking the enumeration backwards.
     */
    public static void loadSmsInfo(Vector smsInfo) {
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "SMSInf");
            RecordEnumeration e = storage.enumerateRecords(null, null, true);
            try {
                while (e.hasPreviousElement()) {
                    int rs = e.previousRecordId();
                    ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(rs));
                    DataInputStream dios = new DataInputStream(bais);
                    Vector v = new Vector();
                    v.addElement(dios.readUTF());
                    int s1 = dios.readInt();
                    for (int i = 1; i < s1; i++) {
                        v.addElement(new Integer(dios.readInt()));
                    }

                    smsInfo.addElement(v);
                }
            } catch (InvalidRecordIDException irie) {
                irie.printStackTrace();
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
            e.printStackTrace();
        }
    }

    // **************** SMS *************** //
    public static int appendSms(int direction, String text, long date) {
        // Appends one message record laid out as int direction, long date, UTF text; loadSms and
        // readSmsDirection read fields in this order. The store is never cleared here, so it grows
        // with each call. Returns the record id or -1.
        int id = 0;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "SMS");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(direction);
            dos.writeLong(date);
            dos.writeUTF(text);

            id = storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Exception ex) {
            closeStore(storage);
            id = -1;
        }
        return id;
    }

    /**
     * A record id that does not exist is ignored.
     */
    public static void deleteSms(int id) {
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "SMS");
            storage.enumerateRecords(null, null, true);
            try {
                storage.deleteRecord(id);
            } catch (InvalidRecordIDException ex) {
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
        }
    }

    /**
     * Fills slot i of the three parallel arrays from record id. For an unknown id or an error the
     * slot keeps its earlier values, and an exception partway through leaves the fields already
     * read written. All arrays need length greater than i.
     */
    public static void loadSms(int id, String[] texts, int[] direction, long[] dates, int i) {
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "SMS");
            storage.enumerateRecords(null, null, true);
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(id));
                DataInputStream dios = new DataInputStream(bais);
                direction[i] = dios.readInt();
                dates[i] = dios.readLong();
                texts[i] = dios.readUTF();
            } catch (InvalidRecordIDException irie) {
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
        }
    }

    /**
     * Reads only the leading direction int. Returns 0 for a missing record, which cannot be told
     * apart from a stored direction of 0.
     */
    public static int readSmsDirection(int id) {
        int n = 0;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "SMS");
            storage.enumerateRecords(null, null, true);
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(id));
                DataInputStream dios = new DataInputStream(bais);
                n = dios.readInt();
            } catch (InvalidRecordIDException irie) {
            }
            closeStore(storage);
        } catch (Exception e) {
            closeStore(storage);
        }
        return n;
    }

    //******************* Select Number *********************** //
    public static String loadSelectedNumber() {
        // Catches Throwable, so any failure, including an empty store, returns an empty string.
        String n = "";
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "SelNum");
            RecordEnumeration e = storage.enumerateRecords(null, null, true);

            ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
            DataInputStream dios = new DataInputStream(bais);
            n = dios.readUTF();

            closeStore(storage);
        } catch (Throwable e) {
            closeStore(storage);
        }
        return n;
    }

    /**
     * Keeps only the latest number as a single UTF record; failures of any kind are ignored.
     */
    public static void saveSelectedNumber(String number) {
        RecordStore storage = null;
        try {
            deleteRecordStore(storePrefix + "SelNum");
            storage = openStore(storePrefix + "SelNum");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(number);

            storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            closeStore(storage);
        } catch (Throwable e) {
            closeStore(storage);
        }
    }

    // *********** Shop ************** //
    public static int incrementShopCount() {
        // Reads the stored counter (0 when missing or unreadable) and adds one. The result is
        // stored only while it stays below 4, so successive calls return 1, 2 and 3, and then 4
        // from then on. Trace: stored 3 becomes 4, is not saved, and the next call reads 3 again.
        int shopCount = 0;
        RecordStore storage = null;
        try {
            storage = openStore(storePrefix + "Shop");
            RecordEnumeration e = storage.enumerateRecords(null, null, true);

            ByteArrayInputStream bais = new ByteArrayInputStream(e.nextRecord());
            DataInputStream dios = new DataInputStream(bais);
            shopCount = dios.readInt();
            closeStore(storage);
        } catch (Throwable e) {
            closeStore(storage);
        }
        shopCount++;

        if (shopCount < 4) {
            try {
                deleteRecordStore(storePrefix + "Shop");
                storage = openStore(storePrefix + "Shop");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt(shopCount);
                storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                closeStore(storage);
            } catch (Throwable e) {
                closeStore(storage);
            }
        }
        return shopCount;
    }
}
