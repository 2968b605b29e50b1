/*
 * Runs the map screen: sixteen selectable markers over a scrolling background, plus a scene view
 * for each enterable location. sceneId decides the mode, where 0 means the map and 16 to 27 mean a
 * scene, and drawScreen branches on it. updateMap and updateScene read the canvas's pending action
 * each frame after drawing, then move the selection, test entry conditions through
 * checkConditions, or change sceneId and canvas.gameState. The map background and scene image are
 * cached in bgImage and mapImage, and each draw path clears the other path's image so that it
 * reloads on return. Place names come from config in the constructor, while the condition table is
 * loaded lazily on the first check.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.TextDrawer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen {
    /**
     * X position of the scrolling place name in the header, moved left by drawHeader and wrapped
     * back to the right edge.
     */
    int textScrollX;
    /**
     * Cached map background, reloaded only when bgIndex changes or drawScene has nulled it.
     */
    Image bgImage;
    int bgIndex;
    /**
     * bgIndex from the previous drawMap call, compared to decide whether the background must be
     * reloaded.
     */
    int lastBgIndex;
    /**
     * Marker index from 0 to 15, used to index spriteX, spriteY and placeNames; it starts at 3.
     */
    public int selectedIndex;
    public GameScreen canvas;

    /**
     * 0 selects the map view; 16 to 27 select a scene whose title is locationNames[sceneId - 16].
     */
    public int sceneId;
    /**
     * Cached scene image; drawMap nulls it, so entering any scene loads it again.
     */
    Image mapImage;
    /**
     * Scene drawn last, so a change of sceneId forces a new image load.
     */
    int lastSceneId;

    public String[] locationNames;
    /**
     * Indexed by selectedIndex in drawHeader, so it must hold at least 16 entries or the header
     * draw fails.
     */
    String[] placeNames;

    /** UI layout values */
    int headerHeight;
    /**
     * Y positions of the two numberFont frames that drawStatusBar paints at the left and right.
     */
    int leftButtonY;
    int rightButtonY;
    /**
     * Position of animation 88's first sequence in the status bar.
     */
    int iconX;
    int iconY;
    /**
     * X positions of the money and level numbers, computed from the screen width in the
     * constructor.
     */
    int rightLabelX;
    int leftLabelX;
    int labelY;

    /**
     * Origin and step passed to profile.drawGauge.
     */
    int barX;
    int barY;
    int barStep;
    /**
     * Top of the box drawn beneath a scene image; textY is the header text's Y position.
     */
    int textAreaY;
    int textY;

    static {
        int[] namesPage1 = {28, 205};
        int[] namesPage2 = {33, 68};
    }

    /**
     * Flat table with 8 ints per location, so location i uses entries i*8 to i*8+7.
     */
    public int[] conditionValues;
    /**
     * One flag per condition slot, set to 1 when a slot passes; the flags are cleared only when
     * all eight pass or when drawConditionNotMet sees action 16.
     */
    public int[] conditionMet;
    /**
     * While true, the next checkConditions call reads conditionValues from config, and it is set
     * false after that single load.
     */
    public boolean configLoaded;

    /* Marker sprite positions for each map location */
    public int[] spriteX;
    /**
     * Paired with spriteX by marker index; both arrays hold 16 entries.
     */
    public int[] spriteY;


    /**
     * spriteFrame cycles 0 to 3 in drawMarker, and iconFrame cycles 0 to 9 in drawStatusBar.
     */
    int spriteFrame;
    int iconFrame;

    // ======================
    // Lifecycle
    // ======================

    public MapScreen(GameScreen canvas) {
        selectedIndex = 3;
        sceneId = 0;
        bgIndex = 0;
        lastBgIndex = 0;
        lastSceneId = 0;
        // Twelve scene titles, one for each sceneId from 16 to 27, at index sceneId - 16.
        locationNames = new String[]{
                "\u5ba2\u6808\u5927\u5802", "\u6021\u7ea2\u697c\u5927\u5802",
                "\u8859\u95e8\u5927\u95e8", "\u7834\u5e99", "\u82b1\u56ed", "\u8861\u5c71\u5c71\u9053", "\u5b66\u5802",
                "\u8336\u9986", "\u836f\u5e97", "\u8d4c\u573a\u5927\u5802", "\u94b1\u5e84", "\u9ed1\u98ce\u5be8"
        };
        headerHeight = 30;
        leftButtonY = 270;
        rightButtonY = 285;
        iconX = 30;
        iconY = 317;
        // For a screen width of 240 these give 220 and 115.
        rightLabelX = GameScreen.screenWidth - 20;
        leftLabelX = GameScreen.screenWidth / 2 - 5;
        labelY = 292;
        barX = 69;
        barY = 304;
        barStep = 4;
        textAreaY = 175;
        conditionMet = new int[8];
        configLoaded = true;
        String[] spotNames = {"\u8336\u9986", "\u767d\u9a6c\u4e66\u9662", "\u8861\u5c71", "\u540c\u798f\u5ba2\u6808",
                "\u524d\u5f80\u4e3b\u8857\u533a", "\u524d\u5f80\u5de6\u8857\u533a", "\u4e10\u5e2e",
                "\u592b\u5b50\u5e99", "\u8d4c\u573a", "\u94b1\u5e84", "\u524d\u5f80\u53f3\u8857\u533a",
                "\u524d\u5f80\u4e3b\u8857\u533a", "\u836f\u5e97", "\u8859\u95e8", "\u9ed1\u98ce\u5be8",
                "\u6021\u7ea2\u697c"};
        // Starting at the right edge makes a long name scroll in from the right.
        textScrollX = GameScreen.screenWidth;
        textY = 5;
        // Marker coordinates by selectedIndex, used by drawMarker.
        spriteX = new int[]{36,  67,  106, 168, 229, 11,  51,  198, 112, 163, 229, 11,  45,  90,  141, 160};
        spriteY = new int[]{157, 202, 103, 226, 100, 100, 103, 127, 231, 192, 100, 100, 204, 139, 109, 223};
        spriteFrame = 0;
        iconFrame = 0;
        this.canvas = canvas;

        byte[] data = ResourceLoader.loadBytes("/res/config.bin", 0);
        // The name count is read at index 291 and each name from the next indices, so name i comes
        // from 292 + i.
        int count = ResourceLoader.readInt(data, 291);
        placeNames = new String[count];

        for (int i = 0; i < count; i++) {
            placeNames[i] = ResourceLoader.readString(data, 292 + i);
        }
        System.gc();
    }

    // ======================
    // Core Input + State
    // ======================

    /** Checks the entry requirements of a location; each location has 8 values in the config table. */
    public final boolean checkConditions(int cellIndex) {
        // The table is read once on first use and then kept in conditionValues.
        if (configLoaded) {
            byte[] data = ResourceLoader.loadBytes("/res/config.bin", 0);
            int count = ResourceLoader.readInt(data, 162);
            conditionValues = new int[count];
            for (int i = 0; i < count; i++) {
                conditionValues[i] = ResourceLoader.readInt(data, 163 + i);
            }
            System.gc();
            configLoaded = false;
        }
        // The first three slots pass when the stat covers the requirement; for example money 50
        // against 30 gives 20 >= 0, so flag 0 is set.
        if (canvas.dialog.getMoney() - conditionValues[cellIndex * 8 + 0] >= 0) {
            conditionMet[0] = 1;
        }
        if (canvas.dialog.getHealth() - conditionValues[cellIndex * 8 + 1] >= 0) {
            conditionMet[1] = 1;
        }
        if (canvas.dialog.getCharm() - conditionValues[cellIndex * 8 + 2] >= 0) {
            conditionMet[2] = 1;
        }
        // Slot 3's value is used as an index into the inventory array, and the slot passes when
        // that entry is non-negative.
        if (canvas.dialog.getInventory()[conditionValues[cellIndex * 8 + 3]] >= 0) {
            conditionMet[3] = 1;
        }
        // Slots 4 to 7 always pass, so the result depends only on slots 0 to 3, including flags
        // still set from earlier calls.
        conditionMet[4] = 1;
        conditionMet[5] = 1;
        conditionMet[6] = 1;
        conditionMet[7] = 1;
        int totalMet = conditionMet[0] + conditionMet[1] + conditionMet[2] + conditionMet[3]
                + conditionMet[4] + conditionMet[5] + conditionMet[6] + conditionMet[7];

        // On success the flags are cleared, gameState becomes 10 and power values are reset; the
        // caller then picks the sceneId.
        if (totalMet == 8) {
            for (int i = 0; i < 8; i++) {
                conditionMet[i] = 0;
            }
            canvas.gameState = 10;
            canvas.initPowerValues();
            return true;
        }
        return false;
    }

    /**
     * Draws the message box a third of the way down the screen. Action 16 clears the condition
     * flags and sets gameState 11, and the pending action is cleared on every call whatever its
     * value.
     */
    public final void drawConditionNotMet(Graphics g) {
        int panelY = GameScreen.screenHeight / 3;
        canvas.dialog.drawBox(g, 20, panelY - 10, 192, 60);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("\u4f60\u5c1a\u672a\u8fbe\u5230\u8fdb\u5165\u6761\u4ef6", 30, panelY, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u63095\u952e\u7ee7\u7eed", 30, panelY + 17, Graphics.TOP | Graphics.LEFT);

        int pendingAction = canvas.getPendingAction();
        if (pendingAction == 16) {
            canvas.gameState = 11;
            for (int i = 0; i < 8; i++) {
                conditionMet[i] = 0;
            }
        }
        canvas.clearPendingAction();
    }

    /**
     * Resets sceneId to 0 before drawing so the map is always drawn. A successful entry leaves
     * sceneId at a scene value when this returns, together with gameState 10 from checkConditions.
     */
    public final void updateMap(Graphics g, boolean isActive) {
        sceneId = 0;
        canvas.initPowerValues();
        canvas.selectedCard.index = 0;
        drawScreen(g);

        // The action is read after drawing, and nothing is handled unless isActive is true.
        int pendingAction = canvas.getPendingAction();
        if (isActive) {
            switch (pendingAction) {
                case 8:
                    // Action 8 sets gameState 11 without clearing the pending action.
                    canvas.gameState = 11;
                    sceneId = 0;
                    break;

                case 16:
                    // Markers 4, 5, 10 and 11 do not open a scene but jump the selection: 4 to 6,
                    // 5 to 3, 10 to 12 and 11 to 7. Every other marker runs checkConditions and
                    // either sets its scene or, on failure, sets gameState 32.
                    canvas.clearPendingAction();
                    switch (selectedIndex) {
                        case 0:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 23;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 1:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 20;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 2:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 21;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 3:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 16;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 4:
                            selectedIndex = 6;
                            break;
                        case 5:
                            selectedIndex = 3;
                            break;
                        case 6:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 19;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 7:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 22;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 8:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 25;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 9:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 26;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 10:
                            selectedIndex = 12;
                            break;
                        case 11:
                            selectedIndex = 7;
                            break;
                        case 12:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 24;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 13:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 18;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 14:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 27;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                        case 15:
                            if (checkConditions(selectedIndex)) {
                                sceneId = 17;
                            } else {
                                canvas.gameState = 32;
                            }
                            break;
                    }
                    break;

                case 1:
                    // Action 1 steps the selection back, with special cases 8 to 6, 7 to 9 and 10
                    // to 7. The range test leaves 0, 5 and 11 unchanged, so 3 becomes 2 but 0
                    // stays 0.
                    if (selectedIndex == 8) {
                        selectedIndex = 6;
                    } else if (selectedIndex == 7) {
                        selectedIndex = 9;
                    } else if (selectedIndex == 10) {
                        selectedIndex = 7;
                    } else if (selectedIndex > 0 && selectedIndex <= 4 || selectedIndex > 5 && selectedIndex <= 10 || selectedIndex > 11 && selectedIndex <= 15) {
                        selectedIndex--;
                    }
                    canvas.clearPendingAction();
                    break;

                case 2:
                    // Action 2 steps forward, with special cases 6 to 8, 9 to 7 and 7 to 10. The
                    // range test leaves 4, 10 and 15 unchanged, so 14 becomes 15 and 15 stays.
                    if (selectedIndex == 6) {
                        selectedIndex = 8;
                    } else if (selectedIndex == 9) {
                        selectedIndex = 7;
                    } else if (selectedIndex == 7) {
                        selectedIndex = 10;
                    } else if (selectedIndex >= 0 && selectedIndex < 4 || selectedIndex >= 5 && selectedIndex < 10 || selectedIndex >= 11 && selectedIndex < 15) {
                        selectedIndex++;
                    }
                    canvas.clearPendingAction();
                    break;

                case 131072:
                    // Action 131072 sets gameState 12 from the map.
                    canvas.gameState = 12;
                    canvas.clearPendingAction();
                    break;
            }
        }
    }

    /**
     * Draws the current scene, then handles input. Action 8 returns any scene from 16 to 27 to the
     * map with gameState 11, and action 16 in scene 25 sets gameState 4.
     */
    public final void updateScene(Graphics g) {
        canvas.initPowerValues();
        // profile.pendingAction is set to -1 before drawing, and drawScene does the same again.
        canvas.profile.pendingAction = -1;
        drawScreen(g);
        int pendingAction = canvas.getPendingAction();

        switch (pendingAction) {
            case 8:
                canvas.clearPendingAction();
                switch (sceneId) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        // Falls through into default, which only breaks.
                        sceneId = 0;
                        canvas.gameState = 11;
                    default:
                        break;
                }
                break;

            case 16:
                if (sceneId == 25) {
                    canvas.gameState = 4;
                }
                // Action 16 resets profile.pendingAction and the selected card index here instead
                // of calling clearPendingAction.
                canvas.profile.pendingAction = -1;
                canvas.selectedCard.index = 0;
                break;

            case 131072:
                // Action 131072 sets gameState 12 without clearing the action.
                canvas.gameState = 12;
                break;
        }
    }

    // ======================
    // Rendering / Scene
    // ======================

    public final void drawScreen(Graphics g) {
        // Any nonzero sceneId is drawn as a scene.
        if (sceneId == 0) {
            drawMap(g);
            return;
        }
        drawScene(g);
    }

    /**
     * Nulls bgImage so the map background reloads after leaving the scene, and loads the scene
     * image only when none is cached or the scene changed.
     */
    public final void drawScene(Graphics g) {
        canvas.initPowerValues();
        canvas.profile.pendingAction = -1;
        canvas.waitFrames = 10;
        bgImage = null;
        if (mapImage == null || lastSceneId != sceneId) {
            mapImage = null;
            loadSceneImage(sceneId);
        }
        if (mapImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits just
            // below the header.
            g.drawImage(mapImage, 0, headerHeight, 20);
        } else {
            // A sceneId with no image leaves mapImage null, so the area below the header is filled
            // with colour 0.
            TextDrawer.fillRect(g, 0, headerHeight, GameScreen.screenWidth, GameScreen.screenHeight, 0);
        }
        lastSceneId = sceneId;
        drawHeader(g);
    }

    /**
     * Scenes 16 to 21 map to frames 0 to 5 of inmap1 and scenes 22 to 27 to frames 0 to 5 of
     * inmap2; any other value leaves mapImage as it was.
     */
    public final void loadSceneImage(int sceneIndex) {
        switch (sceneIndex) {
            case 16: mapImage = ResourceLoader.loadImage("/res/inmap1.bin", 0); break;
            case 17: mapImage = ResourceLoader.loadImage("/res/inmap1.bin", 1); break;
            case 18: mapImage = ResourceLoader.loadImage("/res/inmap1.bin", 2); break;
            case 19: mapImage = ResourceLoader.loadImage("/res/inmap1.bin", 3); break;
            case 20: mapImage = ResourceLoader.loadImage("/res/inmap1.bin", 4); break;
            case 21: mapImage = ResourceLoader.loadImage("/res/inmap1.bin", 5); break;
            case 22: mapImage = ResourceLoader.loadImage("/res/inmap2.bin", 0); break;
            case 23: mapImage = ResourceLoader.loadImage("/res/inmap2.bin", 1); break;
            case 24: mapImage = ResourceLoader.loadImage("/res/inmap2.bin", 2); break;
            case 25: mapImage = ResourceLoader.loadImage("/res/inmap2.bin", 3); break;
            case 26: mapImage = ResourceLoader.loadImage("/res/inmap2.bin", 4); break;
            case 27: mapImage = ResourceLoader.loadImage("/res/inmap2.bin", 5); break;
            default: break;
        }
    }

    /**
     * Picks one of three backgrounds by marker range: 0 to 4 use 0, 5 to 10 use 1 and 11 to 15 use
     * 2, so marker 7 uses background 1.
     */
    public final void drawMap(Graphics g) {
        mapImage = null;
        if (selectedIndex >= 0 && selectedIndex <= 4) {
            bgIndex = 0;
        } else if (selectedIndex >= 5 && selectedIndex <= 10) {
            bgIndex = 1;
        } else {
            bgIndex = 2;
        }
        if (bgImage == null || bgIndex != lastBgIndex) {
            bgImage = null;
            bgImage = ResourceLoader.loadImage("/res/m.bin", bgIndex);
        }
        lastBgIndex = bgIndex;
        g.drawImage(bgImage, 0, headerHeight, 20);
        drawHeader(g);
        drawMarker(g, selectedIndex);
        drawStatusBar(g);
    }

    /**
     * The clip keeps the header text inside the top band. In map mode, names longer than 8
     * characters scroll left 5 pixels per call; a name 100 pixels wide resets to the right edge
     * once textScrollX drops below -100. Shorter names are centred.
     */
    public final void drawHeader(Graphics g) {
        canvas.dialog.drawBox(g, 0, 0, GameScreen.screenWidth, headerHeight);
        g.setColor(0, 255, 0);
        g.setClip(10, 5, GameScreen.screenWidth - 20, 20);
        if (sceneId == 0) {
            if (placeNames[selectedIndex].length() > 8) {
                int textWidth = canvas.font.stringWidth(placeNames[selectedIndex]);
                g.drawString(placeNames[selectedIndex], textScrollX, textY, Graphics.TOP | Graphics.LEFT);
                textScrollX -= 5;
                if (textScrollX < -textWidth) {
                    textScrollX = GameScreen.screenWidth;
                }
            } else {
                g.drawString(placeNames[selectedIndex], GameScreen.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            // Scene mode shows the scene title and then boxes the lower area from textAreaY down
            // for scene text.
            g.drawString(locationNames[sceneId - 16], GameScreen.screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            canvas.dialog.drawBox(g, 0, textAreaY, GameScreen.screenWidth, GameScreen.screenHeight - textAreaY);
        }
    }

    /**
     * Markers 4 and 10, which updateMap turns into jumps to 6 and 12, use animation 89's sequence
     * 3. Markers 5 and 11, which jump to 3 and 7, use sequence 4, and all other markers use
     * sequence 0.
     */
    public final void drawMarker(Graphics g, int cellIndex) {
        if (cellIndex == 4 || cellIndex == 5 || cellIndex == 10 || cellIndex == 11) {
            if (cellIndex == 4 || cellIndex == 10) {
                Animation.getAnimation(89).paint(g, spriteX[cellIndex], spriteY[cellIndex], 3, spriteFrame, 0);
            } else {
                Animation.getAnimation(89).paint(g, spriteX[cellIndex], spriteY[cellIndex], 4, spriteFrame, 0);
            }
        } else {
            Animation.getAnimation(89).paint(g, spriteX[cellIndex], spriteY[cellIndex], 0, spriteFrame, 0);
        }
        // Advances the marker animation once per draw, wrapping after frame 3.
        spriteFrame++;
        if (spriteFrame > 3) {
            spriteFrame = 0;
        }
    }

    /**
     * Paints the two corner frames, the icon, level and money numbers, the profile gauge and two
     * animated corner icons. The clip is reset to the full screen before each piece so each draws
     * unclipped.
     */
    public final void drawStatusBar(Graphics g) {
        canvas.numberFont.paint(g, 0, leftButtonY, 45);
        canvas.numberFont.paint(g, 167, rightButtonY, 44);
        Animation.getAnimation(88).paint(g, iconX, iconY, 0, 0, 0);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(255, 255, 255);
        TextDrawer.drawScore(g, canvas.numberFont, leftLabelX, labelY,
                canvas.profile.level, false);

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        TextDrawer.drawScore(g, canvas.numberFont, rightLabelX, labelY,
                canvas.profile.money, false);

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        canvas.profile.drawGauge(g, barX, barY, barStep, false);

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Animation.getAnimation(89).paint(g, 7, GameScreen.screenHeight - 5, 1, iconFrame, 0);
        Animation.getAnimation(89).paint(g, GameScreen.screenWidth - 10, GameScreen.screenHeight - 5, 2, iconFrame, 0);
        // Both corner icons share iconFrame, which wraps from 9 back to 0.
        iconFrame++;
        if (iconFrame > 9) {
            iconFrame = 0;
        }
    }
}
