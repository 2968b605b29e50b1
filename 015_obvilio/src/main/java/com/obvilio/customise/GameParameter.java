/*
 * Holds fixed game tables as public static final arrays: integer ID lists, rows of three or four
 * integers, two six-entry number tables and the Chinese prompt and menu label strings. Nothing in
 * the class computes or changes these values.
 */
package com.obvilio.customise;

public class GameParameter {

	public static final int[] SPTID_LR = {
		25,
		26,
		27,
		94,
		28,
	};///动作组ID	

	
	/**
	 * Each of the nine rows holds three integers.
	 */
	public static final int[][] BG_POS = {
		{38,185,15},
		{38,30,90},
		{38,170,100},
		{38,20,180},
		{38,177,260},
		{39,90,40},
		{39,170,180},
		{39,80,200},
		{39,30,250},
	};///背景装饰位置	

	
	
	/**
	 * Two rows of four integers each.
	 */
	public static final int[][] ROLE_PRO = {
		{95,100,115,98},
		{96,99,116,117}};//角色属性

	
	public static final int[] ROLE_NAME = {
		101,102,103
	};//角色名字
	
	/**
	 * NUM_KIND and NUM_OFFSET both hold six entries.
	 */
	public static final int[] NUM_KIND = {
		40,50,61,72,83,40
	};//大数字的种类数
	public static final int[] NUM_OFFSET = {
		6,9,12,12,12,11
	};//大数字的坐标偏移
	
	
	public static final String[] STR_CONTENT = {
		"是否装备",
		"是否使用",
		"购买数量",
		"售卖数量",
		"是否接受任务"
	};
	/**
	 * Both menus hold seven labels and share the same labels at indices 3, 4 and 6.
	 */
	public static final String[] C_GAME_MENU = {
			"新的冒险",
			"载入回忆",
			"更多游戏",
			"声音选项",
			"帮助",
			"关于",
			"退出游戏",
		};
		
	public static final String[] C_GAME_INMENU = {
			"2元金钱",
			"2元秒杀",
			"继续冒险",
			"声音选项",
			"帮助",
			"返回主菜单",
			"退出游戏",
		};

		
}
