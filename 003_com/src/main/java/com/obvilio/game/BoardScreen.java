package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

/**
 * Cursor-driven picker over row 0 of the table's cards: the player collects cards with the cursor in
 * picked, and render returns the play built from them once it is confirmed and accepted.
 */
public final class BoardScreen extends CardPattern {

	Hand acceptedPlay = null;
	boolean blocked = false;
	int idleTicks = 0;
	int pieceSum = 0;
	int repeatCount;
	int lastDirection;

	public BoardScreen(String label, int playerIndex) {
		super(label, playerIndex);
	}

	public final int evaluate(int[] result) {
		return 0;
	}

	/**
	 * True only on turn 0, when the cell under the cursor equals one of the excluded values. On
	 * any other turn, or with no excluded array, it is always false.
	 */
	public final boolean isBlocked() {
		boolean matched = false;
		if (GameCanvas.canvas.table.lastCards != null && GameCanvas.canvas.table.lastPlayer == 0) {
			for (int i = 0; i < GameCanvas.canvas.table.lastCards.length; i++) {
				if (GameCanvas.canvas.table.cards[0][cursor] == GameCanvas.canvas.table.lastCards[i]) {
					return true;
				}
				System.out.println(GameCanvas.canvas.table.lastCards[i]);
			}

			return matched;
		} else {
			return matched;
		}
	}

	public final Hand render(Graphics graphics, Hand hold, int[] result) {
		// Moves the cursor off empty or excluded cells before reading input. Capping at 19 keeps
		// cursor a valid index into the 20-cell row even if every cell is skipped.
		while (isBlocked() || GameCanvas.canvas.table.cards[0][cursor] == 0) {
			cursor++;
			if (cursor > 19) {
				cursor = 19;
				break;
			}
		}

		if (tips[0] == 1) {
			return hold;
		} else {
			// Cleared on every call, so acceptedPlay is non-null only when this call's key 16
			// produced an accepted play. Blocked returns null instead.
			acceptedPlay = null;
			blocked = false;
			GameCanvas.canvas.showPlayerPass = false;
			processKey(result);
			if (blocked) {
				return null;
			} else {
				return acceptedPlay;
			}
		}
	}

	public final void processKey(int[] result) {
		pieceSum = 0;
		int key;
		if ((key = GameCanvas.canvas.getPressedKey()) != 0) {
			idleTicks = 0;
		}
		// Keys 1 and 2 latch a direction until keyUp. Resetting repeatCount makes the first step
		// immediate; after that the cursor repeats only once repeatCount exceeds 4.
		if (key == 1 || key == 2) {
			lastDirection = key;
			repeatCount = 0;
			GameCanvas.canvas.clearKey();
		} else if (GameCanvas.canvas.keyUp) {
			lastDirection = 0;
		}
		if (key == 16) {
			for (int i = 0; i < 20; i++) {
				pieceSum += picked[i];
			}
			// With nothing selected, the current player's own turn just ends the pass with result
			// 1. Otherwise the call is marked blocked and the prompt is shown.
			if (pieceSum == 0) {
				if (GameCanvas.canvas.table.lastPlayer == index) {
					result[0] = 1;
					return;
				} else {
					blocked = true;
					result[0] = 0;
					GameCanvas.canvas.showPlayerPass = true;
					return;
				}
			} else {
				// Sorting a copy leaves picked in pick order while the pattern is built.
				int[] sorted = new int[pickedCount];
				for (int i = 0; i < pickedCount; i++) {
					sorted[i] = picked[i];
				}
				CardPattern.sortCards(sorted);
				Hand play;
				// An invalid pattern and a rejected one both discard the selection. Only an
				// accepted play sets acceptedPlay and result 0, and sends the cursor back to 0.
				if ((play = buildPattern(sorted, 0)) == null) {
					for (int i = 0; i < pickedCount; i++) {
						picked[i] = 0;
					}
					pickedCount = 0;
					result[0] = 1;
				} else if (!GameCanvas.canvas.table.shouldTakeOver(play)) {
					for (int i = 0; i < pickedCount; i++) {
						picked[i] = 0;
					}
					pickedCount = 0;
					result[0] = 1;
				} else {
					acceptedPlay = play;
					for (int i = 0; i < pickedCount; i++) {
						picked[i] = 0;
					}
					result[0] = 0;
					pickedCount = 0;
					cursor = 0;
				}
			}
			GameCanvas.canvas.clearKey();
		} else if (lastDirection == 2 && (repeatCount == 0 || repeatCount > 4)) {
			// The do-while always moves at least one cell and wraps 0 back to 19. It exits on
			// a non-empty cell that is not excluded, or after one full lap of the row.
			int steps = 0;
			do {
				cursor--;
				if (cursor < 0) {
					cursor = 19;
				}
			} while ((GameCanvas.canvas.table.cards[0][cursor] == 0 || isBlocked()) && ++steps < 20);
			result[0] = 1;
		} else if (key == 4) {
			boolean notFound = true;
			for (int i = 0; i < pickedCount; i++) {
				if (picked[i] == GameCanvas.canvas.table.cards[0][cursor]) {
					notFound = false;
					break;
				}
			}

			// A card is added only once, so each grid value appears at most once in picked.
			if (notFound && !isBlocked()) {
				picked[pickedCount] = GameCanvas.canvas.table.cards[0][cursor];
				pickedCount++;
			}
			result[0] = 1;
			GameCanvas.canvas.clearKey();
		} else if (key == 8) {
			// Removes the first match and shifts the tail left, so the entries stay packed in
			// 0..pickedCount-1.
			for (int i = 0; i < pickedCount; i++) {
				if (picked[i] == GameCanvas.canvas.table.cards[0][cursor]) {
					picked[i] = 0;
					for (int j = i; j < pickedCount - 1; j++) {
						picked[j] = picked[j + 1];
					}

					picked[pickedCount - 1] = 0;
					pickedCount--;
					break;
				}
			}
			result[0] = 1;
			GameCanvas.canvas.clearKey();
		} else if (lastDirection == 1 && (repeatCount == 0 || repeatCount > 4)) {
			int steps = 0;
			do {
				cursor++;
				if (cursor > 19) {
					cursor = 0;
				}
			} while ((GameCanvas.canvas.table.cards[0][cursor] == 0 || isBlocked()) && ++steps < 20);
			result[0] = 1;
		} else if (key == 131072) {
			GameCanvas.canvas.loadLevel();
			if (GameCanvas.canvas.storyMode) {
				GameCanvas.canvas.state = 59;
			} else {
				GameCanvas.canvas.state = 10;
			}
			GameCanvas.canvas.clearKey();
		} else if (key == 32 && GameCanvas.canvas.storyMode) {
			GameCanvas.canvas.loadLevel();
			GameCanvas.canvas.skillsFromGame = true;
			GameCanvas.canvas.state = 5;
			GameCanvas.canvas.skillListIndex = 0;
			GameCanvas.canvas.skillListRow = 0;
			GameCanvas.canvas.selection = GameCanvas.canvas.ItemPanelCanvas.firstHeld();
			GameCanvas.canvas.clearKey();
		} else if (key == 64 && GameCanvas.canvas.storyMode) {
			GameCanvas.canvas.itemsFromGame = true;
			GameCanvas.canvas.selection = 0;
			GameCanvas.canvas.ownedItems = GameCanvas.canvas.ItemPanelCanvas.ownedIndices();
			GameCanvas.canvas.state = 56;
			GameCanvas.canvas.clearKey();
		} else {
			result[0] = 1;
			idleTicks++;
			// After a long idle period, trigger an event
			if (idleTicks > 70) {
				GameCanvas.canvas.enableRandomSpeech();
				GameCanvas.canvas.showingEvent = true;
				idleTicks = 0;
			}
			GameCanvas.canvas.clearKey();
		}
		// Counted on every call. This drives the delay before a held direction repeats.
		repeatCount++;
	}
}
