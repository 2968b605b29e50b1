/*
 * Builds little-endian byte streams with the chainable writers b, s and text and reads them back
 * through ByteReader.readField, PuzzleChapter and PuzzleStep, comparing each parsed field with the
 * value written. Each test appends to its own stream, out; the order of the writer calls is the
 * layout the parsers expect. The last test also writes a SaveStore in a running MIDlet host,
 * reopens it and reads the values back.
 */
package com.obvilio.puzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import com.obvilio.util.ByteReader;
import testkit.Host;

/** The little-endian readers the scripts, levels and save rest on. */
public class ReaderTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private ReaderTest b(int... values) {
        for (int v : values) {
            out.write(v);
        }
        return this;
    }

    private ReaderTest s(int... values) {
        // Each value becomes two bytes, low byte first: 0x1234 writes 0x34, then 0x12; -2 writes
        // 0xfe, 0xff because of the masks.
        for (int v : values) {
            b(v & 0xff, v >> 8 & 0xff);
        }
        return this;
    }

    private ReaderTest text(String t) {
        // The length prefix counts bytes, two per character, so a two-character text writes 4 and
        // then two 16-bit codes.
        s(t.length() * 2);
        for (char c : t.toCharArray()) {
            s(c);
        }
        return this;
    }

    @Test
    public void fieldsAreLittleEndianWithTheSignInTheLastByte() {
        // readField takes bytes, offset and size: offset 1, size 2 reads 0xfe, 0xff as -2, and the
        // single byte 200 reads as 200 - 256 = -56.
        assertEquals(0x1234, ByteReader.readField(new byte[] {0x34, 0x12}, 0, 2));
        assertEquals(-2, ByteReader.readField(new byte[] {9, (byte) 0xfe, (byte) 0xff}, 1, 2));
        assertEquals(-56, ByteReader.readField(new byte[] {(byte) 200}, 0, 1));
    }

    /** A chapter: kind, next cell and line, one step with a puzzle event and a menu, one line. */
    @Test
    public void chapterStepAndScriptKeepTheirFields() throws IOException {
        // 7 and 2 come back as nextCell and nextFrame, and the three flag bytes of 1 each open the
        // block after them.
        s(0).b(0).s(7, 2).s(1);
        // Seven branch values, of which branchA, branchD and branchG read 10, 13 and 16.
        b(1).s(10, 11, 12, 13, 14, 15, 16);
        // expected 3, success cell 20, fail cell 21, then a count of 2 followed by the choices 4
        // and 5.
        b(1).s(3, 20, 21, 2, 4, 5);
        b(1).s(9, 0, 30, 31);
        // One script entry of type 2 with a two-character text; the ops array reads back as 1, 4,
        // 3, 6.
        s(1).b(2).text("\u6ce2\u6d1b").b(2, 1, 4, 3, 6);
        PuzzleChapter chapter = new PuzzleChapter(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(PuzzleChapter.TYPE_A, chapter.kind);
        assertEquals(7, chapter.nextCell);
        assertEquals(2, chapter.nextFrame);
        PuzzleStep step = (PuzzleStep) chapter.getSteps().elementAt(0);
        assertEquals(10, step.branchA());
        assertEquals(13, step.branchD());
        assertEquals(16, step.branchG());
        assertTrue(step.hasEvent());
        assertEquals(3, step.expected());
        assertEquals(20, step.successCell());
        assertEquals(21, step.failCell());
        assertArrayEquals(new int[] {4, 5}, step.choices());
        assertTrue(step.hasChoices());
        assertEquals(9, step.choiceSet());
        assertEquals(30, step.choiceB());
        assertEquals(31, step.choiceValue());
        PuzzleScript script = chapter.getData();
        assertEquals(1, script.count);
        assertEquals(2, script.types[0]);
        assertEquals("\u6ce2\u6d1b", script.texts[0]);
        assertArrayEquals(new int[] {1, 4, 3, 6}, script.ops[0]);
    }

    /** Without its flag a step's branch size reads as 0 and no event or menu follows. */
    @Test
    public void plainStepHasNoBranchEventOrMenu() throws IOException {
        // With the first flag 0, branchA reads 0 although the next short is 5; the two trailing 0
        // bytes leave the step with no event and no menu.
        b(0).s(5, 6, 0, 0, 0, 0, 0).b(0, 0);
        PuzzleStep step = new PuzzleStep(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(0, step.branchA());
        assertFalse(step.hasEvent());
        assertFalse(step.hasChoices());
    }

    /** The save keeps ints and flags of one record apart, across a reopen. */
    @Test
    public void saveRoundTrip() {
        Host h = Host.start("com.obvilio.engine.GameMIDlet", 208, 208);
        try {
            // Four records are opened; in record 1, int 1 and flag 1 share an id yet keep separate
            // values.
            Object save = h.callStatic("com.obvilio.util.SaveStore", "open", "TURTLES1.0", 4);
            Host.call(save, "writeInt", 1, 1, 3);
            Host.call(save, "writeBool", 1, 1, 0);
            // Writing flag 7 grows the flag array to 8 entries; flush writes it, and a reopen
            // reads it back as true.
            Host.call(save, "writeBool", 7, 1, 1);
            Host.call(save, "flush");
            Object again = h.callStatic("com.obvilio.util.SaveStore", "open", "TURTLES1.0", 4);
            assertEquals(3, Host.call(again, "readInt", 1, 1));
            assertEquals(false, Host.call(again, "readBool", 1, 1));
            assertEquals(true, Host.call(again, "readBool", 7, 1));
            // Int 2 was never written, so it reads 0.
            assertEquals(0, Host.call(again, "readInt", 2, 1));
        } finally {
            h.close();
        }
    }
}
