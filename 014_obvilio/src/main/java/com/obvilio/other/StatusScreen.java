/*
 * Shows one party member's HP, MP, gauge, level and experience plus the party's money, with tabs
 * to switch member. init builds the tab names and fills the value strings; update handles back and
 * keys 3 and 5, calling refreshStats after each index change; paint draws labels and values on
 * shared rows.
 */
package com.obvilio.other;

import com.obvilio.game.Effect;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class StatusScreen implements Screen {
	ScreenManager manager;
	private String[] statLines = new String[6];
	private int[] statColors = new int[6];

	/**
	 * Two name sets for the tabs; buildLabels picks labelsAlt when GraphicsUtil.getFirstStat()
	 * exceeds 50.
	 */
	public static final String[] labelsNormal = new String[]{GameConfig.heroName, GameConfig.partnerName};
	public static final String[] labelsAlt = new String[]{GameConfig.heroName, GameConfig.partnerAltName};
	private String countText;

	private String[] labels;
	private int index;
	private int originX;
	private int originY;
	private int itemGap;
	private int pad;
	private int valueOffset;

	private void initLayout() {
		itemGap = 6;
		pad = 6;
		originX = 6;
		originY = pad * 2 + GraphicsUtil.lineHeight;
		valueOffset = 88; // 数值显示在标签右侧88像素处
	}

	/**
	 * Each line is "current/maximum" where a maximum exists: max HP is stats[4], max MP stats[6],
	 * and the gauge is out of 100; level and money are bare numbers. Rows map in order to the
	 * label rows drawn by paint.
	 */
	private void refreshStats() { // 刷新当前玩家状态数据
		Effect[] effects = GameData.getInstance().getMembers();

		int[] stats = effects[index].getStats();

		this.statLines[0] = new StringBuffer()
				.append(Integer.toString(effects[index].getHp())).append("/")
				.append(stats[4]).toString();
		this.statLines[1] = new StringBuffer()
				.append(Integer.toString(effects[index].getMp())).append("/")
				.append(stats[6]).toString();
		this.statLines[2] = new StringBuffer()
				.append(Integer.toString(effects[index].getGauge())).append("/")
				.append(100).toString();
		this.statLines[3] = Integer.toString(effects[index].getLevel());
		this.statLines[4] = new StringBuffer()
				.append(Integer.toString(effects[index].getExp())).append("/")
				.append(effects[index].getMaxExp()).toString();
		this.statLines[5] = Integer.toString(GameData.getInstance().getMoney());
		// The first three values get their own text colours; all later rows share colour 273,
		// which paint also uses for labels.
		this.statColors[0] = 13510945;
		this.statColors[1] = 5406961;
		this.statColors[2] = 370178;
		for (int i = 3; i < this.statColors.length; i++) {
			this.statColors[i] = 273;
		}
	}

	/**
	 * The array length is the number of flagged members, while entries are filled according to the
	 * active flags at the same index.
	 */
	private void buildLabels() {
		GameData data = GameData.getInstance();
		Effect[] effects = data.getMembers();
		boolean[] active = data.getActiveFlags();

		int count = 0;
		for (int i = 0; i < effects.length; i++) {
			if (data.getMemberFlags()[i]) {
				count++;
			}
		}

		this.labels = new String[count];

		for (int i = 0; i < effects.length; i++) {
			if (active[i]) {
				if (GraphicsUtil.getFirstStat() > 50) {
					this.labels[i] = this.labelsAlt[i];
				} else {
					this.labels[i] = this.labelsNormal[i];
				}
			}
		}
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		// 绘制背景面板
		GraphicsUtil.drawLightFrame(g, 0, 0, 176, 208);
		// 绘制标签页
		GraphicsUtil.drawTabs(g, this.index, this.labels);

		// 绘制属性标签
		for (int i = 0; i < GameConfig.statLabels.length; i++)
			GraphicsUtil.drawOutlinedText(g, GameConfig.statLabels[i], this.originX,
					this.originY + GraphicsUtil.lineHeight * i, 0x10 | 4, 273,
					16579820);

		// Extra labels continue directly below statLabels, so the two lists form one column whose
		// rows line up with statLines by index.
		for (int i = 0; i < GameConfig.extraStatLabels.length; i++)
			GraphicsUtil.drawOutlinedText(g, GameConfig.extraStatLabels[i], this.originX,
					this.originY + GraphicsUtil.lineHeight
							* (i + GameConfig.statLabels.length), 0x10 | 4, 273,
					16579820);

		// Values sit valueOffset pixels right of the labels, on the same row as label i.
		for (int i = 0; i < this.statLines.length; i++) {
			GraphicsUtil.drawOutlinedText(g, this.statLines[i], this.originX
					+ this.valueOffset, this.originY + GraphicsUtil.lineHeight
					* i, 0x10 | 4, this.statColors[i], 16579820);
		}
		GraphicsUtil.drawSoftKeys(g, 1);
	}

	/**
	 * Resets to the first member and rebuilds labels each time the screen opens, so the tabs
	 * follow the current member flags.
	 */
	public final void init() {
		this.countText = String.valueOf(GameData.getInstance().getMoney());

		this.index = 0;
		buildLabels();
		refreshStats();
	}

	public final void update() {
		MainCanvas input = MainCanvas.getInstance();

		// Holding touch returns to the title menu before any other key is read.
		if (input.isTouchHeld()) {
			goBack();
			input.clearKeyState();
			return;
		}

		// Only keys 3 and 5 clear the key state here; other keys are left pending.
		switch (input.getKeyState()) {
			case 3:
				selectPrevious();
				refreshStats();
				input.clearKeyState();
				break;
			case 5:
				selectNext();
				refreshStats();
				input.clearKeyState();
				break;
		}
	}

	/**
	 * Wraps over labels.length, so the cycle covers exactly the tabs that were built.
	 */
	private final void selectPrevious() {
		this.index -= 1;
		if (this.index < 0) {
			this.index = (this.labels.length - 1);
		}
	}

	private final void selectNext() {
		this.index += 1;
		if (this.index > this.labels.length - 1) {
			this.index = 0;
		}
	}

	private final void goBack() {
		manager.returnToTitle();
	}

	public StatusScreen(ScreenManager manager) {
		this.manager = manager;
		initLayout();
	}
}
