/*
 * A whack-a-mole mini-game that the canvas drives through paint each frame, which advances the
 * state and then draws. create loads the scene and hammer and calls startGame, which lays out nine
 * moles, sets score 0 and 300 ticks of time, and asks whether to show the rules. Dialog answers
 * arrive through onSelect and lead to spawning, where one random mole appears and the game
 * switches to updating. The next mole is spawned only when that one reports done. When time runs
 * out a result dialog is shown, and closing it releases everything and hands the score to the
 * field scene.
 */
package com.obvilio.miniGame;

import com.obvilio.engine.ComplexAnimation;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;
import com.obvilio.game.GameCanvas;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.SelectListener;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

public class MoleGame implements SelectListener {
    private int timeLeft;

    public final void paint(Graphics g) {
        updateState();
        drawAll(g);
    }

    private final void updateState() {
        // While a title, rules or result dialog is up nothing advances, so the timer pauses.
        switch (state) {
            case STATE_SPAWNING:
                spawnMole();
                break;
            case STATE_UPDATING:
                tickCountdown();
                updateMoles();
                break;
        }
    }

    private final void tickCountdown() {
        timeLeft--;
        if (timeLeft <= 0) {
            showResult();
        }
    }

    private final void updateMoles() {
        selector.update();
        int size = moles.length;
        for (int i = 0; i < size; i++) {
            moles[i].update();
        }
    }

    private final void spawnMole() {
        // Only one mole is out at a time: after spawning, the game waits in updating until that
        // mole calls onMoleDone.
        int index = GameUtil.randomBelow(moles.length);
        moles[index].spawn(moleDuration());
        enterUpdating();
    }

    /**
     * @return the duration that the mole is shown
     */
    private final int moleDuration() {
        // Moles stay out for less time as the clock runs down: 20 ticks at timeLeft 300, and 5
        // once fewer than 20 remain.
        return 5 + (timeLeft / 20) * 1;
    }

    //UI回调
    public void onSelect(int option) {
        dialog = null;
        switch (state) {
            case STATE_SHOW_RULES:
                // Option 0 shows the title text first, whose dismissal then starts play; any other
                // option starts at once.
                if (option == 0) {
                    showTitleDialog();
                } else {
                    enterSpawning();
                }
                break;
            case STATE_SHOW_RESULT:
                endGame();
                break;
            case STATE_TITLE:
                enterSpawning();
                break;
        }
    }

    private String title;
    private int score;
    private int state;
    private static final int STATE_TITLE = 0;
    private static final int STATE_UPDATING = 2;
    private static final int STATE_SHOW_RESULT = 3;
    private static final int STATE_SHOW_RULES = 4;
    private static final int STATE_SPAWNING = 1;
    private TileMap scene;
    private Mole[] moles;
    private WaitHitState selector;
    private MessageBox dialog;

    private final void drawAll(Graphics g) {
        drawBackground(g);
        drawMoles(g);
        drawHud(g);
        drawDialog(g);
    }

    private final void drawDialog(Graphics g) {
        if (dialog != null) {
            dialog.paintState(g);
        }
    }

    private final void drawMoles(Graphics g) {
        int size = moles.length;
        for (int i = 0; i < size; i++) {
            moles[i].drawSprite(g);
        }
        selector.drawSprite(g);
    }

    private final void drawBackground(Graphics g) {
        scene.draw(g);
    }

    final void onMoleDone() {
        enterSpawning();
    }

    final void queryMole(int index, int[] destination) {
        moles[index].getPosition(destination);
        // The position is copied out before the whack attempt, so the hammer moves to the hole
        // even on a miss; only a hit on an active mole scores.
        if (moles[index].tryWhack()) {
            score++;
        }
    }

    private int scoreX;
    private int scoreY;
    private int scoreValueX;
    private int scoreValueY;
    private int timeY;
    private int coinX;
    private int coinY;
    private int timeX;

    /**
     * Remaining time is displayed as timeLeft/10, so the starting 300 shows as 30.
     */
    private final void drawHud(Graphics g) {
        ComplexAnimation coin = ComplexAnimation.getCachedAnimation(1);
        coin.draw(g, coinX, coinY, 1, 0);
        GameUtil.drawTitle(g, scoreX, scoreY);
        //分数
        GameUtil.drawNumber(g, scoreValueX, scoreValueY, score,
                16, Graphics.LEFT | Graphics.VCENTER);
        //剩余时间
        GameUtil.drawNumber(g, timeX, timeY, timeLeft / 10,
                16, Graphics.LEFT | Graphics.VCENTER);
    }

    private final void layout() {
        ComplexAnimation coin = ComplexAnimation.load(1);
        int topBarHeight = 80;
        int r0 = (topBarHeight - coin.getMaxY() + coin.getMaxX());
        coinX = 24 - coin.getMinX();
        coinY = (r0 >> 1) - coin.getMaxX();

        scoreX = coinX + coin.getMinY();
        scoreY = coinY;

        Sprite sprite = Sprite.getCachedSprite(610);
        scoreValueX = scoreX + sprite.getFrameWidth(26) + 3;
        scoreValueY = scoreY;

        timeX = 192;
        timeY = scoreY;

        //布置地鼠：3列3行。
        int colSize = 3;
        int rowSize = 4;
        int colWidth = 60;
        // Holes sit on a 3x3 grid: column i%3 and row i/3 give x = 60, 120, 180 and, with
        // (320-80)/4 = 60, y = 140, 200, 260. Index order matches the 0 to 8 key values the hammer
        // reads.
        int rowHeight = (320 - topBarHeight) / rowSize;
        int size = 9;
        moles = new Mole[size];
        for (int i = 0; i < size; i++) {
            int x = colWidth * (i % colSize + 1);
            int y = topBarHeight + rowHeight * (i / colSize + 1);
            moles[i] = new Mole(x, y, this);
        }
    }

    private static final String[] texts = {
            "是否查看游戏说明",
            "是",
            "否",
            "您的成绩为",
            "只地鼠。"
    };

    private final void askShowRules() {
        state = STATE_SHOW_RULES;
        dialog = MessageBox.getInstance(this);
        String[] options = {
                texts[0],
                texts[1],
                texts[2]
        };
        dialog.showOptions(options, 1);
    }

    private final void showTitleDialog() {
        state = STATE_TITLE;
        dialog = MessageBox.getInstance(this);
        dialog.showText(title);
    }

    private final void enterSpawning() {
        state = STATE_SPAWNING;
    }

    private final void enterUpdating() {
        state = STATE_UPDATING;
    }

    private final void showResult() {
        state = STATE_SHOW_RESULT;
        dialog = MessageBox.getInstance(this);
        StringBuffer buffer = GameUtil.getTextBuffer();
        buffer.append(texts[3]);
        buffer.append(score);
        buffer.append(texts[4]);
        dialog.showText(buffer.toString());
    }

    private final void endGame() {
        // Releases the scene and drops moles, hammer and dialog before passing the score to the
        // field scene as its result code and closing the overlays.
        scene.release();
        scene = null;
        int size = moles.length;
        for (int i = 0; i < size; i++) {
            moles[i] = null;
        }
        moles = null;
        selector = null;
        dialog = null;

        GameCanvas gc = GameCanvas.getInstance();
        GameCanvas.getFieldScene().setResultCode(score);
        gc.closeOverlays();
    }

    //游戏入口
    private final void startGame() {
        layout();
        score = 0;
        timeLeft = 300;
        askShowRules();
    }

    public static final MoleGame create(String title) {
        MoleGame game = new MoleGame();
        game.scene = new TileMap(240, 320);
        game.scene.loadStage(-1, 50, 1);
        // The hammer exists before startGame, so drawMoles has it from the first frame.
        game.selector = new WaitHitState(game);
        game.title = title;
        game.startGame();
        return game;
    }

    private MoleGame() {
    }
}
