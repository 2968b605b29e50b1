/*
 * Draws a boxed, scrollable fee dialog on a Graphics and runs it as a small state machine: query,
 * then waiting for the connection, then success or failure. Each paint fills the box, draws the
 * current state and then polls the listener for the pressed key, so keys are handled only inside
 * paint and state changes show on the next repaint. calcuLayout wraps the current message into
 * _strs and sets the visible window (_cur, _lines) that the up/down handlers and the scroll bar
 * share. setUIRect and setUIText must be called before the first layout, since wrapping reads the
 * box size and the message text.
 */
package melvaNia.common.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FeeInfoUI {
	/**
	 * Values held in _status; paint picks the drawing and key handling for the current one.
	 */
	protected static final int FEE_INIT = 0;
	protected static final int FEE_QUERY = 1;
	protected static final int FEE_SEND = 2;
	protected static final int FEE_SUCCESSED = 3;
	protected static final int FEE_FAILED = 4;

	protected int _status;

	protected int _cx; // 计费显示区域左上角X坐标
	protected int _cy; // 计费显示区域左上角Y坐标
	protected int _cw; // 计费显示区域宽度
	protected int _ch; // 计费显示区域高度
	protected int _tx; // 计费显示区域显示文字左边留空
	protected int _ty; // 计费显示区域显示文字上边留空
	protected String _queryText; // 计费查询显示文字
	protected String _sendText; // 计费连接显示文字
	protected String _successedText; // 计费成功显示文字
	protected String _failedText; // 计费失败显示文字
	protected String _queryLBuText; // 计费查询左按钮文字
	protected String _queryRBuText; // 计费查询右按钮文字
	protected String _successedLBuText; // 计费成功左按钮文字
	protected String _successedRBuText; // 计费成功右按钮文字
	protected String _failedLBuText; // 计费失败左按钮文字
	protected String _failedRBuText; // 计费失败右按钮文字

	protected int _cur; // 计费显示文字显示开始行
	protected int _lines; // 计费显示文字显示行数
	protected int _gfh; // 字体高度
	protected int _buttonTextColor; // 按钮文字颜色
	protected int _displayTextColor; // 显示文字颜色
	protected int _backgroundColor; // 背景颜色
	protected int _scrollbarColor; // 滚动条颜色

	protected FeeInfoUIListener _listener; // 计费事件监听器

	protected Vector _strs; // 显示文字
	protected Font _font; // 显示字体

	/** 构造函数。
	 * 
	 * @param listener 计费UI事件监听器
	 * @param font 显示字体
	 */
	public FeeInfoUI(FeeInfoUIListener listener, Font font) {
		_strs = new Vector(30, 1);
		_font = font;
		_listener = listener;
		_status = FEE_INIT;

		// Also sets the default button labels; the right labels for success and failure start as
		// null, so drawButton shows only a left label in those states.
		setDefaultPalette();
	}

	/**
	 * Lays out the query text again, scrolls back to the top line and goes straight to FEE_QUERY.
	 */
	public void reset() {
		initUI();
	}

	/** 设置计费成功显示界面。
	 * 
	 * @param info 附加额外显示文字，无附加文字时为空或null
	 */
	public void requestDisplaySuccessFace(String info) {
		// The extra info is appended directly after the fixed success text, with no separator;
		// _successedText must be set, since a StringBuffer cannot be built from null.
		StringBuffer buff = new StringBuffer(_successedText);

		if (info != null && info.length() > 0) {
			buff.append(info);
		}
		calcuLayout(buff.toString());
		// Clearing the key here keeps a press still pending from the previous state from acting on
		// the new screen at once.
		_listener.clearKeyStatus();
		_status = FEE_SUCCESSED;
	}

	/** 设置计费失败显示界面。
	 * 
	 * @param info 附加额外显示文字，无附加文字时为空或null
	 */
	public void requestDisplayFailFace(String info) {
		StringBuffer buff = new StringBuffer(_failedText);

		if (info != null && info.length() > 0) {
			buff.append(info);
		}

		calcuLayout(buff.toString());
		_listener.clearKeyStatus();
		_status = FEE_FAILED;
	}

	/** 设置显示区域。
	 * 
	 * @param cx
	 *            计费显示区域左上角点X坐标
	 * @param cy
	 *            计费显示区域左上角点Y坐标
	 * @param cw
	 *            计费显示区域宽度
	 * @param ch
	 *            计费显示区域高度
	 * @param tx
	 *            计费显示区域文字左边留空
	 * @param ty
	 *            计费显示区域文字上边留空
	 */
	public void setUIRect(int cx, int cy, int cw, int ch, int tx, int ty) {
		_cx = cx;
		_cy = cy;
		_cw = cw;
		_ch = ch;
		_tx = tx;
		_ty = ty;
	}

	/** 设置文字显示。
	 * 
	 * @param queryText
	 *            计费提示显示文字
	 * @param sendText
	 *            计费连接显示文字
	 * @param successedText
	 *            计费成功显示文字
	 * @param failedText
	 *            计费失败显示文字
	 */
	public void setUIText(String queryText, String sendText,
			String successedText, String failedText) {
		_queryText = queryText;
		_sendText = sendText;
		_successedText = successedText;
		_failedText = failedText;
	}

	/** 设置按钮文字。
	 * 
	 * @param queryLBuText
	 *            计费提示左按钮
	 * @param queryRBuText
	 *            计费提示右按钮
	 * @param successedLBuText
	 *            计费成功左按钮
	 * @param successedRBuText
	 *            计费成功右按钮
	 * @param failedLBuText
	 *            计费失败左按钮
	 * @param failedRBuText
	 *            计费失败右按钮
	 */
	public void SetButtonText(String queryLBuText, String queryRBuText,
			String successedLBuText, String successedRBuText,
			String failedLBuText, String failedRBuText) {
		_queryLBuText = queryLBuText;
		_queryRBuText = queryRBuText;
		_successedLBuText = successedLBuText;
		_successedRBuText = successedRBuText;
		_failedLBuText = failedLBuText;
		_failedRBuText = failedRBuText;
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

	/** 渲染显示。
	 * 
	 * @param g
	 *            渲染环境
	 */
	public void paint(Graphics g) {
		// Any exception from drawing or from the listener callbacks is printed and swallowed, so
		// it never leaves paint.
		try {
			drawBackground(g);

			switch (_status) {
			case FEE_INIT:
				// The first paint after construction draws only the background: initUI lays out
				// the query text and switches to FEE_QUERY, which is drawn on the next repaint.
				initUI();
				break;

			case FEE_QUERY:
				query(g);
				break;

			case FEE_SEND:
				send(g);
				break;

			case FEE_SUCCESSED:
				successed(g);
				break;

			case FEE_FAILED:
				failed(g);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ================================================================
	//
	// 计费操作状态实现
	//
	// ================================================================

	/** 计费操作初始状态
	 */
	protected void initUI() {
		calcuLayout(_queryText);
		_listener.clearKeyStatus();
		_status = FEE_QUERY;
	}

	/** 计费操作确认状态。
	 * 
	 * @param g
	 *            渲染环境
	 */
	protected void query(Graphics g) {
		drawVectorString(g);

		// Until the text is scrolled to its last page the confirm label is blank and YES is
		// ignored, so the whole message must be shown before confirming.
		if (isLastPage()) {
			drawButton(g, _queryLBuText, _queryRBuText);
		} else {
			drawButton(g, "", _queryRBuText);
		}

		int keyStatus = _listener.getKeyStatus();

		switch (keyStatus) {
		case FeeInfoUIListener.C_BUTTON_YES:
			if (isLastPage()) {
				// The state is set before the callback, so a result the listener sets from inside
				// pressedYesButton is not overwritten.
				_status = FEE_SEND;
				_listener.pressedYesButton();
			}
			break;

		case FeeInfoUIListener.C_BUTTON_NO:
			_listener.pressedNoButton();
			_status = FEE_FAILED;

			_listener.clearKeyStatus();

			break;

		case FeeInfoUIListener.C_BUTTON_UP:
			pressedUpButton();
			break;

		case FeeInfoUIListener.C_BUTTON_DOWN:
			pressedDownButton();
			break;
		default:
			break;
		}
	}

	/**
	 * 计费操作连接等待状态。
	 * 
	 * @param g
	 *            渲染环境
	 */
	protected void send(Graphics g) {
		// Only the connecting text is drawn and no key is read, so this state lasts until
		// requestDisplaySuccessFace or requestDisplayFailFace is called.
		g.setColor(_displayTextColor);
		g.drawString(_sendText, _cx + _cw / 3, _cy + _ch / 2, Graphics.TOP
				| Graphics.HCENTER);
	}

	/** 计费成功状态。
	 * 
	 * @param g
	 *            渲染环境
	 */
	protected void successed(Graphics g) {
		drawVectorString(g);
		drawButton(g, _successedLBuText, _successedRBuText);

		int keyStatus = _listener.getKeyStatus();

		switch (keyStatus) {
		case FeeInfoUIListener.C_BUTTON_YES:
			// YES reports continue with true here and with false in failed, so one listener method
			// serves both outcomes.
			_listener.pressedContinueButton(true);
			break;

		case FeeInfoUIListener.C_BUTTON_UP:
			pressedUpButton();
			break;

		case FeeInfoUIListener.C_BUTTON_DOWN:
			pressedDownButton();
			break;

		default:
			break;
		}
	}

	/** 计费失败状态。
	 * 
	 * @param g
	 *            渲染环境
	 */
	protected void failed(Graphics g) {
		drawVectorString(g);
		drawButton(g, _failedLBuText, _failedRBuText);

		int keyStatus = _listener.getKeyStatus();

		switch (keyStatus) {
		case FeeInfoUIListener.C_BUTTON_YES:
			_listener.pressedContinueButton(false);
			break;

		case FeeInfoUIListener.C_BUTTON_UP:
			pressedUpButton();
			break;

		case FeeInfoUIListener.C_BUTTON_DOWN:
			pressedDownButton();
			break;

		default:
			break;
		}
	}

	// ================================================================
	//
	// 基本操作
	//
	// ================================================================

	/** 计算当前文字显示布局 */
	protected void calcuLayout(String str) {
		// Rebuilding the layout always scrolls back to the first line.
		_strs.removeAllElements();
		_cur = 0;
		_lines = 0;

		// Row height is the font height plus one pixel of spacing.
		_gfh = _font.getHeight() + 1;
		// The width leaves both side margins plus 6 pixels for the scroll bar; the height leaves
		// both margins plus one row and 3 pixels for the button labels.
		int width = _cw - _tx * 2 - 6;
		int height = _ch - _ty * 2 - _gfh - 3;

		// For _ch 100, _ty 5 and a 12-pixel font: _gfh is 13, height is 100-10-13-3 = 74, so 5
		// rows fit and half of the 9 spare pixels, 4, is added to _ty to centre the block.
		_lines = height / _gfh;
		_ty = _ty + (height % _gfh) / 2;

		int len = str.length();
		int idx;
		int last = 0;
		int r;

		// Grows the current line one character at a time and cuts it just before the first
		// character that makes it too wide. With width 30 and 10-pixel characters, "abcdef" first
		// exceeds at idx 4, giving "abc" and last 3; the loop then ends and the tail gives "def".
		for (idx = 1; idx <= len; ++idx) {
			r = _font.substringWidth(str, last, idx - last);
			if (r > width) {
				_strs.addElement(str.substring(last, idx - 1));
				last = idx - 1;
			}
		}

		// After the loop idx is len + 1, which always exceeds last, so the remaining tail is
		// always added; an empty message gives one empty line.
		if (idx > last) {
			_strs.addElement(str.substring(last));
		}

		// Caps the window at the line count so drawVectorString never reads past the end of _strs.
		if (_lines > _strs.size()) {
			_lines = _strs.size();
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
		// _cur stops at size - _lines, so the last window is always a full page; clearing the key
		// makes one press move exactly one line.
		if (_cur < _strs.size() - _lines) {
			_cur++;
		}
		_listener.clearKeyStatus();
	}

	/** 显示计费字符串。 */
	protected void drawVectorString(Graphics g) {
		g.setColor(_displayTextColor);

		// 显示文字
		for (int j = 0; j < _lines; j++) {
			g.drawString((String) _strs.elementAt(_cur + j), _cx + _tx, _cy
					+ _ty + j * _gfh, Graphics.TOP | Graphics.LEFT);
		}

		// 滚动条
		if (_lines < _strs.size()) {
			// Drawn only when the text overflows, which also keeps the divisor size - _lines above
			// zero. The 4x2 marker moves over a track of _ch - _gfh - 8 pixels: with _ch 100, _gfh
			// 13, 10 lines and 5 visible, _cur 5 puts it 79 pixels below _cy + 3.
			g.setColor(_scrollbarColor);
			g.drawLine(_cx + _cw - 3, _cy + 3, _cx + _cw - 3, _cy + _ch - _gfh
					- 5);
			g
					.fillRect(_cx + _cw - 5, _cy + 3 + _cur
							* (_ch - _gfh - 8)
							/ (_strs.size() - _lines), 4, 2);
		}
	}

	/** 判断是否显示到最后一页。 */
	protected boolean isLastPage() {
		// True when the window reaches the last line, including when all the text fits on one
		// page.
		return _cur + _lines >= _strs.size();
	}

	/** 绘制按钮 */
	protected void drawButton(Graphics g, String left, String right) {
		g.setColor(_buttonTextColor);

		// A null label is skipped entirely, while query passes an empty string to leave the
		// confirm position blank.
		if (left != null) {
			g.drawString(left, _cx + 1, _cy + _ch - 1, Graphics.LEFT
					| Graphics.BOTTOM);
		}

		if (right != null) {
			g.drawString(right, _cx + _cw - 1, _cy + _ch - 1, Graphics.RIGHT
					| Graphics.BOTTOM);
		}
	}

	/** 绘制背景区域 */
	protected void drawBackground(Graphics g) {
		g.setColor(_backgroundColor);
		// The clip is narrowed to the box and left that way, so everything paint draws afterwards
		// is confined to it.
		g.setClip(_cx, _cy, _cw, _ch);
		g.fillRect(_cx, _cy, _cw, _ch);
	}

	protected void setDefaultPalette() {
		// This height is later replaced by calcuLayout, which measures the font passed to the
		// constructor.
		_gfh = Font.getDefaultFont().getHeight();
		_buttonTextColor = 0xCEB31A;
		_displayTextColor = 0xE5FFFF;
		_backgroundColor = 0x0062B5;
		_scrollbarColor = 0xFFFF00;

		_queryLBuText = "确定";
		_queryRBuText = "返回";
		_successedLBuText = "继续";
		_successedRBuText = null;
		_failedLBuText = "继续";
		_failedRBuText = null;
	}
}
