/*
 * Maps small integer ids to IntMap records. It is serialized as a flag and a count, then, for each
 * record, its id byte followed by that IntMap's own format. loadFrom creates a fresh IntMap for
 * each id and lets it read from the same DataInputStream.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class RecordMap
{
  private Hashtable entries;

  public RecordMap()
  {
    this.entries = new Hashtable();
    if (this.entries == null)
      this.entries = new Hashtable();
  }

  protected void putRecord(int id, IntMap values) {
    this.entries.put(new Integer(id), values);
  }

  protected Object getRecord(int id) {
    return this.entries.get(new Integer(id));
  }

  /**
   * The same signed-byte limits as IntMap apply to the count and ids, and a flag of 0 keeps the
   * current entries. A nested IntMap whose flag is 0 reads nothing more and is stored empty.
   */
  protected void loadFrom(InputStream in)
  {
    DataInputStream data = new DataInputStream(in);
    try {
      if (data.readByte() == 0) {
        return;
      }
      if (this.entries == null)
        this.entries = new Hashtable();
      else
        this.entries.clear();
      byte len = data.readByte();
      for (int i = 0; i < len; i++) {
        byte id = data.readByte();
        IntMap values = new IntMap();
        values.loadFrom(data);
        this.entries.put(new Integer(id), values);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Each nested saveTo wraps the same stream in another DataOutputStream; DataOutputStream writes
   * bytes straight through, so the record bytes stay in order.
   */
  protected void saveTo(OutputStream out) {
    DataOutputStream data = new DataOutputStream(out);
    try {
      if (this.entries == null) {
        data.writeByte(0);
        return;
      }
      data.writeByte(1);
      data.writeByte(this.entries.size());
      Enumeration keys = this.entries.keys();
      while (keys.hasMoreElements()) {
        Integer key = (Integer)keys.nextElement();
        IntMap values = (IntMap)this.entries.get(key);
        byte id = key.byteValue();
        data.writeByte(id);
        values.saveTo(data);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
