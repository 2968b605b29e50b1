/*
 * Drives several kinds of non-player actors, whose behaviour depends on the type read in
 * initFromData. stopMoving sends each type to its own routine. Type 15 shows a marker while
 * touched and resets the scene on key state 4. Types 51 to 86 run a state machine that reacts to
 * player contact and to key state 16 by starting a script chosen from save-data slot queries. Type
 * 84 is collected once it settles while touching the player. animIndex selects an indicator that
 * draw paints above the actor, and the collide methods clip horizontal motion against tiles.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor
{

    /**
     * Current mode of the type's state machine. setMode resets subState only when the mode really
     * changes, while updateAction also assigns it directly without touching subState.
     */
    protected int state;

    protected int subState;

    /**
     * Reference x for onStep, set by spawnAt from its last argument.
     */
    private int startX;

    /**
     * Sequence of sprite 23 that draw paints above the actor, or -1 for none. Values 0 to 5 come
     * from checkTriggers, scanItems, checkRespawn and tryAttack.
     */
    private int animIndex;

    private int indicatorTick;

    /**
     * Set to 1 while the player touches a type 15 actor; draw shows the sprite 16 marker only
     * then.
     */
    public int playerNear;

    /**
     * Player level needed before itemId can be started and before indicator 2 appears; -1 disables
     * both.
     */
    private int requiredLevel;

    /**
     * Script id most recently recorded by updateAction; initFromData sets it to -1.
     */
    private int pickedId;

    /**
     * Fallback script for an interaction. A value of -2 in the data starts the actor in mode 6,
     * where it only turns toward the player.
     */
    private int exitId;

    /**
     * Started instead of exitId when the level check passes, some slot from 1 up is empty, and no
     * filled slot's chain contains this actor's slot.
     */
    private int itemId;

    private int animId;

    /**
     * Frame counter for the animId sprite; draw advances it on each call for the 53 to 86 group.
     */
    private int extraFrame;

    /**
     * Fixed-point x (10 fractional bits) of the animId sprite: 32 pixels to the right of posX, or
     * to the left when flipped.
     */
    private int animX;

    /**
     * Frame counter for the type 15 marker, advanced in draw.
     */
    public int frame;

    public Monster(int id, SpriteData sprites)
    {
        super(id, sprites);
        playerNear = 0;
        frame = 0;
    }

    public final boolean initFromData(byte data[])
    {
        super.initFromData(data);
        // Clears the indicator before type setup. setAnim restarts indicatorTick only when the index
        // changes.
        setAnim(-1);
        switch (type)
        {
            case 15:
                playerNear = 0;
                actionKind = 20;
                setMode(0);
                faceRight();
                break;

            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:
            case 65:
            case 67:
            case 85:
            case 86:
                pickedId = -1;
                // Bytes are sign-extended, so the data can hold -1 or -2 in these fields.
                exitId = data[7];
                itemId = data[8];
                requiredLevel = data[10];
                if (type != 51)
                {
                    animId = data[9];
                    extraFrame = 0;
                    if (!flipped)
                        animX = posX + 32768;
                    else
                        animX = posX - 32768;
                }
                actionKind = 2;
                faceRight();
                if (exitId == -2)
                    setMode(6);
                else
                    setMode(0);
                break;

            case 82:
                setMode(0);
                animId = data[7];
                break;

            case 84:
                setMode(0);
                // Type 84 gets the same acceleration and mainState setup here as in spawnAt.
                accelY = maxVelY;
                mainState = 1;
                break;

            default:
                break;
        }
        return true;
    }

    public final void stopMoving()
    {
        // Only type 15, the 51 to 86 group and type 84 do anything here; every other type falls
        // through.
        switch (type)
        {
            case 15:
                updateIdle();
                break;

            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:
            case 65:
            case 67:
            case 85:
            case 86:
                updateAction();
                return;

            case 84:
                updateWander();
                return;

            default:
                break;
        }
    }

    private void updateIdle()
    {
        // subState 0 waits for contact and subState 1 waits for the player to leave, so frame and
        // playerNear change only on those transitions.
        switch (subState)
        {
            case 0:
                if (collidesWith(scene.getPlayer(), 0))
                {
                    setFrame(1);
                    playerNear = 1;
                    subState++;
                    return;
                }
                break;

            case 1:
                if (!collidesWith(scene.getPlayer(), 0))
                {
                    setFrame(0);
                    subState = 0;
                    playerNear = 0;
                    return;
                }
                int i;
                // Key state 4 resets the scene only while the player is idle. The key is cleared
                // and keys are released after the reset.
                if ((i = stage.engine.getKeyState()) == 4 && scene.getPlayer().isIdle())
                {
                    stage.resetScene();
                    stage.engine.clearKey();
                    stage.releaseKeys();
                }
                break;

            default:
                break;
        }
    }

    protected final void setMode(int i)
    {
        if (state != i)
        {
            state = i;
            subState = 0;
        }
    }

    private void updateWander()
    {
        switch (state)
        {
        case 0:
            // settled is set by resetVerticalVel, so collection is tried only after the actor has
            // landed. If addItem refuses the item, the actor stays.
            if (settled)
            {
                velX = 0;
                if (canSee() && stage.world.addItem(frameIndex))
                {
                    stage.world.startHitEffect(posX, posY);
                    removeFromScene();
                    return;
                }
            }
            checkOffscreen();
            break;

        default:
            break;
        }
    }

    private void checkOffscreen()
    {
        int i;
        // Converts to screen pixels. The actor is removed once its right edge is more than 120
        // pixels left of the screen or its left edge is past x 360, unless its equip kind is 6.
        // Example: camera at 0 px, posX 400 px and boxLeft -8 give 392 > 360, so the actor is
        // removed.
        if (((i = (posX >> 10) - (scene.getViewport().cameraX >> 10)) + boxRight < -120 || i + boxLeft > 360) && stage.saveData.getEquipKind(frameIndex) != 6)
            removeFromScene();
    }

    /**
     * Mode 0 watches for contact. Mode 3 holds while the player touches the actor and accepts the
     * interaction key. Mode 2 waits for the started script to finish. Mode 6 only turns toward the
     * player, and modes 1, 4 and 5 do nothing.
     */
    private void updateAction()
    {
        ComboFighter player = scene.getPlayer();
        switch (state)
        {
        case 0:
            scanItems();
            checkTriggers();
            tryAttack();
            break;

        default:
        case 1:
        case 4:
        case 5:
            break;

        case 6:
            // Faces the player by setting the 0x80000000 flip bit when the player is to the left,
            // calling setFrame only when the frame value differs.
            if (posX > scene.getPlayer().posX)
            {
                if (frameData != (frameIndex | 0x80000000))
                    setFrame(frameIndex | 0x80000000);
            } else
            if (frameData != frameIndex)
                setFrame(frameIndex);
            break;

        case 3:
            scanItems();
            checkTriggers();
            // After contact is lost, the actor stays in mode 3 while an indicator other than 5 is
            // still shown. Otherwise it clears the indicator and returns to mode 0.
            if (!tryAttack())
            {
                if (animIndex != -1 && animIndex != 5)
                    break;
                setAnim(-1);
                if (frameData != (0 | flipBits))
                    setFrame(0 | flipBits);
                state = 0;
                break;
            }
            int i;
            // Key state 16 with an idle player starts an interaction: the actor turns to the
            // player, shows indicator 5 and picks one script in this order: a quest match on slot
            // 0, the chain for item 0 when slot 0 is empty, the first quest match among the other
            // slots, then itemId or exitId.
            if ((i = stage.engine.getKeyState()) == 16 && player.isIdle())
            {
                state = 2;
                setFrame(-player.posX + posX > 0 ? 0x80000000 : 0);
                setAnim(5);
                stage.engine.clearKey();
                int k = stage.saveData.getSlotArray()[0];
                if (stage.saveData.isQuestMatch(GameMain.levelIndex, slot, k))
                {
                    GameMain.selectedIndex = 0;
                    pickedId = stage.saveData.getQuestStartId(k);
                    scene.startScript(pickedId);
                    return;
                }
                int m;
                if (k == -1 && stage.saveData.isChainMatch(GameMain.levelIndex, slot, 0))
                {
                    pickedId = stage.saveData.getQuestStartId(0);
                    scene.startScript(pickedId);
                } else
                {
                    m = 1;
                    do
                    {
                        if (m >= stage.saveData.getSlotArray().length)
                            break;
                        if (stage.saveData.getSlotArray()[m] != -1 && stage.saveData.isQuestMatch(GameMain.levelIndex, slot, stage.saveData.getSlotArray()[m]))
                        {
                            scene.startScript(stage.saveData.getQuestStartId(stage.saveData.getSlotArray()[m]));
                            GameMain.selectedIndex = m;
                            pickedId = stage.saveData.getQuestStartId(stage.saveData.getSlotArray()[m]);
                            return;
                        }
                        m++;
                    } while (true);
                    // itemId is possible only when all three conditions hold; otherwise exitId is
                    // started at once.
                    if (itemId != -1 && requiredLevel != -1 && ComboFighter.getLevel() >= requiredLevel)
                    {
                        int i1 = 0;
                        int j;
                        // A filled slot whose chain contains this actor's slot starts exitId at
                        // once, while an empty slot only records that itemId may be used. Example:
                        // slot 1 empty and slot 2 filled with a matching chain still gives exitId.
                        for (j = 1; j < stage.saveData.getSlotArray().length; j++)
                            if (!stage.saveData.isSlotEmpty(j))
                            {
                                if (!stage.saveData.isChainContaining(GameMain.levelIndex, slot, stage.saveData.getSlotArray()[j]))
                                    continue;
                                scene.startScript(exitId);
                                pickedId = exitId;
                                return;
                            } else
                            if (i1 == 0)
                                i1 = 1;

                        if (i1 == 1)
                        {
                            scene.startScript(itemId);
                            pickedId = itemId;
                        } else
                        {
                            scene.startScript(exitId);
                            pickedId = exitId;
                        }
                    } else
                    {
                        scene.startScript(exitId);
                        return;
                    }
                }
                break;
            }
            break;

        case 2:
            // A null script means the one started in mode 3 has ended. The actor resets its frame,
            // clears any indicator except 4 and returns to mode 0.
            if (scene.script == null)
            {
                if (frameData != (0 | flipBits))
                    setFrame(0 | flipBits);
                if (animIndex != 4)
                    setAnim(-1);
                state = 0;
            }
            break;
        }
        // Runs after the mode handling, so in every mode except 6 an actor with no indicator gets
        // indicator 4 when a slot item can be used on it.
        if (state != 6)
            checkRespawn();
    }

    private void checkTriggers()
    {
        // Counts empty slots from 1 up to the first filled slot whose chain contains this actor's
        // slot; any empty slot before it shows indicator 2. Example: slot 1 empty and slot 2
        // matching give a count of 1; slot 1 matching first gives 0.
        if (requiredLevel != -1 && (animIndex == -1 || animIndex == 5) && ComboFighter.getLevel() >= requiredLevel)
        {
            int i = 0;
            int j;
            for (j = 1; j < stage.saveData.getSlotArray().length; j++)
                if (stage.saveData.isSlotEmpty(j))
                    i++;
                else
                if (stage.saveData.isChainContaining(GameMain.levelIndex, slot, stage.saveData.getSlotArray()[j]))
                    break;

            if (i > 0)
            {
                if (frameData != (0 | flipBits))
                    setFrame(0 | flipBits);
                setAnim(2);
            }
        }
        // Runs after the level check, so indicator 0 replaces indicator 2 when slot 0 is empty and
        // item 0's chain matches.
        if (stage.saveData.getSlotArray()[0] == -1 && stage.saveData.isChainMatch(GameMain.levelIndex, slot, 0))
        {
            if (frameData != (0 | flipBits))
                setFrame(0 | flipBits);
            setAnim(0);
        }
    }

    private void scanItems()
    {
        // Checks the first four slot items in order. The first quest match shows indicator 1 for
        // item 0 or 3 for the others. Each miss before it clears 1 or 3, so an old one is dropped
        // when nothing matches.
        int i = 0;
        do
        {
            if (i >= 4)
                break;
            if (stage.saveData.isQuestMatch(GameMain.levelIndex, slot, stage.saveData.getSlotItem(i)))
            {
                if (frameData != (0 | flipBits))
                    setFrame(0 | flipBits);
                if (i == 0)
                    setAnim(1);
                else
                    setAnim(3);
                break;
            }
            if (animIndex == 1 || animIndex == 3)
                setAnim(-1);
            i++;
        } while (true);
    }

    private void checkRespawn()
    {
        // Acts only when no indicator or indicator 4 is shown. When nothing usable remains, it
        // also puts the actor back in mode 0, whatever its mode was.
        if (animIndex == -1 || animIndex == 4)
            if (stage.saveData.canUseOnSlot(GameMain.levelIndex, slot))
            {
                if (frameData != (0 | flipBits))
                    setFrame(0 | flipBits);
                setAnim(4);
            } else
            {
                setAnim(-1);
                state = 0;
            }
    }

    private boolean tryAttack()
    {
        // Contact shows indicator 5 only if no other indicator is up, and always sets mode 3.
        // Losing contact clears indicator 5 but keeps any other indicator.
        if (collidesWith(scene.getPlayer(), 0))
        {
            if (animIndex == -1)
                setAnim(5);
            state = 3;
            return true;
        }
        if (animIndex == 5)
            setAnim(-1);
        return false;
    }

    public final boolean canSee()
    {
        if (collidesWith(stage.player.getPlayer(), 0))
            return true;
        else
            return false;
    }

    public final void spawnAt(int i, int j, int k, boolean mirrored, int l)
    {
        super.reset();
        setAnim(-1);
        // Only type 84 is placed here: i and j become the position, k the frame and l the onStep
        // reference x, with mainState 1, fallState 5 and mode 0.
        switch (type)
        {
        case 84:
            velX = 0;
            velY = 0;
            actionKind = 19;
            startX = l;
            posX = i;
            posY = j;
            setFrame(k);
            accelY = maxVelY;
            mainState = 1;
            fallState = 5;
            setMode(0);
            break;

        default:
            break;
        }
    }

    public final boolean collideRight()
    {
        // Positions carry 10 fractional bits, so >> 10 gives pixels. The right edge before and
        // after deltaX is snapped down to its tile column. Each tile row from 2 pixels below the
        // box top to 2 pixels above the bottom is swept between those columns. Example: cellWidth
        // 16 with the edge moving from 30 to 35 px sweeps from column 16 to column 32.
        int i3 = scene.getRenderer().cellWidth;
        int i = scene.getRenderer().cellHeight;
        int j = (posX >> 10) + boxRight;
        int k = (j / i3) * i3;
        int l = (posX + deltaX >> 10) + boxRight;
        int i1 = l / i3 * i3;
        int j2 = (posY + deltaY >> 10) + boxTop + 2;
        int k1 = j2 / i * i;
        int l1 = (posY + deltaY >> 10) + boxBottom - 2;
        int i2 = l1 / i * i;
        int hit[] = {
            0
        };
        setBlockTypes(null);
        for (int j1 = k1; j1 <= i2; j1 += i)
            if (sweepTiles(k, j1, i1, j1, i3, 0, hit))
            {
                // Sets deltaX so the right edge lands at hit[0] + 1 pixels; a result not smaller
                // than velX becomes 0.
                deltaX = (hit[0] + 1 << 10) - (posX + (boxRight << 10));
                if (deltaX >= velX)
                    deltaX = 0;
                return true;
            }

        return false;
    }

    public final boolean collideLeft()
    {
        int i3 = scene.getRenderer().cellWidth;
        int i = scene.getRenderer().cellHeight;
        int j = (posX >> 10) + boxLeft;
        int k = j / i3 * i3;
        int l = (posX + deltaX >> 10) + boxLeft;
        int i1 = l / i3 * i3;
        int j2 = (posY + deltaY >> 10) + boxTop + 2;
        int k1 = j2 / i * i;
        int l1 = (posY + deltaY >> 10) + boxBottom - 2;
        int i2 = l1 / i * i;
        int hit[] = {
            0
        };
        setBlockTypes(null);
        // Same sweep as collideRight but toward smaller x: the left edge is placed at hit[0] - 1,
        // and a result not greater than velX becomes 0.
        for (int j1 = k1; j1 <= i2; j1 += i)
            if (sweepTiles(k, j1, i1, j1, -i3, 0, hit))
            {
                deltaX = (hit[0] - 1 << 10) - (posX + (boxLeft << 10));
                if (deltaX <= velX)
                    deltaX = 0;
                return true;
            }

        setBlockTypes(null);
        return false;
    }

    public final void onStep()
    {
        // Picks the side to test from the actor's position relative to startX and its speed;
        // exactly at startX with velX 0, neither side is tested. Example: posX equal to startX
        // with velX -2048 goes to collideLeft.
        if (posX >= startX && velX >= 0)
        {
            if (posX > startX || velX > 0)
                if (collideRight())
                    velX = 0;
        } else
        if (collideLeft())
            velX = 0;
    }

    protected final void onHitWallRight()
    {
        velX = 0;
    }

    protected final void onHitWallLeft()
    {
        velX = 0;
    }

    public final void resetVerticalVel()
    {
        velY = 0;
        switch (type)
        {
            case 76:
                velX = 0;
                break;

            default:
                break;
        }
        // settled lets updateWander try to collect a type 84 actor on later calls.
        settled = true;
    }

    private void setAnim(int i)
    {
        // Because indicatorTick restarts only on a real change, repeated calls with the same index
        // do not freeze the sequence on its first frame.
        if (animIndex != i)
        {
            indicatorTick = 0;
            animIndex = i;
        }
    }

    public final void draw(Graphics g, int i, int j)
    {
        super.draw(g, i, j);
        if (type != 84 && type != 82 && type != 15)
            if (animIndex >= 0)
            {
                int k = posX >> 10;
                // The indicator is drawn 8 pixels above the box top. indicatorTick advances once per
                // draw call and wraps at the sequence length.
                SpriteData.getSprite(23).drawSprite(g, k - i, (posY >> 10) + boxTop - 8 - j, animIndex, indicatorTick, 0);
                indicatorTick = (indicatorTick + 1) % SpriteData.getSprite(23).getSequenceLength(animIndex);
            }
        if (type == 15 && playerNear == 1)
        {
            int l = posX >> 10;
            // The marker is drawn 120 pixels above the position, only while playerNear is 1.
            SpriteData.getSprite(16).drawSprite(g, l - i, (posY >> 10) - j - 120, 2, frame, 0);
            frame = (frame + 1) % SpriteData.getSprite(16).getSequenceLength(2);
        }
        switch (type)
        {
        default:
            break;

        case 52:
            // A type 52 actor in mode 6 draws sprite 78 three pixels below its position, using the
            // actor's flip bits.
            if (state == 6)
            {
                int i1 = posX >> 10;
                SpriteData.getSprite(78).drawSprite(g, i1 - i, (posY >> 10) - j + 3, 0 | flipBits, 0, 0);
            }
            break;

        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 60:
        case 61:
        case 65:
        case 67:
        case 85:
        case 86:
            // animId serves both as the sprite number and as the sequence number inside that
            // sprite.
            if (animId != -1)
            {
                int j1 = animX >> 10;
                int k1 = posY >> 10;
                SpriteData.getSprite(animId).drawSprite(g, j1 - i, k1 - j, animId, extraFrame, 0);
                extraFrame = (extraFrame + 1) % SpriteData.getSprite(animId).getSequenceLength(animId);
            }
            break;

        case 82:
            if (animId != -1)
            {
                int k = posX >> 10;
                int l1 = posY >> 10;
                // extraFrame does not advance here, so type 82 stays on one frame.
                SpriteData.getSprite(animId).drawSprite(g, k - i, l1 - j, animId, extraFrame, 0);
            }
            break;
        }
    }
}
