/*
 * Shows a paged, full-screen list of promoted apps, one image and one wrapped description per
 * page, with a page counter and soft-key labels. Each paint draws the page and then reads and
 * clears the listener's key: left and right change page and re-wrap its text, up and down scroll
 * it, the left soft key opens the page's download address read from a MIDlet property, and the
 * right soft key is passed to the listener as exit. initUi must be called before paint, since
 * painting and layout index the image and text arrays it stores.
 */
package melvaNia.common.ui;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class QQADUI {
	protected int _cx; // 滚动条距右边的距离
	protected int _cy; // 广告图片Y坐标
	protected int _cw; // 显示区域宽度
	protected int _ch; // 显示区域高度
	protected int _tx; // 显示文字X坐标
	protected int _ty; // 显示文字Y坐标

	protected int _cur; // 显示文字显示开始行
	protected int _lines; // 显示文字显示行数
	protected int _gfh; // 字体高度
	protected int _buttonTextColor; // 按钮文字颜色
	protected int _displayTextColor; // 显示文字颜色
	protected int _backgroundColor; // 背景颜色
	protected int _scrollbarColor; // 滚动条颜色
	protected int _curPage; // 当前页
	protected int _maxPage; // 总页数
	/**
	 * 0 labels the right soft key as back, any other value as exit; the left key is always
	 * labelled download.
	 */
	protected int _tipType=0;

	protected int _tipStrPosY=0; // 提示文字距底部的距离
	
	protected MIDlet _midlet;
	protected Font _font;
	protected String[] _adStr;
	protected Image[] _adImg;
	protected QQADUIListener _listener; // 事件监听器

	protected Vector _strs = new Vector(30, 1);
	
	protected final static String[] _strTip = { "下载", "退出","返回" };

	/** 构造函数。
	 * 
	 * @param midlet
	 *            游戏midlet类
	 * @param listener
	 *            UI监听器
	 * @param font
	 *            显示字体
	 * @param screen_w
	 *            游戏屏幕宽度
	 * @param screen_h
	 *            游戏屏幕高度
	 */
	public QQADUI(MIDlet midlet, QQADUIListener listener, Font font,
			int screen_w, int screen_h) {
		_midlet = midlet;
		_font = font;
		_listener = listener;
		// This value is replaced by setDefaultPalette and again by each calcuLayout.
		_gfh = getFontHeight();

		// _ch is still zero when setDefaultRect runs, so _ty starts at 0; initUi later moves the
		// text below the first image.
		setDefaultRect();
		_cw = screen_w;
		_ch = screen_h;
		setDefaultPalette();
	}

	protected void setDefaultPalette() {
		_gfh = Font.getDefaultFont().getHeight();
		_buttonTextColor = 0xCEB31A;
		_displayTextColor = 0xE5FFFF;
		_backgroundColor = 0x0062B5;
		_scrollbarColor = 0xFFFF00;
	}

	/** 设置调色板。
	 * 
	 * @param buttonTextColor
	 *            按扭文字颜色
	 * @param displayTextColor
	 *            显示文字颜色
	 * @param backgroundColor
	 *            显示背景颜色
	 * @param scrollbarColor
	 *            滚动条颜色
	 */
	public void setPalette(int buttonTextColor, int displayTextColor,
			int backgroundColor, int scrollbarColor) {
		_buttonTextColor = buttonTextColor;
		_displayTextColor = displayTextColor;
		_backgroundColor = backgroundColor;
		_scrollbarColor = scrollbarColor;
	}
	
	/**
	 * @param adStr
	 * @param adImg
	 * @param tipTextType
	 *            尾部提示文字类型，0 下载和返回，其它 下载和退出
	 */
	public void initUi(String[] adStr, Image[] adImg,int tipTextType) {
		_adImg = adImg;
		_adStr = adStr;
		_tipType = tipTextType;
		// A count mismatch is only logged; the page count follows the images, so each page index
		// also needs a text entry, and the image array must not be empty.
		if (_adImg.length != adStr.length)
			System.out.println("说明文字与图片数量不符！");
		_maxPage = _adImg.length;
		// Text starts 20 pixels past the first image's height, added to the current _ty.
		_ty=_ty + _adImg[0].getHeight()+20;
		setUIRect(_cw, _ch);
		calcuLayout(adStr[0]);
	}
	
	protected int getFontHeight() {
		return _font.getHeight();
	}

	protected void drawTipStr(Graphics g) {
		g.drawString(_strTip[0], 0, _ch-_tipStrPosY, Graphics.LEFT | Graphics.BOTTOM);
		if(_tipType==0)
			g.drawString(_strTip[2], _cw, _ch-_tipStrPosY, Graphics.RIGHT | Graphics.BOTTOM);
		else g.drawString(_strTip[1], _cw, _ch-_tipStrPosY, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public void paint(Graphics g) {
		// 绘制背景区域
		g.setColor(_backgroundColor);
		g.setClip(0, 0, _cw, _ch);
		g.fillRect(0, 0, _cw, _ch);
		// 通知监听器绘制主UI背景
		_listener.drawBackGround(g);
		// 绘制广告图片
		g.drawImage(_adImg[_curPage], _cw >> 1, _cy, Graphics.TOP
				| Graphics.HCENTER);
		drawVectorString(g);
		drawTipStr(g);

		// Keys are handled after drawing, so their effect appears on the next paint.
		processKeyStatus(getCurKey());
	}

	protected void processKeyStatus(int key) {
		switch (key) {
		case QQADUIListener.C_BUTTON_YES:
			pressedSoftLeftButton();
			break;

		case QQADUIListener.C_BUTTON_NO:
			_listener.pressedExitButton();
			break;

		case QQADUIListener.C_BUTTON_UP:
			pressedUpButton();
			break;

		case QQADUIListener.C_BUTTON_DOWN:
			pressedDownButton();
			break;
		case QQADUIListener.C_BUTTON_LEFT:
			pressedLeftButton();
			break;
		case QQADUIListener.C_BUTTON_RIGHT:
			pressedRightButton();
			break;
		default:
			break;
		}
		// Clearing runs for every key, matched or not, so one press acts only once.
		resetCurKey();
	}

	/** 设置显示区域。
	 * 
	 * @param cw
	 *            显示区域宽度
	 * @param ch
	 *            显示区域高度
	 */
	protected void setUIRect(int cw, int ch) {
		_cw = cw;
		_ch = ch;
	}

	protected int getCurKey() {
		return _listener.getKeyStatus();
	}

	protected void resetCurKey() {
		_listener.clearKeyStatus();
	}

	protected void setDefaultRect() {
		_cx = 10;
		_cy = 10;
		_tx = 20;
		_ty = _ch >> 1;
	}
	
	public void setPicAndContPos(int picY,int textY,int tipTextY)
	{
		_cy=picY;
		_ty=textY;
		_tipStrPosY=tipTextY;
		// Re-wraps the current page because the text top decides how many rows fit; needs initUi
		// first, as _adStr is read here.
		calcuLayout(_adStr[_curPage]);
	}

	protected void calcuLayout(String str) {
		_strs.removeAllElements();
		_cur = 0;
		_lines = 0;

		// Rows have no extra spacing and the width has no scroll-bar allowance; the height below
		// _ty keeps one row plus 3 pixels for the bottom labels. For _ch 320, _ty 150 and a
		// 16-pixel font: 320-150-16-3 = 151, so 9 rows fit.
		_gfh = _font.getHeight();
		int width = _cw - _tx * 2;
		int height = _ch - _ty - _gfh - 3;

		_lines = height / _gfh;

		int len = str.length();
		int idx;
		int last = 0;
		int r;

		// A line is cut just before the first character that makes it wider than width, and the
		// tail after the loop is always added.
		for (idx = 1; idx <= len; ++idx) {
			r = _font.substringWidth(str, last, idx - last);
			if (r > width) {
				_strs.addElement(str.substring(last, idx - 1));
				last = idx - 1;
			}
		}

		if (idx > last) {
			_strs.addElement(str.substring(last));
		}

		if (_lines > _strs.size()) {
			_lines = _strs.size();
		}
	}

	/** 显示字符串。 */
	protected void drawVectorString(Graphics g) {
		g.setClip(0, 0, _cw, _ch);
		g.setColor(_displayTextColor);

		// 显示文字
		for (int j = 0; j < _lines; j++) {
			g.drawString((String) _strs.elementAt(_cur + j), _tx, _ty + j
					* _gfh, Graphics.TOP | Graphics.LEFT);
		}
		// The page counter, such as 1/3, is centred on the bottom line between the soft-key
		// labels.
		g.drawString(("" + (_curPage + 1)) + '/' + _maxPage, _cw >> 1, _ch - _tipStrPosY,Graphics.BOTTOM| Graphics.HCENTER);

		// 滚动条
		if (_lines < _strs.size()) {
			// Drawn only on overflow, which keeps the divisor positive; with _cx 10 the track sits
			// 5 pixels from the right edge and the 5x6 marker moves over _ch - _ty - _gfh - 8
			// pixels.
			g.setColor(_scrollbarColor);
			g.drawLine(_cw - _cx + 5, _ty + 3, _cw - _cx + 5, _ch - _gfh - 3);
			g.fillRect(_cw - _cx + 3, _ty + 3
					+ _cur * (_ch - _ty - _gfh - 8) / (_strs.size() - _lines),
					5, 6);
		}
	}

	/** 按上键的处理。 */
	protected void pressedUpButton() {
		if (_cur > 0) {
			_cur--;
		}
		_listener.clearKeyStatus();
	}

	/** 按下键的处理。 */
	protected void pressedDownButton() {
		if (_cur < _strs.size() - _lines) {
			_cur++;
		}
		_listener.clearKeyStatus();
	}

	protected void pressedRightButton() {
		if (_curPage < _maxPage - 1) {
			// Changing page re-wraps the new text, which also scrolls it back to its first line.
			_curPage++;
			calcuLayout(_adStr[_curPage]);
		}
		_listener.clearKeyStatus();
	}

	protected void pressedLeftButton() {
		if (_curPage > 0) {
			_curPage--;
			calcuLayout(_adStr[_curPage]);
		}
		_listener.clearKeyStatus();
	}

	protected void pressedSoftLeftButton() {
		downLoadApp(_curPage);
		// S40平台下载后退出
		if (_listener.getPlatformType() == QQADUIListener.C_PLATFORM_NOKIA_S40) {
			_midlet.notifyDestroyed();
		}
	}

	protected void downLoadApp(int AppIndex) {
		try {
			String url=getAppUrl(AppIndex);
			System.out.println(url);
			// platformRequest returns true when the MIDlet must exit before the request can be
			// handled; if no handler exists the exception is ignored and the screen stays as it
			// was.
			if (_midlet.platformRequest(url))	// 需要先退出才能处理请求时退出
				_midlet.notifyDestroyed();
		} catch (ConnectionNotFoundException ex) {
		}
	}

	protected String getAppUrl(int index) {
		// Page index 0 reads the application property Tj1Url, index 1 reads Tj2Url, and so on;
		// getAppProperty gives null when the property is absent.
		String property = "Tj" + (index + 1) + "Url";
		System.out.print(property);
		return _midlet.getAppProperty(property);
	}
}
