package com.obvilio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules behind the licence check, in the plain JVM: saves, the party, map objects, texts. */
public class RulesTest {
    @Test
    public void saveRoundTripRestoresGoldPartyAndBag() throws Exception {
        GameData data = GameData.getInstance();
        data.reset();
        data.addGold(500);
        data.payGold(120);
        data.addMember(1);
        data.addItem(3, 2);
        data.getMember(1).addExperience(250);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.save(new DataOutputStream(bytes));
        data.reset();
        assertEquals(0, data.getGold());
        data.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(380, data.getGold());
        assertArrayEquals(new boolean[] { true, true }, data.getPartyFlags());
        assertEquals(2, data.getOwned(3));
        assertEquals(1, data.getMember(1).getLevel());
        assertEquals(150, data.getMember(1).getExp());
    }

    @Test
    public void bagRowsGoAtZeroAndGoldNeverGoesBelowZero() {
        GameData data = GameData.getInstance();
        data.reset();
        data.addItem(7, 1);
        data.removeItem((byte) 7, 1);
        assertEquals(0, data.getItems().length);
        data.addGold(50);
        data.spend(80);
        assertEquals(0, data.getGold());
    }

    @Test
    public void actionRecordReadsItsFieldsAndIsTakenOnce() throws Exception {
        byte[] rec = { 3, 0, 118, 40, 0, 60, 0, 5, 5, 2, 2, 1, 0, 4, 0, 4, -8, -1, 8, 0, -16, -1, 0, 0, 2, 9, 1, 0 };
        Action a = Action.read(new ByteArrayInputStream(rec));
        assertEquals(3, a.getId());
        assertEquals(118, a.getGroup());
        assertEquals(40, a.getX());
        assertTrue(a.isFlippedX() && a.isCollidable() && !a.isFlippedY());
        assertEquals(2, a.getMode());
        assertEquals(4, a.getNextValue());
        assertEquals(9, a.getBytes()[0]);
        assertEquals(0, a.getScripts().length);
        a.consume();
        assertFalse(a.isAvailable());
        a.release();
        assertTrue(a.isAvailable());
    }

    @Test
    public void parametersFillTheNamedTextsAfterRow346() {
        String[] rows = new String[600];
        for (int i = 0; i < 572; i++) {
            rows[i] = "r" + i;
        }
        GameConfig.parseParameters(rows);
        assertEquals("r346", GameConfig.exitLabels[1]);
        assertEquals("r347", GameConfig.emptyText);
        assertEquals("r408", GameConfig.menuItems[0]);
        assertEquals("r571", GameConfig.thirdCategoryItems[0][0]);
        assertNull(rows[572]);
    }
}
