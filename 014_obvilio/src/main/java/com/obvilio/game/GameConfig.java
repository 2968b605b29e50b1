/*
 * Holds the game's fixed lookup tables and every text string as static fields shared by the whole
 * program. loadParameters reads /res/parameter.bin and splits it into rows at each carriage
 * return. It hands the rows to parseParameters, which assigns them to fields strictly in sequence
 * and then passes the running row index to parseTexts for the rest. No row carries a key, so the
 * row order in the file and the order of assignments here must match exactly. The int tables are
 * set in code, and the loaders here do not touch them.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceLoader;

public class GameConfig {
	public static final int[] zeroOne = { 0, 1 };
	public static final int[] oneToFour = { 1, 2, 3, 4 };
	public static final int[] fiveToEight = { 5, 6, 7, 8 };
	public static final int[] zeroOneAlt = { 0, 1 };
	/**
	 * Classpath resource paths of three MIDI files.
	 */
	public static final String[] midFiles = { "/res/3.mid", "/res/5.mid", "/res/g+.mid" };
	/**
	 * Grouped as triples of ints, with inner groups of 3, 2 and 2 triples, so indexing has to stay
	 * within each group's own length.
	 */
	public static final int[][][] itemTable = { { { 56, 13, 14 }, { 55, 11, 14 }, { 57, 11, 14 } },
			{ { 2, 11, 29 }, { 58, 7, 15 } }, { { 5, 42, 20 }, { 11, 17, 3 } } };
	/**
	 * Same triple layout, with groups of 3, 3 and 2 triples.
	 */
	public static final int[][][] charTable = { { { 60, 11, 14 }, { 59, 13, 14 }, { 61, 13, 14 } },
			{ { 15, 8, 17 }, { 70, 11, 29 }, { 16, 7, 15 } }, { { 14, 19, 3 }, { 21, 3, 23 } } };
	/**
	 * Same triple layout, with groups of 3, 2 and 1 triples.
	 */
	public static final int[][][] enemyTable = { { { 62, 13, 14 }, { 64, 11, 14 }, { 63, 11, 14 } },
			{ { 24, 23, 29 }, { 73, 17, 15 } }, { { 23, 16, 3 } } };
	public static final int[] eventIds = { 0, 1, 98, 118, 100, 101, 102, 105, 107 };
	public static final int[] keyCodes = { 110, 111 };
	public static final int[][] offsets = { { 0, 50 }, { 0, 0 }, { 0, 0 }, { 0, 100 } };
	/**
	 * 37 ids, kept in ascending order.
	 */
	public static final int[] validIds = { 3, 4, 7, 8, 9, 15, 16, 17, 18, 25, 26, 27, 30, 35, 36, 40, 50, 51, 52, 53,
			54, 55, 60, 61, 62, 63, 71, 72, 73, 74, 75, 80, 81, 82, 83, 84, 85 };
	/**
	 * Each single String below takes one row in declaration order, from row 0 (title) to row 45
	 * (endText); all stay null until loadParameters has run.
	 */
	public static String title;
	public static String subtitle;
	public static String version;
	public static String author;
	public static String website;
	public static String supportEmail;
	public static String supportUrl;
	public static String moreGamesUrl;
	public static String shareText;
	public static String buyText;
	public static String exitText;
	public static String okText;
	public static String cancelText;
	public static String backText;
	public static String menuText;
	public static String helpTitle;
	public static String helpBody;
	public static String soundText;
	public static String vibrateText;
	public static String cheatText;
	public static String aboutText;
	public static String settingsText;
	public static String loadText;
	public static String saveText;
	public static String resumeText;
	public static String startText;
	public static String continueText;
	public static String optionsText;
	public static String creditsText;
	public static String warningText;
	public static String errorText;
	public static String yesText;
	public static String noText;
	public static String pageText;
	public static String nextText;
	public static String prevText;
	public static String levelText;
	public static String scoreText;
	public static String timeText;
	public static String statusText;
	public static String unitText;
	public static String itemText;
	public static String skillText;
	public static String hintText;
	public static String waitText;
	public static String endText;
	/**
	 * An array's length decides how many consecutive rows it takes, so resizing one shifts every
	 * later field; for example, menuLabels takes rows 46 to 55 and helpLabels takes rows 56 to 63.
	 */
	public static String[] menuLabels = new String[10];
	public static String[] helpLabels = new String[8];
	public static String[] unitLabels = new String[7];
	/**
	 * Final only fixes the array reference; parseParameters still writes its single element from
	 * the file.
	 */
	public static final String[] bannerLabels = new String[1];
	public static final String[] bannerText = new String[1];
	public static String[] dialogLabels = new String[2];
	public static String[] hintLabels = new String[3];
	public static String[] rewardLabels = new String[4];
	public static String[] statLabels = new String[3];
	public static String[] buttonLabels = new String[3];
	public static String[] costLabels = new String[3];
	public static String[] scoreLabels = new String[3];
	public static String[] cardNames = new String[10];
	public static String[] cardTypes = new String[4];
	public static String[] skillNames = new String[7];
	public static String[] messageLines = new String[2];
	public static String[] tipLines = new String[2];
	public static String[] stageNames = new String[5];
	public static String[] stageTexts = new String[5];
	/**
	 * Takes 60 rows, 129 to 188, the largest block read in parseParameters.
	 */
	public static String[] scriptLines = new String[60];
	public static String[] eventTexts = new String[8];
	public static String[] optionLabels = new String[7];
	public static String[] resultLabels = new String[6];
	public static String[] slotLabels = new String[4];
	public static String[] slotHints = new String[4];
	/**
	 * 36 pairs read row-major, so pair k comes from rows 218 + 2k and 219 + 2k, 72 rows in all.
	 */
	public static String[][] pairTexts = new String[36][2];
	public static String[] pageTitles = new String[4];
	/**
	 * Filled from supportEmail and supportUrl, not from rows of its own.
	 */
	public static String[] supportInfo = new String[2];
	public static String separator;
	public static String[] creditLines = new String[5];
	public static String infoText;
	public static String footerText;
	public static String[] difficultyNames = new String[3];
	public static String[] difficultyTexts = new String[3];
	public static String[] difficultyHints = new String[3];
	public static String[] difficultyTitles = new String[3];
	/**
	 * Jagged with inner lengths 4, 3 and 3, so this block takes 10 rows; levelTexts takes 11 and
	 * levelHints 9.
	 */
	public static String[][] levelTitles = { new String[4], new String[3], new String[3] };
	public static String[][] levelTexts = { new String[4], new String[4], new String[3] };
	public static String[][] levelHints = { new String[4], new String[3], new String[2] };
	public static String loadingText;
	public static String[] exitLabels = new String[2];

	// Texts the screens read, in this order after row 346 of parameter.bin.
	public static String emptyText;
	public static String okLabel;
	public static String emptyListText;
	public static String backLabel;
	public static String softKeyRight;
	public static String heroName;
	public static String returnLabel;
	public static String partnerName;
	public static String partnerAltName;
	public static String onLabel;
	public static String offLabel;
	public static String softKeyLeftAlt;
	public static String softKeyLeft;
	public static String saveConfirmText;
	public static String ruleTextD;
	public static String ruleTextC;
	public static String ruleTextB;
	public static String ruleTextA;
	public static String rightKeyLabel;
	public static String overwriteConfirmText;
	public static String optionTabTitle;
	public static String notEnoughMoneyText;
	public static String menuSell;
	public static String menuExit;
	public static String menuBuy;
	public static String loadConfirmText;
	public static String leftKeyLabel;
	public static String labelAction2;
	public static String labelAction1;
	public static String labelAction0;
	public static String introText;
	public static String infoTabTitle;
	public static String guideTitle;
	public static String guideText;
	public static String footerRightLabel;
	public static String footerLeftLabel;
	public static String exitPrompt;
	public static String endMessage;
	public static String emptyStatusText;
	public static String emptySlotText;
	public static String emptyName;
	public static String emptyItemsText;
	public static String confirmTitleText;
	/**
	 * Each array below takes as many rows as its length, in declaration order, which is also the
	 * order parseTexts lists them in.
	 */
	public static String[] messages = new String[10];
	public static String[] promptTexts = new String[8];
	public static String[] menuItems = new String[7];
	public static String[] tabLabels = new String[6];
	public static String[] descriptions = new String[60];
	public static String[] statusTabNames = new String[3];
	public static String[] statNames = new String[4];
	public static String[] slotTitles = new String[2];
	public static String[] tradeTabTitles = new String[3];
	public static String[] firstCategoryNames = new String[1];
	public static String[] secondCategoryNames = new String[1];
	public static String[] thirdCategoryNames = new String[1];
	public static String[] rowLabels = new String[5];
	public static String[] optionMenuItems = new String[5];
	public static String[] itemTabLabels = new String[3];
	public static String[] creditHeadings = new String[3];
	public static String[] tipSets = new String[2];
	public static String[] statusNamesShort = new String[8];
	public static String[] statusNamesFull = new String[8];
	public static String[] statusLabels = new String[2];
	public static String[] menuData = new String[3];
	public static String[] extraStatLabels = new String[3];
	public static String[] categoryTitles = new String[3];
	public static String[] uiLabels = new String[5];
	public static String[] tabNamesShort = new String[6];
	public static String[] tabNamesLong = new String[6];
	public static String[] itemTabNames = new String[3];
	public static String[] instructionTitles = new String[1];
	public static String[] helpTitles = new String[1];
	/**
	 * Read row-major: [0][0], [0][1], [1][0], then [1][1].
	 */
	public static String[][] roleDescriptions = new String[2][2];
	public static String[][] firstCategoryItems = new String[1][1];
	public static String[][] secondCategoryItems = new String[1][1];
	public static String[][] thirdCategoryItems = new String[1][1];
	/**
	 * Fixed in code; not read from the file.
	 */
	public static int[] roleIds = { 0, 1 };
	// Scene, x and y of each place the list of the cheat menu (state 20) leads to.
	public static int[][][] firstCategoryTargets = { { { 0, 0, 0 } } };
	/**
	 * Same layout as firstCategoryTargets, one entry of zeros, and also not read from the file.
	 */
	public static int[][][] secondCategoryTargets = { { { 0, 0, 0 } } };
	public static int[][][] thirdCategoryTargets = { { { 0, 0, 0 } } };

	/**
	 * Reads the whole text resource, cuts it into rows and fills every String field through
	 * parseParameters; until it has run, a screen reading a text field sees null.
	 */
	public static void loadParameters() {
		// Room for 600 rows, and the parsers read 570. A file with fewer rows leaves the missing
		// slots null, so the matching fields become null. A file with more than 600 rows throws
		// ArrayIndexOutOfBoundsException.
		String[] rows = new String[600];
		int rowStart = 0;
		int cursor = 0;
		int count = 0;
		String content = ResourceLoader.readText("/res/parameter.bin", 0);
		// rows are separated by CR LF
		while (cursor >= 0) {
			// Character code 13 is the carriage return; a negative result means no row end
			// remains.
			cursor = content.indexOf(13, rowStart);
			if (cursor < 0) {
				// The last row is taken without trim and without raising count: "a\r\nb" gives
				// rows "a" and "b", while "a\r\nb\r\n" also gives an empty third row.
				rows[count] = content.substring(rowStart, content.length());
				break;
			}
			rows[count] = content.substring(rowStart, cursor).trim();
			// Skips both the CR and the LF after it; trim on the row above also strips spaces
			// around the text.
			rowStart = cursor + 2;
			++count;
		}
		parseParameters(rows);
		Object releasedContent = null;
		Object releasedRows = null;
	}

	/**
	 * Consumes rows strictly in order through idx, so this sequence defines the file's layout: the
	 * 46 single texts, then each array block, then parseTexts from row 347. Nothing checks that a
	 * row exists, so a null slot simply becomes a null field.
	 */
	public static void parseParameters(String[] rows) {
		int idx = 0;
		title = rows[idx++];
		subtitle = rows[idx++];
		version = rows[idx++];
		author = rows[idx++];
		website = rows[idx++];
		supportEmail = rows[idx++];
		supportUrl = rows[idx++];
		moreGamesUrl = rows[idx++];
		shareText = rows[idx++];
		buyText = rows[idx++];
		exitText = rows[idx++];
		okText = rows[idx++];
		cancelText = rows[idx++];
		backText = rows[idx++];
		menuText = rows[idx++];
		helpTitle = rows[idx++];
		helpBody = rows[idx++];
		soundText = rows[idx++];
		vibrateText = rows[idx++];
		cheatText = rows[idx++];
		aboutText = rows[idx++];
		settingsText = rows[idx++];
		loadText = rows[idx++];
		saveText = rows[idx++];
		resumeText = rows[idx++];
		startText = rows[idx++];
		continueText = rows[idx++];
		optionsText = rows[idx++];
		creditsText = rows[idx++];
		warningText = rows[idx++];
		errorText = rows[idx++];
		yesText = rows[idx++];
		noText = rows[idx++];
		pageText = rows[idx++];
		nextText = rows[idx++];
		prevText = rows[idx++];
		levelText = rows[idx++];
		scoreText = rows[idx++];
		timeText = rows[idx++];
		statusText = rows[idx++];
		unitText = rows[idx++];
		itemText = rows[idx++];
		skillText = rows[idx++];
		hintText = rows[idx++];
		waitText = rows[idx++];
		endText = rows[idx++];
		int mn = 0;
		int nn = 0;
		int ShowMsg = 0;
		while (ShowMsg < menuLabels.length) {
			menuLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < helpLabels.length) {
			helpLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < unitLabels.length) {
			unitLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < bannerLabels.length) {
			bannerLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < bannerText.length) {
			bannerText[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < dialogLabels.length) {
			dialogLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < hintLabels.length) {
			hintLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < rewardLabels.length) {
			rewardLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < statLabels.length) {
			statLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < buttonLabels.length) {
			buttonLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < costLabels.length) {
			costLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < scoreLabels.length) {
			scoreLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		// cardNames takes rows 94 to 103.
		while (ShowMsg < cardNames.length) {
			cardNames[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < cardTypes.length) {
			cardTypes[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < skillNames.length) {
			skillNames[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < messageLines.length) {
			messageLines[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < tipLines.length) {
			tipLines[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < stageNames.length) {
			stageNames[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < stageTexts.length) {
			stageTexts[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < scriptLines.length) {
			scriptLines[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < eventTexts.length) {
			eventTexts[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < optionLabels.length) {
			optionLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < resultLabels.length) {
			resultLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < slotLabels.length) {
			slotLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < slotHints.length) {
			slotHints[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < pairTexts.length) {
			int i2 = 0;
			while (i2 < pairTexts[ShowMsg].length) {
				pairTexts[ShowMsg][i2] = rows[idx++];
				++i2;
			}
			++ShowMsg;
		}
		ShowMsg = 0;
		// pageTitles takes rows 290 to 293.
		while (ShowMsg < pageTitles.length) {
			pageTitles[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		// Copies rows 5 and 6, already read into supportEmail and supportUrl. This consumes no
		// row, so separator comes from row 294.
		supportInfo[0] = supportEmail;
		supportInfo[1] = supportUrl;
		separator = rows[idx++];
		ShowMsg = 0;
		while (ShowMsg < creditLines.length) {
			creditLines[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		infoText = rows[idx++];
		footerText = rows[idx++];
		ShowMsg = 0;
		// The three loops after this one are also bounded by difficultyNames.length, so all four
		// difficulty arrays need the same length, 3, to read 12 rows in total.
		while (ShowMsg < difficultyNames.length) {
			difficultyNames[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < difficultyNames.length) {
			difficultyTexts[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < difficultyNames.length) {
			difficultyHints[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < difficultyNames.length) {
			difficultyTitles[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		ShowMsg = 0;
		// Walks each inner array in turn, so the rows go to [0][0..3], then [1][0..2], then
		// [2][0..2].
		while (ShowMsg < levelTitles.length) {
			int i2 = 0;
			while (i2 < levelTitles[ShowMsg].length) {
				levelTitles[ShowMsg][i2] = rows[idx++];
				++i2;
			}
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < levelTexts.length) {
			int i2 = 0;
			while (i2 < levelTexts[ShowMsg].length) {
				levelTexts[ShowMsg][i2] = rows[idx++];
				++i2;
			}
			++ShowMsg;
		}
		ShowMsg = 0;
		while (ShowMsg < levelHints.length) {
			int i2 = 0;
			while (i2 < levelHints[ShowMsg].length) {
				levelHints[ShowMsg][i2] = rows[idx++];
				++i2;
			}
			++ShowMsg;
		}
		// Row 344; exitLabels then takes rows 345 and 346.
		loadingText = rows[idx++];
		ShowMsg = 0;
		while (ShowMsg < exitLabels.length) {
			exitLabels[ShowMsg] = rows[idx++];
			++ShowMsg;
		}
		// Hands over idx 347, the first row not yet read.
		idx = parseTexts(rows, idx);
	}

	/**
	 * Reads the second block of texts from idx onward and returns the index after the last row
	 * read. Starting at 347, it reads 43 single texts, 173 rows for the 29 arrays and 7 rows for
	 * the four 2-D arrays, then returns 570.
	 */
	private static int parseTexts(String[] rows, int idx) {
		emptyText = rows[idx++];
		okLabel = rows[idx++];
		emptyListText = rows[idx++];
		backLabel = rows[idx++];
		softKeyRight = rows[idx++];
		heroName = rows[idx++];
		returnLabel = rows[idx++];
		partnerName = rows[idx++];
		partnerAltName = rows[idx++];
		onLabel = rows[idx++];
		offLabel = rows[idx++];
		softKeyLeftAlt = rows[idx++];
		softKeyLeft = rows[idx++];
		saveConfirmText = rows[idx++];
		ruleTextD = rows[idx++];
		ruleTextC = rows[idx++];
		ruleTextB = rows[idx++];
		ruleTextA = rows[idx++];
		rightKeyLabel = rows[idx++];
		overwriteConfirmText = rows[idx++];
		optionTabTitle = rows[idx++];
		notEnoughMoneyText = rows[idx++];
		menuSell = rows[idx++];
		menuExit = rows[idx++];
		menuBuy = rows[idx++];
		loadConfirmText = rows[idx++];
		leftKeyLabel = rows[idx++];
		labelAction2 = rows[idx++];
		labelAction1 = rows[idx++];
		labelAction0 = rows[idx++];
		introText = rows[idx++];
		infoTabTitle = rows[idx++];
		guideTitle = rows[idx++];
		guideText = rows[idx++];
		footerRightLabel = rows[idx++];
		footerLeftLabel = rows[idx++];
		exitPrompt = rows[idx++];
		endMessage = rows[idx++];
		emptyStatusText = rows[idx++];
		emptySlotText = rows[idx++];
		emptyName = rows[idx++];
		emptyItemsText = rows[idx++];
		confirmTitleText = rows[idx++];
		// The literal holds references to the static arrays, so writing arrays[a][i] fills the
		// fields themselves; the order of this list is the row order.
		String[][] arrays = { messages, promptTexts, menuItems, tabLabels, descriptions, statusTabNames, statNames, slotTitles, tradeTabTitles, firstCategoryNames, secondCategoryNames, thirdCategoryNames, rowLabels, optionMenuItems, itemTabLabels, creditHeadings, tipSets, statusNamesShort, statusNamesFull, statusLabels, menuData, extraStatLabels, categoryTitles, uiLabels, tabNamesShort, tabNamesLong, itemTabNames, instructionTitles, helpTitles };
		for (int a = 0; a < arrays.length; ++a) {
			for (int i = 0; i < arrays[a].length; ++i) {
				arrays[a][i] = rows[idx++];
			}
		}
		// Each 2-D array is read row-major; roleDescriptions takes 4 rows and each category array
		// takes 1.
		String[][][] lists = { roleDescriptions, firstCategoryItems, secondCategoryItems, thirdCategoryItems };
		for (int a = 0; a < lists.length; ++a) {
			for (int i = 0; i < lists[a].length; ++i) {
				for (int j = 0; j < lists[a][i].length; ++j) {
					lists[a][i][j] = rows[idx++];
				}
			}
		}
		return idx;
	}

	/**
	 * Only static members; the private constructor prevents instances.
	 */
	private GameConfig() {
	}
}
