/*
 * Runs all children side by side: each exec calls every child not yet finished, records finishes
 * in _isExec so finished children are not run again, and reports done once all have finished; an
 * empty block is done at once.
 */
package com.obvilio.s2nparser;

import com.obvilio.customise.LittleHashtable;
import com.obvilio.customise.LittleVector;

public class ScenarioSyncblock extends ScenarioBasic {
      public LittleVector _commands ;
      public boolean[]    _isExec ;
      public boolean exec(IS2nExecutor executor , LittleHashtable pool) {
          ScenarioBasic basic ;
          int len = _commands.size() ;
          int res = 0 ; 
          for(int i = 0 ; i < len ; i++ ) {
              basic = (ScenarioBasic)_commands.elementAt(i);
              if(!_isExec[i]) {
                 if(basic.exec(executor ,pool) ) {
                    res ++ ;
                    _isExec[i] = true ;
                 }
              } else res ++ ;
          }
          return res >= len ;
      }
      public ScenarioSyncblock(int type , String param) {
           _type = type ;
           _param = param ;
           _commands = new LittleVector(10 , 10);
      }
      public void addCommand(ScenarioBasic basic) {
           _commands.addElement(basic) ;
      }
      public void init() {
          // Sized here, so every addCommand must come before init; S2nParser calls it after
          // reading the block's last child.
          _isExec = new boolean[_commands.size()] ;
      }
      public boolean isScriptEnd(IS2nExecutor executor) {
          return true ;
      }

   }
