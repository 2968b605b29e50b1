/*
 * Executes one leaf command by type code: it parses the fields that S2nParser.pickupCommand packed
 * and forwards them to the matching IS2nExecutor call. A true result means the command is
 * finished; false makes the owning parser or block call exec again later, so a command waits by
 * returning false until the engine reports completion. A negative actor, group or focus index
 * means the real value is looked up by variable name, first from the executor and then from the
 * pool. Type codes with no case return false.
 */
package com.obvilio.s2nparser;

import com.obvilio.customise.LittleHashtable;

public class ScenarioCommand  extends ScenarioBasic {
    /**
     * Frames counted so far by a type 23 wait; kept per instance and never reset.
     */
    private int _frame;
    public boolean exec(IS2nExecutor executor ,LittleHashtable pool ) {
      boolean ok = false ;
      switch(_type) {
        case 0 : {
           int index = Integer.parseInt(getItem(0));
           int x     = Integer.parseInt(getItem(1));
           int y     = Integer.parseInt(getItem(2));
           // A negative index means the actor is named by the variable in field 3; a name found
           // nowhere gives -1.
           if(index<0) {
             index = getValueFormPool(executor , pool ,getItem(3)) ;
           }
           int frame = Integer.parseInt(getItem(4));
           ok = executor.s2n_moveActor(index ,x , y , frame) ;
           }
            break ;
           case 1 : {
               int index = Integer.parseInt(getItem(0));
               // The action is widened to the 32-bit flag layout before reaching the executor, as
               // in type 8.
               int act = get32bitFlipAction(Integer.parseInt(getItem(1)));
               if(index<0) {
                 index = getValueFormPool(executor, pool , getItem(2)) ;
               }
                ok = executor.s2n_actionActor(index ,act) ;
           }
           break ;
           case 2: {
               int ailevel = Integer.parseInt(getItem(0));
               int type = Integer.parseInt(getItem(1));
               int groupid = Integer.parseInt(getItem(2));
               if(groupid < 0 ) {
                  groupid = getValueFormPool(executor, pool , getItem(3));
               }
               // The AI call takes the group id before the candidate type, the reverse of the
               // field order.
               ok = executor.s2n_ai(ailevel, groupid , type) ;
           }
           break ;
           case 3: {
                int type = Integer.parseInt(getItem(0));
                int x = Integer.parseInt(getItem(1));
                int y = Integer.parseInt(getItem(2));
                ok = executor.s2n_moveScreen(type, x, y) ;
           }
           break ;
          case 4: {
               ok = executor.s2n_unlockScreen();
           }
          break ;
          case 5 : {
              int mapno = Integer.parseInt(getItem(0)) ;
              int x = Integer.parseInt(getItem(1));
              int y = Integer.parseInt(getItem(2)) ;
              int time = Integer.parseInt(getItem(3)) ;
              int fit = Integer.parseInt(getItem(4)) ;
              ok = executor.s2n_task(mapno, x, y, time, fit);
           }
           break ;
          case 6: {
              int time = Integer.parseInt(getItem(0)) ;
              String firstLine = getItem(1) ;
              String secondLine = getItem(2);
              ok = executor.s2n_dialog(time, firstLine, secondLine) ;
           }
           break ;
           
          case 7: {
              int index = Integer.parseInt(getItem(0));
              int postion = Integer.parseInt(getItem(1));
              if(index <0 ) {
                index = getValueFormPool(executor , pool, getItem(2));
              }
              ok = executor.s2n_removeActor(index, postion);
           }
           break ;
          case 8: {
              int type = Integer.parseInt(getItem(0));
              int objindex = Integer.parseInt(getItem(1));
              int group = Integer.parseInt(getItem(2));
              int action = get32bitFlipAction(Integer.parseInt(getItem(3)));
              int isFlip = Integer.parseInt(getItem(4)) ;
              int isAdd = executor.s2n_makeActor(type, objindex, group, action, isFlip) ;
              // The executor's return value is stored under the variable name in field 5 when one
              // was given, even if negative; only a non-negative value counts as success.
              if(getItem(5).length() > 0) {
                  pool.put(getItem(5), new Integer(isAdd));
              }
              ok = isAdd >= 0 ;
           }
           break ;
           case 9: {
              int group = Integer.parseInt(getItem(0)) ;
              int row = Integer.parseInt(getItem(1)) ;
              int col = Integer.parseInt(getItem(2)) ;
              int hd = Integer.parseInt(getItem(3)) ;
              int vd = Integer.parseInt(getItem(4)) ;
              ok =  executor.s2n_makeGroupActor(group, row, col, hd, vd) ;
           }
           break ;
           case 10: {
              int mapNumber = Integer.parseInt(getItem(0));
              int stageFirst= Integer.parseInt(getItem(1));
              int stageLast = Integer.parseInt(getItem(2));
              int stageInc  = Integer.parseInt(getItem(3));
              ok = executor.s2n_passLevel(mapNumber , stageFirst , stageLast , stageInc) ;
           }
           break ;
          case 11: {
              int group = Integer.parseInt(getItem(0));
              int mesno = Integer.parseInt(getItem(1));
              String str = getItem(2) ;
              return executor.s2n_message(group, mesno, str) ;
           }
          case 12: {
               int stepId = Integer.parseInt(getItem(0)) ;
               int condition = Integer.parseInt(getItem(1)) ;
               int complete = Integer.parseInt(getItem(2)) ;
               int index    = Integer.parseInt(getItem(3)) ;
               int progress = Integer.parseInt(getItem(4)) ;
               ok = executor.s2n_userDefined(stepId, condition, complete ,index , progress) ;
            }
            break ;
          case 17 : {
              ok = executor.s2n_saveDoc(Integer.parseInt(getItem(0))) ;
            }
            break ;
          case 18 : {
              ok = executor.s2n_playSound(Integer.parseInt(getItem(0))) ;
            }
            break ;
          case 19 : {
              ok = executor.s2n_stopSound() ;
            }
            break ;
          case 20 : {
              ok = executor.s2n_weather(Integer.parseInt(getItem(0))) ;
            }
            break ;
          case 21 : {
              int position = Integer.parseInt(getItem(0)) ;
              int time  =Integer.parseInt(getItem(1));
              int value = Integer.parseInt(getItem(2)) ;
              int ticksCount = Integer.parseInt(getItem(3)) ;
              ok = executor.s2n_screenEffect(position, time ,value, ticksCount);
            }
            break ;
          case 22: {
              int keyvalue = Integer.parseInt(getItem(0));
              ok = executor.s2n_pressKey(keyvalue) ;
            }
            break ;
          case 23 : {
              int frame = Integer.parseInt(getItem(0)) ;
              // Post-increment: with frame 3 the first three calls return false and the fourth
              // returns true, and later calls keep returning true since _frame is never reset.
              ok = _frame++ >= frame ;
            }
            break ;
          case 24 : {
               int index = Integer.parseInt(getItem(0)) ;
               if(index<0) {
            	 index = getValueFormPool(executor, pool , getItem(1));  
               }
               ok = executor.s2n_setFocus(index) ;
            }
            break ;
          case 26 : { // 建立变量
              // Creates the variable with value 0, replacing any existing value of that name.
              pool.put(getItem(0), new Integer(0)) ;
              ok  = true ;
            }
            break ;
          case 27 : {// 删除变量
              pool.remove(getItem(0));
              ok  = true ;
            }
            break ;
          case 28: {// 保存变量
              executor.s2n_get(getValueFormPool(executor, pool, getItem(0)) ,
                                        Integer.parseInt(getItem(1))) ;
              ok  = true ;
          }
          break ;
          case 29 : {
              String key = getItem(0) ;
              int val = Integer.parseInt(getItem(1)) ;
              // Only an existing variable is reset; for a missing name ok stays false, so the
              // owner stops at this command and retries it on each later exec.
              if(pool.containsKey(key)) {
                  pool.remove(key) ;
                  pool.put(key , new Integer(val)) ;
                  ok = true ;
              }
            }
            break  ;
      }
      return ok  ;
    }
    /**
     * Example: 0xC005 becomes 0xC0000005; the bits 0x3000 are dropped.
     */
    protected int get32bitFlipAction(int _action){
      // keep the low 12 bits, move the two flip flags (0x8000, 0x4000) into the upper half
      return _action & 0xfff | (_action & 0x8000) << 16 | (_action & 0x4000) << 16 ;
    }
    public ScenarioCommand(int type , String param) {
       _type  = type ;
       _param = param ;
       // _frame starts at 0 so a wait counts from its first exec.
       _frame =0 ;
    }
    
    /**
     * @param param from miniSript . can't get real param . choice to override getValueFormPool might be a good idea.
     * @param pool 
     */
    protected int getValueFormPool(IS2nExecutor executor , LittleHashtable pool,String param ){
    	// A value from the executor wins over the pool; values that are not Integer are ignored in
    	// both places, and a name found in neither gives -1.
    	Object  val = executor.s2n_getKeyValue(param) ;
    	if (val!=null && (val instanceof Integer)) { // 从miniScript中取得
			return ((Integer) val).intValue();
		}
    	val = pool.get(param);
		if (val != null && (val instanceof Integer)) { // 从变量池中得到该变量值
			return ((Integer) val).intValue();
		}
		return -1;
    }
    
    public boolean isScriptEnd(IS2nExecutor executor) {
       return true ;
    }
}
