/*
 * Runs an in-game menu screen in one of three modes chosen by init: a six-page menu, a list of
 * tasks offered by the table-1 row set through setTaskMan, and a buy/sell shop selected by
 * setShopKind. The six-page menu has a page showing party members, their equipment slots and
 * stats, and pages that list package contents, held tasks or purchasable rows as icon grids. Each
 * tick, update sends the current key to the active page's process method, and paint draws that
 * page from the shared cursor fields (_curGridItem, _curGridRow, _curGridBase) and the parallel
 * _gridInfo, _gridName and _content arrays that the init methods rebuild. Confirming an action
 * opens the shared GameMessageBox, whose answers come back through the handler callbacks that
 * apply purchases, sales, equipment swaps, item use or task acceptance. A tutorial mode started by
 * teaching filters keys and highlights the cell to pick, and every exit passes through isExitUI,
 * which hands control back to the scene.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.customise.GameParameter;
import com.obvilio.database.DataTable;
import com.obvilio.database.GameDB;
import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;

import javax.microedition.lcdui.Graphics;

/**
 * Implements MessageBoxHandler so the shared GameMessageBox can call back resultHandle,
 * shopResultHandle, cancelHandle and finishHandle; each of these first clears _callMessage, so the
 * next update routes keys to the menu again instead of to the dialog.
 */
public class GameUI implements MessageBoxHandler
{
    /**
     * Created lazily by getInstance and then reused, so cursor, grid and flag state from one
     * opening persists until init is called again.
     */
    private static GameUI _instance;
    /**
     * Every method that opens a dialog fetches this box again with
     * GameMessageBox.getInstance(this) before configuring it; while _callMessage is set, update
     * forwards whole ticks to it and paint draws it above the menu.
     */
    private static GameMessageBox _message;

    /**
     * Selects which menu update, paint and the cursor code work on: 0 for the six-page menu, 1 for
     * the task list, 2 for the shop; init stores the value it was given.
     */
    private int _state;// 本场游戏菜单的状态
    /**
     * Page of the state-0 menu, 0 to 5, set only by changeSubMenu; functionMenuUpdate,
     * paintFunctionMenu, changeFingerPos, paintYesNo and shopResultHandle all switch on it.
     */
    private int _frame;// 角色功能菜单中某项下的状态
    /**
     * 0 for the buy list and 1 for the sell list; changeShopSubMenu sets it after building the
     * list.
     */
    private int _shopFrame;// 商店中买或卖的状态

    /**
     * Recomputed every tick by changeFingerPos from the focused element's cursor and read only by
     * paintFinger.
     */
    private int _fingerX;// 菜单中指针的坐标
    private int _fingerY;

    /**
     * These four flags say which part of a view owns the keys; on page 0 with all of them false,
     * the candidate grid for an equipment slot is active (see roleRootMenuProcess).
     */
    private boolean _selRootMenu;// 根菜单选中
    private boolean _selRoleMenu;// 角色信息菜单选中
    private boolean _selRoleEquipMenu;// 角色装备菜单选中
    private boolean _selShopRootMenu;// 商店根菜单选中

    /**
     * Recomputed by isGridNull after every rebuild; gridContentSub, gridContentDraw, gridNameDraw
     * and roleEquipCompare return early on it because the grid arrays then have length zero.
     */
    private boolean _gridNull;// 当前表格为空标志
    /**
     * Set when a dialog-confirmed action completes (equipment swap, item use, purchase, sale, task
     * accepted); teachUpdate reads and clears it to finish a tutorial step that waits on the
     * confirm key.
     */
    private boolean _callConfirm;// 弹出的选择确认框的结果，是否确认的跳转标志
    private boolean _callMessage;// 弹出对话框的标志
    /**
     * False blocks item use on page 2 and also makes isExitUI refresh the camera and SceneUI info;
     * init sets it false out of town when SceneUI reports its tool grid closed, and using an item
     * sets it false.
     */
    private boolean _tooleUse;// 道具是否可用(条件是否符合)标志
    /**
     * Raised by cancel handlers, the countdown or completed actions; isExitUI acts on it at the
     * end of update and clears it.
     */
    private boolean _exitMenu;// 退出界面的标志

    private int _curRootItem;// 当前根菜单父项下的子项号
    private int _maxRootItem;

    private int _curRoleItem;// 角色菜单的当前子项号
    private int _maxRoleItem;

    private int _curShopItem;// 商店菜单的当前子项号
    private int _maxShopItem;

    private int _curRoleEquipItem;// 角色装备菜单当前子项号
    private int _maxRoleEquipItem;
    /**
     * Cells per row of the equipment slots, set to 4 by initRoleEquipMenu; the flat slot index is
     * always _curRoleEquipItem + _rowRoleEquipItem * _curRoleEquipRow.
     */
    private int _rowRoleEquipItem;
    private int _curRoleEquipRow;

    /**
     * A column within the cursor row, not a flat index; the selected entry is
     * _gridInfo[_curGridItem + _curGridRow * _rowGridItem] everywhere in this class.
     */
    private int _curGridItem;// 表格菜单当前子项号
    private int _maxGridItem; // 表格最多可能项数
    private int _rowGridItem; // 表格的列数
    /**
     * Absolute row in the whole grid; the drawn row is _curGridRow - _curGridBase, which
     * gridMenuProcess keeps within the _gridLN visible rows by moving _curGridBase.
     */
    private int _curGridRow; // 表格菜单当前排号
    private int _curGridBase; // 表格中格子的基值

    private int _rootX; // 根菜单文字坐标
    private int _rootY;
    private int _rootS; // 根菜单文字间距
    private int _roleX; // 角色头像坐标
    private int _roleY;
    private int _roleS; // 角色头像间距
    private int _roleEquipX; // 角色装备滚动框坐标
    private int _roleEquipY;
    private int _roleEquipRS; // 角色装备格子的列间间距
    private int _roleEquipLS; // 角色装备格子的排间间距
    private int _roleEquipN; // 角色装备行的最多列
    private int _gridX; // 表格滚动框坐标
    private int _gridY;
    private int _gridRS; // 表格格子的列间间距
    private int _gridLS; // 表格格子的排间间距
    /**
     * Drawing uses _gridRN while cursor arithmetic uses _rowGridItem; the paired calls resetGrid
     * with initGridPos (6 and 6) and resetTaskGrid with resetTaskGridPos (1 and 1) keep the two
     * equal.
     */
    private int _gridRN; // 表格一行的格子数
    private int _gridLN; // 表格显示的格子排数
    /**
     * Cells drawn per page: 6 * 4 = 24 on item pages, 1 * 4 = 4 lines on task lists.
     */
    private int _gridMax; // 一页显示的格子数
    private int _infoX; // 信息框坐标
    private int _infoY;
    /**
     * Column and line spacing of the stats panel drawn by rolePropretyDraw: 80 pixels between its
     * two columns and 18 between lines.
     */
    private int _infoRS;
    private int _infoLS;

    /**
     * Row of table 1 whose array item 12 lists the offered tasks; setTaskMan must store it before
     * init(1) builds the list.
     */
    private int _curTaskMan;// 当前的任务人物号码
    /**
     * Chooses the tables initShopMenuBuy lists: 0 gives table 5, 1 gives tables 4 then 3, 2 gives
     * table 2; setShopKind must store it before init(2).
     */
    private int _curShopKind;// 当前的商店种类

    /**
     * Fourteen entries, allocated by initInfoPos; besides the ten listed, entries 10 to 13 hold
     * comparison marks written by roleEquipCompare (0 none, 1 lower, 2 higher) and drawn beside
     * the stats.
     */
    private int[] _proprety; // 游戏人物属性, 0姓名,1等级,2hp数,3hp上限,4mp数,5mp数上限,6攻击力,7防御力,8经验,9升级所需经验
    /**
     * One row per equipment slot of the selected member, in the same five-column layout as
     * _gridInfo; column 0 is the table the slot draws from and column 1 the row index currently
     * equipped.
     */
    private int[][] _roleEquip; // 游戏人物装备
    /**
     * One row per cell: [0] database table, [1] row in that table, [2] icon frame, [3] stack count
     * shown in the cell (0 hides it), [4] price read from the table.
     */
    private int[][] _gridInfo; // 表格中的格子信息
    /**
     * Lines of the info box built by gridContentSub: optional header lines followed by the wrapped
     * description.
     */
    private String[] _subContent; // 信息文字
    /**
     * Indexed in parallel with _gridInfo; initRoleEquipMenu also reuses these arrays for the slot
     * list, so opening the candidate grid replaces them.
     */
    private String[] _content; // 表格格子的说明文字
    private String[] _gridName; // 表格格子中的文字
    /**
     * Countdown pacing the info-box scroll in gridContentMove: reset to 20 for each new text and
     * set to 40 when the bottom is reached.
     */
    private int _contentFrame;
    /**
     * Current upward shift of the info text in pixels; _contentOffsetMaxY is how far the text
     * overflows the 80-pixel box, zero or negative when it fits.
     */
    private int _contentOffsetY;
    private int _contentOffsetMaxY;

    // 老师代码
    private boolean _teacher;
    /**
     * Marks a running tutorial step started by teaching; the field above it, set by
     * teachingDialog, marks a tutorial dialog and shows its icon. teachUpdate filters keys while
     * either is set.
     */
    private boolean _teaching;
    /**
     * Tick counter cycling 0 to 99, advanced once per update; blink effects test it modulo 4 and
     * modulo 7.
     */
    private int _appointCount; // 教学的计时
    private int _appointRoot; // 老师指定的根目录号
    private int _appointItem; // 老师指定的子目录号
    private int _appointIndex;// 老师指定的项目 在 格子 或 装备 中 的 索引号
    /**
     * Key the tutorial step waits for after teaching translates its argument: 0 needs no key, 16
     * is matched by the confirm key and 524288 by the cancel key.
     */
    private int _appointKey;

    /**
     * Creates the single instance on first use and opens it in state 0; later calls return it
     * without reinitializing.
     */
    public static GameUI getInstance()
    {
        if (_instance == null) {
            _instance = new GameUI();
            _instance.init(0);
        }
        return _instance;
    }

    /**
     * Rebuilds the layout and the view for dbInx 0, 1 or 2; any other value builds no view but is
     * still stored as _state. The position setup has to run first because initInfoPos allocates
     * _proprety, which functionMenuInit fills through changeSubMenu(0).
     */
    public void init(int dbInx)
    {
        // 将坐标信息初始化
        initRootPos();
        initRolePos();
        initRoleEquipPos();
        initGridPos();
        initInfoPos();
        switch (dbInx) {
            case 0:
                functionMenuInit();
                break;
            case 1:
                taskMenuInit();
                break;
            case 2:
                shopMenuInit();
                break;
        }
        _state = dbInx;
        // Bind the box to this handler and drop any dialog or pending confirmation left from the
        // previous opening.
        _message = GameMessageBox.getInstance(this);
        _callMessage = false;
        _callConfirm = false;
        // Out of town, item use stays blocked for this opening while SceneUI reports its tool grid
        // closed; in town it starts allowed.
        if (((SceneUI.getInstance().getClosToolGrid()) && (!Scene._isInCity)))
            _tooleUse = false;
        else
            _tooleUse = true;
    }

    /**
     * Runs once per tick, in an order that matters: the countdown may force an exit before input
     * is read, an open dialog takes the whole tick, the tutorial filter may veto the key, and only
     * then does the view handler run. After it the key is cleared so the same press is not handled
     * twice, the finger is repositioned and a pending exit is applied.
     */
    public void update()
    {
        appointCount();
        // Out of town a countdown runs while the menu is open; when it reaches zero the menu
        // closes at once and any open dialog is disposed.
        if (!Scene._isInCity) {
            if (SceneUI.getInstance().isCountDownZero()) {
                _exitMenu = true;
                isExitUI();
                if (_callMessage)
                    _message.dispose();
            }
            else {
                SceneUI.getInstance().countDownProcess();
            }
        }
        // While a dialog is open only it receives the tick; the view below neither moves nor
        // closes.
        if (_callMessage) {
            _message.update();
            return;
        }
        // When the tutorial filter rejects the key the view handler is skipped but the finger is
        // still updated; the key is not cleared on this path.
        if (!teachUpdate()) {
            changeFingerPos();
            return;
        }
        switch (_state) {
            case 0:
                functionMenuUpdate();
                break;
            case 1:
                taskMenuUpdate();
                break;
            case 2:
                shopMenuUpdate();
                break;
        }
        KeyCode.resetCurKey();
        changeFingerPos();
        isExitUI();
    }

    /**
     * Returns true when the current key may reach the view handler. Outside a tutorial every key
     * passes. During one, a key that differs from the appointed key is checked first: 1 and 2 pass
     * except on the root bar, 4 and 8 pass, others fall through to the step checks below. A step
     * ends, with _teaching cleared and finishHandle called, when its condition is met.
     */
    public boolean teachUpdate()
    {
        if ((!_teaching) && (!_teacher)) {
            return true;
        }
        else {
            // Only keys 1, 2, 4 and 8 return here; any other non-appointed key continues to the
            // step checks.
            if (KeyCode.getCurKey() != _appointKey) {
                switch (KeyCode.getCurKey()) {
                    case 1:
                    case 2:
                        if (_selRootMenu)
                            return false;
                        else
                            return true;
                    case 4:
                    case 8:
                        return true;
                }
            }
        }
        // On page 0 with the slot row focused, the step completes when the cursor rests on the
        // appointed slot and either the appointed key, or the confirm key for appointment 16, is
        // pressed.
        switch (_state) {
            case 0:
                switch (_frame) {
                    case 0:
                        if ((_selRoleEquipMenu)
                                && (_appointIndex == _curRoleEquipItem + _rowRoleEquipItem * _curRoleEquipRow)
                                && ((KeyCode.getCurKey() == _appointKey) || ((_appointKey == 16) && (KeyCode
                                        .isPressConfirmKey())))) {
                            _teaching = false;
                            finishHandle();
                            return true;
                        }
                }
                break;
        }
        // Appointment 0 (teaching was given -1) needs no particular key: reaching this check ends
        // the step.
        if (_appointKey == 0) {
            _teaching = false;
            finishHandle();
            return true;
        }
        // Appointment 524288 is completed by the cancel key.
        if ((_appointKey == 524288) && (KeyCode.isPressCancelKey())) {
            _teaching = false;
            finishHandle();
            return true;
        }
        // For appointment 16 on a filled grid: once an action has set _callConfirm the step ends
        // and the flag is consumed; before that, keys pass only while the cursor is on an entry
        // whose table row equals _appointIndex, so confirm cannot act on another item.
        if ((_appointKey == 16) && (!_gridNull) && (!KeyCode.isPressCancelKey())) {
            if (_callConfirm) {
                _teaching = false;
                _callConfirm = false;
                finishHandle();
                return true;
            }
            else {
                if (_appointIndex == _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1])
                    return true;
                else
                    return false;
            }
        }
        else {
            // Every other key during a tutorial is rejected.
            return false;
        }
    }

    /**
     * Draws the active view, then overlays in a fixed order: finger, key hints, tutorial icon,
     * dialog, and the countdown when out of town, so the dialog covers the menu and the countdown
     * covers everything.
     */
    public void paint(Graphics g)
    {
        switch (_state) {
            case 0:
                paintFunctionMenu(g);
                paintMoney(g);
                break;
            case 1:
                paintTaskMenu(g);
                break;
            case 2:
                paintShopMenu(g);
                paintMoney(g);
                break;
        }
        paintFinger(g);
        paintYesNo(g);
        drawTeacher(g);

        if (_callMessage)
            _message.draw(g);
        if (!Scene._isInCity)
            SceneUI.getInstance().countDownDraw(g);
    }

    /**
     * Applies a pending exit: switches GameMainLogic to state 1 and the scene to state 0 and
     * clears the flag. Scene.closeGameUI is called for the task list and shop, but for the
     * six-page menu only during a tutorial step. When an item was used (_tooleUse false) the
     * camera and SceneUI info are refreshed too.
     */
    private void isExitUI()
    {
        if (_exitMenu) {
            GameMainLogic.getInstance().changeState((byte) 1);
            Scene.getInstance().changeState((byte) 0);
            _exitMenu = false;
            switch (_state) {
                case 0:
                    if (_teaching) {
                        Scene.getInstance().closeGameUI();
                        _teaching = false;
                    }
                    break;
                case 1:
                case 2:
                    Scene.getInstance().closeGameUI();
                    break;
            }
            if (!_tooleUse) {
                Scene.getInstance().updateCamera();
                SceneUI.getInstance().toolMenuInfo();
            }
        }
    }

    /**
     * Lets other code allow or block item use for this opening; the value also decides whether
     * isExitUI refreshes the camera.
     */
    public void setToolUse(boolean flag)
    {
        _tooleUse = flag;
    }

    /**
     * Places the finger over the focused element from its cursor. Grid cells use _gridX + column *
     * _gridRS and _gridY + (row - base) * _gridLS; e.g. column 2 on row 5 with base 3 gives x = 33
     * + 64 = 97 and y = 79 + 2 * 34 = 147. Nothing changes when no list is focused and the grid is
     * empty.
     */
    private void changeFingerPos()
    {
        if ((!_selRootMenu) && (!_selRoleMenu) && (!_selRoleEquipMenu) && (_gridNull))
            return;
        switch (_state) {
            case 0:
                if (_selRootMenu) {
                    // Root-bar entries are 35 pixels apart from x 27, matching rootMenuDraw, so
                    // entry 3 puts the finger at x 132.
                    _fingerX = _rootX + _rootS * _curRootItem;
                    _fingerY = _rootY;
                    return;
                }
                switch (_frame) {
                    case 0:
                        if (_selRoleMenu) {
                            _fingerX = _roleX + _roleS * _curRoleItem;
                            _fingerY = _roleY;
                        }
                        else if (_selRoleEquipMenu) {
                            _fingerX = _roleEquipX + _curRoleEquipItem * _roleEquipRS;
                            // Slots after the first row are drawn 24 pixels further right by
                            // roleEquipMenuDraw, so the finger shifts with them.
                            _fingerX += _curRoleEquipRow == 0 ? 0 : 24;
                            _fingerY = _roleEquipY + _curRoleEquipRow * _roleEquipLS;
                        }
                        else {
                            _fingerX = _gridX + _curGridItem * _gridRS;
                            _fingerY = _gridY + (_curGridRow - _curGridBase) * _gridLS;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        _fingerX = _gridX + _curGridItem * _gridRS;
                        _fingerY = _gridY + (_curGridRow - _curGridBase) * _gridLS;
                        break;
                    case 4:
                        // Page 4 has a single column, so the finger keeps a fixed x and only
                        // follows the visible row.
                        _fingerX = 120;
                        _fingerY = _gridY + (_curGridRow - _curGridBase) * _gridLS;
                        break;
                }
                break;
            case 1:
                if (_gridNull) {
                    return;
                }
                else {
                    _fingerX = 120;
                    _fingerY = _gridY + (_curGridRow - _curGridBase) * _gridLS;
                }
                break;
            case 2:
                // The shop root bar shares the root-bar positions, so the shop entries line up
                // with the first two menu entries.
                if (_selShopRootMenu) {
                    _fingerX = _rootX + _rootS * _curShopItem;
                    _fingerY = _rootY;
                    return;
                }
                switch (_shopFrame) {
                    case 0:
                    case 1:
                        _fingerX = _gridX + _curGridItem * _gridRS;
                        _fingerY = _gridY + (_curGridRow - _curGridBase) * _gridLS;
                        break;
                }
                break;
        }
    }

    /**
     * Hidden when nothing is focused and the grid is empty. The finger blinks by switching one
     * draw argument between 0 and 3 every two ticks: (_appointCount % 4) > 1 holds for counts 2
     * and 3 of each group of four.
     */
    private void paintFinger(Graphics g)
    {// 按键选中的图标
        if ((!_selRootMenu) && (!_selRoleMenu) && (!_selRoleEquipMenu) && (_gridNull))
            return;
        switch (_state) {
            case 1:
                // The task list hides the finger when it is empty even though a focus flag may
                // still be set.
                if (_gridNull)
                    return;
                break;
        }
        if ((_appointCount % 4) > 1) {
            ResourceManager._avats[80].draw(g, _fingerX, _fingerY, 12, 0, 0);
        }
        else {
            ResourceManager._avats[80].draw(g, _fingerX, _fingerY, 12, 3, 0);
        }
    }

    /**
     * Centres the money label and amount on x 120: moveX is the digit width from countOffsetX plus
     * 13, the label starts moveX / 2 left of centre and the number is drawn from moveX / 2 right
     * of it.
     */
    private void paintMoney(Graphics g)
    {// 金钱
        int moveX = Function.countOffsetX(RoleTeamData.getInstance().getMoney(), 0, 9) + 13;
        ResourceManager._spts[80].draw(g, 120 - (moveX >> 1), 300, 93, 0, Graphics.LEFT | Graphics.TOP);
        Function
                .drawNumer(g, 120 + (moveX >> 1), 300, RoleTeamData.getInstance().getMoney(), 0,
                        1);
    }

    /**
     * Draws the key hint for the focused view; the first flag passed to drawYesNoKey depends on
     * the view and the second is always true. On page 2 it repeats the usability rules of
     * toolMenuProcess so the hint agrees with what confirm does; both places, and the overlay in
     * gridMenuDraw, must be changed together.
     */
    private void paintYesNo(Graphics g)
    {// 菜单关闭标识
        // Reset the clip to the full 240 by 320 screen before drawing the hints along the bottom
        // edge.
        g.setClip(0, 0, 240, 320);
        switch (_state) {
            case 0:
                if (_selRootMenu) {
                    Function.drawYesNoKey(g, false, true);
                    return;
                }
                switch (_frame) {
                    case 0:
                        if (_selRoleMenu) {
                            Function.drawYesNoKey(g, false, true);
                        }
                        else if (_selRoleEquipMenu) {
                            Function.drawYesNoKey(g, true, true);
                        }
                        else if (_gridNull) {
                            Function.drawYesNoKey(g, false, true);
                        }
                        else {
                            Function.drawYesNoKey(g, true, true);
                        }
                        break;
                    case 1:
                    case 3:
                    case 4:
                        Function.drawYesNoKey(g, false, true);
                        break;
                    case 2:
                        // Rows 20 and up on page 2 get the first flag false in or out of town,
                        // matching toolMenuProcess, which ignores confirm on them.
                        if (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1] >= 20) {
                            Function.drawYesNoKey(g, false, true);
                        }
                        else {
                            if (Scene._isInCity) {
                                switch (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 6:
                                    case 7:
                                        Function.drawYesNoKey(g, true, true);
                                        break;
                                    default:
                                        Function.drawYesNoKey(g, false, true);
                                }
                            }
                            else {
                                if (!_tooleUse)
                                    Function.drawYesNoKey(g, false, true);
                                else {
                                    Function.drawYesNoKey(g, true, true);
                                }
                            }
                        }
                        break;
                    case 5:
                        Function.drawYesNoKey(g, true, true);
                }
                break;
            case 1:
            case 2:
                if (_gridNull)
                    Function.drawYesNoKey(g, false, true);
                else {
                    Function.drawYesNoKey(g, true, true);
                }
                break;
        }
        // During a step that waits for cancel (524288), a red box blinks around the hint at 215,
        // 300 on ticks 4 to 6 of every 7.
        if ((_teaching) && (_appointKey == 524288) && (_appointCount % 7 > 3)) {
            Function.drawRect(g, 215, 300, 16, 16, 0xff0000);
        }
    }

    // 画问答标志 接口
    private void drawTeacher(Graphics g)
    {
        // Shown only while a tutorial dialog opened by teachingDialog is active; finishHandle
        // clears the flag.
        if (!_teacher)
            return;
        ResourceManager._avats[100].draw(g, 60, 314, 0, 0, 0);
    }

    private void appointCount()
    {
        // Wraps back to 0 on reaching 100, so the counter stays between 0 and 99.
        _appointCount++;
        _appointCount = (_appointCount >= 100) ? 0 : _appointCount;
    }

    /**
     * Opens the six-page menu with the root bar focused on page 0, whose content changeSubMenu(0)
     * builds right away.
     */
    public void functionMenuInit()
    {
        _selRootMenu = true;
        _selRoleMenu = false;
        _selRoleEquipMenu = false;
        _curRootItem = 0;
        _maxRootItem = 6;
        changeSubMenu(0); // 默认进入角色信息子菜单
    }

    /**
     * While the root bar is focused keys go to rootMenuProcess; otherwise to the handler of page
     * _frame.
     */
    public void functionMenuUpdate()
    {
        if (_selRootMenu) {
            rootMenuProcess();
            return;
        }
        switch (_frame) {
            case 0:
                roleRootMenuProcess();
                break;
            case 1:
                weaponMenuProcess();
                break;
            case 2:
                toolMenuProcess();
                break;
            case 3:
                equipMenuProcess();
                break;
            case 4:
                taskMenuProcess();
                break;
            case 5:
                soonMenuProcess();
                break;
        }
    }

    /**
     * The root bar is always drawn first and the page below it, even while the root bar has focus,
     * since changeSubMenu already built the page when the root cursor moved.
     */
    public void paintFunctionMenu(Graphics g)
    {
        rootMenuDraw(g);
        switch (_frame) {
            case 0:
                roleRootMenuDraw(g);
                break;
            case 1:
                weaponMenuDraw(g);
                break;
            case 2:
                toolMenuDraw(g);
                break;
            case 3:
                equipMenuDraw(g);
                break;
            case 4:
                taskMenuDraw(g);
                break;
            case 5:
                soonMenuDraw(g);
                break;
        }
    }

    /**
     * Keys 1 and 2 move along the six root entries, clamped at 0 and 5 without wrapping, and
     * rebuild that page at once so it previews below the bar; key 8 tries to enter it. Cancel asks
     * to leave the whole menu.
     */
    private void rootMenuProcess()
    {
        switch (KeyCode.getCurKey()) {
            case 1:
                _curRootItem--;
                _curRootItem = Math.max(_curRootItem, 0);
                changeSubMenu(_curRootItem);
                break;
            case 2:
                _curRootItem++;
                _curRootItem = Math.min(_curRootItem, _maxRootItem - 1);
                changeSubMenu(_curRootItem);
                break;
            case 8:
                intoSubMenu(_curRootItem);
                break;
        }
        if (KeyCode.isPressCancelKey())// 返回游戏处理
            _exitMenu = true;
    }

    private void initRootPos()
    {
        _rootX = 27;
        _rootY = 30;
        _rootS = 35;
    }

    /**
     * Each root entry uses two frames of sprite set 80: index * 2 when idle and index * 2 + 1 when
     * selected, e.g. entry 3 uses frames 6 and 7.
     */
    private void rootMenuDraw(Graphics g)
    {
        Function.drawBackGroud(g, 2, 10, 233, 305);
        Function.drawRootBack(g, 2, 28, 0, 0);
        for (int index = 0; index < _maxRootItem; index++) {
            if (_curRootItem == index) {
                ResourceManager._avats[80].draw(g, _rootX + index * _rootS, _rootY, (index << 1) + 1, 0, 0);
            }
            else {
                ResourceManager._avats[80].draw(g, _rootX + index * _rootS, _rootY, index << 1, 0, 0);
            }
        }
    }

    /**
     * Rebuilds page id from current data. Grid pages reset the cursor, lay out a 6 by 4 grid, fill
     * the arrays, test emptiness and then build the info text; isGridNull must come before
     * gridContentSub because the latter reads _content only when the grid is not empty. Page 4
     * uses a one-column layout of four lines instead.
     */
    private void changeSubMenu(int id)
    {
        _frame = id;
        switch (id) {
            case 0:
                // Page 0 also empties the grid so no stale candidate grid shows, then counts
                // members, builds the slot row and loads the stats of the first member, since
                // initRoleMenu resets _curRoleItem to 0.
                initGridPos();
                resetGrid();
                isGridNull();
                initRoleMenu();
                resetRoleEuipMenu();
                initRoleEquipMenu();
                initRoleProprety();
                resetRolePropretySign();
                break;
            case 1:
                resetGrid();
                initGridPos();
                initWeaponMenu();
                isGridNull();
                gridContentSub();
                break;
            case 2:
                resetGrid();
                initGridPos();
                initToolMenu();
                isGridNull();
                gridContentSub();
                break;
            case 3:
                resetGrid();
                initGridPos();
                initEquipMenu();
                isGridNull();
                gridContentSub();
                break;
            case 4:
                resetTaskGrid();
                resetTaskGridPos();
                initTaskMenu();
                isGridNull();
                gridContentSub();
                break;
            case 5:
                resetGrid();
                initGridPos();
                initSoonBuyMenu();
                isGridNull();
                gridContentSub();
                break;
        }
    }

    /**
     * Counts existing members among the three team slots. roleMenuDraw and the member cursor treat
     * the first _maxRoleItem slots as the members, so existing members are expected in the lowest
     * slots.
     */
    private void initRoleMenu()
    {
        _curRoleItem = 0;
        _maxRoleItem = 0;
        RoleTeamData dataCache = RoleTeamData.getInstance();
        for (int index = 0; index < 3; index++) {
            if (dataCache.getExistFlag(index))
                _maxRoleItem++;
        }
    }

    private void resetRoleEuipMenu()
    {
        _curRoleEquipItem = 0;
        _maxRoleEquipItem = 0;
        _rowRoleEquipItem = 0;
        _curRoleEquipRow = 0;
    }

    /**
     * Builds one row per equipment slot of the selected member from its equipped indexes: slots 0
     * to 3 read table 5, slot 4 table 3, slots 5 and 6 table 4. With four per row, slots 0 to 3
     * form the first row and the rest the second. When the member has no data it returns and
     * leaves the previous arrays.
     */
    private void initRoleEquipMenu()
    {
        GameRoleData roleCache = RoleTeamData.getInstance().getRoleData(_curRoleItem);
        if (roleCache == null)
            return;
        int[] info = roleCache.getEquipInx();
        _maxRoleEquipItem = info.length;
        _rowRoleEquipItem = 4;
        _roleEquip = new int[_maxRoleEquipItem][5];
        _content = new String[_maxRoleEquipItem];
        _gridName = new String[_maxRoleEquipItem];
        for (int index = 0; index < _maxRoleEquipItem; index++) {
            switch (index) {
                case 0:
                case 1:
                case 2:
                case 3:
                    _roleEquip[index][0] = 5;
                    break;
                case 4:
                    _roleEquip[index][0] = 3;
                    break;
                case 5:
                case 6:
                    _roleEquip[index][0] = 4;
                    break;
            }
            _roleEquip[index][1] = info[index];
            creatGridInfo(_roleEquip[index][0], _roleEquip[index][1], _roleEquip[index], _content,
                    _gridName, index);
        }
    }

    /**
     * Copies the member's role data into the display order described on _proprety; source and
     * display indexes differ, e.g. display 2 takes info[7] and display 9 takes info[6]. In town
     * display entry 8 is forced to 100.
     */
    private void initRoleProprety()
    {
        GameRoleData roleCache = RoleTeamData.getInstance().getRoleData(_curRoleItem);
        if (roleCache == null)
            return;
        int[] info = roleCache.getRoleInx();
        _proprety[0] = info[0];
        _proprety[1] = info[1];
        _proprety[2] = info[7];
        _proprety[3] = info[8];
        _proprety[4] = info[2];
        _proprety[5] = info[3];
        _proprety[6] = info[4];
        _proprety[7] = info[5];
        _proprety[8] = info[9];
        _proprety[9] = info[6];
        _proprety[8] = Scene._isInCity ? 100 : _proprety[8];
    }

    /**
     * Clears the four comparison marks so no arrow shows until roleEquipCompare sets them again.
     */
    private void resetRolePropretySign()
    {
        _proprety[10] = 0;
        _proprety[13] = 0;
        _proprety[11] = 0;
        _proprety[12] = 0;
    }

    /**
     * Cursor back to the first cell, six per row, no entries. Every fill method adds to
     * _maxGridItem, so this reset, or an explicit _maxGridItem = 0, has to come before each
     * rebuild.
     */
    private void resetGrid()
    {
        _curGridItem = 0;
        _maxGridItem = 0;
        _rowGridItem = 6;
        _curGridRow = 0;
        _curGridBase = 0;
    }

    private void resetTaskGrid()
    {
        _curGridItem = 0;
        _maxGridItem = 0;
        _rowGridItem = 1;
        _curGridRow = 0;
        _curGridBase = 0;
    }

    /**
     * One-column, four-line layout used by the task views; resetTaskGrid sets the matching cursor
     * row length of 1.
     */
    private void resetTaskGridPos()
    {
        _gridX = 33;
        _gridY = 79;
        _gridRS = 32;
        _gridLS = 34;
        _gridRN = 1;
        _gridLN = 4;
        _gridMax = _gridRN * _gridLN;
    }

    private void isGridNull()
    {
        // Must follow every fill, since _gridNull drives early returns in drawing, text and input
        // code.
        _gridNull = (_maxGridItem <= 0);
    }

    /**
     * Lists package items that fit the selected slot in two passes: the first sums the cells
     * needed to size the arrays, the second fills them in the same order. Slots 0 to 3 take
     * package 0 rows whose table-5 item 5 equals the slot's column and whose item 6 is at most the
     * level; slot 4 takes package 1 rows whose table-3 item 4 is at most the level; slots 5 and 6
     * take package 2 rows whose table-4 item 9, halved, equals the slot minus 5.
     */
    private void initRoleEquipStoreMenu()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        GameDB gameDB = GameDB.getGameDataBase();
        // The level read from index 1 of the member's role data gates which candidates are
        // offered.
        int level = dataCache.getRoleData(_curRoleItem).getRoleInx()[1];
        switch (_curRoleEquipItem + _curRoleEquipRow * _rowRoleEquipItem) {
            case 0:
            case 1:
            case 2:
            case 3:
                int[] countEquip = dataCache.getPackageInfo(0);
                boolean[] existEquip = dataCache.getPackageExist(0);
                for (int index = 0; index < existEquip.length; index++) {
                    if (existEquip[index]) {
                        DataTable info = gameDB.getData(5, index);
                        // For slots 0 to 3 the cursor is on row 0, so _curRoleEquipItem equals the
                        // slot index that item 5 is compared with.
                        if ((_curRoleEquipItem == info.getIntItem(5))
                                && (level >= info.getIntItem(6))) {
                            _maxGridItem += Function
                                    .countGridNumber(countEquip[index]);
                        }
                    }
                }
                _gridInfo = new int[_maxGridItem][5];
                _gridName = new String[_maxGridItem];
                _content = new String[_maxGridItem];
                int numEquip = 0;
                int upBorEquip = 0;
                for (int index = 0; index < existEquip.length; index++) {
                    if (existEquip[index]) {
                        DataTable info = gameDB.getData(5, index);
                        if ((_curRoleEquipItem == info.getIntItem(5))
                                && (level >= info.getIntItem(6))) {
                            // Counts are split into cells of at most 99: bufNum is the ceiling of
                            // count / 99. For 250 that is 2 + 1 = 3 cells holding 99, 99 and 250 %
                            // 99 = 52; for 198 it is 2 cells, and the remainder 0 for the last
                            // cell is replaced by 99 two statements later.
                            int bufNum = (countEquip[index] / 99)
                                    + (countEquip[index] % 99 > 0 ? 1 : 0);
                            // The bound must stay within the array sized by the first pass, so
                            // Function.countGridNumber has to give the same cell count as this
                            // split, including 1 for a count of 99999.
                            upBorEquip = countEquip[index] < 99999 ? (numEquip + bufNum)
                                    : (numEquip + 1);
                            for (int crossBor = upBorEquip; numEquip < crossBor; numEquip++) {
                                _gridInfo[numEquip][0] = 5;
                                _gridInfo[numEquip][1] = index;
                                _gridInfo[numEquip][3] = numEquip < upBorEquip - 1 ? 99
                                        : ((countEquip[index] % 99));
                                _gridInfo[numEquip][3] = countEquip[index] % 99 == 0 ? 99
                                        : _gridInfo[numEquip][3];
                                // A count of 99999 overrides the two earlier assignments and fills
                                // its single cell with the raw value; gridMenuDraw shows such
                                // counts as a fixed sprite instead of digits.
                                _gridInfo[numEquip][3] = countEquip[index] == 99999 ? countEquip[index]
                                        : _gridInfo[numEquip][3];
                                creatGridInfo(_gridInfo[numEquip][0], _gridInfo[numEquip][1],
                                        _gridInfo[numEquip], _content, _gridName, numEquip);
                            }
                        }
                    }
                }
                break;
            case 4:
                int[] countWeapon = dataCache.getPackageInfo(1);
                boolean[] existWeapon = dataCache.getPackageExist(1);
                for (int index = 0; index < existWeapon.length; index++) {
                    if (existWeapon[index]) {
                        DataTable info = gameDB.getData(3, index);
                        if (level >= info.getIntItem(4)) {
                            _maxGridItem += Function
                                    .countGridNumber(countWeapon[index]);
                        }
                    }
                }
                _gridInfo = new int[_maxGridItem][5];
                _gridName = new String[_maxGridItem];
                _content = new String[_maxGridItem];
                int numWeapon = 0;
                int upBorWeapon = 0;
                for (int index = 0; index < existWeapon.length; index++) {
                    if (existWeapon[index]) {
                        DataTable info = gameDB.getData(3, index);
                        if (level >= info.getIntItem(4)) {
                            int bufNum = (countWeapon[index] / 99)
                                    + (countWeapon[index] % 99 > 0 ? 1 : 0);
                            upBorWeapon = countWeapon[index] < 99999 ? (numWeapon + bufNum)
                                    : (numWeapon + 1);
                            for (int crossBor = upBorWeapon; numWeapon < crossBor; numWeapon++) {
                                _gridInfo[numWeapon][0] = 3;
                                _gridInfo[numWeapon][1] = index;
                                _gridInfo[numWeapon][3] = numWeapon < upBorWeapon - 1 ? 99
                                        : ((countWeapon[index] % 99));
                                _gridInfo[numWeapon][3] = countWeapon[index] % 99 == 0 ? 99
                                        : _gridInfo[numWeapon][3];
                                _gridInfo[numWeapon][3] = countWeapon[index] == 99999 ? countWeapon[index]
                                        : _gridInfo[numWeapon][3];
                                creatGridInfo(_gridInfo[numWeapon][0], _gridInfo[numWeapon][1],
                                        _gridInfo[numWeapon], _content, _gridName, numWeapon);
                            }
                        }
                    }
                }
                break;
            case 5:
            case 6:
                int[] countBomb = dataCache.getPackageInfo(2);
                boolean[] existBomb = dataCache.getPackageExist(2);
                for (int index = 0; index < existBomb.length; index++) {
                    if (existBomb[index]) {
                        DataTable info = gameDB.getData(4, index);
                        // Halving item 9 with >> 1 pairs values: slot 5 matches item 9 values 0
                        // and 1, slot 6 values 2 and 3.
                        if ((_curRoleEquipItem + _curRoleEquipRow * _rowRoleEquipItem - 5) == (info
                                .getIntItem(9) >> 1)) {
                            _maxGridItem += Function.countGridNumber(countBomb[index]);
                        }
                    }
                }
                _gridInfo = new int[_maxGridItem][5];
                _gridName = new String[_maxGridItem];
                _content = new String[_maxGridItem];
                int numBomb = 0;
                int upBorBomb = 0;
                for (int index = 0; index < existBomb.length; index++) {
                    if (existBomb[index]) {
                        DataTable info = gameDB.getData(4, index);
                        if ((_curRoleEquipItem + _curRoleEquipRow * _rowRoleEquipItem - 5) == (info
                                .getIntItem(9) >> 1)) {
                            int bufNum = (countBomb[index] / 99)
                                    + (countBomb[index] % 99 > 0 ? 1 : 0);
                            upBorBomb = countBomb[index] < 99999 ? (numBomb + bufNum)
                                    : (numBomb + 1);
                            for (int crossBor = upBorBomb; numBomb < crossBor; numBomb++) {
                                _gridInfo[numBomb][0] = 4;
                                _gridInfo[numBomb][1] = index;
                                _gridInfo[numBomb][3] = numBomb < upBorBomb - 1 ? 99
                                        : ((countBomb[index] % 99));
                                _gridInfo[numBomb][3] = countBomb[index] % 99 == 0 ? 99
                                        : _gridInfo[numBomb][3];
                                _gridInfo[numBomb][3] = countBomb[index] == 99999 ? countBomb[index]
                                        : _gridInfo[numBomb][3];
                                creatGridInfo(_gridInfo[numBomb][0], _gridInfo[numBomb][1],
                                        _gridInfo[numBomb], _content, _gridName, numBomb);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Lists packages 1 and 2 in one grid: counts the cells of both, then fills package 1 rows from
     * table 3 followed by package 2 rows from table 4, continuing the same cell index.
     */
    private void initWeaponMenu()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int[] countWeapon1 = dataCache.getPackageInfo(1);
        boolean[] existWeapon1 = dataCache.getPackageExist(1);
        for (int index = 0; index < existWeapon1.length; index++) {
            if (existWeapon1[index])
                _maxGridItem += Function.countGridNumber(countWeapon1[index]);
        }
        int[] countWeapon2 = dataCache.getPackageInfo(2);
        boolean[] existWeapon2 = dataCache.getPackageExist(2);
        for (int index = 0; index < existWeapon2.length; index++) {
            if (existWeapon2[index])
                _maxGridItem += Function.countGridNumber(countWeapon2[index]);
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];// 将名字保存处
        // 保存 武器大小
        int[] countWeapon3 = dataCache.getPackageInfo(1);
        boolean[] existWeapon3 = dataCache.getPackageExist(1);
        int numWeapon1 = 0;
        int upperBorder = 0;
        // Same 99-per-cell split as initRoleEquipStoreMenu; numWeapon1 carries on from the package
        // 1 cells into the package 2 loop.
        for (int index = 0; index < existWeapon3.length; index++) {
            if (existWeapon3[index]) {
                int bufNum = (countWeapon3[index] / 99)
                        + (countWeapon3[index] % 99 > 0 ? 1 : 0);
                upperBorder = countWeapon3[index] < 99999 ? (numWeapon1 + bufNum)
                        : (numWeapon1 + 1);
                for (int continuousBorder = upperBorder; numWeapon1 < continuousBorder; numWeapon1++) {
                    _gridInfo[numWeapon1][0] = 3;
                    _gridInfo[numWeapon1][1] = index;
                    _gridInfo[numWeapon1][3] = numWeapon1 < upperBorder - 1 ? 99
                            : ((countWeapon3[index] % 99));
                    _gridInfo[numWeapon1][3] = countWeapon3[index] % 99 == 0 ? 99
                            : _gridInfo[numWeapon1][3];
                    _gridInfo[numWeapon1][3] = countWeapon3[index] == 99999 ? countWeapon3[index]
                            : _gridInfo[numWeapon1][3];
                    creatGridInfo(_gridInfo[numWeapon1][0], _gridInfo[numWeapon1][1],
                            _gridInfo[numWeapon1], _content, _gridName, numWeapon1);
                }
            }
        }
        int[] countWeapon4 = dataCache.getPackageInfo(2);
        boolean[] existWeapon4 = dataCache.getPackageExist(2);
        for (int index = 0; index < existWeapon4.length; index++) {
            if (existWeapon4[index]) {
                int bufNum = (countWeapon4[index] / 99)
                        + (countWeapon4[index] % 99 > 0 ? 1 : 0);
                upperBorder = countWeapon4[index] < 99999 ? (numWeapon1 + bufNum)
                        : (numWeapon1 + 1);
                for (int continuousBorder = upperBorder; numWeapon1 < continuousBorder; numWeapon1++) {
                    _gridInfo[numWeapon1][0] = 4;
                    _gridInfo[numWeapon1][1] = index;
                    _gridInfo[numWeapon1][3] = numWeapon1 < upperBorder - 1 ? 99
                            : ((countWeapon4[index] % 99));
                    _gridInfo[numWeapon1][3] = countWeapon4[index] % 99 == 0 ? 99
                            : _gridInfo[numWeapon1][3];
                    _gridInfo[numWeapon1][3] = countWeapon4[index] == 99999 ? countWeapon4[index]
                            : _gridInfo[numWeapon1][3];
                    creatGridInfo(_gridInfo[numWeapon1][0], _gridInfo[numWeapon1][1],
                            _gridInfo[numWeapon1], _content, _gridName, numWeapon1);
                }
            }
        }
    }

    /**
     * Same two-pass build over package 3 with table 2 for names, icons and prices; it is called
     * again after an item is used, once _maxGridItem has been zeroed, to show the new counts.
     */
    private void initToolMenu()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int[] countTool1 = dataCache.getPackageInfo(3);
        boolean[] existTool1 = dataCache.getPackageExist(3);
        for (int index = 0; index < existTool1.length; index++) {
            if (existTool1[index])
                _maxGridItem += Function.countGridNumber(countTool1[index]);
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];// 格子名字
        // 保存格子大小
        int[] countTool2 = dataCache.getPackageInfo(3);
        boolean[] existTool2 = dataCache.getPackageExist(3);
        int numTool1 = 0;
        int upperBorder = 0;
        for (int index = 0; index < existTool2.length; index++) {
            if (existTool2[index]) {
                int bufNum = (countTool2[index] / 99)
                        + (countTool2[index] % 99 > 0 ? 1 : 0);
                upperBorder = countTool2[index] < 99999 ? (numTool1 + bufNum)
                        : (numTool1 + 1);
                for (int continuousBorder = upperBorder; numTool1 < continuousBorder; numTool1++) {
                    _gridInfo[numTool1][0] = 2;
                    _gridInfo[numTool1][1] = index;
                    _gridInfo[numTool1][3] = numTool1 < upperBorder - 1 ? 99
                            : ((countTool2[index] % 99));
                    _gridInfo[numTool1][3] = countTool2[index] % 99 == 0 ? 99
                            : _gridInfo[numTool1][3];
                    _gridInfo[numTool1][3] = countTool2[index] == 99999 ? countTool2[index]
                            : _gridInfo[numTool1][3];
                    creatGridInfo(_gridInfo[numTool1][0], _gridInfo[numTool1][1], _gridInfo[numTool1],
                            _content, _gridName, numTool1);
                }
            }
        }
    }

    /**
     * Same two-pass build over package 0 with table 5, without the slot and level filters used
     * when choosing equipment.
     */
    private void initEquipMenu()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int[] countEquip1 = dataCache.getPackageInfo(0);
        boolean[] existEquip1 = dataCache.getPackageExist(0);
        for (int index = 0; index < existEquip1.length; index++) {
            if (existEquip1[index])
                _maxGridItem += Function.countGridNumber(countEquip1[index]);
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];// 格子名字
        // 保存格子大小
        int[] countEquip2 = dataCache.getPackageInfo(0);
        boolean[] existEquip2 = dataCache.getPackageExist(0);
        int numEquip1 = 0;
        int upperBorder = 0;
        for (int index = 0; index < existEquip2.length; index++) {
            if (existEquip2[index]) {
                int bufNum = (countEquip2[index] / 99)
                        + (countEquip2[index] % 99 > 0 ? 1 : 0);
                upperBorder = countEquip2[index] < 99999 ? (numEquip1 + bufNum)
                        : (numEquip1 + 1);
                for (int continuousBorder = upperBorder; numEquip1 < continuousBorder; numEquip1++) {
                    _gridInfo[numEquip1][0] = 5;
                    _gridInfo[numEquip1][1] = index;
                    _gridInfo[numEquip1][3] = numEquip1 < upperBorder - 1 ? 99
                            : ((countEquip2[index] % 99));
                    _gridInfo[numEquip1][3] = countEquip2[index] % 99 == 0 ? 99
                            : _gridInfo[numEquip1][3];
                    _gridInfo[numEquip1][3] = countEquip2[index] == 99999 ? countEquip2[index]
                            : _gridInfo[numEquip1][3];
                    creatGridInfo(_gridInfo[numEquip1][0], _gridInfo[numEquip1][1],
                            _gridInfo[numEquip1], _content, _gridName, numEquip1);
                }
            }
        }
    }

    /**
     * One cell per task held in package 4, with text from table 6; column 3 keeps its default 0,
     * so no stack count is drawn.
     */
    private void initTaskMenu()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        boolean[] existTask1 = dataCache.getPackageExist(4);
        for (int index = 0; index < existTask1.length; index++) {
            if (existTask1[index])
                _maxGridItem++;
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];
        boolean[] existTask2 = dataCache.getPackageExist(4);
        int numTask = 0;
        for (int index = 0; index < existTask2.length; index++) {
            if (existTask2[index]) {
                _gridInfo[numTask][0] = 6;
                _gridInfo[numTask][1] = index;
                creatGridInfo(_gridInfo[numTask][0], _gridInfo[numTask][1], _gridInfo[numTask],
                        _content, _gridName, numTask);
                numTask++;
            }
        }
    }

    /**
     * Builds the page-5 buy list from rows whose flag is 1: table 2 item 9, table 4 item 13, table
     * 3 item 9 and table 5 item 9, in that order in both passes. Only the lengths of the
     * package-exist arrays are used, as the row range of each table, so ownership does not matter;
     * count 0 hides the stack number.
     */
    private void initSoonBuyMenu()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        GameDB gameDB = GameDB.getGameDataBase();
        boolean[] existTool = dataCache.getPackageExist(3);
        for (int index = 0; index < existTool.length; index++) {
            if (gameDB.getData(2, index).getIntItem(9) == 1)
                _maxGridItem++;
        }
        boolean[] existBomb = dataCache.getPackageExist(2);
        for (int index = 0; index < existBomb.length; index++) {
            if (gameDB.getData(4, index).getIntItem(13) == 1)
                _maxGridItem++;
        }
        boolean[] existWeapon = dataCache.getPackageExist(1);
        for (int index = 0; index < existWeapon.length; index++) {
            if (gameDB.getData(3, index).getIntItem(9) == 1)
                _maxGridItem++;
        }
        boolean[] existEquip = dataCache.getPackageExist(0);
        for (int index = 0; index < existEquip.length; index++) {
            if (gameDB.getData(5, index).getIntItem(9) == 1)
                _maxGridItem++;
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];
        boolean[] existTool2 = dataCache.getPackageExist(3);
        int numBuy = 0;
        for (int index = 0; index < existTool2.length; index++) {
            if (gameDB.getData(2, index).getIntItem(9) == 1) {
                _gridInfo[numBuy][0] = 2;
                _gridInfo[numBuy][1] = index;
                _gridInfo[numBuy][3] = 0;
                creatGridInfo(_gridInfo[numBuy][0], _gridInfo[numBuy][1], _gridInfo[numBuy],
                        _content, _gridName, numBuy);
                numBuy++;
            }
        }
        boolean[] existBomb2 = dataCache.getPackageExist(2);
        for (int index = 0; index < existBomb2.length; index++) {
            if (gameDB.getData(4, index).getIntItem(13) == 1) {
                _gridInfo[numBuy][0] = 4;
                _gridInfo[numBuy][1] = index;
                _gridInfo[numBuy][3] = 0;
                creatGridInfo(_gridInfo[numBuy][0], _gridInfo[numBuy][1], _gridInfo[numBuy],
                        _content, _gridName, numBuy);
                numBuy++;
            }
        }
        boolean[] existWeapon2 = dataCache.getPackageExist(1);
        for (int index = 0; index < existWeapon2.length; index++) {
            if (gameDB.getData(3, index).getIntItem(9) == 1) {
                _gridInfo[numBuy][0] = 3;
                _gridInfo[numBuy][1] = index;
                _gridInfo[numBuy][3] = 0;
                creatGridInfo(_gridInfo[numBuy][0], _gridInfo[numBuy][1], _gridInfo[numBuy],
                        _content, _gridName, numBuy);
                numBuy++;
            }
        }
        boolean[] existEquip2 = dataCache.getPackageExist(0);
        for (int index = 0; index < existEquip2.length; index++) {
            if (gameDB.getData(5, index).getIntItem(9) == 1) {
                _gridInfo[numBuy][0] = 5;
                _gridInfo[numBuy][1] = index;
                _gridInfo[numBuy][3] = 0;
                creatGridInfo(_gridInfo[numBuy][0], _gridInfo[numBuy][1], _gridInfo[numBuy],
                        _content, _gridName, numBuy);
                numBuy++;
            }
        }
    }

    /**
     * Fills the icon (grid[2]) and price (grid[4]) columns and the name and description at
     * position flag from row num of table; the source columns depend on the table, e.g. table 4
     * uses items 12 and 11 while table 3 uses 7 and 6. Table 6 gets icon -1 and price 0; any other
     * table leaves the entry unchanged.
     */
    private void creatGridInfo(int table, int num, int[] grid, String[] content, String[] strName,
            int flag)
    {
        DataTable gridCache = GameDB.getGameDataBase().getData(table, num);
        switch (table) {
            case 2:
                grid[2] = gridCache.getIntItem(8);
                grid[4] = gridCache.getIntItem(6);
                strName[flag] = gridCache.getStringItem(1);
                content[flag] = gridCache.getStringItem(2);
                break;
            case 3:
                grid[2] = gridCache.getIntItem(7);
                grid[4] = gridCache.getIntItem(6);
                strName[flag] = gridCache.getStringItem(1);
                content[flag] = gridCache.getStringItem(2);
                break;
            case 4:
                grid[2] = gridCache.getIntItem(12);
                grid[4] = gridCache.getIntItem(11);
                strName[flag] = gridCache.getStringItem(1);
                content[flag] = gridCache.getStringItem(2);
                break;
            case 5:
                grid[2] = gridCache.getIntItem(8);
                grid[4] = gridCache.getIntItem(7);
                strName[flag] = gridCache.getStringItem(1);
                content[flag] = gridCache.getStringItem(2);
                break;
            case 6:
                grid[2] = -1;
                grid[4] = 0;
                strName[flag] = gridCache.getStringItem(1);
                content[flag] = gridCache.getStringItem(2);
                break;
        }
    }

    /**
     * Moves focus from the root bar into page index. Page 0 focuses the member row; pages 1 to 5
     * keep the root bar focused when their grid is empty, so an empty grid is not entered this
     * way.
     */
    private void intoSubMenu(int index)
    {
        switch (index) {
            case 0:
                _selRoleMenu = true;
                _selRoleEquipMenu = false;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (_gridNull)
                    return;
                break;
        }
        _selRootMenu = false;
    }

    /**
     * Page 0 has three focus levels: member row, slot row, then the candidate grid for the chosen
     * slot when both flags are false.
     */
    private void roleRootMenuProcess()
    {
        if (_selRoleMenu) {
            roleMenuProcess();
        }
        else if (_selRoleEquipMenu) {
            roleEquipMenuProcess();
        }
        else
            roleEquipStoreMenuProcess();
    }

    /**
     * Keys 1 and 2 change member, clamped to existing members, and rebuild the slot row and stats
     * for that member; key 4 or cancel returns to the root bar; key 8 moves down to the slot row.
     */
    private void roleMenuProcess()
    {
        switch (KeyCode.getCurKey()) {
            case 1:
                _curRoleItem--;
                _curRoleItem = Math.max(_curRoleItem, 0);
                resetRoleEuipMenu();
                initRoleEquipMenu();
                initRoleProprety();
                resetRolePropretySign();
                break;
            case 2:
                _curRoleItem++;
                _curRoleItem = Math.min(_curRoleItem, _maxRoleItem - 1);
                resetRoleEuipMenu();
                initRoleEquipMenu();
                initRoleProprety();
                resetRolePropretySign();
                break;
            case 4:
                _selRoleMenu = false;
                _selRootMenu = true;
                break;
            case 8:
                _selRoleMenu = false;
                _selRoleEquipMenu = true;
                break;
        }
        if (KeyCode.isPressCancelKey()) {
            _selRoleMenu = false;
            _selRootMenu = true;
        }
    }

    /**
     * Moves over the slots four per row, wrapping within a row. With seven slots, key 2 on slot 6
     * (row 1, column 2) gives column 3, flat 7, past the last slot, so it wraps to column 0; key 1
     * on slot 4 gives column 3, flat 7, clamped to 6, column 2. Key 8 moves down keeping the
     * column when possible, key 4 moves up and from the first row returns to the member row.
     */
    private void roleEquipMenuProcess()
    {
        switch (KeyCode.getCurKey()) {
            case 1:
                _curRoleEquipItem = --_curRoleEquipItem < 0 ? _rowRoleEquipItem - 1
                        : (_curRoleEquipItem);
                _curRoleEquipItem += _rowRoleEquipItem * _curRoleEquipRow;
                _curRoleEquipItem = Math.min(_curRoleEquipItem, _maxRoleEquipItem - 1);
                _curRoleEquipItem %= _rowRoleEquipItem;
                break;
            case 2:
                _curRoleEquipItem = ++_curRoleEquipItem % _rowRoleEquipItem;
                _curRoleEquipItem += _rowRoleEquipItem * _curRoleEquipRow;
                _curRoleEquipItem = _curRoleEquipItem > _maxRoleEquipItem - 1 ? 0
                        : _curRoleEquipItem % _rowRoleEquipItem;
                break;
            case 4:
                if (--_curRoleEquipRow < 0) {
                    _selRoleEquipMenu = false;
                    _selRoleMenu = true;
                    _curRoleEquipRow = 0;
                }
                break;
            case 8:
                _curRoleEquipRow++;
                // Moving down is refused when the new row would start past the last slot, so with
                // seven slots the row never exceeds 1.
                if (_curRoleEquipRow * _rowRoleEquipItem > _maxRoleEquipItem - 1)
                    _curRoleEquipRow--;
                _curRoleEquipItem += _curRoleEquipRow * _rowRoleEquipItem;
                _curRoleEquipItem = Math.min(_curRoleEquipItem, _maxRoleEquipItem - 1);
                _curRoleEquipItem %= _rowRoleEquipItem;
                break;
        }
        // Confirm builds the candidate grid from scratch; resetGrid has to come first because
        // initRoleEquipStoreMenu adds to _maxGridItem.
        if (KeyCode.isPressConfirmKey()) {
            _selRoleMenu = false;
            _selRoleEquipMenu = false;
            resetGrid();
            initRoleEquipStoreMenu();
            isGridNull();
            gridContentSub();
        }
        if (KeyCode.isPressCancelKey()) {
            _selRootMenu = true;
            _selRoleMenu = false;
            _selRoleEquipMenu = false;
        }
    }

    /**
     * Cursor logic shared by every grid page and the shop lists. Keys 1 and 2 move within the row
     * with wrap, 4 and 8 between rows, scrolling _curGridBase to keep the row visible. With 10
     * entries at six per row, key 2 on row 1 column 3 (flat 9) gives flat 10, past the end, so
     * column 0; key 1 on row 1 column 0 gives column 5, flat 11, clamped to 9, column 3.
     */
    private void gridMenuProcess()
    {
        switch (KeyCode.getCurKey()) {
            case 1:
                _curGridItem = --_curGridItem < 0 ? _rowGridItem - 1 : _curGridItem;
                _curGridItem += _rowGridItem * _curGridRow;
                _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
                _curGridItem %= _rowGridItem;
                gridContentSub();
                break;
            case 2:
                _curGridItem = ++_curGridItem % _rowGridItem;
                _curGridItem += _rowGridItem * _curGridRow;
                _curGridItem = _curGridItem > _maxGridItem - 1 ? 0 : _curGridItem % _rowGridItem;
                gridContentSub();
                break;
            case 4:
                // Scroll up when the cursor leaves the top visible row; Math.max keeps the base at
                // 0 when the row briefly becomes -1.
                if (--_curGridRow < _curGridBase) {
                    _curGridBase = Math.max(_curGridRow, 0);
                }
                // Moving up from the first row hands focus back to the root bar of the six-page
                // menu or shop; the task list has no root bar and just stays on row 0.
                if (_curGridRow < 0) {
                    _curGridRow = 0;
                    switch (_state) {
                        case 0:
                            switch (_frame) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    _selRootMenu = true;
                            }
                            break;
                        case 2:
                            switch (_shopFrame) {
                                case 0:
                                case 1:
                                    _selShopRootMenu = true;
                            }
                            break;
                    }
                }
                gridContentSub();
                break;
            case 8:
                // Moving down is refused when the new row would start past the last entry; with 10
                // entries row 2 would start at flat 12, beyond 9.
                if ((++_curGridRow) * _rowGridItem > _maxGridItem - 1)
                    _curGridRow--;
                // Scroll down by one when the cursor passes the last visible row, e.g. reaching
                // row 4 with base 0 and four visible rows makes the base 1.
                if (_curGridRow > _curGridBase + _gridLN - 1) {
                    _curGridBase++;
                }
                // Keep the column if that cell exists in the new row, otherwise clamp to the last
                // entry; from row 0 column 5 into a row holding four entries the cursor lands on
                // column 3.
                _curGridItem += _curGridRow * _rowGridItem;
                _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
                _curGridItem %= _rowGridItem;
                gridContentSub();
                break;
        }
    }

    /**
     * Draws the visible window of the grid: all backing cells, then entries from _curGridBase *
     * _gridRN on. With 30 entries and base 1 it draws entries 6 to 29. The scrollbar receives the
     * rows beyond the visible four: ceil(30 / 6) - 4 = 1.
     */
    private void gridMenuDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 56, 216, 147);// 绘制菜单底框
        Function.drawGlide(g, 214, _gridY - 16, 0, 130, _maxGridItem
                / _gridRN + (_maxGridItem % _gridRN > 0 ? 1 : 0)
                - _gridLN, _curGridBase);// 滚动条
        for (int index = 0; index < _gridMax; index++) {// 绘制格子底图
            ResourceManager._avats[80].draw(g, _gridX + (index % _gridRN) * _gridRS, _gridY
                    + (index / _gridRN) * _gridLS, 15, 0, 0);
        }
        for (int index = 0; (index < _maxGridItem - _curGridBase * _gridRN)
                && (index < _gridMax); index++) {
            // The red tutorial frame marks each visible cell whose table row equals _appointIndex,
            // blinking on ticks 4 to 6 of every 7, and is hidden while a dialog is open.
            if (!_callMessage)
                if (_teaching) {
                    if ((_appointIndex == _gridInfo[index + _curGridBase * _gridRN][1])
                            && (_appointCount % 7 > 3)) {
                        Function.drawRect(g, _gridX + (index % _gridRN) * _gridRS - 15, _gridY
                                + (index / _gridRN) * _gridLS - 15, 29, 28, 0xff0000);// 画红框
                    }
                }
            // The name panel is drawn only above the selected cell.
            if ((_curGridItem + _curGridRow * _rowGridItem) == index + _curGridBase * _gridRN) {
                gridNameDraw(g, _gridX + (index % _gridRN) * _gridRS, _gridY + (index / _gridRN)
                        * _gridLS);
            }
            ResourceManager._avats[60].draw(g, _gridX + (index % _gridRN) * _gridRS, _gridY
                    + (index / _gridRN) * _gridLS, _gridInfo[index + _curGridBase * _gridRN][2], 0,
                    0);
            if (_gridInfo[index + _curGridBase * _gridRN][3] != 0) {
                int moveLength = Function.countOffsetX(_gridInfo[index + _curGridBase * _gridRN][3], 0, 7)
                        - 15;
                // Counts above 99 come only from the single cells of 99999 stacks and are drawn as
                // a fixed sprite instead of digits.
                if (_gridInfo[index + _curGridBase * _gridRN][3] > 99) {
                    ResourceManager._spts[80].draw(g, _gridX + (index % _gridRN) * _gridRS - 15,
                            _gridY + (index / _gridRN) * _gridLS + 4, 109, 0, Graphics.LEFT
                                    | Graphics.TOP);
                }
                else {
                    Function.drawNumer(g, _gridX + (index % _gridRN) * _gridRS + moveLength, _gridY
                            + (index / _gridRN) * _gridLS + 4,
                            _gridInfo[index + _curGridBase * _gridRN][3], 0, 0);
                }
                // On page 2 items that cannot be used get an overlay under the same rules as
                // toolMenuProcess: in town rows 0 to 3, 6 and 7 are left unmarked; out of town
                // rows below 20 are marked while _tooleUse is false. Rows 20 and up are not
                // marked.
                if ((_state == 0) && (_frame == 2)
                        && (_gridInfo[index + _curGridBase * _gridRN][1] < 20)) {
                    if (Scene._isInCity) {
                        switch (_gridInfo[index + _curGridBase * _gridRN][1]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                                break;
                            default:
                                ResourceManager._spts[81].draw(g, _gridX + (index % _gridRN) * _gridRS
                                        + 3, _gridY + (index / _gridRN) * _gridLS - 12, 13, 0, 0);
                        }
                    }
                    else if (!_tooleUse) {
                        ResourceManager._spts[81].draw(g, _gridX + (index % _gridRN) * _gridRS + 3,
                                _gridY + (index / _gridRN) * _gridLS - 12, 13, 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Builds the info-box lines for the selected entry: the description is wrapped to 210 /
     * C_WORD_W characters per line, then buy lists put one price line first and page 4 puts one
     * line per required item before the text. It also restarts the scroll; e.g. with a line height
     * of 16 the 80-pixel box holds 5 lines, so 7 lines give a maximum offset of 2 * 16 = 32.
     */
    private void gridContentSub()
    {
        if (_gridNull)
            return;
        String[] txt = Function
                .subString(_content[_curGridItem + _curGridRow * _rowGridItem], 210
                        / Function.C_WORD_W);// 用来对信息框里的字进行分割
        _subContent = null;
        int offSet = 0;
        int index = 0;
        switch (_state) {
            case 0:
                if (_frame == 5) {
                    offSet = 1;
                    _subContent = new String[txt.length + offSet];
                    _subContent[index] = "Giá: "
                            + String.valueOf(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][4]);
                    index++;
                }
                else if (_frame == 4) {
                    // Task requirements come from table 6 as flat pairs of row and amount: array 6
                    // checked against package 5 with table 1 names, array 7 against package 3 with
                    // table 2 names. A pair {4, 2} in array 6 yields one line with row 4's name
                    // followed by the owned count and 2 in parentheses.
                    int inx = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1];
                    int[] suitItem = GameDB.getGameDataBase().getData(6, inx)
                            .getArrayItem(6);
                    int[] delItem = GameDB.getGameDataBase().getData(6, inx)
                            .getArrayItem(7);
                    int[] careToolPackage = RoleTeamData.getInstance().getPackageInfo(5);
                    int[] toolPackage = RoleTeamData.getInstance().getPackageInfo(3);
                    // Each pair adds one header line, so offSet is half of each array's length;
                    // the loops step by two from index 1, so a trailing odd value adds no line.
                    offSet = (suitItem.length >> 1) + (delItem.length >> 1);
                    _subContent = new String[txt.length + offSet];
                    int headIndex = 0;
                    for (int order = 1; order < suitItem.length; order += 2) {
                        DataTable careTool = GameDB.getGameDataBase().getData(1,
                                suitItem[order - 1]);
                        _subContent[headIndex] = careTool.getStringItem(1) + "("
                                + careToolPackage[suitItem[order - 1]] + "/" + suitItem[order]
                                + ")";
                        headIndex++;
                    }
                    for (int order = 1; order < delItem.length; order += 2) {
                        DataTable info = GameDB.getGameDataBase().getData(2,
                                delItem[order - 1]);
                        _subContent[headIndex] = info.getStringItem(1) + "("
                                + toolPackage[delItem[order - 1]] + "/" + delItem[order] + ")";
                        headIndex++;
                    }
                }
                else {
                    _subContent = new String[txt.length];
                }
                break;
            case 2:
                if (_shopFrame == 0) {
                    offSet = 1;
                    _subContent = new String[txt.length + offSet];
                    _subContent[index] = "Giá: "
                            + String.valueOf(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][4]);
                    index++;
                }
                else
                    _subContent = new String[txt.length];
                break;
            default:
                _subContent = new String[txt.length];
        }
        // The wrapped text goes after the header lines, which is why offSet is computed in every
        // case.
        System.arraycopy(txt, 0, _subContent, offSet, txt.length);
        _contentFrame = 20;
        _contentOffsetY = 0;
        _contentOffsetMaxY = (_subContent.length - (80 / Function.C_WORD_H))
                * Function.C_WORD_H;
    }

    /**
     * Advances the auto-scroll one step per draw when text overflows: it waits 20 ticks, scrolls
     * one pixel per tick to the bottom, then sets the counter to 40; when that has counted back to
     * 20 the text jumps to the top, and after 20 more ticks it scrolls again.
     */
    private void gridContentMove()
    {
        if (_contentOffsetMaxY <= 0)
            return;
        _contentFrame = (_contentFrame - 1) < 0 ? 0 : (_contentFrame - 1);
        _contentOffsetY = ((_contentFrame == 0) && (_contentOffsetY == _contentOffsetMaxY)) ? 0
                : _contentOffsetY;
        _contentOffsetY = (_contentFrame == 0) ? (_contentOffsetY + 1) : _contentOffsetY;
        _contentOffsetY = _contentOffsetY > _contentOffsetMaxY ? _contentOffsetMaxY
                : _contentOffsetY;
        _contentFrame = ((_contentFrame == 0) && (_contentOffsetY == _contentOffsetMaxY)) ? 40
                : _contentFrame;
        _contentOffsetY = ((_contentFrame == 20) && (_contentOffsetY == _contentOffsetMaxY)) ? 0
                : _contentOffsetY;
    }

    /**
     * Draws the info box every frame and stops after the frame when the grid is empty. Text is
     * clipped to an 80-pixel band starting at y 211 and shifted up by the scroll offset; calling
     * gridContentMove from here ties the scroll speed to paint calls. The clip is restored to the
     * full screen at the end.
     */
    private void gridContentDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 206, 216, 90);// 信息框
        if (_gridNull)
            return;
        gridContentMove();
        g.setClip(12, 211, 216, 80);// 显示区域
        g.setColor(0x000000);
        int posX = 15;
        int posY = 210;
        for (int index = 0; index < _subContent.length; index++) {
            g.drawString(_subContent[index], posX, posY - _contentOffsetY + index * Function.C_WORD_H,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the selected entry's name in a panel eight characters wide, centred on the cell's x
     * and ending 20 pixels above its y. The left edge is clamped to C_WORD_H / 2 and the right
     * edge to 213 so the panel stays inside the grid frame.
     */
    private void gridNameDraw(Graphics g, int numX, int nyY)
    {
        if (_gridNull)
            return;
        if ((_state == 0) && (_selRootMenu))
            return;
        if ((_state == 2) && (_selShopRootMenu))
            return;
        int posX = 0;
        int ry = Function.C_WORD_H + 2;
        if ((posX = numX - Function.C_WORD_W * 4) < 0)
            posX = Function.C_WORD_H >> 1;
        if (posX + Function.C_WORD_W * 8 > 214) {
            posX = 213 - Function.C_WORD_W * 8;
        }
        int posY = nyY - ry - 20;
        Function.drawNamePanel(g, posX, posY, Function.C_WORD_W * 8, ry, 0xffffff);
        g.setColor(0);
        g.drawString(_gridName[_curGridItem + _curGridRow * _rowGridItem], posX + Function.C_WORD_W
                * 4, posY + 1, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Moves the cursor, updates the comparison marks for the candidate now selected, and on
     * confirm opens a confirmation dialog; roleEquipChange is reached from shopResultHandle while
     * _frame is 0. Cancel returns to the slot row and clears the marks.
     */
    private void roleEquipStoreMenuProcess()
    {
        gridMenuProcess();
        roleEquipCompare();
        if ((!_gridNull) && (KeyCode.isPressConfirmKey())) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            _message.initShopStyle(1, GameParameter.STR_CONTENT[0]);
        }
        if (KeyCode.isPressCancelKey()) {
            _selRoleMenu = false;
            _selRoleEquipMenu = true;
            _gridNull = false;
            resetRolePropretySign();
        }
    }

    /**
     * Puts the selected candidate into the slot. For tables 3 and 5 one piece leaves the package
     * and the piece returned by getIntoEquip goes back into it; for table 4 the package counts are
     * not touched. The slot row, candidate grid and stats are then rebuilt and the cursor
     * re-clamped, and _callConfirm lets a waiting tutorial step finish.
     */
    private void roleEquipChange()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        GameRoleData roleCache = dataCache.getRoleData(_curRoleItem);
        int table = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][0];
        int inx = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1];
        int lastEquip;
        switch (table) {
            case 3:
                dataCache.consumeWeapon(inx, -1);
                lastEquip = roleCache.getIntoEquip(_curRoleEquipItem
                        + _rowRoleEquipItem * _curRoleEquipRow, inx);
                dataCache.consumeWeapon(lastEquip, 1);
                break;
            case 4:
                lastEquip = roleCache.getIntoEquip(_curRoleEquipItem
                        + _rowRoleEquipItem * _curRoleEquipRow, inx);
                break;
            case 5:
                dataCache.consumeEquip(inx, -1);
                lastEquip = roleCache.getIntoEquip(_curRoleEquipItem
                        + _rowRoleEquipItem * _curRoleEquipRow, inx);
                dataCache.consumeEquip(lastEquip, 1);
                break;
        }
        int bufItem = _curGridItem;
        // The builder adds to _maxGridItem, so it is zeroed before rebuilding with the new package
        // counts.
        _maxGridItem = 0;
        initRoleEquipMenu();
        initRoleEquipStoreMenu();
        isGridNull();
        // Re-clamp after the grid may have shrunk: six per row, cursor on row 1 column 0 (flat 6),
        // now 6 entries gives 0 + 6 = 6, clamped to 5, column 5; since the column moved away from
        // 0 the row drops to 0, leaving the cursor on the new last entry.
        _curGridItem += _curGridRow * _rowGridItem;
        _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
        _curGridItem %= _rowGridItem;
        _curGridRow -= (_curGridRow > 0) && (_curGridItem != bufItem) && (bufItem == 0) ? 1 : 0;
        gridContentSub();
        initRoleProprety();
        resetRolePropretySign();
        _callConfirm = true;
    }

    /**
     * Compares the candidate under the cursor with the item in the selected slot and records 2
     * when the candidate is higher, 1 when lower, 0 when equal: table 3 compares item 5 into mark
     * 11; table 4 compares item 7 into mark 12 when the candidate's item 9 is 2, else mark 11;
     * table 5 compares item 3 into mark 10 and item 4 into mark 13.
     */
    private void roleEquipCompare()
    {
        GameDB gameDB = GameDB.getGameDataBase();
        int gridInx = _curGridItem + _rowGridItem * _curGridRow;
        int eqInx = _curRoleEquipItem + _rowRoleEquipItem * _curRoleEquipRow;
        // Marks are cleared before the comparison so a mark from the previous candidate never
        // remains when values are equal.
        resetRolePropretySign();
        if (_gridNull)
            return;
        switch (_gridInfo[gridInx][0]) {
            case 3:
                DataTable nowRoleInfo = gameDB.getData(3, _gridInfo[gridInx][1]);
                DataTable oldRoleInfo = gameDB.getData(3, _roleEquip[eqInx][1]);
                if (nowRoleInfo.getIntItem(5) > oldRoleInfo.getIntItem(5)) {
                    _proprety[11] = 2;
                }
                else if (nowRoleInfo.getIntItem(5) < oldRoleInfo.getIntItem(5)) {
                    _proprety[11] = 1;
                }
                break;
            case 4:
                nowRoleInfo = gameDB.getData(4, _gridInfo[gridInx][1]);
                oldRoleInfo = gameDB.getData(4, _roleEquip[eqInx][1]);
                if (nowRoleInfo.getIntItem(7) > oldRoleInfo.getIntItem(7)) {
                    if (nowRoleInfo.getIntItem(9) == 2)
                        _proprety[12] = 2;
                    else
                        _proprety[11] = 2;
                }
                else if (nowRoleInfo.getIntItem(7) < oldRoleInfo.getIntItem(7)) {
                    if (nowRoleInfo.getIntItem(9) == 2)
                        _proprety[12] = 1;
                    else
                        _proprety[11] = 1;
                }
                break;
            case 5:
                nowRoleInfo = gameDB.getData(5, _gridInfo[gridInx][1]);
                oldRoleInfo = gameDB.getData(5, _roleEquip[eqInx][1]);
                if (nowRoleInfo.getIntItem(3) > oldRoleInfo.getIntItem(3)) {
                    _proprety[10] = 2;
                }
                else if (nowRoleInfo.getIntItem(3) < oldRoleInfo.getIntItem(3)) {
                    _proprety[10] = 1;
                }
                if (nowRoleInfo.getIntItem(4) > oldRoleInfo.getIntItem(4)) {
                    _proprety[13] = 2;
                }
                else if (nowRoleInfo.getIntItem(4) < oldRoleInfo.getIntItem(4)) {
                    _proprety[13] = 1;
                }
                break;
        }
    }

    /**
     * With no focus flag set, the candidate grid takes the place of both the member row and the
     * slot row; the stats panel is drawn in every case.
     */
    private void roleRootMenuDraw(Graphics g)
    {
        if ((!_selRootMenu) && (!_selRoleMenu) && (!_selRoleEquipMenu))
            roleEquipStoreMenuDraw(g);
        else {
            roleMenuDraw(g);
            roleEquipMenuDraw(g);
        }
        rolePropretyDraw(g);
    }

    private void initRolePos()
    {
        _roleX = 50;
        _roleY = 118;
        _roleS = 70;
    }

    private void initRoleEquipPos()
    {
        _roleEquipX = 42;
        _roleEquipY = 152;
        _roleEquipRS = 50;
        _roleEquipLS = 32;
        _roleEquipN = 4;
    }

    /**
     * All three places are drawn; the first _maxRoleItem show avatars 0, 1 and 2 in order and the
     * rest an empty marker.
     */
    private void roleMenuDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 56, 216, 74);
        for (int index = 0; index < 3; index++) {// 绘制底部
            ResourceManager._avats[80].draw(g, _roleX + _roleS * index, _roleY, 13, 0, 0);
            if (index < _maxRoleItem) {
                ResourceManager._avats[index].draw(g, _roleX + _roleS * index, _roleY, 4, 0, 0);
            }
            else {// 绘制空位标志
                ResourceManager._avats[80].draw(g, _roleX + _roleS * index, _roleY, 14, 0, 0);
            }
        }
    }

    private void initGridPos()
    {
        _gridX = 33;
        _gridY = 79;
        _gridRS = 32;
        _gridLS = 34;
        _gridRN = 6;
        _gridLN = 4;
        _gridMax = _gridRN * _gridLN;
    }

    private void initInfoPos()
    {
        _infoX = 22;
        _infoY = 218;
        _infoRS = 80;
        _infoLS = 18;
        _proprety = new int[14];
    }

    /**
     * Draws each slot at column index % 4 and row index / 4, with later rows shifted 24 pixels
     * right; slot 5 sits at x 42 + 50 + 24 = 116, y 152 + 32 = 184. Frame 16 + index adds a
     * per-slot marker at the cell's corner.
     */
    private void roleEquipMenuDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 133, 216, 70);
        for (int index = 0; index < _maxRoleEquipItem; index++) {
            ResourceManager._avats[80].draw(g, _roleEquipX + (index % _roleEquipN) * _roleEquipRS
                    + ((index / _roleEquipN == 0) ? 0 : 24), _roleEquipY + (index / _roleEquipN)
                    * _roleEquipLS, 15, 0, 0);
            if (!_callMessage) {
                if (_teaching) {
                    if ((_appointIndex == index) && (_appointCount % 7 > 3)) {
                        Function.drawRect(g, _roleEquipX + (index % _roleEquipN) * _roleEquipRS
                                + ((index / _roleEquipN == 0) ? 0 : 24) - 15, _roleEquipY
                                + (index / _roleEquipN) * _roleEquipLS - 15, 29, 28, 0xff0000);
                    }
                }
            }
            ResourceManager._avats[60].draw(g, _roleEquipX + (index % _roleEquipN) * _roleEquipRS
                    + ((index / _roleEquipN == 0) ? 0 : 24), _roleEquipY + (index / _roleEquipN)
                    * _roleEquipLS, _roleEquip[index][2], 0, 0);
            ResourceManager._avats[80].draw(g, _roleEquipX + 14 + (index % _roleEquipN)
                    * _roleEquipRS + ((index / _roleEquipN == 0) ? 0 : 24), _roleEquipY + 13
                    + (index / _roleEquipN) * _roleEquipLS, 16 + index, 0, 0);
        }
    }

    /**
     * Same cell drawing as gridMenuDraw without the page-2 overlay, placed in the area that the
     * member and slot rows otherwise use.
     */
    private void roleEquipStoreMenuDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 56, 216, 147);
        Function.drawGlide(g, 214, _gridY - 16, 0, 130, _maxGridItem
                / _gridRN + (_maxGridItem % _gridRN > 0 ? 1 : 0)
                - _gridLN, _curGridBase);// 滚动条
        for (int index = 0; index < _gridMax; index++) {// 绘制格子底图
            ResourceManager._avats[80].draw(g, _gridX + (index % _gridRN) * _gridRS, _gridY
                    + (index / _gridRN) * _gridLS, 15, 0, 0);
        }
        for (int index = 0; (index < _maxGridItem - _curGridBase * _gridRN)
                && (index < _gridMax); index++) {
            if (!_callMessage)
                if (_teaching) {
                    if ((_appointIndex == _gridInfo[index + _curGridBase * _gridRN][1])
                            && (_appointCount % 7 > 3)) {
                        Function.drawRect(g, _gridX + (index % _gridRN) * _gridRS - 15, _gridY
                                + (index / _gridRN) * _gridLS - 15, 29, 28, 0xff0000);// 画红框
                    }
                }
            if ((_curGridItem + _curGridRow * _rowGridItem) == index + _curGridBase * _gridRN) {
                gridNameDraw(g, _gridX + (index % _gridRN) * _gridRS, _gridY + (index / _gridRN)
                        * _gridLS);
            }
            ResourceManager._avats[60].draw(g, _gridX + (index % _gridRN) * _gridRS, _gridY
                    + (index / _gridRN) * _gridLS, _gridInfo[index + _curGridBase * _gridRN][2], 0, 0);
            if (_gridInfo[index + _curGridBase * _gridRN][3] != 0) {
                int moveLength = Function.countOffsetX(_gridInfo[index + _curGridBase * _gridRN][3], 0, 7)
                        - 15;
                if (_gridInfo[index + _curGridBase * _gridRN][3] > 99) {
                    ResourceManager._spts[80].draw(g, _gridX + (index % _gridRN) * _gridRS - 15,
                            _gridY + (index / _gridRN) * _gridLS + 4, 109, 0, Graphics.LEFT
                                    | Graphics.TOP);
                }
                else {
                    Function.drawNumer(g, _gridX + (index % _gridRN) * _gridRS + moveLength, _gridY
                            + (index / _gridRN) * _gridLS + 4,
                            _gridInfo[index + _curGridBase * _gridRN][3], 0, 0);
                }
            }
        }
    }

    private void rolePropretyDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 206, 216, 90);
        for (int index = 0; index < GameParameter.ROLE_PRO.length; index++) {// 绘制属性
            for (int inx = 0; inx < GameParameter.ROLE_PRO[index].length; inx++) {
                ResourceManager._spts[80].draw(g, _infoX + (_infoRS) * index, _infoY + _infoLS
                        * inx, GameParameter.ROLE_PRO[index][inx], 0, Graphics.LEFT
                        | Graphics.TOP);
                ResourceManager._spts[80].draw(g, _infoX + (_infoRS) * index + 28, _infoY
                        + _infoLS * inx + 1, 104, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        // _proprety[0] is used as an index into ROLE_NAME, so it must be a valid row of that
        // array.
        ResourceManager._spts[80].draw(g, _infoX + (_infoRS) * 0 + 37, _infoY + _infoLS * 0,
                GameParameter.ROLE_NAME[_proprety[0]], 0, Graphics.LEFT | Graphics.TOP);
        int moveX = Function.countOffsetX(_proprety[1], 0, 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 0 + moveX, _infoY + _infoLS * 1,
                _proprety[1], 0, 1);
        moveX = Function.countOffsetX(_proprety[2], _proprety[3], 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 1 + moveX, _infoY + _infoLS * 0,
                _proprety[2], _proprety[3], 1);
        moveX = Function.countOffsetX(_proprety[4], _proprety[5], 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 1 + moveX, _infoY + _infoLS * 1,
                _proprety[4], _proprety[5], 1);
        if (_proprety[10] > 0) {
            ResourceManager._spts[80].draw(g, 225, _infoY + _infoLS * 1,
                    _proprety[10] == 2 ? 106 : 114, 0, Graphics.RIGHT | Graphics.TOP);
        }
        moveX = Function.countOffsetX(_proprety[6], 0, 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 1 + moveX, _infoY + _infoLS * 2,
                _proprety[6], 0, 1);
        if (_proprety[11] > 0) {
            ResourceManager._spts[80].draw(g, 225, _infoY + _infoLS * 2,
                    _proprety[11] == 2 ? 106 : 114, 0, Graphics.RIGHT | Graphics.TOP);
        }
        moveX = Function.countOffsetX(_proprety[7], 0, 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 1 + moveX, _infoY + _infoLS * 3,
                _proprety[7], 0, 1);
        if (_proprety[12] > 0) {
            ResourceManager._spts[80].draw(g, 225, _infoY + _infoLS * 3,
                    _proprety[12] == 2 ? 106 : 114, 0, Graphics.RIGHT | Graphics.TOP);
        }
        moveX = Function.countOffsetX(_proprety[8], 0, 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 0 + moveX, _infoY + _infoLS * 2,
                _proprety[8], 0, 1);
        moveX = Function.countOffsetX(_proprety[9], 0, 9) + 37;
        Function.drawNumer(g, _infoX + (_infoRS) * 0 + moveX, _infoY + _infoLS * 3,
                _proprety[9], 0, 1);
        if (_proprety[13] > 0) {
            ResourceManager._spts[80].draw(g, 100, _infoY + _infoLS * 3,
                    _proprety[13] == 2 ? 106 : 114, 0, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Browsing only: confirm has no effect on this page, and cancel returns to the root bar.
     */
    private void weaponMenuProcess()
    {
        gridMenuProcess();
        if (KeyCode.isPressCancelKey())
            _selRootMenu = true;
    }

    private void weaponMenuDraw(Graphics g)
    {
        gridMenuDraw(g);
        gridContentDraw(g);
    }

    /**
     * On confirm checks whether the selected item may be used now: blocked while _tooleUse is
     * false; in town only rows 0 to 3, 6 and 7; out of town only rows below 20. A usable item
     * opens a confirmation dialog, and toolUse is reached from shopResultHandle while _frame is 2.
     */
    private void toolMenuProcess()
    {
        gridMenuProcess();
        if (KeyCode.isPressConfirmKey()) {
            if (!_tooleUse)
                return;
            if (Scene._isInCity) {
                switch (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                        break;
                    default:
                        return;
                }
            }
            else {
                if (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1] >= 20)
                    return;
            }
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            _message.initShopStyle(1, GameParameter.STR_CONTENT[1]);
        }
        if (KeyCode.isPressCancelKey())
            _selRootMenu = true;
    }

    /**
     * Applies the selected item by its table row. Rows 0 to 3 open a chooser of living members and
     * rows 4 and 5 a chooser of dead members, closed again at once when none is dead; the pick
     * returns through resultHandle. Other rows act at once: 6 and 7 on every existing member, the
     * rest on the focused actor; then one piece is consumed, the grid rebuilt and the menu closed.
     */
    private void toolUse()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        GameDB gameDB = GameDB.getGameDataBase();
        if (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1] <= 3) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            int stage = 0;
            // Count first to size the name array, then fill in the same member order, so option n
            // of the chooser maps to the nth qualifying member when resultHandle walks the team.
            for (int index = 0; index < 3; index++) {
                if (dataCache.getExistFlag(index)) {
                    MainActor playerCache = Scene.getInstance().getMainActor(index);
                    if ((playerCache != null) && (!playerCache.isDeathState()))
                        stage++;
                }
            }
            String[] dieStr = new String[stage];
            int numDie = 0;
            for (int index = 0; index < 3; index++) {
                if (dataCache.getExistFlag(index)) {
                    MainActor playerCache = Scene.getInstance().getMainActor(index);
                    if ((playerCache != null) && (!playerCache.isDeathState())) {
                        // Chooser labels are the table-1 names of the qualifying team slots.
                        dieStr[numDie] = gameDB.getData(1, index).getStringItem(
                                1);
                        numDie++;
                    }
                }
            }
            _message.initChooseStyle(dieStr);
        }
        else if (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1] <= 5) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            int stage = 0;
            for (int index = 0; index < 3; index++) {
                if (dataCache.getExistFlag(index)) {
                    MainActor playerCache = Scene.getInstance().getMainActor(index);
                    if ((playerCache != null) && (playerCache.isDeathState()))
                        stage++;
                }
            }
            if (stage == 0) {
                _callMessage = false;
                return;
            }
            String[] dieStr = new String[stage];
            int numDie = 0;
            for (int index = 0; index < 3; index++) {
                if (dataCache.getExistFlag(index)) {
                    MainActor playerCache = Scene.getInstance().getMainActor(index);
                    if ((playerCache != null) && (playerCache.isDeathState())) {
                        dieStr[numDie] = gameDB.getData(1, index).getStringItem(
                                1);
                        numDie++;
                    }
                }
            }
            _message.initChooseStyle(dieStr);
        }
        else {
            Scene cacheScene = Scene.getInstance();
            MainActor playerCache = (MainActor) cacheScene.getFocusActor();
            switch (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]) {
                case 6:
                case 7:
                    for (int index = 0; index < 3; index++) {
                        if (dataCache.getExistFlag(index)) {
                            cacheScene.getMainActor(index).setUesTool(
                                    _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]);
                        }
                    }
                    break;
                default:
                    playerCache.setUesTool(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]);
            }
            _exitMenu = true;
            _callConfirm = true;
            // Clearing _tooleUse blocks further item use in this opening and makes isExitUI
            // refresh the camera and SceneUI info.
            _tooleUse = false;
            dataCache.consumeTool(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1], -1);
            int bufItem = _curGridItem;
            _maxGridItem = 0;
            initToolMenu();
            isGridNull();
            gridContentSub();
            _curGridItem += _curGridRow * _rowGridItem;
            _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
            _curGridItem %= _rowGridItem;
            _curGridRow -= (_curGridRow > 0) && (_curGridItem != bufItem) && (bufItem == 0) ? 1 : 0;
        }
    }

    private void toolMenuDraw(Graphics g)
    {
        gridMenuDraw(g);
        gridContentDraw(g);
    }

    private void equipMenuProcess()
    {
        gridMenuProcess();
        if (KeyCode.isPressCancelKey())
            _selRootMenu = true;
    }

    private void equipMenuDraw(Graphics g)
    {
        gridMenuDraw(g);
        gridContentDraw(g);
    }

    /**
     * Browsing only: confirm has no effect on the held-task page, and cancel returns to the root
     * bar.
     */
    private void taskMenuProcess()
    {
        gridMenuProcess();
        if (KeyCode.isPressCancelKey())
            _selRootMenu = true;
    }

    private void taskMenuDraw(Graphics g)
    {
        Function.drawBorder(g, 12, 56, 216, 147);
        for (int index = 0; index < _gridMax; index++) {// 绘制格子底图
            ResourceManager._avats[80].draw(g, 115, _gridY + (index / _gridRN) * _gridLS - 1, 23,
                    0, 0);
        }
        g.setColor(0x000000);
        for (int index = 0; (index < _maxGridItem - _curGridBase * _gridRN)
                && (index < _gridMax); index++) {
            g.drawString(_gridName[index + _curGridBase], 115, _gridY + (index / _gridRN)
                    * _gridLS - (Function.C_WORD_H >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
        }
        Function.drawGlide(g, 214, _gridY - 16, 0, 130, _maxGridItem
                / _gridRN + (_maxGridItem % _gridRN > 0 ? 1 : 0)
                - _gridLN, _curGridBase);// 滚动条
        gridContentDraw(g);
    }

    /**
     * Confirm opens a buy dialog primed with the price in column 4 and the current money;
     * soonMenuConfirm is reached from shopResultHandle while _frame is 5.
     */
    private void soonMenuProcess()
    {
        gridMenuProcess();
        if (KeyCode.isPressConfirmKey()) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            _message.initShopStyle(0, GameParameter.STR_CONTENT[2]);
            _message.initShopBuy(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][4],
                    RoleTeamData.getInstance().getMoney());
        }
        if (KeyCode.isPressCancelKey())
            _selRootMenu = true;
    }

    /**
     * Adds buyNum pieces to the package that matches the entry's table and charges price * buyNum;
     * price 40 and 3 pieces subtract 120, and buyNum 0 charges nothing.
     */
    private void soonMenuConfirm(int buyNum)
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int table = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][0];
        int inx = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1];
        int price = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][4];
        switch (table) {
            case 2:
                dataCache.consumeTool(inx, buyNum);
                break;
            case 3:
                dataCache.consumeWeapon(inx, buyNum);
                break;
            case 4:
                dataCache.consumeBomb(inx, buyNum);
                break;
            case 5:
                dataCache.consumeEquip(inx, buyNum);
                break;
        }
        dataCache.consumeMoney(-price * buyNum);
        _callConfirm = true;
    }

    private void soonMenuDraw(Graphics g)
    {
        gridMenuDraw(g);
        gridContentDraw(g);
    }

    /**
     * Builds the offered-task list in the one-column, four-line layout; _curTaskMan has to be set
     * first.
     */
    private void taskMenuInit()
    {
        resetTaskGrid();
        resetTaskGridPos();
        initTaskData();
        isGridNull();
    }

    public void setTaskMan(int taskman)
    {
        _curTaskMan = taskman;
    }

    /**
     * Offers the tasks listed in array item 12 of the giver's table-1 row that are not yet in
     * package 4 and whose table-6 item 4 is at most the level of member 0. Both passes apply the
     * same test, so the arrays are exactly filled.
     */
    private void initTaskData()
    {
        GameDB gameDB = GameDB.getGameDataBase();
        int[] tast = gameDB.getData(1, _curTaskMan).getArrayItem(12);
        RoleTeamData dataCache = RoleTeamData.getInstance();
        boolean[] exist = dataCache.getPackageExist(4);
        int level = dataCache.getRoleData(0).getRoleInx()[1];
        for (int index = 0; index < tast.length; index++) {
            if ((!exist[tast[index]])
                    && (gameDB.getData(6, tast[index])
                            .getIntItem(4) <= level)) {
                _maxGridItem++;// 未接且等级足够的任务
            }
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];
        int numTask = 0;
        for (int i = 0; i < tast.length; i++) {
            if ((!exist[tast[i]])
                    && (gameDB.getData(6, tast[i])
                            .getIntItem(4) <= level)) {
                _gridInfo[numTask][0] = 6;
                _gridInfo[numTask][1] = tast[i];
                _gridInfo[numTask][3] = 0;
                creatGridInfo(_gridInfo[numTask][0], _gridInfo[numTask][1], _gridInfo[numTask],
                        _content, _gridName, numTask);
                numTask++;
            }
        }
    }

    /**
     * Confirm on an offered task opens a dialog whose acceptance reaches achieveTask; cancel
     * leaves the screen directly, since this view has no root bar.
     */
    private void taskMenuUpdate()
    {
        gridMenuProcess();
        if ((!_gridNull) && (KeyCode.isPressConfirmKey())) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            _message.initShopStyle(1, GameParameter.STR_CONTENT[4]);
        }
        if (KeyCode.isPressCancelKey()) {
            _exitMenu = true;
        }
    }

    /**
     * Adds the task to package 4, publishes its row as GameMainLogic._gameTaskIndex, rebuilds the
     * offers, which now skip the accepted task, re-clamps the cursor and closes the screen.
     */
    private void achieveTask()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int item = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1];
        dataCache.consumeTask(item, 1);
        GameMainLogic._gameTaskIndex = item;
        int bufItem = _curGridItem;
        _maxGridItem = 0;
        taskMenuInit();
        isGridNull();
        _curGridItem += _curGridRow * _rowGridItem;
        _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
        _curGridItem %= _rowGridItem;
        _curGridRow -= (_curGridRow > 0) && (_curGridItem != bufItem) && (bufItem == 0) ? 1 : 0;
        _callConfirm = true;
        _exitMenu = true;
    }

    /**
     * Fills and frames the list area, draws one backing bar per visible line at x 115, then the
     * names of entries from _curGridBase on; with one column, _gridName[index + _curGridBase] is
     * the same entry the grid formula would pick.
     */
    private void paintTaskMenu(Graphics g)
    {
        Function.fillScreen(g, 12, 56, 216, 147, 0xffdfac);
        Function.drawBorder(g, 12, 56, 216, 147);
        for (int index = 0; index < _gridMax; index++) {// 绘制格子底图
            ResourceManager._avats[80].draw(g, 115, _gridY + (index / _gridRN) * _gridLS - 1, 23,
                    0, 0);
        }
        g.setColor(0x000000);
        for (int index = 0; (index < _maxGridItem - _curGridBase * _gridRN)
                && (index < _gridMax); index++) {
            g.drawString(_gridName[index + _curGridBase], 115, _gridY + (index / _gridRN)
                    * _gridLS - (Function.C_WORD_H >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
        }
        Function.drawGlide(g, 214, _gridY - 16, 0, 130, _maxGridItem
                / _gridRN + (_maxGridItem % _gridRN > 0 ? 1 : 0)
                - _gridLN, _curGridBase);// 滚动条
    }

    /**
     * Opens the shop with its two-entry root bar focused and the buy list already built;
     * _curShopKind has to be set before this runs.
     */
    private void shopMenuInit()
    {
        _selShopRootMenu = true;
        _curShopItem = 0;
        _maxShopItem = 2;
        changeShopSubMenu(0);
    }

    public void setShopKind(int npc)
    {
        _curShopKind = npc;
    }

    /**
     * Rebuilds list 0 (buy) or 1 (sell) from scratch each time the shop root cursor moves.
     */
    private void changeShopSubMenu(int id)
    {
        switch (id) {
            case 0:
                resetGrid();
                initGridPos();
                initShopMenuBuy();
                isGridNull();
                gridContentSub();
                break;
            case 1:
                resetGrid();
                initGridPos();
                initShopMenuSell();
                isGridNull();
                gridContentSub();
                break;
        }
        _shopFrame = id;
    }

    /**
     * Lists every row of the tables chosen by _curShopKind except those flagged 2 (item 9 of
     * tables 5, 3 and 2, item 13 of table 4). The counting pass admits flags below 2 while the
     * fill pass skips only flag 2, so the two agree only while the flag stays between 0 and 2.
     */
    private void initShopMenuBuy()
    {
        GameDB gameDB = GameDB.getGameDataBase();
        switch (_curShopKind) {
            case 0:
                int buyEquip = gameDB.getDataNum(5);
                for (int index = 0; index < buyEquip; index++) {
                    if (gameDB.getData(5, index).getIntItem(9) < 2)
                        _maxGridItem++;
                }
                break;
            case 1:
                int buyBomb = gameDB.getDataNum(4);
                for (int index = 0; index < buyBomb; index++) {
                    if (gameDB.getData(4, index).getIntItem(13) < 2)
                        _maxGridItem++;
                }
                int buyWeapon = gameDB.getDataNum(3);
                for (int index = 0; index < buyWeapon; index++) {
                    if (gameDB.getData(3, index).getIntItem(9) < 2)
                        _maxGridItem++;
                }
                break;
            case 2:
                int buyTool = gameDB.getDataNum(2);
                for (int index = 0; index < buyTool; index++) {
                    if (gameDB.getData(2, index).getIntItem(9) < 2)
                        _maxGridItem++;
                }
                break;
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];
        int numWeapon1 = 0;
        int maxBuy = 0;
        switch (_curShopKind) {
            case 0: // 买装备
                maxBuy = gameDB.getDataNum(5);
                for (int index = 0; index < maxBuy; index++) {
                    if (gameDB.getData(5, index).getIntItem(9) == 2)
                        continue;
                    _gridInfo[numWeapon1][0] = 5;
                    _gridInfo[numWeapon1][1] = index;
                    _gridInfo[numWeapon1][3] = 0;
                    creatGridInfo(_gridInfo[numWeapon1][0], _gridInfo[numWeapon1][1],
                            _gridInfo[numWeapon1], _content, _gridName, numWeapon1);
                    numWeapon1++;
                }
                break;
            case 1:// 买爆炸物
                maxBuy = gameDB.getDataNum(4);
                for (int index = 0; index < maxBuy; index++) {
                    if (gameDB.getData(4, index).getIntItem(13) == 2)
                        continue;
                    _gridInfo[numWeapon1][0] = 4;
                    _gridInfo[numWeapon1][1] = index;
                    _gridInfo[numWeapon1][3] = 0;
                    creatGridInfo(_gridInfo[numWeapon1][0], _gridInfo[numWeapon1][1],
                            _gridInfo[numWeapon1], _content, _gridName, numWeapon1);
                    numWeapon1++;
                }
                maxBuy = gameDB.getDataNum(3);
                for (int index = 0; index < maxBuy; index++) {
                    if (gameDB.getData(3, index).getIntItem(9) == 2)
                        continue;
                    _gridInfo[numWeapon1][0] = 3;
                    _gridInfo[numWeapon1][1] = index;
                    _gridInfo[numWeapon1][3] = 0;
                    creatGridInfo(_gridInfo[numWeapon1][0], _gridInfo[numWeapon1][1],
                            _gridInfo[numWeapon1], _content, _gridName, numWeapon1);
                    numWeapon1++;
                }
                break;
            case 2:
                maxBuy = gameDB.getDataNum(2);
                for (int index = 0; index < maxBuy; index++) {
                    if (gameDB.getData(2, index).getIntItem(9) == 2)
                        continue;
                    _gridInfo[numWeapon1][0] = 2;
                    _gridInfo[numWeapon1][1] = index;
                    _gridInfo[numWeapon1][3] = 0;
                    creatGridInfo(_gridInfo[numWeapon1][0], _gridInfo[numWeapon1][1],
                            _gridInfo[numWeapon1], _content, _gridName, numWeapon1);
                    numWeapon1++;
                }
                break;
        }
    }

    /**
     * Lists owned items for sale, packages 3, 2, 1, 0 with tables 2, 4, 3, 5, split into cells of
     * 99; rows holding 99999 pieces are left out of both passes, so the 99999 branches inside
     * these fill loops do not apply here.
     */
    private void initShopMenuSell()
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int[] countTool1 = dataCache.getPackageInfo(3);
        boolean[] existTool1 = dataCache.getPackageExist(3);
        for (int index = 0; index < existTool1.length; index++) {
            if (existTool1[index] && countTool1[index] < 99999) {
                _maxGridItem += Function.countGridNumber(countTool1[index]);
            }
        }
        int[] countWeapon2 = dataCache.getPackageInfo(2);
        boolean[] existWeapon2 = dataCache.getPackageExist(2);
        for (int index = 0; index < existWeapon2.length; index++) {
            if (existWeapon2[index] && countWeapon2[index] < 99999)
                _maxGridItem += Function.countGridNumber(countWeapon2[index]);
        }
        int[] countWeapon1 = dataCache.getPackageInfo(1);
        boolean[] existWeapon1 = dataCache.getPackageExist(1);
        for (int index = 0; index < existWeapon1.length; index++) {
            if (existWeapon1[index] && countWeapon1[index] < 99999)
                _maxGridItem += Function.countGridNumber(countWeapon1[index]);
        }
        int[] countEquip1 = dataCache.getPackageInfo(0);
        boolean[] existEquip1 = dataCache.getPackageExist(0);
        for (int index = 0; index < existEquip1.length; index++) {
            if (existEquip1[index] && countEquip1[index] < 99999) {
                _maxGridItem += Function.countGridNumber(countEquip1[index]);
            }
        }
        _gridInfo = new int[_maxGridItem][5];
        _content = new String[_maxGridItem];
        _gridName = new String[_maxGridItem];
        int[] countTool2 = dataCache.getPackageInfo(3);
        boolean[] existTool2 = dataCache.getPackageExist(3);
        int numTool1 = 0;
        int upperBorder = 0;
        int bufNum = 0;
        for (int index = 0; index < existTool2.length; index++) {
            if (existTool2[index] && countTool2[index] < 99999) {
                bufNum = (countTool2[index] / 99)
                        + (countTool2[index] % 99 > 0 ? 1 : 0);
                upperBorder = countTool2[index] < 99999 ? (numTool1 + bufNum)
                        : (numTool1 + 1);
                for (int continuousBorder = upperBorder; numTool1 < continuousBorder; numTool1++) {
                    _gridInfo[numTool1][0] = 2;
                    _gridInfo[numTool1][1] = index;
                    _gridInfo[numTool1][3] = numTool1 < upperBorder - 1 ? 99
                            : ((countTool2[index] % 99));
                    _gridInfo[numTool1][3] = countTool2[index] % 99 == 0 ? 99
                            : _gridInfo[numTool1][3];
                    _gridInfo[numTool1][3] = countTool2[index] == 99999 ? countTool2[index]
                            : _gridInfo[numTool1][3];
                    creatGridInfo(_gridInfo[numTool1][0], _gridInfo[numTool1][1], _gridInfo[numTool1],
                            _content, _gridName, numTool1);
                }
            }
        }
        int[] countWeapon4 = dataCache.getPackageInfo(2);
        boolean[] existWeapon4 = dataCache.getPackageExist(2);
        for (int index = 0; index < existWeapon4.length; index++) {
            if (existWeapon4[index] && countWeapon4[index] < 99999) {
                bufNum = (countWeapon4[index] / 99)
                        + (countWeapon4[index] % 99 > 0 ? 1 : 0);
                upperBorder = countWeapon4[index] < 99999 ? (numTool1 + bufNum)
                        : (numTool1 + 1);
                for (int continuousBorder = upperBorder; numTool1 < continuousBorder; numTool1++) {
                    _gridInfo[numTool1][0] = 4;
                    _gridInfo[numTool1][1] = index;
                    _gridInfo[numTool1][3] = numTool1 < upperBorder - 1 ? 99
                            : ((countWeapon4[index] % 99));
                    _gridInfo[numTool1][3] = countWeapon4[index] % 99 == 0 ? 99
                            : _gridInfo[numTool1][3];
                    _gridInfo[numTool1][3] = countWeapon4[index] == 99999 ? countWeapon4[index]
                            : _gridInfo[numTool1][3];
                    creatGridInfo(_gridInfo[numTool1][0], _gridInfo[numTool1][1], _gridInfo[numTool1],
                            _content, _gridName, numTool1);
                }
            }
        }
        int[] countWeapon3 = dataCache.getPackageInfo(1);
        boolean[] existWeapon3 = dataCache.getPackageExist(1);
        for (int index = 0; index < existWeapon3.length; index++) {
            if (existWeapon3[index] && countWeapon3[index] < 99999) {
                bufNum = (countWeapon3[index] / 99)
                        + (countWeapon3[index] % 99 > 0 ? 1 : 0);
                upperBorder = countWeapon3[index] < 99999 ? (numTool1 + bufNum)
                        : (numTool1 + 1);
                for (int continuousBorder = upperBorder; numTool1 < continuousBorder; numTool1++) {
                    _gridInfo[numTool1][0] = 3;
                    _gridInfo[numTool1][1] = index;
                    _gridInfo[numTool1][3] = numTool1 < upperBorder - 1 ? 99
                            : ((countWeapon3[index] % 99));
                    _gridInfo[numTool1][3] = countWeapon3[index] % 99 == 0 ? 99
                            : _gridInfo[numTool1][3];
                    _gridInfo[numTool1][3] = countWeapon3[index] == 99999 ? countWeapon3[index]
                            : _gridInfo[numTool1][3];
                    creatGridInfo(_gridInfo[numTool1][0], _gridInfo[numTool1][1], _gridInfo[numTool1],
                            _content, _gridName, numTool1);
                }
            }
        }
        int[] countEquip2 = dataCache.getPackageInfo(0);
        boolean[] existEquip2 = dataCache.getPackageExist(0);
        for (int index = 0; index < existEquip2.length; index++) {
            if (existEquip2[index] && countEquip2[index] < 99999) {
                bufNum = (countEquip2[index] / 99)
                        + (countEquip2[index] % 99 > 0 ? 1 : 0);
                upperBorder = countEquip2[index] < 99999 ? (numTool1 + bufNum)
                        : (numTool1 + 1);
                for (int continuousBorder = upperBorder; numTool1 < continuousBorder; numTool1++) {
                    _gridInfo[numTool1][0] = 5;
                    _gridInfo[numTool1][1] = index;
                    _gridInfo[numTool1][3] = numTool1 < upperBorder - 1 ? 99
                            : ((countEquip2[index] % 99));
                    _gridInfo[numTool1][3] = countEquip2[index] % 99 == 0 ? 99
                            : _gridInfo[numTool1][3];
                    _gridInfo[numTool1][3] = countEquip2[index] == 99999 ? countEquip2[index]
                            : _gridInfo[numTool1][3];
                    creatGridInfo(_gridInfo[numTool1][0], _gridInfo[numTool1][1], _gridInfo[numTool1],
                            _content, _gridName, numTool1);
                }
            }
        }
    }

    private void shopMenuUpdate()
    {
        if (_selShopRootMenu) {
            shopRootMenuUpdate();
            return;
        }
        switch (_shopFrame) {
            case 0:
                shopBuyMenuProcess();
                break;
            case 1:
                shopSellMenuProcess();
                break;
        }
    }

    /**
     * Keys 1 and 2 switch between buy and sell, clamped, rebuilding the list each time; key 8
     * enters the list only when it has entries; cancel leaves the shop.
     */
    private void shopRootMenuUpdate()
    {
        switch (KeyCode.getCurKey()) {
            case 1:
                _curShopItem--;
                _curShopItem = Math.max(_curShopItem, 0);
                changeShopSubMenu(_curShopItem);
                break;
            case 2:
                _curShopItem++;
                _curShopItem = Math.min(_curShopItem, _maxShopItem - 1);
                changeShopSubMenu(_curShopItem);
                break;
            case 8:
                if (!_gridNull)
                    _selShopRootMenu = false;
                break;
        }
        if (KeyCode.isPressCancelKey()) {
            _exitMenu = true;
        }
    }

    /**
     * Confirm opens a buy dialog primed with the price and the current money; shopBuy is reached
     * from shopResultHandle while _shopFrame is 0.
     */
    private void shopBuyMenuProcess()
    {
        gridMenuProcess();
        if (KeyCode.isPressConfirmKey()) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            _message.initShopStyle(0, GameParameter.STR_CONTENT[2]);
            _message.initShopBuy(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][4],
                    RoleTeamData.getInstance().getMoney());
        }
        if (KeyCode.isPressCancelKey()) {
            _selShopRootMenu = true;
        }
    }

    /**
     * The sell dialog is primed with half the price, rounded down by >> 1, and the piece count of
     * the selected cell, which is at most 99 on this list.
     */
    private void shopSellMenuProcess()
    {
        gridMenuProcess();
        if ((!_gridNull) && (KeyCode.isPressConfirmKey())) {
            _callMessage = true;
            _message = GameMessageBox.getInstance(this);
            _message.initShopStyle(0, GameParameter.STR_CONTENT[3]);
            _message.initShopSell(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][4] >> 1,
                    _gridInfo[_curGridItem + _curGridRow * _rowGridItem][3]);
        }
        if (KeyCode.isPressCancelKey()) {
            _selShopRootMenu = true;
        }
    }

    /**
     * Adds buyNum pieces and deducts price * buyNum; the list is not rebuilt because buy lists
     * show no counts.
     */
    private void shopBuy(int buyNum)
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int table = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][0];
        int inx = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1];
        int price = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][4];
        switch (table) {
            case 2:
                dataCache.consumeTool(inx, buyNum);
                break;
            case 3:
                dataCache.consumeWeapon(inx, buyNum);
                break;
            case 4:
                dataCache.consumeBomb(inx, buyNum);
                break;
            case 5:
                dataCache.consumeEquip(inx, buyNum);
                break;
        }
        dataCache.consumeMoney(-price * buyNum);
        _callConfirm = true;
    }

    /**
     * Removes sellNum pieces and pays half the price per piece, rounded down before multiplying:
     * price 151 and 3 pieces pay 75 * 3 = 225. The sell list is rebuilt because counts changed,
     * and the cursor re-clamped as in roleEquipChange.
     */
    private void shopSell(int sellNum)
    {
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int table = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][0];
        int inx = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][1];
        int price = _gridInfo[_curGridItem + _curGridRow * _rowGridItem][4];
        switch (table) {
            case 2:
                dataCache.consumeTool(inx, -sellNum);
                break;
            case 3:
                dataCache.consumeWeapon(inx, -sellNum);
                break;
            case 4:
                dataCache.consumeBomb(inx, -sellNum);
                break;
            case 5:
                dataCache.consumeEquip(inx, -sellNum);
                break;
        }
        dataCache.consumeMoney((price >> 1) * sellNum);
        int bufItem = _curGridItem;
        _maxGridItem = 0;
        initShopMenuSell();
        isGridNull();
        _curGridItem += _curGridRow * _rowGridItem;
        _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
        _curGridItem %= _rowGridItem;
        _curGridRow -= (_curGridRow > 0) && (_curGridItem != bufItem) && (bufItem == 0) ? 1 : 0;
        gridContentSub();
        _callConfirm = true;
    }

    private void paintShopMenu(Graphics g)
    {
        shopRootMenuDraw(g);
        switch (_shopFrame) {
            case 0:
                shopBuyMenuDraw(g);
                break;
            case 1:
                shopSellMenuDraw(g);
                break;
        }
    }

    /**
     * Shop entries reuse the root-bar frame scheme offset by 12: entry 0 uses frames 24 and 25,
     * entry 1 frames 26 and 27.
     */
    private void shopRootMenuDraw(Graphics g)
    {
        Function.drawBackGroud(g, 2, 10, 233, 305);
        Function.drawRootBack(g, 2, 28, 0, 0);
        for (int index = 0; index < _maxShopItem; index++) {
            if (_curShopItem == index) {
                ResourceManager._avats[80].draw(g, _rootX + index * _rootS, _rootY, ((index + 12) << 1) + 1, 0, 0);
            }
            else {
                ResourceManager._avats[80].draw(g, _rootX + index * _rootS, _rootY, (index + 12) << 1, 0, 0);
            }
        }
    }

    private void shopBuyMenuDraw(Graphics g)
    {
        gridMenuDraw(g);
        gridContentDraw(g);
    }

    private void shopSellMenuDraw(Graphics g)
    {
        gridMenuDraw(g);
        gridContentDraw(g);
    }

    /**
     * Ends a tutorial dialog or step: clears the dialog flag, hides the tutorial icon and lets the
     * scene advance its script.
     */
    public void finishHandle()
    {// 老师代码
        _callMessage = false;
        _teacher = false;
        Scene.getInstance().updateScript();
    }

    /**
     * Receives the chooser answer started by toolUse. Walks the three team slots in the same order
     * and with the same alive or dead test used to build the list, counting qualifiers until stage
     * equals indexTeam, and applies the item to that member; for rows 4 and 5 that member is also
     * moved to the focused actor's position. One piece is consumed and the grid rebuilt whether or
     * not a member matched.
     */
    public void resultHandle(int indexTeam)
    {
        _callMessage = false;
        RoleTeamData dataCache = RoleTeamData.getInstance();
        int x = Scene.getInstance().getFocusActor()._x;
        int y = Scene.getInstance().getFocusActor()._y;
        int stage = 0;
        for (int index = 0; index < 3; index++) {
            if (dataCache.getExistFlag(index)) {
                // Actors come from setHpForMainActor here but from getMainActor in toolUse; both
                // must yield the same qualifying order for indexTeam to pick the member shown.
                MainActor playerCache = Scene.getInstance().setHpForMainActor(index);
                if (_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1] <= 3) {
                    if (!playerCache.isDeathState()) {
                        if (stage == indexTeam) {
                            playerCache
                                    .setUesTool(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]);
                            _exitMenu = true;
                            _tooleUse = false;
                            break;
                        }
                        stage++;
                    }
                }
                else if ((_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1] <= 5)
                        && (playerCache != null) && (playerCache.isDeathState())) {
                    if (stage == indexTeam) {
                        playerCache.setPos(x, y);
                        playerCache
                                .setUesTool(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1]);
                        _exitMenu = true;
                        _tooleUse = false;
                        break;
                    }
                    stage++;
                }
            }
        }
        dataCache.consumeTool(_gridInfo[_curGridItem + _curGridRow * _rowGridItem][1], -1);
        int bufItem = _curGridItem;
        _maxGridItem = 0;
        initToolMenu();
        isGridNull();
        gridContentSub();
        _curGridItem += _curGridRow * _rowGridItem;
        _curGridItem = Math.min(_curGridItem, _maxGridItem - 1);
        _curGridItem %= _rowGridItem;
        _curGridRow -= (_curGridRow > 0) && (_curGridItem != bufItem) && (bufItem == 0) ? 1 : 0;
    }

    /**
     * Reopens the dialog as a single page with the given text and refreshes SceneUI's info so the
     * new counts show after it closes.
     */
    public void buySuccessedTip(String tip)
    {
        _callMessage = true;
        _message = GameMessageBox.getInstance(this);
        _message.initSinglePageStyle(0, 0, tip, 0);
        SceneUI.getInstance().toolMenuInfo();
    }

    /**
     * Dispatches an accepted dialog by view: slot swap, item use or quick buy on the six-page
     * menu, task acceptance in state 1, buy or sell in the shop. For purchases and sales the
     * transaction is applied with buyNum first, then a value above 0 selects the success text and
     * 0 or less the failure text.
     */
    public void shopResultHandle(int buyNum)
    {
        _callMessage = false;
        switch (_state) {
            case 0:
                switch (_frame) {
                    case 0:
                        roleEquipChange();
                        break;
                    case 2:
                        toolUse();
                        break;
                    case 5:
                        soonMenuConfirm(buyNum);
                        if (buyNum > 0) {
                            buySuccessedTip("Mua th\u00e0nh c\u00f4ng");
                        }
                        else
                            buySuccessedTip("Mua th\u1ea5t b\u1ea1i");
                        break;
                }
                break;
            case 1:
                achieveTask();
                break;
            case 2:
                switch (_shopFrame) {
                    case 0:
                        shopBuy(buyNum);
                        if (buyNum > 0) {
                            buySuccessedTip("Mua th\u00e0nh c\u00f4ng");
                        }
                        else
                            buySuccessedTip("Mua th\u1ea5t b\u1ea1i");
                        break;
                    case 1:
                        shopSell(buyNum);
                        if (buyNum > 0) {
                            buySuccessedTip("B\u00e1n th\u00e0nh c\u00f4ng");
                        }
                        else
                            buySuccessedTip("B\u00e1n th\u1ea5t b\u1ea1i");
                        break;
                }
                break;
        }
    }

    /**
     * Dismissing a dialog only closes it; cursor and data stay unchanged.
     */
    public void cancelHandle()
    {
        _callMessage = false;
    }

    /**
     * Starts a tutorial step. For mainTag 5 or less the six-page menu is reopened on that page; on
     * page 0, subTag 0 focuses the member row and 1 the slot row. The cursor goes to the appointed
     * item: a slot index on the slot row (5 gives row 1, column 1), otherwise the last grid entry
     * whose table row equals appointItem. appointKey -1, 0 and 1 become 0, 16 and 524288; other
     * values are kept as given.
     */
    public void teaching(int mainTag, int subTag, int appointItem, int appointKey)
    {
        if (mainTag <= 5) {// 老师指定的根目录号
            init(0);
            changeSubMenu(mainTag);
        }
        _appointRoot = mainTag;// 老师指定的根目录号
        _appointItem = subTag;// 老师指定的子目录号
        if (_appointRoot == 0)// 角色信息根目录
        {
            switch (_appointItem) {
                case 0:
                    _selRootMenu = false;
                    _selRoleMenu = true;
                    _selRoleEquipMenu = false;
                    break;
                case 1:
                    _selRootMenu = false;
                    _selRoleMenu = false;
                    _selRoleEquipMenu = true;
                    break;
            }
        }
        _appointIndex = appointItem;// 老师指定的项目的索引
        if (_appointRoot != 0)// 不是角色信息根目录
        {
            // The loop has no break, so when one row fills several cells (stacks over 99) the
            // cursor lands on the last of them.
            for (int index = 0; index < _gridInfo.length; index++) {// 寻找道具，装备 用
                if (_gridInfo[index][1] == _appointIndex) {
                    _curGridItem = (index) % _rowGridItem;
                    _curGridRow = (index) / _rowGridItem;
                }
            }
        }
        else if (_selRoleEquipMenu) {
            _curRoleEquipItem = _appointIndex % _rowRoleEquipItem;
            _curRoleEquipRow = _appointIndex / _rowRoleEquipItem;
        }
        else {
            if ((!_selRoleMenu) && (!_selRootMenu)) {
                for (int i = 0; i < _gridInfo.length; i++) {// 寻找道具，装备 用
                    if (_gridInfo[i][1] == _appointIndex) {
                        _curGridItem = i % _rowGridItem;
                        _curGridRow = i / _rowGridItem;
                    }
                }
            }
        }
        _appointKey = appointKey;
        switch (_appointKey) {
            case -1:
                _appointKey = 0;
                break;
            case 0:
                _appointKey = 16;
                break;
            case 1:
                _appointKey = 524288;
                break;
        }
        _teaching = true;
    }

    /**
     * Shows tutorial text in a dialog at 60, 260 and sets the tutorial-dialog flag, which shows
     * the icon and makes teachUpdate filter keys until finishHandle clears it.
     */
    public void teachingDialog(String txt)
    {
        _callMessage = true;
        _teacher = true;
        _message = GameMessageBox.getInstance(this);
        _message.initDialogStyle(60, 260, null, txt);
    }

    /**
     * Only switches GameMainLogic to state 1; unlike isExitUI it neither changes the scene state
     * nor closes the UI.
     */
    public void teachingExit()
    {
        GameMainLogic.getInstance().changeState((byte) 1);
    }
}
