package com.obvilio.ui;

import com.obvilio.game.FarmGame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Save/load entry point. Owns a single {@link RecordStoreReader} that
 * fronts three fixed slots ("HappyFarm", "Legend1", "Legend2"); each
 * slot stores one record containing the {@link
 * com.obvilio.game.FarmGame} save stream. Only slot 0 is read and
 * written.
 */
public final class SaveManager {

    private static RecordStoreReader store;
    /** Set to true when {@link #saveGame} is called; never cleared here. */
    private static boolean[] saveInProgress;

    static {
        store = new RecordStoreReader();
        saveInProgress = new boolean[1];
    }

    /**
     * Serializes {@link com.obvilio.game.FarmGame#saveState(java.io.DataOutputStream)}
     * into a byte buffer and writes it to slot 0, whatever is passed.
     * Returns false when nothing was written.
     */
    public static final boolean saveGame(int unused) {
        try {
            // Set before serializing and stays true even if the write fails.
            saveInProgress[0] = true;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            FarmGame.getInstance().saveState(dos);

            byte[] buf = baos.toByteArray();

            // Always slot 0, whatever argument is passed.
            int slot = 0;
            String name = null;
            switch (slot) {
                case 0: name = "HappyFarm"; break;
                case 1: name = "Legend1"; break;
                case 2: name = "Legend2"; break;
            }

            RecordStore rs = null;
            RecordEnumeration e = null;
            try {
                rs = RecordStore.openRecordStore(name, true);
                e = rs.enumerateRecords(null, null, false);

                // Overwrites the first existing record so the store keeps one record; a record is
                // added only when the store is empty. readRecord reads that same first record.
                if (e.hasNextElement()) {
                    int id = e.nextRecordId();
                    rs.setRecord(id, buf, 0, buf.length);
                } else {
                    rs.addRecord(buf, 0, buf.length);
                }

            } catch (Exception x) {
                return false;
            } finally {
                if (e != null) e.destroy();
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception c) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Pulls the slot-0 record, whatever is passed, and feeds it back to
     * {@link com.obvilio.game.FarmGame#loadState}. Returns false
     * when slot 0 has no record or when the load fails.
     */
    public static final boolean loadGame(int slot) {
        try {
            // hasSave opens the store and creates it if it is missing.
            if (!hasSave(0)) return false;

            byte[] data = store.readRecord(0);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            FarmGame.getInstance().loadState(dis);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike saveGame and loadGame, this honours the slot argument.
     */
    public static final boolean hasSave(int slot) {
        int count = store.getRecordCount(slot);
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }
}
