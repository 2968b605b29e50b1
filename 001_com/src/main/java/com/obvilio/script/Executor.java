/*
 * Gives scripts one interface for loading resources, jumping to labels, actor and game commands,
 * key input and drawing. Subclasses supply the abstract hooks for action changes, speech,
 * messages, questions, results and dialog or word completion. Every other hook has a default body,
 * and completion and state queries return fixed values. Drawing goes to the Graphics given at
 * construction. Jumps, key input and party changes go to the ScriptDriver, GameMainLogic and
 * RoleTeamData singletons, so those effects reach beyond this object.
 */
package com.obvilio.script;

import com.obvilio.engine.Animation;
import com.obvilio.engine.SptSet;
import com.obvilio.game.Actor;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.RoleTeamData;
import com.obvilio.game.ScriptDriver;
import com.obvilio.util.StreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *  用来管理所有动作的执行.
 *  它的子类为具体情景相关的动画执行动作.
 */
public abstract class Executor
{
	/**
	 * This is set only in the constructor, so every graphics wrapper and getGh use the same target
	 * for the executor's lifetime.
	 */
	private Graphics _gh ;

	public Executor(Graphics gh)
	{
		_gh = gh ;
	}

	//////////////////////////////////////////////////////
	//系统函数

	//获取字符串
	public String loadString(String img, int len)
	{
		// The name and length reach StreamReader unchanged, and its result is returned as is.
		return StreamReader.loadString(img, len) ;
	}

	//获取图片
	public Image loadImage(String img, int len)
	{
		return StreamReader.loadPng(img, len) ;
	}

	//动画序列
	public Animation loadAnim(int index)
	{
		// loadSpt below passes the same second argument, 2, to SptSet.load.
		return (Animation.load(index, 2)) ;
	}

	//精灵序列
	public SptSet loadSpt(int index)
	{
		return (SptSet.load(index, 2)) ;
	}

	//读活动池
	public void loadActorPool(int len, int poolId)
	{

	}

	//跳转到指定标签
	public void jump(int label)
	{
		// The executor keeps no script position itself, so the jump acts on whatever script the
		// shared ScriptDriver is running.
		ScriptDriver.getInstance().jump(label) ;
	}

	//////////////////////////////////////////////////////
	//活动函数

	//得到一个活动
	public Actor getActiveActor(int actorId)
	{
		return(null) ;
	}

	//活动池中抽取一个活动对象
	public Actor fetchActorFromPool(int poolId)
	{
		return(null) ;
	}

	//初始化动画
	public void actorInit(int complex, int posx, int posy, int layer)
	{
	}

	//激活复杂动画
	public void actorActive(int complex)
	{
	}

	//令一个复杂的动画活动不再活动
	public void actorDisActive(int complex, int pool)
	{
	}

	//改变活动的当前动画
	public abstract void actorChangeAction(int complex, int action, int delay) ;

	//设置活动是否有效
	public void actorValidFlag(int complex, int valid)
	{
	}

	//某活动走动
	public void actorWalkTo(int complex, int targetX, int targerY)
	{
	}

	//某活动走动(目标坐标是相对偏移)
	public void actorWalkToOffset(int complex, int offX, int offY)
	{
	}

	//某活动显示表情
	public void actorShowExpression(int complex, int expressionId)
	{
	}

	//一般函数

	/*
	*  开启某个类动态活动(动态类指动画和活动合成的活动，但不加载活动数据)
	*  @complex 类的标识
	*  @posX 初始位置
	*  @posY 初始位置
	*  @actorType 活动类型
	*  @pal 调色板
	*/
	public void createDynamicActor(int complex, int posX, int posY, int actorType, int pal)
	{
	}

	/*
	*  开启某个类动态活动(非动态类指动画和活动合成的活动，但不加载活动数据)
	*  @complex 类的标识
	*  @posX 初始位置
	*  @posY 初始位置
	*  @actorType 活动类型
	*  @pal 调色板
	*/
	public void createUndynamicActor(int complex, int posX, int posY, int actorType, int pal)
	{
	}

	/*
	*  缓冲移动
	*  @complex 类的标识
	*  @targetX 目标位置
	*  @targetY 目标位置
	*  @steps 移动所需步数
	*/
	public void actorMove(int complex, int targetX, int targetY, int steps)
	{
	}

	/*
	*  速度运动
	*  @complex 类的标识
	*
	*  @targetX 目标位置
	*  @targetY 目标位置
	*  @steps 移动所需步数
	*/
	public void actorBlinkMove(int complex, int targetX, int targetY, int steps)
	{
	}

	//活动特效
	public void actorDrawEffect()
	{
	}

	/*
	* 缓冲追踪移动
	* @param complex 标识
	*/
	public void actorMoveTrace(int complex, int i, int j, int k)
	{
	}

	/*
	* 活动抖动
	*/
	public void actorShake(int i, int j, int k, int l)
	{
	}

	//无效所有类活动
	public void actorDisActive()
	{
	}

	/*
	*  根据索引是否完成某个活动的走动
	*/
	public boolean actorIsFinishWalk(int complex)
	{
		// With no override, a walk reads as already finished.
		return(true) ;
	}

	/*
	* 设定指定索引的速度
	*/
	public void actorSetSpeed(int complex, int speedx, int speedy)
	{
	}

	/*
	* 设定指定索引的状态
	*/
	public void actorSetState(int i, int state)
	{
	}

	/*
	* 根据索引得到某个活动的行为
	*/
	public void actorAi(int complex)
	{
	}

	/*
	* 设定指定索引的步进
	*/
	public void actorStep(int complex)
	{
	}

	public void actorNextFrame(int complex)
	{
	}

	/*
	* 根据某个活动的移动
	*/
	public void actorWalk(int complex, int targetX, int targetY)
	{
	}

	public void actorStop(int complex)
	{
	}

	/*
	*  活动说话
	*/
	public abstract void actorSpeaker(int complex,
									  String info,
									  int gravity,
									  int stay) ;

	/*
	*  活动停留
	*/
	public abstract boolean isFinishWord() ;

	/*
	* 根据活动标识找到指定活动
	*/
	public void actorTransfer(int actor, int targetX, int targetY, int stardandY)
	{
	}

	/*
	*  活动的动作是否结束
	*/
	public boolean actorIsActionEnd(int complex)
	{
		// With no override, the current action reads as ended.
		return(true) ;
	}

	/*
	*  根据标识获得活动的X坐标
	*/
	public int actorGetPositionX(int complex)
	{
		// Both position getters give 0 unless overridden, and so do the state, action, HP and
		// power getters below.
		return(0) ;
	}

	/*
	*  根据标识获得活动的Y坐标
	*/
	public int actorGetPositionY(int complex)
	{
		return(0) ;
	}

	/*
	*  获得活动的状态
	*/
	public int actorGetState(int i)
	{
		return(0) ;
	}

	/*
	*  根据标识获得活动的当前动作
	*/
	public int actorGetCurAction(int complex)
	{
		return(0) ;
	}

	/*
	*  获得活动的血
	*/
	public int actorGetHP(int complex)
	{
		return(0) ;
	}

	/*
	*  获得活动的法力
	*/
	public int actorGetPower(int complex)
	{
		return(0) ;
	}

	/*
	*  改变活动的血
	*/
	public int actorSetHP(int complex, int hp)
	{
		return(0) ;
	}

	/*
	*  改变活动的法力
	*/
	public void actorSetPower(int complex, int power)
	{
	}

	/*
	* 根据标识找到指定活动
	*/
	public void actorSetFocus(int complex)
	{
	}

	/*
	*  开启活动的AI
	*/
	public void actorEnableAi(int complex)
	{
	}

	/*
	*  关闭活动的AI
	*/
	public void actorUnableAi(int complex)
	{
	}

	/*
	*  设置活动的坐标
	*/
	public void actorSetPos(int complex, int targetX, int targetY)
	{
	}

	/*
	* 根据标识偏移活动的坐标
	*/
	public void actorSetPosOffset(int complex, int base)
	{
	}

	/*
	* 两个活动是否碰撞
	*/
	public boolean actorCollide(int complex1, int complex2)
	{
		// With no override, no two actors ever collide.
		return(false) ;
	}

	/*
	*  活动是否到达终点
	*/
	public boolean actorIsFinishMove(int complex)
	{
		// With no override, a move reads as finished at once.
		return(true) ;
	}

	/*
	*  活动完成显示信息
	*/
	public abstract boolean isFinishDialog() ;

	/*
	* 特殊处理
	*/
	public void specialHandle(int frame, int style, int cx, int cy, int fadeStyle)
	{
	}

	/*
	* 是否获得活动被击到
	*/
	public boolean isDied()
	{
		return(false) ;
	}

	/////////////////////////////////////////////////////
	//游戏函数

	//活动完成
	public boolean gameIsAllRoleFinishWalk()
	{
		// With no override, the team walk reads as done and isSpecialHandleFinish reads as
		// finished.
		return(true) ;
	}

	public void gameMouse(String info)
	{
	}

	public boolean isSpecialHandleFinish()
	{
		return(true) ;
	}

	//人物入场，将动画与活动合成在一起
	public void gameCreatAllRole()
	{
	}

	//根据battlesack队伍人物入场
	public void gameTeamIn()
	{
	}

	//其它

	//销毁所有人物
	public void disposeAllRole()
	{
	}

	//显示一条信息
	public abstract void messageBox(String info) ;

	//重新设置游戏
	public void gameReset()
	{
	}

	//恢复场景
	public void gameRestHandle()
	{
	}

	//播放声音
	public void playSound(int soundId)
	{
	}

	//停止当前所有声音
	public void stopSound()
	{
	}

	//显示持续动画
	public void showSpecialWord(int starty, String desc, int endy, int stayTime)
	{
	}

	//增加物品特效
	public void IncreaseThing(int id, int from, int to)
	{
	}

	//消除物品特效
	public void DisposeThing(int pos, int thingId, int imgId)
	{
	}

	//加载特效
	public void OpenWeather(int kind, int effect)
	{
	}

	//关闭当前场景特效
	public void CloseWeather()
	{
	}

	//开始计时器
	public void OpenClock()
	{
	}

	//关闭计时器
	public void CloseClock()
	{
	}

	//设置计时器
	public void SetTime(int gameFps)
	{
	}

	//游戏开始
	public void gameStart()
	{
	}

	//游戏结束
	public void gameOver()
	{
	}

	//游戏赢了
	public void gameWin()
	{
	}

	//技能得分
	public void gamePassLevel(int i, int j, int k)
	{
	}

	//状态改变
	public void gameChangeState(int i)
	{
	}

	//直接载入地图及NPC资源
	public void gameLoadLevel(int index)
	{
	}

	//释放根据详细地图加载的图片
	public void gameDisposeLevel(int judge)
	{
	}

	//摄象机
	public int GameGetCameraX()
	{
		return(0) ;
	}

	public int GameGetCameraY()
	{
		return(0) ;
	}

	public int GameGetCameraW()
	{
		return(0) ;
	}

	public int GameGetCameraH()
	{
		return(0) ;
	}

	public void GameLockCamera(int xpos, int ypos)
	{
	}

	public void GameUnLockCamera()
	{
	}

	public boolean GameIsStableCamera()
	{
		// With no override, the camera reads as stable.
		return(true) ;
	}

	//系统响应
	public abstract int gameResult() ;

	public abstract void gameQuestion(String info, String select_00, String select_01) ;

	//游戏店铺开始
	public void gameOpenShop(int shopId)
	{
	}

	//屏幕淡入
	public void GameScreenFadeIn()
	{
	}

	//屏幕淡出
	public void GameScreenFadeOut()
	{
	}

	//屏幕开始颜色
	public void GameScreenShadeStart(int shadeid)
	{
	}

	//屏幕颜色淡出
	public void GameScreenShadeclear()
	{
	}

	//屏幕颤抖
	public void GameScreenVibrate(int speed)
	{
	}

	//更改数据脚本
	public void GameSetScenario(int speed, int times)
	{
	}

	//变化成员
	public void GameChangeMember(int way, int id)
	{
		// Membership changes land in the shared RoleTeamData, so they last beyond this executor.
		RoleTeamData roleData = RoleTeamData.getInstance() ;
		//0为 出去
		//非0为入团队		
		if(way == 0)
		{
			roleData.delMember(id) ;
		}
		else
		{
			roleData.addMember(id) ;
			//按主角等级设置该角色的等级和装备
			switch(id)
			{
				case 1 : //获取景嫣
					// The level is copied from role 0 at this moment. A later level change of role
					// 0 is not followed here.
					roleData.getRoleData(id).setLevel(roleData.getRoleData(0).getLevel()) ;
					int lev = roleData.getRoleData(0).getLevel() ;
					// Source slots run from 4 to 8 inclusive, five in all, and lev picks the
					// equipment for that level.
					for(int i = 4 ; i <= 8 ; i++)
					{
						int eqId = roleData.getRoleData(id).getCurLevelEquip(lev, i) ;
						// An id of 0 or below means no item for that slot, so the role's position
						// is left as it was.
						if(eqId > 0)
						{
							// The lookup uses source slot i, but the target is remapped: 4 goes to
							// 0, 5 to 2, 6 to 1, 7 to 3 and 8 to 4. So each of positions 0 to 4
							// gets at most one item.
							switch(i)
							{
								case 5 :
									roleData.getRoleData(id).setPosEquip(i - 3, eqId) ;
									break ;
								case 6 :
									roleData.getRoleData(id).setPosEquip(i - 5, eqId) ;
									break ;
								default :
									roleData.getRoleData(id).setPosEquip(i - 4, eqId) ;
									break ;
							}
						}
					}

					break ;
			}
		}
	}

	//重写时钟事件
	public void ClockHandle(int Event, int Hour, int Minutes, int Weekday)
	{
	}

	//春之战
	public void GameSpringBattle(int timeLimit, int hpLimit, int oppHpLimit, int enemyId, int odds)
	{
	}

	public int InputGetInputKey()
	{
		// Maps the current key to a script key, its keypad digit: up 2, left 4, fire 5, right 6, down 8. Any
		// other code gives -1. Reading does not clear the key; InputClearInputKey does that.
		int key = GameMainLogic.getInstance().getCurKey() ;
		int now = -1 ;
		switch(key)
		{
			case GameMainLogic.KEY_UP :
				now = 2 ;
				break ;
			case GameMainLogic.KEY_LEFT :
				now = 4 ;
				break ;
			case GameMainLogic.KEY_A :
				now = 5 ;
				break ;
			case GameMainLogic.KEY_RIGHT :
				now = 6 ;
				break ;
			case GameMainLogic.KEY_DOWN :
				now = 8 ;
				break ;
		}

		return(now) ;
	}

	public void InputAddInputKey(int key)
	{
	}

	public void InputClearInputKey()
	{
		// The reset acts on the shared GameMainLogic key, so any later reader sees it cleared, not
		// just this script.
		GameMainLogic.getInstance().resetCurKey() ;
	}

	public void InputEnablePressKey()
	{
	}

	public void InputUnablePressKey()
	{
	}

	/////////////////////////////////////////////////
	//绘制函数

	//设置画笔颜色
	public void graphicsSetColor(int r, int g, int b)
	{
		// MIDP Graphics rejects a component outside 0 to 255 with IllegalArgumentException.
		_gh.setColor(r, g, b) ;
	}

	//设置剪切区域
	public void graphicsSetClip(int x, int y, int width, int height)
	{
		// This replaces the current clip outright rather than intersecting with it, so any region
		// a caller set earlier is lost.
		_gh.setClip(x, y, width, height) ;
	}

	//画线
	public void graphicsDrawLine(int x1, int y1, int x2, int y2)
	{
		_gh.drawLine(x1, y1, x2, y2) ;
	}

	//画矩形边框
	public void graphicsDrawRect(int x1, int y1, int x2, int y2)
	{
		// The third and fourth values reach Graphics as width and height, not as a second corner.
		// In MIDP the outline covers width+1 by height+1 pixels.
		_gh.drawRect(x1, y1, x2, y2) ;
	}

	//填充出矩形
	public void graphicsFillRect(int x1, int y1, int x2, int y2)
	{
		// Here too the last two values are width and height. For example, 10, 10, 5, 5 fills the
		// pixels from 10 to 14 on each axis.
		_gh.fillRect(x1, y1, x2, y2) ;
	}

	//画圆角矩形
	public void graphicsDrawRoundRect(int x, int y, int w, int h, int arcW, int arcH)
	{
		_gh.drawRoundRect(x, y, w, h, arcW, arcH) ;
	}

	//画图片
	public void graphicsDrawImage(Image img, int x, int y, int anchor)
	{
		// MIDP throws NullPointerException for a null image and IllegalArgumentException for an
		// invalid anchor mix.
		_gh.drawImage(img, x, y, anchor) ;
	}

	//画使用普通字库的字符
	public void graphicsDrawString(String str, int x, int y, int anchor)
	{
		// The text takes the Graphics' current font and color, so graphicsSetColor must come first
		// to change it.
		_gh.drawString(str, x, y, anchor) ;
	}

	//画使用特殊字库的字符
	public void graphicsDrawSpacialString(int handle, String info, int x, int y, int anchor)
	{
	}

	//画小宝字库的字符
	public final void graphicsDraw3DString(String str, int x, int y, int nameColor, int style, int anchor)
	{
	}

	//画小宝文本
	public final void graphicsDrawLineString(String str, int x, int y, int width, int height, int color, int shade, int align)
	{
	}

	//画动画
	public final void graphicsDrawAnim(Animation effect, int i, int j, int index, int align)
	{
	}

	//画精灵
	public final void graphicsDrawSpt(SptSet spt, int x, int y, int frameId, int trans)
	{
	}

	//画活动
	public final void graphicsDrawActor(Actor actor, int x, int y)
	{
	}

	//取得画笔
	public Graphics getGh()
	{
		// Callers get the same object the wrappers draw on, so a color or clip they set carries
		// into later wrapper calls.
		return(_gh) ;
	}


}
