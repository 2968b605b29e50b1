/*
 * Keeps one save blob as the first record of the record store "swordmanRPG". Each method opens the
 * store and closes it again before returning, so no handle is kept between calls. Saving
 * overwrites the first record or adds one if the store is empty. Loading returns that record, or
 * null when there is none or reading fails. Deleting removes the whole store. Counting opens the
 * store with create set, so it may create an empty store, and any error counts as zero records.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveStore
{
    public SaveStore()
    {
    }

    public int getRecordCount()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("swordmanRPG", true);
            int count = store.getNumRecords();
            store.closeRecordStore();
            store = null;
            return count;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public final void saveRecord(byte[] bytes) throws RecordStoreException
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("swordmanRPG", true);
            // Only the first enumerated record is reused, so repeated saves keep a single record.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement())
            {
                store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
            }
            else
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            enumeration.destroy();
            enumeration = null;
        }
        finally
        {
            // Closing runs even when the write fails. A close error is dropped, so only the write
            // error reaches the caller.
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
            store = null;
        }
    }

    public final void deleteRecord()
    {
        try
        {
            // The whole store is removed. A missing store, or any other error, is ignored.
            RecordStore.deleteRecordStore("swordmanRPG");
        }
        catch (Exception e)
        {
        }
    }

    public byte[] loadRecord()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("swordmanRPG", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            byte[] bytes = null;
            if (enumeration.hasNextElement())
            {
                bytes = enumeration.nextRecord();
            }
            enumeration.destroy();
            store.closeRecordStore();
            enumeration = null;
            store = null;
            return bytes;
        }
        catch (Exception e)
        {
            // Any failure looks the same to callers as having no record.
            return null;
        }
    }
}
