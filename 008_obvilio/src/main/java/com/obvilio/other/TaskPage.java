/*
 * Shows the current task's name and description as paged text on a 240x320 screen. load() takes
 * the task id from GameProgress extras, looks up the matching name/description pair and reads text
 * from a resource, then layoutText() splits both strings into fixed-width lines and works out the
 * page count and how many lines the last page holds. handleInput() turns key actions into page
 * moves or a return home. paint() draws the name lines, a blank row and then description lines,
 * with a page label at the bottom. initMetrics() must run before load(), because the layout
 * depends on the paddings it sets.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;
import com.obvilio.util.ResourceUtil;

import javax.microedition.lcdui.Graphics;

public class TaskPage implements Screen { 
    /**
     * pageIndex/pageCount and pageNo/totalPages are two separate paging counters: the first is
     * bounded by load(), the second by layoutText(), and only the second drives what paint()
     * shows.
     */
    private int pageCount;
    private int pageIndex;
    private static String[] taskNames = { "任务" };
    private int paddingX;
    private int paddingY;
    private BitmapFont painter;
    private int lineWidth;
    private int linesShown;
    private ScreenSwitcher listener;
    private GameCanvas gameController;
    /**
     * One-based page number shown in the label and used by paint(), wrapped to 1..totalPages by
     * nextLine() and previousLine().
     */
    private int pageNo = 1;
    private int marginTop;
    private int linesPerPage;
    private int charsPerLine;
    private int listLeft;
    private int contentX;
    private int taskId = -1;
    private int totalPages = 1;
    private String[] lines;
    private String text;
    private int secondLinesShown = 0;
    private int totalLines;
    private int rowsUsed = 0;
    private int lastPageLines;
    private int footerY;
    String[] secondLines;
    String[] firstLines;
    

    
    /**
     * Parallel to taskTexts: the id at index i selects the {name, description} pair at index i,
     * and both arrays hold 33 entries.
     */
    private static final int[] taskIds = { 1, 2, 7, 9, 10, 11, 13, 17,
        18, 19, 22, 25, 27, 28, 29, 30, 31, 32, 33, 35, 36, 38, 39, 40, 41,
        42, 43, 44, 45, 46, 47, 48, 50 };

    
    private static final String[][] taskTexts = {
        { "下山", "顺着路一直向下走，找到海边！" },
        { "登上花果山山顶", "花果山脚下－－花果山山洞－－花果山第二层－－花果山第三层－－花果山山顶！" },
        { "偏要进洞看看", "进入仙洞，探讨究竟。" },
        {
            "去方寸村米店换米",
            "流沙河村－－流沙河－－流沙河山洞－－天池小径－－翻斗山坡－－方寸村！" },
        {
            "去方寸村米店换米",
            "流沙河村－－流沙河－－流沙河山洞－－天池小径－－翻斗山坡－－方寸村！" },
        { "看看小和尚去干什么", "看小和尚好像是向流沙河方向跑去了。" },
        {
            "去迷雾山玩儿",
            "流沙河畔－－流沙河山洞－－迷雾小径－－迷雾山" },
        { "时间不早了，该回家了", "原路返回" },
        {
            "妖怪，挖地三尺也要找到你！",
            "父亲被水妖抓走了，无论如何也要在流沙河底找到父亲。" },
        {
            "妖怪，挖地三尺也要找到你！",
            "父亲被水妖抓走了，无论如何也要在流沙河底找到父亲。" },
        {
            "去花果山仙洞，找仙桃。",
            "从这里到花果山路途遥远（每过一个场景扣时５分钟），要想在三个时辰（六个小时）之内拿到仙桃返回到父亲身边，必须尽可能的躲避途中的敌人（每碰怪一次费时１０分钟）。要想到花果山需要先到方寸山村（米店老板处），然后向上找到花果山，到达花果山第二层找到仙洞。" },
        { "赶快回到流沙河边",
            "土地公公提醒小沙一个捷径－－穿过迷雾山，到达流沙河旁。" },
        { "去找师傅", "顺着路向左上走就到了清凉寺的大厅了。" },
        { "去方寸村买米", "方寸山第三层－－方寸山第二层－－方寸山脚下－－方寸村小径－－方寸村" },
        { "去流沙河畔把鱼放生",
            "方寸村－－翻斗山坡－－天池小径－－流沙河山洞－－流沙河畔" },
        { "回到方寸山清凉寺", "向师傅说明情况，接受师傅责罚。" },
        {
            "去花果山救治采药人",
            "到方寸山脚下之后－－方寸山小路－－无名小路－－花果山脚下－－花果山山洞－－花果山第二层－－花果山第三层" },
        {
            "去花果山救治采药人",
            "到方寸山脚下之后－－方寸山小路－－无名小路－－花果山脚下－－花果山山洞－－花果山第二层－－花果山第三层" },
        { "去灵山给师傅采药", "方寸山脚下向南（下）走就是去灵山的路。" },
        { "离开花果山", "从仙洞出去之后下山。" },
        { "拜见提菩大师", "去方寸山清凉寺拜见提菩大师。" },
        { "拜见提菩大师", "去方寸山清凉寺拜见提菩大师。" },
        { "去方寸村转转", "下山之后－－方寸山脚下－－方寸小径－－方寸村" },
        {
            "帮小女孩找回布娃娃",
            "方寸村－－方寸小径－－无名小路－－花果山脚下－－花果山山洞－－花果山第一层－－花果山第二层－－花果山山顶。" },
        { "找到布娃娃。", "看看后面的箱子里有没有。" },
        { "把布娃娃还给小女孩", "找到后返回方寸村，把布娃娃还给小女孩。" },
        { "回到清凉寺。", "方寸村－－方寸小径－－方寸山脚下－－方寸山第二层－－方寸山第三层－－清凉寺" },
        { "去灵山给师傅采药",
            "从方寸山脚下一直向下走就到了灵山，走到灵山山洞最深处是山贼的老巢，到那里找找也许会有发现哦！" },
        { "去灵山给师傅采药",
            "从方寸山脚下一直向下走就到了灵山，走到灵山山洞最深处是山贼的老巢，到那里找找也许会有发现哦！" },
        { "到箱子里找草药", "到箱子里找草药" },
        { "回到清凉寺", "草药已经找到了，赶紧回清凉寺给师傅煎药吧。" },
        { "回清凉寺", "去和师傅说明情况，让师傅收留小沙。" },
        { "踏上西去之路",
            "下山之后去流沙河畔，过河之后再无回头之路，只有一路向西。" }, };

    private static String[][] altTaskTexts = {
        {
            "去花果山仙洞，找仙桃。",
            "从这里到花果山路途遥远（每过一个场景扣时10分钟），要想在三个时辰（六个小时）之内拿到仙桃返回到父亲身边，必须尽可能的躲避途中的敌人（每碰怪一次费时20分钟）。要想到花果山需要先到方寸山村（米店老板处），然后向上找到花果山，到达花果山第二层找到仙洞。" },
        {
            "妖怪，挖地三尺也要找到你！",
            "父亲被水妖抓走了，无论如何也要在流沙河底找到父亲。" } };
    private boolean hasPrevious() {
        return (pageIndex > 0);
    }

    private boolean hasNext() {
        return (pageIndex < pageCount - 1);
    }

    int selection = -1;

    @Override
    public void handleInput() {
        GameCanvas gfwGL = GameCanvas.getInstance();
        // Select leaves the screen and resets both page counters, so the next visit starts on page
        // 1 of 1 until load() lays the text out again.
        if (gfwGL.isSelectPressed()) {
            this.exit();
            this.pageIndex = 0;
            this.pageNo = 1;
            this.totalPages = 1;
            gfwGL.clearKeyAction();
            return;
        }
        // The action is cleared right after it is read, so one key press moves only one step.
        int keyAct = gfwGL.getKeyAction();
        gfwGL.clearKeyAction();
        switch (keyAct) {
            case 1:
                this.previousLine();
                break;
            case 3:
                this.previousPage();
                break;
            case 5:
                this.nextPage();
                break;
            case 7:
                this.nextLine();
                break;
        }
    }
    private void nextPage() {
        if (this.hasNext()) {
            this.pageIndex++;
            this.listener.beginSlideIn();
        }
    }

    /**
     * Wraps around: with totalPages 3, page 3 goes to 4 and then back to 1.
     */
    private void nextLine() {
        pageNo++;
        if (pageNo > totalPages) {
            pageNo = 1;
        }
        updatePageLabel();
    }

    private void previousLine() {
        pageNo--;
        if (pageNo < 1) {
            pageNo = totalPages;
        }
        updatePageLabel();
    }
    /**
     * Builds a label such as "２／３" in full-width digits, and limits the last page to lastPageLines
     * rows while other pages get linesShown rows.
     */
    private void updatePageLabel() {
        pageLabel = GameUiUtil.toFullWidthNumber(pageNo) + "／"
                + GameUiUtil.toFullWidthNumber(totalPages);
        if (pageNo == totalPages) {
            visibleLines = lastPageLines;
        } else {
            visibleLines = linesShown;
        }
    }

    private void previousPage() {
        if (this.hasPrevious()) {
            this.pageIndex--;
            this.listener.beginSlideOut();
        }
    }

    private void exit() {
        this.listener.goHome();
    }
    private String pageLabel;
    private int visibleLines;
    @Override
    public void paint(Graphics g, int paintX, int paintY) {
        GameUiUtil.drawCursorPair(g, paintX, paintY);
        GameUiUtil.drawTabBar(g, 10, paintY, taskNames, 0, 0, gameController);
        int t_paddingY = paddingY;
        painter.setColor(0xFF000000);
        selection = 0;
        if(selection==-1){
        	return;
        }
        // These counters are rebuilt on every paint, so the first page's layout never carries over
        // between frames.
        rowsUsed = 0; 
        secondLinesShown = 0;  
        if (pageNo == 1) {        	
            for (int i = 0; i < firstLines.length; i++) {
                painter.draw(g, firstLines[i],paddingX,
                		paintY + paddingY + 12*i,
                		Graphics.TOP|Graphics.LEFT);
                rowsUsed++;
            }
            // 任务名与任务说明之间空一行
            rowsUsed++;
            // Moves the description's start below the name lines plus the blank row: two name
            // lines give rowsUsed 3, so it starts 3 line heights down.
            t_paddingY += GameUiUtil.lineHeight * rowsUsed;             	
            // Page 1 shares its visibleLines with the name, so with 16 visible rows and rowsUsed 3
            // it draws 13 description lines.
            for (int i = 0; i < visibleLines - rowsUsed; i++) {
                painter.draw(g, secondLines[i],paddingX,
                		paintY + t_paddingY + 12*i,
                		Graphics.TOP|Graphics.LEFT);
                secondLinesShown++;
            }
            t_paddingY = paddingY;
        } else {        	
            for (int i = 0; i < visibleLines; i++) {
                painter.draw(g, secondLines[i + secondLinesShown],paddingX,
                		t_paddingY + 12 * i,
                		Graphics.TOP|Graphics.LEFT);
            }
        }	   
        // Resets the clip to the full screen before the footer label is drawn centred at x 120.
        g.setClip(0, 0, 240, 320);
        painter.draw(g, pageLabel, 120, paintY + footerY, Graphics.TOP | Graphics.HCENTER);  
	
    }
    @Override
    public final void load() {
        int[] extras = GameProgress.getInstance().getExtras();
        // The text is only re-read and looked up when the task id changes. Otherwise the earlier
        // text and lines are reused, but paging is still recomputed.
        if (taskId != extras[0]) {
            taskId = extras[0];
            text = null;
            text = readTaskText(extras[0]);
            lines = findTaskTexts(taskId);            
        }       
        // 通过内容进行分页
        int len = text.length();
        // Characters per page. With 50 characters and 20 per page, 50/20 gives 2 and the remainder
        // adds a third page; pageCount bounds pageIndex in hasNext().
        int pc = linesPerPage * charsPerLine;
        pageCount = len / pc;
        if (len % pc != 0)
            pageCount++; 
        layoutText();
        
       }
    /**
     * Linear search over taskIds. An id that is not listed gets the placeholder pair {"空","空"}.
     */
    private final String[] findTaskTexts(int taskId) {
        for (int i = 0; i < taskIds.length; i++) {
            if (taskId == taskIds[i])
                return taskTexts[i];
        }
        return new String[] { "空", "空" };
    }

    private final String readTaskText(int taskId) {
        int n = taskId;
        String text;
        try {
            // Entry 0 holds '\r'-terminated records. The task id counts how many records are
            // skipped, so id 2 ends on the second record.
            text = ResourceUtil.readStringEntry("/res/task.bin", 0);
            int start = 0, end = -1;
            // Each pass starts after the previous '\r' and finds the next one. If the text runs
            // out first, " " is returned, and any exception also gives " ".
            while (0 < n--) {
                start = end + 1;
                end = text.indexOf('\r', start);
                if (end == -1) {
                    return " ";
                }
            }
            // Keeps only the part after the first full-width colon in the record, up to its '\r'.
            return text.substring(text.indexOf("：", start) + 1, end);
        } catch (Exception e) {
            return " ";
        }

    }

    private void layoutText() {
        // With paddingX 32 and paddingY 64: (240-64)/12 gives 14 characters per line and
        // (320-128)/12 gives 16 lines.
        lineWidth = (240 - paddingX * 2) / 12;
        linesShown = (320 - paddingY * 2) / 12;
        // Pages are cut at linesShown-1 rows, that is 15. Twenty lines give 2 pages with 5 on the
        // last, and 30 lines give 2 pages with lastPageLines 16.
        totalLines = GameUiUtil.splitByCharCount(lines[0], lineWidth).length
                + GameUiUtil.splitByCharCount(lines[1], lineWidth).length;
        // 每页按 linesShown-1 行分页
        if (totalLines % (linesShown-1) == 0) {
            totalPages = totalLines / (linesShown-1);
            lastPageLines = linesShown;
        } else {
            totalPages = totalLines / (linesShown-1) + 1;
            lastPageLines = totalLines % (linesShown-1);
        }
        // On a single page the blank row between name and description takes one more row, so one
        // is added.
        if (totalPages == 1) {
            lastPageLines += 1;
        }
        firstLines = GameUiUtil.splitByCharCount(lines[0], lineWidth);
        secondLines = GameUiUtil.splitByCharCount(lines[1], lineWidth);
        // Puts the page label just below the 16 text rows: 64 + 12*16 = 256.
        footerY = paddingY + 12 * linesShown;
        updatePageLabel();
    }
    private void initMetrics() {
        int top = 4 + GameUiUtil.colorSchemeCount();
        int usable = 320 - GameUiUtil.headerHeight() - top;
        int unit = GameUiUtil.lineHeight;
        int n = usable / unit;
        // Because + binds tighter than >>, this is (top + leftover) halved, which centres the
        // leftover space.
        listLeft = top + (usable - n * unit) >> 1;
        contentX = listLeft + unit * 2;
        charsPerLine = n - 2;
        // charsPerLine and linesPerPage are only used by load() to compute pageCount.
        linesPerPage = 240 / GameUiUtil.cjkCharWidth - 1;
        marginTop = (240 - linesPerPage * GameUiUtil.cjkCharWidth) / 2;

        // Fixed paddings that layoutText() and paint() use for line width, row count and text
        // position.
        paddingX = 32;
        paddingY = 64;
    }

    /**
     * Caches the GameCanvas singleton and its font, then sets the metrics that load() and
     * layoutText() depend on.
     */
    public TaskPage(ScreenSwitcher listener) {
        this.listener = listener;
        gameController = GameCanvas.getInstance();
        painter = gameController.getWordLibrary();
        initMetrics();
    }    
}
