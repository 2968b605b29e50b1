/*
 * Runs the card picker one input at a time. Each call to choose first moves the cursor off empty
 * slots and off cards matching GameState.lastAction while turn is 0. It then lets handleKey read
 * the engine's pending action, apply it to the cursor and selection inherited from BaseMenu, and
 * clear the action. A confirmed selection that createGroup accepts and GameState.canPlay allows is
 * returned as a SkillInfo. A pass, and any other input, makes choose return null.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceLoader;
import javax.microedition.lcdui.Graphics;

/**
 * User input card choosing menu.
 * Extends BaseMenu to provide interactive card selection.
 */
public final class KeyInputMenu extends BaseMenu
{
    public KeyInputMenu(String targets, int pending)
    {
        // Both arguments go unchanged to BaseMenu, which owns hand, cursor, selected and
        // selectedCount.
        super(targets, pending);
    }

    /**
     * Set only when confirm builds a playable group. choose resets it each cycle, so it lasts a
     * single call.
     */
    SkillInfo resultAction = null;
    /**
     * True only when confirm is pressed with nothing selected off this player's turn. It makes
     * choose return null as a pass.
     */
    boolean confirmed = false;
    /**
     * Counts consecutive cycles with no pending action. Any key resets it, and more than 50 idle
     * cycles start the idle handling.
     */
    int inputIdleTick = 0;
    /**
     * Recomputed on every handleKey call. It is nonzero only during confirm, where zero means no
     * card is selected.
     */
    int selectedSum = 0;

    /**
     * Map a key to a direction.
     * @param hit set to 1 if a direction-relevant key was pressed
     * @return the direction chosen, or 0
     */
    public final int keyToDirection(int[] hit)
    {
        // Example: pending action 0x0100 gives 1 and sets hit[0]. 0x0080 sets hit[0] but leaves 0,
        // so callers must use hit rather than the result to detect it.
        int result = 0;
        switch ( GameState.engine.getPendingAction() )
        {
            case 0x0004:
                result = 2;
                hit[0] = 1;
                break;
            case 0x0080:
                hit[0] = 1;
                break;
            case 0x0100:
                result = 1;
                hit[0] = 1;
                break;
            case 0x0400:
                result = 3;
                hit[0] = 1;
                break;
        }
        return result;
    }

    /**
     * Check whether the card under the cursor is among the cards of the last action.
     */
    public final boolean isCurrentInHand()
    {
        boolean found = false;
        // Last-action cards are excluded only on turn 0. On any other turn every nonzero slot can
        // be picked.
        if ( GameState.lastAction != null && GameState.turn == 0 )
        {
            for ( int j = 0; j < GameState.lastAction.count; j++ )
            {
                // Cards are compared by value, not slot. A different slot holding the same card
                // value as a last-action card also counts as found.
                if ( this.hand[this.cursor] == this.hand[GameState.lastAction.indices[j]] )
                {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /* =============================== override =================================== */

    /**
     * Override: runs one cycle of the card picker.
     */
    public final SkillInfo choose(Graphics g, SkillInfo skipInfo, int[] cardIds)
    {
        // Initialize position to a valid card
        while ( this.isCurrentInHand() || this.hand[this.cursor] == 0 )
        {
            // The cursor wraps over the 20 slots 0..19. At least one slot must hold a nonzero card
            // outside the last action for this loop to end.
            this.cursor++;
            if ( this.cursor > 19 )
            {
                this.cursor = 0;
            }
        }

        this.resultAction = null;
        this.confirmed = false;
        // Clearing the engine's pass flag here means only a confirm in this cycle can leave it
        // set.
        GameState.engine.passed = false;

        // Process one input cycle
        this.handleKey(cardIds);

        if ( this.confirmed )
        {
            // A pass returns null, the same as a cycle where nothing was chosen. Callers must
            // check GameState.engine.passed to tell them apart.
            return null; // player passed
        }
        return this.resultAction;
    }

    /**
     * Handle input for card selection.
     */
    public final void handleKey(int[] keyMask)
    {
        this.selectedSum = 0;

        int key = GameState.engine.getPendingAction();
        int k = 0;

        // Any real input restarts the idle countdown used by the default case.
        if ( key != 0 ) this.inputIdleTick = 0;

        switch ( key )
        {
            case 0x0001: // next card
            {
                boolean inHand;
                do
                {
                    this.cursor++;
                    if ( this.cursor > 19 )
                    {
                        this.cursor = 0;
                    }
                    inHand = false;
                    if ( GameState.lastAction != null && GameState.turn == 0 )
                    {
                        for ( int l = 0; l < GameState.lastAction.count; l++ )
                        {
                            if ( this.hand[this.cursor] == this.hand[GameState.lastAction.indices[l]] )
                            {
                                inHand = true;
                                break;
                            }
                        }
                    }
                }
                while ( this.hand[this.cursor] == 0 || inHand == true );

                // k is always 0, so only the first element of the caller's array is ever set.
                keyMask[k] = 1;
                break;
            }

            case 0x0002: // previous card
            {
                boolean inHand;
                do
                {
                    this.cursor--;
                    if ( this.cursor < 0 )
                    {
                        this.cursor = 19;
                    }
                    inHand = false;
                    if ( GameState.lastAction != null && GameState.turn == 0 )
                    {
                        for ( int l = 0; l < GameState.lastAction.count; l++ )
                        {
                            if ( this.hand[this.cursor] == this.hand[GameState.lastAction.indices[l]] )
                            {
                                inHand = true;
                                break;
                            }
                        }
                    }
                }
                while ( this.hand[this.cursor] == 0 || inHand == true );

                keyMask[k] = 1;
                break;
            }

            case 0x0004: // add card to the selection
            {
                // Despite its name, this flag is false when the card value is already selected. It
                // blocks adding the same value twice.
                boolean notFull = true;
                for ( int l = 0; l < this.selectedCount; l++ )
                {
                    if ( this.selected[l] == this.hand[this.cursor] )
                    {
                        notFull = false;
                        break;
                    }
                }

                boolean inHand = false;
                if ( GameState.lastAction != null && GameState.turn == 0 )
                {
                    for ( int l = 0; l < GameState.lastAction.count; l++ )
                    {
                        if ( this.hand[this.cursor] == this.hand[GameState.lastAction.indices[l]] )
                        {
                            inHand = true;
                            break;
                        }
                    }
                }

                if ( notFull && !inHand )
                {
                    // The card is appended at index selectedCount, so selected stays packed from
                    // index 0.
                    this.selected[this.selectedCount] = this.hand[this.cursor];
                    this.selectedCount++;
                }
                keyMask[k] = 1;
                break;
            }

            case 0x0008: // remove card from the selection
            {
                for ( int l = 0; l < this.selectedCount; l++ )
                {
                    if ( this.selected[l] == this.hand[this.cursor] )
                    {
                        // The later entries shift left and the last used slot is zeroed. Example:
                        // [5,7,9] with count 3, removing 7, gives [5,9,0] with count 2.
                        this.selected[l] = 0;
                        for ( int d1 = l; d1 < this.selectedCount - 1; d1++ )
                        {
                            this.selected[d1] = this.selected[d1 + 1];
                        }
                        this.selected[this.selectedCount - 1] = 0;
                        this.selectedCount--;
                        break;
                    }
                }
                keyMask[k] = 1;
                break;
            }

            case 0x0010: // confirm selection
            {
                // All 20 slots are summed. This relies on unused slots holding 0, which the add
                // and remove code keeps true.
                for ( int l = 0; l < 0x14; l++ )
                {
                    this.selectedSum += this.selected[l];
                }

                if ( this.selectedSum == 0 )
                {
                    // With nothing selected on this player's own turn, confirm does nothing.
                    // Passing is only possible when the turn is not playerIndex.
                    if ( GameState.turn == this.playerIndex )
                    {
                        keyMask[k] = 1;
                        break;
                    }
                    this.confirmed = true;
                    GameState.engine.passed = true;
                }
                else
                {
                    // Build final card list and validate
                    int[] chosen = new int[this.selectedCount];
                    for ( int m = 0; m < this.selectedCount; m++ )
                    {
                        chosen[m] = this.selected[m];
                    }
                    // The cards are sorted before createGroup, so the group is built from an
                    // ordered list whatever order the player picked them in.
                    sortCards(chosen);

                    SkillInfo action;
                    boolean valid = true;
                    if ( (action = createGroup(chosen)) == null )
                    {
                        valid = false;
                    }

                    // Whether the group is rejected here or by canPlay below, the whole selection
                    // is cleared and the player starts over.
                    if ( !valid )
                    {
                        // Invalid selection — clear and retry
                        for ( int m = 0; m < this.selectedCount; m++ )
                        {
                            this.selected[m] = 0;
                        }
                        this.selectedCount = 0;
                        keyMask[k] = 1;
                    }
                    else if ( !GameState.canPlay(action) )
                    {
                        // Action may not be played now
                        for ( int m = 0; m < this.selectedCount; m++ )
                        {
                            this.selected[m] = 0;
                        }
                        this.selectedCount = 0;
                        keyMask[k] = 1;
                    }
                    else
                    {
                        this.resultAction = action;
                        for ( int m = 0; m < this.selectedCount; m++ )
                        {
                            this.selected[m] = 0;
                        }
                        this.selectedCount = 0;
                        // Setting 19 makes the decrement below start the search at slot 18 and
                        // move downward, wrapping back to 19.
                        this.cursor = 19;
                    }

                    // Reposition cursor to next valid card
                    boolean inHand;
                    // This runs after every non-empty confirm, valid or not, so the cursor never
                    // stays on a card that is now excluded or empty.
                    do
                    {
                        this.cursor--;
                        if ( this.cursor < 0 )
                        {
                            this.cursor = 19;
                        }
                        inHand = false;
                        if ( GameState.lastAction != null && GameState.turn == 0 )
                        {
                            for ( int d1 = 0; d1 < GameState.lastAction.count; d1++ )
                            {
                                if ( this.hand[this.cursor] == this.hand[GameState.lastAction.indices[d1]] )
                                {
                                    inHand = true;
                                    break;
                                }
                            }
                        }
                    }
                    while ( this.hand[this.cursor] == 0 || inHand == true );
                }
                break;
            }

            case 0x20000: // cancel
                // Cancel switches the engine to state 4. It does not touch the selection, so any
                // chosen cards stay selected.
                GameState.engine.gameState = 4;
                GameState.engine.clearPendingAction();
                break;

            default: // no input or unknown key
            {
                keyMask[k] = 1;
                this.inputIdleTick++;
                // After more than 50 idle cycles, a random roll of at most 10 starts the idle
                // event, switches to state 34 and restarts the count. Otherwise state 2 is set,
                // the count is kept, and the roll repeats on the next idle cycle.
                if ( this.inputIdleTick > 50 )
                {
                    if ( ResourceLoader.randomInt(100 + (1 & 1)) <= 10 )
                    {
                        GameState.engine.startIdleEvent();
                        GameState.engine.gameState = 34;
                        this.inputIdleTick = 0;
                    }
                    else
                    {
                        GameState.engine.gameState = 2;
                    }
                }
                break;
            }
        }

        // The pending action is cleared after every branch, so each key press is handled only
        // once.
        GameState.engine.clearPendingAction();
    }
}
