/*
 * Runs two actor types set by initFromData. Type 77 wanders within 18 pixels of its spawn x in
 * timed phases chosen by ResourceReader rolls, and contact with the player launches it upward and
 * sideways until it leaves the view. Type 78 carries the player: if scene.checkRequirement fails
 * when the carry starts, it pins the camera, sets GameWorld.state 21 and moves vertically. Once
 * its box is fully off screen, it calls enterLevel with its portal id.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

public final class PatrolEnemy extends Actor
{

    /**
     * Calls left in the current type 77 phase. resetTimers decrements it on each call and changes
     * phase once it drops below 0.
     */
    public int timer;

    /**
     * Patrol bounds set by onInit, 18 pixels (18432 in fixed point) on either side of the spawn x.
     */
    int minX;

    int triggerY;

    int maxX;

    public boolean reverseChecked;

    /**
     * Type 77 phase. Phases 0 to 2 use frames 6 to 8, and only phase 1 moves, at 2048. The
     * follow-up chains are 0 to 3 to 4, 1 to 6 to 8, and 2 to 7 to 5, each ending in a new random
     * pick. Phase 9 is the launched state, which no timer case handles.
     */
    private int phase;

    /**
     * Type 78 direction: 0 sets velY to -10240 and any other value to 10240.
     */
    private int dir;

    /**
     * Type 78 id passed to both checkRequirement and enterLevel.
     */
    private int portalId;

    public PatrolEnemy(int id, SpriteData sprites)
    {
        super(id, sprites);
    }

    public final void stopMoving()
    {
        if (type == 77)
        {
            resetTimers();
        }
    }

    private void resetTimers()
    {
        // Contact is checked first, so a launch in this call is followed by the phase 9 handling
        // below in the same call.
        clearAcceleration();
        // Predecrement: a timer of 10 expires on the eleventh call.
        if (--timer < 0)
        {
            switch (phase)
            {
                case 0:
                    phase = 3;
                    setFrame(4);
                    velX = 0;
                    timer = ResourceReader.nextBounded(10);
                    break;

                case 1:
                    phase = 6;
                    setFrame(0);
                    timer = ResourceReader.nextBounded(10);
                    velX = 0;
                    break;

                case 2:
                    phase = 7;
                    setFrame(2);
                    timer = ResourceReader.nextBounded(10);
                    velX = 0;
                    break;

                case 3:
                    phase = 4;
                    setFrame(5);
                    timer = 10 + ResourceReader.nextBounded(3) * 10;
                    break;

                case 4:
                {
                    // One roll picks both the new phase (roll % 3) and its frame 6 + phase, and a
                    // second roll picks the flip. Only phase 1 gets a speed, with its sign set by
                    // the flip. Example: roll 7 with flipped gives phase 1, frame 7 with the flip
                    // bit and velX -2048.
                    int roll = ResourceReader.nextBounded(10);
                    flipped = ResourceReader.nextBounded(2) % 2 == 1;
                    phase = roll % 3;
                    if (flipped)
                    {
                        setFrame(6 + roll % 3 | 0x80000000);
                        if (roll % 3 == 1)
                            velX = -2048;
                    } else
                    {
                        setFrame(6 + roll % 3);
                        if (roll % 3 == 1)
                            velX = 2048;
                    }
                    timer = 10;
                    break;
                }

                case 5:
                {
                    int roll = ResourceReader.nextBounded(10);
                    // At a bound, the choice is limited to phases 0 and 1, and the frame and speed
                    // point back inside the range.
                    if (posX <= minX)
                    {
                        phase = roll % 2;
                        setFrame(6 + roll % 2);
                        if (roll % 2 == 1)
                            velX = 2048;
                    } else
                    if (posX >= maxX)
                    {
                        phase = roll % 2;
                        setFrame(6 + roll % 2 | 0x80000000);
                        if (roll % 2 == 1)
                            velX = -2048;
                    } else
                    {
                        flipped = ResourceReader.nextBounded(2) % 2 == 1;
                        phase = roll % 3;
                        if (flipped)
                        {
                            setFrame(6 + roll % 3 | 0x80000000);
                            if (roll % 3 == 1)
                                velX = -2048;
                        } else
                        {
                            setFrame(6 + roll % 3);
                            if (roll % 3 == 1)
                                velX = 2048;
                        }
                    }
                    timer = 10;
                    break;
                }

                case 6:
                    phase = 8;
                    setFrame(1);
                    timer = 10 + ResourceReader.nextBounded(4) * 10;
                    break;

                case 7:
                    phase = 5;
                    setFrame(3);
                    timer = 10 + ResourceReader.nextBounded(4) * 10;
                    break;

                case 8:
                {
                    int roll = ResourceReader.nextBounded(10);
                    if (posX <= minX)
                    {
                        phase = roll % 2;
                        setFrame(6 + roll % 2);
                        if (roll % 2 == 1)
                            velX = 2048;
                        break;
                    }
                    if (posX >= maxX)
                    {
                        phase = roll % 2;
                        setFrame(6 + roll % 2 | 0x80000000);
                        if (roll % 2 == 1)
                            velX = -2048;
                        break;
                    }
                    flipped = ResourceReader.nextBounded(2) % 2 == 1;
                    phase = roll % 3;
                    if (flipped)
                    {
                        setFrame(6 + roll % 3 | 0x80000000);
                        if (roll % 3 == 1)
                            velX = -2048;
                    } else
                    {
                        setFrame(6 + roll % 3);
                        if (roll % 3 == 1)
                            velX = 2048;
                    }
                    // Case 8 draws its timer from a fresh roll % 3 times 10, while the other
                    // random picks use 10.
                    timer = ResourceReader.nextBounded(10) % 3 * 10;
                    break;
                }

                default:
                    break;
            }
        } else
        if (phase != 9)
        {
            // Between expiries, reaching a bound stops the actor and sets the frame's flip bit by
            // side: cleared at minX, set at maxX.
            if (posX <= minX)
            {
                setFrame(frameIndex);
                velX = 0;
            } else
            if (posX >= maxX)
            {
                setFrame(frameIndex | 0x80000000);
                velX = 0;
            }
        }
        if (phase == 9)
        {
            // triggerY is 100 pixels above spawn. When the launched actor rises that high it may
            // reverse sideways, only when the roll gives 1. reverseChecked limits this to a single
            // check.
            if (posY <= triggerY)
            {
                if (!reverseChecked && ResourceReader.nextBounded(3) % 2 == 1)
                {
                    if (velX > 0)
                        setFrame(frameIndex | 0x80000000);
                    else
                        setFrame(frameIndex);
                    velX = -velX;
                }
                reverseChecked = true;
            }
            // The launched actor is removed when it passes cameraX + targetX, falls below cameraX,
            // or goes above cameraY.
            if (posX > scene.getViewport().cameraX + scene.getViewport().targetX)
                removeFromScene();
            else
            if (posX < scene.getViewport().cameraX)
                removeFromScene();
            if (posY < scene.getViewport().cameraY)
                removeFromScene();
        }
    }

    private void clearAcceleration()
    {
        // Checking phase 9 keeps repeated contact from relaunching an actor already in flight.
        // -2147483639 is frame 9 with the 0x80000000 flip bit, matching frame 9 in the other
        // branch.
        if (collidesWith(scene.getPlayer(), 0) && phase != 9)
        {
            phase = 9;
            flipped = ResourceReader.nextBounded(2) % 2 == 1;
            if (flipped)
            {
                setFrame(-2147483639);
                velX = -6144;
            } else
            {
                setFrame(9);
                velX = 6144;
            }
            // In the 10-bit fixed point, 10240 is 10 pixels and 6144 is 6 pixels.
            velY = -10240;
        }
    }

    public final void onInit()
    {
        phase = 0;
        velX = 0;
        velY = 0;
        reverseChecked = false;
        // The bounds come from the current position, so posX and posY must be set first;
        // initFromData calls this after super.initFromData.
        minX = -18432 + posX;
        maxX = posX + 18432;
        triggerY = posY + -102400;
    }

    public final boolean initFromData(byte data[])
    {
        super.initFromData(data);
        switch (type)
        {
        case 77:
            onInit();
            break;

        case 78:
            actionKind = 19;
            dir = data[7];
            portalId = data[8];
            faceLeft();
            break;

        default:
            break;
        }
        return true;
    }

    public final void onPostUpdate()
    {
        switch (type)
        {
        case 78:
            // Nothing happens unless tryCarry holds on this call. The state 21 check runs the
            // departure setup once, and a met requirement leaves the actor where it is.
            if (tryCarry(scene.getPlayer()))
            {
                if (GameWorld.state != 21)
                {
                    if (!scene.checkRequirement(portalId, 27, 28))
                    {
                        // Pins the camera focus at its current spot so the actor can move out of
                        // view.
                        scene.getViewport().setFocus(scene.getViewport().cameraX, scene.getViewport().cameraY);
                        GameWorld.state = 21;
                        if (dir == 0)
                            velY = -10240;
                        else
                            velY = 10240;
                        scene.getPlayer().mainState = 0;
                        scene.getPlayer().fallState = 0;
                        scene.getPlayer().moveState = 0;
                        SpriteData.releaseFixed();
                        SpriteData.markAllUnused();
                        scene.getPlayer().setIdle();
                        return;
                    }
                    break;
                }
                int i;
                // In state 21, the level is entered only when the box lies wholly above the screen
                // top or below y 320; while any part is visible, nothing happens.
                if ((i = (posY >> 10) - (scene.getViewport().cameraY >> 10)) + boxBottom >= 0 && i + boxTop <= 320)
                    break;
                scene.enterLevel(portalId);
            }
            break;

        default:
            break;
        }
    }
}
