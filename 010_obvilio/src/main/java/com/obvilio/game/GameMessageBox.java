/*
 * Shows one modal box at a time on a 240x320 screen, in one of four styles: a paged speech bubble
 * with text typed out, a centred info page, a shop quantity picker, or a list choice. Each init
 * method sets the style and layout fields. The game loop then calls update for keys and draw for
 * painting, and both dispatch on _style. Closing the box goes through one of the notify methods,
 * which clears the handler and then calls back the MessageBoxHandler given to getInstance. A
 * single shared instance keeps its fields between uses.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.engine.Avatar;
import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;

import javax.microedition.lcdui.Graphics;

class GameMessageBox {
	/**
	 * Instances come only from getInstance, so all callers share one box.
	 */
	private GameMessageBox() {
	}

	//绘图：
	public final void draw(Graphics g) {
		switch (_style) {
			case DIALOG_STYLE: {
				paintForDialogStyle(g);
			}
			break;
			case SINGLE_PAGE_STYLE: {
				paintForSinglePageStyle(g);
			}
			break;
			case SHOP_STYLE: {
				drawShopMessage(g);
			}
			break;
			case CHOOSE_STYLE: {
				drawChoose(g);
			}
			break;
		}
	}

	//逻辑更新:
	public final void update() {
		switch (_style) {
			case DIALOG_STYLE: {
				keyRespondForDialogStyle();
			}
			break;
			case SINGLE_PAGE_STYLE: {
				keyRespondForSinglePageStyle();
			}
			break;
			case SHOP_STYLE: {
				keyForShop();
			}
			break;
			case CHOOSE_STYLE: {
				keyForChoose();
			}
			break;
		}
	}

	//对话类型 的数据：-------------------------------------------------------------------------
	//初始化：
	public final void initDialogStyle(int truex,int y, String title, String dialog) {
		// This must run before the Y assignment below: it sets _dialogFrameH and a bottom-aligned
		// _dialogFrameY, but that Y is then replaced by |y|.
		calculateFormatForDialog();
		_style = DIALOG_STYLE;
		_actorTrueX = truex;
		// An actor at least 60 pixels from the right edge gets the frame 24 pixels left of it,
		// otherwise 40, so the bubble stays nearer the screen.
		if (240-Math.abs(truex)>=60) {
			_dialogFrameX = Math.abs(truex)-12-12;
		}else {
			_dialogFrameX = Math.abs(truex)-40;
		}
		_dialogFrameY = Math.abs(y);
		int frmWidth = 120;
		// The frame is 120 pixels wide, so this is whole characters per line. Later code uses one
		// fewer per line when splitting and drawing.
		_dialogWordNumInLine = frmWidth / Function.C_WORD_W;//一行可放字数
		//1:设置每行显示字数:
		deivideDialog(dialog);
		startupDialog();
	}

	//分割成行
	private final void deivideDialog(String dialog) {
		// Splits the converted text into _dialogContext, one string per page, using
		// (_dialogWordNumInLine - 1) characters per line. For example, with 10 per line and a
		// 40-character text, getLineNum gives 5 lines, getPageNum gives pages of 3 and 2 lines,
		// page 0 is chars 0..27 and page 1 is chars 27..40.
		dialog = Function.initWordOffset(dialog);//对话中部分字符被特殊处理：
		int lineNum = getLineNum(dialog);
		_pageShow = new int[lineNum];
		getPageNum(lineNum);

		//下行
		int endPos = 0;
		int beginPos = endPos;
		int len = dialog.length();
		int page = 0;
		do {
			// Math.min keeps the last page from running past the text end.
			endPos = Math.min(beginPos + (_dialogWordNumInLine - 1) * _pageShow[page], len);
			_dialogContext[page++] = dialog.substring(beginPos, endPos);
			beginPos = endPos;
		} while (beginPos < len);
	}

	private int getLineNum(String dialog) {
		int dialogLen = dialog.length();
		int lineNum = 0;
		// Ceiling division of length by characters per line: 27 chars at 9 per line gives 3, and
		// 28 gives 4.
		if (dialogLen % (_dialogWordNumInLine - 1) == 0) {
			lineNum = dialogLen / (_dialogWordNumInLine - 1);
		} else {
			lineNum = dialogLen / (_dialogWordNumInLine - 1) + 1;
		}

		return lineNum;
	}

	/**
	 * Fills _pageShow with PER_PAGE_LINE for each full page and the remainder for the last, and
	 * counts the pages in _dialogPageNum. For 7 lines that gives 3, 3, 1. For 6 lines it gives 3,
	 * 3 with no empty page, because the loop ends once pageOver reaches lineNum.
	 */
	private void getPageNum(int lineNum) {
		int pageOver = 0;
		_dialogPageNum = 0;
		do {
			int t = lineNum - pageOver;
			if (t / PER_PAGE_LINE == 0) {
				_pageShow[_dialogPageNum] = lineNum % (PER_PAGE_LINE);
				_dialogPageNum++;
				break;
			}
			_pageShow[_dialogPageNum] = PER_PAGE_LINE;
			_dialogPageNum++;
			pageOver = _dialogPageNum * PER_PAGE_LINE;
		} while (pageOver<lineNum);
	}

	//显示对话：初始化
	private final void startupDialog() {
		// Starting at -1 lets nextPage move to page 0 and reset the reveal state in one place.
		_dialogPage = -1;
		nextPage();
	}

	//下一页
	private final void nextPage() {
		_dialogPage++;
		// The reveal restarts for each page. _isCurrentPageFinish stays false until
		// drawDialogContent reports the whole page drawn.
		_dialogWordOffset = 0;
		_isCurrentPageFinish = false;
	}

	//还有下一页:
	public final boolean isExistNextPage() {
		return _dialogPage < _dialogPageNum - 1;
	}

	//构建对话框矩形
	private final void calculateFormatForDialog() {
		int frmHeight = Function.C_WORD_H+Function.C_WORD_H;
		try {
			//1:
			_dialogFrameH =  frmHeight;
			_dialogFrameY = 320 - _dialogFrameH;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//绘图：
	private final void paintForDialogStyle(Graphics g) {
		drawFrame(g);
		drawDialogContent(g);
	}

	//绘制对话框
	private final void drawFrame(Graphics g) {
		// The box height follows the line count of the current page. The top edge is baseY -
		// C_WORD_H * lines, so a 1-line page gives a shorter bubble than a 3-line one.
		g.setClip(0, 0, 240, 320);
		int x = _dialogFrameX;
		int y = _dialogFrameY;
		int startX = getFrameStartX(x);
		// An actor off either side of the screen moves the bubble tail to a fixed point at y 160,
		// at the left (30) or the right (180).
		if (_actorTrueX<0) {
			x = 30;
			y = 160;
		}else
			if (_actorTrueX>240) {
				x = 240-60;
				y = 160;
			}
		int baseY = y - 14;
		g.setColor(0xffffff);
		// The white body, the two 8-pixel side strips and the four sprite-83 corner pieces are
		// drawn at offsets that line up with the 120-pixel text area.
		g.fillRect(
				startX+8, 
				baseY-11-Function.C_WORD_H*(_pageShow[_dialogPage]),
				120+2, 
				11*2+Function.C_WORD_H*(_pageShow[_dialogPage]));
		g.fillRect(
				startX, 
				baseY-Function.C_WORD_H*(_pageShow[_dialogPage]),
				8, 
				Function.C_WORD_H*(_pageShow[_dialogPage]));
		g.fillRect(
				startX+120+10, 
				baseY-Function.C_WORD_H*(_pageShow[_dialogPage]),
				8, 
				Function.C_WORD_H*(_pageShow[_dialogPage]));
		ResourceManager._spts[83].draw(
				g, 
				startX, 
				baseY-11-Function.C_WORD_H*(_pageShow[_dialogPage]), 
				0, 
				0, 
				Graphics.LEFT|Graphics.TOP);
		ResourceManager._spts[83].draw(
				g, 
				startX, 
				baseY+11, 
				0x40000000, 
				0, 
				Graphics.LEFT|Graphics.TOP);
		ResourceManager._spts[83].draw(
				g, 
				startX+120+10, 
				baseY, 
				1, 
				0, 
				Graphics.LEFT|Graphics.TOP);
		ResourceManager._spts[83].draw(
				g, 
				startX+120+10, 
				baseY-Function.C_WORD_H*(_pageShow[_dialogPage]), 
				0x40000001, 
				0, 
				Graphics.LEFT|Graphics.TOP);
		//对话框尖角：
		int trans = getFrameFilpX(_actorTrueX, 2);
		ResourceManager._spts[83].draw(
				g, 
				x, 
				y-3, 
				trans, 
				0, 
				Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Clamps the frame's left edge. An actor off the left side, or an x of 60 or less, gives 1. An
	 * actor x of 180 or more gives 100, so the frame still fits. Otherwise it is x - 55, so x =
	 * 100 gives 45.
	 */
	public int getFrameStartX(int x) {
		if (_actorTrueX<0) {
			x = 1;
		}else if (x-60<=0) {
			x = 1;
		}else if (_actorTrueX-180>=0) {
			x = 240-140;
		}else {
			x = x-60+5;
		}
		return x;
	}
	public int getFrameFilpX(int x ,int tag) {
		int trans = 2;
		if (_actorTrueX<0) {
			trans = 0x80000002;
		}else trans = 2;
		return trans;
	}
	//绘制内容
	private final void drawDialogContent(Graphics g) {
		int x = _dialogFrameX;
		int y = _dialogFrameY;
		x = getFrameStartX(x);
		x += 4;
		if (_actorTrueX<0) {
			y = 160;
		}else if (_actorTrueX>240) {
			y = 160;
		}
		// drawWordOffset draws up to _dialogWordOffset characters of the page and returns whether
		// the whole page is shown. This is the only place _isCurrentPageFinish becomes true.
		_isCurrentPageFinish = Function.drawWordOffset(
				g, 
				x, 
				y-14-Function.C_WORD_H*(_pageShow[_dialogPage]), 
				Function.C_WORD_W, 
				Function.C_WORD_H, 
				_dialogContext[_dialogPage], 
				_dialogWordOffset, 
				_dialogWordNumInLine - 1, 
				0);

		if (_isCurrentPageFinish) {
			// Once the page is complete, action 28 of avatar 80 plays as a looping prompt. _frm
			// wraps to 0 after the action's last frame.
			Scene._resource.getAvatation(80).draw(
					g, 
					x+120, 
					y-20, 
					28, 
					_frm=++_frm>Scene._resource.getAvatation(80).getActFrmNum(28)-1?0:_frm, 
							0);
		}
	}

	int _frm;
	//按键响应：
	private final void keyRespondForDialogStyle() {
		// The reveal moves one character per update even with no key pressed.
		_dialogWordOffset++;//减轻 文字滚动
		switch (KeyCode.getCurKey()) {
			// Key code 16 speeds up the reveal. Only when the page is already complete does it
			// turn the page or close the box, so a first press during typing does not skip the
			// text.
			case 16:
			{
				_dialogWordOffset += 5;//提高 文字滚动速率
				if (_isCurrentPageFinish) {
					if (isExistNextPage()) {
						nextPage();
					} else {
						finishShowHandler();
					}
				}
				KeyCode.resetCurKey();
			}
			break;
			default:
			{
				// Any other key is cleared so it does not pile up for later frames.
				KeyCode.resetCurKey();
			}
		}
	}

	//单页类型的数据：---------------------------------------------------------------
	//初始化参数:
	private final void calculateFormatForSinglePage() {
		int frmWidth = 240;
		_singlePageInfoX = frmWidth >> 1;
		// Centres the text horizontally. The Y value is overwritten in initSinglePageStyle once
		// the height is known.
		_singlePageInfoY = (320 - Function.C_WORD_H) >> 1;
	}

	public final void initSinglePageStyle(int imgIndex, int action, String content, int stayTimeSec) {
		calculateFormatForSinglePage();
		int offset = 0;
		_imageFrame = 0;//每次重置帧
		int ay = 0;
		if (imgIndex != 0) {
			_imageAni = Scene._resource.loadAvatar(imgIndex, 0);
			_imageAction = action;
			// The image height (bottom minus top of the action bounds) is added to the frame so
			// the picture fits above the text.
			ay = (_imageAni._b[_imageAction] - _imageAni._t[_imageAction]);
		} else {
			_imageAni = null;
		}
		// Wraps the content to the screen width less two characters.
		_tempStr = Function.subString(content, (240 - Function.C_WORD_W * 2) / Function.C_WORD_W);
		//调整:黑框y:
		_singlePageFrameH = 10 + 10 + ((Function.C_WORD_H) + 1) * _tempStr.length + ay;
		_singleBKY = (320 >> 1) - (_singlePageFrameH / 2);
		//调整:文字y:
		_singlePageInfoY = _singleBKY + 10 + ay;

		_stayTime = offset;
		if (offset <= 0) {
			// With _stayTime 0 the box waits for key 16. A positive value would instead count down
			// once per update.
			_isPressKeyDis = true;
		} else {
			_isPressKeyDis = false;
		}
		// set style
		_style = SINGLE_PAGE_STYLE;
		Function.initAlphaArray(0xffffff, 70);
	}

	private final void paintForSinglePageStyle(Graphics g) {
		g.setClip(0, 0, 240, 320);
		Function.drawFrame(g, _singleBKY, _singlePageFrameH);
		//画图
		if (_imageAni != null) {
			// The image sits just above the text and advances one frame per paint, looping the
			// action.
			_imageAni.draw(g, 100, _singlePageInfoY - 10, _imageAction, _imageFrame, 0);
			_imageFrame++;
			if (_imageFrame > _imageAni.getActFrmNum(_imageAction) - 1) {
				_imageFrame = 0;
			}
		}
		//对话
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		for (int i = 0; i < _tempStr.length; i++) {
			g.drawString(_tempStr[i], _singlePageInfoX, _singlePageInfoY + i * ((Function.C_WORD_H) + 1), Graphics.TOP | Graphics.HCENTER);
		}
	}

	//按键响应：
	private final void keyRespondForSinglePageStyle() {
		int key = KeyCode.getCurKey();
		if (_isPressKeyDis) {
			if (key == 16) {
				_imageAni = null;
				finishShowHandler();
			}
		} else {
			// Timed close: one tick per update, then closes without a key.
			if (--_stayTime < 0) {
				_stayTime = 0;
				_imageAni = null;
				finishShowHandler();
			}
		}
	}

	//对话选择框：
	//初始化
	public void initShopStyle(int mode, String name) {
		_style = SHOP_STYLE;
		_nameTitle = name;
		_buyNum = 0;//初始化
		_type = mode;

		// Type 0 needs an extra row for the price x count = total picker, so its frame is 4 rows
		// high and the picker row starts 2 rows down. Type 1 shows the name only, in 3 rows.
		if(_type == 0){//显示数字:need +一行：
			_shopFrameH = 4 * Function.C_WORD_H + 2;
			_shopFrameY = (320 - _shopFrameH) / 2;
			_shopY = _shopFrameY + 2 * Function.C_WORD_H;
		}else
		{
			_shopFrameH = 3 * Function.C_WORD_H + 2;
			_shopFrameY = (320 - _shopFrameH) / 2;
			_shopY = _shopFrameY + Function.C_WORD_H;
		}
		Function.initAlphaArray(0xffffff, 85);
	}

	public void initShopBuy(int price, int money) {
		_buyPrice = price;
		// Sets the picker limit to how many units the money covers: price 30 and money 100 allow
		// 3.
		_tollNum = money / price;
	}

	public void initShopSell(int price, int sum) {
		_buyPrice = price;
		// When selling, the limit is the count owned.
		_tollNum = sum;
	}

	//绘图：
	public void drawShopMessage(Graphics g) {
		//draw frame
		Function.drawFrame(g, _shopFrameY, _shopFrameH);
		//draw content
		g.setColor(0x000000);
		if(_type == 0){//显示数字:
			g.drawString(_buyPrice + "   x ", 86, _shopY + Function.C_WORD_H - 2, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(_buyNum + "", 96 + Function.C_WORD_W, _shopY, Graphics.TOP | Graphics.HCENTER);
			g.drawString(" = " + _buyPrice * _buyNum, 96 + Function.C_WORD_W * 3, _shopY, Graphics.TOP | Graphics.LEFT);
			//draw scroll box
			g.setColor(0x000000);
			// The count sits in a box at x 96 with triangles above and below, which show that keys
			// 4 and 8 change it.
			g.drawRect(96, _shopY - 2, Function.C_WORD_W * 2, Function.C_WORD_H);
			g.fillTriangle(96 + 3, _shopY - 4, 96 + Function.C_WORD_W * 2 - 3, _shopY - 4, 96 + Function.C_WORD_W, _shopY - 9);
			g.fillTriangle(96 + 3, _shopY + Function.C_WORD_H, 96 + Function.C_WORD_W * 2 - 3, _shopY + Function.C_WORD_H, 96 + Function.C_WORD_W, _shopY + Function.C_WORD_H + 5);

			g.drawString(_nameTitle + ":", 30, _shopY - Function.C_WORD_H - 5, Graphics.TOP | Graphics.LEFT);
		}
		else{
			g.drawString(_nameTitle, 120, _shopY, Graphics.TOP | Graphics.HCENTER);
		}
		g.setClip(0, 0, 240, 320);
		Function.drawYesNoKey(g, true, true);
	}

	//按键消息：
	public void keyForShop() {
		// Confirm and cancel are checked first and end the box at once. The count sent to the
		// handler is the one shown.
		if (KeyCode.isPressConfirmSoftKey()) {
			notifyHandlerForShop();
			KeyCode.resetCurKey();
			return;
		}
		if (KeyCode.isPressCancelKey()) {
			notifyHandlerForCancel();
			KeyCode.resetCurKey();
			return;
		}
		if(_type == 0){//显示数字:
			int key = KeyCode.getCurKey();
			KeyCode.resetCurKey();
			switch (key) {
				case 4: {
					_buyNum++;
					// The count is kept within 0.._tollNum. A limit of 0 keeps it at 0.
					if (_buyNum >= _tollNum) {
						_buyNum = _tollNum;
					}
				}
				break;
				case 8: {
					_buyNum--;
					if (_buyNum < 0) {
						_buyNum = 0;
					}
				}
				break;
			}
		}
	}

	//选择：---------------------------------
	//初始化：
	public void initChooseStyle(String[] items) {
		_style = CHOOSE_STYLE;
		_item = items;
		_chooseSpace = Function.C_WORD_H + 2;
		_itemIndex = 0;
		// The frame holds one row of _chooseSpace per item plus one extra character height, split
		// above and below the list, and is centred on the 320-pixel screen.
		_chooseFrameH = items.length * _chooseSpace + Function.C_WORD_H;
		_chooseFrameY = (320 - _chooseFrameH) / 2;
		_itemY = _chooseFrameY + (Function.C_WORD_H / 2);
		Function.initAlphaArray(0xffffff, 85);
	}

	//绘图：
	public void drawChoose(Graphics g) {
		Function.drawFrame(g, _chooseFrameY, _chooseFrameH);
		drawItem(g, 120, _itemY, _item, _chooseSpace, _itemIndex, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The marker x is worked out from the item's character count on the 240 screen width, so it
	 * sits just left of text centred at x 120, whatever x is passed.
	 */
	public static void drawItem(Graphics g, int x, int y, String[] items, int itemSpace, int itemChooseIndex, int anchor) {
		for (int i = 0; i < items.length; i++) {
			if (i == itemChooseIndex) {
				g.setColor(0xffaf00);
				g.fillArc((240 - items[i].length() * Function.C_WORD_W) / 2 - 15, y + 2 + i * itemSpace, 10, 10, 0, 360);
			}
			g.setColor(0x000000);
			g.drawString(items[i], x, y + i * itemSpace, anchor);
		}
		g.setClip(0, 0, 240, 320);
		Function.drawYesNoKey(g, true, true);
	}

	//按键消息：
	public void keyForChoose() {
		if (KeyCode.isPressConfirmKey()) {
			notifyHandlerForResult(_itemIndex);
			KeyCode.resetCurKey();
			return;
		}
		if (KeyCode.isPressCancelKey()) {
			notifyHandlerForCancel();
			KeyCode.resetCurKey();
			return;
		}
		int key = KeyCode.getCurKey();
		KeyCode.resetCurKey();
		switch (key) {
			case 4: {
				// Key 4 moves the choice up and key 8 down. Both wrap around the ends of the list.
				_itemIndex--;
				if (_itemIndex < 0) {
					_itemIndex = _item.length - 1;
				}
			}
			break;
			case 8: {
				_itemIndex++;
				if (_itemIndex > _item.length - 1) {
					_itemIndex = 0;
				}
			}
			break;
		}
	}

	//对话框-----------------------------------------------------------
	//对话框样式：
	private byte _style;
	//dialog style:
	private static final byte DIALOG_STYLE = 0;
	private static final byte SINGLE_PAGE_STYLE = 1;
	private static final byte SHOP_STYLE = 2;
	private static final byte CHOOSE_STYLE = 3;

	/**
	 * Lines per dialog page. It sets both page splitting and bubble height.
	 */
	private static int PER_PAGE_LINE = 3;//一页的行数

	private int _dialogPageNum;//对话的总页数：
	private int _dialogPage;//对话框当前的页数：

	/**
	 * Count of characters revealed on the current page. It grows each update and is reset on each
	 * new page.
	 */
	private int _dialogWordOffset;
	private boolean _isCurrentPageFinish;//当前对话结束了：

	private int _dialogFrameX;
	public int _dialogFrameY;
	public int _dialogFrameH;

	private int _dialogWordNumInLine;//一行容纳字符串
	private int _actorTrueX;
	/**
	 * Line count of each dialog page, indexed by page number.
	 */
	private int[] _pageShow;//每页行数：
	//提示框:
	private int _singlePageFrameH;
	private int _singlePageInfoX;
	private int _singlePageInfoY;
	private int _singleBKY;
	private int _stayTime = 0;

	//图片，特效：
	private int _imageAction;
	private int _imageFrame;

	//对话框列表：
	private int _shopY;
	private int _shopFrameY;
	private int _shopFrameH;

	//商品的内容：
	private String _nameTitle;
	private int _buyPrice;
	private int _buyNum;
	private int _type;//0显示数字，1显示字符
	/**
	 * Upper bound for _buyNum in the shop picker.
	 */
	private int _tollNum;

	private String[] _tempStr;

	/**
	 * One entry per dialog page, so a dialog has room for 100 pages.
	 */
	private String[] _dialogContext = new String[100];//对话文字的字符串
	private Avatar _imageAni;//动画的数据
	private int _itemY;
	private String[] _item;
	private int _chooseFrameY;
	private int _chooseFrameH;
	private int _chooseSpace;
	public int _itemIndex;

	private boolean _isPressKeyDis = false;//是否 能 按键 可消除 单页对话框？//消息框是 消去的吗？
	//---------------------------------------------------
	//控制：
	public void finishShowHandler() {
		// The handler is read into a local because dispose clears the field. Disposing before the
		// callback lets the callback open a new box through getInstance without that new handler
		// being cleared.
		MessageBoxHandler t = _handler;
		dispose();
		t.finishHandle();//运行完毕：
	}

	public void notifyHandlerForResult(int index) {
		MessageBoxHandler t = _handler;
		dispose();
		t.resultHandle(index);
	}

	public void notifyHandlerForShop() {
		MessageBoxHandler t = _handler;
		dispose();
		// _buyNum is not reset by dispose, so the count chosen is still valid here.
		t.shopResultHandle(_buyNum);
	}

	public void notifyHandlerForCancel() {
		MessageBoxHandler t = _handler;
		dispose();
		t.cancelHandle();
	}

	public void dispose() {
		_handler = null;
		KeyCode.resetCurKey();
	}

	public void init(MessageBoxHandler handler) {
		_handler = handler;
	}

	private MessageBoxHandler _handler;
	//
	private static GameMessageBox _instance = null;

	/**
	 * Every call rebinds the handler. Layout and style fields keep their old values until one of
	 * the init methods runs.
	 */
	public static final GameMessageBox getInstance(MessageBoxHandler handler) {
		if (_instance == null) {
			_instance = new GameMessageBox();
		}
		_instance.init(handler);
		return _instance;
	}
}
