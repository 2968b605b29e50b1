/*
 * Holds five ints for a script, typed as root or child.
 */
package com.obvilio.script;

public class ExecStamp
{
	public static final int C_STAMP_TYPE_ROOT = 0 ;  //主skt
	public static final int C_STAMP_TYPE_CHILD = 1 ; //子skt
	private static final int C_STAMP_MAX_NUM = 5 ; //每个标签存放5个数字
	
	private int _type ;
	private int[] _stamp ;

	public ExecStamp(int type)
	{
		_type = type ;
		_stamp = new int[C_STAMP_MAX_NUM] ;
	}

	//写标签
	public void writeStamp(int idx, int val)
	{
		// A write with an index outside 0 to 4 does nothing.
		if((idx >= 0) && (idx < C_STAMP_MAX_NUM))
			_stamp[idx] = val ;
	}

	//读标签
	public int readStamp(int idx)
	{
		// A stored -1 reads the same as a bad index.
		if((idx < 0) || (idx >= C_STAMP_MAX_NUM))
			return -1 ;

		return _stamp[idx] ;
	}

	//取得标签类型
	public int getType()
	{
		return _type ;
	}

}
