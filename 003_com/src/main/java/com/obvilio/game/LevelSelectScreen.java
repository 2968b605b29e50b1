/*
 * Runs the level-selection screen: a cursor over ten places drawn on a background image, plus a
 * start screen, a locked-place notice and a confirmation prompt, each of which reads one key and
 * moves game.state on. Places up to maxSelectable can be chosen, or all of them when
 * game.unlockAll is set; choosing one other than defaultIndex leads to state 69, and choosing
 * defaultIndex leads straight to 48. loadFromXml feeds entries of the xml PropertyTable through
 * applyXmlEntry, which copies named lists into the place, character, skill, item and dialog tables
 * of this screen, GameCanvas and the players. loadMapResources and randomIndex stand apart from
 * this flow: one loads per-map images, the other picks a position among filled slots.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.obvilio.lxml.Property;
import com.obvilio.lxml.PropertyTable;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.TextRenderer;

public final class LevelSelectScreen {

	/**
	 * Starts with only place 0 selectable and empty name and info tables; placeNames stays null
	 * until loadFromXml fills it, so drawOptions needs that load first.
	 */
	public LevelSelectScreen(GameCanvas owner) {
		selected = 0;
		maxSelectable = 0;
		slots = new byte[10];
		defaultIndex = 0;
		animTicks = 0;
		resetConfirmText = "\u91cd\u65b0\u9009\u62e9\u5173\u5361\u7684\u8bdd\uff0c\u539f\u6765\u5173\u5361\u7684\u5bf9\u624b\u53ef\u662f\u4f1a\u6062\u590d\u5143\u6c14\u7684\uff0c\u786e\u5b9a\u91cd\u9009\u5417\uff1f";
		placeNames = new String[10];
		// Index i of xPositions and yPositions together give the on-screen anchor of place i;
		// selected indexes both, so each needs ten entries.
		xPositions = (new int[]{200, 105, 200, 180, 185, 65, 40, 100, 110, 40});
		yPositions = (new int[]{45, 60, 120, 195, 265, 245, 180, 220, 160, 40});
		placeInfos = new String[10];
		game = owner;
		System.gc();
	}

	/**
	 * Example: with maxSelectable 3, selected 3 is allowed and selected 4 is not, unless unlockAll
	 * is set.
	 */
	public final boolean canSelect() {
		if (game.unlockAll) {
			return true;
		} else {
			if (selected <= maxSelectable) {
				return true;
			}
			return false;
		}
	}

	public final void drawLockedNotice(Graphics graphics) {
		// animTicks counts calls while the notice shows; on the 16th call it wraps to 0 and
		// returns to state 11, so the notice stays up for 16 frames whatever the player presses.
		animTicks++;
		byte yOffset = 0;
		byte verticalPos = 0;
		int textY = GameCanvas.screenHeight / 3;
		game.MenuScreenCanvas.drawBox(graphics, verticalPos + 15, textY + yOffset - 10, yOffset + 192, verticalPos + 60);
		graphics.setClip(yOffset, yOffset, GameCanvas.screenWidth, GameCanvas.screenHeight);
		graphics.setColor(0);
		graphics.drawString("\u4f60\u5c1a\u672a\u8fbe\u5230\u8fdb\u5165\u6761\u4ef6", verticalPos + 35, textY + yOffset + verticalPos, 20);
		if (animTicks > 15) {
			animTicks = 0;
			game.state = 11;
		}

		// The key is cleared every frame, so presses made during the notice are discarded instead
		// of carrying into state 11.
		game.clearKey();
	}

	public final void drawResetConfirm(Graphics graphics) {
		// The box height follows the wrapped text: three lines give 3*20+15 = 75 pixels, with the
		// text inset 40 pixels and wrapped to screenWidth-80.
		int lineCount = TextRenderer.countWrappedLines(graphics, resetConfirmText, GameCanvas.screenWidth - 80);
		game.MenuScreenCanvas.drawBox(graphics, 10, game.ItemPanelCanvas.panelY, GameCanvas.screenWidth - 20, lineCount * 20 + 15);
		game.MenuScreenCanvas.drawArrows(graphics, true, true);
		graphics.setColor(0);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		TextRenderer.drawWrappedText(graphics, resetConfirmText, 0, lineCount, 40, game.ItemPanelCanvas.panelY + 10, GameCanvas.screenWidth - 80, 18);
		int key = 0;
		// Confirm (16 or 65536) calls setOpponentGold before moving to state 48, back (131072)
		// returns to state 11, and any other key is left uncleared while the prompt stays.
		switch (key = game.getPressedKey()) {
			case 16:
			case 65536:
				game.setOpponentGold();
				game.state = 48;
				game.clearKey();
				break;
			case 131072:
				game.state = 11;
				game.clearKey();
				return;
		}
	}

	public final void updateSelection(Graphics graphics, boolean key) {
		// The reset and the drawing happen on every call even when key is false, so that flag only
		// gates input handling.
		game.currentPlayer.index = 0;
		drawBackground(graphics);
		int pressed = game.getPressedKey();
		if (key) {
			switch (pressed) {
				case 1:
					// selected stops at 9 and at 0 instead of wrapping, which keeps it a valid
					// index into the ten-place arrays.
					++selected;
					if (selected > 9) {
						selected = 9;
					}

					game.clearKey();
					return;
				case 2:
					--selected;
					if (selected < 0) {
						selected = 0;
					}

					game.clearKey();
					return;
				case 16:
				case 65536:
					// The held lists replace the cached ones whenever they are non-null; a null
					// result replaces the cache only when nothing was cached yet.
					if (game.skillNames == null || game.ItemPanelCanvas.heldNames() != null) {
						game.skillNames = game.ItemPanelCanvas.heldNames();
					}

					if (game.skillDescriptions == null || game.ItemPanelCanvas.heldDescriptions() != null) {
						game.skillDescriptions = game.ItemPanelCanvas.heldDescriptions();
					}

					// A locked place goes to state 32; an unlocked one goes to 48 only when it
					// equals defaultIndex, and to 69 otherwise.
					if (canSelect()) {
						if (selected != defaultIndex) {
							game.state = 69;
						} else {
							game.state = 48;
						}
					} else {
						game.state = 32;
					}

					game.clearKey();
					return;
				case 131072:
					// Back resets the menu cursor and its resumed flag before switching to state
					// 20.
					game.MenuScreenCanvas.resumed = false;
					game.MenuScreenCanvas.cursorIndex = 0;
					game.state = 20;
					game.clearKey();
					return;
			}
		}

	}

	public final void updateStartScreen(Graphics graphics) {
		game.showingEvent = false;
		drawScene(graphics);
		int key = 0;
		// Only confirm (16 or 65536) acts here: story mode zeroes selection and pauseIndex and
		// goes to 59, otherwise the state becomes 2, and both paths reset currentPlayer to index
		// 0.
		switch (key = game.getPressedKey()) {
			case 16:
			case 65536:
				if (game.storyMode) {
					game.selection = 0;
					game.pauseIndex = 0;
					game.state = 59;
				} else {
					game.state = 2;
				}

				game.currentPlayer.index = 0;
				game.clearKey();
				return;
		}
	}

	public final void drawScene(Graphics graphics) {
		game.drawTable(graphics);
	}

	public final void loadMapResources(int mapIndex) {
		// Maps 0-4 take frames 0-4 of the first map file and maps 5-9 take frames 0-4 of the
		// second; desk frames follow the same index except map 4, which uses frame 1 of the first
		// desk file. Any other index leaves both images unchanged.
		switch (mapIndex) {
			case 0:
				game.background = ResourceReader.loadImage("/res/inmap1.bin", 0);
				game.bottomImage = ResourceReader.loadImage("/res/indesk1.bin", 0);
				return;
			case 1:
				game.background = ResourceReader.loadImage("/res/inmap1.bin", 1);
				game.bottomImage = ResourceReader.loadImage("/res/indesk1.bin", 1);
				return;
			case 2:
				game.background = ResourceReader.loadImage("/res/inmap1.bin", 2);
				game.bottomImage = ResourceReader.loadImage("/res/indesk1.bin", 2);
				return;
			case 3:
				game.background = ResourceReader.loadImage("/res/inmap1.bin", 3);
				game.bottomImage = ResourceReader.loadImage("/res/indesk1.bin", 3);
				return;
			case 4:
				game.background = ResourceReader.loadImage("/res/inmap1.bin", 4);
				game.bottomImage = ResourceReader.loadImage("/res/indesk1.bin", 1);
				return;
			case 5:
				game.background = ResourceReader.loadImage("/res/inmap2.bin", 0);
				game.bottomImage = ResourceReader.loadImage("/res/indesk2.bin", 0);
				return;
			case 6:
				game.background = ResourceReader.loadImage("/res/inmap2.bin", 1);
				game.bottomImage = ResourceReader.loadImage("/res/indesk2.bin", 1);
				return;
			case 7:
				game.background = ResourceReader.loadImage("/res/inmap2.bin", 2);
				game.bottomImage = ResourceReader.loadImage("/res/indesk2.bin", 2);
				return;
			case 8:
				game.background = ResourceReader.loadImage("/res/inmap2.bin", 3);
				game.bottomImage = ResourceReader.loadImage("/res/indesk2.bin", 3);
				return;
			case 9:
				game.background = ResourceReader.loadImage("/res/inmap2.bin", 4);
				game.bottomImage = ResourceReader.loadImage("/res/indesk2.bin", 4);
		}

	}

	public final void drawBackground(Graphics graphics) {
		// Drops GameCanvas's map and desk images, then draws this screen's own background anchored
		// at the top-left corner (20 is TOP|LEFT).
		if (game.background != null || game.bottomImage != null) {
			game.background = null;
			game.bottomImage = null;
		}

		graphics.drawImage(background, 0, 0, 20);
		drawOptions(graphics);
	}

	public final void drawOptions(Graphics graphics) {
		// The button is 80 wide and starts 40 left of the place's x, so it is centred on the
		// label; the plain string uses anchor 17, which is TOP|HCENTER.
		game.drawButton(graphics, xPositions[selected] - 40, yPositions[selected], 80);
		// The locked style depends on maxSelectable alone, so with unlockAll set a place above it
		// still draws in the flat single colour even though canSelect accepts it.
		if (selected <= maxSelectable) {
			TextRenderer.drawOutlinedText(graphics, placeNames[selected], xPositions[selected], yPositions[selected], 16775606, 14305116, 2);
		} else {
			graphics.setColor(9015184);
			graphics.drawString(placeNames[selected], xPositions[selected], yPositions[selected], 17);
		}

	}

	public final byte randomIndex(int previous) {
		// Counts the slots holding a positive value; the result comes from nextBounded(count) and
		// is not mapped back to where the filled slots are.
		int count = 0;

		for (int i = 0; i < 10; ++i) {
			if (slots[i] > 0) {
				count++;
			}
		}

		int picked = 0;
		// With no filled slot it returns 0 without drawing a random number.
		if (count > 0) {
			picked = game.table.random.nextBounded(count);
			// Step past the pick that corresponds to the previous index
			if (previous != 0 && (picked == (previous - 1) / 2 || previous == 15 && picked == 9) && ++picked >= count) {
				picked = 0;
			}
		}

		return (byte) picked;
	}

	/**
	 * Matches the entry's name against nameKeys in order, using string equality, and handles only
	 * the first match; names that match no key are ignored. Each branch reads a fixed number of
	 * values, so each list needs at least that many.
	 */
	private void applyXmlEntry(Property property) {
		String name = property.getName();
		int[] ints = null;
		if (name.compareTo(nameKeys[0]) == 0) {
			Table.players[1].name = property.getValue();
			return;
		}

		if (name.compareTo(nameKeys[1]) == 0) {
			Table.players[2].name = property.getValue();
			return;
		}

		if (name.compareTo(nameKeys[2]) == 0) {
			// Level entries carry three ints, read in order as minRank, maxRank and extra.
			ints = property.getIntValues();
			Table.players[1].minRank = ints[0];
			Table.players[1].maxRank = ints[1];
			Table.players[1].extra = ints[2];
			return;
		}

		if (name.compareTo(nameKeys[3]) == 0) {
			ints = property.getIntValues();
			Table.players[2].minRank = ints[0];
			Table.players[2].maxRank = ints[1];
			Table.players[2].extra = ints[2];
			return;
		}

		String[] values;
		if (name.compareTo(nameKeys[4]) == 0) {
			values = property.getStringValues();

			for (int i = 0; i < 4; ++i) {
				game.leftLines[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[5]) == 0) {
			values = property.getStringValues();

			for (int i = 0; i < 4; ++i) {
				game.rightLines[i] = values[i];
			}

			return;
		}

		int i;
		if (name.compareTo(nameKeys[6]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_SKILLNAME  " + values.length);

			// Skill lists need at least 34 values, and only the first 34 are kept.
			for (i = 0; i < 34; ++i) {
				game.skillTitles[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[7]) == 0) {
			values = property.getStringValues();
			System.out.println("  LXML_NAME_SKILLINFO " + values.length);

			for (i = 0; i < 34; ++i) {
				game.skillEffects[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[8]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PEOPLENAME  " + values.length);

			for (i = 0; i < 20; ++i) {
				GameCanvas.characterNames[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[9]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PEOPLEINFO1  " + values.length);

			for (i = 0; i < 20; ++i) {
				GameCanvas.characterTitles[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[10]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PEOPLEINFO2  " + values.length);

			// peopleInfo2 and peopleInfo3 split characterIntros between them: the first fills 0-9
			// and the second fills 10-19.
			for (i = 0; i < 10; ++i) {
				GameCanvas.characterIntros[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[11]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PEOPLEINFO3  " + values.length);

			for (i = 0; i < 10; ++i) {
				GameCanvas.characterIntros[i + 10] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[12]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PLACE  " + values.length);

			for (i = 0; i < 10; ++i) {
				placeNames[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[13]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PLACEINFO  " + values.length);

			for (i = 0; i < 10; ++i) {
				placeInfos[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[14]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_PLACESKILL  " + values.length);

			for (i = 0; i < 10; ++i) {
				game.levelNames[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[15]) == 0) {
			ints = property.getIntValues();
			System.out.println(" LXML_NAME_SKILLCOST  " + ints.length);

			// skillCost fills only the first 26 entries of ItemPanelCanvas.ownedItems.
			for (i = 0; i < 26; ++i) {
				game.ItemPanelCanvas.ownedItems[i] = ints[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[16]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_SHICI  " + values.length);

			for (i = 0; i < 10; ++i) {
				game.MenuScreenCanvas.optionNames[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[17]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_ITEM  " + values.length);

			for (i = 0; i < 10; ++i) {
				game.itemNames[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[18]) == 0) {
			values = property.getStringValues();
			System.out.println(" LXML_NAME_ITEMINFO  " + values.length);

			for (i = 0; i < 10; ++i) {
				game.itemDescriptions[i] = values[i];
			}

			return;
		}

		if (name.compareTo(nameKeys[19]) == 0) {
			ints = property.getIntValues();
			System.out.println(" LXML_NAME_ITEMINFO  " + ints.length);

			for (i = 0; i < 10; ++i) {
				// Item costs are stored at five times the listed value, so a listed 12 becomes 60.
				game.ItemPanelCanvas.costs[i] = ints[i] * 5;
			}

		}
	}

	public final void loadFromXml() {
		int count = xml.getCount();

		// xmlIndex is never reset, so each call applies only the entries after the last one
		// applied, and a second call on an unchanged table does nothing.
		while (xmlIndex < count) {
			applyXmlEntry(xml.getEntry(xmlIndex));
			++xmlIndex;
		}

	}

	public GameCanvas game;
	/**
	 * Kept in 0..9 by updateSelection; every place at or below maxSelectable counts as unlocked.
	 */
	public byte selected;
	public byte maxSelectable;
	/**
	 * Only the number of positive entries is read here, by randomIndex.
	 */
	public byte[] slots;
	Image background;
	String[] placeInfos;
	byte defaultIndex;
	int animTicks;
	String resetConfirmText;
	String[] placeNames;
	int[] xPositions;
	int[] yPositions;
	public PropertyTable xml;
	/**
	 * Position of the next entry that has not been applied yet; it persists across loadFromXml
	 * calls.
	 */
	private int xmlIndex;
	private static final String[] nameKeys = {"name1", "name2", "robot1Level", "robot2Level", "dialog1", "dialog2",
			"skillname", "skillInfo", "peoplename", "peopleInfo1", "peopleInfo2", "peopleInfo3", "place", "placeInfo",
			"placeSkill", "skillCost", "shici", "item", "itemInfo", "itemCost"};
}
