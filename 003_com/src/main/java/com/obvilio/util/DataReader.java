/*
 * Reads bytes and big-endian ints in sequence from an in-memory array through DataInputStream;
 * reading past the end throws EOFException.
 */
package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader
{
     private DataInputStream dis;
    
    public DataReader(byte[] data)
    { dis = new DataInputStream(new ByteArrayInputStream(data)); }
    
    public final byte readByte() throws IOException
    { return dis.readByte(); }
        
    public final int readInt() throws IOException
    { return dis.readInt(); }
}
