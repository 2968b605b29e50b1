/*
 * Runs a shop screen over a Goods source, and draw is called once per frame to paint the goods
 * list and then handle the keys of the current state. In the browse state the player moves a
 * selection through the goods, which are split into pages of _maxItemNumPerPage rows. Confirm
 * opens the deal state, where an amount between the goods' minimum and maximum is picked and
 * passed to Goods.validateDeal. A non-null result is shown in a message box, and the box's
 * finishHandle callback rebuilds the lists and returns to browsing. reset is the shared step that
 * reloads names, second-column text, descriptions and money from Goods and RoleTeamData after each
 * change.
 */
package com.obvilio.other;

import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class Shop implements MessageBoxHandler, MenuHandler {

    RoleTeamData _teamData;
    private String _money;         
    private String[] _goodsInfo;
    private int _startX;           
    private int _startY;
    private int _descriptionX;     
    private int _descriptionY;
    private int _descriptionH;     
    private String[] _curPageItem; 
    private String[] _curPageItemInfo;
    private String[] _allItem;     
    private String[] _allItemInfo; 
    private int _itemSpaceY;       
    /**
     * Index into _allItem across all pages. It is clamped to _itemNum - 1 by reset, so it becomes
     * -1 when there are no goods.
     */
    private int _curItemIndex;     
    /**
     * Row of _curItemIndex within its page (_curItemIndex % _maxItemNumPerPage), used as the
     * highlighted row when drawing.
     */
    private int _curItemIndexInPage; 
    private int _editH;            
    private int _itemSpace;
    private int _maxItemNumPerPage; 
    /**
     * Count of goods shown by the list. initCurrentPage also writes it, so the page-based code and
     * the list code share this value.
     */
    private int _itemNum;          
    private int _maxPage;          
    private int _curPage;          
    private int _curPageItemNum;   
    /**
     * Page label such as "2/3", rebuilt by initChangePage and drawn by paintCommon.
     */
    private String _showPage;      
    private String[] _titles;
    private int _curTitleIndex;
    byte[][] _thingInfo;
    String[] _ItemDescription;

    private int _descriptionPosX;
    private int _descriptionPosY;
    private int _descriptionEndPosX;
    private int _goodsNamePosX;
    private int _goodsPricePosX;
    private int _titlePosY;
    private int _goodsStartPosY;
    private int _goodsShowNumInPage;
    private int _goodsSpace;
    private int _moneyPosY;
    private int _moneyPosX;
    private int _dealFrameX;
    private int _dealFrameY;
    private int _dealFrameW;
    private int _dealFrameH;
    private int _holdInfoY;
    private int _priceInfoY;
    private int _numInfoY;

    private int _selectTitle = 0; 
    
    private static final int C_STATE_BROWSE = 0; 
    private static final int C_STATE_DEAL = 1; 
    private static final int C_STATE_TIP = 2; 
    /**
     * One of C_STATE_BROWSE, C_STATE_DEAL or C_STATE_TIP, and it selects what draw handles each
     * frame.
     */
    private int _state; 
    
    private Goods _goods;
    
    private int _pageIndex; 
    private int _pageNum; 
    private int _itemIndex; 
    
    protected int _goodsNum; 
    
    private String _descriptionInfo; 
    
    /**
     * Amount chosen in the deal state. changeToDeal starts it at _minNum, and the deal keys keep
     * it within _minNum.._maxNum.
     */
    protected int _currentNum; 
    
    private int _minNum; 
    private int _maxNum; 
    
    Menu _menu;
    MessageBox _message; 

    GameMainLogic _mainLogic;
    
    private void format() {
        _startX = 16;
        _itemSpaceY = Function.C_WORD_SPACE_Y;
        _startY = Function.C_WORD_H + 30;
        _editH = 105;

        // Rows that fit in the 105-pixel list area. For example, a row spacing of 21 gives 5 rows.
        // It must be non-zero, because reset and initChangePage divide by it.
        _maxItemNumPerPage = _editH / _itemSpaceY; 
        _curPageItem = new String[_maxItemNumPerPage]; 
        
        _descriptionX = 32;
        _descriptionY = 177;
        // Height left for the rolling description below y 177 on a 240-pixel screen, which is 58
        // pixels minus one word height.
        _descriptionH = 240 - _descriptionY - 5 - Function.C_WORD_H;
        
    }

    private void initChangePage() {
        // Pages are 1-based. With 5 rows per page, item 10 gives 10 / 5 + 1 = page 3. With no
        // goods, _curItemIndex is -1 and Java division truncates to 0, so this still gives page 1.
        _curPage = _curItemIndex / _maxItemNumPerPage + 1; 
        int endItemNumInPage;
        // An item count that divides evenly fills the last page. Zero items still count as one
        // page, so the label reads "1/1".
        if (_itemNum % _maxItemNumPerPage == 0) { 
            _maxPage = _itemNum / _maxItemNumPerPage;
            if(_itemNum <= 0){ 
            	_maxPage = 1;
            }
            endItemNumInPage = _maxItemNumPerPage;
        } else {
            // For example, 12 items at 5 per page give 3 pages, and the last page holds 12 % 5 = 2
            // items.
            _maxPage = _itemNum / _maxItemNumPerPage + 1; 
            endItemNumInPage = _itemNum % _maxItemNumPerPage; 
        }
        StringBuffer sf = new StringBuffer();
        sf.append(_curPage).append("/").append(_maxPage); 
        _showPage = sf.toString();

        if (_curPage == _maxPage) { 
            _curPageItemNum = endItemNumInPage;
        } else {
            _curPageItemNum = _maxItemNumPerPage;
        }

        // With no goods, the label and counts are set but the page arrays are left as they were,
        // because paintCommon draws the empty message instead.
        if(_itemNum <= 0){
        	return;
        }
        
        _curPageItem = new String[_curPageItemNum]; 
        _curPageItemInfo = new String[_curPageItemNum]; 
        // Copies the slice of the full lists that belongs to the current page. For page 3 of the
        // example this is indices 10 and 11.
        int i = (_curPage - 1) * _maxItemNumPerPage;
        int j = i + _curPageItemNum;
        int l = 0;
        for (; i < j; i++, l++) { 
        	_curPageItem[l] = _allItem[i]; 
        	_curPageItemInfo[l] = _allItemInfo[i];
        }
    }    
    

    private final void calculateShowFormat() {

        _goodsNamePosX = 32;
        _goodsPricePosX = 256; 
        int titleY = 32 + Function.C_WORD_H;
        int goodsStartPosY = titleY + Function.C_WORD_H;
        _titlePosY = titleY;

        _moneyPosY = 5;
        _moneyPosX = 320 - 9 - Function.C_WORD_W * 4;

        _goodsSpace = Function.C_WORD_H; 
        
        // A value divided by itself, so exactly one goods row per page in the _pageIndex layout.
        // The start Y is pushed down by half a word height.
        int maxGoodsNum = _goodsSpace / _goodsSpace; 
        int totleUsedH = maxGoodsNum * _goodsSpace;
        _goodsStartPosY = goodsStartPosY + (totleUsedH >> 1);
        _goodsShowNumInPage = maxGoodsNum;
       
        _dealFrameW = 160;
        _dealFrameH = Function.C_WORD_H * 5;
        // Centres a 160-pixel-wide box of five word heights on the 320x240 screen, at x 80.
        _dealFrameX = (320 - _dealFrameW) >> 1;
        _dealFrameY = (240 - _dealFrameH) >> 1;

        int spaceH = Function.C_WORD_SPACE_Y;
        _holdInfoY = 78;
        _priceInfoY = _holdInfoY + spaceH;
        _numInfoY = _priceInfoY + spaceH;
        
        _selectTitle = 0;
    }

    public final void draw(Graphics g) {
        // The common list is painted before the keys are read, so a key press shows on the next
        // frame.
        paintCommon(g);

        g.setClip(0, 0, 320,240); 
        switch (_state) { 
        case C_STATE_BROWSE:
            keyRespondForBrowse();
            Function.drawSoftItem(g,21);
            
            break;
        case C_STATE_DEAL:
            _menu.draw(g);
            paintDeal(g);
            keyRespondForDeal();
            Function.drawSoftItem(g,21);
            break;
            
        case C_STATE_TIP:
            paintTip(g);
            break;
            
        }
    }

    private final void exit() {
        GameMainLogic.getInstance().recoverPreState();

    }

    /**
     * Called by the message box when it closes. reset reloads the goods and already switches back
     * to browsing.
     */
    public void finishHandle(int messageBoxIndex) {
        _message = null;
        reset();
        switch (_state) { 
        case C_STATE_TIP:
            changeToBrowse();
            break;
        }
    }

    private final int getChooseGoodInx() {
        return _curItemIndex;
    }

    /**
     * Steps run in a fixed order. format must run before reset because reset divides by
     * _maxItemNumPerPage. _curItemIndex is then set to 0 again, after reset may have clamped it to
     * -1.
     */
    private final void init(Goods g) {
        _goods = g;
        
        format();
        reset();

        calculateShowFormat();

        _mainLogic = GameMainLogic.getInstance();

        _curItemIndex = 0;
        _curItemIndexInPage = 0;
    }

    private final void reset() {

        initGoodsInfo();
        // Rebuilds all lists from Goods on each call, so counts, names and money reflect the
        // latest deal.
        _allItem = new String[_goodsNum];   
        _allItemInfo = new String[_goodsNum];
        _ItemDescription = new String[_goodsNum];
        for (int i = 0; i < _goodsNum; i++) { 
            _goodsInfo = _goods.getGoodsInfo(i);   
            _allItem[i] = _goodsInfo[0];          
            _allItemInfo[i] = _goodsInfo[1];
            _ItemDescription[i] = _goods.getDescription(i);
        }

        _itemNum = _allItem.length;
        
        // Keeps the selection valid when the list shrinks. For example, with index 7 and only 7
        // goods left, the index becomes 6.
        _curItemIndex = Math.min(_curItemIndex, _itemNum - 1);
        _curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
        _teamData = RoleTeamData.getInstance();
        _money = Integer.toString(_teamData.getMoney());
        
        initChangePage();
        updateDescriptionInfo();

        changeToBrowse();
    }

    private final void initGoodsInfo() {
        _goods.initGoodsInfo();
        _goodsNum = _goods.getGoodsNum();
    }

    private final void formatGoodsInfo() {
        formatPage();
        _pageIndex = 0;
        _itemIndex = 0;
        initCurrentPage();

        updateDescriptionInfo();
    }

    private final void formatPage() {
        _pageNum = _goodsNum / _goodsShowNumInPage;
        if (_goodsNum % _goodsShowNumInPage != 0) {
            _pageNum++;
        }
    }

    private final void changeToBrowse() {
        _state = C_STATE_BROWSE;
    }

    private final boolean isEmpty() {
        return _goodsNum == 0;
    }

    /**
     * Does nothing when there are no goods. Otherwise it reads the amount limits for the selected
     * goods and opens a menu with three empty entries as the deal frame.
     */
    private final void changeToDeal() {
        if (isEmpty()) {
            return;
        }

        _state = C_STATE_DEAL;
        
        int index = getChooseGoodInx();
        _minNum = _goods.getDealMinNum(index);
        _maxNum = _goods.getDealMaxNum(index);
        _currentNum = _minNum;
        
        _menu = Menu.getInstance(this);
        String[] text = {
            "", "", "" };
        _menu.initUserdefinedStyle(text, false);
    }

    /**
     * reset runs first and sets the browse state, so the tip state must be set after it.
     */
    private final void changeToSuccess(String text) {
        reset();
        
        _state = C_STATE_TIP;
        _message = MessageBox.getInstance(this);
        _message.initSucceedStyle(text);
    }

    private final void updateDescriptionInfo() {
        if (isEmpty()) {
            _descriptionInfo = GameParameter.C_INFO[3];
        } else {
            int index = getChooseGoodInx();
            _descriptionInfo = _goods.getDescription(index);
            
            // Sets up a run that starts at x 320 and ends once the text's full width has passed
            // left of x 0.
            _descriptionEndPosX = -GameMainLogic.getInstance()
                    .getCurrentFont().stringWidth(_descriptionInfo);
            _descriptionPosX = 320;
        }
    }

    /**
     * Counts the goods on page _pageIndex. The last page may hold fewer than _goodsShowNumInPage.
     */
    private final void initCurrentPage() {
        _itemIndex = 0;

        int index = _pageIndex * _goodsShowNumInPage;
        if (index + _goodsShowNumInPage > _goodsNum) { 
            _itemNum = _goodsNum - index;
        } else {
            _itemNum = _goodsShowNumInPage;
        }
    }

    /**
     * On confirm, the deal is validated, the menu is dropped and the data is reloaded, unless
     * changeToSuccess already reloaded it for the tip.
     */
    private final void keyRespondForDeal() {
        GameMainLogic control = GameMainLogic.getInstance();
        if (control.isPressConfirmKey()) {

            dealHandle();
            
            cancelHandle();

            if (_state != C_STATE_TIP) {
                reset();
            }
            control.resetCurKey();
            return;
        }
        if (control.isPressCancelKey()) {
            changeToBrowse();
            cancelHandle();
            control.resetCurKey();
            return;
        }

        int key = control.getCurKey();

        // The key is cleared before it is applied, so each press changes the amount once.
        control.resetCurKey();
        // Right adds one, up adds ten and left removes one; the amount always stays between
        // _minNum and _maxNum.
        switch (key) {
        case GameMainLogic.KEY_RIGHT:
            _currentNum = Math.min(++_currentNum, _maxNum); 
            break;
        case GameMainLogic.KEY_UP:
            _currentNum = Math.min(_currentNum + 10, _maxNum); 
            break;
        case GameMainLogic.KEY_LEFT:
            _currentNum = Math.max(--_currentNum, _minNum); 
            break;

        }
    }

    private final void dealHandle() {
        // A null text from Goods returns straight to browsing. Any other text is shown in the
        // message box.
        String text = _goods.validateDeal(getChooseGoodInx(), _currentNum);

        if (text == null) {
            changeToBrowse();
        } else {
            changeToSuccess(text);
        }
    }

    private final void keyRespondForBrowse() {
        GameMainLogic control = GameMainLogic.getInstance();
        if (control.isPressConfirmKey()) {
            // Confirm does nothing on an empty shop.
            if(_itemNum <= 0){
            	return;
            }
            changeToDeal();
            control.resetCurKey();
            return;
        }
        if (control.isPressCancelKey()) {
            exit();
            control.resetCurKey();
            return;
        }
        if(_itemNum <= 0){
        	return;
        }
        if(control.isPressPrePageKey()){
        	// Jumps back one page's worth of items. Below zero it wraps to the last item: with 12
        	// items and 5 per page, index 2 goes to -3 and then to 11.
        	_curItemIndex -= _maxItemNumPerPage;
        	if(_curItemIndex < 0){
        		_curItemIndex = _itemNum - 1;
        	}
        	_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
        	initChangePage();
        	// Called after every change of selection, before the next frame draws the description.
        	Function.resetDrawStringsY();
        	control.resetCurKey();
        	return;
        }else if(control.isPressNextPageKey()){
        	// Jumps forward one page's worth of items. Past the end it wraps to item 0: index 8
        	// goes to 13 and then to 0.
        	_curItemIndex+=_maxItemNumPerPage;
        	if(_curItemIndex > _itemNum - 1){
        		_curItemIndex = 0;
        	}
        	_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
        	initChangePage();
        	Function.resetDrawStringsY();
        	control.resetCurKey();
        	return;
        }
        
        int key = control.getCurKey();
        control.resetCurKey();
        switch (key) {
        case GameMainLogic.KEY_UP:
        	if(_itemNum <= 0){
        		return;
        	}
            previousItem();
            initChangePage();
            Function.resetDrawStringsY();
            break;
        // Left and right step _pageIndex, which follows the one-goods-per-page layout of
        // calculateShowFormat, not _curPage.
        case GameMainLogic.KEY_LEFT:
            previousPage();
            Function.resetDrawStringsY();
            break;
        case GameMainLogic.KEY_RIGHT:
            nextPage();
            Function.resetDrawStringsY();
            break;
        case GameMainLogic.KEY_DOWN:
        	//如果没有任何项目,则返回
        	if(_itemNum <= 0){
        		return;
        	}
        	nextItem();
        	initChangePage();
        	Function.resetDrawStringsY();
            break;
        }
    }

    private final void previousPage() {
        if (isExistPreviousPage()) {
            _pageIndex--; 
            initCurrentPage();
            updateDescriptionInfo();
        }
    }

    private final boolean isExistPreviousPage() {
        return _pageIndex > 0;
    }

    private final void nextPage() {
        if (isExistNextPage()) {
            _pageIndex++;
            initCurrentPage();
            updateDescriptionInfo();
        }
    }

    private final boolean isExistNextPage() {
        // _pageNum comes from formatPage. When it is 0, this never holds.
        return _pageIndex < _pageNum - 1;
    }
    
    /**
     * Steps back one item and wraps from the first item to the last.
     */
    public void previousItem() {
    	_curItemIndex--;
    	if(_curItemIndex < 0){
    		_curItemIndex = _itemNum - 1;
    	}
    	_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
    }

    private final boolean isExistPreviousItem() {
        return _itemIndex > 0;
    }
    
    /**
     * Steps forward one item and wraps from the last item to the first.
     */
    public void nextItem() {
    	_curItemIndex++;
    	if(_curItemIndex >= _itemNum){
    		_curItemIndex = 0;
    	}
    	_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
    }

    private final boolean isExistNextItem() {
        return _itemIndex < _itemNum - 1;
    }

    private final void paintCommon(Graphics g) {
        g.setClip(0, 0, 320,240);

        // Background with money and the "page/pages" label, then the title from _titles at
        // _curTitleIndex.
        Function.drawBK(g, true, true, true, _money, _showPage);
        
        Function.drawTitle(g, _curTitleIndex, _titles);
        
        g.setClip(0, 0, 320,240);
        
        if(_itemNum <= 0){
        	g.setColor(0x00000000);
        	Function.drawString(g, GameParameter.NOTHING, 160, 120, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        
        // Two columns over the same rows: first-column text left-aligned at x 16 and second-column
        // text right-aligned at x 304. Both highlight the row _curItemIndexInPage.
        Function.drawItem(g, _startX, _startY, _curPageItem, _itemSpaceY, _curItemIndexInPage, Graphics.LEFT| Graphics.TOP);
        Function.drawItem(g, 320 - _startX, _startY, _curPageItemInfo, _itemSpaceY, _curItemIndexInPage, Graphics.RIGHT | Graphics.TOP);
        
        // The description is indexed by the global _curItemIndex, not by the row on the page.
        Function.drawRollStrings(g, _ItemDescription[_curItemIndex], _descriptionX, _descriptionY, _itemSpaceY, _descriptionH, Function.C_WORD_W, 0);
    }

    /**
     * Draws page arrows according to whether _pageIndex has a page before or after it.
     */
    private final void paintArrow(Graphics g) {
        
        Function.drawArrow(g, 0, 0, 320, 240, 
                isExistPreviousPage(), isExistNextPage());
    }

    private final void paintBaseInfo(Graphics g) {
        g.setClip(0, 0, 320,240); 
        g.setColor(0x00fdfdfd);
        
        int startColor = 0x00996633;
        int endColor = 0x00ffff99;
        Function.draw3DString(g, GameParameter.C_INFO[1], _goodsNamePosX, _titlePosY, Graphics.LEFT | Graphics.TOP, startColor, endColor);
        Function.draw3DString(g, GameParameter.C_INFO[2], _goodsPricePosX, _titlePosY, Graphics.HCENTER | Graphics.TOP, startColor, endColor);
        RoleTeamData roleTeam = RoleTeamData.getInstance();
        g.setColor(0);
        Function.drawString(g, String.valueOf(roleTeam.getMoney()),
                _moneyPosX, _moneyPosY, Graphics.TOP | Graphics.LEFT);
        
        Function.drawSoftKey(g, 0, 0, 320, 240,
                true, true);
    }

    private final void paintGoodsInfo(Graphics g) {
        // Draws the goods of page _pageIndex only. The row at _itemIndex is red and the others are
        // black.
        int startPageItemIndex = _pageIndex * _goodsShowNumInPage; 
        int currPageItemIndex = startPageItemIndex; 
        int endPageItemIndex = startPageItemIndex + _itemNum; 

        int chooseIndex = startPageItemIndex + _itemIndex; 
        int drawY = _goodsStartPosY; 
        int goodsSpace = _goodsSpace; 
        
        int goodsNameX = _goodsNamePosX; 
        int goodsPiceX = _goodsPricePosX; 

        g.setClip(0, 0, 320,240);
        for (; currPageItemIndex != endPageItemIndex; currPageItemIndex++) {

            g.setColor(currPageItemIndex == chooseIndex ? 0x00ee0000
                    : 0x00000000);

            String[] goodsInfo = _goods.getGoodsInfo(currPageItemIndex);
            Function.drawString(g, goodsInfo[0], goodsNameX, drawY, Graphics.LEFT | Graphics.TOP);
            Function.drawString(g, goodsInfo[1], goodsPiceX, drawY,
                    Graphics.HCENTER | Graphics.TOP);

            drawY += goodsSpace;

        }

        g.setColor(0x00000000);
        int startX = 160 - Function.C_WORD_W;
        int endY = 240 - Function.C_WORD_H + 5;
        // Frame counter that runs 1 to 11 and then wraps to 0. For counts 6 to 11, _space is 6
        // pixels wider than three word widths.
        _time++;
        _space = Function.C_WORD_W * 3;
        if(_time > 5){
        	if(_time > 10){
        		_time = 0;
        	}
        	startX -= 3;
        	_space += 6;
        }
        
    }
    
    private int _time = 0;
    private int _space = 0;
    
    private final void paintBK(Graphics g) {
        
        String[] softKeyLS = new String[1];

        Function.fillScreen(g, 0, 0, 240, 320, 0x00654321);
        
        // Chooses one of two fixed soft-key labels by _selectTitle. The label array is local to
        // this method.
        if (_selectTitle == 0) {
            softKeyLS[0] = "\u4ea4\u6613";
        } else {
            softKeyLS[0] = "\u5546\u4eba";
        }
    }

    private final void paintDescription(Graphics g) {
        
    }

    private final void paintDeal(Graphics g) { 
        g.setClip(0, 0, 320, 240); 
        g.setColor(0);

        int chooseInx = getChooseGoodInx(); 
        int x = 320 >> 1;
        
        // Goods supplies three lines for the chosen item and amount, drawn at the hold, price and
        // amount rows. Arrows are drawn around the amount.
        String[] info = _goods.getDealInfo(chooseInx, _currentNum);

        Function.drawString(g, info[0], x, _holdInfoY, Graphics.TOP | Graphics.HCENTER);
        Function.drawString(g, info[1], x, _priceInfoY, Graphics.TOP | Graphics.HCENTER);
        Function.drawString(g, info[2], x, _numInfoY, Graphics.TOP | Graphics.HCENTER);
        Function.drawArrow(g, x, _numInfoY,20, Function.C_WORD_H, true, true);
    }

    private final void paintTip(Graphics g) {
        _message.draw(g);
    }

    public Shop(Goods g) {
        init(g); 
    }

    /**
     * Releases the deal menu. It is called after both confirm and cancel in the deal state.
     */
    public void cancelHandle() {
        _menu = null;
    }

    /**
     * Menu callbacks with empty bodies. Deal input is read directly from the keys in
     * keyRespondForDeal.
     */
    public void resultHandle(int currentItemIndex) {
    	
    }

    
    public void shortcutKeyHandle(int index) {
    }
    
    /**
     * Shows one title from SHOPTITLES. Values outside 0 to 4 leave _titles unchanged, which stays
     * null if it was never set.
     */
    public void setShopTitle(int data) {
    	switch(data){
    	case 0:
    		_titles = new String[]{GameParameter.SHOPTITLES[0]};
    		break;
    	case 1:
    		_titles = new String[]{GameParameter.SHOPTITLES[1]};
    		break;
    	case 2:
    		_titles = new String[]{GameParameter.SHOPTITLES[2]};
    		break;
    	case 3:
    		_titles = new String[]{GameParameter.SHOPTITLES[3]};
    		break;
    	case 4:
    		_titles = new String[]{GameParameter.SHOPTITLES[4]};
    		break;
    	}
    	
    }
     
    
    

    /**
     * Adds one each of three fixed thing ids to the team.
     */
    public void getPriceGoods() {
 
    	RoleTeamData teamData = RoleTeamData.getInstance();
    	teamData.increaseThing(4, 1);
    	teamData.increaseThing(8, 1);
    	teamData.increaseThing(46, 1);
    
    }
    /**
     * Adds one each of four fixed equipment ids to the team.
     */
    public void getEquip(){
    	
    	RoleTeamData teamData = RoleTeamData.getInstance();
    	teamData.increaseEquip(44, 1);
    	teamData.increaseEquip(52, 1);
    	teamData.increaseEquip(59, 1);
    	teamData.increaseEquip(66, 1);
    }

}
