/*
 * Runs a fixed sequence of script parsers one after another, resuming where it stopped on each
 * call. Once every parser has ended, it disposes them and tells the driver singleton that
 * execution is over. A jump moves the cursor to another parser, and when the parser running at
 * jump time ends it is restarted so it runs again later.
 */
package com.obvilio.game;

import com.obvilio.script.Executor;
import com.obvilio.script.Script;
import com.obvilio.script.ScriptParser;

/**
 * 完成Scenario的执行和控制。  Legend 事件的执行控制
 */
class ScenarioExec {

    /**
     * One parser per script, in the order given; finishHandle disposes every entry, nulls it and
     * then nulls the array.
     */
    ScriptParser _scriptParser[];

    /**
     * Index of the parser being run; it advances only when the current parser reports that its
     * script has ended.
     */
    int  _curExecInx=0;
    /**
     * Cursor value saved by jump; execEvent restarts this parser when the next parser ends while
     * openJump is set.
     */
    int  _jumpExecInx;
    boolean  openJump=false;

    public int getCurExecInx(){
           return _curExecInx;
    }

    public ScenarioExec(Script[] scripts, Executor executor) {
            int len = scripts.length;
            _scriptParser = new ScriptParser[len];
            for(int i=0;i<_scriptParser.length;i++){
                _scriptParser[i] = new ScriptParser(scripts[i], executor);
                // Every parser is started here, so the first execEvent call can run at once.
                _scriptParser[i].startup(false);
            }
    }

    /** 运行的时候，修改执行事物
     * @param executor
     */
    public final void changeExecutor(Executor executor){
        for(int i =0;i<_scriptParser.length;i++){
            // Entries become null only in finishHandle.
            if(_scriptParser[i]!=null)
                _scriptParser[i].setExecutor(executor);
        }
    }

    private final void finishHandle(){
        final int len=_scriptParser.length;
        for(int i=0;i<len;i++){
            _scriptParser[i].dispose();
            _scriptParser[i]=null;
        }
        _scriptParser=null;
        ScriptDriver.getInstance().finishExec();
    }

    /**
     * 跳转到指定脚本，并重新启动其后已结束的脚本
     */
    public final void jump(int index) {
        openJump=true;
        _jumpExecInx=_curExecInx;
        // Set one below the target because execEvent increments the cursor when the current parser
        // ends; e.g. jump(3) leaves 2, and that increment lands on 3.
        _curExecInx=index-1;
        ScriptParser[] parser=_scriptParser;
        int len=parser.length;
        // Only parsers from the target onward are restarted, and only those that had already
        // ended.
        for(int i=index;i<len;i++){
            if(parser[i].isScriptEnd()){
                parser[i].startup(false);
            }
        }
    }

    /** 执行脚本
     */
    public final void execEvent(){

        try {
            ScriptParser scriptParser;
            // Consecutive parsers run in one call as long as each one finishes; a parser that has
            // not ended returns control, and the next call resumes it.
            while(_curExecInx<_scriptParser.length) {
                    scriptParser = _scriptParser[_curExecInx];
                    scriptParser.exec();
                    if ( scriptParser.isScriptEnd()){
                       if(openJump){
                           // Restarting the parser that was current at jump time lets it run again
                           // when the cursor reaches it.
                           _scriptParser[_jumpExecInx].startup(false);
                           openJump=false;
                       }
                       ++_curExecInx;
                    } else {        //中断运行
                       return;
                    }
            }
            //运行完毕，做一些清理工作
            finishHandle();
        } catch (Exception ex) {
                    // The exception is printed and swallowed; if exec threw, the cursor is
                    // unchanged, so the next call runs the same parser again.
                    ex.printStackTrace();
        }
    }

}
