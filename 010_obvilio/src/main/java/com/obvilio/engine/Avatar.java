/*
 * Reads an animation file holding frames of tile pieces with offsets, actions listing frame
 * indices, optional per-action collision and attack boxes, and a view box. A file of type 34 also
 * carries a part id per piece and is drawn through an AvatarMould with selectable attachments. Any
 * other type shares a SptSet cached in ResourceManager._spts. draw and drawClip resolve the
 * action, the frame and its pieces in turn, and hand each piece to the mould or the sprite set.
 */
package com.obvilio.engine;

import com.obvilio.customise.R;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 动画
 */
public class Avatar extends DependObject{
	protected short _frmNum;		//总帧数
	protected short[] _sptNum;		//每帧的动画个数
	protected byte[][] _partId;		//每帧的素材
	protected short[][] _tileId;	//每帧的各部件的tile索引
	protected byte[][] _xoff;		//每帧的各动画的x水平偏移
	protected byte[][] _yoff;		//每帧的各动画的y垂直偏移
	
	protected short _actNum;		//动作个数
	protected short[] _actFrmNum;	//每个动作的帧数
	/**
	 * Frame indices per action; draw looks frames up through this, not by raw frame number.
	 */
	protected short[][] _actFrmId;	//每个动作的具体每帧
	
	/**
	 * Box edges per action, read as signed bytes; they stay null when the file has no such box.
	 */
	public byte _l[];			//碰撞盒，取各顶点在对应动画关键帧下的x,y值
	public byte _r[];
	public byte _t[];
	public byte _b[];
	public byte _al[];			//攻击盒
	public byte _ar[];
	public byte _at[];
	public byte _ab[];
	
	public short _vl;		
	public short _vr;
	public short _vt;
	public short _vb;
	
	public boolean _isHaveCbox;
	public boolean _isHaveAbox;
	
	protected int _type;
	protected int _id;
	
	protected SptSet _sptSet;
	
	protected AvatarMould _mould;
	/**
	 * Chosen AvatarParts index per mould part, with -1 for none; AvatarMould.draw treats any
	 * out-of-range value as no attachment.
	 */
	protected int[] _mouldParts;
	
	public short getActionNum(){
		return _actNum;
	}
	
	public short getActFrmNum(int action){
		return _actFrmNum[action];
	}
	
	/**
	 * Only avatar types get a record; others keep it null, so setCurMouldPart does nothing for
	 * them.
	 */
	public void createAvatarRecord(){
		if(isAvatarType()){
			int n = _mould.getPartNum();
			
			_mouldParts = new int[n];
			for(int i = 0; i < n; i++){
				_mouldParts[i] = -1;
			}
			
		}
	}
	
	public void setCurMouldPart(int part, int index){
		if(_mouldParts == null){
			return ;
		}
		
		if(part >= 0 && part < _mouldParts.length){
			_mouldParts[part] = index;
		}
	}
	
	public final void draw(Graphics g, int x, int y, int act_frm, int frm, int anchor){//具体画出动画(draw等同于paint)
		// act_frm packs the action in its low 16 bits, horizontal flip in bit 31 and vertical flip
		// in bit 30. Offsets are negated here, while the flags ride along on each tile id.
		// Example: 0x80000002 with frm 1 draws frame _actFrmId[2][1] mirrored, so a piece with x
		// offset 5 lands at x - 5.
		int trans = act_frm & 0x80000000;
		int fm = act_frm & 0x40000000;

		int realFrm = _actFrmId[act_frm & 0xffff][frm];//获取当前动作流的第frm帧

		short n = _sptNum[realFrm];//该帧的动画个数
		
		try {
			if(isAvatarType()){
				for(int i = 0; i < n; ++i){//获取具体的动画信息，这里循环出每一个动画
					// Masking reads the stored short as 0 to 65535, so a negative tile id cannot
					// spill into the flag bits.
					int tileId = _tileId[realFrm][i] & 0xffff;
					
					byte partId = _partId[realFrm][i];
					
					int offx = _xoff[realFrm][i];
					if(trans != 0){
						offx = -offx;
					}
					int offy = _yoff[realFrm][i];
					if(fm != 0){
						offy = -offy;
					}

					_mould.draw(g, x + offx, y + offy, partId, tileId | trans | fm, anchor, _mouldParts[partId]);
				}
			}else{
				for(int i = 0; i < n; ++i){//获取具体的动画信息，这里循环出每一个动画
					int tileId = _tileId[realFrm][i] & 0xffff;
					
					int offx = _xoff[realFrm][i];
					if(trans != 0){
						offx = -offx;
					}
					int offy = _yoff[realFrm][i];
					if(fm != 0){
						offy = -offy;
					}
					
					_sptSet.draw(g, x + offx, y + offy, tileId | trans | fm, anchor, Graphics.LEFT | Graphics.TOP);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as draw, except that sprite-set pieces go through drawPart with clip_x and clip_y;
	 * avatar pieces ignore the clip.
	 */
	public final void drawClip(Graphics g, int x, int y, int act_frm, int frm, int anchor, int clip_x, int clip_y){//具体画出动画(draw等同于paint)
		int trans = act_frm & 0x80000000;
		int fm = act_frm & 0x40000000;

		int realFrm = _actFrmId[act_frm & 0xffff][frm];//获取当前动作流的第frm帧

		short n = _sptNum[realFrm];//该帧的动画个数
		
		try {
			if(isAvatarType()){
				for(int i = 0; i < n; ++i){//获取具体的动画信息，这里循环出每一个动画
					int tileId = _tileId[realFrm][i] & 0xffff;
					
					byte partId = _partId[realFrm][i];
					
					int offx = _xoff[realFrm][i];
					if(trans != 0){
						offx = -offx;
					}
					int offy = _yoff[realFrm][i];
					if(fm != 0){
						offy = -offy;
					}
					
					_mould.draw(g, x + offx, y + offy, partId, tileId | trans | fm, anchor, _mouldParts[partId]);
				}
			}else{
				for(int i = 0; i < n; ++i){//获取具体的动画信息，这里循环出每一个动画
					int tileId = _tileId[realFrm][i] & 0xffff;
					
					int offx = _xoff[realFrm][i];
					if(trans != 0){
						offx = -offx;
					}
					int offy = _yoff[realFrm][i];
					if(fm != 0){
						offy = -offy;
					}
					
					_sptSet.drawPart(g, x + offx, y + offy, tileId | trans | fm, anchor, Graphics.LEFT | Graphics.TOP, clip_x, clip_y);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected boolean isAvatarType(){
		return _type == 34;
	}
	
	protected void load(String url, int id) throws Exception {
		// The read order below is the file format. It is header, type byte and frame count. Each
		// frame has a piece count byte, and each piece has an optional part byte, a tile short and
		// x and y bytes. Then come the box flags, the action count, the boxes and frame lists of
		// each action, and the view box.
		DataInputStream dis = R.openDataInputStream(url, -1);
		loadHeader(dis);
		_type = dis.readByte();
		_id = id;
		
		boolean isAvatarType = isAvatarType();
		
		_frmNum = dis.readShort();
		_sptNum = new short[_frmNum];
		if(isAvatarType){
			_partId = new byte[_frmNum][];
		}
		_tileId = new short[_frmNum][];
		_xoff = new byte[_frmNum][];
		_yoff = new byte[_frmNum][];
		for(int i = 0; i < _frmNum; ++i){
			_sptNum[i] = dis.readByte();
			if(isAvatarType){
				_partId[i] = new byte[_sptNum[i]];
			}
			_tileId[i] = new short[_sptNum[i]];
			_xoff[i] = new byte[_sptNum[i]];
			_yoff[i] = new byte[_sptNum[i]];
			
			for(int j = 0; j < _sptNum[i]; ++j){
				if(isAvatarType){
					_partId[i][j] = dis.readByte();
				}
				_tileId[i][j] = dis.readShort();
				_xoff[i][j] = (byte)dis.readByte();
				_yoff[i][j] = (byte)dis.readByte();
			}
		}
		_isHaveCbox = dis.readBoolean();
		_isHaveAbox = dis.readBoolean();
		
		_actNum = dis.readShort();//读取总动作流数
		
		//根据碰撞盒和攻击盒的信息来对碰撞盒数组_l，_r，_t，_b和攻击盒数组_al， _ar，_at，_ab进行初始化
		if(_isHaveCbox) {
			_l = new byte[_actNum];
			_r = new byte[_actNum];
			_t = new byte[_actNum];
			_b = new byte[_actNum];
		}
		if(_isHaveAbox) {
			_al = new byte[_actNum];
			_ar = new byte[_actNum];
			_at = new byte[_actNum];
			_ab = new byte[_actNum];
		}
		_actFrmNum = new short[_actNum];
		_actFrmId = new short[_actNum][];
		
		for(int i = 0; i < _actNum; ++i){//录入动画头数据
			if(_isHaveCbox) {
				_l[i] = (byte)dis.readByte();
				_r[i] = (byte)dis.readByte();
				_t[i] = (byte)dis.readByte();
				_b[i] = (byte)dis.readByte();
			}
			
			if(_isHaveAbox) {
				_al[i] = (byte)dis.readByte();
				_ar[i] = (byte)dis.readByte();
				_at[i] = (byte)dis.readByte();
				_ab[i] = (byte)dis.readByte();
			}

			_actFrmNum[i] = dis.readByte();
			_actFrmId[i] = new short[_actFrmNum[i]];
			for(int j = 0; j < _actFrmNum[i]; ++j){
				//读取第i个动作、每个动作包含的帧数的动画id
				_actFrmId[i][j] = dis.readShort();
				// Maps negative shorts up by 256, so -3 becomes 253.
				if(_actFrmId[i][j] < 0){
					_actFrmId[i][j] += 256;
				}
			}
		}
		
		//为方便使用顶点——视角的碰撞盒，取第一个动作，第一帧的视角碰撞盒
		_vl = (short)dis.readShort();
		_vr = (short)dis.readShort();
		_vt = (short)dis.readShort();
		_vb = (short)dis.readShort();
		
		dis.close();
		dis = null;
		
		// Avatar types return here, so _sptSet stays null and drawing goes through the mould.
		if(isAvatarType){
			_mould = new AvatarMould();
			_mould.load("/res" + _dependUrls[0]);
			createAvatarRecord();
			
			loadAvatarMould();
			
			return ;
		}
		
		//读取动画的tile
		int sid = Integer.parseInt(_dependUrls[0].substring(5, _dependUrls[0].length() - 4));//获取spt集编码

		// The first animation needing a set loads and caches it; later ones share the cached
		// instance.
		if (ResourceManager._spts[sid] == null) {
			_sptSet = new SptSet();
			_sptSet.load("/res" + _dependUrls[0]);//读入spt_url
			ResourceManager._spts[sid] = _sptSet;
		} else {
			_sptSet = ResourceManager._spts[sid];
		}
	}
	
	protected void loadAvatarMould(){
		// Ids 0 to 2 fall through to one block that loads the same nine part files. Other ids load
		// none, so only base tiles of item type 1 are drawn.
		switch(_id){
		case 0:
			//猎人
		case 1:
			//法师
		case 2:
			//弓箭手
		{
			_mould.loadAvatarParts("/res/spt/part1-series0.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series1.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series2.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series3.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series4.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series5.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series6.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series7.xrs");
			_mould.loadAvatarParts("/res/spt/part1-series8.xrs");
		}
			break;
		default:
			break;
			
		}
	}
}
