/*
 * Runs one battle as a singleton that the canvas drives one frame at a time through render, which
 * switches on a numeric state. Setup runs on a background thread: startLoadingThread, then
 * runSetup, then setupScene. While it runs, a randomly chosen black wipe covers the screen. When
 * the wipe is complete, setup sets state 10, and the wipe shrinks back over the loaded scene. In
 * states 0, 1, 4 and 8, each round walks the actors array twice, first by canActNow and then by
 * canSelectAction. End-of-round mode checks can start a slide or bounce animation that leads to a
 * result dialog or a lose dialog. The actors array holds units ordered by level for turns, and
 * sortedActors holds the same units ordered by y for drawing.
 */
package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;
import com.obvilio.data.Database;
import com.obvilio.data.SkillRecord;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.SelectListener;
import com.obvilio.script.ScriptRunner;
import com.obvilio.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public class BattleScene implements SelectListener {
    /**
     * Used by index: 0 is shown by startGame, 1 by enterLose, 2 and 3 wrap the experience total, 4
     * and 5 wrap the gold total, and 2 also prefixes each reward skill name.
     */
    private static final String[] messageTexts = {"\u9003\u8dd1\u6210\u529f\uff01", "\u5931\u8d25\u4e86\uff01\u8bf7\u91cd\u65b0\u5f00\u59cb",
            "\u5f97\u5230", "\u7ecf\u9a8c", "\u5f97\u5230\u7eb9\u94f6", "\u4e24"};
    /**
     * Volatile because the loading thread writes 10 here while the render thread reads and writes
     * it every frame.
     */
    private volatile int state;
    /**
     * Step inside states 12 and 13: 0 moves the two sprites, 1 counts down, and 2 hands over to
     * the result or lose state.
     */
    private int subState;
    // Each row: x, y, velocity x, velocity y, acceleration x, acceleration y and two drawing parameters.
    private int[][] positions = new int[2][8];
    private MessageBox dialog;
    /**
     * Frames of shaking left; updateShake counts it down once per drawn frame.
     */
    private int shakeTimer;
    private int shakeAmplitude;
    /**
     * Signed horizontal offset applied this frame to the map and units; 0 when not shaking.
     */
    private int shakeOffset;
    /**
     * Map of the current stage, kept between battles so that createBuffer can reuse it for the
     * same stage.
     */
    private TileMap buffer;
    /**
     * Requests a y re-sort of sortedActors at the next draw; sortActorsByDepth clears it.
     */
    private boolean readyFlag;
    /**
     * Set by units through requestPending and consumed at the end of a state-0 frame to move to
     * the next actor.
     */
    private boolean pendingFlag;
    /**
     * 0 means no check, 1 checks whether any runner is still active, and 2 checks whether any
     * pursuer is still active; checkModeDone consumes it once.
     */
    private int modeKind;
    /**
     * Sum of getTurnOrder over all actors, shown as the first result line.
     */
    private int totalValue;
    /**
     * totalValue divided by the count of actors with hasMoreSteps; passed to getLabel when walking
     * post-battle texts, and 0 after fleeing or losing.
     */
    private int averageValue;
    private int totalGold;
    /**
     * buildInfoText fills at most five entries: two totals plus up to three rewards.
     */
    private String[] infoLines = new String[20];
    private int infoCount;
    /**
     * Skill ids won in this battle; -1 marks an empty slot.
     */
    private int[] rewardIds = new int[3];
    private int effectType;
    /**
     * Volatile because the render thread sets it when the wipe covers the screen and the loading
     * thread polls it.
     */
    private volatile boolean effectDone;
    private static final int[] effectChoices = {0, 1, 2, 3, 4};
    /**
     * Half-width of each vertical stripe in wipe 0, from 0 to 12.
     */
    private int stripeX;
    /**
     * Sweep in degrees of each of the six arcs in wipe 1, from 0 to 60.
     */
    private int radialAngle;
    /**
     * Horizontal slide of the bars in wipe 2, from -240 (off screen) to 0.
     */
    private int stripeOffsetX;
    /**
     * Half-height of each band in wipe 3, from 0 to 13.
     */
    private int blindHeight;
    /**
     * Vertical slide of the columns in wipe 4, from -320 to 0.
     */
    private int gridOffsetY;
    /**
     * Static, so every instance and every battle shares the same effect layer.
     */
    private static ProjectileEffect hud = new ProjectileEffect();
    private GameCanvas menu;
    private StatusBar track;
    /**
     * Three fixed runner slots, filled in order by spawnRunners.
     */
    private StageScreen[] runners;
    private BattleAi[] pursuers;
    /**
     * Runners followed by pursuers, at most six, then reordered by level; turn order follows this
     * array.
     */
    private BattleUnit[] actors;
    private int actorCount;
    /**
     * Index into actors of the unit acting now; -1 means the search starts again from index 0.
     */
    private int currentIndex;
    /**
     * The same units as actors in y order, used only for drawing.
     */
    private BattleUnit[] sortedActors;
    private static BattleScene inst;
    /**
     * Shared countdown for the 16-frame phase countdown and for states 8 and 11.
     */
    private int timer;
    public ScriptRunner script;
    /**
     * Last index passed to onSelect, read back by units through getLastResult.
     */
    private int lastResult;

    /**
     * Each case draws first and then advances its logic. State 9 draws only the wipe because the
     * scene is still loading, and state 10 draws the scene under the shrinking wipe. Unlisted
     * states, such as 5, draw nothing.
     */
    public final void render(Graphics g) {
        switch (this.state) {
            case 0:
                drawScene(g);
                drawCurrentActor(g);
                updateActors();
                return;
            case 1:
                drawScene(g);
                drawAllActors(g);
                updateBattle();
                updateHud();
                return;
            case 2:
                drawScene(g);
                updateWait();
                return;
            case 3:
                drawScene(g);
                updateLose();
                return;
            case 4:
                drawScene(g);
                updateFinal();
                return;
            case 6:
                drawScene(g);
                updateIdle();
                return;
            case 7:
                drawScene(g);
                updateEnd();
                return;
            case 8:
                drawScene(g);
                updateResultWait();
                return;
            case 9:
                drawTransition(g);
                return;
            case 10:
                drawLoading(g);
                return;
            case 11:
                drawScene(g);
                updateFinalWait();
                return;
            case 12:
                drawScene(g);
                drawPhase(g);
                updateWait();
                return;
            case 13:
                drawScene(g);
                drawRetreat(g);
                updateLose();
                return;
            default:
                return;
        }
    }

    /**
     * Shake advances before drawCamera and drawActors so that both use this frame's offset. The
     * order is back to front, so dialogs end up on top.
     */
    private final void drawScene(Graphics g) {
        updateShake();
        drawCamera(g);
        drawActors(g);
        drawHud(g);
        drawTrack(g);
        drawDialog(g);
    }

    private final void drawTrack(Graphics g) {
        this.track.paint(g);
    }

    /**
     * Entered when tryWin finds no active pursuer. Row 0 starts at the left edge moving right at 3
     * with acceleration 2, and row 1 mirrors it from x = 240. Both meet near the centre, x = 120.
     */
    private final void resetRaceState() {
        this.state = 12;
        this.subState = 0;
        this.positions[0][0] = 0;
        this.positions[0][1] = 160;
        this.positions[0][2] = 3;
        this.positions[0][3] = 0;
        this.positions[0][4] = 2;
        this.positions[0][5] = 0;
        this.positions[0][6] = 10;
        this.positions[0][7] = 0;
        this.positions[1][0] = 240;
        this.positions[1][1] = 160;
        this.positions[1][2] = -3;
        this.positions[1][3] = 0;
        this.positions[1][4] = -2;
        this.positions[1][5] = 0;
        this.positions[1][6] = 6;
        this.positions[1][7] = 1;
    }

    /**
     * Sequence is 0 (slide), then 1 (16-frame countdown), then 2, which lasts a single frame
     * before the state changes.
     */
    private final void drawPhase(Graphics g) {
        switch (this.subState) {
            case 0:
                updateSlide(g);
                return;
            case 1:
                drawCountdown(g);
                return;
            case 2:
                holdScene(g);
                return;
            default:
                return;
        }
    }

    /**
     * Velocity is updated before position, so acceleration already counts in the first frame's
     * move. For example, velocity 3 with acceleration 2 moves x by 5 on the first frame.
     */
    private final void advancePositions() {
        int n = this.positions.length;
        for (int i = 0; i < n; i++) {
            (this.positions[i])[2] = (this.positions[i])[2] + (this.positions[i])[4];
            (this.positions[i])[3] = (this.positions[i])[3] + (this.positions[i])[5];
            (this.positions[i])[0] = (this.positions[i])[0] + (this.positions[i])[2];
            (this.positions[i])[1] = (this.positions[i])[1] + (this.positions[i])[3];
        }
    }

    /**
     * Columns 7 and 6 are passed to drawAnchored in that order, after x and y.
     */
    private final void drawPositions(Graphics g) {
        Sprite s = Sprite.getCachedSprite(617);
        int n = this.positions.length;
        for (int i = 0; i < n; i++) {
            s.drawAnchored(g, (this.positions[i])[0], (this.positions[i])[1], (this.positions[i])[7], (this.positions[i])[6]);
        }
    }

    /**
     * Only row 1 is tested. Its x drops by 5, 7, 9 and so on each frame, giving 235, 228, 219,
     * 208, 195, 180, 163, 144, 123 and then 100, so the countdown starts on the tenth frame. Both
     * rows then snap 8 pixels either side of the centre, at 112 and 128.
     */
    private final void updateSlide(Graphics g) {
        advancePositions();
        int center = 120;
        if ((this.positions[1])[0] < center) {
            startCountdown();
            (this.positions[0])[0] = center - 8;
            (this.positions[1])[0] = center + 8;
        }
        drawPositions(g);
    }

    /**
     * enterResult switches to state 2, so this hold is drawn for one frame only.
     */
    private final void holdScene(Graphics g) {
        drawPositions(g);
        enterResult();
    }

    /**
     * tickCounter pre-decrements, so a timer of 16 reports done on the 16th call.
     */
    private final void startCountdown() {
        this.subState = 1;
        this.timer = 16;
    }

    /**
     * Shared by the race and lose animations; only the sprites are drawn while the timer runs.
     */
    private final void drawCountdown(Graphics g) {
        drawPositions(g);
        if (tickCounter()) {
            this.subState = 2;
        }
    }

    /**
     * Entered when resetIfNoRunners finds no active runner. Both rows fall from y = 0 under a
     * downward acceleration of 4. Row 1 starts moving up at -4, so it lands later than row 0.
     */
    private final void resetLoseState() {
        this.state = 13;
        this.subState = 0;
        this.positions[0][0] = 112;
        this.positions[0][1] = 0;
        this.positions[0][2] = 0;
        this.positions[0][3] = 3;
        this.positions[0][4] = 0;
        this.positions[0][5] = 4;
        this.positions[0][6] = 10;
        this.positions[0][7] = 2;
        this.positions[1][0] = 128;
        this.positions[1][1] = 0;
        this.positions[1][2] = 0;
        this.positions[1][3] = -4;
        this.positions[1][4] = 0;
        this.positions[1][5] = 4;
        this.positions[1][6] = 6;
        this.positions[1][7] = 3;
    }

    private final void drawRetreat(Graphics g) {
        switch (this.subState) {
            case 0:
                updateRetreat(g);
                return;
            case 1:
                drawCountdown(g);
                return;
            case 2:
                holdRetreat(g);
                return;
            default:
                return;
        }
    }

    /**
     * Any row that passes the ground line is clamped to it and rebounds upward at half speed.
     * Unary minus binds before the shift, so a landing at 36 becomes (-36) >> 1 = -18, and at 7 it
     * becomes -4 because the shift rounds down. Only row 1 decides when to stop: it must sit
     * exactly on the ground with a speed below 3, and row 0 is then placed on the ground too.
     */
    private final void updateRetreat(Graphics g) {
        advancePositions();
        int ground = 160;
        int n = this.positions.length;
        for (int i = 0; i < n; i++) {
            if ((this.positions[i])[1] > ground) {
                (this.positions[i])[1] = ground;
                (this.positions[i])[3] = -(this.positions[i])[3] >> 1;
            }
        }
        if ((this.positions[1])[1] == ground && Math.abs((this.positions[1])[3]) < 3) {
            (this.positions[0])[1] = ground;
            startCountdown();
        }
        drawPositions(g);
    }

    /**
     * enterLose changes the state, so this last frame is drawn once.
     */
    private final void holdRetreat(Graphics g) {
        drawPositions(g);
        enterLose();
    }

    private final void showText(String text) {
        showDialog(text);
    }

    /**
     * The page count passed is infoCount, the number of lines filled by buildInfoText.
     */
    private final void showMessages(String[] strs, int sel) {
        this.dialog = MessageBox.getInstance(this);
        this.dialog.showMenuPage(strs, sel);
    }

    private final void drawDialog(Graphics g) {
        if (this.dialog != null) {
            this.dialog.paintState(g);
        }
    }

    /**
     * Called back by MessageBox. Clearing dialog first makes isNoDialog true again. In states 2
     * and 6 each close shows the next actor label, and in state 3 closing returns to the game
     * screen.
     */
    public void onSelect(int idx) {
        this.dialog = null;
        this.lastResult = idx;
        switch (this.state) {
            case 2:
                advanceScriptText();
                return;
            case 3:
                returnToMenu();
                return;
            case 6:
                advanceScriptText();
                return;
            default:
                return;
        }
    }

    /**
     * timer is the number of frames to shake, and offset the pixel amplitude.
     */
    public final void setShake(int timer, int offset) {
        this.shakeTimer = timer;
        this.shakeAmplitude = offset;
    }

    private final void resetShake() {
        this.shakeTimer = 0;
        this.shakeOffset = 0;
    }

    private final boolean isShakeOver() {
        return this.shakeTimer <= 0;
    }

    /**
     * The sign alternates on the decremented count. A timer of 4 gives offsets -a, +a, -a and +a,
     * and the next frame returns to 0.
     */
    private final void updateShake() {
        if (this.shakeTimer > 0) {
            if ((--this.shakeTimer & 1) == 0) {
                this.shakeOffset = this.shakeAmplitude;
            } else {
                this.shakeOffset = -this.shakeAmplitude;
            }
        } else {
            this.shakeOffset = 0;
        }
    }

    private final void drawCamera(Graphics g) {
        this.buffer.drawShifted(g, this.shakeOffset);
    }

    /**
     * The y sort runs only when requested, so units that did not move cost nothing. Units whose
     * isReadyToAct is false are skipped for this frame.
     */
    private final void drawActors(Graphics g) {
        int ox = this.shakeOffset;
        if (isReady()) {
            sortActorsByDepth();
        }
        int n = this.actorCount;
        BattleUnit[] arr = this.sortedActors;
        for (int i = 0; i < n; i++) {
            if (arr[i].isReadyToAct()) {
                arr[i].draw(g, ox);
            }
        }
    }

    /**
     * Insertion sort by ascending y, so units lower on screen are drawn later and appear in front.
     * Equal y values keep their previous order.
     */
    private final void sortActorsByDepth() {
        int n = this.actorCount;
        BattleUnit[] arr = this.sortedActors;
        for (int i = 1; i < n; i++) {
            BattleUnit key = arr[i];
            int keyY = key.getPosY();
            int j = i;
            while (j > 0 && arr[j - 1].getPosY() > keyY) {
                arr[j] = arr[j - 1];
                j--;
            }
            arr[j] = key;
        }
        clearReady();
    }

    /**
     * Public so that units can ask for a re-sort after changing their y.
     */
    public final void setReady() {
        this.readyFlag = true;
    }

    private final void clearReady() {
        this.readyFlag = false;
    }

    private final boolean isReady() {
        return this.readyFlag;
    }

    private final void drawAllActors(Graphics g) {
        int n = this.actorCount;
        BattleUnit[] arr = this.sortedActors;
        for (int i = 0; i < n; i++) {
            arr[i].drawMessage(g);
        }
    }

    /**
     * Valid only in state 0, where advanceActor has already set currentIndex to a real actor.
     */
    private final void drawCurrentActor(Graphics g) {
        this.actors[this.currentIndex].drawOver(g);
    }

    /**
     * A currentIndex of -1 makes findNextActor start from actors[0].
     */
    private final void resetToIdle() {
        this.state = 0;
        this.currentIndex = -1;
        advanceActor();
    }

    /**
     * Every unit ticks first and the current actor then runs its frame. A pending advance is
     * handled last, so a unit that requests it still finishes the frame in which it asked.
     */
    private final void updateActors() {
        tickAllActors();
        updateCurrent();
        checkPending();
    }

    private final void setPending() {
        this.pendingFlag = true;
    }

    private final void clearPending() {
        this.pendingFlag = false;
    }

    private final void checkPending() {
        if (this.pendingFlag) {
            clearPending();
            advanceActor();
        }
    }

    /**
     * The switch to the next actor is deferred to checkPending at the end of the frame, not done
     * here.
     */
    public final void requestPending() {
        setPending();
    }

    private final void updateCurrent() {
        this.actors[this.currentIndex].onTurnStart();
    }

    /**
     * When no actor is left, state 1 begins; otherwise the chosen actor receives onSkillStart.
     */
    private final void advanceActor() {
        this.currentIndex = findNextActor();
        if (this.currentIndex == -1) {
            setPhaseEnd();
        } else {
            startCurrentActor();
        }
    }

    /**
     * Searches strictly after currentIndex and returns -1 when no later actor passes canActNow.
     */
    private final int findNextActor() {
        int i = this.currentIndex;
        while (true) {
            i++;
            if (i >= this.actorCount) {
                return -1;
            }
            if (this.actors[i].canActNow()) {
                return i;
            }
        }
    }

    private final void startCurrentActor() {
        this.actors[this.currentIndex].onSkillStart();
    }

    private final void tickAllActors() {
        int n = this.actorCount;
        BattleUnit[] arr = this.actors;
        for (int i = 0; i < n; i++) {
            arr[i].tickFrame();
        }
    }

    /**
     * Walks backwards and considers only StageScreen units that can act; -1 means none before
     * currentIndex.
     */
    private final int findPrevRunner() {
        int i = this.currentIndex;
        BattleUnit[] arr = this.actors;
        while (true) {
            i--;
            if (i >= 0) {
                if ((arr[i] instanceof StageScreen) && arr[i].canActNow()) {
                    return i;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * If no earlier runner qualifies, the current actor keeps the turn, but its onSkillStart is
     * still called again.
     */
    private final void retreatActor() {
        int prev = findPrevRunner();
        this.currentIndex = prev == -1 ? this.currentIndex : prev;
        startCurrentActor();
    }

    public final void retreatToRunner() {
        retreatActor();
    }

    /**
     * Switches from the canActNow pass to the canSelectAction pass, starting again from the first
     * actor.
     */
    private final void setPhaseEnd() {
        this.state = 1;
        this.currentIndex = -1;
        beginNextActor();
    }

    private final void updateBattle() {
        tickAllActors();
        prepareActors();
        checkFinish();
    }

    /**
     * The round pauses for state 11 only when the mode check did not already start another state.
     */
    private final void checkFinish() {
        if (canEnd() && !checkModeDone()) {
            enterFinalWait();
        }
    }

    /**
     * Requires that no shake, dialog or HUD effect is running and that every unit reports canAct.
     */
    private final boolean canEnd() {
        return isShakeOver()
                && isNoDialog()
                && isHudIdle()
                && allActorsReady();
    }

    /**
     * Returns true when there are no actors.
     */
    private final boolean allActorsReady() {
        int n = this.actorCount;
        BattleUnit[] arr = this.actors;
        for (int i = 0; i < n; i++) {
            if (!arr[i].canAct()) {
                return false;
            }
        }
        return true;
    }

    /**
     * When no later actor can select an action, the round ends in state 4.
     */
    private final void beginNextActor() {
        this.currentIndex = findNextActiveActor();
        if (this.currentIndex == -1) {
            enterFinalPhase();
        } else {
            startActorTurn();
        }
    }

    /**
     * Same scan as findNextActor but filtered by canSelectAction.
     */
    private final int findNextActiveActor() {
        int i = this.currentIndex;
        while (true) {
            i++;
            if (i >= this.actorCount) {
                return -1;
            }
            if (this.actors[i].canSelectAction()) {
                return i;
            }
        }
    }

    private final void startActorTurn() {
        this.actors[this.currentIndex].runTurn();
    }

    private final void prepareActors() {
        int n = this.actorCount;
        BattleUnit[] arr = this.actors;
        for (int i = 0; i < n; i++) {
            arr[i].tickState();
        }
    }

    /**
     * Every unit is reset, but only units that are on the field update their statuses.
     */
    private final void enterFinalPhase() {
        this.state = 4;
        resetActorsFlags();
        triggerActors();
    }

    /**
     * Waits until every unit reports canAct, then moves to the short state-8 pause.
     */
    private final void updateFinal() {
        tickAllActors();
        prepareActors();
        if (allActorsReady()) {
            startRunPhase();
        }
    }

    private final void resetActorsFlags() {
        int n = this.actorCount;
        BattleUnit[] arr = this.actors;
        for (int i = 0; i < n; i++) {
            arr[i].onReset();
        }
    }

    private final void triggerActors() {
        int n = this.actorCount;
        BattleUnit[] arr = this.actors;
        for (int i = 0; i < n; i++) {
            if (arr[i].isOnField()) {
                arr[i].updateStatuses();
            }
        }
    }

    public final void setModeScripted() {
        this.modeKind = 1;
    }

    public final void setModeTimed() {
        this.modeKind = 2;
    }

    public final void clearMode() {
        this.modeKind = 0;
    }

    /**
     * The mode is cleared before testing, so each mode applies to a single check. The result is
     * true when a new state has been entered. The default case returns true only when state is
     * already 6 after startGame.
     */
    private final boolean checkModeDone() {
        switch (this.modeKind) {
            case 1:
                clearMode();
                return resetIfNoRunners();
            case 2:
                clearMode();
                return tryWin();
            default:
                return this.state == 6;
        }
    }

    /**
     * With no active StageScreen left, the bounce animation of state 13 starts, ending in
     * enterLose.
     */
    private final boolean resetIfNoRunners() {
        if (!anyRunnerActive()) {
            resetLoseState();
            return true;
        }
        return false;
    }

    /**
     * With no active BattleAi left, the slide animation of state 12 starts, ending in enterResult.
     */
    private final boolean tryWin() {
        if (!anyPursuerActive()) {
            resetRaceState();
            return true;
        }
        return false;
    }

    private final boolean anyRunnerActive() {
        for (int i = 0; i < this.actorCount; i++) {
            if ((this.actors[i] instanceof StageScreen)
                    && this.actors[i].isActive()) {
                return true;
            }
        }
        return false;
    }

    private final boolean anyPursuerActive() {
        for (int i = 0; i < this.actorCount; i++) {
            if ((this.actors[i] instanceof BattleAi)
                    && this.actors[i].isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the message is closed, onSelect walks the actor labels with averageValue 0 and then
     * returns to the field.
     */
    public final void startGame() {
        this.state = 6;
        this.currentIndex = -1;
        this.averageValue = 0;
        showText(messageTexts[0]);
    }

    /**
     * The roster is released before the canvas switches, so the next battle starts from empty
     * slots.
     */
    private final void finishStageNext() {
        resetRoster();
        this.menu.showField();
    }

    private final void returnToMenu() {
        resetRoster();
        this.menu.showGame(2);
    }

    private final void updateIdle() {
        tickAllActors();
    }

    /**
     * Closing this message sends onSelect to returnToMenu, because state 3 is handled there.
     */
    private final void enterLose() {
        this.state = 3;
        this.currentIndex = -1;
        this.averageValue = 0;
        showText(messageTexts[1]);
    }

    private final void updateLose() {
        tickAllActors();
    }

    /**
     * The order matters: the average needs totalValue, and buildInfoText reads rewardIds and
     * totalGold. currentIndex -1 makes the label walk after the dialog start at the first actor.
     */
    private final void enterResult() {
        this.state = 2;
        this.currentIndex = -1;
        computeTotalValue();
        computeAverage();
        collectRewards();
        computeGold();
        buildInfoText();
        showMessages(this.infoLines, this.infoCount);
    }

    /**
     * Sums getSpeed over every actor and adds the result to the saved money in a single call.
     */
    private final void computeGold() {
        this.totalGold = 0;
        for (int i = 0; i < this.actorCount; i++) {
            this.totalGold += this.actors[i].getSpeed();
        }
        SaveData.getInstance().addMoney(this.totalGold);
    }

    /**
     * Each actor whose getPriority is not -1 contributes one reward id, which is also added to the
     * saved skills.
     */
    private final void collectRewards() {
        for (int r = 0; r < 3; r++) {
            this.rewardIds[r] = -1;
        }
        SaveData save = SaveData.getInstance();
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            int id = this.actors[i].getPriority();
            if (id != -1) {
                this.rewardIds[cnt++] = id;
                save.addSkill(id);
            }
        }
    }

    private final void buildInfoText() {
        this.infoCount = 0;
        StringBuffer valueText = GameUtil.getTextBuffer();
        valueText.append(messageTexts[2]);
        valueText.append(this.totalValue);
        valueText.append(messageTexts[3]);
        this.infoLines[this.infoCount++] = valueText.toString();
        StringBuffer goldText = GameUtil.getTextBuffer();
        goldText.append(messageTexts[4]);
        goldText.append(this.totalGold);
        goldText.append(messageTexts[5]);
        this.infoLines[this.infoCount++] = goldText.toString();
        Database db = Database.getInstance();
        for (int i = 0; i < 3; i++) {
            if (this.rewardIds[i] != -1) {
                SkillRecord skill = db.getSkill(this.rewardIds[i]);
                StringBuffer rewardText = GameUtil.getTextBuffer();
                rewardText.append(messageTexts[2]);
                rewardText.append(skill.getName());
                this.infoLines[this.infoCount++] = rewardText.toString();
            }
        }
    }

    private final void computeTotalValue() {
        int total = 0;
        for (int i = 0; i < this.actorCount; i++) {
            total += this.actors[i].getTurnOrder();
        }
        this.totalValue = total;
    }

    /**
     * Integer division truncates, so a total of 100 over 3 counted actors gives 33.
     */
    private final void computeAverage() {
        int n = countActiveActors();
        this.averageValue = this.totalValue / n;
    }

    private final int countActiveActors() {
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i].hasMoreSteps()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * When every actor has been visited, the battle ends and the field is shown.
     */
    private final void advanceScriptText() {
        if (nextScriptLine()) {
            finishStageNext();
        }
    }

    /**
     * Continues after currentIndex and skips actors whose label is null. It returns false after
     * showing a text, so the next onSelect resumes with the following actor.
     */
    private final boolean nextScriptLine() {
        while (true) {
            this.currentIndex++;
            if (this.currentIndex >= this.actorCount) {
                return true;
            }
            String text = this.actors[this.currentIndex]
                    .getLabel(this.averageValue);
            if (text != null) {
                showText(text);
                return false;
            }
        }
    }

    private final void updateWait() {
        tickAllActors();
    }

    /**
     * The caller's array must be large enough for every match; the return value is how many
     * entries were written.
     */
    public final int collectNearRunners(BattleUnit[] out) {
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            if ((this.actors[i] instanceof StageScreen)
                    && this.actors[i].hasTarget()) {
                out[cnt++] = this.actors[i];
            }
        }
        return cnt;
    }

    /**
     * Like collectNearRunners, but the filter is isInBattle instead of hasTarget.
     */
    public final int collectRunnersLive(BattleUnit[] out) {
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            if ((this.actors[i] instanceof StageScreen)
                    && this.actors[i].isInBattle()) {
                out[cnt++] = this.actors[i];
            }
        }
        return cnt;
    }

    /**
     * Pursuer counterpart of collectNearRunners.
     */
    public final int collectPursuersClose(BattleUnit[] out) {
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            if ((this.actors[i] instanceof BattleAi)
                    && this.actors[i].hasTarget()) {
                out[cnt++] = this.actors[i];
            }
        }
        return cnt;
    }

    /**
     * Pursuer counterpart of collectRunnersLive.
     */
    public final int collectPursuersLive(BattleUnit[] out) {
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            if ((this.actors[i] instanceof BattleAi)
                    && this.actors[i].isInBattle()) {
                out[cnt++] = this.actors[i];
            }
        }
        return cnt;
    }

    /**
     * Gathers the active units other than self, then copies the one at index
     * GameUtil.randomBelow(cnt) into out[0]. With three candidates, one of out[0] to out[2] ends
     * up in out[0].
     */
    public final void pickOtherActor(BattleUnit[] out, BattleUnit self) {
        int cnt = 0;
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i].isActive() && this.actors[i] != self) {
                out[cnt++] = this.actors[i];
            }
        }
        out[0] = out[GameUtil.randomBelow(cnt)];
    }

    // Loads the scene in the background while the transition effect plays.
    public final void startLoadingThread(final int stage, final int sub,
            final boolean party) {
        // State 9 and a false effectDone must be set before the thread starts, because setupScene
        // ends by polling effectDone.
        prepareTransition();
        // The anonymous thread copies the arguments into its own fields and hands them to the
        // static runSetup.
        new Thread() {
            private final int stageValue;
            private final int subValue;
            private final boolean partyValue;
            private final BattleScene owner;

            {
                this.owner = BattleScene.this;
                this.stageValue = stage;
                this.subValue = sub;
                this.partyValue = party;
            }

            public void run() {
                BattleScene.runSetup(this.owner, this.stageValue,
                        this.subValue, this.partyValue);
            }
        }.start();
    }

    /**
     * One of five wipe styles is chosen at random, and its progress value is set to the uncovered
     * end.
     */
    private final void prepareTransition() {
        this.state = 9;
        this.effectDone = false;
        this.effectType = effectChoices[GameUtil
                .randomBelow(effectChoices.length)];
        switch (this.effectType) {
            case 0:
                resetStripeX();
                return;
            case 1:
                resetRadial();
                return;
            case 2:
                resetBarsH();
                return;
            case 3:
                resetBlinds();
                return;
            case 4:
                resetGridSlide();
                return;
            default:
                return;
        }
    }

    private final boolean isTransitionDone() {
        return this.effectDone;
    }

    /**
     * Each expand step grows the wipe by one frame and sets effectDone once the screen is fully
     * black.
     */
    private final void drawTransition(Graphics g) {
        switch (this.effectType) {
            case 0:
                expandStripes(g);
                return;
            case 1:
                expandRadial(g);
                return;
            case 2:
                expandBarsH(g);
                return;
            case 3:
                expandBlinds(g);
                return;
            case 4:
                expandGridSlide(g);
                return;
            default:
                return;
        }
    }

    /**
     * The loaded scene is drawn under the wipe. Each shrink step uncovers it, and finishTransition
     * runs once the wipe is fully open.
     */
    private final void drawLoading(Graphics g) {
        drawScene(g);
        switch (this.effectType) {
            case 0:
                shrinkStripes(g);
                return;
            case 1:
                shrinkRadial(g);
                return;
            case 2:
                shrinkBarsH(g);
                return;
            case 3:
                shrinkBlinds(g);
                return;
            case 4:
                shrinkGridSlide(g);
                return;
            default:
                return;
        }
    }

    /**
     * Stripe centres run 12, 36, ..., 252, which makes 11 stripes. At a half-width of 12 each
     * stripe is 24 wide, so together they cover all 240 columns.
     */
    private final void drawVerticalStripes(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        for (int x = 12; x <= 252; x += 24) {
            g.fillRect(x - this.stripeX, 0, this.stripeX << 1, 320);
        }
    }

    private final void resetStripeX() {
        this.stripeX = 0;
    }

    /**
     * Full coverage takes 12 frames.
     */
    private final void expandStripes(Graphics g) {
        this.stripeX++;
        if (this.stripeX >= 12) {
            this.stripeX = 12;
            this.effectDone = true;
        }
        drawVerticalStripes(g);
    }

    private final void shrinkStripes(Graphics g) {
        this.stripeX--;
        if (this.stripeX <= 0) {
            this.stripeX = 0;
            finishTransition();
        }
        drawVerticalStripes(g);
    }

    /**
     * The ellipse box of 400 by 532 at (-80, -106) is centred on (120, 160). Six arcs start at 0,
     * 60, ..., 300 degrees, so a sweep of 60 fills the whole ellipse, which encloses the 240 by
     * 320 screen. Growing by 10 per frame, this takes 6 frames.
     */
    private final void drawRadialWipe(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int rx = 400;
        int ry = 532;
        int cx = -80;
        int cy = -106;
        for (int i = 0; i < 6; i++) {
            g.fillArc(cx, cy, rx, ry, 60 * i, this.radialAngle);
        }
    }

    private final void resetRadial() {
        this.radialAngle = 0;
    }

    private final void expandRadial(Graphics g) {
        this.radialAngle += 10;
        if (this.radialAngle >= 60) {
            this.radialAngle = 60;
            this.effectDone = true;
        }
        drawRadialWipe(g);
    }

    private final void shrinkRadial(Graphics g) {
        this.radialAngle -= 10;
        if (this.radialAngle <= 0) {
            this.radialAngle = 0;
            finishTransition();
        }
        drawRadialWipe(g);
    }

    /**
     * Bars 8 pixels tall start every 16 pixels. Rows at y = 0, 16, ... slide in from the left and
     * rows at y = 8, 24, ... slide in from the right. At an offset of -240 both sets lie off
     * screen, and moving 20 per frame they cover it in 12 frames.
     */
    private final void drawHorizontalBars(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int step = 16;
        int barH = 8;
        int sx = this.stripeOffsetX;
        for (int y = 0; y < 320; y += step) {
            g.fillRect(sx, y, 240, barH);
        }
        sx = -this.stripeOffsetX;
        for (int y = 8; y < 320; y += step) {
            g.fillRect(sx, y, 240, barH);
        }
    }

    private final void resetBarsH() {
        this.stripeOffsetX = -240;
    }

    private final void expandBarsH(Graphics g) {
        this.stripeOffsetX += 20;
        if (this.stripeOffsetX >= 0) {
            this.stripeOffsetX = 0;
            this.effectDone = true;
        }
        drawHorizontalBars(g);
    }

    private final void shrinkBarsH(Graphics g) {
        this.stripeOffsetX -= 20;
        if (this.stripeOffsetX <= -240) {
            this.stripeOffsetX = -240;
            finishTransition();
        }
        drawHorizontalBars(g);
    }

    /**
     * Band centres run 13, 39, ..., 325, which makes 13 bands. At a half-height of 13 each band is
     * 26 tall, so together they cover all 320 rows in 13 frames.
     */
    private final void drawBlinds(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        for (int y = 13; y <= 333; y += 26) {
            g.fillRect(0, y - this.blindHeight, 240, this.blindHeight << 1);
        }
    }

    private final void resetBlinds() {
        this.blindHeight = 0;
    }

    private final void expandBlinds(Graphics g) {
        this.blindHeight++;
        if (this.blindHeight >= 13) {
            this.blindHeight = 13;
            this.effectDone = true;
        }
        drawBlinds(g);
    }

    private final void shrinkBlinds(Graphics g) {
        this.blindHeight--;
        if (this.blindHeight <= 0) {
            this.blindHeight = 0;
            finishTransition();
        }
        drawBlinds(g);
    }

    /**
     * Columns 8 pixels wide start every 16 pixels. Even columns drop from above and odd ones rise
     * from below, meeting at offset 0 after 16 frames of 20 pixels.
     */
    private final void drawGridSlide(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        int step = 16;
        int barW = 8;
        int sy = this.gridOffsetY;
        for (int x = 0; x < 240; x += step) {
            g.fillRect(x, sy, barW, 320);
        }
        sy = -this.gridOffsetY;
        for (int x = 8; x < 240; x += step) {
            g.fillRect(x, sy, barW, 320);
        }
    }

    private final void resetGridSlide() {
        this.gridOffsetY = -320;
    }

    private final void expandGridSlide(Graphics g) {
        this.gridOffsetY += 20;
        if (this.gridOffsetY >= 0) {
            this.gridOffsetY = 0;
            this.effectDone = true;
        }
        drawGridSlide(g);
    }

    private final void shrinkGridSlide(Graphics g) {
        this.gridOffsetY -= 20;
        if (this.gridOffsetY <= -320) {
            this.gridOffsetY = -320;
            finishTransition();
        }
        drawGridSlide(g);
    }

    /**
     * Runs on the loading thread. actors is copied to sortedActors before the level sort, so
     * drawing keeps spawn order until the first depth sort, which setReady in resetSceneState
     * requests.
     */
    private final void setupScene(int stage, int sub, boolean party) {
        createBuffer(stage, sub);
        resetSceneState();
        spawnRunners(party);
        spawnPursuers();
        copyActorsToSorted();
        sortActorsByRank();
        disposeBuffer();
        resetShake();
        waitTransitionThenIdle();
    }

    /**
     * Polls every 100 ms. State 10 is set only after the wipe covers the screen, so the reveal
     * always starts fully covered.
     */
    private final void waitTransitionThenIdle() {
        try {
            while (!isTransitionDone()) {
                Thread.sleep(100L);
            }
            this.state = 10;
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the render thread when the reveal ends. If the script manager is running after being
     * fed the script, state 7 runs it; otherwise the first turn round begins.
     */
    private final void finishTransition() {
        ScriptManager sm = ScriptManager.getInstance();
        sm.feed(this.script);
        if (sm.isRunning()) {
            enterEndState();
        } else {
            resetToIdle();
        }
        closeMenu();
    }

    private final void disposeBuffer() {
        this.buffer.invalidateScroll();
    }

    private final void closeMenu() {
        // The battle stays on screen: closeOverlays would go back to the field it was entered from.
        this.menu.clearKeyAction();
    }

    /**
     * Insertion sort by descending getLevel, so higher levels act first. Equal levels keep their
     * spawn order, with runners before pursuers.
     */
    private final void sortActorsByRank() {
        for (int i = 1; i < this.actorCount; i++) {
            BattleUnit a = this.actors[i];
            int j = i;
            while (j > 0
                    && this.actors[j - 1].getLevel() < a.getLevel()) {
                this.actors[j] = this.actors[j - 1];
                j--;
            }
            this.actors[j] = a;
        }
    }

    /**
     * actorCount must be zeroed before spawning, because both spawn methods append at actorCount.
     */
    private final void resetSceneState() {
        clearMode();
        clearPending();
        setReady();
        this.actorCount = 0;
    }

    /**
     * Each true unlock flag fills the next runner slot, passing the flag index and the slot index.
     * The runner is also registered on the status bar.
     */
    private final void spawnRunners(boolean party) {
        boolean[] lock = SaveData.getInstance().getUnlockedFlags();
        int idx = 0;
        int n = lock.length;
        for (int i = 0; i < n; i++) {
            if (lock[i]) {
                this.runners[idx].start(i, idx, party);
                this.actors[this.actorCount++] = this.runners[idx];
                this.track.addUnit(this.runners[idx]);
                idx++;
            }
        }
    }

    /**
     * The number of pursuers comes from GameRules; pursuer i loads data for index i.
     */
    private final void spawnPursuers() {
        int n = GameRules.getInstance().getCount();
        for (int i = 0; i < n; i++) {
            this.pursuers[i].loadData(i);
            this.actors[this.actorCount++] = this.pursuers[i];
        }
    }

    private final void copyActorsToSorted() {
        System.arraycopy(this.actors, 0, this.sortedActors, 0, this.actorCount);
    }

    /**
     * All three slots of each kind are cleared, whether or not they were used in this battle.
     */
    private final void resetRoster() {
        for (int i = 0; i < 3; i++) {
            this.runners[i].releaseStage();
        }
        for (int i = 0; i < 3; i++) {
            this.pursuers[i].clearData();
        }
        this.track.clearUnits();
    }

    /**
     * Public so that the map can be freed from outside; the next createBuffer then builds a new
     * one.
     */
    public final void releaseBuffer() {
        if (this.buffer != null) {
            this.buffer.release();
            this.buffer = null;
        }
    }

    public final GameCanvas getMenu() {
        return this.menu;
    }

    public final ProjectileEffect getHud() {
        return hud;
    }

    private final boolean isHudIdle() {
        return !hud.isActive();
    }

    private final void updateHud() {
        hud.update();
    }

    private final void drawHud(Graphics g) {
        hud.paint(g);
    }

    /**
     * Built lazily on the first call and reused afterwards.
     */
    public static final BattleScene getInstance() {
        if (inst == null) {
            inst = createInstance();
        }
        return inst;
    }

    /**
     * The same stage only resets its scroll. Otherwise a new 240 by 320 view is loaded with a
     * third argument of 1 when element is -1 and 2 in all other cases. The origin centres the map
     * horizontally and aligns its bottom edge, so a 480 by 640 map starts at (120, 320).
     */
    private final void createBuffer(int type, int element) {
        this.track = StatusBar.getInstance();
        if (this.buffer != null) {
            if (this.buffer.isSameStage(type, element)) {
                this.buffer.invalidateScroll();
                return;
            } else {
                this.buffer.release();
                this.buffer = null;
            }
        }
        this.buffer = new TileMap(240, 320);
        this.buffer.loadStage(element, type, element == -1 ? 1 : 2);
        int w = this.buffer.getPixelWidth();
        int h = this.buffer.getPixelHeight();
        int sx = w - 240 >> 1;
        int sy = h - 320;
        this.buffer.setOrigin(sx, sy);
    }

    /**
     * Creates every unit object once. Later battles only restart and clear them.
     */
    private static final BattleScene createInstance() {
        BattleScene m = new BattleScene();
        m.menu = GameCanvas.getInstance();
        m.script = new ScriptRunner(GameCanvas.getGraphics(), m);
        m.runners = new StageScreen[3];
        for (int i = 0; i < 3; i++) {
            m.runners[i] = new StageScreen(m);
        }
        m.pursuers = new BattleAi[3];
        for (int i = 0; i < 3; i++) {
            m.pursuers[i] = new BattleAi(m);
        }
        m.actors = new BattleUnit[6];
        m.sortedActors = new BattleUnit[6];
        return m;
    }

    private BattleScene() {
    }

    /**
     * A 5-frame pause, after which resetToIdle starts a new round from the first actor.
     */
    private final void startRunPhase() {
        this.state = 8;
        this.timer = 5;
    }

    /**
     * Pre-decrements, so a timer of n reports done on the nth call.
     */
    private final boolean tickCounter() {
        return --this.timer <= 0;
    }

    private final void updateResultWait() {
        tickAllActors();
        if (tickCounter()) {
            resetToIdle();
        }
    }

    /**
     * A 10-frame pause, after which returnToRace continues the canSelectAction pass.
     */
    private final void enterFinalWait() {
        this.state = 11;
        this.timer = 10;
    }

    private final void updateFinalWait() {
        tickAllActors();
        if (tickCounter()) {
            returnToRace();
        }
    }

    /**
     * Resumes after the current actor without resetting currentIndex.
     */
    private final void returnToRace() {
        this.state = 1;
        beginNextActor();
    }

    public final void showDialog(String str) {
        this.dialog = MessageBox.getInstance(this);
        this.dialog.showText(str);
    }

    public final void showDialogCode(int code, String title, String text) {
        this.dialog = MessageBox.getInstance(this);
        this.dialog.showDialog(code, title, text);
    }

    public final int getLastResult() {
        return this.lastResult;
    }

    /**
     * Canvas overlays are closed before the three choices are shown.
     */
    public final void showThreeLines(String a, String b, String c) {
        GameCanvas.getInstance().closeOverlays();
        this.dialog = MessageBox.getInstance(this);
        String[] labels = {a, b, c};
        this.dialog.showChoices(labels);
    }

    public final boolean isNoDialog() {
        return this.dialog == null;
    }

    /**
     * Linear search by the unit's id field; returns null when no current actor matches.
     */
    public final BattleUnit findActorById(int id) {
        for (int i = 0; i < this.actorCount; i++) {
            if (this.actors[i].id == id) {
                return this.actors[i];
            }
        }
        return null;
    }

    private final void enterEndState() {
        this.state = 7;
    }

    /**
     * Advances the script one step per frame while the units keep ticking, and starts the turn
     * rounds once the script stops.
     */
    private final void updateEnd() {
        tickAllActors();
        ScriptManager sm = ScriptManager.getInstance();
        sm.runStep();
        if (!sm.isRunning()) {
            resetToIdle();
        }
    }

    /**
     * Static entry point for the loading thread; setupScene itself stays private.
     */
    static void runSetup(BattleScene m, int stage, int sub, boolean party) {
        m.setupScene(stage, sub, party);
    }
}
