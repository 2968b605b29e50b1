package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers for resource packs, text drawing, MIDI sounds and a single record-store record.
 * All state is static and shared, and nothing here is synchronized.
 */
public final class GameUtils {

    private static Random random;
    private static byte[] byteBuffer;
    private static byte[] shortBuffer;
    private static byte[] intBuffer;

    private GameUtils() {
    }

    static {
        byteBuffer = new byte[1];
        shortBuffer = new byte[2];
        intBuffer = new byte[4];
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        playerCount = 0;
        currentPlayer = -1;
    }

    /**
     * The bound must be nonzero, or the modulo throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        int j = random.nextInt();
        if(j < 0) {
            j = -j;
        }
        return Math.abs(j % bound);
    }

    public static byte readByte(InputStream inputstream)
            throws IOException {
        inputstream.read(byteBuffer);
        return byteBuffer[0];
    }

    public static short readShort(InputStream inputstream)
            throws IOException {
        inputstream.read(shortBuffer);
        // Reads little-endian, so bytes 0x34, 0x12 give 0x1234.
        return (short) ((shortBuffer[1] << 8) | (shortBuffer[0] & 0xFF));
    }

    /**
     * Builds a little-endian int from length bytes at start. Only the top byte is sign-extended,
     * so {0x34, 0x12} gives 0x1234 and {0xFF, 0xFF} gives -1.
     */
    public static int bytesToInt(byte[] data, int start, int length) {
        int value = 0;
        for(int i = length - 1; i >= 0; i--) {
            value <<= 8;
            if(i == length - 1) {
                value |= data[i + start];
            } else {
                value |= data[i + start] & 0xFF;
            }
        }

        return value;
    }

    public static Image loadImage(String path, int index) {
        byte[] data = readDataBlock(path, index);
        Image image = Image.createImage(data, 0, data.length);
        data = null;
        System.gc();
        return image;
    }

    public static String loadString(String path, int index) {
        char chars[] = null;
        String text = null;
        byte data[] = readDataBlock(path, index);
        // The first two bytes of the block are skipped. Each following pair is one little-endian
        // char, so a 10-byte block yields 4 chars.
        chars = new char[data.length / 2 - 1];
        for(int j = 1; j < data.length / 2; j++) {
            chars[j - 1] = (char) bytesToInt(data, j * 2, 2);
        }
        data = null;
        text = new String(chars);
        chars = null;
        System.gc();
        return text;
    }
    
    public static String loadTextWithHeader(String path, int index,int[] header) {
        char chars[] = null;
        String text = null;
        byte data[] = readDataBlock(path, index);
        if(data==null) return text;
        // Bytes 0-1 are a short and bytes 2-5 are single signed bytes, so header needs at least 5
        // slots. Bytes 6-7 hold the text length, and the text starts at byte 8.
        header[0]= bytesToInt(data, 0, 2);
        header[1]= bytesToInt(data, 2, 1);
        header[2]= bytesToInt(data, 3, 1);
        header[3]= bytesToInt(data, 4, 1);
        header[4]= bytesToInt(data, 5, 1);
        // The length is in bytes and is halved to chars, so 12 means 6 chars.
        int wordCount = bytesToInt(data, 6, 2) / 2;
        chars = new char[wordCount];
        for(int j = 0; j < wordCount; j++) {
            chars[ j ] = (char) bytesToInt(data, j * 2+8, 2);
        }
        data = null;
        text = new String(chars);
        chars = null;
        System.gc();
        return text;
    }

    /**
     * Pack layout is a 4-byte little-endian entry count, then that many 4-byte offsets, then the
     * data. Offsets count from the end of the table. Returns the stream, left open, positioned at
     * entry index, or null on any error.
     */
    public static InputStream openDataStream(String path, int index) {
        InputStream stream = null;
        int count = 0;
        int offset = 0;
        
        try {
            // The lookup goes through String's class, so a name without a leading '/' resolves
            // under java/lang.
            stream = path.getClass().getResourceAsStream(path);
            stream.read(intBuffer);
            count = bytesToInt(intBuffer, 0, 4);
            // The whole table is read even past the entry, so the skip is relative to the first data
            // byte.
            for(int n = 0; n < count; n++) {
                stream.read(intBuffer);
                if(n == index) {
                    offset = bytesToInt(intBuffer, 0, 4);
                }
            }

            stream.skip(offset);
        } catch(Exception exception) {
            System.out.println("Exception: Function.openDataFile( ) err : " + exception);
            return null;
        }
        return stream;
    }

    /**
     * Block index runs from offset index to offset index+1, so the table needs a closing offset
     * after the last block. With offsets 0, 120, 300, block 1 is 180 bytes. For the last offset,
     * the length stays 0 and an empty array is returned.
     */
    static byte[] readDataBlock(String path, int index) {
        InputStream stream = null;
        byte data[] = null;
        int count = 0;
        int offset = 0;
        int length = 0;
        try {
            stream = path.getClass().getResourceAsStream(path);
            stream.read(intBuffer);
            count = bytesToInt(intBuffer, 0, 4);
            for(int n = 0; n < count; n++) {
                stream.read(intBuffer);
                if(n == index) {
                    offset = bytesToInt(intBuffer, 0, 4);
                } else if(n == index + 1) {
                    length = bytesToInt(intBuffer, 0, 4);
                    length -= offset;
                }
            }

            stream.skip(offset);
            data = new byte[length];
            new DataInputStream(stream).readFully(data);
        } catch(Exception exception) {
            System.out.println("Exception: Function.readDataFile( ) err : " + exception);
            return null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException ioexception) {
                }
            }
        }
        return data;
    }

    // Returns the line at the given index of CR LF separated text, or null if there is none.
    public static String getLine(String s, int lineIndex) {
        String getLine = null;
        int i = 0;
        int n = 0;
        // Lines end in CR LF, so n + 2 steps past both chars.
        for(; (n = s.indexOf('\r', i)) != -1; i = n + 2) {
            if(--lineIndex < 0) {
                getLine = s.substring(i, n);
                return getLine;
            }
        }

        // The text after the last CR is the final line, even when it is empty.
        if(--lineIndex < 0) {
            getLine = s.substring(i);
        }
        return getLine;
    }

    /**
     * A '%' at index 0 counts as no '%' here, as in the two methods below.
     */
    public static String getPrefix(String s) {
        int i = s.indexOf("%");
        if(i > 0) {
            return s.substring(0, i);
        } else {
            return "";
        }
    }

    /**
     * Reads the single digit after the first '%', so "HP%3%" gives 3. A non-digit there throws
     * NumberFormatException.
     */
    public static int getPercentDigit(String s) {
        int i = s.indexOf("%");
        if(i > 0) {
            return Integer.parseInt(s.substring(i + 1, i + 2));
        } else {
            return -1;
        }
    }

    /**
     * Returns the text after the second '%', so "HP%3%pts" gives "pts".
     */
    public static String getSuffix(String s) {
        int i = s.indexOf("%");
        int j = s.indexOf("%", i + 1);
        if((i > 0) && (j > i)) {
            return s.substring(j + 1);
        } else {
            return "";
        }
    }

    /**
     * Draws the CR LF separated lines of text. It skips the first skip lines, draws at most maxLines
     * from x and y, steps y by lineStep and anchors by anchor. Returns true when the last line was
     * reached.
     */
    public static boolean drawText(Graphics g, String text, int skip, int maxLines, int x, int y, int lineStep, int anchor) {
        boolean done = false;
        int start = 0;
        int end = 0;
        do {
            end = text.indexOf('\r', start);
            // Skipped lines do not count against maxLines.
            if(--skip < 0) {
                maxLines--;
                if(end < 0) {
                    drawOutlinedString(g, text.substring(start), x, y, anchor, 0x5000, 0xfcff4d);
                } else {
                    drawOutlinedString(g, text.substring(start, end), x, y, anchor, 0x5000, 0xfcff4d);
                }
                y += lineStep;
            }
            start = end + 2;
        } while(end >= 0 && maxLines > 0);

        done = end < 0;
        return done;
    }

    /**
     * Draws text in colour outlineColor at the eight one-pixel neighbours, then in colour color on
     * top, which takes nine draw calls per string.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps by pixel width, not at spaces. Lines are width wide from x and y, and y steps by
     * lineStep. The first skip lines are skipped and at most maxLines are drawn, and outlined
     * selects outlined text in colours outlineColor and color. Returns true once all of text is
     * consumed.
     */
    public static boolean drawWrappedText(Graphics g, String text, int skip, int maxLines, int x, int y, int width, int lineStep, boolean outlined, int outlineColor, int color) {
        int start = 0;
        int lineCount = 0;
        int end = 0;
        while(start < text.length() && maxLines > 0) {
            // Grows the line one char at a time. It ends before the char that makes it reach
            // width, or at the end of text.
            for(end = start + 1; end <= text.length(); end++) {
                int lineWidth = g.getFont().substringWidth(text, start, end - start);
                if(x + lineWidth >= x + width) {
                    end--;
                    break;
                }
            }
            if(end > text.length()) {
                end = text.length();
            }

            lineCount++;
            if(lineCount > skip) {
                if(!outlined) {
                    // 4 | 0x10 is LEFT | TOP.
                    g.drawSubstring(text, start, end - start, x, y, 4 | 0x10);
                } else {
                    String line = null;
                    try {
                        line = text.substring(start, end);
                    } catch(Exception exception) {
                        exception.printStackTrace();
                    }
                    drawOutlinedString(g, line, x, y, 4 | 0x10, outlineColor, color);
                }
                y += lineStep;
                maxLines--;
            }
            start = end;
        }
        return start >= text.length();
    }

    /**
     * Leaves the clip set to this rectangle until a caller resets it.
     */
    public static void fillClippedRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * The labels sit at the bottom corners, 3 px in from the left edge and from width, and 2 px
     * above height. 8 | 0x20 is RIGHT | BOTTOM.
     */
    public static void drawPageButtons(Graphics g, int width, int height, boolean left, boolean right) {
        g.setColor(0xffffff);
        if(left) {
            drawOutlinedString(g, "\u7FFB\u9875", 3, height - 2, 4 | 0x20, 0x5000, 0xfcff4d);
        }
        if(right) {
            drawOutlinedString(g, "\u8FD4\u56DE", width - 3, height - 2, 8 | 0x20, 0x5000, 0xfcff4d);
        }
    }

    public static void drawSkipButtons(Graphics g, int width, int height, boolean left, boolean right) {
        g.setColor(0xffffff);
        if(left) {
            drawOutlinedString(g, "\u7FFB\u9875", 3, height - 2, 4 | 0x20, 0x5000, 0xfcff4d);
        }
        if(right) {
            drawOutlinedString(g, "\u8DF3\u8FC7", width - 3, height - 2, 8 | 0x20, 0x5000, 0xfcff4d);
        }
    }

    public static void drawYesNoButtons(Graphics g, int width, int height, boolean left, boolean right) {
        g.setColor(0xffffff);
        if(left) {
            drawOutlinedString(g, "\u662F", 3, height - 2, 4 | 0x20, 0x5000, 0xfcff4d);
        }
        if(right) {
            drawOutlinedString(g, "\u5426", width - 3, height - 2, 8 | 0x20, 0x5000, 0xfcff4d);
        }
    }

    /**
     * Replaces any previous players with one realized MIDI player per pack entry of path, each at
     * volume 80. An exception ends the loop and leaves the later slots null.
     */
    public static void loadSounds(int count, String path) {
        if(players != null) {
            for(int j = 0; j < players.length; j++) {
                if(players[j] != null) {
                    players[j].close();
                }
            }
        }
        players = new Player[count];
        playerCount = count;
        currentPlayer = -1;
        
             int volume=80;
        

        try {
            for(int j = 0; j < count; j++) {
                InputStream inputstream = openDataStream(path, j);
                if(players[j] == null) {
                    players[j] = Manager.createPlayer(inputstream, "audio/midi");
                    players[j].realize();
                    setVolume(j, volume);
                }
            }

        } catch(Exception exception) {
            System.out.println(" Function.createSoud err : " + exception);
            exception.printStackTrace();
        }
    }

    public static void playSound(int index, int loopCount) {
        try {
            // A request made while another sound is playing is dropped, not queued.
            if(!isPlaying()) {
                // A loop count of -1 loops forever. The count must be set before start.
                players[index].setLoopCount(loopCount);
                players[index].start();
                currentPlayer = index;
            }
        } catch(MediaException mediaexception) {
        }
    }

    public static void stopSound() {
        try {
            if(isPlaying()) {
                players[currentPlayer].stop();
            }
        } catch(Exception exception) {
        }
    }

    public static void resumeSound() {
        try {
            if(isPaused()) {
                players[currentPlayer].start();
            }
        } catch(Exception exception) {
        }
    }

    public static void setVolume(int index, int level) {
        VolumeControl volumecontrol = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
        if(volumecontrol != null) {
            volumecontrol.setLevel(level);
        }
    }

    /**
     * 400 is Player.STARTED and 300 is Player.PREFETCHED. A stopped player returns to PREFETCHED,
     * which isPaused reports.
     */
    public static boolean isPlaying() {
        return currentPlayer >= 0 && players[currentPlayer].getState() == 400;
    }

    public static boolean isPaused() {
        return currentPlayer >= 0 && players[currentPlayer].getState() == 300;
    }

    /**
     * Must run before any field or record call, and the size must be at least 10 for field 6. Byte
     * 1 starts at 80 and is the one byte that clearing keeps.
     */
    public static void setRecordSize(int size) {
        recordSize = size;
        recordData = new byte[recordSize];
        recordData[1] = 80;
       
    }

    public static void loadRecord() {
        transferRecord(0);
    }

    public static void saveRecord() {
        transferRecord(1);
    }

    /**
     * Field ids are byte offsets, read little-endian: 0 and 1 are one byte, 2 and 4 two bytes, 6
     * four bytes, and any other id reads 0. Values come back signed, so setField(2, 40000) then
     * getField(2) gives -25536, and 200 stored in field 1 reads -56.
     */
    public static final int getField(int id) {
        int value;
        switch(id) {
        case 2:
            value = bytesToInt(recordData, 2, 2);
            break;

        case 4:
            value = bytesToInt(recordData, 4, 2);
            break;

        case 6:
            value = bytesToInt(recordData, 6, 4);
            break;

        case 0:
            value = bytesToInt(recordData, 0, 1);
            break;

        case 1:
            value = bytesToInt(recordData, 1, 1);
            break;

        default:
            value = 0;
            break;
        }
        return value;
    }

    /**
     * Keeps only the low bytes of value that fit the field's width. Unknown ids are ignored.
     */
    public static void setField(int id, int value) {
        switch(id) {
        case 0:
            recordData[0] = (byte) value;
            break;

        case 1:
            recordData[1] = (byte) value;
            break;

        case 2:
            recordData[2] = (byte) (value & 0xff);
            recordData[3] = (byte) (value >>> 8 & 0xff);
            break;

        case 4:
            recordData[4] = (byte) (value & 0xff);
            recordData[5] = (byte) (value >>> 8 & 0xff);
            break;

        case 6:
            recordData[6] = (byte) (value & 0xff);
            recordData[7] = (byte) (value >>> 8 & 0xff);
            recordData[8] = (byte) (value >>> 16 & 0xff);
            recordData[9] = (byte) (value >>> 24 & 0xff);
            break;
        }
    }

    // Mode 0 loads the record, 1 saves it, 2 clears it (keeping byte 1) and saves it.
    private static void transferRecord(int mode) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
          
            if(mode == 2) {
                for(int j = 0; j < recordSize; j++) {
                    if(j != 1) {
                        recordData[j] = 0;
                    }
                }
                mode = 1;
        
            }
            // Only the first enumerated record is used, and a save with no record adds one.
            recordstore = RecordStore.openRecordStore("GAME_DATABASE_1.0", true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);

            if(recordenumeration.hasNextElement()) {
                int id = recordenumeration.nextRecordId();
                if(mode == 0) {
                    // The loaded array replaces recordData, so its length follows the stored
                    // record rather than recordSize.
                    recordData = recordstore.getRecord(id);
                } else if(mode == 1) {
                    recordstore.setRecord(id, recordData, 0, recordSize);
                }
            } else if(mode == 0) {
                for(int l = 0; l < recordSize; l++) {
                    if(l != 1) {
                        recordData[l] = 0;
                    }
                }

            } else if(mode == 1) {
                recordstore.addRecord(recordData, 0, recordSize);
            }
            recordenumeration.destroy();
            recordenumeration = null;
            recordstore.closeRecordStore();
            recordstore = null;
        } catch(Exception exception) {
            System.out.println("Exception: error: SaveDocument() " + exception);
        } finally {
            if(recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch(Exception exception) {
                }
            }
        }
    }
    private static byte[] recordData;
    private static int recordSize;
    private static Player players[];
    private static int playerCount;
    private static int currentPlayer;
}
