/*
 * Static predicates that each read one MahjongSeat's per-kind counts (tileCounts, sometimes
 * handCounts), a few of its status fields and some MahjongTable statics, then report whether a
 * tile pattern or winning condition holds. No method here assigns to the seat or the table, so the
 * checks can be called in any order. Most of them walk tileCounts suit by suit with the index k *
 * 9 + position and test exact counts, minimum counts or emptiness. The wait checks take the
 * winning kind from table.lastTileKind when huWithTile is set, and from the seat's drawnTile when
 * huResult is set. hasSingleHonorsWithIsolatedSingles is the only method that calls another method
 * in this class.
 */
package com.obvilio.game;

// tileCounts and handCounts: indices 0-26 hold three suits of nine tiles, 27-33 the honor tiles.
public final class HandPatterns {

    /**
     * Returns true only when each of indices 27-30 holds at least three tiles. The first index
     * below three ends the scan with false.
     */
    public static final boolean onlyLowNumbers(MahjongSeat s0)   {
        int i;

        for (i = 27; i < 31; i++) {
            if (s0.tileCounts[i] < 3)
                return false;
        }

        return true;
    }
    /**
     * Same test over indices 31-33. Counts of 3, 4, 3 there pass, and 3, 2, 3 fails.
     */
    public static final boolean hasFullSuitRun(MahjongSeat s0)   {
        int i;

        for (i = 31; i < 34; i++) {
            if (s0.tileCounts[i] < 3)
                return false;
        }

        return true;
    }
    /**
     * Sums the counts at indices 10, 11, 12, 14, 16 and 32 and needs at least 14. For example,
     * four each at 10, 11 and 12 plus two at 14 gives 14 and passes, while 13 fails.
     */
    public static final boolean hasDoubleRunPattern(MahjongSeat s0)   {
        int total = 0;

        // The != 0 guards do not change the sum, because adding a zero count leaves it unchanged.
        if (s0.tileCounts[10] != 0)
            total += s0.tileCounts[10];
        if (s0.tileCounts[11] != 0)
            total += s0.tileCounts[11];
        if (s0.tileCounts[12] != 0)
            total += s0.tileCounts[12];
        if (s0.tileCounts[14] != 0)
            total += s0.tileCounts[14];
        if (s0.tileCounts[16] != 0)
            total += s0.tileCounts[16];
        if (s0.tileCounts[32] != 0)
            total += s0.tileCounts[32];

        if (total < 14)
            return false;

        return true;
    }
    /**
     * Looks for one suit whose first and last positions each hold three or more and whose
     * positions 1-7 each hold at least one, so that suit has at least 3 + 7 + 3 = 13 tiles. The
     * suits are tried in order, and the first match returns true.
     */
    public static final boolean hasMixedRunPattern(MahjongSeat s0)   {
        int k;

        for (k = 0; k < 3; k++) {
            // The < 3 test just below already covers this zero test: a count of 0, 1 or 2 at
            // position 0 skips the suit either way.
            if (s0.tileCounts[k * 9 + 0] == 0)
                continue;
            if (s0.tileCounts[k * 9 + 0] < 3)
                continue;
            if (s0.tileCounts[k * 9 + 1] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 2] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 3] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 4] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 5] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 6] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 7] < 1)
                continue;
            if (s0.tileCounts[k * 9 + 8] < 3)
                continue;
            return true;
        }

        return false;
    }
    /**
     * True when every kind is either absent or held exactly four times. An empty hand passes, and
     * any count of 1-3 at any index fails at once.
     */
    public static final boolean isCenteredCount(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 34; i++) {
            if (s0.tileCounts[i] == 0)
                continue;
            if (s0.tileCounts[i] != 4)
                return false;
        }

        return true;
    }
    /**
     * Finds seven neighbouring positions in one suit, each held exactly twice. Only starts at
     * positions 0-2 are tried, because a run of seven starting at position 3 would pass position
     * 8.
     */
    public static final boolean hasPungAcrossSuits(MahjongSeat s0)   {
        int k, i, j;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 3; i++) {
                if (s0.tileCounts[k * 9 + i] == 2) {
                    // The inner loop breaks at the first position not held twice, so reaching j ==
                    // 7 means positions i+1 through i+6 all passed. For example, a start of 1 with
                    // positions 1-7 at two each reaches j == 7; a 3 at position 4 breaks the loop
                    // at j == 3.
                    for (j = 1; j < 7; j++) {
                        if (s0.tileCounts[k * 9 + i + j] != 2)
                            break;
                    }
                    if (j == 7)
                        return true;
                }
            }
        }

        return false;
    }
    /**
     * Needs exactly one tile at each of indices 0, 8, 9, 17, 19 and 26, then each honour index
     * 27-33 held once or twice. An empty or tripled honour fails. No other suit index, index 18
     * included, is examined.
     */
    public static final boolean hasThreeHandTriplets(MahjongSeat s0)   {
        int i;

        if (s0.tileCounts[0] != 1)
            return false;
        if (s0.tileCounts[8] != 1)
            return false;
        if (s0.tileCounts[9] != 1)
            return false;
        if (s0.tileCounts[17] != 1)
            return false;
        if (s0.tileCounts[19] != 1)
            return false;
        if (s0.tileCounts[26] != 1)
            return false;

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 1 || s0.tileCounts[i] == 2)
                continue;
            return false;
        }

        return true;
    }
    /**
     * The scan covers 0-33, but the modulo test skips every index with i % 9 of 0 or 8. Among the
     * honours only 27 is skipped (27 % 9 == 0), so 28-33 must be empty while 27 may hold anything.
     * In the suits, only positions 0 and 8 may be non-empty.
     */
    public static final boolean isIsolatedSingles(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 34; i++) {
            if (i % 9 == 0 || i % 9 == 8) continue;
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * Each of indices 27-30 must hold two or three tiles, and their sum must be at least 11, so at
     * most one of the four can be a pair. For example, 3, 3, 3, 2 sums to 11 and passes; 3, 3, 2,
     * 2 sums to 10 and fails.
     */
    public static final boolean hasColumnPattern(MahjongSeat s0)   {
        int total = 0;
        int i;

        for (i = 27; i < 31; i++) {
            if (s0.tileCounts[i] < 2)
                return false;
            if (s0.tileCounts[i] > 3)
                return false;
            total += s0.tileCounts[i];
        }
        if (total < 11)
            return false;

        return true;
    }
    /**
     * Same shape over indices 31-33 with a floor of 8. Counts of 3, 3, 2 pass and 3, 2, 2 (sum 7)
     * fail. A 4 or a 1 anywhere fails before the sum is checked.
     */
    public static final boolean onlyUpperNumbers(MahjongSeat s0)   {
        int total = 0;
        int i;

        for (i = 31; i < 34; i++) {
            if (s0.tileCounts[i] < 2)
                return false;
            if (s0.tileCounts[i] > 3)
                return false;
            total += s0.tileCounts[i];
        }
        if (total < 8)
            return false;

        return true;
    }
    /**
     * True when no suit index 0-26 holds a tile. Honour counts are not checked, so an empty hand
     * also passes.
     */
    public static final boolean onlyLowerNumbers(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        return true;
    }
    /**
     * A concealedKongStat of exactly 4 returns true before anything else is checked. Otherwise any
     * non-zero pongStat rejects, and the hand needs exactly four kinds held exactly three times.
     * This scan runs to tileCounts.length rather than a fixed 34, and a kind held four times is
     * not counted.
     */
    public static final boolean hasThreeWindPungs(MahjongSeat s0)   {
        int i;

        if (s0.concealedKongStat == 4)
            return true;

        if (s0.pongStat != 0)
            return false;

        i = 0;

        for (int j = 0; j < s0.tileCounts.length; j++) {
            if (s0.tileCounts[j] == 3)
                i++;
        }
        if (i != 4)
            return false;

        return true;
    }
    /**
     * In one suit, positions 0, 1, 2, 4, 6, 7 and 8 must each hold exactly two. Positions 3 and 5
     * are never examined, so they may hold any count.
     */
    public static final boolean hasStraightThroughSuits(MahjongSeat s0)   {
        int k;

        for (k = 0; k < 3; k++) {
            if (s0.tileCounts[k * 9 + 0] != 2)
                continue;
            if (s0.tileCounts[k * 9 + 1] != 2)
                continue;
            if (s0.tileCounts[k * 9 + 2] != 2)
                continue;
            if (s0.tileCounts[k * 9 + 4] != 2)
                continue;
            if (s0.tileCounts[k * 9 + 6] != 2)
                continue;
            if (s0.tileCounts[k * 9 + 7] != 2)
                continue;
            if (s0.tileCounts[k * 9 + 8] != 2)
                continue;
            return true;
        }

        return false;
    }
    /**
     * True when some suit has three neighbouring positions each holding four tiles. Starts run 0-6
     * so the third position stays inside the suit.
     */
    public static final boolean lacksFirstSuitPattern(MahjongSeat s0)   {
        int k, i;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 7; i++) {
                if (
                    s0.tileCounts[k * 9 + i + 0] == 4 && 
                    s0.tileCounts[k * 9 + i + 1] == 4 &&
                    s0.tileCounts[k * 9 + i + 2] == 4)
                    return true;
            }
        }

        return false;
    }
    /**
     * Looks for four neighbouring positions of one suit, each held exactly three times. Starts 0-5
     * keep i + 3 at or below position 8, and a count of 4 anywhere in the run breaks the match.
     */
    public static final boolean hasTripleSuitBlock(MahjongSeat s0)   {
        int k, i;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 6; i++) {
                if (
                    s0.tileCounts[k * 9 + i]     == 3 && 
                    s0.tileCounts[k * 9 + i + 1] == 3 && 
                    s0.tileCounts[k * 9 + i + 2] == 3 && 
                    s0.tileCounts[k * 9 + i + 3] == 3
                ) return true;
            }
        }

        return false;
    }
    public static final boolean hasLinkedPungs(MahjongSeat s0)   {
        int k, i;

        // six neighbouring tiles of one suit with counts of at least 1,2,3,3,2,1
        for (k = 0; k < 3; k++) {
            // Starts 0-3 keep the sixth position, i + 5, inside the suit. The != 0 test on the
            // first position is the same as >= 1.
            for (i = 0; i < 4; i++) {
                if (s0.tileCounts[k * 9 + i] != 0 &&
                    s0.tileCounts[k * 9 + i + 1] >= 2 &&
                    s0.tileCounts[k * 9 + i + 2] >= 3 &&
                    s0.tileCounts[k * 9 + i + 3] >= 3 &&
                    s0.tileCounts[k * 9 + i + 4] >= 2 &&
                    s0.tileCounts[k * 9 + i + 5] >= 1)
                    return true;
            }
        }

        // a whole suit with counts of at least 1,1,2,1,2,1,2,1,1
        for (k = 0; k < 3; k++) {
            // The minimums in this whole-suit test add up to 12, so a matching suit holds at least
            // 12 tiles.
            if (s0.tileCounts[k * 9 + 0] != 0 &&
                s0.tileCounts[k * 9 + 1] >= 1 &&
                s0.tileCounts[k * 9 + 2] >= 2 &&
                s0.tileCounts[k * 9 + 3] >= 1 &&
                s0.tileCounts[k * 9 + 4] >= 2 &&
                s0.tileCounts[k * 9 + 5] >= 1 &&
                s0.tileCounts[k * 9 + 6] >= 2 &&
                s0.tileCounts[k * 9 + 7] >= 1 &&
                s0.tileCounts[k * 9 + 8] >= 1)
                return true;
        }

        return false;
    }

    /**
     * True when concealedKongStat or kongStat is exactly 3. It returns false only when both differ
     * from 3.
     */
    public static final boolean isNoneLeft(MahjongSeat s0)   {
        if (s0.concealedKongStat != 3 &&
            s0.kongStat != 3)
            return false;

        return true;
    }

    /**
     * Only positions 0 and 8 of each suit may be non-empty. Unlike isIsolatedSingles, this never
     * looks at the honour indices, so honours of any count are allowed.
     */
    public static final boolean hasOnlySuitTerminals(MahjongSeat s0)   {

        int i;

        for (i = 0; i < 27; i++) {
            if (i % 9 == 0 || i % 9 == 8) continue;
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * A count of 2 adds one pair and a count of 4 adds two pairs, while counts of 1 or 3 only
     * raise the total. Seven pairs already need 14 tiles, so the test amounts to exactly 14 tiles
     * with no strays. For example, five kinds at 2 and one kind at 4 give 7 pairs and 14 tiles,
     * which is true; seven pairs plus one single give 15 tiles, which is false.
     */
    public static final boolean isSevenPairs(MahjongSeat s0)   {
        int pairs = 0;
        int total = 0;
        int i;

        for (i = 0; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            total += s0.tileCounts[i];
            if (s0.tileCounts[i] == 2)
                pairs++;
            else if (s0.tileCounts[i] == 4)
                pairs += 2;
        }

        if (pairs == 7 && total <= 14)
            return true;

        return false;
    }
    /**
     * Runs hasIsolatedSuitSingles first. Only if it passes does this count honours held exactly
     * once, and all seven honour indices 27-33 must be singles. That helper already rejects any
     * honour count above one.
     */
    public static final boolean hasSingleHonorsWithIsolatedSingles(MahjongSeat s0)   {
        int i;
        int singles = 0;

        if (hasIsolatedSuitSingles(s0)) {
            for (i = 27; i < 34; i++) {
                if (s0.tileCounts[i] == 1)
                    singles++;
            }
            if (singles == 7)
                return true;
        }

        return false;
    }
    /**
     * In the suits only positions 1, 3, 5 and 7 may hold tiles: positions 0, 2, 4, 6 and 8 must be
     * empty, and so must every honour. An empty hand returns true.
     */
    public static final boolean hasOnlyEvenNumbers(MahjongSeat s0)   {

        int i;

        for (i = 0; i < 27; i++) {
            if (i % 9 == 1 || i % 9 == 3 || i % 9 == 5 || i % 9 == 7)
                continue;
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * k holds the first non-empty suit index, which fixes the block of nine (0-8, 9-17 or 18-26)
     * that every later suit tile must fall in. Any honour fails. An empty hand leaves k at -1 and
     * returns true.
     */
    public static final boolean isSingleSuitOnly(MahjongSeat s0)   {
        int k;
        int i;

        k = -1;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] == 0) continue;

            // For example, a first tile at 10 sets k = 10, and a later tile at 20 falls past 17
            // and returns false.
            if (k == -1)
                k = i;
            else if (k < 9) {
                if (i >= 9)
                    return false;
            }
            else if (k >= 9 && k < 18) {
                if (i < 9)
                    return false;
                if (i >= 18)
                    return false;
            }
            else if (k >= 18 && k < 27) {
                if (i < 18)
                    return false;
            }
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * For a position held exactly three times, looks for the next two positions each held three or
     * more or, when i > 1, the two positions before it. For example, counts 3, 4, 3 at positions
     * 2, 3, 4 match from i = 2. Starts stop at 6 so i + 2 stays inside the suit.
     */
    public static final boolean hasPungRun(MahjongSeat s0)   {
        int k;
        int i;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 7; i++) {
                if (s0.tileCounts[k * 9 + i] != 3)
                    continue;

                if (s0.tileCounts[k * 9 + i + 1] >= 3 && 
                    s0.tileCounts[k * 9 + i + 2] >= 3) {
                    return true;
                }

                // i > 1 keeps i - 2 at position 0 or above, so the backward look never leaves the
                // suit.
                if (i > 1) {
                    if (s0.tileCounts[k * 9 + i - 1] >= 3 &&
                        s0.tileCounts[k * 9 + i - 2] >= 3) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    /**
     * A stricter form of hasPungRun: three neighbouring positions must each be held exactly three
     * times, so a 4 anywhere in the run breaks it.
     */
    public static final boolean hasExactPungRun(MahjongSeat s0)   {
        int k;
        int i;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 7; i++) {
                if (
                    s0.tileCounts[k * 9 + i]     == 3 && 
                    s0.tileCounts[k * 9 + i + 1] == 3 && 
                    s0.tileCounts[k * 9 + i + 2] == 3
                ) return true;
            }
        }

        return false;
    }
    /**
     * Suit tiles may sit only at positions 6-8, and honours must be empty. For example, index 15
     * has 15 % 9 == 6 and passes. An empty hand returns true.
     */
    public static final boolean hasOnlySevenToNine(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] == 0) continue;
            if (i % 9 >= 6) continue;
            return false;
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * Suit tiles may sit only at positions 3-5, enforced by rejecting any i % 9 below 3 or above
     * 5. Honours must be empty.
     */
    public static final boolean hasOnlyFourToSix(MahjongSeat s0)   {

        int i;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] == 0) continue;
            if (i % 9 < 3)
                return false;
            if (i % 9 > 5)
                return false;
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * Suit tiles may sit only at positions 0-2, and honours must be empty. An empty hand returns
     * true.
     */
    public static final boolean hasOnlyOneToThree(MahjongSeat s0)   {

        int i;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] == 0) continue;
            if (i % 9 > 2)
                return false;
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * c counts the run of non-empty positions from position 0 of a suit and stops at the first
     * empty one, so c == 9 means all nine positions are held. c is reset before the next suit.
     */
    public static final boolean hasFullStraight(MahjongSeat s0)   {
        int k, i;
        int c;

        c = 0;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 9; i++) {
                if (s0.tileCounts[k * 9 + i] == 0)
                    break;
                c++;
            }
            if (c == 9)
                return true;
            c = 0;
        }

        return false;
    }
    /**
     * Tries index 4, then 13, then 22 as a pair, each needing a count of exactly two. For the
     * first index that is a pair, the other two suits must hold exactly one at positions 0, 1, 2,
     * 6, 7 and 8, and that result is returned at once without trying the later indices. For
     * example, tileCounts[4] == 2 with suit two holding a 2 at position 0 returns false.
     */
    public static final boolean hasEdgeRunsWithCenterPair(MahjongSeat s0)   {
        int m;
        int k;

        m = s0.tileCounts[4];

        if (m == 2) {
            for (k = 0; k < 3; k++) {
                // The suit that holds the pair is skipped, so its positions other than 4 are not
                // examined.
                if (k == 0)
                    continue;

                if (s0.tileCounts[k * 9 + 0] != 1 ||
                    s0.tileCounts[k * 9 + 1] != 1 ||
                    s0.tileCounts[k * 9 + 2] != 1 ||
                    s0.tileCounts[k * 9 + 6] != 1 ||
                    s0.tileCounts[k * 9 + 7] != 1 ||
                    s0.tileCounts[k * 9 + 8] != 1)
                    return false;
            }

            return true;
        }

        m = s0.tileCounts[13];

        if (m == 2) {
            for (k = 0; k < 3; k++) {
                if (k == 1)
                    continue;
                if (s0.tileCounts[k * 9 + 0] != 1)
                    return false;
                if (s0.tileCounts[k * 9 + 1] != 1)
                    return false;
                if (s0.tileCounts[k * 9 + 2] != 1)
                    return false;
                if (s0.tileCounts[k * 9 + 6] != 1)
                    return false;
                if (s0.tileCounts[k * 9 + 7] != 1)
                    return false;
                if (s0.tileCounts[k * 9 + 8] != 1)
                    return false;
            }

            return true;
        }

        m = s0.tileCounts[22];

        if (m == 2) {
            for (k = 0; k < 3; k++) {
                if (k == 2) continue;

                if (s0.tileCounts[k * 9 + 0] != 1 ||
                    s0.tileCounts[k * 9 + 1] != 1 ||
                    s0.tileCounts[k * 9 + 2] != 1 ||
                    s0.tileCounts[k * 9 + 6] != 1 ||
                    s0.tileCounts[k * 9 + 7] != 1 ||
                    s0.tileCounts[k * 9 + 8] != 1)
                    return false;
            }

            return true;
        }

        return false;
    }
    public static final boolean hasShortLinkedPattern(MahjongSeat s0)   {
        int k, i;

        // five neighbouring tiles of one suit with counts of at least 1,2,3,2,1
        for (k = 0; k < 3; k++) {
            // Starts 0-4 keep position i + 4 inside the suit.
            for (i = 0; i < 5; i++) {
                if (s0.tileCounts[k * 9 + i] != 0 &&
                    s0.tileCounts[k * 9 + i + 1] >= 2 &&
                    s0.tileCounts[k * 9 + i + 2] >= 3 &&
                    s0.tileCounts[k * 9 + i + 3] >= 2 &&
                    s0.tileCounts[k * 9 + i + 4] >= 1)
                    return true;
            }
        }

        // seven neighbouring tiles of one suit with counts of at least 1,1,2,1,2,1,1
        for (k = 0; k < 3; k++) {
            // Starts 0-2 keep position i + 6 inside the suit. The != 0 test on the first position
            // is the same as >= 1.
            for (i = 0; i < 3; i++) {
                if (s0.tileCounts[k * 9 + i] != 0 &&
                    s0.tileCounts[k * 9 + i + 1] >= 1 &&
                    s0.tileCounts[k * 9 + i + 2] >= 2 &&
                    s0.tileCounts[k * 9 + i + 3] >= 1 &&
                    s0.tileCounts[k * 9 + i + 4] >= 2 &&
                    s0.tileCounts[k * 9 + i + 5] >= 1 &&
                    s0.tileCounts[k * 9 + i + 6] >= 1)
                    return true;
            }
        }

        return false;
    }
    /**
     * Honours must be empty, and in each suit positions 0, 1, 7 and 8 must be empty. The counts at
     * positions 2, 3, 5 and 6 are summed, and if any of them is non-empty, position 4 must be
     * non-empty. Position 4 must equal half that sum, rounded down. At least one suit must have
     * position 4 non-empty.
     */
    public static final boolean hasBalancedMiddleTiles(MahjongSeat s0)   {
        int k, i;
        int total;

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        for (k = 0; k < 3; k++) {
            total = 0;

            // i stays below 9 here, so i % 9 is simply i.
            for (i = 0; i < 9; i++) {
                if (i % 9 == 0 ||
                    i % 9 == 1 ||
                    i % 9 == 7 ||
                    i % 9 == 8) {
                    if (s0.tileCounts[k * 9 + i] != 0)
                        return false;
                    continue;
                }

                if (i % 9 == 4)
                    continue;

                if (s0.tileCounts[k * 9 + i] == 0)
                    continue;

                if (s0.tileCounts[k * 9 + 4] == 0)
                    return false;

                total += s0.tileCounts[k * 9 + i];
            }

            // For example, positions 3 and 5 at one each give a total of 2, so position 4 must be
            // 1. A lone 3 at position 2 gives a total of 3, and 3 / 2 is 1, so position 4 must
            // also be 1. An empty suit passes with a total of 0 and position 4 at 0.
            if (s0.tileCounts[k * 9 + 4] != total / 2)
                return false;
        }

        // Without this check, a hand with no tiles at all would pass every per-suit test above.
        if (s0.tileCounts[4] == 0 &&
            s0.tileCounts[13] == 0 &&
            s0.tileCounts[22] == 0)
            return false;

        return true;
    }
    /**
     * The same position must be held exactly three times in all three suits. A 4 in any suit
     * fails.
     */
    public static final boolean hasSamePungInAllSuits(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 9; i++) {
            if (s0.tileCounts[i] == 3 &&
                s0.tileCounts[i + 9] == 3 &&
                s0.tileCounts[i + 18] == 3)
                return true;
        }

        return false;
    }
    /**
     * Counts kinds held exactly three times in handCounts, not tileCounts, and needs exactly
     * three. Four such kinds give false, and a kind held four times is not counted.
     */
    public static final boolean hasThreeConcealedPungs(MahjongSeat s0)   {
        int k;
        int j;

        k = 0;

        for (j = 0; j < 34; j++) {
            if (s0.handCounts[j] == 3)
                k++;
        }

        if (k == 3)
            return true;

        return false;
    }
    /**
     * Each honour may hold at most one tile. The scan then walks positions 0-8 of the first suit
     * only: a position held once adds to k and needs the positions within two places of it in that
     * suit empty, plus the same position in suits two and three empty. A position held more than
     * once fails. At least one and at most three such singles must be found.
     */
    public static final boolean hasIsolatedSuitSingles(MahjongSeat s0)   {
        int k, j;

        k = 0;

        for (j = 27; j < 34; j++) {
            if (s0.tileCounts[j] > 1)
                return false;
        }

        // Suits two and three are examined only at positions where suit one has a single. Their
        // tiles at other positions are not looked at.
        for (j = 0; j < 9; j++) {

            // The end positions check only the neighbours that exist: position 0 checks 1 and 2,
            // position 1 checks 0, 2 and 3, position 7 checks 5, 6 and 8, and position 8 checks 6
            // and 7. Positions 2-6 check two places on both sides.
            if (j == 0) {
                if (s0.tileCounts[j] == 1) {
                    k++;

                    if (s0.tileCounts[j + 1] != 0 ||
                        s0.tileCounts[j + 2] != 0)
                        return false;

                    if (s0.tileCounts[j + 9] > 0 ||
                        s0.tileCounts[j + 18] > 0)
                        return false;

                    continue;
                }

                if (s0.tileCounts[j] > 1)
                    return false;

                continue;
            }

            if (j == 1) {
                if (s0.tileCounts[j] == 1) {
                    k++;

                    if (s0.tileCounts[j - 1] != 0 ||
                        s0.tileCounts[j + 1] != 0 ||
                        s0.tileCounts[j + 2] != 0)
                        return false;

                    if (s0.tileCounts[j + 9] > 0 ||
                        s0.tileCounts[j + 18] > 0)
                        return false;

                    continue;
                }

                if (s0.tileCounts[j] > 1)
                    return false;

                continue;
            }

            if (j == 7) {
                if (s0.tileCounts[j] == 1) {
                    k++;

                    if (s0.tileCounts[j + 1] != 0 ||
                        s0.tileCounts[j - 1] != 0 ||
                        s0.tileCounts[j - 2] != 0)
                        return false;

                    if (s0.tileCounts[j + 9] > 0 ||
                        s0.tileCounts[j + 18] > 0)
                        return false;

                    continue;
                }

                if (s0.tileCounts[j] > 1)
                    return false;

                continue;
            }

            if (j == 8) {
                if (s0.tileCounts[j] == 1) {
                    k++;

                    if (s0.tileCounts[j - 1] != 0 ||
                        s0.tileCounts[j - 2] != 0)
                        return false;

                    if (s0.tileCounts[j + 9] > 0 ||
                        s0.tileCounts[j + 18] > 0)
                        return false;

                    continue;
                }

                if (s0.tileCounts[j] > 1)
                    return false;

                continue;
            }

            if (s0.tileCounts[j] == 1) {
                k++;

                if (s0.tileCounts[j + 2] != 0 ||
                    s0.tileCounts[j + 1] != 0 ||
                    s0.tileCounts[j - 1] != 0 ||
                    s0.tileCounts[j - 2] != 0)
                    return false;
                    
                if (s0.tileCounts[j + 9] > 0 ||
                    s0.tileCounts[j + 18] > 0)
                    return false;

                continue;
            }

            if (s0.tileCounts[j] > 1)
                return false;
        }

        // For example, singles at positions 0, 4 and 8 of suit one, with the gaps and the matching
        // positions of the other suits empty, give k == 3 and true. A hand with no single in suit
        // one gives k == 0 and false.
        if (k == 0)
            return false;

        if (k > 3)
            return false;

        return true;
    }
    public static final boolean hasKnittedStraight(MahjongSeat s0)   {

        // each suit holds one of the positions 1-4-7, 2-5-8 or 3-6-9, all three used
        if (s0.tileCounts[0] > 0 && s0.tileCounts[3] > 0 && s0.tileCounts[6] > 0) {
            // Once suit two holds this first group, the else branch is not tried, even if suit
            // three then fails.
            if (s0.tileCounts[10] > 0 && s0.tileCounts[13] > 0 && s0.tileCounts[16] > 0) {
                if (s0.tileCounts[20] > 0 && s0.tileCounts[23] > 0 && s0.tileCounts[26] > 0)
                    return true;
            }
            else if (s0.tileCounts[11] > 0 && s0.tileCounts[14] > 0 && s0.tileCounts[17] > 0 &&
                     s0.tileCounts[19] > 0 && s0.tileCounts[22] > 0 && s0.tileCounts[25] > 0) {
                return true;
            }
        }
        else if (s0.tileCounts[1] > 0 && s0.tileCounts[4] > 0 && s0.tileCounts[7] > 0) {
            if (s0.tileCounts[9] > 0 && s0.tileCounts[12] > 0 && s0.tileCounts[15] > 0) {
                if (s0.tileCounts[20] > 0 && s0.tileCounts[23] > 0 && s0.tileCounts[26] > 0)
                    return true;
            }
            else if (s0.tileCounts[11] > 0 && s0.tileCounts[14] > 0 && s0.tileCounts[17] > 0 &&
                     s0.tileCounts[18] > 0 && s0.tileCounts[21] > 0 && s0.tileCounts[24] > 0) {
                return true;
            }
        }
        else if (s0.tileCounts[2] > 0 && s0.tileCounts[5] > 0 && s0.tileCounts[8] > 0) {
            if (s0.tileCounts[9] > 0 && s0.tileCounts[12] > 0 && s0.tileCounts[15] > 0) {
                if (s0.tileCounts[19] > 0 && s0.tileCounts[22] > 0 && s0.tileCounts[25] > 0)
                    return true;
            }
            else if (s0.tileCounts[10] > 0 && s0.tileCounts[13] > 0 && s0.tileCounts[16] > 0 &&
                     s0.tileCounts[18] > 0 && s0.tileCounts[21] > 0 && s0.tileCounts[24] > 0) {
                return true;
            }
        }

        return false;
    }
    /**
     * Suit tiles may sit only at positions 5-8, and honours must be empty.
     */
    public static final boolean hasOnlySixToNine(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] == 0) continue;
            if (i % 9 < 5)
                return false;
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * Suit tiles may sit only at positions 0-3, and honours must be empty.
     */
    public static final boolean hasOnlyOneToFour(MahjongSeat s0)   {

        int i;

        for (i = 0; i < 27; i++) {
            if (s0.tileCounts[i] == 0) continue;
            if (i % 9 > 3)
                return false;
        }

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] == 0) continue;
            return false;
        }

        return true;
    }
    /**
     * Exactly three of indices 27-30 must be held exactly three times. Four such triplets give
     * false, and a 4 at one of them is not counted.
     */
    public static final boolean hasThreeWindTriplets(MahjongSeat s0)   {
        int k, j;

        k = 0;

        for (j = 27; j < 31; j++) {
            if (s0.tileCounts[j] == 3)
                k++;
        }

        if (k == 3)
            return true;

        return false;
    }
    public static final boolean hasMixedStraight(MahjongSeat s0)   {

        // the three suits hold 1-2-3, 4-5-6 and 7-8-9 in any assignment
        if (s0.tileCounts[0] > 0 && s0.tileCounts[1] > 0 && s0.tileCounts[2] > 0) {
            // When suit two holds this first run, the else branch is skipped, even if suit three
            // then fails.
            if (s0.tileCounts[12] > 0 && s0.tileCounts[13] > 0 && s0.tileCounts[14] > 0) {
                if (s0.tileCounts[24] > 0 && s0.tileCounts[25] > 0 && s0.tileCounts[26] > 0)
                    return true;
            }
            else if (s0.tileCounts[15] > 0 && s0.tileCounts[16] > 0 && s0.tileCounts[17] > 0 &&
                     s0.tileCounts[21] > 0 && s0.tileCounts[22] > 0 && s0.tileCounts[23] > 0) {
                return true;
            }
        }
        else if (s0.tileCounts[3] > 0 && s0.tileCounts[4] > 0 && s0.tileCounts[5] > 0) {
            if (s0.tileCounts[9] > 0 && s0.tileCounts[10] > 0 && s0.tileCounts[11] > 0) {
                if (s0.tileCounts[24] > 0 && s0.tileCounts[25] > 0 && s0.tileCounts[26] > 0)
                    return true;
            }
            else if (s0.tileCounts[15] > 0 && s0.tileCounts[16] > 0 && s0.tileCounts[17] > 0 &&
                     s0.tileCounts[18] > 0 && s0.tileCounts[19] > 0 && s0.tileCounts[20] > 0) {
                return true;
            }
        }
        else if (s0.tileCounts[6] > 0 && s0.tileCounts[7] > 0 && s0.tileCounts[8] > 0) {
            if (s0.tileCounts[9] > 0 && s0.tileCounts[10] > 0 && s0.tileCounts[11] > 0) {
                if (s0.tileCounts[21] > 0 && s0.tileCounts[22] > 0 && s0.tileCounts[23] > 0)
                    return true;
            }
            else if (s0.tileCounts[12] > 0 && s0.tileCounts[13] > 0 && s0.tileCounts[14] > 0 &&
                     s0.tileCounts[18] > 0 && s0.tileCounts[19] > 0 && s0.tileCounts[20] > 0) {
                return true;
            }
        }

        return false;
    }
    /**
     * Suit one must be empty. In suits two and three, indices 9, 11, 15, 23 and 24 must be empty.
     * Honours 27-32 must be empty, which leaves index 33 as the only honour allowed. No minimum
     * applies, so an empty hand passes.
     */
    public static final boolean hasRestrictedTileSet(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 9; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        if (s0.tileCounts[9] != 0 || s0.tileCounts[11] != 0 || s0.tileCounts[15] != 0 ||
            s0.tileCounts[23] != 0 || s0.tileCounts[24] != 0)
            return false;

        for (i = 27; i < 33; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        return true;
    }
    /**
     * For each start i from 0 to 6, positions i to i+2 must be held in all three suits. Offsets 9
     * and 18 reach the same position in suits two and three.
     */
    public static final boolean hasSameChowInAllSuits(MahjongSeat s0)   {

        int i;

        for (i = 0; i < 7; i++) {
            if (s0.tileCounts[i + 0] == 0)  continue;
            if (s0.tileCounts[i + 1] == 0)  continue;
            if (s0.tileCounts[i + 2] == 0)  continue;
            if (s0.tileCounts[i + 9] == 0)  continue;
            if (s0.tileCounts[i + 10] == 0) continue;
            if (s0.tileCounts[i + 11] == 0) continue;
            if (s0.tileCounts[i + 18] == 0) continue;
            if (s0.tileCounts[i + 19] == 0) continue;
            if (s0.tileCounts[i + 20] == 0) continue;

            return true;
        }

        return false;
    }
    /**
     * Looks for three pungs of exactly three tiles, one per suit, at positions p, p+1 and p+2 in
     * some order of suits. Each loop fixes the suit that holds the lowest position p (0-6), then
     * tries the two ways the other suits can hold p+1 and p+2.
     */
    public static final boolean hasShiftedPungsAcrossSuits(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 7; i++) {
            if (s0.tileCounts[i] == 3) {
                // From suit one at position i, indices i+10 and i+20 are suit two at p+1 and suit
                // three at p+2; i+11 and i+19 swap them. For example, i = 2 checks 12 and 22, or
                // 13 and 21.
                if ((s0.tileCounts[i + 10] == 3 && s0.tileCounts[i + 20] == 3) || (s0.tileCounts[i + 11] == 3 && s0.tileCounts[i + 19] == 3))
                    return true;
            }
        }

        for (i = 9; i < 16; i++) {
            if (s0.tileCounts[i] == 3) {
                // With p = i - 9, index i - 8 is suit one at p+1 and i + 11 is suit three at p+2.
                // In the other clause, i - 7 is suit one at p+2 and i + 10 is suit three at p+1.
                if ((s0.tileCounts[i - 8] == 3 && s0.tileCounts[i + 11] == 3) || (s0.tileCounts[i - 7] == 3 && s0.tileCounts[i + 10] == 3))
                    return true;
            }
        }

        for (i = 18; i < 25; i++) {
            if (s0.tileCounts[i] == 3) {
                // With p = i - 18, indices i - 17 and i - 7 are suit one at p+1 and suit two at
                // p+2. In the other clause, i - 16 and i - 8 are suit one at p+2 and suit two at
                // p+1.
                if ((s0.tileCounts[i - 17] == 3 && s0.tileCounts[i -  7] == 3) || (s0.tileCounts[i - 16] == 3 && s0.tileCounts[i -  8] == 3))
                    return true;
            }
        }

        return false;
    }
    /**
     * Reads only the static MahjongTable.fanTotal; the seat argument is not used.
     */
    public static final boolean hasNoFanTotal(MahjongSeat s0)   {
        if (MahjongTable.fanTotal == 0)
            return true;

        return false;
    }
    /**
     * True only when huResult is set and the static wallPos equals exactly 92.
     */
    public static final boolean isHuResultAtWallEnd(MahjongSeat s0)   {
        if (s0.huResult && MahjongTable.wallPos == 92)
            return true;

        return false;
    }
    /**
     * The same wall-position test, keyed on huWithTile instead of huResult.
     */
    public static final boolean isHuWithTileAtWallEnd(MahjongSeat s0)   {
        if (s0.huWithTile && MahjongTable.wallPos == 92)
            return true;

        return false;
    }
    /**
     * Both huResult and concealedKongFlag must be set.
     */
    public static final boolean isHuResultWithKongFlag(MahjongSeat s0)   {
        if (s0.huResult && s0.concealedKongFlag)
            return true;

        return false;
    }
    /**
     * Returns false for every seat without reading it.
     */
    public static final boolean isDisabled(MahjongSeat s0)   {
        return false;
    }
    /**
     * Counts kinds held three or four times and needs exactly four. Three or five such kinds fail.
     */
    public static final boolean hasFourPungs(MahjongSeat s0)   {
        int j;
        int k;

        k = 0;

        for (j = 0; j < 34; j++) {
            if (s0.tileCounts[j] > 2)
                k++;
        }

        if (k == 4)
            return true;

        return false;
    }
    /**
     * Uses the same one-suit check as isSingleSuitOnly, then needs at least one non-empty honour
     * index. A hand of only honours passes, because k stays -1 through the suit scan.
     */
    public static final boolean isSingleSuitWithHonors(MahjongSeat s0)   {
        int j;
        int k;

        k = -1;

        for (j = 0; j < 27; j++) {
            if (s0.tileCounts[j] == 0) continue;

            if (k == -1)
                k = j;
            else if (k < 9) {
                if (j >= 9)
                    return false;
            }
            else if (k >= 9 && k < 18) {
                if (j < 9)
                    return false;
                if (j >= 18)
                    return false;
            }
            else if (k >= 18 && k < 27) {
                if (j < 18)
                    return false;
            }
        }

        // k is reused here as an honour counter, since the suit scan no longer needs it.
        k = 0;

        for (j = 27; j < 34; j++) {
            if (s0.tileCounts[j] == 0) continue;
            k++;
        }

        if (k == 0)
            return false;

        return true;
    }
    /**
     * Three chows, one per suit, each starting one position above the previous one in some order
     * of suits. Each loop fixes the suit that holds the lowest chow, starting at p from 0 to 4, so
     * the highest chow (p+2 to p+4) stays inside its suit.
     */
    public static final boolean hasSteppedChowsAcrossSuits(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 5; i++) {
            if (s0.tileCounts[i] == 0)  continue;
            if (s0.tileCounts[i + 1] == 0)  continue;
            if (s0.tileCounts[i + 2] == 0)  continue;

            // From suit one at i, indices i+10 to i+12 are suit two at p+1 to p+3, and i+20 to
            // i+22 are suit three at p+2 to p+4; the second clause swaps the two suits. For
            // example, i = 0 matches indices 0-2, 10-12 and 20-22.
            if ((s0.tileCounts[i + 10] != 0 && s0.tileCounts[i + 11] != 0 && s0.tileCounts[i + 12] != 0 &&
                 s0.tileCounts[i + 20] != 0 && s0.tileCounts[i + 21] != 0 && s0.tileCounts[i + 22] != 0) ||
                (s0.tileCounts[i + 11] != 0 && s0.tileCounts[i + 12] != 0 && s0.tileCounts[i + 13] != 0 &&
                 s0.tileCounts[i + 19] != 0 && s0.tileCounts[i + 20] != 0 && s0.tileCounts[i + 21] != 0))
                return true;
        }

        for (i = 9; i < 14; i++) {
            if (s0.tileCounts[i] == 0)  continue;
            if (s0.tileCounts[i + 1] == 0)  continue;
            if (s0.tileCounts[i + 2] == 0)  continue;

            // With p = i - 9, indices i-8 to i-6 are suit one at p+1 to p+3 and i+11 to i+13 are
            // suit three at p+2 to p+4. The second clause puts suit one at p+2 to p+4 and suit
            // three at p+1 to p+3.
            if ((s0.tileCounts[i - 8] != 0 && s0.tileCounts[i - 7] != 0 && s0.tileCounts[i - 6] != 0 &&
                 s0.tileCounts[i + 11] != 0 && s0.tileCounts[i + 12] != 0 && s0.tileCounts[i + 13] != 0) ||
                (s0.tileCounts[i - 7] != 0 && s0.tileCounts[i - 6] != 0 && s0.tileCounts[i - 5] != 0 &&
                 s0.tileCounts[i + 10] != 0 && s0.tileCounts[i + 11] != 0 && s0.tileCounts[i + 12] != 0))
                return true;
        }

        for (i = 18; i < 23; i++) {
            if (s0.tileCounts[i] == 0)  continue;
            if (s0.tileCounts[i + 1] == 0)  continue;
            if (s0.tileCounts[i + 2] == 0)  continue;

            // With p = i - 18, indices i-17 to i-15 are suit one at p+1 to p+3 and i-7 to i-5 are
            // suit two at p+2 to p+4. The second clause pairs i-16 to i-14 (suit one, p+2 to p+4)
            // with i-8 to i-6 (suit two, p+1 to p+3).
            if ((s0.tileCounts[i - 17] != 0 && s0.tileCounts[i - 16] != 0 && s0.tileCounts[i - 15] != 0 &&
                 s0.tileCounts[i - 7] != 0 && s0.tileCounts[i - 6] != 0 && s0.tileCounts[i - 5] != 0) ||
                (s0.tileCounts[i - 16] != 0 && s0.tileCounts[i - 15] != 0 && s0.tileCounts[i - 14] != 0 &&
                 s0.tileCounts[i - 8] != 0 && s0.tileCounts[i - 7] != 0 && s0.tileCounts[i -  6] != 0))
                return true;
        }

        return false;
    }
    /**
     * Each of five groups (the three suits, indices 27-30 and indices 31-33) must hold at least
     * one tile. k counts non-empty kinds, but only whether it is zero matters, and the first empty
     * group returns false.
     */
    public static final boolean hasAllTileGroups(MahjongSeat s0)   {
        int k;
        int i;

        k = 0;

        for (i = 0; i < 9; i++)
            if (s0.tileCounts[i] != 0)
                k++;
        if (k == 0)
            return false;

        k = 0;
        
        for (i = 9; i < 18; i++)
            if (s0.tileCounts[i] != 0)
                k++;
        if (k == 0)
            return false;

        k = 0;

        for (i = 18; i < 27; i++)
            if (s0.tileCounts[i] != 0)
                k++;
        if (k == 0)
            return false;

        k = 0;

        for (i = 27; i < 31; i++)
            if (s0.tileCounts[i] != 0)
                k++;
        if (k == 0)
            return false;

        k = 0;

        for (i = 31; i < 34; i++)
            if (s0.tileCounts[i] != 0)
                k++;
        if (k == 0)
            return false;

        return true;
    }
    /**
     * Applies only when huWithTile is set. It sums every handCounts entry and needs exactly two
     * tiles; otherwise it returns false.
     */
    public static final boolean hasTwoHandTilesOnWin(MahjongSeat s0)   {

        int k, j;

        k = 0;

        if (s0.huWithTile) {
            for (j = 0; j < 34; j++) {
                if (s0.handCounts[j] == 0) continue;
                k += s0.handCounts[j];
            }

            if (k == 2)
                return true;
        }

        return false;
    }
    /**
     * True only for a concealedKongStat of exactly 2; values of 1 or 3 fail.
     */
    public static final boolean hasFlagFTwo(MahjongSeat s0)   {
        if (s0.concealedKongStat == 2)
            return true;

        return false;
    }
    /**
     * Counts indices 31-33 held three or more times and needs exactly two, so all three held gives
     * false.
     */
    public static final boolean hasTwoDragonPungs(MahjongSeat s0)   {
        int i;
        int j;

        i = 0;

        for (j = 31; j < 34; j++) {
            if (s0.tileCounts[j] >= 3)
                i++;
        }

        if (i == 2)
            return true;

        return false;
    }
    /**
     * Returns false for every seat without reading it.
     */
    public static final boolean isInactive(MahjongSeat s0)   {
        return false;
    }
    /**
     * Needs huResult set and chowStat, pongStat and kongStat all zero. concealedKongStat is not
     * consulted.
     */
    public static final boolean isPureDeclared(MahjongSeat s0)   {
        if (s0.huResult &&
            s0.chowStat == 0 &&
            s0.pongStat == 0 &&
            s0.kongStat == 0)
            return true;

        return false;
    }
    /**
     * True only for a kongStat of exactly 2.
     */
    public static final boolean hasFlagETwo(MahjongSeat s0)   {
        if (s0.kongStat == 2)
            return true;

        return false;
    }
    /**
     * huWithTile takes precedence. When it is set, the only test is whether the static tileUsed
     * count for table.lastTileKind is 4, and the huResult branch is not reached even if that test
     * fails. Otherwise, with huResult set, seats[0] must not be awaitingChoice and tileUsed for
     * the seat's drawnTile must be exactly 3.
     */
    public static final boolean isKongAvailable(MahjongSeat s0, MahjongTable table)   {
        if (s0.huWithTile) {
            if (MahjongTable.tileUsed[table.lastTileKind] == 4)
                return true;
        }
        else if (s0.huResult) {
            if (!MahjongTable.seats[0].awaitingChoice) {
                if (MahjongTable.tileUsed[s0.drawnTile] == 3)
                    return true;
            }
        }

        return false;
    }
    /**
     * Exactly one of indices 31-33 must be held three or more times.
     */
    public static final boolean hasOneDragonPung(MahjongSeat s0)   {
        int i;
        int j;

        i = 0;

        for (j = 31; j < 34; j++) {
            if (s0.tileCounts[j] >= 3)
                i++;
        }

        if (i == 1)
            return true;

        return false;
    }
    /**
     * Returns false for every seat without reading it.
     */
    public static final boolean isSuppressed(MahjongSeat s0)   {
        return false;
    }
    /**
     * Returns false for every seat without reading it.
     */
    public static final boolean isDeactivated(MahjongSeat s0)   {
        return false;
    }
    /**
     * The huWithTile counterpart of isPureDeclared, with the same three counters required to be
     * zero.
     */
    public static final boolean isUndeclaredPure(MahjongSeat s0)   {

        if (s0.huWithTile && s0.chowStat == 0 && s0.pongStat == 0 && s0.kongStat == 0)
            return true;

        return false;
    }
    /**
     * Honours must be empty. In the suits, position 0 needs position 1 non-empty and position 8
     * needs position 7 non-empty, whatever their own counts. A middle position held exactly three
     * times needs a non-empty neighbour on at least one side. Other middle counts are not
     * examined.
     */
    public static final boolean hasNoIsolatedTiles(MahjongSeat s0)   {
        int i;

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        for (i = 0; i < 27; i++) {
            // This branch takes every end position and every position not held exactly three
            // times. Only the end positions are tested inside it, and the continue skips the
            // neighbour check for the rest.
            if (s0.tileCounts[i] != 3 || i % 9 == 0 || i % 9 == 8) {
                if (i % 9 == 0) {
                    if (s0.tileCounts[i + 1] == 0)
                        return false;
                }
                else if (i % 9 == 8) {
                    if (s0.tileCounts[i - 1] == 0)
                        return false;
                }
                continue;
            }

            // For example, a 3 at index 4 passes if index 3 or 5 holds anything, and fails when
            // both are empty.
            if (s0.tileCounts[i - 1] != 0 || s0.tileCounts[i + 1] != 0)
                continue;

            return false;
        }

        return true;
    }
    /**
     * Only when kongStat and concealedKongStat are both zero does this look for a suit index 0-26
     * held four times. Honours are not scanned.
     */
    public static final boolean hasQuadWithoutFlags(MahjongSeat s0)   {
        int i;

        if (s0.kongStat == 0 && s0.concealedKongStat == 0) {
            for (i = 0; i < 27; i++) {
                if (s0.tileCounts[i] == 4)
                    return true;
            }
        }

        return false;
    }
    /**
     * For a suit-one position held exactly three times, exactly one of the same positions in suits
     * two and three must also hold three. If all three suits hold three there, or neither of the
     * other two does, the scan moves to the next position.
     */
    public static final boolean hasSplitPungAcrossSuits(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 9; i++) {
            if (s0.tileCounts[i] == 3) {
                if (s0.tileCounts[i + 9] == 3 && s0.tileCounts[i + 18] != 3)
                    return true;
                else if (s0.tileCounts[i + 9] != 3 && s0.tileCounts[i + 18] == 3)
                    return true;
            }
        }

        return false;
    }
    /**
     * Counts handCounts kinds held exactly three times that stand apart from their neighbours, and
     * exactly two must qualify. Position 0 needs position 1 empty, position 8 needs position 7
     * empty, and a middle position needs both neighbours empty.
     */
    public static final boolean hasTwoIsolatedHandTriples(MahjongSeat s0)   {
        int k;
        int i;

        k = 0;

        for (i = 0; i < 34; i++) {
            if (s0.handCounts[i] != 3)
                continue;

            // Honour indices are counted at once, with no neighbour test.
            if (i > 26) {
                k++;
                continue;
            }

            if (i % 9 == 0) {
                if (s0.handCounts[i + 1] == 0)
                    k++;
                continue;
            }

            if (i % 9 == 8) {
                if (s0.handCounts[i - 1] == 0)
                    k++;
                continue;
            }

            // For example, a 3 at index 13 counts only if indices 12 and 14 are both zero in
            // handCounts.
            if (s0.handCounts[i - 1] != 0 || s0.handCounts[i + 1] != 0)
                continue;

            k++;
        }

        if (k == 2)
            return true;

        return false;
    }
    /**
     * True for any concealedKongStat above zero.
     */
    public static final boolean hasFlagFPositive(MahjongSeat s0)   {
        if (s0.concealedKongStat > 0)
            return true;

        return false;
    }
    /**
     * Honours and positions 0 and 8 of every suit (indices 0, 8, 9, 17, 18 and 26) must all be
     * empty.
     */
    public static final boolean hasNoTerminalsOrHonors(MahjongSeat s0)   {
        int i;

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        if (s0.tileCounts[0]  != 0 ||
            s0.tileCounts[9]  != 0 ||
            s0.tileCounts[18] != 0 ||
            s0.tileCounts[8]  != 0 ||
            s0.tileCounts[17] != 0 ||
            s0.tileCounts[26] != 0)
            return false;

        return true;
    }
    /**
     * The pair version of hasPungRun: a position held exactly twice, with the two positions above
     * it, or for i > 1 the two below it, each held two or more.
     */
    public static final boolean hasPairWithNeighborPairs(MahjongSeat s0)   {

        int k, i;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 7; i++) {
                if (s0.tileCounts[k * 9 + i] == 2) {
                    if (s0.tileCounts[k * 9 + i + 1] >= 2 &&
                        s0.tileCounts[k * 9 + i + 2] >= 2)
                        return true;
                    if (i > 1) {
                        if (s0.tileCounts[k * 9 + i - 1] >= 2 &&
                            s0.tileCounts[k * 9 + i - 2] >= 2)
                            return true;
                    }
                }
            }
        }

        return false;
    }
    /**
     * Needs a chow in suit one at positions i to i+2, matched by the same chow in suit two or in
     * suit three. A match between suits two and three alone is not tested.
     */
    public static final boolean hasTripleRunAcrossSuits(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 7; i++) {
            if (s0.tileCounts[i] != 0 &&
                s0.tileCounts[i + 1] != 0 &&
                s0.tileCounts[i + 2] != 0)
            {
                if (s0.tileCounts[i + 9] != 0 &&
                    s0.tileCounts[i + 10] != 0 &&
                    s0.tileCounts[i + 11] != 0)
                    return true;

                if (s0.tileCounts[i + 18] != 0 &&
                    s0.tileCounts[i + 19] != 0 &&
                    s0.tileCounts[i + 20] != 0)
                    return true;
            }
        }

        return false;
    }
    /**
     * Six neighbouring positions of one suit must all be non-empty. Starts 0-3 keep i + 5 inside
     * the suit.
     */
    public static final boolean hasSixConsecutive(MahjongSeat s0)   {
        int k, i;

        for (k = 0; k < 3; k++) {
            for (i = 0; i < 4; i++) {
                if (s0.tileCounts[k * 9 + i] != 0 &&
                    s0.tileCounts[k * 9 + i + 1] != 0 &&
                    s0.tileCounts[k * 9 + i + 2] != 0 &&
                    s0.tileCounts[k * 9 + i + 3] != 0 &&
                    s0.tileCounts[k * 9 + i + 4] != 0 &&
                    s0.tileCounts[k * 9 + i + 5] != 0)
                    return true;
            }
        }

        return false;
    }
    /**
     * Needs some suit with positions 0-2 and 6-8 all non-empty. Positions 3-5 are not examined.
     */
    public static final boolean hasEndRunsInSuit(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 3; i++) {
            if (s0.tileCounts[i * 9 + 0] != 0 &&
                s0.tileCounts[i * 9 + 1] != 0 &&
                s0.tileCounts[i * 9 + 2] != 0)
            {
                if (s0.tileCounts[i * 9 + 6] != 0 &&
                    s0.tileCounts[i * 9 + 7] != 0 &&
                    s0.tileCounts[i * 9 + 8] != 0)
                    return true;
            }
        }

        return false;
    }
    /**
     * Needs a count of exactly three at a suit end position or at any honour index. A 4 does not
     * count.
     */
    public static final boolean hasTerminalOrHonorPung(MahjongSeat s0)   {
        int i;

        for (i = 0; i < 34; i++) {
            if ((i % 9 == 0 || i % 9 == 8 || i > 26) &&
                s0.tileCounts[i] == 3)
            {
                return true;
            }
        }

        return false;
    }
    /**
     * True for any kongStat above zero.
     */
    public static final boolean hasFlagEPositive(MahjongSeat s0)   {
        if (s0.kongStat > 0)
            return true;

        return false;
    }
    /**
     * c counts empty positions from position 0 and stops at the first held one, so c == 9 means
     * the whole suit is empty. c is reset for each suit.
     */
    public static final boolean hasEmptySuit(MahjongSeat s0)   {
        int c;
        int i;

        c = 0;

        for (i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                if (s0.tileCounts[i * 9 + j] != 0)
                    break;
                c++;
            }
            if (c == 9)
                return true;
            c = 0;
        }

        return false;
    }
    /**
     * True when all honour indices 27-33 are empty.
     */
    public static final boolean hasNoHonors(MahjongSeat s0)   {
        int i;

        for (i = 27; i < 34; i++) {
            if (s0.tileCounts[i] != 0)
                return false;
        }

        return true;
    }
    /**
     * The winning kind is table.lastTileKind when huWithTile is set, or the seat's drawnTile when
     * only huResult is set; the huWithTile branch returns without reaching the other. Only suit
     * positions 2 and 6 can give true. Position 2 needs positions 0 and 1 held and 3 empty;
     * position 6 needs 7 and 8 held and 5 empty.
     */
    public static final boolean isEdgeWait(MahjongSeat s0, MahjongTable table)   {

        if (s0.huWithTile) {
            // The < 27 test comes first so honours are excluded; index 29, for example, has 29 % 9
            // == 2. As a worked case, lastTileKind 11 needs indices 9 and 10 non-zero and index 12
            // zero.
            if (table.lastTileKind < 27 && table.lastTileKind % 9 == 2) {
                if (
                    s0.tileCounts[table.lastTileKind - 1] == 0 || 
                    s0.tileCounts[table.lastTileKind - 2] == 0
                )
                    return false;
                if (s0.tileCounts[table.lastTileKind + 1] != 0)
                    return false;
            }

            else if (table.lastTileKind < 27 && table.lastTileKind % 9 == 6) {
                if (
                    s0.tileCounts[table.lastTileKind + 1] == 0 || 
                    s0.tileCounts[table.lastTileKind + 2] == 0
                )
                    return false;
                if (s0.tileCounts[table.lastTileKind - 1] != 0)
                    return false;
            }

            else
                return false;

            return true;
        }

        // The same tests keyed on drawnTile. Unlike isClosedWait, this path does not check
        // awaitingChoice.
        if (s0.huResult) {
            if (s0.drawnTile < 27 && s0.drawnTile % 9 == 2) {

                if (
                    s0.tileCounts[s0.drawnTile - 1] == 0 ||
                    s0.tileCounts[s0.drawnTile - 2] == 0
                )
                    return false;
                if (s0.tileCounts[s0.drawnTile + 1] != 0)
                    return false;
            }

            else if (s0.drawnTile < 27 && s0.drawnTile % 9 == 6) {
                if (
                    s0.tileCounts[s0.drawnTile + 1] == 0 || 
                    s0.tileCounts[s0.drawnTile + 2] == 0
                )
                    return false;
                if (s0.tileCounts[s0.drawnTile - 1] != 0)
                    return false;
            }

            else
                return false;

            return true;
        }

        return false;
    }
    /**
     * Honours and positions 0 and 8 always give false. Position 1 needs 0 and 2 held with 3 empty, and
     * position 7 needs 6 and 8 held with 5 empty. Any other kind needs both neighbours held and
     * nothing two places away on either side.
     */
    public static final boolean isClosedWait(MahjongSeat s0, MahjongTable table)   {
        // For example, a winning kind of 13 needs indices 12 and 14 held and 11 and 15 empty. A
        // kind of 10 needs 9 and 11 held and 12 empty.
        if (s0.huWithTile) {
            if (table.lastTileKind > 26)
                return false;
            if (table.lastTileKind % 9 == 0 ||
                table.lastTileKind % 9 == 1 ||
                table.lastTileKind % 9 == 7 ||
                table.lastTileKind % 9 == 8) {
                if (table.lastTileKind % 9 == 1) {
                    if (s0.tileCounts[table.lastTileKind - 1] == 0)
                        return false;
                    if (s0.tileCounts[table.lastTileKind + 1] == 0)
                        return false;
                    if (s0.tileCounts[table.lastTileKind + 2] != 0)
                        return false;
                }
                else if (table.lastTileKind % 9 == 7) {
                    if (s0.tileCounts[table.lastTileKind - 1] == 0)
                        return false;
                    if (s0.tileCounts[table.lastTileKind + 1] == 0)
                        return false;
                    if (s0.tileCounts[table.lastTileKind - 2] != 0)
                        return false;
                }
                else
                    return false;
                return true;
            }

            if (
                s0.tileCounts[table.lastTileKind - 1] == 0 || 
                s0.tileCounts[table.lastTileKind + 1] == 0
            )
                return false;
            if (
                s0.tileCounts[table.lastTileKind - 2] != 0 ||
                s0.tileCounts[table.lastTileKind + 2] != 0
            )
                return false;
            return true;
        }

        // Unlike isEdgeWait, the drawn-tile path also requires seats[0] not to be awaitingChoice.
        // The position tests below repeat the ones above, applied to drawnTile.
        if (s0.huResult && !MahjongTable.seats[0].awaitingChoice) {
            if (s0.drawnTile > 26)
                return false;
            if (
                s0.drawnTile % 9 == 0 || 
                s0.drawnTile % 9 == 1 ||
                s0.drawnTile % 9 == 7 ||
                s0.drawnTile % 9 == 8
            ) {
                if (s0.drawnTile % 9 == 1) {
                    if (s0.tileCounts[s0.drawnTile - 1] == 0)
                        return false;
                    if (s0.tileCounts[s0.drawnTile + 1] == 0)
                        return false;
                    if (s0.tileCounts[s0.drawnTile + 2] != 0)
                        return false;
                }
                else if (s0.drawnTile % 9 == 7) {
                    if (s0.tileCounts[s0.drawnTile - 1] == 0)
                        return false;
                    if (s0.tileCounts[s0.drawnTile + 1] == 0)
                        return false;
                    if (s0.tileCounts[s0.drawnTile - 2] != 0)
                        return false;
                }
                else
                    return false;
                return true;
            }

            if (s0.tileCounts[s0.drawnTile - 1] == 0 ||
                s0.tileCounts[s0.drawnTile + 1] == 0)
                return false;
            if (s0.tileCounts[s0.drawnTile - 2] != 0 ||
                s0.tileCounts[s0.drawnTile + 2] != 0)
                return false;
            return true;
        }

        return false;
    }
    /**
     * The loop can match only at the winning kind's own index, so the result is whether tileCounts
     * at that index is exactly two. A kind outside 0-33 gives false.
     */
    public static final boolean isPairWait(MahjongSeat s0, MahjongTable table)   {
        int i;

        if (s0.huWithTile) {
            for (i = 0; i < 34; i++) {
                if (s0.tileCounts[i] == 2 && i == table.lastTileKind)
                    return true;
            }

            return false;
        }

        if (s0.huResult) {
            for (i = 0; i < 34; i++) {
                if (s0.tileCounts[i] == 2 && i == s0.drawnTile)
                    return true;
            }

            return false;
        }

        return false;
    }
    /**
     * Returns the seat's huResult flag unchanged.
     */
    public static final boolean isDeclared(MahjongSeat s0)   {

        if (s0.huResult)
            return true;

        return false;
    }
    /**
     * True for any non-zero flowerStat, negative values included.
     */
    public static final boolean hasExtraFlag(MahjongSeat s0)   {
        if (s0.flowerStat != 0)
            return true;

        return false;
    }
}
