/*
 * Parses a binary script into a list of Statement objects and runs them one after another against
 * a ScriptRuntime. The bytes come either from a whole resource or from one entry of a packed
 * resource that readChunk cuts out. readCommand turns each type byte and its fields into a
 * statement whose argument is a text string of fields joined by "%#%", and it recurses for block
 * types so that children nest. The expected call order is load, then prepare, then advance
 * repeatedly until it returns true, with index holding the resume point between advance calls.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.ScriptRuntime;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads and executes script files (.s2n format).
 * Script files are binary containing game logic commands.
 */
public final class ScriptLoader {
    /**
     * Top-level statements in file order; null until load reaches the parse step.
     */
    public Vector commands = null;
    /**
     * Position of the next command advance will run; kept between calls so a waiting command is
     * retried.
     */
    private int index;
    private ScriptRuntime context;
    /**
     * Negative means the whole resource is the script; zero or more selects that entry of a packed
     * resource.
     */
    private int entryIndex;
    private String resourcePath;
    /**
     * Static scratch buffer that every readChunk call refills with each 4-byte header and offset
     * value.
     */
    private static byte[] headerBuffer = new byte[4];

    public ScriptLoader(String path, int entry, ScriptRuntime ctx) {
        resourcePath = path;
        entryIndex = entry;
        context = ctx;
    }

    /**
     * Load script data from resource and parse commands.
     */
    public final boolean load() {
        DataInputStream dis = null;
        // A missing resource yields a null stream here, so the first read inside the try fails and
        // is caught.
        if (entryIndex < 0) {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            dis = new DataInputStream(is);
        } else {
            byte[] buffer = readChunk(resourcePath, entryIndex);
            // A missing or empty entry leaves nothing to parse, so loading reports failure here. This
            // is the only path that returns false.
            if (buffer == null || buffer.length == 0) return false;
            InputStream is = new ByteArrayInputStream(buffer);
            dis = new DataInputStream(is);
        }

        // Declared outside the try so the catch can report the last type byte read.
        byte cmdType = -1;
        try {
            dis.readByte(); // header byte, not used
            // The count only sizes the Vector; a negative value makes the Vector constructor
            // throw, which the catch handles.
            short cmdCount = dis.readShort();
            commands = new Vector(cmdCount);

            // Parsing runs until available reports no bytes left, not until cmdCount commands are
            // read.
            while (dis.available() > 0) {
                cmdType = dis.readByte();
                Statement cmd = readCommand(cmdType, dis);
                // An unknown type byte reads no payload, so the byte after it is taken as the next
                // type.
                if (cmd != null) {
                    commands.addElement(cmd);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error: script's type is " + cmdType);
        } finally {
            try {
                // Closing here covers both the success and the failure path.
                dis.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Reset all commands for re-execution.
     */
    public final boolean prepare() {
        // Rewinding index and resetting every command lets the same loaded script run again from
        // the start.
        index = 0;
        int size = commands == null ? 0 : commands.size();
        for (int i = 0; i < size; ++i) {
            Statement cmd = (Statement) commands.elementAt(i);
            cmd.reset();
        }
        // False when load never built a list or the list is empty, so callers can skip advancing.
        return commands != null && commands.size() > 0;
    }

    /**
     * Execute commands sequentially until one needs to wait.
     */
    public final boolean advance() {
        // Requires a prior successful load; with commands still null this throws
        // NullPointerException.
        int size = commands.size();
        int i = index;
        Statement cmd;
        // Because of short-circuiting, isSatisfied is asked only when execute returned false, so a
        // waiting command that is already satisfied still lets the loop go on.
        while (i < size && ((cmd = (Statement) commands.elementAt(i)).execute(context) || cmd.isSatisfied(context))) {
            if (cmd.isSatisfied(context)) {
                // a command that reports itself satisfied ends the script
                index = size - 1;
                // Since index is size - 1, this always returns true, and a later call would start
                // again at the last command.
                return (index >= size - 1);
            }
            ++i;
            ++index;
        }
        // Example: with three commands where the first two execute true and the third returns
        // false, index ends at 2 and false is returned; the next call starts with the third.
        return (index >= size);
    }

    protected final Statement readCommand(int type, DataInputStream dis) throws Exception {
        // Numbers are appended in decimal with their sign, so a byte 0xFF appears as -1 in the
        // argument text.
        StringBuffer sb = new StringBuffer();
        Statement cmd = null;

        switch (type) {
            case 0: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(readString(dis));
                sb.append("%#%");
                // A negative count skips the loop, so no triples are read.
                byte count = dis.readByte();
                sb.append(count);
                sb.append("%#%");
                for (int i = 0; i < count; ++i) {
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                }
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            // Example: type 1 with a short of 300 gives the argument "300" with no separator,
            // while type 10 gives "300%#%".
            case 1: {
                sb.append(dis.readShort());
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 2: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(readString(dis));
                sb.append("%#%");
                byte count = dis.readByte();
                sb.append(count);
                sb.append("%#%");
                for (int i = 0; i < count; ++i) {
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                }
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 3: {
                sb.append(dis.readShort());
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 4: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            // The name, the byte and the int are laid out in the order
            // ConditionalBlock.checkCondition reads its arguments 0, 1 and 2.
            case 5: {
                sb.append(readString(dis));
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readInt());
                cmd = new ConditionalBlock(type, sb.toString());
                // children follow until an unknown type yields null
                Statement child;
                // The byte that ends a child list is an unknown type; it is consumed, and no
                // further bytes are read for it.
                while ((child = readCommand(dis.readByte(), dis)) != null) {
                    ((ConditionalBlock) cmd).addChild(child);
                }
                break;
            }
            case 7: {
                // Type 7 has no fields of its own; its argument is empty and its body is the child
                // list read below.
                cmd = new BlockStatement(type, "");
                Statement child;
                while ((child = readCommand(dis.readByte(), dis)) != null) {
                    ((BlockStatement) cmd).addChild(child);
                }
                break;
            }
            case 9: {
                sb.append(readString(dis));
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 10: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 12: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 13: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 14: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 15: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 16: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 17: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 18: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 19: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 20: {
                // No payload is read for type 20; its argument is always the constant text "1%#%".
                sb.append(1);
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            // Thirteen shorts are read for type 21, each followed by a separator.
            case 21: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 23: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 24: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 25: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 26: {
                // Type 26 reads nothing and its argument is the bare separator.
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 27: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 28: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 29: {
                sb.append(readString(dis));
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 30: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
            case 31: {
                cmd = new ActionStatement(type, "");
                break;
            }
            case 32: {
                cmd = new ActionStatement(type, "");
                break;
            }
            case 33: {
                sb.append(readString(dis));
                sb.append("%#%");
                byte count = dis.readByte();
                sb.append(count);
                sb.append("%#%");
                for (int i = 0; i < count; ++i) {
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                }
                cmd = new ActionStatement(type, sb.toString());
                break;
            }
        }
        // Null for any type without a case (for example 6, 8, 11, 22, or any value above 33 or
        // below 0), and nothing is consumed for it.
        return cmd;
    }

    private String readString(DataInputStream dis) throws IOException {
        // The length is a signed short, so a prefix above 32767 turns negative and the array
        // allocation throws.
        int len = dis.readShort();
        byte[] buf = new byte[len];
        dis.readFully(buf);
        // The bytes are decoded as standard UTF-8, not the modified UTF-8 that
        // DataInputStream.readUTF expects.
        return new String(buf, "UTF-8");
    }

    // --- Static utility methods ---

    private static int bytesToInt(byte[] data, int offset, int endian) {
        // Combines endian bytes starting at offset in little-endian order: the highest-index byte
        // goes in first and each lower byte is shifted in below it.
        int val = 0;
        for (int i = endian - 1; i >= 0; --i) {
            val <<= 8;
            // The top byte is not masked, so its sign carries into the result when fewer than four
            // bytes are read; with four bytes the extra bits shift out.
            if (i == endian - 1) {
                val |= data[i + offset];
                continue;
            }
            // Example: bytes 0x10, 0x02, 0x00, 0x00 give 0x0210 = 528.
            val |= (data[i + offset] & 0xFF);
        }
        return val;
    }

    /**
     * Reads one entry of a packed resource: a 4-byte entry count, a table of
     * 4-byte offsets, then the entry data.
     */
    private static byte[] readChunk(String path, int entryId) {
        InputStream is = null;
        try {
            is = path.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(is);
            in.readFully(headerBuffer);
            // The count is the number of 4-byte table values that follow; all of them are read so
            // the stream ends up just past the table.
            int count = bytesToInt(headerBuffer, 0, 4);
            int offset = 0;
            int size = 0;
            // Example: with table values 0, 120 and 300 and entryId 1, offset becomes 120 and size
            // becomes 300 - 120 = 180.
            for (int i = 0; i < count; ++i) {
                in.readFully(headerBuffer);
                if (i == entryId) {
                    offset = bytesToInt(headerBuffer, 0, 4);
                    continue;
                }
                // Size needs the table value after the requested entry; when there is none, size
                // stays 0 and the caller gets an empty array.
                if (i == entryId + 1) {
                    size = bytesToInt(headerBuffer, 0, 4);
                    size -= offset;
                }
            }
            // Offsets count from the end of the table, because the stream is already past it when
            // skipping starts.
            in.skipBytes(offset);
            byte[] ret = new byte[size];
            in.readFully(ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            // A missing resource, a short stream or a bad size all end here, and load then reports
            // failure.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
