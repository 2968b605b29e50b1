package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import javax.microedition.lcdui.Graphics;

/**
 * The player's battle unit: one party member (an Effect of GameData) in a battle slot. On its turn
 * the player picks the action while input is enabled: '5' or fire attacks, '1' uses the first
 * skill of the member's item slots, '3' guards; with auto play it attacks at once.
 */
public class ItemCard extends BattleUnit {
    private static boolean enabled = true;
    private static int selection;
    private Effect member;
    private int memberIndex;
    private int slotIndex;
    private boolean auto;

    public ItemCard(GameCanvas2 canvas) {
        super(canvas);
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void resetSelection() {
        selection = 0;
        enabled = true;
    }

    /** Binds party member index to battle slot slot, standing left of the enemies. */
    public void configure(int index, int slot, boolean auto) {
        this.memberIndex = index;
        this.slotIndex = slot;
        this.auto = auto;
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
        this.attackPower = member.getStats()[0];
        this.defense = member.getStats()[1];
        this.speed = member.getStats()[2];
        this.level = member.getLevel();
        this.enterSpawn(new int[] { 40, 90 + slot * 40, 0 });
    }

    public void setSlot(int id) {
        this.id = id;
    }

    public int getSlotIndex() {
        return slotIndex;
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

    /** The player's turn: waits for a key unless auto play is on. */
    protected void onStop() {
        if (this.isFrozen()) {
            this.notifyBattleStep();
            return;
        }
        GameScreen2 screen = GameScreen2.getInstance();
        int key = auto ? 4 : enabled ? screen.getKeyState() : 16;
        switch (key) {
            case 4:
            case 65536:
                selection = 0;
                this.beginDelay();
                break;
            case 0:
                selection = 1;
                int[] items = member.getItemIds();
                if (items[0] >= 0) {
                    this.applySkill(items[0]);
                } else {
                    this.beginDelay();
                }
                break;
            case 2:
                selection = 2;
                this.enterBlock();
                break;
            default:
                return;
        }
        screen.clearKeyState();
        this.notifyBattleStep();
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
    protected void onAttackStart() { }
    protected void onSkillStart() { }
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

    /** The member's experience after the battle, as the lines the battle shows. */
    protected String[][] getDialogLines(int exp) {
        if (member == null) {
            return new String[][] { { "" } };
        }
        int before = member.getLevel();
        member.addExperience(exp);
        String line = getName() + " +" + exp;
        if (member.getLevel() > before) {
            line = line + " Lv" + member.getLevel();
        }
        return new String[][] { { line } };
    }

    protected void onCleanup() { }
    public boolean shouldRecover() { return false; }
    protected boolean canRetaliate() { return false; }
    public void onDefeatTick() { }
    boolean canUseSkill(int skill) { return mp > 0; }
    protected void renderBody(Graphics g, int x, int y) { }
    protected void onBuffExpire(int buff) { }
}
