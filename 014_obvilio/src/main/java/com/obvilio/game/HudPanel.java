/*
 * Singleton battle HUD that paints up to three party cards with HP, MP and rage figures and bars,
 * a four-entry menu once a card is selected, and optional extra units. Cards and extras are added
 * with addItem and addExtra and dropped together by clearAll. Each paint or refresh first steps
 * the stored HP and MP values toward the live ones and reads the current actor from BattleScene,
 * so the selection follows whichever actor the scene marks current.
 */
package com.obvilio.game;

import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public class HudPanel {
	private ItemCard[] items = new ItemCard[3];
	
	private Unit[] extras = new Unit[3];
	
	private ItemCard selected;
	
	private BattleUnit focus;
	
	private int itemCount;
	
	private int extraCount;
	
	/**
	 * Per card, the HP and MP values last stepped toward the live ones, moving by at most 99 per
	 * update.
	 */
	private int[][] displayValues = new int[3][2];
	
	public boolean[] dirty = new boolean[3];
	
	MainCanvas menu;
	
	private static HudPanel instance;
	
	BattleScene world;
	
	/**
	 * Grid column and row of each of the four menu frames; rows count upward from the bottom edge
	 * at y 208.
	 */
	private static final int[][] slotOffsets = { { 1, 3 }, { 0, 2 }, { 1, 1 }, { 2, 2 } };
	
	public final void paint(Graphics g) {
		int slotX;
		this.updateDisplayValues();
		for (int i = 0; i < this.itemCount; i++) {
			// With cjkCharWidth 12 the cards start at x 59, 113 and 167, to the right of the three
			// menu columns.
			slotX = (GraphicsUtil.cjkCharWidth + 6) * 3 + (GraphicsUtil.cjkCharWidth * 4 + 6) * i + 5;
			this.drawSlot(g, i, slotX, 208 - GraphicsUtil.lineHeight * 2 - 6,
					GraphicsUtil.cjkCharWidth * 4 + 6, GraphicsUtil.lineHeight * 2 + 6, 10);
		}
		for (int i = 0; i < slotOffsets.length; i++) {
			// No menu is drawn until updateDisplayValues has chosen a selected card.
			if (this.selected != null) {
				GraphicsUtil.drawLightFrame(g, slotOffsets[i][0] * (GraphicsUtil.cjkCharWidth + 6),
						208 - slotOffsets[i][1] * (GraphicsUtil.lineHeight + 6),
						GraphicsUtil.cjkCharWidth + 6, GraphicsUtil.lineHeight + 6);
				// The entry whose index equals the selected card's slot index is drawn in colour
				// 0, the others in colour 255.
				if (this.selected.getSlotIndex() == i) {
					g.setColor(0);
				} else {
					g.setColor(255);
				}
				g.drawString(GameConfig.menuLabels[i],
						slotOffsets[i][0] * (GraphicsUtil.cjkCharWidth + 6) + 3,
						208 - slotOffsets[i][1] * (GraphicsUtil.lineHeight + 6) + 3,
						20);
			}
		}
		// Extras are painted only when none of them is a special unit.
		int specialCap = 1;
		for (int i = 0; i < this.extraCount; i++) {
			if (this.extras[i].isSpecialUnit()) {
				specialCap = 0;
				break;
			}
		}
		if (specialCap == 0) {
			return;
		}
		for (int i = 0; i < this.extraCount; i++) {
			this.paintExtra(g, i);
		}
	}
	
	public final void refresh() {
		this.updateDisplayValues();
	}

	private final void updateDisplayValues() {
		for (int i = 0; i < this.itemCount; i++) {
			BattleUnit unit = this.items[i];
			int sv = unit.getHp();
			// Example: shown 500 with live 300 becomes 401, then 302, then 300 over three calls,
			// never overshooting.
			if (this.displayValues[i][0] < sv) {
				this.displayValues[i][0] += 99;
				this.displayValues[i][0] = Math.min(this.displayValues[i][0], sv);
			} else if (sv < this.displayValues[i][0]) {
				this.displayValues[i][0] -= 99;
				this.displayValues[i][0] = Math.max(this.displayValues[i][0], sv);
			}
			sv = unit.getMp();
			if (this.displayValues[i][1] < sv) {
				this.displayValues[i][1] += 99;
				this.displayValues[i][1] = Math.min(this.displayValues[i][1], sv);
			} else if (sv < this.displayValues[i][1]) {
				this.displayValues[i][1] -= 99;
				this.displayValues[i][1] = Math.max(this.displayValues[i][1], sv);
			}
		}
		if (this.world.actorIndex >= 0 && this.world.actors[this.world.actorIndex] != null) {
			this.focus = this.world.actors[this.world.actorIndex];
			// Only an actor whose animator mode is 0 or 1 becomes selected, and such an actor must
			// be an ItemCard or the cast fails.
			if (this.focus.animator.getMode() == 0 || this.focus.animator.getMode() == 1) {
				this.selected = (ItemCard) this.focus;
			}
		}
	}
	
	private final void drawSlot(Graphics g, int slot, int x, int y, int w, int h, int progressGap) {
		GraphicsUtil.drawLightFrame(g, x, y, w, h);
		// Names need at least two characters; the first two are stacked on two lines.
		GraphicsUtil.drawText(g, this.items[slot].getName().substring(0, 1), x + 3, y + 3,
				20, 0);
		GraphicsUtil.drawText(g, this.items[slot].getName().substring(1, 2), x + 3, y + 3 + GraphicsUtil.lineHeight,
				20, 0);
		GraphicsUtil.drawNumberPair(g, x + w - 3, y + 3 + (h - 30) / 2, this.items[slot].getHp(),
				this.items[slot].getMaxHp());
		GraphicsUtil.drawNumberPair(g, x + w - 3, y + 3 + (h - 30) / 2 + progressGap, this.items[slot].getMp(),
				this.items[slot].getMaxMp());
		GraphicsUtil.drawNumberPair(g, x + w - 3, y + 3 + (h - 30) / 2 + progressGap * 2, this.items[slot].getRage(),
				this.items[slot].getMaxRage());
		g.setClip(0, 0, 176, 208);
		GraphicsUtil.drawColorBars(g, x + w - 3, y + 8 + (h - 30) / 2, this.items[slot].getHp(),
				this.items[slot].getMaxHp(), GraphicsUtil.warmColors);
		GraphicsUtil.drawColorBars(g, x + w - 3, y + 8 + (h - 30) / 2 + progressGap, this.items[slot].getMp(),
				this.items[slot].getMaxMp(), GraphicsUtil.coolColors);
		GraphicsUtil.drawColorBars(g, x + w - 3, y + 8 + (h - 30) / 2 + progressGap * 2, this.items[slot].getRage(),
				this.items[slot].getMaxRage(), GraphicsUtil.neutralColors);
	}
	
	private final void reset() {
		for (int i = 0; i < 3; i++) {
			this.dirty[i] = false;
		}
		this.menu = MainCanvas.getInstance();
	}
	
	public void paintExtra(Graphics g, int slot) {
	}
	
	public final void addItem(ItemCard unit) {
		// Seeding with the live values means a new card starts with no count-up; a fourth add
		// before clearAll runs past the three-slot arrays.
		this.displayValues[this.itemCount][0] = unit.getHp();
		this.displayValues[this.itemCount][1] = unit.getMp();
		this.items[this.itemCount++] = unit;
	}
	
	public final void addExtra(Unit unit) {
		this.extras[this.extraCount++] = unit;
	}
	
	public final void clearAll() {
		int size = this.items.length;
		for (int i = 0; i < size; i++) {
			if (this.items[i] != null) {
				this.items[i].release();
			}
		}
		size = this.extras.length;
		for (int i = 0; i < size; i++) {
			if (this.extras[i] != null) {
				this.extras[i].clearUnitData();
			}
		}
		// The arrays keep their old references; only the counts decide what later paints and
		// updates read.
		this.itemCount = 0;
		this.extraCount = 0;
	}
	
	/**
	 * Built on first call; construction clears the dirty flags, caches MainCanvas and binds the
	 * BattleScene singleton.
	 */
	public static final HudPanel getInstance() {
		if (instance == null) {
			instance = new HudPanel();
		}
		return instance;
	}
	
	private HudPanel() {
		this.reset();
		this.items = new ItemCard[3];
		this.extras = new Unit[3];
		this.world = BattleScene.getInstance();
	}
}
