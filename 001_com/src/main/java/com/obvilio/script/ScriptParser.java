/*
 * Interprets a compiled binary script: a block count followed by typed blocks (macro, expression,
 * branch, loop, function call), read in order through a Script byte cursor, with each function
 * call handed to an Executor. startup picks one of two modes. In the first, a background thread
 * walks the whole tree once through run and execSyntaxTree. In the second, the caller calls exec
 * repeatedly, and execStampTree resumes from the ExecStamp that the previous call left on the
 * stack. Branch and loop bodies recurse through execSyntaxTree, and after each block the loops
 * check the wait, end, restart and call-script flags that scriptPackager sets, so they can unwind.
 * Script variables live in four typed pools (integers, strings, images, actors) that a use macro
 * must size before any statement reads or writes them.
 */
package com.obvilio.script;

import com.obvilio.game.Actor;
import com.obvilio.game.GameParameter;

import java.util.Stack;

import javax.microedition.lcdui.Image;

// 脚本分析器


public class ScriptParser implements Runnable
{
	/**
	 * Scripts whose getVersion differs from this value are turned away by the constructor.
	 */
	private static final int _VERSION = 1; // 当前版本
	/**
	 * Byte widths passed to Script.getInt: one, two and four bytes for byte, short and int fields.
	 */
	private static final int WORD_BYTE = 1; 
	private static final int WORD_SHORT = 2; 
	private static final int WORD_INT = 4; 
	
	// script
	private Script _script;
	/**
	 * Receives every function call the script makes; setExecutor can replace it without touching
	 * the pools, stack or script position.
	 */
	private Executor _executor;
	/**
	 * Resume points for the stepping mode: each ExecStamp holds a script pointer in slot 0, a
	 * block count in slot 2 and a block index in slot 3.
	 */
	private Stack _execStamp;
	/**
	 * Set by startup: true means run() executes the script on its own thread, false means the
	 * caller drives it one step at a time through exec().
	 */
	private boolean _supportThread;
	
	// 宏
	private int _integer[];
	/**
	 * Typed variable pools indexed by slot numbers from the bytecode; each stays null until a use
	 * macro allocates it, so any access before that throws NullPointerException.
	 */
	private String _string[];
	private Image _image[];
	private Actor _actor[];

	/**
	 * Set by the environment macro: sub-type 0 turns it on, 1 turns it off.
	 */
	private boolean _debug;
	
	// 流程控制
	private boolean _curBlockWait; // 等待
	/**
	 * Set by the restart function; only execStampTree acts on it, by calling startup(false) again.
	 */
	private boolean _curRestart; // 重启
	/**
	 * Set when a call-script function has opened a new Script; the block loops then read a fresh
	 * block count from it and start again at its first block.
	 */
	private boolean _curCallScript; // 调用其他脚本
	
	/**
	 * Set by the end function; every execution loop breaks when it sees it, and isScriptEnd
	 * reports it.
	 */
	private boolean _scriptEnd;
	
	/**
	 * On a version mismatch the constructor returns before assigning anything, so _script,
	 * _executor and _execStamp stay null.
	 */
	public ScriptParser(Script script, Executor executor)
	{
		// 不支持的版本
		if( script.getVersion() != _VERSION )
		{
			return;
		}
		
		_script = script;
		_executor = executor;
				
		_execStamp = new Stack();
		// setSize pads the underlying Vector with ten null entries; startup's init() removes them
		// with removeAllElements before the first stamp is pushed.
		_execStamp.setSize(10);
	}
	
	public void setExecutor(Executor executor)
	{
		_executor = executor;
	}
	
	/**
	 * Drops every reference, including the script and stack; startup afterwards would dereference
	 * the null _script inside init().
	 */
	public void dispose()
	{
		_script = null;
		_executor = null;
		_integer = null;
		_string = null;
		_image = null;
		_actor = null;
		_execStamp = null;
	}
	
	/**
	 * init() runs first, rewinding the cursor and clearing the stack and all flags, so startup
	 * also serves as a full restart.
	 */
	public void startup(boolean supportThread)
	{
		init();
		
		_supportThread = supportThread;
		if( _supportThread )
		{
			(new Thread(this)).start();
		}
		else
		{
			// In stepping mode nothing executes yet; the root stamp is pushed so the first exec()
			// call begins at block zero.
			initExecStack();
		}
	}
	
	public boolean isScriptEnd()
	{
		// Also true once the Script itself reports that it has reached its end.
		return _scriptEnd || _script.isEnd();
	}
	
	public boolean supportThread()
	{
		return _supportThread;
	}
	
	/**
	 * Reads the top-level block count that opens the script and records the pointer just past it
	 * as the body start, with index 0. Example: a script that starts with count 5 yields a stamp
	 * of (pointer after the count, 5, 0).
	 */
	private void initExecStack()
	{	
		int block_count = _script.getInt(WORD_INT);
		// stamp slots: 0 = body ptr, 2 = block count, 3 = block index
		ExecStamp stamp = createStamp(0);
		stamp.writeStamp(0, _script.getPtr());
		stamp.writeStamp(2, block_count);
		stamp.writeStamp(3, 0);
		pushStamp(stamp);
	}
	
	private void init()
	{
		// Rewinds the cursor to the script start, so the next getInt(WORD_INT) reads the top-level
		// block count.
		_script.reset();
		_execStamp.removeAllElements();
		
		_curBlockWait = false;
		_scriptEnd = false;
		_curCallScript = false;
		_curRestart = false;
	}
	
	private void pauseAndRestart()
	{
		_curRestart = true;
	}
	
	/**
	 * Runs one list of blocks: it reads a four-byte count, then executes that many blocks in order
	 * from the cursor. Branch and loop bodies call it recursively, and the threaded mode uses it
	 * for the whole script.
	 */
	private void execSyntaxTree()
	{
		int block_count = _script.getInt(WORD_INT);
		for( int block_index = 0; block_index < block_count; block_index++ )
		{
			execSyntaxBlock();
			
			// In threaded mode a called script replaces the current one in place: block_index -1
			// becomes 0 after the loop increment, and the count is read from the head of the new
			// script.
			if( _curCallScript && _supportThread )
			{
				_curCallScript = false;
				block_index = -1;
				block_count = _script.getInt(WORD_INT);
				continue;
			}
			
			// A wait stops this list and leaves the flag set, so each enclosing branch, loop and
			// list stops in turn.
			if( _curBlockWait )
			{
				break;
			}
			
			if( _scriptEnd )
			{
				break;
			}
		}
	}
	
	/**
	 * One stepping-mode run: it pops the top resume stamp, repositions the cursor and executes
	 * top-level blocks until one waits, ends, restarts or calls another script, or until the list
	 * is done.
	 */
	private void execStampTree()
	{
		if( stackEmpty() == false )
		{
			ExecStamp stamp = popStamp();

			// execute statement from stamp.
			int origin = stamp.readStamp(0);
			int block_count = stamp.readStamp(2);
			int block_index = stamp.readStamp(3);
			// Restores the position at which the popped stamp's block begins.
			_script.setPtr(origin);
				
			// block - new statement
			for( ; block_index < block_count; block_index++ )
			{
				// record current stamp / push back execution stack.
				ExecStamp current = createStamp(1);
				// The stamp is pushed before the block runs. If the block waits or ends, the stamp
				// stays on the stack and the next exec() re-runs this same block from its first
				// byte; a block that completes has it popped again at the bottom of the loop.
				current.writeStamp(0, _script.getPtr());
				current.writeStamp(2, block_count);
				current.writeStamp(3, block_index);
				pushStamp(current);
				
				execSyntaxBlock();
				
				if( _curBlockWait )
				{
					// Clearing the flag lets the next exec() proceed; the stamp just pushed is the
					// resume point. For example, a branch whose body waits is re-evaluated on
					// every exec() call until its condition no longer selects that body.
					_curBlockWait = false;
					_script.setPtr(origin);
					break;
				}
				
				if( _scriptEnd )
				{
					// Ending also leaves the current block's stamp on the stack.
					break;
				}
				
				// create new script
				if( _curCallScript )
				{
					// The stamp for the old script is discarded; -1 becomes 0 after the increment,
					// and the count comes from the new script's head.
					_curCallScript = false;
					block_index = -1;
					block_count = _script.getInt(WORD_INT);
					popStamp();
	
					continue;
				}

				// restart
				if( _curRestart )
				{
					// startup(false) clears the stack and pushes a fresh root stamp, so returning
					// here leaves the next exec() to start the script again from block zero.
					_curRestart = false;
					startup(false);
					return;
				}
				
				// Normal completion: discard this block's resume point before moving on to the
				// next block.
				popStamp();
			}
		}
	}
		
	/**
	 * Reads one type byte and dispatches on it; an unknown type consumes only that byte, so the
	 * next block read treats the following byte as a type.
	 */
	private void execSyntaxBlock()
	{
		int type = _script.getInt(WORD_BYTE);
		switch( type )
		{
		case 0:
			syntaxMacro();
			break;
		case 1:
			syntaxExpression();
			break;
		case 2:
			syntaxBranch();
			break;
		case 3:
			syntaxLoop();
			break;
		case 4:
			syntaxFunction();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Macro sub-types: 0 allocates a variable pool, 1 reads nothing more, 2 sets the debug flag;
	 * any other value consumes only the sub-type byte.
	 */
	private void syntaxMacro()
	{
		int sub_type = _script.getInt(WORD_BYTE);
		switch( sub_type )
		{
		case 0:
			macro_setuse();
			break;
		case 1:
			macro_setdefine();
			break;
		case 2:
			macro_setenvironment();
			break;
		default:
			break;
		}
	}
	
	private void syntaxExpression()
	{
		expression_reader();
	}
	
	/**
	 * Reads the branch count; orig marks the start of the jump table, so a retry re-reads the
	 * whole branch construct.
	 */
	private void syntaxBranch()
	{
		int branch_sum = _script.getInt(WORD_BYTE);
		int orig = _script.getPtr();
		boolean waitRecord =_curBlockWait;

		while( true )
		{
			// Each pass starts with the flag clear, so a wait seen afterwards came from this pass.
			_curBlockWait = false;
			execBranchStruct(branch_sum);
			if( _scriptEnd )
			{
				break;
			}
			if (_curBlockWait)
			{
				if (supportThread())
				{
					// Threaded mode retries the whole construct from its jump table until a pass
					// finishes without a wait, so the thread stays inside this branch instead of
					// returning.
					_script.setPtr(orig);
				}
				else
				{
					// Stepping mode keeps the flag set, so the caller keeps its resume stamp and
					// re-runs the enclosing top-level block on a later exec().
					break;
				}
			}

			if(_curBlockWait==false)
			{
				break;
			}
		}
		
		if( _curBlockWait==false )
		{
			// Puts back the flag value from before the branch, because the first pass cleared it.
			_curBlockWait = waitRecord;
		}
	}
	
	/**
	 * Layout: branch_sum pairs of four-byte jump values, then each branch as a type byte, an
	 * expression count byte, its conditions and its body. At most one body runs, and the cursor
	 * ends past the whole construct unless a wait or end interrupts.
	 */
	private void execBranchStruct(int branch_sum)
	{
		boolean exit = false;
		int[] jump_block = new int[branch_sum]; 
		int[] jump_byte = new int[branch_sum]; 
		
		// 读取选项偏移
		for( int branch_index = 0; branch_index < branch_sum; branch_index++ )
		{
			// A branch's end position is jump_block plus jump_byte; the last entry's end is also
			// the end of the whole construct.
			jump_block[branch_index] = _script.getInt(WORD_INT);
			jump_byte[branch_index] = _script.getInt(WORD_INT);
		}
		
		for( int branch_index = 0; branch_index < branch_sum; branch_index++ )
		{				
			int branch_type = _script.getInt(WORD_BYTE);
			int expres_sum = _script.getInt(WORD_BYTE);

			int is_exec_block = 0;
			
			switch( branch_type )
			{
			case 0:
				// Type 0: a single expression, taken when its result is positive.
				if( expression_reader() > 0 )
				{
					is_exec_block = 1;
					execSyntaxTree();
					exit = true;
				}
				break;
				
			case 1:
				is_exec_block = 0;
				
				// Type 1, any: results are added, so one positive result is enough; for example,
				// results 0, 1 and 0 sum to 1.
				for( int expres_index = 0; expres_index < expres_sum; expres_index++ )
				{
					is_exec_block += expression_reader();
				}
				
				if( is_exec_block > 0 )
				{
					is_exec_block = 1;
					execSyntaxTree();
					exit = true;
				}
				break;
				
			case 2:
				is_exec_block = 0;
				
				for( int expres_index = 0; expres_index < expres_sum; expres_index++ )
				{
					is_exec_block += expression_reader();
				}
				
				// Type 2, all: the sum must equal the count, which holds when every expression
				// returns 1; for example, 1, 1 and 0 sum to 2, not 3.
				if( is_exec_block == expres_sum )
				{
					is_exec_block = 1;
					execSyntaxTree();
					exit = true;
				}
				break;
				
			case -1:
				// Type -1 runs only as the last branch, acting as a default; at any other position
				// it is skipped through its jump entry.
				if( branch_index == (branch_sum-1 ))
				{
					is_exec_block = 1;
					execSyntaxTree();
					exit = true;
				}
				break;
			default:
				break;
			}
			
			// A wait or end inside the body leaves the cursor mid-body and skips both jumps;
			// syntaxBranch then decides whether to retry.
			if( _curBlockWait || _scriptEnd )
			{
				break;
			}
			
			if( exit == true )
			{
				// Taken: jump past the whole construct. Example: with entries (100,20), (120,30)
				// and (150,10), a true branch 1 runs its body, then the cursor moves to 150+10 =
				// 160.
				int jump_index = branch_sum - 1;
				int jump = jump_block[jump_index] + jump_byte[jump_index];
				_script.setPtr(jump);
				break;
			}
			else
			{
				// Not taken: the body is never parsed; the cursor jumps to this branch's end,
				// which is the next branch's header (120 after branch 0 in the example above).
				int jump = jump_block[branch_index] + jump_byte[branch_index];
				_script.setPtr(jump);
			}
		}
	}
	
	/**
	 * Header layout: four-byte jump_block, four-byte jump_byte, loop type byte, expression count
	 * byte. Types 0, 1 and 2 test conditions the same way as branch types 0, 1 and 2 (single, any,
	 * all).
	 */
	private void syntaxLoop()
	{
		int loop_jump_block = _script.getInt(WORD_INT);
		int loop_jump_byte = _script.getInt(WORD_INT);
		
		int expres_sum = 0;
		int is_exec_block = 0;
		
		int loop_type = _script.getInt(WORD_BYTE);
		int expression_sum = _script.getInt(WORD_BYTE);
		
		
		// 执行循环
		while( true )
		{
			is_exec_block = 0;
			
			// Every iteration re-reads the condition starting at loop_jump_block, so the condition
			// bytes must begin there.
			_script.setPtr(loop_jump_block);
			
			switch( loop_type )
			{
			case 0:
				if( expression_reader() > 0 )
				{
					is_exec_block = 1;
					execSyntaxTree();
				}
				break;
				
			case 1:
				expres_sum = 0;
				is_exec_block = 0;
				
				for( int expres_index = 0; expres_index < expression_sum; expres_index++ )
				{
					expres_sum += expression_reader();
				}
				
				if( expres_sum > 0 )
				{
					is_exec_block = 1;
					execSyntaxTree();
				}
				break;
				
			case 2:
				expres_sum = 0;
				is_exec_block = 0;
				
				for( int expres_index = 0; expres_index < expression_sum; expres_index++ )
				{
					expres_sum += expression_reader();
				}
				
				if( expres_sum == expression_sum )
				{
					is_exec_block = 1;
					execSyntaxTree();
				}
				break;
			default:
				break;
			}
			
			// A false condition, or an unknown loop type, ends the loop.
			if( is_exec_block == 0 )
			{
				break;
			}
			
			// In stepping mode a wait ends the loop, and the resume stamp later re-enters it from
			// its header; in threaded mode the loop keeps iterating.
			if( _curBlockWait && !_supportThread )
			{
				break;
			}
			
			if( _scriptEnd )
			{
				break;
			}
		}

		// The cursor always ends past the loop; for example, jump_block 200 and jump_byte 50 leave
		// it at 250.
		int next = loop_jump_block + loop_jump_byte;
		_script.setPtr(next);
	}
	
	private void syntaxFunction()
	{
		function_reader();
	}
	
	/**
	 * Reads the resource type byte and a short slot count, and allocates that pool only if it is
	 * still null; a second use for the same type is ignored, so the first size stays. Types 0 to 3
	 * map to integer, string, image and actor pools.
	 */
	private void macro_setuse()
	{
		int res_type = _script.getInt(WORD_BYTE);
		int byte_offset = _script.getInt(WORD_SHORT);
		switch( res_type )
		{
		case 0:
			if( _integer == null )
				_integer = new int[byte_offset];
			break;
		case 1:
			if( _string == null )
				_string = new String[byte_offset];
			break;
		case 2:
			if( _image == null )
				_image = new Image[byte_offset];
			break;
		case 3:
			if( _actor == null )
				_actor = new Actor[byte_offset];
		default:
			break;
		}
	}
	
	/**
	 * A define block consumes only its type and sub-type bytes.
	 */
	private void macro_setdefine()
	{
	}
	
	/**
	 * One byte is always read; values other than 0 and 1 leave the flag unchanged.
	 */
	private void macro_setenvironment()
	{
		int res_type = _script.getInt(WORD_BYTE);
		switch( res_type )
		{
		case 0:
			_debug = true;
			break;
		case 1:
			_debug = false;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Evaluates one expression and returns its value: 1 or 0 for comparisons, the computed value
	 * for arithmetic, 1 for the constant type, and 0 for assignments and unknown types.
	 */
	private int expression_reader()
	{
		int type = _script.getInt(WORD_BYTE);

		switch( type )
		{
		case -1:
			// Type -1 is a constant true with no operands.
			return 1;
			
		// string
		case 0:
			{
				// String assignment: the slot comes from an integer operand and the value from a
				// string operand.
				int res_index = operand_reader_int();
				String string_val = operand_reader_str();
				_string[res_index] = string_val;
			}
			break;
			
		// integer
		case 1:
			{
				// Arithmetic layout: an operand count, that many operands, then count minus one
				// operator bytes. A count of 0 makes new int[-1] throw NegativeArraySizeException.
				int integer_sum = _script.getInt(WORD_BYTE);

				int[] integer = new int[integer_sum];
				int[] token = new int[integer_sum - 1];
				
				for( int integer_index = 0; integer_index < integer_sum; integer_index++ )
				{
					integer[integer_index] = operand_reader_int();
				}

				for( int integer_index = 0; integer_index < integer_sum-1; integer_index++ )
				{
					token[integer_index] = _script.getInt(WORD_BYTE);
				}
				
				// Example: operands 2, 3 and 4 with operators 10 and 12 give (2+3)*4 = 20.
				return operand_sum(integer, token);
			}
			
		// VAR Define
		case 2:
			{
				// Assignments return 0, so an assignment used as a condition counts as false.
				int expres_type = _script.getInt(WORD_BYTE);
				variable_assign(expres_type);
			}
			break;
			
		// Boolean
		case 3:
			{
				// Comparison layout: operand, operator byte, operand; for example, 5, code 0
				// (greater than) and 3 give 1.
				int integer_a = operand_reader_int();
				int expres_type = _script.getInt(WORD_BYTE);
				int integer_b = operand_reader_int();
				
				switch( expres_type )
				{
				case 0:
					return integer_a > integer_b ? 1 : 0;
					
				case 1:
					return integer_a < integer_b ? 1 : 0;
						
				case 2:
					return integer_a >= integer_b ? 1 : 0;
						
				case 3:
					return integer_a <= integer_b ? 1 : 0;
					
				case 4:
					return integer_a == integer_b ? 1 : 0;
					
				case 5:
					return integer_a != integer_b ? 1 : 0;

				// An unknown comparison code falls through to the final return 0.
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		
		return 0;
	}

	/**
	 * Reads an operand type byte and then its data.
	 */
	private int operand_reader_int()
	{
		int ret = 0;
		
		int operand_type = _script.getInt(WORD_BYTE);

		switch( operand_type )
		{
		// static value
		case 0:
			// Literal: the next four bytes.
			return _script.getInt(WORD_INT);
			
		// variable reference
		case 2:
			{
				int res_type = _script.getInt(WORD_BYTE);
				int index;

				switch( res_type )
				{
				case 0:
					index = _script.getInt(WORD_SHORT);
					// Integer variable: the current value held in that integer pool slot.
					ret = _integer[index];
					break;
					
				case 1:
				case 2:
				case 3:
					// For string, image and actor references the slot index itself is the result,
					// not the referenced object.
					ret = _script.getInt(WORD_SHORT);
					break;
					
				default:
					break;
				}
			}
			break;
			
		default:
			// Any other operand type, including the string literal type 1, yields -1 and reads no
			// operand data.
			ret = -1;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Only type 1 reads an inline string through Script.getString; any other type returns null
	 * after reading just the type byte.
	 */
	private String operand_reader_str()
	{
		String ret = null;
		
		int operand_type = _script.getInt(WORD_BYTE);
		
		switch( operand_type )
		{
		case 1:
			ret = _script.getString();
			break;
			
		default:
			break;
		}
		
		
		
		return ret;
	}

	/**
	 * Folds the operands strictly left to right with no operator precedence. An unknown token is
	 * skipped without consuming an operand; for example, operands 5, 6, 7 with tokens 99 and 10
	 * give 5+6 = 11, and 7 is ignored.
	 */
	private int operand_sum(int[] param, int[] token)
	{
		int param_index = 0;

		int token_sum = token.length;
		
		int result = param[param_index];
		param_index++;
		
		for( int token_index = 0; token_index < token_sum; token_index++ )
		{
			switch( token[token_index] )
			{
			case 10:
				result = result + param[param_index];
				param_index++;
				break;
				
			case 11:
				result = result - param[param_index];
				param_index++;
				break;
				
			case 12:
				result = result * param[param_index];
				param_index++;
				break;
				
			case 13:
				// Division and remainder by zero throw ArithmeticException; both truncate toward
				// zero, for example 7/2 = 3 and -7%3 = -1.
				result = result / param[param_index];
				param_index++;
				break;
				
			case 14:
				result = result % param[param_index];
				param_index++;
				break;
				
			default:
				break;
			}
		}
		
		return result;
	}

	/**
	 * Kinds 1 and 2 are dispatched; any other kind reads nothing more.
	 */
	private void variable_assign(int type)
	{
		switch( type )
		{			
		// string
		case 1:
			assign_str();
			break;
			
		// variable
		case 2:
			assign_variable();
			break;
			
		default:
			break;
		}
		return ;
	}
	
	/**
	 * Layout: a short target slot, one byte, a source kind byte, then kind-specific data.
	 */
	private void assign_str()
	{
		int index = _script.getInt(WORD_SHORT);
		int value = _script.getInt(WORD_BYTE);
		switch( _script.getInt(WORD_BYTE) )
		{
			case 0:
			
				int length = _script.getInt(WORD_INT);
				// Only a zero length clears the slot; for any other length the slot keeps its
				// value and no string bytes are read here.
				if( length == 0 )
				{
					_string[index] = null;
				}
			
				break;
			
			case 2:
				switch( _script.getInt(WORD_BYTE) )
				{
					case 1:
					
						// Copies the reference from another string slot, so both slots then hold
						// the same String object.
						int ref_index = _script.getInt(WORD_SHORT);
						_string[index] = _string[ref_index];
					
						break;
				}
			
				break;
		}
	}
	
	/**
	 * Layout: resource type byte, short target slot, count byte, then type-specific data; integer
	 * targets compute a value, while other targets are cleared or copied from another slot of the
	 * same pool.
	 */
	private void assign_variable()
	{
		int variable_type = _script.getInt(WORD_BYTE);
		int variable_index = _script.getInt(WORD_SHORT);

		int sigma_sum = _script.getInt(WORD_BYTE);

		int sigma;
		int[] param = null;
		int[] token = null;

		switch( variable_type )
		{
		// integer
		case 0:
			{
				// Uses the same operand-then-operator layout as an arithmetic expression; a count
				// below 1 makes the token array size negative.
				param = new int[sigma_sum];
				token = new int[sigma_sum - 1];
				
				for( int sigma_index = 0; sigma_index < sigma_sum; sigma_index++ )
				{
					param[sigma_index] = operand_reader_int();
				}

				for( int sigma_index = 0; sigma_index < sigma_sum-1; sigma_index++ )
				{
					token[sigma_index] = _script.getInt(WORD_BYTE);
				}
				
				sigma = operand_sum(param, token);
				_integer[variable_index] = sigma;
				param = null;
				token = null;
			}
			break;
		// string
		case 1:
			{
				switch( _script.getInt(WORD_BYTE) )
				{
					case 0:
					{
						// Kind 0 always clears the slot, whatever length is read, unlike
						// assign_str, which clears only on zero.
						int length = _script.getInt(WORD_INT);
						_string[variable_index] = null;
					}
					break;
					case 2:
					{
						// reference type byte is skipped
						_script.getInt(WORD_BYTE);
						int ref_index = _script.getInt(WORD_SHORT);
						// Copies the reference held in another slot of the same pool.
						_string[variable_index] = _string[ref_index];
					}
						break;
					default:;
						break;
				}
			}
			break;
		// image
		case 2:
			{
				switch( _script.getInt(WORD_BYTE) )
				{
					case 0:
					{
						int length = _script.getInt(WORD_INT);
						// Same rule as strings: kind 0 clears the image slot whatever length is
						// read.
						_image[variable_index] = null;
					}
					break;
					case 2:
					{
						// reference type byte is skipped
						_script.getInt(WORD_BYTE);
						int ref_index = _script.getInt(WORD_SHORT);
						// Both image slots then hold the same Image object.
						_image[variable_index] = _image[ref_index];
					}
						break;
					default:;
						break;
				}
			}
			break;
		// actor
		case 3:
			{
				switch( _script.getInt(WORD_BYTE) )
				{
				case 0:
					{
						int length = _script.getInt(WORD_INT);
						// Kind 0 clears the actor slot; unknown kinds here read nothing further.
						_actor[variable_index] = null;
					}
					break;
				case 2:
					{
						// reference type byte is skipped
						_script.getInt(WORD_BYTE);
						int ref_index = _script.getInt(WORD_SHORT);
						// Both actor slots then hold the same Actor object.
						_actor[variable_index] = _actor[ref_index];
					}
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads a short function id and a parameter count, collects each parameter into typed arrays,
	 * then hands them to callExecFunction.
	 */
	private void function_reader()
	{
		int func_id = _script.getInt(WORD_SHORT);		
		int param_sum = _script.getInt(WORD_BYTE);

		// Sized at two entries per parameter because a variable reference takes two integer
		// entries; other kinds take one or none.
		int[] params_integer = new int[param_sum * 2];
		String[] params_string = new String[param_sum];
		int[] params_type = new int[param_sum];
		
		int param_string_cnt = 0;
		int param_integer_cnt = 0;
		int param_types_cnt = 0;

		int param_type;
		for( int param_index = 0; param_index < param_sum; param_index ++ )
		{
			param_type = _script.getInt(WORD_BYTE);
			// Records each kind in call order so that getParamInt, getParamIdx and getParamStr can
			// replay which array each parameter went into.
			params_type[param_types_cnt] = param_type;
			param_types_cnt ++;
			switch( param_type )
			{
			// variable reference: stores resource type and index
			case 0:
				// Variable reference: one byte is skipped, then the resource type byte and the
				// short slot index are stored as a pair; the value is looked up only when a
				// packager asks for it.
				_script.getInt(WORD_BYTE);
				params_integer[param_integer_cnt] = _script.getInt(WORD_BYTE);
				param_integer_cnt ++;
				params_integer[param_integer_cnt] = _script.getInt(WORD_SHORT);
				param_integer_cnt ++;
				break;
			case 1:
				params_string[param_string_cnt] = operand_reader_str();
				param_string_cnt ++;
				break;
			case 2:
				params_integer[param_integer_cnt] = operand_reader_int();
				param_integer_cnt ++;
				break;
			case 3:
				// An expression parameter stores its result, so comparisons pass 1 or 0 and
				// assignments pass 0.
				params_integer[param_integer_cnt] = expression_reader();
				param_integer_cnt ++;
				break;
			default:
				break;
			}
		}

		// Example: a literal 3, a reference to integer slot 4 and a literal 10 give types [2,0,2]
		// and integers [3,0,4,10].
		callExecFunction(func_id, params_integer, params_string, params_type);
	}
	
	private void callExecFunction(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		int sub_type;
		
		// The hundreds part selects the group and the remainder the function: 107 gives 100 and 7
		// (actor walk), 705 gives 700 and 5 (wait); ids of 800 and up match no group.
		sub_type = (func_id/100) * 100;
		func_id = func_id % 100;

		switch( sub_type )
		{
		case 0:
			loadPackager(func_id, params_integer, params_string, params_type);
			break;
		case 100:
			actorPackager(func_id, params_integer, params_string, params_type);
			break;
		case 200:
			gamePackager(func_id, params_integer, params_string, params_type);
			break;
		case 300:
			scenarioPackager(func_id, params_integer, params_string, params_type);
			break;
		case 400:
			inputPackager(func_id, params_integer, params_string, params_type);
			break;
		case 500:
			systemPackager(func_id, params_integer, params_string, params_type);
			break;
		case 600:
			graphicsPackager(func_id, params_integer, params_string, params_type);;
			break;
		case 700:
			scriptPackager(func_id, params_integer, params_string, params_type);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Group 0, loading. The string and image loads write into pool slots named by the third
	 * parameter, so those pools must already be sized by a use macro.
	 */
	private void loadPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		String p0_str = null;
		int p1_int = 0;
		int p2_ind = 0;
		
		int p0_idx = 0;
		
		switch( func_id )
		{
		// load string(str, id, ind) 
		case 0:
			p0_str = getParamStr(0, params_integer, params_string, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_ind = getParamIdx(2, params_integer, params_type);
			
			_string[p2_ind] = _executor.loadString(p0_str, p1_int);
			break;
			
		// load image(str, id, ind)
		case 1:
			p0_str = getParamStr(0, params_integer, params_string, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_ind = getParamIdx(2, params_integer, params_type);
			
			_image[p2_ind] = _executor.loadImage(p0_str, p1_int);
			break;
			
		// load anim
		case 2:
			p1_int = getParamInt(0, params_integer, params_type);
			_executor.loadAnim(p1_int);
			break;
		
		// load spt
		case 3:
			p1_int = getParamInt(0, params_integer, params_type);
			_executor.loadSpt(p1_int);
			break;
			
		// Load Actor pool
		case 4:
			p0_idx = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.loadActorPool(p0_idx, p1_int);
			break;
			
		// Special Handle Finish
		case 40:
			p0_idx = getParamIdx(0, params_integer, params_type);
			// Stores 1 or 0 into the integer slot named by the first parameter.
			_integer[p0_idx] = _executor.isSpecialHandleFinish() == true ? 1 : 0;
			
		default:
			break;
		}
	}
	
	/**
	 * Group 100, actors. getParamInt supplies input values and getParamIdx names the integer or
	 * actor slot that receives a result; boolean queries store 1 or 0.
	 */
	private void actorPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		int p0_int = 0;
		int p1_int = 0;
		int p2_int = 0;
		int p0_idx = 0;
		String p0_str = null;
		
		int f_result = 0;	
		
		switch( func_id )
		{
		// Go Active with id, index
		case 0:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_idx = getParamIdx(1, params_integer, params_type);
			// Stores the Actor returned for the id into the actor pool slot named by the second
			// parameter.
			_actor[p0_idx] = _executor.getActiveActor(p0_int);
			break;
			
		case 3:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.actorDisActive(p0_int, p1_int);
			break;
			
		// change action(id ,direction , action)
		case 4:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.actorChangeAction(p0_int, p1_int, p2_int);
			break;
			
		// actor walk(id, x, y)
		case 7:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.actorWalk(p0_int, p1_int, p2_int);
			break;
			
		case 8:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.actorStop(p0_int);
			break;
			
		// actor speaker(id, word_id, value, ismodal)
		case 9:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_str = getParamStr(1, params_integer, params_string, params_type);
			p1_int = getParamInt(2, params_integer, params_type);
			p2_int = getParamInt(3, params_integer, params_type);
			_executor.actorSpeaker(p0_int, p0_str, p1_int, p2_int);
			break;
			
		case 12:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_idx = getParamIdx(1, params_integer, params_type);
			_integer[p0_idx] = _executor.actorGetPositionX(p0_int);
			break;
			
		case 13:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_idx = getParamIdx(1, params_integer, params_type);
			_integer[p0_idx] = _executor.actorGetPositionY(p0_int);
			break;
			
		case 15:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_idx = getParamIdx(1, params_integer, params_type);
			_integer[p0_idx] = _executor.actorGetCurAction(p0_int);
			break;
			
		// set id as current focus object.
		case 20:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.actorSetFocus(p0_int);
			break;
		
		case 21:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.actorEnableAi(p0_int);
			break;
		
		case 22:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.actorUnableAi(p0_int);
			break;
		
		case 23:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p0_idx = getParamIdx(2, params_integer, params_type);
			// Tests the two ids for collision and stores 1 or 0 in the slot named by the third
			// parameter.
			f_result = _executor.actorCollide(p0_int, p1_int) ? 1 : 0;
			_integer[p0_idx] = f_result;
			break;
		
		case 24:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.isFinishDialog() ? 1 : 0;
			break;
		
		case 25:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.actorSetPos(p0_int, p1_int, p2_int);
			break;
		
		case 26:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.actorValidFlag(p0_int, p1_int);
			break;
		
		case 27:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.actorWalkTo(p0_int, p1_int, p2_int);
			break;
		
		case 28:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_idx = getParamIdx(1, params_integer, params_type);
			_integer[p0_idx] = _executor.actorIsFinishWalk(p0_int) ? 1 : 0;
			break;
		
		case 29:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);

			_executor.actorSetPosOffset(p0_int, p1_int);
			break;
		
		case 30:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.actorWalkToOffset(p0_int, p1_int, p2_int);
			break;
			
		case 31:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.actorShowExpression(p0_int, p1_int);
			break;
		
		case 32:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			int p3_int = getParamInt(3, params_integer, params_type);
			int p4_int = getParamInt(4, params_integer, params_type);
			_executor.createDynamicActor(p0_int, p1_int, p2_int, p3_int, p4_int);
			break;
		
		case 33:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			int p33_int = getParamInt(3, params_integer, params_type);
			int p34_int = getParamInt(4, params_integer, params_type);
			_executor.createUndynamicActor(p0_int, p1_int, p2_int, p33_int, p34_int);
			break;
			
		case 34:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			int p36_int = getParamInt(3, params_integer, params_type);
			
			_executor.actorMove(p0_int, p1_int, p2_int, p36_int);
			break;
		
		case 35:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			int p37_int = getParamInt(3, params_integer, params_type);
			
			_executor.actorBlinkMove(p0_int, p1_int, p2_int, p37_int);
			break;

		case 37:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_idx = getParamIdx(1, params_integer, params_type);
			_integer[p0_idx] = _executor.actorIsFinishMove(p0_int) ? 1 : 0;
			break;
		
		case 38:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.isFinishWord() ? 1 : 0;
			break;
			
		// special handle
		case 39:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			int p39_int = getParamInt(3, params_integer, params_type);
			int p40_int = getParamInt(4, params_integer, params_type);
			_executor.specialHandle(p0_int, p1_int, p2_int, p39_int, p40_int);
			break;
		
		case 40:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.isSpecialHandleFinish() ? 1 : 0;
			break;
			
		case 41:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.isDied() ? 1 : 0;
			break;
		}
	}
	
	/**
	 * Group 200, game-wide calls: camera, screen effects, scenario, battle, shop, items, sound,
	 * weather and clock. The query cases store their results into integer slots.
	 */
	private void gamePackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		int p0_int = 0;
		int p1_int = 0;
		int p2_int = 0;
		int p3_int = 0;
		int p4_int = 0;
		
		// for result
		int p0_idx = 0;
		
		String p0_str = null;
		String p1_str = null;
		String p2_str = null;
		
		switch( func_id )
		{
		case 4:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.gamePassLevel(p0_int, p1_int, p2_int);
			break;
		
		case 8:
			p0_idx = getParamIdx(0, params_integer, params_type);
			// The four camera queries each write one integer into the slot named by the first
			// parameter.
			_integer[p0_idx] = _executor.GameGetCameraX();
			break;
			
		case 9:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.GameGetCameraY();
			break;
			
		case 10:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.GameGetCameraW();
			break;
			
		case 11:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.GameGetCameraH();
			break;
		
		case 12:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.GameLockCamera(p0_int, p1_int);
			break;
		
		case 13:
			_executor.GameUnLockCamera();
			break;
		
		case 14:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.GameIsStableCamera() ? 1 : 0;
			break;
		
		case 15:
			_executor.GameScreenFadeIn();
			break;
		
		case 16:
			_executor.GameScreenFadeOut();
			break;
		
		case 17:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.GameScreenVibrate(p0_int);
			break;
		
		case 18:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.GameSetScenario(p0_int, p1_int);
			break;
		
		case 19:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			p4_int = getParamInt(4, params_integer, params_type);
			_executor.GameSpringBattle(p0_int, p1_int, p2_int, p3_int, p4_int);
			break;
		
		case 20:
			p0_str = getParamStr(0, params_integer, params_string, params_type);
			p1_str = getParamStr(1, params_integer, params_string, params_type);
			p2_str = getParamStr(2, params_integer, params_string, params_type);
			_executor.gameQuestion(p0_str, p1_str, p2_str);
			break;
			
		case 21:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.gameResult();
			break;
		
		case 22:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.gameOpenShop(p0_int);
			break;
			
		case 23:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.GameChangeMember(p0_int, p1_int);
			break;
		
		case 24:
			_executor.gameCreatAllRole();
			break;
		
		case 25:
			p0_idx = getParamIdx(0, params_integer, params_type);
			_integer[p0_idx] = _executor.gameIsAllRoleFinishWalk() ? 1 : 0;
			break;
			
		case 26:
			_executor.gameTeamIn();
			break;
			
		case 27:
			_executor.disposeAllRole();
			break;
			
		case 28:
			p0_str = getParamStr(0, params_integer, params_string, params_type);
			_executor.gameMouse(p0_str);
			break;
			
		case 29:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.IncreaseThing(p0_int,p1_int,p2_int);
			break;
		case 30:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			_executor.DisposeThing(p0_int,p1_int,p2_int);
			break;
			
		case 31:
			p0_str = getParamStr(0, params_integer, params_string, params_type);
			_executor.messageBox(p0_str);
			break;
			
		case 32:
			_executor.gameRestHandle();
			break;
		case 33:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.playSound(p0_int);
			break;
		case 34:
			_executor.stopSound();
			break;
		case 35:
			p0_int = getParamInt(0, params_integer, params_type);
			p0_str = getParamStr(1, params_integer, params_string, params_type);
			p1_int = getParamInt(2, params_integer, params_type);
			p2_int = getParamInt(3, params_integer, params_type);
			_executor.showSpecialWord(p0_int,p0_str,p1_int,p2_int);
			break;
		case 37:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			// Passes 0 as the first argument, followed by the two parameters.
			_executor.DisposeThing 	(0,p0_int,	p1_int);
			break;
		case 38:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.OpenWeather(p0_int, p1_int);
			break;
		case 39:
			_executor.CloseWeather();
			break;
		case 40:
			_executor.OpenClock();
			break;
		case 41:
			_executor.CloseClock();
			break;
		case 42:
			// Takes its value from the second parameter; getParamInt still walks past the first to
			// reach it.
			p1_int = getParamInt(1, params_integer, params_type);
			_executor.SetTime(p1_int); 
			break;
		case 45:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			_executor.ClockHandle(p0_int,p1_int,p2_int,p3_int);
			break;
		}
	}
	
	/**
	 * Ids 300 to 399 reach this method and have no effect.
	 */
	private void scenarioPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{

	}
	
	/**
	 * Group 400, input: key query, key add, key clear, and enabling or disabling key presses.
	 */
	private void inputPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		int p0_idx = 0;
		int p0_int = 0;
		
		switch( func_id )
		{
		case 0:
			p0_idx = getParamIdx(0, params_integer, params_type);
			// Stores the executor's current input key into the integer slot named by the first
			// parameter.
			_integer[p0_idx] = _executor.InputGetInputKey();
			break;
	
		case 1:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.InputAddInputKey(p0_int);
			break;
	
		case 2:
			_executor.InputClearInputKey();
			break;
	
		case 3:
			_executor.InputEnablePressKey();
			break;
	
		case 4:
			_executor.InputUnablePressKey();
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Ids 500 to 599 reach this method and have no effect.
	 */
	private void systemPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{

	}
	
	/**
	 * Group 600, drawing primitives forwarded to the executor with integer parameters.
	 */
	private void graphicsPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		int p0_int = 0;
		int p1_int = 0;
		int p2_int = 0;
		int p3_int = 0;
		
		int p0_idx = 0;
		String p0_str = null;
		
		switch( func_id )
		{
		// set color(r, g, b)
		case 0:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			
			_executor.graphicsSetColor(p0_int, p1_int, p2_int);
			break;
		
		case 1:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);

			_executor.graphicsSetClip(p0_int, p1_int, p2_int, p3_int);
			break;
		
		case 2:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			
			_executor.graphicsDrawLine(p0_int,p1_int,p2_int,p3_int);
			break;		
		
		case 3:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			_executor.graphicsDrawRect(p0_int,p1_int,p2_int,p3_int);
			break;
		
		case 4:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			_executor.graphicsFillRect(p0_int,p1_int,p2_int,p3_int);
			break;
		
		case 5:
			p0_int = getParamInt(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			int p4_int = getParamInt(4, params_integer, params_type);
			int p5_int = getParamInt(5, params_integer, params_type);
			_executor.graphicsDrawRoundRect(p0_int,p1_int,p2_int,p3_int,p4_int,p5_int);
			break;

		// draw image(image index, x, y, anchor)
		case 6:
			p0_idx = getParamIdx(0, params_integer, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			// The first parameter names an image pool slot, and the Image stored there is passed
			// (null if the slot was never set).
			_executor.graphicsDrawImage(_image[p0_idx], p1_int, p2_int, p3_int);
			break;
				
		// draw string(string, x, y, anchor)
		case 7:
			p0_str = getParamStr(0,params_integer, params_string, params_type);
			p1_int = getParamInt(1, params_integer, params_type);
			p2_int = getParamInt(2, params_integer, params_type);
			p3_int = getParamInt(3, params_integer, params_type);
			
			_executor.graphicsDrawString(p0_str,p1_int, p2_int, p3_int);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Group 700, flow control: most cases only set the flags that the execution loops check after
	 * each block.
	 */
	private void scriptPackager(int func_id, int[] params_integer, String[] params_string,int[] params_type)
	{
		int index = 0;
		int file = 0;
		int p0_int = 0;
		
		switch( func_id )
		{
		// restart
		case 2:
			// Only sets the flag; execStampTree restarts after the current block, and
			// execSyntaxTree does not check it.
			pauseAndRestart();
			break;
			
		// end
		case 3:
			_scriptEnd = true;
			break;
			
		// call script
		case 4:
			p0_int = getParamInt(0, params_integer, params_type);
			// release current script.
			_script = null;
			// The old Script is replaced before the open; if openFile returns false or throws,
			// _script stays as this new unopened Script and _curCallScript stays false.
			_script = new Script();
			
			index = p0_int / 10;
			file = p0_int % 10;
			
			try
			{
				// On success the flag makes the running block loop read the new script's block
				// count and start at its first block.
				if( _script.openFile(GameParameter.C_SCRIPT_DATE, p0_int) )
				{
					_curCallScript = true;
				}
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
			break;
			
		// wait
		case 5:	
			// Only sets the flag; the enclosing loops unwind, and the stepping mode resumes at the
			// current top-level block on the next exec().
			_curBlockWait = true;
			break;
			
		// jump
		case 6:
			p0_int = getParamInt(0, params_integer, params_type);
			_executor.jump(p0_int);
			break;
		}
	}
	
	/**
	 * Walks the parameter kinds up to the one asked for, keeping a cursor into the integer array,
	 * and returns that parameter's value. Example: kinds [0,2] and integers [0,5,42] give 42 at
	 * position 1, after the reference consumed two entries.
	 */
	private int getParamInt( int index , int[] integers , int[] types )
	{
		int integer_index = 0;
		int types_index = 0;
		int type = 0;
		int p0_int = 0;
		
		for( int jindex = 0; jindex <= index; jindex ++ )
		{
			type = types[types_index];
			switch( type )
			{
			// variable reference: [resource type, index]
			case 0:
				{
					type = integers[integer_index];
					// Only integer-pool references yield a value; a reference to another resource
					// type leaves p0_int as an earlier parameter set it, or 0.
					if( type == 0 )
					{
						int ind = integers[integer_index + 1];
						p0_int = _integer[ind];
					}
					integer_index += 2;
				}
				break;
			// A string parameter has no integer entry, so the cursor does not move.
			case 1:
				break;
			case 2:
				{
					integer_index += 1;
					p0_int = integers[integer_index - 1];
				}
				break;
			case 3:
				{
					integer_index += 1;
					p0_int = integers[integer_index - 1];
				}
				break;
			}
			types_index += 1;
		}
		
		return p0_int;
	}
	
	/**
	 * Same walk as getParamInt, but a variable reference returns its slot index instead of its
	 * value; literal and expression parameters return their value, which is then used as an index.
	 */
	private int getParamIdx( int index , int[] integers , int[] types )
	{
		int integer_index = 0;
		int types_index = 0;
		int type = 0;
		int p0_idx = 0;
		
		for( int jindex = 0; jindex <= index; jindex ++ )
		{
			type = types[types_index];
			switch( type )
			{
			// variable reference: [resource type, index]
			case 0:
				{
					type = integers[integer_index];
					p0_idx = integers[integer_index + 1];
					integer_index += 2;
				}
				break;
			case 1:
				break;
			case 2:
				{
					integer_index += 1;
					p0_idx = integers[integer_index - 1];
				}
				break;
			case 3:
				{
					integer_index += 1;
					p0_idx = integers[integer_index - 1];
				}
				break;
			}
			types_index += 1;
		}
		
		return p0_idx;
	}
	
	/**
	 * Same walk, with a second cursor for string literals; it returns the string at the requested
	 * position.
	 */
	private String getParamStr(int index , int[] integers , String[] strings, int[] types )
	{
		int integer_index = 0;
		int str_index = 0;
		int types_index = 0;
		int type = 0;
		String p0_str = null;
		
		
		for( int jindex = 0; jindex <= index; jindex ++ )
		{
			type = types[types_index];
			switch( type )
			{
			// variable reference: [resource type, index]
			case 0:
				{
					type = integers[integer_index];
					// Only string-pool references resolve; other resource types leave p0_str
					// unchanged.
					if( type == 1 )
					{
						int ind = integers[integer_index + 1];
						p0_str = _string[ind];
					}
					integer_index += 2;
				}
				break;
			case 1:
				{
					// String literals use their own cursor because they live in params_string, not
					// in the integer array.
					p0_str = strings[str_index];
					str_index += 1;
				}
				break;
			case 2:
				{
					// Integer and expression parameters only advance the integer cursor.
					integer_index += 1;
				}
				break;
			case 3:
				{
					integer_index += 1;
				}
				break;
			}
			types_index += 1;
		}
		return p0_str;
	}
	
	/**
	 * Thread entry: runs the whole script once from the block count that init() rewound to, then
	 * returns.
	 */
	public void run()
	{
		execSyntaxTree();
	}
	
	/**
	 * Stepping entry: runs from the top resume stamp until a wait, end, restart or the end of the
	 * list; it does nothing once the stack is empty.
	 */
	public void exec()
	{
		execStampTree();
	}
	
	private void pushStamp(ExecStamp stamp)
	{
		_execStamp.push(stamp);
	}
	
	private ExecStamp popStamp()
	{
		// Stack.pop throws EmptyStackException on an empty stack; execStampTree checks stackEmpty
		// before its first pop.
		return (ExecStamp)_execStamp.pop();
	}
	
	private boolean stackEmpty()
	{
		return _execStamp.isEmpty();
	}
	
	/**
	 * initExecStack passes 0 for the root stamp and execStampTree passes 1 for each per-block
	 * stamp.
	 */
	private ExecStamp createStamp(int root)
	{
		return new ExecStamp(root);
	}
	
}
