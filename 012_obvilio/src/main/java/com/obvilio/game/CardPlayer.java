/*
 * Drives a computer card player: reorganize splits the 20-slot hand array into play groups, and
 * choose or selectBeating takes one out to lead or to beat the current trick. The per-card
 * collectors run in a fixed order and record used cards in marks, so later collectors skip them.
 * The chain and combo collectors then merge finished groups by nulling their slots and appending
 * the merged group at slotCount. A selected group leaves groups when its slot is nulled. For the
 * character given by the dialog's textIndex, choose can instead fire a skill through applyAction,
 * which stuns other players or moves cards between this hand and player 0's hand, and then paints
 * a speech panel.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.TextDrawer;
import javax.microedition.lcdui.Graphics;

/**
 * Hands are int card codes where 0 marks an empty slot; groups, marks and slotCount are shared
 * state rebuilt by reorganize and consumed by the selection methods.
 */
public final class CardPlayer extends BaseMenu {

	/**
	 * Seat position compared with threshold in selectBeating to decide which chain trick types
	 * this player answers.
	 */
	private int seatIndex;

	/**
	 * Fixed at 2, so a seatIndex of 2 or more answers "双顺" tricks and one of 2 or less answers
	 * "飞机带翅膀" tricks; seat 2 answers both.
	 */
	private int threshold;

	/**
	 * Set by countRemaining to 20 minus the empty slots it found; collectors scan only the slots
	 * below it, so held cards are expected at the front of hand.
	 */
	private int cardCount;

	/**
	 * Display names indexed by the dialog's textIndex, filled with 19 entries by the static
	 * initializer.
	 */
	public static String[] characterNames;

	/**
	 * Starts true; while it is true, choose skips the skill roll, and each firing sets it true
	 * again so the roll stays off until it is cleared to false.
	 */
	public boolean passed;

	/**
	 * Speech lines indexed by textIndex, 17 entries, non-empty only at 4, 9, 12, 14 and 16, the
	 * same indices where skillSlots is not -1.
	 */
	public String[] messages;

	/** the skill of each character, by the character's index: the case of applyAction it plays */
	int[] skillSlots;

	public CardPlayer(String name, int index, int seatIndex) {
		super(name, index);
		threshold = 2;
		// Index 12 plays case 0, 16 case 1, 4 case 2, 9 case 3 and 14 case 4; -1 falls outside
		// applyAction's cases.
		skillSlots = new int[] {-1, -1, -1, -1, 2, -1, -1, -1, -1, 3, -1, -1, 0, -1, 4, -1, 1};
		passed = true;
		messages = (new String[]
				{
						"", "", "", "", "\u6211\u7ed9\u4f60\u7684\uFF0C\u4f60\u6562\u4e0d\u63A5\u53D7\uFF1F\u5C0F\u5FC3\u6211\u6392\u4F60\u54E6\uFF01", "", "", "", "", 
						"\u6211\u4E0D\u77E5\u9053\u81EA\u5DF1\u662F\u8C01\uFF0C\u6240\u4EE5\u6211\u8981\u4E22\u6389\u4E0D\u5C5E\u4E8E\u6211\u7684\u4E1C\u897F\u3002", "", "", "\u4F60\u8FD8\u662F\u4E0D\u8981\u51FA\u724C\u6BD4\u8F83\u597D\u5662\u3002", "", "\u4F60\u7684\u5C31\u662F\u6211\u7684\uFF0C\u6211\u7684\u8FD8\u662F\u6211\u7684\u3002", "", 
						"\u8d4c\u738b\u51fa\u624b\uFF0C\u4f60\u4eec\u8fd8\u60f3\u51fa\u724c\uFF1F"
				});
		this.seatIndex = seatIndex;
	}

	/**
	 * Returns 3 when the groups array is shorter than 5 or any remaining group has power above 1;
	 * otherwise returns randomInt(100) % 4.
	 */
	public final int pickAction(int[] selection)
	{
		if (groups.length < 5) {
			return 3;
		}
		if (hasMultiCard()) {
			return 3;
		}
		return ResourceLoader.randomInt(100) % 4;
	}

	/**
	 * The order is required: the joker pair, quads and straights claim their cards in marks before
	 * the triple, pair and single passes run, so cards taken by a straight are skipped by the pair
	 * pass. The last four passes merge groups that already exist instead of reading marks.
	 */
	public final void reorganize() {
		slotCount = 0;
		countRemaining();
		// slotCount restarts at 0, so every collector appends from slot 0 again; only the first 20
		// group slots are cleared.
		for (int i = 0; i < 20; i++) {
			groups[i] = null;
		}
		collectJokerPair(hand, groups, marks);
		collectQuads(hand, groups, marks);
		collectStraights(hand, groups, marks);
		collectTriples(hand, groups, marks);
		collectPairs(hand, groups, marks);
		collectSingles(hand, groups, marks);
		collectTripleChains();
		collectPairChains();
		collectTripleSingles();
		collectDoublePairs();
	}

	/**
	 * Marks each empty slot from 19 down to 1 as used so the collectors skip it; slot 0 is never
	 * tested. Example: 17 cards at the front and 0 in slots 17 to 19 give cardCount 17.
	 */
	public final void countRemaining()
	{
		int j;
		for (j = 0; j < 20; j++) {
			marks[j] = 0;
		}
		int empty = 0;
		for (j = 19; j > 0; j--) {
			if (hand[j] == 0)
			{
				marks[j] = 1;
				empty++;
			}
		}
		cardCount = (20 - empty);
	}

	/**
	 * Lays out the speech panel relative to (i, j). Called from choose with (0, 124, 176, 84), it
	 * draws the border box (0,124,176,84), the name frame (0,99,54,26), the name at (8,104), the
	 * message at (10,130) and the icon at (28,99).
	 */
	public final void paintPanel(Graphics g, int i, int j, int k, int l)
	{
		drawBorder(g, i, j, k, l);
		drawFrame(g, i + 0, j - 25, k - 122, l - 58);
		drawName(g, i + 8, j - 20);
		drawMessage(g, i + 10, j + 6);
		drawIcon(g, i + 28, j - 25);
	}

	public final void drawFrame(Graphics g, int i, int j, int k, int l)
	{
		game.dialog.drawBox(g, i, j, k, l);
	}

	public final void drawBorder(Graphics g, int i, int j, int k, int l)
	{
		game.dialog.drawBox(g, i, j, k, l);
	}

	public final void drawName(Graphics g, int i, int j)
	{
		// Resets the clip to the full screen so that an earlier clip cannot cut the text.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(255, 255, 255);
		// The name shown is the one for the character whose skill fired, found through the
		// dialog's textIndex.
		g.drawString(CardPlayer.characterNames[CardPlayer.game.dialog.textIndex], i, j, 0);
	}

	public final void drawIcon(Graphics g, int i, int j) {
		// Paints frame iconIndex of animation 88 at (i, j).
		Animation icon;
		(icon = Animation.getAnimation(88)).paint(g, i, j, CardPlayer.game.dialog.iconIndex, 0, 0);
	}

	public final void drawMessage(Graphics g, int i, int j)
	{
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(255, 255, 255);
		// The lines are counted at the same width of 160 that drawWrapped receives, so the count
		// matches the wrapped output; textIndex must be below 17 to index messages.
		int k = countLines(g, messages[CardPlayer.game.dialog.textIndex], 160);
		TextDrawer.drawWrapped(g, messages[CardPlayer.game.dialog.textIndex], 0, k, i, j, 160, 18);
	}

	/**
	 * Counts how many lines s needs at width i, cut as TextDrawer.drawWrapped cuts them: each line
	 * is the longest prefix narrower than i. An empty string still counts as one line.
	 */
	public final int countLines(Graphics g, String s, int i)
	{
		// Starts at 1, so empty text or text that fits on one line yields 1, and each overflow
		// adds one more line.
		int lines = 1;
		int length = s.length();
		int end;
		// each line starts at the character that took the previous one to the width limit
		for (int start = 0; start < length; start = end)
		{
			for (end = start + 1; end <= length; end++)
			{
				// Measures the characters from start up to but not including end. Example: with
				// 12-pixel characters and i = 160, end 14 gives 168, so end drops back to 13 and
				// each line holds 13 characters.
				if (g.getFont().substringWidth(s, start, end - start) >= i) {
					lines++;
					end--;
					break;
				}
			}
		}
		return lines;
	}

	/**
	 * Runs at most once until handled is cleared. A fired skill returns null and leaves handled
	 * false, so the normal pick still happens on a later call. Otherwise it returns the result of
	 * selectBeating, which is null for a pass, and sets handled. Returns null when handled is
	 * already set.
	 */
	public final SkillInfo choose(Graphics g, SkillInfo lastGroup, int[] selection)
	{
		SkillInfo chosen = null;
		if (!handled) {
			// The skill is only tried for player 1 on its own turn, while the dialog is selecting,
			// once player 1 has at least 3 wins and while passed is false.
			if ((turn == 1) && (playerIndex == 1) && (!passed) && (game.dialog.isSelecting()) && (game.players[1].wins >= 3))
			{
				int character;
				// Requires the two lock flags to differ and size() below 20 for both players. The
				// five textIndex values accepted are exactly those that have a skill in
				// skillSlots.
				if ((locked != game.players[0].locked) && (size() < 20) && (game.players[0].size() < 20)
						&& (((character = game.dialog.textIndex) == 4) || (character == 9) || (character == 12) || (character == 14) || (character == 16)))
				{
					// the character's skill fires more often while the stake is low
					int roll = ResourceLoader.randomInt(101);
					// Below 25 units of stake, a roll from 0 to 40 fires the skill; at or above
					// it, only a roll from 0 to 10 does.
					if (stake < 25 * unit)
					{
						if ((roll >= 0) && (roll <= 40))
						{
							applyAction(skillSlots[character]);
							// Set before returning so the next call skips the roll and goes
							// straight to the normal pick.
							passed = true;
							paintPanel(g, 0, 124, 176, 84);
							// Hands control to game states 7 and then 15 and asks for a redraw;
							// handled stays false on purpose.
							game.gameState = 7;
							game.nextState = 15;
							game.pendingRedraw = true;
							return null;
						}
					}
					else if ((roll >= 0) && (roll <= 10))
					{
						applyAction(skillSlots[character]);
						passed = true;
						paintPanel(g, 0, 124, 176, 84);
						game.gameState = 7;
						game.nextState = 15;
						game.pendingRedraw = true;
						return null;
					}
				}
				// No skill fired, so the character's name becomes the display name before the
				// normal pick.
				displayName = characterNames[game.dialog.textIndex];
			}
			// The group to beat is taken from currentTrick.
			chosen = selectBeating(currentTrick);
			handled = true;
		}
		return chosen;
	}

	/**
	 * When leading (turn equals playerIndex), it removes a group from the hand and returns it.
	 * Otherwise it looks for a group that beats lastGroup, first by type, count and value and then
	 * by power, and it may build combined groups for some trick types. Any returned group's slot
	 * is nulled; null means pass.
	 */
	public final SkillInfo selectBeating(SkillInfo lastGroup)
	{
		SkillInfo chosen = null;
		int best = 999;
		if (turn == playerIndex) {
			int hasNormal;
			int hasLowNormal;
			int pick;
			// Redraws a random slot until the pick avoids power groups while any power-1 group
			// exists, and avoids power-1 groups above value 8 while a power-1 group of value 8 or
			// less exists.
			do {
				int tries = 0;
				hasNormal = 0;
				hasLowNormal = 0;
				// nextInt can be negative, so the remainder is made non-negative before it is used
				// as a slot.
				if ((pick = random.nextInt() % slotCount) < 0) {
					pick = -pick;
				}
				// Walks forward to a non-null slot, wrapping to 0. Once a wrap happens with tries
				// at slotCount or more, reorganize rebuilds groups from hand.
				while (groups[pick] == null) {
					pick++;
					tries++;
					if (pick >= slotCount) {
						pick = 0;
						if (tries >= slotCount) {
							reorganize();
							tries = 0;
						}
					}
				}
				for (int s = 0; s < slotCount; s++) {
					if ((groups[s] != null) && (groups[s].power == 1)) {
						hasNormal = 1;
						break;
					}
				}
				if ((groups[pick].power == 1) && (groups[pick].value > 8)) {
					for (int s = 0; s < slotCount; s++) {
						if ((groups[s] != null) && (groups[s].power == 1) && (groups[s].value <= 8)) {
							hasLowNormal = 1;
							break;
						}
					}
				}
			} while (((groups[pick].power > 1) && (hasNormal == 1)) || (hasLowNormal == 1));
			// Moves the pick to the lowest-valued group of the same type; each comparison is
			// against the current pick, so the scan ends on the minimum.
			for (int s = 0; s < slotCount; s++) {
				if ((groups[s] != null) && (groups[s].type.equals(groups[pick].type)) && (groups[s].value < groups[pick].value)) {
					pick = s;
				}
			}
			// A three-card group of the type tested here gets a kicker. The lowest pair wins over
			// a single, giving a 5-card group, or else the lowest single gives a 4-card group, and
			// the new group replaces the pick.
			if (groups[pick].type.equals("\u4e09\u5f20\u724c"))
			{
				int single = 999;
				int pair = 999;
				int scan = 0;
				while (true)
				{
					if (scan < slotCount) {
						if ((groups[scan] == null) || (!groups[scan].type.equals("\u5355\u5f20")))
						{
							scan++;
							continue;
						}
						single = scan;
						for (int s = scan + 1; s < slotCount; s++) {
							if ((groups[s] != null) && (groups[s].type.equals("\u5355\u5f20")) && (groups[s].value < groups[single].value)) {
								single = s;
							}
						}
						if (single == 999) {
							scan++;
							continue;
						}
					}
					// The pair search runs whether or not a single was found.
					for (int s = 0; s < slotCount; s++) {
						if ((groups[s] != null) && (groups[s].type.equals("\u5bf9\u724c")))
						{
							pair = s;
							for (int t = s + 1; t < slotCount; t++) {
								if ((groups[t] != null) && (groups[t].type.equals("\u5bf9\u724c")) && (groups[t].value < groups[pair].value)) {
									pair = t;
								}
							}
							if (pair != 999) {
								break;
							}
						}
					}
					if (pair != 999)
					{
						int[] cards;
						(cards = new int[5])[0] = hand[groups[pick].indices[0]];
						cards[1] = hand[groups[pick].indices[1]];
						cards[2] = hand[groups[pick].indices[2]];
						cards[3] = hand[groups[pair].indices[0]];
						cards[4] = hand[groups[pair].indices[1]];
						groups[pair] = null;
						groups[pick] = createGroup(cards);
						break;
					}
					if (single != 999)
					{
						int[] cards;
						(cards = new int[4])[0] = hand[groups[pick].indices[0]];
						cards[1] = hand[groups[pick].indices[1]];
						cards[2] = hand[groups[pick].indices[2]];
						cards[3] = hand[groups[single].indices[0]];
						groups[single] = null;
						groups[pick] = createGroup(cards);
					}
					break;
				}
			}
			// For this type, count / 3 kickers are needed. Example: count 6 gives needed 2, so two
			// pairs make a 10-card group and two singles make an 8-card group. Pairs are tried
			// first, and the group is left as it is if neither count is reached.
			if (groups[pick].type.equals("\u4e09\u987a"))
			{
				int needed;
				int[] singles = new int[needed = groups[pick].count / 3];
				int[] pairs = new int[needed];
				int singleCount = 0;
				int pairCount = 0;
				for (int s = 0; s < needed; s++)
				{
					// 999 is the empty-entry sentinel used throughout these searches.
					singles[s] = 999;
					pairs[s] = 999;
				}
				for (int s = 0; s < slotCount; s++) {
					if ((groups[s] != null) && (groups[s].type.equals("\u5355\u5f20")))
					{
						// Each single found is recorded and then replaced by any later single
						// valued below it, until needed entries are filled.
						singles[singleCount] = s;
						singleCount++;
						for (int t = s + 1; t < slotCount; t++) {
							if ((groups[t] != null) && (groups[t].type.equals("\u5355\u5f20")) && (groups[t].value < groups[s].value)) {
								singles[(singleCount - 1)] = t;
							}
						}
						if (singleCount == needed) {
							break;
						}
					}
				}
				for (int s = 0; s < slotCount; s++) {
					if ((groups[s] != null) && (groups[s].type.equals("\u5bf9\u724c")))
					{
						pairs[pairCount] = s;
						pairCount++;
						for (int t = s + 1; t < slotCount; t++) {
							if ((groups[t] != null) && (groups[t].type.equals("\u5bf9\u724c")) && (groups[t].value < groups[s].value)) {
								pairs[(pairCount - 1)] = t;
							}
						}
						if (pairCount == needed) {
							break;
						}
					}
				}
				if (pairCount == needed)
				{
					int[] cards = new int[needed * 5];
					int pos;
					for (pos = 0; pos < groups[pick].count; pos++) {
						cards[pos] = hand[groups[pick].indices[pos]];
					}
					for (int s = 0; s < needed; s++)
					{
						cards[pos] = hand[groups[pairs[s]].indices[0]];
						cards[(pos + 1)] = hand[groups[pairs[s]].indices[1]];
						pos += 2;
						groups[pairs[s]] = null;
					}
					groups[pick] = createGroup(cards);
				}
				else if (singleCount == needed)
				{
					int[] cards = new int[needed * 4];
					int pos;
					for (pos = 0; pos < groups[pick].count; pos++) {
						cards[pos] = hand[groups[pick].indices[pos]];
					}
					for (int s = 0; s < needed; s++)
					{
						cards[pos] = hand[groups[singles[s]].indices[0]];
						pos++;
						groups[singles[s]] = null;
					}
					groups[pick] = createGroup(cards);
				}
			}
			// Nulling the slot takes the group out of the hand so it cannot be played twice.
			chosen = groups[pick];
			groups[pick] = null;
			return chosen;
		}
		// Following a trick: first look for the same type and count with a higher value, keeping
		// the lowest such value after the first match.
		String type = lastGroup.type;
		int value = lastGroup.value;
		int count = lastGroup.count;
		int power = lastGroup.power;
		for (int s = 0; s < slotCount; s++)
		{
			// An exception while testing a slot is ignored, and the scan moves on.
			try
			{
				if ((groups[s] != null) && (groups[s].type.equals(type)) && (groups[s].count == count) && (groups[s].value > value))
				{
					best = s;
					for (int t = s + 1; t < slotCount; t++) {
						if ((groups[t] != null) && (groups[t].type.equals(type)) && (groups[t].count == count) && (groups[t].value > value) && (groups[t].value < groups[best].value)) {
							best = t;
						}
					}
				}
			}
			catch (Exception ignored) {}
			if (best != 999) {
				break;
			}
		}
		// With no same-type answer, fall back to any group of greater power, preferring a lower
		// value or a lower power than the current best.
		if (best == 999) {
			for (int s = 0; s < slotCount; s++)
			{
				try
				{
					if ((groups[s] != null) && (groups[s].power > power))
					{
						best = s;
						for (int t = s + 1; t < slotCount; t++) {
							if ((groups[t] != null) && (groups[t].power > power) && ((groups[t].value < groups[best].value) || (groups[t].power < groups[best].power))) {
								best = t;
							}
						}
					}
				}
				catch (Exception ignored) {}
				if (best != 999) {
					break;
				}
			}
		}
		if (best != 999)
		{
			// When neither this player nor the player on turn is locked, canBeat decides whether
			// to play; if either is locked, the best answer found is always played.
			if ((!locked) && (!game.players[turn].locked))
			{
				if (canBeat(best, power, value))
				{
					chosen = groups[best];
					groups[best] = null;
				}
			}
			else
			{
				chosen = groups[best];
				groups[best] = null;
			}
		}
		// For a trick of the type tested here, a 4-card group is built from a three-card group
		// above value plus the lowest single; when both exist it replaces chosen.
		if (type.equals("\u4e09\u5e26\u4e00"))
		{
			int triple = 999;
			int single = 999;
			for (int s = 0; s < slotCount; s++) {
				if ((groups[s] != null) && (groups[s].type.equals("\u4e09\u5f20\u724c")) && (groups[s].value > value))
				{
					triple = s;
					for (int t = s + 1; t < slotCount; t++) {
						if ((groups[t] != null) && (groups[t].type.equals("\u4e09\u5f20\u724c")) && (groups[t].value > value) && (groups[t].value < groups[triple].value)) {
							triple = t;
						}
					}
				}
			}
			for (int s = 0; s < slotCount; s++) {
				if ((groups[s] != null) && (groups[s].type.equals("\u5355\u5f20")))
				{
					single = s;
					for (int t = s + 1; t < slotCount; t++) {
						if ((groups[t] != null) && (groups[t].type.equals("\u5355\u5f20")) && (groups[t].value < groups[single].value)) {
							single = t;
						}
					}
					if (single != 999) {
						break;
					}
				}
			}
			if ((triple != 999) && (single != 999))
			{
				int[] cards;
				(cards = new int[4])[0] = hand[groups[single].indices[0]];
				cards[1] = hand[groups[triple].indices[0]];
				cards[2] = hand[groups[triple].indices[1]];
				cards[3] = hand[groups[triple].indices[2]];
				groups[triple] = null;
				groups[single] = null;
				chosen = createGroup(cards);
			}
		}
		else if (type.equals("\u4e09\u5e26\u4e8c"))
		{
			// Same approach with a pair as the kicker: a three-card group above value plus the
			// lowest pair gives a 5-card group that replaces chosen.
			int triple = 999;
			int pair = 999;
			for (int s = 0; s < slotCount; s++) {
				if ((groups[s] != null) && (groups[s].type.equals("\u4e09\u5f20\u724c")) && (groups[s].value > value))
				{
					triple = s;
					for (int t = s + 1; t < slotCount; t++) {
						if ((groups[t] != null) && (groups[t].type.equals("\u4e09\u5f20\u724c")) && (groups[t].value > value) && (groups[t].value < groups[triple].value)) {
							triple = t;
						}
					}
				}
			}
			for (int s = 0; s < slotCount; s++) {
				if ((groups[s] != null) && (groups[s].type.equals("\u5bf9\u724c")))
				{
					pair = s;
					for (int t = s + 1; t < slotCount; t++) {
						if ((groups[t] != null) && (groups[t].type.equals("\u5bf9\u724c")) && (groups[t].value < groups[pair].value)) {
							pair = t;
						}
					}
					if (pair != 999) {
						break;
					}
				}
			}
			if ((triple != 999) && (pair != 999))
			{
				int[] cards;
				(cards = new int[5])[0] = hand[groups[pair].indices[0]];
				cards[1] = hand[groups[pair].indices[1]];
				cards[2] = hand[groups[triple].indices[0]];
				cards[3] = hand[groups[triple].indices[1]];
				cards[4] = hand[groups[triple].indices[2]];
				groups[triple] = null;
				groups[pair] = null;
				chosen = createGroup(cards);
			}
		}
		else if (type.equals("双顺"))
		{
			// Pair-chain tricks are answered only from seat 2 or higher.
			if (seatIndex >= threshold) {
				chosen = findPairChain(lastGroup);
			}
		}
		else if ((type.equals("飞机带翅膀")) && 
				(seatIndex <= threshold)) {
			// Plane tricks are handed to findPlaneWings only from seat 2 or lower.
			chosen = findPlaneWings(lastGroup);
		}
		return chosen;
	}

	/**
	 * Looks for four adjacent unmarked cards of equal rankOf among the first cardCount slots and
	 * appends each match as a group.
	 */
	public final void collectQuads(int[] cards, SkillInfo[] groups, int[] skip)
	{
		int i = cardCount;
		for (int j = 0; j < i - 3; j++) {
			if ((skip[j] != 1) && (skip[(j + 1)] != 1) && (skip[(j + 2)] != 1) && (skip[(j + 3)] != 1) && 
					(rankOf(cards[j]) == rankOf(cards[(j + 1)])) && (rankOf(cards[(j + 1)]) == rankOf(cards[(j + 2)])) && (rankOf(cards[(j + 2)]) == rankOf(cards[(j + 3)])))
			{
				if ((suitOf(cards[j]) >= 1) && (suitOf(cards[(j + 1)]) >= 1) && (suitOf(cards[(j + 2)]) >= 1) && (suitOf(cards[(j + 3)]) >= 1)) {
					for (int l = j; l < j + 4; l++) {
						skip[l] = 1;
					}
				}
				int[] quad = new int[4];
				for (int l = 0; l < 4; l++) {
					quad[l] = cards[(l + j)];
				}
				groups[slotCount] = createGroup(quad);
				slotCount += 1;
			}
		}
	}

	/**
	 * Relies on the sorted hand placing the point-15 card directly after the point-14 card.
	 */
	public final void collectJokerPair(int[] cards, SkillInfo[] groups, int[] skip)
	{
		// Scans down from slot 19 so the top of the sorted hand is tested; the group stores the
		// higher card first.
		for (int i = 19; i > 0; i--) {
			if ((pointOf(suitOf(cards[i]), rankOf(cards[i])) == 15) && (pointOf(suitOf(cards[(i - 1)]), rankOf(cards[(i - 1)])) == 14))
			{
				skip[i] = 1;
				skip[(i - 1)] = 1;
				int[] pair;
				(pair = new int[2])[0] = cards[i];
				pair[1] = cards[(i - 1)];
				groups[slotCount] = createGroup(pair);
				slotCount += 1;
			}
		}
	}

	/**
	 * Runs after the other per-card passes, so every card they left unmarked becomes its own
	 * one-card group.
	 */
	public final void collectSingles(int[] cards, SkillInfo[] groups, int[] skip)
	{
		int i = cardCount;
		for (int j = 0; j < i; j++) {
			if (skip[j] != 1)
			{
				skip[j] = 1;
				int[] single;
				(single = new int[1])[0] = cards[j];
				groups[slotCount] = createGroup(single);
				slotCount += 1;
			}
		}
	}

	/**
	 * Adjacent unmarked cards with equal pointOf form a pair; because both are marked at once, no
	 * card can join two pairs.
	 */
	public final void collectPairs(int[] cards, SkillInfo[] groups, int[] skip)
	{
		int i = cardCount;
		for (int j = 0; j < i - 1; j++) {
			if ((skip[j] != 1) && (skip[(j + 1)] != 1) && (pointOf(suitOf(cards[j]), rankOf(cards[j])) == pointOf(suitOf(cards[(j + 1)]), rankOf(cards[(j + 1)]))))
			{
				skip[j] = 1;
				skip[(j + 1)] = 1;

				int[] pair;
				(pair = new int[2])[0] = cards[j];
				pair[1] = cards[(j + 1)];
				groups[slotCount] = createGroup(pair);
				slotCount += 1;
			}
		}
	}

	/**
	 * Three adjacent unmarked cards must share both rankOf and pointOf to form a triple.
	 */
	public final void collectTriples(int[] cards, SkillInfo[] groups, int[] skip) {
		int i = cardCount;
		for (int j = 0; j < i - 2; j++) {
			if ((skip[j] != 1) && (skip[(j + 1)] != 1) && (skip[(j + 2)] != 1) && (rankOf(cards[j]) == rankOf(cards[(j + 1)])) && (rankOf(cards[j]) == rankOf(cards[(j + 2)])) && (pointOf(suitOf(cards[j]), rankOf(cards[j])) == pointOf(suitOf(cards[(j + 1)]), rankOf(cards[(j + 1)]))) && (pointOf(suitOf(cards[j]), rankOf(cards[j])) == pointOf(suitOf(cards[(j + 2)]), rankOf(cards[(j + 2)]))))
			{
				skip[j] = 1;
				skip[(j + 1)] = 1;
				skip[(j + 2)] = 1;
				int[] tripleCards = new int[3];
				tripleCards[0] = cards[j];
				tripleCards[1] = cards[(j + 1)];
				tripleCards[2] = cards[(j + 2)];
				groups[slotCount] = createGroup(tripleCards);
				slotCount += 1;
			}
		}
	}

	/**
	 * Links three-card groups whose values rise by exactly 1 from the last one linked, each below
	 * 13, and needs at least two. Example: triples valued 3, 4 and 5 become one 9-card group
	 * appended at slotCount, and their slots are nulled. Up to 6 triples fit in chain.
	 */
	public final void collectTripleChains()
	{
		int[] chain = new int[6];
		for (int b = 0; b < slotCount; b++)
		{
			int j = 0;
			int k;
			if ((groups[b] != null) && (groups[b].type.equals("三张牌")))
			{
				k = b;
				chain[0] = b;
				j++;
				for (int c = k + 1; c < slotCount; c++) {
					if ((groups[c] != null) && (groups[c].type.equals("三张牌")) && (groups[c].value == groups[k].value + 1) && (groups[c].value < 13))
					{
						k = c;
						chain[j] = c;
						j++;
					}
				}
			}
			if (j >= 2)
			{
				int[] chainCards = new int[j * 3];
				for (int c = 0; c < j; c++)
				{
					// Cards are copied out of hand through each group's indices before that group
					// is nulled.
					chainCards[(c * 3)] = hand[groups[chain[c]].indices[0]];
					chainCards[(c * 3 + 1)] = hand[groups[chain[c]].indices[1]];
					chainCards[(c * 3 + 2)] = hand[groups[chain[c]].indices[2]];
					groups[chain[c]] = null;
				}
				groups[slotCount] = createGroup(chainCards);
				slotCount += 1;
			}
		}
	}

	/**
	 * Three "单顺" groups of equal count and value are interleaved card by card into one group of
	 * count * 3. Example: three 5-card runs give 15 cards ordered a0, b0, c0, a1 and so on. The
	 * groups[b] != null tests end the inner loops once b has been merged.
	 */
	public final void collectTripleSingles()
	{
		for (int b = 0; b < slotCount; b++)
		{
			if ((groups[b] != null) && (groups[b].type.equals("单顺")))
				for (int c = b + 1; c < slotCount && groups[b] != null; c++) {
					if ((groups[c] != null) && (groups[c].type.equals("单顺")) && (groups[c].count == groups[b].count) && (groups[c].value == groups[b].value))
					{
						for (int d = c + 1; d < slotCount && groups[b] != null; d++) {
							if ((groups[d] != null) && (groups[d].type.equals("单顺")) && (groups[d].count == groups[b].count) && (groups[d].value == groups[b].value))
							{
								int[] chainCards = new int[groups[b].count * 3];
								for (int e = 0; e < groups[b].count; e++)
								{
									chainCards[(e * 3)] = hand[groups[b].indices[e]];
									chainCards[(e * 3 + 1)] = hand[groups[c].indices[e]];
									chainCards[(e * 3 + 2)] = hand[groups[d].indices[e]];
								}
								groups[b] = null;
								groups[c] = null;
								groups[d] = null;
								groups[slotCount] = createGroup(chainCards);
								slotCount += 1;
							}
						}
					}
				}
		}
	}

	/**
	 * From each unmarked card below point 13, greedily extends a run with later unmarked cards
	 * exactly one point above the run's last card; duplicates are passed over. Runs of 5 or more
	 * are marked through indexOfCard and appended. Example: points 3,3,4,5,6,7 from slot 0 give
	 * 3,4,5,6,7, and the second 3 stays unmarked.
	 */
	public final void collectStraights(int[] cards, SkillInfo[] groups, int[] skip)
	{
		int i = cardCount;
		int[] run = new int[12];
		for (int k = 0; k < i; k++) {
			if ((skip[k] != 1) && (pointOf(suitOf(cards[k]), rankOf(cards[k])) < 13))
			{
				int last = 0;
				int length = 0;
				run[0] = cards[k];
				length++;
				for (int l = k + 1; l < i; l++) {
					if ((skip[l] != 1) && (pointOf(suitOf(cards[l]), rankOf(cards[l])) < 13) && (pointOf(suitOf(cards[l]), rankOf(cards[l])) == pointOf(suitOf(run[last]), rankOf(run[last])) + 1))
					{
						last++;
						length++;
						run[last] = cards[l];
					}
				}
				if (length >= 5)
				{
					int[] straight = new int[length];
					for (int l = 0; l < length; l++)
					{
						skip[indexOfCard(run[l])] = 1;
						straight[l] = run[l];
					}
					groups[slotCount] = createGroup(straight);
					slotCount += 1;
				}
			}
		}
	}

	/**
	 * Uses the same linking as collectTripleChains, but for pair groups. At least three
	 * consecutive pairs are needed and up to ten fit, so pairs valued 4, 5 and 6 become one 6-card
	 * group.
	 */
	public final void collectPairChains()
	{
		int[] chain = new int[10];
		for (int b = 0; b < slotCount; b++)
		{
			int j = 0;
			int k;
			if ((groups[b] != null) && (groups[b].type.equals("对牌")))
			{
				k = b;
				chain[0] = b;
				j++;
				for (int c = k + 1; c < slotCount; c++) {
					if ((groups[c] != null) && (groups[c].type.equals("对牌")) && (groups[c].value == groups[k].value + 1) && (groups[c].value < 13))
					{
						k = c;
						chain[j] = c;
						j++;
					}
				}
			}
			if (j >= 3)
			{
				int[] chainCards = new int[j * 2];
				for (int c = 0; c < j; c++)
				{
					chainCards[(c * 2)] = hand[groups[chain[c]].indices[0]];
					chainCards[(c * 2 + 1)] = hand[groups[chain[c]].indices[1]];
					groups[chain[c]] = null;
				}
				groups[slotCount] = createGroup(chainCards);
				slotCount += 1;
			}
		}
	}

	/**
	 * Two "单顺" groups of equal count and value are interleaved into one group of count * 2. It
	 * runs after collectTripleSingles, so three matching runs have already been merged there.
	 */
	public final void collectDoublePairs()
	{
		for (int b = 0; b < slotCount; b++)
		{
			if ((groups[b] != null) && (groups[b].type.equals("单顺")))
				for (int c = b + 1; c < slotCount && groups[b] != null; c++) {
					if ((groups[c] != null) && (groups[c].type.equals("单顺")) && (groups[c].count == groups[b].count) && (groups[c].value == groups[b].value))
					{
						int[] chainCards = new int[groups[b].count * 2];
						for (int e = 0; e < groups[b].count; e++)
						{
							chainCards[(e * 2)] = hand[groups[b].indices[e]];
							chainCards[(e * 2 + 1)] = hand[groups[c].indices[e]];
						}
						groups[b] = null;
						groups[c] = null;
						groups[slotCount] = createGroup(chainCards);
						slotCount += 1;
					}
				}
		}
	}

	/**
	 * Seeks pairsNeeded = count / 2 pair groups valued above lastGroup. If enough are found, it
	 * merges the first pairsNeeded into a count-card group and nulls their slots; otherwise it
	 * returns null.
	 */
	public final SkillInfo findPairChain(SkillInfo lastGroup)
	{
		SkillInfo chosen = null;
		int value = lastGroup.value;
		int count = lastGroup.count;
		int pairsNeeded = count / 2;
		int found = 0;
		int[] picks = {999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999};
		int low = 0;
		int next = 0;
		// Records each qualifying pair that sits after a higher qualifying pair; low and next
		// follow the last one recorded.
		for (int s = 0; s < slotCount; s++) {
			if ((groups[s] != null) && (groups[s].type.equals("对牌")) && (groups[s].value > value)) {
				for (int t = s + 1; t < slotCount; t++) {
					if ((groups[t] != null) && (groups[t].type.equals("对牌")) && (groups[t].value > value) && (groups[s].value > groups[t].value)) {
						picks[found] = t;
						found++;
						low = groups[t].value;
						next = groups[t].value + 1;
					}
				}
			}
		}
		// Extends downward from low, adding a pair one value lower at each step.
		if ((low > 0) && (low < 13)) {
			for (int step = 1; step < pairsNeeded - 1; step++) {
				for (int s = 0; s < slotCount; s++) {
					if ((groups[s] != null) && (groups[s].type.equals("对牌")) && (groups[s].value == low - 1)) {
						picks[found] = s;
						found++;
						low--;
					}
				}
			}
		}
		// Fallback: tries successive tops and, for each, collects the pairs valued from top-1 down
		// to top-pairsNeeded that are above value, restarting found each time. Example: count 6
		// gives pairsNeeded 3, and top 8 asks for pairs valued 7, 6 and 5.
		while ((found < pairsNeeded) && (next < 13)) {
			int top = next;
			next++;
			found = 0;
			for (int step = 1; step <= pairsNeeded; step++) {
				for (int s = 0; s < slotCount; s++) {
					if ((groups[s] != null) && (groups[s].type.equals("对牌")) && (groups[s].value == top - step) && (groups[s].value > value)) {
						picks[found] = s;
						found++;
					}
				}
			}
		}
		if (found >= pairsNeeded) {
			int[] cards = new int[count];
			int pos = 0;
			for (int step = 0; step < pairsNeeded; step++) {
				cards[pos++] = hand[groups[picks[step]].indices[0]];
				cards[pos++] = hand[groups[picks[step]].indices[1]];
				groups[picks[step]] = null;
			}
			return createGroup(cards);
		}
		return chosen;
	}

	public final SkillInfo findPlaneWings(SkillInfo lastGroup)
	{
		int value = lastGroup.value;
		int count = lastGroup.count;
		int tripleCards = 0;
		int wingCards = 0;
		// Splits the trick's count into triple-chain cards and wing cards: 8 is 6+2, 10 is 6+4, 12
		// is 9+3, 15 is 9+6, 16 is 12+4 and 20 is 12+8; other counts leave both at 0.
		switch (count)
		{
		case 8:
			tripleCards = 6;
			wingCards = 2;
			break;
		case 10:
			tripleCards = 6;
			wingCards = 4;
			break;
		case 12:
			tripleCards = 9;
			wingCards = 3;
			break;
		case 15:
			tripleCards = 9;
			wingCards = 6;
			break;
		case 16:
			tripleCards = 12;
			wingCards = 4;
			break;
		case 20:
			tripleCards = 12;
			wingCards = 8;
			break;
		default:
			break;
		}
		int[] picks = {999, 999, 999, 999};
		for (int s = 0; s < slotCount; s++) {
			if ((groups[s] != null) && (groups[s].type.equals("三顺")) && (groups[s].value > value) && (groups[s].count == tripleCards)) {
				for (int t = s + 1; t < slotCount; t++) {
					groups[t].type.equals("三顺");
				}
			}
		}
		for (int s = 0; s < slotCount; s++) {
			if ((tripleCards == 6) && (wingCards == 2)) {
				if ((groups[s] != null) && (groups[s].type.equals("单张"))) {
					picks[0] = s;
					s++;
				} else if (groups[s] != null) {
					groups[s].type.equals("单张");
				}
			}
			if ((tripleCards == 6) && (wingCards == 4)) {
				if ((groups[s] != null) && (groups[s].type.equals("对牌"))) {
					picks[0] = s;
					s++;
				} else if (groups[s] != null) {
					groups[s].type.equals("对牌");
				}
			}
			if ((tripleCards == 9) && (wingCards == 3)) {
				if ((groups[s] != null) && (groups[s].type.equals("单张"))) {
					picks[0] = s;
					s++;
				} else {
					if (groups[s] != null) {
						groups[s].type.equals("单张");
					}
					if (groups[s] != null) {
						groups[s].type.equals("单张");
					}
				}
			}
			if ((tripleCards == 9) && (wingCards == 6)) {
				if ((groups[s] != null) && (groups[s].type.equals("对牌"))) {
					picks[0] = s;
					s++;
				} else {
					if (groups[s] != null) {
						groups[s].type.equals("对牌");
					}
					if (groups[s] != null) {
						groups[s].type.equals("对牌");
					}
				}
			}
			if ((tripleCards == 12) && (wingCards == 4)) {
				if ((groups[s] != null) && (groups[s].type.equals("单张"))) {
					picks[0] = s;
					s++;
				} else {
					if (groups[s] != null) {
						groups[s].type.equals("单张");
					}
					if (groups[s] != null) {
						groups[s].type.equals("单张");
					}
					if (groups[s] != null) {
						groups[s].type.equals("单张");
					}
				}
			}
			if ((tripleCards == 12) && (wingCards == 8)) {
				if ((groups[s] != null) && (groups[s].type.equals("对牌"))) {
					picks[0] = s;
					s++;
				} else {
					if (groups[s] != null) {
						groups[s].type.equals("对牌");
					}
					if (groups[s] != null) {
						groups[s].type.equals("对牌");
					}
					if (groups[s] != null) {
						groups[s].type.equals("对牌");
					}
				}
			}
		}
		return null;
	}

	/**
	 * Counts the non-null groups below slotCount, not individual cards.
	 */
	public final int countHeldCards()
	{
		int i = 0;
		for (int j = 0; j < slotCount; j++) {
			if (groups[j] != null) {
				i++;
			}
		}
		return i;
	}

	public final boolean hasMultiCard()
	{
		for (int i = 0; i < slotCount; i++) {
			if ((groups[i] != null) && (groups[i].power > 1)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Near the end of the hand it plays freely: with one group left, or with two groups when one
	 * has power above 1. With three or more, the candidate must have the same power, be at most 4
	 * above value and be below 13; against value 5, a 9 passes and a 10 fails. In every other case
	 * it returns false.
	 */
	public final boolean canBeat(int slot, int power, int value)
	{
		int i = countHeldCards();
		boolean bool = hasMultiCard();
		boolean result = false;
		if (i == 1) {
			result = true;
		} else if ((i == 2) && (bool)) {
			result = true;
		} else if ((i >= 3) && (groups[slot].power == power) && (groups[slot].value - value <= 4) && (groups[slot].value < 13)) {
			result = true;
		}
		return result;
	}

	/**
	 * Plays skill 0 to 4 (skillSlots); any other index does nothing.
	 */
	public final void applyAction(int character)
	{
		switch (character)
		{
		case 0: 
			playFirstCard();
			break;
		case 1: 
			playAllOthers();
			break;
		case 2: 
			playLowestSingle();
			break;
		case 3: 
			discardLowestSingle();
			break;
		case 4: 
			resetTable();
		}
	}

	public final void playFirstCard()
	{
		// Only player 0's counter is set, whichever player fires the skill.
		game.stunTurns[0] = 6;
	}

	public final void playAllOthers()
	{
		// Covers seat indices 0 to 2 and leaves the firing player's own counter alone.
		for (int i = 0; i < 3; i++) {
			if (i != playerIndex) {
				game.stunTurns[i] = 6;
			}
		}
	}

	/**
	 * Moves this player's lowest single card into player 0's hand, then zeroes its own slot and
	 * drops the group; nothing happens when no single exists.
	 */
	public final void playLowestSingle()
	{
		int i = 999;
		int j = 0;
		for (j = 0; j < slotCount; j++) {
			if ((groups[j] != null) && (groups[j].type.equals("单张")))
			{
				i = j;
				for (int k = j; k < slotCount; k++) {
					if ((groups[k] != null) && (groups[k].type.equals("单张")) && (groups[k].value < groups[i].value)) {
						i = k;
					}
				}
				break;
			}
		}
		if (i != 999)
		{
			int notInserted = 1;
			int card = 0;
			int a = 0;
			card = hand[groups[i].indices[0]];
			// close the gaps in the first player's hand
			for (j = 0; j < 19; j++) {
				if (game.players[0].hand[j] == 0) {
					for (a = j; a < 19; a++)
					{
						game.players[0].hand[a] = game.players[0].hand[(a + 1)];
						game.players[0].hand[(a + 1)] = 0;
					}
				}
			}
			// insert the card before the first higher one
			for (j = 0; j < 19; j++) {
				if (pointOf(suitOf(game.players[0].hand[j]), rankOf(game.players[0].hand[j])) > pointOf(suitOf(card), rankOf(card)))
				{
					// Shifts slots j to 18 up by one, so slot 19 takes what was in slot 18 before
					// the card goes into slot j.
					a = 18;
					while (a >= j)
					{
						game.players[0].hand[(a + 1)] = game.players[0].hand[a];
						a--;
					}
					game.players[0].hand[j] = card;
					notInserted = 0;
					break;
				}
			}
			// When no higher card exists, the card goes into the highest empty slot, scanning down
			// from 19.
			if (notInserted == 1) {
				for (j = 19; j > 0; j--) {
					if (game.players[0].hand[j] == 0)
					{
						game.players[0].hand[j] = card;
						break;
					}
				}
			}
			// Re-sorting restores player 0's order after the insert.
			sortCards(game.players[0].hand);
			// Zeroing leaves a gap in this hand, which countRemaining later treats as an empty
			// slot.
			hand[groups[i].indices[0]] = 0;
			groups[i] = null;
		}
	}

	/**
	 * Removes the lowest single from this hand without passing it to anyone.
	 */
	public final void discardLowestSingle()
	{
		int i = 999;
		int j = 0;
		for (j = 0; j < slotCount; j++) {
			if ((groups[j] != null) && (groups[j].type.equals("单张")))
			{
				i = j;
				for (int k = j; k < slotCount; k++) {
					if ((groups[k] != null) && (groups[k].type.equals("单张")) && (groups[k].value < groups[i].value)) {
						i = k;
					}
				}
				break;
			}
		}
		if (i != 999)
		{
			hand[groups[i].indices[0]] = 0;
			groups[i] = null;
		}
	}

	/**
	 * On this player's turn, the current trick is played first. Then the highest-placed card of
	 * player 0 is taken into this hand, which is re-sorted and regrouped from scratch.
	 */
	public final void resetTable()
	{
		if (playerIndex == turn) {
			playGroup(currentTrick);
		}
		int i = 999;
		int j = 0;
		// take the last card from the first player's hand
		for (j = 19; j > 0; j--) {
			if (game.players[0].hand[j] != 0)
			{
				i = game.players[0].hand[j];
				game.players[0].hand[j] = 0;
				break;
			}
		}
		// i is still 999 only when player 0 holds no card in slots 1 to 19.
		if (i != 999)
		{
			for (j = 0; j < 20; j++) {
				marks[j] = 0;
			}
			slotCount = 0;
			// Shifts cards left over empty slots before the new card is placed.
			for (j = 0; j < 19; j++) {
				if (hand[j] == 0) {
					for (int a = j; a < 19; a++)
					{
						hand[a] = hand[(a + 1)];
						hand[(a + 1)] = 0;
					}
				}
			}
			// The card goes just after the highest non-empty slot among 1 to 18.
			for (j = 18; j > 0; j--) {
				if (hand[j] != 0)
				{
					hand[(j + 1)] = i;
					break;
				}
			}
			sortCards(hand);
			// Groups are rebuilt because the hand changed beneath them.
			reorganize();
		}
	}

	static {
		// 19 names; only indices 4, 9, 12, 14 and 16 have a skill and a message.
		characterNames = (new String[]{"\u5c0f\u8c46\u5b50", "\u4f5f\u6e58\u7389", "\u767d\u5c55\u5802", "\u83ab\u5c0f\u8d1d", "\u90ed\u8299\u84c9", "\u5415\u79c0\u624d", "\u90a2\u6355\u5934", "\u71d5\u5c0f\u516d", "\u795d\u65e0\u53cc", "\u59ec\u65e0\u547d", "\u674e\u5927\u5634", "\u859b\u795e\u533b", "\u6768\u8559\u5170", "\u94b1\u8001\u677f", "\u8d5b\u8c82\u5a75", "\u5c0f\u7c73", "\u674e\u5927\u5a18", "\u8def\u4eba\u7532", "\u8def\u4eba\u4e59"});
	}
}
