/*
 * Tests game rules in the plain JVM against the shared GameData instance and the static GameConfig
 * texts. The data tests call reset first so that state left by another test does not leak in, and
 * they check results only through getters.
 */
package com.obvilio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        // Adding 500 and paying 120 leaves 380 gold, which is what the check after load expects.
        data.addGold(500);
        data.payGold(120);
        data.addMember(1);
        data.addItem(3, 2);
        // The checks after load expect level 1 with 150 experience from these 250.
        data.getMember(1).addExperience(250);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.save(new DataOutputStream(bytes));
        // Resetting between save and load proves that the values come back from the bytes and not
        // from memory.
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
        // Removing the only unit of item 7 drops the whole bag row, so the array ends up empty.
        data.removeItem((byte) 7, 1);
        assertEquals(0, data.getItems().length);
        data.addGold(50);
        // Spending 80 with only 50 held clamps gold at zero.
        data.spend(80);
        assertEquals(0, data.getGold());
    }

    @Test
    public void parametersFillTheNamedTextsAfterRow346() {
        // Only rows 0 to 569 get the text "r" plus their index, so each check names the row it
        // read. Rows 570 to 599 stay null.
        String[] rows = new String[600];
        for (int i = 0; i < 570; i++) {
            rows[i] = "r" + i;
        }
        GameConfig.parseParameters(rows);
        assertEquals("r346", GameConfig.exitLabels[1]);
        assertEquals("r347", GameConfig.emptyText);
        assertEquals("r408", GameConfig.menuItems[0]);
        assertEquals("r569", GameConfig.thirdCategoryItems[0][0]);
    }
}
