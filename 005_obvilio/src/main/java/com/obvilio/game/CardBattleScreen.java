/*
 * Runs the in-battle mahjong screen as a per-frame state machine. render dispatches on state, and
 * each case pairs drawing with a tick counter or key handler that may assign a new FLOW_ value.
 * Game data lives in MahjongTable and its static seats array. The handlers read and write seat 0's
 * fields (chowTarget, handType, pongTarget, stage, skipTurn) to drive list cursors and to hand
 * actions back to the table. Text tables are read from /res/config.bin into static arrays when a
 * popup or score view opens and set to null when it closes, so null also means "not loaded". Every
 * key handler calls clearKeyState after pollKey, so each press acts only once.
 */
package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteGroup;
import com.obvilio.story.StoryDialog;
import com.obvilio.story.StoryScreen;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.UiDraw;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardBattleScreen {
    /**
     * Values stored in state. render has one case for each, plus the unnamed value FLOW_SKILL_HINT
     * + 1 (26), which runs the hint popup. tickReturnA and tickReturnB compare lastState with the
     * bare numbers 2, 5, 13 and 6, so renumbering these constants means updating those literals
     * too.
     */
    private static final int FLOW_DEAL = 0;
    private static final int FLOW_PLAY = 1;
    private static final int FLOW_DISCARD = 2;
    private static final int FLOW_SCREEN_TRANSITION = 3;
    private static final int FLOW_HUMAN_SKILL = 4;
    private static final int FLOW_HUMAN_CONFIRM = 5;
    private static final int FLOW_MELD = 6;
    private static final int FLOW_HINT = 7;
    private static final int FLOW_MIDGAME = 8;
    private static final int FLOW_BOARD = 9;
    private static final int FLOW_MENU = 10;
    private static final int FLOW_MONEY = 11;
    private static final int FLOW_WAIT_KEY = 12;
    private static final int FLOW_LEVEL_UP = 13;
    private static final int FLOW_BUFFERED = 14;
    private static final int FLOW_RETRY = 15;
    private static final int FLOW_SKILL = 16;
    private static final int FLOW_TILE_ACTION = 17;
    private static final int FLOW_MELD_NOTICE = 18;
    private static final int FLOW_TILE_PLAY = 19;
    private static final int FLOW_DISCARD_EVENT = 20;
    private static final int FLOW_SELF_DRAW = 21;
    private static final int FLOW_HINT_DRAW = 22;
    private static final int FLOW_TILE_RESPONSE = 23;
    private static final int FLOW_INTRO = 24;
    private static final int FLOW_SKILL_HINT = 25;
    /**
     * Text tables filled from /res/config.bin. loadTexts fills skillDescs and itemDescs and keeps
     * them. The other four arrays are filled by their own load method and nulled by the matching
     * unload. The popup tick methods test portraitFrames, effectNames and hintTexts for null to
     * decide whether to load them on this tick.
     */
    public static String skillDescs[];
    public static String itemDescs[];
    public static String eventLines[];
    public static String portraitFrames[];
    public static String effectNames[];
    public static String hintTexts[];
    /**
     * RGB triples that setAccentColor, setWhiteColor and setHighlightColor unpack into
     * Graphics.setColor.
     */
    static final int accentColor[] = {240, 60, 0};
    static final int whiteColor[] = {255, 255, 255};
    static final int highlightColor[] = {255, 170, 30};
    /**
     * Popup layout tables with one column per position. tickCardPlay and tickCardPlayAlt use
     * column k - 1 for seat k (1 to 3), and tickCardDraw uses a random column. The origin is an
     * off-screen start. The slide is added on two ticks to bring the box in and subtracted on two
     * later ticks to take it out. For column 0, x goes 240, 150, 60 and back. For column 1, y goes
     * -54, 6, 66. For column 2, x goes -180, -90, 0.
     */
    public static final int popupOriginsX[] = {240, 37, -180};
    public static final int popupOriginsY[] = {77, -54, 77};
    /**
     * As drawPopupBox passes them, popupTextOffsets place the avatar and popupSymbolOffsets place
     * the text. popupWidths is the wrap width for that text.
     */
    public static final int popupTextOffsetsX[] = {150, 70, 30};
    public static final int popupTextOffsetsY[] = {51, 0, 51};
    public static final int popupWidths[] = {108, 160, 108};
    public static final int popupSymbolOffsetsX[] = {10, 10, 60};
    public static final int popupSymbolOffsetsY[] = {10, 10, 10};
    public static final int popupSlidesX[] = {-90, 0, 90};
    public static final int popupSlidesY[] = {0, 60, 0};
    /**
     * Sprite lookup for the 41 discardOrder entries drawn by drawSlotRow. Entry i uses group
     * handSpriteIds[i] and frame i - handSpriteOffsets[i], so each group's frames count from zero.
     * For i = 9 that gives group 52, frame 1; for i = 40 it gives group 66, frame 2. Both arrays
     * must stay aligned and cover index 40, the highest one drawMeldSelect draws.
     */
    public static final int handSpriteIds[] = {51, 51, 51, 51, 51, 51, 51, 51, 52, 52, 52, 53, 54, 54, 54, 55, 56, 56,
        56, 57, 58, 59, 59, 59, 60, 61, 61, 61, 62, 62, 62, 63, 63, 63, 64, 65, 65, 65, 66, 66, 66};
    public static final int handSpriteOffsets[] = {0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 8, 11, 12, 12, 12, 15, 16, 16, 16, 19,
        20, 21, 21, 21, 24, 25, 25, 25, 28, 28, 28, 31, 31, 31, 34, 35, 35, 35, 38, 38, 38};
    /**
     * The same lookup for the 70 tileHistory entries. Entries 0 to 11 each have their own group at
     * frame 0. Entries 12 to 52 share group 80 (frames 0 to 40), 53 to 62 share group 81, and 63
     * to 69 share group 85. For i = 20 that gives group 80, frame 8. The 12 to 52 block is the
     * same range that drawDiscardInfo and handleListSelectInput treat as learnable books.
     */
    public static final int discardSpriteIds[] = {68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79,
        80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
        80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
        80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
        80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
        80,
        81, 81, 81, 81, 81, 81, 81, 81, 81, 81,
        85, 85, 85, 85, 85, 85, 85};
    public static final int discardSpriteOffsets[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12, 12, 12, 12, 12, 12, 12, 12, 12, 12,
        12,
        53, 53, 53, 53, 53, 53, 53, 53, 53, 53,
        63, 63, 63, 63, 63, 63, 63};
    /**
     * The MahjongTable built in the constructor. Most seat access goes through the static
     * MahjongTable.seats, and a few lines reach the same array through table.seats.
     */
    public MahjongTable table;
    public GameCanvas game;
    public int state;
    /**
     * Extra score-table pages beyond the first (0 to 2). drawScoreTable rewrites it every frame,
     * and scrollItems uses it as the upper bound of pageIndex.
     */
    public int itemCount = 0;
    public int pageIndex = 0;
    /**
     * Running x for drawSlotRow and the y of its row. handleCancelInput and successful selections
     * put them back to 31 and SCREEN_HEIGHT / 2 + 10, together with pageNo = 0.
     */
    public int textX = 31;
    public int textY = GameCanvas.SCREEN_HEIGHT / 2 + 10;
    /**
     * The four-column page the slot list is scrolled to. drawSlotRow advances or rewinds it when
     * the selected entry would fall off either edge.
     */
    public int pageNo = 0;
    /**
     * Horizontal step between list entries. Four entries make a page, so one page is 4 * 58 = 232
     * px.
     */
    public int columnWidth = 58;
    /**
     * Rounds left in an input-state session. settleRoundScores counts it down and ends the session
     * when it reaches 0, so a value of 5 allows five settled rounds.
     */
    public int retryCount = 5;
    /**
     * True while the seat-target picker is open in FLOW_HUMAN_CONFIRM. Keys 4 and 8 then change
     * kongTarget, and keys 1 and 2 leave the list cursor alone.
     */
    public boolean showPlayerList;
    /**
     * When set, drawActionBar draws the score panel and the two-choice bar.
     */
    public boolean menuActive;
    /**
     * Shared table image. drawBackground centres it on every full-screen draw, so it must be set
     * before the first render.
     */
    public static Image background;
    /**
     * Seat whose turn is being shown. handleTurn sets it through advanceSeat, and prepareTurn
     * switches it for the final claim.
     */
    public MahjongSeat activePlayer;
    /**
     * State that FLOW_RETRY and FLOW_SKILL go back to after their short message.
     */
    public int lastState;
    /**
     * Frame counters for the timed states. Each is reset to 0 by the tick method that leaves its
     * state, so the next visit starts from 0 again.
     */
    int flashOneTicks = 0;
    int flashTwoTicks = 0;
    int waitTicksA = 0;
    int waitTicksB = 0;
    /**
     * Positions of the two sprites in the FLOW_TILE_ACTION animation. tickMove moves them and
     * writes these starting values back when it finishes.
     */
    int slideOneX = 206;
    int slideTwoX = 206;
    int slideOneY = GameCanvas.SCREEN_HEIGHT / 2;
    int slideTwoY = slideOneY + 30;
    /**
     * Frames the two sprites show after animation step 10; tickMove picks them at step 5.
     */
    int diceOne = 0;
    int diceTwo = 0;
    int frameIndex = 0;
    int animStep = 0;
    int effectTicks = 0;
    /**
     * Deal animation state for FLOW_MELD_NOTICE. dealColumn is the seat whose column grows (-1
     * before the first step), dealOffset is the tile count it takes, and dealCounts holds the
     * count each seat currently shows.
     */
    int dealOffset = 0;
    int dealColumn = -1;
    int dealCounts[] = {0, 0, 0, 0};
    /**
     * Popup portrait row and avatar frame. Every popup restores the defaults 17 and 11 when it
     * closes. The row selects a block of five lines in portraitFrames or effectNames, and a single
     * line in hintTexts.
     */
    int portraitRow = 17;
    int portraitCol = 11;
    /**
     * Column (0 to 4) within that block, derived from stageTimer. -1 hides the popup text.
     */
    int popupIndex = -1;
    /**
     * Frame count of the open popup. It drives the slide-in, hold and slide-out timeline.
     */
    int popupTicks = 0;
    /**
     * Current popup geometry. It is copied from the popup tables when a popup opens and then moved
     * by the slide values.
     */
    int popupX;
    int popupY;
    int popupSlideX;
    int popupSlideY;
    int popupTextDx;
    int popupTextDy;
    int popupSymbolDx;
    int popupSymbolDy;
    int popupWidth;

    /**
     * tickCardPlay sets this false when it declines to show a popup. drawPopupScreen then draws
     * nothing for that one frame and sets it back to true.
     */
    boolean skipFrame = true;
    /**
     * -1 until tickCardPlay rolls whether this popup appears. It is reset to -1 when the popup
     * finishes or is declined.
     */
    int popupRoll = -1;
    /**
     * Animation frame counters for drawSpinner and drawIndicator, the timer of drawInvalidMark,
     * and the frame counter of drawTurnIndicator.
     */
    int spinnerFrame = 0;
    int indicatorFrame = 0;
    int invalidTicks = 0;
    int turnFrame = 0;
    /**
     * Labels for the score table. Entry 0 is also the marker drawScoreTable uses to split each
     * eventLines entry into its score part and its type part.
     */
    public static final String scoreLabels[] = {
        "番", "共    计", "自摸", "胡牌", "点炮",
    };
    int menuCursor = 0; // 0 = 继续, 1 = 暂时不玩了
    /**
     * Text box shared by the skill, meld and item lists. drawWrappedText gets the box inset by 10
     * px on each side, with lineHeight as the line spacing.
     */
    int textStyle = 0;
    int textSize = 10;
    int boxX = 0;
    int boxY = 175;
    int boxWidth = 240;
    int boxHeight = 145;
    int lineHeight = 20;
    /**
     * Frame counter for the skill announcement shown in FLOW_DISCARD_EVENT.
     */
    int useSkillTicks = 0;
    /**
     * Tile kind picked in the FLOW_SELF_DRAW wheel, from 0 to 33; it is also the SpriteGroup id
     * drawn in the wheel. emoteInvalid shows the rejection box. emoteHits records where
     * findSelectedTile found the tile: 0 for the wall, 1 to 3 for a seat, 4 for the draw buffer.
     */
    public int emoteIndex = 0;
    public boolean emoteInvalid = false;
    public int emoteHits[] = {0, 0, 0, 0, 0};

    /**
     * Start positions of the four FLOW_INTRO sprites, just off the bottom, right, top and left
     * edges. tickSlideIn moves them by introDx and introDy, then writes these same values back
     * when it finishes.
     */
    int introX1 = GameCanvas.SCREEN_WIDTH / 2;
    int introY1 = GameCanvas.SCREEN_HEIGHT + 64;
    int introX2 = GameCanvas.SCREEN_WIDTH + 27;
    int introY2 = GameCanvas.SCREEN_HEIGHT / 2 + 32;
    int introX3 = introX1;
    int introY3 = 0;
    int introX4 = -27;
    int introY4 = introY2;
    int introDx = 20;
    int introDy = 22;
    int introTicks = 0;
    /**
     * arrowFrame is shared by drawScoreTable and drawPageBar. arrowX1, arrowX2 and arrowY place
     * the page arrows drawn by drawPageBar.
     */
    int arrowFrame = 0;
    int arrowX1 = 10;
    int arrowX2 = GameCanvas.SCREEN_WIDTH - 10;
    int arrowY = GameCanvas.SCREEN_HEIGHT / 2 + 5;
    /**
     * Frame counter for drawBlinker, cycling 0 to 9.
     */
    int blinkFrame = 0;

    /**
     * state starts at 0 (FLOW_DEAL), so the first render runs enterStart. The table is built with
     * a reference to this screen.
     */
    public CardBattleScreen(GameCanvas game) {
        this.game = game;
        this.state = 0;
        this.table = new MahjongTable(this);
    }

    // ============ 主渲染入口 ============
    public final void render(Graphics g) {
        // Each case draws and/or advances one step, and the order inside a case matters. Where
        // input or a tick runs first (FLOW_MELD, FLOW_HINT, FLOW_MELD_NOTICE and the popups), the
        // frame drawn already reflects the update, or the state the case just left. FLOW_DEAL,
        // FLOW_PLAY and FLOW_BOARD draw nothing and only move state on.
        switch (state) {
            case FLOW_DEAL:
                enterStart();
                return;
            case FLOW_PLAY:
                handleTurn();
                return;
            case FLOW_DISCARD:
                drawHandSelect(g);
                handleInput();
                return;
            case FLOW_SCREEN_TRANSITION:
                // prepareTurn runs before drawing, so the table shows claims resolved this frame.
                // If prepareTurn changes state, drawBattleScene still runs once more in this
                // frame.
                prepareTurn();
                drawBattleScene(g);
                return;
            case FLOW_HUMAN_SKILL:
                scrollItems();
                drawItemList(g);
                return;
            case FLOW_HUMAN_CONFIRM:
                drawMeldSelect(g);
                handleWaitInput();
                return;
            case FLOW_MELD:
                handleSelectInput();
                drawDiscardSelect(g);
                return;
            case FLOW_HINT:
                handleConfirmInput();
                drawCardMidScreen(g);
                return;
            case FLOW_MIDGAME:
                drawContinueScreen(g);
                handleSkillMenu();
                return;
            case FLOW_BOARD:
                enterSkillView();
                return;
            case FLOW_MENU:
                drawTileScreen(g);
                handleAcceptInput();
                return;
            case FLOW_MONEY:
                drawSpinnerScreen(g);
                tickFlashOne();
                return;
            case FLOW_WAIT_KEY:
                drawActionScreen(g);
                handleKeyPress();
                return;
            case FLOW_LEVEL_UP:
                drawDiscardSelect(g);
                handleInputAlt();
                return;
            case FLOW_BUFFERED:
                drawIndicatorScreen(g);
                tickFlashTwo();
                return;
            case FLOW_RETRY:
                drawSkillShortage(g);
                tickReturnA();
                return;
            case FLOW_SKILL:
                drawLearnedMessage(g);
                tickReturnB();
                return;
            case FLOW_TILE_ACTION:
                drawFlipCards(g);
                tickMove();
                return;
            case FLOW_MELD_NOTICE:
                tickAttack();
                drawPlayerColumns(g);
                return;
            case FLOW_TILE_PLAY:
                tickCardPlay();
                drawPopupScreen(g);
                return;
            case FLOW_DISCARD_EVENT:
                drawUseSkill(g);
                tickUseSkill();
                return;
            case FLOW_SELF_DRAW:
                drawEmoteScene(g);
                handleEmoteInput();
                return;
            case FLOW_HINT_DRAW:
                drawMoneyScreen(g);
                handleMoneyInput();
                return;
            case FLOW_TILE_RESPONSE:
                drawLevelUp(g);
                handleLevelUpInput();
                return;
            case FLOW_INTRO:
                drawIntroSprite(g);
                tickSlideIn();
                return;
            case FLOW_SKILL_HINT:
                tickCardPlayAlt();
                drawPopupScreenAlt(g);
                return;
            // State 26 has no named constant. It runs the hint popup whose layout tickCardDraw
            // picks at random.
            case FLOW_SKILL_HINT + 1:
                tickCardDraw();
                drawCardDrawScreen(g);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a round. It clears table state, then either settles scores in normal mode or grants
     * the story location's reward. It marks seat 0's roundCount as -1; settleRoundScores later
     * writes 0 or 1 when a session ends. Then the intro slide-in starts.
     */
    public final void enterStart() {
        this.table.resetRound();
        if (game.story.isNormalMode()) {
            table.normalizeScores();
            table.computeScoreUnit();
            table.commitScores();
        } else {
            game.story.renderer.grantReward(game.story.renderer.locationId);
        }
        MahjongTable.seats[0].roundCount = -1;
        this.state = FLOW_INTRO;
    }

    /**
     * Two-choice bar shown after the intro and between rounds. Keys 1 and 2 set skipTurn true or
     * false, and drawActionBar shows that as the lit choice. Keys 16 and 65536 open the list
     * matching the lit choice. Key 131072 closes the bar with no skill chosen and starts the turn.
     */
    public final void handleKeyPress() {
        // Set every frame so the bar keeps drawing while this state lasts; every exit path below
        // clears it.
        this.menuActive = true;
        switch (this.game.pollKey()) {
            case 1:
                if (!MahjongTable.seats[0].skipTurn) {
                    MahjongTable.seats[0].skipTurn = true;
                }
                break;
            case 2:
                if (MahjongTable.seats[0].skipTurn) {
                    MahjongTable.seats[0].skipTurn = false;
                }
                break;
            case 16:
            case 65536:
                this.menuActive = false;
                if (MahjongTable.seats[0].skipTurn) {
                    // With skipTurn set, FLOW_DISCARD opens the 12-entry list, with the cursor on
                    // its first owned entry.
                    selectFirstHandSlot();
                    this.state = FLOW_DISCARD; // flow 2
                    break;
                }
                // Otherwise FLOW_LEVEL_UP opens the 70-entry list, with the cursor on the first
                // nonzero tileHistory entry, or -1 if there is none.
                selectFirstDiscard();
                this.state = FLOW_LEVEL_UP; // flow 13
                break;
            case 131072:
                this.menuActive = false;
                // -1 makes handleTurn deal this seat normally, and makes tickAttack go straight to
                // the table instead of the spinner.
                MahjongTable.seats[0].chowTarget = -1;
                this.state = FLOW_PLAY; // flow 1
                break;
            default:
                break;
        }
        this.game.clearKeyState();
    }

    /**
     * Runs over two frames. On the first call (roundEnded false) it deals to each seat, shuffles,
     * chooses the dealer, takes the first active seat and sets roundEnded. On the next call it
     * replaces bonus tiles for every seat and moves on to the dice animation.
     */
    public final void handleTurn() {
        if (table.roundEnded) {
            int idx = 0;
            // 同一座位反复补花，直到没有花牌为止
            while (idx < 4) {
                if (!MahjongTable.seats[idx].hasBonusTiles()) {
                    idx++;
                    continue;
                }
                // After a replacement, the seat's drawn tile and its 14th slot are cleared so that
                // rebuildMeldSlots lays out only what remains in the hand.
                MahjongTable.seats[idx].doFlowerTiles();
                MahjongTable.seats[idx].currentTile = -1;
                MahjongTable.seats[idx].meldSlots[13] = -1;
                MahjongTable.seats[idx].rebuildMeldSlots();
            }
            this.state = FLOW_TILE_ACTION; // flow 17
            return;
        }

        for (int dealerIdx = 0; dealerIdx < 4; dealerIdx++) {
            // A seat that already committed a skill from the list (discardPending with chowTarget
            // 0 to 10) skips the normal deal and only has the flag cleared. chowTarget 11 also
            // clears the flag but the seat is still dealt, as is every other seat.
            if (MahjongTable.seats[dealerIdx].discardPending && MahjongTable.seats[dealerIdx].chowTarget >= 0
                    && MahjongTable.seats[dealerIdx].chowTarget <= 10) {
                MahjongTable.seats[dealerIdx].discardPending = false;
            } else {
                if (MahjongTable.seats[dealerIdx].chowTarget == 11) {
                    MahjongTable.seats[dealerIdx].discardPending = false;
                }
                this.table.dealInitialHand(MahjongTable.seats[dealerIdx]);
            }
        }
        // Shuffling, dealer choice and advanceSeat run in this order after all seats are dealt.
        // advanceSeat's result becomes activePlayer, which prepareTurn uses.
        this.table.shuffleWall();
        this.table.chooseDealer();
        this.activePlayer = this.table.advanceSeat();
        this.table.roundEnded = true;
    }

    public final void handleInput() {
        // All four list states share handleFireKey, which branches on state itself.
        handleFireKey();
    }

    public final void handleInputAlt() {
        handleFireKey();
    }

    /**
     * Called every frame before the table is drawn. Checks run in this order: a declared win opens
     * the score table; an empty wall at the end of a turn gives one waiting forced-discard seat a
     * final claim (stage 15), or else ends the hand as a draw; otherwise claims resolve
     * normally.
     */
    public final void prepareTurn() {
        // A declared win loads the fan lines before switching state, so drawScoreTable has
        // eventLines on the first score frame.
        if (activePlayer.declaredWin) {
            loadStoryTexts();
            this.state = FLOW_HUMAN_SKILL; // flow 4
            return;
        }
        if (activePlayer.turnEnded && this.table.isWallEmpty()) {
            // Seats are checked in index order, and only the first waiting seat with forceDiscard
            // gets the last claim. activePlayer switches to that seat so drawPendingTiles shows
            // its stage-15 tiles.
            for (int pi = 0; pi < MahjongTable.seats.length; pi++) {
                if (MahjongTable.seats[pi].awaitingChoice && MahjongTable.seats[pi].forceDiscard) {
                    this.activePlayer = MahjongTable.seats[pi];
                    this.activePlayer.stage = 15;
                    this.table.resolveClaims();
                    this.activePlayer.onTick();
                    return;
                }
            }
            // With no seat waiting, FLOW_HINT shows the drawn-hand box until key 16 is pressed.
            this.state = FLOW_HINT; // flow 7
            return;
        }
        this.table.resolveClaims();
        this.activePlayer.onTick();
    }

    /**
     * Pages the score table. Keys 1 and 2 move pageIndex within 0 to itemCount. Key 16 drops the
     * fan lines and goes to the money screen, with pageIndex back at 0. render calls this before
     * drawItemList, so on the closing frame the draw runs with eventLines already null, and
     * drawScoreTable then skips its line list.
     */
    public final void scrollItems() {
        int scrollKey;
        if ((scrollKey = this.game.pollKey()) == 16) {
            unloadStoryTexts();
            this.pageIndex = 0;
            this.state = FLOW_HINT_DRAW; // flow 22
        } else if (scrollKey == 1) {
            if (this.pageIndex > 0) {
                this.pageIndex--;
            }
        } else if (scrollKey == 2 && this.pageIndex < this.itemCount) {
            this.pageIndex++;
        }
        this.game.clearKeyState();
    }

    /**
     * Continue prompt. Keys 4 and 8 move menuCursor between the two rows drawn by
     * drawContinuePrompt, and key 16 acts on the current row.
     */
    public final void handleSkillMenu() {
        int menuKey;
        if ((menuKey = this.game.pollKey()) == 16) {
            if (this.menuCursor == 0) {
                // Row 0 starts the next round through the two-choice bar, exactly as
                // enterSkillView does.
                selectFirstHandSlot();
                this.menuActive = true;
                this.state = FLOW_WAIT_KEY; // flow 12
            } else if (this.menuCursor == 1) {
                // Row 1 leaves the battle. state goes back to FLOW_DEAL first, so the next time
                // this screen runs it starts a fresh round. Then the story renderer gets mode 1,
                // the story gets state 15, and the screen switches.
                this.state = FLOW_DEAL; // flow 0
                this.game.story.renderer.mode = 1;
                this.game.story.state = 15; // story flow 15
                this.game.story.switchScreen();
            }
        } else {
            if (menuKey == 4) {
                if (this.menuCursor == 1) {
                    this.menuCursor = 0;
                }
            } else if (menuKey == 8) {
                if (this.menuCursor == 0) {
                    this.menuCursor = 1;
                }
            }
        }
        this.game.clearKeyState();
    }

    /**
     * FLOW_BOARD passes straight through to the two-choice bar in one frame, preselecting the
     * first owned entry of the 12-entry list. settleRoundScores sends input-state rounds here.
     */
    public final void enterSkillView() {
        selectFirstHandSlot();
        this.menuActive = true;
        this.state = FLOW_WAIT_KEY; // flow 12
    }

    /**
     * Waits on the character info panel until key 16, then shows the spinner in FLOW_MONEY.
     */
    public final void handleAcceptInput() {
        switch (this.game.pollKey()) {
            case 16:
                this.state = FLOW_MONEY; // flow 11
                break;
            default:
                break;
        }
        this.game.clearKeyState();
    }

    /**
     * Times the FLOW_MONEY spinner. The sound restarts on the first tick. The ninth tick
     * (flashOneTicks 9) hides the bar and moves to FLOW_DISCARD_EVENT, so the spinner is drawn
     * nine times.
     */
    public final void tickFlashOne() {
        flashOneTicks++;
        if (flashOneTicks == 1) {
            game.soundPlayer.stop(false);
            game.soundPlayer.play(4, 1);
        }
        if (flashOneTicks > 8) {
            flashOneTicks = 0;
            this.menuActive = false;
            this.state = FLOW_DISCARD_EVENT; // flow 20
        }
    }

    /**
     * The same nine-frame timer for the FLOW_BUFFERED indicator, returning to the table in
     * FLOW_SCREEN_TRANSITION.
     */
    public final void tickFlashTwo() {
        flashTwoTicks++;
        if (flashTwoTicks > 8) {
            flashTwoTicks = 0;
            this.menuActive = false;
            this.state = FLOW_SCREEN_TRANSITION; // flow 3
        }
    }

    // 弹窗
    public final void tickReturnA() {
        // Shows the shortage message for nine frames, then returns to the list that raised it. 2
        // and 5 are FLOW_DISCARD and FLOW_HUMAN_CONFIRM, the states handleListSelectInput saves
        // before it enters FLOW_RETRY.
        waitTicksA++;
        if (waitTicksA > 8) {
            waitTicksA = 0;
            if (lastState == 2) {
                this.state = FLOW_DISCARD; // flow 2
                return;
            }
            if (lastState == 5) {
                this.state = FLOW_HUMAN_CONFIRM;
            }
        }
    }

    // 弹窗
    public final void tickReturnB() {
        // The same for the learned-skill message. 13 and 6 are FLOW_LEVEL_UP and FLOW_MELD, the
        // states handleListSelectInput saves before it enters FLOW_SKILL.
        waitTicksB++;
        if (waitTicksB > 8) {
            waitTicksB = 0;
            if (lastState == 13) {
                this.state = FLOW_LEVEL_UP; // flow 13
                return;
            } else if (lastState == 6) {
                this.state = FLOW_MELD;
            }
        }
    }

    /**
     * Two-sprite animation for FLOW_TILE_ACTION, one step per frame from animStep 0 to 21. Steps 1
     * to 5 move the sprites (the second starts at step 2), step 5 picks the two result frames, and
     * steps 6 to 20 hold. At step 21 every start value is restored and state moves to
     * FLOW_MELD_NOTICE. Summing the steps, the first sprite ends 90 px left and the second 80 px
     * left, both at their starting y.
     */
    public final void tickMove() {
        // frameIndex cycles 0 to 3 for the moving frame that drawFlipCards uses during the first
        // ten steps.
        frameIndex++;
        if (frameIndex > 3) {
            frameIndex = 0;
        }
        if (animStep == 1) {
            slideOneX -= 40;
            slideOneY -= 10;
        } else if (animStep == 2) {
            slideOneX -= 20;
            slideOneY -= 10;
            slideTwoX -= 40;
            slideTwoY -= 10;
        } else if (animStep == 3) {
            slideOneX -= 10;
            slideOneY -= 20;
            slideTwoX -= 20;
            slideTwoY += 10;
        } else if (animStep == 4) {
            slideOneX -= 10;
            slideOneY += 20;
            slideTwoX -= 10;
            slideTwoY += 10;
        } else if (animStep == 5) {
            slideOneX -= 10;
            slideOneY += 20;
            slideTwoX -= 10;
            slideTwoY -= 10;
            // Picked once, at step 5; drawFlipCards shows them only after animStep passes 10.
            diceOne = ResourceLoader.randomInt(6);
            diceTwo = ResourceLoader.randomInt(6);
        } else if (animStep > 20) {
            slideOneX = 206;
            slideTwoX = 206;
            slideOneY = GameCanvas.SCREEN_HEIGHT / 2;
            slideTwoY = slideOneY + 30;
            diceOne = 0;
            diceTwo = 0;
            frameIndex = 0;
            animStep = 0;
            this.state = FLOW_MELD_NOTICE; // flow 18
            return;
        }
        animStep++;
    }

    /**
     * Tile-column animation for FLOW_MELD_NOTICE, run before drawPlayerColumns each frame. On
     * every fifth tick up to 80, the next seat's column takes the current dealOffset. After seat 3
     * the offset grows by 4, with 12 bumped to 13. As a result, ticks 5 to 20 fill the columns
     * with 0, ticks 25 to 40 with 4, ticks 45 to 60 with 8, and ticks 65 to 80 with 13.
     */
    public final void tickAttack() {
        effectTicks++;
        if (effectTicks % 5 == 0 && effectTicks < 81) {
            // The sound plays on each step after tick 20, twelve times in all (ticks 25 to 80).
            if (effectTicks > 20) {
                game.soundPlayer.stop(false);
                game.soundPlayer.play(0, 1);
            }
            if (dealColumn == 3) {
                dealColumn = 0;
                dealOffset += 4;
                if (dealOffset == 12) {
                    dealOffset = 13;
                }
            } else {
                dealColumn++;
            }
        }
        // On tick 86 everything is reset for the next round. If seat 0 still has a skill chosen
        // (chowTarget is not -1), the spinner in FLOW_MONEY follows; otherwise play starts in
        // FLOW_SCREEN_TRANSITION.
        if (effectTicks > 85) {
            for (int i = 0; i < this.dealCounts.length; i++) {
                dealCounts[i] = 0;
            }
            effectTicks = 0;
            dealOffset = 0;
            dealColumn = -1;
            if (MahjongTable.seats[0].chowTarget != -1) {
                this.state = FLOW_MONEY; // flow 11
                return;
            }
            this.state = FLOW_SCREEN_TRANSITION; // flow 3
        }
    }

    /**
     * Drawn-hand box: key 16 clears the round and shows the continue prompt.
     */
    public final void handleConfirmInput() {
        if (this.game.pollKey() == 16) {
            this.table.resetRound();
            this.state = FLOW_MIDGAME; // flow 8
        }
        this.game.clearKeyState();
    }

    public final void handleWaitInput() {
        handleFireKey();
    }

    public final void handleSelectInput() {
        handleFireKey();
    }

    /**
     * Points chowTarget at the first nonzero discardOrder entry in 0 to 11. If all twelve are 0 it
     * leaves chowTarget unchanged, so an earlier -1 stays and drawSelectedTile shows the
     * empty-list message.
     */
    public final void selectFirstHandSlot() {
        for (int i = 0; i < 12; i++) {
            if (MahjongTable.seats[0].discardOrder[i] != 0) {
                MahjongTable.seats[0].chowTarget = i;
                return;
            }
        }
    }

    /**
     * The same for handType over entries 12 to 40, also leaving handType unchanged when none is
     * found.
     */
    public final void selectFirstMeldSlot() {
        for (int i = 12; i < 41; i++) {
            if (MahjongTable.seats[0].discardOrder[i] != 0) {
                MahjongTable.seats[0].handType = i;
                return;
            }
        }
    }

    /**
     * Points pongTarget at the first nonzero tileHistory entry in 0 to 69. If all are 0 it sets
     * -1, and drawDiscardInfo then shows the empty-list message.
     */
    public final void selectFirstDiscard() {
        for (int i = 0; i < 70; i++) {
            if (MahjongTable.seats[0].tileHistory[i] != 0) {
                MahjongTable.seats[0].pongTarget = i;
                return;
            }
        }
        MahjongTable.seats[0].pongTarget = -1;
    }

    /**
     * Re-aims the item cursor after a use. It searches upward from the current entry, including
     * that entry, then downward, and falls back to -1. Example with pongTarget 5: if entry 5 is
     * still nonzero, the cursor stays; if it dropped to 0 and entry 9 is the next nonzero, the
     * cursor moves to 9; if nothing above is nonzero, it goes to the nearest nonzero entry below.
     */
    public final void selectNextDiscard() {
        for (int i = MahjongTable.seats[0].pongTarget; i < 70; i++) {
            if (MahjongTable.seats[0].tileHistory[i] != 0) {
                MahjongTable.seats[0].pongTarget = i;
                return;
            }
        }
        for (int i = MahjongTable.seats[0].pongTarget; i >= 0; i--) {
            if (MahjongTable.seats[0].tileHistory[i] != 0) {
                MahjongTable.seats[0].pongTarget = i;
                return;
            }
        }
        MahjongTable.seats[0].pongTarget = -1;
    }

    /**
     * List for FLOW_HUMAN_CONFIRM: discardOrder entries 12 to 40 with handType as the cursor, the
     * selected entry's description, and the seat picker when it is open.
     */
    public final void drawMeldSelect(Graphics drawGraphics) {
        drawBackground(drawGraphics);
        drawSlotRow(drawGraphics, 12, 40, MahjongTable.seats[0].handType, true);
        drawMeldInfo(drawGraphics);
        drawPlayerList(drawGraphics);
    }

    /**
     * List for FLOW_MELD and FLOW_LEVEL_UP: tileHistory entries 0 to 69 with count labels, and
     * pongTarget as the cursor.
     */
    public final void drawDiscardSelect(Graphics g) {
        drawBackground(g);
        drawSlotRow(g, 0, 69, MahjongTable.seats[0].pongTarget, false);
        drawDiscardInfo(g);
    }

    public final void drawActionScreen(Graphics g) {
        drawBackground(g);
        drawActionBar(g);
    }

    /**
     * List for FLOW_DISCARD: discardOrder entries 0 to 11, with chowTarget as the cursor.
     */
    public final void drawHandSelect(Graphics g) {
        drawBackground(g);
        drawSlotRow(g, 0, 11, MahjongTable.seats[0].chowTarget, true);
        drawSelectedTile(g);
    }

    /**
     * Full table view for FLOW_SCREEN_TRANSITION, drawn back to front. The overlays (action
     * buttons, chow choices, action bar, final-claim tiles) sit over the hands, and the stat panel
     * is topmost.
     */
    public final void drawBattleScene(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawTurnIndicator(g);
        drawActionButtons(g);
        drawChowChoices(g);
        drawActionBar(g);
        drawPendingTiles(g);
        drawBlinker(g);
        this.game.story.renderer.paintStatPanel(g, StoryScreen.portraitPos[0], StoryScreen.portraitPos[1], false);
    }

    /**
     * Score view: the winner's revealed hand across the top, then the fan table.
     */
    public final void drawItemList(Graphics g) {
        drawBackground(g);
        drawRevealedHands(g);
        drawScoreTable(g);
    }

    public final void drawContinueScreen(Graphics g) {
        drawBackground(g);
        drawContinuePrompt(g);
    }

    /**
     * Table under the character info panel, for FLOW_MENU.
     */
    public final void drawTileScreen(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawInfoPanel(g, 0, 175, 240, 145);
    }

    /**
     * Lays out the info panel parts relative to the box corner: the frame sprite 24 px above the
     * box, the name centred 14 px above it, the description 6 px inside, and the portrait 28 px
     * in.
     */
    public final void drawInfoPanel(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h);
        drawFrameSprite(g, x + 66, y - 24, w - 122, h - 58);
        drawCharacterName(g, x + 120, y - 14);
        drawCharacterDesc(g, x + 10, y + 6);
        drawPortrait(g, x + 28, y + 0);
    }

    /**
     * Table with the animated spinner, for FLOW_MONEY.
     */
    public final void drawSpinnerScreen(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawSpinner(g);
    }

    /**
     * Table with the stage indicator, for FLOW_BUFFERED.
     */
    public final void drawIndicatorScreen(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawIndicator(g);
    }

    // 弹窗
    public final void drawSkillShortage(Graphics g) {
        // Drawn on top of the previous frame without clearing it, so the message appears over the
        // list that triggered it. The clip is reset to the full screen before the text, so a
        // narrower clip left by earlier drawing cannot cut it. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        UiDraw.drawFrame(g, 23, 126, 132, 72);
        g.setColor(whiteColor[0], whiteColor[1], whiteColor[2]);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.drawString("技能值不足！", 35, 135, 20);
    }

    public final void drawLearnedMessage(Graphics g) {
        // The same overlay for a newly learned skill, in a larger frame.
        UiDraw.drawFrame(g, 10, 120, 150, 85);
        g.setColor(whiteColor[0], whiteColor[1], whiteColor[2]);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.drawString("习得新技能！", 35, 135, 20);
    }

    public final void drawFlipCards(Graphics g) {
        // Draws two sprites from group 42. While animStep is 10 or less they show frame 6 with the
        // moving frameIndex; after that they show the result frames diceOne and diceTwo.
        SpriteGroup groupNine = SpriteGroup.get(42);
        drawBackground(g);
        if (animStep > 10) {
            groupNine.draw(g, slideOneX, slideOneY, diceOne, 0, 0);
            groupNine.draw(g, slideTwoX, slideTwoY, diceTwo, 0, 0);
            return;
        }
        groupNine.draw(g, slideOneX, slideOneY, 6, frameIndex, 0);
        groupNine.draw(g, slideTwoX, slideTwoY, 6, frameIndex, 0);
    }

    public final void drawPlayerColumns(Graphics g) {
        // Draws one tile line per seat, in seat order: a row growing right for seat 0, a column
        // for seat 1, a row growing left for seat 2, and a column for seat 3. The growing seat
        // copies dealOffset into dealCounts; the other seats keep their last value until
        // tickAttack clears them all.
        int[] sprites = {6, 8, 6, 8};
        int[] xs = {50, 200, 190, 40};
        int[] ys = {260, 220, 60, 80};
        for (int i = 0; i < MahjongTable.seats.length; i++) {
            if (i == dealColumn) {
                dealCounts[i] = dealOffset;
            }
        }
        drawRowRight(g, xs[0], ys[0], sprites[0], dealCounts[0]);
        drawColumnDown(g, xs[1], ys[1], sprites[1], dealCounts[1]);
        drawRowLeft(g, xs[2], ys[2], sprites[2], dealCounts[2]);
        drawColumnDownPlain(g, xs[3], ys[3], sprites[3], dealCounts[3]);
    }

    private void drawRowRight(Graphics g, int x, int y, int sprite, int count) {
        // Draws count tiles from group 0, 12 px apart, starting at x.
        SpriteGroup groupNine = SpriteGroup.get(0);
        for (int k = 0; k < count; k++) {
            groupNine.draw(g, x, y, sprite, 0, 0);
            x += 12;
        }
    }

    private void drawColumnDown(Graphics g, int x, int y, int sprite, int count) {
        // For the three counts tickAttack produces (4, 8 and 13), it lifts the start by 11 px per
        // tile (44, 88 and 143 px). The column then grows upward, with its last tile 11 px above
        // y. Any other count is drawn downward from y without a lift; a count of 0 draws nothing.
        SpriteGroup groupNine = SpriteGroup.get(0);
        if(count==4){
            y -= 44;
        }
        if(count==8){
            y -= 88;
        }
        if(count==13){
            y -= 143;
        }
        for (int k = 0; k < count; k++) {
            groupNine.draw(g, x, y, sprite, 0, 0);
            y += 11;
        }
    }

    private void drawRowLeft(Graphics g, int x, int y, int sprite, int count) {
        // Mirror of drawRowRight, stepping 12 px to the left.
        SpriteGroup groupNine = SpriteGroup.get(0);
        for (int k = 0; k < count; k++) {
            groupNine.draw(g, x, y, sprite, 0, 0);
            x -= 12;
        }
    }

    //向下排列牌块
    private void drawColumnDownPlain(Graphics g, int x, int y, int sprite, int count) {
        // Draws count tiles 11 px apart, downward from y, with no lift.
        SpriteGroup groupNine = SpriteGroup.get(0);
        for (int k = 0; k < count; k++) {
            groupNine.draw(g, x, y, sprite, 0, 0);
            y += 11;
        }
    }

    // 弹窗
    public final void drawPopupScreen(Graphics g) {
        // tickCardPlay runs first in the same frame. When it declines the popup it clears
        // skipFrame, so this frame draws nothing and the flag is re-armed for the next popup.
        if (!skipFrame) {
            skipFrame = true;
            return;
        }
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawPopupBox(g);
    }

    // 弹窗
    public final void drawPopupBox(Graphics g) {
        // The box is 180 by 54 px. The avatar is placed with the popupText offsets and the text
        // with the popupSymbol offsets.
        UiDraw.drawFrame(g, popupX, popupY, 180, 54);
        drawAvatar(g, popupX + popupTextDx, popupY + popupTextDy);
        drawPopupText(g, popupX + popupSymbolDx, popupY + popupSymbolDy);
    }

    // 弹窗
    public final void drawAvatar(Graphics g, int x, int y) {
        // The popup's avatar: group 82, frame portraitCol.
        SpriteGroup groupNine;
        (groupNine = SpriteGroup.get(82)).draw(g, x, y, portraitCol, 0, 0);
    }

    // 弹窗
    public final void drawPopupText(Graphics g, int x, int y) {
        // Nothing is drawn until both a line column and the text table exist. Lines are stored
        // five per row, so row 17 with popupIndex 2 reads portraitFrames[87]. The text wraps at
        // popupWidth with 18 px line spacing.
        if (popupIndex == -1 || portraitFrames == null) {
            return;
        }
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        UiDraw.drawWrappedText(g, portraitFrames[portraitRow * 5 + popupIndex], 0, 2, x, y, popupWidth, 18);
    }

    // 弹窗
    public final void tickCardPlay() {
        // The roll happens once per popup. A roll above 30 skips the popup, returns to the table,
        // and tells drawPopupScreen to draw nothing this frame.
        if (popupRoll == -1) {
            popupRoll = ResourceLoader.randomInt(100);
            if (popupRoll > 30) {
                popupRoll = -1;
                skipFrame = false;
                state = FLOW_SCREEN_TRANSITION; // flow 3
                return;
            }
        }
        // Timeline: ticks 2 and 3 slide the box in, ticks 4 to 21 hold it, ticks 22 and 23 slide
        // it out, and tick 25 closes it.
        popupTicks++;
        // The line column is set from the active seat's stageTimer: 2, 3, 6, 7 and 8 map to 0 to
        // 4. Any other value leaves it at -1, which hides the text.
        if (popupIndex == -1) {
            switch (activePlayer.stageTimer) {
                case 2:
                    popupIndex = 0;
                    break;
                case 3:
                    popupIndex = 1;
                    break;
                case 6:
                    popupIndex = 2;
                    break;
                case 7:
                    popupIndex = 3;
                    break;
                case 8:
                    popupIndex = 4;
                    break;
                default:
                    break;
            }
        }
        // Seat 2 uses the story speaker's row and image in input state, and row 19 otherwise. Seat
        // 3 uses row 18. Seats 0 and 1 keep the default row 17.
        if (activePlayer == table.seats[2]) {
            if (this.game.story.isInputState()) {
                portraitRow = this.game.story.speaker;
                portraitCol = this.game.story.imageId;
            } else {
                portraitRow = 19;
            }
        } else if (activePlayer == table.seats[3]) {
            portraitRow = 18;
        }
        // portraitFrames is null only until the first tick loads it, so the layout is copied once
        // per popup, from column k - 1 for active seat k.
        if (popupTicks > 0 && portraitFrames == null) {
            for (int k = 1; k < 4; k++) {
                if (activePlayer == MahjongTable.seats[k]) {
                    this.popupX = popupOriginsX[k - 1];
                    this.popupY = popupOriginsY[k - 1];
                    this.popupTextDx = popupTextOffsetsX[k - 1];
                    this.popupTextDy = popupTextOffsetsY[k - 1];
                    this.popupSymbolDx = popupSymbolOffsetsX[k - 1];
                    this.popupSymbolDy = popupSymbolOffsetsY[k - 1];
                    this.popupWidth = popupWidths[k - 1];
                    this.popupSlideX = popupSlidesX[k - 1];
                    this.popupSlideY = popupSlidesY[k - 1];
                    break;
                }
            }
            loadItemDescs();
        }
        // Key 16 during the hold jumps straight to tick 21, so the slide-out starts on the next
        // tick.
        if (game.pollKey() == 16) {
            if (popupTicks > 4 && popupTicks < 21) {
                popupTicks = 21;
            }
        }
        this.game.clearKeyState();
        // Closing restores the default portrait and clears the roll for the next popup. When
        // actingSeat is not 0, a second popup follows in FLOW_SKILL_HINT, and popupIndex is kept
        // for it.
        if (popupTicks > 24) {
            unloadItemDescs();
            portraitRow = 17;
            portraitCol = 11;
            popupTicks = 0;
            popupRoll = -1;
            if(table.actingSeat ==0){
                popupIndex = -1;
                state = FLOW_SCREEN_TRANSITION;
            }else{
                state = FLOW_SKILL_HINT;
            }
            return;
        }
        // Slide steps. With a slide of -90, x goes 240, 150, 60 on ticks 2 and 3, and back on
        // ticks 22 and 23.
        if (popupTicks > 21 && popupTicks < 24) {
            popupX -= popupSlideX;
            popupY -= popupSlideY;
        } else if (popupTicks > 1 && popupTicks < 4) {
            popupX += popupSlideX;
            popupY += popupSlideY;
        }
    }

    // 弹窗
    public final void tickCardPlayAlt() {
        // Second popup, keyed to table.actingSeat instead of activePlayer and reading effectNames.
        // It has no random roll. Its timeline matches tickCardPlay's: in on ticks 2 and 3, out on
        // ticks 22 and 23, closed on tick 25.
        popupTicks++;
        // The popupIndex carried over from the first popup is recomputed only when seat 0 is
        // active or nothing was carried over.
        if (activePlayer == MahjongTable.seats[0] || popupIndex == -1) {
            switch (activePlayer.stageTimer) {
                case 2:
                    popupIndex = 0;
                    break;
                case 3:
                    popupIndex = 1;
                    break;
                case 6:
                    popupIndex = 2;
                    break;
                case 7:
                    popupIndex = 3;
                    break;
                case 8:
                    popupIndex = 4;
                    break;
                default:
                    break;
            }
        }
        // The same portrait rule as tickCardPlay, matched through seatIndex.
        if (table.actingSeat == MahjongTable.seats[2].seatIndex) {
            if (this.game.story.isInputState()) {
                portraitRow = this.game.story.speaker;
                portraitCol = this.game.story.imageId;
            } else {
                portraitRow = 19;
            }
        } else if (table.actingSeat == MahjongTable.seats[3].seatIndex) {
            portraitRow = 18;
        }
        // On the first tick, loads the layout from column k - 1 for the seat whose seatIndex
        // equals actingSeat, then loads effectNames.
        if (popupTicks > 0 && effectNames == null) {
            for (int k = 1; k < 4; k++) {
                if(table.actingSeat != MahjongTable.seats[k].seatIndex){
                    continue;
                }
                this.popupX = popupOriginsX[k - 1];
                this.popupY = popupOriginsY[k - 1];
                this.popupTextDx = popupTextOffsetsX[k - 1];
                this.popupTextDy = popupTextOffsetsY[k - 1];
                this.popupSymbolDx = popupSymbolOffsetsX[k - 1];
                this.popupSymbolDy = popupSymbolOffsetsY[k - 1];
                this.popupWidth = popupWidths[k - 1];
                this.popupSlideX = popupSlidesX[k - 1];
                this.popupSlideY = popupSlidesY[k - 1];
                break;
            }
            loadEffectNames();
        }
        if (game.pollKey() == 16)
        {
            if (popupTicks > 4 && popupTicks < 21) {
                popupTicks = 21;
            }
        }
        this.game.clearKeyState();
        // Always returns to the table, clearing popupIndex.
        if (popupTicks > 24) {
            unloadEffectNames();
            portraitRow = 17;
            portraitCol = 11;
            popupIndex = -1;
            popupTicks = 0;
            state = FLOW_SCREEN_TRANSITION;
            return;
        }
        if (popupTicks > 21 && popupTicks < 24) {
            popupX -= popupSlideX;
            popupY -= popupSlideY;
        } else if (popupTicks > 1 && popupTicks < 4) {
            popupX += popupSlideX;
            popupY += popupSlideY;
        }
    }

    // 弹窗
    public final void drawPopupScreenAlt(Graphics g) {
        // Table with the second popup box.
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawPopupBoxAlt(g);
    }

    // 弹窗
    public final void drawPopupBoxAlt(Graphics g) {
        // The same layout as drawPopupBox, with the text taken from effectNames.
        UiDraw.drawFrame(g, popupX, popupY, 180, 54);
        drawAvatar(g, popupX + popupTextDx, popupY + popupTextDy);
        drawPopupTextAlt(g, popupX + popupSymbolDx, popupY + popupSymbolDy);
    }

    // 弹窗
    public final void drawPopupTextAlt(Graphics g, int x, int y) {
        // The same five-lines-per-row indexing as drawPopupText, over effectNames.
        if (popupIndex == -1 || effectNames == null) {
            return;
        }
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        UiDraw.drawWrappedText(g, effectNames[portraitRow * 5 + popupIndex], 0, 2, x, y, popupWidth, 18);
    }

    // 弹窗
    public final void tickCardDraw() {
        // Hint popup. On its first tick it picks one of the three layouts at random (1 +
        // randomInt(3)), sets the portrait row, and loads hintTexts. No key shortens it, and it
        // closes on tick 25 back to the table.
        popupTicks++;
        if (popupTicks > 0 && hintTexts == null) {
            int randomPick = 1 + ResourceLoader.randomInt(3);
            this.popupX = popupOriginsX[randomPick - 1];
            this.popupY = popupOriginsY[randomPick - 1];
            this.popupTextDx = popupTextOffsetsX[randomPick - 1];
            this.popupTextDy = popupTextOffsetsY[randomPick - 1];
            this.popupSymbolDx = popupSymbolOffsetsX[randomPick - 1];
            this.popupSymbolDy = popupSymbolOffsetsY[randomPick - 1];
            this.popupWidth = popupWidths[randomPick - 1];
            this.popupSlideX = popupSlidesX[randomPick - 1];
            this.popupSlideY = popupSlidesY[randomPick - 1];
            // Picks 2 and 3 get the rows used for seats 2 and 3 in the other popups; pick 1 keeps
            // row 17.
            if (randomPick == 2) {
                if (this.game.story.isInputState()) {
                    portraitRow = this.game.story.speaker;
                    portraitCol = this.game.story.imageId;
                } else {
                    portraitRow = 19;
                }
            } else if (randomPick == 3) {
                portraitRow = 18;
            }
            loadHints();
        }
        if (popupTicks > 24) {
            unloadHints();
            portraitRow = 17;
            portraitCol = 11;
            popupTicks = 0;
            state = FLOW_SCREEN_TRANSITION;
            return;
        }
        if (popupTicks > 21 && popupTicks < 24) {
            popupX -= popupSlideX;
            popupY -= popupSlideY;
        } else if (popupTicks > 1 && popupTicks < 4) {
            popupX += popupSlideX;
            popupY += popupSlideY;
        }
    }

    // 弹窗
    public final void drawCardDrawScreen(Graphics g) {
        // Table with the hint box.
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawCardDrawBox(g);
    }

    // 弹窗
    public final void drawCardDrawBox(Graphics g) {
        // The same box geometry as the other popups, with its text from hintTexts.
        UiDraw.drawFrame(g, popupX, popupY, 180, 54);
        drawAvatar(g, popupX + popupTextDx, popupY + popupTextDy);
        drawCardDrawText(g, popupX + popupSymbolDx, popupY + popupSymbolDy);
    }

    // 弹窗
    public final void drawCardDrawText(Graphics g, int x, int y) {
        // Unlike the other popups, hintTexts holds one line per row and is indexed by portraitRow
        // alone. The text is skipped once popupTicks is back to 0.
        if (popupTicks == 0 || hintTexts == null) {
            return;
        }
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        UiDraw.drawWrappedText(g, hintTexts[portraitRow], 0, 2, x, y, popupWidth, 18);
    }

    /**
     * Table with the drawn-hand box, for FLOW_HINT.
     */
    public final void drawCardMidScreen(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawDrawnScreen(g);
    }

    public final void drawBottomHandAndMelds(Graphics g) {
        drawBottomHand(g);
        drawBottomMelds(g);
    }

    public final void drawRightHandAndMelds(Graphics g) {
        drawRightHand(g);
        drawRightMelds(g);
    }

    public final void drawTopHandAndMelds(Graphics g) {
        drawTopHand(g);
        drawTopMelds(g);
    }

    public final void drawLeftHandAndMelds(Graphics g) {
        // Here the melds are drawn before the hand, so hand tiles cover the melds where they
        // overlap.
        drawLeftMelds(g);
        drawLeftHand(g);
    }

    public final void drawSpinner(Graphics g) {
        // Draws group 84, frame 5, 30 px below the screen centre, cycling spinnerFrame through 0,
        // 1 and 2 on each draw.
        int x = GameCanvas.SCREEN_WIDTH / 2;
        int y = GameCanvas.SCREEN_HEIGHT / 2 + 30;
        SpriteGroup groupNine;
        (groupNine = SpriteGroup.get(84)).draw(g, x, y, 5, spinnerFrame, 0);
        spinnerFrame++;
        if (spinnerFrame == 3) {
            spinnerFrame = 0;
        }
    }

    /**
     * Indicator sprite chosen from seat 0's stage; state 8 picks one of two sprites depending
     * on whether currentTile is -1.
     */
    public final void drawIndicator(Graphics g) {
        int x = GameCanvas.SCREEN_WIDTH / 2;
        int y = GameCanvas.SCREEN_HEIGHT / 2 + 30;
        // -2 stays for any stage not listed, and is passed to draw unchanged.
        int sprite = -2;
        SpriteGroup groupNine = SpriteGroup.get(84);
        switch (MahjongTable.seats[0].stage) {
            case 2:
                sprite = 0;
                break;
            case 3:
                sprite = 1;
                break;
            case 6:
                sprite = 2;
                break;
            case 7:
                sprite = 6;
                break;
            case 8:
                if (MahjongTable.seats[0].currentTile == -1) {
                    sprite = 3;
                } else {
                    sprite = 4;
                }
                break;
            default:
                break;
        }
        groupNine.draw(g, x, y, sprite, indicatorFrame, 0);
        // indicatorFrame cycles 0 to 2.
        indicatorFrame++;
        if (indicatorFrame == 3) {
            indicatorFrame = 0;
        }
    }

    public final void drawBackground(Graphics graphics) {
        // Clears the whole screen to dark green first, so margins around a smaller background
        // image are filled. Then it centres the image with anchor 20 (top-left).
        graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        graphics.setColor(0, 100, 55);
        graphics.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        graphics.drawImage(background, (GameCanvas.SCREEN_WIDTH - background.getWidth()) / 2, (GameCanvas.SCREEN_HEIGHT - background.getHeight()) / 2, 20);
    }

    /**
     * Shown while stage is 10. handSlots[k] == 1 marks action k as available (frame 0) and
     * unavailable actions use frame 1. The one at sequenceCount is highlighted with frame 2 plus
     * an overlay, and the sixth action is drawn only when available.
     */
    public final void drawActionButtons(Graphics g) {
        SpriteGroup groupOne;
        int centerX = GameCanvas.SCREEN_WIDTH / 2 - 10;
        int centerY = GameCanvas.SCREEN_HEIGHT - 120;
        if (MahjongTable.seats[0].stage == 10) {
            UiDraw.drawFrame(g, centerX - 58, centerY - 15, 155, 30);
            // Groups 43 to 48 hold the six action icons. They sit 20 px apart from centerX - 40,
            // with the sixth 30 px further right. Group 67 is the selection overlay: frame 0 for
            // the first five icons and frame 1 for the sixth.
            SpriteGroup round1 = SpriteGroup.get(67);
            SpriteGroup groupFour = SpriteGroup.get(43);
            if (MahjongTable.seats[0].handSlots[0] == 1) {
                if (MahjongTable.seats[0].sequenceCount == 0) {
                    groupFour.draw(g, centerX - 40, centerY, 2, 0, 0);
                    round1.draw(g, centerX - 40, centerY, 0, 0, 0);
                } else {
                    groupFour.draw(g, centerX - 40, centerY, 0, 0, 0);
                }
            } else {
                groupFour.draw(g, centerX - 40, centerY, 1, 0, 0);
            }
            groupOne = SpriteGroup.get(44);
            if (MahjongTable.seats[0].handSlots[1] == 1) {
                if (MahjongTable.seats[0].sequenceCount == 1) {
                    groupOne.draw(g, centerX - 20, centerY, 2, 0, 0);
                    round1.draw(g, centerX - 20, centerY, 0, 0, 0);
                } else {
                    groupOne.draw(g, centerX - 20, centerY, 0, 0, 0);
                }
            } else {
                groupOne.draw(g, centerX - 20, centerY, 1, 0, 0);
            }
            SpriteGroup groupTwo = SpriteGroup.get(45);
            if (MahjongTable.seats[0].handSlots[2] == 1) {
                if (MahjongTable.seats[0].sequenceCount == 2) {
                    groupTwo.draw(g, centerX, centerY, 2, 0, 0);
                    round1.draw(g, centerX, centerY, 0, 0, 0);
                } else {
                    groupTwo.draw(g, centerX, centerY, 0, 0, 0);
                }
            } else {
                groupTwo.draw(g, centerX, centerY, 1, 0, 0);
            }
            SpriteGroup groupThree = SpriteGroup.get(46);
            if (MahjongTable.seats[0].handSlots[3] == 1) {
                if (MahjongTable.seats[0].sequenceCount == 3) {
                    groupThree.draw(g, centerX + 20, centerY, 2, 0, 0);
                    round1.draw(g, centerX + 20, centerY, 0, 0, 0);
                } else {
                    groupThree.draw(g, centerX + 20, centerY, 0, 0, 0);
                }
            } else {
                groupThree.draw(g, centerX + 20, centerY, 1, 0, 0);
            }
            SpriteGroup groupSix = SpriteGroup.get(47);
            if (MahjongTable.seats[0].handSlots[4] == 1) {
                if (MahjongTable.seats[0].sequenceCount == 4) {
                    groupSix.draw(g, centerX + 40, centerY, 2, 0, 0);
                    round1.draw(g, centerX + 40, centerY, 0, 0, 0);
                } else {
                    groupSix.draw(g, centerX + 40, centerY, 0, 0, 0);
                }
            } else {
                groupSix.draw(g, centerX + 40, centerY, 1, 0, 0);
            }
            SpriteGroup groupEight = SpriteGroup.get(48);
            if (MahjongTable.seats[0].handSlots[5] == 1) {
                if (MahjongTable.seats[0].sequenceCount == 5) {
                    groupEight.draw(g, centerX + 70, centerY, 2, 0, 0);
                    round1.draw(g, centerX + 70, centerY, 1, 0, 0);
                } else {
                    groupEight.draw(g, centerX + 70, centerY, 0, 0, 0);
                }
            }
        }
    }

    public final void drawChowChoices(Graphics g) {
        int x = GameCanvas.SCREEN_WIDTH / 2 - 10;
        int y = GameCanvas.SCREEN_HEIGHT - 120;
        if (MahjongTable.seats[0].stage == 11) {
            UiDraw.drawFrame(g, x - 47, y - 25, 133, 30);
            SpriteGroup groupNine = SpriteGroup.get(67);
            // Each chow option shows the two tiles that complete a run with the last tile: below
            // it (id - 2, id - 1), around it (id - 1, id + 1) and above it (id + 1, id + 2). With
            // lastTileKind 5 that gives 3 and 4, 4 and 6, and 6 and 7.
            int tileId = table.lastTileKind;
            // Flips seats[0].won every frame to blink the highlighted option, so anything else
            // reading won while stage is 11 sees it alternate.
            MahjongTable.seats[0].won = !MahjongTable.seats[0].won;
            if (MahjongTable.seats[0].chowChoices[0] == 1) {
                // lastMeldSlot marks the highlighted option. Options not at lastMeldSlot are drawn
                // on every frame.
                if (MahjongTable.seats[0].lastMeldSlot == 0) {
                    if (MahjongTable.seats[0].won) {
                        SpriteGroup.get(tileId - 2).draw(g, x - 32, y, 0, 0, 0);
                        SpriteGroup.get(tileId - 1).draw(g, x - 20, y, 0, 0, 0);
                    }
                } else {
                    SpriteGroup.get(tileId - 2).draw(g, x - 32, y, 0, 0, 0);
                    SpriteGroup.get(tileId - 1).draw(g, x - 20, y, 0, 0, 0);
                }
            }
            if (MahjongTable.seats[0].chowChoices[1] == 1) {
                if (MahjongTable.seats[0].lastMeldSlot == 1) {
                    if (MahjongTable.seats[0].won) {
                        SpriteGroup.get(tileId - 1).draw(g, x - 6, y, 0, 0, 0);
                        SpriteGroup.get(tileId + 1).draw(g, x + 6, y, 0, 0, 0);
                    }
                } else {
                    SpriteGroup.get(tileId - 1).draw(g, x - 6, y, 0, 0, 0);
                    SpriteGroup.get(tileId + 1).draw(g, x + 6, y, 0, 0, 0);
                }
            }
            if (MahjongTable.seats[0].chowChoices[2] == 1) {
                if (MahjongTable.seats[0].lastMeldSlot == 2) {
                    if (MahjongTable.seats[0].won) {
                        SpriteGroup.get(tileId + 1).draw(g, x + 20, y, 0, 0, 0);
                        SpriteGroup.get(tileId + 2).draw(g, x + 32, y, 0, 0, 0);
                    }
                } else {
                    SpriteGroup.get(tileId + 1).draw(g, x + 20, y, 0, 0, 0);
                    SpriteGroup.get(tileId + 2).draw(g, x + 32, y, 0, 0, 0);
                }
            }
            // Choice 3 is a button from group 48 rather than a pair of tiles, with the overlay
            // when it is highlighted.
            if (MahjongTable.seats[0].chowChoices[3] == 1) {
                if (MahjongTable.seats[0].lastMeldSlot == 3) {
                    SpriteGroup.get(48).draw(g, x + 60, y - 10, 2, 0, 0);
                    groupNine.draw(g, x + 60, y - 10, 1, 0, 0);
                } else {
                    SpriteGroup.get(48).draw(g, x + 60, y - 10, 0, 0, 0);
                }
            }
        }
    }

    public final void drawActionBar(Graphics g) {
        // With menuActive set, this draws the score panel and a full-width bar with two icons 35
        // px apart. skipTurn decides which icon is lit and where the overlay sits, so keys 1 and 2
        // in handleKeyPress visibly switch between them. In FLOW_WAIT_KEY two buttons are added
        // through UiDraw.drawButton.
        int x = GameCanvas.SCREEN_WIDTH - 70;
        int y = GameCanvas.SCREEN_HEIGHT - 50;
        if (menuActive) {
            drawInfoText(g);
            UiDraw.drawFrame(g, 0, y - 15, GameCanvas.SCREEN_WIDTH, 30);
            SpriteGroup frameSpr = SpriteGroup.get(67);

            SpriteGroup groupTwo = SpriteGroup.get(49);
            SpriteGroup groupThree = SpriteGroup.get(50);
            if (MahjongTable.seats[0].skipTurn) {
                groupTwo.draw(g, x, y, 0, 0, 0);
                groupThree.draw(g, x + 35, y, 1, 0, 0);
                frameSpr.draw(g, x, y, 1, 0, 0);
            } else {
                groupTwo.draw(g, x, y, 1, 0, 0);
                groupThree.draw(g, x + 35, y, 0, 0, 0);
                frameSpr.draw(g, x + 35, y, 1, 0, 0);
            }
        }
        if (state == FLOW_WAIT_KEY) {
            g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            setWhiteColor(g);
            UiDraw.drawButton(g, 4, 0, false, 0, 0);
            UiDraw.drawButton(g, 6, 1, false, 0, 0);
        }
    }

    public final void drawInfoText(Graphics g) {
        // Score panel: names down the left, and scores right-aligned (anchor 24, top-right) on the
        // same 18 px rows, so row j pairs a name with seats[j].score. Seat 0 uses name 0, seat 1
        // name 17, seat 2 the story speaker in input state or name 19, and seat 3 name 18. The
        // score and money screens use the same mapping.
        int panelW = GameCanvas.SCREEN_WIDTH;
        int panelH = GameCanvas.SCREEN_HEIGHT - 62;
        UiDraw.drawFrame(g, 0, 0, panelW, panelH);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setHighlightColor(g);
        g.drawString(StoryDialog.characterNames[0], 10, 10, 20);
        g.drawString(StoryDialog.characterNames[17], 10, 28, 20);
        if (this.game.story.isInputState()) {
            g.drawString(StoryDialog.characterNames[this.game.story.speaker], 10, 46, 20);
        } else {
            g.drawString(StoryDialog.characterNames[19], 10, 46, 20);
        }
        g.drawString(StoryDialog.characterNames[18], 10, 64, 20);
        setWhiteColor(g);
        for (int j = 0; j < MahjongTable.seats.length; j++) {
            g.drawString(String.valueOf(MahjongTable.seats[j].score), panelW - 10, 10 + j * 18, 24);
        }
    }

    /**
     * Final claim display for stage 15: table.discardTotal tiles from claimSlots, with the
     * first at SCREEN_WIDTH / 2 - 45 and each next 15 px to the right.
     */
    private void drawPendingTiles(Graphics g) {
        if (activePlayer.stage == 15) {
            int x = GameCanvas.SCREEN_WIDTH / 2 - 60;
            int y = GameCanvas.SCREEN_HEIGHT / 2;
            UiDraw.drawFrame(g, x - 20, y - 40, 160, 60);
            // claimSlots entries are used directly as sprite group ids.
            for (int k = 0; k < table.discardTotal; k++) {
                x += 15;
                SpriteGroup.get(table.claimSlots[k]).draw(g, x, y, 0, 0, 0);
            }
        }
    }

    private void drawEmoteWheel(Graphics g) {
        // Shows the tile kind emoteIndex (its sprite group, frame 3) with the arrows that lead
        // somewhere. Arrow 120 shows when the index is above 8 (key 4 can move), 119 when it is
        // not 0 (key 1), 122 when it is below 27 (key 8), and 121 when it is not 33 (key 2). This
        // matches the rows in handleEmoteInput.
        int x = GameCanvas.SCREEN_WIDTH / 2;
        int y = GameCanvas.SCREEN_HEIGHT / 2;
        Sprite buttonSprite = Sprite.getSprite(1);
        UiDraw.drawFrame(g, x - 30, y - 40, 60, 60);
        SpriteGroup groupNine = SpriteGroup.get(emoteIndex);
        groupNine.draw(g, x, y, 3, 0, 0);
        if (emoteIndex > 8) {
            buttonSprite.draw(g, x - 3, y - 33, 120);
        }
        if (emoteIndex != 0) {
            buttonSprite.draw(g, x - 20, y - 14, 119);
        }
        if (emoteIndex < 27) {
            buttonSprite.draw(g, x - 3, y + 5, 122);
        }
        if (emoteIndex != 33) {
            buttonSprite.draw(g, x + 15, y - 14, 121);
        }
    }

    private void drawInvalidMark(Graphics g) {
        // Rejection box shown while emoteInvalid is set. Once the frame counter passes 8, it
        // clears the flag and resets the counter, but that frame still draws.
        if (emoteInvalid) {
            if (invalidTicks > 8) {
                emoteInvalid = false;
                invalidTicks = 0;
            }
            invalidTicks++;
            int x = GameCanvas.SCREEN_WIDTH / 2;
            int y = GameCanvas.SCREEN_HEIGHT / 2;
            UiDraw.drawFrame(g, x - 30, y - 40, 60, 60);
            g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            setWhiteColor(g);
            g.drawString("无效", x, y - 20, 17);
        }
    }

    public final void drawDrawBuffer(Graphics g) {
        // Draws every entry of MahjongTable.drawBuffer that is not -1, 12 px apart, starting at
        // SCREEN_WIDTH / 2 - 50. When x would pass 170, the tile starts a new row 18 px lower at
        // that same left position. Entries are used directly as sprite group ids, frame 3.
        int xPosition = GameCanvas.SCREEN_WIDTH / 2 - 62;
        int yIndex = 80;
        for (int k = 0; k < MahjongTable.drawBuffer.length; k++) {
            if (MahjongTable.drawBuffer[k] == -1) {
                continue;
            }
            xPosition += 12;
            if (xPosition > 170) {
                xPosition = GameCanvas.SCREEN_WIDTH / 2 - 62 + 12;
                yIndex += 18;
            }
            SpriteGroup.get(MahjongTable.drawBuffer[k]).draw(g, xPosition, yIndex, 3, 0, 0);
        }
    }

    public final void drawTurnIndicator(Graphics g) {
        // Arrow for the active seat, 40 px from the centre toward that seat's side: below for seat
        // 0, right for 1, above for 2, left for 3. The sprite argument differs per seat and stays
        // -1 if activePlayer matches none. turnFrame cycles 0 to 3.
        int x = GameCanvas.SCREEN_WIDTH / 2;
        int y = GameCanvas.SCREEN_HEIGHT / 2;
        int sprite = -1;
        SpriteGroup groupEight = SpriteGroup.get(83);
        if (activePlayer == MahjongTable.seats[0]) {
            sprite = 1073741826;
            y += 40;
        } else if (activePlayer == MahjongTable.seats[1]) {
            sprite = -2147483647;
            x += 40;
        } else if (activePlayer == MahjongTable.seats[2]) {
            sprite = 2;
            y -= 40;
        } else if (activePlayer == MahjongTable.seats[3]) {
            sprite = 1;
            x -= 40;
        }
        if (turnFrame > 3) {
            turnFrame = 0;
        }
        groupEight.draw(g, x, y, sprite, turnFrame, 0);
        turnFrame++;
    }

    /**
     * Seat 0's hand along the bottom, with slot 13 rightmost: x grows 12 px per slot, and each
     * tile is drawn at SCREEN_WIDTH - x. The slot at slotIndex is raised 5 px. In some branches an
     * empty slot 13 still takes 12 px, so the other tiles keep their positions whether or not that
     * slot is filled.
     */
    private void drawBottomHand(Graphics g) {
        // The slots are rebuilt on every draw, so they follow the seat's current tiles.
        MahjongTable.seats[0].rebuildMeldSlots();
        int x = 20;
        int y = GameCanvas.SCREEN_HEIGHT - 60;

        // Stage 8: every tile shows frame scoreBase, and an empty slot 13 keeps its space.
        if (MahjongTable.seats[0].stage == 8) {
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[0].meldSlots[k] == -1) {
                    if (k == 13) {
                        x += 12;
                    }
                    continue;
                }
                SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].meldSlots[k]);
                x += 12;
                if (k == MahjongTable.seats[0].slotIndex) {
                    groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y - 5, MahjongTable.seats[0].scoreBase, 0, 0);
                } else {
                    groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y, MahjongTable.seats[0].scoreBase, 0, 0);
                }
            }
        } else if (MahjongTable.seats[0].forceDiscard) {
            // With forceDiscard, only the selected slot shows scoreBase; the other tiles use frame
            // 6.
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[0].meldSlots[k] == -1) {
                    if (k == 13) {
                        x += 12;
                    }
                    continue;
                }
                SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].meldSlots[k]);
                x += 12;
                if (k == MahjongTable.seats[0].slotIndex) {
                    groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y - 5, MahjongTable.seats[0].scoreBase, 0, 0);
                } else {
                    groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y, 6, 0, 0);
                }
            }
        } else if (MahjongTable.seats[0].stage == 7) {
            // Stage 7 toggles dealt every frame. The selected slot is drawn only on frames where
            // dealt is true, so it blinks. Other tiles are raised when they appear in
            // table.pendingTiles, which is scanned up to its first -1. This branch keeps no space
            // for an empty slot 13.
            MahjongTable.seats[0].dealt = !MahjongTable.seats[0].dealt;
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[0].meldSlots[k] != -1) {
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].meldSlots[k]);
                    x += 12;
                    if (k != MahjongTable.seats[0].slotIndex) {
                        for (int j = 0; j < table.pendingTiles.length; j++) {
                            if (table.pendingTiles[j] == -1) {

                                groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y, MahjongTable.seats[0].scoreBase, 0, 0);
                                break;
                            }
                            if (table.pendingTiles[j] == MahjongTable.seats[0].meldSlots[k]) {
                                groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y - 5, MahjongTable.seats[0].scoreBase, 0, 0);
                                break;
                            }
                        }
                    } else if (MahjongTable.seats[0].dealt) {
                        groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y - 5, MahjongTable.seats[0].scoreBase, 0, 0);
                    }
                }
            }
        } else if (MahjongTable.seats[0].stage != 0
                && (MahjongTable.seats[0].stage != 10 && MahjongTable.seats[0].stage != 11
                || MahjongTable.seats[0].stageTimer != 2 && MahjongTable.seats[0].stageTimer != 3)) {
            // Reached at any other nonzero stage, except stages 10 and 11 while stageTimer is 2 or
            // 3; those cases, and stage 0, use the layout below, which keeps no space for an empty
            // slot 13.
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[0].meldSlots[k] != -1) {
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].meldSlots[k]);
                    x += 12;
                    if (k == MahjongTable.seats[0].slotIndex) {
                        groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y - 5, MahjongTable.seats[0].scoreBase, 0, 0);
                    } else {
                        groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y, MahjongTable.seats[0].scoreBase, 0, 0);
                    }
                } else if (k == 13) {
                    x += 12;
                }
            }
        } else {
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[0].meldSlots[k] != -1) {
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].meldSlots[k]);
                    x += 12;
                    if (k == MahjongTable.seats[0].slotIndex) {
                        groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y - 5, MahjongTable.seats[0].scoreBase, 0, 0);
                    } else {
                        groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, y, MahjongTable.seats[0].scoreBase, 0, 0);
                    }
                }
            }
        }
    }

    private void drawRightHand(Graphics g) {
        // Seat 1's column at the right edge, with slot 13 at the top and each tile a step lower.
        // The step is 11 px with bonusPending and 7 px otherwise; under forceDiscard it is always
        // 11 px. Under forceDiscard only the selected slot shows scoreBase. An empty slot 13 still
        // advances y.
        MahjongTable.seats[1].rebuildMeldSlots();
        int x = GameCanvas.SCREEN_WIDTH - 30;
        int y = GameCanvas.SCREEN_HEIGHT - 260;

        if (MahjongTable.seats[1].forceDiscard) {
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[1].meldSlots[k] == -1) {
                    if (k == 13) {
                        y += 11;
                    }
                    continue;
                }
                SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[1].meldSlots[k]);
                y += 11;
                if (k == MahjongTable.seats[1].slotIndex) {
                    groupNine.draw(g, x, y, MahjongTable.seats[1].scoreBase, 0, 0);
                } else {
                    groupNine.draw(g, x, y, -2147483640, 0, 0);
                }
            }
        } else {
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[1].meldSlots[k] != -1) {
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[1].meldSlots[k]);
                    if (MahjongTable.seats[1].bonusPending) {
                        y += 11;
                    } else {
                        y += 7;
                    }
                    if (k == MahjongTable.seats[1].slotIndex) {
                        groupNine.draw(g, x, y, MahjongTable.seats[1].scoreBase, 0, 0);
                    } else {
                        groupNine.draw(g, x, y, MahjongTable.seats[1].scoreBase, 0, 0);
                    }
                } else if (k == 13) {
                    if (MahjongTable.seats[1].bonusPending) {
                        y += 11;
                    } else {
                        y += 7;
                    }
                }
            }
        }
    }

    private void drawTopHand(Graphics g) {
        // Seat 2's row at y 40, with slot 13 leftmost and each tile 12 px further right. Under
        // forceDiscard the unselected tiles use frame 7. An empty slot 13 leaves a gap at stage
        // -1, and at other nonzero stages unless stageTimer is 2 or 3; stage 0 leaves no gap.
        MahjongTable.seats[2].rebuildMeldSlots();
        int x = 20;
        if (MahjongTable.seats[2].forceDiscard) {
            for (int k = 13; k >= 0; k--) {
                if (MahjongTable.seats[2].meldSlots[k] == -1) {
                    if (k == 13) {
                        x += 12;
                    }
                    continue;
                }
                SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].meldSlots[k]);
                x += 12;
                if (k == MahjongTable.seats[2].slotIndex) {
                    groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                } else {
                    groupNine.draw(g, x, 40, 7, 0, 0);
                }
            }
        } else {
            if (MahjongTable.seats[2].stage == 0) {
                for (int k = 13; k >= 0; k--) {
                    if (MahjongTable.seats[2].meldSlots[k] != -1) {
                        SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].meldSlots[k]);
                        x += 12;
                        if (k == MahjongTable.seats[2].slotIndex) {
                            groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                        } else {
                            groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                        }
                    }
                }
            } else if (MahjongTable.seats[2].stage == -1) {
                for (int k = 13; k >= 0; k--) {
                    if (MahjongTable.seats[2].meldSlots[k] != -1) {
                        SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].meldSlots[k]);
                        x += 12;
                        if (k == MahjongTable.seats[2].slotIndex) {
                            groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                        } else {
                            groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                        }
                    } else if (k == 13) {
                        x += 12;
                    }
                }
            } else {
                for (int k = 13; k >= 0; k--) {
                    if (MahjongTable.seats[2].meldSlots[k] != -1) {
                        SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].meldSlots[k]);
                        x += 12;
                        if (k == MahjongTable.seats[2].slotIndex) {
                            groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                        } else {
                            groupNine.draw(g, x, 40, MahjongTable.seats[2].scoreBase, 0, 0);
                        }
                    } else if (k == 13 && MahjongTable.seats[2].stageTimer != 2
                            && MahjongTable.seats[2].stageTimer != 3) {
                        x += 12;
                    }
                }
            }
        }
    }

    private void drawLeftHand(Graphics g) {
        // Seat 3's column is placed so it follows its melds. Starting from SCREEN_HEIGHT - 100, y
        // moves up 40 px when the tiles are spaced wide, up 7 px per used hand entry (slot 13 is
        // always counted), and down 21 px per meld, or 32 px when wide. Example: slots 0 to 12
        // used, one pong, not wide: y = SCREEN_HEIGHT - 100 - 98 + 21 = SCREEN_HEIGHT - 177.
        MahjongTable.seats[3].rebuildMeldSlots();
        int y = GameCanvas.SCREEN_HEIGHT - 100;
        if (MahjongTable.seats[3].bonusPending || MahjongTable.seats[3].forceDiscard) {
            y -= 40;
        }
        int tileCount = 0;
        for (int k = 0; k < 14; k++) {
            if (MahjongTable.seats[3].handCounts[k] != -1) {
                tileCount++;
                continue;
            }
            if (k == 13) {
                tileCount++;
            }
        }
        y -= 7 * tileCount;
        tileCount = 0;
        for (int k = 0; k < 4; k++) {
            MahjongSeat leftSeat;
            if ((leftSeat = MahjongTable.seats[3]).chowTiles[k] != -1) {
                tileCount++;
            }
            if (leftSeat.pongTiles[k] != -1) {
                tileCount++;
            }
            if (leftSeat.kongTiles[k] != -1) {
                tileCount++;
            }
            if (leftSeat.concealedKongTiles[k] != -1) {
                tileCount++;
            }
        }
        if (MahjongTable.seats[3].bonusPending || MahjongTable.seats[3].forceDiscard) {
            y += 32 * tileCount;
        } else {
            y += 21 * tileCount;
        }
        // Drawn top to bottom from slot 0. Under forceDiscard the unselected tiles use frame 8 and
        // every step is 11 px.
        if (MahjongTable.seats[3].forceDiscard) {
            for (int k = 0; k < 14; k++) {
                if (MahjongTable.seats[3].meldSlots[k] == -1) {
                    if (k == 13) {
                        y += 11;
                    }
                    continue;
                }
                SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[3].meldSlots[k]);
                if (k == MahjongTable.seats[3].slotIndex) {
                    groupNine.draw(g, 30, y, MahjongTable.seats[3].scoreBase, 0, 0);
                } else {
                    groupNine.draw(g, 30, y, 8, 0, 0);
                }
                y += 11;
            }
        } else {
            for (int k = 0; k < 14; k++) {
                if (MahjongTable.seats[3].meldSlots[k] != -1) {
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[3].meldSlots[k]);
                    if (k == MahjongTable.seats[3].slotIndex) {
                        groupNine.draw(g, 30, y, MahjongTable.seats[3].scoreBase, 0, 0);
                    } else {
                        groupNine.draw(g, 30, y, MahjongTable.seats[3].scoreBase, 0, 0);
                    }
                    if (MahjongTable.seats[3].bonusPending) {
                        y += 11;
                    } else {
                        y += 7;
                    }
                } else if (k == 13) {
                    if (MahjongTable.seats[3].bonusPending) {
                        y += 11;
                    } else {
                        y += 7;
                    }
                }
            }
        }
    }

    /**
     * Seat 0's melds, left to right from x 25, in the order chows, pongs, kongs, concealed kongs.
     * Each meld is three tiles 12 px apart, with 1 px between melds. A chow draws its stored id
     * and the next two ids. A kong adds a fourth tile 3 px above the middle one; a concealed kong
     * shows its three lower tiles with frame 6 and that top tile with frame 3.
     */
    private void drawBottomMelds(Graphics g) {
        int x = 25;
        int y = GameCanvas.SCREEN_HEIGHT - 60;
        for (int i = 0; i < MahjongTable.seats[0].chowTiles.length; i++) {
            if (MahjongTable.seats[0].chowTiles[i] == -1) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                x += 12;
                SpriteGroup.get(MahjongTable.seats[0].chowTiles[i] + k).draw(g, x, y, 3, 0, 0);
            }
            x++;
        }
        for (int i = 0; i < MahjongTable.seats[0].pongTiles.length; i++) {
            if (MahjongTable.seats[0].pongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].pongTiles[i]);
            for (int k = 0; k < 3; k++) {
                x += 12;
                groupNine.draw(g, x, y, 3, 0, 0);
            }
            x++;
        }
        for (int i = 0; i < MahjongTable.seats[0].kongTiles.length; i++) {
            if (MahjongTable.seats[0].kongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].kongTiles[i]);
            for (int k = 0; k < 3; k++) {
                x += 12;
                groupNine.draw(g, x, y, 3, 0, 0);
            }
            groupNine.draw(g, x - 12, y - 3, 3, 0, 0);
            x++;
        }
        for (int i = 0; i < MahjongTable.seats[0].concealedKongTiles.length; i++) {
            if (MahjongTable.seats[0].concealedKongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[0].concealedKongTiles[i]);
            for (int k = 0; k < 3; k++) {
                x += 12;
                groupNine.draw(g, x, y, 6, 0, 0);
            }
            groupNine.draw(g, x - 12, y - 3, 3, 0, 0);
            x++;
        }
    }

    /**
     * Seat 1's melds in a column near the right edge. y first moves up 33 px (three 11 px tiles)
     * per meld from SCREEN_HEIGHT - 100, then each tile steps 11 px down, with 1 px between melds.
     * Chows run from the highest id down. A kong's fourth tile sits 13 px above its last tile.
     */
    private void drawRightMelds(Graphics g) {
        int x = GameCanvas.SCREEN_WIDTH - 30;
        int y = GameCanvas.SCREEN_HEIGHT - 100;
        int meldCount = 0;
        for (int k = 0; k < 4; k++) {
            if (MahjongTable.seats[1].chowTiles[k] != -1) {
                meldCount++;
            }
            if (MahjongTable.seats[1].pongTiles[k] != -1) {
                meldCount++;
            }
            if (MahjongTable.seats[1].kongTiles[k] != -1) {
                meldCount++;
            }
            if (MahjongTable.seats[1].concealedKongTiles[k] != -1) {
                meldCount++;
            }
        }
        y -= 33 * meldCount;
        for (int i = 0; i < MahjongTable.seats[1].chowTiles.length; i++) {
            if (MahjongTable.seats[1].chowTiles[i] == -1) {
                continue;
            }
            for (int k = 2; k >= 0; k--) {
                y += 11;
                SpriteGroup.get(MahjongTable.seats[1].chowTiles[i] + k).draw(g, x, y, 9, 0, 0);
            }
            y++;
        }
        for (int i = 0; i < MahjongTable.seats[1].pongTiles.length; i++) {
            if (MahjongTable.seats[1].pongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[1].pongTiles[i]);
            for (int k = 0; k < 3; k++) {
                y += 11;
                groupNine.draw(g, x, y, 9, 0, 0);
            }
            y++;
        }
        for (int i = 0; i < MahjongTable.seats[1].kongTiles.length; i++) {
            if (MahjongTable.seats[1].kongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[1].kongTiles[i]);
            for (int k = 0; k < 3; k++) {
                y += 11;
                groupNine.draw(g, x, y, 9, 0, 0);
            }
            groupNine.draw(g, x, y - 13, 9, 0, 0);
            y++;
        }
        for (int i = 0; i < MahjongTable.seats[1].concealedKongTiles.length; i++) {
            if (MahjongTable.seats[1].concealedKongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[1].concealedKongTiles[i]);
            for (int k = 0; k < 3; k++) {
                y += 11;
                groupNine.draw(g, x, y, -2147483640, 0, 0);
            }
            groupNine.draw(g, x, y - 13, 9, 0, 0);
            y++;
        }
    }

    /**
     * Seat 2's melds, mirrored from the right edge: x grows from 20 and each tile is drawn at
     * SCREEN_WIDTH - x, so the first meld ends up rightmost. A kong's fourth tile sits 3 px above
     * the middle tile, at SCREEN_WIDTH - x + 12.
     */
    private void drawTopMelds(Graphics g) {
        int x = 20;
        for (int i = 0; i < MahjongTable.seats[2].chowTiles.length; i++) {
            if (MahjongTable.seats[2].chowTiles[i] == -1) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                x += 12;
                SpriteGroup.get(MahjongTable.seats[2].chowTiles[i] + k).draw(g, GameCanvas.SCREEN_WIDTH - x, 40, 4, 0, 0);
            }
            x++;
        }
        for (int i = 0; i < MahjongTable.seats[2].pongTiles.length; i++) {
            if (MahjongTable.seats[2].pongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].pongTiles[i]);
            for (int k = 0; k < 3; k++) {
                x += 12;
                groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, 40, 4, 0, 0);
            }
            x++;
        }
        for (int i = 0; i < MahjongTable.seats[2].kongTiles.length; i++) {
            if (MahjongTable.seats[2].kongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].kongTiles[i]);
            for (int k = 0; k < 3; k++) {
                x += 12;
                groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, 40, 4, 0, 0);
            }
            groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x + 12, 40 - 3, 4, 0, 0);
            x++;
        }
        for (int i = 0; i < MahjongTable.seats[2].concealedKongTiles.length; i++) {
            if (MahjongTable.seats[2].concealedKongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[2].concealedKongTiles[i]);
            for (int k = 0; k < 3; k++) {
                x += 12;
                groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x, 40, 7, 0, 0);
            }
            groupNine.draw(g, GameCanvas.SCREEN_WIDTH - x + 12, 40 - 3, 4, 0, 0);
            x++;
        }
    }

    /**
     * Seat 3's melds in a column at x 30, starting 11 px below y 50 and going down. A kong's
     * fourth tile is drawn 13 px above the third tile.
     */
    private void drawLeftMelds(Graphics g) {
        int x = 0;
        int y = 50;
        for (int i = 0; i < MahjongTable.seats[3].chowTiles.length; i++) {
            if (MahjongTable.seats[3].chowTiles[i] == -1) {
                continue;
            }
            for (int k = 0; k < 3; k++) {
                y += 11;
                SpriteGroup.get(MahjongTable.seats[3].chowTiles[i] + k).draw(g, x + 30, y, 5, 0, 0);
            }
            y++;
        }
        for (int i = 0; i < MahjongTable.seats[3].pongTiles.length; i++) {
            if (MahjongTable.seats[3].pongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[3].pongTiles[i]);
            for (int k = 0; k < 3; k++) {
                y += 11;
                groupNine.draw(g, x + 30, y, 5, 0, 0);
            }
            y++;
        }
        for (int i = 0; i < MahjongTable.seats[3].kongTiles.length; i++) {
            if (MahjongTable.seats[3].kongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[3].kongTiles[i]);
            for (int k = 0; k < 3; k++) {
                y += 11;
                groupNine.draw(g, x + 30, y, 5, 0, 0);
            }
            groupNine.draw(g, x + 30, y - 13, 5, 0, 0);
            y++;
        }
        for (int i = 0; i < MahjongTable.seats[3].concealedKongTiles.length; i++) {
            if (MahjongTable.seats[3].concealedKongTiles[i] == -1) {
                continue;
            }
            SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[3].concealedKongTiles[i]);
            for (int k = 0; k < 3; k++) {
                y += 11;
                groupNine.draw(g, x + 30, y, 8, 0, 0);
            }
            groupNine.draw(g, x + 30, y - 13, 5, 0, 0);
            y++;
        }
    }

    /**
     * Lays out the first seat, in seat order, that has declaredWin, on one row at y 20. Its melds
     * come first, as in drawBottomMelds. Its concealed tiles follow from handCounts, where
     * handCounts[k] is how many copies of tile k to draw (1 to 4). The method returns after that
     * seat, so only one hand is shown.
     */
    private void drawRevealedHands(Graphics g) {
        int x = 30;
        for (int i = 0; i < 4; i++) {
            if (MahjongTable.seats[i].declaredWin) {
                for (int k = 0; k < MahjongTable.seats[i].chowTiles.length; k++) {
                    if (MahjongTable.seats[i].chowTiles[k] == -1) {
                        continue;
                    }
                    for (int j = 0; j < 3; j++) {
                        x += 12;
                        SpriteGroup.get(MahjongTable.seats[i].chowTiles[k] + j).draw(g, x, 20, 3, 0, 0);
                    }
                    x++;
                }
                for (int k = 0; k < MahjongTable.seats[i].pongTiles.length; k++) {
                    if (MahjongTable.seats[i].pongTiles[k] == -1) {
                        continue;
                    }
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[i].pongTiles[k]);
                    for (int j = 0; j < 3; j++) {
                        x += 12;
                        groupNine.draw(g, x, 20, 3, 0, 0);
                    }
                    x++;
                }
                for (int k = 0; k < MahjongTable.seats[i].kongTiles.length; k++) {
                    if (MahjongTable.seats[i].kongTiles[k] == -1) {
                        continue;
                    }
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[i].kongTiles[k]);
                    for (int j = 0; j < 3; j++) {
                        x += 12;
                        groupNine.draw(g, x, 20, 3, 0, 0);
                    }
                    groupNine.draw(g, x - 12, 20 - 3, 3, 0, 0);
                    x++;
                }
                for (int k = 0; k < MahjongTable.seats[i].concealedKongTiles.length; k++) {
                    if (MahjongTable.seats[i].concealedKongTiles[k] == -1) {
                        continue;
                    }
                    SpriteGroup groupNine = SpriteGroup.get(MahjongTable.seats[i].concealedKongTiles[k]);
                    for (int j = 0; j < 3; j++) {
                        x += 12;
                        groupNine.draw(g, x, 20, 3, 0, 0);
                    }
                    groupNine.draw(g, x - 12, 20 - 3, 3, 0, 0);
                    x++;
                }
                for (int k = 0; k < MahjongTable.seats[i].handCounts.length; k++) {
                    if (MahjongTable.seats[i].handCounts[k] == 1) {
                        x += 12;
                        SpriteGroup.get(k).draw(g, x, 20, 3, 0, 0);
                    } else if (MahjongTable.seats[i].handCounts[k] == 2) {
                        for (int j = 0; j < 2; j++) {
                            x += 12;
                            SpriteGroup.get(k).draw(g, x, 20, 3, 0, 0);
                        }
                    } else if (MahjongTable.seats[i].handCounts[k] == 3) {
                        for (int j = 0; j < 3; j++) {
                            x += 12;
                            SpriteGroup.get(k).draw(g, x, 20, 3, 0, 0);
                        }
                    } else if (MahjongTable.seats[i].handCounts[k] == 4) {
                        for (int j = 0; j < 4; j++) {
                            x += 12;
                            SpriteGroup.get(k).draw(g, x, 20, 3, 0, 0);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Fan table for the winning seat. Arrows (group 83, frames 6 and 7) appear when another page
     * exists. The fan list is rebuilt every frame, then one page of up to ten lines, the result
     * header and the total are drawn.
     */
    private void drawScoreTable(Graphics g) {
        UiDraw.drawFrame(g, 3, 25, 234, 295);
        SpriteGroup groupNine = SpriteGroup.get(83);
        if (itemCount > 0 && pageIndex != itemCount) {
            groupNine.draw(g, GameCanvas.SCREEN_WIDTH - 20, GameCanvas.SCREEN_HEIGHT / 2 + 20, 6, arrowFrame, 0);
        }
        if (pageIndex > 0) {
            groupNine.draw(g, 20, GameCanvas.SCREEN_HEIGHT / 2 + 20, 7, arrowFrame, 0);
        }
        arrowFrame++;
        if (arrowFrame > 3) {
            arrowFrame = 0;
        }
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // Collects the indices of set fanFlags into table.pendingTiles, counting them in
        // table.windIndex, and derives itemCount: 1 to 10 fans give 0 extra pages, 11 to 20 give
        // 1, more give 2. With 14 fans, pageIndex can reach 1, and page 1 shows entries 10 to 13.
        table.windIndex = 0;
        itemCount = 0;
        for (int f = 0; f < 81; f++) {
            if (table.fanFlags[f] == 1) {
                table.pendingTiles[table.windIndex] = f;
                table.windIndex++;
                if (table.windIndex > 10) {
                    itemCount = 1;
                    if (table.windIndex > 20) {
                        itemCount = 2;
                    }
                }
            }
        }
        int y = 88;
        int k = 0;
        if (eventLines != null) {
            for (int i = 0; i < 10; i++) {
                // A page stops at the first -1 entry, so pendingTiles must hold -1 after the last
                // collected index.
                if (table.pendingTiles[i + 10 * pageIndex] == -1) {
                    break;
                }
                String wholeString = eventLines[table.pendingTiles[i + 10 * pageIndex]];

                // Each line is split at its first space into a name, and the rest is split at the
                // first scoreLabels[0] into the score text before it and the type text from it
                // onward. The name is drawn at x 40, the score right-aligned at 170, and the type
                // right-aligned at 190.
                int spaceIndex = wholeString.indexOf(" ");
                String name, score, type, rest;
                name = wholeString.substring(0, spaceIndex);
                rest = wholeString.substring(spaceIndex, wholeString.length());
                spaceIndex = rest.indexOf(scoreLabels[0]);
                score = rest.substring(0, spaceIndex);
                type = rest.substring(spaceIndex, rest.length());
                setHighlightColor(g);
                // For fan 80, when activePlayer.flowerStat is above 1, the stored score is
                // replaced by flowerStat and scoreLabels[0] is drawn as the type.
                if(table.pendingTiles[i + 10 * pageIndex] == 80){
                    if(activePlayer.flowerStat>1){
                        g.drawString(name, 40, y + k, 20);
                        g.drawString(scoreLabels[0], 190, y + k, 24);
                        setWhiteColor(g);
                        g.drawString(activePlayer.flowerStat + "", 170, y + k, 24);
                    }else{
                        g.drawString(name, 40, y + k, 20);
                        g.drawString(type, 190, y + k, 24);
                        setWhiteColor(g);
                        g.drawString(score, 170, y + k, 24);
                    }
                }else {
                    g.drawString(name, 40, y + k, 20);
                    g.drawString(type, 190, y + k, 24);
                    setWhiteColor(g);
                    g.drawString(score, 170, y + k, 24);
                }
                k = k + 18;
            }
        }
        setWhiteColor(g);
        // Header rows. With huResult, the active seat gets scoreLabels[2]. Otherwise the active
        // seat gets scoreLabels[3], and the seat given by table.actingSeat gets scoreLabels[4] on
        // the next row.
        if (activePlayer.huResult) {
            if (activePlayer == MahjongTable.seats[0]) {
                g.drawString(StoryDialog.characterNames[0], 40, 30, 20);
                g.drawString(scoreLabels[2], 190, 30, 24);
            } else if (activePlayer == MahjongTable.seats[1]) {
                g.drawString(StoryDialog.characterNames[17], 40, 30, 20);
                g.drawString(scoreLabels[2], 190, 30, 24);
            } else if (activePlayer == MahjongTable.seats[2]) {
                if (this.game.story.isInputState()) {
                    g.drawString(StoryDialog.characterNames[this.game.story.speaker], 40, 30, 20);
                    g.drawString(scoreLabels[2], 190, 30, 24);
                } else {
                    g.drawString(StoryDialog.characterNames[19], 40, 30, 20);
                    g.drawString(scoreLabels[2], 190, 30, 24);
                }
            } else {
                g.drawString(StoryDialog.characterNames[18], 40, 30, 20);
                g.drawString(scoreLabels[2], 190, 30, 24);
            }
        } else {
            if (activePlayer == MahjongTable.seats[0]) {
                g.drawString(StoryDialog.characterNames[0], 40, 30, 20);
                g.drawString(scoreLabels[3], 190, 30, 24);
            } else if (activePlayer == MahjongTable.seats[1]) {
                g.drawString(StoryDialog.characterNames[17], 40, 30, 20);
                g.drawString(scoreLabels[3], 190, 30, 24);
            } else if (activePlayer == MahjongTable.seats[2]) {
                if (this.game.story.isInputState()) {
                    g.drawString(StoryDialog.characterNames[this.game.story.speaker], 40, 30, 20);
                    g.drawString(scoreLabels[3], 190, 30, 24);
                } else {
                    g.drawString(StoryDialog.characterNames[19], 40, 30, 20);
                    g.drawString(scoreLabels[3], 190, 30, 24);
                }
            } else {
                g.drawString(StoryDialog.characterNames[18], 40, 30, 20);
                g.drawString(scoreLabels[3], 190, 30, 24);
            }

            if (table.actingSeat == 0) {
                g.drawString(StoryDialog.characterNames[0], 40, 48, 20);
                g.drawString(scoreLabels[4], 190, 48, 24);
            } else if (table.actingSeat == 1) {
                g.drawString(StoryDialog.characterNames[17], 40, 48, 20);
                g.drawString(scoreLabels[4], 190, 48, 24);
            } else if (table.actingSeat == 2) {
                if (this.game.story.isInputState()) {
                    g.drawString(StoryDialog.characterNames[this.game.story.speaker], 40, 48, 20);
                    g.drawString(scoreLabels[4], 190, 48, 24);
                } else {
                    g.drawString(StoryDialog.characterNames[19], 40, 48, 20);
                    g.drawString(scoreLabels[4], 190, 48, 24);
                }
            } else {
                g.drawString(StoryDialog.characterNames[18], 40, 48, 20);
                g.drawString(scoreLabels[4], 190, 48, 24);
            }
        }

        // Total row: scoreLabels[1] in the accent colour, then MahjongTable.fanTotal.
        setAccentColor(g);
        g.drawString(scoreLabels[1], 40, 66, 20); // 共计
        g.drawString(scoreLabels[0], 190, 66, 24);
        setWhiteColor(g);
        g.drawString(MahjongTable.fanTotal +
                "", 170, 66, 24);
    }

    private void setAccentColor(Graphics graphics) {
        graphics.setColor(accentColor[0], accentColor[1], accentColor[2]);
    }

    private void setHighlightColor(Graphics graphics) {
        graphics.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
    }

    private void setWhiteColor(Graphics g) {
        g.setColor(whiteColor[0], whiteColor[1], whiteColor[2]);
    }

    /**
     * The question and two choices, 18 px apart. The cursor sprite sits 17 px left of the choice
     * in row menuCursor.
     */
    private void drawContinuePrompt(Graphics g) {
        int x = (GameCanvas.SCREEN_WIDTH / 2) - 13;
        int y = (GameCanvas.SCREEN_HEIGHT / 2) - 20;
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        g.drawString("是否继续？", x, y, 20);
        g.drawString("继续", x, y + 20, 20);
        g.drawString("暂时不玩了", x, y + 38, 20);
        Sprite buttonSprite;
        (buttonSprite = Sprite.getSprite(1)).draw(g, x - 17, y + 20 + (menuCursor * 18), 39);
    }

    /**
     * Centred box with the drawn-hand text.
     */
    private void drawDrawnScreen(Graphics g) {
        int x = GameCanvas.SCREEN_WIDTH / 2;
        int y = GameCanvas.SCREEN_HEIGHT / 2;
        UiDraw.drawFrame(g, x - 30, y - 40, 60, 60);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        g.drawString("荒牌", x - 13, y - 20, 20);
    }

    /**
     * Description box under the 12-entry list. It shows the selected entry's skillDescs text
     * wrapped inside the box plus an action button, or the empty message when chowTarget is -1.
     * Button 3 is drawn in both cases.
     */
    private void drawSelectedTile(Graphics g) {
        UiDraw.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        if (MahjongTable.seats[0].chowTarget != -1) {
            UiDraw.drawWrappedText(g, skillDescs[MahjongTable.seats[0].chowTarget], textStyle, textSize, boxX + 10,
                    boxY + 10, boxWidth - 20, lineHeight);
            UiDraw.drawButton(g, 4, 0, false, 0, 0);
        }
        drawOptionLine(g, GameCanvas.SCREEN_WIDTH / 2, boxY + 10, MahjongTable.seats[0].chowTarget, true);
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    // 列表为空时显示提示
    public final void drawOptionLine(Graphics g, int x, int y, int selectedIndex, boolean isSkill) {
        // Draws only when nothing is selected. Anchor 17 (top, horizontally centred) centres the
        // text on x.
        if (selectedIndex != -1) {
            return;
        }
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        if (isSkill) {
            g.drawString("暂无技能！", x, y, 17);
            return;
        }
        g.drawString("暂无物品！", x, y, 17);
    }

    /**
     * The same box for the 12 to 40 list, reading skillDescs at handType.
     */
    public final void drawMeldInfo(Graphics g) {
        UiDraw.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        if (MahjongTable.seats[0].handType != -1) {
            UiDraw.drawWrappedText(g, skillDescs[MahjongTable.seats[0].handType], textStyle, textSize, boxX + 10,
                    boxY + 10, boxWidth - 20, lineHeight);
            UiDraw.drawButton(g, 4, 0, false, 0, 0);
        }
        drawOptionLine(g, GameCanvas.SCREEN_WIDTH / 2, boxY + 10, MahjongTable.seats[0].handType, true);
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    public final void drawDiscardInfo(Graphics g) {
        UiDraw.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        // Entries 12 to 52 have their itemDescs text placed inside a sentence saying the book
        // teaches that skill. Other entries show the text as it is.
        if (MahjongTable.seats[0].pongTarget != -1) {
            if (MahjongTable.seats[0].pongTarget < 12 || MahjongTable.seats[0].pongTarget > 52) {
                UiDraw.drawWrappedText(g, itemDescs[MahjongTable.seats[0].pongTarget], textStyle, textSize, boxX + 10,
                        boxY + 10, boxWidth - 20, lineHeight);
            } else {
                UiDraw.drawWrappedText(g, "使用该书能学会" + itemDescs[MahjongTable.seats[0].pongTarget] + "技能。",
                        textStyle, textSize, boxX + 10, boxY + 10, boxWidth - 20, lineHeight);
            }
            UiDraw.drawButton(g, 4, 0, false, 0, 0);
        }
        drawOptionLine(g, GameCanvas.SCREEN_WIDTH / 2, boxY + 10, MahjongTable.seats[0].pongTarget, false);
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    /**
     * Seat picker beside the meld list. Rows Player1 to Player3 sit 20 px apart, and the seat
     * whose seatIndex equals activePlayer.kongTarget is drawn in the accent colour.
     */
    private void drawPlayerList(Graphics g) {
        if (!showPlayerList) {
            return;
        }
        int x = GameCanvas.SCREEN_WIDTH - 50;
        int y = GameCanvas.SCREEN_HEIGHT / 2;
        UiDraw.drawFrame(g, x - 15, y + 10, 65, 80);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        for (int i = 1; i < 4; i++) {
            y += 20;
            if (MahjongTable.seats[i].seatIndex == activePlayer.kongTarget) {
                g.setColor(accentColor[0], accentColor[1], accentColor[2]);
                g.drawString("Player" + i, x, y, 20);
            } else {
                g.setColor(255, 255, 255);
                g.drawString("Player" + i, x, y, 20);
            }
        }
    }

    /**
     * Draws one page of a list, painting the stat panel first. Only nonzero entries take a column,
     * each 58 px right of the last, and only columns between x 10 and SCREEN_WIDTH - 10 are
     * painted.
     */
    public final void drawSlotRow(Graphics g, int startIndex, int endIndex, int selectedIndex, boolean dynamicItems) {
        this.game.story.renderer.paintStatPanel(g, StoryScreen.dialogPos[0], StoryScreen.dialogPos[1], true);
        SpriteGroup groupNine = SpriteGroup.get(67);
        int x = 31;
        // Later pages start 4 * 58 = 232 px further left per page. On page 1 the first four owned
        // entries fall at x -201, -143, -85 and -27 and are skipped; the fifth lands at 31.
        if (pageNo > 0) {
            textX = x - 4 * columnWidth * pageNo;
        }
        int itemOffsets[];
        if (dynamicItems) {
            itemOffsets = MahjongTable.seats[0].discardOrder;
            drawPageBar(g, startIndex, endIndex, itemOffsets);
        } else {
            itemOffsets = MahjongTable.seats[0].tileHistory;
            drawPageBar(g, startIndex, endIndex, itemOffsets);
        }
        for (int i = startIndex; i <= endIndex; i++) {
            if (itemOffsets[i] != 0) {
                SpriteGroup groupItem;
                int frame = i;
                if (dynamicItems) {
                    groupItem = SpriteGroup.get(handSpriteIds[i]);
                    frame -= handSpriteOffsets[i];
                } else {
                    groupItem = SpriteGroup.get(discardSpriteIds[i]);
                    frame -= discardSpriteOffsets[i];
                }
                // When the selected entry would sit past either edge, the running x restarts at 31
                // and the page changes, so the selected entry is drawn at 31 at once. The next
                // frame computes the same position from pageNo.
                if (i == selectedIndex) {
                    if (textX > GameCanvas.SCREEN_WIDTH) {
                        textX = x;
                        pageNo++;
                    } else if (textX < 0) {
                        textX = x;
                        pageNo--;
                    }
                    if (textX > 10 && textX < GameCanvas.SCREEN_WIDTH - 10) {
                        groupItem.draw(g, textX, textY, frame, 0, 0);
                        groupNine.draw(g, textX, textY, 2, 0, 0);
                    }
                } else {
                    if (textX > 10 && textX < GameCanvas.SCREEN_WIDTH - 10) {
                        groupItem.draw(g, textX, textY, frame, 0, 0);
                    }
                }
                // Only the 70-entry list shows a count for each entry.
                if (!dynamicItems) {
                    drawLabel(g, textX, textY, i);
                }
                textX += columnWidth;
            }
            // Stops once the running x is more than one column past the right edge, resetting it
            // to 31.
            if (textX > GameCanvas.SCREEN_WIDTH + columnWidth) {
                textX = x;
                break;
            }
        }
        // On page 0 the running x is left at 31 for the next frame.
        if (pageNo == 0) {
            textX = x;
        }
    }

    /**
     * Draws the owned count from story.getItemCounts()[index] at the entry's upper right, clipped
     * 5 px in from each side.
     */
    public final void drawLabel(Graphics g, int x, int y, int index) {
        g.setClip(5, 0, GameCanvas.SCREEN_WIDTH - 10, GameCanvas.SCREEN_HEIGHT);
        UiDraw.drawOutlinedText(g, "" + this.game.story.getItemCounts()[index], x + 10, y - 10, 16777215, 0, 1);
    }

    /**
     * Shared key dispatch for all four list states. Keys 1 and 2 move the cursor, 4 and 8 change
     * the seat-picker target, 16 and 65536 select, and 131072 cancels.
     */
    public final void handleFireKey() {
        switch (this.game.pollKey()) {
            case 1:
                handleUpInput();
                break;
            case 2:
                handleDownInput();
                break;
            case 4:
                handleDecreaseInput();
                break;
            case 8:
                handleIncreaseInput();
                break;
            case 16:
            case 65536:
                handleListSelectInput();
                break;
            case 131072:
                handleCancelInput();
                break;
            default:
                break;
        }
        this.game.clearKeyState();
    }

    /**
     * From FLOW_DISCARD and FLOW_LEVEL_UP, cancelling returns to the two-choice bar with skipTurn
     * set. From FLOW_HUMAN_CONFIRM and FLOW_MELD, it closes the seat picker and returns to the
     * table. Paging is reset either way, so the next list opens on page 0.
     */
    private void handleCancelInput() {
        if (state == FLOW_DISCARD || state == FLOW_LEVEL_UP) {
            MahjongTable.seats[0].skipTurn = true;
            menuActive = true;
            state = FLOW_WAIT_KEY;
        } else if (state == FLOW_HUMAN_CONFIRM || state == FLOW_MELD) {
            showPlayerList = false;
            MahjongTable.seats[0].skipTurn = true;
            menuActive = false;
            state = FLOW_SCREEN_TRANSITION;
        }
        textX = 31;
        textY = GameCanvas.SCREEN_HEIGHT / 2 + 10;
        pageNo = 0;
    }

    private void handleListSelectInput() {
        if (state == FLOW_DISCARD) {
            // FLOW_DISCARD needs a selection the seat can pay for. Entries 0 to 10 are dispatched
            // to the table at once, and entry 11 only sets winPending; all are paid before play
            // resumes in FLOW_PLAY. With no selection or not enough to pay, the shortage message
            // is shown, and lastState lets tickReturnA come back here.
            if (table.seats[0].chowTarget != -1 && table.seats[0].canAffordSkill(table.seats[0].chowTarget)) {
                table.seats[0].discardPending = true;
                if (table.seats[0].chowTarget >= 0 && table.seats[0].chowTarget <= 7) {
                    table.dispatchDiscardAction(table.seats[0]);
                } else if (table.seats[0].chowTarget >= 8 && table.seats[0].chowTarget <= 10) {
                    table.dispatchDiscardAction(table.seats[0]);
                } else if (table.seats[0].chowTarget == 11) {
                    table.seats[0].winPending = true;
                }
                table.seats[0].paySkill(table.seats[0].chowTarget);
                textX = 31;
                textY = GameCanvas.SCREEN_HEIGHT / 2 + 10;
                pageNo = 0;
                state = FLOW_PLAY; // flow 1
            } else {
                lastState = state;
                state = FLOW_RETRY; // flow 15
            }
        } else if (state == FLOW_HUMAN_CONFIRM) {
            if (table.seats[0].handType != -1 && table.seats[0].canAffordSkill(table.seats[0].handType)) {
                table.seats[0].discardPending = true;
                // Special entries need a target. The first press opens the seat picker on seat 1's
                // seatIndex; the second press confirms, sets stage 13, pays, and shows the
                // spinner.
                if (table.seats[0].isSpecialTile()) {
                    if (showPlayerList) {
                        showPlayerList = false;
                        table.seats[0].stage = 13;
                        table.seats[0].paySkill(table.seats[0].handType);
                        state = FLOW_MONEY; // flow 11
                    } else {
                        table.seats[0].kongTarget = MahjongTable.seats[1].seatIndex;
                        showPlayerList = true;
                    }
                } else {
                    textX = 31;
                    textY = GameCanvas.SCREEN_HEIGHT / 2 + 10;
                    pageNo = 0;
                    table.seats[0].stage = 13;
                    table.seats[0].paySkill(table.seats[0].handType);
                    state = FLOW_MONEY; // flow 11
                }
            } else {
                lastState = state;
                state = FLOW_RETRY; // flow 15
            }
        } else if (state == FLOW_MELD || state == FLOW_LEVEL_UP) {
            // The item list plays the sound for any selection. Entries 0 to 11 are used. Entries
            // 12 to 52 are learned, with a message that returns here through tickReturnB. The
            // cursor is then re-aimed by selectNextDiscard, in case the entry ran out.
            if (table.seats[0].pongTarget != -1) {
                game.soundPlayer.play(4, 1);
                if (table.seats[0].pongTarget >= 0 && table.seats[0].pongTarget <= 11) {
                    this.game.story.renderer.useItem(table.seats[0].pongTarget);
                } else if (table.seats[0].pongTarget >= 12 && table.seats[0].pongTarget <= 52) {
                    this.game.story.renderer.learnSkill(table.seats[0].pongTarget);
                    lastState = state;
                    state = FLOW_SKILL; // flow 16
                }
                selectNextDiscard();
            }
        }
    }

    /**
     * While the picker is open, keeps kongTarget no lower than 1.
     */
    private void handleDecreaseInput() {
        if (state == FLOW_HUMAN_CONFIRM && showPlayerList && table.seats[0].kongTarget > 1) {
            table.seats[0].kongTarget--;
        }
    }

    /**
     * While the picker is open, keeps kongTarget no higher than 3.
     */
    private void handleIncreaseInput() {
        if (state == FLOW_HUMAN_CONFIRM && showPlayerList && table.seats[0].kongTarget < 3) {
            table.seats[0].kongTarget++;
        }
    }

    /**
     * Moves the cursor to an earlier entry. If the entry just before is nonzero, the cursor steps
     * onto it; otherwise it searches downward, and if nothing qualifies the cursor stays. The
     * 12-entry and 12 to 40 lists look for a value of exactly 1 and stop at 0 and 12. The item
     * list accepts any nonzero count and stops at 0.
     */
    private void handleUpInput() {
        if (state == FLOW_DISCARD) {
            if (table.seats[0].chowTarget > 0 && table.seats[0].chowTarget != -1) {
                if (table.seats[0].discardOrder[table.seats[0].chowTarget - 1] == 0) {
                    for (int k = table.seats[0].chowTarget - 1; k >= 0; k--) {
                        if (table.seats[0].discardOrder[k] == 1) {
                            table.seats[0].chowTarget = k;
                            return;
                        }
                    }
                } else {
                    table.seats[0].chowTarget--;
                }
            }
        } else if (state == FLOW_HUMAN_CONFIRM && !showPlayerList) {
            if (table.seats[0].handType > 12 && table.seats[0].handType != -1) {
                if (table.seats[0].discardOrder[table.seats[0].handType - 1] == 0) {
                    for (int k = table.seats[0].handType - 1; k >= 12; k--) {
                        if (table.seats[0].discardOrder[k] == 1) {
                            table.seats[0].handType = k;
                            return;
                        }
                    }
                } else {
                    table.seats[0].handType--;
                }
            }
        } else if (state == FLOW_MELD || state == FLOW_LEVEL_UP) {
            if (table.seats[0].pongTarget > 0 && table.seats[0].pongTarget != -1) {
                if (table.seats[0].tileHistory[table.seats[0].pongTarget - 1] == 0) {
                    for (int k = table.seats[0].pongTarget - 1; k >= 0; k--) {
                        if (table.seats[0].tileHistory[k] != 0) {
                            table.seats[0].pongTarget = k;
                            return;
                        }
                    }
                } else {
                    table.seats[0].pongTarget--;
                }
            }
        }
    }

    /**
     * Mirror of handleUpInput, with upper limits of 11, 40 and 69.
     */
    private void handleDownInput() {
        if (state == FLOW_DISCARD) {
            if (table.seats[0].chowTarget < 11 && table.seats[0].chowTarget != -1) {
                if (table.seats[0].discardOrder[table.seats[0].chowTarget + 1] == 0) {
                    for (int k = table.seats[0].chowTarget + 1; k <= 11; k++) {
                        if (table.seats[0].discardOrder[k] == 1) {
                            table.seats[0].chowTarget = k;
                            return;
                        }
                    }
                } else {
                    table.seats[0].chowTarget++;
                }
            }
        } else if (state == FLOW_HUMAN_CONFIRM && !showPlayerList) {
            if (table.seats[0].handType < 40 && table.seats[0].handType != -1) {
                if (table.seats[0].discardOrder[table.seats[0].handType + 1] == 0) {
                    for (int k = table.seats[0].handType + 1; k <= 40; k++) {
                        if (table.seats[0].discardOrder[k] == 1) {
                            table.seats[0].handType = k;
                            return;
                        }
                    }
                } else {
                    table.seats[0].handType++;
                }
            }
        } else if (state == FLOW_MELD || state == FLOW_LEVEL_UP) {
            if (table.seats[0].pongTarget < 69 && table.seats[0].pongTarget != -1) {
                if (table.seats[0].tileHistory[table.seats[0].pongTarget + 1] == 0) {
                    for (int k = table.seats[0].pongTarget + 1; k <= 69; k++) {
                        if (table.seats[0].tileHistory[k] != 0) {
                            table.seats[0].pongTarget = k;
                            return;
                        }
                    }
                } else {
                    table.seats[0].pongTarget++;
                }
            }
        }
    }

    /**
     * Reads the whole config resource and copies two string tables: a count at entry 32 followed
     * by that many strings, and a count at entry 156 followed by its strings. The local itemCount
     * hides the field of the same name, so the score-table page count is untouched. The gc request
     * lets the raw buffer be reclaimed once the strings are copied.
     */
    public final void loadTexts() {
        byte[] rawData = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
        int itemCount = ResourceLoader.readIntEntry(rawData, 32);
        skillDescs = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            skillDescs[i] = ResourceLoader.readStringEntry(rawData, 33 + i);
        }
        itemCount = ResourceLoader.readIntEntry(rawData, 156);
        itemDescs = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemDescs[i] = ResourceLoader.readStringEntry(rawData, 157 + i);
        }
        System.gc();
    }

    /**
     * Loads the fan lines for drawScoreTable (count at entry 74). scrollItems releases them
     * through unloadStoryTexts.
     */
    public final void loadStoryTexts() {
        byte[] rawData = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
        int itemCount = ResourceLoader.readIntEntry(rawData, 74);
        eventLines = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            eventLines[i] = ResourceLoader.readStringEntry(rawData, 75 + i);
        }
        System.gc();
    }

    /**
     * Nulling the table doubles as the "not loaded" mark that drawScoreTable checks.
     */
    public final void unloadStoryTexts() {
        eventLines = null;
        System.gc();
    }

    /**
     * Fills portraitFrames, the popup lines read by drawPopupText (count at entry 227).
     * tickCardPlay loads it while it is null and unloads it when the popup closes.
     */
    public final void loadItemDescs() {
        byte[] rawData = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
        int itemCount = ResourceLoader.readIntEntry(rawData, 227);
        portraitFrames = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            portraitFrames[i] = ResourceLoader.readStringEntry(rawData, 228 + i);
        }
        System.gc();
    }

    /**
     * Null marks the table as not loaded, so the next popup reloads it on its first tick.
     */
    public final void unloadItemDescs() {
        portraitFrames = null;
        System.gc();
    }

    /**
     * Fills effectNames for the second popup (count at entry 574); tickCardPlayAlt loads and
     * releases it.
     */
    public final void loadEffectNames() {
        byte[] rawData = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
        int itemCount = ResourceLoader.readIntEntry(rawData, 574);
        effectNames = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            effectNames[i] = ResourceLoader.readStringEntry(rawData, 575 + i);
        }
        System.gc();
    }

    public final void unloadEffectNames() {
        effectNames = null;
        System.gc();
    }

    /**
     * Fills hintTexts (count at entry 675); tickCardDraw loads and releases it.
     */
    public final void loadHints() {
        byte[] rawData = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
        int itemCount = ResourceLoader.readIntEntry(rawData, 675);
        hintTexts = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            hintTexts[i] = ResourceLoader.readStringEntry(rawData, 676 + i);
        }
        System.gc();
    }

    public final void unloadHints() {
        hintTexts = null;
        System.gc();
    }

    /**
     * Draws frame 134 of sprite 1 with its anchor at x, y.
     */
    public final void drawFrameSprite(Graphics g, int x, int y, int w, int h) {
        Sprite frameSprite;
        (frameSprite = Sprite.getSprite(1)).draw(g, x, y, 134);
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        UiDraw.drawFrame(g, x, y, w, h);
    }

    /**
     * The story speaker's name in yellow, centred on x (anchor 17).
     */
    public final void drawCharacterName(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(246, 255, 0);
        g.drawString(StoryDialog.characterNames[this.game.story.speaker], x, y, 17);
    }

    /**
     * The speaker's image: group 82, frame imageId.
     */
    public final void drawPortrait(Graphics g, int x, int y) {
        SpriteGroup groupNine;
        (groupNine = SpriteGroup.get(82)).draw(g, x, y, this.game.story.imageId, 0, 0);
    }

    /**
     * Wraps the speaker's MahjongSeat.emoteMessages line to 224 px with 18 px line spacing.
     */
    public final void drawCharacterDesc(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        UiDraw.drawWrappedText(g, MahjongSeat.emoteMessages[this.game.story.speaker], 0, 4, x, y, 224, 18);
    }

    /**
     * Announcement box for FLOW_DISCARD_EVENT, drawn over the table. A skill chosen from seat 0's
     * list (chowTarget not -1) names seat 0 and SkillEffects.cardNames[chowTarget]. Otherwise the
     * active seat's handType name is shown, with a name line only for seat 0 or seat 2 (the story
     * speaker).
     */
    public final void drawUseSkill(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        int boxX = 30;
        int boxY = 50;
        int boxW = 180;
        int boxH = 80;
        UiDraw.drawFrame(g, boxX, boxY, boxW, boxH);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        if (MahjongTable.seats[0].chowTarget != -1) {
            g.drawString(StoryDialog.characterNames[0] + "  使用了", boxX + 8, boxY + 5, 0);
            setHighlightColor(g);
            UiDraw.drawWrappedText(g, SkillEffects.cardNames[MahjongTable.seats[0].chowTarget] + "  技能。", 0, 2,
                    boxX + 8, boxY + 5 + 18, boxW - 15, 18);
            return;
        }
        for (int j = 0; j < 4; j++) {
            if (MahjongTable.seats[j] == activePlayer) {
                if (j == 0) {
                    g.drawString(StoryDialog.characterNames[j] + "  使用了", boxX + 8, boxY + 5, 0);
                } else if (j == 2) {
                    g.drawString(StoryDialog.characterNames[this.game.story.speaker] + "  使用了", boxX + 8, boxY + 5, 0);
                }
                setHighlightColor(g);
                UiDraw.drawWrappedText(g, SkillEffects.cardNames[MahjongTable.seats[j].handType] + "  技能。", 0, 2,  boxX + 8, boxY + 5 + 18, boxW - 15, 18);
            }
        }
    }

    /**
     * Once the counter passes 8, clears chowTarget so drawUseSkill's seat-0 branch is not shown
     * again, and returns to the table.
     */
    public final void tickUseSkill() {
        if (useSkillTicks > 8) {
            MahjongTable.seats[0].chowTarget = -1;
            useSkillTicks = 0;
            state = FLOW_SCREEN_TRANSITION;
        }
        useSkillTicks++;
    }

    /**
     * Table with the tile-picker wheel and, when the flag is set, the rejection box.
     */
    public final void drawEmoteScene(Graphics g) {
        drawBackground(g);
        drawTopHandAndMelds(g);
        drawRightHandAndMelds(g);
        drawLeftHandAndMelds(g);
        drawBottomHandAndMelds(g);
        drawDrawBuffer(g);
        drawEmoteWheel(g);
        drawInvalidMark(g);
    }

    /**
     * Tile picker over 34 kinds, laid out in rows of nine (0 to 8, 9 to 17, 18 to 26) and a last
     * row of seven (27 to 33). Keys 1 and 2 step by one within 0 to 33. Key 4 goes up a row,
     * landing on 18 from the last row. Key 8 goes down a row, landing on 27 from the third row.
     */
    public final void handleEmoteInput() {
        switch (this.game.pollKey()) {
            case 1:
                if (this.emoteIndex > 0) {
                    this.emoteIndex--;
                }
                break;
            case 2:
                if (this.emoteIndex < 33) {
                    this.emoteIndex++;
                }
                break;
            case 4:
                if (this.emoteIndex >= 9 && this.emoteIndex < 27) {
                    this.emoteIndex -= 9;
                    break;
                }
                if (this.emoteIndex >= 27 && this.emoteIndex < 34) {
                    this.emoteIndex = 18;
                }
                break;
            case 8:
                if (this.emoteIndex < 18) {
                    this.emoteIndex += 9;
                    break;
                }
                if (this.emoteIndex >= 18 && this.emoteIndex < 27) {
                    this.emoteIndex = 27;
                }
                break;
            case 16:
                // Key 16 accepts the kind only if findSelectedTile finds it still in play. The
                // claim is then dispatched: if seat 0 can win, it goes to stage 8 with the
                // indicator (FLOW_BUFFERED); otherwise it goes back to stage 0 with handType
                // cleared. Either way the picker resets to 0. A kind that is not found shows the
                // rejection box.
                if (findSelectedTile()) {
                    table.dispatchClaimAction(MahjongTable.seats[0]);
                    if (MahjongTable.seats[0].canHu()) {
                        MahjongTable.seats[0].stage = 8;
                        state = FLOW_BUFFERED;
                    } else {
                        MahjongTable.seats[0].stage = 0;
                        MahjongTable.seats[0].handType = -1;
                        state = FLOW_SCREEN_TRANSITION;
                    }
                    this.emoteIndex = 0;
                    break;
                }
                this.emoteInvalid = true;
                break;
            default:
                break;
        }
        this.game.clearKeyState();
    }

    /**
     * Searches the live wall (from wallPos up to, but not including, wallLimit), then the slots of
     * seats 1 to 3, then the draw buffer. It stops at the first match and marks its source in
     * emoteHits. Seat 0's own slots are not searched, and earlier marks are never cleared here.
     */
    private boolean findSelectedTile() {
        for (int i = MahjongTable.wallPos; i < MahjongTable.wallLimit; i++) {
            if (MahjongTable.wall[i] == this.emoteIndex) {
                this.emoteHits[0] = 1;
                return true;
            }
        }
        for (int i = 1; i < MahjongTable.seats.length; i++) {
            for (int j = 0; j < MahjongTable.seats[i].meldSlots.length; j++) {
                if (MahjongTable.seats[i].meldSlots[j] == this.emoteIndex) {
                    this.emoteHits[i] = 1;
                    return true;
                }
            }
        }
        for (int k = 0; k < MahjongTable.drawBuffer.length; k++) {
            if (MahjongTable.drawBuffer[k] == this.emoteIndex) {
                this.emoteHits[4] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Money summary: the revealed winning hand, then for each seat its name (same mapping as
     * drawInfoText), current score and change this round, and finally the experience gained.
     */
    public final void drawMoneyScreen(Graphics g) {
        drawBackground(g);
        drawRevealedHands(g);
        UiDraw.drawFrame(g, 3, 25, 234, 295);
        int leftMargin = 15;
        int y = 80;
        String columns[] = {"玩家金钱", "本局金钱"};
        int lineHeight = 18;
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setAccentColor(g);
        g.drawString(columns[0], leftMargin + 55, y - 18, 20);
        g.drawString(columns[1], leftMargin + 135, y - 18, 20);
        int scoreX = 140;
        int gainX = 220;
        for (int k = 0; k < 4; k++) {
            setHighlightColor(g);
            if (k == 0) {
                g.drawString(StoryDialog.characterNames[0], leftMargin, y, 20);
            } else if (k == 1) {
                g.drawString(StoryDialog.characterNames[17], leftMargin, y, 20);
            } else if (k == 2) {
                if (this.game.story.isInputState()) {
                    g.drawString(StoryDialog.characterNames[this.game.story.speaker], leftMargin, y, 20);
                } else {
                    g.drawString(StoryDialog.characterNames[19], leftMargin, y, 20);
                }
            } else {
                g.drawString(StoryDialog.characterNames[18], leftMargin, y, 20);
            }
            setWhiteColor(g);
            g.drawString(MahjongTable.seats[k].score + "", scoreX, y, 24);
            int scoreDelta = MahjongTable.seats[k].getRemainingScore();
            // Positive changes print as "+N". Zero and negative changes print "- " followed by the
            // magnitude, so 0 shows as "- 0" and -30 as "- 30".
            if (scoreDelta > 0) {
                g.drawString("+" + scoreDelta, gainX, y, 24);
            } else {
                g.drawString("- " + Math.abs(scoreDelta), gainX, y, 24);
            }
            y += lineHeight;
        }
        // Experience comes from getLevelBonus, but is shown as 0 unless seat 0 declared the win.
        int levelBonus = MahjongTable.seats[0].getLevelBonus();
        if (!MahjongTable.seats[0].declaredWin) {
            levelBonus = 0;
        }
        g.drawString("得到经验：", leftMargin, y + 10, 20);
        g.drawString(levelBonus + "", gainX, y + 10, 24);
    }

    /**
     * Key 16 either shows the level-up box, where settlement waits for its key, or settles scores
     * and clears the round at once.
     */
    public final void handleMoneyInput() {
        switch (this.game.pollKey()) {
            case 16:
                if (MahjongTable.seats[0].tryLevelUp()) {
                    this.state = FLOW_TILE_RESPONSE;
                    break;
                }
                settleRoundScores();
                this.table.resetRound();
                break;
            default:
                break;
        }
        this.game.clearKeyState();
    }

    /**
     * Level-up box, 135 px wide and centred horizontally, showing story.getLevel().
     */
    public final void drawLevelUp(Graphics g) {
        int boxW = 135;
        int boxH = 80;
        int boxX = (GameCanvas.SCREEN_WIDTH - boxW) / 2;
        int boxY = 60;
        int textDx = 12;
        UiDraw.drawFrame(g, boxX, boxY, boxW, boxH);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        setWhiteColor(g);
        g.drawString("恭喜您升级啦！", boxX + textDx, boxY + 10, 20);
        g.drawString("您当前的等级：", boxX + textDx, boxY + 28, 20);
        setHighlightColor(g);
        g.drawString(this.game.story.getLevel() + "  级", boxX + textDx + 24, boxY + 46, 20);
    }

    /**
     * Key 16 settles scores and clears the round, as handleMoneyInput does when there is no
     * level-up.
     */
    public final void handleLevelUpInput() {
        switch (this.game.pollKey()) {
            case 16:
                settleRoundScores();
                this.table.resetRound();
                break;
            default:
                break;
        }
        this.game.clearKeyState();
    }

    /**
     * Decides what follows a round. In input state, story speaker 19 ends the session at once,
     * with seat 0's score raised to at least 100 and roundCount 1. Other input-state rounds use
     * retryCount: when it runs out the session ends, with roundCount from comparing seats 0 and 2;
     * otherwise play continues through FLOW_BOARD. Outside input state the continue prompt
     * follows. Every ending sets FLOW_DEAL, switches to the story screen and sets story state 15.
     */
    public final void settleRoundScores() {
        if (this.game.story.isInputState() && this.game.story.speaker == 19) {
            if (MahjongTable.seats[0].score < 100) {
                MahjongTable.seats[0].score = 100;
            }
            MahjongTable.seats[0].roundCount = 1;
            state = FLOW_DEAL;
            this.game.story.switchScreen();
            this.game.story.state = 15;
            return;
        }
        if (this.game.story.isInputState()) {
            if (this.retryCount > 0) {
                this.retryCount--;
            }
            if (this.retryCount == 0) {
                resetRetry();
                if (MahjongTable.seats[0].score > MahjongTable.seats[2].score) {
                    MahjongTable.seats[0].roundCount = 1;
                } else {
                    MahjongTable.seats[0].roundCount = 0;
                }
                state = FLOW_DEAL;
                this.game.story.switchScreen();
                this.game.story.state = 15;
                return;
            }
            this.state = FLOW_BOARD;
        } else {
            this.state = FLOW_MIDGAME;
        }
        // For every round that continues, scores are copied to spent before the zero check.
        for (int i = 0; i < MahjongTable.seats.length; i++) {
            MahjongTable.seats[i].spent = MahjongTable.seats[i].score;
        }
        // A seat with a score of exactly 0 ends the session. If it is seat 0, roundCount becomes
        // 0. Another seat at 0 in input state sets roundCount from comparing seats 0 and 2;
        // outside input state roundCount is left as it was.
        for (int i = 0; i < MahjongTable.seats.length; i++) {
            if (MahjongTable.seats[i].score == 0) {
                if (i == 0) {
                    MahjongTable.seats[0].roundCount = 0;
                } else if (this.game.story.isInputState()) {
                    if (MahjongTable.seats[0].score > MahjongTable.seats[2].score) {
                        MahjongTable.seats[0].roundCount = 1;
                    } else {
                        MahjongTable.seats[0].roundCount = 0;
                    }
                }
                state = FLOW_DEAL;
                this.game.story.switchScreen();
                this.game.story.state = 15;
                return;
            }
        }
    }

    /**
     * Back to five rounds.
     */
    public final void resetRetry() {
        this.retryCount = 5;
    }

    /**
     * Four portraits from group 82: frame 0 from the bottom, frame 11 from the right and the left,
     * and from the top the story image in input state or frame 11.
     */
    public final void drawIntroSprite(Graphics g) {
        drawBackground(g);
        SpriteGroup groupNine;
        (groupNine = SpriteGroup.get(82)).draw(g, introX1, introY1, 0, 0, 0);
        groupNine.draw(g, introX2, introY2, 11, 0, 0);
        if (this.game.story.isInputState()) {
            groupNine.draw(g, introX3, introY3, this.game.story.imageId, 0, 0);
        } else {
            groupNine.draw(g, introX3, introY3, 11, 0, 0);
        }
        groupNine.draw(g, introX4, introY4, 11, 0, 0);
    }

    /**
     * Slides the portraits in on ticks 4 to 6 and out on ticks 19 to 21, three steps each of 22 px
     * vertically or 20 px horizontally. On tick 23 it restores the start values and opens the
     * two-choice bar. The bottom portrait goes from SCREEN_HEIGHT + 64 to SCREEN_HEIGHT - 2 and
     * back; the right one goes from SCREEN_WIDTH + 27 to SCREEN_WIDTH - 33.
     */
    public final void tickSlideIn() {
        introTicks++;
        if (introTicks > 22) {
            state = FLOW_WAIT_KEY;
            introTicks = 0;
            introX1 = GameCanvas.SCREEN_WIDTH / 2;
            introY1 = GameCanvas.SCREEN_HEIGHT + 64;
            introX2 = GameCanvas.SCREEN_WIDTH + 27;
            introY2 = GameCanvas.SCREEN_HEIGHT / 2 + 32;
            introX3 = introX1;
            introY3 = 0;
            introX4 = -27;
            introY4 = introY2;
            return;
        }
        if (introTicks > 18 && introTicks < 22) {
            introY1 += introDy;
            introX2 += introDx;
            introY3 -= introDy;
            introX4 -= introDx;
        } else if (introTicks > 3 && introTicks < 7) {
            introY1 -= introDy;
            introX2 -= introDx;
            introY3 += introDy;
            introX4 += introDx;
        }
    }

    /**
     * Counts the list's nonzero entries to find the last four-entry page: 9 entries give page 2, 8
     * give page 1, and 0 give page 0. The back arrow shows on any page after 0, and the forward
     * arrow on any page before the last. arrowFrame is shared with drawScoreTable.
     */
    public final void drawPageBar(Graphics g, int startIndex, int endIndex, int[] counts) {
        int filled = 0;
        for (int i = startIndex; i <= endIndex; i++) {
            if (counts[i] != 0) {
                filled++;
            }
        }
        // 每页四项
        int lastPage;
        if (filled == 0) {
            lastPage = 0;
        } else if (filled % 4 == 0) {
            lastPage = filled / 4 - 1;
        } else {
            lastPage = filled / 4;
        }
        SpriteGroup arrowSprite = SpriteGroup.get(83);
        if (pageNo > 0) {
            arrowSprite.draw(g, arrowX1, arrowY, 7, arrowFrame, 0);
        }
        if (pageNo != lastPage) {
            arrowSprite.draw(g, arrowX2, arrowY, 6, arrowFrame, 0);
        }
        arrowFrame++;
        if (arrowFrame > 3) {
            arrowFrame = 0;
        }
    }

    /**
     * Animated marks in both bottom corners from group 83, frames 3 and 4, with blinkFrame cycling
     * 0 to 9.
     */
    public final void drawBlinker(Graphics g) {
        int rightX = GameCanvas.SCREEN_WIDTH - 3;
        int height = GameCanvas.SCREEN_HEIGHT;
        SpriteGroup arrowSprite = SpriteGroup.get(83);
        if (blinkFrame > 9) {
            blinkFrame = 0;
        }
        arrowSprite.draw(g, 3, height, 3, blinkFrame, 0);
        arrowSprite.draw(g, rightX, height, 4, blinkFrame, 0);
        blinkFrame++;
    }

}
