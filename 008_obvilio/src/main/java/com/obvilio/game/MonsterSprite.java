/*
 * Moves a wandering map monster around its start point and, when overlapsHero() holds, hands a
 * group of spawn ids to the scene and removes itself. Each update runs four tile checks in the
 * order left wall, floor, right wall, ceiling. Each check first lets randomizeDirX or
 * randomizeDirY flip or seed the velocity on its axis, then reverses that velocity if a solid tile
 * lies in the path. clampPosition then keeps the monster inside a box around startX/startY, and
 * spawnEnemy tests for contact. Positions and velocities carry 10 fraction bits, so `>> 10` yields
 * pixels.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TileMap;
import com.obvilio.db.GameData;
import com.obvilio.util.GameUiUtil;
import java.util.Vector;

public class MonsterSprite extends ScriptedSprite {
    private int[] spawnTypes;
    /**
     * Static, so it is shared by every monster. spawnEnemy sets it true on each contact and sets
     * it back to false in the same call when GameMenuScreen.isSettingsActive() holds.
     */
    public static boolean spawnedThisTurn = false;
    /**
     * One-element out-parameter into which findBlockingTile writes the pixel coordinate of the
     * tile it hit.
     */
    int[] collisionOut = new int[1];

    public MonsterSprite(int type, Animation animation) {
        super(type, animation);
    }

    public void placeAt(int x, int y, int layer) {
        super.placeAt(x, y, layer);
    }

    /**
     * Each resolve call starts with its own random roll, so every update rolls the horizontal flip
     * twice and the vertical flip twice. resolveWallRight therefore tests the velocity left by
     * resolveWallLeft's roll plus its own. clampPosition runs last, so its reversal is the one
     * that stands for this update.
     */
    public void update() {
        resolveWallLeft();
        resolveFloor();
        resolveWallRight();
        resolveCeiling();
        clampPosition();
        spawnEnemy();
    }

    /**
     * Maps GameScene.levelId to the spawn type sent to the scene. Several levels share a value,
     * and every level not listed, including negative ids, falls to 60. For example, level 13 gives
     * 70 and level 12 gives 60.
     */
    public int getSpawnType() {
        switch (GameScene.levelId) {
            case 0:
                return 66;
            case 4:
            case 31:
                return 4;
            case 7:
            case 35:
            case 50:
                return 61;
            case 8:
                return 60;
            case 9:
                return 69;
            case 10:
            case 11:
            case 20:
                return 70;
            case 13:
                return 70;
            case 14:
                return 70;
            case 15:
            case 16:
            case 23:
            case 24:
                return 71;
            case 25:
            case 56:
                return 67;
            case 26:
                return 65;
            case 28:
            case 29:
            case 57:
            case 58:
                return 63;
            case 30:
                return 64;
            case 49:
                return 61;
            case 51:
                return 67;
            default:
                return 60;
        }
    }

    /**
     * Does nothing while the stage is disabled or a dialog is open. The roll i sets how many ids
     * are drawn: i of 15 or less gives 3, 16 to 69 gives 2, and 70 or more gives 1, so a roll of
     * 42 draws two.
     */
    public void spawnEnemy() {
        if ((!this.scene.getStage().enabled) || (this.scene.dialog != null)) {
            return;
        }
        if (overlapsHero()) {
            MonsterSprite.spawnedThisTurn = true;
            int i = GameUiUtil.randomBelow(100);
            int j;
            if (i <= 15) {
                j = 3;
            } else if ((i > 15) && (i < 70)) {
                j = 2;
            } else {
                j = 1;
            }
            // With settings active, the flag is cleared and the ids are sent only when setting[0]
            // is 0, with the spawn type as both the second and the third argument. Otherwise the
            // third argument is 0.
            if (GameMenuScreen.isSettingsActive()) {
                MonsterSprite.spawnedThisTurn = false;
                if (GameMenuScreen.setting[0] == 0) {
                    this.scene.applyMoveTargetList(pickSpawnIds(j), getSpawnType(), getSpawnType());
                }
            } else {
                this.scene.applyMoveTargetList(pickSpawnIds(j), getSpawnType(), 0);
            }
            // This runs on every contact, even when the settings branch sent nothing. The battle
            // screen takes this sprite's script param0 and has its effect reset, and only then
            // does the monster remove itself.
            GameCanvas.getBattleScreen().sourceValue = script.getParam0();
            GameCanvas.getBattleScreen().resetEffect();
            remove();
        }
    }

    /**
     * Fills spawnTypes with count ids valid for the current level and returns that same array,
     * which the field keeps until the next call. It uses the ids GameData lists for
     * GameScene.levelId, and an empty list yields count ones.
     */
    public int[] pickSpawnIds(int count) {
        this.spawnTypes = new int[count];
        GameData data = GameData.getInstance();
        data.getActions();
        Vector ids = data.getActionIds(GameScene.levelId);
        if (ids.isEmpty()) {
            for (int i = 0; i < count; i++) {
                this.spawnTypes[i] = 1;
            }
            return this.spawnTypes;
        }
        if (ids.isEmpty()) {
            return null;
        }
        // candidates starts as a copy of the ids and is then overwritten in place by the filter.
        // This is sound because the write index k never passes the read index m.
        int[] candidates = new int[ids.size()];
        Object[] objects = new Object[candidates.length];
        ids.copyInto(objects);
        for (int j = 0; j < objects.length; j++) {
            candidates[j] = ((Integer) objects[j]);
        }
        int k = 0;
        int m = 0;
        // On levels that isSpecialTileType rejects, every id is kept. On the others,
        // GameProgress.countCleared() picks the kept range: 0 or 1 keeps 1–15 and 93–102, 2 keeps
        // 16–31, 3 keeps 32–47, and any other count keeps none. Example: ids {5, 20, 95} with one
        // cleared keep {5, 95}.
        if (!isSpecialTileType(GameScene.levelId)) {
            while (m < candidates.length) {
                int n = ((Integer) ids.elementAt(m));
                candidates[(k++)] = n;
                m++;
            }
        } else {
            switch (GameProgress.getInstance().countCleared()) {
                case 0:
                case 1:
                    while (m < candidates.length) {
                        int n = ((Integer) ids.elementAt(m));
                        if (((n >= 1) && (n <= 15)) || ((n > 92) && (n < 103))) {
                            candidates[(k++)] = n;
                        }
                        m++;
                    }
                    break;
                case 2:
                    while (m < candidates.length) {
                        int n = ((Integer) ids.elementAt(m));
                        if ((n > 15) && (n <= 31)) {
                            candidates[(k++)] = n;
                        }
                        m++;
                    }
                    break;
                case 3:
                    while (m < candidates.length) {
                        int n = ((Integer) ids.elementAt(m));
                        if ((n > 31) && (n <= 47)) {
                            candidates[(k++)] = n;
                        }
                        m++;
                    }
                    break;
            }
        }
        // No id passed the filter, so spawnTypes is filled with count ones and returned.
        if (k <= 0) {
            int[] fallback = this.spawnTypes;
            for (int n = 0; n < count; n++) {
                fallback[n] = 1;
            }
            return fallback;
        }
        // Each of the count slots is drawn on its own from the first k kept ids, so one id can
        // fill several slots.
        int[] pool = new int[k];
        System.arraycopy(candidates, 0, pool, 0, k);
        for (int n = 0; n < count; n++) {
            this.spawnTypes[n] = pool[GameUiUtil.randomBelow(pool.length)];
        }
        return this.spawnTypes;
    }


    /**
     * True for levels 49–51 and 56–58, and for every id up to 31 except 1 and 2; that includes 0
     * and negative ids. False for everything else, so 31 gives true and 40 gives false.
     */
    public boolean isSpecialTileType(int levelId) {

        switch (levelId) {
            case 1:
            case 2:
                return false;
            case 49:
            case 50:
            case 51:
            case 56:
            case 57:
            case 58:
                return true;
        }
        if (levelId <= 31) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the position within 51200 units, which is 50 pixels, of the start point on each axis.
     * A monster past an edge is set onto that edge and given speed 3072, three pixels per update,
     * pointing back toward the start.
     */
    public void clampPosition() {
        if (this.posX < this.startX - 51200) {
            this.posX = (this.startX - 51200);
            this.velX = 3072;
        } else if (this.posX > this.startX + 51200) {
            this.posX = (this.startX + 51200);
            this.velX = -3072;
        }

        if (this.posY < this.startY - 51200) {
            this.posY = (this.startY - 51200);
            this.velY = 3072;
        } else if (this.posY > this.startY + 51200) {
            this.posY = (this.startY + 51200);
            this.velY = -3072;
        }
    }

    /**
     * A stopped monster is first given rightward speed 3072, so the flip below always has a
     * nonzero velocity to reverse. A roll above 88 then reverses it.
     */
    public void randomizeDirX() {
        if (this.velX == 0) {
            this.velX = 3072;
        }

        if (GameUiUtil.randomBelow(100) > 88) {
            this.velX = (-this.velX);
        }
    }

    /**
     * Same rule for the vertical axis, but only a roll above 95 reverses, so vertical turns come
     * less often than horizontal ones.
     */
    public void randomizeDirY() {
        if (this.velY == 0) {
            this.velY = 3072;
        }

        if (GameUiUtil.randomBelow(100) > 95) {
            this.velY = (-this.velY);
        }
    }

    /**
     * Runs only while moving left. k is the tile column just left of the hitbox's left edge, m is
     * the column that edge would reach after velX, and n to i1 cover the rows the hitbox spans.
     * Each row is scanned from k leftward to m, and any solid tile turns the monster right. If the
     * move stays inside the current column, m exceeds k and no tile is tested.
     */
    private final boolean resolveWallLeft() {
        randomizeDirX();
        if (this.velX >= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = (map.pixelToCol((this.posX >> 10) + this.hitLeft) - 1) * i;
        int m = map.pixelToCol((this.posX + this.velX >> 10) + this.hitLeft) * i;
        int n = map.pixelToRow((this.posY >> 10) + this.hitTop) * j;
        int i1 = map.pixelToRowCeil((this.posY >> 10) + this.hitBottom) * j;
        for (int i2 = n; i2 <= i1; i2 += j) {
            if (findBlockingTile(k, i2, m, i2, -i, 0, this.collisionOut)) {
                this.velX = 3072;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of resolveWallLeft for rightward motion. It scans from the column right of the right
     * edge to the column that edge reaches, and a hit turns the monster left at -3072.
     */
    private final boolean resolveWallRight() {
        randomizeDirX();
        if (this.velX <= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = (map.pixelToColCeil((this.posX >> 10) + this.hitRight) + 1) * i;
        int m = map.pixelToColCeil((this.posX + this.velX >> 10) + this.hitRight) * i;
        int n = map.pixelToRow((this.posY >> 10) + this.hitTop) * j;
        int i1 = map.pixelToRowCeil((this.posY >> 10) + this.hitBottom) * j;
        for (int i2 = n; i2 <= i1; i2 += j) {
            if (findBlockingTile(k, i2, m, i2, i, 0, this.collisionOut)) {
                this.velX = -3072;
                return true;
            }
        }
        return false;
    }

    /**
     * For upward motion, scans each column the hitbox spans, from the row above the top edge up to
     * the row the top edge would reach. A hit sends the monster down at 3072.
     */
    private final boolean resolveCeiling() {
        randomizeDirY();
        if (this.velY >= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = map.pixelToCol((this.posX >> 10) + this.hitLeft) * i;
        int m = map.pixelToColCeil((this.posX >> 10) + this.hitRight) * i;
        int n = (map.pixelToRow((this.posY >> 10) + this.hitTop) - 1) * j;
        int i1 = map.pixelToRow((this.posY + this.velY >> 10) + this.hitTop) * j;
        for (int i2 = k; i2 <= m; i2 += i) {
            if (findBlockingTile(i2, n, i2, i1, 0, -j, this.collisionOut)) {
                this.velY = 3072;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of resolveCeiling for downward motion, starting at the row below the bottom edge. A
     * hit sends the monster up at -3072.
     */
    private final boolean resolveFloor() {
        randomizeDirY();
        if (this.velY <= 0) {
            return false;
        }
        TileMap map = this.map;
        int i = map.tileW;
        int j = map.tileH;
        int k = map.pixelToCol((this.posX >> 10) + this.hitLeft) * i;
        int m = map.pixelToColCeil((this.posX >> 10) + this.hitRight) * i;
        int n = (map.pixelToRowCeil((this.posY >> 10) + this.hitBottom) + 1) * j;
        int i1 = map.pixelToRowCeil((this.posY + this.velY >> 10) + this.hitBottom) * j;
        for (int i2 = k; i2 <= m; i2 += i) {
            if (findBlockingTile(i2, n, i2, i1, 0, j, this.collisionOut)) {
                this.velY = -3072;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first tile for which isSolidTile holds and stores that tile's x
     * (horizontal scan) or y (vertical scan) in hit[0]. A nonzero stepX scans along row y and
     * ignores endY; otherwise it scans along column x and ignores endX. Both ends are inclusive,
     * and a start already past the end tests nothing.
     */
    private final boolean findBlockingTile(int x, int y, int endX, int endY, int stepX, int stepY, int[] hit) {
        TileMap map = this.map;
        if (stepX != 0) {
            if (stepX < 0) {
                for (int i = x; i >= endX; i += stepX) {
                    if (isSolidTile(map.tileAt(i, y))) {
                        hit[0] = i;
                        return true;
                    }
                }
                return false;
            }
            for (int i = x; i <= endX; i += stepX) {
                if (isSolidTile(map.tileAt(i, y))) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        }
        if (stepY < 0) {
            for (int i = y; i >= endY; i += stepY) {
                if (isSolidTile(map.tileAt(x, i))) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        }
        for (int i = y; i <= endY; i += stepY) {
            if (isSolidTile(map.tileAt(x, i))) {
                hit[0] = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Only tile values 1 and 30 block a monster; the player's version also blocks 3 and 17.
     */
    private final boolean isSolidTile(int tile) {
        return (tile == 1) || (tile == 30);
    }
}
