/*
 * Static drawing helpers for MIDP Graphics: wrapped and multi-line text, sprite digits, outlined
 * text, soft-key labels and a tiled frame. Two text layouts are used. drawWrappedText and
 * countLines wrap by width, measured with the current font. drawTextLines and lineAt split on
 * explicit breaks written as '\r' plus one more character. fillRectColor, drawFrame and drawButton
 * change the clip or colour and leave them changed, so callers set their own before drawing again.
 */
package com.obvilio.util;

import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiDraw {

    /**
     * Grows each line one character at a time until the font width reaches _maxWidth, then backs
     * off one character. E.g. with 8-px characters and _maxWidth 30 the widths go 8, 16, 24, 32,
     * so each line holds 3 characters. The first _skipLines lines are measured but not drawn, at
     * most _maxLines are drawn, and true means the text ran out before the line budget did.
     */
    public static final boolean drawWrappedText(Graphics _g, String _text, int _skipLines, int _maxLines, int _x, int _y, int _maxWidth, int _lineHeight) {
        int _startIdx;
        int _substrLen;
        int _lineNo;
        int i;
        int _len = _text.length();

        _lineNo = 0;
        _startIdx = 0;

        do {
            if (_startIdx >= _len || _maxLines <= 0) {
                break;
            }

            boolean _fm = false;
            i = _startIdx + 1;
            do {
                // Past the end of the text, so the rest fits on this line.
                if (i > _len) {
                    i = _len;
                    break;
                }
                if (_x + _g.getFont().substringWidth(_text, _startIdx, i - _startIdx) >= _x + _maxWidth) {
                    i--;
                    break;
                }
                i++;
            } while (true);
            _substrLen = i - _startIdx;

            _lineNo++;
            if (_lineNo > _skipLines) {
                // Anchor 20 is Graphics.TOP | LEFT.
                _g.drawSubstring(_text, _startIdx, _substrLen, _x, _y, 20);
                _y += _lineHeight;
                _maxLines--;
            }
            _startIdx = i;

        } while (true);

        if (_startIdx < _len) {
            return false;
        }
        return true;
    }

    /**
     * Each break takes two characters, so _startIdx jumps past '\r' and the character after it.
     * Example: "A\r\nB\r\nC" with _skipLines 1 and _maxLines 1 skips A, draws B and returns false
     * because C is left.
     */
    public static final boolean drawTextLines(Graphics _g, String _text, int _skipLines, int _maxLines, int _x, int _y, int _lineHeight, int _anchor) {
        int _endIdx;
        int _startIdx = 0;

        do {
            _endIdx = _text.indexOf('\r', _startIdx);
            _skipLines--;
            if (_skipLines < 0) {
                _maxLines--;
                if (_endIdx == -1) {
                    _g.drawString(_text.substring(_startIdx), _x, _y, _anchor);
                } else {
                    _g.drawString(_text.substring(_startIdx, _endIdx), _x, _y, _anchor);
                }
                _y += _lineHeight;
            }
            _startIdx = _endIdx + 2;

        } while (_endIdx >= 0 && _maxLines > 0);

        if (_endIdx >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Draws digits right to left, so _x is the right edge and the return value the left edge, with
     * a 1-px gap after each digit. Negative values show as 0, and only the lowest six digits are
     * drawn.
     */
    public static final int drawNumber(Graphics _g, Sprite _spr, int _x, int _y, int _num, boolean _padLeading) {
        int _digit;
        int _frame;
        int _digitIdx;

        _digit = 0;

        if (_num < 0) {
            _num = 0;
        }

        for (_digitIdx = 0; _digitIdx < 6; _digitIdx++) {
            _digit = _num % 10;
            _num /= 10;

            // For a single digit this holds only for 0, which uses part 89; digits 1 to 9 use
            // parts 80 to 88.
            if (_digit % 89 == 0) {
                _frame = 89;
            } else {
                _frame = 79;
            }
            _x -= _spr.getPartWidth(_frame + _digit) + 1;
            _spr.draw(_g, _x, _y, _frame + _digit);
            if (_num == 0) {
                // With _padLeading, a one-digit number gets one extra part, _frame, to its left;
                // e.g. 7 draws part 86 and then part 79.
                if (_padLeading && _digitIdx < 1) {
                    _x -= _spr.getPartWidth(_frame) + 1;
                    _spr.draw(_g, _x, _y, _frame);
                }
                break;
            }
        }

        return _x;
    }

    public static final void fillRectColor(Graphics _g, int _x, int _y, int _w, int _h, int _color) {
        // The clip stays set to this rectangle after the method returns.
        _g.setClip(_x, _y, _w, _h);
        _g.setColor(_color);
        _g.fillRect(_x, _y, _w, _h);
    }

    public static final void drawOutlinedText(Graphics _g, String _text, int _x, int _y, int _outlineColor, int _fillColor, int _style) {
        // Eight copies offset by one pixel in each direction form the outline, then the fill
        // colour is drawn on top at the exact position.
        _g.setColor(_outlineColor);
        _g.drawString(_text, _x - 1, _y + 1, colorFor(_g, _style));
        _g.drawString(_text, _x, _y + 1, colorFor(_g, _style));
        _g.drawString(_text, _x + 1, _y + 1, colorFor(_g, _style));
        _g.drawString(_text, _x + 1, _y, colorFor(_g, _style));
        _g.drawString(_text, _x + 1, _y - 1, colorFor(_g, _style));
        _g.drawString(_text, _x, _y - 1, colorFor(_g, _style));
        _g.drawString(_text, _x - 1, _y - 1, colorFor(_g, _style));
        _g.drawString(_text, _x - 1, _y, colorFor(_g, _style));
        _g.setColor(_fillColor);
        _g.drawString(_text, _x, _y, colorFor(_g, _style));
    }

    public static final int colorFor(Graphics _g, int _style) {
        // The result is passed as the drawString anchor: 36 is BOTTOM | LEFT, 40 is BOTTOM | RIGHT
        // and 17 is TOP | HCENTER, with -1 for any other style.
        if (_style == 0) {
            return 36;
        }
        if (_style == 1) {
            return 40;
        }
        if (_style == 2) {
            return 17;
        }
        return -1;
    }

    public static final void drawButton(Graphics _g, int _buttonIdx, int _position, boolean _shadow, int _outlineColor, int _fillColor) {
        // Assumes a 240 x 320 screen; resetting the clip undoes any clip left by fillRectColor or
        // drawFrame. The font is the small plain system font.
        _g.setClip(0, 0, 240, 320);
        _g.setFont(Font.getFont(0, 0, 8));
        // Position 0 anchors the label bottom-left at (5, 315) and 1 bottom-right at (235, 315);
        // other positions draw nothing.
        switch (_position) {
            case 0:
                if (_shadow) {
                    drawOutlinedText(_g, buttonLabels[_buttonIdx], 5, 315, _outlineColor, _fillColor, 0);
                } else {
                    _g.setColor(0xffffff);
                    _g.drawString(buttonLabels[_buttonIdx], 5, 315, 36);
                }
                break;
            case 1:
                if (_shadow) {
                    drawOutlinedText(_g, buttonLabels[_buttonIdx], 235, 315, _outlineColor, _fillColor, 1);
                } else {
                    _g.setColor(0xffffff);
                    _g.drawString(buttonLabels[_buttonIdx], 235, 315, 40);
                }
                break;
        }
    }

    public static final String lineAt(String _str, int _lineIdx) {
        // Uses the same two-character break as drawTextLines and returns null when _lineIdx is
        // past the last line. E.g. "A\r\nB" gives "B" for index 1 and null for 2.
        int _startIdx = 0;
        int _endIdx = 0;
        String _result = null;

        do {
            _endIdx = _str.indexOf('\r', _startIdx);
            if (_endIdx == -1) {
                _lineIdx--;
                if (_lineIdx < 0) {
                    _result = _str.substring(_startIdx);
                }
                break;
            } else {
                _lineIdx--;
                if (_lineIdx < 0) {
                    _result = _str.substring(_startIdx, _endIdx);
                    break;
                }
            }
            _startIdx = _endIdx + 2;
        } while (_endIdx >= 0);

        return _result;
    }

    public static final void drawFrame(Graphics _g, int _x, int _y, int _w, int _h) {
        int i;
        int j;
        Sprite _s;

        i = 1;
        j = 1;

        _s = Sprite.getSprite(1);

        // Fills the interior inset by 2 px on each side and leaves the clip there.
        _g.setColor(0, 46, 25);
        _g.setClip(_x + 2, _y + 2, _w - 4, _h - 4);
        _g.fillRect(_x + 2, _y + 2, _w - 4, _h - 4);
        // Corners come from parts 33 and 34 on the left and 37 and 38 on the right. Edges are
        // tiled every 6 px with part 35 down both sides and part 36 along the top and bottom, from
        // tile 1 up to size / 6 - 2.
        _s.draw(_g, _x, _y, 33);
        _s.draw(_g, _x, (_y + _h) - 8, 34);
        for (; i < _h / 6 - 1; i++) {
            _s.draw(_g, _x + 0, _y + i * 6, 35);
            _s.draw(_g, (_x + _w) - 3, _y + i * 6, 35);
        }

        for (; j < _w / 6 - 1; j++) {
            _s.draw(_g, _x + j * 6, _y, 36);
            _s.draw(_g, _x + j * 6, (_y + _h) - 3, 36);
        }

        _s.draw(_g, (_x + _w) - 10, _y, 37);
        _s.draw(_g, (_x + _w) - 10, (_y + _h) - 8, 38);
    }

    public static final int countLines(Graphics _g, String _txt, int _maxWidth) {
        // Same scan as drawWrappedText, counting breaks from 1, so empty text counts as one line.
        // E.g. 10 characters of 8 px with _maxWidth 30 break after 3, 6 and 9, giving 4.
        int _lines = 1;
        int _len = _txt.length();
        int _startIdx = 0;
        int _nextIdx = 0;

        do {
            if (_startIdx >= _len) {
                break;
            }
            _nextIdx = _startIdx + 1;
            do {
                if (_nextIdx > _len) {
                    _nextIdx = _len;
                    break;
                }
                int _substrW = _g.getFont().substringWidth(_txt, _startIdx, _nextIdx - _startIdx);
                if (_substrW >= _maxWidth) {
                    _lines++;
                    _nextIdx--;
                    break;
                }
                _nextIdx++;
            } while (true);
            _startIdx = _nextIdx;

        } while (true);

        return _lines;
    }

    private UiDraw() {
    }

    /**
     * Indexed by _buttonIdx in drawButton.
     */
    public static final String[] buttonLabels = {"\u786E\u5B9A", "\u9996\u9875", "\u4E0B\u4E00\u9875", "\u8FD4\u56DE", "\u4F7F\u7528", "\u8FD4\u56DE\u4E3B\u83DC\u5355", "\u5F00\u5C40", "\u9000\u51FA"};
}
