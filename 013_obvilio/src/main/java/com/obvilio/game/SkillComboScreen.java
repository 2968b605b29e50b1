package com.obvilio.game;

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
    private int hoverIndex2;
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
    private int actionCursor2;
    private int comboLevel, comboPoints, remainingUses;
    private int listX, listY, listWidth;
    private int boxX2, boxY2;
    public int selectedIndex;
    private int listOffset;
    public int listCount;
    private int listTop;
    public int rowHeight2 = 25;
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
    private int blinkPhase;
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
    private int[] attachItems;
    private int attachIndex;
    private int[] attachBuf;
    private int costFlag;
    int hasUpgrade = 0;
    int lastDrawn;
    private static final String[] TAB_LABELS = {"\u8d2d\u4e70", "\u51fa\u552e"};
    int boxWidth4 = 150;
    int boxHeight3 = 150;
    private int cellIndex;
    private int lastSelected = -1;
    public int[][] cells = new int[15][10];
    public int panelHeight2 = 150;
    public int panelHeight = 235;
    private int itemWidth = 22;
    private int itemHeight = 22;
    /**
     * Instance initializers run top to bottom, so panelHeight2 and panelHeight must stay declared
     * above this line or they would read as 0. Subtraction binds tighter than the shift, so this
     * is (240 - 150) >> 1 = 45, which centres a 150-wide panel in 240.
     */
    int panelX = 240 - panelHeight2 >> 1;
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
    private int footerY;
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
    int costMultiplier = 0;
    int dragSpeed = 9;
    int descItem;
    int dragIndex = 0;
    private boolean blinkOn;
    private byte blinkTimer2;
    private int dragCount;
    private int[] dragBuffer = new int[4];
    int cursorX;
    int cursor = 0;
    private String currentName;
    public int areaHeight;
    public int areaWidth;
    public int textX2;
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
    private int readyPair;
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
    private int customMode = 0;
    private int actionOffset = 0;
    private int tableIndex = 0;
    private int offsetA;
    private int offsetB;
    public int mapOffsetX = 0;
    public int mapOffsetY = 0;
    public int mapScroll = 0;
    public com.obvilio.engine.Sprite effectSprite;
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
    private static final String[] actionLabels = {"\u8bbe\u7f6e\u4e3a", "\u8bbe\u7f6e\u4e3a", "\u79bb\u5f00", "\u7f16\u8f91",
            "\u6e05\u7a7a", "\u8bbe\u7f6e", "\u63d2\u5165", "\u5220\u9664"};
    /**
     * Each group lists indices into actionLabels in the range 0 to 7, and every group ends with 2.
     */
    private static final int[][] actionGroups = {{0, 1, 2}, {0, 1, 3, 4, 2}, {5, 6, 7, 2}};
    private boolean isActionEnabled;
    private int actionIndex;
    private int actionStep;
    private int actionResult;
    private int actionMode;
    private boolean customActionMode;
    private int actionTarget;
    private int[] actionBuffer = new int[8];
    private int actionIndex2;
    private int eventCount;
    private int eventState = 0;
    private StringBuffer actionText;
    private static final int[] HINT_IDS = {80, -1, 254, 246, 256, -1, 275, 207, -1, -1, -1, -1, -1};
    private int tutorialStep;
    private int tutorialLine;
    private int tutorialX;
    private int tutorialY;
    private boolean busy;
    public boolean busy2;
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
}
