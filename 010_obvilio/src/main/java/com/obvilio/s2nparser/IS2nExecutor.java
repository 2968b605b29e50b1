/*
 * Declares the commands a script can call on the scene it runs against: actor moves and creation,
 * AI, screen, tasks, dialogs, messages, sound, weather, saves, keys and focus; every method
 * returns a boolean except s2n_makeActor and s2n_getIfLeftValue, which return an int, and
 * s2n_getKeyValue, which returns an Object.
 */
package com.obvilio.s2nparser;

/**
 * What a script runs against: the scene that executes the S2n commands.
 */
public interface IS2nExecutor {
  boolean s2n_moveActor(int id, int x, int y, int proc);
  boolean s2n_actionActor(int actorId, int movingActIndex);
  boolean s2n_ai(int ai, int param, int scope);
  boolean s2n_moveScreen(int flag, int col, int row);
  boolean s2n_unlockScreen();
  boolean s2n_task(int taskid, int teamid, int teamCur, int teamNext, int flag);
  boolean s2n_dialog(int type, String propic, String content);
  boolean s2n_removeActor(int id, int mode);
  /**
   * Takes the same parameters as s2n_makeGroupActor but returns an int instead of a boolean.
   */
  int s2n_makeActor(int type, int x, int y, int action, int data);
  boolean s2n_makeGroupActor(int type, int x, int y, int action, int data);
  boolean s2n_passLevel(int level, int row, int col, int act);
  boolean s2n_message(int type, int flag, String content);
  boolean s2n_userDefined(int type, int param1, int param2, int param3, int param4);
  int s2n_getIfLeftValue(String id, int params);
  boolean s2n_saveDoc(int id);
  boolean s2n_playSound(int id);
  boolean s2n_stopSound();
  boolean s2n_weather(int id);
  boolean s2n_screenEffect(int effectType, int param1, int param2, int param3);
  boolean s2n_pressKey(int id);
  boolean s2n_setFocus(int id);
  boolean s2n_get(int id, int type);
  /**
   * Like s2n_getIfLeftValue, this is looked up by a String id.
   */
  Object s2n_getKeyValue(String id);
}
