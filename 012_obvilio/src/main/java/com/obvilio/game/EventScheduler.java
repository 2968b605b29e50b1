package com.obvilio.game;

import com.obvilio.util.ResourceLoader;
import java.io.InputStream;

/**
 * Picks the next event by matching each entry's conditions from event.bin against game state. The
 * highest priority wins, and ties are broken at random.
 */
public final class EventScheduler
{
    /**
     * Current stat values, indexed by stat number.
     */
    public int[] stats = new int[]{ 0, 50, 30, 20 };

    /**
     * Effect table: 7 rows x 4 columns.
     */
    public static final int effectTable[][] = new int[][]{
        {  2, -1, -1,  2 },  // 0
        { -2, -2, -2, -2 },  // 1
        {  0,  0,  0,  2 },  // 2
        {  3,  3, -1, -2 },  // 3
        { -1, -1, -1,  1 },  // 4
        { -2,  3,  2,  3 },  // 5
        {  3,  4,  3, -4 }   // 6
    };

    // ---- Event condition data (parsed from res/event.bin) ----
    // Each array is indexed by entry number; a value is -1 if the condition is not set.
    boolean[][] hasCondition;   // [eventCount][13] -- which condition types are active
    int[] thresholds;           // priority value
    int[] speciesIds;           // required primary value
    int[] moodIds;              // required secondary value
    int[] levelIds;             // required tertiary value
    int[][] itemIds;            // [eventCount][3] -- events that must have been visited
    int[][] itemRequirements;   // [eventCount][3] -- inventory slots that must be owned
    int[][] rangeA;             // [eventCount][2] -- charm range
    int[][] rangeB;             // [eventCount][2] -- health range
    int[] tierIds;              // required title
    int[][] rangeC;             // [eventCount][2] -- rank range
    /**
     * statIndex is used as an index into stats, so it must be 0..3. Both bounds are inclusive.
     */
    int[][] statRequirements;   // [eventCount][3] -- [statIndex, minValue, maxValue]
    int[] goldIds;              // event triggered by this entry
    int[] rankIds;              // follow-up event once the first one was chosen

    // ---- Progress tracking ----
    public int currentPrimary;
    /**
     * pickEvent only reads currentSecondary and never refreshes it, so it must be set before
     * calling.
     */
    public int currentSecondary;
    public int currentTertiary;
    public int currentLevel;
    public int currentGold;
    public int currentMood;
    public int currentRank;

    /**
     * Indexed by event ID, where 1 marks the event as chosen. Every event and follow-up ID used as
     * an index must be in 0..99.
     */
    public int[] chosenEvents = new int[100];   // events already picked
    public int[] visitedEvents = new int[100];  // events visited
    /**
     * Indexed by item ID, where nonzero means owned. It is refilled from the game inventory before
     * each item check, so the inventory must fit in 52 slots.
     */
    public int[] ownedItems = new int[52];       // snapshot of inventory

    public int eventCount;
    public int selectedEvent;    // chosen event ID (-1 = none)

    DialogScene game;
    /** Events matching the best priority found so far. */
    int[] candidates = new int[20];
    /**
     * Set only when event 0 is picked. resetFlags leaves it unchanged.
     */
    boolean endingReached = false;

    public EventScheduler(DialogScene game)
    {
        this.game = game;
    }

    /**
     * Clear the chosen and visited event flags.
     */
    public final void resetFlags()
    {
        // Clearing both arrays makes every entry eligible again, and entries that were already
        // chosen go back to their first event instead of their follow-up.
        for ( int i = 0; i < this.chosenEvents.length; i++ )
        {
            this.chosenEvents[i] = 0;
        }
        for ( int i = 0; i < this.visitedEvents.length; i++ )
        {
            this.visitedEvents[i] = 0;
        }
    }

    /**
     * Load event conditions from res/event.bin.
     * Each event has up to 13 condition slots (binary byte-stream format).
     *
     * @param index resource index passed to the loader
     */
    public final void loadEvents(int index)
    {
        try
        {
            InputStream is = ResourceLoader.openStream("/res/event.bin", index);
            // The count is a signed byte, so the file can describe at most 127 entries.
            byte count = ResourceLoader.readByte(is);
            this.hasCondition = new boolean[count][13];
            this.thresholds  = new int[count];
            this.speciesIds  = new int[count];
            this.moodIds     = new int[count];
            this.levelIds    = new int[count];
            this.itemIds     = new int[count][3];
            this.itemRequirements = new int[count][3];
            this.rangeA      = new int[count][2];
            this.rangeB      = new int[count][2];
            this.tierIds     = new int[count];
            this.rangeC      = new int[count][2];
            this.statRequirements = new int[count][3];
            this.goldIds     = new int[count];
            this.rankIds     = new int[count];
            for ( int e = 0; e < count; e++ )
            {
                // Every slot defaults to -1 before reading, so an absent condition keeps -1.
                // allVisited and allItemsOwned skip -1 entries.
                this.thresholds[e] = -1;
                this.speciesIds[e] = -1;
                this.moodIds[e]    = -1;
                this.levelIds[e]   = -1;
                this.itemIds[e][0] = this.itemIds[e][1] = this.itemIds[e][2] = -1;
                this.itemRequirements[e][0] = this.itemRequirements[e][1] = this.itemRequirements[e][2] = -1;
                this.rangeA[e][0] = this.rangeA[e][1] = -1;
                this.rangeB[e][0] = this.rangeB[e][1] = -1;
                this.tierIds[e] = -1;
                this.rangeC[e][0] = this.rangeC[e][0] = -1;
                this.statRequirements[e][0] = this.statRequirements[e][1] = this.statRequirements[e][2] = -1;
                this.goldIds[e] = -1;
                this.rankIds[e]  = -1;

                // Each entry stores the 13 slots in fixed order. Each slot is a flag byte (>0
                // means present), followed by its payload only when present. Payload widths differ
                // per slot, so changing the order or a read width shifts every later entry.
                this.hasCondition[e][0] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][0] )
                {
                    this.thresholds[e] = ResourceLoader.readShort(is);
                }
                this.hasCondition[e][1] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][1] )
                {
                    this.speciesIds[e] = ResourceLoader.readByte(is);
                }
                this.hasCondition[e][2] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][2] )
                {
                    this.moodIds[e] = ResourceLoader.readByte(is);
                }
                this.hasCondition[e][3] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][3] )
                {
                    this.levelIds[e] = ResourceLoader.readByte(is);
                }
                this.hasCondition[e][4] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][4] )
                {
                    this.itemIds[e][0] = ResourceLoader.readShort(is);
                    this.itemIds[e][1] = ResourceLoader.readShort(is);
                    this.itemIds[e][2] = ResourceLoader.readShort(is);
                }
                this.hasCondition[e][5] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][5] )
                {
                    this.itemRequirements[e][0] = ResourceLoader.readShort(is);
                    this.itemRequirements[e][1] = ResourceLoader.readShort(is);
                    this.itemRequirements[e][2] = ResourceLoader.readShort(is);
                }
                this.hasCondition[e][6] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][6] )
                {
                    // The bounds for this slot are read as ints, unlike the other ranges.
                    this.rangeA[e][0] = ResourceLoader.readInt(is);
                    this.rangeA[e][1] = ResourceLoader.readInt(is);
                }
                this.hasCondition[e][7] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][7] )
                {
                    this.rangeB[e][0] = ResourceLoader.readByte(is);
                    this.rangeB[e][1] = ResourceLoader.readByte(is);
                }
                this.hasCondition[e][8] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][8] )
                {
                    this.tierIds[e] = ResourceLoader.readByte(is);
                }
                this.hasCondition[e][9] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][9] )
                {
                    this.rangeC[e][0] = ResourceLoader.readShort(is);
                    this.rangeC[e][1] = ResourceLoader.readShort(is);
                }
                this.hasCondition[e][10] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][10] )
                {
                    this.statRequirements[e][0] = ResourceLoader.readShort(is);
                    this.statRequirements[e][1] = ResourceLoader.readShort(is);
                    this.statRequirements[e][2] = ResourceLoader.readShort(is);
                }
                this.hasCondition[e][11] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][11] )
                {
                    this.goldIds[e] = ResourceLoader.readShort(is);
                }
                this.hasCondition[e][12] = ResourceLoader.readByte(is) > 0;
                if ( this.hasCondition[e][12] )
                {
                    this.rankIds[e] = ResourceLoader.readShort(is);
                }
            }
            // Any exception during loading is swallowed, so pickEvent works with whatever was
            // assigned before it.
            is.close();
        }
        catch ( Exception ex )
        {
        }
    }

    /**
     * Scan all events for matches against current state.
     * Uses priority scoring: events with higher threshold
     * values take precedence. Among equal-priority events,
     * one is chosen at random.
     *
     * @return the selected event ID, or -1 if none
     */
    public final int pickEvent()
    {
        // bestPriority only rises from 0. An entry without a priority slot scores 0 and can still
        // match, but a negative threshold never passes the >= test.
        int bestPriority = 0;
        int matchCount = 0;
        this.selectedEvent = -1;

        // Relies on loadEvents having filled the arrays first.
        for ( int i = 0; i < this.hasCondition.length; i++ )
        {
            // Skip entries without an event or whose event was already visited
            if ( this.goldIds[i] == -1 || this.visitedEvents[this.goldIds[i]] == 1 )
            {
                continue;
            }

            // If this event has already been chosen, an entry with a follow-up (rankIds chain)
            // falls back to it. If the follow-up was visited, skip.
            int target;
            if ( this.isChosen(this.goldIds[i]) && this.rankIds[i] != -1 )
            {
                if ( this.visitedEvents[this.rankIds[i]] == 1 )
                {
                    continue;
                }
                target = this.rankIds[i];
            }
            else
            {
                target = this.goldIds[i];
            }

            // Priority score starts at the threshold condition value
            int priority = 0;
            if ( this.hasCondition[i][0] )
            {
                priority = this.thresholds[i];
            }

            // Only proceed if this event's priority >= current best
            if ( priority >= bestPriority )
            {
                // Condition: primary value must match
                if ( this.hasCondition[i][1] )
                {
                    // Each current* field is refreshed only when its slot is checked, so it holds
                    // the last value read, not necessarily the present one.
                    this.currentPrimary = this.game.getMood();
                    if ( !this.equalsValue(this.currentPrimary, this.speciesIds[i]) )
                    {
                        continue;
                    }
                }

                // Condition: secondary value must match
                if ( this.hasCondition[i][2] && !this.equalsValue(this.currentSecondary, this.moodIds[i]) )
                {
                    continue;
                }

                // Condition: tertiary value must match
                if ( this.hasCondition[i][3] )
                {
                    this.currentTertiary = this.game.getPortraitIndex();
                    if ( !this.equalsValue(this.currentTertiary, this.levelIds[i]) )
                    {
                        continue;
                    }
                }

                // Condition: all listed events must have been visited
                if ( !this.hasCondition[i][4] || this.allVisited(this.itemIds[i]) )
                {
                    // Condition: charm must be in [min, max] range
                    if ( this.hasCondition[i][6] )
                    {
                        this.currentLevel = this.game.getCharm();
                        if ( this.currentLevel < this.rangeA[i][0] || this.currentLevel > this.rangeA[i][1] )
                        {
                            continue;
                        }
                    }

                    // Condition: player must own all required items
                    if ( this.hasCondition[i][5] )
                    {
                        // Copies the inventory so allItemsOwned can index it by item ID.
                        for ( int j = 0; j < this.game.getInventory().length; j++ )
                        {
                            this.ownedItems[j] = this.game.getInventory()[j];
                        }
                        if ( !this.allItemsOwned(this.itemRequirements[i]) )
                        {
                            continue;
                        }
                    }

                    // Condition: health must be in [min, max] range
                    if ( this.hasCondition[i][7] )
                    {
                        this.currentGold = this.game.getHealth();
                        if ( this.currentGold < this.rangeB[i][0] || this.currentGold > this.rangeB[i][1] )
                        {
                            continue;
                        }
                    }

                    // Condition: title must match
                    if ( this.hasCondition[i][8] )
                    {
                        this.currentMood = this.game.getTitle();
                        if ( !this.equalsValue(this.currentMood, this.tierIds[i]) )
                        {
                            continue;
                        }
                    }

                    // Condition: rank must be in [min, max] range
                    if ( this.hasCondition[i][9] )
                    {
                        this.currentRank = this.game.getRank();
                        if ( this.currentRank < this.rangeC[i][0] || this.currentRank > this.rangeC[i][1] )
                        {
                            continue;
                        }
                    }

                    // Condition: stat must be between min and max
                    if ( !this.hasCondition[i][10]
                            || this.stats[this.statRequirements[i][0]] >= this.statRequirements[i][1]
                            && this.stats[this.statRequirements[i][0]] <= this.statRequirements[i][2] )
                    {
                        // New highest priority — reset match count
                        if ( priority > bestPriority )
                        {
                            // A strictly higher priority discards earlier candidates, while an
                            // equal one appends. For example, priorities 2, 5, 5 in scan order
                            // leave two candidates, both at 5.
                            matchCount = 0;
                            bestPriority = priority;
                        }

                        // Add to candidate pool
                        this.candidates[matchCount++] = target;
                    }
                }
            }
        }

        // Pick randomly among candidates
        if ( matchCount != 0 )
        {
            // Marking the pick as chosen means this entry yields its follow-up event on later
            // calls.
            this.selectedEvent = this.candidates[ResourceLoader.randomInt(matchCount)];
            this.chosenEvents[this.selectedEvent] = 1;
            if ( this.selectedEvent == 0 )
            {
                this.endingReached = true;
            }
        }

        return this.selectedEvent;
    }

    /**
     * Check if all given event IDs have been visited.
     * IDs of -1 are treated as always satisfied.
     */
    public final boolean allVisited(int[] ids)
    {
        // IDs of -1 are skipped. Any other ID must be in 0..99.
        for ( int i = 0; i < ids.length; i++ )
        {
            if ( ids[i] != -1 && this.visitedEvents[ids[i]] != 1 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if the given snapshot of item IDs are all owned.
     * IDs of -1 are treated as always satisfied.
     */
    public final boolean allItemsOwned(int[] ids)
    {
        // IDs of -1 are skipped. Any other ID must be in 0..51.
        for ( int i = 0; i < ids.length; i++ )
        {
            if ( ids[i] != -1 && this.ownedItems[ids[i]] == 0 )
            {
                return false;
            }
        }
        return true;
    }

    /** Simple equality helper. */
    public final boolean equalsValue(int a, int b)
    {
        return a == b;
    }

    /** Check if an event has already been chosen for this run. */
    public final boolean isChosen(int event)
    {
        // event must be in 0..99.
        return this.chosenEvents[event] == 1;
    }
}
