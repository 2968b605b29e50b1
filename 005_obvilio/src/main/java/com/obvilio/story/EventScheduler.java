/*
 * Picks the next story event from a table of conditional entries read out of one section of
 * event.bin. loadEvents fills parallel per-entry arrays, one for each condition kind, with -1
 * meaning unset. selectEvent then walks every entry, reads live values from the StoryDialog given
 * to the constructor, and keeps entries that pass all of their enabled conditions. Only entries at
 * the highest passing priority survive; one of them is chosen at random and marked in triggered.
 * The completed, counters and extraStat fields are shared state that callers write before
 * selection, and loadEvents must run before selectEvent.
 */
package com.obvilio.story;

import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

public final class EventScheduler {
    /**
     * Four counters tested by condition 10; counterCheck[i][0] picks the slot, so it must lie in
     * 0..3.
     */
    public int[] counters = new int[4];

    public static final int[][] lookupTable = {
        {2, 2, -3, 5},
        {1, -3, -4, 4},
        {-3, 3, 5, 3},
        {3, 4, 3, -4},
        {-4, 5, 2, 1},
        {4, -4, 4, 2},
        {5, 1, 1, -3},
    };

    /**
     * conditionFlags[i][k] says whether condition k applies to entry i; selectEvent ignores the
     * value arrays of any condition whose flag is false.
     */
    boolean[][] conditionFlags;

    // Per-event condition value arrays, -1 when unset
    int[] priorities;               // condition 0: event priority (2-byte)
    int[] requiredSecondaryStat;    // condition 1: required secondary stat (1-byte)
    int[] requiredExtraStat;        // condition 2: required extra stat (1-byte)
    int[] requiredRendererValue;    // condition 3: required renderer value (1-byte)
    int[][] requiredEvents;         // condition 4: required completed event IDs (3x 2-byte)
    int[][] requiredItems;          // condition 5: required item IDs (3x 2-byte)
    int[][] moneyRange;             // condition 6: money range min/max (2x 4-byte)
    int[][] levelRange;             // condition 7: level range min/max (2x 1-byte)
    int[] requiredTitle;            // condition 8: title index (1-byte)
    int[][] coinRange;              // condition 9: coin range min/max (2x 2-byte)
    int[][] counterCheck;           // condition 10: counter check: idx, lo, hi (3x 2-byte)
    int[] eventIds;                 // condition 11: event ID (2-byte)
    int[] altEventIds;              // condition 12: event ID used once the first one was triggered (2-byte)

    // Game state values compared during selectEvent
    public int secondaryStat;       // condition 1
    public int extraStat;           // condition 2
    public int rendererValue;       // condition 3
    public int money;               // condition 6
    public int level;               // condition 7
    public int titleIndex;          // condition 8
    public int coin;                // condition 9

    /**
     * Both arrays are indexed directly by event ID, so every event ID in the data must be below
     * 100.
     */
    public int[] triggered = new int[100];   // set to 1 when an event is selected
    public int[] completed = new int[100];   // 1 = event has been completed
    /**
     * Refreshed from gameState only when an entry has condition 5; hasAllItems indexes it by item
     * ID, so item IDs must be below 70.
     */
    public int[] itemsOwned = new int[70];   // inventory count array (70 items)

    public int pendingCount;
    /**
     * Result of the last selectEvent call, or -1 when nothing matched.
     */
    public int selectedEvent;

    /**
     * Source of the live secondary stat, renderer value, money, level, title, coin and item counts
     * read during selection.
     */
    StoryDialog gameState;
    /**
     * Scratch list of events tied at the current top priority; it has room for 20.
     */
    int[] candidates = new int[20];

    public EventScheduler(StoryDialog _scheduler) {
        gameState = _scheduler;
    }

    /**
     * Loads event conditions from the given section of event.bin.
     */
    public final void loadEvents(int _index) {
        // Format: one count byte, then for each entry 13 flag bytes in condition order, each
        // followed by its payload only when the flag byte is positive. Payload widths follow the
        // readByte, readShort and readInt calls below, so changing one read misaligns every later
        // field.
        InputStream in = null;
        try {
            in = ResourceLoader.openResourceStream("/res/event.bin", _index);
            int count = ResourceLoader.readByte(in);

            // Allocate condition arrays
            conditionFlags = new boolean[count][13];

            priorities = new int[count];
            this.requiredSecondaryStat = new int[count];
            this.requiredExtraStat = new int[count];
            this.requiredRendererValue = new int[count];
            this.requiredEvents = new int[count][3];
            this.requiredItems = new int[count][3];
            this.moneyRange = new int[count][2];
            this.levelRange = new int[count][2];
            this.requiredTitle = new int[count];
            this.coinRange = new int[count][2];
            this.counterCheck = new int[count][3];
            this.eventIds = new int[count];
            this.altEventIds = new int[count];

            for (int i = 0; i < count; i++) {
                // Initialize to -1
                priorities[i] = -1;
                this.requiredSecondaryStat[i] = -1;
                this.requiredExtraStat[i] = -1;
                this.requiredRendererValue[i] = -1;
                this.requiredEvents[i][0] = -1;
                this.requiredEvents[i][1] = -1;
                this.requiredEvents[i][2] = -1;
                this.requiredItems[i][0] = -1;
                this.requiredItems[i][1] = -1;
                this.requiredItems[i][2] = -1;
                this.moneyRange[i][0] = -1;
                this.moneyRange[i][1] = -1;
                this.levelRange[i][0] = -1;
                this.levelRange[i][1] = -1;
                this.requiredTitle[i] = -1;
                this.coinRange[i][0] = -1;
                this.counterCheck[i][0] = -1;
                this.counterCheck[i][1] = -1;
                this.counterCheck[i][2] = -1;
                this.eventIds[i] = -1;
                this.altEventIds[i] = -1;

                // Read 13 conditions
                conditionFlags[i][0] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][0]) {
                    priorities[i] = ResourceLoader.readShort(in);
                }

                conditionFlags[i][1] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][1]) {
                    this.requiredSecondaryStat[i] = ResourceLoader.readByte(in);
                }

                conditionFlags[i][2] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][2]) {
                    this.requiredExtraStat[i] = ResourceLoader.readByte(in);
                }

                conditionFlags[i][3] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][3]) {
                    this.requiredRendererValue[i] = ResourceLoader.readByte(in);
                }

                conditionFlags[i][4] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][4]) {
                    this.requiredEvents[i][0] = ResourceLoader.readShort(in);
                    this.requiredEvents[i][1] = ResourceLoader.readShort(in);
                    this.requiredEvents[i][2] = ResourceLoader.readShort(in);
                }

                conditionFlags[i][5] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][5]) {
                    this.requiredItems[i][0] = ResourceLoader.readShort(in);
                    this.requiredItems[i][1] = ResourceLoader.readShort(in);
                    this.requiredItems[i][2] = ResourceLoader.readShort(in);
                }

                conditionFlags[i][6] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][6]) {
                    this.moneyRange[i][0] = ResourceLoader.readInt(in);
                    this.moneyRange[i][1] = ResourceLoader.readInt(in);
                }

                conditionFlags[i][7] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][7]) {
                    this.levelRange[i][0] = ResourceLoader.readByte(in);
                    this.levelRange[i][1] = ResourceLoader.readByte(in);
                }

                conditionFlags[i][8] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][8]) {
                    this.requiredTitle[i] = ResourceLoader.readByte(in);
                }

                conditionFlags[i][9] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][9]) {
                    this.coinRange[i][0] = ResourceLoader.readShort(in);
                    this.coinRange[i][1] = ResourceLoader.readShort(in);
                }

                conditionFlags[i][10] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][10]) {
                    this.counterCheck[i][0] = ResourceLoader.readShort(in);
                    this.counterCheck[i][1] = ResourceLoader.readShort(in);
                    this.counterCheck[i][2] = ResourceLoader.readShort(in);
                }

                conditionFlags[i][11] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][11]) {
                    this.eventIds[i] = ResourceLoader.readShort(in);
                }

                conditionFlags[i][12] = ResourceLoader.readByte(in) > 0;
                if (conditionFlags[i][12]) {
                    this.altEventIds[i] = ResourceLoader.readShort(in);
                }
            }
            in.close();
        } catch (Exception e) {
            // Any read error lands here; the stream is closed and the arrays keep whatever was
            // read up to that point.
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Selects the best matching event based on current game state.
     * Evaluates all 13 condition types for each candidate event,
     * finds the one(s) with highest priority, then picks one randomly.
     *
     * @return the selected event index, or -1 if no event matches
     */
    public final int selectEvent() {
        int count = conditionFlags.length;
        // maxPriority only rises on entries that pass every condition, so an early high-priority
        // entry that fails does not hide later lower ones.
        int maxPriority = 0;
        int candidateIdx = 0;
        int candidateCount = 0;
        int actualEvent = 0;

        selectedEvent = -1;

        // Example: passing entries with priorities 3, 5 and 5 give candidates [a], then a reset to
        // [b], then [b, c]; one of b and c is returned.
        for (int i = 0; i < count; i++) {
            // actualEvent is the value that gets returned; it starts as the main event ID and may
            // be swapped for the alternate below.
            actualEvent = this.eventIds[i];
            if (actualEvent == -1) {
                continue;
            }
            // The completion check uses the main ID even when the alternate would be returned.
            if (completed[this.eventIds[i]] == 1) {
                continue;
            }

            // Once the main event has been triggered, an entry with an alternate event stands for
            // that one instead. The entry is dropped when that one is completed too.
            if (isTriggered(this.eventIds[i]) && this.altEventIds[i] != -1) {
                if (completed[this.altEventIds[i]] == 1) {
                    continue;
                }
                actualEvent = this.altEventIds[i];
            }

            int eventPriority = 0;
            if (conditionFlags[i][0]) {
                eventPriority = priorities[i];
            }
            // Priority cut made before any condition is evaluated; an entry without condition 0
            // counts as priority 0 and so competes only while no higher-priority entry has passed.
            if (eventPriority < maxPriority) {
                continue;
            }

            if (conditionFlags[i][1]) {
                // Each stat check pulls the current value from gameState and caches it in the
                // public field before comparing.
                secondaryStat = gameState.getSecondaryStat();
                if (!valuesMatch(secondaryStat, this.requiredSecondaryStat[i])) {
                    continue;
                }
            }

            if (conditionFlags[i][2]) {
                // Unlike the other stats, extraStat is not refreshed here; it compares whatever
                // callers last stored in the field.
                if (!valuesMatch(extraStat, this.requiredExtraStat[i])) {
                    continue;
                }
            }

            if (conditionFlags[i][3]) {
                rendererValue = gameState.getRendererValue();
                if (!valuesMatch(rendererValue, this.requiredRendererValue[i])) {
                    continue;
                }
            }

            if (conditionFlags[i][4]) {
                if (!allEventsDone(this.requiredEvents[i])) {
                    continue;
                }
            }

            // Money is tested before items, so the item copy below is skipped for entries already
            // rejected on money. The money, level and coin ranges are inclusive at both ends.
            if (conditionFlags[i][6]) {
                money = gameState.getMoney();
                if (money < this.moneyRange[i][0] || money > this.moneyRange[i][1]) {
                    continue;
                }
            }

            if (conditionFlags[i][5]) {
                // Copies the live counts into itemsOwned each time; the source array must not be
                // longer than 70.
                for (int j = 0; j < gameState.getItemCounts().length; j++) {
                    itemsOwned[j] = gameState.getItemCounts()[j];
                }
                if (!hasAllItems(this.requiredItems[i])) {
                    continue;
                }
            }

            if (conditionFlags[i][7]) {
                level = gameState.getLevel();
                if (level < this.levelRange[i][0] || level > this.levelRange[i][1]) {
                    continue;
                }
            }

            if (conditionFlags[i][8]) {
                titleIndex = gameState.getTitleIndex();
                if (!valuesMatch(titleIndex, this.requiredTitle[i])) {
                    continue;
                }
            }

            if (conditionFlags[i][9]) {
                coin = gameState.getCoin();
                if (coin < this.coinRange[i][0] || coin > this.coinRange[i][1]) {
                    continue;
                }
            }

            // counterCheck holds slot, low and high; e.g. {2, 1, 3} accepts counters[2] of 1, 2 or
            // 3.
            if (conditionFlags[i][10]) {
                int counterNum = this.counterCheck[i][0];
                if (counters[counterNum] < this.counterCheck[i][1] || counters[counterNum] > this.counterCheck[i][2]) {
                    continue;
                }
            }

            // A strictly higher priority discards the earlier candidates; an equal one joins them.
            if (eventPriority > maxPriority) {
                maxPriority = eventPriority;
                candidateCount = 0;
            }
            candidates[candidateCount++] = actualEvent;
        }

        if (candidateCount != 0) {
            // ResourceLoader.randomInt(candidateCount) picks the index among the tied candidates.
            // Marking the event as triggered makes later calls offer the entry's alternate event
            // instead, if the entry has one.
            selectedEvent = candidates[ResourceLoader.randomInt(candidateCount)];
            triggered[selectedEvent] = 1;
            if (selectedEvent != -1) {
                System.out.print("_triggerEvent:" + selectedEvent);
            }
            return selectedEvent;
        }
        return selectedEvent;
    }

    /**
     * Check if all entries in a requirement array are completed.
     * Entries of -1 are skipped.
     */
    public final boolean allEventsDone(int[] _events) {
        // Backs condition 4; it returns true when every slot is -1, and each listed ID must be
        // below 100.
        for (int i = 0; i < _events.length; i++) {
            if (_events[i] != -1 && completed[_events[i]] != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if all item requirements are met.
     * Entries of -1 are skipped.
     */
    public final boolean hasAllItems(int[] _items) {
        // Any nonzero count counts as owned, so one copy meets a requirement; it reads itemsOwned
        // as last copied in selectEvent.
        for (int i = 0; i < _items.length; i++) {
            if (_items[i] != -1 && itemsOwned[_items[i]] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Simple equality comparison helper.
     */
    public final boolean valuesMatch(int _a, int _b) {
        if (_a == _b) {
            return true;
        }
        return false;
    }

    /**
     * Check if an event has been triggered.
     */
    public final boolean isTriggered(int _event) {
        // Only the exact value 1 counts; selectEvent sets it when it chooses an event.
        if (triggered[_event] == 1) {
            return true;
        }
        return false;
    }
}
