package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import javax.microedition.lcdui.Graphics;

/**
 * The player's battle unit: one party member (an Effect of GameData) in a battle slot. On its turn
 * the player points at a command with the arrows (up attack, left skill, down item, right flee)
 * and confirms it with '5', fire or the left soft key. A boss can't be fled.
 */
public class ItemCard extends BattleUnit {
    private static boolean enabled = true;
    private static int selection;
    private Effect member;
    private int memberIndex;
    private boolean escapable;

    public ItemCard(BattleScene canvas) {
        super(canvas);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void resetSelection() {
        selection = 0;
        enabled = true;
    }

    /** Binds party member index to battle slot slot, standing left of the enemies; a battle without a boss may be fled. */
    public void configure(int index, int slot, boolean escapable) {
        this.memberIndex = index;
        this.escapable = escapable;
        this.member = GameData.getInstance().getMember(index);
        this.info = com.obvilio.db.GameDatabase.getInstance().loadRecord(index);
        this.actorType = index;
        this.animator = EngineContext.load(this.actorType, 2);
        this.maxHp = member.getStats()[4];
        this.hp = Math.max(1, member.getHp());
        this.maxMp = member.getStats()[6];
        this.mp = member.getMp();
        this.maxRage = 100;
        this.rage = member.getGauge();
        this.attackPower = member.getStats()[1];
        this.knockback = this.attackPower;
        this.defense = member.getStats()[2];
        BalanceTable table = BalanceTable.getInstance();
        this.statusCode = table.getDrop(0);
        this.speed = table.getChance(0);
        this.weight = table.getChanceComplement(0);
        this.armor = table.getReward(0);
        this.level = member.getLevel();
        this.enterSpawn(new int[] { 40, 90 + slot * 40, 0 });
    }

    public void setSlot(int id) {
        this.id = id;
    }

    /** The command the player points at, which the battle panel shows. */
    public int getSlotIndex() {
        return selection;
    }

    public String getName() {
        String name = memberIndex == 0 ? GameConfig.heroName : GameConfig.partnerName;
        return name == null || name.length() < 2 ? "??" : name;
    }

    /** Hands HP and MP back to the member after the battle. */
    public void release() {
        if (member != null) {
            member.setHp(Math.max(0, hp));
            member.setMp(mp);
        }
    }

    public void resetItem() {
        release();
        member = null;
        animator = null;
        info = null;
    }

    /** The player's turn: waits for a command. */
    protected void onStop() {
        if (this.isFrozen()) {
            this.notifyBattleStep();
            return;
        }
        MainCanvas screen = MainCanvas.getInstance();
        if (!enabled) {
            // a key held from outside the player's turn is dropped
            screen.clearKeyState();
            enabled = true;
            return;
        }
        int key = screen.getKeyState();
        switch (key) {
            case 1:
            case 3:
            case 7:
            case 5:
                selection = key == 1 ? 0 : key == 3 ? 1 : key == 7 ? 2 : 3;
                screen.clearKeyState();
                return;
            case 4:
            case 65536:
                screen.clearKeyState();
                this.clearSlots(); // the command gathers its own side's targets, as Unit's turn does
                if (selection == 0) {
                    this.captureParams();
                } else if (!this.useCommand()) {
                    return;
                }
                this.notifyBattleStep();
                return;
            default:
                return;
        }
    }

    /** Skill, item or flee; false when the member has no skill or no battle item to use. */
    private boolean useCommand() {
        GameData data = GameData.getInstance();
        switch (selection) {
            case 1:
                byte[][] skills = data.getUnits();
                if (skills.length == 0 || mp < com.obvilio.db.GameDatabase.getInstance().getSkillInfo(skills[0][0]).getMpCost()) {
                    return false;
                }
                this.applyItem(skills[0][0], 0);
                return true;
            case 2:
                byte[][] bag = data.getBagItems();
                if (bag.length == 0) {
                    return false;
                }
                this.applySkill(bag[0][0]);
                data.addItems(bag[0][0], -1);
                return true;
            default:
                if (escapable) {
                    battle.openSummary();
                }
                return false;
        }
    }

    public void tickActive() {
        this.params[2] = 1;
    }

    public void tickIdle() {
        this.velX = -this.getAttackX() / 3;
        this.velY = -this.getAttackY() / 3;
        this.timer = 3;
    }

    protected int getWidth() { return this.posX - 25600; }
    protected int getHeight() { return this.posY + 12800; }
    protected int getAttackX() { return this.posX - 5120; }
    protected int getAttackY() { return this.posY; }
    protected int getHitX() { return this.posY - 25600; }
    protected int getHitY() { return this.posX + 25600; }
    protected int computeAttackSpread() { return 0; }
    protected void onAttackStart() { this.memberCount = this.battle.collectAvailableTowers(this.members); }
    protected void onSkillStart() { this.memberCount = this.battle.collectReadyMonsters(this.members); }
    protected void onEnterRecover() { this.velX = 0; this.velY = 0; }
    protected void onLoadAssets() { this.params[0] = 5; }
    protected void onFrameTick() { }
    protected void drawExtra(Graphics g) { }
    protected boolean hasSpecialState() { return false; }
    protected boolean isHurt() { return true; }
    protected int getScoreValue() { return 0; }
    protected int getExpValue() { return 0; }
    protected int[] getDropList() { return null; }
    protected boolean isBoss() { return false; }

    /** The experience won, as the score dialog shows it: level, max HP, max MP and attack before and after. */
    protected String[][] getDialogLines(int exp) {
        if (member == null) {
            return null;
        }
        String[] lines = new String[9];
        lines[0] = getName() + " +" + exp;
        for (int pass = 0; pass < 2; ++pass) {
            int[] stats = member.getStats();
            int[] shown = { member.getLevel(), stats[4], stats[6], stats[1] };
            for (int i = 0; i < 4; ++i) {
                lines[1 + pass * 4 + i] = "" + shown[i];
            }
            member.addExperience(pass == 0 ? exp : 0);
        }
        return new String[][] { lines };
    }

    protected void onCleanup() { this.battle.setModeOne(); }
    public boolean shouldRecover() { return false; }
    protected boolean canRetaliate() { return false; }
    public void onDefeatTick() { }
    boolean canUseSkill(int armor) { return false; }
    protected void renderBody(Graphics g, int x, int y) { }
    protected void onBuffExpire(int buff) { }
}
