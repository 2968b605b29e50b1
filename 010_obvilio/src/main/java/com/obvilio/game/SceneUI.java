/*
 * Runs the battle-scene HUD as a lazily built singleton: a scrolling tool grid, three status bars
 * driven by the array passed to changeInfo, a wind gauge, the current role name and an optional
 * countdown. update and paint are meant to be called once per frame; update advances a shared 0–99
 * animation counter and the countdown, then sends input either to the open message box or, in
 * state 1, to the tool menu. Using a tool either applies it at once or opens a GameMessageBox
 * chooser whose callbacks (resultHandle, cancelHandle, finishHandle) come back here. Both paths
 * then consume one unit, rebuild the grid and close the menu.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.database.DataTable;
import com.obvilio.database.GameDB;
import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;

import javax.microedition.lcdui.Graphics;

public class SceneUI implements MessageBoxHandler {
    /**
     * True between openCountDown and closeCountDown; gates both the tick in countDownProcess and
     * the drawing in countDownDraw.
     */
    private boolean _countDown;
    /**
     * Scroll-in-progress flags. Only one can be set at a time, because a key press starts a scroll
     * only when neither is already running.
     */
    private boolean _gridLMove;
    private boolean _gridRMove;
    /**
     * While true, update forwards all input to _message and skips the tool menu, and paint draws
     * the box on top.
     */
    private boolean _callMessage;
    /**
     * When set, toolMenuDraw overlays a red X panel on the selected slot.
     */
    private boolean _closeToolGrid;

    /**
     * Slot layout: the left edge of slot i is _gridX + i * _gridS. _gridMaxOffsetX equals the slot
     * width, so one full scroll shifts the strip by exactly one slot.
     */
    private int _gridX;
    private int _gridY;
    private int _gridS;
    private int _gridCurOffsetX;
    private int _gridMaxOffsetX;

    /**
     * Index in _gridInfo of the selected entry, drawn in slot 4. _gridMax is the number of filled
     * rows, and _gridIndex is scratch state for the draw loops.
     */
    private int _gridBase;
    private int _gridMax;
    private int _gridIndex;

    /**
     * Added to the x of every HUD element. toolMenuInitPos sets it to 0 and nothing else in the
     * class changes it.
     */
    private int _gridOffsetX;

    private int _count;
    /**
     * 0 means the tool menu is closed and 1 means it is open and taking keys; changeState toggles
     * between them.
     */
    private int _state;
    private int _wind;
    /**
     * Frame counter cycling 0..99, used for blinking (value % 7 > 3 gives 3 visible ticks out of
     * every 7) and for wind animation frames.
     */
    private int _appointCount;

    private boolean _leftDisplay;
    private boolean _rightDisplay;

    private String _curRoleName;

    /**
     * Three highlight flags set by teaching(); index 0 and 1 outline the two upper bars, index 2
     * the lower bar.
     */
    private boolean[] _teaching;

    private int _toolTeachIndex;
    private boolean _toolTeaching;

    /**
     * Status values read by toolMenuDraw: 13 and 4 are 0–100 fill percentages for the left and
     * right bars, 7 and 8 are 0–99 marker and fill positions on the lower bar, and 14 and 5 toggle
     * two icons.
     */
    private int[] _info;

    /**
     * One row per grid slot: [0] item id or -1 for empty, [1] icon frame from table 2, [2] count
     * shown, with 99999 drawn as a special sprite.
     */
    private int[][] _gridInfo;
    private String[] _gridName;

    private static SceneUI _instance;
    private static GameMessageBox _message;

    /**
     * Builds the instance on first call. toolMenuInfo replaces the 8x3 placeholder grid with one
     * sized to the inventory, and the message box is bound to this instance as its handler.
     */
    public static SceneUI getInstance() {
        if (_instance == null) {
            _instance = new SceneUI();
            _instance._state = 0;
            _instance._teaching = new boolean[3];

            _instance._gridInfo = new int[8][3];

            _instance.toolMenuInitPos();
            _instance.restToolMenu();
            _instance.toolMenuInfo();

            _instance._toolTeachIndex = -1;
            _instance._closeToolGrid = false;

            _message = GameMessageBox.getInstance(_instance);
        }
        return _instance;
    }

    /**************************************************************************
     * 功能 信息改变
     * 
     * @param info 信息
     **************************************************************************/
    public void changeInfo(int[] info) {
        _info = info;
    }

    /**************************************************************************
     * 功能 更新事件
     **************************************************************************/
    public void update() {
        // The counter and countdown advance even while a message box is open, so blinking and the
        // timer keep running.
        appointCount();
        countDownProcess();

        if (_callMessage == true) {
            _message.update();
            return;
        }
        switch (_state) {
            case 0:
                break;
            case 1:
                toolMenuProcess();
                break;
        }
    }

    /**************************************************************************
     * 功能 绘画事件
     * 
     * @param g 绘画句柄
     **************************************************************************/
    public void paint(Graphics g) {
        toolMenuDraw(g);
        Function.drawBattleLeftRightKey(g, true, true);
        windDraw(g);
        roleNameDraw(g);
        countDownDraw(g);

        if (_callMessage == true) {
            _message.draw(g);
        }
    }

    /**************************************************************************
     * 功能 道具菜单初始坐标
     **************************************************************************/
    private void toolMenuInitPos() {
        _gridX = 2;
        _gridY = 271;
        _gridS = 26;
        _gridCurOffsetX = 0;
        _gridMaxOffsetX = 26;

        _gridBase = 0;
        _gridOffsetX = 0;
    }

    /**************************************************************************
     * 功能 道具菜单事件
     **************************************************************************/
    private void toolMenuProcess() {

        // The key is read once into a local. The second switch therefore still sees it after
        // resetCurKey clears the global key.
        int key = KeyCode.getCurKey();
        switch (key) {
            case 1:
                // Key 1 starts a rightward scroll and key 2 a leftward one. A press while any
                // scroll is running leaves both flags as they are.
                _gridRMove = !_gridLMove && !_gridRMove ? true : _gridRMove;
                KeyCode.resetCurKey();
                break;
            case 2:
                _gridLMove = !_gridLMove && !_gridRMove ? true : _gridLMove;
                KeyCode.resetCurKey();
                break;
            case 16:
                toolUse();
                KeyCode.resetCurKey();
                break;
            case 512:
                changeState();
                KeyCode.resetCurKey();
                break;
        }

        // Arrow highlights last only for the frame in which their key is seen; any other key, or
        // none, clears both.
        switch (key) {
            case 1:
                _leftDisplay = true;
                break;
            case 2:
                _rightDisplay = true;
                break;
            default:
                _leftDisplay = false;
                _rightDisplay = false;
        }

        // The strip moves 7 px per update toward -26. Trace: 0, -7, -14, -21, then max(-28, -26) =
        // -26 ends the scroll. The offset snaps back to 0 and _gridBase moves one entry forward,
        // wrapping to 0 at the end of _gridInfo.
        if (_gridLMove == true) {

            _gridCurOffsetX = Math.max(_gridCurOffsetX - 7, -_gridMaxOffsetX);
            _gridLMove = _gridCurOffsetX != -_gridMaxOffsetX;

            _gridCurOffsetX = !_gridLMove ? 0 : _gridCurOffsetX;
            // The offset is non-zero on every step except the last, so _gridBase changes once per
            // scroll.
            if (_gridCurOffsetX == 0) {
                _gridBase = ++_gridBase >= _gridInfo.length ? 0 : _gridBase;
            }
        }

        // Mirror of the left scroll: the strip moves +7 px per update up to +26, then the offset
        // resets and _gridBase steps back one entry, wrapping from 0 to the last row.
        if (_gridRMove == true) {

            _gridCurOffsetX = Math.min(_gridCurOffsetX + 7, _gridMaxOffsetX);
            _gridRMove = _gridCurOffsetX != _gridMaxOffsetX;

            _gridCurOffsetX = !_gridRMove ? 0 : _gridCurOffsetX;
            if (_gridCurOffsetX == 0) {
                _gridBase = --_gridBase < 0 ? _gridInfo.length - 1 : _gridBase;
            }
        }
    }

    /**************************************************************************
     * 功能 道具菜单初始化
     **************************************************************************/
    public void restToolMenu() {
        _gridBase = 0;
    }

    /**************************************************************************
     * 功能 道具菜单信息
     **************************************************************************/
    public void toolMenuInfo() {
        // Rebuilds the grid from package 3, taking only item ids 0..19 that have their exist flag
        // set.
        RoleTeamData data = RoleTeamData.getInstance();
        boolean[] flag = data.getPackageExist(3);
        int[] info = data.getPackageInfo(3);

        // _gridMax comes from Function.countGridNumber. The second loop writes one row per grid it
        // computes itself, so the two counts must agree for the rows to fit.
        _gridMax = 0;
        for (int i = 0; i < flag.length; i++) {
            if (!flag[i])
                continue;
            if (i > 19)
                continue;
            _gridMax += Function.countGridNumber(info[i]);
        }

        // At least 8 rows are allocated so the 9 visible slots can wrap around the array; rows at
        // or above _gridMax stay marked empty.
        _gridInfo = new int[_gridMax > 8 ? _gridMax : 8][3];
        _gridName = new String[_gridMax > 8 ? _gridMax : 8];
        int count = 0;
        int grid2OneMax = 0;
        for (int i = 0; i < flag.length; i++) {
            if (!flag[i])
                continue;
            if (i > 19)
                continue;
            // 每格最多 99 个, 99999 表示无限只占一格
            grid2OneMax = count + (info[i] / 99 + (info[i] % 99 > 0 ? 1 : 0));
            grid2OneMax = info[i] < 99999 ? grid2OneMax : count + 1;
            for (; count < grid2OneMax; count++) {
                _gridInfo[count][0] = i;
                // All grids except the last hold 99, and the last holds the remainder. A remainder
                // of 0 means every grid is full, so 198 gives 99, 99. A count of exactly 99999 is
                // stored as is.
                _gridInfo[count][2] = count < grid2OneMax - 1 ? 99 : info[i] % 99;
                _gridInfo[count][2] = info[i] % 99 == 0 ? 99 : _gridInfo[count][2];
                _gridInfo[count][2] = info[i] == 99999 ? info[i] : _gridInfo[count][2];
                creatGridInfo(_gridInfo[count][0], _gridInfo[count], _gridName, count);
            }
        }

        for (int i = _gridMax; i < 8; i++) {
            _gridInfo[i][0] = -1;
        }
        // Keeps the selection valid after the grid shrinks, e.g. after the last unit of an item is
        // used.
        _gridBase = _gridBase < _gridInfo.length ? _gridBase : 0;
    }

    /**************************************************************************
     * 功能 创建Grid信息
     * 
     * @param id        道具ID
     * @param info      网格信息
     * @param name      道具名字
     * @param gridCount 网格索引
     **************************************************************************/
    private void creatGridInfo(int id, int[] info, String[] name, int gridCount) {
        // Fills column 1 of the row with the icon frame (item 8 of table 2 for this id) and stores
        // the display name (item 1) at the same index.
        DataTable element = GameDB.getGameDataBase().getData(2, id);
        info[1] = element.getIntItem(8);
        name[gridCount] = element.getStringItem(1);
    }

    /**************************************************************************
     * 功能 使用道具
     **************************************************************************/
    private void toolUse() {
        // An empty slot does nothing, so the key press is ignored.
        if (_gridInfo[_gridBase][0] < 0)
            return;

        // During tool teaching only the taught item id can be used. Using it ends the lesson,
        // closes the current teach step and turns off AI on the focused actor.
        if (_toolTeaching) {
            if (_gridInfo[_gridBase][0] != _toolTeachIndex)
                return;
            _toolTeaching = false;
            Scene.getInstance().closeSceneTeachOne();
            Scene.getInstance().getFocusActor().setAI(false);
        }

        RoleTeamData data = RoleTeamData.getInstance();
        int count;
        String[] name;
        GameDB base = GameDB.getGameDataBase();
        MainActor focus;
        // Ids 0..3 target a living party member. The first loop counts existing, present, non-dead
        // members to size the name array, and the second fills names in the same order, so index k
        // in the chooser is the k-th such member. resultHandle relies on that order.
        if (_gridInfo[_gridBase][0] <= 3) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            count = 0;
            for (int i = 0; i < 3; i++) {
                if (!data.getExistFlag(i))
                    continue;
                MainActor actor = Scene.getInstance().getMainActor(i);
                if (actor == null)
                    continue;
                if (actor.isDeathState())
                    continue;
                count++;
            }
            name = new String[count];
            count = 0;
            for (int i = 0; i < 3; i++) {
                if (!data.getExistFlag(i))
                    continue;
                MainActor actor = Scene.getInstance().getMainActor(i);
                if (actor == null)
                    continue;
                if (actor.isDeathState())
                    continue;
                name[count] = base.getData(1, i).getStringItem(1);
                count++;
            }
            _message.initChooseStyle(name);
            return;
        } else if (_gridInfo[_gridBase][0] <= 5) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            count = 0;
            for (int i = 0; i < 3; i++) {
                if (!data.getExistFlag(i))
                    continue;
                MainActor actor = Scene.getInstance().getMainActor(i);
                if (actor == null)
                    continue;
                if (!actor.isDeathState())
                    continue;
                count++;
            }
            if (count == 0) {
                _callMessage = false;
                return;
            }
            name = new String[count];
            count = 0;
            for (int i = 0; i < 3; i++) {
                if (!data.getExistFlag(i))
                    continue;
                MainActor actor = Scene.getInstance().getMainActor(i);
                if (actor == null)
                    continue;
                if (!actor.isDeathState())
                    continue;
                name[count] = base.getData(1, i).getStringItem(1);
                count++;
            }
            _message.initChooseStyle(name);
            return;
        }

        focus = (MainActor) Scene.getInstance().getFocusActor();
        // Ids 6 and 7 apply to every existing party member, id 16 calls obtainLevel on the focused
        // actor's role data, and any other id is applied to the focused actor alone.
        switch (_gridInfo[_gridBase][0]) {
            case 6:
            case 7:
                for (int i = 0; i < 3; i++) {
                    if (!data.getExistFlag(i))
                        continue;
                    Scene.getInstance().getMainActor(i).setUesTool(_gridInfo[_gridBase][0]);
                }
                break;
            case 16:
                data.getRoleData(focus._mainActorInfo[1]).obtainLevel();
                break;
            default:
                focus.setUesTool(_gridInfo[_gridBase][0]);
        }

        consumeTool();
    }

    /**************************************************************************
     * 功能 消耗道具
     **************************************************************************/
    private void consumeTool() {
        RoleTeamData data = RoleTeamData.getInstance();
        // Takes one unit from the inventory, rebuilds the grid from the new counts and toggles the
        // menu closed.
        data.consumeTool(_gridInfo[_gridBase][0], -1);
        toolMenuInfo();
        changeState();
    }

    /**************************************************************************
     * 功能 道具菜单绘画
     * 
     * @param g 绘画句柄
     **************************************************************************/
    private void toolMenuDraw(Graphics g) {

        // _spts[81] frames make up the HUD frame; frame 38 is right-anchored at the mirror
        // position of frame 5.
        ResourceManager._spts[81].draw(g, _gridOffsetX + 0, 271, 0, 0, Graphics.LEFT | Graphics.BOTTOM);

        ResourceManager._spts[81].draw(g, _gridOffsetX + 0, 320, 7, 0, Graphics.LEFT | Graphics.BOTTOM);
        ResourceManager._spts[81].draw(g, _gridOffsetX + 0, 295, 5, 0, Graphics.LEFT | Graphics.BOTTOM);
        ResourceManager._spts[81].draw(g, 240 - _gridOffsetX, 295, 38, 0, Graphics.RIGHT | Graphics.BOTTOM);

        if (_leftDisplay == true)
            ResourceManager._spts[81].draw(g, _gridOffsetX + 14, 288, 36, 0, Graphics.LEFT | Graphics.BOTTOM);
        if (_rightDisplay == true)
            ResourceManager._spts[81].draw(g, _gridOffsetX + 240 - 14, 288, -2147483612, 0,
                    Graphics.LEFT | Graphics.BOTTOM);

        // Teaching outlines blink in step with _appointCount.
        if (_teaching[0] == true && _appointCount % 7 > 3)
            Function.drawRect(g, _gridOffsetX + 9, 295, 108, 6, 16711680);
        if (_teaching[1] == true && _appointCount % 7 > 3)
            Function.drawRect(g, _gridOffsetX + 121, 295, 108, 6, 16711680);
        if (_teaching[2] == true && _appointCount % 7 > 3)
            Function.drawRect(g, _gridOffsetX + 46, 308, 142, 6, 16711680);

        g.setClip(0, 0, 240, 320);
        // These bars read _info without a null check, so changeInfo must have been called before
        // the first paint. Each dark fill covers the empty part of a bar in 10-bit fixed point.
        // Example: _info[13] = 60 gives 105 * (40 << 10) / 100 >> 10 = 42 px.
        Function.fillScreen(g, _gridOffsetX + 12, 297, 105 * (100 - _info[13] << 10) / 100 >> 10, 4,
                2557697);
        // The right bar empties from its left side: its fill starts at 227 minus the width and has
        // width 104 * (100 - _info[4]) / 100.
        Function.fillScreen(g, _gridOffsetX + 227 - (104 * (100 - _info[4] << 10) / 100 >> 10),
                297, 104 * (100 - _info[4] << 10) / 100 >> 10, 4, 2557697);
        // The lower bar is scaled 0..99 over 139 px, and the dark fill covers everything right of
        // the filled part. Example: _info[8] = 33 gives 46 px filled and 93 px dark.
        Function.fillScreen(g, _gridOffsetX + 48 + (139 * (_info[8] << 10) / 99 >> 10), 310,
                139 - (139 * (_info[8] << 10) / 99 >> 10), 4, 2557697);

        g.setClip(0, 0, 240, 320);
        if (_info != null && _info[14] == 100)
            ResourceManager._spts[81].draw(g, _gridOffsetX + 0, 289, 3, 0, Graphics.LEFT | Graphics.TOP);

        if (_info != null && _info[5] > 0)
            ResourceManager._spts[81].draw(g, 240 - _gridOffsetX, 289, 4, 0, Graphics.RIGHT | Graphics.TOP);

        if (_info != null)
            Function.drawNumer(g, 201 - _gridOffsetX, 307, _info[8], 0, 0);
        g.setClip(0, 0, 240, 320);

        // Marker for _info[7], placed on the same 0..99 to 139 px scale as the lower bar.
        ResourceManager._spts[81].draw(g, _gridOffsetX + 46 + (139 * (_info[7] << 10) / 99 >> 10), 320,
                9, 0, Graphics.LEFT | Graphics.BOTTOM);

        // Slots 4..8 show _gridBase and the entries after it, wrapping past the array end. Slot 4
        // sits at x = 2 + 4 * 26 = 106, under the selection frame drawn at 105.
        _gridIndex = _gridBase;
        for (int i = 4; i < 9; i++) {

            // Slot backgrounds are clipped to x 29..209, so the outer slots show only partly and
            // slide into view while _gridCurOffsetX is non-zero.
            ResourceManager._spts[81].drawPart(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX,
                    _gridY, 6, 0, Graphics.LEFT | Graphics.TOP, _gridOffsetX
                            + 29,
                    181 - (_gridOffsetX << 1));
            _gridIndex = _gridIndex >= _gridInfo.length ? 0 : _gridIndex;
            // Empty rows leave a blank slot, but the index still advances, so the layout stays
            // aligned to array positions.
            if (_gridInfo[_gridIndex][0] < 0) {
                _gridIndex++;
                continue;
            }

            if (_toolTeaching == true && _gridInfo[_gridIndex][0] == _toolTeachIndex) {
                if (_appointCount % 7 > 3)
                    Function.drawRect(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX + 1, _gridY, 24, 23, 0xff0000);
            }

            ResourceManager._avats[60].drawClip(g, _gridOffsetX + _gridX + i * _gridS
                    + _gridCurOffsetX + 17,
                    _gridY + 12, _gridInfo[_gridIndex][1], 0, 0, _gridOffsetX + 29, 181 - (_gridOffsetX << 1));

            if (_gridInfo[_gridIndex][2] == 0)
                continue;
            g.setClip(_gridOffsetX + 29, 0, 181 - (_gridOffsetX << 1), 320);
            int width = Function.countOffsetX(_gridInfo[_gridIndex][2], 0, 7) - 15;
            // Counts above 99 can only be the 99999 marker and draw a sprite instead of digits;
            // other counts are drawn as numbers positioned with Function.countOffsetX.
            if (_gridInfo[_gridIndex][2] > 99)
                ResourceManager._spts[80].draw(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX + 1,
                        _gridY + 15, 109, 0, Graphics.LEFT | Graphics.TOP);

            else
                Function.drawNumer(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX + width + 14,
                        _gridY + 15, _gridInfo[_gridIndex][2], 0, 0);
            _gridIndex++;

        }

        // Slots 3 down to 0 show the entries before _gridBase. The index is decremented before
        // each use and wraps from 0 to the last row.
        _gridIndex = _gridBase;
        for (int i = 3; i > -1; i--) {

            ResourceManager._spts[81].drawPart(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX,
                    _gridY, 6, 0, Graphics.LEFT | Graphics.TOP, _gridOffsetX
                            + 29,
                    181 - (_gridOffsetX << 1));
            _gridIndex = --_gridIndex < 0 ? _gridInfo.length - 1 : _gridIndex;
            if (_gridInfo[_gridIndex][0] < 0) {
                continue;
            }

            if (_toolTeaching == true && _gridInfo[_gridIndex][0] == _toolTeachIndex) {
                if (_appointCount % 7 > 3)
                    Function.drawRect(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX + 1, _gridY + 1, 24, 23, 0xff0000);
            }

            ResourceManager._avats[60].drawClip(g, _gridOffsetX + _gridX + i * _gridS
                    + _gridCurOffsetX + 17,
                    _gridY + 12, _gridInfo[_gridIndex][1], 0, 0, _gridOffsetX + 29, 181 - (_gridOffsetX << 1));

            if (_gridInfo[_gridIndex][2] == 0)
                continue;
            g.setClip(_gridOffsetX + 29, 0, 181 - (_gridOffsetX << 1), 320);
            int width = Function.countOffsetX(_gridInfo[_gridIndex][2], 0, 7) - 15;
            if (_gridInfo[_gridIndex][2] > 99)
                ResourceManager._spts[80].draw(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX + 1,
                        _gridY + 15, 109, 0, Graphics.LEFT | Graphics.TOP);

            else
                Function.drawNumer(g, _gridOffsetX + _gridX + i * _gridS + _gridCurOffsetX + width + 14,
                        _gridY + 15, _gridInfo[_gridIndex][2], 0, 0);
        }

        if (_closeToolGrid == true) {
            g.setClip(0, 0, 240, 320);
            Function.drawPanelX(g, _gridOffsetX + 120 - 14 - 0, 270, 26, 25, 0xff0000);
        }

        // The selection frame and item name are drawn only while the menu is open.
        if (_state != 1)
            return;

        g.setClip(0, 0, 240, 320);

        ResourceManager._spts[81].draw(g, 105, 297, 37, 0, Graphics.LEFT | Graphics.BOTTOM);

        if (_gridName[_gridBase] == null)
            return;
        g.setClip(0, 0, 240, 320);
        // Name panel eight character widths wide, centred on x = 120 just above the grid, with the
        // name centred inside it.
        Function.drawNamePanel(g, _gridOffsetX + 120 - Function.C_WORD_W * 4, 236,
                Function.C_WORD_W * 8, Function.C_WORD_H + 2, 16777215);

        g.setColor(0);
        g.drawString(_gridName[_gridBase], _gridOffsetX + 120, 237,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**************************************************************************
     * 功能 改变风力
     **************************************************************************/
    public void changeWind() {
        _wind = Function.Random(11, false);
    }

    /**************************************************************************
     * 功能 获取风力
     * 
     * @return 风力
     **************************************************************************/
    public int getWind() {
        return _wind;
    }

    /**************************************************************************
     * 功能 风力绘画
     * 
     * @param g 绘画句柄
     **************************************************************************/
    private void windDraw(Graphics g) {
        g.setClip(0, 0, 240, 320);

        // The wind animation uses action 1 for zero or positive wind and action 0 for negative
        // wind. The magnitude is drawn as a number.
        int action = _wind >= 0 ? 1 : 0;
        int frame = _appointCount % ResourceManager._avats[81].getActFrmNum(action);
        ResourceManager._avats[81].draw(g, 198, 32, action, frame, 0);
        Function.drawKindNumer(g, 194, 28, Math.abs(_wind));
    }

    /**************************************************************************
     * 功能 是否计数倒时
     * 
     * @return 是否结束
     **************************************************************************/
    public boolean isCountDownZero() {
        // True only once an active countdown has reached 0; a closed countdown never reports zero.
        return _countDown && _count <= 0;
    }

    /**************************************************************************
     * 功能 启动计数倒时
     **************************************************************************/
    public void openCountDown() {
        // Counts in update ticks and is shown as _count / 10, so 459 starts the display at 45.
        _count = 459;
        _countDown = true;
    }

    /**************************************************************************
     * 功能 关闭计数倒时
     **************************************************************************/
    public void closeCountDown() {
        _count = 0;
        _countDown = false;
    }

    /**************************************************************************
     * 功能 计数倒时事件
     **************************************************************************/
    public void countDownProcess() {
        if (_countDown == false)
            return;

        // The timer pauses while the scene script is still running, and it stops at 0 instead of
        // going negative.
        if (Scene.getInstance().isScriptEnd() == false)
            return;
        _count = Math.max(--_count, 0);
    }

    /**************************************************************************
     * 功能 计数倒时绘画
     * 
     * @param g 绘画句柄
     **************************************************************************/
    public void countDownDraw(Graphics g) {
        if (_countDown == false)
            return;
        ResourceManager._spts[81].draw(g, _gridOffsetX, 0, 35, 0, Graphics.LEFT | Graphics.TOP);
        ResourceManager._spts[81].draw(g, 240 - _gridOffsetX, 0, -2147483613, 0,
                Graphics.LEFT | Graphics.TOP);
        Function.drawNumer(g, 129, 5, _count / 10, 0, 1);
    }

    /**************************************************************************
     * 功能 角色名字
     * 
     * @param name 名字
     **************************************************************************/
    public void setRoleName(String name) {
        _curRoleName = name;
    }

    /**************************************************************************
     * 功能 角色名字绘画
     * 
     * @param g 绘画句柄
     **************************************************************************/
    private void roleNameDraw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        Function.draw3DString(g, _curRoleName, 60, 22, Graphics.HCENTER | Graphics.TOP, 0, 16777215);
    }

    /**************************************************************************
     * 功能 更改状态
     **************************************************************************/
    public void changeState() {
        // Opening always succeeds. Closing is refused while tool teaching is active, so the player
        // cannot leave the menu mid-lesson.
        switch (_state) {
            case 0:
                _state = 1;
                break;
            case 1:
                if (_toolTeaching == true)
                    break;
                _state = 0;
                break;
        }
    }

    /**************************************************************************
     * 功能 关闭场景UI
     **************************************************************************/
    public void closeSceneUI() {
        // Resets the HUD to its closed state and discards any pending message box.
        _state = 0;
        _callMessage = false;
        _message.dispose();
    }

    /**************************************************************************
     * 功能 是否开启
     * 
     * @return 是否开启
     **************************************************************************/
    public boolean isOpen() {
        return _state == 1 ? true : false;
    }

    /**************************************************************************
     * 功能 设置关闭状态
     * 
     * @param flag 是否关闭
     **************************************************************************/
    public void setCloseToolGrid(boolean flag) {
        _closeToolGrid = flag;
    }

    /**************************************************************************
     * 功能 获取关闭状态
     * 
     * @return 是否关闭
     **************************************************************************/
    public boolean getClosToolGrid() {
        return _closeToolGrid;
    }

    /**************************************************************************
     * 功能 约定计数
     **************************************************************************/
    private void appointCount() {
        _appointCount++;
        _appointCount = _appointCount >= 100 ? 0 : _appointCount;
    }

    /**************************************************************************
     * 功能 教学提示
     * 
     * @param index  提示索引
     * @param choose 是否提示
     **************************************************************************/
    public void teaching(int index, int choose) {
        // Any positive choose turns the highlight on; zero or a negative value turns it off.
        _teaching[index] = choose > 0 ? true : false;
    }

    /**************************************************************************
     * 功能 道具教学提示
     * 
     * @param index 道具索引
     **************************************************************************/
    public void toolTeaching(int index) {
        // Highlights every grid slot holding this item id and restricts toolUse to it until the
        // item is used.
        _toolTeaching = true;
        _toolTeachIndex = index;
    }

    /**************************************************************************
     * 功能 教学对话
     * 
     * @param content 对话内容
     **************************************************************************/
    public void teachingDialog(String content) {
        // Screen coordinates are 10-bit fixed point; the dialog is anchored 62 px above the
        // focused actor.
        int x = Scene.getInstance().getFocusActor().getXSceen(Scene._camx) >> 10;
        int y = Math.abs(Scene.getInstance().getFocusActor().getYSceen(Scene._camy) >> 10) - 62;

        _callMessage = true;
        _message = GameMessageBox.getInstance(this);
        _message.initDialogStyle(x, y, null, content);
    }

    /**
     * Called when a teaching dialog finishes; it closes the box and ends the current teach step.
     */
    public void finishHandle() {
        _callMessage = false;
        Scene.getInstance().closeSceneTeachOne();
    }

    /**
     * Maps the chooser index back to an actor by repeating toolUse's filter in the same order:
     * existing and alive for ids 0..3, existing and dead for ids 4..5. The tool is then consumed
     * once for the matching actor.
     */
    public void resultHandle(int result) {
        _callMessage = false;

        RoleTeamData data = RoleTeamData.getInstance();
        int x = Scene.getInstance().getFocusActor()._x;
        int y = Scene.getInstance().getFocusActor()._y;

        int index = 0;
        MainActor actor;

        for (int i = 0; i < 3; i++) {
            if (!data.getExistFlag(i))
                continue;

            actor = Scene.getInstance().setHpForMainActor(i);
            if (_gridInfo[_gridBase][0] <= 3) {
                if (actor.isDeathState())
                    continue;

                if (index == result) {
                    actor.setUesTool(_gridInfo[_gridBase][0]);
                    consumeTool();
                    return;
                }
                index++;
            } else if (_gridInfo[_gridBase][0] <= 5) {
                if (actor == null)
                    continue;
                if (!actor.isDeathState())
                    continue;

                if (index == result) {
                    // A revived actor is moved to the focused actor's position before the tool is
                    // applied.
                    actor.setPos(x, y);
                    actor.setUesTool(_gridInfo[_gridBase][0]);
                    consumeTool();
                    return;
                }
                index++;
            }
        }
    }

    public void shopResultHandle(int result) {

    }

    /**
     * Cancelling closes the box without consuming anything, and the tool menu stays open.
     */
    public void cancelHandle() {
        _callMessage = false;
    }
}
