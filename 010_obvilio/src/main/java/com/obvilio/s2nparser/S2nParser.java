/*
 * Loads a scenario script from a packed resource into a list of command objects, then steps
 * through that list across repeated exec calls. buildToTree reads a fixed header followed by typed
 * records, and pickupCommand turns each record into a ScenarioCommand, a ScenarioCall or a nested
 * if or sync block, packing its fields into "/#"-separated text that getItem later reads back by
 * position. exec runs commands in order from a saved cursor and stops at the first one that
 * reports it is not finished, so the next call resumes there. The LittleHashtable passed in holds
 * script variables shared by all commands, including called sub-scripts.
 */
package com.obvilio.s2nparser;

import com.obvilio.customise.LittleHashtable;
import com.obvilio.customise.LittleVector;
import com.obvilio.customise.R;

import java.io.DataInputStream;
import java.io.IOException;

public class S2nParser {
   /**
    * Engine callback that every command is executed against; it is also handed to sub-scripts
    * started by ScenarioCall.
    */
   private IS2nExecutor _executor;
   private String  _fileName ;
   /**
    * Entry index inside the file, passed with _fileName to R.openDataInputStream.
    */
   private int  _idx ;
   /**
    * Set from the first header byte (0 means true) and chooses the string decoding used by
    * readStr.
    */
   private boolean  _isSimplifiedChinese ;
   public int _condionOper;
   private int _condition ;
   private boolean _once ;
   /**
    * Top-level commands in file order; the list object is created on the first buildToTree only.
    */
   private LittleVector _commands = null ;
   /**
    * _item counts finished top-level commands and is where exec resumes; _itemScrpit is the
    * separate cursor used by isScriptEnd.
    */
   private int _item , _itemScrpit ;
   /**
    * Variable pool read and written by commands and passed on to called scripts; it may arrive as
    * null and is then created in buildToTree.
    */
   private LittleHashtable _mems ;
	/**
	 * When true, every parsed parameter string and any run error is printed.
	 */
	private static boolean _ondebug = true;

 /**
  * @param fileName help file
  * @param idx inside file paktab' index
  * @param executor S2N engine's interface
  * @param hashtable  the hashtable obtain from engine, which allows user to get some variable 
  */
   public S2nParser(String fileName, int idx , IS2nExecutor executor , LittleHashtable hashtable ) {
     _mems = hashtable ;
     _fileName = fileName ;
     _idx    = idx      ;
     _executor = executor ;
   }
   
   /**
    * @return build successful
    */
   public boolean buildToTree() {
     DataInputStream dos = null ; 
     try {
        dos = R.openDataInputStream(_fileName,_idx );
        // The header reads must stay in this order because the stream carries no field tags:
        // encoding byte, boolean, byte, short, then a short command count.
        _isSimplifiedChinese  = dos.readByte() == 0 ;
        _once                 = dos.readBoolean();
        _condionOper          = dos.readByte()    ;
        _condition            = dos.readShort()   ;
        int maxCmd            = dos.readShort()   ;
        // The list is made only when absent, so calling buildToTree again appends the commands
        // once more after those already held.
        if(_commands==null) {
          _commands = new LittleVector(maxCmd , 10);
        }
        // A null pool from the constructor is replaced here, so once the header has been read
        // commands receive a non-null pool.
        if (_mems==null) {
        	_mems=new LittleHashtable(40);
        }
        int this_command = -1;
        // A type code that pickupCommand does not know returns null, and that null is not added to
        // the list.
        while( dos.available() > 0){
          // Each record starts with a one-byte type code; the loop ends when the stream reports no
          // bytes left.
          int typeCode  = dos.readByte() ;
          ScenarioBasic cmd = pickupCommand( typeCode, dos );
          if (cmd != null) {
            _commands.addElement(cmd); 
          }
        }
     }
     catch(Exception e) {
        e.printStackTrace();
        return false ;
     } finally {
         try {
           dos.close();
           dos = null;
         } catch (Exception e) {
        	 e.printStackTrace();
         }
     }
     return true ; 
   }

   /**
    * @param typeCode
    * @param dos in put stream from PAK
    */
   protected ScenarioBasic pickupCommand(int typeCode, DataInputStream dos)throws Exception {
     ScenarioBasic cmd = null ;
     ScenarioSyncblock syn ;
     ScenarioIfblock ifb ;
     ScenarioBasic ba ;
     // Fields are joined with "/#" in read order and read back by position with getItem, so the
     // order here and the indexes in the consuming class must match. Example for type 3 with
     // values 2, 100, 50: the text is "2/#100/#50".
     StringBuffer strbuffer = new StringBuffer() ;
     
     switch(typeCode) {
     case 0   : {
        strbuffer.append(dos.readShort()).append("/#"); // Actor index
        strbuffer.append(dos.readShort()).append("/#"); // to X
        strbuffer.append(dos.readShort()).append("/#"); // to Y
        strbuffer.append(readStr(dos)).append("/#");    // variable name ;
        strbuffer.append(dos.readShort())   ;    // frame 
        cmd = new ScenarioCommand(typeCode  , strbuffer.toString()) ;
     }
     break ;
     case 1   : {
        strbuffer.append(dos.readShort()).append("/#"); // item index
        strbuffer.append(dos.readShort()).append("/#"); // action
        strbuffer.append(readStr(dos));
        cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 2   : {
        strbuffer.append(dos.readByte()).append("/#");   // group index
        strbuffer.append(dos.readShort()).append("/#"); // canidate type
        strbuffer.append(dos.readShort()).append("/#"); // parameter
        strbuffer.append(readStr(dos));  
        cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 3   : {
          strbuffer.append(dos.readByte()).append("/#");   // action
          strbuffer.append(dos.readShort()).append("/#"); // X
          strbuffer.append(dos.readShort()); // Y
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 4   : {
        cmd = new ScenarioCommand(typeCode , "") ;
     }
     break;
     case 5   : {
        strbuffer.append(dos.readShort()).append("/#"); // MapNumber
        strbuffer.append(dos.readShort()).append("/#"); // CenterX
        strbuffer.append(dos.readShort()).append("/#"); // CenterY
        strbuffer.append(dos.readShort()).append("/#"); // Time
        strbuffer.append(dos.readShort()); // FrostFactor
        cmd = new ScenarioCommand(typeCode  , strbuffer.toString()) ;
     }
     break ; 
     case 6   : {
        strbuffer.append(dos.readShort()).append("/#"); // time
        strbuffer.append(readStr(dos)).append("/#");     // first line
        strbuffer.append(readStr(dos)); // second line 
        cmd = new ScenarioCommand(typeCode  , strbuffer.toString()) ;
     }
     break ;
     case 7   : {
        strbuffer.append(dos.readShort()).append("/#");
        strbuffer.append(dos.readByte()).append("/#") ;
        strbuffer.append(readStr(dos)) ;
        cmd = new ScenarioCommand(typeCode  , strbuffer.toString()) ;
     }
     break ;
     case 8   : {
          strbuffer.append(dos.readShort()).append("/#");    //type
          strbuffer.append(dos.readShort()).append("/#");    // object index 
          strbuffer.append(dos.readShort()).append("/#");    // group id
          strbuffer.append(dos.readShort()).append("/#") ;      // is_flip
          strbuffer.append(dos.readShort()).append("/#") ;      // action 
          strbuffer.append(readStr(dos));    // variable name 
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
      }
     break ;
     case 9  : {
          strbuffer.append(dos.readShort()).append("/#");    // group 
          strbuffer.append(dos.readShort()).append("/#");    // row 
          strbuffer.append(dos.readShort()).append("/#");    // col
          strbuffer.append(dos.readShort()).append("/#") ;    // horizental distance 
          strbuffer.append(dos.readShort()) ;    // vertical distance
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 10 : {
          strbuffer.append(dos.readByte()).append("/#");    // MapNumber
          strbuffer.append(dos.readShort()).append("/#");    // stage first
          strbuffer.append(dos.readShort()).append("/#");    // stage last  
          strbuffer.append(dos.readShort()) ;    // stage increase
          strbuffer.append("/#");    // empty trailing field, never used
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 11 : {
          strbuffer.append(dos.readByte()).append("/#");    // group
          strbuffer.append(dos.readShort()).append("/#");    // mesNumber
          strbuffer.append(readStr(dos));
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 12 : {
          strbuffer.append(dos.readShort()).append("/#");    // 步骤 ID 
          strbuffer.append(dos.readShort()).append("/#");   // 条件指针  
          strbuffer.append(dos.readShort()).append("/#") ;   // 是否完成
          strbuffer.append(dos.readShort()).append("/#") ;   // Variable to be saved
          strbuffer.append(dos.readShort()) ;    // 进度
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 13  : {
       // Children are parsed by recursion, so a nested block reads up to and including its own end
       // marker before this loop reads the next byte.
       syn = new ScenarioSyncblock(typeCode , "") ;
       // sub-commands are read until an unknown type code yields null
       while(true) {
            typeCode = dos.readByte() ;
            ba = pickupCommand(typeCode , dos);
            if ( ba==null ) {
              break;
            }
            syn.addCommand(ba);
       }
       // Must follow the last addCommand, because it sizes the per-child done flags from the child
       // count.
       syn.init();
       cmd = syn ;
     }
     break ;
     // Holds variable name, comparison code and value; children follow and end at a type code with
     // no case, as in the sync block, but no init step is needed.
     case 15  : { 
      strbuffer.append(readStr(dos)).append("/#");  // 变量名称 
      strbuffer.append(dos.readByte()).append("/#");  // 比较符号，0-5 分别代表 >,<,>=,<=,=,<>
      strbuffer.append(dos.readShort()); 
      ifb = new ScenarioIfblock(typeCode , strbuffer.toString());
      while( true ) {
         typeCode = dos.readByte() ;
         ba = pickupCommand(typeCode, dos);
         if ( ba==null ) {
            break;
         }
         ifb.addCommand(ba);
      } 
      cmd = ifb ; 
     }
     break ;
     case 17 : {
         strbuffer.append(dos.readByte())    ; //存档编号
         cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ; 
     case 18 : {
         strbuffer.append(dos.readByte()) ; //Effect Number;
         cmd = new ScenarioCommand(typeCode , strbuffer.toString());
     }
     break ;
     case 19 : {
         cmd = new ScenarioCommand(typeCode , "") ;
     }
     break ;
     case 20 : {
         strbuffer.append(dos.readByte()) ; //Weather Number ;
         cmd = new ScenarioCommand(typeCode , strbuffer.toString());
     }
     break ;
     case 21 : {
         strbuffer.append(dos.readShort()).append("/#")   ; //position
         strbuffer.append(dos.readShort()).append("/#")    ; // time
         strbuffer.append(dos.readShort()).append("/#")    ; // value
         strbuffer.append(dos.readShort());   // tick Count
         cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 22 : {
         strbuffer.append(dos.readByte()) ; //KeyValue
         cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 23 : {
         strbuffer.append(dos.readByte()) ; //等待帧数
         cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 24 : {
         strbuffer.append(dos.readShort()).append("/#");  //  如果存在变量存在此索引将从表中查找
         strbuffer.append(readStr(dos));  // 变量名
         cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     case 25 : {
         strbuffer.append(dos.readShort()).append("/#");
         strbuffer.append(readStr(dos));
         // The sub-script is only named here as "index/#fileName"; ScenarioCall loads and builds
         // it on its first exec.
         cmd = new ScenarioCall(typeCode , strbuffer.toString()) ;
     }
     break; 
     case 26 : {
          strbuffer.append(readStr(dos));
          cmd = new ScenarioCommand(typeCode , strbuffer.toString());
     }
     break ;
     case 27 : {
          strbuffer.append(readStr(dos));
          cmd = new ScenarioCommand(typeCode , strbuffer.toString());
     }
     break ;
     case 28 : {
          strbuffer.append(readStr(dos)); // 要获取的变量
          cmd = new ScenarioCommand(typeCode , strbuffer.toString());
     }
     break ;
     case 29: {
          strbuffer.append(readStr(dos)).append("/#") ;// 变量名
          strbuffer.append(dos.readShort())   ; // 变量的重置值 
          cmd = new ScenarioCommand(typeCode , strbuffer.toString()) ;
     }
     break ;
     }
     // Also runs for an unknown code, printing an empty line.
     if(_ondebug) {
       System.out.println(strbuffer.toString());
     }
     return cmd ;
   }

   /**
    * @return run to end
    */
   public boolean exec() {
     // Example: with three commands where the first returns true and the second false, _item ends
     // at 1 and false is returned; the next call starts again at the second command.
     int len = _commands.size(); 
     int i =  0 ; 
     ScenarioBasic basic = null;
     try{       
       // i starts at _item and both rise together, so _item is the index of the next unfinished
       // command.
       for( i = _item ; i < len ; i++ ) {
     	    basic = (ScenarioBasic)_commands.elementAt(i) ; 
             if(basic.exec(_executor,_mems)) {
          	   _item ++ ;  
             } else {
               break ;
             }
       }
     }
     catch(Exception e) {
       if(_ondebug) {
      	 System.out.println("Run Error: type = "+basic.getType()+" idx = "+i);
         e.printStackTrace();
       }
     }
     // True once all commands have finished; an empty list gives true at once, and later calls run
     // nothing.
     return _item >= len ;
   }

   /**
    * Walks from _itemScrpit, moving that cursor past each command checked. If the last command's
    * isScriptEnd returns false it answers true straight away; otherwise, and also after a
    * swallowed exception, the answer is whether exec has finished every command.
    */
   public boolean isScriptEnd() {
     int len = _commands.size() ;
     ScenarioBasic basic = null ;
     try {
       for(int i = _itemScrpit ; i < len ; i++ ) {
           basic = (ScenarioBasic)_commands.elementAt(i);
           if(!basic.isScriptEnd(_executor) && i==(len-1)) {
          	 return true ;
           }
           _itemScrpit ++ ; 
       }
     } catch (Exception e) {
     }
     return _item >= len;
   }

   /**
    * Decodes one string in the encoding chosen by the header byte; returns null if the read fails.
    */
   private String readStr(DataInputStream dos) {
     String str = null ;
     try {
       if (!_isSimplifiedChinese) { // 繁体,内码下的特殊处理方法
         // The short is a byte count; each pair of bytes becomes one char through
         // R.reversedReadInt, so 6 bytes give 3 chars and an odd last byte is dropped.
         int len = dos.readShort() ;
         byte[] ch = new byte[len] ;
         dos.readFully(ch) ;
         char[] newch = new char[len/2] ;
         for(int i = 0 ; i < len / 2 ; i++ ) {
           newch[i] = (char)R.reversedReadInt(ch ,  i*2 , 2 ) ;
         }
         ch = null ;
         str = new String(newch) ;
         newch = null ;
       }
       else {
          str = dos.readUTF() ;
       }
     } catch (IOException e) {
     	 e.printStackTrace();
     }
     return str ;
   }
}
