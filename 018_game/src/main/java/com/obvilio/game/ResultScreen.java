/*
 * Drives a result dialog as a small state machine kept in the static state field. update polls one
 * key per frame and either changes state or starts a send through SmsManager, and render draws the
 * panel for the same state. onSmsResult receives the send outcome and uses dialogType to pick the
 * next state. States 100 to 102 form one send flow drawn over controller.world, and states 103 to
 * 105 form a second flow drawn without it; each flow returns from its failure state to its start
 * state on key 262144. State 3 shows one of three randomly chosen images with matching wrapped
 * text.
 */
package com.obvilio.game;

import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.ResourceLoader;
import renrafen.PagedListView;
import renrafen.SmsCallback;
import renrafen.SmsManager;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultScreen implements SmsCallback {
	private static StageCanvas controller;
	/**
	 * Static and public, so all instances share one current state.
	 */
	public static int state;
	private PagedListView textPanel;
	private String titleText;
	private String contentText;
	private String extraText;
	int scrollX;
	int backgroundColor;
	private Image moreGameImage;
	public static Random random;
	/**
	 * The value -1 means nothing is waiting; flushPendingValue copies any other value to
	 * StageCanvas.screenState.
	 */
	private int pendingValue;
	/**
	 * Set just before each SMS request so onSmsResult can tell which flow the callback answers;
	 * the initial -1 matches no case there, so a callback before any request changes nothing.
	 */
	private static int dialogType;
	private static String scorePrefix;
	private static String scoreSuffix;
	/**
	 * Entries 2 and 3 are the labels onSmsResult sets for failed and successful results in dialogs
	 * 0 and 1.
	 */
	public static final String[] messages;
	private final String[] downloadUrls;
	private final String[] storyTexts;
	private int moreGameIndex;
	/**
	 * rect and textPos hold x, y, width and height at indices 0 to 3, read through xIndex, yIndex,
	 * wIndex and hIndex; rect places both the background fill and the corner labels.
	 */
	public int[] rect;
	public int[] textPos;
	private int xIndex;
	private int yIndex;
	private int wIndex;
	private int hIndex;
	int offsetLarge;
	int offsetSmall;
	/**
	 * Chooses what key 262144 does in handleSend: 1 calls SmsManager.activate, 2 calls deactivate,
	 * and any other value sends nothing.
	 */
	private int sendMode;
	private int sendX;
	private int sendY;
	private int textColor;

	/**
	 * Because controller is static, the instance built last replaces it for all instances.
	 */
	public ResultScreen(final StageCanvas controller) {
		this.textPanel = new PagedListView();
		this.scrollX = 0;
		this.backgroundColor = 15724504;
		this.pendingValue = -1;
		this.downloadUrls = new String[] {
				"http://downloads.example/game/w/downspec.php?id=101876&from=602525",
				"http://downloads.example/game/w/downspec.php?id=101715&from=602525",
				"http://downloads.example/game/w/downspec.php?id=101881&from=602525" };
		this.storyTexts = new String[] {
				"\u7f8e\u4e3d\u91ce\u86ee\u7684\u7a7a\u59d0\u7a81\u7136\u95ef\u5165\u4f60\u7684\u751f\u6d3b\uff0c\u5728\u4e00\u5e74\u7684\u65f6\u95f4\u4f1a\u53d1\u751f\u600e\u6837\u7684\u6545\u4e8b\u5462\uff1f",
				"\u795e\u52c7\u7684\u76df\u519b\u7a81\u51fb\u961f\u5458\u6df1\u5165\u6cd5\u897f\u65af\u519b\u961f\u63a7\u5236\u4e0b\u7684\u57ce\u9547\u53ca\u8981\u585e\uff0c\u7528\u9c9c\u8840\u634d\u536b\u6b63\u4e49\u4e0e\u548c\u5e73\uff01",
				"\u76d7\u5723\u767d\u5c55\u5802\u4e3a\u4e86\u89e3\u6551\u98ce\u60c5\u4e07\u79cd\u7684\u4f5f\u6e58\u7389\uff0c\u4e0d\u754f\u8270\u9669\u4e0e\u76d7\u795e\u59ec\u65e0\u547d\u5c55\u5f00\u60ca\u5929\u5927\u6218\uff01" };
		this.rect = new int[4];
		this.textPos = new int[4];
		this.xIndex = 0;
		this.yIndex = 1;
		this.wIndex = 2;
		this.hIndex = 3;
		this.offsetLarge = 20;
		this.offsetSmall = 10;
		this.controller = controller;
	}

	// Handles input for the current state.
	public void update() {
		// Only states 100 to 105 take input; state 3 is drawn by render but has no case here, so
		// no key is polled while it shows.
		switch (this.state) {
		case 100: {
			this.handleSend();
			break;
		}
		case 102: {
			this.enterSendState();
			break;
		}
		case 101: {
			this.handleCancel();
			break;
		}
		case 104: {
			this.handleExit();
			break;
		}
		case 105: {
			this.enterSubmitState();
			break;
		}
		case 103: {
			this.handleSendUpload();
			break;
		}
		}
	}

	public void render(final Graphics graphics) {
		switch (this.state) {
		case 100: {
			this.renderResultMenu(graphics);
			break;
		}
		case 102: {
			this.renderSendFailure(graphics);
			break;
		}
		case 101: {
			this.renderSendSuccess(graphics);
			break;
		}
		case 104: {
			this.renderSuccessPage(graphics);
			break;
		}
		case 105: {
			this.renderFailurePage(graphics);
			break;
		}
		case 103: {
			this.renderMenu(graphics);
			break;
		}
		case 3: {
			this.renderMoreGame(graphics);
			break;
		}
		}
	}

	private void renderMoreGame(final Graphics graphics) {
		// The first call only picks and loads the image and draws nothing, so the picture appears
		// from the next frame on.
		if (this.moreGameImage == null) {
			this.loadMoreGameImage();
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		final int width = this.moreGameImage.getWidth();
		final int height = this.moreGameImage.getHeight();
		// Centres the image on x 120 of the 240 by 320 area; for example, a width of 100 puts it
		// at x 70.
		final int imageX = 120 - width / 2;
		final int imageY = 10;
		final Font font = graphics.getFont();
		graphics.setColor(255, 153, 0);
		// Filling a rectangle one pixel larger on each side before drawing the image leaves a
		// one-pixel frame around it.
		graphics.fillRect(imageX - 1, imageY - 1, width + 2, height + 2);
		graphics.drawImage(this.moreGameImage, imageX, imageY, 16 | 0x4);
		graphics.setColor(17, 221, 170);
		// The text uses the story entry with the same index as the image and starts a third of a
		// font height below the image.
		this.drawWrappedText(graphics, this.storyTexts[this.moreGameIndex], 8,
				imageY + height + font.getHeight() / 3, 216, false);
		graphics.setColor(255, 153, 0);
		graphics.drawString("\u4e0b\u8f7d\u6e38\u620f", 8, 312, 32 | 0x4);
		graphics.drawString("\u7ee7\u7eed\u4e0b\u5173", 232, 312,
				0x20 | 0x8);
	}

	private void loadMoreGameImage() {
		// The unsigned shift clears the sign bit, so the remainder is 0, 1 or 2 even when nextInt
		// is negative; that is a valid index into the three-entry storyTexts and downloadUrls.
		this.moreGameIndex = (ResultScreen.random.nextInt() >>> 1) % 3;
		this.moreGameImage = ResourceLoader.loadImage("/res/moreGame.bin",
				this.moreGameIndex);
	}

	public void setLabels(final String titleText, final String contentText,
			final String extraText) {
		this.titleText = titleText;
		this.contentText = contentText;
		this.extraText = extraText;
	}

	// Breaks the text into lines no wider than maxWidth; measureOnly skips drawing.
	private void drawWrappedText(final Graphics graphics,
			final String text, final int x, final int y, final int maxWidth,
			final boolean measureOnly) {
		final Font font = graphics.getFont();
		final int length = text.length();
		String source = text;
		int lineCount = 0;
		String line = "";
		// Characters are added one at a time; a line is emitted once its width exceeds maxWidth or
		// the last character is reached. Empty text skips the loop and draws nothing.
		for (int i = 0; i < length; ++i) {
			line = String.valueOf(line) + source.substring(i, i + 1);
			if (font.stringWidth(line) <= maxWidth) {
				if (i != length - 1) {
					continue;
				}
			}
			if (!measureOnly) {
				// Rows are spaced by the font height plus 2, so with a 12-pixel font they sit at
				// y, y+14 and y+28.
				graphics.drawString(line, x, y + lineCount
						* (font.getHeight() + 2), 16 | 0x4);
			}
			line = "";
			++lineCount;
		}
	}

	public void flushPendingValue() {
		if (this.pendingValue == -1) {
			return;
		}
		StageCanvas.screenState = this.pendingValue;
		// Resetting to -1 keeps a second call from applying the same value again.
		this.pendingValue = -1;
	}

	public void onSmsResult(final String address, final String message, final String info,
			final boolean success) {
		// In the 100 branch success leads to 101 and failure to 102; in the 103 branch success
		// leads to 104 and failure to 105. Dialogs 0 and 1 also set labels from messages before
		// choosing their states.
		switch (ResultScreen.dialogType) {
		case 0: {
			if (success) {
				this.setLabels(ResultScreen.messages[3], "\u786e\u5b9a", null);
				this.state = 4;
				break;
			}
			this.setLabels(ResultScreen.messages[2], "\u786e\u5b9a", null);
			this.state = 6;
			break;
		}
		case 1: {
			if (success) {
				this.setLabels(ResultScreen.messages[3], "\u786e\u5b9a", null);
				this.state = 5;
				break;
			}
			this.setLabels(ResultScreen.messages[2], "\u786e\u5b9a", null);
			this.state = 7;
			break;
		}
		case 100: {
			if (success) {
				this.state = 101;
				break;
			}
			this.state = 102;
			break;
		}
		case 103: {
			if (success) {
				this.state = 104;
				break;
			}
			this.state = 105;
			break;
		}
		}
	}

	public void renderResultMenu(final Graphics graphics) {
		// The world is drawn first so the panel and list lie over it. The labels sit 10 pixels
		// inside the left and right panel edges, with their bottoms 5 pixels above the panel
		// bottom; for example, rect {20,200,200,100} puts them at (30,295) and (210,295).
		this.controller.world.draw(graphics);
		this.renderBackground(graphics);
		this.textPanel.paintList(graphics, this.controller.getKeyState(),
				this.textColor);
		ResourceLoader.drawOutlinedText(graphics, "\u7ee7\u7eed", this.rect[this.xIndex] + 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 5,
				0x4 | 0x20, 8891, 8191743);
		ResourceLoader.drawOutlinedText(graphics, "\u8fd4\u56de",
				this.rect[this.xIndex] + this.rect[this.wIndex] - 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 5,
				0x8 | 0x20, 8891, 8191743);
	}

	public void renderBackground(final Graphics graphics) {
		// Resets the clip to the full 240 by 320 area before filling the panel in black, so an
		// earlier clip cannot cut the panel off.
		graphics.setClip(0, 0, 240, 320);
		this.fillRect(graphics, this.rect[this.xIndex],
				this.rect[this.yIndex], this.rect[this.wIndex],
				this.rect[this.hIndex], 0);
	}

	public void fillRect(final Graphics graphics, final int x,
			final int y, final int width, final int height, final int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	public void handleSend() {
		final int pollKey = this.controller
				.pollKey();
		switch (pollKey) {
		// dialogType is set to 100 before SmsManager is called so that the later onSmsResult takes
		// the 100 branch; it is set even when sendMode sends nothing and the state stays 100.
		case 262144: {
			ResultScreen.dialogType = 100;
			if (this.sendMode == 1) {
				SmsManager.activate(GameMIDlet.getInstance(), this, this.sendX,
						this.sendY);
				break;
			}
			if (this.sendMode == 2) {
				SmsManager.deactivate(GameMIDlet.getInstance(), this,
						this.sendX, this.sendY);
				break;
			}
			break;
		}
		// Applies any pending value, then returns to the title.
		case 524288: {
			this.flushPendingValue();
			this.controller.returnToTitle();
			break;
		}
		}
	}

	public void handleCancel() {
		switch (this.controller.pollKey()) {
		case 262144: {
			// In the state reached after a successful send, the key calls SmsManager.save with -1,
			// applies the pending value and then calls onTickEmpty.
			SmsManager.save(-1);
			this.flushPendingValue();
			this.controller.onTickEmpty();
			break;
		}
		}
	}

	public void enterSendState() {
		switch (this.controller.pollKey()) {
		case 262144: {
			// Returns from the failure state to state 100, where a further press sends again.
			this.state = 100;
			break;
		}
		}
	}

	/**
	 * The message has its top-left corner at textPos; the single label sits at the panel's
	 * bottom-left, 10 pixels in and 10 pixels up.
	 */
	public void renderSendSuccess(final Graphics graphics) {
		this.controller.world.draw(graphics);
		this.renderBackground(graphics);
		graphics.setColor(this.textColor);
		graphics.drawString("\u53d1\u9001\u6210\u529f", this.textPos[this.xIndex],
				this.textPos[this.yIndex], 0x4 | 0x10);
		ResourceLoader.drawOutlinedText(graphics, "\u786e\u5b9a", this.rect[this.xIndex] + 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 10,
				0x4 | 0x20, 8891, 8191743);
	}

	public void renderSendFailure(final Graphics graphics) {
		this.controller.world.draw(graphics);
		this.renderBackground(graphics);
		graphics.setColor(this.textColor);
		graphics.drawString("\u53d1\u9001\u5931\u8d25", this.textPos[this.xIndex],
				this.textPos[this.yIndex], 0x4 | 0x10);
		ResourceLoader.drawOutlinedText(graphics, "\u786e\u5b9a", this.rect[this.xIndex] + 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 10,
				0x4 | 0x20, 8891, 8191743);
	}

	public void handleSendUpload() {
		switch (this.controller.pollKey()) {
		// Has the same exit as handleSend, but key 262144 always sends, tagged 103 so that
		// onSmsResult chooses 104 or 105.
		case 524288: {
			this.flushPendingValue();
			this.controller.returnToTitle();
			break;
		}
		case 262144: {
			ResultScreen.dialogType = 103;
			SmsManager.activate(GameMIDlet.getInstance(), this, this.sendX,
					this.sendY);
			break;
		}
		}
	}

	public void handleExit() {
		switch (this.controller.pollKey()) {
		// After a successful send in the second flow, applies the pending value before fireSkill.
		case 262144: {
			this.flushPendingValue();
			this.controller.fireSkill();
			break;
		}
		}
	}

	public void enterSubmitState() {
		switch (this.controller.pollKey()) {
		case 262144: {
			// Returns from the second flow's failure state to 103 so that the next press sends
			// again.
			this.state = 103;
			break;
		}
		}
	}

	public void renderMenu(final Graphics graphics) {
		// Unlike renderResultMenu, this draws no world first, and the labels sit 10 pixels above
		// the panel bottom instead of 5.
		this.renderBackground(graphics);
		this.textPanel.paintList(graphics, this.controller.getKeyState(),
				this.textColor);
		ResourceLoader.drawOutlinedText(graphics, "\u7ee7\u7eed", this.rect[this.xIndex] + 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 10,
				0x4 | 0x20, 8891, 8191743);
		ResourceLoader.drawOutlinedText(graphics, "\u8fd4\u56de",
				this.rect[this.xIndex] + this.rect[this.wIndex] - 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 10,
				0x8 | 0x20, 8891, 8191743);
	}

	/**
	 * Same layout as renderSendSuccess, but without drawing the world first.
	 */
	public void renderSuccessPage(final Graphics graphics) {
		this.renderBackground(graphics);
		graphics.setColor(this.textColor);
		graphics.drawString("\u53d1\u9001\u6210\u529f", this.textPos[this.xIndex],
				this.textPos[this.yIndex], 0x4 | 0x10);
		ResourceLoader.drawOutlinedText(graphics, "\u786e\u5b9a", this.rect[this.xIndex] + 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 10,
				0x4 | 0x20, 8891, 8191743);
	}

	public void renderFailurePage(final Graphics graphics) {
		this.renderBackground(graphics);
		graphics.setColor(this.textColor);
		graphics.drawString("\u53d1\u9001\u5931\u8d25", this.textPos[this.xIndex],
				this.textPos[this.yIndex], 0x4 | 0x10);
		ResourceLoader.drawOutlinedText(graphics, "\u786e\u5b9a", this.rect[this.xIndex] + 10,
				this.rect[this.yIndex] + this.rect[this.hIndex] - 10,
				0x4 | 0x20, 8891, 8191743);
	}

	static {
		ResultScreen.random = new Random();
		ResultScreen.dialogType = -1;
		// The prefix and suffix must be assigned before messages is built, because messages[1]
		// joins them at that point; if the order were reversed, each would be joined as the text
		// null.
		ResultScreen.scorePrefix = "    \u60a8\u5f53\u524d\u7684\u79ef\u5206\u4e3a";
		ResultScreen.scoreSuffix = "\u3002\u8bf7\u53d1\u9001\u60a8\u7684\u6210\u7ee9\uff0c\u53c2\u52a0\u6392\u540d\uff0c\u5373\u53ef\u8d62\u5f97\u6bcf\u6708\u53ca\u5b63\u5ea6\u5e74\u5ea6\u73a9\u5bb6\u4ff1\u4e50\u90e8\u5927\u5956\u3002\u6bcf\u6b21\u58f9\u5143\u3002\u4e0d\u542b\u901a\u8baf\u8d39\u3002";
		messages = new String[] {
				"    \u606d\u559c\u60a8\u901a\u8fc7\u672c\u5173\uff01\u8bf7\u8d2d\u4e70\u4e0b\u4e00\u5173\u7ee7\u7eed\u4f53\u9a8c\u7cbe\u5f69\u7684\u6e38\u620f\u5185\u5bb9,\u8d44\u8d39\u58f9\u5143\uff0c\u4e0d\u542b\u901a\u8baf\u8d39\u3002",
				String.valueOf(ResultScreen.scorePrefix)
						+ ResultScreen.scoreSuffix, "    \u53d1\u9001\u5931\u8d25\uff01",
				"    \u53d1\u9001\u6210\u529f\uff01" };
	}
}
