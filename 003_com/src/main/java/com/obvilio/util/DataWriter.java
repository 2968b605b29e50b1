/*
 * Collects bytes and big-endian ints in memory, in the format DataReader reads back.
 */
package com.obvilio.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataWriter
{    
    private ByteArrayOutputStream baos;
    private DataOutputStream dos;
    
    public DataWriter()
    {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
    }
    
    public final void writeByte(byte b) throws IOException
    { dos.writeByte(b); }
    
    public final void writeInt(int i) throws IOException
    { dos.writeInt(i); }
    
    /**
     * Returns a copy of everything written so far; the writer can keep appending afterwards.
     */
    public final byte[] toByteArray()
    {
        byte[] b;
        b = baos.toByteArray();
        return b;
    } 
}
