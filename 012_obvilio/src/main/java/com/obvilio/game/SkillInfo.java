package com.obvilio.game;

/**
 * Final data holder; its protected fields are reachable only from within this package. It holds
 * one card combination: its name in type ("单张", "对牌", ...), the point value of its main cards,
 * its card count, its power (1 plain, 2 bomb, 3 joker pair) and the hand slots of its cards.
 */
public final class SkillInfo {
    protected String type;
    protected int value;
    protected int count;
    protected int power;
    protected int[] indices;
    protected int cost;
    protected int maxLevel;
    protected int[] effects;
    protected String name;
}
