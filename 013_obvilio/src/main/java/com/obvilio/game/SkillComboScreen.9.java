package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileSet;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public final class SkillComboScreen {
    private GameDataTables itemData;
    private GameMain gameContext;
    private int promptWidth;
    public int state = 0;
    private boolean viewOnly;
    public static int textColor = 2752496;
    public static int[][] skillGrid = new int[30][10];
    public int[][] frameIdx = new int[8][10];
    private String promptText;
    private String[] promptLines;
    StringBuffer textBuffer = new StringBuffer();
    public TileSet tiles;
    public TileSet skillIcons;
    public int menuIndex;
    public int itemHeight = 25;
    public int itemsPerPage = 6;
    public int scrollStep = 1;
    public int columnCount = 10;
    public int[][] slotData = new int[2][10];
    public int selectedIndex;
    int scrollOffset = 0;
    int scrollTarget;
    int listWidth = 150;
    int listHeight = 150;
    public int[][] itemTable = new int[15][10];
    public int panelWidth = 150;
    public int panelHeight = 235;
    /**
     * Subtraction binds before the shift, centering the panel on a 240 by 320 screen: (240 - 150)
     * >> 1 is 45, and for panelY (320 - 235) >> 1 is 42.
     */
    int panelX = 240 - panelWidth >> 1;
    int panelY = 320 - panelHeight >> 1;
    int contentY = panelY + SkillComboScreen.headerHeight + 15;
    int cursorRow = 0;
    int cursorCol;
    int pageIndex = 0;
    public int cursorX;
    public int cursorY;
    public int hoverIndex;
    int detailIndex;
    public int tabIndex = 0;
    int animFrame = 0;
    // row of skillSlots used by each of the two slots, -1 when empty
    public int[] equippedRows = {-1, -1};
    // minimap: world origin, scale shift, size and screen position
    private int mapOriginX;
    private int mapOriginY;
    private int mapScale;
    private int mapWidth;
    private int mapHeight;
    private int mapLeft;
    private int mapTop;
    public int selectedSkill;
    public int blinkTimer;
    // per row: skill ids in 0..7, icon in 8, proficiency in 9
    public int[][] skillSlots = new int[11][10];
    public int activeSlot;
    /**
     * Shared result for an empty slot, with one -1 per skill column.
     */
    private static final int[] EMPTY_SLOTS = {-1, -1, -1, -1, -1, -1, -1, -1};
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
    public SpriteData effects;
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
    private int[] warpTargets = new int[5];
    private int warpCount;
    private int warpSelection;
    private int markerBlink;
    /**
     * One entry per map, where 1 marks a map as visited on the world map.
     */
    public int[] visitedMaps = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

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
        int x = (gameContext.world.getPlayer().posX >> 10) - mapOriginX >> mapScale;
        int y = (gameContext.world.getPlayer().posY >> 10) - mapOriginY >> mapScale;
        int spriteW = -gameContext.world.getPlayer().left + gameContext.world.getPlayer().right >> mapScale;
        int spriteH = -gameContext.world.getPlayer().top + gameContext.world.getPlayer().bottom >> mapScale;
        // Horizontally the marker must lie fully inside the map, while vertically it only has to
        // overlap it; the overhang is covered by the bands painted at the end.
        if (fitsHorizontally(mapLeft + x - (spriteW >> 1) + gameContext.uiImages.getWidth(43), mapLeft + x - (spriteW >> 1)) && overlapsVertically(mapTop + y - spriteH - 2 + gameContext.uiImages.getHeight(43), mapTop + y - spriteH - 2)) {
            gameContext.uiImages.draw(graphics, mapLeft + x - (spriteW >> 1), mapTop + y - spriteH - 2, 43);
        }
        for (int index = 0; index < GameMap.npcs.length; index++) {
            if (isMarkedNpcType(GameMap.npcs[index][0])) {
                // NPC record positions are used without the 10-bit shift the player position
                // needs.
                int npcX = ResourceReader.readInt(GameMap.npcs[index], 1, 2) - mapOriginX >> mapScale;
                y = ResourceReader.readInt(GameMap.npcs[index], 3, 2) - mapOriginY >> mapScale;
                // Marker choice: image 44 plus 42 for an available quest, 45 plus 42 for a
                // completed one, 41 otherwise.
                if (itemData.isQuestAvailable(gameContext.getMapId(), index, itemData.getQuestStage(0))) {
                    if (fitsHorizontally(mapLeft + npcX - (spriteW >> 1) + gameContext.uiImages.getWidth(43) + 2, mapLeft + npcX - (spriteW >> 1) + 2)) {
                        if (overlapsVertically(mapTop + y - spriteH - 4, mapTop + y - spriteH - 4 - gameContext.uiImages.getHeight(44))) {
                            gameContext.uiImages.draw(graphics, mapLeft + npcX - (spriteW >> 1) + 2, mapTop + y - spriteH - gameContext.uiImages.getHeight(44) - 4, 44);
                        }
                        if (overlapsVertically(mapTop + y - spriteH - 2 + gameContext.uiImages.getHeight(42), mapTop + y - spriteH - 2)) {
                            gameContext.uiImages.draw(graphics, mapLeft + npcX - (spriteW >> 1), mapTop + y - spriteH - 2, 42);
                        }
                    }
                } else if (itemData.isQuestComplete(gameContext.getMapId(), index, 0)) {
                    if (fitsHorizontally(mapLeft + npcX - (spriteW >> 1) + gameContext.uiImages.getWidth(43) + 4, mapLeft + npcX - (spriteW >> 1) + 4)) {
                        if (overlapsVertically(mapTop + y - spriteH - 4, mapTop + y - spriteH - 4 - gameContext.uiImages.getHeight(45))) {
                            gameContext.uiImages.draw(graphics, mapLeft + npcX - (spriteW >> 1) + 4, mapTop + y - spriteH - gameContext.uiImages.getHeight(45) - 4, 45);
                        }
                        if (overlapsVertically(mapTop + y - spriteH - 2 + gameContext.uiImages.getHeight(42), mapTop + y - spriteH - 2)) {
                            gameContext.uiImages.draw(graphics, mapLeft + npcX - (spriteW >> 1), mapTop + y - spriteH - 2, 42);
                        }
                    }
                } else if (fitsHorizontally(mapLeft + npcX - (spriteW >> 1) + gameContext.uiImages.getWidth(43), mapLeft + npcX - (spriteW >> 1))
                        && overlapsVertically(mapTop + y - spriteH - 2 + gameContext.uiImages.getHeight(41), mapTop + y - spriteH - 2)) {
                    gameContext.uiImages.draw(graphics, mapLeft + npcX - (spriteW >> 1), mapTop + y - spriteH - 2, 41);
                }
            }
        }
        // These bands are painted after the markers so they cover any marker part hanging past the
        // map edge; painting them first would leave that part visible.
        graphics.setColor(2569529);
        graphics.fillRect(mapLeft - gameContext.uiImages.getWidth(43), mapTop + y - spriteH - 20, gameContext.uiImages.getWidth(43), gameContext.uiImages.getHeight(43) + 20);
        graphics.fillRect(mapLeft + mapWidth, mapTop + y - spriteH - 20, gameContext.uiImages.getWidth(43), gameContext.uiImages.getHeight(43) + 20);
        graphics.fillRect(mapLeft, mapTop - gameContext.uiImages.getHeight(43), mapWidth, gameContext.uiImages.getHeight(43));
        graphics.fillRect(mapLeft, mapTop + mapHeight, mapWidth, gameContext.uiImages.getHeight(43));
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
        nextCombo: while (index < ComboData.combos.length) {
            int step = 0;
            while (true) {
                // A mismatch, or running past the end of this combo, moves on to the next combo.
                if (step >= ComboData.combos[index].length || getRowSkillType(skillSlots[0][step]) != ComboData.combos[index][step]) {
                    index++;
                    continue nextCombo;
                }
                if (step == ComboData.combos[index].length - 1) {
                    // A combo that uses all eight slots ends the match here, because index 8 of a
                    // row holds the icon, not a skill.
                    if (step == 7) {
                        found = true;
                        combo = index;
                        break;
                    }
                    // A shorter combo matches only when the row holds nothing after it, so a row
                    // with extra skills past the combo falls through to the next combo.
                    if (skillSlots[0][step + 1] == -1) {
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
            if (!learnCombo(combo)) {
                return false;
            }
            // setMessage writes messageTexts[6], the same index showMessage is given here.
            setMessage(new StringBuffer().append("\u9886\u609f ").append(getComboName(combo)).toString());
            showMessage(9, false, 6);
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
        for (int row = 0; row < skillSlots.length; row++) {
            for (int col = 0; col < 8; col++) {
                if (getRowSkillType(skillSlots[row][col]) == type) {
                    skillSlots[row][col] = skill;
                }
            }
        }
    }

    // 1 when the skill can be upgraded, negative codes for the reasons it cannot
    private int checkUpgrade(int skill) {
        // Only the first equipped skill of the same type decides. The codes are 1 when it is
        // exactly one tier below and money and slots suffice, -5 when money is short, -4 when
        // slotCount is 0 or less, -3 when it is already at or above this tier, -1 when it is two
        // or more tiers below, and -2 when no skill of this type is equipped. Money and slots are
        // checked before the tier, so -5 or -4 hides -3. Example: tier 1 equipped and tier 3
        // offered gives -1.
        int type = getRowSkillType(skill);
        int level = getSkillLevel(skill);
        for (int i = 0; i < GameMain.equippedSkills.length; i++) {
            if (getRowSkillType(GameMain.equippedSkills[i]) == type) {
                if (getSkillLevel(GameMain.equippedSkills[i]) == level - 1) {
                    if (gameContext.money < itemData.getSkillPrice(skill)) {
                        return -5;
                    }
                    if (GameMain.slotCount <= 0) {
                        return -4;
                    }
                    return 1;
                }
                if (getSkillLevel(GameMain.equippedSkills[i]) >= level) {
                    if (gameContext.money < itemData.getSkillPrice(skill)) {
                        return -5;
                    }
                    if (GameMain.slotCount <= 0) {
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
        if (equippedRows[activeSlot] != -1) {
            // Every call returns this same buffer and the next call rewrites it. EMPTY_SLOTS is
            // shared, so callers must not write to either array. Only columns 0 to 7, the skill
            // ids, are copied.
            for (int i = 0; i < activeSlotBuffer.length; i++) {
                activeSlotBuffer[i] = skillSlots[equippedRows[activeSlot]][i];
            }
            return activeSlotBuffer;
        }
        return EMPTY_SLOTS;
    }

    public final int[] getOtherSlots() {
        // Only two slots are handled. When the other slot has no row, the buffer keeps whatever it
        // held before.
        if (equippedRows[activeSlot] != -1) {
            if (activeSlot == 0) {
                for (int i = 0; i < otherSlotBuffer.length; i++) {
                    if (equippedRows[1] >= 0) {
                        otherSlotBuffer[i] = skillSlots[equippedRows[1]][i];
                    }
                }
            } else {
                for (int i = 0; i < otherSlotBuffer.length; i++) {
                    if (equippedRows[0] >= 0) {
                        otherSlotBuffer[i] = skillSlots[equippedRows[0]][i];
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
        int next = (activeSlot + 1) % equippedRows.length;
        // The search moves forward with wrap-around. If no other slot has a row, it stops back on
        // the current one, and the effect restarts either way.
        while (equippedRows[next] == -1 && (next = (next + 1) % equippedRows.length) != activeSlot) {}
        switchEffectActive = true;
        switchFrame = 0;
        // The effect starts at x 100 and moves 40 per frame, so it is drawn at 100, 140, 180 and
        // 220, then ends once x passes 240.
        switchX = 100;
        activeSlot = next;
    }

    public final void drawSlotIcon(Graphics graphics, int x, int y) {
        if (equippedRows[activeSlot] == -1) {
            return;
        }
        int icon = skillSlots[equippedRows[activeSlot]][8];
        // Icon -2 is drawn as frame 11, and -1 draws nothing.
        if (icon == -2) {
            icon = 11;
        }
        if (icon != -1) {
            skillIcons.drawFrame(graphics, x, y, icon);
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
            effects.drawFrame(graphics, 120, bannerY, bannerAnim, bannerFrame, 0);
            switch (bannerPhase) {
                case 0:
                    bannerFrame++;
                    if (bannerFrame >= effects.getFrameCount(bannerAnim)) {
                        bannerPhase++;
                        // The banner is clamped to its last frame, which stays on screen through
                        // the hold and the slide.
                        bannerFrame = effects.getFrameCount(bannerAnim) - 1;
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
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            // Integer division: under 1000 damage adds nothing, and 2500 adds 2.
            skillSlots[equippedRows[activeSlot]][9] += GameMain.damageDealt / 1000;
            // Banners fire only when the total lands exactly on 10, 100 or 1000. A gain that jumps
            // past one, such as 95 plus 10, shows none.
            if (skillSlots[equippedRows[activeSlot]][9] == 10) {
                showBanner(6);
                return;
            }
            if (skillSlots[equippedRows[activeSlot]][9] == 100) {
                showBanner(7);
                return;
            }
            if (skillSlots[equippedRows[activeSlot]][9] == 1000) {
                showBanner(8);
            }
            return;
        }
    }

    public final int getSlotSkill() {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            if (equippedRows[activeSlot] == -1) {
                return -1;
            }
            if (skillSlots[equippedRows[activeSlot]][8] == -2) {
                return -2;
            }
            return skillSlots[equippedRows[activeSlot]][8];
        }
        return -1;
    }

    public final int getProficiency() {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            return skillSlots[equippedRows[activeSlot]][9];
        }
        return 0;
    }

    public final boolean isSkillReady() {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            if (equippedRows[activeSlot] == -1) {
                return false;
            }
            int skill = skillSlots[equippedRows[activeSlot]][8];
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
            if (hitFrame >= effects.getFrameCount(4)) {
                hitEffectActive = false;
                hitFrame = 0;
                return;
            }
            int viewX = gameContext.getCanvas().viewX >> 10;
            int viewY = gameContext.getCanvas().viewY >> 10;
            effects.drawFrame(graphics, hitX - viewX, hitY - viewY, 4, hitFrame, 0);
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
            if (healEffectFrame >= effects.getFrameCount(2)) {
                healEffectActive = false;
                healEffectFrame = 0;
                return;
            }
            int viewX = gameContext.getCanvas().viewX >> 10;
            int viewY = gameContext.getCanvas().viewY >> 10;
            effects.drawFrame(graphics, (gameContext.world.getPlayer().posX >> 10) - viewX, (gameContext.world.getPlayer().posY >> 10) - viewY, 2, healEffectFrame, 0);
            healEffectFrame++;
        }
        if (manaEffectActive) {
            if (manaEffectFrame >= effects.getFrameCount(3)) {
                manaEffectActive = false;
                manaEffectFrame = 0;
                return;
            }
            int viewX = gameContext.getCanvas().viewX >> 10;
            int viewY = gameContext.getCanvas().viewY >> 10;
            effects.drawFrame(graphics, (gameContext.world.getPlayer().posX >> 10) - viewX, (gameContext.world.getPlayer().posY >> 10) - viewY, 3, manaEffectFrame, 0);
            manaEffectFrame++;
        }
    }

    // Plays the recovery animations and applies the pending amounts on their second frame
    public final void drawRecovery(Graphics graphics, int x, int y) {
        GameCanvas canvas = gameContext.getCanvas();
        int viewX = canvas.viewX >> 10;
        int viewY = canvas.viewY >> 10;
        int screenX = (x >> 10) - viewX;
        // Drawn 25 pixels above the given fixed-point position, converted to screen space.
        int screenY = (y >> 10) - 25 - viewY;
        if (pendingHeal > 0) {
            if (healFrame >= effects.getFrameCount(0)) {
                pendingHeal = 0;
                healFrame = 0;
            } else {
                // The amount is added once, on the second frame, not on every frame of the
                // animation.
                if (healFrame == 1) {
                    gameContext.world.getPlayer().hp += pendingHeal;
                }
                effects.drawFrame(graphics, screenX, screenY, 0, healFrame, 0);
                healFrame++;
            }
        }
        if (pendingMana > 0) {
            if (manaFrame >= effects.getFrameCount(0)) {
                pendingMana = 0;
                manaFrame = 0;
                return;
            }
            if (manaFrame == 1) {
                gameContext.world.getPlayer().mp += pendingMana;
            }
            effects.drawFrame(graphics, screenX, screenY, 1, manaFrame, 0);
            manaFrame++;
        }
    }

    public final void triggerSkillEffect(int damage) {
        if (gameContext.gameMode != 1 && activeSlot != -1) {
            int skill = skillSlots[equippedRows[activeSlot]][8];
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
            effects.drawFrame(graphics, switchX, 286, 5, switchFrame, 0);
            switchFrame = (switchFrame + 1) % effects.getFrameCount(5);
            switchX += 40;
            if (switchX > 240) {
                switchEffectActive = false;
            }
        }
    }

    // Copies the warp targets and counts them up to the first negative entry
    public final void setWarpTargets(int[] targets) {
        // targets needs at least five entries, or arraycopy throws ArrayIndexOutOfBoundsException.
        System.arraycopy(targets, 0, warpTargets, 0, warpTargets.length);
        for (int i = 0; i < warpTargets.length; i++) {
            if (warpTargets[i] >= 0) {
                // warpCount is only added to here; the confirm and cancel handlers reset it to 0.
                // Entries after the first negative one are never counted.
                warpCount++;
            }
            if (warpTargets[i] < 0) {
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
        switch (key = gameContext.input.getKey()) {
            case 16:
            case 65536:
                if (gameContext.money >= getWarpCost(warpTargets[warpSelection])) {
                    gameContext.world.pendingEvent = null;
                    GameMap.eventState = 0;
                    closeMenu();
                    GameMain.currentMap = warpTargets[warpSelection];
                    gameContext.warp();
                    // Cost is charged after the warp but before warpTargets is cleared, because
                    // getWarpCost reads the target again here; clearing first would price the trip
                    // as map 0, which costs nothing.
                    gameContext.money -= getWarpCost(warpTargets[warpSelection]);
                    for (int i = 0; i < warpTargets.length; i++) {
                        warpTargets[i] = 0;
                    }
                    warpCount = 0;
                    warpSelection = 0;
                    break;
                }
                // When money is short, the menu returns to the list and shows message 16, keeping
                // the targets.
                state = 1;
                showMessage(9, false, 16);
                break;
            case 131072:
                state = 1;
                break;
            default:
                break;
        }
        // The key is cleared on every path, so one press acts only once.
        gameContext.input.clearKey();
    }

    private void drawWarpPrompt(Graphics graphics, int x, int y, int width, int height) {
        drawDialogBox(graphics, x, y, width, height, 2);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        for (int line = 0; line < promptLines.length; line++) {
            graphics.drawString(promptLines[line], (240 - promptWidth) / 2, y + 20 + GameCanvas.fontHeight * line, 0);
        }
    }

    private void drawWarpMenu(Graphics graphics, int x, int y, int width, int height, int unused) {
        drawFrameBox(graphics, x, y, width, height + 5);
        if (!viewOnly) {
            gameContext.uiImages.draw(graphics, x + 3, y + height - gameContext.uiImages.getHeight(27) - 3 + 4, 27);
            gameContext.uiImages.draw(graphics, x + width - gameContext.uiImages.getWidth(26) - 2, y + 4 + height - gameContext.uiImages.getHeight(26) - 3, 26);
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
            if (warpTargets[i] >= 0) {
                graphics.drawString(GameMain.mapNames[warpTargets[i]], 120, y + 40 + i * GameCanvas.fontHeight, 17);
            }
        }
        drawSelectionHint(graphics, x + width / 2, y + height - 50);
    }

    private void handleWarpMenuInput() {
        int key;
        switch (key = gameContext.input.getKey()) {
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
                    buffer.append("\u82b1\u8d39").append(getWarpCost(warpTargets[warpSelection])).append("\u4f20\u9001\u81f3")
                            .append(GameMain.mapNames[warpTargets[warpSelection]]).append("\u5417\uff1f");
                    promptText = buffer.toString();
                }
                // The prompt is wrapped at 86 pixels. measurePrompt sets promptWidth, which
                // drawWarpPrompt uses to center the lines.
                promptLines = wrapText(promptText, gameContext.getCanvas().font, 86);
                measurePrompt();
                break;
            case 131072:
                gameContext.world.pendingEvent = null;
                GameMap.eventState = 0;
                warpCount = 0;
                warpSelection = 0;
                for (int i = 0; i < warpTargets.length; i++) {
                    warpTargets[i] = 0;
                }
                closeMenu();
                break;
            default:
                break;
        }
        gameContext.input.clearKey();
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
        gameContext.drawPanelBox(graphics, 0, 0, 240, 295);
        graphics.setClip(0, 0, 240, 320);
        gameContext.titleImages.draw(graphics, 120 - gameContext.titleImages.getWidth(45), 22, 45);
        gameContext.titleImages.draw(graphics, 120, 22, 46);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(gameContext.worldMapImage, 20, 53, 0);
        drawMapFrame(graphics, 20, 53, 201, 151);
        for (int map = 0; map < mapMarkerPositions.length; map++) {
            // Maps 14 and 17 never get a visited marker or a pointer. mapMarkerPositions must not
            // have more rows than visitedMaps, which has 25.
            if (visitedMaps[map] == 1 && map != 14 && map != 17) {
                gameContext.uiImages.draw(graphics, mapMarkerPositions[map][0] + 20, mapMarkerPositions[map][1] + 53, 47);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(textColor);
        graphics.drawString(GameMain.mapNames[GameMain.currentMap], 120, 246, 33);
        gameContext.uiImages.draw(graphics, 120 - gameContext.uiImages.getWidth(5) / 2, 251, 5);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(96941);
        graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 120, 285, 33);
        if (GameMain.currentMap != 14 && GameMain.currentMap != 17 && GameMain.currentMap < mapPointerPositions.length) {
            // pointer bobs by 2 pixels every 4 frames
            if (markerBlink < 4) {
                gameContext.uiImages.draw(graphics, mapPointerPositions[GameMain.currentMap][0] + 20, mapPointerPositions[GameMain.currentMap][1] + 53 + 2, 46);
            } else {
                gameContext.uiImages.draw(graphics, mapPointerPositions[GameMain.currentMap][0] + 20, mapPointerPositions[GameMain.currentMap][1] + 53, 46);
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
        for (int i = 4; i < frameIdx.length; i++) {
            if (frameIdx[i][0] != 0) {
                gameContext.applyItemBonus(frameIdx[i][1], true);
            }
        }
    }
}
