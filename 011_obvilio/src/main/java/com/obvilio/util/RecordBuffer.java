/*
 * Keeps a byte buffer in memory and persists it as the first record of a named record store. open
 * sizes the buffer and loads it at once. load, save and erase all go through handleRecord, and
 * readInt and writeInt give little-endian access at byte offsets. isEmpty reports the flag that
 * the last store operation left.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordBuffer {
   private byte[] buffer;
   private int size;
   private String storeName;
   private boolean empty;

   /**
    * The load runs immediately, so the buffer is zeroed when the store holds no record yet.
    */
   public static final RecordBuffer open(String recordName, int size) {
      RecordBuffer recordBuffer = new RecordBuffer();
      recordBuffer.size = size;
      recordBuffer.buffer = new byte[size];
      recordBuffer.storeName = recordName;
      recordBuffer.load();
      return recordBuffer;
   }

   public final void load() {
      this.handleRecord(0);
   }

   public final void save() {
      this.handleRecord(1);
   }

   public final void erase() {
      this.handleRecord(2);
   }

   public final int readInt(int offset, int length) {
      return ResourceUtil.readInt(this.buffer, offset, length);
   }

   // little-endian
   public final void writeInt(int index, int size, int value) {
      for(int i = 0; i < size; ++i) {
         // Example: value 0x0102 with size 2 writes 0x02 then 0x01; any bytes beyond size are
         // dropped.
         this.buffer[index + i] = (byte)(value & 255);
         value >>>= 8;
      }

   }

   // type: 0 load, 1 save, 2 erase
   private void handleRecord(int type) {
      try {
         if(type == 2) {
            this.clearBuffer();
            this.empty = true;
         }

         // The store is created if missing, and only the first record the enumeration yields is
         // used.
         RecordStore store = RecordStore.openRecordStore(this.storeName, true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         if(enumeration.hasNextElement()) {
            int recordID = enumeration.nextRecordId();
            switch(type) {
            case 0:
               // The buffer is replaced by the stored array, whose length is the record's rather
               // than size.
               this.buffer = store.getRecord(recordID);
               break;
            case 1:
               store.setRecord(recordID, this.buffer, 0, this.size);
            }

            // Erase sets the flag and zeroes the buffer but writes nothing to the store; a later
            // save stores the zeroed buffer.
            this.empty = type == 2;
         } else {
            // When no record exists, empty ends up true after any of the three operations,
            // including a save that adds the first record.
            this.empty = true;
            switch(type) {
            case 0:
               this.clearBuffer();
               break;
            case 1:
               store.addRecord(this.buffer, 0, this.size);
            }
         }

         enumeration.destroy();
         store.closeRecordStore();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   private void clearBuffer() {
      for(int i = 0; i < this.size; ++i) {
         this.buffer[i] = 0;
      }

   }

   public final boolean isEmpty() {
      return this.empty;
   }

   private RecordBuffer() {
   }
}
