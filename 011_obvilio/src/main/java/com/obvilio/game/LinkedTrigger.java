package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;

/**
 * Kind 75: a node of the level map, which the player walks between in controlMode 2. Byte 7 of
 * its record is the level it opens (negative for none), bytes 8 to 11 the object ids of its
 * neighbours up, down, left and right (negative for none), and byte 12, when present, the level
 * flag that must be set before the node can be entered.
 */
public class LinkedTrigger extends Actor {
    public int linkedId;

    /** True when the player may walk onto this node. */
    public boolean ready;

    private final int[] neighbors = new int[4];

    public LinkedTrigger(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        linkedId = data.length > 7 ? data[7] : -1;
        for (int i = 0; i < 4; i++) {
            neighbors[i] = data.length > 8 + i ? data[8 + i] : -1;
        }
        ready = data.length <= 12 || scene.getLevelFlag(ResourceUtil.readInt(data, 12, 1)) != 0;
        return true;
    }

    /** The neighbour on side index (0 up, 1 down, 2 left, 3 right), or null. */
    public final Actor neighbor(int index) {
        return neighbors[index] < 0 ? null : stage.getObjectAt(neighbors[index]);
    }
}
