package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileSet;
import com.obvilio.engine.TileSet;
import com.obvilio.util.ScreenEffects;
import com.obvilio.util.ResourceReader;
import com.obvilio.util.ScreenEffects;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SkillComboScreen {
    private GameDataTables itemData;
    private GameMain gameContext;
    private int textWidth;
    StringBuffer statusText = new StringBuffer("");
    StringBuffer descriptionText = new StringBuffer("");
    private static final int[] NOTICE_COLORS = {11974326, 58918, 2910207, 12866303, 16460544, 11974326, 12866303, 10719302};
    public int state = 0;
    private boolean actionPending;
    private boolean drawReady;
    private boolean closing;
    private int animFrame;
    private int textX, scrollOffset, maxLines, boxX, boxY, boxWidth, boxHeight;
    private int comboX;
    private boolean closingFlag;
    private int drawPhase;
    public static int highlightColor = 2752496;
    /**
     * This is static, so every instance shares the same 30x10 buffer.
     */
    public static int[][] wordBuf = new int[30][10];
    /**
     * These indices run from 0 to 9, one for each column of a 10-int row such as those in
     * equipSlots. A new index at 10 or above would need wider rows.
     */
    private static int COL_COUNT = 0;
    private static int COL_ITEM = 1;
    private static int COL_ATTR_A = 2;
    private static int COL_ATTR_B = 3;
    private static int COL_ATTR_C = 4;
    private static int COL_ATTR_D = 5;
    private static int SLOT_EXTRA_A = 6;
    private static int SLOT_EXTRA_B = 7;
    private static int COL_SOURCE = 8;
    private static int extraValueIndex = 9;
    public int[][] equipSlots = new int[8][10];
    private String description;
    private String[] descLines;
    private int[] infoOffsets;
    private String confirmText;
    private String[] confirmLines;
    private int[] descLineData;
    private static final String[] LEVEL_MEANING = {"\u653b\u51fb\u529b+", "\u9632\u5fa1\u529b+", "\u9b54\u6cd5+", "\u751f\u547d+",
            "@1\u9644\u9b54\u751f\u547d+", "@1\u9644\u9b54\u9b54\u6cd5+", "@1\u9644\u9b54\u9632\u5fa1+", "@1\u9644\u9b54\u653b\u51fb+",
            "@1\u9644\u9b54\u95ea\u907f+", "@1\u9644\u9b54\u7206\u51fb+"};
    private static final String[] GAME_T = {"@3", "@6"};
    StringBuffer descBuilder = new StringBuffer();
    StringBuffer lineBuilder = new StringBuffer();
    StringBuffer textBuffer = new StringBuffer();
    public com.obvilio.engine.TileSet digitSprites;
    public com.obvilio.engine.TileSet buttonSprite;
    public com.obvilio.engine.TileSet fontBase;
    private int cellWidth, cellHeight;
    private int columnCount, gridColumns, cursorPos;
    private int equipHover;
    private int selectedRow;
    private int lastSelItem = -1;
    private int lastHoverSlot = -1;
    private int actionCount = 0;
    private static final String[] equipMenuLabels = {"\u67e5\u770b", "\u88c5\u5907", "\u5206\u89e3", "\u4e22\u5f03", "\u53d6\u6d88"};
    /**
     * The three delta tables run parallel to equipMenuLabels, with five entries each, one per
     * label, and they hold only 0 or -1. Adding a label means adding a value to each table.
     */
    private static final int[] equipMenuDeltaA = {0, -1, -1, 0, 0};
    private static final int[] equipMenuDeltaB = {0, -1, -1, -1, 0};
    private static final int[] equipMenuDeltaC = {0, 0, -1, -1, 0};
    private int actionCursor;
    private static final String[] unequipMenuLabels = {"\u67e5\u770b", "\u5378\u4e0b", "\u53d6\u6d88"};
    private int actionMenuX;
    private int comboLevel, comboPoints, remainingUses;
    private int listX, listY, listWidth;
    private int infoBoxX, infoBoxY;
    public int selectedIndex;
    private int listOffset;
    public int listCount;
    private int listTop;
    public int strength = 25;
    public int visibleRows = 6;
    public int pageStep = 1;
    public int pageSize = 10;
    private static final String[] SUIT_NAMES = {"\u706b\u4e91\u5957\u88c5", "\u51b0\u9b44\u5957\u88c5",
            "\u98ce\u96f7\u5957\u88c5"};
    /**
     * There is one row for each of the three SUIT_NAMES entries. Within a row the values step by
     * 8, so row i holds 5+i, 13+i, 21+i and 29+i; row 1, for example, is 6, 14, 22, 30.
     * fireCloudOffsets also has three rows.
     */
    private int[][] fireCloudSlots = {{0x5, 0xD, 0x15, 0x1D}, {0x6, 0xE, 0x16, 0x1E},
            {0x7, 0xF, 0x17, 0x1F}},
    fireCloudOffsets = {{0, 0}, {1, 0}, {2, 0}};
    private boolean isFireCloudActive;
    private int suitIndex;
    private int suitPieceCount;
    private int comboCount = 0;
    private int camX;
    private int camY;
    private int camShift;
    private int areaWidth2;
    private int areaHeight2;
    private int areaX;
    private int areaY;
    private int cursorFrame = 1;
    private StringBuffer leftPreview = new StringBuffer(" ");
    private StringBuffer rightPreview = new StringBuffer(" ");
    private int previewIndex;
    public int[][] attrTable = new int[2][10];
    private static final String[] menuLabels = {"\u67e5\u770b", "\u8bbe\u7f6e", "\u4e22\u5f03", "\u53d6\u6d88"};
    private int idleTimer;
    private int[][] cooldowns = {{0, 0, 0}, {0, 0, 0}};
    private int attachPage;
    private static final String[] enchantMenuLabels = {"\u67e5\u770b", "\u9644\u9b54", "\u53d6\u6d88"};
    private int actionTimer;
    public int activeSlot;
    // the screen openMenu(int) opened (3 the enchanter, 4 the warp list): the enchant pieces' activeSlot, kept
    // apart from the combo set index of the same name
    private int menuSlot;
    private int[] attachItems;
    private int attachIndex;
    private int[] attachBuf;
    private int costFlag;
    int lastDrawn;
    private static final String[] TAB_LABELS = {"\u8d2d\u4e70", "\u51fa\u552e"};
    int boxWidth4 = 150;
    int boxHeight3 = 150;
    private int lastSelected = -1;
    public int[][] cells = new int[15][10];
    public int dialogWidth = 150;
    public int panelHeight = 235;
    private int itemWidth = 22;
    private int itemHeight = 22;
    /**
     * Instance initializers run top to bottom, so dialogWidth and panelHeight must stay declared
     * above this line or they would read as 0. Subtraction binds tighter than the shift, so this
     * is (240 - 150) >> 1 = 45, which centres a 150-wide panel in 240.
     */
    int panelX = 240 - dialogWidth >> 1;
    /**
     * (320 - 235) >> 1 = 85 >> 1 = 42; the shift floors, so the odd pixel is dropped.
     */
    int panelY = 320 - panelHeight >> 1;
    /**
     * HEADER_HEIGHT is static and is already 28 here, even though it is declared further down.
     * With panelY at 42 this gives 42 + 28 + 15 = 85.
     */
    int contentY = panelY + SkillComboScreen.HEADER_HEIGHT + 15;
    private static int PANEL_BORDER = 2;
    private static int HEADER_HEIGHT = 28;
    int hoverIndex = 0;
    int pendingAction = 0;
    String tipText = null;
    String titleText = null;
    int actionState;
    int hintY;
    int hintOffset = 0;
    int confirmed;
    private StringBuffer hintBuffer = new StringBuffer();
    int hintHeight;
    int pageCount = 0;
    int arrowX;
    int arrowLeftX;
    int arrowRightX;
    int arrowTopY;
    int arrowBottomY;
    int arrowPhase = 0;
    int dragSpeed = 9;
    int descItem;
    int dragIndex = 0;
    private boolean blinkOn;
    private byte slotBlinkTimer;
    private int dragCount;
    private int[] dragBuffer = new int[4];
    int cursorX;
    int cursor = 0;
    private String currentName;
    public int areaHeight;
    public int areaWidth;
    public int confirmTextX;
    public int textY;
    private static final String[] detailLabels = {"\u67e5\u770b\u8be6\u60c5", "\u653e\u5f03\u4efb\u52a1"};
    int cursorY;
    public int bonusCount = 0;
    int costTotal = 0;
    int colOffset = 0;
    /**
     * These are copies of the GameMain values taken when the instance is built, so a later change
     * to those static fields does not reach this array. attributeValues holds eight entries that
     * line up with these positions.
     */
    public int[] attributeIndexes = {GameMain.statLife, GameMain.statMagic, GameMain.statDefense, GameMain.statAttack,
            GameMain.statEnchantLife, GameMain.statEnchantMagic, GameMain.statEnchantDefense, GameMain.statEnchantAttack};
    public int[] attributeValues = new int[8];
    private static final String[] skillDescriptions = {"\u6bcf\u70b9\u4f53\u8d28\u589e\u52a010\u70b9\u751f\u547d\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u529b\u91cf\u589e\u52a03\u70b9\u653b\u51fb\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u654f\u6377\u589e\u52a04\u70b9\u9632\u5fa1\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002",
            "\u6bcf\u70b9\u609f\u6027\u589e\u52a012\u70b9\u6cd5\u529b\u3002\u6bcf\u53472\u7ea7\u83b7\u5f971\u70b9\u6280\u80fd\u70b9\uff0c\u53ef\u4ee5\u5230\u6751\u9547\u5185\u627e\u6280\u80fd\u5e08\u5347\u7ea7\u62db\u5f0f\u3002"};
    public int gemLimit = 2;
    public int[] activeSlots = {-1, -1};
    public int[] selectedItems = {0};
    private int equipSlot;
    private int selectedEquip = -1;
    private int equipCursor = 0;
    private int descTextX, descTextWidth;
    private int messageIndex;
    private int maxMapX, maxMapY;
    private int messageOffset;
    private int editSlot;
    private int cooldown;
    private int residualDamage;
    public int coins;
    private int lastResult;
    private int skillPoint;
    private int[] readyPair = new int[2];
    private int readyTotal;
    /**
     * Unlike the other text tables this one is not final. Entries are addressed by position, so
     * inserting one shifts every later index.
     */
    private static String[] messageTexts = {"\u6b64\u7269\u54c1\u4e0d\u53ef\u88c5\u5907\uff01",
            "\u786e\u5b9a\u8981\u5206\u89e3\u6b64\u88c5\u5907\u5417\uff1f",
            "\u7279\u6b8a\u88c5\u5907\u4e0d\u53ef\u5206\u89e3\uff01", "\u786e\u5b9a\u8981\u4e22\u5f03\u5417\uff1f",
            "\u7279\u6b8a\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03\uff01", "\u80cc\u5305\u5df2\u6ee1\uff01", "",
            "\u6740\u622e\u503c\u4e0d\u8db3\uff0c\u4e0d\u80fd\u653e\u7f6e\uff01",
            "\u5378\u4e0b\u6b64\u62db\u5f0f\u5417\uff1f", "\u8bf7\u6309\u987a\u5e8f\u7f16\u8f91",
            "\u6740\u622e\u503c\u4e0d\u8db3\uff0c\u4e0d\u80fd\u63d2\u5165\uff01",
            "\u62db\u5f0f\u680f\u5df2\u6ee1\uff0c\u4e0d\u80fd\u63d2\u5165\uff01",
            "\u6280\u80fd\u4e0d\u80fd\u4e3a\u7a7a\uff01", "\u4e0d\u53ef\u5bf9\u6b64\u7269\u54c1\u9644\u9b54\uff01",
            "\u662f\u5426\u8986\u76d6\u5df2\u6709\u9644\u9b54\uff1f", "\u9644\u9b54\u6210\u529f\uff01",
            "\u91d1\u94b1\u4e0d\u8db3\uff01", "\u8d2d\u4e70\u6210\u529f\uff01",
            "\u4e3b\u7ebf\u4efb\u52a1\u4e0d\u53ef\u653e\u5f03\uff01", "\u6b64\u683c\u5c1a\u672a\u5f00\u542f\uff01",
            "\u8981\u66ff\u6362\u6211\u7684\u5927\u62db\u5417\uff1f", "\u5378\u4e0b\u6b64\u5957\u62db\u5417\uff1f",
            "\u5269\u4f59\u6280\u80fd\u70b9\u6570\u4e0d\u8db3\uff01",
            "\u524d\u4e00\u7ea7\u62db\u5f0f\u5c1a\u672a\u4e60\u5f97\uff01",
            "\u5c1a\u672a\u4e60\u5f97\u6b64\u62db\u5f0f\uff01", "\u65e0\u9700\u5347\u7ea7\uff01",
            "\u4fdd\u5b58\u6211\u7684\u5927\u62db\uff1f", "\u4eba\u7269\u7b49\u7ea7\u4e0d\u591f",
            "\u4fdd\u5b58\u5f53\u524d\u5957\u62db\uff1f", "\u51fa\u552e\u6210\u529f\uff01",
            "\u7279\u6b8a\u7269\u54c1\u4e0d\u53ef\u51fa\u552e", "\u4efb\u52a1\u63d0\u793a\u5df2\u5f00\u542f",
            "\u4efb\u52a1\u63d0\u793a\u5df2\u5173\u95ed", "\u9644\u9b54\u7c7b\u578b\u4e0d\u7b26\u5408\uff01",
            "\u80cc\u5305\u7a7a\u4f4d\u4e0d\u8db3\uff01"};
    private static final String[] promptMessages = {"\u606d\u559c\u5347\u7ea7\uff01\u8bf7\u52a0\u70b9",
            "\u8bf7\u6d4f\u89c8\u4efb\u52a1\u8be6\u60c5", "\u8bf7\u88c5\u5907"};
    public int activeIndex;
    // 每个槽位：0-7 为技能数值，8 为技能编号（-1 表示空位），9 为附加值
    public int[][] slotGrid = new int[11][10];
    public int dirty;
    /**
     * final fixes only the reference, so a write into an element changes it for every instance.
     * Its eight -1 entries match the length of slotBuffer and otherBuffer.
     */
    private static final int[] EMPTY_SLOTS = {-1, -1, -1, -1, -1, -1, -1, -1};
    private int[] slotBuffer = new int[8];
    private int[] otherBuffer = new int[8];
    private boolean enabled = false;
    private boolean customMode = false;
    private int actionOffset = 0;
    private int tableIndex = 0;
    private int offsetA;
    private int offsetB;
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    public int mapScroll = 0;
    public com.obvilio.engine.SpriteData effectSprite;
    public int effectX = 0;
    public int effectY = 0;
    private boolean fading = false;
    private int fadeStep = 0;
    private int fadeFrom;
    private int fadeTo;
    private boolean flashing = false;
    private int flashStep = 0;
    private boolean shaking = false;
    private int shakeStep = 0;
    private boolean scrolling = false;
    private int scrollPos = 0;
    private int scrollLimit = 40;
    private int[] mapMarks = new int[5];
    private int mapCursorX;
    private int mapCursorY;
    /**
     * This table runs parallel to MAP_LABEL_POINTS. Both have 23 entries with {0, 0} at indices 14
     * and 17, so an edit to one needs the matching edit in the other. mapVisited holds 25 flags.
     */
    private static final int[][] MAP_POINTS = {{186, 137}, {178, 100}, {157, 67}, {114, 66}, {87, 82}, {115, 140}, {28, 91},
            {44, 130}, {72, 8}, {188, 51}, {131, 31}, {30, 40}, {79, 53}, {172, 87}, {0, 0}, {108, 17}, {188, 15},
            {0, 0}, {143, 128}, {131, 107}, {83, 119}, {37, 139}, {57, 73}};
    private static final int[][] MAP_LABEL_POINTS = {{165, 113}, {184, 86}, {134, 47}, {105, 79}, {47, 86}, {76, 130}, {7, 65},
            {30, 111}, {42, 3}, {161, 33}, {129, 8}, {15, 21}, {55, 34}, {174, 68}, {0, 0}, {94, 5}, {158, 4}, {0, 0},
            {139, 113}, {98, 106}, {66, 103}, {47, 132}, {36, 56}};
    private int mapIndex;
    public int[] mapVisited = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Entries 0 and 1 hold the same text, so groups that list both differ only by position.
     */
    private static String[] actionLabels = {"\u8bbe\u7f6e\u4e3a", "\u8bbe\u7f6e\u4e3a", "\u79bb\u5f00", "\u7f16\u8f91",
            "\u6e05\u7a7a", "\u8bbe\u7f6e", "\u63d2\u5165", "\u5220\u9664"};
    /**
     * Each group lists indices into actionLabels in the range 0 to 7, and every group ends with 2.
     */
    private static int[][] actionGroups = {{0, 1, 2}, {0, 1, 3, 4, 2}, {5, 6, 7, 2}};
    private boolean isActionEnabled;
    private int actionIndex;
    private int actionStep;
    private int actionResult;
    private int actionMode;
    private boolean customActionMode;
    private int actionTarget;
    private int[] actionBuffer = new int[8];
    private int tutorialRow;
    private int eventCount;
    private int eventState = 0;
    private StringBuffer actionText;
    private static final int[] HINT_IDS = {80, -1, 254, 246, 256, -1, 275, 207, -1, -1, -1, -1, -1};
    private int tutorialStep;
    private int tutorialLine;
    private int tutorialX;
    private int tutorialY;
    private boolean busy;
    public boolean tutorialRunning;
    public int tutorialIndex;
    private int startB;
    /**
     * Its eleven entries match the row count of slotGrid and savedSlotGrid.
     */
    private int[] slotStatus = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private int[] pairStatus = {-1, -1};
    public int[][] savedSlotGrid = new int[11][10];
    private int scriptPos;
    private int scriptWait;
    private boolean scriptRunning;
    private int[][] recipeTable;
    /**
     * Rows are two or three ints long, so a reader must check the row length before taking the
     * third element. suitTutorialScript uses the same row forms. Both are instance arrays, so each
     * screen gets its own copy.
     */
    private int[][] comboTutorialScript = {{6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 2}, {4, 0}, {2, 5},
            {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 4}, {5, 12}, {2, 5}, {6, 5}, {2, -11, 5}, {2, -12, 6}, {3, 2, 7}, {1, 0},
            {2, 5}, {6, 11}, {6, 12}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 13}, {4, 1}, {2, 5},
            {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 17}, {5, 0}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0}, {6, 14}, {3, 2, 15},
            {1, 1}, {2, 5}, {2, -11, 16}};
    private int[][] suitTutorialScript = {{6, 10}, {3, 2, 0}, {0, 0}, {2, 5}, {3, 2, 1}, {1, 2}, {2, 5}, {3, 2, 2}, {4, 0}, {2, 5},
            {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 20}, {5, 0}, {2, 5}, {3, 2, 18}, {4, 1}, {2, 5}, {3, 2, 3}, {1, 0},
            {2, 5}, {3, 2, 21}, {5, 12}, {2, 5}, {3, 2, 19}, {4, 2}, {2, 5}, {3, 2, 3}, {1, 0}, {2, 5}, {3, 2, 22},
            {5, 10}, {2, 5}, {6, 5}, {2, -11, 5}, {7, 0}, {6, 23}, {3, 2, 15}, {1, 1}, {2, 5}, {2, -11, 16}};
    /**
     * This table has 24 entries, indices 0 to 23.
     */
    private static final String[] tutorialTexts = {"\u8bf7\u4ece<\u6211\u7684\u5927\u62db>\u5f00\u59cb<\u7f16\u8f91>\u3002",
            "\u5148\u8fdb\u884c<\u7f16\u8f91>\u5427\u3002",
            "\u8bf7\u4ece\u7b2c\u4e00\u683c\u5f00\u59cb<\u8bbe\u7f6e>\u3002",
            "\u8bf7\u5148\u9009\u62e9<\u8bbe\u7f6e>\u3002", "\u5148\u7f16\u4e00\u62db<\u5954\u96f7\u638c>\u5427\u3002",
            "\u5957\u62db\u7f16\u8f91\u5b8c\u6210\uff0c\u8bf7\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u5e76\u4fdd\u5b58\u5957\u62db\u3002",
            "\u867d\u7136\u6709\u4e9b\u7b80\u5355\uff0c\u4f46\u8fd8\u662f\u5148\u4fdd\u5b58\u4e0b\u6765\u5427\u3002",
            "\u5957\u62db\u5df2\u7ecf\u7f16\u597d\u4e86\uff0c\u8bbe\u7f6e\u4e3a<\u84dd\u8272\u5957\u62db>\u540e\u5c31\u80fd\u5728\u6e38\u620f\u4e2d\u4f7f\u7528\u4e86\u3002",
            "\u571f\u5730\u90fd\u7b49\u5f97\u4e0d\u8010\u70e6\u4e86\uff0c\u5feb\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\uff0c\u7ed9\u571f\u5730\u770b\u770b\u4f60\u7684<\u5954\u96f7\u638c>\u5427\u3002",
            "\u8bf7\u6309\u63d0\u793a\u64cd\u4f5c\uff01",
            "\u8bf7\u4ece<\u6211\u7684\u5927\u62db>\u5f00\u59cb<\u7f16\u8f91>\u3002",
            "\u7f16\u4e00\u4e2a\u5355\u62db\u5f88\u7b80\u5355\u5427\uff0c\u73b0\u5728\u518d\u8bd5\u8bd5<\u8bbe\u7f6e><\u6740\u732a\u5200>\u5230\u5957\u62db\u91cc\u5427\uff01",
            "\u8bf7\u9009\u62e9<\u6211\u7684\u5927\u62db>\u3002",
            "\u7b2c\u4e8c\u683c\u8fd8\u7a7a\u7740\u5462\uff0c\u53bb\u7b2c\u4e8c\u683c<\u8bbe\u7f6e>\u5427\uff01",
            "\u606d\u559c\u4f60\u9886\u609f\u4e86\u5343\u5e74\u6765\u65e0\u4eba\u53c2\u900f\u7684\u795e\u6280<\u4e00\u65a9\u5c01\u795e>\uff0c\u8bbe\u7f6e\u5728<\u7ea2\u8272\u5957\u62db>\u4f4d\u7f6e\u5373\u53ef\u5728\u6e38\u620f\u4e2d\u4f7f\u7528\uff01",
            "\u8fd9\u91cc\u5df2\u7ecf\u6709\u4e00\u62db\u4e86\uff0c\u8fd8\u662f\u8bbe\u7f6e\u5728<\u7ea2\u8272\u5957\u62db>\u4f4d\u7f6e\u5427\u3002",
            "\u5957\u62db\u7f16\u8f91\u5b8c\u6210\uff0c\u53ef\u4ee5\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\u8bd5\u8bd5\u4e86\u3002",
            "<\u6740\u732a\u5200>\u8fd8\u6ca1\u7528\u8fc7\u5462\uff0c\u8bd5\u8bd5\u770b\u5427\uff01",
            "\u8bf7\u4ece\u7b2c\u4e8c\u683c\u5f00\u59cb<\u8bbe\u7f6e>\u3002",
            "\u8bf7\u4ece\u7b2c\u4e09\u683c\u5f00\u59cb<\u8bbe\u7f6e>\u3002",
            "\u7f16\u4e00\u62db<\u6740\u732a\u5200>\u5427\u3002", "\u7f16\u4e00\u62db<\u5954\u96f7\u638c>\u5427\u3002",
            "\u7f16\u4e00\u62db<\u4e09\u6627\u706b>\u5427\u3002",
            "\u606d\u559c\u4f60\u9886\u609f\u4e86\u5343\u5e74\u6765\u65e0\u4eba\u53c2\u900f\u7684\u795e\u6280<\u70c8\u706b\u71ce\u539f>\uff0c\u8bbe\u7f6e\u5728<\u7ea2\u8272\u5957\u62db>\u4f4d\u7f6e\u5373\u53ef\u5728\u6e38\u620f\u4e2d\u4f7f\u7528\uff01"};

    /**
     * Every field initializer above, including the panel geometry and the GameMain reads in
     * attributeIndexes, has already run when this body starts. itemData is built from the stored
     * gameContext after it is assigned.
     */
    public SkillComboScreen(GameMain gameContext) {
        this.gameContext = gameContext;
        itemData = new GameDataTables(this.gameContext);
    }

    StringBuffer oribuff = new StringBuffer("");
    StringBuffer posbuff = new StringBuffer("");
    private static final int[] attributeColors;
    private int visibleLines;
    public SpriteData animData;
    private int detailIndex;
    // Row layout of a slot table: stat values in columns 2..5, charm id in 8, charm value in 9.
    private static int firstStatColumn = 2;
    private static int lastStatColumn = 5;
    private static int charmColumn = 8;
    private static int charmValueColumn = 9;
    private int scrollTarget;
    private static final int UP     = 4;
    private static final int DOWN   = 8;
    private static final int SELECT = 16;
    private static final int FIRE   = 65536;
    private static final int BACK   = 131072;
    private static int idxStatDef = 2;
    private static int idxStatAtk = 3;
    private static int idxStatSlots = 4;
    private static int idxStatHp  = 5;
    private static int idxDynamicCur = 7;
    private static int idxFlags = 8;
    private static int idxValue   = 9;
    private int     animX;
    private int     animW;
    private int     animY;
    private int     animH;
    private int   descBoxHeight;
    private int   descBoxWidth;
    private int               boxBottom;
    public int scrollY;
    public int   scrollDelay;
    private int scrollStep;
    public int vitality = 6;
    public int agility = 1;
    public int spirit = 10;
    private String itemDescription;
    private int infoBoxWidth;
    private int bagUsed;
    int blinkTimer = 0;
    private boolean isEventActive;
    public static int textColor = 2752496;
    // 物品栏各列的索引
    private static int colCount = 0;
    private static int colItem = 1;
    private static int colBonusA = 2;
    private static int colBonusB = 3;
    private static int colBonusC = 4;
    private static int colBonusD = 5;
    private static int colEnchant = 8;
    private String shortageText;
    private int gridState;
    private int page = 0;
    private int scrollStart;
    private int selectedSlot;
    private int[] recipes;
    private int recipeIndex;
    private int[] missing;
    private int replaceFlag;
    int subPage = 0;
    // 0=选项卡, 1=购买, 2=出售
    int tabIndex;
    int tabWidth = 150;
    int tabHeight = 150;
    public int panelWidth = 150;
    private int rowHeight = 22;
    int gridTop = panelY + SkillComboScreen.HEADER_HEIGHT + 15;
    private static int rowGap = 2;
    private int mode;
    public int petMode, unlockedSlots, charge, listScroll;
    // 0=购买道具, 其余为升级招式
    int buyState = 0;
    String confirmPrompt = null;
    int sellState;
    int quantity = 0;
    public int confirmHeight;
    public int confirmWidth;
    public int confirmX;
    public int confirmY;
    private static int borderSize = 2;
    int detailScroll = 0;
    private int textBlockWidth;
    public int drawStep = 0;
    private boolean detailMode;
    private int scrollLine;
    private String[] descriptionLines;
    private String[] messageLines;
    private int slotAnimTick;
    private int slotSubIndex;
    private int comboBoxX;
    private int comboBoxY;
    private int comboBoxWidth;
    private int comboBoxOffset;
    String message = null;
    int selectedTask;
    int taskCursor = 0;
    private int statCursor;
    int iconHeight;
    int statsInitialized = 0;
    public int taskHintOn = 0;
    int taskTextReady = 0;
    int abandonTextReady = 0;
    public int[] statLabels = {GameMain.LABEL_LEFT_FIRST, GameMain.LABEL_LEFT_SECOND, GameMain.LABEL_LEFT_THIRD,
            GameMain.LABEL_LEFT_FOURTH, GameMain.LABEL_RIGHT_FIRST, GameMain.LABEL_RIGHT_SECOND,
            GameMain.LABEL_RIGHT_THIRD, GameMain.LABEL_RIGHT_FOURTH};
    public int[] statValues = new int[8];
    public int slotCapacity = 2;
    // row of slotGrid used by each of the two slots, -1 when empty
    public int[] equippedSlots = {-1, -1};
    private int blinkTick = 0;
    private int highlightRow;
    private int mapViewX;
    private int mapViewY;
    private int mapScaleShift;
    private int mapViewWidth;
    private int mapViewHeight;
    private int mapScreenX;
    private int mapScreenY;
    private int mapScrollStep;
    public int mapMode;
    private int mapMinX;
    private int mapMaxX;
    private int mapMinY;
    private int mapMaxY;
    private int promptWidth;
    private boolean viewOnly;
    private String promptText;
    private String[] promptLines;
    // minimap: world origin, scale shift, size and screen position
    private int mapOriginX;
    private int mapOriginY;
    private int mapScale;
    private int mapWidth;
    private int mapHeight;
    private int mapLeft;
    private int mapTop;
    private int[] activeSlotBuffer = new int[8];
    private int[] otherSlotBuffer = new int[8];
    private boolean bannerVisible = false;
    private int bannerFrame = 0;
    private int bannerAnim = 0;
    private int bannerY = 0;
    private int bannerPhase;
    private int bannerHold;
    public int pendingHeal = 0;
    public int pendingMana = 0;
    public int pendingBonus = 0;
    public int healFrame = 0;
    public int manaFrame = 0;
    private boolean hitEffectActive = false;
    private int hitFrame = 0;
    private int hitX;
    private int hitY;
    private boolean healEffectActive = false;
    private int healEffectFrame = 0;
    private boolean manaEffectActive = false;
    private int manaEffectFrame = 0;
    private boolean switchEffectActive = false;
    private int switchFrame = 0;
    private int switchX = 40;
    private int warpCount;
    private int warpSelection;
    private int markerBlink;
    private int actionMenuY;
    private int eventIndex;
    private int eventTimer;
    private int readyIndex;
    private int[] readySlots = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public int[][] savedGrid = new int[11][10];



  /**
   * Splits text into lines that fit the given width. "@x" starts a colored
   * span with color code x, '|' or '$' ends it, '&' forces a line break. The
   * span positions are recorded in posbuff.
   */
  public final String[] wrapLines(String text, Font font, int maxWidth) {
    if (text == null) {
      return null;
    }
    this.oribuff.delete(0, this.oribuff.length());
    this.posbuff.delete(0, this.posbuff.length());
    this.textWidth = 0;

    String additional = "\u597d";
    // Reserves the width of one sample character because each line is measured before its last
    // character is added, so a line may run one character past the limit.
    maxWidth = maxWidth - font.stringWidth(additional);
    int totalLength = text.length();
    int j2 = font.substringWidth(text, 0, totalLength);
    // Upper bound on the line count: total width over usable width plus one, plus one per '&'. For
    // example, width 500 with usable width 140 gives 500/140+1 = 4 lines before any '&'. Unused
    // entries are trimmed at the end.
    int i2 = j2 / maxWidth + 1;
    for (int k2 = 0; k2 < text.length(); k2++) {
      if (text.charAt(k2) == '&') {
        i2++;
      }
    }

    String[] result = new String[i2];
    int lineIndex = 0;
    int linePos = 0;
    int columnIndex = 0;
    int colPos = 0;

    this.oribuff.append(text);
    int currentChar = 0;
    int checked = 0;

    for (;;) {
      if (columnIndex <= totalLength) {
        label149: for (;;) {
          if (columnIndex < totalLength) {
            currentChar = this.oribuff.toString().charAt(columnIndex);
            if (currentChar == '@') {
              // Records "@-code-line-column-". The column is relative to the start of the current
              // line, which is the form fillShortage and drawTextLines expect. The two markup
              // characters are then removed from the buffer.
              this.posbuff.append("@").append("-")
                  .append(this.oribuff.toString().charAt(columnIndex + 1))
                  .append("-").append(lineIndex).append("-")
                  .append(columnIndex - linePos).append("-");

              this.oribuff.delete(columnIndex, columnIndex + 2);
              totalLength = this.oribuff.length();
            }
            if (columnIndex < totalLength
                && (this.oribuff.toString().charAt(columnIndex) == '|'
                    || this.oribuff.toString().charAt(columnIndex) == '|'
                    || this.oribuff.toString().charAt(columnIndex) == '$')) {
              this.posbuff.append(lineIndex).append("-")
                  .append(columnIndex - linePos).append("-");
              this.oribuff.delete(columnIndex, columnIndex + 1);
              totalLength = this.oribuff.length();
              // Steps back so the character that shifted into the deleted position is measured on
              // the next pass and not skipped.
              if (columnIndex >= 0) {
                columnIndex--;
              }
            }

            if (columnIndex < totalLength
                && this.oribuff.toString().charAt(columnIndex) == '&') {
              this.oribuff.delete(columnIndex, columnIndex + 1);
              currentChar = this.oribuff.length();
              // The '&' is removed and the line is emitted at once. The next line starts at the
              // character that followed it.
              columnIndex++;
              break;
            }
          }
          int lineWidth = font.substringWidth(this.oribuff.toString(), linePos,
              columnIndex - linePos);
          columnIndex++;

          if ((lineWidth <= maxWidth) && (columnIndex <= totalLength)) {
            continue;
          }
          break label149;
        }
        result[lineIndex] = this.oribuff.toString().substring(linePos,
            columnIndex - 1);
        if (this.textWidth < font.stringWidth(result[lineIndex])) {
          this.textWidth = font.stringWidth(result[lineIndex]);
        }

        totalLength = this.oribuff.length();
        if (columnIndex > totalLength) {
          lineIndex++;
          break;
        }
        // The character that overflowed is excluded from this line and starts the next one, so
        // nothing is dropped.
        columnIndex = linePos = columnIndex - 1;
        lineIndex++;
      } else {
        break;
      }
    }
    if (lineIndex < result.length) {
      String[] targetResult = new String[lineIndex];
      for (colPos = 0; colPos < lineIndex; colPos++) {
        targetResult[colPos] = result[colPos];
      }
      return targetResult;
    }
    return result;
  }

  /** Like wrapLines, but only '&' is treated as markup (a forced line break). */
  public final String[] wrapLinesAlt(String text, Font font, int maxWidth) {
    if (text == null) {
      return null;
    }
    this.oribuff.delete(0, this.oribuff.length());
    this.posbuff.delete(0, this.posbuff.length());
    this.textWidth = 0;

    String space = "\u597d";
    maxWidth = maxWidth - font.stringWidth(space);
    int totalLength = text.length();
    int j2 = font.substringWidth(text, 0, totalLength);
    int i2 = j2 / maxWidth + 1;

    for (int k2 = 0; k2 < text.length(); k2++) {
      if (text.charAt(k2) == '&') {
        i2++;
      }
    }

    String[] result = new String[i2];
    int index = 0;
    int linePos = 0;
    int columnIndex = 0;
    int i10 = 0;

    this.oribuff.append(text);
    int checked = 0;

    do {
      if (columnIndex > totalLength) {
        break;
      }
      if (columnIndex < totalLength
          && this.oribuff.toString().charAt(columnIndex) == '&') {
        this.oribuff.delete(columnIndex, columnIndex + 1);
        checked = this.oribuff.length();
        columnIndex++;
      } else {
        int lineWidth = font.substringWidth(this.oribuff.toString(), linePos,
            columnIndex - linePos);
        columnIndex++;
        if ((lineWidth <= maxWidth) && (columnIndex <= totalLength))
          continue;
      }

      result[index] = this.oribuff.toString().substring(linePos,
          columnIndex - 1);
      if (this.textWidth < font.stringWidth(result[index])) {
        this.textWidth = font.stringWidth(result[index]);
      }

      totalLength = this.oribuff.length();
      if (columnIndex > totalLength) {
        index++;
        break;
      } else {
        columnIndex = linePos = columnIndex - 1;
        index++;
      }

    } while (true);
    if (index < result.length) {
      String[] targetResult = new String[index];
      for (i10 = 0; i10 < index; i10++) {
        targetResult[i10] = result[i10];
      }
      return targetResult;
    }
    return result;
  }

  /**
   * Parses the spans recorded by wrapLines into groups of five values:
   * color code, start line, start column, end line, end column.
   */
  public final int[] getCounts() {
    int[] counts;
    // posbuff holds "@-c-L-C-L2-C2-" per span. Each pass skips to the next '-' and reads up to the
    // following one. Every '@' span must have been closed by '|' or '$', otherwise fewer than five
    // fields follow it.
    String tempString = this.posbuff.toString();
    int i1 = 0;
    int j1 = 0;
    for (int k1 = 0; k1 < tempString.length(); k1++) {
      if (tempString.charAt(k1) == '@') {
        i1++;
      }
    }
    counts = new int[i1 * 5];
    while (j1 < i1) {
      for (int l1 = 0; l1 < 5; l1++) {
        tempString = tempString.substring(tempString.indexOf("-") + 1,
            tempString.length());
        int i2 = tempString.indexOf("-");
        // The color code is a single character parsed as an integer, so only 0-9 are valid codes.
        counts[j1 * 5 + l1] = Integer.parseInt(tempString.substring(0, i2));
        tempString = tempString.substring(i2, tempString.length());
      }
      // Drops the '-' left before the next "@" group.
      tempString = tempString.substring(1, tempString.length());
      j1++;
    }
    return counts;
  }

  public final boolean drawTextLines(Graphics g, String[] texts, int x1, int y1, int w1,
      int h1, int drawIndex, int scrollPosition, boolean isScrollDraw,
      int drawState, int[] drawset, int fontColor) {
    if (texts == null)
      return false;
    if (isScrollDraw) {
      // Scrolling only applies when there are more lines than fit in visibleLines.
      isScrollDraw = texts.length > this.visibleLines;
    }

    // Resets to the full 240x320 screen before narrowing, so a clip left by earlier drawing cannot
    // shrink this area.
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setClip(x1, scrollPosition, w1, h1);
    for (int i1 = drawIndex; i1 < texts.length; i1++) {
      if (isScrollDraw && (scrollPosition != y1)) {
        if ((y1 + (i1 - drawIndex + 1) * g.getFont().getHeight() < scrollPosition)
            || (y1 + (i1 - drawIndex) * g.getFont().getHeight() > scrollPosition
                + h1)) {
          if ((i1 == texts.length - 1)
              && (y1 + (i1 - drawIndex + 1) * g.getFont().getHeight() < scrollPosition)) {
            // Returns true once the last line lies entirely above the viewport, meaning the text
            // has scrolled past its end.
            return true;
          }
          continue;
        }
      } else if ((i1 - drawIndex + 1) * g.getFont().getHeight() > h1) {
        // Without scrolling, drawing stops at the first line that would overflow the box height.
        return false;
      }
      int[] drawSet = null;
      if (drawset == null) {
        if (drawState == 0) {
          // drawState 0 uses the spans of infoOffsets; any other value uses descLineData.
          drawSet = this.fillShortage(i1, this.infoOffsets);
        } else {
          drawSet = this.fillShortage(i1, this.descLineData);
        }
      } else {
        drawSet = this.fillShortage(i1, drawset);
      }

      int textStart = 0;
      int offset = 0;
      int stage = 0;
      int ny2 = y1 + (i1 - drawIndex) * g.getFont().getHeight();
      if (drawSet != null) {
        int j2 = drawSet.length / 3;
        for (int k2 = 0; k2 < j2; k2++) {
          stage = drawSet[k2 * 3 + 1];
          int i3 = drawSet[k2 * 3 + 2];
          if (stage != 0) {
            g.setColor(fontColor);
            g.drawString(texts[i1].substring(textStart, stage), x1 + offset, ny2,
                0);
            offset += g.getFont()
                .stringWidth(texts[i1].substring(textStart, stage));
          }
          if (i3 == -1) {
            // the colored span continues past the end of this line
            drawTab(g, drawSet[k2 * 3]);
            g.drawString(texts[i1].substring(stage, texts[i1].length()),
                x1 + offset, ny2, 0);
            break;
          }
          drawTab(g, drawSet[k2 * 3]);
          g.drawString(texts[i1].substring(stage, drawSet[k2 * 3 + 2]),
              x1 + offset, ny2, 0);
          offset += g.getFont()
              .stringWidth(texts[i1].substring(stage, drawSet[k2 * 3 + 2]));
          textStart = i3;
          if (k2 == j2 - 1) {
            g.setColor(fontColor);
            // After the last span, the rest of the line goes back to fontColor. Its x is measured
            // from the start of the line rather than from offset.
            g.drawString(texts[i1].substring(i3, texts[i1].length()), x1
                + g.getFont().stringWidth(texts[i1].substring(0, i3)), ny2, 0);
          }
        }

      } else {
        g.setColor(fontColor);
        g.drawString(texts[i1], x1, ny2, 0);
      }
    }
    return false;
  }

  /**
   * Returns the colored spans touching the given line as groups of three:
   * color code, start column, end column (-1 if the span runs past the line).
   */
  public final int[] fillShortage(int drawIndex, int[] drawSet) {
    if (drawSet == null) {
      return null;
    }

    int j1 = drawSet.length / 5;
    if (j1 == 0) {
      return null;
    }

    int[] result = null;
    int index = 0;
    for (int l1 = 0; l1 < j1; l1++) {
      // Three cases: the span starts on this line, ends on this line having started earlier, or
      // covers the line entirely. A span that does not finish on the line gets -1 as its end.
      // Returns null when no span touches the line.
      if (drawSet[l1 * 5 + 1] == drawIndex) {
        if (result == null) {
          result = new int[3];
        } else {
          int[] tempResult = result;
          result = new int[result.length + 3];
          System.arraycopy(tempResult, 0, result, 0, tempResult.length);
        }
        result[index * 3] = drawSet[l1 * 5];
        result[index * 3 + 1] = drawSet[l1 * 5 + 2];
        if (drawSet[l1 * 5 + 3] == drawIndex) {
          result[index * 3 + 2] = drawSet[l1 * 5 + 4];
        } else {
          result[index * 3 + 2] = -1;
        }
        index++;
      } else if (drawSet[l1 * 5 + 3] == drawIndex) {
        if (result == null) {
          result = new int[3];
        } else {
          int[] tempResult = result;
          result = new int[result.length + 3];
          System.arraycopy(tempResult, 0, result, 0, tempResult.length);
        }
        result[index * 3 + 0] = drawSet[l1 * 5];
        result[index * 3 + 1] = 0;
        result[index * 3 + 2] = drawSet[l1 * 5 + 4];
        index++;
      } else if ((drawSet[l1 * 5 + 1] < drawIndex)
          && (drawSet[l1 * 5 + 3] > drawIndex)) {
        if (result == null) {
          result = new int[3];
        } else {
          int[] tempResult = result;
          result = new int[result.length + 3];
          System.arraycopy(tempResult, 0, result, 0, tempResult.length);
        }
        result[index * 3 + 0] = drawSet[l1 * 5];
        result[index * 3 + 1] = 0;
        result[index * 3 + 2] = -1;
        index++;
      }
    }
    return result;
  }

  private void drawHeader(Graphics g, int x1, int state, int frameIndex) {
    if (state == 0) {
      this.gameContext.hudImages.draw(g, x1, frameIndex, 34);
    }
    if (state == 1) {
      // Clipped to 15x15 so only the cursor image is drawn.
      g.setClip(x1, frameIndex, 15, 15);
      g.drawImage(this.gameContext.slotRowImg, x1 + 1, frameIndex + 1, 0);
    }
  }

  private void drawTab(Graphics g, int colorIndex) {
    int i1 = 11974326;
    // Codes beyond the table fall back to the default color, which is also entry 0.
    if (colorIndex < attributeColors.length) {
      i1 = attributeColors[colorIndex];
    }
    g.setColor(i1);
  }

  final void syncCounts() {
    this.description = null;
    this.descLines = null;
    this.infoOffsets = null;

    this.confirmText = null;
    this.confirmLines = null;
    this.descLineData = null;

    // Derived maxima are recalculated, then current health and mana are clamped so they never
    // exceed them. The cached description text is cleared first so it is rebuilt.
    this.gameContext.player.getPlayer().maxHealth = getMaxHealth();
    this.gameContext.player.getPlayer().maxEnergy = getMaxEnergy();
    if (this.gameContext.player.getPlayer().health > this.gameContext.player.getPlayer().maxHealth) {
      this.gameContext.player.getPlayer().health = this.gameContext.player.getPlayer().maxHealth;
    }

    if (this.gameContext.player.getPlayer().energy > this.gameContext.player.getPlayer().maxEnergy) {
      this.gameContext.player.getPlayer().energy = this.gameContext.player.getPlayer().maxEnergy;
    }
  }

  public final void drawPanel(Graphics g) {
    switch (this.state) {
      case 0:
        this.actionCount = 0;
        this.clearSelection();
        this.setupTipArea(73, 200);
        this.equipHover = -1;
        // In menuMode 1 the cursor starts on the first bag slot holding targetItemId. The panel
        // then opens and menuMode goes back to 0.
        if (this.gameContext.shopMode == 1) {
          for (int l1 = 0; l1 < wordBuf.length; l1++) {
            if (this.gameContext.shopParam == this.getColumnCost(l1)) {
              this.cursorPos = l1;
              break;
            }
          }
        } else {
          this.cursorPos = 0;
        }
        this.drawPhase = 0;
        this.state = 1;
      // Case 0 falls through on purpose, so the panel is initialised and drawn in the same frame.
      case 1:
        this.gameContext.drawInnerPanel(g, 0, 0, 240, 295);
        this.gameContext.hudImages.draw(
            g,
            57 - this.digitSprites.getOffsetX(35) / 2
                - this.gameContext.hudImages.getOffsetX(16), 165, 16);
        this.drawStatusLine(g, 57, 169);
        this.drawStatsPanel(g, 19, 12, 67, 144);
        this.drawGrid(g, 98, 140, this.columnCount, this.gridColumns, 18, 18,
            this.cursorPos);
        this.paintEquipSlots(g, 156, 34, this.equipHover);
        this.drawCaption(g, 105, 113, 0);
        this.drawCaption(g, 190, 113, 1);
        this.drawButtons(g);
        this.drawFrame(g);
        if (!this.actionPending) {
          if (this.gameContext.shopMode == 1) {
            this.openPanel(19, false, 0);
            this.gameContext.shopMode = 0;
          } else {
            if (this.equipHover == -1) {
              this.handleListKeys();
            } else {
              this.handleMenuKeys();
            }
          }
        } else {
          this.closeMenu();
        }
    }

  }

  public final void handleKey(int resourceId) {
    switch (resourceId) {
      case 19:
        this.itemData.loadSkillParams();
        break;
      case 20:
        this.itemData.loadSkillList();
        break;
      case 17:
        this.itemData.loadEquipParams();
        break;
      case 18:
        this.itemData.loadEquipList();
        break;
      case 21:
        this.itemData.loadQuestParams();
        break;
      case 22:
        this.itemData.loadQuestList();
        break;
      case 23:
        this.itemData.loadCharmParams();
        break;
      case 24:
        this.itemData.loadCharmList();
        break;
      case 27:
        this.fontBase = TileSet.load(60, 1);
        this.animData = SpriteData.loadSprite(27, 1);
        break;
      case 28:
        this.digitSprites = TileSet.load(44, 1);
        this.buttonSprite = TileSet.load(45, 1);
        // Needs fontBase, which only resource 27 loads, so 27 must be handled before 28.
        this.cellWidth = this.fontBase.getOffsetX(17);
        this.cellHeight = this.fontBase.getOffsetY(17);
        this.columnCount = 5;
        this.gridColumns = 3;
        this.clearSkillSlots();
    }

    // Runs for every resource id, including ids that match no case.
    this.resetUltimateSlot(0, 0);
  }

  public final GameDataTables getGameState() {
    return this.itemData;
  }

  public final boolean hasItem(int slot) {
    boolean result = false;
    int i1 = getColumnCost(slot);
    int j1;
    int[] tempItem;
    if ((j1 = mapEquipSlot(this.itemData.getEquipKind(i1))) != -1) {
      // An empty equip row takes one unit from the bag stack. An occupied row swaps with the bag
      // slot one-for-one, so the bag count is unchanged and only columns 1-9 trade places.
      if (this.equipSlots[j1][0] != 1) {
        System.arraycopy(this.wordBuf[slot], 1, this.equipSlots[j1], 1, 9);
        this.gameContext.applyItemBonus(i1, true);
        this.incrementStack(i1);
        this.removeOne(slot);
      } else {
        tempItem = new int[10];
        System.arraycopy(this.wordBuf[slot], 0, tempItem, 0, 10);
        // The old item's bonus is removed before the new one is applied, so the two never stack.
        this.gameContext.applyItemBonus(this.getCount(j1), false);
        this.decrementStack(this.getCount(j1));
        this.gameContext.applyItemBonus(i1, true);
        this.incrementStack(i1);
        System.arraycopy(this.equipSlots[j1], 1, this.wordBuf[slot], 1, 9);
        System.arraycopy(tempItem, 1, this.equipSlots[j1], 1, 9);
      }
      // Column 0 of an equip row is its occupancy flag, not a count.
      this.equipSlots[j1][0] = 1;
      result = true;
    } else {
      result = false;
    }
    return result;
  }

  private int mapEquipSlot(int kind) {
    int i1 = -1;
    switch (kind) {
      case 0:
      case 1:
      case 2:
      case 3:
        i1 = kind;
        break;
      case 6:
        // Kind 6 fills the first free row from 4 to 7. When all are taken it replaces row 4.
        for (int j1 = 4; j1 < this.equipSlots.length; j1++) {
          if (this.equipSlots[j1][0] == 0) {
            return j1;
          }
        }
        i1 = 4;
        break;
      // Any other kind returns -1, meaning the item cannot be equipped.
      default:
        break;
    }

    return i1;
  }

  public final int findSlotByItem(int itemId) {
    for (int i1 = 0; i1 < wordBuf.length; i1++) {
      if (wordBuf[i1][COL_COUNT] >= 0
          && wordBuf[i1][COL_ITEM] == itemId) {
        return i1;
      }
    }
    return -1;
  }

  public final int getColumnCost(int column) {
    // A slot counts as holding an item only when its count is above zero.
    if (wordBuf[column][COL_COUNT] > 0) {
      return wordBuf[column][1];
    }
    return -1;
  }

  public final int getCount(int row) {
    if (this.equipSlots[row][0] != 0) {
      return this.equipSlots[row][1];
    }
    return -1;
  }

  private int getEquipValue(int row) {
    int i1;
    if ((i1 = this.getCount(row)) == -1) {
      return -1;
    }
    return this.itemData.getEquipLevel(i1);
  }

  private int getSlotValue(int column) {
    int i1;
    if ((i1 = this.getColumnCost(column)) == -1) {
      return -1;
    }
    return this.itemData.getEquipLevel(i1);
  }

  private int getSlotStack(int column) {
    int i1;
    if ((i1 = this.getColumnCost(column)) == -1) {
      return -1;
    }
    return wordBuf[column][COL_COUNT];
  }

  private int getStackSize(int row) {
    int i1;
    if ((i1 = this.getSlotItem(row)) == -1) {
      return -1;
    }
    return this.cells[row][COL_COUNT];
  }

  public final int countItem(int itemId) {
    int i1 = 0;

    for (int j1 = 0; j1 < wordBuf.length; j1++) {
      // Sums the counts of every stack of the item, so split stacks add up.
      if ((wordBuf[j1][COL_ITEM] == itemId)
          && (wordBuf[j1][COL_COUNT] > 0)) {
        i1 += wordBuf[j1][COL_COUNT];
      }
    }
    return i1;
  }

  public final void removeOne(int slot) {
    this.itemData.consumeUsage(
        this.wordBuf[slot][COL_ITEM], 1);
    if (wordBuf[slot][COL_COUNT] > 1) {
      wordBuf[slot][COL_COUNT]--;
    } else {
      // The whole row is zeroed, so the slot reads as empty with item id 0.
      for (int j1 = 0; j1 < wordBuf[slot].length; j1++) {
        wordBuf[slot][j1] = 0;
      }
    }
  }

  public final void removeCount(int slot, int amount) {
    this.itemData.consumeUsage(
        this.wordBuf[slot][COL_ITEM], 1);
    // The count drops by amount only while it is above 1. A single unit clears the whole row.
    if (wordBuf[slot][COL_COUNT] > 1)
      wordBuf[slot][COL_COUNT] -= amount;
    else
      for (int i1 = 0; i1 < wordBuf[slot].length; i1++)
        wordBuf[slot][i1] = 0;
  }

  public final boolean unequip(int row) {
    int i1 = 0;
    int j1;
    if ((j1 = this.getCount(row)) == -1)
      return false;
    int k1;
    if ((k1 = this.findEmptySlot(j1)) != -1) {
      i1 = 1;
    }
    if (i1 != 0) {
      // The bag slot from findEmptySlot may be a partial stack of the same item. Its count goes up
      // by one. With no room in the bag nothing changes and false is returned.
      System.arraycopy(this.equipSlots[row], 1, this.wordBuf[k1], 1, 9);
      this.gameContext.applyItemBonus(j1, false);
      this.decrementStack(j1);
      wordBuf[k1][COL_COUNT] += 1;
      for (int l1 = 0; l1 < this.equipSlots[row].length; l1++)
        this.equipSlots[row][l1] = 0;
      return true;
    }
    return false;
  }

  private int findEmptySlot(int itemId) {
    int i1 = -1;
    // Kinds 4 and 5 stack up to 9 per slot. A partial stack of the same item is preferred over a
    // new slot.
    if ((this.itemData.getEquipKind(itemId) == 4)
        || (this.itemData.getEquipKind(itemId) == 5)) {
      for (int j1 = 0; j1 < wordBuf.length; j1++) {
        if ((wordBuf[j1][COL_ITEM] == itemId)
            && (wordBuf[j1][COL_COUNT] > 0)
            && (wordBuf[j1][COL_COUNT] < 9)) {
          i1 = j1;
          return i1;
        }
      }
    }

    for (int j1 = 0; j1 < wordBuf.length; j1++) {
      if (wordBuf[j1][COL_COUNT] <= 0) {
        i1 = j1;
        // A slot with a count below zero is treated as empty and reset to 0 before use.
        wordBuf[i1][COL_COUNT] = 0;
        break;
      }
    }
    // Returns -1 when all 30 bag slots are in use and no stack has room.
    return i1;
  }

  /**
   * Returns how many more units of itemId fit: 9 per empty slot (1 for a kind that does not
   * stack) plus the room left in partial stacks. For example, one stack of 6 and two empty slots
   * give 3 + 18 = 21.
   */
  private int countFreeSpace(int itemId) {
    int i1 = 0;
    if ((this.itemData.getEquipKind(itemId) == 4)
        || (this.itemData.getEquipKind(itemId) == 5)) {
      for (int j1 = 0; j1 < wordBuf.length; j1++) {
        if ((wordBuf[j1][COL_ITEM] == itemId)
            && (wordBuf[j1][COL_COUNT] > 0)
            && (wordBuf[j1][COL_COUNT] < 9)) {
          i1 += 9;
          i1 -= this.getSlotStack(j1);
        }
      }
    }
    for (int j1 = 0; j1 < wordBuf.length; j1++) {
      if (wordBuf[j1][COL_COUNT] == 0) {
        i1 += ((this.itemData.getEquipKind(itemId) == 4)
            || (this.itemData.getEquipKind(itemId) == 5)) ? 9 : 1;
      }
    }
    return i1;
  }

  public final boolean addItem(int itemId) {
    int i1 = -1;
    if ((i1 = this.findEmptySlot(itemId)) != -1) {
      this.applyCosts(wordBuf[i1], itemId);
      wordBuf[i1][COL_COUNT] += 1;
      int j1 = this.getRequiredAmount(wordBuf[i1][COL_ITEM]);
      this.refreshSlot(j1);

      this.itemData.addUsage(itemId);
      return true;
    }
    return false;
  }

  public final boolean addItemCount(int itemId, int bonus) {
    int i1 = -1;
    if ((i1 = this.findEmptySlot(itemId)) != -1) {
      this.applyCosts(wordBuf[i1], itemId);
      wordBuf[i1][COL_COUNT] += 1;
      this.setItemEnchantBonus(i1, bonus);
      int j1 = this.getRequiredAmount(wordBuf[i1][COL_ITEM]);
      this.refreshSlot(j1);

      this.itemData.addUsage(itemId);
      return true;
    }
    return false;
  }

  private void applyCosts(int[] slot, int itemId) {
    slot[COL_ITEM] = itemId;
    int i1 = ResourceReader.nextBounded(100);
    // One roll is shared by all four attributes. For example, a roll of 37 gives 37 % 5 = 2, so a
    // base bonus of 10 becomes 12.
    int j1 = i1 % 5;

    slot[COL_ATTR_A] = this.itemData.getEquipBonusA(itemId);

    // Only positive base bonuses get the random offset. Zero and negative values are kept as they
    // are.
    if (slot[COL_ATTR_A] > 0) {
      slot[COL_ATTR_A] = slot[COL_ATTR_A] + j1;
    }
    slot[COL_ATTR_B] = this.itemData.getEquipBonusB(itemId);

    if (slot[COL_ATTR_B] > 0) {
      slot[COL_ATTR_B] = slot[COL_ATTR_B] + j1;
    }
    slot[COL_ATTR_C] = this.itemData.getEquipBonusC(itemId);

    if (slot[COL_ATTR_C] > 0) {
      slot[COL_ATTR_C] = slot[COL_ATTR_C] + j1;
    }
    slot[COL_ATTR_D] = this.itemData.getEquipBonusD(itemId);

    if (slot[COL_ATTR_D] > 0) {
      slot[COL_ATTR_D] = slot[COL_ATTR_D] + j1;
    }
    // Columns 6 to 8 start at -1 for a newly filled slot.
    slot[COL_SOURCE] = -1;
    slot[SLOT_EXTRA_A] = -1;
    slot[SLOT_EXTRA_B] = -1;
  }

  static {
    // Indexed by the color code from "@x" markup.
    attributeColors = new int[] { 11974326, 58918, 2910207, 12866303,
        16460544, 11974326, 12866303, 10719302 };
  }


    /**
     * Fills description for one item. Source 0 reads wordBuf (grid), 1 reads equipSlots (worn)
     * and 2 reads attrTable. When the slot holds nothing (id -1), description becomes null and
     * nothing is built.
     */
    public final void buildDescription(int slot, int source) {
        int itemId = 0;
        switch (source) {
            case 0:
                itemId = this.getColumnCost(slot);
                break;
            case 1:
                itemId = this.getCount(slot);
                break;
            case 2:
                itemId = this.getSlotItem(slot);
                break;
            default:
                break;
        }
        if (itemId == -1) {
            this.description = null;
            return;
        }
        int setCount = 0;
        // The builders are reused between calls, so they must be emptied first or the previous
        // tooltip would be prepended.
        this.descBuilder.delete(0, this.descBuilder.length());
        int kindId = this.itemData.getSlotKind(itemId);
        this.lineBuilder.delete(0, this.lineBuilder.length());
        // A kind of -1 means no tag: the description goes out bare, with no '@' and no closing
        // '|'.
        if (kindId != -1) {
            this.lineBuilder.append("@").append(kindId);
            this.descBuilder.append(this.lineBuilder).append(this.itemData.getEquipDesc(itemId)).append('|');
        } else {
            this.descBuilder.append(this.itemData.getEquipDesc(itemId));
        }
        this.descBuilder.append("&");
        switch (source) {
            case 0:
                // Stat columns 2..5 map to labels 0..3. Values of zero or less print no line.
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.addCount(slot, col);
                }
                this.appendRequiredLevel(itemId);
                // A charm id of -1 means no charm. Otherwise each charm attribute with a positive
                // bonus adds a row, and the block gets one closing '&'.
                if (wordBuf[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.CHARM_TYPE_HP; attr <= GameDataTables.CHARM_TYPE_CRIT; ++attr) {
                        this.appendBonusRow(slot, attr);
                    }
                    this.descBuilder.append("&");
                }
                break;
            case 1:
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendGemLine(slot, col);
                }
                this.appendRequiredLevel(itemId);
                if (equipSlots[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.CHARM_TYPE_HP; attr <= GameDataTables.CHARM_TYPE_CRIT; ++attr) {
                        this.appendGemBonusRow(slot, attr);
                    }
                    this.descBuilder.append("&");
                }
                break;
            case 2:
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendLevelLine(slot, col);
                }
                this.appendRequiredLevel(itemId);
                break;
            default:
                break;
        }
        int setIndex = this.typeToSlot(itemId);
        if (setIndex != -1) {
            // Example: with 4 pieces counted, the equipped view shows "(4/4)" and tags every set
            // bonus with GAME_T[0]. With 2 counted, it shows "(2/4)" and the bonuses keep
            // GAME_T[1].
            setCount = this.fireCloudOffsets[setIndex][1];
            String tag = SkillComboScreen.GAME_T[1];
            if (source == 1) {
                this.descBuilder.append(SkillComboScreen.GAME_T[0]).append(SkillComboScreen.SUIT_NAMES[setIndex]).append("(").append(setCount).append("/4)|&");
                if (setCount == 4) {
                    tag = SkillComboScreen.GAME_T[0];
                }
            }
            // Set bonuses are stored as negative numbers and printed negated: a stored -15 prints
            // as 15. Zero or positive values are skipped. Entries are joined with "|  " so they
            // run on within one '&' block.
            for (int piece = 0; piece < this.fireCloudSlots[setIndex].length; ++piece) {
                int pieceId = this.fireCloudSlots[setIndex][piece];
                if (this.itemData.getEquipBonusA(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.LEVEL_MEANING[0]).append(-this.itemData.getEquipBonusA(pieceId)).append("|  ");
                }
                if (this.itemData.getEquipBonusB(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.LEVEL_MEANING[1]).append(-this.itemData.getEquipBonusB(pieceId)).append("|  ");
                }
                if (this.itemData.getEquipBonusC(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.LEVEL_MEANING[2]).append(-this.itemData.getEquipBonusC(pieceId)).append("|  ");
                }
                if (this.itemData.getEquipBonusD(pieceId) < 0) {
                    this.descBuilder.append(tag).append(SkillComboScreen.LEVEL_MEANING[3]).append(-this.itemData.getEquipBonusD(pieceId)).append("|  ");
                }
            }
            this.descBuilder.append("&");
        }
        final String equipName;
        int index;
        // Only the part after the full-width colon is kept, so the name goes last without its
        // prefix. A name with no colon is appended whole.
        if ((index = (equipName = this.itemData.getEquipName(itemId)).indexOf("：")) != -1) {
            this.descBuilder.append(equipName.substring(index + 1, equipName.length())).append("&");
        } else {
            this.descBuilder.append(equipName).append("&");
        }
        this.description = this.descBuilder.toString();
    }

    private void appendRequiredLevel(final int itemId) {
        final int equipSlot;
        if ((equipSlot = this.itemData.getEquipSlot(itemId)) > 0) {
            if (ComboFighter.getLevel() + 1 >= equipSlot) {
                this.descBuilder.append("需要等级：").append(equipSlot).append("级&");
                return;
            }
            this.descBuilder.append("需要等级：@4").append(equipSlot).append("|级&");
        }
    }

    /**
     * Same rule as appendRequiredLevel, but written into textBuffer for the detail text.
     */
    private void appendRequiredLevelDetail(final int itemId) {
        final int equipSlot;
        if ((equipSlot = this.itemData.getEquipSlot(itemId)) > 0) {
            if (ComboFighter.getLevel() + 1 >= equipSlot) {
                this.textBuffer.append("需要等级：").append(equipSlot).append("级&");
                return;
            }
            this.textBuffer.append("需要等级：@4").append(equipSlot).append("|级&");
        }
    }

    /**
     * Charm labels start at index 4, after the four stat labels. Every attribute with a positive
     * charm bonus prints the same value, from column 9.
     */
    private void appendBonusRow(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(wordBuf[slot][charmColumn], attr) > 0) {
            this.descBuilder.append(SkillComboScreen.LEVEL_MEANING[attr + 4]).append(wordBuf[slot][charmValueColumn]).append("|");
        }
    }

    /**
     * The trailing '&' puts each stat on its own entry. The bonus rows above end with '|' only, so
     * they share one.
     */
    private void addCount(final int slot, final int column) {
        if (wordBuf[slot][column] > 0) {
            this.descBuilder.append(SkillComboScreen.LEVEL_MEANING[column - 2]).append(wordBuf[slot][column]).append(" ");
            this.descBuilder.append("&");
        }
    }

    private void appendGemBonusRow(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(this.equipSlots[slot][charmColumn], attr) > 0) {
            this.descBuilder.append(SkillComboScreen.LEVEL_MEANING[attr + 4]).append(this.equipSlots[slot][charmValueColumn]).append("|");
        }
    }

    private void appendGemLine(final int slot, final int column) {
        if (this.equipSlots[slot][column] > 0) {
            this.descBuilder.append(SkillComboScreen.LEVEL_MEANING[column - 2]).append(this.equipSlots[slot][column]).append(" ");
            this.descBuilder.append("&");
        }
    }

    private void appendLevelLine(final int slot, final int column) {
        if (this.cells[slot][column] > 0) {
            this.descBuilder.append(SkillComboScreen.LEVEL_MEANING[column - 2]).append(this.cells[slot][column]).append(" ");
            this.descBuilder.append("&");
        }
    }

    /**
     * Detail variant of buildDescription. It writes confirmText, handles only sources 0 and 1, and
     * places the name right after the description line. Each stat, charm and set-bonus entry ends
     * with its own '&'.
     */
    public final void buildDetailText(int slot, int source) {
        int itemId = 0;
        switch (source) {
            case 0: {
                itemId = this.getColumnCost(slot);
                break;
            }
            case 1: {
                itemId = this.getCount(slot);
                break;
            }
            default:
                break;
        }
        if (itemId == -1) {
            this.confirmText = null;
            return;
        }
        int setCount = 0;
        this.textBuffer.delete(0, this.textBuffer.length());
        final int slotKind;
        if ((slotKind = this.itemData.getSlotKind(itemId)) != -1) {
            StringBuffer colorPrefix = new StringBuffer();
            colorPrefix.append("@").append(slotKind);
            this.textBuffer.append(colorPrefix).append(this.itemData.getEquipDesc(itemId)).append('|');
        } else {
            this.textBuffer.append(this.itemData.getEquipDesc(itemId));
        }
        final String equipName;
        int index;
        // Here the substring starts at the colon itself, so the colon stays in the text.
        // buildDescription starts one character later.
        if ((index = (equipName = this.itemData.getEquipName(itemId)).indexOf("：")) != -1) {
            this.textBuffer.append(equipName.substring(index, equipName.length())).append("&");
        } else {
            this.textBuffer.append(equipName).append("&");
        }
        switch (source) {
            case 0: {
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendSlotLineDetail(slot, col);
                }
                this.appendRequiredLevelDetail(itemId);
                if (wordBuf[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.CHARM_TYPE_HP; attr <= GameDataTables.CHARM_TYPE_CRIT; ++attr) {
                        this.appendBonusRowDetail(slot, attr);
                    }
                    break;
                }
                break;
            }
            case 1: {
                for (int col = firstStatColumn; col <= lastStatColumn; ++col) {
                    this.appendGemLineDetail(slot, col);
                }
                this.appendRequiredLevelDetail(itemId);
                if (this.equipSlots[slot][charmColumn] != -1) {
                    for (int attr = GameDataTables.CHARM_TYPE_HP; attr <= GameDataTables.CHARM_TYPE_CRIT; ++attr) {
                        this.appendGemBonusDetail(slot, attr);
                    }
                    break;
                }
                break;
            }
        }
        int setIndex;
        if ((setIndex = this.typeToSlot(itemId)) != -1) {
            setCount = this.fireCloudOffsets[setIndex][1];
            String tag = SkillComboScreen.GAME_T[1];
            if (source == 1) {
                this.textBuffer.append(SkillComboScreen.GAME_T[0]).append(SkillComboScreen.SUIT_NAMES[setIndex]).append("(").append(setCount).append("/4)").append("|").append("&");
                if (setCount == 4) {
                    tag = SkillComboScreen.GAME_T[0];
                }
            }
            for (int piece = 0; piece < this.fireCloudSlots[setIndex].length; ++piece) {
                int pieceId = this.fireCloudSlots[setIndex][piece];
                if (this.itemData.getEquipBonusA(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.LEVEL_MEANING[0]).append(-this.itemData.getEquipBonusA(pieceId)).append("|&");
                }
                if (this.itemData.getEquipBonusB(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.LEVEL_MEANING[1]).append(-this.itemData.getEquipBonusB(pieceId)).append("|&");
                }
                if (this.itemData.getEquipBonusC(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.LEVEL_MEANING[2]).append(-this.itemData.getEquipBonusC(pieceId)).append("|&");
                }
                if (this.itemData.getEquipBonusD(pieceId) < 0) {
                    this.textBuffer.append(tag).append(SkillComboScreen.LEVEL_MEANING[3]).append(-this.itemData.getEquipBonusD(pieceId)).append("|&");
                }
            }
        }
        this.confirmText = this.textBuffer.toString();
    }

    private void appendBonusRowDetail(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(wordBuf[slot][charmColumn], attr) > 0) {
            this.textBuffer.append(SkillComboScreen.LEVEL_MEANING[attr + 4]).append(wordBuf[slot][charmValueColumn]).append("|&");
        }
    }

    private void appendSlotLineDetail(final int slot, final int column) {
        if (wordBuf[slot][column] > 0) {
            this.textBuffer.append(SkillComboScreen.LEVEL_MEANING[column - 2]).append(wordBuf[slot][column]).append("&");
        }
    }

    private void appendGemBonusDetail(final int slot, final int attr) {
        if (this.itemData.getCharmBonus(this.equipSlots[slot][charmColumn], attr) > 0) {
            this.textBuffer.append(SkillComboScreen.LEVEL_MEANING[attr + 4]).append(this.equipSlots[slot][charmValueColumn]).append("|&");
        }
    }

    private void appendGemLineDetail(final int slot, final int column) {
        if (this.equipSlots[slot][column] > 0) {
            this.textBuffer.append(SkillComboScreen.LEVEL_MEANING[column - 2]).append(this.equipSlots[slot][column]).append("&");
        }
    }

    /**
     * Draws one page of the item grid with its scroll track and the highlight around `selected`.
     * drawPhase 0 falls through into 1, so the first call both advances the phase and draws.
     */
    private void drawGrid(final Graphics graphics, final int x, final int y, final int columns, final int rows, final int spacingX, final int spacingY, final int selected) {
        switch (this.drawPhase) {
            case 0: {
                ++this.drawPhase;
            }
            case 1: {
                // `selected` is a flat index. Example: with 5 columns and 3 rows, index 17 gives
                // row 17 / 5 % 3 = 0 and column 17 % 5 = 2.
                final int selRow = selected / columns % rows;
                final int selCol = selected % columns;
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                // The track height is rows * (tile height - 1), because the track tiles below are
                // stacked with a 1-pixel overlap. Example: tile height 20 and 3 rows gives 57.
                graphics.drawRect(x + this.gameContext.hudImages.getOffsetX(13) - 1, y, 11, this.gameContext.hudImages.getOffsetY(13) * rows - rows);
                // The upper arrow is hidden on row index 0 and the lower one on row index 5.
                if (selected / columns != 0) {
                    this.gameContext.hudImages.draw(graphics, x + this.gameContext.hudImages.getOffsetX(13), y, 20);
                }
                if (selected / columns != 5) {
                    this.gameContext.hudImages.draw(graphics, x + this.gameContext.hudImages.getOffsetX(13), y + this.gameContext.hudImages.getOffsetY(13) * rows - rows, 1073741844);
                }
                for (int i = 0; i < rows; ++i) {
                    this.gameContext.hudImages.draw(graphics, x, y + (this.gameContext.hudImages.getOffsetY(13) - 1) * i, 13);
                }
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        // Each cell has a 3-pixel gap before it plus the spacing. Example: column
                        // 2 with spacingX 20 sits at x + 9 + 40 = x + 49.
                        final int cellX = x + 3 * (col + 1) + spacingX * col;
                        final int cellY = y + 3 * (row + 1) + spacingY * row;
                        // actionCount is the page number. Example: 5 columns by 3 rows on page 1
                        // starts at item index 15.
                        final int index = this.actionCount * columns * rows + col + row * columns;
                        final int icon;
                        if ((icon = this.getSlotValue(index)) != -1) {
                            final int stack = this.getSlotStack(index);
                            this.fontBase.draw(graphics, cellX, cellY, icon);
                            // A stack count is drawn only for stacks of two or more.
                            if (stack > 1) {
                                ScreenEffects.drawNumber(graphics, this.digitSprites, cellX + this.cellWidth, cellY + this.cellHeight - 6, stack, false, 20);
                            }
                        }
                        // The full 240x320 clip is restored before the highlight so it is not cut
                        // off by whatever clip the icon drawing left.
                        graphics.setClip(0, 0, 240, 320);
                        if (row == selRow && col == selCol) {
                            // The argument is a packed RGB value, 0xFEFECD. The highlight frame is
                            // then drawn 2 pixels outside the cell on every side.
                            graphics.setColor(16711373);
                            graphics.drawRect(cellX - 2, cellY - 2, this.cellWidth + 3, this.cellHeight + 3);
                            graphics.setColor(0);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Paints an 18x18 backing square (RGB 0x1E292C) one pixel up and left of the icon, but only
     * when the slot holds something. The clip is reset to full screen in either case.
     */
    private void drawIcon(final Graphics graphics, final int x, final int y, final int slot) {
        final int icon;
        if ((icon = this.getEquipValue(slot)) != -1) {
            graphics.setClip(x - 1, y - 1, 18, 18);
            graphics.setColor(1976620);
            graphics.fillRect(x - 1, y - 1, 18, 18);
            this.fontBase.draw(graphics, x, y, icon);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Keys for the equipment column. Indices 0..3 are stepped with keys 8 and 4, and indices 4..7
     * with keys 1 and 2, clamped to 4..7. lastHoverSlot follows the hover only while it is not -1.
     */
    private void handleMenuKeys() {
        if (this.lastHoverSlot != -1) {
            this.lastHoverSlot = this.equipHover;
        }
        switch (this.gameContext.engine.getKeyState()) {
            case 1: {
                if (this.equipHover >= 4) {
                    this.equipHover = ((this.equipHover - 1 < 4) ? 4 : (this.equipHover - 1));
                    break;
                }
                break;
            }
            case 2: {
                if (this.equipHover >= 4) {
                    this.equipHover = ((this.equipHover + 1 > 7) ? 7 : (this.equipHover + 1));
                    break;
                }
                break;
            }
            case 8: {
                // From any index outside 0..3, including -1, key 8 jumps to index 0.
                if (this.equipHover >= 0 && this.equipHover < 4) {
                    if ((this.equipHover = this.equipHover + 1) > 3) {
                        // Leaving the equipment column moves the cursor into the item grid.
                        this.equipHover = -1;
                        this.lastHoverSlot = -1;
                        this.cursorPos = 2;
                        break;
                    }
                }
                else {
                    this.equipHover = 0;
                }
                break;
            }
            case 4: {
                if (this.equipHover >= 0 && this.equipHover < 4) {
                    // Stepping back from index 0 wraps to index 4, not to 3.
                    this.equipHover = ((this.equipHover - 1 < 0) ? 4 : (this.equipHover - 1));
                    break;
                }
                break;
            }
            case 16: {
                // Opens the worn-item dialog (panel 2) only when the hovered slot holds an item.
                if (this.getCount(this.equipHover) != -1) {
                    this.openPanel(2, true, 0);
                    break;
                }
                break;
            }
            case 131072: {
                this.refreshList();
                break;
            }
            default:
                break;
        }
        this.gameContext.engine.clearKey();
    }

    /**
     * Keys for the item grid. Keys 1 and 2 move by one cell, and keys 4 and 8 move by a whole row
     * of columnCount. A move that would leave 0..29 is ignored, except moving above the top row.
     */
    private void handleListKeys() {
        if (this.lastSelItem != -1) {
            this.lastSelItem = this.cursorPos;
        }
        switch (this.gameContext.engine.getKeyState()) {
            case 1: {
                this.cursorPos = ((this.cursorPos - 1 < 0) ? this.cursorPos : (this.cursorPos - 1));
                break;
            }
            case 2: {
                this.cursorPos = ((this.cursorPos + 1 > 29) ? this.cursorPos : (this.cursorPos + 1));
                break;
            }
            case 4: {
                this.cursorPos = ((this.cursorPos - this.columnCount < 0) ? -1 : (this.cursorPos - this.columnCount));
                if (this.cursorPos == -1) {
                    // Leaving the top row moves the cursor into the equipment column.
                    this.lastSelItem = -1;
                    this.equipHover = 3;
                    break;
                }
                break;
            }
            case 8: {
                this.cursorPos = ((this.cursorPos + this.columnCount > 29) ? this.cursorPos : (this.cursorPos + this.columnCount));
                break;
            }
            case 131072: {
                this.refreshList();
                break;
            }
            case 16: {
                // Kind 5 items open panel 3 and every other item opens panel 0. Empty cells (-1)
                // open nothing.
                if (this.getColumnCost(this.cursorPos) != -1) {
                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                        this.openPanel(3, true, 0);
                    }
                    else {
                        this.openPanel(0, true, 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Recomputes the page after every key, so it matches drawGrid's index offset. Example:
        // with columnCount 5 and gridColumns 3, cells 15 and up are page 1. A cursor of -1 gives
        // page 0.
        if (this.cursorPos >= this.columnCount * this.gridColumns) {
            this.actionCount = 1;
        }
        else {
            this.actionCount = 0;
        }
        this.gameContext.engine.clearKey();
    }

    /**
     * Sets up the box for dialog `state` and records that state in comboX, which closeMenu
     * dispatches on. The box is centred on x = 120: a width of 100 gives boxX 70 and textX 77.
     */
    private void openPanel(final int state, final boolean closingFlag, final int messageIndex) {
        this.boxWidth = 100;
        this.boxX = 120 - this.boxWidth / 2;
        this.textX = this.boxX + 7;
        this.boxHeight = 60;
        // This tests the field this.state, not the `state` argument it shadows.
        if (this.state == 3) {
            this.boxHeight += 12;
        }
        this.boxY = 180;
        this.closingFlag = closingFlag;
        switch (state) {
            case 4: {
                this.boxHeight = 72;
                break;
            }
            case 1:
            case 6:
            case 7: {
                final int minWidth;
                // The box is widened to fit 7 glyphs plus 14 pixels of margin. Example: a glyph
                // width of 16 gives 126, so boxX becomes 57. A glyph width of 12 gives 98, so the
                // width stays at 100.
                if (this.boxWidth < (minWidth = 14 + this.gameContext.getEngine().font.stringWidth("好") * 7)) {
                    this.boxWidth = minWidth;
                }
                this.boxX = 120 - this.boxWidth / 2;
                this.scrollOffset = 0;
                this.maxLines = 0;
                break;
            }
            case 15: {
                this.scrollOffset = 0;
                break;
            }
            case 9: {
                this.detailIndex = messageIndex;
                // Message boxes are sized from their own text plus 30 pixels and are placed higher
                // on the screen, at y = 60.
                this.boxWidth = this.gameContext.getEngine().font.stringWidth(this.messageTexts[this.detailIndex]) + 30;
                this.boxX = 120 - this.boxWidth / 2;
                this.boxHeight = 100;
                this.boxY = 60;
                break;
            }
            case 19: {
                this.detailIndex = messageIndex;
                this.boxWidth = this.gameContext.getEngine().font.stringWidth(this.messageTexts[this.detailIndex]) + 30;
                this.boxX = 120 - this.boxWidth / 2;
                this.boxHeight = 100;
                this.boxY = 60;
                break;
            }
        }
        this.actionPending = true;
        // When closingFlag is set, drawReady starts false, and closeMenu ignores input until it
        // becomes true.
        if (this.closingFlag) {
            this.drawReady = false;
        }
        else {
            this.drawReady = true;
        }
        this.closing = false;
        this.animFrame = 0;
        // The timers and cursors are reset so every dialog opens in a fresh state.
        this.comboX = state;
        this.actionCursor = 0;
        this.scrollTarget = 0;
        this.idleTimer = 0;
        this.actionTimer = 0;
    }

    /**
     * Routes input to the handler of the open dialog. Nothing happens while drawReady is false.
     */
    private void closeMenu() {
        if (!this.drawReady) {
            return;
        }
        switch (this.comboX) {
            case 0: {
                this.handleItemKey();
                return;
            }
            case 2: {
                this.handleUnequipKey();
                return;
            }
            case 1:
            case 6:
            case 7: {
                this.updateListPanel(0);
                return;
            }
            case 4: {
                this.handleEnchantMenu();
                return;
            }
            // Message dialog. detailIndex selects the message. Keys 16 and 65536 confirm, and
            // 131072 cancels.
            case 9: {
                int key;
                switch (key = this.gameContext.engine.getKeyState()) {
                    case 16:
                    case 65536: {
                        switch (this.detailIndex) {
                            case 0:
                            case 2:
                            case 4:
                            case 27: {
                                // Confirming returns to the item dialog for the grid cursor, or to
                                // the worn-item dialog when the cursor is off the grid (-1).
                                if (this.cursorPos != -1) {
                                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                                        this.openPanel(3, false, 0);
                                        break;
                                    }
                                    this.openPanel(0, false, 0);
                                    break;
                                }
                                this.openPanel(2, false, 0);
                                break;
                            }
                            case 1: {
                                final int equipBonusE;
                                // Confirming message 1 trades one of the item for the item id from
                                // getEquipBonusE, then shows message 6. An id of 0 means no trade,
                                // and message 2 is shown instead.
                                if ((equipBonusE = this.itemData.getEquipBonusE(this.getColumnCost(this.cursorPos))) != 0) {
                                    this.removeOne(this.cursorPos);
                                    this.clearSelection();
                                    this.addItem(equipBonusE);
                                    this.setMessage("获得 " + this.itemData.getEquipDesc(equipBonusE));
                                    this.openPanel(9, false, 6);
                                    break;
                                }
                                this.openPanel(9, false, 2);
                                break;
                            }
                            case 3: {
                                if (this.cursorPos != -1) {
                                    // Kind 6 items are never removed here: message 4 is shown
                                    // instead.
                                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 6) {
                                        this.openPanel(9, false, 4);
                                        break;
                                    }
                                    this.removeOne(this.cursorPos);
                                    this.clearSelection();
                                }
                                this.setOpen(false);
                                break;
                            }
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 33:
                            case 30:
                            case 29:
                            case 17:
                            case 16:
                            case 5: {
                                // For these messages only key 16 closes the dialog. Key 65536 is
                                // ignored.
                                if (key == 16) {
                                    this.setOpen(false);
                                    this.pendingAction = 0;
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                this.setOpen(false);
                                // After message 6, the menu is reopened only in scenes 19 and 14.
                                if (this.gameContext.scene == 19 || this.gameContext.scene == 14) {
                                    this.restoreAndOpen(0);
                                }
                                this.pendingAction = 0;
                                break;
                            }
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 15:
                            case 18:
                            case 19: {
                                if (key == 16) {
                                    this.setOpen(false);
                                    break;
                                }
                                break;
                            }
                            case 14: {
                                this.setItemFlagArray();
                                this.replaceFlag = 1;
                                break;
                            }
                            case 26:
                            case 28: {
                                // The step check gates moving on. When it fails, the hint text for
                                // the current step is shown and the dialog stays open.
                                if (this.checkCurrentStep()) {
                                    this.setOpen(false);
                                    this.setCustomMode(false);
                                    this.openMenu(1, 127, 38);
                                    this.slotGrid[0][9] = 0;
                                    this.resetScroll();
                                    break;
                                }
                                this.showMessage(0, this.tutorialTexts[this.getStepTextId()], 200);
                                break;
                            }
                            case 8: {
                                this.applyComboLevel(this.comboLevel);
                                this.setOpen(false);
                                break;
                            }
                        }
                        break;
                    }
                    case 131072: {
                        switch (this.detailIndex) {
                            // Message 6 ignores cancel, so it can only be dismissed by confirming.
                            case 6: {
                                break;
                            }
                            case 7:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 15:
                            case 18:
                            case 19:
                            case 20:
                            case 31:
                            case 32: {
                                this.setOpen(false);
                                break;
                            }
                            case 8:
                            case 21: {
                                this.setOpen(false);
                                break;
                            }
                            case 14: {
                                this.setOpen(false);
                                this.confirmLines = null;
                                this.confirmText = null;
                                break;
                            }
                            case 26: {
                                if (this.checkCurrentStep()) {
                                    this.setOpen(false);
                                    this.restoreAndOpen(1);
                                    break;
                                }
                                this.showMessage(0, this.tutorialTexts[this.getStepTextId()], 200);
                                break;
                            }
                            case 28: {
                                this.setOpen(false);
                                break;
                            }
                            case 5:
                            case 16:
                            case 17:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 29:
                            case 30:
                            case 33:
                            case 34: {
                                this.setOpen(false);
                                this.pendingAction = 0;
                                break;
                            }
                            // Cancelling any message not listed returns to the item or worn-item
                            // dialog, using the same rule as confirm.
                            default: {
                                if (this.cursorPos != -1) {
                                    if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                                        this.openPanel(3, false, 0);
                                        break;
                                    }
                                    this.openPanel(0, false, 0);
                                    break;
                                }
                                this.openPanel(2, false, 0);
                                break;
                            }
                        }
                        break;
                    }
                }
                this.gameContext.engine.clearKey();
                break;
            }
            case 10: {
                this.handlePageKeys();
                return;
            }
            case 3: {
                this.handleMenuInput();
                return;
            }
            case 5: {
                this.handleOptionsNav();
                return;
            }
            case 8: {
                this.handleQuantityInput();
                return;
            }
            case 11:
            case 17: {
                this.handleConfirmInput();
                return;
            }
            case 12: {
                this.handleTabInput();
                return;
            }
            case 13: {
                this.handleHintToggleInput();
                return;
            }
            case 14: {
                this.handleAbandonConfirmInput();
                return;
            }
            case 15: {
                this.handleTaskDetailInput();
                return;
            }
            case 18: {
                this.handleUpgradeInput();
                return;
            }
            case 19: {
                // Wait for the countdown, then reopen the item dialog if one was pending.
                this.gameContext.shopTimer--;
                if (this.gameContext.shopTimer == 0) {
                    this.setOpen(false);
                    this.gameContext.shopStep = 0;
                    if (this.gameContext.shopMode == 2) {
                        if (this.itemData.getEquipKind(this.getColumnCost(this.cursorPos)) == 5) {
                            this.openPanel(3, true, 0);
                            this.idleTimer = 1;
                        }
                        else {
                            this.openPanel(0, true, 0);
                            this.actionCursor = 1;
                        }
                        this.gameContext.shopMode = 0;
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Pages through confirmLines one page of maxLines at a time. Key 8 needs confirmLines to be
     * set.
     */
    private void updateListPanel(final int mode) {
        switch (this.gameContext.engine.getKeyState()) {
            case 4: {
                this.scrollOffset = ((this.scrollOffset - this.maxLines < 0) ? 0 : (this.scrollOffset - this.maxLines));
                break;
            }
            case 8: {
                // Example: with 10 lines and maxLines 4, the offsets go 0, 4, 8. From 8, the next
                // page would start at 12, which is past 9, so the offset stays.
                this.scrollOffset = ((this.scrollOffset + this.maxLines > this.confirmLines.length - 1) ? this.scrollOffset : (this.scrollOffset + this.maxLines));
                break;
            }
            case 16: {
                // What confirm does depends on the dialog. Dialog 6 resets the pending state,
                // dialog 7 closes, and both drop the text. Dialog 1 closes the text panel, which
                // is also what key 131072 does in every case.
                if (this.comboX == 6) {
                    this.setItemFlagArray();
                    this.confirmLines = null;
                    this.confirmText = null;
                    break;
                }
                if (this.comboX == 7) {
                    this.setOpen(false);
                    this.confirmLines = null;
                    this.confirmText = null;
                    break;
                }
                if (this.comboX == 1) {
                    this.closeTextPanel();
                    break;
                }
                break;
            }
            case 131072: {
                this.closeTextPanel();
                break;
            }
        }
        this.gameContext.engine.clearKey();
    }


    private void updateState()
    {
        if( menuSlot == 3 )
        {
            if( comboX == 7 )
            {
                // Passing false skips the shrink animation and hides the screen at once by
                // clearing actionPending.
                setOpen(false);
            }
            else
            {
                openPanel(4, false, 0);
            }
        }
        else if( cursorPos != -1 )
        {
            if( itemData.getEquipKind( getColumnCost( cursorPos ) ) == 5 )
            {
                openPanel( 3, false, 0 );
            }
            else
            {
                openPanel(0, false, 0);
            }
        }
        else
        {
            openPanel(2, false, 0);
        }
        confirmLines  = null;
        confirmText = null;
    }

    /**
     * With true, this starts the close animation: animFrame 2 with closing set, which
     * drawCostLabel steps down 2, 1, 0, -1 before clearing actionPending. With false, it hides
     * immediately.
     */
    private void setOpen(boolean open)
    {
        if( open  )
        {
            drawReady = false;
            closing   = true;
            closingFlag  = open;
            animFrame    = 2;
            return;
        }
        actionPending = false;
    }

    public final void drawFrame(Graphics g)
    {
        // Nothing is drawn unless a panel is active.
        if(!actionPending)
        {
            return;
        }
        if (!closingFlag)
        {
            drawReady = true;
        }

        switch( comboX )
        {
        case 0:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            if (drawReady)
            {
                paintActionMenu(g, boxX + boxWidth / 2, boxHeight + com.obvilio.engine.GameCanvas.fontHeight);
                return;
            }
            break;
        case 1:
        case 6:
        case 7:
            {
                drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);

                // Detail text is built only once per panel, while confirmText is null; later
                // frames reuse confirmLines.
                if (confirmText == null)
                {
                    if (menuSlot == 3)
                    {
                        if (comboX == 6)
                        {
                            buildDescription(attachItems[attachIndex] & 0xffff);
                        }
                        else if (comboX == 7)
                        {
                            buildAcquirePathText(attachItems[attachIndex] & 0xffff, missing);
                        }
                        else
                        {
                            buildDetailText(attachPage, 0);
                        }
                    }
                    else if (cursorPos != -1)
                    {
                        buildDetailText(cursorPos, 0);
                    }
                    else
                    {
                        buildDetailText(equipHover, 1);
                    }

                    confirmLines = wrapLines(confirmText, g.getFont(), boxWidth - 14);
                    layoutText();
                    // boxY is passed as the panel height to drawCostLabel. Example: boxY 100 and
                    // fontHeight 16 give (100 - 17) / 16 = 5 lines.
                    maxLines = (boxY - 17) / com.obvilio.engine.GameCanvas.fontHeight;

                    if (confirmLines != null)
                    {
                        // Centers the text block horizontally in the box using the widest line
                        // measured by layoutText.
                        textX = boxX + boxWidth / 2 - textWidth / 2;
                    }
                }

                drawTextLines(g, confirmLines, textX, boxHeight + 8, boxWidth, boxY - 17, scrollOffset, boxHeight + 8, false, 1, null, 0xB6B6B6);
                return;
            }
        case 2:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            if (drawReady)
            {
                int x = boxX + boxWidth / 2;
                int y = boxHeight + com.obvilio.engine.GameCanvas.fontHeight;
                // Resets the clip to the full 240x320 screen before drawing the menu entries.
                g.setClip(0, 0, 240, 320);

                for (int i = 0; i < unequipMenuLabels.length; i++)
                {
                    if (i != scrollTarget)
                    {
                        g.setColor(0x3DED6C);
                    }
                    else
                    {
                        g.setColor(0xFEDA69);
                    }

                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each entry is centered on
                    // x. Entries are spaced fontHeight + 3 apart.
                    g.drawString(unequipMenuLabels[i], x, y + i * (com.obvilio.engine.GameCanvas.fontHeight + 3), 17);
                }
                return;
            }
            break;
        case 3:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            if (drawReady)
            {
                drawMenuLabels(g, boxX + boxWidth / 2, boxHeight + com.obvilio.engine.GameCanvas.fontHeight);
                return;
            }
            break;
        case 4:
            {
                drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);

                int center = boxX + boxWidth / 2;
                int posY = boxHeight + com.obvilio.engine.GameCanvas.fontHeight;
                g.setClip(0, 0, 240, 320);

                for (int i = 0; i < enchantMenuLabels.length; i++)
                {
                    if (i != actionTimer)
                    {
                        g.setColor(0x3DED8C);
                    }
                    else
                    {
                        g.setColor(0xFEDA69);
                    }

                    g.drawString(enchantMenuLabels[i], center, posY + i * (com.obvilio.engine.GameCanvas.fontHeight + 3), 17);
                }
                return;
            }
        case 5:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            drawItemOptions(g, boxX + boxWidth / 2, boxHeight + com.obvilio.engine.GameCanvas.fontHeight);
            return;
        case 8:
            // (240 - dialogWidth) / 2 centers the panel horizontally. With the default 150 this
            // gives x = 45.
            drawSellPrompt(g, (240 - dialogWidth) / 2, 80, dialogWidth, 80);
            return;
        case 9:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            g.setClip(0, 0, 240, 320);
            g.setColor(highlightColor);
            g.drawString(messageTexts[detailIndex], 120, boxHeight + 8, 17);
            break;
        case 10:
            drawTabs(g);
            return;
        case 11:
            showConfirm(g, (240 - dialogWidth) / 2, 80, dialogWidth, 100);
            return;
        case 12:
            drawListBox(g, boxX, 70, boxWidth, 180);
            return;
        case 13:
            drawHintToggleDialog(g, boxX, 70, boxWidth, 180);
            return;
        case 14:
            drawAbandonConfirm(g, (240 - dialogWidth) / 2, 80, dialogWidth, 80);
            return;
        case 15:
            {
                // keep the panel at least seven characters wide
                int minWidth = gameContext.getEngine().font.stringWidth("\u597D") * 7 + 14;
                if (boxWidth < minWidth)
                {
                    boxWidth = minWidth;
                }
                // Re-centers on x = 120, half the 240-pixel screen width. Example: a 12-pixel
                // glyph gives a minimum width of 12 * 7 + 14 = 98.
                boxX = 120 - boxWidth / 2;
                drawTaskDetail(g, boxX, 70, boxWidth, 180);
                return;
            }
        case 17:
            drawSellConfirm(g, (240 - dialogWidth) / 2, 80, dialogWidth, 100);
            return;
        case 18:
            drawBuyPrompt(g, (240 - dialogWidth) / 2, 80, dialogWidth, 80);
            return;
        case 19:
            {
                drawPanelBase(g, boxX, boxHeight, boxWidth, boxY);
                g.setClip(0, 0, 240, 320);
                g.setColor(highlightColor);

                String msg;
                // promptKind indexes promptMessages, so it must be 0..2. Only kind 2 appends the
                // item description.
                if (gameContext.promptKind == 2)
                {
                    msg = promptMessages[gameContext.promptKind] + itemData.getEquipDesc(gameContext.promptItem);
                }
                else
                {
                    msg = promptMessages[gameContext.promptKind];
                }

                g.drawString(msg, boxX + 25, boxHeight + 8, 20);
                gameContext.hudImages.draw(g, boxX + 6, boxHeight + 11, 22);
                return;
            }
        default:
            break;
        }
    }

    /**
     * When closingFlag is false, the panel is drawn at full size. Otherwise animFrame picks a step
     * of the open or close animation: 0 and 1 draw a box one third and two thirds of full size, 2
     * draws full size, and -1 ends the close.
     */
    private void drawCostLabel(Graphics g, int x, int y, int w, int h)
    {
        if(!closingFlag)
        {
            paintItemButtons(g, x, y, w, h, comboX);
            return;
        }
        switch( animFrame )
        {
        // The close animation has finished, so the screen is hidden and its state reset.
        case -1:
            actionPending = false;
            closing     = false;
            return;

        case 0:
            // Integer division. With w = 100, frame 0 is 33 wide and frame 1 is 66 (100 / 3 * 2),
            // not 67.
            animW = w / 3;
            animH = h / 3;
            paintAnimated(g, x, y, w, h);
            return;

        case 1:
            animW = w / 3 * 2;
            animH = h / 3 * 2;
            paintAnimated(g, x, y, w, h);
            return;

        case 2:
            // While opening, reaching full size lets menus and text appear. While closing, the
            // count starts going down from here.
            if( !closing )
            {
                drawReady = true;
            }
            else
            {
                animFrame--;
            }
            paintItemButtons(g, x, y, w, h, comboX);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the scaled box centered on the full box. Example: x 20, w 120, animW 40 gives animX =
     * 20 + 60 - 20 = 60. Type -1 suppresses the button icons.
     */
    private void paintAnimated(Graphics g, int x, int y, int w, int h)
    {
        animX = (x + (w >> 1)) - (animW >> 1);
        animY = (y + (h >> 1)) - (animH >> 1);
        paintItemButtons(g, animX, animY, animW, animH, -1);
        // Opening counts frames up toward 2, and closing counts them down toward -1.
        if(!closing)
        {
            animFrame++;
            return;
        }
        animFrame--;
    }

    /**
     * cursorPos must not be -1 here, because it is passed to getColumnCost to find the item kind.
     * Kinds 24/25, 26 and 28 hide the menu entries whose delta value is -1. All other kinds show
     * all five entries.
     */
    private void handleItemKey()
    {
        int key = gameContext.engine.getKeyState();
        int kind = itemData.getRawKind( getColumnCost( cursorPos ) );
        switch(key)
        {
        case UP:
            if( kind == 24 || kind == 25 )
            {
                movePrevAction(equipMenuDeltaA);
            }
            else if( kind == 26 )
            {
                movePrevAction(equipMenuDeltaB);
            }
            else if( kind == 28)
            {
                movePrevAction(equipMenuDeltaC);
            }
            else
            {
                actionCursor = actionCursor - 1 < 0 ?
                                   (equipMenuLabels.length  - 1) : actionCursor - 1;
            }
            break;

        case DOWN:
            if( kind == 24 || kind == 25 )
            {
                moveNextAction(equipMenuDeltaA);
            }
            else if( kind == 26 )
            {
                moveNextAction(equipMenuDeltaB);
            }
            else if( kind == 28 )
            {
                moveNextAction(equipMenuDeltaC);
            }
            else
            {
                actionCursor = actionCursor + 1 > (equipMenuLabels.length  - 1) ?
                                   0 : actionCursor + 1;
            }
            break;
        case SELECT:
        case FIRE:
            switch( actionCursor )
            {
            case 0:
                openPanel(1, false, 0);
                break;

            case 1:
                {
                    int equip = itemData.getEquipSlot( getColumnCost( cursorPos ) );
                    // Equipping fails with a message when the item's requirement exceeds the
                    // current level + 1.
                    if( ComboFighter.getLevel() + 1 < equip )
                    {
                        openPanel(9, false, 27);
                    }
                    else if (hasItem(cursorPos))
                    {
                        // Resetting the remembered selection makes drawButtons rebuild the tip for
                        // the changed slot on its next draw.
                        clearSelection();
                        setOpen(true);
                    }
                    else
                    {
                        openPanel(9, false, 0);
                    }
                    break;
                }

            case 2:
                openPanel(9, false, 1);
                break;

            case 3:
                openPanel(9, false, 3);
                break;

            case 4:
                setOpen(true);
                break;

            default:
                break;
            }
            break;

        case BACK:
            setOpen(true);
            break;

        default:
            break;
        }

        // The key is consumed after handling, so one press acts once.
        gameContext.engine.clearKey();
    }

    /**
     * Moves up with wraparound, skipping entries marked -1. This ends only because each delta
     * array has at least one entry that is not -1 (entries 0 and 4 in all three).
     */
    private void movePrevAction(int arr[])
    {
        do
        {
            actionCursor--;
            if( actionCursor < 0 )
            {
                actionCursor = equipMenuLabels.length - 1;
            }
        }
        while (arr[actionCursor] == -1);
    }

    private void moveNextAction(int arr[])
    {
        do
        {
            actionCursor++;
            if( actionCursor > equipMenuLabels.length - 1 )
            {
                actionCursor = 0;
            }
        }
        while (arr[actionCursor] == -1);
    }

    private void handleUnequipKey()
    {
        int key = gameContext.engine.getKeyState();
        switch(key)
        {
        case UP:
            scrollTarget = scrollTarget - 1 < 0 ?
                               (unequipMenuLabels.length  - 1) : scrollTarget - 1;
            break;
        case DOWN:
            scrollTarget = scrollTarget + 1 > (unequipMenuLabels.length  - 1) ?
                               0 : scrollTarget + 1;
            break;
        case SELECT:
        case FIRE:
            switch( scrollTarget )
            {
            case 0:
                openPanel(1, false, 0);
                break;
            case 1:
                if( unequip( equipHover))
                {
                    setOpen(true);
                    clearSelection();
                }
                else
                {
                    openPanel(9, false, 5);
                }
                break;
            case 2:
                setOpen(true);
                break;
            default:
                break;
            }
            break;
        case BACK:
            setOpen(true);
            break;
        default:
            break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * The skip rules must match movePrevAction and moveNextAction, so the highlighted entry is
     * always one that is drawn. row advances only for drawn entries, so hidden entries leave no
     * gaps.
     */
    private void paintActionMenu(Graphics g, int x, int y)
    {
        g.setClip(0, 0, 240, 320);
        int kind  = itemData.getRawKind( getColumnCost( cursorPos ) );
        int row = 0;
        for( int i = 0; i < equipMenuLabels.length ; i++)
        {
            if( kind == 24 || kind == 25 )
            {
                if( equipMenuDeltaA[i] == -1  )
                {
                    continue;
                }
            }
            else if( kind == 26 )
            {
                if( equipMenuDeltaB[i] == -1  )
                {
                    continue;
                }
            }
            else if( kind == 28 )
            {
               if( equipMenuDeltaC[i] == -1  )
               {
                  continue;
               }
            }
            if( i != actionCursor )
            {
                g.setColor(0x3DED8C);
            }
            else
            {
                g.setColor(0xFEDA69);
            }

            g.drawString(equipMenuLabels[i], x, y + row * (com.obvilio.engine.GameCanvas.fontHeight + 3), 17);
            row++;
        }
    }

    private void paintItemButtons(Graphics g, int panelX, int panelY, int panelW, int panelH, int panelType)
    {
        drawPanelBase(g, panelX, panelY, panelW, panelH);
        // Icon 27 goes at the bottom-left for types 0 and 2. For type 9 it appears only with the
        // listed detailIndex values.
        if(panelType == 2 || panelType == 0 || panelType == 9)
        {
            if (panelType == 9)
            {
                if (detailIndex == 1
                        || detailIndex == 3
                        || detailIndex == 6
                        || detailIndex == 8
                        || detailIndex == 14
                        || detailIndex == 20
                        || detailIndex == 21
                        || detailIndex == 26
                        || detailIndex == 28)
                {
                    gameContext.hudImages.draw(g, panelX + 3,
                            panelY + panelH - gameContext.hudImages.getOffsetY(27) - 3,
                            27);
                }
            }
            else
            {
                gameContext.hudImages.draw(g, panelX + 3,
                        panelY + panelH - gameContext.hudImages.getOffsetY(27) - 3,
                        27);
            }
        }

        // Icon 26 goes at the bottom-right for types 0, 1 and 2. For type 9 it appears unless
        // detailIndex is 6.
        if(panelType == 2 || panelType == 0 || panelType == 9 || panelType == 1)
        {
            if (panelType == 9)
            {
                if (detailIndex != 6)
                {
                    gameContext.hudImages.draw(g, panelX + panelW - gameContext.hudImages.getOffsetX(26) - 2,
                            panelY + panelH - gameContext.hudImages.getOffsetY(26) - 3,
                            26);
                    return;
                }
            }
            else
            {
                gameContext.hudImages.draw(g, panelX + panelW - gameContext.hudImages.getOffsetX(26) - 2,
                        panelY + panelH - gameContext.hudImages.getOffsetY(26) - 3,
                        26);
            }
        }
    }

    private void drawPanelBase(Graphics g, int x, int y, int w, int h)
    {
        gameContext.drawInnerPanel(g, x, y, w, h);
    }

    /**
     * Example: height 63 and width 200 give descTextX = 20 + 5 = 25 and boxBottom = 320 - 63 - 38
     * + 5 = 224. With fontHeight 16, visibleLines is 53 / 16 = 3.
     */
    private void setupTipArea(int height, int width)
    {
        descBoxHeight = height;
        descBoxWidth   = width;
        descTextX    = ((240 - descBoxWidth) >> 1) + 5;
        boxBottom       = 320 - descBoxHeight - 38 + 5;
        scrollY        = boxBottom;
        visibleLines = (descBoxHeight - 10) / com.obvilio.engine.GameCanvas.fontHeight;
        scrollDelay            = 0;
        scrollStep       = 2;
        descLines  = null;
    }

    private void clearSelection()
    {
        lastSelItem   = -1;
        lastHoverSlot = -1;
    }

    private void drawButtons(Graphics g)
    {
        drawPanel(g, (240 - descBoxWidth) >> 1, 320 - descBoxHeight - 38, descBoxWidth, descBoxHeight, true);
        int index = -1;

        // The tip is rebuilt only when the selected or hovered slot differs from the one last
        // shown. -1 in lastSelItem or lastHoverSlot forces a rebuild.
        if( cursorPos == -1 && lastSelItem == -1  )
        {
            if( lastHoverSlot != -1 || equipHover != -1  )
            {
                if( lastHoverSlot != equipHover  )
                {
                    index = equipHover;
                    buildTipText( index,  1);
                }
            }
        }
        else if( cursorPos != lastSelItem )
        {
            index = cursorPos;
            buildTipText( index,  0);
        }
        if( index != -1  )
        {
            setupTipArea(63, 200);
            if( description == null )
            {
                // An empty slot still gets a message, so descLines is never built from null.
                description = "未放置道具";
            }
            descLines = wrapLines(description, g.getFont(), descBoxWidth - 10);
            layoutText();
            if( descLines != null )
            {
                descTextX = 120 - textWidth / 2;
            }
        }
        // When drawTextLines returns true, scrolling restarts from boxBottom and the pause counter
        // resets.
        if( drawTextLines(g, descLines, descTextX, scrollY,
                    descBoxWidth, descBoxHeight - 10, 0, boxBottom, true, 0, null, 0xB6B6B6))
        {
            scrollY = boxBottom;
            scrollDelay   = 0;
        }
        else if( descLines.length > visibleLines )
        {
            // start scrolling after a short pause
            if( scrollDelay++ > 10 )
            {
                scrollY -= scrollStep;
            }
        }
        // The first slot shown is remembered so the next frame does not rebuild the same text.
        if( lastSelItem == -1 && cursorPos != -1  )
        {
            lastSelItem = cursorPos;
        }
        if( lastHoverSlot == -1 && equipHover  != -1 )
        {
            lastHoverSlot = equipHover;
        }
    }

    private void paintEquipSlots(Graphics g, int panelLeft, int panelTop, int labelTop)
    {
        gameContext.hudImages.draw( g, panelLeft - 28, panelTop, 25 );
        gameContext.hudImages.draw(g, panelLeft - 28 - 35, panelTop - gameContext.hudImages.getOffsetY(21), 21);
        digitSprites.draw(g, panelLeft - 28 - 33 + gameContext.hudImages.getOffsetX(21), panelTop - gameContext.hudImages.getOffsetY(21), 34);
        int ox = panelLeft - 28 - 33 + gameContext.hudImages.getOffsetX(21) + 4 + digitSprites.getOffsetX(34);
        int oy = panelTop - gameContext.hudImages.getOffsetY(14);
        gameContext.hudImages.draw(g, ox, oy, 14);
        // Slots 0-3 form a vertical column spaced cellHeight + 2 apart.
        for(int slot = 0; slot < 4 ; slot++)
        {
            drawIcon(g, panelLeft - 12, panelTop + 35 + (slot * (cellHeight + 2)), slot);
            if( equipHover == slot )
            {
                g.setColor(0xFEFECD);
                g.drawRect(panelLeft - 12, panelTop + 35 + (slot * (cellHeight + 2)), 16, 16 );
            }
            g.setColor(0xFFFFFF);
        }

        // Slots 4-7 form a horizontal row. With k = i - 4, x = ox + 3 * (k + 1) + 18 * k, so k = 0
        // is at ox + 3 and k = 1 at ox + 24, a 21-pixel pitch.
        for (int i = 4; i < equipSlots.length; i ++)
        {
            drawIcon(g, ox + 3 * (i - 4 + 1) + 18 * (i - 4), oy + 3, i);
            if (equipHover == i)
            {
                g.setColor(0xFEFECD);
                g.drawRect(ox + 3 * (i - 4 + 1) + 18 * (i - 4) - 2, oy + 3 - 2, 19, 19);
            }
            g.setColor(0xFFFFFF);
        }
    }

    private void layoutText()
    {
        // While one of the text panels (1, 6, 7, 11, 15) is open, line data goes to descLineData.
        // Otherwise it goes to infoOffsets, so panel text and the tip box keep separate layouts.
        if( actionPending && ( comboX == 1  || comboX == 6 || comboX == 7 || comboX == 11  || comboX == 15 ) )
        {
            descLineData = null;
            descLineData = getCounts();
            return;
        }
        infoOffsets = null;
        infoOffsets = getCounts();
    }

    /**
     * The row is written only when getColumnCost returns a value other than -1. The charm slot
     * goes into idxFlags and its total into idxValue.
     */
    private boolean isMaterialEnough(int srcIndex, int slot)
    {
        int slotInSlotTable;
        if( (slotInSlotTable = getColumnCost(srcIndex)) != -1  )
        {
            wordBuf[srcIndex][idxFlags] = slot;
            wordBuf[srcIndex][idxValue] = itemData.getCharmTotal(slot);
            return true;
        }
        return false;
    }

    private boolean setItemEnchantBonus(int slotSrc, int slot)
    {
        int slotInSlotTable;
        if( (slotInSlotTable = getColumnCost(slotSrc)) != -1  )
        {
            wordBuf[slotSrc][idxFlags] = slot;
            // Adds ResourceReader.nextBounded(21) to the charm total, so the stored bonus can
            // differ between runs.
            wordBuf[slotSrc][idxValue] =
                itemData.getCharmTotal(slot) + com.obvilio.util.ResourceReader.nextBounded(21);
            return true;
        }
        return false;
    }

    /**
     * Raises all four base values by one, then recomputes the maxima. Current health and energy
     * are clamped so they never exceed the new maxima.
     */
    public final void tick()
    {
        strength++;
        vitality++;
        agility++;
        spirit++;
        GameMain.statPoints += 3;
        if( ComboFighter.getLevel() % 2 == 0 )
        {
            GameMain.skillPoints++;
        }
        gameContext.player.getPlayer().maxHealth   = getMaxHealth();
        gameContext.player.getPlayer().maxEnergy = getMaxEnergy();
        if( gameContext.player.getPlayer().health > gameContext.player.getPlayer().maxHealth )
        {
            gameContext.player.getPlayer().health = gameContext.player.getPlayer().maxHealth;
        }
        if( gameContext.player.getPlayer().energy > gameContext.player.getPlayer().maxEnergy)
        {
            gameContext.player.getPlayer().energy = gameContext.player.getPlayer().maxEnergy;
        }
    }

    /**
     * -1 means no charm, giving 0. The bonus counts only when the charm kind matches the requested
     * attribute.
     */
    public final int getMatchBonus(int slot, int attrId, int itemId)
    {
        if( itemId == -1 )
        {
            return 0;
        }
        if( itemData.getCharmKind(itemId) == attrId)
        {
            return equipSlots[slot][idxValue];
        }
        return 0;
    }

    /**
     * Only rows 0-3 count. A negative stat adds nothing unless findFullStack() returns a value
     * other than -1. In that case its absolute value is added, so -5 becomes +5. Example:
     * strength 25 and no gear gives 250.
     */
    public final int getMaxHealth()
    {
        int total   = 0;
        int slot = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatHp] > 0 ? equipSlots[row][idxStatHp] : 0)
                    + getMatchBonus(row, GameDataTables.CHARM_TYPE_HP, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatHp] < 0 )
            {
                total += -equipSlots[row][idxStatHp];
            }
        }
        return strength * 10 + total;
    }

    public final int getMaxEnergy()
    {
        int total = 0;
        int slot  = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatSlots] > 0 ? equipSlots[row][idxStatSlots] : 0)
                    + getMatchBonus(row, GameDataTables.CHARM_TYPE_MP, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatSlots] < 0 )
            {
                total += -equipSlots[row][idxStatSlots];
            }
        }
        // Base term: spirit 10 gives 120 before equipment.
        return spirit * 12 + total;
    }

    public final int getDefTotal()
    {
        int total   = 0;
        int slot = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatDef] > 0 ? equipSlots[row][idxStatDef] : 0)
                    + getMatchBonus(row, GameDataTables.CHARM_TYPE_DEFENSE, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatDef] < 0 )
            {
                total += -equipSlots[row][idxStatDef];
            }
        }
        // Base term: vitality 6 gives 18 before equipment.
        return vitality * 3 + total;
    }

    public final int getAttackTotal()
    {
        int total = 0;
        int slot  = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatAtk] > 0 ? equipSlots[row][idxStatAtk] : 0)
                    + getMatchBonus(row, GameDataTables.CHARM_TYPE_ATTACK, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatAtk] < 0 )
            {
                total += -equipSlots[row][idxStatAtk];
            }
        }
        // Base term: agility 1 gives 4 before equipment.
        return agility * 4 + total;
    }

    /**
     * Has no base term, so with no gear and no charms the result is 0.
     */
    public final int getExtraTotal()
    {
        int total   = 0;
        int slot = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            // 255 is stored for a negative value
            if( equipSlots[row][idxDynamicCur] == 255 )
            {
                // This rewrites equipSlots in place, so later reads of the row see -1 instead of
                // 255.
                equipSlots[row][idxDynamicCur] = -1;
            }
            total += (equipSlots[row][idxDynamicCur] > 0 ? equipSlots[row][idxDynamicCur] : 0)
                    + getMatchBonus(row, GameDataTables.CHARM_TYPE_DODGE, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxDynamicCur] < 0 )
            {
                total += -equipSlots[row][idxDynamicCur];
            }
        }
        return total;
    }

    /**
     * Four rows, drawn in order: getMaxHealth, getDefTotal, getAttackTotal, getMaxEnergy. Each row
     * sits dy + dh below the previous one, with a divider image 5 pixels above each label after
     * the first.
     */
    private void drawStatsPanel(Graphics g, int px, int py, int w, int h)
    {
        drawPanel(g, px, py, w, h, true);
        int dy = digitSprites.getOffsetY(30) + 5;
        int dx = digitSprites.getOffsetX(30);
        int dh  = digitSprites.getOffsetY(10) + 8;
        int ix     = gameContext.hudImages.getOffsetX(7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10, 30);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy, getMaxHealth(), false, 10);
        gameContext.hudImages.draw(g, px + w / 2 - ix / 2, py + 10 + dy + dh - 5, 7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10 + dy + dh, 31);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy * 2 + dh, getDefTotal(), false, 10);
        gameContext.hudImages.draw(g, px + w / 2 - ix / 2, py + 10 + dy * 2 + dh * 2 - 5, 7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10 + dy * 2 + dh * 2, 32);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy * 3 + dh * 2, getAttackTotal(), false, 10);
        gameContext.hudImages.draw(g, px + w / 2 - ix / 2, py + 10 + dy * 3 + dh * 3 - 5, 7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10 + dy * 3 + dh * 3, 33);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy * 4 + dh * 3, getMaxEnergy(), false, 10);
    }


    private void drawPanel(Graphics graphics, int x, int y,
            int width, int height, boolean showIcon) {
        // Resets the clip to the full 240x320 screen, because drawSelectBox leaves a small clip
        // behind.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1976620);
        graphics.fillRect(x, y, width, height);
        if (showIcon) {
            // Panels wider than frame 24 get it twice at fixed offsets; narrower ones get it once
            // at the left edge.
            if (width > gameContext.hudImages.getOffsetX(24)) {
                gameContext.hudImages.draw(graphics, x + 30, y + 7, 24);
                gameContext.hudImages.draw(graphics, x + 100, y + 28, 24);
            } else {
                gameContext.hudImages.draw(graphics, x, y + 9, 24);
            }
        }
        drawCell(graphics, x, y, width, height);
    }

    // border lines plus the four corner pieces (mirrored through the flag bits)
    private void drawCell(Graphics graphics, int x, int y,
            int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(9298427);
        // Side lines stop offsetY(10) short of each end, and top and bottom lines stop offsetX(10)
        // short, so the corner frames drawn last are not overdrawn. Each edge is two pixels: the
        // outer line in this colour, then a black line one pixel inside.
        graphics.drawLine(x,
                y + gameContext.hudImages.getOffsetY(10),
                x,
                y + height - gameContext.hudImages.getOffsetY(10));
        graphics.drawLine(x + width - 1,
                y + gameContext.hudImages.getOffsetY(10),
                x + width - 1,
                y + height - gameContext.hudImages.getOffsetY(10));
        graphics.drawLine(x + gameContext.hudImages.getOffsetX(10), y,
                x + width - gameContext.hudImages.getOffsetX(10), y);
        graphics.drawLine(x + gameContext.hudImages.getOffsetX(10), y + height - 1,
                x + width - gameContext.hudImages.getOffsetX(10), y + height - 1);
        graphics.setColor(0);
        graphics.drawLine(x + 1,
                y + gameContext.hudImages.getOffsetY(10),
                x + 1,
                y + height - gameContext.hudImages.getOffsetY(10));
        graphics.drawLine(x + width - 2,
                y + gameContext.hudImages.getOffsetY(10),
                x + width - 2,
                y + height - gameContext.hudImages.getOffsetY(10));
        graphics.drawLine(x + gameContext.hudImages.getOffsetX(10), y + 1,
                x + width - gameContext.hudImages.getOffsetX(10), y + 1);
        graphics.drawLine(x + gameContext.hudImages.getOffsetX(10), y + height - 2,
                x + width - gameContext.hudImages.getOffsetX(10), y + height - 2);
        gameContext.hudImages.draw(graphics, x, y, 10);
        gameContext.hudImages.draw(graphics, x + width, y, -2147483638);
        gameContext.hudImages.draw(graphics, x, y + height, 1073741834);
        gameContext.hudImages.draw(graphics, x + width, y + height, -1073741814);
    }

    private void incrementStack(int type) {
        int slot;
        slot = this.typeToSlot(type);
        if (slot != -1)
            fireCloudOffsets[slot][1]++;
    }

    private void decrementStack(int type) {
        int slot;
        slot = typeToSlot(type);
        if (slot != -1)
            fireCloudOffsets[slot][1]--;
    }

    /**
     * Returns the first row whose count equals 4. A count that has gone past 4 is not reported.
     */
    private int findFullStack() {
        for (int i = 0; i < fireCloudOffsets.length; i++)
            if (fireCloudOffsets[i][1] == 4)
                return i;
        return -1;
    }

    /**
     * Kinds repeat in steps of 6: 3, 9, 15 and 21 map to row 0; 4, 10, 16 and 22 to row 1; 5, 11,
     * 17 and 23 to row 2. Kind 16 gives row 1. Every other kind gives -1, and the stack counters
     * then ignore it.
     */
    private int typeToSlot(int type) {
        switch (itemData.getRawKind(type)) {
            case -1:
                return -1;
            case 3:
            case 9:
            case 15:
            case 21:
                return 0;
            case 4:
            case 10:
            case 16:
            case 22:
                return 1;
            case 5:
            case 11:
            case 17:
            case 23:
                return 2;
            default:
                return -1;
        }
    }

    private void enterSelect(boolean active) {
        isFireCloudActive = active;
        cursorFrame = 1;
        resetScroll();
    }

    public final void drawScreen(Graphics graphics) {
        switch (state) {
            case 0:
                listX = 120 - gameContext.hudImages.getOffsetX(11) + 2;
                listY = 254;
                listWidth = 140;
                comboLevel = -1;
                comboPoints = -1;
                editSlot = -1;
                equipSlot = 0;
                comboCount = 0;
                highlightRow = -1;
                infoBoxX = 118;
                infoBoxWidth = 107;
                infoBoxY = 13;
                bagUsed = 132;
                enterSelect(true);
                setCustomMode(false);
                resetScroll();
                // No break follows: after setup the same call drops into case 1, so the screen is
                // drawn and a key is read on the very first frame.
                state++;
            case 1:
                if (isEventActive) {
                    drawMessage(graphics, false);
                    int keyCode;
                    keyCode = gameContext
                            .getEngine().getKeyState();
                    // Only keys 16 and 131072 dismiss the message; the early return keeps that
                    // same key from also reaching the list handlers.
                    if (keyCode == 16 || keyCode == 131072) {
                        hideMessage();
                        gameContext.engine.clearKey();
                        return;
                    }
                } else {
                    drawItemBar(graphics);
                    drawFrame(graphics);
                    if (tutorialRunning) {
                        if (getSlotStatus(tutorialRow, 0) == 6)
                            checkCurrentStep();
                        if (getSlotStatus(tutorialRow, 0) == 7)
                            checkCurrentStep();
                    }
                    // The handlers below are tried in a fixed priority and each returns once it
                    // runs, so only one of them consumes the key in any frame.
                    if (actionPending) {
                        closeMenu();
                        return;
                    }
                    if (isActionEnabled) {
                        handleMenuKey();
                        return;
                    }
                    if (isFireCloudActive) {
                        if (comboPoints != -1) {
                            handleSelectInput();
                            return;
                        }
                        handleEquipKey();
                        return;
                    }
                    if (!customMode) {
                        handleSkillListInput();
                        return;
                    }
                    // In custom mode actionResult picks the handler: 0 edits the slot row, 2 and 3
                    // the pool. Any other value ignores the key, but it is still cleared below.
                    int keyCode = gameContext.getEngine().getKeyState();
                    switch (actionResult) {
                        case 0:
                            handleSlotKey(keyCode);
                            break;
                        case 2:
                        case 3:
                            handlePoolKey();
                            break;
                    }
                    gameContext.getEngine().clearKey();
                }
                break;
        }
    }

    private void drawItemBar(Graphics graphics) {
        int unused1 = 0, unused2 = 0, width;
        gameContext.drawInnerPanel(graphics, 0, 0, 240, 295);
        // 40 is the same weight cap that tryAddItem enforces. With 28 used, 12 is shown.
        remainingUses = 40 - usedWeight();
        width = ScreenEffects
                .measureNumber(digitSprites, remainingUses, 10, 1);

        digitSprites.draw(graphics, 69, 205, 44);
        ScreenEffects.drawNumber(graphics, digitSprites, 75 + width +
                digitSprites.getOffsetX(44) + 0, 207, remainingUses,
                false, 10);
        drawComboSlots(graphics);
        drawItemList2(graphics);
        drawSkillList(graphics);
        drawEquippedBox(graphics);
        drawPanel(graphics, infoBoxX, infoBoxY, infoBoxWidth, bagUsed, false);
        drawInfoPanel(graphics, infoBoxX + 3, infoBoxY + 3,
                infoBoxWidth - 6, bagUsed - 6);
        drawMenu(graphics);
    }

    private boolean clearSlot(int index) {
        if (index == -1)
            return false;
        slotGrid[editSlot][index] = -1;
        previewIndex -= itemData.getSkillMp(slotGrid[editSlot][index]);
        itemDescription = null;
        // Closes the gap left at index by pulling each later entry one place left, so filled
        // entries stay contiguous from column 0. With gemLimit 3 and index 0, columns [-1, a, b]
        // become [a, b, -1].
        for (int pos = index; pos < gemLimit - 1; pos++)
            if (slotGrid[editSlot][pos] == -1 && pos != gemLimit - 1) {
                slotGrid[editSlot][pos] = slotGrid[editSlot][pos + 1];
                slotGrid[editSlot][pos + 1] = -1;
            }
        return true;
    }

    /**
     * Returns 0 when the item is placed. It returns 10 if the column is occupied or the new total
     * would exceed 40. A total of exactly 40 is accepted: 35 used plus a cost of 5 fits.
     */
    private int tryAddItem(int item, int index) {
        if (slotGrid[editSlot][index] == -1
                && usedWeight() + itemData
                        .getSkillMp(item) <= 40) {
            slotGrid[editSlot][index] = item;
            return 0;
        }
        return 10;
    }

    /**
     * Key 8 starts editing slot 0, but only when checkCurrentStep or isFirstStep allows it.
     * Otherwise the step's text is shown.
     */
    private void handleEquipKey() {
        int keyCode;
        switch (keyCode = gameContext.engine.getKeyState()) {
            case 8:
                if (!checkCurrentStep() && !isFirstStep()) {
                    showMessage(0, tutorialTexts[getStepTextId()], 200);
                    break;
                }
                enterSelect(false);
                editSlot = 0;
                equipSlot = 0;
                highlightRow = 0;
                break;
            case 16:
                if (checkCurrentStep()) {
                    comboPoints = 0;
                    comboCount = 0;
                    resetScroll();
                    break;
                }
                showMessage(0, tutorialTexts[getStepTextId()], 200);
                break;
            case 131072:
                if (checkCurrentStep())
                    refreshList();
                else
                    showMessage(0, tutorialTexts[getStepTextId()], 200);
                break;
        }
        gameContext.engine.clearKey();
    }

    private void handleSelectInput() {
        int keyCode;
        switch (keyCode = gameContext.engine.getKeyState()) {
            case 1:
                if (comboPoints - 1 >= 0) {
                    comboPoints--;
                    resetScroll();
                    // Dragging the window start back keeps the cursor visible.
                    if (comboPoints < comboCount)
                        comboCount = comboPoints;
                }
                break;
            case 2:
                // Moves right while in range, and only while the window's last entry is filled or
                // the cursor is still inside the 8-wide window.
                if (comboPoints + 1 < GameMain.inventoryCounts.length
                        && (GameMain.inventoryCounts[comboCount + 7] != -1
                                || comboPoints < comboCount + 7)) {
                    comboPoints++;
                    if (comboPoints <= GameMain.inventoryCounts.length)
                        resetScroll();
                    // If stepping past the window lands on an empty entry, the move is undone.
                    // Otherwise the window start follows, keeping the cursor on the 8th cell.
                    if (comboPoints > comboCount + 7)
                        if (GameMain.inventoryCounts[comboPoints] == -1) {
                            comboPoints--;
                            break;
                        } else
                            comboCount = comboPoints - 7;
                }
                break;
            case 131072:
                if (isFireCloudActive) {
                    comboPoints = -1;
                    resetScroll();
                }
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawComboSlots(Graphics graphics) {
        int x;
        int unused = 0;
        x = 120 - gameContext.hudImages.getOffsetX(11);
        gameContext.hudImages.draw(graphics, x, 227, 11);
        gameContext.hudImages.draw(graphics,
                x + gameContext.hudImages.getOffsetX(11) - 1, 227, 12);
        // Columns at or past gemLimit get the extra overlay drawn over the cell.
        for (int index = 0; index < 8; index++) {
            if (editSlot != -1 && slotGrid[editSlot][index] != -1)
                fontBase.draw(graphics, 120 -
                        gameContext.hudImages.getOffsetX(11) + index *
                        17 + 2,
                        228, itemData.getSkillCost(slotGrid[editSlot][index]));
            if (index >= gemLimit)
                drawHeader(graphics, 120 -
                        gameContext.hudImages.getOffsetX(11) + index *
                        17 + 2,
                        1, 229);
            if (customMode && comboLevel == index)
                drawSelectBox(graphics, 120 -
                        gameContext.hudImages.getOffsetX(11) + index *
                        17 + 1,
                        227, 17, 17, 16711373);
        }
    }

    private void drawSelectBox(Graphics graphics, int x, int y,
            int width, int height, int color) {
        // drawRect covers width + 1 by height + 1 pixels, so the clip is one pixel larger in each
        // direction. The narrowed clip is left in place, which is why other draw methods reset it
        // to the full screen first.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    private void drawItemList2(Graphics graphics) {
        drawPanel(graphics, 17, 13, 96, 28, false);
        buttonSprite.drawPart(graphics, 65 -
                buttonSprite.getOffsetX(10) / 2,
                27 -
                        buttonSprite.getOffsetY(10) /
                        2,
                10, cursorFrame, 0);
        // Twelve-frame cycle: ticks 0 to 5 draw the arrows at one spacing, ticks 6 to 11 draw them
        // a few pixels further apart, and the timer then restarts.
        if (highlightRow == -1) {
            blinkTimer++;
            if (blinkTimer < 6) {
                gameContext.hudImages.draw(graphics, 22, 22, 4142);
                gameContext.hudImages.draw(graphics,
                        37 + buttonSprite.getOffsetX(10), 22, 12334);
            } else {
                if (blinkTimer >= 12)
                    blinkTimer = 0;
                gameContext.hudImages.draw(graphics, 20, 22, 4142);
                gameContext.hudImages.draw(graphics,
                        40 + buttonSprite.getOffsetX(10), 22, 12334);
            }
        }
        if (!customMode && comboPoints == -1)
            return;
        int x = 120 - gameContext.hudImages.getOffsetX(11), unused = 0;
        gameContext.hudImages.draw(graphics, x, 252, 11);
        gameContext.hudImages.draw(graphics,
                x + gameContext.hudImages.getOffsetX(11) - 1, 252, 12);
        // Shows at most 8 entries, starting at comboCount, 17 px apart.
        for (int pos = comboCount; pos < GameMain.inventoryCounts.length
                && pos - comboCount < 8; pos++) {
            if (GameMain.inventoryCounts[pos] != -1) {
                fontBase.draw(graphics, listX +
                        (pos - comboCount) *
                        17, listY,
                        itemData.getSkillCost(GameMain
                                .inventoryCounts[pos]));
                if (customMode && (canAfford(pos) || actionResult == 0 ||
                        actionResult == 1))
                    drawHeader(graphics, listX +
                            (pos - comboCount) *
                            17, 1, listY);
            }
            if (comboPoints == pos && (!customMode || isEditing()))
                drawSelectBox(graphics, listX +
                        (pos - comboCount) *
                        17 - 1,
                        listY - 1, 17, 17, 16711373);
        }
        // The left arrow appears when entries before comboCount are hidden. The right arrow
        // appears when more entries lie past the window.
        if (comboCount > 0)
            gameContext.hudImages.draw(graphics, 120 -
                    gameContext.hudImages.getOffsetX(11) - 8, listY +
                    7 -
                    gameContext.hudImages.getOffsetY(32) /
                    2, 32);
        if (comboCount < GameMain.inventoryCounts.length - 8
                && GameMain.inventoryCounts[comboCount] != -1)
            gameContext.hudImages.draw(graphics, 120 -
                    gameContext.hudImages.getOffsetX(11) +
                    listWidth + 8, listY +
                    7 -
                    gameContext.hudImages.getOffsetY(32) /
                    2, -2147483616);
    }

    /**
     * Returns true when the candidate does not fit. The slot at comboLevel is freed before the
     * candidate cost is taken: remaining 3, freed 2, candidate 6 gives 3 + 2 - 6 = -1, so true.
     * Needs editSlot and comboLevel to be valid indexes.
     */
    private boolean canAfford(int index) {
        int total;
        total = remainingUses +
                itemData
                        .getSkillMp(slotGrid[editSlot][comboLevel]);
        if (total -
                itemData
                        .getSkillMp(GameMain.inventoryCounts[index]) < 0)
            return true;
        return false;
    }

    /**
     * Only the first 8 columns count, matching the 8 drawn cells. With no slot being edited the
     * weight is 0.
     */
    private int usedWeight() {
        if (editSlot == -1)
            return 0;
        int sum = 0;
        for (int index = 0; index < 8; index++)
            if (slotGrid[editSlot][index] != -1)
                sum +=
                        itemData.getSkillMp(slotGrid[editSlot][index]);
        return sum;
    }

    public final int getQuickSlot(int index) {
        if (attrTable[index][COL_COUNT] > 0)
            return attrTable[index][COL_ITEM];
        return -1;
    }

    /**
     * Recounts from the inventory only for rows 0 and 1, and only when the stored item is one of
     * 106 to 111.
     */
    public final void refreshSlot(int index) {
        if (index == 0 || index == 1) {
            int item = attrTable[index][COL_ITEM];
            if (getRequiredAmount(item) != -1)
                attrTable[index][COL_COUNT] = countItem(item);
        }
    }

    private void drawCaption(Graphics graphics, int x, int y, int slot) {
        // Refreshes first so the number drawn below is the current count.
        refreshSlot(slot);
        int icon = itemData.getEquipLevel(getQuickSlot(slot));
        gameContext.hudImages.draw(
                graphics,
                x,
                y,
                15);
        if (icon != -1) {
            fontBase.draw(graphics, x + 3, y + 3, icon);
            ScreenEffects
                    .drawNumber(graphics, digitSprites, x +
                            cellWidth + 3, y +
                            cellHeight - 3, attrTable[slot][COL_COUNT],
                            false, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * The cost value picks the target row: 106 to 108 fill row 0, 109 to 111 fill row 1. Columns 1
     * to 9 are copied, and the count is then recounted rather than copied. Other values change
     * nothing. id indexes wordBuf, so it must be 0 to 29.
     */
    public final void applyItem(int id) {
        int column;
        column = getColumnCost(id);
        switch (column) {
            case 106:
            case 107:
            case 108:

                System.arraycopy(wordBuf[id], 1, attrTable[0], 1, 9);
                attrTable[0][COL_COUNT] = countItem(attrTable[0][COL_ITEM]);
                break;
            case 109:
            case 110:
            case 111:

                System.arraycopy(wordBuf[id], 1, attrTable[1], 1, 9);
                attrTable[1][COL_COUNT] = countItem(attrTable[1][COL_ITEM]);
                break;
        }
    }

    private void handleMenuInput() {
        int keyCode;
        switch (keyCode = gameContext.engine.getKeyState()) {
            case 4:
                // Wraps around: going back from 0 lands on the last label, index 3.
                idleTimer = idleTimer - 1 < 0 ? menuLabels.length - 1 : idleTimer - 1;
                break;
            case 8:
                idleTimer = idleTimer + 1 > menuLabels.length - 1 ? 0 : idleTimer + 1;
                break;
            case 16:
            case 65536:
                switch (idleTimer) {
                    case 0:
                        openPanel(1, false, 0);
                        break;
                    case 1:
                        applyItem(cursorPos);
                        setOpen(true);
                        break;
                    case 2:

                        openPanel(9, false, 3);
                        break;
                    case 3:
                        setOpen(true);
                        break;
                }
                break;
            case 131072:
                setOpen(true);
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawMenuLabels(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < menuLabels.length; index++) {
            if (index != idleTimer)
                graphics.setColor(4058508);
            else
                graphics.setColor(16702057);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is each label's centre. Rows are
            // fontHeight + 3 apart.
            graphics
                    .drawString(
                            menuLabels[index],
                            x,
                            y +
                                    index *
                                    (GameCanvas.fontHeight + 3),
                            17);
        }
    }

    public final int getMaxLevel(int index) {
        return attrTable[index][COL_COUNT];
    }

    public final int getOwnedItem(int index) {
        if (attrTable[index][COL_COUNT] > 0)
            return attrTable[index][COL_ITEM];
        return -1;
    }

    public final int getRequiredAmount(int item) {
        switch (item) {
            case 106:
            case 107:
            case 108:
                return 0;
            case 109:
            case 110:
            case 111:
                return 1;
        }
        return -1;
    }

    /**
     * Takes one from this row's count and from the first wordBuf row with a positive count
     * holding the same item. Only one row is decremented. Neither count is clamped at 0.
     */
    public final void consumeItem(int index) {
        attrTable[index][COL_COUNT]--;
        for (int i = 0; i < wordBuf.length; i++) {
            if (wordBuf[i][COL_COUNT] <= 0
                    || wordBuf[i][COL_ITEM] != attrTable[index][COL_ITEM])
                continue;
            wordBuf[i][COL_COUNT]--;
            break;
        }
    }

    public final int getItemPrice(int index) {
        int item;
        item = attrTable[index][COL_ITEM];
        switch (item) {
            case 106:
                return 100;
            case 107:
                return 200;
            case 108:
                return 400;
            case 109:
                return 50;
            case 110:
                return 100;
            case 111:
                return 200;
        }
        return 200;
    }

    /**
     * Items 106 and 109 get 20 ticks; every other item gets 100.
     */
    public final int getCooldown(int item) {
        switch (item) {
            case 106:
                return 20;
            case 109:
                return 20;
        }
        return 100;
    }

    /**
     * The column comes from the stored item id, so attrTable row 0 must hold 106 to 108 and row 1
     * must hold 109 to 111. Any other index is ignored.
     */
    public final void startCooldown(int index) {
        switch (index) {
            case 0:
                cooldowns[0][attrTable[0][COL_ITEM] - 106] = getCooldown(attrTable[0][COL_ITEM]);
                break;
            case 1:
                cooldowns[1][attrTable[1][COL_ITEM] - 109] = getCooldown(attrTable[1][COL_ITEM]);
                break;
        }
    }

    /**
     * Counts each timer down by one per call and stops at 0. isReady then reports true.
     */
    public final void tickCooldowns() {
        for (int i = 0; i < 3; i++) {
            if (cooldowns[0][i] > 0)
                cooldowns[0][i]--;
            if (cooldowns[1][i] > 0)
                cooldowns[1][i]--;
        }
    }

    public final boolean isReady(int index) {
        switch (index) {
            case 0:
                if (cooldowns[0][attrTable[0][COL_ITEM] - 106] == 0)
                    return true;
                break;
            case 1:
                if (cooldowns[1][attrTable[1][COL_ITEM] - 109] == 0)
                    return true;
                break;
        }
        return false;
    }

    /**
     * item must be 106 to 108. getSlotAttribute below needs 109 to 111.
     */
    public final int getMagicCooldown(int item) {
        return cooldowns[0][item - 106];
    }

    public final int getSlotAttribute(int item) {
        return cooldowns[1][item - 109];
    }

    /**
     * Resetting state makes the next draw call rerun its setup step.
     */
    public final void openMenu(int slot) {
        state = 0;
        menuSlot = slot;
    }

    public final void drawNpcBox(Graphics graphics) {
        switch (state) {
            case 0:
                actionCount = 0;
                attachPage = 0;
                actionTimer = 0;
                // No break follows: the reset falls straight into case 1, so the first frame
                // already draws and reads input.
                state++;

            case 1:
                drawPanelBase(graphics, 45, 72, 150, 180);
                // Integer division: with columnCount 5, this is 120 - 2 * 16 - 20 = 68.
                drawGrid(graphics, 120 - columnCount / 2 *
                        16 - 20,
                        120, columnCount, gridColumns, 18, 18, attachPage);
                drawFrame(graphics);
                if (!actionPending)
                    confirmBuy();
                else
                    closeMenu();
                break;
        }
    }

    private void confirmBuy() {
        int keyCode;
        keyCode = gameContext.engine.getKeyState();
        switch (keyCode) {
            case 1:
                attachPage = attachPage - 1 < 0 ? attachPage : attachPage - 1;
                break;
            case 2:
                // Steps that would leave 0 to 29 are dropped, which keeps attachPage a valid
                // wordBuf row.
                attachPage = attachPage + 1 > 29 ? attachPage : attachPage + 1;
                break;
            case 4:
                if (attachPage > columnCount - 1)
                    attachPage = attachPage - columnCount < 0 ? 0 : attachPage -
                            columnCount;
                break;
            case 8:
                attachPage = attachPage + columnCount > 29 ? attachPage : attachPage +
                        columnCount;
                break;
            case 16:
            case 65536:
                // Only rows holding at least one item open the panel.
                if (wordBuf[attachPage][COL_COUNT] > 0)
                    openPanel(4, false, 0);
                break;
            case 131072:
                gameContext.player.script = null;
                GameWorld.state = 0;
                refreshList();
                break;
        }
        // Set once the cursor passes the first columnCount * gridColumns cells. With 5 columns
        // and 4 rows, cells 20 to 29 give 1.
        if (attachPage >= columnCount * gridColumns)
            actionCount = 1;
        else
            actionCount = 0;
        gameContext.engine.clearKey();
    }

    private void handleEnchantMenu() {
        int keyCode;
        keyCode = gameContext.engine.getKeyState();
        switch (keyCode) {
            case 4:
                actionTimer = actionTimer - 1 < 0 ? enchantMenuLabels.length - 1 : actionTimer - 1;
                break;
            case 8:
                actionTimer = actionTimer + 1 > enchantMenuLabels.length - 1 ? 0 : actionTimer + 1;
                break;
            case 16:
            case 65536:
                switch (actionTimer) {
                    case 0:
                        openPanel(1, false, 0);
                        break;
                    case 1:
                        setOpen(false);
                        attachItems = itemData.getSlotsForEquip(wordBuf[attachPage][COL_ITEM]);
                        if (attachItems != null) {
                            // -1 means no entry is flagged as available. handleOptionsNav then
                            // ignores left and right, but confirm still opens panel 6.
                            attachIndex = -1;
                            // preselect the first entry flagged as available
                            for (int index = 0; index < attachItems.length; index++)
                                if ((attachItems[index] & 0xf0000) == 65536) {
                                    attachIndex = index;
                                    break;
                                }

                            openPanel(5, false, 0);
                        } else {
                            openPanel(9, false, 13);
                        }
                        break;
                    case 2:
                        setOpen(false);
                        break;
                }
                break;
            case 131072:
                setOpen(false);
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawItemOptions(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < attachItems.length; index++) {
            int entry;
            // Flagged entries keep their code in the low 16 bits. Other entries are passed whole,
            // and only their colour differs.
            if (((entry = attachItems[index]) & 0xf0000) == 65536) {
                int code = entry & 0xFFFF;
                graphics.setColor(index == attachIndex ? 16702057 : 4058508);
                graphics.drawString(itemData.getCharmName(code), x, y +
                        index * (GameCanvas.fontHeight + 3), 17);
            } else {
                graphics.setColor(index == attachIndex ? 16702057 : 4735040);
                graphics.drawString(itemData.getCharmName(attachItems[index]), x, y +
                        index * (GameCanvas.fontHeight + 3), 17);
            }
        }

    }

    private void handleOptionsNav() {
        int keyCode;
        keyCode = gameContext.engine.getKeyState();
        switch (keyCode) {
            case 4:
                if (attachIndex != -1)
                    attachIndex = attachIndex - 1 < 0 ? attachItems.length - 1 : attachIndex - 1;
                break;
            case 8:
                if (attachIndex != -1)
                    attachIndex = attachIndex + 1 >= attachItems.length ? 0 : attachIndex + 1;
                break;
            case 16:
            case 65536:
                openPanel(6, false, 0);
                break;
            case 131072:
                setOpen(false);
                break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * Parts are joined by '&', with none after the final range. grade sets how many cost lines are
     * added; 0 adds none. An item of -1 clears the text.
     */
    public final void buildDescription(int item) {
        if (item == -1) {
            confirmText = null;
            return;
        }
        int grade = itemData.getCharmGrade(item);
        StringBuffer buffer;
        buffer = new StringBuffer();
        buffer.append("\u6548\u679c\uff1a").append("&");
        buffer.append(itemData.getCharmDescText(item)).append("&");
        buffer.append("\u6761\u4ef6\uff1a").append("&");
        for (int index = 0; index < grade; index++)
            buffer.append(itemData.getCharmCostText(item, index)).append("&");
        buffer.append("\u9700\u91d1\u94b1\uff1a").append(itemData.getCharmRange(item));
        confirmText = buffer.toString();
    }


    public final void buildAcquirePathText(int recipe, int[] shortages) {
        if (recipe == -1) {
            confirmText = null;
            return;
        }
        StringBuffer buffer = new StringBuffer("\u6750\u6599\u4e0d\u8db3\uff01&");
        // confirmText is written only when some entry is non-zero. If nothing is short, the
        // earlier value stays.
        for (int index = 0; index < shortages.length; index++) {
            if (shortages[index] != 0) {
                // Each material entry packs an item id and a count as id*100+count. For example,
                // 1203 means three of item 12.
                int itemId = itemData.getCharmCost(recipe, index) / 100;
                buffer.append(itemData.getEquipDesc(itemId)).append("  ").append("@4\u7f3a\u5c11|").append(shortages[index]).append("\u4e2a&");
                // The buffer keeps growing, so after the loop the text holds a line for every
                // short material.
                confirmText = buffer.toString();
            }
        }
    }

    private void drawEnchantPanel(Graphics graphics, int x, int y, int width, int height, int style) {
        drawPanelBase(graphics, x, y, width, height);
        if (!actionPending) {
            gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3, 27);
            gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        graphics.drawString("\u9644\u9b54\u88c5\u5907", 120, y + 15, 17);
        drawGoldCentered(graphics, x + width / 2, y + height - 50);
    }

    private void drawGoldCentered(Graphics graphics, int x, int y) {
        digitSprites.draw(graphics, x - digitSprites.getOffsetX(35) / 2, y, 35);
        int width = ScreenEffects.measureNumber(digitSprites, gameContext.coinTotal, 10, 1);
        ScreenEffects.drawNumber(graphics, digitSprites, x + width / 2 + 2, y + digitSprites.getOffsetY(35) + 5, gameContext.coinTotal, false, 10);
    }

    private void drawGold(Graphics graphics, int x, int y) {
        if (mode == 0) {
            digitSprites.draw(graphics, x - digitSprites.getOffsetX(35), y, 35);
            ScreenEffects.drawNumber(graphics, digitSprites, x + 40, y + 1, gameContext.coinTotal, false, 10);
            return;
        }
        digitSprites.draw(graphics, x, y, 35);
        ScreenEffects.drawNumber(graphics, digitSprites, x + digitSprites.getOffsetX(41) + 40, y + 1, gameContext.coinTotal, false, 10);
    }

    /**
     * Returns how many of each recipe material are still lacking, in recipe order, with 0 for
     * materials already held. For example, entry 1203 with one item 12 owned gives 2.
     */
    public final int[] getItemFlagArray(int recipe) {
        int count = itemData.getCharmGrade(recipe);
        int[] result = new int[count];
        for (int index = 0; index < count; index++) {
            int material = itemData.getCharmCost(recipe, index);
            int itemId = material / 100;
            int needed = material - itemId * 100;
            int owned = countItem(itemId);
            if (needed > owned) {
                result[index] = needed - owned;
            } else {
                result[index] = 0;
            }
        }
        return result;
    }

    private void setItemFlagArray() {
        int recipe;
        // The high nibble group 0xf0000 must equal 0x10000 for an enchant recipe, and the low 16
        // bits are the recipe id. For example, 0x10005 gives recipe 5. Any other value shows
        // message 33.
        if (((recipe = attachItems[attachIndex]) & 0xf0000) == 65536) {
            int recipeId = recipe & 0xffff;
            missing = getItemFlagArray(recipeId);
            int lacking = 0;
            for (int index = 0; index < missing.length; index++) {
                if (missing[index] != 0) {
                    lacking = 1;
                    break;
                }
            }
            // The checks run in a fixed order: missing materials, then gold, then an existing
            // enchantment. Nothing is spent until all three pass.
            if (lacking == 0) {
                if (gameContext.coinTotal < itemData.getCharmRange(recipeId)) {
                    openPanel(9, false, 16);
                } else if (wordBuf[attachPage][colEnchant] != -1 && replaceFlag == 0) {
                    openPanel(9, false, 14);
                } else {
                    isMaterialEnough(attachPage, recipeId);
                    // Gold is paid before the materials are consumed. Both happen in the same
                    // step, so a failed check earlier leaves the inventory untouched.
                    gameContext.coinTotal -= itemData.getCharmRange(recipeId);
                    for (int index = 0; index < missing.length; index++) {
                        int material = itemData.getCharmCost(recipeId, index);
                        int itemId = material / 100;
                        spendItem(itemId, material - itemId * 100);
                    }
                    openPanel(9, false, 15);
                    // replaceFlag only covers one enchant, so it is cleared once the enchant is
                    // applied.
                    replaceFlag = 0;
                }
            } else {
                openPanel(7, false, 0);
            }
        } else {
            openPanel(9, false, 33);
        }
        // These are cleared on every path, so the next confirm and shortage text are rebuilt from
        // scratch.
        confirmLines = null;
        confirmText = null;
    }

    /**
     * Unlike spendItem, this empties every stack of the item regardless of its size.
     */
    public final void removeSlotItem(int itemId) {
        itemData.consumeUsage(itemId, -1);
        for (int index = 0; index < wordBuf.length; index++) {
            if (wordBuf[index][colItem] == itemId && wordBuf[index][colCount] > 0) {
                wordBuf[index][colCount] = 0;
            }
        }
    }

    /**
     * The data tables are updated first, then the amount is taken from slot stacks in slot order.
     * For example, 5 taken from stacks of 3 and 4 leaves 0 and 2.
     */
    public final void spendItem(int itemId, int amount) {
        int remaining = amount;
        itemData.consumeUsage(itemId, amount);
        for (int index = 0; index < wordBuf.length; index++) {
            if (wordBuf[index][colItem] == itemId && wordBuf[index][colCount] > 0) {
                // This stack covers the rest, so the loop stops here. A request larger than all
                // stacks combined empties them and then ends quietly.
                if (wordBuf[index][colCount] >= remaining) {
                    wordBuf[index][colCount] -= remaining;
                    if (wordBuf[index][colCount] < 0) {
                        wordBuf[index][colCount] = 0;
                        return;
                    }
                    return;
                }
                remaining -= wordBuf[index][colCount];
                wordBuf[index][colCount] = 0;
                if (remaining == 0) {
                    return;
                }
            }
        }
    }

    public final void drawMainPage(Graphics graphics) {
        // State 0 only initialises and returns, so the first frame after opening draws nothing.
        switch (state) {
            case 0:
                tabIndex = 0;
                if (mode == 0) {
                    // In buy mode the screen starts at the buy/sell tab dialog rather than the
                    // grid.
                    openPanel(10, false, 0);
                    subPage = 0;
                }
                buyState = 0;
                state++;
                return;
            case 1:
                if (mode == 0) {
                    if (subPage != 0) {
                        if (subPage == 1) {
                            drawItemPage(graphics);
                        } else {
                            switch (sellState) {
                                case 0:
                                    page = 0;
                                    cursor = 0;
                                    resetPage();
                                    sellState++;
                                    break;
                                case 1:
                                    {
                                        int x = panelX;
                                        int y = panelY;
                                        drawPanelBase(graphics, x, y, panelWidth, panelHeight);
                                        graphics.setClip(0, 0, 240, 320);
                                        graphics.setColor(textColor);
                                        graphics.drawString("\u51fa\u552e\u9053\u5177", 120, y + 15, 17);
                                        // The grid is centred on x=120 by shifting left 16 pixels
                                        // per half the column count.
                                        drawSellGrid(graphics, 120 - columnCount / 2 * 16 - 22, 90, columnCount, gridColumns, 18, 18, cursor);
                                        drawGoldCentered(graphics, 120, panelY + panelHeight - 24);
                                        drawItemList(graphics);
                                        if (pendingAction == 0 && !actionPending) {
                                            drawHint();
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    drawItemPage(graphics);
                }
                // An open dialog is closed through closeMenu each frame before the frame border is
                // drawn.
                if (actionPending) {
                    closeMenu();
                }
                drawFrame(graphics);
                break;
            default:
                break;
        }
    }

    private void drawTabs(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        drawPanelBase(graphics, panelX, panelY, tabWidth, tabHeight);
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < TAB_LABELS.length; index++) {
            if (index != tabIndex) {
                graphics.setColor(4058508);
            } else {
                graphics.setColor(16702057);
            }
            // Anchor 17 is HCENTER|TOP. Tab 0 sits one text line above the panel middle and tab 1
            // sits at the middle.
            graphics.drawString(TAB_LABELS[index], panelX + (tabWidth >> 1), panelY + (tabHeight >> 1) + (index - 1) * (GameCanvas.fontHeight + 3), 17);
        }
        gameContext.hudImages.draw(graphics, panelX + 3, panelY + tabHeight - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, panelX + tabWidth - gameContext.hudImages.getOffsetX(26) - 2, panelY + tabHeight - gameContext.hudImages.getOffsetY(26) - 3, 26);
    }

    private void handlePageKeys() {
        switch (gameContext.engine.getKeyState()) {
            // With only two tabs, both direction keys just toggle between them.
            case 4:
                if (tabIndex == 0) {
                    tabIndex = 1;
                    break;
                }
                tabIndex = 0;
                break;
            case 8:
                if (tabIndex == 0) {
                    tabIndex = 1;
                    break;
                }
                tabIndex = 0;
                break;
            case 16:
            case 65536:
                setOpen(false);
                // subPage becomes tabIndex+1, so the first tab opens buying and the second opens
                // selling.
                if (tabIndex == 0) {
                    subPage = 1;
                    break;
                }
                subPage = 2;
                break;
            case 131072:
                resetAfterExit();
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void setChoicesWithMode(int[] choices, int mode) {
        this.mode = mode;
        // Only the first min(choices.length, 15) rows are overwritten. Rows beyond that keep their
        // earlier contents.
        for (int i = 0; i < choices.length && i < cells.length; i++) {
            cells[i][1] = choices[i];
            cells[i][colCount] = 1;
        }
        if (mode == 0) {
            for (int i = 0; i < cells.length; i++) {
                // Bonus columns are filled only in buy mode and only for item ids above 0.
                if (cells[i][1] > 0) {
                    cells[i][colBonusA] = itemData.getEquipBonusA(cells[i][1]);
                    cells[i][colBonusB] = itemData.getEquipBonusB(cells[i][1]);
                    cells[i][colBonusC] = itemData.getEquipBonusC(cells[i][1]);
                    cells[i][colBonusD] = itemData.getEquipBonusD(cells[i][1]);
                }
            }
        }
    }

    private void resetPage() {
        page = 0;
        // lastSelected -1 forces the detail text to be rebuilt on the next draw.
        lastSelected = -1;
        descBoxHeight = 80;
        descBoxWidth = 120;
        descTextX = (240 - descBoxWidth >> 1) + 3;
        // The detail box starts 82 pixels below gridTop, which is three rows of 22 plus a gap of 2
        // each, plus 10. resetScrollY uses the same position.
        boxBottom = gridTop + (rowGap + rowHeight) * 3 + 10;
        scrollY = gridTop + (rowGap + rowHeight) * 3 + 10;
        scrollStart = 0;
        scrollDelay = 0;
        scrollStep = 2;
        descLines = null;
        listOffset = 0;
        gridState = 0;
    }

    public final void drawItemPage(Graphics graphics) {
        switch (buyState) {
            case 0:
                page = 0;
                cursor = 0;
                dragSpeed = 9;
                resetPage();
                // There is no break here, so the initialising frame also draws the page.
                buyState++;
            case 1:
                drawPageContents(graphics);
                if (!actionPending) {
                    handleCursorKeys();
                }
                break;
            default:
                break;
        }
    }

    private void drawPageContents(Graphics graphics) {
        drawTitlePanel(graphics, panelX, panelY, panelWidth, panelHeight, 0);
        drawSellGrid(graphics, 120 - columnCount / 2 * 16 - 22, 90, columnCount, gridColumns, 18, 18, cursor);
        drawScrollList(graphics);
        if (mode == 0) {
            drawGold(graphics, 112, panelY + panelHeight - 30);
            return;
        }
        drawGold(graphics, panelX + 20, panelY + panelHeight - 37);
        int x = panelX + 20;
        int y = panelY + panelHeight - 23;
        digitSprites.draw(graphics, x, y, 41);
        ScreenEffects.drawNumber(graphics, digitSprites, x + digitSprites.getOffsetX(41) + 40, y + 1, GameMain.skillPoints, false, 10);
    }

    private void drawTitlePanel(Graphics graphics, int x, int y, int width, int height, int style) {
        drawPanelBase(graphics, x, y, width, height);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        if (mode == 0) {
            graphics.drawString("\u8d2d\u4e70\u9053\u5177", 120, y + 15, 17);
            return;
        }
        graphics.drawString("\u5347\u7ea7\u62db\u5f0f", 120, y + 15, 17);
    }

    private void resetScrollY() {
        scrollY = gridTop + (rowGap + rowHeight) * 3 + 10;
        scrollDelay = 0;
    }

    private void handleCursorKeys() {
        // While lastSelected is -1, it is left at -1 so that drawScrollList still sees the cursor as
        // changed.
        if (lastSelected != -1) {
            lastSelected = cursor;
        }
        switch (gameContext.engine.getKeyState()) {
            case 1:
                cursor = cursor - 1 < 0 ? cursor : cursor - 1;
                if (cursor != lastSelected) {
                    resetScrollY();
                }
                break;
            case 2:
                // The cursor is clamped to 0..14, which matches the 15 rows of cells.
                cursor = cursor + 1 > 14 ? cursor : cursor + 1;
                if (cursor != lastSelected) {
                    resetScrollY();
                }
                break;
            case 4:
                if (cursor > columnCount - 1) {
                    cursor = cursor - columnCount < 0 ? -1 : cursor - columnCount;
                    resetScrollY();
                }
                if (cursor == -1) {
                    lastSelected = -1;
                }
                break;
            case 8:
                cursor = cursor + columnCount > 14 ? cursor : cursor + columnCount;
                resetScrollY();
                break;
            case 16:
            case 65536:
                if (mode == 0) {
                    if (cells[cursor][colItem] >= 0) {
                        quantity = 1;
                        openPanel(18, false, 0);
                        pendingAction = 1;
                    }
                    break;
                }
                if (cells[cursor][colItem] >= 0) {
                    int result;
                    // Each negative result from checkUpgrade maps to its own refusal message. Any
                    // other result opens the upgrade confirm dialog.
                    if ((result = checkUpgrade(cells[cursor][1])) == -1) {
                        openPanel(9, false, 23);
                        break;
                    }
                    if (result == -4) {
                        openPanel(9, false, 22);
                        break;
                    }
                    if (result == -2) {
                        openPanel(9, false, 24);
                        break;
                    }
                    if (result == -3) {
                        openPanel(9, false, 25);
                        break;
                    }
                    openPanel(11, false, 0);
                    pendingAction = 1;
                }
                break;
            case 131072:
                if (mode == 0) {
                    // buyState goes back to 0 so that re-entering the buy page runs its reset
                    // again.
                    buyState = 0;
                    openPanel(10, false, 0);
                    subPage = 0;
                    break;
                }
                resetAfterExit();
                break;
            default:
                break;
        }
        // A cursor past one page of cells switches the grid to page 1.
        if (cursor >= columnCount * gridColumns) {
            page = 1;
        } else {
            page = 0;
        }
        gameContext.engine.clearKey();
    }

    private void resetAfterExit() {
        gameContext.player.script = null;
        GameWorld.state = 0;
        refreshList();
        setOpen(false);
    }

    public static final boolean isEmptySlots() {
        for (int i = 0; i < wordBuf.length; i++) {
            // A count of zero or less marks a slot as empty in both isEmptySlots and isFullSlots.
            if (wordBuf[i][colCount] > 0) {
                return false;
            }
        }
        return true;
    }

    public static final boolean isFullSlots() {
        for (int i = 0; i < wordBuf.length; i++) {
            if (wordBuf[i][colCount] <= 0) {
                return false;
            }
        }
        return true;
    }

    public final boolean cannotAfford() {
        // The total is the unit price times the chosen quantity.
        if (gameContext.coinTotal < itemData.getEquipPrice(cells[cursor][1]) * quantity) {
            return true;
        }
        return false;
    }

    public final void showConfirm(Graphics graphics, int x, int y, int width, int height) {
        StringBuffer buffer = new StringBuffer();
        if (mode == 0) {
            this.confirmHeight = height;
            this.confirmWidth = width;
            confirmY = y + 10;
            buffer.append("\u82b1\u8d39").append(itemData.getEquipPrice(cells[cursor][1]) * quantity).append("\u91d1\u5e01\u8981\u4e70\u9053\u5177")
                    .append(itemData.getEquipDesc(cells[cursor][1])).append("\u786e\u5b9a\u5417?");
            confirmText = buffer.toString();
            drawPanelBase(graphics, x, y, width, height);
        } else {
            buffer.append("\u8981\u6d88\u80171\u6280\u80fd\u70b9\uff0c");
            confirmText = new StringBuffer().append(itemData.getSkillHeal(getSlotItem(cursor))).append("\u91d1\u5e01,").toString();
            confirmPrompt = "\u8981\u5347\u7ea7\u5417\uff1f";
            // The upgrade confirm has three text lines, so the panel grows by one font height.
            height += GameCanvas.fontHeight;
            drawPanelBase(graphics, x, y, width, height);
        }
        if (mode == 0) {
            // The text is wrapped only once per confirm. confirmed must return to 0 before
            // different text is wrapped.
            if (confirmed == 0) {
                confirmLines = null;
                confirmLines = wrapLines(confirmText, graphics.getFont(), this.confirmWidth - 14);
                measureText();
                confirmed = 1;
                scrollOffset = 0;
            }
            if (descLines != null) {
                confirmX = x + width / 2 - textWidth / 2;
            }
            maxLines = this.confirmHeight / GameCanvas.fontHeight - 2 + 10;
            graphics.setClip(0, 0, 240, 320);
            drawTextLines(graphics, confirmLines, confirmX, confirmY, this.confirmWidth, this.confirmHeight, scrollOffset, confirmY, false, 1, null, textColor);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(12861696);
            graphics.drawString(buffer.toString(), 120, y + 15, 17);
            graphics.drawString(confirmText, 120, y + 15 + GameCanvas.fontHeight, 17);
            graphics.drawString(confirmPrompt, 120, y + 15 + GameCanvas.fontHeight * 2, 17);
        }
        gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);
    }

    /**
     * The returned value is used as the icon frame for the slot: the equip level in buy mode,
     * otherwise the skill cost. A value of -1 marks an empty slot.
     */
    private int getSlotPrice(int index) {
        int item;
        if ((item = getSlotItem(index)) != -1) {
            if (mode == 0) {
                return itemData.getEquipLevel(item);
            }
            return itemData.getSkillCost(item);
        }
        return -1;
    }

    public final int getSlotItem(int index) {
        // A row with a count of zero or less reads as empty and returns -1.
        if (cells[index][colCount] > 0) {
            return cells[index][1];
        }
        return -1;
    }

    private void drawSellGrid(Graphics graphics, int x, int y, int columns, int rows, int slotWidth, int slotHeight, int selected) {
        switch (gridState) {
            case 0:
                gridState++;
            case 1:
                {
                    // Taking the modulo by rows wraps the selection onto the visible page. For
                    // example, with 4 columns and 3 rows, cursor 14 highlights row 0, column 2 on
                    // page 1.
                    int selectedRow = selected / columns % rows;
                    int selectedColumn = selected % columns;
                    graphics.setClip(0, 0, 240, 320);
                    for (int row = 0; row < rows; row++) {
                        // Each row strip is drawn one pixel higher than its image height, so
                        // adjacent strips overlap by one pixel.
                        gameContext.hudImages.draw(graphics, x, y + (gameContext.hudImages.getOffsetY(13) - 1) * row, 13);
                    }
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < columns; column++) {
                            int cellX = x + 3 * (column + 1) + slotWidth * column;
                            int cellY = y + 3 * (row + 1) + slotHeight * row;
                            // For example, page 1 with 4 columns and 3 rows at row 1, column 2
                            // draws index 12+2+4=18.
                            drawSlotIcon(graphics, cellX, cellY, page * columns * rows + column + row * columns);
                            if (row == selectedRow && column == selectedColumn) {
                                graphics.setColor(16711373);
                                graphics.drawRect(cellX - 2, cellY - 2, cellWidth + 3, cellHeight + 3);
                                graphics.setColor(0);
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void drawSlotIcon(Graphics graphics, int x, int y, int index) {
        int frame;
        if ((frame = getSlotPrice(index)) != -1) {
            int count = getStackSize(index);
            buttonSprite.draw(graphics, x, y, frame);
            // Counts are drawn only for stacks larger than one.
            if (count > 1) {
                ScreenEffects.drawNumber(graphics, digitSprites, x + cellWidth, y + cellHeight - 6, count, false, 20);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void buildDetail(int skill) {
        description = new StringBuffer(itemData.getSkillName(skill)).append('&').append("\u9700\u8981\u6280\u80fd\u70b9\u65701\u70b9").append('&')
                .append("\u9700\u8981\u91d1\u94b1\uff1a").append(itemData.getSkillHeal(skill)).append('&').append(itemData.getSkillDesc(skill)).toString();
    }

    private void drawScrollList(Graphics graphics) {
        drawPanel(graphics, 240 - descBoxWidth >> 1, gridTop + (rowGap + rowHeight) * 3, descBoxWidth, descBoxHeight - 5, false);
        int index = -1;
        // The detail is rebuilt only on the first draw or when the cursor has moved since the last
        // frame.
        if ((cursor != -1 || lastSelected != -1) && cursor != lastSelected) {
            index = cursor;
            if (getSlotItem(index) == -1) {
                description = null;
            } else if (mode == 0) {
                buildTradeDescription(index, 2);
            } else {
                buildDetail(getSlotItem(index));
            }
        }
        if (index != -1) {
            if (description == null) {
                // An empty slot still gets wrapped, using empty text.
                description = "";
            }
            descLines = wrapLines(description, graphics.getFont(), descBoxWidth - 6);
            measureText();
            if (descLines != null) {
                descTextX = 120 - textWidth / 2;
            }
        }
        // When this returns true, the text jumps back to its start position and waits again.
        if (drawTextLines(graphics, descLines, descTextX, scrollY - 2, descBoxWidth, graphics.getFont().getHeight() * 3 - 2, 0, boxBottom - 2, true, 0, null, textColor)) {
            scrollY = gridTop + (rowGap + rowHeight) * 3 + 10;
            scrollDelay = 0;
        } else if (descLines.length > 2 && scrollDelay++ > 10) {
            scrollY -= scrollStep;
        }
        if (lastSelected == -1 && cursor != -1) {
            lastSelected = cursor;
        }
    }


    public final void buildTradeDescription(int index, int sourceType) {
        int itemType = 0;
        switch (sourceType) {
            case 2: itemType = getSlotItem(index); break;
            case 0: itemType = getColumnCost(index); break;
            case 1: itemType = getCount(index); break;
        }

        // A source cell without an item leaves description null, and callers test for that.
        if (itemType == -1) {
            description = null;
            return;
        }
        // Both builders are reused across calls, so they are emptied first to avoid leftover text
        // from the previous item.
        descBuilder.delete(0, descBuilder.length());
        int originalSlot = itemData.getSlotKind(itemType);

        lineBuilder.delete(0, lineBuilder.length());
        if (originalSlot != -1) {
            lineBuilder.append("@").append(originalSlot);
            descBuilder.append((Object) lineBuilder)
                    .append(itemData.getEquipDesc(itemType)).append('|');
        } else {
            descBuilder.append(itemData.getEquipDesc(itemType));
        }

        descBuilder.append("&");
        switch (sourceType) {
            case 0:
                for (int i = COL_ATTR_A; i <= COL_ATTR_D; i++) {
                    addCount(index, i);
                }
                if (itemData.getEquipPrice(getColumnCost(index)) != 0) {
                    // The shown sale price is the stored price divided by 10 with integer
                    // truncation, so a price of 255 displays as 25.
                    descBuilder.append("售价：")
                            .append(itemData.getEquipPrice(getColumnCost(index)) / 10).append("&");
                } else {
                    descBuilder.append("该道具不能出售").append("&");
                }
                appendRequiredLevel(itemType);
                if (wordBuf[index][COL_SOURCE] != -1) {
                    for (int i = GameDataTables.CHARM_TYPE_HP; i <= GameDataTables.CHARM_TYPE_CRIT; i++) {
                        appendBonusRow(index, i);
                    }
                    descBuilder.append("&");
                }
                break;
            case 1:
                for (int i = COL_ATTR_A; i <= COL_ATTR_D; i++) {
                    appendGemLine(index, i);
                }
                appendRequiredLevel(itemType);
                if (equipSlots[index][COL_SOURCE] != -1) {
                    for (int i = GameDataTables.CHARM_TYPE_HP; i <= GameDataTables.CHARM_TYPE_CRIT; i++) {
                        appendGemBonusRow(index, i);
                    }
                    descBuilder.append("&");
                }
                break;
            case 2:
                for (int i = COL_ATTR_A; i <= COL_ATTR_D; i++) {
                    appendLevelLine(index, i);
                }
                descBuilder.append("价格：").append(itemData.getEquipPrice(getSlotItem(index))).append("&");
                appendRequiredLevel(itemType);
                break;
        }

        int setIndex = typeToSlot(itemType);
        if (setIndex != -1) {

            // Column 1 of fireCloudOffsets is the count shown as "n/4". Only a full set of 4
            // switches the bonus lines from tag "@6" to "@3".
            int torque = fireCloudOffsets[setIndex][1];

            String color = GAME_T[1];
            if (sourceType == 1) {
                descBuilder.append(GAME_T[0])
                        .append(SUIT_NAMES[setIndex])
                        .append("(")
                        .append(torque)
                        .append("/4)|&");
                if (torque == 4) {
                    color = GAME_T[0];
                }
            }
            for (int i = 0; i < fireCloudSlots[setIndex].length; i++) {
                int item = fireCloudSlots[setIndex][i];
                // Set bonuses are listed only when the stored value is negative, and they are
                // printed negated, so -30 shows as 30.
                if (itemData.getEquipBonusA(item) < 0) {
                    descBuilder.append(color).append(LEVEL_MEANING[0])
                            .append(-itemData.getEquipBonusA(item)).append("|  ");
                }
                if (itemData.getEquipBonusB(item) < 0) {
                    descBuilder.append(color).append(LEVEL_MEANING[1])
                            .append(-itemData.getEquipBonusB(item)).append("|  ");
                }
                if (itemData.getEquipBonusC(item) < 0) {
                    descBuilder.append(color).append(LEVEL_MEANING[2])
                            .append(-itemData.getEquipBonusC(item)).append("|  ");
                }
                if (itemData.getEquipBonusD(item) < 0) {
                    descBuilder.append(color).append(LEVEL_MEANING[3])
                            .append(-itemData.getEquipBonusD(item)).append("|  ");
                }
            }
            descBuilder.append("&");

        }
        String rawName = itemData.getEquipName(itemType);
        // Only the text after the first full-width colon is kept, so a name "A：B" adds "B".
        int openParenIndex = rawName.indexOf("：");
        if (openParenIndex != -1) { // full-width colon in the name detected

            descBuilder.append(rawName.substring(openParenIndex + 1, rawName.length())).append("&");
        } else {
            descBuilder.append(rawName).append("&");
        }
        description = descBuilder.toString();
    }

    private void drawFooterIcons(Graphics graphics, int x, int y, int width, int height) {
        drawPanelBase(graphics, x, y, width, height + 5);
        // The panel is drawn 5 px taller than height, so both corner icons are shifted down 4 px
        // to stay on its bottom edge.
        gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3 + 4, 27);
        gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3 + 4, 26);
    }

    private void drawItemList(Graphics graphics) { //绘制状态箱子的道具
        // Shift binds more loosely than minus, so this is (240 - descBoxWidth) / 2, which centres the
        // box; a width of 200 gives x = 20.
        drawPanel(graphics, 240 - descBoxWidth >> 1,
                contentY + (borderSize + rowHeight) * 3,
                descBoxWidth,
                descBoxHeight - 5, false);

        int focus = -1;
        if (cursor != -1 || lastSelected != -1) {
            // The description is rebuilt only when the cursor moved since the last frame, or when
            // a sale forced a refresh through hintHeight == 1. Otherwise the wrapped lines from
            // earlier frames are reused.
            if (cursor == lastSelected && hintHeight != 1) {

            } else {
                focus = cursor;
                hintHeight = 0;
                if (mode == 0) {
                    buildDescription(focus, 0);
                } else {
                    updateItemLine(getSlotItem(focus));
                }
            }
        }
        if (focus != -1) {
            if (getColumnCost(focus) == -1) {
                description = null;
            }

            if (description == null) {
                description = "";
            } else {
                buildTradeDescription(focus, 0);
            }

            descLines = wrapLines(description, graphics.getFont(), descBoxWidth - 6);

            layoutText();
            if (descLines != null)
                descTextX = 120 - textWidth / 2;
        }

        if (drawTextLines(graphics, descLines, descTextX, scrollY,
                descBoxWidth, descBoxHeight - 5 - 2 * (boxBottom - (contentY + (borderSize + rowHeight) * 3)),
                0, boxBottom, true, 0, null, highlightColor)) {

            scrollY = contentY + (borderSize + rowHeight) * 3 + 10;
            scrollDelay = 0;
        } else {
            if (descLines.length > 2) {
                // Same delay as in drawCosts: the text stays still for 11 frames, and it scrolls
                // only when there are more than 2 lines.
                if (scrollDelay++ > 10) {
                    scrollY -= scrollStep;
                }
            }
        }

        // Marks the first focused cell as already described, so the next frame does not rebuild
        // the same text.
        if (lastSelected == -1 && cursor != -1) {
            lastSelected = cursor;
        }
    }

    private void drawHint() {      //快捷键

        // Records the position from before this frame's key is applied, so the comparisons below
        // can detect a real move. It stays -1 until drawItemList sets it.
        if (lastSelected != -1) {
            lastSelected = cursor;
        }

        switch (gameContext.engine.getKeyState()) {

            case 1:
                // Moving back stops at cell 0, and moving forward stops at cell 29, the last of
                // the 30 rows in wordBuf.
                cursor = cursor - 1 < 0 ? cursor : cursor - 1;
                if (cursor != lastSelected) {
                    refreshCursor();
                }
                break;


            case 2:
                cursor = cursor + 1 > 29 ? cursor : cursor + 1;
                if (cursor != lastSelected) {
                    refreshCursor();
                }
                break;


            case 4:
                // Up only moves when the cursor is below the first row, so the subtraction can
                // never go below zero.
                if (cursor > columnCount - 1) {
                    cursor = cursor - columnCount < 0 ? -1 : cursor - columnCount;
                    refreshCursor();
                }
                if (cursor == -1) {
                    lastSelected = -1;
                }
                break;
            case 8:
                cursor = cursor + columnCount > 29 ? cursor : cursor + columnCount;
                refreshCursor();
                break;
            case 16:
            case 65536:
                // Items with a price of 0 or less open message panel 30 instead of a sale. Stacks
                // of more than one item go through the quantity panel 8 first, while a single item
                // goes straight to confirm panel 17.
                if (getColumnCost(cursor) >= 0) {
                    if (itemData.getEquipPrice(getColumnCost(cursor)) <= 0) {
                        openPanel(9, false, 30);
                    } else {
                        hintOffset = getSlotStack(cursor);
                        if (hintOffset != 1) {
                            pageCount = 1;
                            openPanel(8, false, 0);
                        } else {
                            pageCount = 1;
                            if (wordBuf[cursor][COL_ITEM] >= 0) {
                                openPanel(17, false, 0);
                            }
                            // Clearing confirmed makes drawSellConfirm wrap its text again for the
                            // newly chosen item.
                            confirmed = 0;
                        }
                    }
                    pendingAction = 1;
                }
                break;


            case 131072:
                hintY = 0;
                openPanel(10, false, 0);
                subPage = 0;
                break;

            default:
                break;
        }

        // actionCount is 1 only while the cursor is past the columnCount * gridColumns cells of
        // the grid.
        if (cursor >= columnCount * gridColumns) {
            actionCount = 1;

        } else {
            actionCount = 0;

        }

        gameContext.engine.clearKey();
    }

    public final void drawSellConfirm(Graphics graphics, int x, int y, int width, int height) {
        hintBuffer.delete(0, hintBuffer.length());
        if (mode == 0) {


            areaHeight = height;
            areaWidth = width;
            textY = y + 10;
            // Multiplying before dividing rounds only once: price 35 and count 3 give 105 / 10 =
            // 10 gold, whereas 35 / 10 * 3 would give 9.
            hintBuffer.append("出售道具").append(itemData.getEquipDesc(getColumnCost(cursor)))
                    .append("获得").append(itemData.getEquipPrice(getColumnCost(cursor)) * pageCount / 10)
                    .append("金币确定吗？");

            tipText = hintBuffer.toString();

            drawPanelBase(graphics, x, y, width, height);
        } else {
            hintBuffer.append("要消耗1技能点，");
            tipText = "要升级吗？";

            // Skill-upgrade mode draws two text lines, so the panel grows by one font height.
            height += GameCanvas.fontHeight;
            drawPanelBase(graphics, x, y, width, height);
        }
        if (mode == 0) {
            // The confirm text is wrapped once per opening, and input handlers reset confirmed to
            // 0 to force a rewrap.
            if (confirmed == 0) {
                confirmLines = null;
                confirmLines = wrapLines(tipText, graphics.getFont(), areaWidth - 14);
                layoutText();
                confirmed = 1;
                scrollOffset = 0;
            }
            if (descLines != null) {
                confirmTextX = x + (width / 2) - textWidth / 2;
            }
            maxLines = areaHeight / GameCanvas.fontHeight - 2;

            // The clip is reset to the full 240x320 screen because drawPanelBase or earlier
            // drawing may have narrowed it.
            graphics.setClip(0, 0, 240, 320);
            drawTextLines(graphics, confirmLines, confirmTextX, y + 10,
                    areaWidth, areaHeight, scrollOffset, textY, false, 0, null, highlightColor);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xc44100);
            graphics.drawString(hintBuffer.toString(), 120, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(tipText, 120, y + 15 + GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, (x + width - gameContext.hudImages.getOffsetX(26)) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);
    }

    private void handleConfirmInput() {

        switch (gameContext.engine.getKeyState()) {

            case 16:
            case 65536:

                if (mode == 0) {
                    if (subPage == 1) {

                        // The buy checks run in order: a full inventory (message 5), then the cap
                        // (message 16), then enough free space for the whole quantity (message
                        // 34). Gold is deducted only when all three pass.
                        if (isFullSlots()) {
                            openPanel(9, false, 5);
                        } else {
                            if (cannotAfford()) {
                                openPanel(9, false, 16);
                            } else {
                                if (countFreeSpace(cells[cursor][1]) >= quantity) {

                                    gameContext.coinTotal -= itemData.getEquipPrice(cells[cursor][1]) * quantity;


                                    // Items are added one at a time, so a quantity of 3 calls
                                    // addItem three times.
                                    for (int i = 0; i < quantity; ++i) {
                                        addItem(cells[cursor][1]);
                                    }

                                    openPanel(9, false, 17);
                                } else {
                                    openPanel(9, false, 34);
                                }
                            }
                        }
                    } else {
                        // Gold is credited before removeCount because the price is read through
                        // getColumnCost(cursor); once the stack is removed, that cell may no
                        // longer resolve to the sold item. The formula must stay identical to the
                        // one in drawSellConfirm so the gold paid matches the gold promised.
                        gameContext.coinTotal += itemData.getEquipPrice(getColumnCost(cursor)) * pageCount / 10;
                        openPanel(9, false, 29);
                        removeCount(cursor, pageCount);


                        // Setting hintHeight to 1 makes drawItemList rebuild the description next
                        // frame even though the cursor has not moved, since the sold cell may now
                        // hold something else.
                        hintHeight = 1;
                    }
                } else {
                    int index = cells[cursor][1];

                    // checkUpgrade result 1 spends one skill point plus the skill's cost in gold,
                    // and -5 shows message 16. Any other result changes nothing.
                    switch (checkUpgrade(index)) {

                        case 1:
                            GameMain.skillPoints--;
                            gameContext.coinTotal -= itemData.getSkillHeal(index);

                            upgradeSkill(index);
                            setMessage(new StringBuffer().append("升级到").append(itemData.getSkillName(index)).toString());
                            openPanel(9, false, 6);
                            break;
                        case -5:
                            openPanel(9, false, 16);
                            break;

                    }

                }
                // Every confirm path resets these three flags, so the next prompt starts
                // unconfirmed and its text is wrapped again.
                actionState = 0;
                confirmed = 0;
                pendingAction = 0;
                break;
            case 131072:

                pendingAction = 0;
                actionState = 0;
                confirmed = 0;
                setOpen(false);
                break;


            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    private void handleQuantityInput() {

        switch (gameContext.engine.getKeyState()) {
            case 4:
                // Keeps the sell quantity in 1..hintOffset, wrapping at both ends; with a stack of
                // 5, up from 5 gives 1 and down from 1 gives 5.
                if (pageCount < hintOffset) {
                    pageCount++;
                } else {
                    pageCount = 1;
                }
                break;

            case 8:
                if (pageCount > 1) {
                    pageCount--;
                } else {
                    pageCount = hintOffset;
                }
                break;
            case 16:
            case 65536:
                if (wordBuf[cursor][COL_ITEM] >= 0) {
                    openPanel(17, false, 0);
                }
                confirmed = 0;
                break;


            case 131072:

                pendingAction = 0;

                setOpen(false);
                confirmed = 0;
                break;


            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void drawSellPrompt(Graphics graphics, int x, int y, int width, int height) {
        StringBuffer stringBuffer = new StringBuffer();
        String countText = new StringBuffer().append("").append(pageCount).toString();
        arrowX = 128;
        arrowLeftX = 123;
        arrowRightX = 133;
        // arrowPhase flips every frame, so the arrows above and below the count at x 128 jump 3 px
        // apart and back, blinking at half the frame rate.
        if (arrowPhase == 0) {
            arrowPhase = 1;
        } else {
            arrowPhase = 0;
        }

        if (arrowPhase == 0) {
            arrowTopY = y;
            arrowBottomY = y;
        } else {
            arrowTopY = y - 3;
            arrowBottomY = y + 3;
        }

        stringBuffer = stringBuffer.append("卖出").append(" ");
        tipText = stringBuffer.toString();
        drawPanelBase(graphics, x, y, width, height);

        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0xfee7ae);
        // The upper triangle points up over y+10..y+15 and the lower one points down over
        // y+35..y+39, bracketing the count drawn at y+15.
        graphics.fillTriangle(arrowX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
        graphics.fillTriangle(arrowX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 40 - 5, arrowRightX - 1, arrowBottomY + 40 - 5);


        gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, (x + width - gameContext.hudImages.getOffsetX(26)) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);


        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0x3ded8c);
        if (mode == 0) {
            graphics.drawString(tipText, 110, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("个", 140, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xfeda69);
            graphics.drawString(countText, 128, y + 15, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(stringBuffer.toString(), 120, y + 15, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(tipText, 120, y + 15 + GameCanvas.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void handleUpgradeInput() {

        switch (gameContext.engine.getKeyState()) {
            case 4:
                // Keeps the buy quantity in 1..dragSpeed (9), wrapping at both ends the same way
                // as the sell quantity.
                if (quantity < dragSpeed) {
                    quantity++;
                } else {
                    quantity = 1;
                }
                break;

            case 8:
                if (quantity > 1) {
                    quantity--;
                } else {
                    quantity = dragSpeed;
                }
                break;
            case 16:
            case 65536:
                // The purchase confirm panel opens only when the selected shop cell holds an item.
                if (cells[cursor][COL_ITEM] >= 0) {
                    openPanel(11, false, 0);
                }
                actionState = 0;
                break;


            case 131072:
                pendingAction = 0;
                setOpen(false);
                actionState = 0;
                break;



            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void drawBuyPrompt(Graphics graphics, int x, int y, int width, int height) {
        StringBuffer stringBuffer = new StringBuffer();
        String countstring = new StringBuffer().append("").append(quantity).toString();
        arrowX = 128;
        arrowLeftX = 123;
        arrowRightX = 133;
        if (arrowPhase == 0) {
            arrowPhase = 1;
        } else {
            arrowPhase = 0;
        }

        if (arrowPhase == 0) {
            arrowTopY = y;
            arrowBottomY = y;
        } else {
            arrowTopY = y - 3;
            arrowBottomY = y + 3;
        }

        stringBuffer = stringBuffer.append("购买").append(" ");
        tipText = stringBuffer.toString();
        drawPanelBase(graphics, x, y, width, height);

        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0xfee7ae);
        graphics.fillTriangle(arrowX, arrowTopY + 10, arrowLeftX, arrowTopY + 15, arrowRightX, arrowTopY + 15);
        graphics.fillTriangle(arrowX, arrowBottomY + 40 - 1, arrowLeftX + 1, arrowBottomY + 40 - 5, arrowRightX - 1, arrowBottomY + 40 - 5);


        gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, (x + width - gameContext.hudImages.getOffsetX(26)) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);


        graphics.setClip(0, 0, 240, 320);


        graphics.setColor(0x3ded8c);
        graphics.drawString(tipText, 110, y + 15, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("个", 140, y + 15, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xfeda69);
        graphics.drawString(countstring, 128, y + 15, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawItems(Graphics graphics) {
        switch (state) {

            // State 0 is a one-frame setup: it resets the marquees to the clip edge at x 72 and
            // re-lays out the tip area, then returns without drawing.
            case 0:
                if (cursor == 0) {
                    cursorX = graphics.getFont().getHeight();
                    graphics.getFont().substringWidth("我", 0, 1);
                    cursor = 1;
                    dragCount = 0;
                }
                dragIndex = 0;
                for (int i = 0; i < dragBuffer.length; ++i) {
                    dragBuffer[i] = 72;
                }
                setupTipArea(141, 196);
                state++;
                return;

            case 1:
                if (cursor == 0) {
                    cursorX = graphics.getFont().getHeight();
                    graphics.getFont().substringWidth("我", 0, 1);
                    cursor = 1;
                    scrollDelay = 0;
                }
                gameContext.drawInnerPanel(graphics, 0, 0, 240, 295);
                drawSlots(graphics);
                drawCosts(graphics);
                drawFrame(graphics);
                // A pending event opens panel 19 and consumes the event, and input is skipped for
                // that frame.
                if (gameContext.pendingEvent == 1) {
                    openPanel(19, false, 0);
                    gameContext.pendingEvent = 0;
                } else {
                    if (!actionPending) {
                        handleMainInput();
                    } else {
                        closeMenu();
                    }
                }
                break;

            default:
                return;
        }
    }

    public final void drawSlots(Graphics graphics) { //绘制道具目标槽
        drawPanel(graphics, 17, 12, 206, 123, true);
        digitSprites.draw(graphics, 31, 40 - digitSprites.getOffsetY(43), 43);
        digitSprites.draw(graphics, 31, 72 - digitSprites.getOffsetY(42), 42);
        graphics.setColor(highlightColor);
        for (int i = 0; i < itemData.getSlotArray().length; ++i) {

            // A separator is drawn under every row except index 3.
            if (i != 3)
                gameContext.hudImages.draw(graphics, (240 - gameContext.hudImages.getOffsetX(5)) / 2, 42 + i * 32, 5);

            if (itemData.getSlotItem(i) != -1) {
                // This clip stays set after the loop; the blink frames at x 195 still fall inside
                // 72..202.
                graphics.setClip(72, 0, 130, 320);
                currentName = itemData.getQuestText(i);
                int width = graphics.getFont().stringWidth(currentName);
                graphics.drawString(currentName, dragBuffer[i], 40 + i * 32, Graphics.BOTTOM | Graphics.LEFT);
                // Only names wider than the 130 px clip scroll. They move 2 px left per frame and
                // restart at x 72 once the whole name has passed x 0; a 200 px name restarts after
                // reaching -201.
                if (width > 130) {
                    dragBuffer[i] -= 2;
                    if (dragBuffer[i] + width < 0) {
                        dragBuffer[i] = 72;
                    }
                }
            }

            if (i == descItem) {
                if (blinkOn) {
                    gameContext.hudImages.drawPart(graphics, 195, 25 + i * 32, GameMain.BLINK_FRAME_ON, 0, 0);
                    // The blink frame flips each time the timer drops below zero and is then reset
                    // to 2, so the frame changes every third frame. The first flip comes after one
                    // frame, since the byte starts at 0.
                    if (--slotBlinkTimer < 0) {
                        blinkOn = false;
                        slotBlinkTimer = 2;
                    }
                } else {
                    gameContext.hudImages.drawPart(graphics, 195, 25 + i * 32, GameMain.BLINK_FRAME_OFF, 0, 0);
                    if (--slotBlinkTimer < 0) {
                        blinkOn = true;
                        slotBlinkTimer = 2;
                    }
                }
            }
        }

    }

    public final void drawCosts(Graphics graphics) {   //绘制道具详细信息
        int i = 0;
        drawPanel(graphics, 17, 141, 206, 141, true);
        if (itemData.getSlotItem(descItem) != -1) {
            if (dragIndex == 0) {
                descLines = wrapLines(itemData.getQuestTitle(descItem), graphics.getFont(), 196);
                layoutText();
                descTextX = 120 - textWidth / 2;
                dragIndex = 1;
            }
            // drawTextLines returning true resets the scroll to the top and restarts the wait
            // counter.
            if (drawTextLines(graphics, descLines, descTextX, scrollY + i,
                    descBoxWidth, descBoxHeight - GameCanvas.fontHeight - 10, 0, boxBottom + i, true, 0, null,
                    highlightColor)) {
                scrollY = 320 - descBoxHeight - 38 + 5;

                scrollDelay = 0;
                return;
            }
            // Scrolling begins only when the text has more lines than fit. It starts after
            // scrollDelay has counted 0..10, so the text holds still for 11 frames.
            if (descLines.length > visibleLines && scrollDelay++ > 10)
                scrollY -= scrollStep;
        }
    }

    public final void refreshList() {
        if (!gameContext.pendingExit) {
            state = 0;
            setOpen(false);
            syncCounts();
            // Both branches close the screen and sync counts first. Only the follow-up differs: a
            // slot spin unless scene is 5, or finishDialog when an exit is pending.
            if (gameContext.scene != 5) {
                gameContext.scheduleSlotSpin();
            }
        } else {
            state = 0;
            setOpen(false);
            syncCounts();
            gameContext.finishDialog();
        }
    }

    private void handleMainInput() {
        switch (gameContext.engine.getKeyState()) {
            case 4:
                // descItem wraps in 0..3. Clearing dragIndex makes drawCosts wrap the newly
                // selected text again.
                descItem--;
                if (descItem < 0) {
                    descItem = 3;
                }
                dragIndex = 0;
                setupTipArea(141, 196);
                break;

            case 8:
                descItem++;
                if (descItem >= 4) {
                    descItem = 0;
                }
                dragIndex = 0;
                setupTipArea(141, 196);
                break;

            case 16:
                if (itemData.getSlotItem(descItem) != -1) {
                    openPanel(15, false, 0);
                    detailScroll = 0;
                }
                break;
            case 131072:
                refreshList();
                // Clearing cursor makes the font height be measured again the next time the screen
                // opens.
                descItem = 0;
                cursor = 0;
                break;



            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    private void drawListBox(Graphics graphics, int i, int j, int k, int l) {
        graphics.setClip(0, 0, 240, 320);
        drawPanelBase(graphics, i, j, k, l);

        graphics.setClip(0, 0, 240, 320);
        for (int i1 = 0; i1 < detailLabels.length; i1++) {
            if (i1 != cursorY) {
                graphics.setColor(0x3ded8c);
            } else {
                graphics.setColor(0xfeda69);
            }

            // Label 0 is drawn one line (fontHeight + 3) above the vertical centre and label 1 at
            // the centre. The selected label is drawn in 0xfeda69.
            graphics.drawString(detailLabels[i1], i + (k >> 1), j + (l >> 1) + (i1 - 1) * (GameCanvas.fontHeight + 3), Graphics.TOP | Graphics.HCENTER);
        }
        gameContext.hudImages.draw(graphics, i + 3, j + l - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, (i + k - gameContext.hudImages.getOffsetX(26)) - 2, j + l - gameContext.hudImages.getOffsetY(26) - 3, 26);
    }

    private void handleTabInput() {
        switch (gameContext.engine.getKeyState()) {

            // With two labels, up and down both just toggle cursorY between 0 and 1.
            case 4:
                if (cursorY == 0) {
                    cursorY = 1;
                } else {
                    cursorY = 0;
                }
                break;

            case 8:
                if (cursorY == 1) {
                    cursorY = 0;
                } else {
                    cursorY = 1;
                }
                break;



            case 16:
            case 65536:
                setOpen(false);

                if (cursorY == 0) {
                    openPanel(15, false, 0);
                } else {
                    // Choosing the second label on slot 0 opens message 18 instead of panel 14.
                    if (descItem == 0) {
                        openPanel(9, false, 18);
                    } else {
                        openPanel(14, false, 0);
                        colOffset = 0;
                    }
                }
                cursorY = 0;
                break;


            case 131072:
                // Backing out clears the player's pending item and resets GameWorld.state before
                // closing.
                gameContext.player.script = null;

                GameWorld.state = 0;
                refreshList();

                state = 0;
                setOpen(false);
                break;

            default:
                break;
        }
        gameContext.engine.clearKey();
    }


    private void drawHintToggleDialog(Graphics graphics, int x, int y, int width, int height) {
        drawPanelBase(graphics, x, y, width, height);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("\u5f00\u542f/\u5173\u95ed\u4efb\u52a1\u63d0\u793a");
        message = buffer.toString();
        gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(12861696);
        graphics.drawString(message, 120, y + 15, 17);
    }

    /**
     * Both confirm keys flip taskHintOn between 0 and 1 and open notice 31 when it turns off or
     * notice 32 when it turns on. The back key returns to page 12 with no change.
     */
    private void handleHintToggleInput() {
        int key;
        switch (key = gameContext.engine.getKeyState()) {
            case 16:
            case 65536:
                if (taskHintOn == 1) {
                    openPanel(9, false, 31);
                    taskHintOn = 0;
                } else {
                    openPanel(9, false, 32);
                    taskHintOn = 1;
                }
                closeCurrentPage();
                openPanel(12, false, 0);
                break;
            case 131072:
                closeCurrentPage();
                openPanel(12, false, 0);
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * The quest text is wrapped only once per opening, guarded by taskTextReady. The detail and
     * abandon handlers reset that flag so the next opening wraps again.
     */
    public final void drawTaskDetail(Graphics graphics, int x, int y, int width, int height) {
        drawPanelBase(graphics, x, y, width, height);
        this.boxHeight = height;
        this.boxWidth = width;
        textY = y + 10;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(itemData.getQuestText(selectedTask));
        message = buffer.toString();
        if (taskTextReady == 0) {
            messageLines = null;
            messageLines = wrapLines(message, graphics.getFont(), this.boxWidth - 14);
            measureLines();
            taskTextReady = 1;
            scrollLine = 0;
        }
        if (descriptionLines != null) {
            textX = x + width / 2 - textBlockWidth / 2;
        }
        // Keeps two line heights free for the icons. For example, a height of 150 with a 15-pixel
        // line gives 8 visible lines.
        visibleLines = this.boxHeight / GameCanvas.fontHeight - 2;
        drawTextLines(graphics, messageLines, textX, textY, this.boxWidth, visibleLines * GameCanvas.fontHeight, scrollLine, textY, false, 1, null, textColor);
        gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + height - gameContext.hudImages.getOffsetY(26) - 3, 26);
        // 文字超出一页时显示上下翻页箭头
        if (visibleLines <= messageLines.length - 1) {
            if (scrollLine >= visibleLines) {
                gameContext.hudImages.draw(graphics, 240 - gameContext.hudImages.getOffsetX(32) >> 1, y - gameContext.hudImages.getOffsetX(32), 12320);
            }
            if (scrollLine + visibleLines <= messageLines.length - 1 || visibleLines >= messageLines.length - 1) {
                gameContext.hudImages.draw(graphics, 240 - gameContext.hudImages.getOffsetX(32) >> 1, y + height, 4128);
            }
            if (scrollLine + visibleLines > messageLines.length - 1 && scrollLine < visibleLines) {
                gameContext.hudImages.draw(graphics, 240 - gameContext.hudImages.getOffsetX(32) >> 1, y - gameContext.hudImages.getOffsetX(32), 12320);
                gameContext.hudImages.draw(graphics, 240 - gameContext.hudImages.getOffsetX(32) >> 1, y + height, 4128);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString("\u653e\u5f03", x + 3, y + height - 2, 36);
    }

    /**
     * Up and down scroll by a whole page. With 20 lines and 8 visible, the scroll goes 0, 8, 16
     * and then stays at 16 because 24 is past the last line (19). Up clamps at 0.
     */
    public final void handleTaskDetailInput() {
        int key;
        switch (key = gameContext.engine.getKeyState()) {
            case 4:
                scrollLine = scrollLine - visibleLines < 0 ? 0 : scrollLine - visibleLines;
                break;
            case 8:
                scrollLine = scrollLine + visibleLines > messageLines.length - 1 ? scrollLine : scrollLine + visibleLines;
                break;
            case 16:
            case 65536:
                // Quest 0 cannot be abandoned and gets notice 18 instead. For other quests, both
                // text flags are cleared so the confirm dialog and a later detail view re-wrap
                // their own text.
                if (selectedTask != 0) {
                    openPanel(14, false, 0);
                    abandonTextReady = 0;
                    taskTextReady = 0;
                    taskCursor = 0;
                    break;
                }
                openPanel(9, false, 18);
                break;
            case 131072:
                taskTextReady = 0;
                scrollLine = 0;
                setOpen(false);
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * The box height is derived from the wrapped line count rather than passed in. With 2 lines, a
     * 15-pixel line and a 12-pixel icon, it is 2*15 + 12 + 15 = 57.
     */
    public final void drawAbandonConfirm(Graphics graphics, int x, int y, int width, int height) {
        this.boxWidth = width;
        textY = y + 10;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("\u786e\u5b9a\u653e\u5f03\u5f53\u524d\u4efb\u52a1\u5417\uff1f");
        message = buffer.toString();
        if (abandonTextReady == 0) {
            messageLines = null;
            messageLines = wrapLines(message, graphics.getFont(), this.boxWidth - 14);
            measureLines();
            abandonTextReady = 1;
            scrollLine = 0;
        }
        if (messageLines != null) {
            textX = x + width / 2 - textBlockWidth / 2;
        }
        visibleLines = boxHeight / GameCanvas.fontHeight - 2;
        boxHeight = messageLines.length * GameCanvas.fontHeight + gameContext.hudImages.getOffsetY(27) + 15;
        drawPanelBase(graphics, x, y, width, boxHeight);
        graphics.setClip(0, 0, 240, 320);
        drawTextLines(graphics, messageLines, textX, textY, this.boxWidth, boxHeight, scrollLine, textY, false, 0, null, textColor);
        gameContext.hudImages.draw(graphics, x + 3, y + boxHeight - gameContext.hudImages.getOffsetY(27) - 3, 27);
        gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + boxHeight - gameContext.hudImages.getOffsetY(26) - 3, 26);
    }

    /**
     * Confirming sets the selected quest's state to -1. Either key closes the dialog.
     */
    public final void handleAbandonConfirmInput() {
        int key;
        switch (key = gameContext.engine.getKeyState()) {
            case 16:
            case 65536:
                itemData.setQuestState(selectedTask, -1);
                setOpen(false);
                break;
            case 131072:
                setOpen(false);
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void drawStatusScreen(Graphics graphics) {
        switch (drawStep) {
            case 0:
                if (statsInitialized == 0) {
                    iconHeight = digitSprites.getOffsetY(31);
                    // The result of this call is not used.
                    graphics.getFont().substringWidth("\u6211", 0, 1);
                    statsInitialized = 1;
                    statCursor = 0;
                }
                drawStep++;
                // 初始化后直接继续绘制
            case 1:
                gameContext.drawPanelBorderBox(graphics, 0, 0, 240, 295);
                drawStatPanel(graphics);
                drawStatDescription(graphics);
                drawFrame(graphics);
                // A pending notice opens page 19 and skips input for this frame, so the key stays
                // unread until the notice closes.
                if (gameContext.pendingNotice == 1) {
                    openPanel(19, false, 0);
                    gameContext.pendingNotice = 0;
                    return;
                }
                if (!detailMode) {
                    handleStatInput();
                    return;
                }
                handleDetailInput();
                break;
            default:
                break;
        }
    }

    /**
     * Slots 0-3 hold values derived by the getters and fill the left column. Slots 4-7 hold the
     * four raw attributes and fill the right column. statLabels follows the same order.
     */
    public final void drawStatPanel(Graphics graphics) {
        statValues[0] = getMaxHealth();
        statValues[1] = getMaxEnergy();
        statValues[2] = getAttackTotal();
        statValues[3] = getDefTotal();
        statValues[4] = strength;
        statValues[5] = vitality;
        statValues[6] = agility;
        statValues[7] = spirit;
        int labelX = 0;
        int labelY = 0;
        int valueX = 0;
        int valueY = 0;
        int rightLabelX = 0;
        int rightLabelY = 0;
        int rightValueX = 0;
        int rightValueY = 0;
        drawPanel(graphics, 17, 12, 206, 105, true);
        digitSprites.draw(graphics, 71, 124, 40);
        digitSprites.draw(graphics, 71, 141, 41);
        int statPointsWidth = ScreenEffects.measureNumber(digitSprites, GameMain.statPoints, 10, 1);
        ScreenEffects.drawNumber(graphics, digitSprites, 71 + digitSprites.getOffsetX(40) + statPointsWidth + 12, 123 + digitSprites.getOffsetY(40) - digitSprites.getOffsetY(10), GameMain.statPoints, false, 10);
        int bonusPointsWidth = ScreenEffects.measureNumber(digitSprites, GameMain.skillPoints, 10, 1);
        ScreenEffects.drawNumber(graphics, digitSprites, 71 + digitSprites.getOffsetX(41) + bonusPointsWidth + 12, 140 + digitSprites.getOffsetY(41) - digitSprites.getOffsetY(10), GameMain.skillPoints, false, 10);
        // Rows are iconHeight + 13 apart. With an iconHeight of 12, the rows start at y 21, 46, 71
        // and 96. Separators sit under rows 0-2 only.
        for (int row = 0; row < 4; row++) {
            if (row != 3) {
                gameContext.hudImages.draw(graphics, (240 - gameContext.hudImages.getOffsetX(5)) / 2, 21 + (iconHeight + 13) * row + iconHeight + 6, 5);
            }
            digitSprites.drawPart(graphics, 33, 21 + (iconHeight + 13) * row, statLabels[row], 0, 0);
            int leftWidth = ScreenEffects.measureNumber(digitSprites, statValues[row], 10, 1);
            ScreenEffects.drawNumber(graphics, digitSprites, 33 + digitSprites.getOffsetX(statLabels[row]) + leftWidth + 17, 20 + (iconHeight + 13) * row + digitSprites.getOffsetY(statLabels[row]) - digitSprites.getOffsetY(10),
                    statValues[row], false, 10);
            digitSprites.drawPart(graphics, 125, 21 + (iconHeight + 13) * row, statLabels[row + 4], 0, 0);
            int rightWidth = ScreenEffects.measureNumber(digitSprites, statValues[row + 4], 10, 1);
            ScreenEffects.drawNumber(graphics, digitSprites, 125 + digitSprites.getOffsetX(statLabels[row + 4]) + rightWidth + 17,
                    20 + (iconHeight + 13) * row + digitSprites.getOffsetY(statLabels[row + 4]) - digitSprites.getOffsetY(10), statValues[row + 4], false, 10);
            int key;
            // The key is read while drawing, so the pressed arrow shows only on the cursor row
            // while key 16 is still held.
            if ((key = gameContext.engine.getKeyState()) == 16 && GameMain.statPoints >= 0 && row == statCursor) {
                gameContext.hudImages.drawPart(graphics, 195, 21 + (iconHeight + 13) * statCursor, GameMain.ARROW_PRESSED, 0, 0);
            } else {
                gameContext.hudImages.draw(graphics, 195, 21 + (iconHeight + 13) * row, GameMain.ARROW_NORMAL);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16711373);
        graphics.drawRect(194, 20 + (iconHeight + 13) * statCursor, 14, 13);
    }

    /**
     * The cursor wraps within 0..3 and maps to strength, vitality, agility and spirit, the
     * right-hand column where the arrows are drawn. Key 16 spends one point only when statPoints
     * is above zero.
     */
    public final void handleStatInput() {
        int key;
        switch (key = gameContext.engine.getKeyState()) {
            case 4:
                statCursor--;
                if (statCursor < 0) {
                    statCursor = 3;
                }
                break;
            case 8:
                statCursor++;
                if (statCursor == 4) {
                    statCursor = 0;
                }
                break;
            case 16:
                // 消耗一个属性点提升所选属性
                switch (statCursor) {
                    case 0:
                        if (GameMain.statPoints > 0) {
                            strength++;
                            GameMain.statPoints--;
                        }
                        break;
                    case 1:
                        if (GameMain.statPoints > 0) {
                            vitality++;
                            GameMain.statPoints--;
                        }
                        break;
                    case 2:
                        if (GameMain.statPoints > 0) {
                            agility++;
                            GameMain.statPoints--;
                        }
                        break;
                    case 3:
                        if (GameMain.statPoints > 0) {
                            spirit++;
                            GameMain.statPoints--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Leaving resets the cursor so the next opening starts on the first attribute, and
            // clears gameContext.shopOpen.
            case 131072:
                refreshList();
                statCursor = 0;
                gameContext.shopOpen = false;
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * The description is re-wrapped every frame from skillDescriptions[statCursor], so that array
     * needs at least four entries. The text sits 10 pixels inside the box: 17 + 10 = 27, and 206 -
     * 20 = 186 wide.
     */
    public final void drawStatDescription(Graphics graphics) {
        int lineX = 0;
        int lineY = 0;
        drawPanel(graphics, 17, 162, 206, 121, true);
        measureLines();
        graphics.setClip(0, 0, 240, 320);
        descriptionLines = wrapLines(skillDescriptions[statCursor], graphics.getFont(), 186);
        drawTextLines(graphics, descriptionLines, 27, 167, 186, 111, 0, 167, true, 0, null, textColor);
    }

    /**
     * Clamped at 8. For example, a capacity of 7 plus 3 gives 8.
     */
    public final void addSlotCapacity(int amount) {
        slotCapacity = slotCapacity + amount > 8 ? 8 : slotCapacity + amount;
    }

    public final void setEquippedSlot(int index, int slot) {
        equippedSlots[index] = slot;
    }

    /**
     * The parameters are ignored. Slot 0 gets id -2, which makes the list's confirm key open menu
     * type 1, and it becomes the ultimate slot.
     */
    private void resetUltimateSlot(int index, int value) {
        selectedItems[0] = 0;
        slotGrid[0][8] = -2;
        slotGrid[0][9] = 0;
    }

    /**
     * Every field, including the id at index 8, becomes -1, which marks every slot as empty.
     */
    private void clearSkillSlots() {
        for (int slot = 0; slot < slotGrid.length; slot++) {
            for (int field = 0; field < slotGrid[slot].length; field++) {
                slotGrid[slot][field] = -1;
            }
        }
    }

    /**
     * Keeps the selected slot inside the 6-row window. Selecting slot 8 with listTop 0 moves
     * listTop to 3, so rows 3..8 show.
     */
    private void selectSlot(int slot) {
        if (slot >= listTop + 6) {
            listTop = slot - 5;
        }
        this.editSlot = slot;
        slotAnimTick = 0;
        slotSubIndex = -1;
        refreshSelection();
    }

    public final boolean learnSkill(int skillId) {
        int slot;
        if ((slot = findFreeSlot(skillId)) == -1) {
            return false;
        }
        System.arraycopy(slotGrid[0], 0, slotGrid[slot], 0, 8);
        slotGrid[slot][8] = skillId;
        slotGrid[slot][9] = 0;
        selectSlot(slot);
        return true;
    }

    /**
     * Copies only the 8 stat values of slot 0 and gives them the new id, so the learned skill
     * inherits slot 0's numbers.
     */
    public final boolean learnSkillFromBase(int skillId) {
        int slot;
        if ((slot = findFreeSlot(skillId)) == -1) {
            return false;
        }
        System.arraycopy(slotGrid[0], 0, slotGrid[slot], 0, 8);
        slotGrid[slot][8] = skillId;
        slotGrid[slot][9] = 0;
        selectSlot(slot);
        return true;
    }

    // 已学过该技能时返回 -1，否则返回第一个空槽位（没有则为 -1）
    private int findFreeSlot(int skillId) {
        for (int slot = 0; slot < slotGrid.length; slot++) {
            if (slotGrid[slot][8] == skillId) {
                return -1;
            }
        }
        int freeSlot = -1;
        for (int slot = 1; slot < slotGrid.length; slot++) {
            if (slotGrid[slot][8] == -1) {
                freeSlot = slot;
                break;
            }
        }
        return freeSlot;
    }

    private String getSkillName(int skillId) {
        if (skillId != -1) {
            return itemData.getSkillName(skillId);
        }
        return null;
    }

    private int getSlotIcon(int slot) {
        // The ultimate slot always shows icon 11, whatever id it holds.
        if (slot == selectedItems[0]) {
            return 11;
        }
        if (slotGrid[slot][8] == -1) {
            return -1;
        }
        return slotGrid[slot][8];
    }

    public final String getSlotLabel(int column, int slot) {
        if (slot == selectedItems[0]) {
            return "\u6211\u7684\u5927\u62db";
        }
        if (slotGrid[slot][8] == -1) {
            return "\u6b64\u4f4d\u4e3a\u7a7a\uff01";
        }
        return getSkillName(slotGrid[slot][8]);
    }

    /**
     * Shows 6 slots from listTop, 23 pixels apart. Empty slots leave their row blank.
     */
    private void drawSkillList(Graphics graphics) {
        int listX = 0;
        int listY = 0;
        drawPanel(graphics, 17, 47, 96, 145, false);
        gameContext.hudImages.draw(graphics, 65 - gameContext.hudImages.getOffsetX(9) / 2, 50, 1073741833);
        gameContext.hudImages.draw(graphics, 65 - gameContext.hudImages.getOffsetX(9) / 2, 189, 9);
        int ringX = 65 - gameContext.hudImages.getOffsetX(6) / 2;
        int ringY = 0;
        for (int row = 0; row < 5; row++) {
            gameContext.hudImages.draw(graphics, ringX, 72 + row * 23, 6);
        }
        int icon = -1;
        int drawn = 0;
        for (int row = 0; row < 6; row++) {
            if (slotGrid[row + listTop][8] != -1) {
                if ((icon = getSlotIcon(row + listTop)) == -1) {
                    break;
                }
                buttonSprite.drawPart(graphics, 65 - buttonSprite.getOffsetX(icon) / 2, 54 + row * 23, icon, 1, 0);
            }
        }
        // 选中行两侧的箭头来回闪动
        if (highlightRow > -1) {
            blinkTick++;
            if (blinkTick < 6) {
                gameContext.hudImages.draw(graphics, 22, 59 + highlightRow * 23, 4142);
                gameContext.hudImages.draw(graphics, 37 + buttonSprite.getOffsetX(icon), 59 + highlightRow * 23, 12334);
                return;
            }
            if (blinkTick >= 12) {
                blinkTick = 0;
            }
            gameContext.hudImages.draw(graphics, 20, 59 + highlightRow * 23, 4142);
            gameContext.hudImages.draw(graphics, 40 + buttonSprite.getOffsetX(icon), 59 + highlightRow * 23, 12334);
        }
    }

    /**
     * Draws up to two equipped skills 23 pixels apart. An equipped index of -1, or one pointing at
     * an empty slot, is skipped.
     */
    private void drawEquippedBox(Graphics graphics) {
        drawPanel(graphics, comboBoxX, comboBoxY + comboBoxOffset + 3, comboBoxWidth, 44, false);
        gameContext.hudImages.draw(graphics, comboBoxX + comboBoxWidth / 2 - gameContext.hudImages.getOffsetX(6) / 2, comboBoxY + comboBoxOffset + 3 + 22 - gameContext.hudImages.getOffsetY(6) / 2, 6);
        gameContext.hudImages.draw(graphics, comboBoxX + comboBoxWidth / 2 - gameContext.hudImages.getOffsetX(6) / 2, comboBoxY + comboBoxOffset + 3 + 22 - gameContext.hudImages.getOffsetY(6) / 2 - 16, 17);
        gameContext.hudImages.draw(graphics, comboBoxX + comboBoxWidth / 2 - gameContext.hudImages.getOffsetX(6) / 2, comboBoxY + comboBoxOffset + 3 + 22 + gameContext.hudImages.getOffsetY(6) / 2 + 3, 18);
        int iconX = 0;
        for (int index = 0; index < 2; index++) {
            if (equippedSlots[index] != -1 && slotGrid[equippedSlots[index]][8] != -1) {
                int icon;
                if ((icon = getSlotIcon(equippedSlots[index])) == -1) {
                    return;
                }
                buttonSprite.drawPart(graphics, comboBoxX + comboBoxWidth / 2 - gameContext.hudImages.getOffsetX(6) / 2 + 19, comboBoxY + comboBoxOffset + 5 + index * 23, icon, 1, 0);
            }
        }
    }

    /**
     * Movement is allowed while canOperate() or isSelecting() is true. Confirm and back need
     * canOperate(). Otherwise a toast shows the message chosen by getBlockReason().
     */
    private void handleSkillListInput() {
        int key;
        switch (key = gameContext.engine.getKeyState()) {
            case 4:
                if (!canOperate() && !isSelecting()) {
                    showMessage(0, blockMessages[getBlockReason()], 200);
                    break;
                }
                editSlot--;
                if (editSlot < listTop) {
                    listTop = editSlot;
                }
                // Moving above slot 0 hands focus to the equipped box and rewinds the window to
                // the top.
                if (editSlot == -1) {
                    setFocusOnEquipped(true);
                    listTop = 0;
                } else {
                    refreshSelection();
                }
                // highlightRow is the cursor's row on screen. It only drops once the cursor has
                // left the list from row 0.
                if (highlightRow > -1) {
                    if (highlightRow == 0) {
                        if (editSlot == -1) {
                            highlightRow--;
                        }
                        break;
                    }
                    highlightRow--;
                }
                break;
            case 8:
                if (!canOperate() && !isSelecting()) {
                    showMessage(0, blockMessages[getBlockReason()], 200);
                    break;
                }
                editSlot++;
                // Down clamps at the last slot and never lands on an empty slot, so the cursor
                // stays on the last learned skill.
                if (editSlot >= slotGrid.length) {
                    editSlot = slotGrid.length - 1;
                } else if (slotGrid[editSlot][8] != -1) {
                    refreshSelection();
                } else {
                    editSlot--;
                }
                if (editSlot >= listTop + 6) {
                    listTop = editSlot - 5;
                }
                if (highlightRow < 5) {
                    highlightRow++;
                }
                // Cancels the increment above when the cursor could not move.
                if (slotGrid[editSlot][8] == -1) {
                    highlightRow--;
                }
                break;
            case 16:
                if (canOperate()) {
                    // Slots with id -2 open menu type 1, any other learned slot opens menu type 0,
                    // and empty slots do nothing.
                    if (slotGrid[editSlot][8] != -1) {
                        if (slotGrid[editSlot][8] == -2) {
                            openSlotMenu(1, 127, 38);
                            break;
                        }
                        openSlotMenu(0, 127, 38);
                    }
                    break;
                }
                showMessage(0, blockMessages[getBlockReason()], 200);
                break;
            case 131072:
                if (canOperate()) {
                    refreshList();
                    break;
                }
                showMessage(0, blockMessages[getBlockReason()], 200);
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    public final void drawMapScreen(Graphics graphics) {
        switch (mapMode) {
            case 0:
                drawWorldMap(graphics, 0, 0);
                break;
            case 1:
                drawMapView(graphics);
                break;
            default:
                break;
        }
        int key;
        // Direction keys pan only the zoomed view (mode 1) and return without clearing the key.
        switch (key = gameContext.engine.getKeyState()) {
            case 1:
                if (mapMode == 1) {
                    mapViewX += mapScrollStep;
                    return;
                }
                break;
            case 2:
                if (mapMode == 1) {
                    mapViewX -= mapScrollStep;
                    return;
                }
                break;
            case 4:
                if (mapMode == 1) {
                    mapViewY += mapScrollStep;
                    return;
                }
                break;
            case 8:
                if (mapMode == 1) {
                    mapViewY -= mapScrollStep;
                    return;
                }
                break;
            case 128:
                // 0 键在两种地图之间切换
                mapMode = (mapMode + 1) % 2;
                drawStep = 0;
                gameContext.getEngine().clearKey();
                gameContext.getEngine().clearKeys();
                break;
            // This key is swallowed on the map with no effect.
            case 65536:
                gameContext.engine.clearKey();
                gameContext.engine.clearKeys();
                return;
            case 131072:
                refreshList();
                gameContext.engine.clearKey();
                gameContext.engine.clearKeys();
                return;
            default:
                break;
        }
    }

    public final void drawMapView(Graphics graphics) {
        switch (drawStep) {
            case 0:
                gameContext.drawPanelBorderBox(graphics, 0, 0, 240, 295);
                graphics.setClip(0, 0, 240, 320);
                mapScaleShift = 2;
                mapViewWidth = 200;
                mapViewHeight = 150;
                mapScreenX = 20;
                mapScreenY = 53;
                // Positions carry 10 fraction bits, so >> 10 gives pixels (102400 >> 10 = 100).
                // The view spans 200 << 2 = 800 world pixels, so it starts 400 pixels left of the
                // player.
                mapViewX = (gameContext.player.getPlayer().posX >> 10) - (mapViewWidth >> 1 << mapScaleShift);
                mapViewY = (gameContext.player.getPlayer().posY >> 10) - (mapViewHeight >> 1 << mapScaleShift);
                mapScrollStep = 16;
                // Table entries are in 16-pixel tiles. A player left of the boundary is limited to
                // 0..(limit - 1) tiles. A player at or past it is limited to the boundary up to
                // the map's full pixel width. Stages beyond the table use the whole width.
                if (GameMain.levelIndex < HINT_IDS.length) {
                    if (gameContext.player.getPlayer().posX >> 10 < HINT_IDS[GameMain.levelIndex] << 4) {
                        mapMinX = 0;
                        mapMaxX = HINT_IDS[GameMain.levelIndex] - 1 << 4;
                    } else {
                        mapMaxX = gameContext.player.getRenderer().getMapPixelWidth();
                        mapMinX = HINT_IDS[GameMain.levelIndex] << 4;
                    }
                } else {
                    mapMinX = 0;
                    mapMaxX = gameContext.player.getRenderer().getMapPixelWidth();
                }
                mapMinY = 0;
                mapMaxY = gameContext.player.getRenderer().getMapPixelHeight();
                drawStep++;
                // 初始化后直接继续绘制
            case 1:
                // A 16-pixel margin is allowed past each edge. With mapMaxX 1600, the largest
                // viewX is 1616 - 800 = 816.
                mapViewX = Math.max(-16 + mapMinX, mapViewX);
                mapViewX = Math.min(mapMaxX + 16 - (mapViewWidth << mapScaleShift), mapViewX);
                // A map shorter than the view is centred vertically. With mapMaxY 400, viewY =
                // -300 + 200 = -100, so the 600-pixel view spans -100..500 around row 200.
                if (mapViewHeight << mapScaleShift > mapMaxY + 16) {
                    mapViewY = -(mapViewHeight >> 1 << mapScaleShift) + (mapMaxY >> 1);
                } else {
                    mapViewY = Math.min(mapMaxY + 16 - (mapViewHeight << mapScaleShift), mapViewY);
                    mapViewY = Math.max(-16 + mapMinY, mapViewY);
                }
                gameContext.player.getRenderer().drawMap(graphics, mapViewX, mapViewY, mapViewWidth << mapScaleShift, mapViewHeight << mapScaleShift, mapScreenX, mapScreenY, mapScaleShift);
                drawMapMarkers(graphics);
                drawPanelBase(graphics, mapScreenX, mapScreenY, mapViewWidth + 1, mapViewHeight + 1);
                drawMapLegend(graphics, 20, 236, 230, 100);
                break;
            default:
                break;
        }
    }

    private void drawMapLegend(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(2569529);
        graphics.setClip(0, 0, 240, 320);
        gameContext.hudImages.draw(graphics, 120 - gameContext.hudImages.getOffsetX(47), 22, 47);
        gameContext.hudImages.draw(graphics, 120, 22, 46);
        graphics.setColor(textColor);
        gameContext.hudImages.draw(graphics, x - 7, y, 41);
        // Each label gets its own clip so its text starts next to its icon.
        graphics.setClip(x - 7, y - 5, width - 5, height);
        graphics.drawString("\u6e38\u620f\u4eba\u7269", x + 3, y + gameContext.hudImages.getOffsetY(41) + 3, 36);
        gameContext.hudImages.draw(graphics, x + 80, y, 43);
        graphics.setClip(x - 3, y - 5, width, height);
        graphics.drawString("\u4e3b\u89d2", x + 90 - 3, y + gameContext.hudImages.getOffsetY(43) + 3, 36);
        gameContext.hudImages.draw(graphics, x + 132, y, 42);
        graphics.setClip(x, y - 5, width, height);
        graphics.drawString("\u4efb\u52a1\u4eba\u7269", x + 142, y + gameContext.hudImages.getOffsetY(42) + 3, 36);
        graphics.setColor(96941);
        graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 120, 285, 33);
        gameContext.hudImages.draw(graphics, 120 - gameContext.hudImages.getOffsetX(5) / 2, y, 5);
    }


    private boolean fitsHorizontally(int right, int left) {
        if (left >= mapLeft && right <= mapLeft + mapWidth) {
            return true;
        }
        return false;
    }

    private boolean overlapsVertically(int bottom, int top) {
        if (bottom >= mapTop && top <= mapTop + mapHeight) {
            return true;
        }
        return false;
    }

    // Draws the player and NPC markers on the minimap and masks the border around it
    private void drawMiniMap(Graphics graphics) {
        // Subtraction binds before the shift. Positions are fixed point with 10 fraction bits, so
        // posX 204800 gives 200 px; minus an origin of 40 gives 160, and a scale of 2 gives 40 on
        // the map.
        int x = (gameContext.player.getPlayer().posX >> 10) - mapOriginX >> mapScale;
        int y = (gameContext.player.getPlayer().posY >> 10) - mapOriginY >> mapScale;
        int spriteW = -gameContext.player.getPlayer().boxLeft + gameContext.player.getPlayer().boxRight >> mapScale;
        int spriteH = -gameContext.player.getPlayer().boxTop + gameContext.player.getPlayer().boxBottom >> mapScale;
        // Horizontally the marker must lie fully inside the map, while vertically it only has to
        // overlap it; the overhang is covered by the bands painted at the end.
        if (fitsHorizontally(mapLeft + x - (spriteW >> 1) + gameContext.hudImages.getOffsetX(43), mapLeft + x - (spriteW >> 1)) && overlapsVertically(mapTop + y - spriteH - 2 + gameContext.hudImages.getOffsetY(43), mapTop + y - spriteH - 2)) {
            gameContext.hudImages.draw(graphics, mapLeft + x - (spriteW >> 1), mapTop + y - spriteH - 2, 43);
        }
        for (int index = 0; index < GameWorld.spriteData.length; index++) {
            if (isMarkedNpcType(GameWorld.spriteData[index][0])) {
                // NPC record positions are used without the 10-bit shift the player position
                // needs.
                int npcX = ResourceReader.bytesToInt(GameWorld.spriteData[index], 1, 2) - mapOriginX >> mapScale;
                y = ResourceReader.bytesToInt(GameWorld.spriteData[index], 3, 2) - mapOriginY >> mapScale;
                // Marker choice: image 44 plus 42 for an available quest, 45 plus 42 for a
                // completed one, 41 otherwise.
                if (itemData.isQuestMatch(gameContext.getCurrentLevel(), index, itemData.getSlotItem(0))) {
                    if (fitsHorizontally(mapLeft + npcX - (spriteW >> 1) + gameContext.hudImages.getOffsetX(43) + 2, mapLeft + npcX - (spriteW >> 1) + 2)) {
                        if (overlapsVertically(mapTop + y - spriteH - 4, mapTop + y - spriteH - 4 - gameContext.hudImages.getOffsetY(44))) {
                            gameContext.hudImages.draw(graphics, mapLeft + npcX - (spriteW >> 1) + 2, mapTop + y - spriteH - gameContext.hudImages.getOffsetY(44) - 4, 44);
                        }
                        if (overlapsVertically(mapTop + y - spriteH - 2 + gameContext.hudImages.getOffsetY(42), mapTop + y - spriteH - 2)) {
                            gameContext.hudImages.draw(graphics, mapLeft + npcX - (spriteW >> 1), mapTop + y - spriteH - 2, 42);
                        }
                    }
                } else if (itemData.isChainMatch(gameContext.getCurrentLevel(), index, 0)) {
                    if (fitsHorizontally(mapLeft + npcX - (spriteW >> 1) + gameContext.hudImages.getOffsetX(43) + 4, mapLeft + npcX - (spriteW >> 1) + 4)) {
                        if (overlapsVertically(mapTop + y - spriteH - 4, mapTop + y - spriteH - 4 - gameContext.hudImages.getOffsetY(45))) {
                            gameContext.hudImages.draw(graphics, mapLeft + npcX - (spriteW >> 1) + 4, mapTop + y - spriteH - gameContext.hudImages.getOffsetY(45) - 4, 45);
                        }
                        if (overlapsVertically(mapTop + y - spriteH - 2 + gameContext.hudImages.getOffsetY(42), mapTop + y - spriteH - 2)) {
                            gameContext.hudImages.draw(graphics, mapLeft + npcX - (spriteW >> 1), mapTop + y - spriteH - 2, 42);
                        }
                    }
                } else if (fitsHorizontally(mapLeft + npcX - (spriteW >> 1) + gameContext.hudImages.getOffsetX(43), mapLeft + npcX - (spriteW >> 1))
                        && overlapsVertically(mapTop + y - spriteH - 2 + gameContext.hudImages.getOffsetY(41), mapTop + y - spriteH - 2)) {
                    gameContext.hudImages.draw(graphics, mapLeft + npcX - (spriteW >> 1), mapTop + y - spriteH - 2, 41);
                }
            }
        }
        // These bands are painted after the markers so they cover any marker part hanging past the
        // map edge; painting them first would leave that part visible.
        graphics.setColor(2569529);
        graphics.fillRect(mapLeft - gameContext.hudImages.getOffsetX(43), mapTop + y - spriteH - 20, gameContext.hudImages.getOffsetX(43), gameContext.hudImages.getOffsetY(43) + 20);
        graphics.fillRect(mapLeft + mapWidth, mapTop + y - spriteH - 20, gameContext.hudImages.getOffsetX(43), gameContext.hudImages.getOffsetY(43) + 20);
        graphics.fillRect(mapLeft, mapTop - gameContext.hudImages.getOffsetY(43), mapWidth, gameContext.hudImages.getOffsetY(43));
        graphics.fillRect(mapLeft, mapTop + mapHeight, mapWidth, gameContext.hudImages.getOffsetY(43));
    }

    /**
     * NPC types that get a minimap marker; all other types are skipped.
     */
    private boolean isMarkedNpcType(int type) {
        if (type != 51 && type != 51 && type != 53 && type != 61 && type != 85 && type != 65 && type != 57 && type != 52 && type != 54 && type != 55
                && type != 56 && type != 58 && type != 67 && type != 86 && type != 60) {
            return false;
        }
        return true;
    }

    // Looks for a combo whose skill types match the first slot row
    private boolean checkCombo() {
        int combo = -1;
        boolean found = false;
        int index = 0;
        nextCombo: while (index < ComboFighter.comboTable.length) {
            int step = 0;
            while (true) {
                // A mismatch, or running past the end of this combo, moves on to the next combo.
                if (step >= ComboFighter.comboTable[index].length || getRowSkillType(slotGrid[0][step]) != ComboFighter.comboTable[index][step]) {
                    index++;
                    continue nextCombo;
                }
                if (step == ComboFighter.comboTable[index].length - 1) {
                    // A combo that uses all eight slots ends the match here, because index 8 of a
                    // row holds the icon, not a skill.
                    if (step == 7) {
                        found = true;
                        combo = index;
                        break;
                    }
                    // A shorter combo matches only when the row holds nothing after it, so a row
                    // with extra skills past the combo falls through to the next combo.
                    if (slotGrid[0][step + 1] == -1) {
                        found = true;
                        combo = index;
                        break;
                    }
                }
                step++;
            }
            // Reached only after a match, so the first matching combo in ComboData wins.
            break;
        }
        if (found) {
            // A combo that is found but not learned returns false and shows no message.
            if (!learnSkillFromBase(combo)) {
                return false;
            }
            // setMessage writes messageTexts[6], the same index showMessage is given here.
            setMessage(new StringBuffer().append("\u9886\u609f ").append(getSkillName(combo)).toString());
            openPanel(9, false, 6);
        }
        return found;
    }

    // Tier of a skill id: 1 to 4 by id range
    private int getSkillLevel(int skill) {
        if (skill == -1) {
            return -1;
        }
        // Tier 1 is 0 to 13, tier 2 is 14 to 26, and tier 3 is 27 to 39. Any other value except -1
        // counts as tier 4, including 40 and up. Example: 20 is tier 2.
        if (skill >= 0 && skill <= 13) {
            return 1;
        }
        if (skill >= 14 && skill <= 26) {
            return 2;
        }
        if (skill >= 27 && skill <= 39) {
            return 3;
        }
        return 4;
    }

    public final int getRowSkillType(int skill) {
        // An empty slot maps to -1 instead of being passed to getSkillRange.
        if (skill == -1) {
            return -1;
        }
        return gameContext.saveData.getSkillRange(skill) - 1;
    }

    // Replaces lower tier skills of the same type with the given skill
    private void upgradeSkill(int skill) {
        int type = getRowSkillType(skill);
        for (int i = 0; i < GameMain.equippedSkills.length; i++) {
            // The break means only the first lower-tier equipped skill of the type is replaced.
            if (getRowSkillType(GameMain.equippedSkills[i]) == type && getSkillLevel(GameMain.equippedSkills[i]) < getSkillLevel(skill)) {
                GameMain.equippedSkills[i] = skill;
                break;
            }
        }
        // Every slot of this type in every row takes the new skill whatever its tier. Columns 8
        // and 9 stay untouched.
        for (int row = 0; row < slotGrid.length; row++) {
            for (int col = 0; col < 8; col++) {
                if (getRowSkillType(slotGrid[row][col]) == type) {
                    slotGrid[row][col] = skill;
                }
            }
        }
    }

    // 1 when the skill can be upgraded, negative codes for the reasons it cannot
    private int checkUpgrade(int skill) {
        // Only the first equipped skill of the same type decides. The codes are 1 when it is
        // exactly one tier below and money and slots suffice, -5 when money is short, -4 when
        // skillPoints is 0 or less, -3 when it is already at or above this tier, -1 when it is two
        // or more tiers below, and -2 when no skill of this type is equipped. Money and slots are
        // checked before the tier, so -5 or -4 hides -3. Example: tier 1 equipped and tier 3
        // offered gives -1.
        int type = getRowSkillType(skill);
        int level = getSkillLevel(skill);
        for (int i = 0; i < GameMain.equippedSkills.length; i++) {
            if (getRowSkillType(GameMain.equippedSkills[i]) == type) {
                if (getSkillLevel(GameMain.equippedSkills[i]) == level - 1) {
                    if (gameContext.coinTotal < itemData.getSkillCooldown(skill)) {
                        return -5;
                    }
                    if (GameMain.skillPoints <= 0) {
                        return -4;
                    }
                    return 1;
                }
                if (getSkillLevel(GameMain.equippedSkills[i]) >= level) {
                    if (gameContext.coinTotal < itemData.getSkillCooldown(skill)) {
                        return -5;
                    }
                    if (GameMain.skillPoints <= 0) {
                        return -4;
                    }
                    return -3;
                }
                return -1;
            }
        }
        return -2;
    }

    private void setMessage(String text) {
        messageTexts[6] = text;
    }

    public final void startBlink() {
        blinkTimer = 30;
    }

    public final void tickBlink() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
    }

    public final int[] getActiveSlots() {
        if (equippedSlots[activeSlot] != -1) {
            // Every call returns this same buffer and the next call rewrites it. EMPTY_SLOTS is
            // shared, so callers must not write to either array. Only columns 0 to 7, the skill
            // ids, are copied.
            for (int i = 0; i < activeSlotBuffer.length; i++) {
                activeSlotBuffer[i] = slotGrid[equippedSlots[activeSlot]][i];
            }
            return activeSlotBuffer;
        }
        return EMPTY_SLOTS;
    }

    public final int[] getOtherSlots() {
        // Only two slots are handled. When the other slot has no row, the buffer keeps whatever it
        // held before.
        if (equippedSlots[activeSlot] != -1) {
            if (activeSlot == 0) {
                for (int i = 0; i < otherSlotBuffer.length; i++) {
                    if (equippedSlots[1] >= 0) {
                        otherSlotBuffer[i] = slotGrid[equippedSlots[1]][i];
                    }
                }
            } else {
                for (int i = 0; i < otherSlotBuffer.length; i++) {
                    if (equippedSlots[0] >= 0) {
                        otherSlotBuffer[i] = slotGrid[equippedSlots[0]][i];
                    }
                }
            }
            return otherSlotBuffer;
        }
        return EMPTY_SLOTS;
    }

    // Moves to the next non-empty slot and starts the switch effect
    public final void switchSlot() {
        int i = 0;
        int next = (activeSlot + 1) % equippedSlots.length;
        // The search moves forward with wrap-around. If no other slot has a row, it stops back on
        // the current one, and the effect restarts either way.
        while (equippedSlots[next] == -1 && (next = (next + 1) % equippedSlots.length) != activeSlot) {}
        switchEffectActive = true;
        switchFrame = 0;
        // The effect starts at x 100 and moves 40 per frame, so it is drawn at 100, 140, 180 and
        // 220, then ends once x passes 240.
        switchX = 100;
        activeSlot = next;
    }

    public final void drawSlotIcon(Graphics graphics, int x, int y) {
        if (equippedSlots[activeSlot] == -1) {
            return;
        }
        int icon = slotGrid[equippedSlots[activeSlot]][8];
        // Icon -2 is drawn as frame 11, and -1 draws nothing.
        if (icon == -2) {
            icon = 11;
        }
        if (icon != -1) {
            buttonSprite.draw(graphics, x, y, icon);
        }
    }

    private void showBanner(int anim) {
        bannerVisible = true;
        bannerFrame = 0;
        this.bannerAnim = anim;
        bannerY = 135;
        bannerPhase = 0;
        bannerHold = 0;
    }

    // Banner plays its animation, holds for a few frames, then slides up
    public final void drawBanner(Graphics graphics) {
        if (bannerVisible) {
            // The frame is drawn before the update, so each call shows the state left by the
            // previous one.
            animData.drawSprite(graphics, 120, bannerY, bannerAnim, bannerFrame, 0);
            switch (bannerPhase) {
                case 0:
                    bannerFrame++;
                    if (bannerFrame >= animData.getSequenceLength(bannerAnim)) {
                        bannerPhase++;
                        // The banner is clamped to its last frame, which stays on screen through
                        // the hold and the slide.
                        bannerFrame = animData.getSequenceLength(bannerAnim) - 1;
                        return;
                    }
                    break;
                case 1:
                    bannerHold++;
                    if (bannerHold >= 10) {
                        bannerPhase++;
                        return;
                    }
                    break;
                case 2:
                    // From 135 the banner moves to 75, 15 and then -45, where it hides, which
                    // takes three calls.
                    bannerY -= 60;
                    if (bannerY < 0) {
                        bannerVisible = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void addProficiency() {
        if (gameContext.gameMode != 1 && activeSlot != -1 && equippedSlots[activeSlot] != -1) {
            // Integer division: under 1000 damage adds nothing, and 2500 adds 2.
            slotGrid[equippedSlots[activeSlot]][9] += GameMain.damageDealt / 1000;
            // Banners fire only when the total lands exactly on 10, 100 or 1000. A gain that jumps
            // past one, such as 95 plus 10, shows none.
            if (slotGrid[equippedSlots[activeSlot]][9] == 10) {
                showBanner(6);
                return;
            }
            if (slotGrid[equippedSlots[activeSlot]][9] == 100) {
                showBanner(7);
                return;
            }
            if (slotGrid[equippedSlots[activeSlot]][9] == 1000) {
                showBanner(8);
            }
            return;
        }
    }

    public final int getSlotSkill() {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            if (equippedSlots[activeSlot] == -1) {
                return -1;
            }
            if (slotGrid[equippedSlots[activeSlot]][8] == -2) {
                return -2;
            }
            return slotGrid[equippedSlots[activeSlot]][8];
        }
        return -1;
    }

    public final int getProficiency() {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            return slotGrid[equippedSlots[activeSlot]][9];
        }
        return 0;
    }

    public final boolean isSkillReady() {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            if (equippedSlots[activeSlot] == -1) {
                return false;
            }
            int skill = slotGrid[equippedSlots[activeSlot]][8];
            int proficiency = getProficiency();
            switch (skill) {
                // Icons 0 to 3 are ready from proficiency 10; any other icon never is.
                case 0:
                    if (proficiency >= 10) {
                        return true;
                    }
                    return false;
                case 1:
                    if (proficiency >= 10) {
                        return true;
                    }
                    return false;
                case 2:
                case 3:
                    if (proficiency >= 10) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return false;
    }

    public final void startHitEffect(int x, int y) {
        if (!hitEffectActive) {
            hitEffectActive = true;
            hitFrame = 0;
            // The position is stored in pixels, and a call made while the effect is running is
            // ignored.
            hitX = x >> 10;
            hitY = y >> 10;
        }
    }

    public final void drawHitEffect(Graphics graphics) {
        if (hitEffectActive) {
            // The call that reaches the frame count only resets the effect and draws nothing.
            if (hitFrame >= animData.getSequenceLength(4)) {
                hitEffectActive = false;
                hitFrame = 0;
                return;
            }
            int viewX = gameContext.getEngine().cameraX >> 10;
            int viewY = gameContext.getEngine().cameraY >> 10;
            animData.drawSprite(graphics, hitX - viewX, hitY - viewY, 4, hitFrame, 0);
            hitFrame++;
        }
    }

    public final void startHealEffect() {
        healEffectActive = true;
        healEffectFrame = 0;
    }

    public final void startManaEffect() {
        manaEffectActive = true;
        manaEffectFrame = 0;
    }

    public final void drawBuffEffects(Graphics graphics) {
        if (healEffectActive) {
            // When the heal animation ends, the return skips the mana effect for that call.
            if (healEffectFrame >= animData.getSequenceLength(2)) {
                healEffectActive = false;
                healEffectFrame = 0;
                return;
            }
            int viewX = gameContext.getEngine().cameraX >> 10;
            int viewY = gameContext.getEngine().cameraY >> 10;
            animData.drawSprite(graphics, (gameContext.player.getPlayer().posX >> 10) - viewX, (gameContext.player.getPlayer().posY >> 10) - viewY, 2, healEffectFrame, 0);
            healEffectFrame++;
        }
        if (manaEffectActive) {
            if (manaEffectFrame >= animData.getSequenceLength(3)) {
                manaEffectActive = false;
                manaEffectFrame = 0;
                return;
            }
            int viewX = gameContext.getEngine().cameraX >> 10;
            int viewY = gameContext.getEngine().cameraY >> 10;
            animData.drawSprite(graphics, (gameContext.player.getPlayer().posX >> 10) - viewX, (gameContext.player.getPlayer().posY >> 10) - viewY, 3, manaEffectFrame, 0);
            manaEffectFrame++;
        }
    }

    // Plays the recovery animations and applies the pending amounts on their second frame
    public final void drawRecovery(Graphics graphics, int x, int y) {
        GameCanvas canvas = gameContext.getEngine();
        int viewX = canvas.cameraX >> 10;
        int viewY = canvas.cameraY >> 10;
        int screenX = (x >> 10) - viewX;
        // Drawn 25 pixels above the given fixed-point position, converted to screen space.
        int screenY = (y >> 10) - 25 - viewY;
        if (pendingHeal > 0) {
            if (healFrame >= animData.getSequenceLength(0)) {
                pendingHeal = 0;
                healFrame = 0;
            } else {
                // The amount is added once, on the second frame, not on every frame of the
                // animation.
                if (healFrame == 1) {
                    gameContext.player.getPlayer().health += pendingHeal;
                }
                animData.drawSprite(graphics, screenX, screenY, 0, healFrame, 0);
                healFrame++;
            }
        }
        if (pendingMana > 0) {
            if (manaFrame >= animData.getSequenceLength(0)) {
                pendingMana = 0;
                manaFrame = 0;
                return;
            }
            if (manaFrame == 1) {
                gameContext.player.getPlayer().energy += pendingMana;
            }
            animData.drawSprite(graphics, screenX, screenY, 1, manaFrame, 0);
            manaFrame++;
        }
    }

    public final void triggerSkillEffect(int damage) {
        if (gameContext.gameMode != 1 && activeSlot != -1 && equippedSlots[activeSlot] != -1) {
            int skill = slotGrid[equippedSlots[activeSlot]][8];
            int proficiency = getProficiency();
            if (skill == -1) {
                return;
            }
            switch (skill) {
                case 0:
                    // A pending amount is set only while the previous one is 0; drawRecovery
                    // resets heal and mana to 0 when their animation ends.
                    if (proficiency >= 100 && pendingHeal == 0) {
                        // Example: damage 350 queues 35 hp.
                        pendingHeal = damage / 10;
                        return;
                    }
                    break;
                case 1:
                    if (proficiency >= 100 && pendingBonus == 0) {
                        pendingBonus = 50;
                        return;
                    }
                    break;
                case 2:
                    if (proficiency >= 100 && pendingMana == 0) {
                        // Icon 2 can queue mana and, from proficiency 1000, heal in the same call.
                        pendingMana = 20;
                    }
                    if (proficiency >= 1000 && pendingHeal == 0) {
                        // Division comes first, so damage 355 gives 35 times 2, which is 70.
                        pendingHeal = damage / 10 * 2;
                        return;
                    }
                    break;
                case 3:
                    if (proficiency >= 100 && pendingBonus == 0) {
                        pendingBonus = 10;
                    }
                    if (proficiency >= 1000 && pendingBonus == 0) {
                        pendingBonus = 30;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public final void drawSwitchEffect(Graphics graphics) {
        if (switchEffectActive) {
            animData.drawSprite(graphics, switchX, 286, 5, switchFrame, 0);
            switchFrame = (switchFrame + 1) % animData.getSequenceLength(5);
            switchX += 40;
            if (switchX > 240) {
                switchEffectActive = false;
            }
        }
    }

    // Copies the warp targets and counts them up to the first negative entry
    public final void setWarpTargets(int[] targets) {
        // targets needs at least five entries, or arraycopy throws ArrayIndexOutOfBoundsException.
        System.arraycopy(targets, 0, mapMarks, 0, mapMarks.length);
        for (int i = 0; i < mapMarks.length; i++) {
            if (mapMarks[i] >= 0) {
                // warpCount is only added to here; the confirm and cancel handlers reset it to 0.
                // Entries after the first negative one are never counted.
                warpCount++;
            }
            if (mapMarks[i] < 0) {
                return;
            }
        }
    }

    public final void drawWarp(Graphics graphics) {
        switch (state) {
            // The first call only advances to the list and draws nothing.
            case 0:
                state++;
                return;
            case 1:
                drawWarpMenu(graphics, 45, 72, 150, 180, 0);
                drawHud(graphics);
                if (!viewOnly) {
                    handleWarpMenuInput();
                    return;
                }
                handleViewOnlyInput();
                return;
            case 2:
                drawWarpMenu(graphics, 45, 72, 150, 180, 0);
                drawWarpPrompt(graphics, 70, 90, 100, 125);
                handleWarpConfirmInput();
                break;
            default:
                break;
        }
    }

    private void handleWarpConfirmInput() {
        int key;
        // 16 and 65536 confirm, and 131072 goes back to the list.
        switch (key = gameContext.engine.getKeyState()) {
            case 16:
            case 65536:
                if (gameContext.coinTotal >= getWarpCost(mapMarks[warpSelection])) {
                    gameContext.player.script = null;
                    GameWorld.state = 0;
                    closeMenu();
                    GameMain.levelIndex = mapMarks[warpSelection];
                    gameContext.openLevelSelect();
                    // Cost is charged after the warp but before mapMarks is cleared, because
                    // getWarpCost reads the target again here; clearing first would price the trip
                    // as map 0, which costs nothing.
                    gameContext.coinTotal -= getWarpCost(mapMarks[warpSelection]);
                    for (int i = 0; i < mapMarks.length; i++) {
                        mapMarks[i] = 0;
                    }
                    warpCount = 0;
                    warpSelection = 0;
                    state = 0;
                    break;
                }
                // When money is short, the menu returns to the list and shows message 16, keeping
                // the targets.
                state = 1;
                openPanel(9, false, 16);
                break;
            case 131072:
                state = 1;
                break;
            default:
                break;
        }
        // The key is cleared on every path, so one press acts only once.
        gameContext.engine.clearKey();
    }

    private void drawWarpPrompt(Graphics graphics, int x, int y, int width, int height) {
        drawPanelBase(graphics, x, y, width, height);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        for (int line = 0; line < promptLines.length; line++) {
            graphics.drawString(promptLines[line], (240 - promptWidth) / 2, y + 20 + GameCanvas.fontHeight * line, 0);
        }
    }

    private void drawWarpMenu(Graphics graphics, int x, int y, int width, int height, int unused) {
        drawPanelBase(graphics, x, y, width, height + 5);
        if (!viewOnly) {
            gameContext.hudImages.draw(graphics, x + 3, y + height - gameContext.hudImages.getOffsetY(27) - 3 + 4, 27);
            gameContext.hudImages.draw(graphics, x + width - gameContext.hudImages.getOffsetX(26) - 2, y + 4 + height - gameContext.hudImages.getOffsetY(26) - 3, 26);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        graphics.drawString("\u4f60\u8981\u53bb\u54ea\uff1f", 120, y + 15, 17);
        // Only the first warpCount entries are listed; negative entries are not drawn.
        for (int i = 0; i < warpCount; i++) {
            if (i == warpSelection) {
                graphics.setColor(4058508);
            } else {
                graphics.setColor(textColor);
            }
            if (mapMarks[i] >= 0) {
                graphics.drawString(GameMain.levelNames[mapMarks[i]], 120, y + 40 + i * GameCanvas.fontHeight, 17);
            }
        }
        drawSelectionHint(graphics, x + width / 2, y + height - 50);
    }

    private void handleWarpMenuInput() {
        int key;
        switch (key = gameContext.engine.getKeyState()) {
            case 4:
                // A single target keeps the selection at 0.
                if (warpCount == 1) {
                    warpSelection = 0;
                    break;
                }
                // The selection wraps: with three targets, stepping back from 0 goes to 2.
                warpSelection = warpSelection - 1 < 0 ? warpCount - 1 : warpSelection - 1;
                break;
            case 8:
                if (warpCount == 1) {
                    warpSelection = 0;
                    break;
                }
                warpSelection = warpSelection + 1 > warpCount - 1 ? 0 : warpSelection + 1;
                break;
            case 16:
            case 65536:
                state = 2;
                if (warpSelection == -1) {
                    promptText = null;
                } else {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("\u82b1\u8d39").append(getWarpCost(mapMarks[warpSelection])).append("\u4f20\u9001\u81f3")
                            .append(GameMain.levelNames[mapMarks[warpSelection]]).append("\u5417\uff1f");
                    promptText = buffer.toString();
                }
                // The prompt is wrapped at 86 pixels. measurePrompt sets promptWidth, which
                // drawWarpPrompt uses to center the lines.
                promptLines = wrapLines(promptText, gameContext.getEngine().font, 86);
                measurePrompt();
                break;
            case 131072:
                gameContext.player.script = null;
                GameWorld.state = 0;
                warpCount = 0;
                warpSelection = 0;
                for (int i = 0; i < mapMarks.length; i++) {
                    mapMarks[i] = 0;
                }
                closeMenu();
                break;
            default:
                break;
        }
        gameContext.engine.clearKey();
    }

    private int getWarpCost(int map) {
        // Map 0 is free, and any other map costs 100.
        if (map == 0) {
            return 0;
        }
        return 100;
    }

    private final void drawWorldMap(Graphics graphics, int x, int y) {
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        gameContext.drawInnerPanel(graphics, 0, 0, 240, 295);
        graphics.setClip(0, 0, 240, 320);
        gameContext.hudImages.draw(graphics, 120 - gameContext.hudImages.getOffsetX(45), 22, 45);
        gameContext.hudImages.draw(graphics, 120, 22, 46);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(gameContext.aboutImage, 20, 53, 0);
        drawPanelBase(graphics, 20, 53, 201, 151);
        for (int map = 0; map < MAP_LABEL_POINTS.length; map++) {
            // Maps 14 and 17 never get a visited marker or a pointer. MAP_LABEL_POINTS must not
            // have more rows than mapVisited, which has 25.
            if (mapVisited[map] == 1 && map != 14 && map != 17) {
                gameContext.hudImages.draw(graphics, MAP_LABEL_POINTS[map][0] + 20, MAP_LABEL_POINTS[map][1] + 53, 47);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        graphics.drawString(GameMain.levelNames[GameMain.levelIndex], 120, 246, 33);
        gameContext.hudImages.draw(graphics, 120 - gameContext.hudImages.getOffsetX(5) / 2, 251, 5);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(96941);
        graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 120, 285, 33);
        if (GameMain.levelIndex != 14 && GameMain.levelIndex != 17 && GameMain.levelIndex < MAP_POINTS.length) {
            // pointer bobs by 2 pixels every 4 frames
            if (markerBlink < 4) {
                gameContext.hudImages.draw(graphics, MAP_POINTS[GameMain.levelIndex][0] + 20, MAP_POINTS[GameMain.levelIndex][1] + 53 + 2, 46);
            } else {
                gameContext.hudImages.draw(graphics, MAP_POINTS[GameMain.levelIndex][0] + 20, MAP_POINTS[GameMain.levelIndex][1] + 53, 46);
            }
        }
        // markerBlink cycles through 0 to 7, which gives 4 frames low and 4 frames high.
        markerBlink++;
        if (markerBlink == 8) {
            markerBlink = 0;
        }
    }

    public final void refreshLists() {
        // Only rows 4 and up are reapplied. A non-zero column 0 selects the row, and column 1 is
        // passed to applyItemBonus.
        for (int i = 4; i < equipSlots.length; i++) {
            if (equipSlots[i][0] != 0) {
                gameContext.applyItemBonus(equipSlots[i][1], true);
            }
        }
    }


    private void openMenu(int index, int x, int y) {
        this.actionIndex = index;
        this.isActionEnabled = true;
        this.actionMenuX = x;
        this.actionMenuY = y;
        this.actionStep = 0;
    }

    public final void drawMenu(Graphics graphics) {
        int pad = 0;
        int gap = 0;
        int x = this.actionMenuX;
        if (!this.isActionEnabled) {
            return;
        }
        int align = 20;
        int labelWidth;
        // Groups 0 and 1 are left-anchored (TOP|LEFT, 20) and wide enough for a label plus its
        // icon. Group 2 is centred on x (TOP|HCENTER, 17) and three times the width of label 5.
        if (this.actionIndex != 2) {
            labelWidth = graphics.getFont().stringWidth(actionLabels[0]) + gameContext.hudImages.getOffsetX(17) + 6;
        } else {
            labelWidth = graphics.getFont().stringWidth(actionLabels[5]) * 3;
            x -= 3;
            align = 17;
        }
        // Each row takes fontHeight plus a 1-pixel gap, and 6 pixels of padding are added. Three
        // rows at fontHeight 16 give 48 + 3 + 6 = 57, which matches the row y used at 135.
        int boxHeight = actionGroups[this.actionIndex].length * GameCanvas.fontHeight + actionGroups[this.actionIndex].length + 6;
        if (align != 17) {
            gameContext.drawInnerPanel(graphics, x, this.actionMenuY, labelWidth, boxHeight);
        } else {
            // For the centred group the box's left edge sits half its width left of the text
            // anchor at x+3.
            gameContext.drawInnerPanel(graphics, x + 3 - labelWidth / 2, this.actionMenuY, labelWidth, boxHeight);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        for (int row = 0; row < actionGroups[this.actionIndex].length; ++row) {
            if (this.actionStep == row) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(highlightColor);
            }
            graphics.drawString(actionLabels[actionGroups[this.actionIndex][row]], x + 3, this.actionMenuY + 3 + row * (1 + GameCanvas.fontHeight), align);
            // The two "set as" entries carry an icon after their label
            if (actionGroups[this.actionIndex][row] > 1) continue;
            // Only labels 0 and 1 reach here, so they draw frames 17 and 18. The icon's bottom
            // lines up with the bottom of the text row.
            gameContext.hudImages.draw(graphics, x + 3 + graphics.getFont().stringWidth(actionLabels[actionGroups[this.actionIndex][row]]), this.actionMenuY + 3 + row * (1 + GameCanvas.fontHeight) + GameCanvas.fontHeight - gameContext.hudImages.getOffsetY(17), actionGroups[this.actionIndex][row] + 17);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private void handleMenuKey() {
        int keyState = gameContext.getEngine().getKeyState();
        switch (keyState) {
            case 4: {
                this.actionStep = this.actionStep - 1 < 0 ? 0 : this.actionStep - 1;
                break;
            }
            case 8: {
                this.actionStep = this.actionStep + 1 >= actionGroups[this.actionIndex].length ? this.actionStep : this.actionStep + 1;
                break;
            }
            case 16: {
                switch (this.actionIndex) {
                    case 0: {
                        // Outside the tutorial checkCurrentStep always passes. Inside it, a failed
                        // step shows that step's hint, and the key is cleared so the next frame
                        // does not repeat it.
                        if (!this.checkCurrentStep()) {
                            this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                            gameContext.getEngine().clearKey();
                            return;
                        }
                        // The cases follow row positions in actionGroups, not label ids. In group
                        // 1, step 2 is label 3, step 3 is label 4, and step 4 is label 2, so
                        // reordering a group means reordering these switches.
                        switch (this.actionStep) {
                            case 0: {
                                this.setEquippedSlot(0, this.editSlot);
                                break;
                            }
                            case 1: {
                                this.setEquippedSlot(1, this.editSlot);
                                break;
                            }
                            case 2: {
                                this.isActionEnabled = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (!this.checkCurrentStep()) {
                            this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                            gameContext.getEngine().clearKey();
                            return;
                        }
                        switch (this.actionStep) {
                            case 0: {
                                this.setEquippedSlot(0, this.editSlot);
                                break;
                            }
                            case 1: {
                                this.setEquippedSlot(1, this.editSlot);
                                break;
                            }
                            case 2: {
                                this.setCustomMode(true);
                                break;
                            }
                            case 3: {
                                // Only the eight skill columns are cleared. Column 8 (the tier
                                // index read at 485) and column 9 (the count shown at 484) are
                                // left as they are.
                                for (int slot = 0; slot < 8; ++slot) {
                                    this.slotGrid[this.editSlot][slot] = -1;
                                }
                                this.slotGrid[0][9] = 0;
                                this.resetScroll();
                                break;
                            }
                            case 4: {
                                this.isActionEnabled = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (!this.checkCurrentStep()) {
                            this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                            gameContext.getEngine().clearKey();
                            return;
                        }
                        this.resetScroll();
                        switch (this.actionStep) {
                            case 0: {
                                this.actionResult = 2;
                                break;
                            }
                            case 1: {
                                int pad = 0;
                                // With no uses left, nothing is inserted and panel 9 opens with
                                // 10.
                                int cost = this.remainingUses <= 0 ? 10 : 0;
                                if (cost != 0) {
                                    this.actionResult = 0;
                                    this.openPanel(9, false, cost);
                                    break;
                                }
                                this.actionResult = 3;
                                // Insert shifts the first gemLimit entries right by one from
                                // comboLevel, which drops the last one. System.arraycopy handles
                                // the overlap as if through a temporary copy. With gemLimit 4 and
                                // comboLevel 1, [a,b,c,d] becomes [a,-1,b,c] and the new slot
                                // waits to be filled from the pool.
                                System.arraycopy(this.slotGrid[this.editSlot], this.comboLevel, this.slotGrid[this.editSlot], this.comboLevel + 1, this.gemLimit - 1 - this.comboLevel);
                                this.slotGrid[this.editSlot][this.comboLevel] = -1;
                                break;
                            }
                            case 2: {
                                this.clearSlot(this.comboLevel);
                                this.actionResult = 0;
                                break;
                            }
                            case 3: {
                                this.confirmExit();
                                break;
                            }
                        }
                        break;
                    }
                }
                // Every handled entry closes the menu, including ones that just opened a panel.
                // Only the tutorial refusals above return first and keep it open.
                this.isActionEnabled = false;
                break;
            }
            case 131072: {
                if (this.checkCurrentStep()) {
                    this.isActionEnabled = false;
                    if (this.actionIndex == 2) {
                        this.actionResult = 0;
                    }
                    break;
                }
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                break;
            }
        }
        gameContext.getEngine().clearKey();
    }

    private void setCustomMode(boolean enabled) {
        this.customMode = enabled;
        this.actionResult = 0;
        this.resetScroll();
        if (enabled) {
            // The first eight slots are saved so isModified can tell whether the edit changed
            // anything.
            System.arraycopy(this.slotGrid[this.editSlot], 0, this.actionBuffer, 0, 8);
            this.comboLevel = 0;
            this.comboCount = 0;
            this.comboPoints = 0;
            return;
        }
        this.comboLevel = 0;
        this.comboCount = 0;
        // -1 marks that no pool entry is selected.
        this.comboPoints = -1;
    }

    private void handleSlotKey(int key) {
        if (key == 16) {
            if (!this.checkCurrentStep()) {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                return;
            }
            int emptyIndex = this.findSecondEmpty();
            // The cursor may confirm only up to the first empty slot. At or past the second empty
            // slot, panel 9 opens with 9 instead of the menu.
            if (this.comboLevel >= emptyIndex) {
                this.openPanel(9, false, 9);
                return;
            }
            this.actionResult = 1;
            this.openMenu(2, 120, 108);
        } else if (key == 1) {
            if (!this.checkCurrentStep() && !this.isNavAllowed()) {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                return;
            }
            // The info text is rebuilt only when the cursor actually moves, not when it is clamped
            // at an end.
            if (this.comboLevel - 1 >= 0) {
                this.resetScroll();
            }
            this.comboLevel = this.comboLevel - 1 < 0 ? 0 : this.comboLevel - 1;
        } else if (key == 2) {
            if (!this.checkCurrentStep() && !this.isNavAllowed()) {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                return;
            }
            ++this.comboLevel;
            if (this.comboLevel > this.gemLimit - 1) {
                this.comboLevel = this.gemLimit - 1;
            } else {
                this.resetScroll();
            }
        } else if (key == 131072) {
            if (this.checkCurrentStep()) {
                this.confirmExit();
            } else {
                this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
            }
            return;
        }
    }

    private void confirmExit() {
        boolean unlocked = this.checkCombo();
        // When tryUnlockSkill succeeds nothing more happens here. Otherwise unsaved changes open
        // panel 9 with 26, and an unchanged combo leaves custom mode and returns to menu group 1.
        if (!unlocked) {
            if (this.isModified()) {
                this.openPanel(9, false, 26);
            } else {
                this.setCustomMode(false);
                this.openMenu(1, 127, 38);
            }
        }
    }

    // Index of the second empty slot in the edited combo, or gemLimit if there is none
    private int findSecondEmpty() {
        int count = 0;
        int i = 0;
        while (i < this.gemLimit) {
            if (this.slotGrid[this.editSlot][i] == -1) {
                ++count;
            }
            if (count == 2) break;
            ++i;
        }
        // With slots [5,-1,7,-1,...] and gemLimit 8 this returns 3. If fewer than two slots are -1
        // it returns gemLimit.
        return i;
    }

    private boolean isEditing() {
        // True only in custom mode while a pool entry is being picked (2) or inserted (3).
        if ((this.actionResult == 2 || this.actionResult == 3) && this.customMode) {
            return true;
        }
        return false;
    }

    private void handlePoolKey() {
        int keyState = gameContext.engine.getKeyState();
        switch (keyState) {
            case 1: {
                if (this.comboPoints - 1 >= 0) {
                    --this.comboPoints;
                    this.resetScroll();
                    // Moving above the window's first row scrolls the window up so it starts at
                    // the cursor.
                    if (this.comboPoints < this.comboCount) {
                        this.comboCount = this.comboPoints;
                    }
                }
                break;
            }
            case 2: {
                // The pool list shows an eight-entry window from comboCount to comboCount+7, and
                // comboPoints is the cursor. Moving down stops at the end of inventoryCounts, or
                // at a -1 entry once the cursor is at the window's last row.
                if (this.comboPoints + 1 >= GameMain.inventoryCounts.length || GameMain.inventoryCounts[this.comboCount + 7] == -1 && this.comboPoints >= this.comboCount + 7) break;
                if (++this.comboPoints <= GameMain.inventoryCounts.length) {
                    this.resetScroll();
                }
                if (this.comboPoints <= this.comboCount + 7) break;
                if (GameMain.inventoryCounts[this.comboPoints] == -1) {
                    --this.comboPoints;
                    break;
                }
                // When the cursor passes the window, the window scrolls so the cursor becomes its
                // last row. With comboCount 0, moving to 8 sets comboCount to 1. A -1 entry there
                // undoes the move instead.
                this.comboCount = this.comboPoints - 7;
                break;
            }
            case 16: {
                if (this.actionResult == 2) {
                    if (this.checkCurrentStep()) {
                        // When canAfford returns true nothing is placed and panel 9 opens with 7.
                        // Otherwise a non-empty pool entry replaces the slot and picking ends.
                        if (!this.canAfford(this.comboPoints)) {
                            if (GameMain.inventoryCounts[this.comboPoints] != -1) {
                                this.slotGrid[this.editSlot][this.comboLevel] = GameMain.inventoryCounts[this.comboPoints];
                                this.actionResult = 0;
                                this.resetScroll();
                            } else {
                                this.openPanel(9, false, 12);
                            }
                        } else {
                            this.openPanel(9, false, 7);
                        }
                    } else {
                        this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                    }
                } else if (this.actionResult == 3) {
                    if (GameMain.inventoryCounts[this.comboPoints] != -1) {
                        // tryAddItem returns 0 on success. Any other result is passed on as the
                        // panel 9 argument, and insert mode stays open.
                        int addResult = this.tryAddItem(GameMain.inventoryCounts[this.comboPoints], this.comboLevel);
                        if (addResult == 0) {
                            this.actionResult = 0;
                            this.resetScroll();
                        } else {
                            this.openPanel(9, false, addResult);
                        }
                    } else {
                        this.openPanel(9, false, 12);
                    }
                }
                break;
            }
            case 131072: {
                if (this.checkCurrentStep()) {
                    if (this.actionResult == 3) {
                        // Backing out of an insert undoes the shift from the menu: the entries
                        // after comboLevel move left and -1 fills the last slot. With gemLimit 4
                        // and comboLevel 1, [a,-1,b,c] becomes [a,b,c,-1].
                        System.arraycopy(this.slotGrid[this.editSlot], this.comboLevel + 1, this.slotGrid[this.editSlot], this.comboLevel, this.gemLimit - 1 - this.comboLevel);
                        this.slotGrid[this.editSlot][this.gemLimit - 1] = -1;
                    }
                    this.actionResult = 0;
                    this.resetScroll();
                } else {
                    this.showMessage(0, tutorialTexts[this.getStepTextId()], 200);
                }
                break;
            }
        }
        gameContext.engine.clearKey();
    }

    private boolean isModified() {
        // Only the eight skill columns are compared, since actionBuffer holds eight entries.
        for (int i = 0; i < this.actionBuffer.length; ++i) {
            if (this.actionBuffer[i] == this.slotGrid[this.editSlot][i]) continue;
            return true;
        }
        return false;
    }

    private void restoreAndOpen(int mode) {
        System.arraycopy(this.actionBuffer, 0, this.slotGrid[0], 0, 8);
        this.setCustomMode(false);
        this.openMenu(mode, 127, 38);
    }

    private void resetScroll() {
        this.actionMode = 0;
    }

    private void drawInfoPanel(Graphics graphics, int x, int y, int width, int height) {
        // actionMode 0 rebuilds the text and falls through to draw it, and 1 only draws.
        // resetScroll sets 0, so every change of selection or mode must call it, or the old text
        // stays on screen.
        switch (this.actionMode) {
            case 0: {
                // Lay out the text once, then fall through to draw it
                this.infoOffsets = null;
                // The y terms cancel. The text area is the height minus the two header lines and a
                // 2-pixel gap, rounded down to whole lines. With height 100 and fontHeight 16, 100
                // - 34 = 66 gives 4 visible lines and actionTarget 64.
                this.actionTarget = height - (y + GameCanvas.fontHeight * 2 + 2 - y);
                this.visibleLines = this.actionTarget / GameCanvas.fontHeight;
                int lineHeight = this.visibleLines * GameCanvas.fontHeight;
                if (this.actionTarget > lineHeight) {
                    this.actionTarget = lineHeight;
                }
                this.scrollY = y + GameCanvas.fontHeight * 2 + 2;
                this.boxBottom = this.scrollY;
                ++this.actionMode;
                this.scrollDelay = 0;
                this.scrollStep = 2;
                this.descLines = null;
                if (this.isFireCloudActive) {
                    if (this.comboPoints != -1) {
                        this.showSkillInfo(GameMain.inventoryCounts[this.comboPoints]);
                        this.actionText = new StringBuffer(this.description);
                    } else {
                        this.leftPreview.delete(0, this.leftPreview.length());
                        this.rightPreview.delete(0, this.rightPreview.length());
                        this.description = "\u67e5\u770b\u7ec4\u6210\u5957\u62db\u7684\u5355\u4e2a\u62db\u5f0f";
                        this.actionText = new StringBuffer(this.description);
                    }
                } else if (!this.customMode) {
                    this.leftPreview.delete(0, this.leftPreview.length());
                    this.rightPreview.delete(0, this.rightPreview.length());
                    this.leftPreview.append(this.getSlotLabel(0, this.editSlot));
                    this.rightPreview.append(this.slotGrid[this.editSlot][9]).append("\u4eba\u65a9");
                    this.description = this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 0);
                    this.actionOffset = this.slotGrid[this.editSlot][9];
                    this.actionText = new StringBuffer(this.description);
                    // Tier texts are appended at counts of 10, 100 and 1000. Each tier needs the
                    // one before it, with '&' placed between the sections.
                    if (this.actionOffset >= 10) {
                        this.actionText.append('&');
                        this.actionText.append("\u5341\u4eba\u65a9:").append('&').append(this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 1)).append('&');
                        if (this.actionOffset >= 100) {
                            this.actionText.append("\u767e\u4eba\u65a9:").append('&').append(this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 2)).append('&');
                            if (this.actionOffset >= 1000) {
                                this.actionText.append("\u5343\u4eba\u65a9:").append('&').append(this.itemData.getTextForTier(this.slotGrid[this.editSlot][8], 3));
                            }
                        }
                    }
                } else {
                    switch (this.actionResult) {
                        case 0: {
                            this.showSkillInfo(this.slotGrid[this.editSlot][this.comboLevel]);
                            break;
                        }
                        case 2: 
                        case 3: {
                            this.showSkillInfo(GameMain.inventoryCounts[this.comboPoints]);
                            this.handlePoolKey();
                            break;
                        }
                    }
                    this.actionText = new StringBuffer(this.description);
                }
                this.descLines = this.wrapLines(this.actionText.toString(), graphics.getFont(), this.infoBoxWidth - 6);
                this.layoutText();
            }
            case 1: {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(highlightColor);
                graphics.drawString(this.leftPreview.toString(), x, y, 0);
                graphics.drawString(this.rightPreview.toString(), x, y + GameCanvas.fontHeight + 1, 0);
                // When drawTextLines returns true, the text jumps back to the top and the delay
                // counter restarts.
                if (this.drawTextLines(graphics, this.descLines, x, this.scrollY, width, this.actionTarget, 0, this.boxBottom, true, 0, null, highlightColor)) {
                    this.scrollY = this.boxBottom;
                    this.scrollDelay = 0;
                    break;
                }
                // Text scrolls only when it has more lines than fit. Because the counter is
                // post-incremented, it stays still for 11 draws (counter 0 to 10) and then rises 2
                // pixels per draw.
                if (this.descLines.length <= this.visibleLines || this.scrollDelay++ <= 10) break;
                this.scrollY -= this.scrollStep;
            }
        }
    }

    private void showSkillInfo(int skill) {
        // -1 means an empty slot, and its text depends on whether custom mode is on.
        if (skill != -1) {
            this.leftPreview.delete(0, this.leftPreview.length());
            this.rightPreview.delete(0, this.rightPreview.length());
            this.leftPreview.append(this.itemData.getSkillName(skill));
            this.rightPreview.append("\u6740\u622e\u503c\uff1a").append(this.itemData.getSkillMp(skill));
            this.description = new StringBuffer(this.itemData.getSkillDesc(skill)).toString();
        } else {
            this.leftPreview.delete(0, this.leftPreview.length());
            this.rightPreview.delete(0, this.rightPreview.length());
            if (this.customMode) {
                this.description = "\u81ea\u5b9a\u4e49\u5957\u62db\u6b63\u5728\u8bbe\u7f6e\u4e2d";
            } else {
                this.description = "\u6b64\u683c\u4e3a\u7a7a";
            }
        }
    }

    public final void initSkillsA() {
        this.addItem(106);
        this.addItem(106);
        this.addItem(106);
        this.addItem(106);
        this.addItem(109);
        this.addItem(106);
        this.addItem(109);
        this.addItem(109);
        this.addItem(109);
        this.addItem(109);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.addItem(43);
        this.gemLimit = 2;
    }

    public final void initDefaults() {
        if (gameContext.hasKeyFlagB == 1) {
            // This replaces the pool with a fixed eleven-entry list and allows all eight combo
            // slots.
            GameMain.inventoryCounts = new int[]{0, 2, 3, 11, 6, 12, 7, 5, 10, 8, 9};
            this.gemLimit = 8;
        }
        this.gameContext.coinTotal = 60000;
        this.addItem(112);
        this.addItem(124);
        this.addItem(123);
        this.addItem(119);
        this.itemData.setSlotItem(0, 8);
        this.strength = 10000;
        this.vitality = 2;
        this.spirit = 400;
        this.learnSkill(0);
        this.learnSkill(1);
        this.learnSkill(2);
        this.learnSkill(3);
        this.learnSkill(4);
        this.learnSkill(5);
        this.learnSkill(6);
        this.learnSkill(7);
        this.learnSkill(8);
        this.learnSkill(9);
        this.learnSkill(0);
        this.learnSkill(1);
        this.learnSkill(2);
        this.learnSkill(3);
        this.learnSkill(4);
        this.learnSkill(5);
        this.learnSkill(6);
        this.learnSkill(7);
        this.learnSkill(8);
        this.learnSkill(9);
        if (gameContext.hasKeyFlagC == 1) {
            this.learnSkill(0);
            this.learnSkill(1);
            this.learnSkill(2);
            this.learnSkill(3);
            this.learnSkill(4);
            this.learnSkill(5);
            this.learnSkill(6);
            this.learnSkill(7);
            this.learnSkill(8);
            this.learnSkill(9);
        }
    }

    public final void showMessage(int index, String text, int timer) {
        this.eventTimer = timer;
        // descLines is shared with the info panel, so a message replaces the panel's text.
        // hideMessage calls resetScroll so the panel rebuilds it.
        this.descLines = null;
        this.descLines = this.wrapLines(text, this.gameContext.getEngine().font, timer - 10);
        // The extra line leaves room for the button row drawn at 646.
        this.eventState = (this.descLines.length + 1) * GameCanvas.fontHeight + 10;
        // This centres the box on the 240-pixel-wide screen and overrides the timer value stored
        // at 619.
        this.eventIndex = 120 - this.textWidth / 2;
        this.eventTimer = this.textWidth + 10;
        this.eventCount = 45;
        this.isEventActive = true;
    }

    public final void hideMessage() {
        this.resetScroll();
        this.isEventActive = false;
    }

    public final void drawMessage(Graphics graphics, boolean withButtons) {
        int extra = 0;
        if (withButtons) {
            extra = gameContext.hudImages.getOffsetY(27) + 5;
        }
        gameContext.drawInnerPanel(graphics, this.eventIndex - 5, this.eventCount - 5, this.eventTimer, this.eventState + extra);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(highlightColor);
        for (int line = 0; line < this.descLines.length; ++line) {
            graphics.drawString(this.descLines[line], this.eventIndex, this.eventCount + 3 + line * GameCanvas.fontHeight, 0);
        }
        if (withButtons) {
            // Frame 27 sits at the left edge and frame 26 is right-aligned 5 pixels inside the
            // box.
            gameContext.hudImages.draw(graphics, this.eventIndex, this.eventCount + 3 + (this.descLines.length + 1) * GameCanvas.fontHeight, 27);
            gameContext.hudImages.draw(graphics, this.eventIndex - 5 + this.eventTimer - gameContext.hudImages.getOffsetX(27) - 5, this.eventCount + 3 + (this.descLines.length + 1) * GameCanvas.fontHeight, 26);
        }
    }

    private boolean isNavAllowed() {
        // In the tutorial, left and right still move the cursor at script rows 7 and 30 when
        // lastResult is 1, or at rows 7, 16 and 25 otherwise.
        if (this.lastResult == 1) {
            if (this.tutorialRow != 7 && this.tutorialRow != 30) {
                return false;
            }
            return true;
        }
        if (this.tutorialRow != 7 && this.tutorialRow != 16 && this.tutorialRow != 25) {
            return false;
        }
        return true;
    }

    private boolean isFirstStep() {
        if (this.tutorialRow == 1) {
            return true;
        }
        return false;
    }

    public final void beginTutorial(boolean enabled, int mode) {
        this.tutorialRow = 0;
        this.readyTotal = 0;
        this.tutorialRunning = true;
        this.busy = enabled;
        this.lastResult = mode;
        if (this.lastResult == 2) {
            this.recipeTable = this.suitTutorialScript;
        } else {
            this.recipeTable = this.comboTutorialScript;
        }
        // When enabled is false the script still runs, but the player's setup is neither replaced
        // nor restored.
        if (!this.busy) {
            return;
        }
        // Save the player's setup so the tutorial can run on a fixed one
        for (int row = 0; row < this.savedGrid.length; ++row) {
            for (int col = 0; col < this.savedGrid[row].length; ++col) {
                this.savedGrid[row][col] = this.slotGrid[row][col];
            }
        }
        // This save, the one at 699 and the one at 702 must run before the pool, the active pair
        // and the grid are overwritten. The copy needs inventoryCounts to hold at least 11
        // entries, the length of readySlots, or it throws.
        System.arraycopy(GameMain.inventoryCounts, 0, this.readySlots, 0, this.readySlots.length);
        this.clearSkillSlots();
        this.resetUltimateSlot(0, 0);
        for (int row = 0; row < GameMain.inventoryCounts.length; ++row) {
            GameMain.inventoryCounts[row] = -1;
        }
        // During the tutorial the pool holds only these two entries. All others are -1, which pool
        // navigation treats as the end.
        GameMain.inventoryCounts[0] = 12;
        GameMain.inventoryCounts[1] = 0;
        System.arraycopy(this.activeSlots, 0, this.readyPair, 0, this.readyPair.length);
        this.activeSlots[0] = -1;
        this.activeSlots[1] = -1;
        this.readyIndex = this.gemLimit;
    }

    public final void endTutorial() {
        this.tutorialRunning = false;
        this.recipeTable = null;
        if (!this.busy) {
            return;
        }
        System.arraycopy(this.readySlots, 0, GameMain.inventoryCounts, 0, this.readySlots.length);
        for (int row = 0; row < this.savedGrid.length; ++row) {
            for (int col = 0; col < this.savedGrid[row].length; ++col) {
                this.slotGrid[row][col] = this.savedGrid[row][col];
            }
        }
        System.arraycopy(this.readyPair, 0, this.activeSlots, 0, this.readyPair.length);
        this.gemLimit = this.readyIndex;
    }

    private boolean checkCurrentStep() {
        if (this.tutorialRunning) {
            if (this.canPlace(this.getSlotStatus(this.tutorialRow, 0), this.getSlotStatus(this.tutorialRow, 1))) {
                // The script advances by as many rows as the passed condition used. Running past
                // the last row ends the tutorial, which restores the saved setup when busy is set.
                this.tutorialRow += this.readyTotal;
                if (this.tutorialRow >= this.recipeTable.length) {
                    this.endTutorial();
                }
                return true;
            }
            return false;
        }
        return true;
    }

    private int getSlotStatus(int row, int col) {
        return this.recipeTable[row][col];
    }

    // Checks one tutorial condition; readyTotal is set to the number of script rows it uses
    private boolean canPlace(int action, int arg) {
        int keyState;
        int slotType;
        switch (action) {
            case 0: {
                this.readyTotal = 1;
                // This passes when arg names the edited combo and isFireCloudActive is off.
                if (this.isFireCloudActive || this.editSlot != arg) break;
                return true;
            }
            case 1: {
                this.readyTotal = 1;
                if (this.actionStep != arg) break;
                return true;
            }
            case 2: {
                this.readyTotal = 1;
                keyState = gameContext.getEngine().getKeyState();
                // arg chooses which key states satisfy the step, and any other arg never passes.
                switch (arg) {
                    case -11: {
                        if (keyState != 131072) break;
                        return true;
                    }
                    case -12: {
                        if (keyState != 65536 && keyState != 16) break;
                        return true;
                    }
                    case 5: {
                        if (keyState != 16) break;
                        return true;
                    }
                }
                break;
            }
            case 3: {
                // A compound step passes only if the next arg script rows all pass too. The nested
                // calls overwrite readyTotal, so it is set after the loop.
                for (int i = this.tutorialRow + 1; i <= this.tutorialRow + arg; ++i) {
                    if (this.canPlace(this.getSlotStatus(i, 0), this.getSlotStatus(i, 1))) continue;
                    return false;
                }
                // The compound step consumes its own row plus the arg rows it checked, for example
                // arg 2 advances the script by 3.
                this.readyTotal = arg + 1;
                return true;
            }
            case 4: {
                this.readyTotal = 1;
                if (this.comboLevel != arg) break;
                return true;
            }
            case 5: {
                this.readyTotal = 1;
                if ((slotType = this.getRowSkillType(GameMain.inventoryCounts[this.comboPoints])) != arg) break;
                return true;
            }
            case 6: {
                this.readyTotal = 1;
                // This step shows its text and always passes.
                this.showMessage(0, tutorialTexts[arg], 200);
                return true;
            }
            case 7: {
                if (this.slotGrid[1][8] != -1 && !this.actionPending) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getStepTextId() {
        // A third script column is optional and holds the hint text id, and rows without one use
        // 9.
        if (this.recipeTable[this.tutorialRow].length > 2) {
            return this.recipeTable[this.tutorialRow][2];
        }
        return 9;
    }

    public final void clearBoards() {
        // wordBuf is static, so this clears it for every instance. cells is reset to -1 while
        // the other boards go to 0.
        for (int row = 0; row < wordBuf.length; ++row) {
            for (int col = 0; col < wordBuf[row].length; ++col) {
                wordBuf[row][col] = 0;
            }
        }
        for (int row = 0; row < this.equipSlots.length; ++row) {
            for (int col = 0; col < this.equipSlots[row].length; ++col) {
                this.equipSlots[row][col] = 0;
            }
        }
        for (int row = 0; row < this.attrTable.length; ++row) {
            for (int col = 0; col < this.attrTable[row].length; ++col) {
                this.attrTable[row][col] = 0;
            }
        }
        for (int row = 0; row < this.cells.length; ++row) {
            for (int col = 0; col < this.cells[row].length; ++col) {
                this.cells[row][col] = -1;
            }
        }
        this.clearSkillSlots();
        this.resetUltimateSlot(0, 0);
    }

    static {
        String[] labels = new String[8];
        // Labels 0 and 1 have the same text and are told apart only by icon frames 17 and 18.
        labels[0] = "\u8bbe\u7f6e\u4e3a";
        labels[1] = "\u8bbe\u7f6e\u4e3a";
        labels[2] = "\u79bb\u5f00";
        labels[3] = "\u7f16\u8f91";
        labels[4] = "\u6e05\u7a7a";
        labels[5] = "\u8bbe\u7f6e";
        labels[6] = "\u63d2\u5165";
        labels[7] = "\u5220\u9664";
        actionLabels = labels;
        // Group 0 lists set, set and leave. Group 1 adds labels 3 and 4 before leave. Group 2
        // holds labels 5 to 7 and then leave.
        int[][] groups = new int[3][];
        groups[0] = new int[]{0, 1, 2};
        groups[1] = new int[]{0, 1, 3, 4, 2};
        int[] editGroup = new int[4];
        editGroup[0] = 5;
        editGroup[1] = 6;
        editGroup[2] = 7;
        editGroup[3] = 2;
        groups[2] = editGroup;
        actionGroups = groups;
    }

    /** The list the item screen shows: 0 the bag, 1 the status page, -1 the quests. */
    public final void setListMode(int listMode) {
        mode = listMode;
        state = 0;
    }

    // ---- members the pieces call under names no piece holds, written from their callers

    private void drawStatusLine(Graphics graphics, int x, int y) {
        drawGold(graphics, x, y);
    }

    private void applyComboLevel(int level) {
        comboLevel = level;
    }

    private void closeTextPanel() {
        setOpen(false);
    }

    private static final String[] blockMessages = {"\u4e0d\u80fd\u64cd\u4f5c"};

    private boolean canOperate() {
        return GameWorld.state == 0;
    }

    private boolean isSelecting() {
        return isFireCloudActive;
    }

    private int getBlockReason() {
        return 0;
    }

    private void buildTipText(int index, int source) {
        buildTradeDescription(index, source);
    }

    private void closeCurrentPage() {
        resetPage();
    }

    private void drawHud(Graphics graphics) {
        gameContext.drawScene(graphics);
    }

    private void drawMapMarkers(Graphics graphics) {
        drawMiniMap(graphics);
    }

    private void drawSelectionHint(Graphics graphics, int x, int y) {
        gameContext.hudImages.draw(graphics, x, y, 5);
    }

    private void handleDetailInput() {
        handleStatInput();
    }

    private void handleViewOnlyInput() {
        handleWarpConfirmInput();
    }

    private void measureLines() {
        descLines = null;
    }

    private void measurePrompt() {
        confirmLines = null;
    }

    private void measureText() {
        layoutText();
    }

    private void openSlotMenu(int mode, int x, int y) {
        openMenu(mode, 0, 2);
    }

    private void refreshCursor() {
        lastSelected = cursor;
    }

    // the selected row's combo preview starts again
    private void refreshSelection() {
        slotAnimTick = 0;
        slotSubIndex = -1;
    }

    private void setFocusOnEquipped(boolean equipped) {
        enterSelect(equipped);
    }

    private void updateItemLine(int item) {
        buildDetail(item);
    }
}
