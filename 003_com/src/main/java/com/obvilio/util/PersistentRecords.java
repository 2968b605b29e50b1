/*
 * Wraps a named MIDP record store that holds a fixed number of records addressed by record ID. The
 * constructor creates the store if needed and fills an empty one with placeholder records.
 * readRecord and writeRecord each open the store, walk an enumeration to find the ID and close the
 * store again, so no handle is held between calls.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PersistentRecords
{
   private String storeName;
   private int recordCount;

   public PersistentRecords(String name, int numRecords)
   {
       storeName = name;
       recordCount = numRecords;
       
       try
       {
           RecordStore rs = RecordStore.openRecordStore(storeName, true);
           RecordEnumeration re = null;
           try
           {
               re = rs.enumerateRecords(null, null, false);
               
                //if empty
               if (!re.hasNextElement())
               {
                   byte[] b = new byte[1];
                   
                   for (int i = 0; i < recordCount; ++i)
                       rs.addRecord(b, 0, b.length);    
               }
           }
           finally
           {
               if (re != null)
                   re.destroy();
               rs.closeRecordStore();
           }
       }
       catch (RecordStoreException e)
       { e.printStackTrace(); }
   } 
    
   public final byte[] readRecord(int id)
   {
       byte[] buffer = null;
       
       try
       {
           RecordStore rs = RecordStore.openRecordStore(storeName, false);
           RecordEnumeration re = rs.enumerateRecords(null, null, false);
           
           while (re.hasNextElement())
           {
               int currId = re.nextRecordId();
               
               // Returns null when the ID is absent or the store cannot be opened, for example
               // before the constructor has created it.
               if (currId == id)
               {
                   buffer = rs.getRecord(currId);
                   break;
               }
           }
           
           re.destroy();
           rs.closeRecordStore();           
       }
       catch (Exception e)
       { e.printStackTrace(); }
       
       return buffer;
   }
   
   public final boolean writeRecord(byte[] data, int id)
   {
       try
       {
           RecordStore rs = RecordStore.openRecordStore(storeName, false);
           RecordEnumeration re = null;
           try
           {
               re = rs.enumerateRecords(null, null, false);
                
               while (re.hasNextElement())
               {
                   int currId = re.nextRecordId();
                    
                   // Only an existing ID is overwritten; an absent ID adds nothing and the method
                   // still returns true, while false means a record store error, including a
                   // missing store.
                   if (currId == id)
                   {
                        rs.setRecord(id, data, 0, data.length);
                        break;
                   }
               }
           }
           finally
           {
               if (re != null)
                   re.destroy();
               rs.closeRecordStore();
           }
           return true;
       }
       catch (RecordStoreException e)
       { e.printStackTrace(); }
       
       return false;
   }   
}
