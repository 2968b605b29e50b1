/*
 * Turns one parsed script statement into a single ScriptRuntime call: case_id picks the call, and
 * the arguments come from the statement's argument string through getArg, with numbers read by
 * Integer.parseInt, so a non-numeric argument throws NumberFormatException. The runtime's boolean
 * becomes the statement's result, telling the caller whether the step is finished or must run
 * again. Dialog and menu steps also call resetState once they report finished, which frees the
 * shared dialog flag for the next one. Case ids with no branch return false.
 */
package com.obvilio.s2nparser;

import com.obvilio.game.ScriptRuntime;

public final class ActionStatement extends Statement {
	/**
	 * Arguments are parsed afresh on every call, since waiting steps are executed repeatedly.
	 */
	public final boolean execute(ScriptRuntime sr) {
		boolean result = false;
		switch (this.case_id) {
            case 0:
                int optionId = Integer.parseInt(getArg(0));
                // resetState runs only after startMenu returns true, so the menu stays up while it
                // returns false.
                if (result = sr.startMenu(getArg(1), optionId)) {
                    sr.resetState();
                }
                break;
			case 1:
				Integer.parseInt(getArg(0));
				result = sr.alwaysFalse();
				break;
			case 2:
                int dialogId = Integer.parseInt(getArg(0));
                // Same pairing as case 0: the dialog flag is cleared only when the dialog reports
                // finished.
                if (result = sr.startDialog(getArg(1), dialogId)) {
                    sr.resetState();
                }
				break;
			case 3:
                int num = Integer.parseInt(getArg(0));
                result = sr.updateTimer(num);
				break;
            case 4:
                int actorIdx = Integer.parseInt(getArg(0));
                int animId = Integer.parseInt(getArg(1));
                int mode = Integer.parseInt(getArg(2));
                Integer.parseInt(getArg(3));
                // The first argument becomes setAnimation's first value, and the third chooses
                // whether the sign bit is set on the second.
                result = sr.setAnimation(actorIdx, animId, mode);
                break;
            case 9:
                result = sr.acknowledge(getArg(0));
                break;
            case 10:
                result = sr.toggleFlag();
                break;
            case 12:
                int actorIdx0 = Integer.parseInt(getArg(0));
                int bx = Integer.parseInt(getArg(1));
                int ax = Integer.parseInt(getArg(2));
                int ay = Integer.parseInt(getArg(3));
                int by = Integer.parseInt(getArg(4));
                // Arguments go to placeActor as actor index, frame, frame mode, y and side, in
                // that order.
                result = sr.placeActor(actorIdx0, bx, ax, ay, by);
                break;
            case 13:
                int vx = Integer.parseInt(getArg(0));
                int vy = Integer.parseInt(getArg(1));
                // Argument 0 is the actor index; arguments 1 and 2 are whole-unit velocities.
                result = sr.setPosition(vx, vy, Integer.parseInt(getArg(2)));
                break;
            case 14:
                int actorIdx1 = Integer.parseInt(getArg(0));
                int px0 = Integer.parseInt(getArg(1));
                int py0 = Integer.parseInt(getArg(2));
                result = sr.isOutOfBounds(actorIdx1, px0, py0);
                break;
            case 15:
                int actorIdx2 = Integer.parseInt(getArg(0));
                int px = Integer.parseInt(getArg(1));
                int py = Integer.parseInt(getArg(2));
                result = sr.activateActor(actorIdx2, px, py);
                break;
            case 16:
                int actorIdx3 = Integer.parseInt(getArg(0));
                int x0 = Integer.parseInt(getArg(1));
                int y0 = Integer.parseInt(getArg(2));
                result = sr.actorCanMove(actorIdx3, x0, y0);
                break;
            case 17:
                int frames = Integer.parseInt(getArg(0));
                result = sr.waitFrames(frames);
                break;
            case 18:
                int actorType = Integer.parseInt(getArg(0));
                int actorFrame = Integer.parseInt(getArg(1));
                int actorDirection = Integer.parseInt(getArg(2));
                int x = Integer.parseInt(getArg(3));
                int y = Integer.parseInt(getArg(4));
                // In spawnActor the third argument is the horizontal offset and the fifth the
                // vertical offset.
                result = sr.spawnActor(actorType, actorFrame, actorDirection, x, y);
                break;
            case 19:
                int actorIdx4 = Integer.parseInt(getArg(0));
                result = sr.stepActor(actorIdx4);
                break;
            case 20:
                Integer.parseInt(getArg(0));
                result = sr.triggerPending();
                break;
            case 21:
                int categoryIntent = Integer.parseInt(getArg(0));
                // Exactly twelve values follow the mode argument; with fewer, getArg returns the
                // last argument for every missing index.
                int[] shopData = new int[12];

                for(int i = 0; i < shopData.length; ++i) {
                    shopData[i] = Integer.parseInt(getArg(1 + i));
                }

                // startSequence always returns false, so this step never completes on its own.
                result = sr.startSequence(categoryIntent, shopData);
                break;
            case 23:
                int levelIndex = Integer.parseInt(getArg(0));
                result = sr.selectItem(levelIndex);
                break;
            case 24:
                int cmdType = Integer.parseInt(getArg(0));
                int bx1 = Integer.parseInt(getArg(1));
                int scriptId = Integer.parseInt(getArg(2));
                int scriptType = Integer.parseInt(getArg(3));
                int ax1 = Integer.parseInt(getArg(4));
                // The five numbers are passed in order as the command number and its four
                // arguments.
                result = sr.runCommand(cmdType, bx1, scriptId, scriptType, ax1);
                break;
            case 25:
                int px1 = Integer.parseInt(getArg(0));
                int py1 = Integer.parseInt(getArg(1));
                result = sr.setQuestStep(px1, py1);
                break;
            case 26:
                result = sr.finishTask();
                break;
            case 27:
                int index = Integer.parseInt(getArg(0));
                result = sr.setScreenFlag(index);
                break;
            case 28:
                int kind = Integer.parseInt(getArg(0));
                result = sr.useItem(kind);
                break;
            case 29:
                String text = getArg(0);
                result = sr.showText(text);
                break;
            case 30:
                int actorIdx5 = Integer.parseInt(getArg(0));
                result = sr.resetActor(actorIdx5);
                break;
            case 31:
                result = sr.restartScript();
                break;
            case 32:
                result = sr.stopPlayer();
                break;
            case 33:
                String input = getArg(0);
                // Waits until handleInput sees nextState 2.
                result = sr.handleInput(input);
		}

		return result;
	}

	public ActionStatement(int caseid, String arg) {
		super.case_id = caseid;
		super.arg = arg;
	}
}
