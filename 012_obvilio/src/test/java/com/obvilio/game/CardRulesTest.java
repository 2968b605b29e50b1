package com.obvilio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The card combinations a seat may play, read from the cards' codes (suit * 10 + rank, or * 100). */
public class CardRulesTest {
    private final BaseMenu seat = new KeyInputMenu("test", 0);

    private SkillInfo group(int... cards) {
        System.arraycopy(cards, 0, seat.hand, 0, cards.length);
        return seat.createGroup(cards);
    }

    private void assertGroup(String type, int value, int power, SkillInfo g) {
        assertEquals(type, g.type);
        assertEquals(value, g.value);
        assertEquals(power, g.power);
    }

    @Test
    public void namesEachCombination() {
        assertGroup("单张", 1, 1, group(13));
        assertGroup("对牌", 12, 1, group(11, 21));
        assertGroup("火箭", 14, 3, group(1, 2));
        assertGroup("炸弹", 5, 2, group(17, 27, 37, 47));
        assertGroup("三带一", 2, 1, group(14, 24, 34, 19));
        assertGroup("三带二", 2, 1, group(19, 14, 24, 29, 34));
        assertGroup("单顺", 8, 1, group(1010, 111, 212, 313, 41));
        assertGroup("双顺", 1, 1, group(13, 23, 14, 24, 15, 25));
        assertGroup("三顺", 1, 1, group(13, 23, 33, 14, 24, 34));
        assertGroup("飞机带翅膀", 1, 1, group(13, 23, 33, 14, 24, 34, 17, 28));
        assertEquals(8, group(13, 23, 33, 14, 24, 34, 17, 28).count);
    }

    @Test
    public void refusesWhatIsNoCombination() {
        assertNull(group(13, 14));
        assertNull(group(13, 14, 15, 16));
        // the 2 (point 13) never joins a straight
        assertNull(group(1011, 112, 213, 31, 42));
        assertNull(group(13, 23, 33, 14, 24, 34, 17));
    }

    @Test
    public void sortsByPlayingWeightWithEmptySlotsLast() {
        int[] cards = {0, 2, 12, 11, 13, 0, 1};
        BaseMenu.sortCards(cards);
        assertArrayEquals(new int[] {13, 11, 12, 1, 2, 0, 0}, cards);
    }

    /** A computer seat alone holds the cards and leads them all out: its plays' types and sizes, sorted. */
    private String leadOut(int... cards) {
        CardPlayer ai = new CardPlayer("test", 1, 2);
        ai.turn = 1;
        System.arraycopy(cards, 0, ai.hand, 0, cards.length);
        java.util.List<String> plays = new java.util.ArrayList<>();
        while (ai.size() > 0) {
            BaseMenu.sortCards(ai.hand);
            ai.reorganize();
            SkillInfo play = ai.selectBeating(null);
            ai.playGroup(play);
            plays.add(play.type + play.count);
        }
        java.util.Collections.sort(plays);
        return plays.toString();
    }

    /** A computer seat grouped at 17 cards for its bid and again at 20 as the landlord leaves none of them out. */
    @Test
    public void aComputerLandlordGroupsAllTwentyCards() {
        CardPlayer ai = new CardPlayer("test", 1, 2);
        int[] cards = {13, 23, 14, 24, 15, 25, 16, 26, 17, 27, 18, 28, 19, 29, 110, 210, 111, 112, 113, 2};
        System.arraycopy(cards, 0, ai.hand, 0, 17);
        BaseMenu.sortCards(ai.hand);
        ai.reorganize();
        System.arraycopy(cards, 17, ai.hand, 17, 3);
        BaseMenu.sortCards(ai.hand);
        ai.reorganize();
        int grouped = 0;
        for (SkillInfo g : ai.groups) {
            grouped += g == null ? 0 : g.count;
        }
        assertEquals(20, grouped);
    }

    /** Pairs and triples up to the 2s form no chain: a seat left with them leads them one by one. */
    @Test(timeout = 10000)
    public void aComputerSeatChainsNoTwos() {
        assertEquals("[对牌2, 对牌2, 对牌2]", leadOut(113, 213, 11, 21, 12, 22));
        assertEquals("[三张牌3, 三张牌3]", leadOut(11, 21, 31, 12, 22, 32));
    }

    /** Each combination a computer seat builds or merges is one the rules name. */
    @Test(timeout = 10000)
    public void aComputerSeatLeadsEachCombinationItBuilds() {
        assertEquals("[火箭2]", leadOut(1, 2));
        assertEquals("[炸弹4]", leadOut(13, 23, 33, 43));
        assertEquals("[三带二5]", leadOut(13, 23, 33, 113, 213));
        assertEquals("[双顺6]", leadOut(13, 23, 14, 24, 15, 25));
        assertEquals("[飞机带翅膀8]", leadOut(13, 23, 33, 14, 24, 34, 113, 11));
        // Two and three equal straights beside another merge into a pair and a triple chain.
        assertEquals("[单顺5, 双顺10]", leadOut(13, 23, 14, 24, 15, 25, 16, 26, 17, 27, 19, 110, 111, 112, 113));
        assertEquals("[三顺15, 单顺5]", leadOut(13, 23, 33, 14, 24, 34, 15, 25, 35, 16, 26, 36, 17, 27, 37,
                19, 110, 111, 112, 113));
    }
}
