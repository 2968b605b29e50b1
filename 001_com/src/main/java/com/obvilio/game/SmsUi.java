/*
 * Drives the in-game shop and the per-SMS paid purchases, and wires the game to an external fee
 * dialog and ad screen through listener callbacks. The shop sets a pending purchase code in
 * _curSend with smsBuy; the fee dialog then calls back pressedYesButton, feeSuccessed/feeFailed
 * and pressedContinueButton or pressedNoButton, each switching on that code. The purchase flags in
 * the static _isBuy array are loaded from the record store at construction and written back after
 * every successful fee. Purchases also set shared static game state such as DataEnemy.beishu and
 * Actor.isFly.
 */
package com.obvilio.game;

import com.obvilio.db.DataEnemy;
import com.obvilio.db.GameDB;
import com.obvilio.other.BuyEquipGoods;
import com.obvilio.other.BuyThingGoods;
import com.obvilio.other.Shop;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import melvaNia.common.FeeListener;
import melvaNia.common.ui.FeeInfoUI;
import melvaNia.common.ui.FeeInfoUIListener;
import melvaNia.common.ui.QQADUI;
import melvaNia.common.ui.QQADUIListener;
import melvaNia.qq.sms.QQSmsFeeManager;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SmsUi implements FeeListener, FeeInfoUIListener, QQADUIListener {
	GameMainLogic _gs;

	/**
	 * Pending purchase code, TIP_BUYSTART plus the tipText index, e.g. 201 for silver; every fee
	 * callback switches on it.
	 */
	public int _curSend;
	public static final int TIP_BUYSTART = 200;

	// 商店
	String[] shopName = { "双倍经验", "购买银两", "飞行权限" };
	int indexShop;

	// QQ相关功能
	private String[] tsxtString = { "虎口脱险,美式风格的动作射击过关类游戏，全新的战争体验。免费下载(不含通信费)点击下载将退出游戏。",
			"口袋马戏团，小丑不再甘愿只当一名小配角，经过一番不懈的努力，他变为城市里最出色的一颗马戏红星。免费下载(不含通信费)点击下载将退出游戏。",
			"三国英杰-火烧赤壁,系列再次冲击,绝对震撼!令你体验从未有过的爽快感!免费下载(不含通信费)点击下载将退出游戏。" };
	QQADUI qqadui;
	// 下载地址
	String url;

	private static Image[] _img=new Image[3];

	// 支付提示
	public static final String[] tipText = {
			"双倍经验，升级不再困难，需支付信息费2元，需发送1条短信，2元/条（不含通信费）。",
			"身为主角岂能为银两而发愁？立即获得5000两，并赠送顶级药品各一个。需支付信息费2元，需发送1条短信，2元/条（不含通信费）。",
			"*键飞行功能可以快速的移动。不会碰到怪物，是出门旅行必备之物。需支付信息费1元，需发送1条短信，1元/条（不含通信费）。",
			"还在为走不出去的迷宫发愁么。发送短信即可获得引路蜂，直接送你走到迷宫终点。需支付信息费2元，需发送1条短信，2元/条（不含通信费）。",
			"赠送极品套装（男主角），使你能力大大提升。需支付信息费2元，需发送1条短信，2元/条（不含通信费）。",
			"是否开启剧情，从奇妙因缘和刺激的战斗中看男主角怎样恢复六界的和平。需支付信息费4元，需发送1条短信，4元/条（不含通信费）。",
			"战斗失败，是否需要报仇雪恨，直接复活，需支付信息费1元，需发送1条短信，1元/条（不含通信费）。",
			"战斗中打不过敌人?没关系，发送短信直接胜利。需支付信息费2元，需发送1条短信，2元/条（不含通信费）。",
			"直接使队伍内的角色升3级。需支付信息费2元，需发送1条短信，2元/条（不含通信费）。",
			"恭喜您，已成功发送！", "购买失败。", "发送中" };

	public static String[] cishu = { "", "当前已发送一条，还需发送一条。" };

	public static String[] sendSuccess = { "成功发送1条，还需发送1条。", "恭喜您，已成功发送！请及时保存。" };

	/**
	 * 各项短信购买状态，下标0双倍经验（2为已购买），2飞行权限，3引路蜂，4套装
	 */
	public static byte[] _isBuy = { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static boolean isExit;

	public SmsUi(GameMainLogic gs) {
		_gs = gs;
		// Must run first, since the lines below read _isBuy; with no stored record the defaults
		// above stay, giving beishu 1.
		manageRecordDoc(0);
		DataEnemy.beishu = _isBuy[0];
		if (_isBuy[3] == 1) {
			RoleTeamData.yinLuFeng = true;
		}
		
		Actor.isFly=_isBuy[2];
		RoleActor.isBuyFly=Actor.isFly;
		
		GameInterface._paraValue = new int[1];
		for (int i = 0; i < GameInterface._paraValue.length; i++) {
			GameInterface._paraValue[i] = 0;
		}
	}



	public void draw(Graphics g, int type) {

		// 根据返回状态判断
		if (type == 0) {
			_smsUi.paint(g);
		} else if (type == 1) {
			qqadui.paint(g);
		} else if (type == 2) {
			paint_buyFinished(g);
		}
	}
	
	/**
	 * Confirmation screen shown when an already-owned item is chosen; key code 131072 returns to
	 * the shop state.
	 */
	public void paint_buyFinished(Graphics g){
		Function.drawBK(g, false, false, false, "", "");
		
		Function.draw3DString(g, shopName[indexShop] + "已开启", 160, 100, Graphics.TOP | Graphics.HCENTER,
				0xffffff, 0x0);
		// Only the third entry (flight) adds the hint to toggle it with the star key.
		if(indexShop==2){
			Function.draw3DString(g,",按*键切换。",160,120,Graphics.TOP | Graphics.HCENTER,0xffffff, 0);
		}
		
		

		Function.draw3DString(g, "返回", 320, 240, Graphics.BOTTOM | Graphics.RIGHT, 0XFFFFFF, 0x0);

		if (_gs.getCurKey() == 131072) {
			returnShop();
			Function.continuePlaySound();
		}
	}

	// 绘制商店
	public void drawShop(Graphics g) {

		Function.drawBK(g, false, false, false, "", "");
		Function.drawTitle(g, 0, new String[] { "商店" });

		g.setColor(0xffffff);
		// Entries sit 20 pixels apart from y 100, e.g. index 2 at y 140; the selected one is drawn
		// in orange.
		for (int i = 0; i < shopName.length; i++) {
			if (indexShop == i) {
				Function.draw3DString(g, shopName[i], 160, 100 + i * 20,
						Graphics.TOP | Graphics.HCENTER, 0xff7200, 0xffffff);
			} else {
				Function.draw3DString(g, shopName[i], 160, 100 + i * 20,
						Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x0);
			}

		}
		Function.draw3DString(g, "购买", 3, 240, Graphics.BOTTOM | Graphics.LEFT,
				0XFFFFFF, 0x0);
		Function.draw3DString(g, "返回", 320, 240, Graphics.BOTTOM | Graphics.RIGHT,
				0XFFFFFF, 0x0);
		Function.drawArrowUpDown(g, 160, 135 - Function.C_WORD_H / 2,
				27 * shopName.length, true, true);
	}

	// 逻辑更新
	public void updateShop() {
		// Key codes 1 and 7 move the selection and wrap around, e.g. from 0 back to the last
		// entry; 131072 leaves the shop.
		switch (_gs.getCurKey()) {
		case 1:
			indexShop--;
			if (indexShop < 0) {
				indexShop = shopName.length - 1;
			}
			break;

		case 7:
			indexShop++;
			if (indexShop > shopName.length - 1) {
				indexShop = 0;
			}
			break;

		case 131072:
			returnPlaying();
			break;

		case 4: // 确定
		case 65536:
			switch (indexShop) {// 在indexShop选择购买

						case 0:
							// Double experience counts as owned at 2 rather than 1, because its
							// flag also holds the experience multiplier copied to
							// DataEnemy.beishu.
							if (_isBuy[indexShop] == 2) {
								GameMainLogic.drawType=2;
								_gs._state=333;
							} else {
								smsBuy(indexShop, 320, 240, "", 1);
							}
							

							break;
						case 1:
							smsBuy(indexShop, 320, 240, "", 1);
							break;
						case 2:
							if (_isBuy[indexShop] == 1) {
								GameMainLogic.drawType=2;
								_gs._state=333;
							} else {
								smsBuy(indexShop, 320, 240, "", 1);
							}
							

							break;
						case 3:
							// 购买传送蜂，若已经购买过则不再购买
							if (_isBuy[indexShop] == 1) {
								GameMainLogic.drawType=2;
								_gs._state=333;
							} else {
								smsBuy(indexShop, 320, 240, "", 1);
							}
							break;
						case 4:
							// 购买套装
							if (_isBuy[indexShop] == 1) {
								GameMainLogic.drawType=2;
								_gs._state=333;
							} else {
								smsBuy(indexShop, 320, 240, "", 1);
							}
							break;
						case 5:
							// 一键升级
							if (RoleTeamData.getInstance().getRoleData(0)
									.getLevel() < 60) {
								smsBuy(8, 320, 240, "", 1);
							} else if (RoleTeamData.getInstance().getRoleData(0)
									.getLevel() >= 60) {
								GameMainLogic.drawType=2;
								_gs._state=333;
							}
							break;
					}
			break;

		default:
			break;
		}

		// Clears the key after any branch so a single press is not handled again on the next
		// update.
		_gs.resetCurKey();
	}

	// 平台为QQ时进入游戏的链接
	public void platQQGame() {
		// 链接的网页地址
		url = ((MIDlet) _gs._midlet).getAppProperty("QQGameUrl");
		try {
			((MIDlet) _gs._midlet).platformRequest(url);
		} catch (Exception e) {

		}
	}

	// 初始化平台相关文本信息
	public void initQQGame(int style) {

		for (int i = 0; i < 3; i++) {
			// The three images, read by index from one resource file, become the ad screen's
			// pictures, one for each entry in tsxtString.
			_img[i]=StreamReader.loadPng("/res/logo1.bin",i);
		}

		qqadui = null;
		// A new ad screen of 320 by 240 is built on each call, replacing the previous one.
		qqadui = new QQADUI(_gs._midlet, this, Font.getFont(0, 0,
				Font.SIZE_SMALL), 320, 240);

		qqadui.initUi(tsxtString, _img, style);
		qqadui.setPicAndContPos(40, 140, 0);
		qqadui.setPalette(0xffffff, 0, 0, 0);

	}

	// 进入短信付费
	public void smsBuy(int buyType, int width, int height, String msgs,
			int type) {
		// Builds a new fee dialog on each purchase; the texts passed are the offer plus msgs, the
		// sending text (last tipText entry), sendSuccess[type] and the failure text
		// (second-to-last entry).
		_smsUi = null;
		// 短信付费
		_smsUi = new FeeInfoUI(SmsUi.this, Font.getFont(0, 0, Font.SIZE_SMALL));
		_smsUi.setUIRect(0, 0, width, height, 5, 5);

		_smsUi.setUIText(tipText[buyType] + msgs,
				tipText[tipText.length - 1], sendSuccess[type],
				tipText[tipText.length - 2]);
		_gs._state = 333;
		// drawType 0 matches the fee-dialog branch of draw.
		GameMainLogic.drawType = 0;
		// For example, the level-up entry passes buyType 8, so _curSend becomes 208 and a
		// successful fee calls addThreeLevel.
		_curSend = buyType + TIP_BUYSTART;
	}

	// 给予金钱和物品
	public void getMoneyAndGoods() {
		RoleTeamData instance = RoleTeamData.getInstance();
		// Counts silver purchases in the team data; the 5000 silver is added directly and the
		// bonus goods come from the shop's price-goods routine.
		RoleTeamData.moneyNum++;
		instance.increaseMoney(5000);

		BuyThingGoods buyThingGoods = new BuyThingGoods();
		Shop shop = new Shop(buyThingGoods);
		shop.getPriceGoods();

		instance.saveGood();
	}

	// 给予装备
	public void getEquip() {
		RoleTeamData instance = RoleTeamData.getInstance();

		BuyEquipGoods buyEquipGoods = new BuyEquipGoods();
		RoleTeamData.equipNum++;

		Shop shop = new Shop(buyEquipGoods);
		shop.getEquip();

		instance.saveGood();
	}

	// 短信付费成功
	public void feeSuccessed(int code, String msg) {
		switch (_curSend) {
		case TIP_BUYSTART: // 双倍经验
			// Storing 2 marks the purchase and doubles the multiplier at once, since the same
			// value feeds the experience calculation.
			_isBuy[_curSend - TIP_BUYSTART] = 2;// 已购买
			DataEnemy.beishu = 2;// 更新缓存的BEISHU,统一经验的更新

			// 购买经验成功之后，立即加载档数据
			GameDB.loadDataSecond();
			break;
		case TIP_BUYSTART + 1: // 银两
			getMoneyAndGoods();
			break;
		case TIP_BUYSTART + 2: // 飞行

			_isBuy[_curSend - TIP_BUYSTART] = 1;
			Actor.isFly = 1;
			RoleActor.isBuyFly = 1;
			break;
		case TIP_BUYSTART + 3: // 传送蜂
			RoleTeamData instance1 = RoleTeamData.getInstance();
			GameMainLogic.huoDeYinLuFeng = true;
			RoleTeamData.yinLuFeng = true;
			instance1.addYinLuFeng();
			instance1.saveGood();
			_isBuy[_curSend - TIP_BUYSTART] = 1;
			break;
		case TIP_BUYSTART + 4: // 套装
			getEquip();
			_isBuy[_curSend - TIP_BUYSTART] = 1;
			break;
		case TIP_BUYSTART + 5: // 剧情
			// The story entry counts successful fees instead of storing a fixed flag.
			_isBuy[_curSend - TIP_BUYSTART]++;
			break;
		case TIP_BUYSTART + 6:
			_isBuy[_curSend - TIP_BUYSTART] = 1;
			break;
		case TIP_BUYSTART + 7:
			_isBuy[_curSend - TIP_BUYSTART] = 1;
			break;
		case TIP_BUYSTART + 8:
			addThreeLevel();
			break;

		}
		// Runs after every successful code so the updated flags survive a restart, then the dialog
		// shows its success face.
		manageRecordDoc(1);
		_smsUi.requestDisplaySuccessFace(msg);
		
	}

	// 短信付费失败
	public void feeFailed(int code, String msg) {
		_smsUi.requestDisplayFailFace(msg);
	}

	// 接收网络内容时调用，获取网络内容
	public void receivedContent(int code, String content) {

	}

	// 智能付费中用户点击是时调用
	public void pressedYesButton() {
		// Starts the SMS fee request for the pending code, passing the price in yuan (2, 2, 1, 4,
		// 1) and a fee code; other pending codes start no request here.
		switch (_curSend) {

		case TIP_BUYSTART: // 双倍经验
			QQSmsFeeManager.openSMSFee(_gs._midlet, 2, "10600000000000", "FEE_CODE_1",
					this);
			break;
		case TIP_BUYSTART + 1: // 银两
			QQSmsFeeManager.openSMSFee(_gs._midlet, 2, "10600000000000", "FEE_CODE_2",
					this);

			break;
		case TIP_BUYSTART + 2: // 飞行
			QQSmsFeeManager.openSMSFee(_gs._midlet, 1, "10600000000000", "FEE_CODE_5",
					this);

			break;

		case TIP_BUYSTART + 5: // 剧情
			QQSmsFeeManager.openSMSFee(_gs._midlet, 4, "10600000000000", "FEE_CODE_3",
					this);
			break;

		case TIP_BUYSTART + 6: // 自动战斗
			QQSmsFeeManager.openSMSFee(_gs._midlet, 1, "10600000000000", "FEE_CODE_4",
					this);
			break;
		}
	}

	// 点击智能付费窗口不付费时调用
	public void pressedNoButton() {
		// Cancelling a shop purchase returns to the shop; cancelling the story goes to the menu
		// and disposes the battle scene; cancelling a revive ends the battle; cancelling the
		// instant win resumes normal battle.
		switch (_curSend) {
		case TIP_BUYSTART: // 双倍经验
		case TIP_BUYSTART + 1: // 银两
		case TIP_BUYSTART + 2: // 飞行
		case TIP_BUYSTART + 3: // 传送蜂
		case TIP_BUYSTART + 4: // 套装
		case TIP_BUYSTART + 8:// 升级
			returnShop();
			break;
		case TIP_BUYSTART + 5:
			returnMenu();
			
			GameMainLogic.getBattleScene().dispose();
			break;

		case TIP_BUYSTART + 6:// 自动战斗
			GameMainLogic.getBattleScene().gameOver();
			break;
		case TIP_BUYSTART + 7://秒杀失败
			// 回复到普通攻击状态
			_gs.recoverToBattle();
			break;
		}
		GameMainLogic.drawType=10;
		Function.continuePlaySound();
	}

	private void returnPlaying() {
		GameMainLogic gs = GameMainLogic.getInstance();

		gs.changeToWorldScene();
	}

	private void returnShop() {
		GameMainLogic gs = GameMainLogic.getInstance();

		gs._state = 444;
	}

	private void returnMenu() {
		_gs.changeToInterface(2);
		Function.stopSound();
	}

	/**
	 * 按键状态转换，无对应按键时返回-100000。
	 */
	public int getKeyStatus() {
		// Maps raw key codes to 0..5 for the fee dialog, e.g. 65536 gives 0 and 131072 gives 1;
		// any other code yields -100000.
		int curKey = _gs.getCurKey();
		int keyType = -10;
		switch (curKey) {
		case 65536:
			keyType = 0;
			break;
		case 131072:
			keyType = 1;
			break;
		case 1:
			keyType = 2;
			break;
		case 7:
			keyType = 3;
			break;
		case 3:
			keyType = 4;
			break;
		case 5:
			System.out.println(curKey);
			keyType = 5;
			break;
		default:
			keyType = -100000;
		}
		return keyType;
	}

	/**
	 * 清除上次按键缓存。
	 */
	public void clearKeyStatus() {
		_gs.resetCurKey();
	}

	public static void manageRecordDoc(int type) {

		try {
			// Type 0 loads the first record into _isBuy; type 1 overwrites that record, or adds
			// one when the store is empty. Errors are swallowed, leaving _isBuy as it was.
			RecordStore _rd = RecordStore.openRecordStore("xianjianrpg",
					true);
			RecordEnumeration re = _rd
					.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				int id = re.nextRecordId();
				if (type == 0) {
					_isBuy = _rd.getRecord(id);
				} else if (type == 1) {
					_rd.setRecord(id, _isBuy, 0, _isBuy.length);
				}
			} else if (type == 1) {
				_rd.addRecord(_isBuy, 0, _isBuy.length);
			}
			re.destroy();
			_rd.closeRecordStore();

		} catch (Exception e) {

		}
	}

	public FeeInfoUI _smsUi;

	public void drawBackGround(Graphics g) {
		// 绘制当前场景

		g.setClip(0, 0, 320, 240);
		Function.drawBK(g, false, false, false, "", "");
		g.setClip(0, 0, 320, 240);

	}

	public void pressedExitButton() {
		// Quits the application when isExit is set, otherwise returns to interface 2; either way
		// the ad images are released.
		if (isExit) {
			((MIDlet) _gs._midlet).notifyDestroyed();
		} else {
			_gs.changeToInterface(2);
		}
		for (int i = 0; i < 3; i++) {
			_img[i]=null;
		}
	}

	public int getPlatformType() {
		return 0;
	}

	private final void addThreeLevel() {

		// Each team member gains three levels via addThreeLevel(3).
		for (int i = 0; i < RoleTeamData.getInstance().getRoleNumber(); i++) {
			RoleTeamData.getInstance().getRoleData(i).addThreeLevel(3);
		}
	}

	public void pressedContinueButton(boolean isPass) {
		// isPass true routes by purchase: shop items open interface 25, the story returns to the
		// world, a revive restores life in battle, and the instant win calls miaoSha; false only
		// resets the dialog.
		if (isPass) {
			switch (_curSend) {
			case TIP_BUYSTART: // 双倍经验
			case TIP_BUYSTART + 1: // 银两
			case TIP_BUYSTART + 2: // 飞行
			case TIP_BUYSTART + 3: // 传送蜂
			case TIP_BUYSTART + 4: // 套装
			case TIP_BUYSTART + 8:
				GameMainLogic.drawType=10;
				GameMainLogic.getInstance().changeToInterface(25);
				break;			
			case TIP_BUYSTART + 5: // 剧情
				GameMainLogic.drawType=10;
				returnPlaying();
				break;
			case TIP_BUYSTART + 6: // 自动战斗
				GameMainLogic.drawType=10;
				BattleScene battle = BattleScene.getBattleInstance();
				battle.roalResetLife();
				break;
			case TIP_BUYSTART + 7:// 秒杀
				GameMainLogic.drawType=10;
				BattleScene battleScene=BattleScene.getBattleInstance();
				battleScene.miaoSha();
				break;
			}

		} else {
			_smsUi.reset();
		}

		Function.continuePlaySound();
		_gs.resetCurKey();

	}

}
