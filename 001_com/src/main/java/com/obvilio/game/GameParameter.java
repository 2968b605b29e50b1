/*
 * Holds the game's shared constants and text tables as static fields of a class that cannot be
 * instantiated from outside. Numeric constants, resource paths and fixed menu tables are set when
 * the class loads. The many mutable String fields stay null until loadPlaceName reads the text
 * resource and hands its lines to init, which assigns them one by one in the order of its own
 * statements. loadGameSctipt fills the script byte array on its own. getBkId and getMapId form a
 * two-step lookup from a scene id to a background id and then to a map id.
 */
package com.obvilio.game;

import com.obvilio.util.StreamReader;

/**
 * 游戏参数常量
 */
public class GameParameter {

    // 游戏基本常量：
    public static final int C_FRACTION_BITS = 10;   // 定点小数位数
    public static final int C_FRAME_INTERVAL = 100;


    // 游戏自动寻径常量
    public static final int TRACE_NONE = 0;
    /**
     * Trace states: TRACE_NONE (0) means no automatic path following, and TRACE_MOVETO (1) is the
     * only other state defined here.
     */
    public static final int TRACE_MOVETO = 1;
    public static final int TRACE_AV_NEGATIVE = -256;
    public static final int TRACE_AV_POSITIVE = 256;
    public static final int TRACE_V_MAX = 1024;
    public static final int TRACE_V_MIN = 256;

    // 屏幕尺寸
    public static final int C_SCREEN_W = 320;
    /**
     * Screen area of 320 by 240, a 4:3 ratio.
     */
    public static final int C_SCREEN_H = 240;

    public static final int WORD_SPLIT_NUM = 20;

    /**
     * Eleven battle messages filled by init from the parameter text; every element is null until
     * loadPlaceName has run.
     */
    public static String[] C_BATTLE_INFO = new String[11];

    /**
     * Eight entries, read by init right after C_BATTLE_INFO.
     */
    public static String[] C_GAME_INFO = new String [8];

    public static String[] C_GAME_MENU = new String[6];

    public static final int MAX_ATTRIBUTE_NUM = 17;

    public static final int ATTRIBUTE_STRENGTH = 0;
    public static final int ATTRIBUTE_INTELLIGENCE = 1;
    public static final int ATTRIBUTE_INTERNAL_FORCE = 2;

    /**
     * Six entries, filled near the end of init, after C_SCENE_INFO and before TITLE.
     */
    public static String[] C_MENU_ITEM = new String[6];

    public static  final int C_MAX_EQUIP_NUM = 6;
    public static final int C_MAX_ORIFICE_NUM = 7;
    public static final int C_MAX_SKILL_NUM = 10;

    public static final int C_SHOP_KIND_CLOTHES = 0; //购物衣服类
    public static final int C_SHOP_KIND_DECORATE = 1; //购物装饰类
    public static final int C_SHOP_KIND_NAME_PLATE = 2; //购物门牌类
    public static final int C_SHOP_KIND_THING = 3; //购物道具类


    /**
     * Database indices run 0 through 9 without gaps: two role slots at 0 and 1, then things at 2
     * up to money at 9, so a new index must not reuse one of these.
     */
    public static final int[] DB_INDEX_ROLE = {0, 1}; //各角色的数据索引
    public static final int DB_INDEX_THING = 2;
    public static final int DB_INDEX_MATERIAL = 3;
    public static final int DB_INDEX_SKILL = 4;
    public static final int DB_INDEX_EQUIP = 5;
    public static final int DB_INDEX_ENEMY = 6;
    public static final int DB_INDEX_MISSION_THING = 7;
    public static final int DB_INDEX_C0MPOSE = 8;
    public static final int DB_INDEX_MONEY = 9;

    public static final int MAX_DESCRIPTION_NUM = 4;
    public static final int MAX_EFFECT_NUM = 20;
    public static final int FIGHTER_MAX_EFFECT_NUM = 6;
    public static final int ENEMY_MAX_THING = 20;
    public static final int ENEMY_MAX_BEHAVE_NUM = 3;
    public static final int ROLE_MAX_SKILL_NUM = 3;

    public static final int SKILL_OFFSET_EFFECT_NUM = 2;
    public static final int SKILL_CHANGE_HP_VALUE = 0;
    public static final int SKILL_STEAL_SUCCESS_RATE = 1;

    public static final int C_MAX_HOLD_NUM = 99;

    public static final int C_SHOP_BUY = 0;
    public static final int C_SHOP_SELL = 1;

    public static final int C_GOODS_THING = 0;
    public static final int C_GOODS_CLOTH = 1;
    public static final int C_GOODS_ARM = 2;
    public static final int C_GOODS_MATERIAL = 3;
    public static final int C_GOODS_COMPOSE = 4;

    public static final int COMPOSE_MAX_NUMBER = 2;

    // 相关文件路径
    public static final String C_DATABASE_FILE = "/res/data.bin";
    public static final String C_PNG_LOGO = "/res/logo.bin";
    public static final String C_PNG_CITY = "/res/city.bin";
    /**
     * Prefix without extension; adding C_PACKAGE_EXTEND gives /res/parameter.bin, the same path
     * loadPlaceName writes out as a literal, so a rename has to change both.
     */
    public static final String PARAMETER = "/res/parameter";
    public static final String C_PNG_IMAGE = "/res/g";
    public static final String C_PNG_EXPEND = ".png";
    public static final String C_BIN_SOUND = "/res/sound.bin";
    public static final String C_BIN_STR = "/res/string.bin";
    public static final String C_BIN_SHADE_STR = "/res/wordlib.xzk";
    public static final String C_BIN_SHADE_STR_16 = "/res/wordlib16.xzk";
    /**
     * Most entries from here to C_BIN_SPT_PNG are prefixes with no extension, unlike the full file
     * paths above and C_BIN_TASK_INFO below.
     */
    public static final String C_BIN_SCENE = "/res/scene";
    public static final String C_BIN_FORE_TILE = "/res/foretile";
    public static final String C_BIN_FORE_PNG = "/res/forepng";
    public static final String C_BIN_BACK_TILE = "/res/backtile";
    public static final String C_BIN_BACK_PNG = "/res/backpng";
    public static final String C_PACKAGE_EXTEND = ".bin";
    public static final int C_PACKAGE_FILE_NUM = 10;
    public static final String C_BIN_COMPLEX_ANI = "/res/complexAnimation";
    public static final String C_BIN_ANI = "/res/singleani";
    public static final String C_BIN_SPT = "/res/singlespt";
    public static final String C_BIN_SPT_PNG = "/res/singlepng";
    public static final String C_BIN_TASK_INFO = "/res/task.bin";

    /**
     * The X and Y flip flags are bits 8 and 9, above any value from 0 to 255, so both can be ORed
     * onto such a value: 0x100 | 0x200 | 7 gives 0x307.
     */
    public static final int C_XFLIP_FLAG = 0x100;
    public static final int C_YFLIP_FLAG = 0x200;
    public static final int C_SINGLE_PACKAGE_INDEX = 10;

    public static final int C_PACKAGE_SIZE = 300;
    public static final int C_PACKAGE_INDEX_SIZE = 10;
    public static final int C_SINGLE_PACKAGE_OFFSET = 10;

    public static final int C_MAX_CARTOON_NUM = 300;
    public static final int C_START_UP_SCENE_ID = 0;

    public static final int C_ACTION_HURT_EFFECT = 5;
    public static final int C_ACTION_BANG_EFFECT = 4;
    public static final int C_ACTION_CURE_EFFECT = 5;
    public static final int C_ACTION_FOZHU_EFFECT = 0;
    public static final int C_ACTION_TOMB_STABLE = 1;
    public static final int C_ACTION_CHANGE_BODY_EFFECT = 8;
    public static final int C_ACTION_CHANGE_BODY_WAIT = 0;
    public static final int C_ACTION_CHANGE_BODY_HURT = 1;

    public static final int C_SPT_PANEL_SIDE = 25;
    public static final int C_SPT_PANEL_HP = 38;
    public static final int C_SPT_PANEL_SP = 39;
    public static final int C_SPT_PANEL_TARGET = 40;
    public static final int C_SPT_PANEL_PLAYING_BACK = 60;
    public static final int C_SPT_PANEL_PLAYING_ATTRIBUTE = 42;
    /**
     * Both arrays have four entries, and each SELECT entry equals the NORMAL entry at the same
     * position plus 4.
     */
    public static final int[] C_SPT_ACTION_PANEL_ITEM_NORMAL = {1, 2, 3, 4};
    public static final int[] C_SPT_ACTION_PANEL_ITEM_SELECT = {5, 6, 7, 8};


    public static final int C_RES_NONE = 0;
    public static final int C_RES_GLOBAL = 1;
    public static final int C_RES_LOCAL = 2;

    /**
     * Directions are numbered 0 to 3, so each one can index an array of SHELTER_DIRECTION_NUM
     * entries.
     */
    public static final int SHELTER_LEFT = 0;
    public static final int SHELTER_RIGHT = 1;
    public static final int SHELTER_TOP = 2;
    public static final int SHELTER_BOTTOM = 3;
    public static final int SHELTER_DIRECTION_NUM = 4;


    /**
     * A packed value keeps flip flags in the top four bits and an action in the low 16. C_FLIP_X
     * is bit 31 and C_FLIP_Y is bit 30, both inside C_FLIP_MASK. Example: C_FLIP_X | 5 is
     * 0x80000005 (negative as an int), & C_ACT_MASK gives 5, and & C_FLIP_X is nonzero.
     */
    public static final int C_FLIP_MASK = 0xF0000000;
    public static final int C_FLIP_X = 0x80000000;
    public static final int C_FLIP_Y = 0x40000000;
    /**
     * Keeps the low 16 bits; bits 16 to 27 belong to neither this mask nor C_FLIP_MASK.
     */
    public static final int C_ACT_MASK = 0x0000FFFF;

    /**
     * SKILL_INVALID is -1 and the other states 1 to 3 are positive, so a sign test separates
     * invalid from the rest.
     */
    public static final int SKILL_INVALID = -1;
    public static final int SKILL_MOMENT_VALID = 2;
    public static final int SKILL_MOMENT_INVALID = 3;
    public static final int SKILL_VALID = 1;

    public static final int SKILL_NO_USE_MOMENT = -1;
    public static final int SKILL_MOMENT_LIMITED = 4;

    public static final int SHADE_STR = 0;

    public static final int GAME_HEAD_W = 45;
    public static final int GAME_HEAD_H = 80;
    public static final int GAME_DIALOG_FRAME_SIDE_H = 49;
    public static final int GAME_DIALOG_FRAME_SIDE_W = 28;
    public static final int DIALOG_LEFT_TOP = 1;
    public static final int DIALOG_LEFT_BOTTOM = 2;
    public static final int DIALOG_RIGHT_TOP = 3;
    public static final int DIALOG_RIGHT_BOTTOM = 4;
    public static final int FRAME_NUM_FOR_MOVE = 3;
    public static final int SPT_PANEL_TOP_H = 0;

    /**
     * ROLE_NAME and ROLE_ANI_INDEX each have ROLE_NUMBER entries, so role index 0 or 1 is valid
     * for both. The animation indices 0 and 1 equal C_ANI_MAIN_MAN and C_ANI_MAIN_WOMEN.
     */
    public static final int ROLE_NUMBER = 2;
    public static final String[] ROLE_NAME = {"林夕", "镜花"};
    public static final int[] ROLE_ANI_INDEX = {0, 1};
    
    public static final int SCENARIO_CHANGE_TO_SHUIYUE = 50;

    public static final int INIT_ROLE_SCENE = 1;
    public static final int INIT_ROLE_LEVEL = 1;
    public static final int INIT_SCENARIO = 3;

    /**
     * Nine music files, indices 0 to 8.
     */
    public static final String[] SOUND_PATH = { "/res/0.mid",
            "/res/1.mid", "/res/2.mid", "/res/3.mid", "/res/4.mid",
            "/res/5.mid", "/res/6.mid", "/res/7.mid" , "/res/8.mid"};

    public static final int COLOR_INVALID = 0xDED06F;
    /**
     * City ids 0 to 2 index the three entries of city_name.
     */
    public static final int CITY_YUHANG = 0;
    public static final int CITY_YUZHOU = 1;
    public static final int CITY_FENGDU = 2;
    public static final String[] city_name = { "余杭城", "渝州城", "丰都城" };

    /**
     * Each first-frame menu has three entries, the last one leaving the city, which matches the
     * three rows of that city's second-frame table.
     */
    public static final String[] city_first_frame1 = { "余杭城东", "余杭城西",
            "出城" };
    public static final String[] city_first_frame2 = { "渝州城东",
            "渝州城西", "出城" };
    public static final String[] city_first_frame3 = { "丰都城东","丰都城西", "出城" };
    
    
    /**
     * Each row is a submenu ending with a 返回 entry. The position table row with the same index
     * holds one triple for each entry before it: row 0 here lists 4 entries and
     * yuhang_second_position row 0 holds 3 triples.
     */
    public static final String[][] yuhang_second_frame = { { "铁匠铺", "绣庄", "药店", "返回" },
        { "逍遥客栈", "民居", "返回" }, { "余杭西郊", "余杭南郊", "返回" } };
    public static final String[][] yuzhou_second_frame = {
            { "铁匠铺", "绣庄", "药店", "返回" },
            { "永安当铺","渝州客栈", "民居", "返回" },
            { "渝州南郊", "渝州北郊","渝州东郊", "返回" }};
    public static final String[][] fengdu_second_frame = { { "铁匠铺", "绣庄", "药店", "返回" },
        { "丰都客栈", "民居", "返回" }, { "丰都南郊",  "返回" } };
    
    /**
     * Triples are indexed [row][entry][0..2], where row and entry follow the second-frame table
     * without its 返回 entry. Adding a menu entry needs a triple at the same position, or the two
     * tables fall out of step.
     */
    public static final int[][][] yuhang_second_position = { {{56, 15, 16},{55, 9, 16},{57, 9, 16},},{{2, 11, 29},{58, 7, 15},},
        {{5, 42, 20},{11, 17, 2},}};

    public static final int[][][] yuzhou_second_position = { {{60, 8, 16},{59, 15, 16},{61, 15, 16},},{{15, 8, 17},
        {70, 11, 29},{16, 7, 15},},{{14, 19, 2},{17, 36, 28},{21, 3, 23},}};
    
    /**
     * The last row has a single triple because the matching menu row holds only one place before
     * 返回.
     */
    public static final int[][][] fengdu_second_position = { {{62, 15, 16},{64, 9, 16},{63, 9, 16},},{{24, 23, 29},{73, 22, 15},},
        {{23, 16, 2},}};
    
    /**
     * Animation ids: roles at 0 and 1, NPCs from 10, enemies from 41 to 69, and the rest from 93
     * up to 123.
     */
    public static final int C_ANI_MAIN_MAN = 0;
    public static final int C_ANI_MAIN_WOMEN = 1;
    
    public static final int C_ANI_NPC_LIDANIANG = 10;
    public static final int C_ANI_NPC_LIXIAOYAO = 11;
    
    public static final int C_ANI_ENEMY_QINGWA = 41;
    public static final int C_ANI_ENEMY_QIANGDAO_DAO = 51;
    public static final int C_ANI_ENEMY_QIANGDAO_FU = 52;
    public static final int C_ANI_ENEMY_GUIZU_WUTOU = 56;
    public static final int C_ANI_ENEMY_DRAGON = 69;
    
    public static final int C_ANI_MINE = 98;
    public static final int C_ANI_GHOST = 99;
    public static final int C_ANI_PASSLEVEL = 100;
    
    public static final int C_ANI_CHEST = 118;
    
    public static final int C_ANI_EFFECT_WUXING0 = 101;
    public static final int C_ANI_EFFECT_WUXING1 = 102;
    public static final int C_ANI_EFFECT_YUANSU = 105;
    public static final int C_ANI_EFFECT_JIAN = 107;
    public static final int C_AIN_EFFECT_DRAGON = 109;

    public static final int C_ANI_EFFECT_DEAD = 123;
    
    public static final int C_ANI_TREE1 = 119;
    public static final int C_ANI_TREE2 = 120;
    public static final int C_ANI_SAVE = 122;
    public static final int C_ANI_EXPRESSION = 93;
    public static final int C_ANI_LOCATION_UI = 111;

    /**
     * Lists the two main role animations, several effect animations and ids 150 to 159, which have
     * no named constant.
     */
    public static final int[] C_GOBAL_ANI = {C_ANI_MAIN_MAN, C_ANI_MAIN_WOMEN, C_ANI_GHOST,
            C_ANI_PASSLEVEL, C_ANI_EFFECT_WUXING0, C_ANI_EFFECT_WUXING1,
            C_ANI_EFFECT_YUANSU, C_ANI_EFFECT_JIAN,
            150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
            C_ANI_EXPRESSION, C_ANI_LOCATION_UI};

    public static final int C_SPT_WORD_NUMBER = 110;
    /**
     * Kind values are offsets spaced ten apart. BLUE and RED share 0, and YELLOW and GREEN_YELLOW
     * share 10, so each pair picks the same entries. Two sign entries at 30 and 31 leave
     * C_NUMBER_KIND_3 starting at 32.
     */
    public static final int C_NUMBER_KIND_BLUE = 0;
    public static final int C_NUMBER_KIND_YELLOW = 10;
    public static final int C_NUMBER_KIND_RED = 0;
    public static final int C_NUMBER_KIND_GREEN_YELLOW = 10;
    public static final int C_NUMBER_KIND_2 = 20;
    public static final int C_NUMBER_SIGN = 30;  //+或-
    public static final int C_NUMBER_KIND_3 = 32;
    public static final int C_SPT_PANEL = 111;

    public static final int C_SPT_PANEL_ARROW_LEFT = 4;
    public static final int C_SPT_PANEL_ARROW_RIGHT = 4;
    public static final int C_SPT_PANEL_LEFT_BOTTOM_CORNER = 0;
    public static final int C_SPT_PANEL_RIGHT_BOTTOM_CORNER = 0;
    public static final int C_SPT_PANEL_CONFIRM = 0;
    public static final int C_SPT_PANEL_EXIT = 0;

    /**
     * Holds the two sprite ids 110 and 111 defined above.
     */
    public static final int[] C_GOBAL_SPT = {C_SPT_WORD_NUMBER, C_SPT_PANEL};
    /**
     * Four pairs; only entries 0 and 3 differ from {0, 0}, with second components 50 and 100.
     */
    public static final int[][] C_101_EFFECT_OFFSET = { {0, 50}, {0, 0}, {0, 0}, {0, 100}};

    public static final int MAX_SCENE_NUMBER = 98;
    public static final int MAX_ROLE_NUM = 2;
    public static final int MAX_FREAMER_NUMBER = 3;
    public static final int MAX_SP_NUMBER = 10;
    public static final int MIN_SP_NUMBER = 5;
    

    public static final int OFFSET_INDEX_MATERIAL = 49;  // 材料的起始索引
    /**
     * Materials take indices 49 to 68, twenty slots, before compose items start at 69, so moving
     * either bound changes the size of the material range.
     */
    public static final int OFFSET_INDEX_C0MPOSE =69;  // 合成品的起始索引

    public static final int C_TYPE_SAVE_THING = 47;


    /**
     * Raw script bytes; null until loadGameSctipt runs.
     */
    public static byte[] C_SCRIPT_DATE;
    /**
     * Each call replaces the earlier array with the bytes returned by StreamReader.loadFileDate.
     */
    public static final void loadGameSctipt() {
        C_SCRIPT_DATE = StreamReader.loadFileDate("/res/script.bin");
    }

    /**
     * Maps a scene id to a background id from 80 to 89 through a switch. Several scenes share one
     * id, and any scene not listed, negative ids included, falls to the default 80. Example:
     * scenes 5 and 9 both give 82, scene 15 gives 89, and scene 99 gives 80.
     */
    public static final int getBkId(int nSceneId) {
        switch (nSceneId) {
        case 0: {
            return 80;
        }
        case 10: {
            return 88;
        }
        case 34: {
            return 87;
        }
        case 5:
        case 9: {
            return 82;
        }
        case 6:
        case 11: {
            return 83;
        }
        case 7:
        case 12: {
            return 81;
        }
        case 13:
        case 14: {
            return 82;
        }
        case 15: {
            return 89;
        }
        case 23:
            return 83;
        case 17:
        case 21:
        case 22:
           return 82;    
        case 18:
        case 19:
        case 20: {
            return 84;
        }
        case 26:
        case 27:
        case 28: {
            return 86;
        }
        case 8:
        case 29:
        case 30:
        case 31: {
            return 85;
        }
        case 32:
        case 33: {
            return 82;
        }
        case 35:
        case 36:
        case 37:
        case 38:{
            return 80;
        }
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
            return 81;   
        case 48:
        case 49:
        case 50:
            return 81; 
        case 52: 
            return 82; 
        case 74:{
            return 86;
        }
        case 78: {
            return 87;
        }
        case 53: {
            return 88;
        }
        }
        // Same value as the explicit cases for scenes 0 and 35 to 38, so those scenes and unlisted
        // ones give the same result.
        return 80;
    }
    /**
     * Turns a background id from getBkId into a map id from 0 to 9, with each of the ten ids 80 to
     * 89 getting its own value. Chained example: scene 9 goes to 82 and then 2; scene 15 goes to
     * 89 and then 9; unlisted scene 99 goes to 80 and then 6.
     */
    public static final int getMapId(int bkId) {
        switch (bkId) {
        case 80:{
            return 6;
        }
        case 82:{
            return 2;
        }
        case 81:{
            return 0;
        }
        case 83:{
            return 1;
        }
        case 87:{
            return 7;
        }
        case 88:{
            return 8;
        }
        case 86:
            return 5;
        case 84:
            return 3;
        case 85:
            return 4;
        case 89:{
              return 9;
        }
        }
        // Unknown ids give 0, the same result as background 81, so a caller cannot tell the two
        // apart by the result.
        return 0;
    }
    /**
     * Private constructor: the class has only static members and cannot be instantiated from
     * outside.
     */
    private GameParameter() { }

    /**
     * 读取参数文件中的界面文字，每行一条，行间以回车换行分隔
     */
    public static void loadPlaceName() {
        // Up to 600 lines fit; a text with more lines throws ArrayIndexOutOfBoundsException. init
        // uses the first 356 entries.
        String[] lines = new String[600];
        String text = StreamReader.loadString("/res/parameter.bin", 0);
        int start = 0;
        int end = 0;
        int count = 0;
        // The loop ends only through the last-line branch, which sets end to -1. Each other pass
        // stores one line and moves start past its break.
        while (end >= 0) {
            // Only '\r' is searched for, so a bare \n between two lines does not split them.
            end = text.indexOf('\r', start);
            if (end < 0) {
                // 最后一行
                lines[count] = text.substring(start, text.length());
                // The tail is stored untrimmed and count is not advanced, since nothing follows.
                // For "A\r\nB", the first pass stores "A" and sets start to 3, and the second
                // finds no '\r' and stores "B" in lines[1]. A text ending in \r\n stores an empty
                // last line.
                end = -1;
                continue;
            }
            // Trimming strips spaces and control characters at both ends of every line except the
            // last.
            lines[count] = text.substring(start, end).trim();
            count++;
            // Adding 2 relies on the '\r' being followed by exactly one '\n'; with a one-character
            // break, the first character of the next line would be lost.
            start = end + 2;   // 跳过 "\r\n"
        }
        // Slots past the end of the text stay null, so any fields that init maps to them also stay
        // null.
        init(lines);
        // Dropping the references lets the text and the line array be collected once init has
        // stored the strings.
        lines = null;
        text = null;
    }

    /**
     * 按固定顺序把读到的文字填入各字段
     */
    public static void init(String[] lines) {
        int index = 0;
        SOUND = lines[index++];
        XINLANGWUXIAN = lines[index++];
        PASS = lines[index++];
        ISGAMEOVER = lines[index++];
        ESCAPE_FAIL = lines[index++];
        ROLENAME_LINXI = lines[index++];
        ROLENAME_JINGHUA = lines[index++];
        ROLENAME_SHUIYUE = lines[index++];
        ROLESPEAK = lines[index++];
        ISFUGAI = lines[index++];
        ISDUDANG = lines[index++];
        ISSAVE = lines[index++];
        WUCUNDANG = lines[index++];
        YES = lines[index++];
        NO = lines[index++];
        BACKGAME = lines[index++];
        STOPGAME = lines[index++];
        YUHANG = lines[index++];
        YUZHOU = lines[index++];
        FENGDU = lines[index++];
        SHANGDAO = lines[index++];
        SHENGJI = lines[index++];
        XUEHUI = lines[index++];
        FANGYU = lines[index++];
        TAOPAO = lines[index++];
        RENWU = lines[index++];
        CAIDAN = lines[index++];
        KAI = lines[index++];
        GUAN = lines[index++];
        JIESHUQUMOXIANG = lines[index++];
        SHIYONGQUMOXIANG = lines[index++];
        THINGNAME = lines[index++];
        NUMBER = lines[index++];
        SKILLNAME = lines[index++];
        ZANWUJIENENG = lines[index++];
        NOTHING = lines[index++];
        HECEHNGCHENGGONG = lines[index++];
        QUESHAOCAILIAO = lines[index++];
        XIANYOUCAILIAO = lines[index++];
        HECHENG = lines[index++];
        XITONG = lines[index++];
        FANHUI = lines[index++];
        QUEDING = lines[index++];
        XIEXIA = lines[index++];
        NOLEVEL = lines[index++];
        KONG = lines[index++];
        ZHUANGBEI = lines[index++];
        JIAOYI = lines[index++];
        SHANGREN = lines[index++];
        PRE = lines[index++];
        NEXT = lines[index++];
        MESSAGE = lines[index++];
        for (int k = 0; k < C_BATTLE_INFO.length; k++) {
            C_BATTLE_INFO[k] = lines[index++];
        }
        for (int k = 0; k < C_GAME_INFO.length; k++) {
            C_GAME_INFO[k] = lines[index++];
        }
        for (int k = 0; k < C_GAME_MENU.length; k++) {
            C_GAME_MENU[k] = lines[index++];
        }
        // TITLE_HELP and TITLE_ABOUT are final references, but their elements are still written
        // here.
        for (int k = 0; k < TITLE_HELP.length; k++) {
            TITLE_HELP[k] = lines[index++];
        }
        for (int k = 0; k < TITLE_ABOUT.length; k++) {
            TITLE_ABOUT[k] = lines[index++];
        }
        for (int k = 0; k < TITLES.length; k++) {
            TITLES[k] = lines[index++];
        }
        for (int k = 0; k < _overStrR.length; k++) {
            _overStrR[k] = lines[index++];
        }
        for (int k = 0; k < _overStrL.length; k++) {
            _overStrL[k] = lines[index++];
        }
        for (int k = 0; k < PAGE_PROPERTY.length; k++) {
            PAGE_PROPERTY[k] = lines[index++];
        }
        for (int k = 0; k < THING_TITLES.length; k++) {
            THING_TITLES[k] = lines[index++];
        }
        for (int k = 0; k < RLOE_PROPERTY.length; k++) {
            RLOE_PROPERTY[k] = lines[index++];
        }
        for (int k = 0; k < SHOPTITLES.length; k++) {
            SHOPTITLES[k] = lines[index++];
        }
        for (int k = 0; k < C_GOODS_INFO.length; k++) {
            C_GOODS_INFO[k] = lines[index++];
        }
        for (int k = 0; k < poems.length; k++) {
            poems[k] = lines[index++];
        }
        for (int k = 0; k < LEVLE_UP_ITEM_NAME.length; k++) {
            LEVLE_UP_ITEM_NAME[k] = lines[index++];
        }
        for (int k = 0; k < ITEMNAME.length; k++) {
            ITEMNAME[k] = lines[index++];
        }
        for (int k = 0; k < TILTES.length; k++) {
            TILTES[k] = lines[index++];
        }
        for (int k = 0; k < TILTES1.length; k++) {
            TILTES1[k] = lines[index++];
        }
        for (int k = 0; k < C_INFO.length; k++) {
            C_INFO[k] = lines[index++];
        }
        for (int k = 0; k < HECHENGTITLES.length; k++) {
            HECHENGTITLES[k] = lines[index++];
        }
        for (int k = 0; k < ITEM.length; k++) {
            ITEM[k] = lines[index++];
        }
        // _sceneNames takes 79 lines, from index 156 through 234.
        for (int k = 0; k < _sceneNames.length; k++) {
            _sceneNames[k] = lines[index++];
        }
        for (int k = 0; k < _sceneTips.length; k++) {
            _sceneTips[k] = lines[index++];
        }
        for (int k = 0; k < C_SCENE_INFO.length; k++) {
            C_SCENE_INFO[k] = lines[index++];
        }
        for (int k = 0; k < C_MENU_ITEM.length; k++) {
            C_MENU_ITEM[k] = lines[index++];
        }
        for (int k = 0; k < TITLE.length; k++) {
            TITLE[k] = lines[index++];
        }
        for (int k = 0; k < TITLE1.length; k++) {
            TITLE1[k] = lines[index++];
        }
        for (int k = 0; k < MISSON0.length; k++) {
            for (int j = 0; j < MISSON0[k].length; j++) {
                MISSON0[k][j] = lines[index++];
            }
        }
    }

    public static String SOUND;
    public static String XINLANGWUXIAN;
    public static String PASS;
    public static String ISGAMEOVER;
    public static String ESCAPE_FAIL;
    public static String ROLENAME_LINXI;
    public static String ROLENAME_JINGHUA;
    public static String ROLENAME_SHUIYUE;
    public static String ROLESPEAK;
    public static String ISFUGAI;
    public static String ISDUDANG;
    public static String ISSAVE;
    public static String WUCUNDANG;
    public static String YES;
    public static String NO;
    public static String BACKGAME;
    public static String STOPGAME;
    public static String YUHANG;
    public static String YUZHOU;
    public static String FENGDU;
    public static String SHANGDAO;
    public static String SHENGJI;
    public static String XUEHUI;
    public static String FANGYU;
    public static String TAOPAO;
    public static String RENWU;
    public static String CAIDAN;
    public static String KAI;
    public static String GUAN;
    public static String JIESHUQUMOXIANG;
    public static String SHIYONGQUMOXIANG;
    public static String THINGNAME;
    public static String NUMBER;
    public static String SKILLNAME;
    public static String ZANWUJIENENG;
    public static String NOTHING;
    public static String HECEHNGCHENGGONG;
    public static String QUESHAOCAILIAO;
    public static String XIANYOUCAILIAO;
    public static String HECHENG;
    public static String XITONG;
    public static String FANHUI;
    public static String QUEDING;
    public static String XIEXIA;
    public static String NOLEVEL;
    public static String KONG;
    public static String ZHUANGBEI;
    public static String JIAOYI;
    public static String SHANGREN;
    public static String PRE;
    public static String NEXT;
    public static String MESSAGE;
    /**
     * The array sizes below fix how many lines init reads for each one. The order in init, not the
     * order here, decides which lines each array gets.
     */
    public static String[] C_INFO = new String[5];

    public static String[] poems = new String[5];
    public static String[] LEVLE_UP_ITEM_NAME = new String[4];
    /**
     * Fixed at class load and not touched by init, unlike the text arrays around it.
     */
    public static final String[] ATTRIBUTE_NAME = {
        "", "等级", "经验", "体", "气", "神", "武力", "灵力", "身法", "暴击率", "攻击力", "防御力", "法力系数", "格挡", "命中", "反击", };

public static  String[] _overStrR = new String[7];
public static  String[] _overStrL = new String[10];

    public static String[] ITEMNAME = new String[7];
    
    public static String[] TILTES = new String[2];
    public static String[] TILTES1 = new String[2];

    public static String[] HECHENGTITLES = new String[1];
    public static String[] ITEM = new String[5];

    // 场景名称
    public static String[] _sceneNames = new String[79];

    public static String[] _sceneTips = new String[14];

    public static String[]  C_SCENE_INFO = new String[7];
   
    public static String[] TITLE = new String[4];
    public static String[] TITLE1 = new String[4];
    
    public static String[] SHOPTITLES = new String[5];   
    public static String[] C_GOODS_INFO = new String[10];
    
    public static String[] THING_TITLES = new String[4];
    public static String[] RLOE_PROPERTY = new String[3];
    public static String[] PAGE_PROPERTY = new String[5];

    public static final String[] TITLE_HELP = new String[1];

    public static final String[] TITLE_ABOUT = new String[1];

    public static String[] TITLES = new String[2];

    /**
     * 43 rows of 2 strings, the last block that init fills.
     */
    public static String[][] MISSON0 = new String[43][2];
}
