package com.obvilio.customise;

/**
 * 游戏中整数以及字符串参数部分
 */
public class GameParameter {

	/** 道具列表界面中道具分类名 子标题 ID **/
	public static final int SPTID_LR[] = {25,26,27,94,28};
	
	/** 背景位置 标题 ID **/
	public static final int BG_POS[][] = {
		{38,185,15},//标题ID、X、Y
		{38,30,90},//标题ID、X、Y
		{38,170,100},//标题ID、X、Y
		{38,20,180},//标题ID、X、Y
		{38,177,260},//标题ID、X、Y
		
		{39,90,40},//标题ID、X、Y
		{39,170,180},//标题ID、X、Y
		{39,80,200},//标题ID、X、Y
		{39,30,250}//标题ID、X、Y
	};
	
	/** 角色属性范围 标题 ID **/
	public static final int ROLE_PRO[][] = {
		{95,100,115,98},//第一部分
		{96,99,116,117}//第二部分
	};
	
	/** 玩家信息界面中 状态栏名 标题 ID **/
	public static final int ROLE_NAME[] = {
		101,102,103
	};
	
	/** 数字列表中数字种类 **/
	public static final int NUM_KIND[] = {40,50,61,72,83,40};
	/** 数字列表偏移量 **/
	public static final int NUM_OFFSET[] = {6,9,12,12,12,11};
	
	/** 商店中提示信息 */
	public static final String STR_CONTENT[] = {"Xác nhận trang bị","Xác nhận sử dụng","Số lượng mua ","Số lượng bán ","Xác nhận tiếp nhận nhiệm vụ"};
	 
	/** 菜单文字 **/
	public static final String C_GAME_MENU[] = {"Chơi mới","Lưu trữ","Vào mạng","Âm nhạc","Trợ giúp","Thông tin","Thoát"};
	/**
	 * In-game menu labels in display order. Music, help and exit sit at indexes 3, 4 and 6, the
	 * same positions they have in C_GAME_MENU.
	 */
	public static final String C_GAME_INMENU[] = {"2 đồng tiền vàng","2 đồng chết ngay lập tức","Tiếp tục","Âm nhạc","Trợ giúp","Menu chính","Thoát"};
}
