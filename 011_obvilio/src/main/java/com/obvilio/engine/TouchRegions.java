/*
 * Holds one shared table of up to 12 rectangular touch regions, each with an id, and finds the
 * region a point falls in. addRegion fills the table, hitTest records the first region containing
 * a point, and getHitId returns that region's id. clearHit forgets the hit, and clearRegions
 * empties the whole table.
 */
package com.obvilio.engine;

public final class TouchRegions {

    // 单例类
    private static TouchRegions instance;
    private int[] regionX1;
    private int[] regionX2;
    private int[] regionY2;
    private int[] regionY1;
    private int[] regionIds;
    private int count;
    /**
     * Index of the region found by the last hitTest, or -1 when none.
     */
    private int hitIndex;


    private TouchRegions() {
    }

    /**
     * 获取单例类
     *
     * @return 单例类
     */
    public final static TouchRegions getInstance() {
        if (instance == null) {
            instance = new TouchRegions();

            instance.regionX1 = new int[12];
            instance.regionX2 = new int[12];
            instance.regionY2 = new int[12];
            instance.regionY1 = new int[12];
            instance.regionIds = new int[12];
            instance.count = 0;
            instance.hitIndex = -1;
        }

        return instance;
    }

    /**
     * Arguments come in the order x1, x2, y1, y2, not x, y, width, height.
     */
    public final void addRegion(int x1, int x2, int y1, int y2, int id) {
        // When the table is full, or the id is already present, only a message is printed and the
        // region is not added.
        if (count >= regionY2.length) {
            System.out.println("按钮池已满，请加大！");
            return;
        }
        for (int i = 0; i < count; i++) {
            if (id == regionIds[i]) {
                System.out.println("已经有相同的ID了，请更换id!");
                return;
            }
        }

        regionX1[count] = x1;
        regionX2[count] = x2;
        regionY2[count] = y2;
        regionY1[count] = y1;
        regionIds[count] = id;
        count++;
    }

    public final void clearRegions() {
        count = 0;
        hitIndex = -1;
    }

    public final int getHitId() {
        if (hitIndex < 0) {
            // 0xFFFFFF means no region was hit.
            return 0x00ffffff;
        }

        return regionIds[hitIndex];
    }

    public final void clearHit() {
        hitIndex = -1;
    }

    public final void hitTest(int x, int y) {
        for (int i = 0; i < count; i++) {
            // Bounds are exclusive, so a point on an edge misses. Regions are tried in insertion
            // order and the first match wins.
            if ((x > regionX1[i] && x < regionX2[i])
                    && (y > regionY1[i] && y < regionY2[i])) {
                hitIndex = i;
                return;
            }
        }

        hitIndex = -1;
    }

    public final void releaseHit(int x, int y) {
        clearHit();
    }
}
