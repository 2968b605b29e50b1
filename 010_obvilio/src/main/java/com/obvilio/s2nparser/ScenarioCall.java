/*
 * Runs another script as one command: the first exec only builds a child parser from field 0
 * (entry index) and field 1 (file name) and returns false; later calls step the child with the
 * same pool and finish when it does.
 */
package com.obvilio.s2nparser;

import com.obvilio.customise.LittleHashtable;

public class ScenarioCall extends ScenarioBasic {

  private boolean _loaded;
  private S2nParser _parser;
  
  public boolean exec(IS2nExecutor executor, LittleHashtable pool) {
    if (_loaded) {
      return  _parser.exec();
    }
    int idx= Integer.parseInt(getItem(0));
    String fname=getItem(1);
    _parser=new S2nParser(fname,idx,executor , pool);
    _parser.buildToTree();
    _loaded=true;
    return false;
  }

  public ScenarioCall(int type, String param) {
    _type = type;
    _param = param;
    _loaded=false;
    _parser=null;
  }

  public boolean isScriptEnd(IS2nExecutor executor) {
    return true ;
  }

}
