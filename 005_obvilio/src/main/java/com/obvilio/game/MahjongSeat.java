/*
 * Models one player's seat at a four-seat mahjong table. Tile kinds are indexes into 42-entry
 * count arrays: 0–26 are three suits of nine ranks (grouped by i % 9), 27–33 are kinds that never
 * form runs, and 34–41 are bonus kinds. The check methods (canChow, canPong, getReadyTiles, canHu
 * and the like) first copy the concealed hand into the scratch array tileCounts with snapshotHand
 * and then test or mutate only that copy, using the recursive isCompleteHand with the shared
 * pairFound flag. The action methods (discardTile, doChow, doPong, the kong methods, declareWin)
 * change the real counts, the table's shared tileUsed and drawBuffer arrays, lastTileKind and
 * actingSeat, and then call rebuildMeldSlots to redraw the hand. Level, coin and per-tick timer
 * bookkeeping sits alongside.
 */
package com.obvilio.game;

/**
 * Abstract, but onTick is the only instance method that is not final, so a subclass can change
 * only the per-tick behaviour.
 */
public abstract class MahjongSeat {

    /**
     * Binds the seat to its table and to the table's room game, and marks every meld target and
     * choice as -1 (none).
     */
    public MahjongSeat(MahjongTable mahjongTable, int index, boolean isAI)
    {
        table = mahjongTable;
        ui = table.room.game;
        seatIndex = index;
        meldIndex = -1;
        chowChoiceIndex = -1;
        drawnTile = -1;
        // The cursor starts on slot 13, the slot that rebuildMeldSlots keeps for the drawn tile.
        slotIndex = 13;
        handSlots = new int[6];
        handSlots[5] = 1;
        chowChoices = new int[4];
        // canChow clears only entries 0 to 2, so this fourth entry keeps its 1.
        chowChoices[3] = 1;
        lastMeldSlot = -1;
        chowCount = 0;
        pongCount = 0;
        kongCount = 0;
        concealedKongCount = 0;
        chowTarget = -1;
        pongTarget = -1;
        concealedKongTarget = -1;
        kongTarget = -1;
    }

    public void onTick() {}

    /**
     * Rebuilds the hand slots from the hand tile counts
     */
    public final void rebuildMeldSlots() {
        int meldIndex = 0;
        for (int i = 0; i < handCounts.length; i++) {
            if (handCounts[i] == 1) // single tile
            {
                if (i == drawnTile) {
                    meldSlots[13] = i;
                } else {
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                }
            }
            if (handCounts[i] == 2) // pair
            {
                if (i == drawnTile) {
                    meldSlots[13] = i;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                } else {
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                }
            }
            if (handCounts[i] == 3) // meld
            {
                if (i == drawnTile) {
                    meldSlots[13] = i;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                } else {
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                }
            }
            if (handCounts[i] == 4) // potential kong
            {
                if (i == drawnTile) {
                    meldSlots[13] = i;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                } else {
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                    meldSlots[meldIndex] = i;
                    meldIndex++;
                }
            }
        }
        // Clears the unused sorted slots to -1 and stops before slot 13, which keeps whatever the
        // loop above put there.
        if (meldIndex < 13) {
            for (int i = meldIndex; i < 13; i++) {
                meldSlots[i] = -1;
                if (i == 13 && drawnTile != -1) {
                    meldSlots[13] = drawnTile;
                }
            }
        }
        // Refreshes the tile under the cursor, so a caller that moved slotIndex must call this or
        // set currentTile itself.
        currentTile = meldSlots[slotIndex];
    }

    /**
     * Records a chow by its lowest kind. chowCount is both the count and the next free index into
     * the four-entry array.
     */
    public final void addChowTile(int chowTile) {
        chowTiles[chowCount] = chowTile;
        chowCount++;
    }

    public final void addPongTile(int pongTile) {
        pongTiles[pongCount] = pongTile;
        pongCount++;
    }

    public final void addKongTile(int kongTile) {
        kongTiles[kongCount] = kongTile;
        kongCount++;
    }

    /**
     * Moves a pong to the kong list. The matching pong entry is cleared and the later entries
     * shift left, so the pongs stay packed at the front. For example, pongs [5,12,20,-1] upgraded
     * at 12 become [5,20,-1,-1], and pongCount goes from 3 to 2.
     */
    public final void upgradePongToKong(int pongTile) {
        kongTiles[kongCount] = pongTile;
        for (int i = 0; i < pongTiles.length; i++) {
            if (pongTiles[i] == pongTile) {
                pongTiles[i] = -1;
                pongCount--;
                if (i < 3 && pongTiles[i + 1] != -1) {
                    for (int j = i; j < 3; j++) {
                        pongTiles[j] = pongTiles[j + 1];
                    }
                    pongTiles[3] = -1;
                }
            }
        }
        kongCount++;
    }

    public final void addConcealedKongTile(int concealedKongTile) {
        concealedKongTiles[concealedKongCount] = concealedKongTile;
        concealedKongCount++;
    }

    /**
     * Every check method calls this first, because isCompleteHand and the ready scan add and
     * remove tiles from tileCounts, and the real hand must stay untouched.
     */
    public final void snapshotHand() {
        for (int i = 0; i < handCounts.length; i++) {
            tileCounts[i] = handCounts[i];
        }
    }

    /**
     * Tests whether the discard in table.lastTileKind can be claimed for a run. It sets flags in
     * chowChoices[0..2] that match the cases in doChow: 0 uses the discard with the two kinds
     * below it, 1 puts the discard in the middle, and 2 uses the two kinds above it.
     * chowChoiceIndex ends on the highest flagged choice. For example, discard 4 with kinds 2, 3
     * and 5 held flags choices 0 and 1, so the index ends at 1.
     */
    public final boolean canChow() {
        chowAvailable = false;
        snapshotHand();
        for (int i = 0; i < 3; i++) {
            chowChoices[i] = 0;
        }
        // Only the seat right after the discarder may chow. A difference of 1 covers seats 0→1,
        // 1→2 and 2→3, and -3 covers seat 3 discarding to seat 0.
        if (seatIndex - table.actingSeat == 1 || seatIndex - table.actingSeat == -3) {
            // can only chow the previous seat discard
            int i;
            // Indexes 0, 9 and 18 are the first rank of each suit and fall to the final else
            // branch. The nested branches split by rank so that no run reaches across a suit
            // boundary.
            if ((i = table.lastTileKind) != 0 && i != 9 && i != 18) {
                // For the second rank, the kind two below lies in another suit, so only the middle
                // and upward runs are tried.
                if (i == 1 || i == 10 || i == 19) {
                    if (tileCounts[i - 1] != 0 && tileCounts[i + 1] != 0 || tileCounts[i + 1] != 0
                            && tileCounts[i + 2] != 0) {
                        chowAvailable = true;
                        if (tileCounts[i - 1] != 0 && tileCounts[i + 1] != 0) {
                            chowChoices[1] = 1;
                            chowChoiceIndex = 1;
                        }
                        if (tileCounts[i + 1] != 0 && tileCounts[i + 2] != 0) {
                            chowChoices[2] = 1;
                            chowChoiceIndex = 2;
                        }
                    }
                } else if (i == 7 || i == 16 || i == 25) {
                    if (tileCounts[i - 1] != 0 && tileCounts[i + 1] != 0 || tileCounts[i - 1] != 0
                            && tileCounts[i - 2] != 0) {
                        chowAvailable = true;
                        if (tileCounts[i - 1] != 0 && tileCounts[i + 1] != 0) {
                            chowChoices[1] = 1;
                            chowChoiceIndex = 1;
                        }
                        if (tileCounts[i - 1] != 0 && tileCounts[i - 2] != 0) {
                            chowChoices[0] = 1;
                            chowChoiceIndex = 0;
                        }
                    }
                } else if (i == 8 || i == 17 || i == 26) {
                    if (tileCounts[i - 1] != 0 && tileCounts[i - 2] != 0) {
                        chowAvailable = true;
                        chowChoices[0] = 1;
                        chowChoiceIndex = 0;
                    }
                } else if (i > 1 && i < 7 || i > 10 && i < 16 || i > 19 && i < 25) {
                    if (tileCounts[i - 1] != 0 && tileCounts[i - 2] != 0 || tileCounts[i - 1] != 0
                            && tileCounts[i + 1] != 0 || tileCounts[i + 1] != 0
                            && tileCounts[i + 2] != 0) {
                        chowAvailable = true;
                        if (tileCounts[i - 1] != 0 && tileCounts[i - 2] != 0) {
                            chowChoices[0] = 1;
                            chowChoiceIndex = 0;
                        }
                        if (tileCounts[i - 1] != 0 && tileCounts[i + 1] != 0) {
                            chowChoices[1] = 1;
                            chowChoiceIndex = 1;
                        }
                        if (tileCounts[i + 1] != 0 && tileCounts[i + 2] != 0) {
                            chowChoices[2] = 1;
                            chowChoiceIndex = 2;
                        }
                    }
                }
            } else if (tileCounts[i + 1] != 0 && tileCounts[i + 2] != 0) {
                chowAvailable = true;
                chowChoices[2] = 1;
                chowChoiceIndex = 2;
            }
        }
        return chowAvailable;
    }

    /**
     * True when the seat holds two or three of the discarded kind and another seat discarded it.
     * The result is also stored in kongAvailable.
     */
    public final boolean canPong() {
        kongAvailable = false;
        snapshotHand();
        int i = table.lastTileKind;
        if (tileCounts[i] == 2 || tileCounts[i] == 3) {
            if (table.actingSeat == seatIndex) {
                // cannot pong on own discard
            } else {
                kongAvailable = true;
            }
        }
        return kongAvailable;
    }

    /**
     * True when the seat holds exactly three of the discarded kind and did not discard it itself.
     * The result is also stored in pongAvailable.
     */
    public final boolean canKong() {
        pongAvailable = false;
        snapshotHand();
        int i = table.lastTileKind;
        if (tileCounts[i] == 3) {
            if (table.actingSeat == seatIndex) {
                // cannot kong on own discard
            } else {
                pongAvailable = true;
            }
        }
        return pongAvailable;
    }

    /**
     * Looks for any kind that is still in the hand while exposedCounts shows three of it, which
     * means one more tile can extend that exposed meld.
     */
    public final boolean canUpgradeKong() {
        pongAvailable = false;
        snapshotHand();
        for (int i = 0; i < 34; i++) {
            if (tileCounts[i] != 0 && exposedCounts[i] == 3) {
                pongAvailable = true;
                break;
            }
        }
        return pongAvailable;
    }

    /**
     * Scans all 42 kinds, so four of a bonus kind also counts.
     */
    public final boolean hasFourOfKind() {
        hasQuad = false;
        snapshotHand();
        for (int i = 0; i < tileCounts.length; i++) {
            if (tileCounts[i] == 4) {
                hasQuad = true;
                break;
            }
        }
        return hasQuad;
    }

    /**
     * For each held kind, the scan removes one copy and tries adding one of every other non-bonus
     * kind. The first addition that gives seven pairs or a complete hand stores the removed kind
     * in readyTiles and the added kind in readyDiscards at the same index. So each entry pairs a
     * tile to give up with the tile that would then win.
     */
    public final boolean getReadyTiles() {
        tingAvailable = false;
        readyCount = 0;
        for (int i = 0; i < readyTiles.length; i++) {
            readyTiles[i] = -1;
        }
        readyDiscardCount = 0;
        for (int i = 0; i < readyDiscards.length; i++) {
            readyDiscards[i] = -1;
        }
        snapshotHand();
        for (int i = 0; i < 34; i++) {
            pairFound = false;
            if (tileCounts[i] != 0) {
                scanTile = i;
                // The removal and the trial addition act on the scratch copy only. Both are undone
                // before the next kind is tried.
                tileCounts[scanTile]--;
                for (int n = 0; n < 34; n++) {
                    if (n == scanTile) {
                        continue;
                    }
                    scanOther = n;
                    tileCounts[scanOther]++;
                    if (isSevenPairs() || isCompleteHand()) {
                        tingAvailable = true;
                        // restore hand counts and add ready tiles to array
                        tileCounts[scanOther]--;
                        tileCounts[scanTile]++;
                        readyTiles[readyCount] = scanTile;
                        readyCount++;
                        readyDiscards[readyDiscardCount] = scanOther;
                        readyDiscardCount++;
                        break;
                    } else {
                        tileCounts[scanOther]--;
                    }
                }
                // After any earlier success, snapshotHand restores the copy in full, which also
                // covers a kind whose decrement was never undone.
                if (!tingAvailable) {
                    tileCounts[scanTile]++;
                } else {
                    snapshotHand();
                }
            }
        }
        return tingAvailable;
    }

    /**
     * Tests whether the last discard completes this hand. Bonus kinds (34 and up) are never
     * tested, and the added tile remains in the scratch copy on success.
     */
    public final boolean canHuWithTile() {
        huWithTile = false;
        pairFound = false;
        snapshotHand();
        int i;

        if ((i = table.lastTileKind) < 34) {
            tileCounts[i]++;

            if (isSevenPairs() || isCompleteHand()) {
                huWithTile = true;

            } else {
                tileCounts[i]--;
            }
        }
        return huWithTile;
    }

    /**
     * Tests the concealed hand exactly as it stands, for example a hand that already includes its
     * drawn tile.
     */
    public final boolean canHu() {
        pairFound = false;
        huResult = false;
        snapshotHand();

        if (isSevenPairs() || isCompleteHand()) {
            huResult = true;
        }
        return huResult;
    }

    /**
     * Recursive backtracking over tileCounts. At each kind it tries removing four of a kind, a
     * triple, the single allowed pair (guarded by pairFound) or a run of i, i+1, i+2, then
     * recurses and restores the counts on failure. An empty array is the base case and returns
     * true. Callers must set pairFound to false beforehand, because a stale true would bar the
     * pair.
     */
    public final boolean isCompleteHand() {
        completeCheckResult = false;
        if (!hasAnyTile(tileCounts)) {
            completeCheckResult = true;
            return completeCheckResult;
        }
        for (int i = 0; i < tileCounts.length; i++) {
            if (tileCounts[i] == 0) {
                continue;
            }
            // A full set of four is removed as one group, so a concealed quad can stand in for a
            // meld.
            if (tileCounts[i] == 4) {
                tileCounts[i] = 0;
                if (isCompleteHand()) {
                    completeCheckResult = true;
                    return completeCheckResult;
                }
                tileCounts[i] = 4;
            }
            if (tileCounts[i] >= 3) {
                tileCounts[i] -= 3;
                if (isCompleteHand()) {
                    completeCheckResult = true;
                    return completeCheckResult;
                }
                tileCounts[i] += 3;
            }
            if (!pairFound && tileCounts[i] >= 2) {
                pairFound = true;
                tileCounts[i] -= 2;
                if (isCompleteHand()) {
                    completeCheckResult = true;
                    return completeCheckResult;
                }
                tileCounts[i] += 2;
                pairFound = false;
            }
            // Kinds above 26 cannot start runs. If such a kind cannot be cleared by the groups
            // above, no arrangement exists and the method returns false.
            if (i > 26) {
                return completeCheckResult;
            }
            // A remainder of 7 or 8 is the eighth or ninth rank. A run starting there would take
            // tiles from the next suit: for example i=7 would need index 9, the first of the
            // second suit.
            if (i % 9 != 7 && i % 9 != 8 && tileCounts[i + 1] != 0 && tileCounts[i + 2] != 0) {
                tileCounts[i]--;
                tileCounts[i + 1]--;
                tileCounts[i + 2]--;
                if (isCompleteHand()) {
                    completeCheckResult = true;
                    return completeCheckResult;
                }
                tileCounts[i]++;
                tileCounts[i + 1]++;
                tileCounts[i + 2]++;
            }
        }
        return completeCheckResult;
    }

    /**
     * Counts kinds held exactly twice as one pair and four times as two pairs, and needs a total
     * of exactly seven. For example, five kinds at 2 plus one kind at 4 gives 7.
     */
    public final boolean isSevenPairs() {
        int j = 0;
        for (int i = 0; i < 34; i++) {
            if (tileCounts[i] == 2) {
                j++;
            } else if (tileCounts[i] == 4) {
                j += 2;
            }
        }
        if (j != 7) {
            return false;
        }
        return true;
    }

    /**
     * Bonus kinds occupy indexes 34 to 41 of handCounts.
     */
    public final boolean hasBonusTiles() {
        flowerResult = false;
        for (int i = 34; i < 42; i++) {
            if (handCounts[i] != 0) {
                flowerResult = true;
                break;
            }
        }
        return flowerResult;
    }


    /**
     * Removes currentTile from the hand, or the drawn tile when forceDiscard is set. It appends
     * the tile to the shared drawBuffer at table.drawCount and publishes it as table.lastTileKind
     * with this seat as actingSeat, which the other seats' claim checks then read.
     */
    public final void discardTile() {
        ui.soundPlayer.play(0, 1);
        if(forceDiscard) {
            currentTile = drawnTile;
        }
        handCounts[currentTile]--;
        MahjongTable.tileUsed[currentTile]++;
        MahjongTable.drawBuffer[table.drawCount] = currentTile;
        table.drawCount++;
        table.lastTileKind = currentTile;
        table.actingSeat = seatIndex;
        turnEnded = true;
        // drawnTile is cleared before the rebuild, so every remaining tile goes into the sorted
        // slots 0 to 12.
        drawnTile = -1;
        meldSlots[13] = -1;
        currentTile = -1;
        concealedKongFlag = false;
        rebuildMeldSlots();
    }

    /**
     * Claims the last discard as a run, using the shape that canChow left in chowChoiceIndex. Only
     * the two tiles taken from the hand are added to tileUsed, because discardTile already counted
     * the discarded one. exposedCounts gains all three.
     */
    public final void doChow() {
        ui.soundPlayer.stop(false);
        ui.soundPlayer.play(1, 1);
        int i = table.lastTileKind;
        switch (chowChoiceIndex) {
            case 0: // chow with discard at end ie num-2, num-1
                handCounts[i - 2]--;
                handCounts[i - 1]--;
                exposedCounts[i - 2]++;
                exposedCounts[i - 1]++;
                exposedCounts[i]++;
                MahjongTable.tileUsed[i - 2]++;
                MahjongTable.tileUsed[i - 1]++;
                addChowTile(i - 2);
                break;
            case 1: // chow with discard in middle ie num-1, num, num+1
                handCounts[i - 1]--;
                handCounts[i + 1]--;
                exposedCounts[i - 1]++;
                exposedCounts[i]++;
                exposedCounts[i + 1]++;
                MahjongTable.tileUsed[i - 1]++;
                MahjongTable.tileUsed[i + 1]++;
                addChowTile(i - 1);
                break;
            case 2: // chow with discard at start ie num, num+1, num+2
                handCounts[i + 1]--;
                handCounts[i + 2]--;
                exposedCounts[i]++;
                exposedCounts[i + 1]++;
                exposedCounts[i + 2]++;
                MahjongTable.tileUsed[i + 1]++;
                MahjongTable.tileUsed[i + 2]++;
                addChowTile(i);
                break;
            default:
                break;
        }
        // Takes the claimed tile back off the end of the shared discard buffer.
        table.drawCount--;
        MahjongTable.drawBuffer[table.drawCount] = -1;
        chowStat++;
        resetChowChoice();
        rebuildMeldSlots();
        // move slot to new max value and set current tile
        for (int j = 13; j > 0; j--) {
            if (meldSlots[j] != -1) {
                slotIndex = j;
                currentTile = meldSlots[slotIndex];
                break;
            }
        }
    }

    /**
     * Claims the discard as a triple: two from the hand plus the discard, with only the two hand
     * tiles added to tileUsed.
     */
    public final void doPong() {
        ui.soundPlayer.stop(false);
        ui.soundPlayer.play(1, 1);
        int i = table.lastTileKind;
        handCounts[i] -= 2;
        exposedCounts[i] += 3;
        MahjongTable.tileUsed[i] += 2;
        table.drawCount--;
        MahjongTable.drawBuffer[table.drawCount] = -1;
        pongStat++;
        addPongTile(i);
        rebuildMeldSlots();
        // move slot to new max value and set current tile
        for (int j = 13; j > 0; j--) {
            if (meldSlots[j] != -1) {
                slotIndex = j;
                currentTile = meldSlots[slotIndex];
                break;
            }
        }
    }

    /**
     * Claims the discard as a set of four: three from the hand plus the discard. It sets
     * concealedKongFlag, as every kong action here does, and leaves the cursor where it was.
     */
    public final void doKong() {
        ui.soundPlayer.stop(false);
        ui.soundPlayer.play(1, 1);
        int i = table.lastTileKind;
        handCounts[i] -= 3;
        exposedCounts[i] += 4;
        MahjongTable.tileUsed[i] += 3;
        table.drawCount--;
        MahjongTable.drawBuffer[table.drawCount] = -1;
        kongStat++;
        concealedKongFlag = true;
        addKongTile(i);
        rebuildMeldSlots();
    }

    /**
     * Extends the lowest kind that is both held and shown as three exposed. It moves that one tile
     * to the exposed side and passes the kind to upgradePongToKong.
     */
    public final void doUpgradeKong() {
        ui.soundPlayer.stop(false);
        ui.soundPlayer.play(1, 1);
        for (int i = 0; i < 34; i++) {
            if (handCounts[i] != 0 && exposedCounts[i] == 3) {
                handCounts[i]--;
                exposedCounts[i]++;
                MahjongTable.tileUsed[i]++;
                kongStat++;
                concealedKongFlag = true;
                upgradePongToKong(i);
                rebuildMeldSlots();
                break;
            }
        }
    }

    /**
     * Lays down the lowest kind held four times. All four tiles go to exposedCounts and tileUsed,
     * and the kind is recorded separately from claimed kongs.
     */
    public final void doConcealedKong() {
        ui.soundPlayer.stop(false);
        ui.soundPlayer.play(1, 1);
        for (int i = 0; i < 34; i++) {
            if (handCounts[i] == 4) {
                handCounts[i] -= 4;
                exposedCounts[i] += 4;
                MahjongTable.tileUsed[i] += 4;
                concealedKongStat++;
                concealedKongFlag = true;
                addConcealedKongTile(i);
                rebuildMeldSlots();
                break;
            }
        }
    }

    /**
     * Sets stageTimer to 7.
     */
    public final void setStageSeven() {
        stageTimer = 7;
    }

    /**
     * Seat 0 hears sound 2 and other seats hear sound 3. For each kind still in the hand, its
     * exposed count is replaced by the hand count. When there is no drawn tile, the win came from
     * a discard, so that kind is added to both arrays before the table settles scores.
     */
    public final void declareWin() {
        ui.soundPlayer.stop(false);
        if(this ==MahjongTable.seats[0]) {
            ui.soundPlayer.play(2, 1);
        } else {
            ui.soundPlayer.play(3, 1);
        }
        declaredWin = true;
        for (int i = 0; i < 42; i++) {
            if (handCounts[i] != 0) {
                exposedCounts[i] = handCounts[i];
            }
        }
        if (drawnTile == -1) {
            handCounts[table.lastTileKind]++;
            exposedCounts[table.lastTileKind]++;
        }
        table.settleScores(this);
    }

    /**
     * Each call tests one candidate from table.claimSlots, using table.discardTotal as a shared
     * cursor, by adding it to the hand and checking for a complete hand. Seven pairs are not
     * checked here. A success declares the win, and a failure takes the tile back out. Once the
     * cursor reaches 7 or an entry of -1, it resets to 0 and the turn ends, so callers keep
     * calling until awaitingChoice clears.
     */
    public final void tryNextWinTile() {
        if (table.discardTotal != 7 && table.claimSlots[table.discardTotal] != -1) {
            int i = table.claimSlots[table.discardTotal];
            handCounts[i]++;
            pairFound = false;
            snapshotHand();
            if (isCompleteHand()) {
                huResult = true;
                table.roundEnded = false;
                declaredWin = true;
                for (int j = 0; j < 42; j++) {
                    if (handCounts[j] != 0) {
                        exposedCounts[j] = handCounts[j];
                    }
                }
                table.settleScores(this);
                awaitingChoice = false;
            } else {
                handCounts[i]--;
            }
            table.discardTotal++;
        } else {
            table.discardTotal = 0;
            turnEnded = true;
            awaitingChoice = false;
        }
    }

    /**
     * Each bonus kind held gives up one copy for a replacement draw from the table. Each kind is
     * visited once per call, so a second copy, or a bonus drawn at an index already passed,
     * remains until a later call. hasBonusTiles tells whether another call is needed.
     */
    public final void doFlowerTiles() {
        for (int i = 34; i < 42; i++) {
            if (handCounts[i] != 0) {
                handCounts[i]--;
                table.drawTile(this);
                flowerStat++;
            }
        }
    }

    /**
     * -1 marks that no run shape is chosen, which makes doChow's switch fall to its default case.
     */
    public final void resetChowChoice() {
        chowChoiceIndex = -1;
    }

    /**
     * Sums every count, so it returns false only when all entries are zero. This is the base case
     * of isCompleteHand.
     */
    public final boolean hasAnyTile(int tiles[]) {
        int count = 0;
        for (int i = 0; i < tiles.length; i++) {
            count += tiles[i];
        }
        if (count != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for the listed pongTarget values. The result is also kept in winFlag.
     */
    public final boolean isSpecialTile() {
        winFlag = false;
        switch (pongTarget) {
            case 15:
            case 35:
            case 36:
            case 37:
            case 16:
            case 17:
            case 18:
            case 38:
            case 39:
            case 40:
            case 21:
            case 22:
            case 23:
                winFlag = true;
                break;
            default:
                break;
        }
        return winFlag;
    }



    /**
     * Each active flag counts its timer down once per call and clears when the timer is already
     * zero, so a timer set to N keeps the flag for N+1 calls. sealedD shares timerH with sealedB
     * and sealedE shares timerI with sealedC, so when both flags of a pair are active, that timer
     * drops twice per call.
     */
    public final void tickTimers()
    {
        if(bonusPending)
        {
            if(timerF == 0)
            {
                bonusPending = false;
                // The base value depends on the seat's position in MahjongTable.seats, compared by
                // identity.
                if(this == MahjongTable.seats[0])
                    scoreBase = 0;
                else if(this == MahjongTable.seats[1])
                    scoreBase = 0x80000002;
                else if(this == MahjongTable.seats[2])
                    scoreBase = 1;
                else if(this == MahjongTable.seats[3])
                    scoreBase = 2;
            } else
            {
                timerF--;
            }
        }
        if(sealedA)
        {
            if(timerG == 0)
            {
                sealedA = false;
            } else
            {
                timerG--;
            }
        }
        if(sealedB)
        {
            if(timerH == 0)
            {
                sealedB = false;
            } else
            {
                timerH--;
            }
        }
        if(sealedC)
        {
            if(timerI == 0)
            {
                sealedC = false;
            } else
            {
                timerI--;
            }
        }
        if(sealedD)
        {
            if(timerH == 0)
            {
                sealedD = false;
            } else
            {
                timerH--;
            }
        }
        if(sealedE)
        {
            if(timerI == 0)
            {
                sealedE = false;
            } else
            {
                timerI--;
            }
        }
    }



    /**
     * A cost equal to the coins held is affordable. For example, 40 coins covers skill 1, which
     * costs 40.
     */
    public final boolean canAffordSkill(int skillID)
    {
        if(coins - skillCost[skillID] >= 0)
            return true;
        else
            return false;
    }

    public final void paySkill(int skillID)
    {
        coins -= skillCost[skillID];
    }

    /**
     * Capped at level 30. When score exceeds spent, progress grows by getLevelBonus and is
     * compared with 50 × (1 + level × (level − 1)). At level 1 the threshold is 50 and the bonus
     * is exactly 50, so the first call levels up. At level 2 the threshold is 150, and with
     * fanTotal 2 the bonus is 80, so two calls are needed. A level-up resets progress to 0,
     * discarding any excess, and grants 10 bonus points. Score itself is never deducted.
     */
    public final boolean tryLevelUp()
    {
        if(level == 30)
        {
            return false;
        } else
        {
            if(score - spent > 0)
            {
                levelProgress += getLevelBonus();
                if(levelProgress >= 50 * (1 + level * (level - 1)))
                {
                    levelProgress = 0;
                    level++;
                    bonusPoints += 10;
                    return true;
                }
            }
            return false;
        }
    }

    public final int getRemainingScore()
    {
        return score - spent;
    }

    public final int getLevelBonus()
    {
        // At level 1 the fan term is zero, so the bonus is a flat 50.
        return 50 + 15 * (level - 1) * MahjongTable.fanTotal;
    }


    public static final int specialTileIndex[] = {
        -1, -1, 29, -1, 22, 36, -1, -1, -1, 19,
        -1, 39, 17, -1, 32, -1, 26, -1, -1, -1
    };
    public static final String emoteMessages[] = {
            "", "", "\u8475\u82b1\u70b9\u7a74\u624b\uff0c\u73b0\u5728\u5403\u4e0d\u4e86\u54af\u4f60\u4eec\u3002", "", "\u6392\u5c71\u5012\u6d77\uff01\uff01\uff01\u73b0\u5728\u4f60\u4eec\u88ab\u6df7\u6dc6\u4e86\u5427~~", "\u4e0d\u8ba9\u4f60\u5403\uff0c\u5c31\u662f\u4e0d\u8ba9\u4f60\u5403\u3002", "", "", "", "\u770b\u6211\u7684\u79fb\u82b1\u63a5\u6728\uff01", "", "\u563f\u563f\uff0c\u6211\u4e0d\u8ba9\u4f60\u78b0\u3002", "\u8ba9\u6211\u770b\u4e00\u773c\u4f60\u7684\u724c\u5427\u3002", "", "\u4f60\u4eec\u8c01\u90fd\u522b\u60f3\u78b0\uff01", "", "\u81ea\u6478\uff0c\u6211\u8981\u81ea\u6478\u5566\uff01", "", "", ""
    };
    public int stage = 1;
    /**
     * Indexed by skillID in canAffordSkill and paySkill, with 41 entries.
     */
    public static final int skillCost[] = {
        30, 40, 55, 70, 100, 150, 200, 300, 10, 20, 
        30, 50, 50, 90, 130, 80, 50, 100, 150, 30, 
        80, 50, 100, 150, 30, 60, 100, 160, 60, 120, 
        180, 60, 120, 180, 40, 30, 60, 90, 30, 60, 
        90
    };
    /**
     * Concealed tiles held, one count per kind index 0 to 41.
     */
    public int handCounts[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0
    };
    /**
     * Scratch copy refilled by snapshotHand. Every hand check mutates this array and never
     * handCounts.
     */
    public int tileCounts[] = new int[42];
    /**
     * Display layout: slots 0 to 12 hold the sorted hand and slot 13 holds the drawn tile, with -1
     * marking an empty slot.
     */
    public int meldSlots[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1
    };
    /**
     * Tiles laid down in melds, counted per kind. Every run, triple and kong adds to it, and
     * declareWin copies the hand in.
     */
    public int exposedCounts[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0
    };
    /**
     * Lowest kind of each exposed run, packed from the front, with -1 marking unused entries.
     */
    public int chowTiles[] = {
        -1, -1, -1, -1
    };
    public int chowCount;
    public int pongTiles[] = {
        -1, -1, -1, -1
    };
    public int pongCount;
    public int kongTiles[] = {
        -1, -1, -1, -1
    };
    public int kongCount;
    public int concealedKongTiles[] = {
        -1, -1, -1, -1
    };
    public int concealedKongCount;
    public boolean discardPending;
    public boolean winFlag;
    public int chowTarget;
    public int pongTarget;
    public int kongTarget;
    public int winTarget;
    public int concealedKongTarget;
    public boolean winPending;
    public boolean awaitingChoice;
    public boolean cooldownActive;
    public boolean doubleFlag;
    public boolean passFlag;
    public boolean bonusPending;
    public boolean sealedA;
    public boolean sealedB;
    public boolean sealedC;
    public boolean sealedD;
    public boolean sealedE;
    public int discardOrder[] = new int[41];
    public int tileHistory[] = new int[70];
    public int score;
    public int spent;
    public int level;
    public int rank;
    public int levelProgress;
    public int roundCount;
    public int bonusPoints;
    public int coins;
    public String rankNames[] = {
        "\u65B0\u624B", "\u96C0\u624D", "\u96C0\u5C06", "\u96C0\u738B", "\u96C0\u5723"
    };
    public boolean chowAvailable;
    public boolean kongAvailable;
    public boolean pongAvailable;
    public boolean hasQuad;
    public boolean tingAvailable;
    public boolean completeCheckResult;
    public boolean huWithTile;
    public boolean huResult;
    public boolean flowerResult;
    public boolean forceDiscard;
    public boolean concealedKongFlag;
    public boolean drawnFromWall;
    public boolean ronAllowed;
    public boolean riichiDeclared;
    public boolean tenpaiFlag;
    public boolean furitenFlag;
    public boolean declaredWin;
    public boolean doraFlag;
    public int stageTimer;
    public int meldIndex;
    /**
     * Holds six entries; the constructor sets the last one to 1.
     */
    public int handSlots[];
    public int sequenceCount;
    /**
     * Run-shape flags set by canChow at indexes 0 to 2.
     */
    public int chowChoices[];
    public int chowChoiceIndex;
    public int lastMeldSlot;
    public boolean skipTurn;
    public boolean turnEnded;
    public int seatIndex;
    public int slotIndex;
    public int currentTile;
    public boolean mustDiscard;
    public boolean pendingDraw;
    /**
     * Shared by the recursive isCompleteHand to allow at most one pair. Callers reset it before
     * each check.
     */
    public boolean pairFound;
    /**
     * Kind of the tile drawn this turn, or -1 when there is none. It is shown in meldSlots[13].
     */
    public int drawnTile;
    public int kongStat;
    public int concealedKongStat;
    public int pongStat;
    public int chowStat;
    public int flowerStat;
    public int timerF;
    public int timerG;
    public int timerH;
    public int timerI;
    public int scanTile;
    public int scanOther;
    /**
     * Kinds whose removal leaves a winning shape. Each entry pairs, by index, with the kind at the
     * same index in readyDiscards.
     */
    public int readyTiles[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1
    };
    public int readyCount;
    public int readyDiscards[] = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1
    };
    public int readyDiscardCount;
    public boolean dealt;
    public boolean won;
    public int scoreBase;
    public int handType = -1;
    public MahjongTable table;
    public GameCanvas ui;
}
