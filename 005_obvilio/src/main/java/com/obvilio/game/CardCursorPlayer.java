/*
 * Drives a mahjong seat from player key input as a per-tick state machine on the inherited stage
 * field. Each onTick first maps one polled key to cursor moves, confirmation or the skill/item
 * menu toggle, then runs the handler for the current stage. That handler may call table actions
 * and sets stage for the next tick. The cursors sequenceCount, lastMeldSlot and slotIndex index
 * the option row handSlots, the chow list chowChoices and the tile row meldSlots. In most stages
 * confirming only sets mustDiscard, or mustDiscard with pendingDraw on the last entry of a row,
 * and a stage handler consumes it on a later dispatch. Each step writes its own code into
 * stageTimer, which later steers the back-out path, and holdStart times frame-based waits.
 */
package com.obvilio.game;

public final class CardCursorPlayer
        extends MahjongSeat {

    /**
     * Counts consecutive ticks in stage 0 without a listed key; countIdle raises gameData state 26
     * once it passes 50 and restarts it.
     */
    public int idleFrames;

    /**
     * Gates opening the stage 12 menu. applyEffect clears it, and the confirmed discard in
     * cancelSelection sets it again, so after a kong the menu stays shut until that discard.
     */
    public boolean enabled;

    /**
     * Lets the menu open in stage 0 even when stageTimer is not 1. resolveChoice sets it when the
     * player backs out of a stageTimer 1 offer while enabled, and cancelSelection clears it on the
     * confirmed discard.
     */
    public boolean confirmed;
    /**
     * Frame number at which the current stage 13 or stage 15 wait began. 0 means no wait is
     * running, so each wait records it on its first tick and writes 0 back when it ends.
     */
    public int holdStart;
    /**
     * Splits stage 8 over two dispatches: false on entry, true between the first and the second.
     */
    boolean toggled = false;

    public CardCursorPlayer(MahjongTable table, int playerIdx, boolean flag) {
        super(table, playerIdx, flag);
        // skipTurn starts true, so the stage 12 choice begins on the skill option.
        skipTurn = true;
        // enabled starts true so the stage 12 menu can be opened from the first stage 0 turn.
        enabled = true;
    }

    /**
     * The seat does nothing while doraFlag is set, and this class only ever sets it, so each tick
     * runs at most once until it is false again. Input is handled before dispatch, so a key read
     * this tick is seen by the stage handler in the same tick.
     */
    public final void onTick() {
        if (doraFlag) return;
        handleInput();
        dispatchState();
        doraFlag = true;
    }

    public final void handleInput() {
        int key = ui.pollKey();
        // Any non-zero key restarts the idle count, even a key that falls to the default case,
        // which then counts it as 1.
        if (key != 0) {
            idleFrames = 0;
        }
        // Key 1 moves left, 2 moves right, 16 confirms, and 65536 and 131072 both toggle the menu.
        // 1024 is consumed with no effect, and 0 and every other value go to countIdle.
        switch (key) {
            case 1:
                moveLeft();
                break;
            case 2:
                moveRight();
                break;
            case 16:
                confirmSelection();
                break;
            case 65536:
                togglePick();
                break;
            case 131072:
                togglePickAlt();
                break;
            case 1024:
                break;
            default:
                countIdle();
                break;
        }
        ui.clearKeyState();
    }

    public final void dispatchState() {
        // Stages 4, 5, 12 and 14 and any unlisted value do nothing here. In stage 12 only the key
        // handlers act, changing skipTurn or leaving the stage.
        switch (stage) {
            case -1:
                scanTargets();
                return;

            case 0:
                cancelSelection();
                return;

            case 1:
                beginTurn();
                return;

            case 13:
                waitForFrames();
                return;

            case 8:
                toggleBuffer();
                return;

            case 12:
                return;

            case 6:
                applyEffect();
                return;

            case 5:
                return;
            case 10:
                resolveChoice();
                return;

            case 11:
                resolveAltChoice();
                return;

            case 7:
                finishAnimation();
                return;

            case 4:
                return;

            case 2:
                stepPhaseTwo();
                return;

            case 3:
                stepPhaseThree();
                return;

            case 9:
                checkCooldown();
                return;

            case 14:
                return;

            case 15:
                tickIdle();
                return;
        }
    }

    /**
     * Moves the current stage's cursor one entry back. Stages 10 and 11 skip entries whose flag is
     * not 1 and wrap around. Stage 7 only steps backwards and does not wrap. Stage 0, and stage 13
     * with handType 19 or 20, use the meld-slot code after the if chain.
     */
    private void moveLeft() {
        if (stage == 0 || ((stage == 13 && handType == 19) || (stage == 13 && handType == 20))) {
            // the cursor moves over the hand slots below
        } else if (stage == 10) {
            // Stage 10 walks handSlots 0..5: first the previous entry, then any earlier entry set
            // to 1, then a wrap from index 5. For handSlots {1,0,0,1,0,1} and sequenceCount 3 the
            // cursor goes to 0, and a second press wraps to 5. With no entry set, sequenceCount is
            // unchanged.
            if (sequenceCount != 0) {
                if (handSlots[sequenceCount - 1] == 1) {
                    sequenceCount--;
                    return;
                }
                for (int i1 = sequenceCount - 1; i1 >= 0; i1--) {
                    if (handSlots[i1] == 1) {
                        sequenceCount = i1;
                        return;
                    }
                }

                for (int j1 = 5; j1 >= 0; j1--) {
                    if (handSlots[j1] == 1) {
                        sequenceCount = j1;
                        return;
                    }
                }

            } else {
                // From index 0 the cursor wraps to the highest entry set to 1.
                if (handSlots[5] == 1) {
                    sequenceCount = 5;
                    return;
                }
                for (int j = 5; j >= 0; j--) {
                    if (handSlots[j] == 1) {
                        sequenceCount = j;
                        return;
                    }
                }

            }
            return;
        } else if (stage == 11) {
            // Stage 11 uses the same walk over chowChoices 0..3. Index 3 is the entry that backs
            // out when confirmed.
            if (lastMeldSlot != 0) {
                if (chowChoices[lastMeldSlot - 1] == 1) {
                    lastMeldSlot--;
                    return;
                }
                for (int j1 = lastMeldSlot - 1; j1 >= 0; j1--) {
                    if (chowChoices[j1] == 1) {
                        lastMeldSlot = j1;
                        return;
                    }
                }

                for (int k1 = 3; k1 >= 0; k1--) {
                    if (chowChoices[k1] == 1) {
                        lastMeldSlot = k1;
                        return;
                    }
                }

            } else {
                if (chowChoices[3] == 1) {
                    lastMeldSlot = 3;
                    return;
                }
                for (int k = 3; k >= 0; k--) {
                    if (chowChoices[k] == 1) {
                        lastMeldSlot = k;
                        return;
                    }
                }

            }
            return;
        } else if (stage == 7) {
            // Stage 7 only lands on slots whose tile also appears in readyTiles. At the first such
            // slot the cursor stays put.
            if (slotIndex > 0) {
                for (int l1 = slotIndex - 1; l1 >= 0; l1--) {
                    if (meldSlots[l1] != -1) {
                        for (int l = 0; l < readyTiles.length; l++) {
                            if (meldSlots[l1] == readyTiles[l]) {
                                slotIndex = l1;
                                currentTile = meldSlots[slotIndex];
                                return;
                            }
                        }

                    }
                }

            }
            return;
        } else if (stage == 12) {
            // In stage 12, left selects skipTurn = true (skills) and right selects false
            // (items).
            if (!skipTurn) {
                skipTurn = true;
            }
            return;
        } else {
            return;
        }
        // Meld-slot cursor over meldSlots 0..13, where -1 marks an empty slot. Stepping onto an
        // empty slot jumps to the nearest filled slot below it. If none exists, slotIndex keeps
        // its value and only currentTile is refreshed.
        if (slotIndex > 0) {
            if (meldSlots[slotIndex - 1] == -1) {
                for (int i2 = slotIndex - 2; i2 >= 0; i2--) {
                    if (meldSlots[i2] != -1) {
                        slotIndex = i2;
                        currentTile = meldSlots[slotIndex];
                        return;
                    }
                }

            } else {
                slotIndex--;
            }
        } else if (meldSlots[13] == -1) {
            for (int j2 = 12; j2 >= 0; j2--) {
                if (meldSlots[j2] != -1) {
                    slotIndex = j2;
                    currentTile = meldSlots[slotIndex];
                    return;
                }
            }

        } else {
            slotIndex = 13;
        }
        // Keeps currentTile equal to the tile in the slot under the cursor.
        currentTile = meldSlots[slotIndex];
    }

    /**
     * Forward counterpart of moveLeft with the same per-stage rules. In stage 12 it switches the
     * choice from skills to items only while skipTurn is still true.
     */
    private void moveRight() {
        if (stage == 0 || ((stage == 13 && handType == 19) || (stage == 13 && handType == 20))) {
            // the cursor moves over the hand slots below
        } else if (stage == 10) {
            // Steps forward to the next handSlots entry set to 1, up to index 5, then wraps and
            // rescans from 0.
            if (sequenceCount != 5) {
                if (handSlots[sequenceCount + 1] == 1) {
                    sequenceCount++;
                    return;
                }
                for (int i1 = sequenceCount + 1; i1 <= 5; i1++) {
                    if (handSlots[i1] == 1) {
                        sequenceCount = i1;
                        return;
                    }
                }

                for (int j1 = 0; j1 <= 5; j1++) {
                    if (handSlots[j1] == 1) {
                        sequenceCount = j1;
                        return;
                    }
                }

            } else {
                // From the last entry, which confirmSelection treats as backing out, the cursor
                // wraps to the lowest entry set to 1.
                if (handSlots[0] == 1) {
                    sequenceCount = 0;
                    return;
                }
                for (int j = 0; j <= 5; j++) {
                    if (handSlots[j] == 1) {
                        sequenceCount = j;
                        return;
                    }
                }

            }
            return;
        } else if (stage == 11) {
            if (lastMeldSlot != 3) {
                if (chowChoices[lastMeldSlot + 1] == 1) {
                    lastMeldSlot++;
                    return;
                }
                for (int j1 = lastMeldSlot + 1; j1 <= 3; j1++) {
                    if (chowChoices[j1] == 1) {
                        lastMeldSlot = j1;
                        return;
                    }
                }

                for (int k1 = 0; k1 <= 3; k1++) {
                    if (chowChoices[k1] == 1) {
                        lastMeldSlot = k1;
                        return;
                    }
                }

            } else {
                if (chowChoices[0] == 1) {
                    lastMeldSlot = 0;
                    return;
                }
                for (int k = 0; k <= 3; k++) {
                    if (chowChoices[k] == 1) {
                        lastMeldSlot = k;
                        return;
                    }
                }

            }
            return;
        } else if (stage == 7) {
            // Forward moves in stage 7 stop at slot 13 and never wrap back to 0.
            if (slotIndex < 13) {
                for (int l1 = slotIndex + 1; l1 < 14; l1++) {
                    if (meldSlots[l1] != -1) {
                        for (int l = 0; l < readyTiles.length; l++) {
                            if (meldSlots[l1] == readyTiles[l]) {
                                slotIndex = l1;
                                currentTile = meldSlots[slotIndex];
                                return;
                            }
                        }

                    }
                }

            }
            return;
        } else if (stage == 12 && skipTurn) {
            skipTurn = false;
            return;
        } else {
            return;
        }
        // An empty slot after the cursor ends the filled run, so the cursor jumps to slot 13 if it
        // holds a tile, otherwise back to 0. From 13 it wraps to 0. With slots 0..4 filled, 5..12
        // empty and 13 filled, right from 4 goes to 13 and then to 0.
        if (slotIndex < 13) {
            if (meldSlots[slotIndex + 1] == -1) {
                if (meldSlots[13] == -1) {
                    slotIndex = 0;
                } else {
                    slotIndex = 13;
                }
            } else {
                slotIndex++;
            }
        } else {
            slotIndex = 0;
        }
        currentTile = meldSlots[slotIndex];
    }

    private void togglePick() {
        // Entering stage 12 needs this seat to be the room's activePlayer, stage 0, enabled, and
        // either stageTimer 1 or confirmed. Pressing again in stage 12 backs out and resets the
        // choice to skills.
        if (table.room.activePlayer == this && stage == 0 && (stageTimer == 1 || confirmed) && enabled) {
            stage = 12;
            table.room.menuActive = true;
        } else if (table.room.activePlayer == this && stage == 12) {
            stage = 0;
            table.room.menuActive = false;
            skipTurn = true;
        }
    }

    /**
     * Same effect as togglePick; handleInput routes key 131072 here and 65536 to togglePick.
     * menuActive on the room follows whether this seat has stage 12 open.
     */
    private void togglePickAlt() {
        if (table.room.activePlayer == this && stage == 0 && (stageTimer == 1 || confirmed) && enabled) {
            stage = 12;
            table.room.menuActive = true;
        } else if (table.room.activePlayer == this && stage == 12) {
            stage = 0;
            table.room.menuActive = false;
            skipTurn = true;
        }
    }

    /**
     * Confirming the last entry of the stage 10 or stage 11 row sets both mustDiscard and
     * pendingDraw, which resolveChoice and resolveAltChoice read as backing out. Outside stage 12,
     * and outside stage 13 with handType 20, any other confirm sets only mustDiscard, which the
     * stage handler consumes on its next dispatch.
     */
    private void confirmSelection() {
        if ((stage == 10 && sequenceCount == 5)
                || (stage == 11 && lastMeldSlot == 3)) {
            mustDiscard = true;
            pendingDraw = true;
            return;
        }
        if (stage == 12) {
            // skipTurn true opens the skill list (state 5). False opens the item list (state 6).
            if (skipTurn) {
                table.room.selectFirstMeldSlot();
                table.room.state = 5;
            } else {
                table.room.selectFirstDiscard();
                table.room.state = 6;
            }
            stage = 0;
        } else if (stage == 13 && handType == 20) {
            table.room.state = 21;
        } else {
            mustDiscard = true;
        }
    }

    /**
     * Stage -1: when this seat is the room's activePlayer, marks each available claim in
     * handSlots. The marks are 4 for canHuWithTile, 2 for canKong, 1 for canPong and 0 for
     * canChow, with only 4 under forceDiscard. The seat then either goes to stage 1 or opens the
     * stage 10 row on the lowest marked entry.
     */
    private void scanTargets() {
        if (forceDiscard) {
            if (canHuWithTile() && table.room.activePlayer == this) {
                handSlots[4] = 1;
                sequenceCount = 4;
            }
        } else {
            if (canHuWithTile() && table.room.activePlayer == this) {
                handSlots[4] = 1;
                sequenceCount = 4;
            }
            if (canKong() && table.room.activePlayer == this) {
                handSlots[2] = 1;
                sequenceCount = 2;
            }
            if (canPong() && table.room.activePlayer == this) {
                handSlots[1] = 1;
                sequenceCount = 1;
            }
            if (canChow() && table.room.activePlayer == this) {
                handSlots[0] = 1;
                sequenceCount = 0;
            }
        }
        // The emptiness test reads MahjongTable.seats[0], so it matches the flags just set only
        // when this seat is seats[0]. When those five entries are all 0, the active seat goes
        // straight to stage 1.
        if (MahjongTable.seats[0].handSlots[0] == 0 && MahjongTable.seats[0].handSlots[1] == 0 && MahjongTable.seats[0].handSlots[2] == 0 && MahjongTable.seats[0].handSlots[3] == 0 && MahjongTable.seats[0].handSlots[4] == 0) {
            if (table.room.activePlayer == this) {
                stage = 1;
            }
        } else {
            if (table.room.activePlayer == this) {
                // The lowest set index wins, so entry 0 is preselected ahead of 1, 2 and 4.
                for (int j = 0; j <= 4; j++) {
                    if (handSlots[j] == 1) {
                        sequenceCount = j;
                        break;
                    }
                }

                stage = 10;
            }
        }
        // stageTimer is reset to -1 on every call, whether or not this seat is active.
        stageTimer = -1;
    }

    /**
     * Stage 10 handler: with nothing confirmed it stays in stage 10. setStateFromRow turns a
     * confirmed entry into its stage. The back-out entry resets the claim flags and picks the next
     * stage from stageTimer and the seat offset.
     */
    private void resolveChoice() {
        if (mustDiscard && !pendingDraw) {
            mustDiscard = false;
            setStateFromRow();
            // A chow with two or more of chowChoices 0..2 set needs a second choice, so the cursor
            // goes to the lowest one and stage 11 opens. chowChoices {0,1,1,0} gives lastMeldSlot
            // 1.
            if (stage == 2 && ((chowChoices[0] == 1 && chowChoices[1] == 1) || (chowChoices[0] == 1 && chowChoices[2] == 1) || (chowChoices[1] == 1 && chowChoices[2] == 1) || (chowChoices[0] == 1 && chowChoices[1] == 1 && chowChoices[2] == 1))) {
                for (int j = 0; j < 3; j++) {
                    if (chowChoices[j] == 1) {
                        lastMeldSlot = j;
                        break;
                    }
                }

                stage = 11;
            } else if (stage == 7) {
                for (int k = 0; k < meldSlots.length; k++) {
                    int flag = 0;
                    if (meldSlots[k] != -1) {
                        for (int k1 = 0; k1 < readyTiles.length; k1++) {
                            if (readyTiles[k1] != -1 && meldSlots[k] == readyTiles[k1]) {
                                slotIndex = k;
                                currentTile = meldSlots[slotIndex];
                                flag = 1;
                                break;
                            }
                        }

                    }
                    if (flag != 0) break;
                }

            }
            // Only entries 0..4 are cleared; handSlots[5] is not touched here.
            for (int l = 0; l <= 4; l++) {
                handSlots[l] = 0;
            }

            // gameData state 14 is set for every outcome except the chow sub-choice, which sets it
            // later in resolveAltChoice.
            if (stage != 11) {
                ui.gameData.state = 14;
            }
            stageTimer = -2;
        } else if (mustDiscard && pendingDraw) {
            pendingDraw = false;
            mustDiscard = false;
            furitenFlag = true;
            tenpaiFlag = true;
            riichiDeclared = true;
            ronAllowed = true;
            resetChowChoice();
            for (int i = 0; i < 5; i++) {
                handSlots[i] = 0;
            }

            // An offset of -3 holds, for example, for seatIndex 0 with actingSeat 3. The seat then
            // draws in stage 1, unless stageTimer shows it came from the draw, chow or pong step
            // (1, 2, 3) or a kong is available. In those cases it returns to stage 0 to discard.
            if (seatIndex - table.actingSeat == -3) {
                if (stageTimer != 1 && stageTimer != 2 && stageTimer != 3 && !hasFourOfKind() && !canUpgradeKong()) {
                    stage = 1;
                } else {
                    // Backing out of a stageTimer 1 offer while enabled sets confirmed, so the
                    // menu can still be opened in the stage 0 that follows.
                    if (stageTimer == 1 && enabled) {
                        confirmed = true;
                    }
                    stage = 0;
                }
            } else {
                // For any other offset, backing out after the draw or pong step returns to stage
                // 0. Otherwise the seat ends its turn and goes back to scanning in stage -1.
                if (stageTimer == 3 || stageTimer == 1) {
                    stage = 0;
                } else {
                    turnEnded = true;
                    stage = -1;
                }
            }
            stageTimer = -2;
        } else {
            stage = 10;
        }
    }

    /**
     * Stage 11 handler for the chow choice: a confirmed entry 0..2 is copied to chowChoiceIndex,
     * and stage 2 performs the chow on the next dispatch. Backing out from entry 3 sets
     * furitenFlag and goes to stage 1. Without input the stage stays 11.
     */
    private void resolveAltChoice() {
        if (mustDiscard && !pendingDraw) {
            mustDiscard = false;
            stage = 2;
            setStateFromColumn();
            ui.gameData.state = 14;
        } else if (mustDiscard && pendingDraw) {
            pendingDraw = false;
            mustDiscard = false;
            furitenFlag = true;
            stage = 1;
        } else {
            stage = 11;
        }
    }

    /**
     * Stage 0 handler for the discard. Under forceDiscard it discards on every dispatch without
     * waiting for confirm. With stageTimer 7 it first removes currentTile from readyDiscards, then
     * discards. Otherwise it waits until confirm sets mustDiscard alone.
     */
    private void cancelSelection() {
        if (forceDiscard) {
            discardTile();
            stage = -1;
            return;
        }
        if (stageTimer == 7) {
            for (int i = 0; i < readyDiscards.length; i++) {
                // The scan stops at two -1 entries in a row, or at -1 in the last entry. A
                // matching entry is cleared, and if the next entry holds a tile, that tile moves
                // down into it: {5,7,-1,-1} with currentTile 5 becomes {7,-1,-1,-1}.
                if ((i < readyDiscards.length - 2 && readyDiscards[i] == -1 && readyDiscards[i + 1] == -1) || (i == readyDiscards.length - 1 && readyDiscards[i] == -1)) {
                    break;
                }
                if (readyDiscards[i] != currentTile) {
                    continue;
                }
                if (i < readyDiscards.length - 1) {
                    readyDiscards[i] = -1;
                    if (readyDiscards[i + 1] == -1) {
                        break;
                    }
                    readyDiscards[i] = readyDiscards[i + 1];
                    readyDiscards[i + 1] = -1;
                } else {
                    readyDiscards[i] = -1;
                }
            }

            discardTile();
            // After the discard the tile cursor is parked on slot 13.
            slotIndex = 13;
            // This class only ever sets forceDiscard, so from here on stage 0 dispatches take the
            // immediate-discard branch above.
            forceDiscard = true;
            stage = -1;
        } else if (mustDiscard && !pendingDraw) {
            discardTile();
            slotIndex = 13;
            mustDiscard = false;
            stage = -1;
            confirmed = false;
            enabled = true;
        }
    }

    /**
     * Stage 1 starts the seat's own turn by drawing. It then offers kong, ready or hu entries in
     * the stage 10 row, or falls to stage 0 to discard. Bonus tiles come first and send the seat
     * to stage 9.
     */
    private void beginTurn() {
        // A handType stored by the stage 13 wait for 25..27 is replayed through
        // dispatchClaimAction here, but only under forceDiscard. Both it and concealedKongTarget
        // are then cleared to -1.
        if (doubleFlag && forceDiscard) {
            handType = concealedKongTarget;
            table.dispatchClaimAction(this);
            concealedKongTarget = -1;
            handType = -1;
            doubleFlag = false;
        }
        tickTimers();
        table.drawTile(this);

        if (hasBonusTiles()) {
            stage = 9;
            stageTimer = 1;
        } else {
            // After a stage 13 wait for handType 34 has set passFlag, hu is never offered. Under
            // forceDiscard the seat goes straight to discard; otherwise only ready (3) and kong
            // (2) can be marked.
            if (passFlag) {
                if (forceDiscard) {
                    stage = 0;
                    stageTimer = 1;
                    return;
                }
                if (getReadyTiles()) {
                    handSlots[3] = 1;
                    sequenceCount = 3;
                }
                if (hasFourOfKind() || canUpgradeKong()) {
                    handSlots[2] = 1;
                    sequenceCount = 2;
                }
            } else if (forceDiscard) {
                if (!canHu()) {
                    stage = 0;
                    stageTimer = 1;
                    return;
                }
                handSlots[4] = 1;
                sequenceCount = 4;
            } else {
                // Hu and ready exclude each other here, with hu checked first; kong can be marked
                // alongside either.
                if (canHu()) {
                    handSlots[4] = 1;
                    sequenceCount = 4;
                } else if (getReadyTiles()) {
                    handSlots[3] = 1;
                    sequenceCount = 3;
                }
                if (hasFourOfKind() || canUpgradeKong()) {
                    handSlots[2] = 1;
                    sequenceCount = 2;
                }
            }
            if (handSlots[0] == 0 && handSlots[1] == 0 && handSlots[2] == 0 && handSlots[3] == 0 && handSlots[4] == 0) {
                stage = 0;
            } else {
                for (int l = 0; l <= 4; l++) {
                    if (handSlots[l] == 1) {
                        sequenceCount = l;
                        break;
                    }
                }

                stage = 10;
            }
            // stageTimer 1 tells resolveChoice and togglePick that the current choice follows this
            // seat's drawTile call.
            stageTimer = 1;
        }
    }

    /**
     * Stage 2 performs the chow chosen in stage 10 or 11. It then offers ready if getReadyTiles
     * holds, or goes to stage 0 to discard. stageTimer 2 decides how a later back-out in
     * resolveChoice continues.
     */
    private void stepPhaseTwo() {
        // When sealedB or sealedD is set the chow is dropped: furitenFlag is set and the seat
        // draws in stage 1 instead.
        if (sealedB || sealedD) {
            furitenFlag = true;
            stage = 1;
            return;
        } else {
            doChow();
            if (getReadyTiles()) {
                handSlots[3] = 1;
                sequenceCount = 3;
                stage = 10;
            } else {
                stage = 0;
            }
            stageTimer = 2;
            ui.gameData.state = 25;
            return;
        }
    }

    /**
     * Stage 3 does the same for pong with stageTimer 3. When sealedC or sealedE blocks it, the
     * seat sets tenpaiFlag and either draws (offset -3) or ends its turn back in stage -1.
     */
    private void stepPhaseThree() {
        if (sealedC || sealedE) {
            if (seatIndex - table.actingSeat == -3) {
                tenpaiFlag = true;
                stage = 1;
            } else {
                tenpaiFlag = true;
                turnEnded = true;
                stage = -1;
            }
            return;
        } else {
            doPong();
            if (getReadyTiles()) {
                handSlots[3] = 1;
                sequenceCount = 3;
                stage = 10;
            } else {
                stage = 0;
            }
            stageTimer = 3;
            ui.gameData.state = 25;
            return;
        }
    }

    /**
     * Stage 6 checks canKong, canUpgradeKong and hasFourOfKind in that order, performs only the
     * first that holds, then draws a tile in stage 1. If none holds, stage stays 6 and the check
     * runs again on the next dispatch. enabled is cleared either way, which closes the menu until
     * the next confirmed discard.
     */
    private void applyEffect() {
        if (canKong()) {
            doKong();
            stage = 1;
        } else if (canUpgradeKong()) {
            doUpgradeKong();
            stage = 1;
        } else if (hasFourOfKind()) {
            doConcealedKong();
            stage = 1;
        }
        stageTimer = 6;
        ui.gameData.state = 25;
        enabled = false;
    }

    /**
     * Stage 7 waits on the tile cursor, which is limited to readyTiles. Confirm calls
     * setStageSeven and returns to stage 0 to discard. With pendingDraw also set, it returns to
     * stage 0 without calling setStageSeven.
     */
    private void finishAnimation() {
        if (mustDiscard && !pendingDraw) {
            mustDiscard = false;
            setStageSeven();
            stage = 0;
            ui.gameData.state = 25;
        } else if (mustDiscard && pendingDraw) {
            pendingDraw = false;
            mustDiscard = false;
            stage = 0;
        }
    }

    /**
     * Stage 8 takes two dispatches: the first sets stageTimer 8 and gameData state 25, the second
     * calls declareWin. stage itself is not changed here.
     */
    private void toggleBuffer() {
        if (toggled == false) {
            toggled = true;
            stageTimer = 8;
            ui.gameData.state = 25;
        } else {
            toggled = false;
            declareWin();
        }
    }

    /**
     * Stage 9 handles one bonus tile per dispatch through doFlowerTiles until hasBonusTiles is
     * false, then goes to stage 0 to discard.
     */
    private void checkCooldown() {
        if (hasBonusTiles()) {
            doFlowerTiles();
            stage = 9;
        } else {
            stage = 0;
        }
    }

    /**
     * Stage 13 runs the wait for handType. Most cases record holdStart on their first tick and act
     * on every tick. They return to stage 0 with handType -1 once more than 10 frames have passed
     * or confirm sets mustDiscard. With holdStart 100 the wait ends at frame 111, not 110.
     */
    private void waitForFrames() {
        switch (handType) {
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                // Cases 12..14 also set awaitingChoice and repeat dispatchClaimAction on every
                // tick of the wait.
                awaitingChoice = true;
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                // Cases 25..27 store handType in concealedKongTarget and set doubleFlag, so
                // beginTurn can replay it later.
                doubleFlag = true;
                concealedKongTarget = handType;
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 34: // '"'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                // passFlag changes which entries beginTurn offers; this class never clears it.
                passFlag = true;
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 24: // '\030'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                cooldownActive = true;
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 19: // '\023'
                // Case 19 has no time limit until the first confirm, which starts the timer and
                // calls dispatchClaimAction once. After that, the wait ends after 10 frames or on
                // a second confirm. The exit check runs before the confirm check, so the first
                // confirm cannot end the wait in the same tick.
                if (holdStart != 0 && (ui.frameCount - holdStart > 10 || mustDiscard)) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                if (mustDiscard) {
                    if (holdStart == 0) {
                        holdStart = ui.frameCount;
                    }
                    mustDiscard = false;
                    table.dispatchClaimAction(this);
                }
                break;

            case 20: // '\024'
            // handType 20 and unlisted values do nothing here. With handType 20, confirm sets room
            // state 21 instead of mustDiscard, so this method never leaves stage 13 for it.
            default:
                break;

            case 35: // '#'
            case 36: // '$'
            case 37: // '%'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 31: // '\037'
            case 32: // ' '
            case 33: // '!'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 38: // '&'
            case 39: // '\''
            case 40: // '('
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 15: // '\017'
                // Case 15 calls dispatchClaimAction only once, when the wait starts, rather than
                // on every tick.
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                    table.dispatchClaimAction(this);
                }
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 21: // '\025'
            case 22: // '\026'
            case 23: // '\027'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;

            case 28: // '\034'
            case 29: // '\035'
            case 30: // '\036'
                if (holdStart == 0) {
                    holdStart = ui.frameCount;
                }
                table.dispatchClaimAction(this);
                if (ui.frameCount - holdStart > 10 || mustDiscard) {
                    holdStart = 0;
                    if (mustDiscard) {
                        mustDiscard = false;
                    }
                    stage = 0;
                    handType = -1;
                }
                break;
        }
    }

    /**
     * Stage 15 calls tryNextWinTile when a window opens and reopens the window after more than 10
     * frames. Starting at frame 100, holdStart is reset at 111 and the next call comes on the
     * following dispatch. The holdStart field is shared with the stage 13 wait.
     */
    private void tickIdle() {
        if (holdStart == 0) {
            holdStart = ui.frameCount;
            tryNextWinTile();
        }
        if (ui.frameCount - holdStart > 10) {
            holdStart = 0;
        }
    }

    /**
     * Maps the confirmed row entry to its step: 0 to stage 2 (doChow), 1 to stage 3 (doPong), 2 to
     * stage 6 (kong), 3 to the ready tile cursor in stage 7, and 4 to stage 8 (declareWin). Any
     * other value leaves stage at 10.
     */
    private void setStateFromRow() {
        switch (sequenceCount) {
            case 0: // '\0'
                stage = 2;
                return;

            case 1: // '\001'
                stage = 3;
                return;

            case 2: // '\002'
                stage = 6;
                return;

            case 3: // '\003'
                stage = 7;
                return;

            case 4: // '\004'
                stage = 8;
                return;
        }
    }

    /**
     * Copies lastMeldSlot 0..2 into chowChoiceIndex; 3 or any other value leaves chowChoiceIndex
     * unchanged.
     */
    private void setStateFromColumn() {
        switch (lastMeldSlot) {
            case 0: // '\0'
                chowChoiceIndex = 0;
                return;

            case 1: // '\001'
                chowChoiceIndex = 1;
                return;

            case 2: // '\002'
                chowChoiceIndex = 2;
                return;
        }
    }

    /**
     * Only stage 0 counts; any other stage resets the count. The 51st counted tick in a row sets
     * gameData state 26 and starts the count over from 0.
     */
    private void countIdle() {
        if (stage == 0) {
            idleFrames++;
            if (idleFrames > 50) {
                idleFrames = 0;
                ui.gameData.state = 26;
            }
        } else {
            idleFrames = 0;
        }
    }
}
