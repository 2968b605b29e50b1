/*
 * Static lookup tables for the game: stat display names indexed by stat number, three small int
 * arrays, and the resource paths of five MIDI background tracks. The private constructor stops
 * instantiation.
 */
package com.obvilio.game;

/**
 * Static configuration tables for the game.
 */
public class GameConstants {

    /**
     * Seventeen entries, indices 0 to 16, the same count as the stat slots in RoleStats.stats.
     */
    public static final String[] ATTRIBUTE_NAMES = {
        "",           // 0
        "武力",        // 1
        "灵力",        // 2
        "身法",        // 3
        "体力",        // 4
        "物理攻击力",   // 5
        "精力",        // 6
        "法术能力",     // 7
        "",           // 8
        "防御力",      // 9
        "暴击率",      // 10
        "闪避率",      // 11
        "闪避反击率",   // 12
        "格挡",        // 13
        "法术熟练度",   // 14
        "命中",        // 15
        "法术防御"     // 16
    };

    public static final int[] roleEntries = { 0, 1, 2 };
    public static final int[] sectionB = { 1, 2, 3, 4 };
    public static final int[] sectionC = { 5, 6, 7, 8 };


    public static final String[] bgmPaths = {
            "/res/0.mid",
            "/res/1.mid",
            "/res/2.mid",
            "/res/3.mid",
            "/res/4.mid"
    };

    private GameConstants() {
    }
}
