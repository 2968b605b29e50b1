package com.obvilio.game;

/**
 * Final data holder; its protected fields are reachable only from within this package.
 */
public final class SkillInfo {
    protected int type;
    protected int cost;
    protected int maxLevel;
    protected int[] effects;
    protected String name;
}
