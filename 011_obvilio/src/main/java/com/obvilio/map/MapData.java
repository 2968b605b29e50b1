/*
 * Wraps a single public byte array field with no other behaviour.
 */
package com.obvilio.map;

public final class MapData {
   public byte[] data;
}
