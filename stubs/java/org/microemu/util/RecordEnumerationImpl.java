/*
 * Stand-in for MicroEmulator 2.0.4's RecordEnumerationImpl, the enumeration that its
 * RecordStoreImpl.enumerateRecords gives: not part of the MIDlet; it must stand ahead of the
 * microemulator jar on the classpath. The emulator's own one starts with hasPreviousElement()
 * false, where MIDP's RecordEnumeration gives the last record to a first previousRecord(): the
 * backward walks of GameStorage.loadStats and loadSmsInfo read nothing back after a restart. This
 * one takes the store's records in the order of its table, as the emulator's does, applies the
 * filter and the comparator, and after creation and reset() stands before the first and after the
 * last record at once.
 */
package org.microemu.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordEnumerationImpl implements RecordEnumeration, RecordListener {

    private final RecordStoreImpl store;
    private final RecordFilter filter;
    private final RecordComparator comparator;
    private boolean keepUpdated;

    /** The ids of the records, in the order of the enumeration. */
    private Vector<Integer> ids;

    /** The index of the record given last; -1 after creation and reset(). */
    private int current = -1;

    public RecordEnumerationImpl(RecordStoreImpl store, RecordFilter filter, RecordComparator comparator,
            boolean keepUpdated) {
        this.store = store;
        this.filter = filter;
        this.comparator = comparator;
        keepUpdated(keepUpdated);
    }

    public int numRecords() {
        return ids.size();
    }

    public byte[] nextRecord() throws RecordStoreException {
        return store.getRecord(nextRecordId());
    }

    public int nextRecordId() throws InvalidRecordIDException {
        return moveTo(current + 1);
    }

    public byte[] previousRecord() throws RecordStoreException {
        return store.getRecord(previousRecordId());
    }

    public int previousRecordId() throws InvalidRecordIDException {
        return moveTo((current == -1 ? ids.size() : current) - 1);
    }

    private int moveTo(int index) throws InvalidRecordIDException {
        if (index < 0 || index >= ids.size()) {
            throw new InvalidRecordIDException();
        }
        current = index;
        return ids.elementAt(index);
    }

    public boolean hasNextElement() {
        return current + 1 < ids.size();
    }

    public boolean hasPreviousElement() {
        return (current == -1 ? ids.size() : current) > 0;
    }

    public void reset() {
        current = -1;
    }

    public void rebuild() {
        Vector<Integer> list = new Vector<>();
        for (Enumeration<?> keys = store.records.keys(); keys.hasMoreElements();) {
            Integer id = (Integer) keys.nextElement();
            if (filter == null || filter.matches(record(id))) {
                list.addElement(id);
            }
        }
        if (comparator != null) {
            Collections.sort(list, (a, b) -> comparator.compare(record(a), record(b)));
        }
        ids = list;
        current = Math.min(current, ids.size() - 1);
    }

    private byte[] record(Integer id) {
        return (byte[]) store.records.get(id);
    }

    /** Rebuilds the enumeration now, and on every change of the store while kept updated. */
    public void keepUpdated(boolean keepUpdated) {
        store.removeRecordListener(this);
        if (keepUpdated) {
            store.addRecordListener(this);
        }
        this.keepUpdated = keepUpdated;
        rebuild();
    }

    public boolean isKeptUpdated() {
        return keepUpdated;
    }

    /**
     * After this the enumeration is just empty and its calls throw InvalidRecordIDException or
     * give nothing, where MIDP throws IllegalStateException on use of a destroyed one.
     */
    public void destroy() {
        store.removeRecordListener(this);
        ids = new Vector<>();
        current = -1;
    }

    public void recordAdded(RecordStore recordStore, int recordId) {
        rebuild();
    }

    public void recordChanged(RecordStore recordStore, int recordId) {
        rebuild();
    }

    public void recordDeleted(RecordStore recordStore, int recordId) {
        rebuild();
    }
}
