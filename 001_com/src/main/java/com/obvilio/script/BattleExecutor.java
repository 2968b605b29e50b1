/*
 * Routes script commands in a battle to one BattleScene: dialogue, questions, results and fighter
 * action changes go to the scene, and other actor hooks keep the Executor defaults.
 */
package com.obvilio.script;

import com.obvilio.game.BattleScene;
import com.obvilio.game.Fighter;

import javax.microedition.lcdui.Graphics;

public class BattleExecutor extends Executor
{
	private BattleScene _scene ;

	public BattleExecutor(Graphics gh, BattleScene scene)
	{
		super(gh) ;
		_scene = scene ;
	}


	public boolean isFinishWord()
	{
		// This is always false.
		return false ;
	}

	public boolean isFinishDialog()
	{
		return _scene.isFinishShowInfo() ;
	}


	public void actorChangeAction(int complex, int action, int delay)
	{
		Fighter fighter = _scene.getFighterByComplex(complex) ;
		// A complex with no matching fighter is skipped, and delay is not passed on.
		if(fighter != null)
			fighter.changeAction(action) ;
	}

	public void messageBox(String txt)
	{
		_scene.setInfo(txt) ;
	}

	public int gameResult()
	{
		return _scene.getResult() ;
	}

	public void gameQuestion(String txt, String partA, String partB)
	{
		_scene.question(txt, partA, partB) ;
	}

	public void actorSpeaker(int complex, String info, int showType, int hight)
	{
		_scene.speak(complex, info, showType, hight) ;
	}

}
