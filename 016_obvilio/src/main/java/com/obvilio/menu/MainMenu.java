/*
 * A singleton main menu that first plays a staged intro and then offers a seven-entry carousel
 * driven by left, right and centre buttons. paint acts as the state machine: in STATE_INTRO,
 * introStep moves from fading a tint off the logo, to dropping four title sprites with one bounce,
 * to sliding an arrow sprite in from the right, and finally to raising a bottom panel. When the
 * panel comes to rest, the three buttons are created and the menu enters STATE_MAIN_MENU, and
 * onCommand ignores input until then. Entries that need a yes/no answer open a ConfirmPanel with
 * this menu as callback, and onConfirm and onCancel then act on selectedIndex.
 */
package com.obvilio.menu;

import com.obvilio.game.ConfirmPanel;
import com.obvilio.game.FarmGame;
import com.obvilio.game.ScreenCallback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.SaveManager;

import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.anim.AnimationLoader;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Screen implements ButtonOwner, ScreenCallback {

	private static final int STATE_INTRO = 0;

	private static final int STATE_MAIN_MENU = 1;

	/**
	 * Starts at STATE_INTRO and is changed only once, to STATE_MAIN_MENU, during paint's introStep
	 * 3.
	 */
	private int state;

	public static Image logoImage;

	private SpriteSheet sprites;

	private AnimationLoader animations;

	private int frameIndex;

	private int startX;

	private int baseY;

	private int itemWidth;

	private int itemHeight;

	private int leftX;

	private int rightX;

	private int buttonY;

	private int leftWidth;

	private int leftHeight;

	private int leftHighlight;

	private int rightHighlight;

	private int centerX;

	private int bottomY;

	private int centerWidth;

	private int centerHeight;

	/**
	 * Top of the bottom panel (frame 17). It starts below the 640-pixel screen and rises 106 per
	 * intro frame until it is clamped at 374.
	 */
	private int slideY;

	private int selectedIndex;

	/**
	 * Tint strength for the fade, lowered by 10 each frame from 100. It drops below 0 on the
	 * eleventh frame, which advances introStep.
	 */
	private int fadeValue;

	private int introStep;

	private int[] slideOffsets;

	private int tickCounter;

	/**
	 * Drop phase of each title sprite: 2 waiting, 0 falling, 1 bouncing up. itemReady records that
	 * the bounce happened, and itemDone that the sprite has settled at baseY.
	 */
	private int[] itemPhase;

	private boolean[] itemReady;

	private boolean[] itemDone;

	private int[] iconFrames;

	/**
	 * Extra x offset of frame 4 in intro step 2. It starts at that frame's width and shrinks by 30
	 * per frame down to 0.
	 */
	private int arrowOffset;

	private static MainMenu instance;

	private MainMenu() {
		try {
			logoImage = Image.createImage("/res/logo.png");
		} catch (final IOException e) {
			e.printStackTrace();
		}
		sprites = SpriteSheet.load("/res/spt.bin", 26, 1);
		animations = AnimationLoader.load("/res/ani.bin", 26, 1);

		itemWidth = sprites.getFrameWidth(0);
		itemHeight = sprites.getFrameHeight(0);
		// Centres four frame-0-wide items across 360 pixels. For example, a width of 80 gives (360
		// - 320) / 2 = 20.
		startX = (360 - (itemWidth << 2)) / 2;
		baseY = 45;
		frameIndex = 0;

		centerWidth = sprites.getFrameWidth(10);
		centerHeight = sprites.getFrameHeight(10);
		// Shift binds looser than minus, so this is (360 - centerWidth) >> 1.
		centerX = 360 - centerWidth >> 1;

		slideY = 640 + sprites.getFrameHeight(17);
		bottomY = slideY + 50;

		leftWidth = sprites.getFrameWidth(9);
		leftHeight = sprites.getFrameHeight(9);
		// The arrows sit 5 pixels to either side of the centre icon, and both use frame 9's size.
		leftX = centerX - leftWidth - 5;
		rightX = centerX + centerWidth + 5;
		buttonY = bottomY - 2;

		selectedIndex = 0;
		leftHighlight = 9;
		rightHighlight = 9;

		fadeValue = 100;
		state = STATE_INTRO;

		introStep = 0;
		tickCounter = 0;
		slideOffsets = new int[4];
		itemPhase = new int[4];
		itemDone = new boolean[4];
		itemReady = new boolean[4];

		for (int i = 0; i < 4; i++) {
			slideOffsets[i] = -itemHeight;
			itemPhase[i] = 2;
			itemDone[i] = false;
			itemReady[i] = false;
		}

		arrowOffset = sprites.getFrameWidth(4);

		// There are seven frames, one per selectedIndex 0..6. This must match the wrap range in
		// onCommand.
		iconFrames = new int[] { 10, 11, 19, 12, 13, 14, 15 };

	}

	/**
	 * The instance is built once. Later calls return the same menu, keeping its state and the
	 * buttons it added.
	 */
	public static MainMenu getInstance() {
		if (instance == null) {
			instance = new MainMenu();
		}
		return instance;
	}

	public final void paint(final Graphics g) {
		switch (state) {
			case STATE_MAIN_MENU: {
				paintIntro(g);
				sprites.draw(g, 355, baseY + itemHeight + 2, 4, 0, Graphics.TOP | Graphics.RIGHT);

				super.paint(g);

				break;
			}

			case STATE_INTRO: {
				g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				switch (introStep) {
					case 0: {
						GraphicsUtil.setTint(0xFFFFFF, fadeValue);
						fadeValue -= 10;
						if (fadeValue < 0) {
							introStep++;
						}
						GraphicsUtil.drawBuffer(g, 0, 0, 360, 640);

						break;
					}

					case 1: {
						// Because of the post-increment, the old value is tested while the new one
						// is the index. Old values 0, 7, 14 and 21 give tickCounter 1, 8, 15 and
						// 22, releasing sprites 0 to 3 in turn. From 28 on, nothing more is
						// released.
						if (tickCounter++ % 7 == 0 && tickCounter < 28) {
							itemPhase[tickCounter / 7] = 0;
						}

						for (int i = 0; i < 4; i++) {
							sprites.draw(g, startX + itemWidth * i, slideOffsets[i], i, 0);

							if (!itemDone[i]) {
								if (itemPhase[i] == 0) {
									// A sprite falls 20 per frame. When it passes baseY it snaps
									// there, then either bounces (phase 1) or, if it has already
									// bounced, is marked done.
									if (slideOffsets[i] > baseY) {
										slideOffsets[i] = baseY;
										if (itemReady[i]) {
											itemDone[i] = true;
										} else {
											itemPhase[i] = 1;
										}
									} else {
										slideOffsets[i] += 20;
									}
								} else if (itemPhase[i] == 1) {
									// A sprite rises until it is above baseY - 5, is clamped there
									// and set falling again. The -= 20 still runs after the clamp,
									// so the fall restarts from baseY - 25.
									if (slideOffsets[i] < baseY - 5) {
										itemPhase[i] = 0;
										itemReady[i] = true;
										slideOffsets[i] = baseY - 5;
									}
									slideOffsets[i] -= 20;
								}
							}
						}

						// The animation appears once the third sprite has settled. The intro moves
						// on only when the last sprite has settled.
						if (itemDone[2]) {
							paintAnimation(g);
						}

						if (itemDone[3]) {
							introStep++;
						}

						break;
					}

					case 2: {
						paintIntro(g);
						arrowOffset -= 30;

						if (arrowOffset < 0) {
							arrowOffset = 0;
							introStep++;
						}

						sprites.draw(g, 355 + arrowOffset, baseY + itemHeight + 2, 4, 0, Graphics.TOP
								| Graphics.RIGHT);

						break;
					}

					case 3: {
						// When the panel passes 374, it is clamped and the button rows are
						// recomputed. The buttons are added only once, because state leaves
						// STATE_INTRO in this same step.
						slideY -= 106;
						if (slideY < 374) {
							slideY = 374;

							// Minus binds before shift. With frame heights 200 and 80, this gives
							// 374 + (120 << 1) / 3 = 454.
							bottomY = slideY + (sprites.getFrameHeight(17) - sprites.getFrameHeight(10) << 1) / 3;
							buttonY = bottomY - 2;

							state = STATE_MAIN_MENU;

							final Button btnLeft = new Button(0, this);
							btnLeft.setBounds(leftX, buttonY, leftWidth, leftHeight);
							addButton(btnLeft);

							final Button btnRight = new Button(1, this);
							btnRight.setBounds(rightX, buttonY, leftWidth, leftHeight);
							addButton(btnRight);

							final Button btnCenter = new Button(2, this);
							btnCenter.setBounds(centerX, bottomY, centerWidth, centerHeight);
							addButton(btnCenter);
						}

						paintIntro(g);
						sprites.draw(g, 355 + arrowOffset, baseY + itemHeight + 2, 4, 0, Graphics.TOP
								| Graphics.RIGHT);

						break;
					}
				}
				break;
			}
		}
	}

	private void paintIntro(final Graphics g) {
		g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 4; i++) {
			sprites.draw(g, startX + itemWidth * i, baseY, i, 0);
		}

		{
			paintAnimation(g);
		}

		sprites.draw(g, 180, slideY, 17, 0, Graphics.HCENTER | Graphics.TOP);
	}

	private void paintAnimation(final Graphics g) {
		animations.draw(g, startX + itemWidth + 25, baseY, 0, frameIndex, 0);

		// Cycles through 0 to frameCount - 1 of animation 0, one step per call.
		if (++frameIndex > animations.getFrameCount(0) - 1) {
			frameIndex = 0;
		}
	}

	public final void handleKey(final Engine engine) {
		final int keyCode = engine.getKey();

		// Keys are handled only in STATE_MAIN_MENU. Three cases step the selection or activate it
		// and then consume the key. The last case only sets AppRoot.current to this menu.
		if (state == STATE_MAIN_MENU) {
			switch (keyCode) {
				case 1:
					onCommand(0);
					Engine.getInstance().consume();
					return;

				case 2:
					onCommand(1);
					Engine.getInstance().consume();
					return;

				case 16:
				case 262144:
					activateSelected();
					Engine.getInstance().consume();
					return;

				case 524288:
					AppRoot.current = this;
					break;
			}
		}
	}

	private void activateSelected() {
		switch (selectedIndex) {
			case 0:
				// A prompt appears only when slot 0 has a save. onConfirm then continues the save,
				// and onCancel starts a new game.
				if (SaveManager.hasSave(0)) {
					AppRoot.current = new ConfirmPanel("\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f",
							this);
				} else {
					startNewGame();
				}
				break;

			case 1:
				// Without a save, the confirm answer reaches onConfirm's last branch and starts a
				// new game, while cancel returns here.
				if (SaveManager.hasSave(0)) {
					startContinueGame();
				} else {
					AppRoot.current = new ConfirmPanel(
							"\u6682\u65e0\u5b58\u6863\uff0c\u662f\u5426\u8fdb\u5165\u65b0\u6e38\u620f\uff1f", this);
				}
				break;

			case 2:
				AppRoot.current = new ConfirmPanel("\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f",
						this);
				break;

			case 3:
				// Music starts or stops at once. While sound is off, paintItem overlays frame 16
				// on this entry's icon.
				GraphicsUtil.toggleSound();
				if (GraphicsUtil.isSoundOn()) {
					GraphicsUtil.playMusic(0, -1);
				} else {
					GraphicsUtil.stopMusic();
				}
				break;

			case 4:
				AppRoot.current = new InfoScreen(0, this, true, true);
				break;

			case 5:
				AppRoot.current = new InfoScreen(0, this, true, false);
				break;

			case 6:
				AppRoot.current = new ConfirmPanel("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", this);
				break;
		}
	}

	private void startContinueGame() {
		AppRoot.current = FarmGame.getInstance();
		FarmGame.getInstance().startSlide();
		// Unlike startNewGame, this loads slot 0 after startSlide and leaves the tutorial marked
		// as started but inactive.
		SaveManager.loadGame(0);
		GraphicsUtil.playMusic(1, -1);
		GraphicsUtil.resetFade();
		FarmGame.dialogPending = true;
		FarmGame.tutorialActive = false;
		FarmGame.tutorialStarted = true;
		FarmGame.getInstance().clearDialog();
	}

	public final void onEnter() {

	}

	public final boolean isPaused() {
		return false;
	}

	public final void paintItem(final Graphics g, final int index, final int y, final boolean f) {
		switch (index) {
			case 0: {
				// The highlight frame set by onCommand is drawn for one paint and then reset to 9,
				// so the pressed look lasts a single frame.
				sprites.draw(g, leftX, buttonY, leftHighlight, 0);
				leftHighlight = 9;
				break;
			}

			case 1: {
				// high bit flags the frame; x is shifted by the frame's width
				sprites.draw(g, rightX + sprites.getFrameWidth(rightHighlight), buttonY, rightHighlight
						| 0x80000000, 0);
				rightHighlight = 9;
				break;
			}

			case 2: {
				// selectedIndex must stay within 0 to 6 here, because it indexes the seven-entry
				// iconFrames.
				sprites.draw(g, centerX, bottomY, iconFrames[selectedIndex], 0);
				if (selectedIndex == 3 && !GraphicsUtil.isSoundOn()) {
					sprites.draw(g, centerX + 70, bottomY, 16, 0);
				}
				break;
			}
		}
	}

	public final void onCommand(final int index) {

		if (state != STATE_MAIN_MENU) {
			return;
		}

		switch (index) {

			case 0: // left button
				// Left from 0 wraps to 6, and right from 6 wraps to 0. Each of these cases
				// repaints, and another repaint follows the switch.
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 6;
				}
				leftHighlight = 18;

				Display.getInstance().repaint();
				break;

			case 1: // right button
				selectedIndex++;
				if (selectedIndex > 6) {
					selectedIndex = 0;
				}
				rightHighlight = 18;

				Display.getInstance().repaint();
				break;

			case 2: // center button
				activateSelected();

				Display.getInstance().repaint();
				break;
		}

		Display.getInstance().repaint();
	}

	private void startNewGame() {
		AppRoot.current = FarmGame.getInstance();
		FarmGame.getInstance().resetGame();
		GraphicsUtil.playMusic(1, -1);
		GraphicsUtil.resetFade();
		FarmGame.dialogPending = true;
		FarmGame.tutorialActive = true;
	}

	public final void onCancel() {
		// Cancelling the load prompt on entry 0 still starts a new game. Any other cancel returns
		// to this menu.
		if (selectedIndex == 0) {
			startNewGame();
		} else {
			AppRoot.current = this;
		}
	}

	public final void onConfirm() {
		// Entry 6 switches to LogoScreen and stops music. Entry 2 opens the address and stays here
		// even if the request throws. The last branch continues a save for entry 0 and starts a
		// new game for anything else.
		if (selectedIndex == 6) {
			AppRoot.current = new LogoScreen();
			GraphicsUtil.stopMusic();
		} else if (selectedIndex == 2) {
			try {
				FarmGame.midlet.platformRequest("http://portal.example/more");
			} catch (final Exception e) {
			}
			;
			AppRoot.current = this;
		} else {
			if (selectedIndex == 0) {
				startContinueGame();
			} else {
				startNewGame();
			}
		}
	}

	public final void paintBackground(final Graphics g) {
		// Repeats the drawing done by paint's STATE_MAIN_MENU branch.
		paintIntro(g);
		sprites.draw(g, 355, baseY + itemHeight + 2, 4, 0, Graphics.TOP | Graphics.RIGHT);

		super.paint(g);
	}

}
