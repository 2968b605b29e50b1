/*
 * Runs one map: load reads cell sizes, the tile map, pooled actors per layer, event and object
 * records and per-cell lists of their ids; resetScene then fills object slots, takes slot 0 as the
 * hero and places the camera, so it precedes update and render. Each update checks the camera
 * cell's events against the hero, steps active objects, runs timed enemy waves, moves the camera
 * and swaps objects when the cell changes; render draws tiles, depth-sorted objects and the hero
 * and dialog overlays. Most data is static, shared by every instance until dispose. Positions use
 * 10 fractional bits, so value >> 10 gives pixels.
 */
package com.obvilio.engine;

import com.obvilio.game.Actor;
import com.obvilio.game.EnemyFighter;
import com.obvilio.game.GameScreen;
import com.obvilio.game.Hero;
import com.obvilio.game.PlayerSprite;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class MapScene
{

    private MapScene()
    {
    }

    public void stop()
    {
        gameCore.clearFollow();
        tileMap.refresh();
    }

    public void setHero(Sprite sprite)
    {
        hero = sprite;
    }

    /**
     * The dialog stays drawn until 21 renders in which it is not dead have passed (20 counts down
     * to -1), or until its slot is removed or destroyed.
     */
    public void showDialog(Sprite sprite)
    {
        dialog = sprite;
        dialogTimer = 20;
    }

    public final Sprite getHero()
    {
        return hero;
    }

    public final int getMapWidth()
    {
        return tileMap.getWidth();
    }

    public final int getMapHeight()
    {
        return tileMap.getHeight();
    }

    public final GameScreen getGameCore()
    {
        return gameCore;
    }

    public final TileMap getTileMap()
    {
        return tileMap;
    }

    /**
     * count[0] receives the number of valid entries; entries past it may be stale.
     */
    public final Sprite[] getActiveObjects(int count[])
    {
        count[0] = activeCount;
        return activeObjects;
    }

    private final void runCellEvents()
    {
        // Each byte is an index into eventData; cells without events hold null.
        if(cellEvents[currentCell] != null)
        {
            for(int i = 0; i < cellEvents[currentCell].length; i++)
                checkEvent(cellEvents[currentCell][i]);

        }
    }

    private final void updateObjects()
    {
        activeCount = 0;
        int j = 0;
        // Rebuilt each update from non-null slots, so objects removed since the last frame drop
        // out.
        for(int i = 0; i < objects.length; i++)
            if(objects[i] != null)
                activeObjects[activeCount++] = objects[i];

        for(int i = 0; i < activeCount; i++)
            if(activeObjects[i].added)
            {
                activeObjects[i].step();
                activeObjects[i].think();
            }

        // Waves run only while time remains and the screen is in state 4. With staticFlag 0 the
        // camera is sent to the target and enemies come only once it arrives; otherwise they come
        // at once. Either way spawns pause while three or more EnemyFighters are active.
        if(remainingTime > 0 && GameScreen.screenState == 4)
            if(staticFlag == 0)
            {
                gameCore.setGoal(targetX << 10, targetY << 10);
                if(gameCore.isCameraAtGoal() && EnemyFighter.activeCount < 3)
                    spawnTimed(eventMode);
            } else
            if(EnemyFighter.activeCount < 3)
                spawnTimed(eventMode);
        // spawning makes this wave cleanup happen once, after the first spawn, when time runs out.
        if(spawning && remainingTime <= 0)
        {
            gameCore.clearFollow();
            useAltSpawn = false;
            spawning = false;
        }
    }

    private final void spawnTimed(int i)
    {
        // Fires once per 15 calls: after a spawn tickCounter is 1, so the next fires when it reads
        // 15; runEvent sets 50, so the first spawn comes on the 11th call, at 60.
        if(tickCounter++ % 15 != 0)
            return;
        // A count of N gives N spawn attempts (N-1 down to 0); after that it stays negative until
        // another event.
        if(--repeatCount < 0)
            return;
        tickCounter = 1;
        // Alternate mode picks between two enemy kinds by the parity of the count left: mode 1
        // with 3 left gives 2 after the decrement, so kind 9, then 1 gives kind 8. Mode 2 always
        // gives 6; other modes keep eventMode.
        if(useAltSpawn)
            switch(eventMode)
            {
            case 1: // '\001'
                if(repeatCount % 2 == 1)
                    i = 8;
                else
                    i = 9;
                break;

            case 2: // '\002'
                if(repeatCount % 2 == 1)
                    i = 6;
                else
                    i = 6;
                break;

            case 3: // '\003'
                if(repeatCount % 2 == 1)
                    i = 1;
                else
                    i = 38;
                break;

            case 4: // '\004'
                if(repeatCount % 2 == 1)
                    i = 1;
                else
                    i = 2;
                break;

            case 5: // '\005'
                if(repeatCount % 2 == 1)
                    i = 1;
                else
                    i = 3;
                break;
            }
        EnemyFighter e;
        if(useAltSpawn)
        {
            // The layer's pool must hold EnemyFighter instances or the cast throws; spawning is
            // set only when an actor and slot were found.
            if((e = (EnemyFighter)createObject(i, -1)) != null)
            {
                spawning = true;
                e.spawnAt(i, spawnX, 5, spawnY);
            }
        } else
        if((e = (EnemyFighter)createObject(i, -1)) != null)
        {
            spawning = true;
            e.spawnAt(i, spawnX, spawnInterval, 0);
        }
    }

    private final void updateCell()
    {
        gameCore.updateCamera();
        refreshCell();
    }

    public final void update()
    {
        // Only state 0 advances the scene. Events are checked before objects move, and cells
        // change last, so newly streamed objects first step and draw next frame.
        switch(state)
        {
        case 0: // '\0'
            runCellEvents();
            updateObjects();
            updateCell();
            break;
        }
    }

    public final void render(Graphics g)
    {
        drawTiles(g);
        // Tiles are drawn in every state; objects and overlays only in states 0 to 3.
        switch(state)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            drawObjects(g);
            drawHero(g);
            break;
        }
    }

    private final void drawTiles(Graphics g)
    {
        tileMap.paint(g);
    }

    private final void drawObjects(Graphics g)
    {
        // Sorted in place every frame; the camera position goes in as pixels.
        sortByDepth(activeObjects, activeCount);
        int cx = gameCore.cameraX >> 10;
        int cy = gameCore.cameraY >> 10;
        for(int i = 0; i < activeCount; i++)
            activeObjects[i].draw(g, cx, cy);

    }

    private final void drawHero(Graphics g)
    {
        // Drawn after all objects, so the hero overlay and then the dialog sit on top.
        hero.drawOverlay(g, hero);
        if(dialog != null)
        {
            dialog.drawOverlay(g, dialog);
            if(!dialog.isDead() && --dialogTimer < 0)
                dialog = null;
        }
    }

    public final void resetScene()
    {
        gameCore.clearFollow();
        // Frees every pooled actor and clears blocked and triggered flags, so destroyed objects
        // and fired events come back.
        for(int i = 0; i < layerActors.length; i++)
        {
            for(int j = 0; layerActors[i] != null && j < layerActors[i].length; j++)
                layerActors[i][j].added = false;

        }

        for(int i = 0; i < blocked.length; i++)
            blocked[i] = false;

        for(int i = 0; i < triggered.length; i++)
            triggered[i] = false;

        for(int i = 0; i < objects.length; i++)
            objects[i] = null;

        for(int i = 0; i < activeObjects.length; i++)
            activeObjects[i] = null;

        // initEvents holds object record indices; whatever lands in slot 0 becomes the hero.
        for(int i = 0; i < initEvents.length; i++)
            createObject(-1, initEvents[i]);

        setHero(objects[0]);
        gameCore.resetCamera();
        int cx = gameCore.cameraX >> 10;
        int cy = gameCore.cameraY >> 10;
        tileMap.scrollTo(cx, cy);
        tileMap.refresh();
        // Cells are numbered row by row: with cellWidth 176 on a map 704 wide there are 4 columns,
        // so a camera at (400, 300) with cellHeight 208 is in row 1, column 2, cell 6.
        int cellIdx = (cy / cellHeight) * (tileMap.getWidth() / cellWidth) + cx / cellWidth;
        for(int i = 0; cellObjects[cellIdx] != null && i < cellObjects[cellIdx].length; i++)
            createObject(-1, cellObjects[cellIdx][i]);

        currentCell = cellIdx;
        Actor.handledIds.clear();
    }

    public final void refreshCell()
    {
        int cx = gameCore.cameraX >> 10;
        int cy = gameCore.cameraY >> 10;
        tileMap.scrollTo(cx, cy);
        // Same numbering as resetScene; nothing changes while the cell stays the same.
        int nextCell = (cy / cellHeight) * (tileMap.getWidth() / cellWidth) + cx / cellWidth;
        if(nextCell == currentCell)
            return;
        int oldIdx = 0;
        int newIdx = 0;
        int toAdd = 0;
        // A merge over both cell lists taken as ascending id lists: an id only in the old cell is
        // paused, one only in the new cell is queued, one in both stays. Example: old {2, 5, 7},
        // new {5, 9} pauses 2, keeps 5, pauses 7, and the tail queues 9.
        do
        {
            // If either list is null the walk stops at once and the tail loops handle the other
            // list whole.
            if(cellObjects[currentCell] == null || cellObjects[nextCell] == null)
                break;
            if(oldIdx >= cellObjects[currentCell].length || newIdx >= cellObjects[nextCell].length)
                break;
            int oldId = cellObjects[currentCell][oldIdx];
            int newId = cellObjects[nextCell][newIdx];
            if(oldId < newId)
            {
                if(objects[oldId] != null)
                    objects[oldId].pauseInStage();
                oldIdx++;
            } else
            if(oldId > newId)
                pendingIds[toAdd++] = cellObjects[nextCell][newIdx++];
            else
            {
                oldIdx++;
                newIdx++;
            }
        } while(true);
        for(; cellObjects[currentCell] != null && oldIdx < cellObjects[currentCell].length; oldIdx++)
            if(objects[cellObjects[currentCell][oldIdx]] != null)
                objects[cellObjects[currentCell][oldIdx]].pauseInStage();

        // Remaining new ids are queued except id 0.
        for(; cellObjects[nextCell] != null && newIdx < cellObjects[nextCell].length; newIdx++)
            if(cellObjects[nextCell][newIdx] != 0)
                pendingIds[toAdd++] = cellObjects[nextCell][newIdx];

        // Queued objects are created only after all pausing; at most 40 new ids fit in pendingIds
        // per cell change.
        for(int i = 0; i < toAdd; i++)
            createObject(-1, pendingIds[i]);

        currentCell = nextCell;
    }

    private final void checkEvent(byte event)
    {
        // Bytes 14 to 21 of an event record hold its area as four 2-byte values, passed in the
        // order x1, y1, x2, y2.
        int x1 = GameUtils.bytesToInt(eventData[event], 14, 2);
        int y1 = GameUtils.bytesToInt(eventData[event], 16, 2);
        int x2 = GameUtils.bytesToInt(eventData[event], 18, 2);
        int y2 = GameUtils.bytesToInt(eventData[event], 20, 2);
        // An event runs on entering its area and then stays triggered; leaving only calls
        // deactivateEvent, which does nothing and does not clear the flag, so most events fire
        // once per resetScene.
        if(getHero().overlapsRect(x1, y1, x2, y2))
        {
            if(!triggered[event])
                runEvent(event);
        } else
        if(triggered[event])
            deactivateEvent(event);
    }

    /**
     * With i < 0 the layer is byte 0 of record j; the first pooled actor of that layer not marked
     * added is used. With j >= 0 it fills slot j from record j unless blocked; with j < 0 it takes
     * the first free slot from objectCount up. Returns null when the pool or slots are full, the
     * record is blocked, or anything throws.
     */
    public Sprite createObject(int i, int j)
    {
        Sprite sprite = null;
        try
        {
            if(i < 0)
                i = objectData[j][0];
            int k;
            for(k = 0; k < layerActors[i].length; k++)
                if(!(sprite = layerActors[i][k]).added)
                    break;

            if(k < layerActors[i].length)
            {
                if(j >= 0)
                {
                    if(!blocked[j])
                    {
                        objects[j] = sprite.attachTo(this, j);
                        objects[j].load(objectData[j]);
                        return sprite;
                    } else
                    {
                        return null;
                    }
                }
                for(k = objectCount; k < objects.length; k++)
                    if(objects[k] == null)
                    {
                        objects[k] = sprite.attachTo(this, k);
                        // Each pending trigger flag on Sprite stores this slot in a Hero field and
                        // is cleared, so it captures only the next run-time object.
                        if(Sprite.triggerA)
                        {
                            Hero.slotOne = k;
                            Sprite.triggerA = false;
                        }
                        if(Sprite.triggerB)
                        {
                            Hero.slotTwo = k;
                            Sprite.triggerB = false;
                        }
                        if(Sprite.triggerC)
                        {
                            Hero.slotThree = k;
                            Sprite.triggerC = false;
                        }
                        objects[k].reset();
                        return sprite;
                    }

                return null;
            } else
            {
                return null;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Frees the slot and its actor; the record can be created again when its cell returns.
     */
    public final void removeObject(int i)
    {
        if(objects[i] == null)
        {
            return;
        } else
        {
            if(objects[i] == dialog)
                dialog = null;
            objects[i].added = false;
            objects[i] = null;
            return;
        }
    }

    /**
     * Unlike removeObject, a non-special object is also blocked so createObject will not recreate
     * its record until resetScene.
     */
    public final void destroyObject(int i)
    {
        if(objects[i] == null)
        {
            return;
        } else
        {
            objects[i].added = false;
            if(!objects[i].isSpecialKind())
                blocked[i] = true;
            if(objects[i] == dialog)
                dialog = null;
            objects[i] = null;
            return;
        }
    }

    public final void deactivateEvent(int event)
    {
        // no event type has an action when the hero leaves its area
        switch(GameUtils.bytesToInt(eventData[event], 0, 1))
        {
        default:
            return;
        }
    }

    /**
     * Byte 0 gives the type and arguments start at byte 22; triggered is set before dispatch, so
     * even unknown types count as fired.
     */
    public final void runEvent(int i)
    {
        int j = GameUtils.bytesToInt(eventData[i], 0, 1);
        triggered[i] = true;
        switch(j)
        {
        case 0: // '\0'
            int k = GameUtils.bytesToInt(eventData[i], 22, 1);
            break;

        case 1: // '\001'
            // 1 pins the camera goal at its current position, 0 releases it; other values do
            // nothing.
            int followMode = GameUtils.bytesToInt(eventData[i], 22, 1);
            if(followMode == 1)
                gameCore.setGoal(gameCore.cameraX, gameCore.cameraY);
            else
            if(followMode == 0)
                gameCore.clearFollow();
            break;

        case 2: // '\002'
            ((PlayerSprite)hero).eventFlag = true;
            break;

        case 3: // '\003'
            // Tile coordinates become pixels; target 0 sends them to the hero, 1 starts a battle.
            int eventX = GameUtils.bytesToInt(eventData[i], 22, 1) * tileMap.tileWidth;
            int eventY = GameUtils.bytesToInt(eventData[i], 23, 1) * tileMap.tileHeight;
            int eventArg = GameUtils.bytesToInt(eventData[i], 24, 1);
            int eventTarget = GameUtils.bytesToInt(eventData[i], 25, 1);
            if(eventTarget == 0)
                hero.onEvent(eventX, eventY, eventArg);
            else
            if(eventTarget == 1)
                GameScreen.enterBattle(eventX, eventY, eventArg);
            break;

        // Starts a wave read by updateObjects and spawnTimed. The count is raised to at least the
        // time value, so time 5 and count 3 give 5 spawn attempts.
        case 4: // '\004'
            EnemyFighter.activeCount = 0;
            tickCounter = 50;
            useAltSpawn = false;
            remainingTime = GameUtils.bytesToInt(eventData[i], 22, 1);
            repeatCount = GameUtils.bytesToInt(eventData[i], 23, 1);
            spawnX = GameUtils.bytesToInt(eventData[i], 24, 1) * tileMap.tileHeight;
            spawnInterval = GameUtils.bytesToInt(eventData[i], 25, 1);
            eventMode = GameUtils.bytesToInt(eventData[i], 26, 1);
            staticFlag = GameUtils.bytesToInt(eventData[i], 27, 1);
            targetY = GameUtils.bytesToInt(eventData[i], 28, 1) * tileMap.tileHeight;
            targetX = GameUtils.bytesToInt(eventData[i], 29, 1) * tileMap.tileWidth;
            if(remainingTime > repeatCount)
                repeatCount = remainingTime;
            break;

        case 5: // '\005'
            EnemyFighter.activeCount = 0;
            tickCounter = 50;
            // Same as type 4 but in alternate mode, with a spawn y in place of the interval.
            useAltSpawn = true;
            remainingTime = GameUtils.bytesToInt(eventData[i], 22, 1);
            repeatCount = GameUtils.bytesToInt(eventData[i], 23, 1);
            spawnX = GameUtils.bytesToInt(eventData[i], 24, 1) * tileMap.tileHeight;
            spawnY = GameUtils.bytesToInt(eventData[i], 25, 1) * tileMap.tileWidth;
            eventMode = GameUtils.bytesToInt(eventData[i], 26, 1);
            staticFlag = GameUtils.bytesToInt(eventData[i], 27, 1);
            targetY = GameUtils.bytesToInt(eventData[i], 28, 1) * tileMap.tileHeight;
            targetX = GameUtils.bytesToInt(eventData[i], 29, 1) * tileMap.tileWidth;
            if(remainingTime > repeatCount)
                repeatCount = remainingTime;
            break;

        case 6: // '\006'
            // 11 and 12 switch to screen state 22 with or without the direction tutorial, 13 to
            // state 28.
            switch(GameUtils.bytesToInt(eventData[i], 22, 1))
            {
            case 11: // '\013'
                GameScreen.screenState = 22;
                GameScreen.directionTutorial = true;
                break;

            case 12: // '\f'
                GameScreen.screenState = 22;
                GameScreen.directionTutorial = false;
                break;

            case 13: // '\r'
                GameScreen.screenState = 28;
                break;
            }
            break;

        case 7: // '\007'
            int pickupType = GameUtils.bytesToInt(eventData[i], 22, 1);
            // Byte 23 is the row and 24 the column; both become fixed-point pixels.
            int pickupY = GameUtils.bytesToInt(eventData[i], 23, 1) * tileMap.tileHeight << 10;
            int pickupX = GameUtils.bytesToInt(eventData[i], 24, 1) * tileMap.tileWidth << 10;
            hero.spawnPickupC(29, pickupType, pickupX, pickupY);
            break;

        case 8: // '\b'
            // Clearing its own flag makes this event run again on every check while the hero stays
            // inside; 1 freezes player input, 0 releases it.
            triggered[i] = false;
            int switchValue = GameUtils.bytesToInt(eventData[i], 22, 1);
            if(switchValue == 1)
            {
                PlayerSprite.freezeInput = true;
                break;
            }
            if(switchValue == 0)
                PlayerSprite.freezeInput = false;
            break;

        case 9: // '\t'
            int fieldEnabled = GameUtils.bytesToInt(eventData[i], 22, 1);
            int firstValue = GameUtils.bytesToInt(eventData[i], 23, 1);
            int secondValue = GameUtils.bytesToInt(eventData[i], 24, 1);
            // Only a first argument of 1 sets fields 2 and 4, from the third and second argument
            // bytes.
            if(fieldEnabled == 1)
            {
                GameUtils.setField(2, secondValue);
                GameUtils.setField(4, firstValue);
            }
            break;

        case 10: // '\n'
            int spawnKind = GameUtils.bytesToInt(eventData[i], 22, 1);
            int spawnPosY = GameUtils.bytesToInt(eventData[i], 23, 1) * tileMap.tileHeight;
            int spawnPosX = GameUtils.bytesToInt(eventData[i], 24, 1) * tileMap.tileWidth;
            // Kinds 0 to 3 go to spawnType32 with kind 32; other values spawn nothing.
            switch(spawnKind)
            {
            case 0: // '\0'
                hero.spawnType32(32, 0, spawnPosX << 10, spawnPosY << 10);
                break;

            case 1: // '\001'
                hero.spawnType32(32, 1, spawnPosX << 10, spawnPosY << 10);
                break;

            case 2: // '\002'
                hero.spawnType32(32, 2, spawnPosX << 10, spawnPosY << 10);
                break;

            case 3: // '\003'
                hero.spawnType32(32, 3, spawnPosX << 10, spawnPosY << 10);
                break;
            }
            break;
        }
    }

    /**
     * Selection sort, ascending by pendingCount then posY, so earlier entries are drawn first and
     * end up underneath. Null entries never compare as less.
     */
    private final void sortByDepth(Sprite sprite[], int i)
    {
        for(int j = 0; j < i - 1; j++)
        {
            int k = j;
            for(int l = j + 1; l < i; l++)
                if(isDepthLess(sprite[l], sprite[k]))
                    k = l;

            if(j != k)
            {
                Sprite tmp = sprite[j];
                sprite[j] = sprite[k];
                sprite[k] = tmp;
            }
        }

    }

    private boolean isDepthLess(Sprite a, Sprite b)
    {
        if(a == null || b == null)
            return false;
        if(a.pendingCount < b.pendingCount)
            return true;
        if(a.pendingCount > b.pendingCount)
            return false;
        return a.posY < b.posY;
    }

    public void dispose()
    {
        tileMap.release();
        tileMap = null;
        for(int i = 0; i < objects.length; i++)
            objects[i] = null;

        objects = null;
        for(int i = 0; i < activeObjects.length; i++)
            activeObjects[i] = null;

        activeObjects = null;
        for(int i = 0; i < layerActors.length; i++)
        {
            // Resident pools are kept because layerActors is static and loadLayer reuses a
            // non-null pool in the next scene.
            if(GameHost.isResident(i, 1) || layerActors[i] == null)
                continue;
            for(int j = 0; j < layerActors[i].length; j++)
                layerActors[i][j] = null;

            layerActors[i] = null;
        }

        for(int i = 0; i < cellEvents.length; i++)
            cellEvents[i] = null;

        cellEvents = null;
        for(int i = 0; i < cellObjects.length; i++)
            cellObjects[i] = null;

        cellObjects = null;
        for(int i = 0; i < objectData.length; i++)
            objectData[i] = null;

        objectData = null;
        for(int i = 0; i < eventData.length; i++)
            eventData[i] = null;

        eventData = null;
        triggered = null;
        blocked = null;
        initEvents = null;
        System.gc();
    }

    /**
     * A later call keeps the existing pool even with a different size, so the first size wins
     * until dispose drops it.
     */
    private static void loadLayer(int i, int j)
    {
        if(layerActors[i] != null)
            return;
        layerActors[i] = new Sprite[j];
        for(int k = 0; k < j; k++)
            layerActors[i][k] = Sprite.create(i, GameHost.get(i));

    }

    public static void loadResources()
    {
        // Loads the layers shared by every map with fixed pool sizes, then the interface sprite
        // pools; loadStep rises as parts finish.
        loadStep++;
        GameHost.loadResource(0, 1);
        loadLayer(0, 1);
        loadStep++;
        GameHost.loadResource(1, 1);
        loadLayer(1, 20);
        GameHost.loadResource(2, 1);
        loadLayer(2, 20);
        GameHost.loadResource(3, 1);
        loadLayer(3, 10);
        GameHost.loadResource(4, 1);
        loadLayer(4, 10);
        GameHost.loadResource(12, 1);
        loadLayer(12, 10);
        effectSprite = ObjectPool.load(21, 1);
        loadStep++;
        iconSprite = ObjectPool.load(17, 1);
        loadStep++;
        numberSprite = ObjectPool.load(18, 1);
        loadStep++;
        fontSprite = ObjectPool.load(19, 1);
        loadStep++;
        frameSprite = ObjectPool.load(20, 1);
        loadStep++;
        bossSprite = ObjectPool.load(22, 1);
    }

    public static int getMaxLayer()
    {
        // Preset mode gives 7; otherwise the last loaded map's layer count plus 5.
        if(GameScreen.presetMode)
            return 7;
        MapScene _scene = new MapScene();
        return layerCount + 5;
    }

    public static MapScene load(GameScreen hostCore, int mapId)
    {
        loadStep = 0;
        try
        {
            int extraLayers = 0;
            MapScene scene = new MapScene();
            scene.tileMap = new TileMap(176, 208);
            scene.gameCore = hostCore;
            int alphaType = 0;
            byte alphaId = 0;
            Object alphaMask = null;
            InputStream stream = GameUtils.openDataStream("/res/s.bin", mapId);
            scene.cellWidth = GameUtils.readShort(stream);
            scene.cellHeight = GameUtils.readShort(stream);
            int i = stream.read();
            // A format byte of 2 means an alpha type and id follow; otherwise alphaId stays 0.
            if(i == 2)
            {
                alphaType = GameUtils.readByte(stream);
                alphaId = GameUtils.readByte(stream);
            }
            int animCount = GameUtils.readByte(stream);
            byte mapAtlas = GameUtils.readByte(stream);
            loadStep++;
            scene.tileMap.load(mapAtlas, alphaId, i);
            loadStep++;
            layerCount = stream.read();
            for(int j = 0; j < layerCount; j++)
            {
                int layerId = GameUtils.readByte(stream);
                int layerAtlas = GameUtils.readByte(stream);
                int animActorCount = GameUtils.readByte(stream);
                // Pool size is the atlas value capped at 40 plus the animated actor count; 55 and
                // 3 give 43.
                if(layerAtlas >= 40)
                    layerAtlas = 40;
                layerAtlas = animActorCount + layerAtlas;
                GameHost.loadResource(layerId, 2);
                loadLayer(layerId, layerAtlas);
                loadStep++;
            }

            int eventEnabled = GameUtils.readByte(stream);
            eventData = new byte[eventEnabled][];
            triggered = new boolean[eventEnabled];
            for(int j = 0; j < eventEnabled; j++)
            {
                int eventLength = GameUtils.readByte(stream);
                // Records carry 22 fixed bytes (type at 0, area at 14 to 21) plus a stored extra
                // length; runEvent reads arguments up to byte 29.
                eventLength += 22;
                eventData[j] = new byte[eventLength];
                stream.read(eventData[j]);
            }

            objectCount = stream.read();
            // 45 slots beyond the placed records are left for objects created at run time.
            objects = new Sprite[objectCount + 45];
            activeObjects = new Sprite[objectCount + 45];
            objectData = new byte[objectCount][];
            blocked = new boolean[objectCount];
            for(int j = 0; j < objectCount; j++)
            {
                int objectLength = GameUtils.readByte(stream);
                // Object records are 7 bytes plus a stored extra length; byte 0 is the layer
                // createObject uses.
                objectLength += 7;
                objectData[j] = new byte[objectLength];
                stream.read(objectData[j]);
            }

            loadStep++;
            // Rows are map height / cellHeight and columns map width / cellWidth by integer
            // division; a 704 by 416 map with 176 by 208 cells gives 2 × 4 = 8 cells.
            scene.cellCount = (scene.tileMap.getHeight() / scene.cellHeight) * (scene.tileMap.getWidth() / scene.cellWidth);
            cellEvents = new byte[scene.cellCount][];
            for(int j = 0; j < scene.cellCount; j++)
            {
                int cellEventCount = GameUtils.readByte(stream);
                // Cells without events or objects stay null, which runCellEvents and refreshCell
                // check.
                if(cellEventCount > 0)
                {
                    cellEvents[j] = new byte[cellEventCount];
                    stream.read(cellEvents[j]);
                }
            }

            initEventCount = GameUtils.readByte(stream);
            initEvents = new byte[initEventCount];
            stream.read(initEvents);
            cellObjects = new byte[scene.cellCount][];
            for(int j = 0; j < scene.cellCount; j++)
            {
                int cellObjectCount = stream.read();
                if(cellObjectCount > 0)
                {
                    cellObjects[j] = new byte[cellObjectCount];
                    stream.read(cellObjects[j]);
                }
            }

            loadStep++;
            stream.close();
            alphaMask = null;
            loadedId = mapId;
            loadStep++;
            return scene;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Exception when load scene : ").append(exception).toString());
            exception.printStackTrace();
        }
        return null;
    }

    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    /**
     * One pool of reusable actors per layer id, for 45 ids.
     */
    private static Sprite layerActors[][] = new Sprite[45][];
    /**
     * One flag per event record; cleared only by resetScene or by type 8 itself.
     */
    public static boolean triggered[];
    /**
     * Slots below objectCount belong to the map's object records, the rest to run-time objects.
     */
    public static Sprite objects[];
    public static Sprite activeObjects[];
    private static byte eventData[][];
    private static byte objectData[][];
    /**
     * Per object record; set by destroyObject so the record is not recreated.
     */
    private static boolean blocked[];
    private GameScreen gameCore;
    private TileMap tileMap;
    public Sprite hero;
    private Sprite dialog;
    private int dialogTimer;
    private static int layerCount = 0;
    private int currentCell;
    public int remainingTime;
    public int eventMode;
    public int repeatCount;
    public int spawnX;
    public int spawnY;
    public int staticFlag;
    private int targetX;
    private int targetY;
    private boolean useAltSpawn;
    private int spawnInterval;
    private static byte cellEvents[][];
    private static byte cellObjects[][];
    private boolean spawning;
    private static int initEventCount;
    private static byte initEvents[];
    private static byte pendingIds[] = new byte[40];
    private static byte scratchBuffer[] = new byte[40];
    private static int layerSizes[][] = new int[45][2];
    public static int tickCounter;
    public static int objectCount;
    public static int activeCount;
    public static int loadedId = -1;
    public static int savedIndex;
    /**
     * update runs only in state 0; render draws objects in states 0 to 3.
     */
    public static int state;
    public static int loadStep;
    public static ObjectPool effectSprite;
    public static ObjectPool iconSprite;
    public static ObjectPool numberSprite;
    public static ObjectPool fontSprite;
    public static ObjectPool frameSprite;
    public static ObjectPool bossSprite;

}
