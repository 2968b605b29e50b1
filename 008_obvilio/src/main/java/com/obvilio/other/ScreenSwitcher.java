/*
 * Holds up to seven pages, keeps one as current, and animates page changes by painting the current
 * page at a shifting offset. Slot 0 is the main menu, built in the constructor. The other slots
 * are built on first visit by goToPage and then reused. paint is the per-frame entry point: phase
 * picks a still draw with input handling, a slide step, or a one-frame hold that returns to the
 * still phase. Input is only handled in phase 0, so keys are ignored while a transition is under
 * way.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public class ScreenSwitcher {
    /**
     * Phase 0 is still, 1 and 2 are horizontal slides, 3 is a vertical slide and 4 is a one-frame
     * hold.
     */
    private int phase;
    private Screen[] pages = new Screen[7];
    private int pageIndex;
    public boolean ready;
    private int offsetX;
    private int offsetY;
    private boolean pending;
    private static ScreenSwitcher instance;

    private final void resetToFirst(){
        phase=0;
        this.ready = true;
        pageIndex=0;
        pages[0].load();
    }
    
    public final void goToPage(int page)
    {
        // Page numbers are shifted by one because slot 0 is the main menu, so page 0 opens slot 1;
        // only pages 0 to 5 have a case below.
        pageIndex=page+1;
        if(pages[pageIndex] == null){
            switch (pageIndex) {
                case 1:
                    pages[1] = new TaskPage(this);
                    break;
                case 2:
                    pages[2] = new SkillMenu(this);
                    break;
                case 3:
                    pages[3] = new CharacterInfoView(this);
                    break;
                case 4:
                    pages[4] = new ItemBagView(this);
                    break;
                case 5:
                    pages[5] = new SaveScreen(this);
                    break;
                case 6:
                    pages[6] = new EquipmentPanel(this);
                    break;
                default:
                    break;
            }
        }
        pages[pageIndex].load();
        beginHold();
    }

    public final void goHome() {
        pageIndex=0;
        this.beginHold();
    }

    public final void beginSlideIn(){
        phase = 1;
        offsetX = 240;
        offsetY = 0;
    }
    public final void beginSlideOut(){
        phase = 2;
        offsetX = -240;
        offsetY = 0;
    }
    public final void beginHold(){
        phase = 4;
        offsetX = 0;
        offsetY = -320;
    }

    private final void finishTransition() {
        phase = 0;
        this.ready = true;
        offsetX = 0;
        offsetY = 0;
    }

    public final void paint(Graphics graphics)
    {
        switch(phase)
        {
            case 0:
                drawCurrent(graphics);
                break;

            case 1:
                slideIn(graphics);
                break;

            case 2:
                slideOut(graphics);
                break;

            case 3:
                slideVertical(graphics);
                break;
            case 4:
                holdFrame(graphics);
                break;
            default:
                break;
        }
    }

    private final void slideIn(Graphics graphics){
        // Trace: 240, 190, 140, 90, 40, then -10 ends the slide. finishTransition zeroes the
        // offset before this paint, so the last frame is drawn at 0 and the slide takes five
        // frames.
        this.offsetX -= 50;
        if(this.offsetX <= 0){
            this.finishTransition();
        }
        pages[this.pageIndex].paint(graphics, this.offsetX, this.offsetY);
    }

    private final void slideOut(Graphics graphics) {
        this.offsetX += 50;
        if (this.offsetX >= 0) {
            this.finishTransition();
        }
        pages[this.pageIndex].paint(graphics, this.offsetX, this.offsetY);
    }

    private final void slideVertical(Graphics graphics) {
        this.offsetY -= 50;
        if(this.offsetY <= 0){
            this.finishTransition();
        }
        pages[this.pageIndex].paint(graphics, this.offsetX, this.offsetY);
    }

    private final void holdFrame(Graphics graphics) {
        this.finishTransition();
    }

    private final void drawCurrent(Graphics graphics) {
        pages[pageIndex].paint(graphics, 0, 0);
        pages[pageIndex].handleInput();
    }

    public final boolean isDone() {
        if(phase==0&&pageIndex!=0&&!this.pending){
            return false;
        }if(pending){
            pending=false;
        }
        return true;
    }

    public void setPending(){
        this.pending=true;
    }


    public static final ScreenSwitcher getInstance() {
        if(instance == null){
            instance = new ScreenSwitcher();
        }
        // Every call, including the first, resets to the main menu, so a caller that only wants
        // the instance also drops the current page and any transition.
        instance.resetToFirst();
        return instance;
    }

    private ScreenSwitcher() {
        this.pages[0] = new MainMenu(this);
    }
}
