/*
 * Base for all script commands: holds a type code and a "/#"-separated parameter string.
 */
package com.obvilio.s2nparser;

import com.obvilio.customise.LittleHashtable;

public abstract class ScenarioBasic {
  protected int _type ;
  protected String _param;
  public abstract boolean exec(IS2nExecutor executor , LittleHashtable pool)  ;
  public abstract boolean isScriptEnd(IS2nExecutor executor);
  public int getType() {
     return _type ;
  }
  /**
   * Returns field idx; an index past the end yields the last field, e.g. getItem(5) on
   * "2/#100/#50" gives "50".
   */
  public String getItem(int idx) {
	    int pos=0;
	    int nextPos=0 ; 
	  
	    while( (pos = _param.indexOf("/#", nextPos)) >= 0 &&
	        (--idx) >= 0  ) {
	      nextPos = pos + "/#".length() ; 
	    }
	    if(pos < 0) {
	      return _param.substring(nextPos, _param.length()) ;
	    }
	    return _param.substring(nextPos, pos);
	  }
}
