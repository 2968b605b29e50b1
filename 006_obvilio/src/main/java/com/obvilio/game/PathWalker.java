/*
 * Runs a trigger sprite that, once the focused sprite touches it, hands a stage choice to the
 * scene and then waits for a button press. tick is a four-state machine. State 0 waits for
 * canAdvance and picks a step from routeTable using PuzzleMenu.unlocked. State 1 sends that step's
 * stepTable row to world.scene.setStageWithSprite. State 2 watches for key code 16 and switches to
 * the next frame. States 2 and 3 call endScene and return to 0 once contact is lost. Each
 * routeTable row has as many groups as the matching stepTable row has entries, because the chosen
 * group index is used as the step.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteAnimation;

public final class PathWalker extends MovingSprite {
    /**
     * Machine state: 0 idle, 1 step chosen but not yet sent, 2 sent and waiting for the key, 3 key
     * accepted and waiting for contact to end.
     */
    private int state;
    /**
     * Index into stepTable[route], set by pickFreeSlot when contact starts.
     */
    private int step;
    private int route;
    /**
     * group, target and flag cache the last row read from stepTable; every row shown has flag 0.
     */
    private int group;
    private int target;
    private int flag;

    // For each route: groups of unlock flags; the highest group whose flags are all set picks the step.
    private static int[][][] routeTable = {
            {{0}, {11}, {22}, {23}, {24}, {36}, {66}, {67}, {50}, {76}, {73}},
            {{0}, {65}},
            {{0}, {11}},
            {{0}, {18}, {19}, {22}, {23}, {24}, {65, 36, 38, 40, 42}, {66}, {61, 62, 63, 64}, {67}, {47}, {50},
                    {69, 70, 71}, {76}, {72, 73, 74, 75}},
            {{0}, {13}, {23}, {42}, {66}, {62}, {50}, {71}, {76}, {72}},
            {{0}, {15}, {23}, {38}, {66}, {63}, {50}, {70}, {76}, {74}},
            {{0}, {14}, {23}, {40}, {66}, {64}, {50}, {69}, {76}, {75}}
    };

    // For each route and step: group, target and flag handed to the scene.
    private static int[][][] stepTable = {
                                           {
                                                   {0, 10, 0},
                                                   {1, 11, 0},
                                                   {2, 38, 0},
                                                   {2, 33, 0},
                                                   {3, 47, 0},
                                                   {3, 43, 0},
                                                   {4, 2, 0},
                                                   {4, 27, 0},
                                                   {5, 12, 0},
                                                   {6, 12, 0},
                                                   {6, 15, 0}},
                                           {
                                                   {3, 14, 0},
                                                   {3, 42, 0}
                                           },
                                           {
                                                   {0, 22, 0},
                                                   {0, 23, 0}
                                           },
                                           {
                                                   {1, 9, 0},
                                                   {1, 12, 0},
                                                   {2, 36, 0},
                                                   {2, 37, 0},
                                                   {2, 32, 0},
                                                   {3, 41, 0},
                                                   {3, 79, 0},
                                                   {4, 1, 0},
                                                   {4, 18, 0},
                                                   {4, 28, 0},
                                                   {5, 2, 0},
                                                   {5, 11, 0},
                                                   {5, 29, 0},
                                                   {6, 2, 0},
                                                   {6, 22, 0},
                                           },
                                           {
                                                   {1, 3, 0},
                                                   {1, 4, 0},
                                                   {3, 70, 0},
                                                   {3, 45, 0},
                                                   {4, 3, 0},
                                                   {4, 4, 0},
                                                   {5, 16, 0},
                                                   {5, 13, 0},
                                                   {6, 3, 0},
                                                   {6, 11, 0}
                                           },
                                           {
                                                   {1, 7, 0},
                                                   {1, 8, 0},
                                                   {3, 53, 0},
                                                   {3, 44, 0},
                                                   {4, 14, 0},
                                                   {4, 15, 0},
                                                   {5, 23, 0},
                                                   {5, 14, 0},
                                                   {6, 16, 0},
                                                   {6, 17, 0}
                                           },
                                           {
                                                   {1, 5, 0},
                                                   {1, 6, 0},
                                                   {3, 62, 0},
                                                   {3, 46, 0},
                                                   {4, 16, 0},
                                                   {4, 17, 0},
                                                   {5, 26, 0},
                                                   {5, 15, 0},
                                                   {6, 18, 0},
                                                   {6, 21, 0}
                                           }
    };

    public PathWalker(int i, SpriteAnimation anim) {
        super(i, anim);
    }

    public final void tick() {
        if (state == 0) {
            if (canAdvance()) {
                // The step is chosen once per contact, so flags unlocked while touching only
                // matter on the next contact.
                step = pickFreeSlot();
                state++;
            }
        } else {
            if (state == 1) {
                group = stepTable[route][step][0];
                target = stepTable[route][step][1];
                flag = stepTable[route][step][2];
                // Sending and advancing happen in the same tick, and the return skips the contact
                // check, so the scene gets one call per contact.
                world.scene.setStageWithSprite(group, target, flag, this);
                state++;
                return;
            }
            int key;
            if (state == 2) {
                if (isActiveState()) {
                    // The key is accepted only while the focused sprite shows frame 1, and
                    // clearPressedKey consumes the press.
                    if ((key = world.canvas.getPressedKey()) == 16 && world.scene.getFocus().frameId == 1) {
                        world.canvas.clearPressedKey();
                        // Moves to the next frame, 0 to 1 or 2 to 3, and keeps bit 31
                        // (Integer.MIN_VALUE) so a flipped walker stays flipped; mirrored frame 2
                        // becomes Integer.MIN_VALUE + 3.
                        if (mirrored) {
                            if (frameId == 0)
                                setTransform(Integer.MIN_VALUE + 1);
                            else if (frameId == 2)
                                setTransform(Integer.MIN_VALUE + 3);
                        } else {
                            if (frameId == 0)
                                setTransform(1);
                            else if (frameId == 2)
                                setTransform(3);
                        }

                        // After GameScene.state is set to 6, state 3 only waits for contact to
                        // end.
                        GameScene.state = 6;
                        state++;
                    }
                }
                // Also runs in the tick of an accepted press, so if contact is already lost the
                // walker drops straight back to 0.
                if (!canAdvance()) {
                    world.scene.endScene(this);
                    state = 0;
                    // Reverses the earlier frame change, 1 back to 0 and 3 back to 2, again
                    // keeping the flip bit; other frames are left as they are.
                    if (isActiveState()) {
                        if (mirrored) {
                            if (frameId == 1)
                                setTransform(Integer.MIN_VALUE);
                            else if (frameId == 3)
                                setTransform(Integer.MIN_VALUE + 2);
                        } else {
                            if (frameId == 1)
                                setTransform(0);
                            else if (frameId == 3)
                                setTransform(2);
                        }
                    }
                }

            } else if (state == 3) {
                // Same exit path as in state 2, without listening for the key.
                if (!canAdvance()) {
                    world.scene.endScene(this);
                    state = 0;
                    if (isActiveState()) {
                        if (mirrored) {
                            if (frameId == 1)
                                setTransform(Integer.MIN_VALUE);
                            else if (frameId == 3)
                                setTransform(Integer.MIN_VALUE + 2);
                        } else {
                            if (frameId == 1)
                                setTransform(0);
                            else if (frameId == 3)
                                setTransform(2);
                        }
                    }
                }
            }
        }
    }

    public final void update() {
        super.update();
    }

    /**
     * Always reports success whatever the base load returned.
     */
    public final boolean load(byte[] data) {
        super.load(data);
        return true;
    }

    /**
     * Tests contact between this sprite's primary box and the focused sprite's box. Some kinds
     * also need the two to face opposite ways, meaning exactly one of them is mirrored.
     */
    private boolean canAdvance() {
        Sprite sprite = world.scene.getFocus();
        switch (kind) {
            // Kind 1 at frame 5 needs opposite facing, at frames 0 to 3 any contact counts, and at
            // frame 4 or above 5 it never triggers.
            case 1:
                if (frameId == 5) {
                    if (collidesWith(sprite, 0)) {
                        if (!mirrored && sprite.mirrored)
                            return true;
                        if (mirrored && !sprite.mirrored)
                            return true;
                    }
                }
                if (frameId == 0 || frameId == 1 || frameId == 2 || frameId == 3) {
                    if (collidesWith(sprite, 0)) {
                        return true;
                    }
                }

                break;
            // Kinds 2 to 4 always need opposite facing, kinds 5 to 7 need only contact, and any
            // other kind returns false.
            case 2:
            case 3:
            case 4:
                if (collidesWith(sprite, 0)) {
                    if (!mirrored && sprite.mirrored)
                        return true;
                    if (mirrored && !sprite.mirrored)
                        return true;
                }
                break;
            case 5:
            case 6:
            case 7:
                if (collidesWith(sprite, 0)) {
                    return true;
                }
                break;
            default:
        }
        return false;
    }

    // Picks the route for this kind and returns the highest step whose unlock flags are all set.
    private int pickFreeSlot() {
        Object backup;
        // Maps kind to route: 1 to 3, 2 to 0, 3 to 2, 4 to 1, 5 to 5, 6 to 6, 7 to 4. Another kind
        // keeps the route it already had, 0 at first.
        switch (kind) {
            case 1:
                route = 3;
                break;
            case 2:
                route = 0;
                break;
            case 3:
                route = 2;
                break;
            case 4:
                route = 1;
                break;
            case 5:
                route = 5;
                break;
            case 6:
                route = 6;
                break;
            case 7:
                route = 4;
                break;
            default:
                break;
        }
        backup = null;
        // Scans groups from last to first and returns the first whose flags are all set, so the
        // furthest unlocked step wins.
        for (int i = routeTable[route].length - 1; i >= 0; i--) {
            int[] pools = routeTable[route][i];
            int j = -1;
            for (int l = 0; l < pools.length; l++) {
                // j records the first locked flag; it stays -1 only when every flag in the group
                // is unlocked.
                if (!PuzzleMenu.unlocked[pools[l]]) {
                    j = l;
                    break;
                }
            }

            // Example: kind 3 uses route 2, {{0},{11}}. With unlocked[11] set this returns 1, and
            // tick later reads stepTable[2][1] = {0, 23, 0}; otherwise the scan falls back to
            // group {0}.
            if (j < 0) return i;
        }

        // Reached when even the first group is locked; step 0 is used anyway.
        return 0;
    }

    /**
     * Decides whether the walker swaps frames on the key press and on exit: kind 1 except at
     * frames 4 and 5, kinds 5 to 7 at any frame, and never for kinds 2 to 4 or any other kind.
     */
    private boolean isActiveState() {
        switch (kind) {
            case 1:
                if (frameId != 5 && frameId != 4)
                    return true;
                break;
            case 5:
            case 6:
            case 7:
                return true;
            default:
        }
        return false;
    }
}
