/*
 * Applies item-card effects to the seats of a four-seat mahjong table by editing shared state: the
 * per-tile stock in MahjongTable.tileCounts, the wall, seat hands, timers, flags and scores. Each
 * public method switches on a card number read from the seat, either chowTarget (cases 0 to 11) or
 * handType (cases 12 to 40). Any number outside a method's own cases leaves everything unchanged.
 * Dealing effects move tiles one for one from tileCounts into the seat's handCounts, so the two
 * arrays stay balanced. Targeted effects find the victim by matching each seat's seatIndex against
 * who.kongTarget.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceLoader;

// 道具卡效果
public final class SkillEffects {

    public static final String[] cardNames = {
/*  1 */ "乾坤大挪移_1", "乾坤大挪移_2", "乾坤大挪移_3", "乾坤大挪移_4", "乾坤大挪移_5", "乾坤大挪移_6", "乾坤大挪移_7", "乾坤大挪移_8",
/*  9 */ "雾里摘花_1",   "雾里摘花_2",   "雾里摘花_3",
/* 12 */ "超级护身符",
/* 13 */ "捞月_1",       "捞月_2",       "捞月_3",
/* 16 */ "妙手回春",
/* 17 */ "透视_1",       "透视_2",       "透视_3",
/* 20 */ "移花接木",     "偷天换日",
/* 22 */ "混淆视听_1",   "混淆视听_2",   "混淆视听_3",
/* 25 */ "护身符",       "自摸_1",       "自摸_2",       "自摸_3",
/* 29 */ "众人禁吃_1",   "众人禁吃_2",   "众人禁吃_3",
/* 32 */ "众人禁碰_1",   "众人禁碰_2",   "众人禁碰_3",
/* 35 */ "双倍金钱卡",
/* 36 */ "单人禁吃_1",   "单人禁吃_2",   "单人禁吃_3",
/* 39 */ "单人禁碰_1",   "单人禁碰_2",   "单人禁碰_3",
    };

    /**
     * Gives access to per-table values such as scoreUnit, room, actingSeat and claimSlots; wall,
     * seats and tile stock are read statically from MahjongTable instead.
     */
    MahjongTable table;

    public SkillEffects(MahjongTable table) {
        this.table = table;
    }

    /**
     * Deals an opening hand by delegating to one of eight private helpers. Traced branch by
     * branch, each helper adds 13 tiles in total, part fixed pattern and part random draws, and
     * takes each one out of tileCounts.
     */
    public final void applyHandDraw(MahjongSeat who) {
        switch (who.chowTarget) {
            case 0: applyTripleSet(who); break;
            case 1: applyClusterPick(who); break;
            case 2: applyGroupBonus(who); break;
            case 3: applyExtendedGroup(who); break;
            case 4: applyPairDraw(who); break;
            case 5: applyTripleBlock(who); break;
            case 6: applyRunDistribution(who); break;
            case 7: applyWildDistribution(who); break;
        }
    }

    /**
     * Deals 13 tiles: first one, two or three from indices 34 to 41, then random draws from 0 to
     * 33 to fill the rest (12, 11 or 10).
     */
    public final void drawRandomTiles(MahjongSeat who) {
        int i;
        switch (who.chowTarget) {
            case 8:
                // Scans upward from 34 and takes only the first index with stock left; if none of
                // 34 to 41 has stock, no tile is taken here but the 12 random draws still run.
                for (i = 34; i < 42; i++) {
                    if (MahjongTable.tileCounts[i] != 0) {
                        who.handCounts[i]++;
                        MahjongTable.tileCounts[i]--;
                        break;
                    }
                }
                i = 0;
                while (i < 12) {
                    int idx = ResourceLoader.randomInt(34);
                    // A miss does not advance i, so the loop retries until 12 draws land on tiles
                    // with stock; it only ends if indices 0 to 33 hold at least that many tiles.
                    if (MahjongTable.tileCounts[idx] < 1) continue;
                    who.handCounts[idx]++;
                    MahjongTable.tileCounts[idx]--;
                    i++;
                }
                break;
            case 9:
                i = 0;
                for (int idx = 34; idx < 42; idx++) {
                    if (MahjongTable.tileCounts[idx] != 0) {
                        who.handCounts[idx]++;
                        MahjongTable.tileCounts[idx]--;
                        i++;
                    }
                    // Checked after every index, so the scan stops as soon as two tiles are taken;
                    // it takes one tile per index, never two of the same kind.
                    if (i == 2) break;
                }
                i = 0;
                while (i < 11) {
                    int idx = ResourceLoader.randomInt(34);
                    if (MahjongTable.tileCounts[idx] < 1) continue;
                    who.handCounts[idx]++;
                    MahjongTable.tileCounts[idx]--;
                    i++;
                }
                break;
            case 10:
                i = 0;
                for (int idx = 34; idx < 42; idx++) {
                    if (MahjongTable.tileCounts[idx] != 0) {
                        who.handCounts[idx]++;
                        MahjongTable.tileCounts[idx]--;
                        i++;
                    }
                    if (i == 3) break;
                }
                i = 0;
                while (i < 10) {
                    int idx = ResourceLoader.randomInt(34);
                    if (MahjongTable.tileCounts[idx] < 1) continue;
                    who.handCounts[idx]++;
                    MahjongTable.tileCounts[idx]--;
                    i++;
                }
                break;
        }
    }

    /**
     * Case 11 scales the round's fan total by the score unit. With fanTotal 4 and scoreUnit 10, a
     * winning seat gains 240 when huResult is set or 80 when only huWithTile is set. A losing seat
     * pays 40.
     */
    public final void applyScoreBonus(MahjongSeat who) {
        switch (who.chowTarget) {
            case 11:
                if (who.declaredWin) {
                    if (who.huResult) {
                        who.score += MahjongTable.fanTotal * table.scoreUnit * 2 * 3;
                    } else if (who.huWithTile) {
                        who.score += MahjongTable.fanTotal * table.scoreUnit * 2;
                    }
                } else if (table.room.activePlayer.huResult) {
                    who.score -= MahjongTable.fanTotal * table.scoreUnit;
                } else if (table.room.activePlayer.huWithTile && who.seatIndex == table.actingSeat) {
                    who.score -= MahjongTable.fanTotal * table.scoreUnit;
                }
                break;
        }
    }

    /**
     * Fills the first 3, 5 or 7 claim slots (cases 12 to 14) with random indices from 0 to 33.
     * Repeats are possible, and the stock in tileCounts is not consulted or changed.
     */
    public final void fillRandomSlots(MahjongSeat who) {
        int t = who.handType;
        // Resets every slot to -1 first, so entries beyond the filled count, or all entries for
        // any other handType, read as empty.
        for (int i = 0; i < table.claimSlots.length; i++) table.claimSlots[i] = -1;
        int i;
        switch (t) {
            case 12: for (i = 0; i < 3; i++) table.claimSlots[i] = ResourceLoader.randomInt(34); break;
            case 13: for (i = 0; i < 5; i++) table.claimSlots[i] = ResourceLoader.randomInt(34); break;
            case 14: for (i = 0; i < 7; i++) table.claimSlots[i] = ResourceLoader.randomInt(34); break;
        }
    }

    /**
     * Case 15 exchanges the concealed hand counts and all meld arrays between who and the seat
     * chosen by kongTarget. Each loop is bounded by who's array lengths, so the other seat's
     * arrays must be at least as long.
     */
    public final void swapHands(MahjongSeat who) {
        int t = who.handType;
        MahjongSeat other = who;
        // Only seats 0 to 3 are searched; the first seat whose seatIndex equals kongTarget wins,
        // and if none matches, other stays as who.
        for (int j = 0; j < 4; j++) {
            if (MahjongTable.seats[j].seatIndex == who.kongTarget) { other = MahjongTable.seats[j]; break; }
        }
        int tmp;
        switch (t) {
            case 15:
                tmp = 0;
                for (int i = 0; i < who.handCounts.length; i++) {
                    // The drawn tile's index is handled apart; when who holds none of it, neither
                    // branch runs and that index is left unswapped.
                    if (i != who.drawnTile) {
                        tmp = who.handCounts[i];
                        who.handCounts[i] = other.handCounts[i];
                        other.handCounts[i] = tmp;
                    } else if (who.handCounts[i] > 0) {
                        // the drawn tile stays with its owner
                        tmp = who.handCounts[i] - 1;
                        // Example: who holds 2 of the drawn tile and other holds 1; who ends with
                        // 1 + 1 = 2 and other with 2 - 1 = 1.
                        who.handCounts[i] = other.handCounts[i] + 1;
                        other.handCounts[i] = tmp;
                    }
                }
                // Exposed counts and the chow, pong, kong and concealed-kong arrays are swapped
                // position by position, so melds travel together with the hand.
                for (int i = 0; i < who.exposedCounts.length; i++) {
                    tmp = who.exposedCounts[i];
                    who.exposedCounts[i] = other.exposedCounts[i];
                    other.exposedCounts[i] = tmp;
                }
                for (int i = 0; i < who.chowTiles.length; i++) {
                    tmp = who.chowTiles[i];
                    who.chowTiles[i] = other.chowTiles[i];
                    other.chowTiles[i] = tmp;
                }
                for (int i = 0; i < who.pongTiles.length; i++) {
                    tmp = who.pongTiles[i];
                    who.pongTiles[i] = other.pongTiles[i];
                    other.pongTiles[i] = tmp;
                }
                for (int i = 0; i < who.kongTiles.length; i++) {
                    tmp = who.kongTiles[i];
                    who.kongTiles[i] = other.kongTiles[i];
                    other.kongTiles[i] = tmp;
                }
                for (int i = 0; i < who.concealedKongTiles.length; i++) {
                    tmp = who.concealedKongTiles[i];
                    who.concealedKongTiles[i] = other.concealedKongTiles[i];
                    other.concealedKongTiles[i] = tmp;
                }
                break;
        }
    }

    /**
     * Cases 16 to 18 set timerF on the target seat to 5, 10 or 15. They also set its scoreBase to
     * a constant fixed by its position in MahjongTable.seats.
     */
    public final void setTurnFlags(MahjongSeat who) {
        int t = who.handType;
        MahjongSeat other = who;
        for (int j = 0; j < 4; j++) {
            // bonusPending is raised only when a seat matches kongTarget; with no match, timerF
            // and scoreBase are still written, but onto who itself.
            if (MahjongTable.seats[j].seatIndex == who.kongTarget) { other = MahjongTable.seats[j]; other.bonusPending = true; break; }
        }
        switch (t) {
            case 16:
                other.timerF = 5;
                if (other == MahjongTable.seats[0]) other.scoreBase = 3;
                else if (other == MahjongTable.seats[1]) other.scoreBase = 9;
                else if (other == MahjongTable.seats[2]) other.scoreBase = 4;
                else if (other == MahjongTable.seats[3]) other.scoreBase = 5;
                break;
            case 17:
                other.timerF = 10;
                if (other == MahjongTable.seats[0]) other.scoreBase = 3;
                else if (other == MahjongTable.seats[1]) other.scoreBase = 9;
                else if (other == MahjongTable.seats[2]) other.scoreBase = 4;
                else if (other == MahjongTable.seats[3]) other.scoreBase = 5;
                break;
            case 18:
                other.timerF = 15;
                if (other == MahjongTable.seats[0]) other.scoreBase = 3;
                else if (other == MahjongTable.seats[1]) other.scoreBase = 9;
                else if (other == MahjongTable.seats[2]) other.scoreBase = 4;
                else if (other == MahjongTable.seats[3]) other.scoreBase = 5;
                break;
        }
    }

    /**
     * Case 19 trades the tile in the seat's current slot for a random tile still in the wall. The
     * displaced tile goes back into the wall, so the total number of tiles is unchanged.
     */
    public final void swapTileAt(MahjongSeat who) {
        int t = who.handType;
        // Picks a wall position at or after wallPos and below wallLimit. This needs wallLimit to
        // be greater than wallPos.
        int rnd = MahjongTable.wallPos + ResourceLoader.randomInt(MahjongTable.wallLimit - MahjongTable.wallPos);
        int k = 0;
        switch (t) {
            case 19:
                // Example: slot 5 holds tile 7 and wall[rnd] is 20; handCounts[7] drops by one,
                // handCounts[20] rises by one, slot 5 becomes 20, and wall[rnd] becomes 7.
                k = who.meldSlots[who.slotIndex];
                who.handCounts[who.meldSlots[who.slotIndex]]--;
                who.handCounts[MahjongTable.wall[rnd]]++;
                who.meldSlots[who.slotIndex] = MahjongTable.wall[rnd];
                who.currentTile = who.meldSlots[who.slotIndex];
                // Slot 13 is read as the drawn-tile position; drawnTile is refreshed from it
                // whether or not slot 13 was the one changed.
                if (who.slotIndex == 13) who.drawnTile = who.meldSlots[who.slotIndex];
                else who.drawnTile = who.meldSlots[13];
                MahjongTable.wall[rnd] = k;
                break;
        }
    }

    /**
     * Case 20 puts the tile at room.emoteIndex into the seat's current slot. It then sends the
     * displaced tile k back to wherever that tile came from.
     */
    public final void replaceTile(MahjongSeat who) {
        int t = who.handType;
        int k = 0;
        switch (t) {
            case 20:
                k = who.meldSlots[who.slotIndex];
                who.handCounts[who.meldSlots[who.slotIndex]]--;
                who.handCounts[table.room.emoteIndex]++;
                who.meldSlots[who.slotIndex] = table.room.emoteIndex;
                who.currentTile = who.meldSlots[who.slotIndex];
                if (who.slotIndex == 13) who.drawnTile = who.meldSlots[who.slotIndex];
                else who.drawnTile = who.meldSlots[13];
                // Only the first raised flag in emoteHits is honoured: 0 means the wall, 1 to 3
                // mean that seat's slots, and 4 means drawBuffer. In each place only the first
                // matching entry takes k. If no flag is 1, k is placed nowhere.
                if (table.room.emoteHits[0] == 1) {
                    for (int i = 0; i < MahjongTable.wall.length; i++) {
                        if (MahjongTable.wall[i] == table.room.emoteIndex) { MahjongTable.wall[i] = k; break; }
                    }
                } else if (table.room.emoteHits[1] == 1) {
                    for (int i = 0; i < MahjongTable.seats[1].meldSlots.length; i++) {
                        if (MahjongTable.seats[1].meldSlots[i] == table.room.emoteIndex) { MahjongTable.seats[1].meldSlots[i] = k; break; }
                    }
                } else if (table.room.emoteHits[2] == 1) {
                    for (int i = 0; i < MahjongTable.seats[2].meldSlots.length; i++) {
                        if (MahjongTable.seats[2].meldSlots[i] == table.room.emoteIndex) { MahjongTable.seats[2].meldSlots[i] = k; break; }
                    }
                } else if (table.room.emoteHits[3] == 1) {
                    for (int i = 0; i < MahjongTable.seats[3].meldSlots.length; i++) {
                        if (MahjongTable.seats[3].meldSlots[i] == table.room.emoteIndex) { MahjongTable.seats[3].meldSlots[i] = k; break; }
                    }
                } else if (table.room.emoteHits[4] == 1) {
                    for (int i = 0; i < MahjongTable.drawBuffer.length; i++) {
                        if (MahjongTable.drawBuffer[i] == table.room.emoteIndex) { MahjongTable.drawBuffer[i] = k; break; }
                    }
                }
                break;
        }
    }

    /**
     * Cases 21 to 23 mark the target seat sealedA and set its timerG to 5, 10 or 15. With no
     * kongTarget match, sealedA stays unset but timerG still lands on who.
     */
    public final void setLockTurns(MahjongSeat who) {
        int t = who.handType;
        MahjongSeat other = who;
        for (int j = 0; j < 4; j++) {
            if (MahjongTable.seats[j].seatIndex == who.kongTarget) { other = MahjongTable.seats[j]; other.sealedA = true; break; }
        }
        switch (t) {
            case 21: other.timerG = 5; break;
            case 22: other.timerG = 10; break;
            case 23: other.timerG = 15; break;
        }
    }

    /**
     * Case 24 pays a winner fan times unit, tripled for huResult. A loser pays half of that
     * amount.
     */
    public final void adjustScoreHalf(MahjongSeat who) {
        switch (who.handType) {
            case 24:
                if (who.declaredWin) {
                    if (who.huResult) who.score += MahjongTable.fanTotal * table.scoreUnit * 3;
                    else if (who.huWithTile) who.score += MahjongTable.fanTotal * table.scoreUnit;
                } else if (table.room.activePlayer.huResult) {
                    // The product is formed before the division, and integer division drops any
                    // remainder. With fanTotal 3 and scoreUnit 5, this gives 15 / 2 = 7.
                    who.score -= MahjongTable.fanTotal * table.scoreUnit / 2;
                } else if (table.room.activePlayer.huWithTile && who.seatIndex == table.actingSeat) {
                    who.score -= MahjongTable.fanTotal * table.scoreUnit / 2;
                }
                break;
        }
    }

    /**
     * Acts only while forceDiscard is set. It may move a tile matching one of the seat's ready
     * discards to wall[wallPos], the next tile in the wall.
     */
    public final void moveMatchingTileToFront(MahjongSeat who) {
        if (who.forceDiscard) {
            int t = who.handType;
            int[] pool = new int[who.readyDiscards.length];
            int count = 0;
            int wIdx = 0;
            int k = 0;
            for (int i = 0; i < who.readyDiscards.length; i++) {
                pool[i] = who.readyDiscards[i];
                // Entries equal to -1 count as empty; count is the number of real candidates.
                if (pool[i] != -1) count++;
            }
            // A roll from 0 to 99 sets the odds: case 25 acts below 30 and case 26 below 60. Case
            // 27 ignores the roll and always acts.
            int chance = ResourceLoader.randomInt(100), tmp;
            switch (t) {
                case 25:
                    if (chance < 30) {
                        // Both branches read pool from index 0 onward, so they rely on the real
                        // entries being packed at the front of readyDiscards.
                        if (count == 1) {
                            for (int i = MahjongTable.wallPos; i < MahjongTable.wall.length; i++) {
                                // The first match is swapped into wall[wallPos]. Later matches
                                // swap equal values, so they change nothing. Example: the wall
                                // from wallPos reads 5, 12, 9, 12 with target 12; after the scan
                                // it reads 12, 5, 9, 12.
                                if (MahjongTable.wall[i] == pool[0]) { tmp = MahjongTable.wall[MahjongTable.wallPos]; MahjongTable.wall[MahjongTable.wallPos] = MahjongTable.wall[i]; MahjongTable.wall[i] = tmp; }
                            }
                        } else if (count > 1) {
                            wIdx = ResourceLoader.randomInt(count);
                            for (int i = MahjongTable.wallPos; i < MahjongTable.wall.length; i++) {
                                if (MahjongTable.wall[i] == pool[wIdx]) { tmp = MahjongTable.wall[MahjongTable.wallPos]; MahjongTable.wall[MahjongTable.wallPos] = MahjongTable.wall[i]; MahjongTable.wall[i] = tmp; }
                            }
                        }
                    }
                    break;
                case 26:
                    if (chance < 60) {
                        if (count == 1) {
                            for (int i = MahjongTable.wallPos; i < MahjongTable.wall.length; i++) {
                                if (MahjongTable.wall[i] == pool[0]) { tmp = MahjongTable.wall[MahjongTable.wallPos]; MahjongTable.wall[MahjongTable.wallPos] = MahjongTable.wall[i]; MahjongTable.wall[i] = tmp; }
                            }
                        } else if (count > 1) {
                            wIdx = ResourceLoader.randomInt(count);
                            for (int i = MahjongTable.wallPos; i < MahjongTable.wall.length; i++) {
                                if (MahjongTable.wall[i] == pool[wIdx]) { tmp = MahjongTable.wall[MahjongTable.wallPos]; MahjongTable.wall[MahjongTable.wallPos] = MahjongTable.wall[i]; MahjongTable.wall[i] = tmp; }
                            }
                        }
                    }
                    break;
                case 27:
                    // With no candidates (count 0), neither branch runs, even for the always-on
                    // case.
                    if (count == 1) {
                        for (int i = MahjongTable.wallPos; i < MahjongTable.wall.length; i++) {
                            if (MahjongTable.wall[i] == pool[0]) { tmp = MahjongTable.wall[MahjongTable.wallPos]; MahjongTable.wall[MahjongTable.wallPos] = MahjongTable.wall[i]; MahjongTable.wall[i] = tmp; }
                        }
                    } else if (count > 1) {
                        wIdx = ResourceLoader.randomInt(count);
                        for (int i = MahjongTable.wallPos; i < MahjongTable.wall.length; i++) {
                            if (MahjongTable.wall[i] == pool[wIdx]) { tmp = MahjongTable.wall[MahjongTable.wallPos]; MahjongTable.wall[MahjongTable.wallPos] = MahjongTable.wall[i]; MahjongTable.wall[i] = tmp; }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Cases 28 to 30 set timerH to 5, 10 or 15 and raise sealedB on every seat except who. Seats
     * are compared by reference, so only who itself is skipped.
     */
    public final void setOthersSkillCounter(MahjongSeat who) {
        switch (who.handType) {
            case 28:
                for (int i = 0; i < MahjongTable.seats.length; i++) {
                    if (MahjongTable.seats[i] != who) { MahjongTable.seats[i].timerH = 5; MahjongTable.seats[i].sealedB = true; }
                }
                break;
            case 29:
                for (int i = 0; i < MahjongTable.seats.length; i++) {
                    if (MahjongTable.seats[i] != who) { MahjongTable.seats[i].timerH = 10; MahjongTable.seats[i].sealedB = true; }
                }
                break;
            case 30:
                for (int i = 0; i < MahjongTable.seats.length; i++) {
                    if (MahjongTable.seats[i] != who) { MahjongTable.seats[i].timerH = 15; MahjongTable.seats[i].sealedB = true; }
                }
                break;
        }
    }

    /**
     * Cases 31 to 33 do the same with timerI and sealedC on every other seat.
     */
    public final void setOthersTimer(MahjongSeat who) {
        switch (who.handType) {
            case 31:
                for (int i = 0; i < MahjongTable.seats.length; i++) {
                    if (MahjongTable.seats[i] != who) { MahjongTable.seats[i].timerI = 5; MahjongTable.seats[i].sealedC = true; }
                }
                break;
            case 32:
                for (int i = 0; i < MahjongTable.seats.length; i++) {
                    if (MahjongTable.seats[i] != who) { MahjongTable.seats[i].timerI = 10; MahjongTable.seats[i].sealedC = true; }
                }
                break;
            case 33:
                for (int i = 0; i < MahjongTable.seats.length; i++) {
                    if (MahjongTable.seats[i] != who) { MahjongTable.seats[i].timerI = 15; MahjongTable.seats[i].sealedC = true; }
                }
                break;
        }
    }

    /**
     * Case 34 doubles the stakes both ways. A winner gains six or two times fan times unit, and a
     * loser pays the same six or two times.
     */
    public final void adjustScoreDouble(MahjongSeat who) {
        switch (who.handType) {
            case 34:
                if (who.declaredWin) {
                    // The win amount is chosen by the active player's huResult and huWithTile
                    // flags, not by who's own.
                    if (table.room.activePlayer.huResult) who.score += MahjongTable.fanTotal * table.scoreUnit * 2 * 3;
                    else if (table.room.activePlayer.huWithTile) who.score += MahjongTable.fanTotal * table.scoreUnit * 2;
                } else if (table.room.activePlayer.huResult) {
                    who.score -= MahjongTable.fanTotal * table.scoreUnit * 2 * 3;
                } else if (table.room.activePlayer.huWithTile && who.seatIndex == table.actingSeat) {
                    who.score -= MahjongTable.fanTotal * table.scoreUnit * 2;
                }
                break;
        }
    }

    /**
     * Cases 35 to 37 set timerH on the one target seat, the same timer that setOthersSkillCounter
     * sets. Here the flag raised is sealedD instead of sealedB, and it is raised only when a
     * target is found.
     */
    public final void setSkillCounter(MahjongSeat who) {
        int t = who.handType;
        MahjongSeat other = who;
        for (int j = 0; j < 4; j++) {
            if (MahjongTable.seats[j].seatIndex == who.kongTarget) { other = MahjongTable.seats[j]; other.sealedD = true; break; }
        }
        switch (t) {
            case 35: other.timerH = 5; break;
            case 36: other.timerH = 10; break;
            case 37: other.timerH = 15; break;
        }
    }

    /**
     * Cases 38 to 40 set timerI on the one target seat, the same timer as setOthersTimer, with
     * sealedE as the flag.
     */
    public final void setTimerCounter(MahjongSeat who) {
        int t = who.handType;
        MahjongSeat other = who;
        for (int j = 0; j < 4; j++) {
            if (MahjongTable.seats[j].seatIndex == who.kongTarget) { other = MahjongTable.seats[j]; other.sealedE = true; break; }
        }
        switch (t) {
            case 38: other.timerI = 5; break;
            case 39: other.timerI = 10; break;
            case 40: other.timerI = 15; break;
        }
    }

    /**
     * Gives 2, 2 and 3 tiles of three neighbouring indices from 27 to 30, then 6 random tiles from
     * indices 0 to 26, 13 in total.
     */
    private void applyTripleSet(MahjongSeat who) {
        int i = 27 + ResourceLoader.randomInt(4), s = 0;
        // The starting index is clamped so the run stays inside 27 to 30. For example, i = 27
        // covers 27, 28 and 29, while i = 30 falls to the else branch and covers 28, 29 and 30.
        if (i <= 28) {
            who.handCounts[i] += 2; who.handCounts[i + 1] += 2; who.handCounts[i + 2] += 3;
            MahjongTable.tileCounts[i] -= 2; MahjongTable.tileCounts[i + 1] -= 2; MahjongTable.tileCounts[i + 2] -= 3;
        } else {
            who.handCounts[i - 2] += 2; who.handCounts[i - 1] += 2; who.handCounts[i] += 3;
            MahjongTable.tileCounts[i - 2] -= 2; MahjongTable.tileCounts[i - 1] -= 2; MahjongTable.tileCounts[i] -= 3;
        }
        s = 0;
        // Retries until six draws hit indices with stock left.
        while (s < 6) {
            i = ResourceLoader.randomInt(27);
            if (MahjongTable.tileCounts[i] < 1) continue;
            who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
        }
    }

    /**
     * Uses the same offset in each of the three nine-wide ranges. For example, i = 4 gives 2 of
     * index 4, 2 of index 13 and 3 of index 22. Six random draws over all 42 indices follow, for
     * 13 tiles.
     */
    private void applyClusterPick(MahjongSeat who) {
        int i = ResourceLoader.randomInt(9), s = 0;
        who.handCounts[i] += 2; who.handCounts[i + 9] += 2; who.handCounts[i + 18] += 3;
        MahjongTable.tileCounts[i] -= 2; MahjongTable.tileCounts[i + 9] -= 2; MahjongTable.tileCounts[i + 18] -= 3;
        s = 0;
        while (s < 6) {
            i = ResourceLoader.randomInt(42);
            if (MahjongTable.tileCounts[i] < 1) continue;
            who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
        }
    }

    /**
     * Picks one of the three nine-wide ranges and gives one tile of each index there except two,
     * then six random tiles, 7 + 6 = 13.
     */
    private void applyGroupBonus(MahjongSeat who) {
        int i = ResourceLoader.randomInt(3), k = 0, s = 0;
        if (i == 0) {
            // The two skipped indices come from disjoint sub-ranges, here 0 to 4 and 5 to 8, so
            // they never coincide and exactly seven indices are dealt.
            int mine = ResourceLoader.randomInt(5); k = 5 + ResourceLoader.randomInt(4);
            for (s = 0; s < 9; s++) {
                if (s != mine && s != k) { who.handCounts[s]++; MahjongTable.tileCounts[s]--; }
            }
        } else if (i == 1) {
            k = 9 + ResourceLoader.randomInt(4); s = 13 + ResourceLoader.randomInt(5);
            for (int j = 9; j < 18; j++) {
                if (j != k && j != s) { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
            }
        } else if (i == 2) {
            k = 18 + ResourceLoader.randomInt(5); s = 23 + ResourceLoader.randomInt(4);
            for (int j = 18; j < 27; j++) {
                if (j != k && j != s) { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
            }
        }
        s = 0;
        while (s < 6) {
            i = ResourceLoader.randomInt(42);
            if (MahjongTable.tileCounts[i] < 1) continue;
            who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
        }
    }

    /**
     * Within one nine-wide range, skips one index, doubles two others and gives one of each of the
     * rest. That makes 8 + 2 = 10 tiles; three random draws bring the total to 13.
     */
    private void applyExtendedGroup(MahjongSeat who) {
        int i = ResourceLoader.randomInt(3), k = 0, s = 0, m = 0;
        if (i == 0) {
            // The skipped and doubled indices come from non-overlapping sub-ranges, here 0 to 2, 3
            // to 4 and 5 to 8, so the counts above always hold.
            s = ResourceLoader.randomInt(3); k = 3 + ResourceLoader.randomInt(2); m = 5 + ResourceLoader.randomInt(4);
            for (int j = 0; j < 9; j++) {
                if (j != s) {
                    if (j == k || j == m) { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                    else { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
                }
            }
        } else if (i == 1) {
            k = 9 + ResourceLoader.randomInt(2); s = 11 + ResourceLoader.randomInt(2); m = 13 + ResourceLoader.randomInt(5);
            for (int j = 9; j < 18; j++) {
                if (j != k) {
                    if (j == s || j == m) { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                    else { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
                }
            }
        } else if (i == 2) {
            k = 18 + ResourceLoader.randomInt(3); s = 21 + ResourceLoader.randomInt(2); m = 23 + ResourceLoader.randomInt(4);
            for (int j = 18; j < 27; j++) {
                if (j != k) {
                    if (j == s || j == m) { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                    else { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
                }
            }
        }
        s = 0;
        while (s < 3) {
            i = ResourceLoader.randomInt(42);
            if (MahjongTable.tileCounts[i] < 1) continue;
            who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
        }
    }

    /**
     * Deals five pairs of random kinds from indices 0 to 33, then three single tiles from all 42
     * indices.
     */
    private void applyPairDraw(MahjongSeat who) {
        int s = 0, i = 0;
        s = 0;
        while (s < 5) {
            i = ResourceLoader.randomInt(34);
            // A pair needs at least two in stock, so an index with only one tile left is skipped
            // and redrawn.
            if (MahjongTable.tileCounts[i] < 2) continue;
            who.handCounts[i] += 2; MahjongTable.tileCounts[i] -= 2; s++;
        }
        s = 0; i = 0;
        while (s < 3) {
            i = ResourceLoader.randomInt(42);
            if (MahjongTable.tileCounts[i] < 1) continue;
            who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
        }
    }

    /**
     * Gives a run of four neighbouring indices inside one nine-wide range, three each of the first
     * three and two of the last. That is 11 tiles, and two random draws make 13.
     */
    private void applyTripleBlock(MahjongSeat who) {
        int i = ResourceLoader.randomInt(3), k = 0, s = 0;
        if (i == 0) {
            // The start is kept at offset 0 to 5 within its range so the four indices never cross
            // into the next range. For example, s = 5 covers indices 5 to 8.
            s = ResourceLoader.randomInt(6);
            for (int j = 0; j < 4; j++) {
                if (j == 3) { who.handCounts[s + j] += 2; MahjongTable.tileCounts[s + j] -= 2; }
                else { who.handCounts[s + j] += 3; MahjongTable.tileCounts[s + j] -= 3; }
            }
        } else if (i == 1) {
            k = 9 + ResourceLoader.randomInt(6);
            for (int j = 0; j < 4; j++) {
                if (j == 3) { who.handCounts[k + j] += 2; MahjongTable.tileCounts[k + j] -= 2; }
                else { who.handCounts[k + j] += 3; MahjongTable.tileCounts[k + j] -= 3; }
            }
        } else if (i == 2) {
            k = 18 + ResourceLoader.randomInt(6);
            for (int j = 0; j < 4; j++) {
                if (j == 3) { who.handCounts[k + j] += 2; MahjongTable.tileCounts[k + j] -= 2; }
                else { who.handCounts[k + j] += 3; MahjongTable.tileCounts[k + j] -= 3; }
            }
        }
        s = 0;
        while (s < 2) {
            i = ResourceLoader.randomInt(42);
            if (MahjongTable.tileCounts[i] < 1) continue;
            who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
        }
    }

    /**
     * Builds the hand mostly from indices 27 to 33. All three branches total 13: 11 + 2, 8 + 5, or
     * 8 + 5 fixed tiles.
     */
    private void applyRunDistribution(MahjongSeat who) {
        int i = ResourceLoader.randomInt(3), k = 0, s = 0;
        if (i == 0) {
            k = 27 + ResourceLoader.randomInt(4);
            for (int j = 27; j < 31; j++) {
                if (j == k) { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                else { who.handCounts[j] += 3; MahjongTable.tileCounts[j] -= 3; }
            }
            s = 0;
            while (s < 2) {
                i = ResourceLoader.randomInt(27);
                if (MahjongTable.tileCounts[i] < 1) continue;
                who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
            }
        } else if (i == 1) {
            k = 31 + ResourceLoader.randomInt(3);
            for (int j = 31; j < 34; j++) {
                if (j == k) { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                else { who.handCounts[j] += 3; MahjongTable.tileCounts[j] -= 3; }
            }
            s = 0;
            while (s < 5) {
                i = ResourceLoader.randomInt(27);
                if (MahjongTable.tileCounts[i] < 1) continue;
                who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
            }
        } else if (i == 2) {
            // k and s come from 27 to 28 and 29 to 30, so they never coincide. s is skipped, k
            // gets 2, and the remaining index gets 3, for 8 tiles.
            k = 27 + ResourceLoader.randomInt(2);
            s = 29 + ResourceLoader.randomInt(2);
            for (int j = 27; j < 31; j++) {
                if (j == s) continue;
                if (j == k) { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                else { who.handCounts[j] += 3; MahjongTable.tileCounts[j] -= 3; }
            }
            k = 31 + ResourceLoader.randomInt(3);
            // Whichever of 31 to 33 is drawn is left out, and the other two get 2 and 3. For
            // example, k = 32 gives 2 of index 31 and 3 of index 33.
            if (k == 31) { who.handCounts[k + 1] += 2; who.handCounts[k + 2] += 3; MahjongTable.tileCounts[k + 1] -= 2; MahjongTable.tileCounts[k + 2] -= 3; }
            else if (k == 32) { who.handCounts[k - 1] += 2; who.handCounts[k + 1] += 3; MahjongTable.tileCounts[k - 1] -= 2; MahjongTable.tileCounts[k + 1] -= 3; }
            else if (k == 33) { who.handCounts[k - 1] += 2; who.handCounts[k - 2] += 3; MahjongTable.tileCounts[k - 1] -= 2; MahjongTable.tileCounts[k - 2] -= 3; }
        }
    }

    /**
     * Either three each of 27 to 30 plus one random tile, three each of 31 to 33 plus four random
     * tiles, or a seven-index stretch of one suited range. Each totals 13.
     */
    private void applyWildDistribution(MahjongSeat who) {
        int i = ResourceLoader.randomInt(3), k = 0, s = 0;
        if (i == 0) {
            for (int j = 27; j < 31; j++) { who.handCounts[j] += 3; MahjongTable.tileCounts[j] -= 3; }
            // Redraws until the chosen index from 0 to 26 has stock, then takes that single tile.
            do { k = ResourceLoader.randomInt(27); } while (MahjongTable.tileCounts[k] < 1);
            who.handCounts[k]++; MahjongTable.tileCounts[k]--;
        } else if (i == 1) {
            for (int j = 31; j < 34; j++) { who.handCounts[j] += 3; MahjongTable.tileCounts[j] -= 3; }
            s = 0;
            while (s < 4) {
                i = ResourceLoader.randomInt(27);
                if (MahjongTable.tileCounts[i] < 1) continue;
                who.handCounts[i]++; MahjongTable.tileCounts[i]--; s++;
            }
        } else if (i == 2) {
            k = ResourceLoader.randomInt(3);
            if (k == 0) {
                // The stretch s to s + 6 stays inside indices 0 to 8, and one index in it gets one
                // tile while the other six get two, 1 + 12 = 13. For example, s = 2 with offset 3
                // gives one tile of index 5.
                s = ResourceLoader.randomInt(3); i = s + ResourceLoader.randomInt(5);
                for (int j = s; j < s + 7; j++) {
                    if (j == i) { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
                    else { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                }
            } else if (k == 1) {
                s = 9 + ResourceLoader.randomInt(3); i = s + ResourceLoader.randomInt(5);
                for (int j = s; j < s + 7; j++) {
                    if (j == i) { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
                    else { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                }
            } else if (k == 2) {
                s = 18 + ResourceLoader.randomInt(3); i = s + ResourceLoader.randomInt(5);
                for (int j = s; j < s + 7; j++) {
                    if (j == i) { who.handCounts[j]++; MahjongTable.tileCounts[j]--; }
                    else { who.handCounts[j] += 2; MahjongTable.tileCounts[j] -= 2; }
                }
            }
        }
    }
}
