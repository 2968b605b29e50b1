/*
 * Runs a four-seat mahjong round. The tile pool of 42 kinds, the 92-slot wall, the per-seat claim
 * flags and the four seats are static, while turn order, fan flags and the score unit belong to
 * the instance. resetRound refills the pool and picks the opening seat through advanceSeat.
 * Dealing thirteen tiles to each of four seats takes 52 of the 144 tiles, and shuffleWall then
 * moves the other 92 into the wall. During play drawTile takes from the wall, and resolveClaims
 * runs after a seat ends its turn to hand play to a claimer or the next seat. At the end
 * settleScores runs computeFan on the winner and moves fanTotal × scoreUnit points between seats,
 * sending special per-seat effects to SkillEffects by numeric code.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceLoader;
import java.util.Vector;

public final class MahjongTable {
    /**
     * Copies left in the pool for each tile kind: 34 kinds with four copies and 8 kinds with one,
     * 144 tiles in all, which matches the 144 slots of drawBuffer. Dealing decrements it,
     * shuffleWall drains whatever is left to zero, and resetRound refills it.
     */
    public static int[] tileCounts = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1 };
    /**
     * The draw wall, where -1 marks an empty slot that drawTile will not take. Its size, 92, is
     * what the 144-tile pool leaves after four 13-tile hands.
     */
    public static int[] wall = new int[92];
    /**
     * Index of the next wall slot to draw. shuffleWall also uses it as its write cursor before
     * setting it back to 0, and isWallEmpty reports true once it reaches 92.
     */
    public static int wallPos;
    /**
     * Set to 91 by the constructor, the last index of the 92-slot wall.
     */
    public static int wallLimit;
    /**
     * Forty-two per-kind counters, one for each tile kind, zeroed by resetRound.
     */
    public static int[] tileUsed;
    /**
     * Per-seat claim flags, indexed by seat like the three arrays below. resolveClaims sets an
     * entry to 1 when that seat may claim, and clears all four arrays together once a claim is
     * granted.
     */
    public static int[] chowRequest;
    public static int[] pongRequest;
    public static int[] kongRequest;
    public static int[] winRequest;
    /**
     * One slot per tile in the 144-tile pool. The constructor and resetRound fill it with -1, and
     * resetRound also zeroes drawCount alongside it.
     */
    public static int[] drawBuffer;
    public int drawCount;
    public int[] claimSlots = new int[] { -1, -1, -1, -1, -1, -1, -1 };
    public int discardTotal;
    /**
     * One flag per fan pattern, indices 0–80, set by computeFan. computeFan only sets entries and
     * zeroes a few specific ones, so resetRound must clear the whole array between rounds.
     */
    public int[] fanFlags = new int[81];
    public int[] pendingTiles = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    public int windIndex;
    /**
     * Fan points for the current hand, static and shared by every table. computeFan only adds to
     * it and only resetRound sets it back to 0, so settleScores should run once per round.
     */
    public static int fanTotal;
    /**
     * Points per fan, set by computeScoreUnit to at least 10 and multiplied by fanTotal in
     * settleScores.
     */
    public int scoreUnit;
    /**
     * Set to 41, the last of the 42 tile-kind indices, both here and in resetRound.
     */
    public int lastTileKind;
    /**
     * Seat whose turn resolveClaims is settling; claims are scanned starting from the seat after
     * it. In settleScores it is the only seat that pays when the winner has huWithTile.
     */
    public int actingSeat;
    /**
     * Seat that advanceSeat starts from when currentSeat is -1. chooseDealer sets it.
     */
    public int dealerSeat;
    public boolean roundEnded = false;
    /**
     * The four seats, filled by the constructor. resolveClaims, advanceSeat and several loops here
     * are written for exactly four seats.
     */
    public static MahjongSeat[] seats;
    /**
     * Seat holding the turn. The value -1 means no turn has been given yet, which makes
     * advanceSeat start at the dealer.
     */
    public int currentSeat;
    public int turnCount;
    /**
     * The owning screen. resolveClaims and resetRound switch turns by writing its activePlayer,
     * and resetRound also rewinds its display counters.
     */
    public CardBattleScreen room;
    public SkillEffects actionHandler;

    /**
     * Relies on the arrays made by the static initializer, which exist before any instance.
     * Because it writes the static seats array, building a second table replaces the seats of the
     * first.
     */
    public MahjongTable(final CardBattleScreen room) {
        this.room = room;
        this.currentSeat = -1;
        this.drawCount = 0;
        MahjongTable.wallLimit = 91;
        this.lastTileKind = 41;
        for (int i = 0; i < 144; ++i) {
            MahjongTable.drawBuffer[i] = -1;
        }
        // dispatchDiscardAction and dispatchClaimAction forward their codes to this handler, which
        // is given this table.
        this.actionHandler = new SkillEffects(this);
        MahjongTable.seats[0] = new CardCursorPlayer(this, 0, false);
        MahjongTable.seats[1] = new AiPlayer(this, 1, false);
        MahjongTable.seats[2] = new AiPlayer(this, 2, false);
        MahjongTable.seats[3] = new AiPlayer(this, 3, false);
        // These scoreBase values are repeated exactly in resetRound, so they must be changed in
        // both places together.
        MahjongTable.seats[0].scoreBase = 0;
        MahjongTable.seats[1].scoreBase = -2147483646;
        MahjongTable.seats[2].scoreBase = 1;
        MahjongTable.seats[3].scoreBase = 2;
    }

    /**
     * Acts only once the active player's turnEnded is set; otherwise it just clears doraFlag on
     * every seat. When it acts, it either grants one claim on actingSeat's turn and makes the
     * claimer the active player, or passes play to the seat after actingSeat.
     */
    public final void resolveClaims() {
        if (this.room.activePlayer.turnEnded) {
            // turnEnded is cleared on all seats first, so later calls do nothing until some seat
            // ends its turn again.
            this.clearPendingFlags();
            // Any of these four flags on the active player skips claim collection. Play goes to
            // the seat after actingSeat, and the flags are cleared on every seat, so they affect
            // only one pass.
            if (this.room.activePlayer.ronAllowed || this.room.activePlayer.riichiDeclared || this.room.activePlayer.tenpaiFlag || this.room.activePlayer.furitenFlag) {
                this.currentSeat = this.actingSeat;
                this.room.activePlayer = this.advanceSeat();
                for (int seat = 0; seat < 4; ++seat) {
                    MahjongTable.seats[seat].ronAllowed = false;
                    MahjongTable.seats[seat].riichiDeclared = false;
                    MahjongTable.seats[seat].tenpaiFlag = false;
                    MahjongTable.seats[seat].furitenFlag = false;
                }
            } else {
                for (int seat = 0; seat < 4; ++seat) {
                    // The active player cannot claim. Each other seat may raise several request
                    // types at once, and the scans below pick a single one.
                    if (MahjongTable.seats[seat] != this.room.activePlayer) {
                        // Each seat flag blocks one claim type: ronAllowed blocks a win,
                        // riichiDeclared a kong, tenpaiFlag a pong and furitenFlag a chow.
                        // forceDiscard blocks every type except a win.
                        if (MahjongTable.seats[seat].canHuWithTile() && !MahjongTable.seats[seat].ronAllowed) {
                            MahjongTable.winRequest[seat] = 1;
                        }
                        if (MahjongTable.seats[seat].canKong() && !MahjongTable.seats[seat].riichiDeclared && !MahjongTable.seats[seat].forceDiscard) {
                            MahjongTable.kongRequest[seat] = 1;
                        }
                        if (MahjongTable.seats[seat].canPong() && !MahjongTable.seats[seat].tenpaiFlag && !MahjongTable.seats[seat].forceDiscard) {
                            MahjongTable.pongRequest[seat] = 1;
                        }
                        if (MahjongTable.seats[seat].canChow() && !MahjongTable.seats[seat].furitenFlag && !MahjongTable.seats[seat].forceDiscard) {
                            MahjongTable.chowRequest[seat] = 1;
                        }
                    }
                }
                // Claims are resolved by priority (win, kong, pong, chow), each scanned from the seat after the acting one.
                int i = this.actingSeat;
                int m = 0;
                // m counts three steps and i wraps from 3 to 0, so the three seats other than
                // actingSeat are visited in turn order; with actingSeat 2 the order is 3, 0, 1. A
                // request in a higher-priority array wins even when a nearer seat made a lower
                // one, so a win at seat 1 beats a kong at seat 3.
                while (m < 3) {
                    if (++i > 3) {
                        i = 0;
                    }
                    if (MahjongTable.winRequest[i] == 1) {
                        this.currentSeat = MahjongTable.seats[i].seatIndex;
                        this.room.activePlayer = MahjongTable.seats[i];
                        // Granting a claim clears every request and doraFlag here, because the
                        // return skips the doraFlag loop at the end of the method.
                        for (int seat = 0; seat < 4; ++seat) {
                            MahjongTable.seats[seat].doraFlag = false;
                            MahjongTable.winRequest[seat] = 0;
                            MahjongTable.kongRequest[seat] = 0;
                            MahjongTable.pongRequest[seat] = 0;
                            MahjongTable.chowRequest[seat] = 0;
                        }
                        return;
                    }
                    ++m;
                }
                // Reached only when no seat asked to win. The pong and chow scans below follow the
                // same pattern, each running only when every higher priority found nothing.
                i = this.actingSeat;
                m = 0;
                while (m < 3) {
                    if (++i > 3) {
                        i = 0;
                    }
                    if (MahjongTable.kongRequest[i] == 1) {
                        this.currentSeat = MahjongTable.seats[i].seatIndex;
                        this.room.activePlayer = MahjongTable.seats[i];
                        for (int seat = 0; seat < 4; ++seat) {
                            MahjongTable.seats[seat].doraFlag = false;
                            MahjongTable.winRequest[seat] = 0;
                            MahjongTable.kongRequest[seat] = 0;
                            MahjongTable.pongRequest[seat] = 0;
                            MahjongTable.chowRequest[seat] = 0;
                        }
                        return;
                    }
                    ++m;
                }
                i = this.actingSeat;
                m = 0;
                while (m < 3) {
                    if (++i > 3) {
                        i = 0;
                    }
                    if (MahjongTable.pongRequest[i] == 1) {
                        this.currentSeat = MahjongTable.seats[i].seatIndex;
                        this.room.activePlayer = MahjongTable.seats[i];
                        for (int seat = 0; seat < 4; ++seat) {
                            MahjongTable.seats[seat].doraFlag = false;
                            MahjongTable.winRequest[seat] = 0;
                            MahjongTable.kongRequest[seat] = 0;
                            MahjongTable.pongRequest[seat] = 0;
                            MahjongTable.chowRequest[seat] = 0;
                        }
                        return;
                    }
                    ++m;
                }
                i = this.actingSeat;
                m = 0;
                while (m < 3) {
                    if (++i > 3) {
                        i = 0;
                    }
                    if (MahjongTable.chowRequest[i] == 1) {
                        this.currentSeat = MahjongTable.seats[i].seatIndex;
                        this.room.activePlayer = MahjongTable.seats[i];
                        for (int seat = 0; seat < 4; ++seat) {
                            MahjongTable.seats[seat].doraFlag = false;
                            MahjongTable.winRequest[seat] = 0;
                            MahjongTable.kongRequest[seat] = 0;
                            MahjongTable.pongRequest[seat] = 0;
                            MahjongTable.chowRequest[seat] = 0;
                        }
                        return;
                    }
                    ++m;
                }
                // advanceSeat steps forward from currentSeat, so currentSeat is first set to
                // actingSeat to make the turn pass to the seat after it.
                this.currentSeat = this.actingSeat;
                this.room.activePlayer = this.advanceSeat();
            }
        }
        // Runs when no turn ended and after the flag-skip path, but not after a granted claim,
        // which has already returned.
        for (int seat = 0; seat < 4; ++seat) {
            MahjongTable.seats[seat].doraFlag = false;
        }
    }

    /**
     * currentSeat -1 means the round is starting, so the dealer moves first. Otherwise play goes
     * to the next seat, wrapping 3→0. The seat that gains the turn always has stage reset to
     * -1.
     */
    public final MahjongSeat advanceSeat() {
        if (this.currentSeat == -1) {
            this.currentSeat = this.dealerSeat;
            MahjongTable.seats[this.currentSeat].stage = -1;
        } else {
            ++this.currentSeat;
            if (this.currentSeat > 3) {
                this.currentSeat = 0;
            }
            MahjongTable.seats[this.currentSeat].stage = -1;
        }
        return MahjongTable.seats[this.currentSeat];
    }

    /**
     * Clears turnEnded on all four seats. resolveClaims calls it before acting, so the same ended
     * turn is not resolved twice.
     */
    public final void clearPendingFlags() {
        for (int i = 0; i < 4; ++i) {
            MahjongTable.seats[i].turnEnded = false;
        }
    }

    /**
     * resetRound reads dealerSeat through advanceSeat, so this must run before resetRound for the
     * new dealer to open the round.
     */
    public final void chooseDealer() {
        this.dealerSeat = ResourceLoader.randomInt(4);
    }

    /**
     * Only adds to player.handCounts and takes from the shared pool, which must still hold at
     * least 13 tiles.
     */
    public final void dealInitialHand(final MahjongSeat player) {
        this.dealThirteenTiles(player);
    }

    /**
     * Callers must check isWallEmpty first, because at wallPos 92 the wall index is out of range.
     * An empty slot (-1) makes the call do nothing and leaves wallPos where it is.
     */
    public final void drawTile(final MahjongSeat player) {
        if (MahjongTable.wall[MahjongTable.wallPos] != -1) {
            int[] handCounts = player.handCounts;
            final int n = MahjongTable.wall[MahjongTable.wallPos];
            ++handCounts[n];
            player.drawnTile = MahjongTable.wall[MahjongTable.wallPos];
            MahjongTable.wall[MahjongTable.wallPos] = -1;
            ++MahjongTable.wallPos;
            // meldSlots is rebuilt from handCounts after the increment. Slot 13, the last of the
            // 14 slots that resetRound clears, then becomes the selected current tile.
            player.rebuildMeldSlots();
            player.slotIndex = 13;
            player.currentTile = player.meldSlots[player.slotIndex];
        }
    }

    /**
     * Only wallPos is compared, so empty slots before position 92 still count as tiles left.
     */
    public final boolean isWallEmpty() {
        return MahjongTable.wallPos == 92;
    }

    /**
     * Clears every seat's hand, melds, flags and timers, refills the pool and empties the wall. It
     * neither deals nor shuffles, and it leaves score and spent untouched.
     */
    public final void resetRound() {
        MahjongTable.seats[0].scoreBase = 0;
        MahjongTable.seats[1].scoreBase = -2147483646;
        MahjongTable.seats[2].scoreBase = 1;
        MahjongTable.seats[3].scoreBase = 2;
        for (int i = 0; i < MahjongTable.seats.length; ++i) {
            for (int j = 0; j < 42; ++j) {
                MahjongTable.seats[i].handCounts[j] = 0;
            }
            for (int j = 0; j < 42; ++j) {
                MahjongTable.seats[i].exposedCounts[j] = 0;
            }
            for (int j = 0; j < 14; ++j) {
                MahjongTable.seats[i].meldSlots[j] = -1;
            }
            for (int j = 0; j < 4; ++j) {
                MahjongTable.seats[i].chowTiles[j] = -1;
                MahjongTable.seats[i].pongTiles[j] = -1;
                MahjongTable.seats[i].kongTiles[j] = -1;
                MahjongTable.seats[i].concealedKongTiles[j] = -1;
            }
            MahjongTable.seats[i].chowCount = 0;
            MahjongTable.seats[i].pongCount = 0;
            MahjongTable.seats[i].kongCount = 0;
            MahjongTable.seats[i].concealedKongCount = 0;
            MahjongTable.seats[i].discardPending = false;
            MahjongTable.seats[i].chowTarget = -1;
            MahjongTable.seats[i].handType = -1;
            MahjongTable.seats[i].concealedKongTarget = -1;
            MahjongTable.seats[i].pongTarget = -1;
            for (int j = 0; j < 5; ++j) {
                MahjongTable.seats[i].handSlots[j] = 0;
            }
            MahjongTable.seats[i].declaredWin = false;
            MahjongTable.seats[i].forceDiscard = false;
            MahjongTable.seats[i].drawnFromWall = false;
            MahjongTable.seats[i].concealedKongFlag = false;
            MahjongTable.seats[i].doraFlag = false;
            MahjongTable.seats[i].stageTimer = -2;
            MahjongTable.seats[i].stage = -1;
            MahjongTable.seats[i].skipTurn = true;
            MahjongTable.seats[i].turnEnded = false;
            MahjongTable.seats[i].chowStat = 0;
            MahjongTable.seats[i].pongStat = 0;
            MahjongTable.seats[i].kongStat = 0;
            MahjongTable.seats[i].concealedKongStat = 0;
            MahjongTable.seats[i].flowerStat = 0;
            MahjongTable.seats[i].timerG = 0;
            MahjongTable.seats[i].timerH = 0;
            MahjongTable.seats[i].timerI = 0;
            MahjongTable.seats[i].timerF = 0;
            MahjongTable.seats[i].resetChowChoice();
            MahjongTable.seats[i].drawnTile = -1;
            MahjongTable.seats[i].slotIndex = 13;
            MahjongTable.seats[i].lastMeldSlot = -1;
            // Every seat ends with stage 1; the advanceSeat call below then sets only the opening
            // seat back to -1.
            MahjongTable.seats[i].stage = 1;
        }
        this.roundEnded = false;
        this.lastTileKind = 41;
        // With currentSeat at -1, advanceSeat picks dealerSeat, so the dealer becomes the active
        // player.
        this.currentSeat = -1;
        this.room.activePlayer = this.advanceSeat();
        // Refills the pool to 34 × 4 + 8 × 1 = 144 tiles, the same values as the field's
        // initializer.
        for (int k = 0; k < 34; ++k) {
            MahjongTable.tileCounts[k] = 4;
        }
        for (int k = 34; k < 42; ++k) {
            MahjongTable.tileCounts[k] = 1;
        }
        for (int k = 0; k < MahjongTable.tileUsed.length; ++k) {
            MahjongTable.tileUsed[k] = 0;
        }
        for (int k = 0; k < MahjongTable.drawBuffer.length; ++k) {
            MahjongTable.drawBuffer[k] = -1;
        }
        this.drawCount = 0;
        for (int k = 0; k < MahjongTable.wall.length; ++k) {
            MahjongTable.wall[k] = -1;
        }
        // fanTotal and fanFlags are reset here because computeFan accumulates into them without
        // clearing.
        MahjongTable.wallPos = 0;
        MahjongTable.fanTotal = 0;
        for (int k = 0; k < this.fanFlags.length; ++k) {
            this.fanFlags[k] = 0;
        }
        for (int k = 0; k < this.pendingTiles.length; ++k) {
            this.pendingTiles[k] = -1;
        }
        // Rewinds the screen's counters and places the text 31 across and 10 below half the screen
        // height.
        this.room.textX = 31;
        this.room.textY = GameCanvas.SCREEN_HEIGHT / 2 + 10;
        this.room.pageNo = 0;
        this.room.itemCount = 0;
        this.room.pageIndex = 0;
        this.room.dealOffset = 0;
        this.room.menuCursor = 0;
        this.room.frameIndex = 0;
        this.room.turnFrame = 0;
        this.room.effectTicks = 0;
        this.room.animStep = 0;
    }

    /**
     * Run after the hands are dealt: this empties tileCounts completely, so dealing afterwards
     * would find no stock and never finish. It also needs at least 92 tiles left to draw.
     */
    public final void shuffleWall() {
        MahjongTable.wallPos = 0;
        final Vector<Integer> bag = new Vector<Integer>();
        int i = 0;
        // i advances only once a kind is exhausted, so each kind adds one bag entry per remaining
        // copy. For example, kind 0 with 4 copies left adds four entries of 0 before i moves on.
        while (i < MahjongTable.tileCounts.length) {
            if (MahjongTable.tileCounts[i] == 0) {
                ++i;
            }
            else {
                --MahjongTable.tileCounts[i];
                bag.addElement(new Integer(i));
            }
        }
        // Exactly 92 picks are made without replacement. With 92 tiles left the bag ends empty;
        // with more, the extras never reach the wall.
        for (int j = 0; j < 92; ++j) {
            int tile = 0;
            final int randomInt = ResourceLoader.randomInt(bag.size());
            tile = (int)bag.elementAt(randomInt);
            MahjongTable.wall[MahjongTable.wallPos] = tile;
            ++MahjongTable.wallPos;
            bag.removeElementAt(randomInt);
        }
        // wallPos served as the write cursor, and resetting it makes drawing start from slot 0.
        MahjongTable.wallPos = 0;
    }

    /**
     * Picks a random kind and retries while that kind has no stock. The chance of drawing a kind
     * therefore depends only on randomInt(42), not on its copy count, and with an empty pool the
     * loop never ends.
     */
    private void dealThirteenTiles(final MahjongSeat player) {
        int i = 0;
        while (i < 13) {
            final int randomInt = ResourceLoader.randomInt(42);
            if (MahjongTable.tileCounts[randomInt] < 1) {
                continue;
            }
            ++player.handCounts[randomInt];
            --MahjongTable.tileCounts[randomInt];
            ++i;
        }
    }

    /**
     * Routes chowTarget codes 0–11 to three SkillEffects handlers in the bands 0–7, 8–10 and 11.
     * Any other value, including -1, does nothing; settleScores sets 11 only for the duration of
     * one call.
     */
    public final void dispatchDiscardAction(final MahjongSeat player) {
        switch (player.chowTarget) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                this.actionHandler.applyHandDraw(player);
                return;
            }
            case 8:
            case 9:
            case 10: {
                this.actionHandler.drawRandomTiles(player);
                return;
            }
            case 11: {
                this.actionHandler.applyScoreBonus(player);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Routes handType codes 12–40, which do not overlap the chowTarget codes, to SkillEffects
     * handlers. Values outside 12–40, such as -1, do nothing; settleScores uses 24 and 34.
     */
    public final void dispatchClaimAction(final MahjongSeat player) {
        switch (player.handType) {
            case 12:
            case 13:
            case 14: {
                this.actionHandler.fillRandomSlots(player);
                return;
            }
            case 15: {
                this.actionHandler.swapHands(player);
                return;
            }
            case 16:
            case 17:
            case 18: {
                this.actionHandler.setTurnFlags(player);
                return;
            }
            case 19: {
                this.actionHandler.swapTileAt(player);
                return;
            }
            case 20: {
                this.actionHandler.replaceTile(player);
                return;
            }
            case 21:
            case 22:
            case 23: {
                this.actionHandler.setLockTurns(player);
                return;
            }
            case 24: {
                this.actionHandler.adjustScoreHalf(player);
                return;
            }
            case 25:
            case 26:
            case 27: {
                this.actionHandler.moveMatchingTileToFront(player);
                return;
            }
            case 28:
            case 29:
            case 30: {
                this.actionHandler.setOthersSkillCounter(player);
                return;
            }
            case 31:
            case 32:
            case 33: {
                this.actionHandler.setOthersTimer(player);
                return;
            }
            case 34: {
                this.actionHandler.adjustScoreDouble(player);
                return;
            }
            case 35:
            case 36:
            case 37: {
                this.actionHandler.setSkillCounter(player);
                return;
            }
            case 38:
            case 39:
            case 40: {
                this.actionHandler.setTimerCounter(player);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs computeFan itself and adds onto the current fanTotal, so fanTotal must be zero for this
     * hand. scoreUnit must already be set.
     */
    public final void settleScores(final MahjongSeat winner) {
        this.computeFan(winner);
        for (int i = 0; i < MahjongTable.seats.length; ++i) {
            // A seat with winPending, cooldownActive or passFlag runs one effect, checked in that
            // order, and then all three flags are cleared. Such a seat takes no part in the point
            // exchange, even when it is the winner.
            if (MahjongTable.seats[i].winPending || MahjongTable.seats[i].cooldownActive || MahjongTable.seats[i].passFlag) {
                if (MahjongTable.seats[i].winPending) {
                    MahjongTable.seats[i].chowTarget = 11;
                    this.dispatchDiscardAction(MahjongTable.seats[i]);
                    MahjongTable.seats[i].chowTarget = -1;
                }
                else if (MahjongTable.seats[i].cooldownActive) {
                    MahjongTable.seats[i].handType = 24;
                    this.dispatchClaimAction(MahjongTable.seats[i]);
                    MahjongTable.seats[i].handType = -1;
                }
                else if (MahjongTable.seats[i].passFlag) {
                    MahjongTable.seats[i].handType = 34;
                    this.dispatchClaimAction(MahjongTable.seats[i]);
                    MahjongTable.seats[i].handType = -1;
                }
                MahjongTable.seats[i].winPending = false;
                MahjongTable.seats[i].cooldownActive = false;
                MahjongTable.seats[i].passFlag = false;
            }
            else if (MahjongTable.seats[i] == winner) {
                // Example: fanTotal 10 and scoreUnit 100. A huResult winner gains 3000 and each
                // other seat without an effect loses 1000; a huWithTile winner gains 1000 and only
                // the seat at actingSeat loses 1000.
                if (winner.huResult) {
                    MahjongTable.seats[i].score += MahjongTable.fanTotal * 3 * this.scoreUnit;
                }
                else if (winner.huWithTile) {
                    MahjongTable.seats[i].score += MahjongTable.fanTotal * this.scoreUnit;
                }
            }
            else if (winner.huResult) {
                MahjongTable.seats[i].score -= MahjongTable.fanTotal * this.scoreUnit;
            }
            else if (winner.huWithTile && MahjongTable.seats[i].seatIndex == this.actingSeat) {
                MahjongTable.seats[i].score -= MahjongTable.fanTotal * this.scoreUnit;
            }
            // Each seat is clamped inside the loop, so a seat holding 600 that owes 1000 ends at
            // 0.
            if (MahjongTable.seats[i].score < 0) {
                MahjongTable.seats[i].score = 0;
            }
        }
        // When any seat has reached exactly 0, reserve sums |getRemainingScore()| over the seats
        // where it is negative. Every seat flagged huWithTile or huResult is then set to its spent
        // value, saved by commitScores, plus that reserve. The break makes this happen once,
        // however many seats hit 0.
        for (int i = 0; i < MahjongTable.seats.length; ++i) {
            if (MahjongTable.seats[i].score == 0) {
                int reserve = 0;
                for (int j = 0; j < MahjongTable.seats.length; ++j) {
                    if (MahjongTable.seats[j].getRemainingScore() < 0) {
                        reserve += Math.abs(MahjongTable.seats[j].getRemainingScore());
                    }
                }
                for (int j = 0; j < MahjongTable.seats.length; ++j) {
                    if (MahjongTable.seats[j].huWithTile || MahjongTable.seats[j].huResult) {
                        MahjongTable.seats[j].score = MahjongTable.seats[j].spent + reserve;
                    }
                }
                break;
            }
        }
    }

    /**
     * Adds fan points to the static fanTotal and marks the matching fanFlags entries, resetting
     * nothing first. Each if/else-if chain makes its patterns exclusive: the higher-valued pattern
     * is tested first and the lower ones only when it fails. For example, when onlyLowNumbers
     * holds it records 88 and flag 0, and the column, isolated-singles and seven smaller checks of
     * that chain are skipped.
     */
    public final void computeFan(final MahjongSeat player) {
        // The fan checks read tileCounts, and both win paths leave the winning hand, held tiles and
        // melds, in exposedCounts.
        System.arraycopy(player.exposedCounts, 0, player.tileCounts, 0, player.tileCounts.length);
        if (HandPatterns.onlyLowNumbers(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[0] = 1;
        }
        else if (HandPatterns.hasColumnPattern(player)) {
            MahjongTable.fanTotal += 64;
            this.fanFlags[8] = 1;
        }
        else if (HandPatterns.isIsolatedSingles(player)) {
            MahjongTable.fanTotal += 64;
            this.fanFlags[7] = 1;
        }
        else {
            if (HandPatterns.hasSamePungInAllSuits(player)) {
                MahjongTable.fanTotal += 16;
                this.fanFlags[31] = 1;
            }
            if (HandPatterns.hasThreeWindTriplets(player)) {
                MahjongTable.fanTotal += 12;
                this.fanFlags[37] = 1;
            }
            if (HandPatterns.hasFourPungs(player)) {
                MahjongTable.fanTotal += 6;
                this.fanFlags[47] = 1;
            }
            if (HandPatterns.isSuppressed(player)) {
                MahjongTable.fanTotal += 2;
                this.fanFlags[59] = 1;
            }
            if (HandPatterns.isDeactivated(player)) {
                MahjongTable.fanTotal += 2;
                this.fanFlags[60] = 1;
            }
            if (HandPatterns.hasSplitPungAcrossSuits(player)) {
                MahjongTable.fanTotal += 2;
                this.fanFlags[64] = 1;
            }
            if (HandPatterns.hasNoHonors(player)) {
                ++MahjongTable.fanTotal;
                this.fanFlags[75] = 1;
            }
        }
        if (HandPatterns.hasFullSuitRun(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[1] = 1;
        }
        else if (HandPatterns.onlyUpperNumbers(player)) {
            MahjongTable.fanTotal += 64;
            this.fanFlags[9] = 1;
        }
        else {
            if (HandPatterns.hasTwoDragonPungs(player)) {
                MahjongTable.fanTotal += 6;
                this.fanFlags[53] = 1;
            }
            if (HandPatterns.hasOneDragonPung(player)) {
                MahjongTable.fanTotal += 2;
                this.fanFlags[58] = 1;
            }
        }
        if (HandPatterns.hasDoubleRunPattern(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[2] = 1;
        }
        else if (HandPatterns.isSingleSuitWithHonors(player)) {
            MahjongTable.fanTotal += 6;
            this.fanFlags[48] = 1;
        }
        if (HandPatterns.hasMixedRunPattern(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[3] = 1;
        }
        else if (HandPatterns.hasPungAcrossSuits(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[5] = 1;
        }
        else if (HandPatterns.hasThreeHandTriplets(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[6] = 1;
        }
        else if (HandPatterns.hasSingleHonorsWithIsolatedSingles(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[19] = 1;
        }
        else {
            if (HandPatterns.isSingleSuitOnly(player)) {
                MahjongTable.fanTotal += 24;
                this.fanFlags[21] = 1;
                this.fanFlags[75] = 0;
            }
            if (HandPatterns.isPureDeclared(player)) {
                MahjongTable.fanTotal += 4;
                this.fanFlags[55] = 1;
            }
            if (HandPatterns.hasAllTileGroups(player)) {
                MahjongTable.fanTotal += 6;
                this.fanFlags[50] = 1;
            }
            // isPairWait, isEdgeWait, isClosedWait and isKongAvailable also receive this table,
            // not just the player.
            if (HandPatterns.isPairWait(player, this)) {
                ++MahjongTable.fanTotal;
                this.fanFlags[78] = 1;
            }
        }
        if (HandPatterns.isCenteredCount(player)) {
            MahjongTable.fanTotal += 88;
            this.fanFlags[4] = 1;
        }
        if (HandPatterns.onlyLowerNumbers(player)) {
            MahjongTable.fanTotal += 64;
            this.fanFlags[10] = 1;
            // Some matches zero flags set by earlier checks, so the order of checks decides which
            // flag survives. Flag 47 from hasFourPungs is zeroed here and after hasThreeWindPungs,
            // hasTripleSuitBlock, hasOnlySuitTerminals and hasOnlyEvenNumbers. Flag 75 is zeroed
            // after isSingleSuitOnly, hasOnlySevenToNine and hasOnlyOneToThree, flag 21 after
            // hasStraightThroughSuits, and flag 67 after hasOnlyFourToSix.
            this.fanFlags[47] = 0;
        }
        if (HandPatterns.hasThreeWindPungs(player)) {
            MahjongTable.fanTotal += 64;
            this.fanFlags[11] = 1;
            this.fanFlags[47] = 0;
        }
        else if (HandPatterns.isUndeclaredPure(player)) {
            MahjongTable.fanTotal += 2;
            this.fanFlags[61] = 1;
        }
        if (HandPatterns.hasStraightThroughSuits(player)) {
            MahjongTable.fanTotal += 64;
            this.fanFlags[12] = 1;
            this.fanFlags[21] = 0;
        }
        else if (HandPatterns.isSevenPairs(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[18] = 1;
        }
        if (HandPatterns.lacksFirstSuitPattern(player)) {
            MahjongTable.fanTotal += 48;
            this.fanFlags[13] = 1;
        }
        else {
            if (HandPatterns.hasExactPungRun(player)) {
                MahjongTable.fanTotal += 24;
                this.fanFlags[23] = 1;
            }
            if (HandPatterns.hasQuadWithoutFlags(player)) {
                MahjongTable.fanTotal += 2;
                this.fanFlags[63] = 1;
            }
            if (HandPatterns.hasPairWithNeighborPairs(player)) {
                ++MahjongTable.fanTotal;
                this.fanFlags[68] = 1;
            }
        }
        if (HandPatterns.hasTripleSuitBlock(player)) {
            MahjongTable.fanTotal += 48;
            this.fanFlags[14] = 1;
            this.fanFlags[47] = 0;
        }
        else if (HandPatterns.hasPungRun(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[22] = 1;
        }
        if (HandPatterns.hasLinkedPungs(player)) {
            MahjongTable.fanTotal += 32;
            this.fanFlags[15] = 1;
        }
        if (HandPatterns.isNoneLeft(player)) {
            MahjongTable.fanTotal += 32;
            this.fanFlags[16] = 1;
        }
        if (HandPatterns.hasOnlySuitTerminals(player)) {
            MahjongTable.fanTotal += 32;
            this.fanFlags[17] = 1;
            this.fanFlags[47] = 0;
        }
        if (HandPatterns.hasOnlyEvenNumbers(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[20] = 1;
            this.fanFlags[47] = 0;
        }
        else if (HandPatterns.hasNoTerminalsOrHonors(player)) {
            MahjongTable.fanTotal += 2;
            this.fanFlags[67] = 1;
        }
        if (HandPatterns.hasOnlySevenToNine(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[24] = 1;
            this.fanFlags[75] = 0;
        }
        if (HandPatterns.hasOnlyFourToSix(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[25] = 1;
            this.fanFlags[67] = 0;
        }
        if (HandPatterns.hasOnlyOneToThree(player)) {
            MahjongTable.fanTotal += 24;
            this.fanFlags[26] = 1;
            this.fanFlags[75] = 0;
        }
        if (HandPatterns.hasFullStraight(player)) {
            MahjongTable.fanTotal += 16;
            this.fanFlags[27] = 1;
        }
        if (HandPatterns.hasEdgeRunsWithCenterPair(player)) {
            MahjongTable.fanTotal += 16;
            this.fanFlags[28] = 1;
        }
        else {
            if (HandPatterns.hasNoIsolatedTiles(player)) {
                MahjongTable.fanTotal += 2;
                this.fanFlags[62] = 1;
            }
            if (HandPatterns.hasTripleRunAcrossSuits(player)) {
                ++MahjongTable.fanTotal;
                this.fanFlags[69] = 1;
            }
            if (HandPatterns.hasEndRunsInSuit(player)) {
                ++MahjongTable.fanTotal;
                this.fanFlags[71] = 1;
            }
        }
        if (HandPatterns.hasShortLinkedPattern(player)) {
            MahjongTable.fanTotal += 16;
            this.fanFlags[29] = 1;
        }
        if (HandPatterns.hasBalancedMiddleTiles(player)) {
            MahjongTable.fanTotal += 16;
            this.fanFlags[30] = 1;
        }
        if (HandPatterns.hasThreeConcealedPungs(player)) {
            MahjongTable.fanTotal += 16;
            this.fanFlags[32] = 1;
        }
        if (HandPatterns.hasIsolatedSuitSingles(player)) {
            MahjongTable.fanTotal += 12;
            this.fanFlags[33] = 1;
        }
        if (HandPatterns.hasKnittedStraight(player)) {
            MahjongTable.fanTotal += 12;
            this.fanFlags[34] = 1;
        }
        if (HandPatterns.hasOnlySixToNine(player)) {
            MahjongTable.fanTotal += 12;
            this.fanFlags[35] = 1;
        }
        if (HandPatterns.hasOnlyOneToFour(player)) {
            MahjongTable.fanTotal += 12;
            this.fanFlags[36] = 1;
        }
        if (HandPatterns.hasMixedStraight(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[38] = 1;
        }
        if (HandPatterns.hasRestrictedTileSet(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[39] = 1;
        }
        else if (HandPatterns.hasEmptySuit(player)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[74] = 1;
        }
        if (HandPatterns.hasSameChowInAllSuits(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[40] = 1;
        }
        if (HandPatterns.hasShiftedPungsAcrossSuits(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[41] = 1;
        }
        if (HandPatterns.isHuResultAtWallEnd(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[43] = 1;
        }
        else if (HandPatterns.isDeclared(player)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[79] = 1;
        }
        if (HandPatterns.isHuWithTileAtWallEnd(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[44] = 1;
        }
        if (HandPatterns.isHuResultWithKongFlag(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[45] = 1;
        }
        if (HandPatterns.isDisabled(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[46] = 1;
        }
        if (HandPatterns.hasSteppedChowsAcrossSuits(player)) {
            MahjongTable.fanTotal += 6;
            this.fanFlags[49] = 1;
        }
        if (HandPatterns.hasTwoHandTilesOnWin(player)) {
            MahjongTable.fanTotal += 6;
            this.fanFlags[51] = 1;
        }
        if (HandPatterns.hasFlagFTwo(player)) {
            MahjongTable.fanTotal += 6;
            this.fanFlags[52] = 1;
        }
        if (HandPatterns.isInactive(player)) {
            MahjongTable.fanTotal += 4;
            this.fanFlags[54] = 1;
        }
        if (HandPatterns.hasFlagETwo(player)) {
            MahjongTable.fanTotal += 4;
            this.fanFlags[56] = 1;
        }
        if (HandPatterns.isKongAvailable(player, this)) {
            MahjongTable.fanTotal += 4;
            this.fanFlags[57] = 1;
        }
        if (HandPatterns.hasTwoIsolatedHandTriples(player)) {
            MahjongTable.fanTotal += 2;
            this.fanFlags[65] = 1;
        }
        if (HandPatterns.hasFlagFPositive(player)) {
            MahjongTable.fanTotal += 2;
            this.fanFlags[66] = 1;
        }
        if (HandPatterns.hasSixConsecutive(player)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[70] = 1;
        }
        if (HandPatterns.hasTerminalOrHonorPung(player)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[72] = 1;
        }
        if (HandPatterns.hasFlagEPositive(player)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[73] = 1;
        }
        if (HandPatterns.isEdgeWait(player, this)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[76] = 1;
        }
        if (HandPatterns.isClosedWait(player, this)) {
            ++MahjongTable.fanTotal;
            this.fanFlags[77] = 1;
        }
        if (HandPatterns.hasExtraFlag(player)) {
            // Adds one point per flower, so flowerStat 3 adds 3. Flag 80 is set even when
            // flowerStat is 0.
            for (int i = 0; i < player.flowerStat; ++i) {
                ++MahjongTable.fanTotal;
            }
            this.fanFlags[80] = 1;
        }
        // Checked last, after every other pattern has added its points.
        if (HandPatterns.hasNoFanTotal(player)) {
            MahjongTable.fanTotal += 8;
            this.fanFlags[42] = 1;
        }
    }

    /**
     * Sets seats 1–3 to seat 0's score rounded half up to one significant digit, or to 1000 when
     * that score is below 1000. Seat 0's score is not changed.
     */
    public final void normalizeScores() {
        int unit = 1;
        int digits = 0;
        int score = seats[0].score;
        if (score >= 1000) {
            // Example: 12345 divides to 1234, 123, 12, 1 and then 0, so digits is 4 and unit is
            // 1000. Then 12345 / 1000 = 12 and (12 + 5) / 10 = 1, giving 1 × 1000 × 10 = 10000;
            // 15000 gives (15 + 5) / 10 = 2 and so 20000.
            while ((score /= 10) > 0) {
                ++digits;
            }
            for (int i = 0; i < digits - 1; ++i) {
                unit *= 10;
            }
            score = seats[0].score;
            score /= unit;
            score += 5;
            score /= 10;
            score = score * unit * 10;
        }
        else {
            score = 1000;
        }
        for (int i = 1; i < seats.length; ++i) {
            seats[i].score = score;
        }
    }

    /**
     * Divides seat 0's score by (level + 2) × (level / 5 + 4), with integer division in level / 5.
     * The quotient is rounded to one significant digit as in normalizeScores, with a floor of 10.
     */
    public final void computeScoreUnit() {
        int unit = 1;
        int digits = 0;
        int score = seats[0].score;
        final int level = seats[0].level;
        // Example: level 3 gives 5 × 4 = 20, and a score of 50000 becomes 2500. That gives digits
        // 3 and unit 100, (25 + 5) / 10 = 3, so scoreUnit is 3000.
        score /= (1 * level + 2) * (level / 5 + 4);
        while ((score /= 10) > 0) {
            ++digits;
        }
        for (int i = 0; i < digits - 1; ++i) {
            unit *= 10;
        }
        // The digit loop used up score, so the quotient is computed again from seat 0.
        score = seats[0].score;
        score /= (1 * level + 2) * (level / 5 + 4);
        score /= unit;
        score += 5;
        score /= 10;
        score = score * unit * 10;
        // A small quotient such as 4 gives digits 0, unit 1 and (4 + 5) / 10 = 0, so the floor
        // raises the unit to 10.
        if (score < 10) {
            score = 10;
        }
        this.scoreUnit = score;
    }

    /**
     * Copies each seat's score into spent. settleScores rebuilds winners from spent plus the
     * reserve when a seat hits 0, so this needs to run before a hand's points move.
     */
    public final void commitScores() {
        for (int i = 0; i < MahjongTable.seats.length; ++i) {
            MahjongTable.seats[i].spent = MahjongTable.seats[i].score;
        }
    }

    static {
        // Runs before any instance exists. The wall starts at -1 so drawTile takes nothing until
        // shuffleWall fills it, and the claim, buffer and seat arrays exist before the constructor
        // writes into them.
        for (int i = 0; i < 92; ++i) {
            MahjongTable.wall[i] = -1;
        }
        MahjongTable.tileUsed = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        MahjongTable.chowRequest = new int[4];
        MahjongTable.pongRequest = new int[4];
        MahjongTable.kongRequest = new int[4];
        MahjongTable.winRequest = new int[4];
        MahjongTable.drawBuffer = new int[144];
        MahjongTable.seats = new MahjongSeat[4];
    }
}
