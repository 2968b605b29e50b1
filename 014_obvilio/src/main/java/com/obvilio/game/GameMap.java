/*
 * Runs a scrolling tile map: it reads a level stream into sprite pools, per-segment id lists and a
 * sorted action record table. It then moves a fixed-point camera and spawns or removes sprites as
 * the camera crosses segment boundaries. readHeader, readSegments and readRecords consume
 * dataStream in that order, and readRecords closes it; loadResources then builds one pool of
 * reusable TileSprites per group. Each frame, updateView makes the camera follow the focus sprite
 * and updateSegment diffs the id lists of the old and new segment. Live sprites sit in the static
 * objects table keyed by the decimal id string, from which rebuildActive derives the collidable
 * list.
 */
package com.obvilio.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.TileMap;
import com.obvilio.engine.EngineContext;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.util.ResourceLoader;

public class GameMap implements DialogListener {
    public static GameMap instance = null;

    public static InputStream dataStream = null;
    public static int loadCounter = 0;
    public static Hashtable objects = new Hashtable(60);
    /**
     * Temporary ids lie above this value: nextId pre-increments, so the first one is 268435456,
     * and isTemporaryId treats anything from 268435455 up as temporary.
     */
    public int idCounter = 268435455;
    /**
     * Pools indexed by unsigned group number; each pool is created once by loadSpriteGroup and its
     * sprites are reused whenever isAttached is false.
     */
    public TileSprite[][] spriteGroups;
    public TileSprite[] activeSprites;
    public int activeCount;
    /**
     * Scratch list for updateSegment; one segment switch can queue at most 40 new ids.
     */
    public int[] pendingIds;
    /**
     * Each row is {group, sprite count}, read by readSegments and consumed by loadResources.
     */
    public int[][] entries;
    public int segmentCount;
    public int segmentWidth;
    public int segmentHeight;
    public int entryCount;
    public int currentLevel;
    public int maxDepth;
    public int currentSegment;
    public static int dataLength;
    public static int[] dataOffsets;
    public MainCanvas mapLayer;
    public TileMap engine;
    public TileSprite focus;
    public HomingSprite view;
    /**
     * Per segment, ids to activate (segmentEntities) or the sorted ids present there
     * (segmentUnloads); a segment with no ids keeps a null entry.
     */
    public int[][] segmentEntities;
    public int[][] segmentUnloads;
    // camera position in 22.10 fixed point
    public int cameraX;
    public int cameraY;
    public int maxCameraX;
    public int maxCameraY;
    public int scrollDx;
    public int scrollDy;
    public int targetX;
    public int targetY;
    public boolean snapping;
    public int shakeTimer;
    public int shakeAmount;
    public int shakeOffset;
    /**
     * False means activeSprites is out of date: register, unregister and removeSilently clear it
     * through markListDirty, and rebuildActive rescans only then and sets it back to true.
     */
    public boolean dirty;
    TextMenuScreen helper;
    public Action[] records;

    public GameMap() {
        this.entryCount = 0;
        this.currentLevel = -1;
        this.spriteGroups = new TileSprite[300][];
        this.entries = new int[300][2];
        this.pendingIds = new int[40];
        this.activeSprites = new TileSprite[60];
        // 180224 is 176 << 10 and 212992 is 208 << 10; both are passed to the focus sprite's
        // getLeft and getTop.
        this.maxCameraX = 180224;
        this.maxCameraY = 212992;
    }

    public void draw(Graphics graphics) {
        // The offset from updateShake goes to the renderer, so shaking moves the drawn map while
        // the camera stays put.
        this.engine.render(graphics, this.shakeOffset);
    }

    public void loadSegmentEntities() {
        // A segment without an activation list is skipped; every listed id is expected to have a
        // record in records.
        if (this.segmentEntities[this.currentSegment] == null) {
            return;
        }

        int count = this.segmentEntities[this.currentSegment].length;
        int[] ids = this.segmentEntities[this.currentSegment];
        for (int index = 0; index < count; index++) {
            this.activateEntity(ids[index]);
        }
    }

    public void updateView() {
        this.followSprite(this.getFocus(), this.getScreenWidth(), this.getScreenHeight());
        this.updateSegment();
    }

    public void updateSegment() {
        // Dropping the 10 fraction bits gives whole pixels for the engine scroll position.
        int tileX = this.cameraX >> 10;
        int tileY = this.cameraY >> 10;
        this.engine.scrollTo(tileX, tileY);

        int mapWidth = this.engine.getWidth();
        int segWidth = this.segmentWidth;
        int segHeight = this.segmentHeight;
        // Segments are numbered row by row: with segments 176 by 208 and a map 704 wide, a camera
        // at (400, 300) is in row 1, column 2, so segment 1 * 4 + 2 = 6.
        int segment = tileY / segHeight * (mapWidth / segWidth) + tileX / segWidth;
        if (segment == this.currentSegment) {
            return;
        }

        // both id lists are sorted: ids only in the old segment are removed, ids only in the new one are queued
        int oldIndex = 0;
        int newIndex = 0;
        int pendingCount = 0;
        while (this.segmentUnloads[this.currentSegment] != null && this.segmentUnloads[segment] != null
                && oldIndex < this.segmentUnloads[this.currentSegment].length
                && newIndex < this.segmentUnloads[segment].length) {
            int oldId = this.segmentUnloads[this.currentSegment][oldIndex];
            int newId = this.segmentUnloads[segment][newIndex];
            if (oldId < newId) {
                this.updateSprite(oldId);
                ++oldIndex;
            } else if (oldId > newId) {
                // An id present only in the new segment is queued and spawned only after every
                // removal in these loops has run.
                this.pendingIds[pendingCount++] = this.segmentUnloads[segment][newIndex++];
            } else {
                // Equal ids belong to both segments and their sprites stay as they are.
                ++oldIndex;
                ++newIndex;
            }
        }

        // Leftover ids of the old segment are all removed; leftover ids of the new one are queued
        // below, except entries equal to 0.
        while (this.segmentUnloads[this.currentSegment] != null && oldIndex < this.segmentUnloads[this.currentSegment].length) {
            this.updateSprite(this.segmentUnloads[this.currentSegment][oldIndex]);
            ++oldIndex;
        }

        while (this.segmentUnloads[segment] != null && newIndex < this.segmentUnloads[segment].length) {
            if (this.segmentUnloads[segment][newIndex] != 0) {
                this.pendingIds[pendingCount++] = this.segmentUnloads[segment][newIndex];
            }

            ++newIndex;
        }

        for (int index = 0; index < pendingCount; ++index) {
            // Group -1 makes acquireSprite look the group up from the id's record.
            this.acquireSprite(-1, this.pendingIds[index]);
        }

        // Updated last, so the lists above still index the segment being left.
        this.currentSegment = segment;
    }


    public TileSprite acquireSprite(int group, int id) {
        TileSprite sprite = null;
        Action record = null;
        TileSprite[][] groups = this.spriteGroups;

        // A negative group means the group comes from the record found by id; an unknown id
        // returns null at once.
        if (group < 0) {
            record = this.findRecord(id);
            if (record == null) {
                return null;
            }

            group = record.getGroup();
        }

        try {
            int count = groups[group].length;

            int index;
            // Takes the first pool sprite that is not attached; when all are attached, index
            // equals count and nothing is spawned.
            for (index = 0; index < count; ++index) {
                sprite = groups[group][index];
                if (!sprite.isAttached) {
                    break;
                }
            }

            if (index < count) {
                // A record id spawns only while its record reports available, and consume marks
                // one use before the sprite loads from it.
                if (id >= 0) {
                    if (record.isAvailable()) {
                        record.consume();
                        sprite.attachTo(this, id);
                        sprite.load(record);
                        this.register(sprite, id);
                        return sprite;
                    }
                    return null;
                }
                // -1 spawns a sprite with a fresh temporary id and no record; other negative ids
                // return null.
                if (id == -1) {
                    int newId = this.nextId();
                    sprite.attachTo(this, newId);
                    sprite.reset();
                    this.register(sprite, newId);
                    return sprite;
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public void activateEntity(int id) {
        Action record = this.findRecord(id);
        if (record.isAvailable()) {
            // The record reaches onRecordLoaded, an empty hook in this class, only when the focus
            // sprite overlaps it.
            if (this.focus.collidesWithBox(record)) {
                this.onRecordLoaded(record);
            }

        }
    }

    public void onRecordLoaded(Action record) {
    }

    public void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.snapping = true;
    }

    public void resetSnap() {
        Object guard = null;
        if (GameCanvas.checkFailed8()) {
            return;
        } else {
            this.snapping = false;
        }
    }

    public void snapTo(TileSprite sprite, int mapWidth, int mapHeight) {
        this.snapping = false;
        // Jumps straight to the sprite with no scroll step and clears snapping, so followSprite
        // resumes tracking the sprite.
        this.cameraX = sprite.getLeft(this.maxCameraX);
        this.cameraY = sprite.getTop(this.maxCameraY);
        this.scrollDx = this.scrollDy = 0;
        this.clampCamera(mapWidth, mapHeight);
    }

    public void followSprite(TileSprite sprite, int mapWidth, int mapHeight) {
        int goalX;
        int goalY;
        // While snapping, the camera heads for the point given to setTarget instead of the sprite.
        if (this.snapping) {
            goalX = this.targetX;
            goalY = this.targetY;
        } else {
            goalX = sprite.getLeft(this.maxCameraX);
            goalY = sprite.getTop(this.maxCameraY);
        }

        // move at most 10 pixels per step, jump directly when closer
        this.scrollDx = this.scrollDy = 0;
        if (this.cameraX < goalX) {
            // 10240 is 10 << 10. Example: camera x 0 and goal 30720 moves by 10240 this step; a
            // goal of 5120 is reached at once.
            if (goalX - this.cameraX > 10240) {
                this.scrollDx = 10240;
            } else {
                this.cameraX = goalX;
            }
        } else if (this.cameraX > goalX) {
            if (this.cameraX - goalX > 10240) {
                this.scrollDx = -10240;
            } else {
                this.cameraX = goalX;
            }
        }

        if (this.cameraY < goalY) {
            if (goalY - this.cameraY > 10240) {
                this.scrollDy = 10240;
            } else {
                this.cameraY = goalY;
            }
        } else if (this.cameraY > goalY) {
            if (this.cameraY - goalY > 10240) {
                this.scrollDy = -10240;
            } else {
                this.cameraY = goalY;
            }
        }

        this.cameraX += this.scrollDx;
        this.cameraY += this.scrollDy;
        this.clampCamera(mapWidth, mapHeight);
    }

    public void clampCamera(int mapWidth, int mapHeight) {
        int tileX = this.cameraX >> 10;
        int tileY = this.cameraY >> 10;
        // Only whole pixels survive: the fraction is dropped, then x is kept in 0 to mapWidth -
        // 177 and y in 0 to mapHeight - 209; a map narrower than 177 clamps x to 0.
        int clampedX = Math.min(tileX, mapWidth - 176 - 1);
        clampedX = Math.max(clampedX, 0);
        int clampedY = Math.min(tileY, mapHeight - 208 - 1);
        clampedY = Math.max(clampedY, 0);
        this.cameraX = clampedX << 10;
        this.cameraY = clampedY << 10;
    }

    public void startShake(int amount) {
        this.shakeTimer = 0;
        this.shakeAmount = amount;
    }

    public void stopShake() {
        this.shakeTimer = -1;
        this.shakeOffset = 0;
    }

    public void updateShake() {
        // Ending the shake at 1073741823 keeps the increment below from overflowing.
        if (this.shakeTimer >= 1073741823) {
            this.shakeTimer = -1;
        }

        if (this.shakeTimer >= 0) {
            // Even ticks give +shakeAmount and odd ticks -shakeAmount, so startShake(3) yields
            // offsets 3, -3, 3 and so on until stopShake.
            if ((this.shakeTimer & 1) == 0) {
                this.shakeOffset = this.shakeAmount;
            } else {
                this.shakeOffset = -this.shakeAmount;
            }

            ++this.shakeTimer;
        }
    }

    /**
     * Does nothing when GameCanvas.checkFailed15() is true. Otherwise it drops the engine, the
     * shared objects table, the pools and the segment lists. Later calls that touch engine or
     * these arrays throw NullPointerException.
     */
    public void release() {
        Object guard = null;
        if (GameCanvas.checkFailed15()) {
            return;
        } else {
            this.engine.dispose();
            this.engine = null;
            this.clearObjects();

            for (int index = 0; index < this.activeSprites.length; ++index) {
                this.activeSprites[index] = null;
            }

            this.activeSprites = null;

            for (int group = 0; group < this.spriteGroups.length; ++group) {
                if (this.spriteGroups[group] != null) {
                    for (int index = 0; index < this.spriteGroups[group].length; ++index) {
                        this.spriteGroups[group][index] = null;
                    }

                    this.spriteGroups[group] = null;
                }
            }

            for (int segment = 0; segment < this.segmentEntities.length; ++segment) {
                this.segmentEntities[segment] = null;
            }

            this.segmentEntities = null;

            for (int segment = 0; segment < this.segmentUnloads.length; ++segment) {
                this.segmentUnloads[segment] = null;
            }

            this.segmentUnloads = null;
            dataOffsets = null;
            System.gc();
        }
    }

    public int getCurrentLevel() {
        return this.currentLevel;
    }

    public TileSprite getFocus() {
        return this.focus;
    }

    public HomingSprite getView() {
        return this.view;
    }

    public int getScreenWidth() {
        return this.engine.getWidth();
    }

    public int getScreenHeight() {
        return this.engine.getHeight();
    }

    public MainCanvas getMapLayer() {
        return this.mapLayer;
    }

    public TileMap getEngine() {
        return this.engine;
    }

    public void flushEngine() {
        this.engine.reset();
    }

    public void onSpriteAdded(TileSprite sprite) {
    }

    public void onViewAdded(HomingSprite view) {
    }

    public void resetIdCounter() {
        this.idCounter = 268435455;
    }

    public int nextId() {
        return ++this.idCounter;
    }

    public boolean isTemporaryId(int id) {
        return id >= 268435455;
    }

    public void register(TileSprite sprite, int id) {
        this.markListDirty();
        // Keys are the decimal string of the id, the form every lookup here uses.
        objects.put(String.valueOf(id), sprite);
    }


    public void markListDirty() {
        // Clearing dirty tells rebuildActive the active list must be rebuilt.
        this.dirty = false;
    }

    public Hashtable getObjects() {
        return objects;
    }

    public void rebuildActive() {
        if (!this.dirty) {
            this.dirty = true;

            TileSprite[] active = this.activeSprites;
            int count = 0;
            Enumeration elements = objects.elements();

            while (elements.hasMoreElements()) {
                TileSprite sprite = (TileSprite) elements.nextElement();
                if (sprite.isCollidable()) {
                    // activeSprites has 60 slots, so at most 60 collidable objects can be
                    // registered at once.
                    active[count++] = sprite;
                }
            }

            this.activeCount = count;
        }
    }

    public void unregister(int id) {
        this.markListDirty();
        // Detaching returns the sprite to its pool for acquireSprite; for a non-temporary id the
        // record is released too, so such an id must have a record.
        TileSprite sprite = (TileSprite) objects.remove(String.valueOf(id));
        if (sprite != null) {
            sprite.isAttached = false;
        }

        if (!this.isTemporaryId(id)) {
            Action record = this.findRecord(id);
            record.release();
        }
    }

    public void removeSilently(int id) {
        Object guard = null;
        if (GameCanvas.checkFailed15()) {
            return;
        } else {
            this.markListDirty();
            // Unlike unregister, the record is left as it is.
            TileSprite sprite = (TileSprite) objects.remove(String.valueOf(id));
            if (sprite != null) {
                sprite.isAttached = false;
            }
        }
    }

    public TileSprite getSprite(int id) {
        TileSprite sprite;
        // ids from 1000 on select by sprite type instead of object id
        if (id >= 1000) {
            sprite = this.findByKind(id);
        } else {
            sprite = (TileSprite) objects.get(String.valueOf(id));
        }

        return sprite;
    }

    public TileSprite findByKind(int id) {
        int type = id - 1000;
        // Hashtable enumeration order is unspecified, so with several matches any one of them may
        // be returned.
        Enumeration elements = objects.elements();

        TileSprite sprite;
        do {
            if (!elements.hasMoreElements()) {
                return null;
            }

            sprite = (TileSprite) elements.nextElement();
        } while (!sprite.isCollidable() || sprite.getType() != type);

        return sprite;
    }

    public TileSprite[] getActive(int[] countOut) {
        countOut[0] = this.activeCount;
        return this.activeSprites;
    }

    public void updateSprite(int id) {
        TileSprite sprite = (TileSprite) objects.get(String.valueOf(id));
        if (sprite != null) {
            sprite.removeFromScene();
        }
    }

    public void clearObjects() {
        Object guard = null;
        if (GameCanvas.checkFailed8()) {
            return;
        } else {
            objects.clear();
        }
    }

    public void readHeader() throws IOException {
        // Stream layout: segment width and height as shorts, a skipped field, two ignored bytes,
        // then the map code passed through mapLevel.
        this.segmentWidth = ResourceLoader.readShort(this.dataStream);
        this.segmentHeight = ResourceLoader.readShort(this.dataStream);
        ResourceLoader.skipHeaderField(this.dataStream);
        this.dataStream.read();
        ResourceLoader.readByte(this.dataStream);
        byte mapCode = ResourceLoader.readByte(this.dataStream);
        int mapId = this.mapLevel(this.currentLevel, mapCode);
        this.engine.setMapId(mapId);
    }

    public void readSegments() throws IOException {
        // read() gives 0 to 255, within the 300 rows of entries, or -1 at end of stream, which
        // reads no entries.
        this.entryCount = this.dataStream.read();

        for (int entry = 0; entry < this.entryCount; ++entry) {
            this.entries[entry][0] = ResourceLoader.readByte(this.dataStream);
            // Groups are stored unsigned: a byte of -56 becomes 200.
            if (this.entries[entry][0] < 0) {
                this.entries[entry][0] = this.entries[entry][0] + 256;
            }

            int base = ResourceLoader.readByte(this.dataStream);
            this.entries[entry][1] = ResourceLoader.readByte(this.dataStream);
            // The sprite count is the sum of two signed bytes.
            this.entries[entry][1] += base;
        }

        this.activeSprites = new TileSprite[60];
        // The same row-major count that updateSegment indexes with, for example 4 rows of 4
        // segments give 16.
        this.segmentCount = this.engine.getHeight() / this.segmentHeight * (this.engine.getWidth() / this.segmentWidth);
        this.segmentEntities = new int[this.segmentCount][];

        int segment;
        int count;
        for (segment = 0; segment < this.segmentCount; ++segment) {
            count = ResourceLoader.readByte(this.dataStream);
            // A count of zero or less leaves the segment's list null, which loadSegmentEntities
            // and updateSegment treat as empty.
            if (count > 0) {
                this.segmentEntities[segment] = new int[count];

                for (int index = 0; index < count; ++index) {
                    this.segmentEntities[segment][index] = ResourceLoader.readInt(this.dataStream);
                }
            }
        }

        dataLength = ResourceLoader.readByte(this.dataStream);
        dataOffsets = new int[dataLength];

        for (segment = 0; segment < dataLength; ++segment) {
            dataOffsets[segment] = ResourceLoader.readInt(this.dataStream);
        }

        this.segmentUnloads = new int[this.segmentCount][];

        for (segment = 0; segment < this.segmentCount; ++segment) {
            count = ResourceLoader.readByte(this.dataStream);
            if (count > 0) {
                this.segmentUnloads[segment] = new int[count];

                for (int index = 0; index < count; ++index) {
                    this.segmentUnloads[segment][index] = ResourceLoader.readInt(this.dataStream);
                }
            }
        }
    }

    public void readRecords() throws IOException {
        this.readRecordTable(this.dataStream);
        // The stream is closed here, so this must be the last of the read methods.
        this.dataStream.close();
        this.dataStream = null;
    }

    public void loadResources() {
        Object guard = null;
        if (GameCanvas.checkFailed8()) {
            return;
        }
        for (int entry = 0; entry < this.entryCount; ++entry) {
            // The cache entry is loaded first because loadSpriteGroup builds each sprite from
            // EngineContext.get(group).
            EngineContext.load(this.entries[entry][0], 2);
            this.loadSpriteGroup(this.entries[entry][0], this.entries[entry][1]);
        }
    }

    public void onEvent(int event) {
    }

    public int mapLevel(int level, int code) {
        // Codes 50 to 90 become map ids 0 to 40, for example 57 gives 7; any other code disables
        // the engine and is used as it is.
        if (code >= 50 && code <= 90) {
            return code - 50;
        } else {
            this.engine.setEnabled(false);
            return code;
        }
    }

    public void loadSpriteGroup(int group, int count) {
        if (group < 0) {
            group += 256;
        }

        // A pool is built once; a group listed again keeps its first size.
        if (this.spriteGroups[group] == null) {
            this.spriteGroups[group] = new TileSprite[count];

            for (int index = 0; index < count; ++index) {
                try {
                    this.spriteGroups[group][index] = TileSprite.create(group, EngineContext.get(group));
                } catch (Exception e) {
                    // A sprite whose creation throws leaves its slot null.
                    e.printStackTrace();
                }
            }

        }
    }

    public void onDialogResult(int tick) {
    }

    public void readRecordTable(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            this.records = new Action[count];

            // An exception while reading ends the loop and is swallowed, leaving the later slots
            // null.
            for (int index = 0; index < count; ++index) {
                this.records[index] = Action.read(stream);
            }
        } catch (Exception e) {
        }
    }

    public Action findRecord(int id) {
        // binary search, records are sorted by id
        Action[] table = this.records;
        int low = 0;
        int high = table.length - 1;
        while (low <= high) {
            // Reads as (low + high) >> 1, since + binds tighter than >>. Example over ids 3, 8,
            // 12, 20 looking for 12: middle 1 holds 8, so low becomes 2, and middle 2 holds 12.
            int middle = low + high >> 1;
            int recordId = table[middle].getId();
            if (recordId == id) {
                return table[middle];
            }
            if (recordId < id) low = middle + 1;
            else high = middle - 1;
        }
        return null;
    }

    public void disposeRecords() {
        Action[] table = this.records;

        for (Action record : table) {
            record.reset();
        }

    }

    public void onScroll(int x, int y, int z) {
    }

    public void setCamera(int x, int y) {
        Object guard = null;
        if (GameCanvas.checkFailed8()) {
            return;
        } else {
            this.cameraX = x;
            this.cameraY = y;
        }
    }

    public void onReset() {
    }
}
