/*
 * Integer-to-integer map backed by a Hashtable, with a byte stream format: a presence flag, an
 * entry count, then one key byte and one value byte per entry. putValue and getValue box their
 * keys as Integer, loadFrom replaces the contents, and saveTo writes them out.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class IntMap
{
  private Hashtable entries;

  public IntMap()
  {
    this.entries = new Hashtable();
    if (this.entries == null)
      this.entries = new Hashtable();
  }

  protected void putValue(int key, int value) {
    this.entries.put(new Integer(key), new Integer(value));
  }

  protected Object getValue(int key) {
    return this.entries.get(new Integer(key));
  }

  /**
   * A flag of 0 leaves the current entries untouched. The count, keys and values are signed bytes,
   * so a count above 127 reads as negative and loads nothing. On an exception the error is printed
   * and the entries read so far remain.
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
        byte key = data.readByte();
        byte value = data.readByte();
        this.entries.put(new Integer(key), new Integer(value));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * byteValue keeps only the low 8 bits, so keys and values round-trip only within -128 to 127;
   * for example, 300 is written as 44. Entries are written in the Hashtable's enumeration order.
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
        Integer value = (Integer)this.entries.get(key);
        byte kv = key.byteValue();
        byte vv = value.byteValue();
        data.writeByte(kv);
        data.writeByte(vv);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
