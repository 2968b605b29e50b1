package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileSet;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SkillComboScreen {

  private GameDataTables itemData;

  private GameMain gameContext;

  private int textWidth;

  StringBuffer oribuff = new StringBuffer("");

  StringBuffer posbuff = new StringBuffer("");

  private static final int[] attributeColors;

  public int state = 0;

  private boolean actionPending;

  /**
   * Bag of 30 rows shared by every instance. Column 0 is the count, 1 the item id, 2-5 attributes,
   * 6-8 extra values.
   */
  public static int[][] slotTable = new int[30][10];

  private static int COL_COUNT = 0;
  private static int COL_ITEM = 1;
  private static int COL_ATTR_A = 2;
  private static int COL_ATTR_B = 3;
  private static int COL_ATTR_C = 4;
  private static int COL_ATTR_D = 5;
  private static int SLOT_EXTRA_A = 6;
  private static int SLOT_EXTRA_B = 7;
  private static int COL_SOURCE = 8;

  /**
   * Equip rows share columns 1-9 with slotTable, so copying from index 1 with length 9 moves an
   * item while keeping the count or occupancy flag.
   */
  public int[][] equipSlots = new int[8][10];

  private String description;
  private String[] descLines;
  private int[] infoOffsets;

  private String confirmText;
  private String[] confirmLines;
  private int[] descLineData;

  StringBuffer oribuff1 = new StringBuffer();

  public TileSet fontBase;

  public TileSet digitSprites;

  public TileSet buttonSprite;

  private int cellWidth;

  private int cellHeight;

  private int drawPhase;

  private int columnCount;

  private int gridColumns;

  private int cursorPos;

  private int hoverIndex2;

  private int actionCount = 0;

  public int scrollY;

  private int visibleLines;

  public int[][] attrTable = new int[2][10];

  public int activeSlot;

  int hasUpgrade = 0;

  int boxWidth4 = 150;

  public int[][] cells = new int[15][10];

  int hoverIndex = 0;

  int pendingAction = 0;

  String tipText = null;

  String titleText = null;

  int actionState;

  int hintY;

  int hintOffset = 0;

  int arrowX;

  int arrowLeftX;

  int costMultiplier = 0;

  public int[] activeSlots = new int[] { -1, -1 };

  public SpriteData animData;

  /**
   * Splits text into lines that fit the given width. "@x" starts a colored
   * span with color code x, '|' or '$' ends it, '&' forces a line break. The
   * span positions are recorded in posbuff.
   */
  public final String[] wrapLines(String text, Font font, int maxWidth) {
    if (text == null) {
      return null;
    }
    this.oribuff.delete(0, this.oribuff.length());
    this.posbuff.delete(0, this.posbuff.length());
    this.textWidth = 0;

    String additional = "\u597d";
    // Reserves the width of one sample character because each line is measured before its last
    // character is added, so a line may run one character past the limit.
    maxWidth = maxWidth - font.stringWidth(additional);
    int totalLength = text.length();
    int j2 = font.substringWidth(text, 0, totalLength);
    // Upper bound on the line count: total width over usable width plus one, plus one per '&'. For
    // example, width 500 with usable width 140 gives 500/140+1 = 4 lines before any '&'. Unused
    // entries are trimmed at the end.
    int i2 = j2 / maxWidth + 1;
    for (int k2 = 0; k2 < text.length(); k2++) {
      if (text.charAt(k2) == '&') {
        i2++;
      }
    }

    String[] result = new String[i2];
    int lineIndex = 0;
    int linePos = 0;
    int columnIndex = 0;
    int colPos = 0;

    this.oribuff.append(text);
    int currentChar = 0;
    int checked = 0;

    for (;;) {
      if (columnIndex <= totalLength) {
        label149: for (;;) {
          if (columnIndex < totalLength) {
            currentChar = this.oribuff.toString().charAt(columnIndex);
            if (currentChar == '@') {
              // Records "@-code-line-column-". The column is relative to the start of the current
              // line, which is the form fillShortage and drawTextLines expect. The two markup
              // characters are then removed from the buffer.
              this.posbuff.append("@").append("-")
                  .append(this.oribuff.toString().charAt(columnIndex + 1))
                  .append("-").append(lineIndex).append("-")
                  .append(columnIndex - linePos).append("-");

              this.oribuff.delete(columnIndex, columnIndex + 2);
              totalLength = this.oribuff.length();
            }
            if (columnIndex < totalLength
                && (this.oribuff.toString().charAt(columnIndex) == '|'
                    || this.oribuff.toString().charAt(columnIndex) == '|'
                    || this.oribuff.toString().charAt(columnIndex) == '$')) {
              this.posbuff.append(lineIndex).append("-")
                  .append(columnIndex - linePos).append("-");
              this.oribuff.delete(columnIndex, columnIndex + 1);
              totalLength = this.oribuff.length();
              // Steps back so the character that shifted into the deleted position is measured on
              // the next pass and not skipped.
              if (columnIndex >= 0) {
                columnIndex--;
              }
            }

            if (columnIndex < totalLength
                && this.oribuff.toString().charAt(columnIndex) == '&') {
              this.oribuff.delete(columnIndex, columnIndex + 1);
              currentChar = this.oribuff.length();
              // The '&' is removed and the line is emitted at once. The next line starts at the
              // character that followed it.
              columnIndex++;
              break;
            }
          }
          int lineWidth = font.substringWidth(this.oribuff.toString(), linePos,
              columnIndex - linePos);
          columnIndex++;

          if ((lineWidth <= maxWidth) && (columnIndex <= totalLength)) {
            continue;
          }
          break label149;
        }
        result[lineIndex] = this.oribuff.toString().substring(linePos,
            columnIndex - 1);
        if (this.textWidth < font.stringWidth(result[lineIndex])) {
          this.textWidth = font.stringWidth(result[lineIndex]);
        }

        totalLength = this.oribuff.length();
        if (columnIndex > totalLength) {
          lineIndex++;
          break;
        }
        // The character that overflowed is excluded from this line and starts the next one, so
        // nothing is dropped.
        columnIndex = linePos = columnIndex - 1;
        lineIndex++;
      } else {
        break;
      }
    }
    if (lineIndex < result.length) {
      String[] targetResult = new String[lineIndex];
      for (colPos = 0; colPos < lineIndex; colPos++) {
        targetResult[colPos] = result[colPos];
      }
      return targetResult;
    }
    return result;
  }

  /** Like wrapLines, but only '&' is treated as markup (a forced line break). */
  public final String[] wrapLinesAlt(String text, Font font, int maxWidth) {
    if (text == null) {
      return null;
    }
    this.oribuff.delete(0, this.oribuff.length());
    this.posbuff.delete(0, this.posbuff.length());
    this.textWidth = 0;

    String space = "\u597d";
    maxWidth = maxWidth - font.stringWidth(space);
    int totalLength = text.length();
    int j2 = font.substringWidth(text, 0, totalLength);
    int i2 = j2 / maxWidth + 1;

    for (int k2 = 0; k2 < text.length(); k2++) {
      if (text.charAt(k2) == '&') {
        i2++;
      }
    }

    String[] result = new String[i2];
    int index = 0;
    int linePos = 0;
    int columnIndex = 0;
    int i10 = 0;

    this.oribuff.append(text);
    int checked = 0;

    do {
      if (columnIndex > totalLength) {
        break;
      }
      if (columnIndex < totalLength
          && this.oribuff.toString().charAt(columnIndex) == '&') {
        this.oribuff.delete(columnIndex, columnIndex + 1);
        checked = this.oribuff.length();
        columnIndex++;
      } else {
        int lineWidth = font.substringWidth(this.oribuff.toString(), linePos,
            columnIndex - linePos);
        columnIndex++;
        if ((lineWidth <= maxWidth) && (columnIndex <= totalLength))
          continue;
      }

      result[index] = this.oribuff.toString().substring(linePos,
          columnIndex - 1);
      if (this.textWidth < font.stringWidth(result[index])) {
        this.textWidth = font.stringWidth(result[index]);
      }

      totalLength = this.oribuff.length();
      if (columnIndex > totalLength) {
        index++;
        break;
      } else {
        columnIndex = linePos = columnIndex - 1;
        index++;
      }

    } while (true);
    if (index < result.length) {
      String[] targetResult = new String[index];
      for (i10 = 0; i10 < index; i10++) {
        targetResult[i10] = result[i10];
      }
      return targetResult;
    }
    return result;
  }

  /**
   * Parses the spans recorded by wrapLines into groups of five values:
   * color code, start line, start column, end line, end column.
   */
  public final int[] getCounts() {
    int[] counts;
    // posbuff holds "@-c-L-C-L2-C2-" per span. Each pass skips to the next '-' and reads up to the
    // following one. Every '@' span must have been closed by '|' or '$', otherwise fewer than five
    // fields follow it.
    String tempString = this.posbuff.toString();
    int i1 = 0;
    int j1 = 0;
    for (int k1 = 0; k1 < tempString.length(); k1++) {
      if (tempString.charAt(k1) == '@') {
        i1++;
      }
    }
    counts = new int[i1 * 5];
    while (j1 < i1) {
      for (int l1 = 0; l1 < 5; l1++) {
        tempString = tempString.substring(tempString.indexOf("-") + 1,
            tempString.length());
        int i2 = tempString.indexOf("-");
        // The color code is a single character parsed as an integer, so only 0-9 are valid codes.
        counts[j1 * 5 + l1] = Integer.parseInt(tempString.substring(0, i2));
        tempString = tempString.substring(i2, tempString.length());
      }
      // Drops the '-' left before the next "@" group.
      tempString = tempString.substring(1, tempString.length());
      j1++;
    }
    return counts;
  }

  public final boolean drawTextLines(Graphics g, String[] texts, int x1, int y1, int w1,
      int h1, int drawIndex, int scrollPosition, boolean isScrollDraw,
      int drawState, int[] drawset, int fontColor) {
    if (texts == null)
      return false;
    if (isScrollDraw) {
      // Scrolling only applies when there are more lines than fit in visibleLines.
      isScrollDraw = texts.length > this.visibleLines;
    }

    // Resets to the full 240x320 screen before narrowing, so a clip left by earlier drawing cannot
    // shrink this area.
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setClip(x1, scrollPosition, w1, h1);
    for (int i1 = drawIndex; i1 < texts.length; i1++) {
      if (isScrollDraw && (scrollPosition != y1)) {
        if ((y1 + (i1 - drawIndex + 1) * g.getFont().getHeight() < scrollPosition)
            || (y1 + (i1 - drawIndex) * g.getFont().getHeight() > scrollPosition
                + h1)) {
          if ((i1 == texts.length - 1)
              && (y1 + (i1 - drawIndex + 1) * g.getFont().getHeight() < scrollPosition)) {
            // Returns true once the last line lies entirely above the viewport, meaning the text
            // has scrolled past its end.
            return true;
          }
          continue;
        }
      } else if ((i1 - drawIndex + 1) * g.getFont().getHeight() > h1) {
        // Without scrolling, drawing stops at the first line that would overflow the box height.
        return false;
      }
      int[] drawSet = null;
      if (drawset == null) {
        if (drawState == 0) {
          // drawState 0 uses the spans of infoOffsets; any other value uses descLineData.
          drawSet = this.fillShortage(i1, this.infoOffsets);
        } else {
          drawSet = this.fillShortage(i1, this.descLineData);
        }
      } else {
        drawSet = this.fillShortage(i1, drawset);
      }

      int textStart = 0;
      int offset = 0;
      int stage = 0;
      int ny2 = y1 + (i1 - drawIndex) * g.getFont().getHeight();
      if (drawSet != null) {
        int j2 = drawSet.length / 3;
        for (int k2 = 0; k2 < j2; k2++) {
          stage = drawSet[k2 * 3 + 1];
          int i3 = drawSet[k2 * 3 + 2];
          if (stage != 0) {
            g.setColor(fontColor);
            g.drawString(texts[i1].substring(textStart, stage), x1 + offset, ny2,
                0);
            offset += g.getFont()
                .stringWidth(texts[i1].substring(textStart, stage));
          }
          if (i3 == -1) {
            // the colored span continues past the end of this line
            drawTab(g, drawSet[k2 * 3]);
            g.drawString(texts[i1].substring(stage, texts[i1].length()),
                x1 + offset, ny2, 0);
            break;
          }
          drawTab(g, drawSet[k2 * 3]);
          g.drawString(texts[i1].substring(stage, drawSet[k2 * 3 + 2]),
              x1 + offset, ny2, 0);
          offset += g.getFont()
              .stringWidth(texts[i1].substring(stage, drawSet[k2 * 3 + 2]));
          textStart = i3;
          if (k2 == j2 - 1) {
            g.setColor(fontColor);
            // After the last span, the rest of the line goes back to fontColor. Its x is measured
            // from the start of the line rather than from offset.
            g.drawString(texts[i1].substring(i3, texts[i1].length()), x1
                + g.getFont().stringWidth(texts[i1].substring(0, i3)), ny2, 0);
          }
        }

      } else {
        g.setColor(fontColor);
        g.drawString(texts[i1], x1, ny2, 0);
      }
    }
    return false;
  }

  /**
   * Returns the colored spans touching the given line as groups of three:
   * color code, start column, end column (-1 if the span runs past the line).
   */
  public final int[] fillShortage(int drawIndex, int[] drawSet) {
    if (drawSet == null) {
      return null;
    }

    int j1 = drawSet.length / 5;
    if (j1 == 0) {
      return null;
    }

    int[] result = null;
    int index = 0;
    for (int l1 = 0; l1 < j1; l1++) {
      // Three cases: the span starts on this line, ends on this line having started earlier, or
      // covers the line entirely. A span that does not finish on the line gets -1 as its end.
      // Returns null when no span touches the line.
      if (drawSet[l1 * 5 + 1] == drawIndex) {
        if (result == null) {
          result = new int[3];
        } else {
          int[] tempResult = result;
          result = new int[result.length + 3];
          System.arraycopy(tempResult, 0, result, 0, tempResult.length);
        }
        result[index * 3] = drawSet[l1 * 5];
        result[index * 3 + 1] = drawSet[l1 * 5 + 2];
        if (drawSet[l1 * 5 + 3] == drawIndex) {
          result[index * 3 + 2] = drawSet[l1 * 5 + 4];
        } else {
          result[index * 3 + 2] = -1;
        }
        index++;
      } else if (drawSet[l1 * 5 + 3] == drawIndex) {
        if (result == null) {
          result = new int[3];
        } else {
          int[] tempResult = result;
          result = new int[result.length + 3];
          System.arraycopy(tempResult, 0, result, 0, tempResult.length);
        }
        result[index * 3 + 0] = drawSet[l1 * 5];
        result[index * 3 + 1] = 0;
        result[index * 3 + 2] = drawSet[l1 * 5 + 4];
        index++;
      } else if ((drawSet[l1 * 5 + 1] < drawIndex)
          && (drawSet[l1 * 5 + 3] > drawIndex)) {
        if (result == null) {
          result = new int[3];
        } else {
          int[] tempResult = result;
          result = new int[result.length + 3];
          System.arraycopy(tempResult, 0, result, 0, tempResult.length);
        }
        result[index * 3 + 0] = drawSet[l1 * 5];
        result[index * 3 + 1] = 0;
        result[index * 3 + 2] = -1;
        index++;
      }
    }
    return result;
  }

  private void drawHeader(Graphics g, int x1, int state, int frameIndex) {
    if (state == 0) {
      this.gameContext.pauseImages.draw(g, x1, frameIndex, 34);
    }
    if (state == 1) {
      // Clipped to 15x15 so only the cursor image is drawn.
      g.setClip(x1, frameIndex, 15, 15);
      g.drawImage(this.gameContext.cursorImage, x1 + 1, frameIndex + 1, 0);
    }
  }

  private void drawTab(Graphics g, int colorIndex) {
    int i1 = 11974326;
    // Codes beyond the table fall back to the default color, which is also entry 0.
    if (colorIndex < attributeColors.length) {
      i1 = attributeColors[colorIndex];
    }
    g.setColor(i1);
  }

  private void syncCounts() {
    this.description = null;
    this.descLines = null;
    this.infoOffsets = null;

    this.confirmText = null;
    this.confirmLines = null;
    this.descLineData = null;

    // Derived maxima are recalculated, then current health and mana are clamped so they never
    // exceed them. The cached description text is cleared first so it is rebuilt.
    this.gameContext.player.playerActor().maxHealth = getColumnCount();
    this.gameContext.player.playerActor().maxMana = getAtkTotal();
    if (this.gameContext.player.playerActor().health > this.gameContext.player.playerActor().maxHealth) {
      this.gameContext.player.playerActor().health = this.gameContext.player.playerActor().maxHealth;
    }

    if (this.gameContext.player.playerActor().mana > this.gameContext.player.playerActor().maxMana) {
      this.gameContext.player.playerActor().mana = this.gameContext.player.playerActor().maxMana;
    }
  }

  public final void drawPanel(Graphics g) {
    switch (this.state) {
      case 0:
        this.actionCount = 0;
        this.clearSelection();
        this.setupTipArea(73, 200);
        this.hoverIndex2 = -1;
        // In menuMode 1 the cursor starts on the first bag slot holding targetItemId. The panel
        // then opens and menuMode goes back to 0.
        if (this.gameContext.menuMode == 1) {
          for (int l1 = 0; l1 < slotTable.length; l1++) {
            if (this.gameContext.targetItemId == this.getColumnCost(l1)) {
              this.cursorPos = l1;
              break;
            }
          }
        } else {
          this.cursorPos = 0;
        }
        this.drawPhase = 0;
        this.state = 1;
      // Case 0 falls through on purpose, so the panel is initialised and drawn in the same frame.
      case 1:
        this.gameContext.drawPanelBox(g, 0, 0, 240, 295);
        this.gameContext.pauseImages.draw(
            g,
            57 - this.digitSprites.getOffsetX(35) / 2
                - this.gameContext.pauseImages.getOffsetX(16), 165, 16);
        this.drawStatusLine(g, 57, 169);
        this.paintStatsPanel(g, 19, 12, 67, 144);
        this.drawGrid(g, 98, 140, this.columnCount, this.gridColumns, 18, 18,
            this.cursorPos);
        this.paintEquipSlots(g, 156, 34, this.hoverIndex2);
        this.drawCaption(g, 105, 113, 0);
        this.drawCaption(g, 190, 113, 1);
        this.drawButtons(g);
        this.drawFrame(g);
        if (!this.actionPending) {
          if (this.gameContext.menuMode == 1) {
            this.openPanel(19, false, 0);
            this.gameContext.menuMode = 0;
          } else {
            if (this.hoverIndex2 == -1) {
              this.handleListKeys();
            } else {
              this.handleMenuKeys();
            }
          }
        } else {
          this.closeMenu();
        }
    }

  }

  public final void handleKey(int resourceId) {
    switch (resourceId) {
      case 19:
        this.itemData.loadSkillParams();
        break;
      case 20:
        this.itemData.loadSkillList();
        break;
      case 17:
        this.itemData.loadEquipParams();
        break;
      case 18:
        this.itemData.loadEquipList();
        break;
      case 21:
        this.itemData.loadQuestParams();
        break;
      case 22:
        this.itemData.loadQuestList();
        break;
      case 23:
        this.itemData.loadCharmParams();
        break;
      case 24:
        this.itemData.loadCharmList();
        break;
      case 27:
        this.fontBase = TileSet.load(60, 1);
        this.animData = SpriteData.loadSprite(27, 1);
        break;
      case 28:
        this.digitSprites = TileSet.load(44, 1);
        this.buttonSprite = TileSet.load(45, 1);
        // Needs fontBase, which only resource 27 loads, so 27 must be handled before 28.
        this.cellWidth = this.fontBase.getOffsetX(17);
        this.cellHeight = this.fontBase.getOffsetY(17);
        this.columnCount = 5;
        this.gridColumns = 3;
        this.clearSlotGrid();
    }

    // Runs for every resource id, including ids that match no case.
    this.applyScroll(0, 0);
  }

  public final GameDataTables getGameState() {
    return this.itemData;
  }

  public final boolean hasItem(int slot) {
    boolean result = false;
    int i1 = getColumnCost(slot);
    int j1;
    int[] tempItem;
    if ((j1 = mapEquipSlot(this.itemData.getEquipKind(i1))) != -1) {
      // An empty equip row takes one unit from the bag stack. An occupied row swaps with the bag
      // slot one-for-one, so the bag count is unchanged and only columns 1-9 trade places.
      if (this.equipSlots[j1][0] != 1) {
        System.arraycopy(this.slotTable[slot], 1, this.equipSlots[j1], 1, 9);
        this.gameContext.applyItemBonus(i1, true);
        this.incrementStack(i1);
        this.removeOne(slot);
      } else {
        tempItem = new int[10];
        System.arraycopy(this.slotTable[slot], 0, tempItem, 0, 10);
        // The old item's bonus is removed before the new one is applied, so the two never stack.
        this.gameContext.applyItemBonus(this.getCount(j1), false);
        this.decrementStack(this.getCount(j1));
        this.gameContext.applyItemBonus(i1, true);
        this.incrementStack(i1);
        System.arraycopy(this.equipSlots[j1], 1, this.slotTable[slot], 1, 9);
        System.arraycopy(tempItem, 1, this.equipSlots[j1], 1, 9);
      }
      // Column 0 of an equip row is its occupancy flag, not a count.
      this.equipSlots[j1][0] = 1;
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  private int mapEquipSlot(int kind) {
    int i1 = -1;
    switch (kind) {
      case 0:
      case 1:
      case 2:
      case 3:
        i1 = kind;
        break;
      case 6:
        // Kind 6 fills the first free row from 4 to 7. When all are taken it replaces row 4.
        for (int j1 = 4; j1 < this.equipSlots.length; j1++) {
          if (this.equipSlots[j1][0] == 0) {
            return j1;
          }
        }
        i1 = 4;
        break;
      // Any other kind returns -1, meaning the item cannot be equipped.
      default:
        break;
    }

    return i1;
  }

  public final int findSlotByItem(int itemId) {
    for (int i1 = 0; i1 < slotTable.length; i1++) {
      if (slotTable[i1][COL_COUNT] >= 0
          && slotTable[i1][COL_ITEM] == itemId) {
        return i1;
      }
    }
    return -1;
  }

  public final int getColumnCost(int column) {
    // A slot counts as holding an item only when its count is above zero.
    if (slotTable[column][COL_COUNT] > 0) {
      return slotTable[column][1];
    }
    return -1;
  }

  public final int getCount(int row) {
    if (this.equipSlots[row][0] != 0) {
      return this.equipSlots[row][1];
    }
    return -1;
  }

  private int getEquipValue(int row) {
    int i1;
    if ((i1 = this.getCount(row)) == -1) {
      return -1;
    }
    return this.itemData.getEquipLevel(i1);
  }

  private int getSlotValue(int column) {
    int i1;
    if ((i1 = this.getColumnCost(column)) == -1) {
      return -1;
    }
    return this.itemData.getEquipLevel(i1);
  }

  private int getSlotStack(int column) {
    int i1;
    if ((i1 = this.getColumnCost(column)) == -1) {
      return -1;
    }
    return slotTable[column][COL_COUNT];
  }

  private int getStackSize(int row) {
    int i1;
    if ((i1 = this.getSlotItem2(row)) == -1) {
      return -1;
    }
    return this.cells[row][COL_COUNT];
  }

  public final int countItem(int itemId) {
    int i1 = 0;

    for (int j1 = 0; j1 < slotTable.length; j1++) {
      // Sums the counts of every stack of the item, so split stacks add up.
      if ((slotTable[j1][COL_ITEM] == itemId)
          && (slotTable[j1][COL_COUNT] > 0)) {
        i1 += slotTable[j1][COL_COUNT];
      }
    }
    return i1;
  }

  public final void removeOne(int slot) {
    this.itemData.consumeUsage(
        this.slotTable[slot][COL_ITEM], 1);
    if (slotTable[slot][COL_COUNT] > 1) {
      slotTable[slot][COL_COUNT]--;
    } else {
      // The whole row is zeroed, so the slot reads as empty with item id 0.
      for (int j1 = 0; j1 < slotTable[slot].length; j1++) {
        slotTable[slot][j1] = 0;
      }
    }
  }

  public final void removeCount(int slot, int amount) {
    this.itemData.consumeUsage(
        this.slotTable[slot][COL_ITEM], 1);
    // The count drops by amount only while it is above 1. A single unit clears the whole row.
    if (slotTable[slot][COL_COUNT] > 1)
      slotTable[slot][COL_COUNT] -= amount;
    else
      for (int i1 = 0; i1 < slotTable[slot].length; i1++)
        slotTable[slot][i1] = 0;
  }

  public final boolean unequip(int row) {
    int i1 = 0;
    int j1;
    if ((j1 = this.getCount(row)) == -1)
      return false;
    int k1;
    if ((k1 = this.findEmptySlot(j1)) != -1) {
      i1 = 1;
    }
    if (i1 != 0) {
      // The bag slot from findEmptySlot may be a partial stack of the same item. Its count goes up
      // by one. With no room in the bag nothing changes and false is returned.
      System.arraycopy(this.equipSlots[row], 1, this.slotTable[k1], 1, 9);
      this.gameContext.applyItemBonus(j1, false);
      this.decrementStack(j1);
      slotTable[k1][COL_COUNT] += 1;
      for (int l1 = 0; l1 < this.equipSlots[row].length; l1++)
        this.equipSlots[row][l1] = 0;
      return true;
    }
    return false;
  }

  private int findEmptySlot(int itemId) {
    int i1 = -1;
    // Kinds 4 and 5 stack up to 9 per slot. A partial stack of the same item is preferred over a
    // new slot.
    if ((this.itemData.getEquipKind(itemId) == 4)
        || (this.itemData.getEquipKind(itemId) == 5)) {
      for (int j1 = 0; j1 < slotTable.length; j1++) {
        if ((slotTable[j1][COL_ITEM] == itemId)
            && (slotTable[j1][COL_COUNT] > 0)
            && (slotTable[j1][COL_COUNT] < 9)) {
          i1 = j1;
          return i1;
        }
      }
    }

    for (int j1 = 0; j1 < slotTable.length; j1++) {
      if (slotTable[j1][COL_COUNT] <= 0) {
        i1 = j1;
        // A slot with a count below zero is treated as empty and reset to 0 before use.
        slotTable[i1][COL_COUNT] = 0;
        break;
      }
    }
    // Returns -1 when all 30 bag slots are in use and no stack has room.
    return i1;
  }

  /**
   * Returns how many more units of itemId fit: 9 per empty slot plus the room left in partial
   * stacks. For example, one stack of 6 and two empty slots give 3 + 18 = 21.
   */
  private int countFreeSpace(int itemId) {
    int i1 = 0;
    if ((this.itemData.getEquipKind(itemId) == 4)
        || (this.itemData.getEquipKind(itemId) == 5)) {
      for (int j1 = 0; j1 < slotTable.length; j1++) {
        if ((slotTable[j1][COL_ITEM] == itemId)
            && (slotTable[j1][COL_COUNT] > 0)
            && (slotTable[j1][COL_COUNT] < 9)) {
          i1 += 9;
          i1 -= this.getSlotStack(j1);
        }
      }
    }
    for (int j1 = 0; j1 < slotTable.length; j1++) {
      if (slotTable[j1][COL_COUNT] == 0) {
        i1 += 9;
      }
    }
    return i1;
  }

  public final boolean addItem(int itemId) {
    int i1 = -1;
    if ((i1 = this.findEmptySlot(itemId)) != -1) {
      this.applyCosts(slotTable[i1], itemId);
      slotTable[i1][COL_COUNT] += 1;
      int j1 = this.getRequiredAmount(slotTable[i1][COL_ITEM]);
      this.refreshSlot(j1);

      this.itemData.addUsage(itemId);
      return true;
    }
    return false;
  }

  public final boolean addItemCount(int itemId, int bonus) {
    int i1 = -1;
    if ((i1 = this.findEmptySlot(itemId)) != -1) {
      this.applyCosts(slotTable[i1], itemId);
      slotTable[i1][COL_COUNT] += 1;
      this.setItemEnchantBonus(i1, bonus);
      int j1 = this.getRequiredAmount(slotTable[i1][COL_ITEM]);
      this.refreshSlot(j1);

      this.itemData.addUsage(itemId);
      return true;
    }
    return false;
  }

  private void applyCosts(int[] slot, int itemId) {
    slot[COL_ITEM] = itemId;
    int i1 = ResourceReader.nextBounded(100);
    // One roll is shared by all four attributes. For example, a roll of 37 gives 37 % 5 = 2, so a
    // base bonus of 10 becomes 12.
    int j1 = i1 % 5;

    slot[COL_ATTR_A] = this.itemData.getEquipBonusA(itemId);

    // Only positive base bonuses get the random offset. Zero and negative values are kept as they
    // are.
    if (slot[COL_ATTR_A] > 0) {
      slot[COL_ATTR_A] = slot[COL_ATTR_A] + j1;
    }
    slot[COL_ATTR_B] = this.itemData.getEquipBonusB(itemId);

    if (slot[COL_ATTR_B] > 0) {
      slot[COL_ATTR_B] = slot[COL_ATTR_B] + j1;
    }
    slot[COL_ATTR_C] = this.itemData.getEquipBonusC(itemId);

    if (slot[COL_ATTR_C] > 0) {
      slot[COL_ATTR_C] = slot[COL_ATTR_C] + j1;
    }
    slot[COL_ATTR_D] = this.itemData.getEquipBonusD(itemId);

    if (slot[COL_ATTR_D] > 0) {
      slot[COL_ATTR_D] = slot[COL_ATTR_D] + j1;
    }
    // Columns 6 to 8 start at -1 for a newly filled slot.
    slot[COL_SOURCE] = -1;
    slot[SLOT_EXTRA_A] = -1;
    slot[SLOT_EXTRA_B] = -1;
  }

  static {
    // Indexed by the color code from "@x" markup.
    attributeColors = new int[] { 11974326, 58918, 2910207, 12866303,
        16460544, 11974326, 12866303, 10719302 };
  }
}
