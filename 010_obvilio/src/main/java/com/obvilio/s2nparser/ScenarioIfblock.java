/*
 * Runs its children only when a comparison holds: the first exec evaluates compare, and a false
 * result marks every child skipped and reports the block finished. Once true, _is latches so later
 * calls resume the children at _item without testing again, running them in order like the
 * parser's exec.
 */
package com.obvilio.s2nparser;

import com.obvilio.customise.LittleHashtable;
import com.obvilio.customise.LittleVector;

public class ScenarioIfblock extends ScenarioBasic {
      public LittleVector _commands ;
      private int _item ;
      private boolean _is ;
      public boolean exec(IS2nExecutor executor ,LittleHashtable pool ) {
           int len = _commands.size() ;
           if( !_is ) {
             if(!compare(executor)){
               _item = len ;
               return true ;
             }
           }
           _is = true ;
           ScenarioBasic basic = null ;
           for(int i = _item ; i < len ; i++ ) {
              basic = (ScenarioBasic)_commands.elementAt(i);
              if(basic.exec(executor,pool)) {
                _item ++ ; 
              } else {
                break ;
              }
           }
           return _item >= len ;
      }
      /**
       * The left value comes from the executor for the named variable and the constant; an op
       * outside 0 to 5 leaves b at 0 and the result false. Example: left 5, op 2, value 3 gives 5
       * >= 3, true.
       */
      public boolean compare(IS2nExecutor executor) {
          String varname = getItem(0) ;
          int op    = Integer.parseInt(getItem(1));
          int value = Integer.parseInt(getItem(2));
          int vars = executor.s2n_getIfLeftValue(varname, value);
          int b = 0;
          switch(op) {
          case 0  : b = 1 ; break;
          case 1  : b = 2 ; break ;
          case 2  : b = 3 ; break ;
          case 3  : b = 4 ; break ;
          case 4  : b = 5 ; break ;
          case 5  : b = 6 ; break ;
          }
          boolean result = false ; 
          switch(b) {
          case 1 : result = (vars > value) ; break ;
          case 2 : result = (vars < value) ; break ;
          case 3 : result = (vars >= value) ; break ;
          case 4 : result = (vars <= value) ; break ;
          case 5 : result = (vars == value) ; break ;
          case 6 : result = (vars != value) ; break ;
          }
          return result ;
      }
      public ScenarioIfblock(int type , String param) {
           _type = type ;
           _param = param ;
           _commands = new LittleVector(10 , 10);
      }
      public void addCommand(ScenarioBasic basic) {
           _commands.addElement(basic) ;
      }
      public boolean isScriptEnd(IS2nExecutor executor) {
    	  return compare(executor);
      }
   }
