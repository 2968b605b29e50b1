/*
 * Script host that carries out script commands on a GameScene. Unit calls look up a TileSprite by
 * id through world.getSprite and then move, enable, place or query it. runCommand, playEffect and
 * the resource methods also change the shared GameData singleton and the MainCanvas battle and
 * HUD. Sprite positions and camera values are scaled by 1024, so methods shift left by 10 when
 * storing them and right by 10 when reporting them. Some overrides have empty bodies, and several
 * return 0 or skip their work when GameCanvas.checkFailed2 or checkFailed15 is true.
 */
package com.obvilio.script;

import com.obvilio.game.Effect;
import com.obvilio.game.GameData;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameScene;
import com.obvilio.game.MainCanvas;
import com.obvilio.game.TileSprite;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Script host that forwards script commands to a GameScene.
 */
public class GameScriptController extends ScriptBase {
    private GameScene world;
    /**
     * Scratch array reused by playEffect: every call overwrites its three slots and passes the
     * same array to startMap.
     */
    private int[] args = new int[3];

    public GameScriptController(Graphics g, GameScene world) {
        super(g);
        this.world = world;
    }

    public TileSprite getUnit(int id) { return world.getSprite(id); }
    /**
     * Packs x into the low bits and sets the sign bit when y is nonzero. For example, x=5, y=1
     * stores 0x80000005, while x=5, y=0 stores 5.
     */
    public void updateUnit(int id, int x, int y) { world.getSprite(id).setState(((y == 0 ? 0 : -2147483648)) | x); }
    /**
     * Mode 0 takes the sprite out of the scene and also calls notifyStage for types that
     * TileSprite.isSpecialState accepts. Every other mode calls reportToScene.
     */
    public void setUnitMode(int id, int mode) {
        TileSprite s = world.getSprite(id);
        switch (mode) {
            case 0:
                s.removeFromScene();
                if (TileSprite.isSpecialState(s.getType()))
                    s.notifyStage();
                break;
            default:
                s.reportToScene();
                break;
        }
    }
    public void showMessage(String s) { world.showMessage(s); }
    /**
     * Returns 0 instead of the scene's selection whenever GameCanvas.checkFailed2() is true.
     */
    public int getStep() { if (GameCanvas.checkFailed2()) return 0; return world.getSelection(); }

    public void executeScript(String arr, String engine, String cmd) { world.showTriple(arr, engine, cmd); }

    public boolean isSkippable() { return true; }
    public void moveUnitTo(int id, int x, int y) { world.getSprite(id).findPath(x, y); }
    public void stopUnit(int id) { world.getSprite(id).stop(); }
    public void sendMessage(int id, String msg, int color, int flags) { world.showLabeled(id, msg, color, flags); }
    public boolean isInteractive() { return true; }
    /**
     * Reports posX scaled down by 1024, so posX 51200 gives 50. Returns 0 when
     * GameCanvas.checkFailed15() is true.
     */
    public int getUnitHp(int id) { if (GameCanvas.checkFailed15()) return 0; TileSprite s = world.getSprite(id); return s.posX >> 10; }
    public int getUnitMaxHp(int id) { return world.getSprite(id).posY >> 10; }
    /**
     * Returns the raw state field, which updateUnit and spawnUnit may pack with the sign bit, so
     * the result can be negative.
     */
    public int getUnitLevel(int id) { return world.getSprite(id).state; }
    public void removeUnit(int id) {
        TileSprite s = world.getSprite(id);
        world.onSpriteAdded(s);
    }
    /**
     * Team 100 enables every scene object of type 0 or 1 and leaves other types alone. Any other
     * value is treated as a single sprite id.
     */
    public void selectAllUnits(int team) {
        if (team == 100) {
            Enumeration e = world.getObjects().elements();
            while (e.hasMoreElements()) {
                TileSprite s = (TileSprite) e.nextElement();
                int st = s.getType();
                switch (st) {
                    case 0: case 1: s.setEnabled(true); break;
                }
            }
        } else {
            TileSprite s = world.getSprite(team);
            s.setEnabled(true);
        }
    }
    /**
     * Mirror of selectAllUnits that disables instead of enabling.
     */
    public void deselectAllUnits(int team) {
        if (team == 100) {
            Enumeration e = world.getObjects().elements();
            while (e.hasMoreElements()) {
                TileSprite s = (TileSprite) e.nextElement();
                int st = s.getType();
                switch (st) {
                    case 0: case 1: s.setEnabled(false); break;
                }
            }
        } else {
            TileSprite s = world.getSprite(team);
            s.setEnabled(false);
        }
    }
    public void setUnitTarget(int src, int tgt, int type) { TileSprite s = world.getSprite(src); s.setPixelPosition(tgt, type); }
    /**
     * Only mode 1 makes the sprite collidable; any other mode clears it.
     */
    public void setUnitAttackMode(int id, int mode) { TileSprite s = world.getSprite(id); s.setCollidable(mode == 1); }
    /**
     * Any exception thrown while fetching either sprite or testing the collision is turned into
     * false.
     */
    public boolean attackUnit(int src, int tgt) { try { TileSprite s = world.getSprite(src); TileSprite t = world.getSprite(tgt); return s.collidesWith(t); } catch (Exception e) { return false; } }
    /**
     * Same path request as moveUnitTo, but skipped when GameCanvas.checkFailed15() is true.
     */
    public void setUnitPosition(int id, int x, int y) { if (GameCanvas.checkFailed15()) return; world.getSprite(id).findPath(x, y); }
    public void selectUnit(int id, int team) { world.getSprite(id); }
    public void moveCursorBy(int id, int type, int dir) {
        // Path the unit to a tile offset from the cursor sprite
        TileSprite cursor = world.getFocus();
        TileSprite s = world.getSprite(id);
        // For example, a cursor on tile (4, 7) with type 1 and dir -1 sends the unit toward tile
        // (5, 6).
        s.findPath(cursor.getTileX() + type, cursor.getTileY() + dir);
    }
    /**
     * Acquires the sprite with -1 as the second argument and places it at tile coordinate times
     * tile size, scaled by 1024. For example, x=3 with 16-wide tiles gives (3<<10)*16 = 49152.
     * Team 1 also stores type with the sign bit set, using the same packing as updateUnit.
     */
    public void spawnUnit(int id, int x, int y, int type, int team) {
        TileSprite s = world.acquireSprite(id, -1);
        s.place((x << 10) * world.getEngine().tileWidth, (y << 10) * world.getEngine().tileHeight, type);
        if (team == 1) s.setState(type | -2147483648);
    }
    /**
     * Same placement as spawnUnit, but team is ignored and dir goes to place where spawnUnit
     * passes type. Returns early when GameCanvas.checkFailed15() is true.
     */
    public void spawnUnitAt(int id, int x, int y, int dir, int team) { if (GameCanvas.checkFailed15()) return; TileSprite s = world.acquireSprite(id, -1); s.place((x << 10) * world.getEngine().tileWidth, (y << 10) * world.getEngine().tileHeight, dir); }
    public void setUnitRect(int id, int x, int y, int width) { TileSprite s = world.getSprite(id); s.moveTo(x, y, width); }
    public void setUnitArea(int id, int cx, int cy, int radius) { TileSprite s = world.getSprite(id); s.setTilePosition(cx, cy, radius); }
    public boolean isUnitReady(int id) { TileSprite s = world.getSprite(id); return s.hasNoPath(); }
    public void copyUnitPosition(int dst, int src) {
        TileSprite d = world.getSprite(dst);
        TileSprite s = world.getSprite(src);
        d.setPos(s.getPosX(), s.getPosY());
    }
    public boolean isUnitAlive(int id) { TileSprite s = world.getSprite(id); return s.hasArrived(); }

    /**
     * Dispatches a script opcode. Unlisted codes do nothing, and d is never read.
     */
    public void runCommand(int cmd, int a, int b, int c, int d) {
        switch (cmd) {
            case 1:
                // Charges a gold and refreshes the panel only when the held gold covers it.
                // Otherwise dialog 9 is raised and nothing is spent; for example, gold 40 with
                // a=50 shows the dialog.
                if (GameData.getInstance().getGold() >= a) {
                    GameData.getInstance().spend(a);
                    world.refreshPanel();
                } else {
                    showDialog(9);
                }
                return;
            case 2:
                // b == 1 waits a frames; any other b clears the menu.
                if (b == 1) world.waitFrames(a);
                else world.clearMenu();
                return;
            case 7:
                // When a and b are both zero, the target comes from the focus sprite's
                // getLeft/getTop against the camera limits. Otherwise it is tile size times a or
                // b, minus 88 horizontally or 104 vertically, then scaled by 1024. For example,
                // a=10 with 16-wide tiles gives (160-88)<<10 = 73728.
                if (a == 0 && b == 0) {
                    world.setTarget(world.getFocus().getLeft(world.maxCameraX), world.getFocus().getTop(world.maxCameraY));
                } else {
                    world.setTarget(a * world.engine.tileWidth - 88 << 10,
                                       b * world.engine.tileHeight - 104 << 10);
                }
                // Sets the camera to the new target in the same call, whereas scrollTo only sets
                // the target.
                world.setCamera(world.targetX, world.targetY);
                return;
            case 8:
                world.applyTiles(a, b, c);
                return;
            case -1:
                world.onEvent(a, b);
                return;
            default:
                return;
        }
    }

    /**
     * Returns false while both effects count more than one alive. Once either has one or fewer,
     * both effects get resetTurn then endPhase, and the method returns true. For example, counts 3
     * and 1 trigger the reset.
     */
    public boolean checkResources() {
        GameData data = GameData.getInstance();
        Effect p0 = data.getEffect(0);
        Effect p1 = data.getEffect(1);
        int alive0 = p0.countAlive();
        int alive1 = p1.countAlive();

        if (alive0 > 1 && alive1 > 1) {
            return false;
        }
        for (int i = 0; i < 2; i++) {
            data.getEffect(i).resetTurn();
            data.getEffect(i).endPhase();
        }
        return true;
    }

    public boolean isBusy() { return world.isDialogClosed(); }
    public void applyUnits() { world.applyUnits(); }
    public void endUnits() { if (GameCanvas.checkFailed2()) return; world.endUnits(); }
    public void endTurn() { world.endTurn(); }
    public void refreshView() { world.updateView(); }
    public void sendNotice(int id, String msg, int color, int flags) {}
    public void resetView() {}
    public void focusUnit(int id, int mask) {}
    public void setFlag(int idx, int arg, int state, int flag) {}
    /**
     * Starts a map with a, b and c in the shared args array and d and e as extra arguments. If the
     * scene then reports its last step, the current action's id is stored on the battle as
     * lastAction and its arguments go to applyAction, with the panel reset between those steps.
     */
    public void playEffect(int a, int b, int c, int d, int e) {
        args[0] = a;
        args[1] = b;
        args[2] = c;
        world.startMap(args, d, e, false);

        if (world.isLastStep()) {
            world.resetPanel();
            MainCanvas.getBattle().lastAction = world.getCurrentAction().getActionId();
            world.resetPanel();

            MainCanvas.getBattle().applyAction(world.getCurrentAction().getActionArgs());
        }
    }

    public void setMode(int mode) { world.setPendingChoice(mode); }
    public void reset() {}
    public void setPending(int mode) {}
    public boolean isWaiting() { return world.allUnitsDone(); }
    public void endBattle() {}
    public void setDialogText(String text) { GameScene scene = world; }
    public void clearOverlay(int id) {}
    public void unlockUnit(int id, int x, int y) {
        // When the first GameData count is 2 or less, both effects' points are set to 1 before the
        // touch is forwarded.
        if (GameData.getInstance().getCounts()[0] <= 2) {
            for (int i = 0; i < 2; i++)
                GameData.getInstance().getEffect(i).setPoints(1);
        }
        world.handleTouch(id, x, y);
    }
    public void flushQueue() {}

    /**
     * Stores the value and refreshes the HUD, then checks b twice independently: 91 sends command
     * 9 to MainCanvas and 1000 ends the scene.
     */
    public void setSlot(int a, int b) {
        GameData.getInstance().setSlot(a, b);
        MainCanvas.getHud().refresh();
        if (b == 91) {
            MainCanvas.getInstance().handleCommand(9);
        }
        if (b == 1000) {
            world.endScene();
        }
    }

    public int getScrollX() { return world.cameraX >> 10; }
    public int getScrollY() { return world.cameraY >> 10; }
    /**
     * Returns the camera limit maxCameraX scaled down, or 0 when GameCanvas.checkFailed2() is
     * true.
     */
    public int getCursorX() { if (GameCanvas.checkFailed2()) return 0; return world.maxCameraX >> 10; }
    public int getCursorY() { return world.maxCameraY >> 10; }
    /**
     * Uses the same offset formula as runCommand case 7 but never calls setCamera.
     */
    public void scrollTo(int cx, int cy) {
        world.setTarget(cx * world.engine.tileWidth - 88 << 10, cy * world.engine.tileHeight - 104 << 10);
    }
    public void clearSelection() { world.clearSelection(); }
    public boolean isReadyState() { return world.isReady(); }

    /**
     * Routes a resource change by type: 2 adds an item, 9 adds gold in hundreds (amount 5 adds
     * 500), 4 sets a flag, 3 sets an effect's rank and applies it, and 6 sets the level. Other
     * types do nothing.
     */
    public void applyResourceDelta(int resType, int amount, int slot) {
        Effect refPwr;
        GameData data = GameData.getInstance();
        switch (resType) {
        case 2:
            data.addItem(amount, slot);
            break;
        case 9:
            data.addGold(amount * 100);
            break;
        case 4:
            data.setFlag(amount, slot);
            break;
        case 3: 
            refPwr = data.getEffect(slot);
            refPwr.setRank(amount);
            refPwr.applyResult();
            break;
        case 6:
            data.setLevel(amount);
            break;
        default:
            return;
        }
    }

    /**
     * Uses the same type codes as applyResourceDelta but different targets: 2 adds a stat, 9
     * spends amount*100 gold, 4 adds a count, 3 sets an effect's target, and 6 sets the mode.
     * Unmatched types have no effect.
     */
    public void applyResourceSet(int resType, int amount, int slot) {
        Effect refPwr;
        GameData data = GameData.getInstance();
        switch (resType) {
        case 2:
            data.addStat(amount, slot);
            return;
        case 9:
            data.spend(amount * 100);
            return;
        case 4:
            data.addCount(amount, slot);
            return;
        case 3: 
            refPwr = data.getEffect(slot);
            refPwr.setTarget(amount);
            return;
        case 6:
            data.setMode(amount);
            return;
        }
    }
}
