/*
 * Loads the equipment, skill, quest and charm tables from paired binary resources, answers lookups
 * on them, and keeps the quest-slot progress that drives quest completion. Each .param file holds
 * kinded rows of length-prefixed UTF-8 strings or 16-bit values, found through an index array of
 * flag|position entries. Each .list file holds, item by item, one value per column: shorts go into
 * a [column][item] int table and strings into per-column arrays. Accessors on a table meet a null
 * array until its loader has run, and loadQuestList must run before any quest call because it also
 * builds questRewardRows. Quests live in four static slots that assignFreeSlot, setSlotItem and
 * onQuestSlotClick fill or advance; tryCompleteQuest counts items through gameView.world into
 * progress rows, and a finished quest removes kind-3 items, awards pendingExp to gameView.player
 * and follows its chain link or empties the slot.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The table arrays belong to each instance, but questSlots, curSlot and all the column numbers are
 * static, so every instance shares them.
 */
public final class GameDataTables {
    /**
     * Equipment values indexed [column][equipId] from Zhuangbei.list; cells of string columns are
     * never written and stay 0.
     */
    private int[][] attrTable;

    // 装备资源描述与过滤标记
    public static int ROW_KIND_BYTE_1 = 1;
    public static int ROW_KIND_BYTE_2 = 2;
    public static int ROW_KIND_STRING = 3;
    public static int ROW_KIND_SHORTS = 19;
    /**
     * One int array per kind-19 row of Zhuangbei.param, in file order; values are sign-extended
     * shorts.
     */
    private int[][] equipShortRows;
    /**
     * One String array per kind-3 row of Zhuangbei.param; getEquipName picks an entry by a
     * position stored in attrTable.
     */
    private String[][] equipStringRows;
    /**
     * String columns of Zhuangbei.list, indexed [stringColumn][equipId], filled only for columns
     * of kind 2.
     */
    private String[][] equipStringCols;
    /**
     * One entry per param row: -1 for rows that carry nothing, otherwise a flag ORed with the
     * row's position among rows of its kind.
     */
    private int[] equipRowIndex;
    /**
     * One entry per list column: -1, or FLAG_MID_NIBBLE ORed with the column's position among the
     * string columns.
     */
    private int[] equipListIndex;
    /**
     * 61440 is 0xF000 and 3840 is 0x0F00, so the flag sits above the position bits; the third
     * string row, at position 2, is recorded as 3840|2 = 3842.
     */
    public static int FLAG_HIGH_NIBBLE = 61440;
    public static int FLAG_MID_NIBBLE = 3840;
    /**
     * ANDing with this value yields 0 for any index, so every accessor that masks an index entry
     * reads string row or string column 0, whatever the index array holds.
     */
    public static int ROW_INDEX_MASK = 0;
    public static int EQUIP_DESC_SLOT = 1;
    /**
     * Despite the name, this column holds a position inside string row 0, not the text itself.
     */
    public static int EQUIP_NAME_SLOT = 2;
    public static int EQUIP_SLOT_COL = 3;
    public static int EQUIP_PRICE_COL = 4;
    public static int EQUIP_BONUS_A_COL = 5;
    public static int EQUIP_BONUS_B_COL = 6;
    /**
     * Column 8 sits between D and C and is read by getBonusType through a literal index.
     */
    public static int EQUIP_BONUS_D_COL = 7;
    public static int EQUIP_BONUS_C_COL = 9;
    public static int EQUIP_LEVEL_COL = 10;
    public static int EQUIP_KIND_COL = 11;
    public static int EQUIP_BONUS_E_COL = 12;
    public static int EQUIP_RANK_COL = 13;
    /**
     * Two rows of per-item counters; curSlot picks the row, and only items whose mapped kind is 4
     * or 5 are ever changed.
     */
    private int[][] usageCounts;
    /**
     * Row selector for usageCounts; since that table has two rows, it must be 0 or 1 when addUsage
     * or consumeUsage runs.
     */
    public static int curSlot = 0;

    // 技能资源描述与描述列
    private int[][] skillAttrTable;
    private int[][] skillShortRows;
    private String[][] skillStringRows;
    /**
     * Index entries for jineng.param rows, built the same way as equipRowIndex.
     */
    private int[] skillRowIndex;
    /**
     * Used as a column number in skillListIndex; the masked entry always selects string column 0.
     */
    public static int SKILL_NAME_SLOT = 1;
    private String[][] skillStringCols;
    /**
     * Index entries for jineng.list columns; only kind-2 columns get a non-negative entry.
     */
    private int[] skillListIndex;
    public static int SKILL_DESC_SLOT = 2;
    public static int SKILL_RANGE_COL = 3;
    public static int SKILL_POWER_COL = 4;
    public static int SKILL_COST_COL = 5;
    public static int SKILL_TURNS_COL = 6;
    public static int SKILL_MP_COL = 8;
    public static int SKILL_COOLDOWN_COL = 9;
    public static int SKILL_DAMAGE_COL = 10;
    public static int SKILL_HEAL_COL = 11;
    /**
     * Three rows per skill, all starting at 0: CUR_ROW holds the turns left, set from
     * SKILL_TURNS_COL and counted down, and ROW_STATE holds a flag that is -1 when cleared and 0
     * when set.
     */
    public int[][] stateCounters;
    public static int CUR_ROW = 0;
    public static int ROW_STATE = 2;

    // 任务资源列与槽位
    public int[][] questTable;
    /**
     * Quest id held by each of the four slots, or -1 when the slot is empty. It is static, so
     * every instance and every caller of getSlotArray sees the same array.
     */
    public static int[] questSlots = new int[]{-1, -1, -1, -1};
    private String[][] questStringRows;
    private int[][] questShortRows;
    private int[] questRowIndex;
    private String[][] questStringCols;
    private int[] questListIndex;
    public static int QUEST_TEXT_COL = 1;
    public static int QUEST_TITLE_COL = 2;
    /**
     * A value of 1 in this column lets isQuestMatch accept the quest.
     */
    public static int ROW_FLAG_COL = 3;
    public static int QUEST_TARGET_COL = 4;
    public static int QUEST_NEXT_COL = 5;
    /**
     * Each requirement code column sits directly before its count column (6/7, 14/15, 16/17);
     * isRewardComplete and getQuestStep depend on that spacing. Codes are kind*1000 + target, so
     * 1023 means kind 1, target 23.
     */
    public static int REQ1_CODE_COL = 6;
    public static int REQ1_COUNT_COL = 7;
    /**
     * Next quest id or -1; onQuestSlotClick and advanceQuest follow it when a quest ends.
     */
    public static int QUEST_CHAIN_COL = 8;
    public static int QUEST_PREV_COL = 9;
    public static int QUEST_START_COL = 10;
    public static int QUEST_KIND_COL = 11;
    public static int QUEST_ALT_COL = 12;
    public static int QUEST_DROP_COL = 13;
    public static int REQ2_CODE_COL = 14;
    public static int REQ2_COUNT_COL = 15;
    public static int REQ3_CODE_COL = 16;
    public static int REQ3_COUNT_COL = 17;
    /**
     * Written only at run time, never from the file: initQuestRewards sets it to -1 for every
     * quest.
     */
    public static int QUEST_DONE_COL = 18;

    // 任务完成进度：每行为 [任务行号, 需求1进度, 需求2进度, 需求3进度]
    public int[][] questRewardRows;
    public static int REWARD_FIELD_COUNT = 4;

    // 符咒资源字段与行
    public int[][] charmTable;
    private String[][] charmStringRows;
    private int[][] charmShortRows;
    private int[] charmRowIndex;
    private String[][] charmStringCols;
    private int[] charmListIndex;
    public static int CHARM_NAME_SLOT = 1;
    public static int CHARM_KIND_COL = 3;
    public static int CHARM_RANGE_COL = 4;
    /**
     * Holds a packed unsigned 16-bit value that is read back as a signed short, so every decoder
     * adds 65536 to negative values before splitting it.
     */
    public static int CHARM_GRADE_COL = 5;
    /**
     * Each cost cell packs itemId*100 + amount: 1203 means three of item 12.
     */
    public static int CHARM_COST_COL_0 = 6;
    public static int CHARM_COST_COL_1 = 7;
    public static int CHARM_COST_COL_2 = 8;
    public static int CHARM_COST_COL_3 = 9;
    public static int CHARM_BONUS_COL = 10;
    /**
     * Values of the type digit decoded from CHARM_GRADE_COL; digits 6 to 9 match none of them.
     */
    public static int CHARM_TYPE_CRIT = 5;
    public static int CHARM_TYPE_ATTACK = 3;
    public static int CHARM_TYPE_DEFENSE = 2;
    public static int CHARM_TYPE_DODGE = 4;
    public static int CHARM_TYPE_HP = 0;
    public static int CHARM_TYPE_MP = 1;

    /**
     * Receives messages, score, cooldown resets and item counts from the quest methods through its
     * player and world members.
     */
    public GameMain gameView;

    /**
     * Four parallel arrays of eleven entries each; getTextForTier picks the array by tier and the
     * entry by index, and id -2 maps to entry 10, the last one.
     */
    private static String[] DESC_TEXTS = new String[]{"\u529b\u5288\u534e\u5c71\uff0c\u626d\u52a8\u4e7e\u5764\u7684\u76d6\u4e16\u5200\u6cd5",
            "\u4ee5\u718a\u70c8\u706b\u5954\u6d8c\u51b2\u51fa\uff0c\u71c3\u5c3d\u5929\u5730\u4e07\u7269",
            "\u620f\u800d\u654c\u4eba\u7684\u540c\u65f6\u7ed9\u4e88\u654c\u4eba\u81f4\u547d\u7684\u653b\u51fb",
            "\u6b64\u62db\u4e00\u51fa\uff0c\u5730\u88c2\u5929\u60ca\uff0c\u4e07\u7269\u8363\u67af",
            "\u96f7\u795e\u821e\u9524\uff0c\u594b\u7136\u51fa\u6218\u6240\u4f7f\u51fa\u7684\u5a01\u731b\u62db\u6570",
            "\u632f\u64bc\u5929\u5730\uff0c\u767e\u517d\u98a4\u6817\u7684\u6050\u6016\u62db\u6570",
            "\u771f\u9f99\u821e\u4e8e\u4e5d\u5929\uff0c\u6c14\u9b44\u4e07\u5343\u7684\u62db\u6570",
            "\u7834\u6cd5\u91d1\u9f99\u53e3\u5410\u7075\u73e0\uff0c\u4e2d\u8005\u7686\u4f11",
            "\u4f20\u8bf4\u4e2d\u6405\u52a8\u5929\u5730\uff0c\u8361\u5e73\u4e09\u754c\u7684\u62db\u6570",
            "\u4ee5\u4e00\u8154\u70ed\u8840\u6d12\u6e85\u8f69\u8f95\u7684\u60e8\u70c8\u62db\u5f0f",
            "\u5510\u50e7\u96c6\u4f17\u5bb6\u4e4b\u957f\uff0c\u5185\u5916\u517c\u4fee\uff0c\u81ea\u521b\u51fa\u7684\u5927\u62db"};
    private static String[] TRIGGER_TEXTS = new String[]{"\u89e6\u53d1\u62db\u5f0f\uff1a\u5200\u80cc\u6311",
            "\u89e6\u53d1\u62db\u5f0f\uff1a\u55b7\u706b\u9f99", "\u89e6\u53d1\u62db\u5f0f\uff1a\u540e\u6247",
            "\u5438\u884010%", "\u89e6\u53d1\u62db\u5f0f\uff1a\u4e09\u8fde\u7838",
            "\u89e6\u53d1\u62db\u5f0f\uff1a\u7529\u8c61\u51fb", "\u56de\u9b5430\u70b9",
            "\u9644\u52a0\u4f24\u5bb320\u70b9", "\u66b4\u51fb100%", "\u5438\u884020%", "\u56de\u9b5410\u70b9"};
    private static String[] EXTRA_TEXTS = new String[]{"\u5438\u884010%", "\u9644\u52a0\u4f24\u5bb350\u70b9", "\u5438\u884050\u70b9",
            "\u56de\u9b5430\u70b9", "\u56de\u9b5420\u70b9", "\u56de\u9b5420\u70b9", "\u9644\u52a0\u4f24\u5bb370\u70b9",
            "\u5438\u884010%", "\u9644\u52a0\u4f24\u5bb350\u70b9", "\u66b4\u51fb100%", "\u5438\u88401%"};
    private static String[] SHORT_TEXTS = new String[]{"\u66b4\u51fb\u7387100%", "\u66b4\u51fb\u7387100%", "\u56de\u9b54100\u70b9",
            "\u66b4\u51fb\u7387100%", "\u5438\u884020%", "\u9644\u52a0\u4f24\u5bb330\u70b9", "\u5438\u884020%",
            "\u66b4\u51fb\u7387100%", "\u56de\u9b54100\u70b9", "\u56de\u9b54100\u70b9", "\u66b4\u51fb100%"};

    /**
     * First charm id of the six that getSlotsForEquip lists; it starts at 0 and only
     * setCurRowByMode changes it.
     */
    private int rewardOffset;

    /**
     * Loads nothing; each load method must be called before the accessors of its table are used.
     */
    public GameDataTables(GameMain gameView) {
        this.gameView = gameView;
    }

    /**
     * Reads Zhuangbei.param: a count byte N, N row-kind bytes, then, for each kind-3 or kind-19
     * row in order, its data. The index pass must finish before the data pass, because the outer
     * arrays are sized from the counts it makes.
     */
    public final void loadEquipParams() {
        int stringRowCount = 0;
        int shortRowCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/Zhuangbei.param"));

        try {
            // The row count is read as a signed byte, so at most 127 rows can be declared; a
            // negative count fails array creation with an unchecked exception.
            byte[] rowKinds = new byte[stream.readByte()];
            stream.read(rowKinds);
            this.equipRowIndex = new int[rowKinds.length];

            // Positions are counted separately per kind: for kinds 3,19,3 the index becomes
            // 0x0F00|0, 0xF000|0, 0x0F00|1.
            for (int row = 0; row < rowKinds.length; ++row) {
                this.equipRowIndex[row] = -1;
                if (rowKinds[row] == ROW_KIND_STRING) {
                    this.equipRowIndex[row] = FLAG_MID_NIBBLE | stringRowCount;
                    ++stringRowCount;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    this.equipRowIndex[row] = FLAG_HIGH_NIBBLE | shortRowCount;
                    ++shortRowCount;
                }
            }

            // The outer arrays are created only when at least one row of that kind exists;
            // otherwise they stay null.
            if (shortRowCount != 0) {
                this.equipShortRows = new int[shortRowCount][];
            }

            if (stringRowCount != 0) {
                this.equipStringRows = new String[stringRowCount][];
            }

            int shortRow = 0;
            int stringRow = 0;

            // Data appears in the same order as the kind bytes, so this second pass keeps its own
            // cursor per kind to land each row in its slot.
            for (int row = 0; row < rowKinds.length; ++row) {
                if (rowKinds[row] == ROW_KIND_STRING) {
                    // The string count is signed: up to 127 strings per row, and a negative count
                    // fails array creation.
                    byte count = stream.readByte();
                    this.equipStringRows[stringRow] = new String[count];

                    for (int item = 0; item < count; ++item) {
                        int length;
                        // Lengths are unsigned bytes: a read of -56 becomes 200, so one string
                        // holds at most 255 bytes.
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        // Decoding uses UTF-8, so the byte length is not the character count.
                        String text = new String(bytes, "UTF-8");
                        this.equipStringRows[stringRow][item] = text;
                    }

                    ++stringRow;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    int count;
                    // Short rows take an unsigned count, up to 255 values, unlike the signed count
                    // of string rows.
                    if ((count = stream.readByte()) < 0) {
                        count += 256;
                    }

                    this.equipShortRows[shortRow] = new int[count];

                    for (int item = 0; item < count; ++item) {
                        // readShort sign-extends, so a stored 0xFFFF arrives as -1.
                        this.equipShortRows[shortRow][item] = stream.readShort();
                    }

                    ++shortRow;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads Zhuangbei.list: a column count, that many column-kind bytes, an item count, then for
     * each item one value per column. It also sizes usageCounts to the item count.
     */
    public final void loadEquipList() {
        int stringColCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/Zhuangbei.list"));

        try {
            byte[] colKinds = new byte[stream.readByte()];
            stream.read(colKinds);
            this.equipListIndex = new int[colKinds.length];
            // The item count is masked to unsigned here, allowing up to 255 items; the other list
            // loaders read it signed.
            int itemCount = stream.readByte() & 255;
            this.attrTable = new int[colKinds.length][itemCount];
            this.usageCounts = new int[2][itemCount];

            for (int col = 0; col < colKinds.length; ++col) {
                this.equipListIndex[col] = -1;
                // Only kind-2 columns get string storage, but the read loop below treats every
                // kind other than 1 and 3 as a string, so the file must use only kinds 1, 2 and 3.
                if (colKinds[col] == ROW_KIND_BYTE_2) {
                    this.equipListIndex[col] = FLAG_MID_NIBBLE | stringColCount;
                    ++stringColCount;
                }
            }

            if (stringColCount != 0) {
                this.equipStringCols = new String[stringColCount][];
            }

            for (int col = 0; col < stringColCount; ++col) {
                // Sizing uses attrTable[0].length, the item count, which requires at least one
                // column.
                this.equipStringCols[col] = new String[this.attrTable[0].length];
            }

            int stringCol = 0;

            // Storage is item-major: all columns of item 0, then all columns of item 1, and so on.
            for (int item = 0; item < this.attrTable[0].length; ++item) {
                for (int col = 0; col < colKinds.length; ++col) {
                    if (colKinds[col] != ROW_KIND_STRING && colKinds[col] != ROW_KIND_BYTE_1) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.equipStringCols[stringCol][item] = text;
                        // stringCol counts string columns seen so far for this item, matching the
                        // order in which equipListIndex numbered them.
                        ++stringCol;
                    } else {
                        this.attrTable[col][item] = stream.readShort();
                    }
                }

                // Reset so the next item's first string lands in string column 0 again.
                stringCol = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads jineng.param in the same format, with the same limits, as loadEquipParams, filling the
     * skill row index, short rows and string rows.
     */
    public final void loadSkillParams() {
        int stringRowCount = 0;
        int shortRowCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/jineng.param"));

        try {
            byte[] rowKinds = new byte[stream.readByte()];
            stream.read(rowKinds);
            this.skillRowIndex = new int[rowKinds.length];

            for (int row = 0; row < rowKinds.length; ++row) {
                this.skillRowIndex[row] = -1;
                if (rowKinds[row] == ROW_KIND_STRING) {
                    this.skillRowIndex[row] = FLAG_MID_NIBBLE | stringRowCount;
                    ++stringRowCount;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    this.skillRowIndex[row] = FLAG_HIGH_NIBBLE | shortRowCount;
                    ++shortRowCount;
                }
            }

            if (shortRowCount != 0) {
                this.skillShortRows = new int[shortRowCount][];
            }

            if (stringRowCount != 0) {
                this.skillStringRows = new String[stringRowCount][];
            }

            int shortRow = 0;
            int stringRow = 0;

            for (int row = 0; row < rowKinds.length; ++row) {
                if (rowKinds[row] == ROW_KIND_STRING) {
                    byte count = stream.readByte();
                    this.skillStringRows[stringRow] = new String[count];

                    for (int item = 0; item < count; ++item) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.skillStringRows[stringRow][item] = text;
                    }

                    ++stringRow;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    int count;
                    if ((count = stream.readByte()) < 0) {
                        count += 256;
                    }

                    this.skillShortRows[shortRow] = new int[count];

                    for (int item = 0; item < count; ++item) {
                        this.skillShortRows[shortRow][item] = stream.readShort();
                    }

                    ++shortRow;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads jineng.list in the same item-major layout as loadEquipList and sizes stateCounters to
     * the skill count.
     */
    public final void loadSkillList() {
        int stringColCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/jineng.list"));

        try {
            byte[] colKinds = new byte[stream.readByte()];
            stream.read(colKinds);
            this.skillListIndex = new int[colKinds.length];
            // The skill count is a signed byte here: at most 127 skills, and a negative count
            // fails allocation.
            this.skillAttrTable = new int[colKinds.length][stream.readByte()];
            // Counters start at 0, so every skill's state flag reads as set until clearStateFlag
            // runs.
            this.stateCounters = new int[3][this.skillAttrTable[0].length];

            for (int col = 0; col < colKinds.length; ++col) {
                this.skillListIndex[col] = -1;
                if (colKinds[col] == ROW_KIND_BYTE_2) {
                    this.skillListIndex[col] = FLAG_MID_NIBBLE | stringColCount;
                    ++stringColCount;
                }
            }

            if (stringColCount != 0) {
                this.skillStringCols = new String[stringColCount][];
            }

            for (int col = 0; col < stringColCount; ++col) {
                this.skillStringCols[col] = new String[this.skillAttrTable[0].length];
            }

            int stringCol = 0;

            for (int item = 0; item < this.skillAttrTable[0].length; ++item) {
                for (int col = 0; col < colKinds.length; ++col) {
                    if (colKinds[col] != ROW_KIND_STRING && colKinds[col] != ROW_KIND_BYTE_1) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.skillStringCols[stringCol][item] = text;
                        ++stringCol;
                    } else {
                        this.skillAttrTable[col][item] = stream.readShort();
                    }
                }

                stringCol = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads Renwu.param in the same format as the other param loaders; getQuestTitle takes its
     * strings from string row 0.
     */
    public final void loadQuestParams() {
        int stringRowCount = 0;
        int shortRowCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/Renwu.param"));

        try {
            byte[] rowKinds = new byte[stream.readByte()];
            stream.read(rowKinds);
            this.questRowIndex = new int[rowKinds.length];

            for (int row = 0; row < rowKinds.length; ++row) {
                this.questRowIndex[row] = -1;
                if (rowKinds[row] == ROW_KIND_STRING) {
                    this.questRowIndex[row] = FLAG_MID_NIBBLE | stringRowCount;
                    ++stringRowCount;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    this.questRowIndex[row] = FLAG_HIGH_NIBBLE | shortRowCount;
                    ++shortRowCount;
                }
            }

            if (shortRowCount != 0) {
                this.questShortRows = new int[shortRowCount][];
            }

            if (stringRowCount != 0) {
                this.questStringRows = new String[stringRowCount][];
            }

            int shortRow = 0;
            int stringRow = 0;

            for (int row = 0; row < rowKinds.length; ++row) {
                if (rowKinds[row] == ROW_KIND_STRING) {
                    byte count = stream.readByte();
                    this.questStringRows[stringRow] = new String[count];

                    for (int item = 0; item < count; ++item) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.questStringRows[stringRow][item] = text;
                    }

                    ++stringRow;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    int count;
                    if ((count = stream.readByte()) < 0) {
                        count += 256;
                    }

                    this.questShortRows[shortRow] = new int[count];

                    for (int item = 0; item < count; ++item) {
                        this.questShortRows[shortRow][item] = stream.readShort();
                    }

                    ++shortRow;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads Renwu.list like the other list loaders, counts quests that get a progress row, then
     * builds questRewardRows before closing the stream.
     */
    public final void loadQuestList() {
        int stringColCount = 0;
        int rewardRowCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/Renwu.list"));

        try {
            byte[] colKinds = new byte[stream.readByte()];
            stream.read(colKinds);
            this.questListIndex = new int[colKinds.length];
            // One row more than the file declares is allocated, and the reader never fills it; the
            // item count is signed, limiting the table to 127 quests.
            this.questTable = new int[colKinds.length + 1][stream.readByte()];

            for (int col = 0; col < colKinds.length; ++col) {
                this.questListIndex[col] = -1;
                if (colKinds[col] == ROW_KIND_BYTE_2) {
                    this.questListIndex[col] = FLAG_MID_NIBBLE | stringColCount;
                    ++stringColCount;
                }
            }

            if (stringColCount != 0) {
                this.questStringCols = new String[stringColCount][];
            }

            for (int col = 0; col < stringColCount; ++col) {
                this.questStringCols[col] = new String[this.questTable[0].length];
            }

            int stringCol = 0;

            for (int item = 0; item < this.questTable[0].length; ++item) {
                for (int col = 0; col < colKinds.length; ++col) {
                    if (colKinds[col] != ROW_KIND_STRING && colKinds[col] != ROW_KIND_BYTE_1) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.questStringCols[stringCol][item] = text;
                        ++stringCol;
                    } else {
                        this.questTable[col][item] = stream.readShort();
                        // Counts quests whose first requirement code is positive and at most 2999.
                        // This count sizes questRewardRows.
                        if (col == REQ1_CODE_COL && this.questTable[col][item] > 0 && this.questTable[col][item] <= 2999) {
                            ++rewardRowCount;
                        }
                    }
                }

                stringCol = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This runs even after a read failure; unread cells are 0 and so are not counted, which
        // keeps the count in line with the scan inside.
        this.initQuestRewards(rewardRowCount);

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one progress row [questId, -1, -1, -1] per quest whose first requirement code is in
     * 1..2999, in quest order. Because it tests the same condition as the counter in
     * loadQuestList, the rows exactly fill the array.
     */
    private void initQuestRewards(int rowCount) {
        this.questRewardRows = new int[rowCount][REWARD_FIELD_COUNT];
        int rewardRow = 0;

        for (int quest = 0; quest < this.questTable[REQ1_CODE_COL].length; ++quest) {
            int code = this.getRawCell(quest, REQ1_CODE_COL);
            // Every quest starts open, whether or not it gets a progress row.
            this.questTable[QUEST_DONE_COL][quest] = -1;
            if (code > 0 && code <= 2999) {
                this.questRewardRows[rewardRow][0] = quest;
                this.questRewardRows[rewardRow][1] = -1;
                this.questRewardRows[rewardRow][2] = -1;
                this.questRewardRows[rewardRow][3] = -1;
                ++rewardRow;
            }
        }

    }

    /**
     * Returns quest progress, done flags, slots and flashState to their starting values and resets
     * the cooldown of all four slots through gameView.
     */
    public final void resetAllState() {
        int row;
        for (row = 0; row < this.questRewardRows.length; ++row) {
            // The field loop starts at 1 so column 0, the quest id each row belongs to, is kept.
            for (int field = 1; field < this.questRewardRows[row].length; ++field) {
                this.questRewardRows[row][field] = -1;
            }
        }

        for (row = 0; row < this.questTable[QUEST_DONE_COL].length; ++row) {
            this.questTable[QUEST_DONE_COL][row] = -1;
        }

        questSlots[0] = -1;
        questSlots[1] = -1;
        questSlots[2] = -1;
        questSlots[3] = -1;
        // Resetting flashState to 0 lets the next advanceQuest or assignFreeSlot raise it to 1
        // again.
        GameMain.flashState = 0;
        this.gameView.resetCooldown(0);
        this.gameView.resetCooldown(1);
        this.gameView.resetCooldown(2);
        this.gameView.resetCooldown(3);
    }

    /**
     * Reads Fumo.param in the same format as the other param loaders; getCharmName masks its index
     * entry to reach the string data.
     */
    public final void loadCharmParams() {
        int stringRowCount = 0;
        int shortRowCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/Fumo.param"));

        try {
            byte[] rowKinds = new byte[stream.readByte()];
            stream.read(rowKinds);
            this.charmRowIndex = new int[rowKinds.length];

            for (int row = 0; row < rowKinds.length; ++row) {
                this.charmRowIndex[row] = -1;
                if (rowKinds[row] == ROW_KIND_STRING) {
                    this.charmRowIndex[row] = FLAG_MID_NIBBLE | stringRowCount;
                    ++stringRowCount;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    this.charmRowIndex[row] = FLAG_HIGH_NIBBLE | shortRowCount;
                    ++shortRowCount;
                }
            }

            if (shortRowCount != 0) {
                this.charmShortRows = new int[shortRowCount][];
            }

            if (stringRowCount != 0) {
                this.charmStringRows = new String[stringRowCount][];
            }

            int shortRow = 0;
            int stringRow = 0;

            for (int row = 0; row < rowKinds.length; ++row) {
                if (rowKinds[row] == ROW_KIND_STRING) {
                    byte count = stream.readByte();
                    this.charmStringRows[stringRow] = new String[count];

                    for (int item = 0; item < count; ++item) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.charmStringRows[stringRow][item] = text;
                    }

                    ++stringRow;
                } else if (rowKinds[row] == ROW_KIND_SHORTS) {
                    int count;
                    if ((count = stream.readByte()) < 0) {
                        count += 256;
                    }

                    this.charmShortRows[shortRow] = new int[count];

                    for (int item = 0; item < count; ++item) {
                        this.charmShortRows[shortRow][item] = stream.readShort();
                    }

                    ++shortRow;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads Fumo.list in the same layout as the other list loaders; its item count is signed, so
     * at most 127 charms.
     */
    public final void loadCharmList() {
        int stringColCount = 0;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/Fumo.list"));

        try {
            byte[] colKinds = new byte[stream.readByte()];
            stream.read(colKinds);
            this.charmListIndex = new int[colKinds.length];
            this.charmTable = new int[colKinds.length][stream.readByte()];

            for (int col = 0; col < colKinds.length; ++col) {
                this.charmListIndex[col] = -1;
                if (colKinds[col] == ROW_KIND_BYTE_2) {
                    this.charmListIndex[col] = FLAG_MID_NIBBLE | stringColCount;
                    ++stringColCount;
                }
            }

            if (stringColCount != 0) {
                this.charmStringCols = new String[stringColCount][];
            }

            for (int col = 0; col < stringColCount; ++col) {
                this.charmStringCols[col] = new String[this.charmTable[0].length];
            }

            int stringCol = 0;

            for (int item = 0; item < this.charmTable[0].length; ++item) {
                for (int col = 0; col < colKinds.length; ++col) {
                    if (colKinds[col] != ROW_KIND_STRING && colKinds[col] != ROW_KIND_BYTE_1) {
                        int length;
                        if ((length = stream.readByte()) < 0) {
                            length += 256;
                        }

                        byte[] bytes = new byte[length];
                        stream.read(bytes);

                        String text = new String(bytes, "UTF-8");
                        this.charmStringCols[stringCol][item] = text;
                        ++stringCol;
                    } else {
                        this.charmTable[col][item] = stream.readShort();
                    }
                }

                stringCol = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts only items whose mapped kind is 4 or 5, which getEquipKind returns for raw kinds 24,
     * 25 and 27; the row used is curSlot.
     */
    public final void addUsage(int equipId) {
        if (this.getEquipKind(equipId) == 4 || this.getEquipKind(equipId) == 5) {
            this.usageCounts[curSlot][equipId]++;
        }

    }

    /**
     * Subtracts amount and floors the result at 0: a count of 3 minus 5 gives -2, stored as 0.
     */
    public final void consumeUsage(int equipId, int amount) {
        if (this.getEquipKind(equipId) == 4 || this.getEquipKind(equipId) == 5) {
            this.usageCounts[curSlot][equipId] -= amount;
            // An amount of -1 clears the counter outright: subtracting -1 first adds 1, then this
            // branch sets it to 0.
            if (this.usageCounts[curSlot][equipId] < 0 || amount == -1) {
                this.usageCounts[curSlot][equipId] = 0;
            }
        }

    }

    /**
     * Reads the rank column of the equipment table, not the skill table.
     */
    public final int getSkillRank(int equipId) {
        return this.attrTable[EQUIP_RANK_COL][equipId];
    }

    /**
     * Id -1 returns null. Otherwise the name column gives a position, and the string is taken from
     * equipment string row 0.
     */
    public final String getEquipName(int equipId) {
        if (equipId == -1) {
            return null;
        } else {
            return this.equipStringRows[this.equipRowIndex[EQUIP_NAME_SLOT] & ROW_INDEX_MASK][this.attrTable[EQUIP_NAME_SLOT][equipId]];
        }
    }

    public final int getEquipPrice(int equipId) {
        return this.attrTable[EQUIP_PRICE_COL][equipId];
    }

    public final int getEquipSlot(int equipId) {
        if (equipId == -1) {
            return -1;
        } else {
            return this.attrTable[EQUIP_SLOT_COL][equipId];
        }
    }

    /**
     * Reads string column 0 of the list at the given id, since the masked index entry is always 0.
     */
    public final String getEquipDesc(int equipId) {
        return this.equipStringCols[this.equipRowIndex[EQUIP_DESC_SLOT] & ROW_INDEX_MASK][equipId];
    }

    /**
     * Any failure on the lookup, such as an id beyond the item count, is printed and reported as
     * -1, the same value as for id -1.
     */
    public final int getEquipLevel(int equipId) {
        if (equipId == -1) {
            return -1;
        } else {
            try {
                return this.attrTable[EQUIP_LEVEL_COL][equipId];
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * Groups raw kinds six at a time: 0-5 give 0, 6-11 give 1, 12-17 give 2, 18-23 give 3; then 24
     * and 27 give 4, 25 gives 5, and 26 and 28 give 6. Id -1 gives -1.
     */
    public final int getEquipKind(int equipId) {
        if (equipId == -1) {
            return -1;
        } else {
            switch (this.attrTable[EQUIP_KIND_COL][equipId]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    return 0;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    return 1;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    return 2;
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    return 3;
                case 24:
                    return 4;
                case 25:
                    return 5;
                case 26:
                case 28:
                    return 6;
                case 27:
                    return 4;
                // Raw kinds above 28 or below 0 pass through unchanged, so they can collide with
                // the group numbers above.
                default:
                    return this.attrTable[EQUIP_KIND_COL][equipId];
            }
        }
    }

    /**
     * Same column as getEquipKind but unmapped; id -1 still returns -1.
     */
    public final int getRawKind(int equipId) {
        return equipId == -1 ? -1 : this.attrTable[EQUIP_KIND_COL][equipId];
    }

    /**
     * Takes the position inside each six-kind group: first 0, second 1, third 2, and the last
     * three all 3; raw 26 gives 4, every other raw kind -1. There is no -1 guard, so the id must
     * be a real item.
     */
    public final int getSlotKind(int equipId) {
        switch (this.attrTable[EQUIP_KIND_COL][equipId]) {
            case 0:
            case 6:
            case 12:
            case 18:
                return 0;
            case 1:
            case 7:
            case 13:
            case 19:
                return 1;
            case 2:
            case 8:
            case 14:
            case 20:
                return 2;
            case 3:
            case 9:
            case 15:
            case 21:
                return 3;
            case 4:
            case 10:
            case 16:
            case 22:
                return 3;
            case 5:
            case 11:
            case 17:
            case 23:
                return 3;
            case 26:
                return 4;
            default:
                return -1;
        }
    }

    public final int getEquipBonusA(int equipId) {
        return this.attrTable[EQUIP_BONUS_A_COL][equipId];
    }

    public final int getEquipBonusB(int equipId) {
        return this.attrTable[EQUIP_BONUS_B_COL][equipId];
    }

    public final int getEquipBonusC(int equipId) {
        return this.attrTable[EQUIP_BONUS_C_COL][equipId];
    }

    public final int getEquipBonusD(int equipId) {
        return this.attrTable[EQUIP_BONUS_D_COL][equipId];
    }

    public final void setQuestState(int quest, int state) {
        this.questTable[QUEST_DONE_COL][quest] = state;
    }

    /**
     * Reads column 8 of the equipment table through a literal index.
     */
    public final int getBonusType(int equipId) {
        return this.attrTable[8][equipId];
    }

    public final int getEquipBonusE(int equipId) {
        return this.attrTable[EQUIP_BONUS_E_COL][equipId];
    }

    /**
     * Id -1 returns -1 and id -2 returns the fixed value 66; all other ids read the cost column.
     */
    public final int getSkillCost(int skillId) {
        if (skillId == -1) {
            return -1;
        } else {
            return skillId == -2 ? 66 : this.skillAttrTable[SKILL_COST_COL][skillId];
        }
    }

    /**
     * Reads skill string column 0 at the skill id.
     */
    public final String getSkillName(int skillId) {
        return this.skillStringCols[this.skillListIndex[SKILL_NAME_SLOT] & ROW_INDEX_MASK][skillId];
    }

    public final int getSkillRange(int skillId) {
        return this.skillAttrTable[SKILL_RANGE_COL][skillId];
    }

    /**
     * The desc column of the skill list holds a position inside skill string row 0.
     */
    public final String getSkillDesc(int skillId) {
        return this.skillStringRows[this.skillRowIndex[SKILL_DESC_SLOT] & ROW_INDEX_MASK][this.skillAttrTable[SKILL_DESC_SLOT][skillId]];
    }

    public final int getSkillPower(int skillId) {
        return this.skillAttrTable[SKILL_POWER_COL][skillId];
    }

    public final int getSkillCooldown(int skillId) {
        return this.skillAttrTable[SKILL_COOLDOWN_COL][skillId];
    }

    public final int getSkillDamage(int skillId) {
        return this.skillAttrTable[SKILL_DAMAGE_COL][skillId];
    }

    public final int getSkillHeal(int skillId) {
        return this.skillAttrTable[SKILL_HEAL_COL][skillId];
    }

    /**
     * Reads the turns-left counter, which resetStateCounter loads and decrementStateCounter
     * lowers; nothing here stops it going below 0.
     */
    public final int getStateCounter(int skillId) {
        return this.stateCounters[CUR_ROW][skillId];
    }

    public final int getSkillTurns(int skillId) {
        return this.skillAttrTable[SKILL_TURNS_COL][skillId];
    }

    public final void decrementStateCounter(int skillId) {
        --this.stateCounters[CUR_ROW][skillId];
    }

    /**
     * Reloads the turns-left counter from the skill's turns column.
     */
    public final void resetStateCounter(int skillId) {
        this.stateCounters[CUR_ROW][skillId] = this.skillAttrTable[SKILL_TURNS_COL][skillId];
    }

    /**
     * Returns 0 when set and -1 when cleared; freshly loaded skills read 0.
     */
    public final int getStateFlag(int skillId) {
        return this.stateCounters[ROW_STATE][skillId];
    }

    public final void clearStateFlag(int skillId) {
        this.stateCounters[ROW_STATE][skillId] = -1;
    }

    public final void setStateFlag(int skillId) {
        this.stateCounters[ROW_STATE][skillId] = 0;
    }

    /**
     * Id -1 costs 0, unlike getSkillCost, which returns -1 for it.
     */
    public final int getSkillMp(int skillId) {
        return skillId == -1 ? 0 : this.skillAttrTable[SKILL_MP_COL][skillId];
    }

    /**
     * The slot must hold a quest; its title column gives the position inside quest string row 0.
     */
    public final String getQuestTitle(int slot) {
        return this.questStringRows[this.questRowIndex[QUEST_TITLE_COL] & ROW_INDEX_MASK][this.questTable[QUEST_TITLE_COL][questSlots[slot]]];
    }

    /**
     * Reads quest string column 0 for the quest in the slot; the slot must not be empty.
     */
    public final String getQuestText(int slot) {
        return this.questStringCols[this.questRowIndex[QUEST_TEXT_COL] & ROW_INDEX_MASK][questSlots[slot]];
    }

    /**
     * Returns the shared static array itself, so writes through it change the live slots.
     */
    public final int[] getSlotArray() {
        return questSlots;
    }

    /**
     * Linear search by quest id; -1 means the quest has no progress row because its first
     * requirement code is outside 1..2999.
     */
    private int findRewardRow(int quest) {
        for (int row = 0; row < this.questRewardRows.length; ++row) {
            if (this.questRewardRows[row][0] == quest) {
                return row;
            }
        }

        return -1;
    }

    public final boolean isQuestDone(int quest) {
        return this.questTable[QUEST_DONE_COL][quest] == 1;
    }

    /**
     * True when any occupied slot holds a quest with a progress row and a chain link, and the
     * linked quest's target and next ids equal the arguments.
     */
    public final boolean canUseOnSlot(int targetId, int nextId) {
        for (int slot = 0; slot < questSlots.length; ++slot) {
            if (questSlots[slot] != -1) {
                int quest = questSlots[slot];
                int chained;
                if (this.questTable[REQ1_CODE_COL][quest] > 0 && this.questTable[REQ1_CODE_COL][quest] <= 2999 && (chained = this.questTable[QUEST_CHAIN_COL][quest]) != -1 && this.getQuestTargetId(chained) == targetId && this.getQuestNextId(chained) == nextId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds item-count progress for all three requirements, then, if that marked the quest done,
     * finishes it. onQuestSlotClick may advance the chain and call back into this method, so
     * completions can cascade within one call.
     */
    public final boolean tryCompleteQuest(int slot) {
        this.applyStepRequirement(slot, REQ1_CODE_COL, REQ1_COUNT_COL);
        this.applyStepRequirement(slot, REQ2_CODE_COL, REQ2_COUNT_COL);
        this.applyStepRequirement(slot, REQ3_CODE_COL, REQ3_COUNT_COL);
        if (this.questTable[QUEST_DONE_COL][questSlots[slot]] == 1) {
            // Must come before the messages: onQuestSlotClick removes required items and sets
            // pendingExp from the quest's drop column.
            this.onQuestSlotClick(slot);
            this.gameView.showMessage("任务完成", 0);
            this.gameView.showMessage("获得经验 " + GameMain.pendingExp, 0);
            this.gameView.player.addScore(GameMain.pendingExp);
            // Cleared after the score is added so a later completion does not award it again.
            GameMain.pendingExp = 0;
            this.gameView.completeQuestChain();
            return true;
        } else {
            return false;
        }
    }

    // 需求编码：类型*1000 + 目标编号；类型1 为收集物品
    private void applyStepRequirement(int slot, int codeCol, int countCol) {
        // Splits the requirement code: 1023 gives kind 1 and target 23, while 0 gives kind 0 and
        // so does nothing.
        int code = this.questTable[codeCol][questSlots[slot]];
        int kind = code / 1000;
        int targetId = code - kind * 1000;
        int count;
        int rewardSlot;
        // For item requirements, the amount counted by the world is added to the matching
        // requirement's stored progress, but only while that requirement is still unmet.
        if (kind == 1 && (count = this.gameView.world.countItem(targetId)) >= 0 && (rewardSlot = this.findRewardSlot(slot, targetId)) != -1) {
            this.addRewardAmount(slot, rewardSlot, count);
        }

    }

    /**
     * An empty slot is started; an occupied one is closed out, which removes kind-3 requirement
     * items, sets pendingExp, reopens the quest and moves the slot along the chain or empties it.
     */
    public final void onQuestSlotClick(int slot) {
        if (questSlots[slot] == -1) {
            // Setting the slot to 0 makes advanceQuest start from quest 0's chain link, so that
            // link must not be -1.
            questSlots[slot] = 0;
            this.advanceQuest(slot);
        } else {
            this.applyQuestReward(slot, REQ1_CODE_COL);
            this.applyQuestReward(slot, REQ2_CODE_COL);
            this.applyQuestReward(slot, REQ3_CODE_COL);
            // The drop column is used as the experience amount that tryCompleteQuest reports and
            // adds.
            GameMain.pendingExp = this.getQuestDropId(questSlots[slot]);
            this.questTable[QUEST_DONE_COL][questSlots[slot]] = -1;
            if (this.questTable[QUEST_CHAIN_COL][questSlots[slot]] != -1) {
                this.advanceQuest(slot);
            } else {
                questSlots[slot] = -1;
                // With no successor the slot is emptied and its cooldown reset through gameView.
                this.gameView.resetCooldown(slot);
            }
        }

    }

    /**
     * Moves the slot to the current quest's chain link, so that link must not be -1, otherwise the
     * slot holds -1 and the done-flag write fails.
     */
    private void advanceQuest(int slot) {
        if (GameMain.flashState == 0) {
            GameMain.flashState = 1;
        }

        questSlots[slot] = this.questTable[QUEST_CHAIN_COL][questSlots[slot]];
        this.gameView.resetCooldown(slot);
        // The new quest is marked open before tryCompleteQuest checks it, so a stale done flag
        // cannot complete it at once.
        this.questTable[QUEST_DONE_COL][questSlots[slot]] = -1;
        this.tryCompleteQuest(slot);
    }

    /**
     * Kind 3 requirements take items away when the quest is closed: code 3012 removes item 12
     * through gameView.world.
     */
    private void applyQuestReward(int slot, int codeCol) {
        int code = this.questTable[codeCol][questSlots[slot]];
        int kind = code / 1000;
        int targetId = code - kind * 1000;
        if (kind == 3) {
            this.gameView.world.removeSlotItem(targetId);
        }

    }

    /**
     * Same test as isQuestDone but through a slot, which must not be empty.
     */
    public final boolean isQuestActive(int slot) {
        return this.questTable[QUEST_DONE_COL][questSlots[slot]] == 1;
    }

    public final boolean isRowFlagged(int quest) {
        return this.questTable[ROW_FLAG_COL][quest] == 1;
    }

    public final int getSlotItem(int slot) {
        return questSlots[slot];
    }

    /**
     * Arguments are (quest, column) while the table is stored [column][quest].
     */
    public final int getRawCell(int quest, int col) {
        return this.questTable[col][quest];
    }

    public final boolean isSlotEmpty(int slot) {
        return questSlots[slot] == -1;
    }

    /**
     * Assigning a real quest immediately checks whether current items already finish it.
     */
    public final void setSlotItem(int slot, int quest) {
        questSlots[slot] = quest;
        if (quest != -1) {
            this.tryCompleteQuest(slot);
        }

    }

    /**
     * Turns stored progress back into a count: a stored -1 reads as 0. The slot's quest must have
     * a progress row, or the -1 row index fails.
     */
    public final int getRewardCount(int slot, int field) {
        int rewardRow = this.findRewardRow(questSlots[slot]);
        return this.questRewardRows[rewardRow][field] + 1;
    }

    /**
     * Maps progress field 1..3 to its requirement count column; the code column is the one just
     * before it.
     */
    private int rewardSlotFor(int field) {
        switch (field) {
            case 1:
                return REQ1_COUNT_COL;
            case 2:
                return REQ2_COUNT_COL;
            case 3:
                return REQ3_COUNT_COL;
            default:
                return -1;
        }
    }

    /**
     * Adds one to a progress field; field must be 1, 2 or 3.
     */
    public final void addRewardCount(int slot, int field) {
        int rewardRow = this.findRewardRow(questSlots[slot]);
        this.questRewardRows[rewardRow][field]++;
        // The non-short-circuit & makes all three checks run, so each field gets its clamp even
        // after one is found incomplete.
        if (this.isRewardComplete(rewardRow, 1) & this.isRewardComplete(rewardRow, 2) & this.isRewardComplete(rewardRow, 3)) {
            this.questTable[QUEST_DONE_COL][questSlots[slot]] = 1;
        }

    }

    /**
     * Adds a counted amount: from stored -1 with amount 10 and a required 5, the field becomes 9,
     * then the checks clamp it to 4.
     */
    public final void addRewardAmount(int slot, int field, int amount) {
        int rewardRow = this.findRewardRow(questSlots[slot]);
        this.questRewardRows[rewardRow][field] += amount;
        if (this.isRewardComplete(rewardRow, 1) & this.isRewardComplete(rewardRow, 2) & this.isRewardComplete(rewardRow, 3)) {
            this.questTable[QUEST_DONE_COL][questSlots[slot]] = 1;
        }

    }

    /**
     * A requirement counts as met when its code is above 2999, its required count is 0 or less, or
     * progress+1 reaches the count. Meeting it also clamps stored progress to count-1, so it never
     * displays above the target.
     */
    private boolean isRewardComplete(int rewardRow, int field) {
        int required = this.questTable[this.rewardSlotFor(field)][this.questRewardRows[rewardRow][0]];
        int requirementCode;
        // Codes above 2999 are always treated as met, whatever the count column says.
        if ((requirementCode = this.questTable[this.rewardSlotFor(field) - 1][this.questRewardRows[rewardRow][0]]) > 2999) {
            return true;
        } else if (required > 0) {
            if (this.questRewardRows[rewardRow][field] + 1 >= required) {
                // Example: required 5, stored 6, meaning 7 done; 7 >= 5, so stored becomes 4 and
                // getRewardCount shows 5.
                this.questRewardRows[rewardRow][field] = required - 1;
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Places the quest in the first empty slot among 1..3; slot 0 is never used here, and with no
     * empty slot nothing happens. The new slot gets fresh progress, an open done flag, becomes
     * GameMain.selectedSlot and is checked for completion at once.
     */
    public final void assignFreeSlot(int quest) {
        for (int slot = 1; slot < questSlots.length; ++slot) {
            if (questSlots[slot] == -1) {
                questSlots[slot] = quest;
                this.gameView.resetCooldown(slot);
                int rewardRow;
                if ((rewardRow = this.findRewardRow(quest)) != -1) {
                    this.questRewardRows[rewardRow][1] = -1;
                    this.questRewardRows[rewardRow][2] = -1;
                    this.questRewardRows[rewardRow][3] = -1;
                }

                this.questTable[QUEST_DONE_COL][quest] = -1;
                GameMain.selectedSlot = slot;
                if (GameMain.flashState == 0) {
                    GameMain.flashState = 1;
                }

                this.tryCompleteQuest(slot);
                return;
            }
        }

    }

    /**
     * Reads the column after col: passing REQ1_CODE_COL (6) returns REQ1_COUNT_COL (7) for the
     * slot's quest.
     */
    public final int getQuestStep(int slot, int col) {
        return this.questTable[col + 1][questSlots[slot]];
    }

    /**
     * Returns the target of requirement kinds 0 to 2 and -1 otherwise: 2045 gives 45, 45 gives 45,
     * and 3045 or 0 gives -1.
     */
    public final int getQuestLevel(int slot, int codeCol) {
        int code;
        if ((code = this.questTable[codeCol][questSlots[slot]]) <= 0) {
            return -1;
        } else {
            int kind;
            if ((kind = code / 1000) > 2) {
                return -1;
            } else {
                code -= kind * 1000;
                return code;
            }
        }
    }

    /**
     * Returns the first requirement field, 1 to 3, whose target matches and is still unmet, or -1.
     * The completeness check can clamp stored progress, and the slot's quest must have a progress
     * row.
     */
    public final int findRewardSlot(int slot, int targetId) {
        int rewardRow = this.findRewardRow(questSlots[slot]);
        if (targetId == this.getQuestLevel(slot, REQ1_CODE_COL)) {
            return this.isRewardComplete(rewardRow, 1) ? -1 : 1;
        } else if (targetId == this.getQuestLevel(slot, REQ2_CODE_COL)) {
            return this.isRewardComplete(rewardRow, 2) ? -1 : 2;
        } else if (targetId == this.getQuestLevel(slot, REQ3_CODE_COL)) {
            return this.isRewardComplete(rewardRow, 3) ? -1 : 3;
        } else {
            return -1;
        }
    }

    public final int getQuestTargetId(int quest) {
        return this.questTable[QUEST_TARGET_COL][quest];
    }

    public final int getQuestNextId(int quest) {
        return this.questTable[QUEST_NEXT_COL][quest];
    }

    public final int getQuestAltId(int quest) {
        return this.questTable[QUEST_ALT_COL][quest];
    }

    public final int getQuestDropId(int quest) {
        return this.questTable[QUEST_DROP_COL][quest];
    }

    public final int getQuestKindId(int quest) {
        return this.questTable[QUEST_KIND_COL][quest];
    }

    /**
     * Requires a real quest flagged in ROW_FLAG_COL, with both target and next ids equal to the
     * arguments.
     */
    public final boolean isQuestMatch(int targetId, int nextId, int quest) {
        if (quest != -1 && this.isRowFlagged(quest)) {
            return this.getQuestTargetId(quest) == targetId && this.getQuestNextId(quest) == nextId;
        } else {
            return false;
        }
    }

    public final boolean isChainMatch(int kindId, int altId, int quest) {
        return this.getQuestKindId(quest) == kindId && this.getQuestAltId(quest) == altId;
    }

    public final int getQuestStartId(int quest) {
        return this.questTable[QUEST_START_COL][quest];
    }

    public final int getQuestPrevId(int quest) {
        return this.questTable[QUEST_PREV_COL][quest];
    }

    /**
     * Tests the quest and then each quest reached through prev links until -1; the quest must not
     * be -1, and prev links must end at -1, or the loop never stops.
     */
    public final boolean isChainContaining(int kindId, int altId, int quest) {
        int current = quest;

        do {
            if (this.isChainMatch(kindId, altId, current)) {
                return true;
            }
        } while ((current = this.getQuestPrevId(current)) != -1);

        return false;
    }

    /**
     * Modes 0, 1 and 2 select charm ids 0-5, 6-11 and 12-17; any other mode leaves the offset as
     * it was.
     */
    public final void setCurRowByMode(int mode) {
        if (mode == 0) {
            this.rewardOffset = 0;
        } else if (mode == 1) {
            this.rewardOffset = 6;
        } else if (mode == 2) {
            this.rewardOffset = 12;
        }

    }

    /**
     * Same six-wide bands as getEquipKind for 0-23, with 24-29 giving band 4 and anything else -2.
     */
    public final int getLevelBand(int kind) {
        if (kind >= 0 && kind < 6) {
            return 0;
        } else if (kind >= 6 && kind < 12) {
            return 1;
        } else if (kind >= 12 && kind < 18) {
            return 2;
        } else if (kind >= 18 && kind < 24) {
            return 3;
        } else {
            return kind >= 24 && kind < 30 ? 4 : -2;
        }
    }

    /**
     * Raw kinds 24 to 28 get null. Other items get the six charm ids from rewardOffset, each
     * marked with bit 16 when the charm's kind column equals the item's band; the charm table must
     * hold at least rewardOffset+6 charms.
     */
    public final int[] getSlotsForEquip(int equipId) {
        int[] slots = null;
        int kind = this.attrTable[EQUIP_KIND_COL][equipId];
        switch (kind) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                break;
            default:
                slots = new int[6];

                for (int charm = this.rewardOffset; charm < this.rewardOffset + 6; ++charm) {
                    // 第17位标记该项与装备类别相符
                    if (this.charmTable[CHARM_KIND_COL][charm] == this.getLevelBand(kind)) {
                        // Example: offset 6, item raw kind 8 (band 1), and charm 7 whose kind
                        // column is 1 gives slots[1] = 7|65536 = 65543.
                        slots[charm - this.rewardOffset] = charm | 65536;
                    } else {
                        slots[charm - this.rewardOffset] = charm;
                    }
                }
        }

        return slots;
    }

    public final String getCharmName(int charmId) {
        return this.charmStringCols[this.charmRowIndex[CHARM_NAME_SLOT] & ROW_INDEX_MASK][charmId];
    }

    // 编码（无符号）：等级*10000 + 类型*1000 + 数值
    public final int getCharmGrade(int charmId) {
        // A stored -30000 becomes 35536: grade 3, type 5, value 536.
        int packed;
        if ((packed = this.charmTable[CHARM_GRADE_COL][charmId]) < 0) {
            packed += 65536;
        }

        return packed / 10000;
    }

    /**
     * Index 0 to 3 picks a cost column; any other index leaves cost 0, which reads as item 0 with
     * amount 0.
     */
    public final String getCharmCostText(int charmId, int index) {
        int cost = 0;
        if (index == 0) {
            cost = this.charmTable[CHARM_COST_COL_0][charmId];
        } else if (index == 1) {
            cost = this.charmTable[CHARM_COST_COL_1][charmId];
        } else if (index == 2) {
            cost = this.charmTable[CHARM_COST_COL_2][charmId];
        } else if (index == 3) {
            cost = this.charmTable[CHARM_COST_COL_3][charmId];
        }

        // 1203 splits into item 12 and amount 3; the item's text comes from getEquipDesc.
        int itemId = cost / 100;
        int amount = cost - itemId * 100;
        return this.getEquipDesc(itemId) + "需 " + amount + "个";
    }

    /**
     * Returns the packed item*100+amount value as stored; an index outside 0 to 3 gives 0.
     */
    public final int getCharmCost(int charmId, int index) {
        int cost = 0;
        if (index == 0) {
            cost = this.charmTable[CHARM_COST_COL_0][charmId];
        } else if (index == 1) {
            cost = this.charmTable[CHARM_COST_COL_1][charmId];
        } else if (index == 2) {
            cost = this.charmTable[CHARM_COST_COL_2][charmId];
        } else if (index == 3) {
            cost = this.charmTable[CHARM_COST_COL_3][charmId];
        }

        return cost;
    }

    /**
     * Builds a range text from the packed value and the bonus column: packed 21150 with bonus 50
     * gives type 1 and value 150, shown as 150-200 with the mana label. Type digits without a
     * label give an empty string.
     */
    public final String getCharmDescText(int charmId) {
        int packed;
        if ((packed = this.charmTable[CHARM_GRADE_COL][charmId]) < 0) {
            packed += 65536;
        }

        int grade = packed / 10000;
        int type = (packed - grade * 10000) / 1000;
        int value = packed - grade * 10000 - type * 1000;
        if (type == CHARM_TYPE_MP) {
            return "法力＋ " + value + "-" + (value + this.charmTable[CHARM_BONUS_COL][charmId]);
        } else if (type == CHARM_TYPE_ATTACK) {
            return "攻击＋ " + value + "-" + (value + this.charmTable[CHARM_BONUS_COL][charmId]);
        } else if (type == CHARM_TYPE_DEFENSE) {
            return "防御＋ " + value + "-" + (value + this.charmTable[CHARM_BONUS_COL][charmId]);
        } else if (type == CHARM_TYPE_HP) {
            return "血量＋ " + value + "-" + (value + this.charmTable[CHARM_BONUS_COL][charmId]);
        } else if (type == CHARM_TYPE_CRIT) {
            return "爆击＋ " + value + "-" + (value + this.charmTable[CHARM_BONUS_COL][charmId]);
        } else if (type == CHARM_TYPE_DODGE) {
            return "闪避＋ " + value + "-" + (value + this.charmTable[CHARM_BONUS_COL][charmId]);
        } else {
            return "";
        }
    }

    public final int getCharmRange(int charmId) {
        return this.charmTable[CHARM_RANGE_COL][charmId];
    }

    /**
     * Id -1 gives 0. Otherwise it returns the packed value part plus whatever
     * ResourceReader.nextBounded returns for the bonus column.
     */
    public final int getCharmTotal(int charmId) {
        if (charmId == -1) {
            return 0;
        } else {
            int packed;
            if ((packed = this.charmTable[CHARM_GRADE_COL][charmId]) < 0) {
                packed += 65536;
            }

            int grade = packed / 10000;
            // Strips grade and type: 35536 minus 30000 leaves 5536, and removing 5*1000 leaves
            // 536.
            int value = packed - grade * 10000 - (packed - grade * 10000) / 1000 * 1000;
            return value + ResourceReader.nextBounded(this.charmTable[CHARM_BONUS_COL][charmId]);
        }
    }

    /**
     * Returns the type digit of the packed value, as compared against the CHARM_TYPE constants; id
     * -1 gives -1.
     */
    public final int getCharmKind(int charmId) {
        if (charmId == -1) {
            return -1;
        } else {
            int packed;
            if ((packed = this.charmTable[CHARM_GRADE_COL][charmId]) < 0) {
                packed += 65536;
            }

            return (packed - packed / 10000 * 10000) / 1000;
        }
    }

    /**
     * Returns the charm's value only when its type digit equals type, else 0; id -1 also gives 0.
     */
    public final int getCharmBonus(int charmId, int type) {
        return this.getCharmBonusRaw(charmId, type);
    }

    private int getCharmBonusRaw(int charmId, int type) {
        if (charmId == -1) {
            return 0;
        } else {
            int packed;
            if ((packed = this.charmTable[CHARM_GRADE_COL][charmId]) < 0) {
                packed += 65536;
            }

            int grade = packed / 10000;
            int charmType = (packed - grade * 10000) / 1000;
            int value = packed - grade * 10000 - charmType * 1000;
            return charmType == type ? value : 0;
        }
    }

    /**
     * Index -1 gives null and -2 gives entry 10 for tiers 0 to 3. Otherwise tier 1 reads
     * TRIGGER_TEXTS, 2 EXTRA_TEXTS, 3 SHORT_TEXTS, and any other tier DESC_TEXTS; the index must
     * be 0 to 10.
     */
    public final String getTextForTier(int textIndex, int tier) {
        if (textIndex == -1) {
            return null;
        } else {
            if (textIndex == -2) {
                switch (tier) {
                    case 0:
                        return DESC_TEXTS[10];
                    case 1:
                        return TRIGGER_TEXTS[10];
                    case 2:
                        return EXTRA_TEXTS[10];
                    case 3:
                        return SHORT_TEXTS[10];
                }
            }

            switch (tier) {
                case 1:
                    return TRIGGER_TEXTS[textIndex];
                case 2:
                    return EXTRA_TEXTS[textIndex];
                case 3:
                    return SHORT_TEXTS[textIndex];
                default:
                    return DESC_TEXTS[textIndex];
            }
        }
    }

    /**
     * Delegates to SkillComboScreen; none of this class's tables are read.
     */
    public static final boolean isFullSlots() {
        return SkillComboScreen.isFullSlots();
    }

    /** The story flag; scripts test it with targets 100 and above. */
    public static final boolean isSpecialFlagSet() {
        return GameMain.storyFlag != 0;
    }
}
