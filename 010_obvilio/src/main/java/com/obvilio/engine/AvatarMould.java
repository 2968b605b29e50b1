/*
 * Describes an avatar's body parts: each has a name, the depended sprite set it draws from, and a
 * type and tile number per item. The sets are resolved through the ResourceManager cache.
 * loadAvatarParts groups extra AvatarParts by the part they attach to, and draw layers the one
 * chosen by index over the base tile.
 */
package com.obvilio.engine;

import com.obvilio.customise.R;
import com.obvilio.game.Scene;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class AvatarMould extends DependObject{
	protected byte _partNum;			//总部件数
	protected String[] _partName;		//部件名
	protected byte[] _dependSptId;		//部件依赖的spt索引
	protected byte[] _itemNum;			//部件具体人物数
	protected byte[][] _itemType;		//部件人物类型
	protected byte[][] _tileId;			//部件每个部分的人物编号
	
	protected SptSet _sptSets[];		//依赖spt集
	
	protected AvatarParts[][] _avatarParts;
	
	public int getPartNum(){
		return _partNum;
	}
	
	/**
	 * p holds the item index in its low 8 bits and transform flags above it, and the flags are
	 * re-applied to the looked-up tile. For example, 0x80000003 draws tile _tileId[part][3] with
	 * bit 31 set.
	 */
	public void draw(Graphics g, int x, int y, int part, int p, int anc, int at){
		AvatarParts ap = null;
		if(_avatarParts[part] != null){
			if(at >= 0 && at < _avatarParts[part].length){
				ap = _avatarParts[part][at];
			}
		}
		
		int tg = p & 0xff;
		int ti = _tileId[part][tg];
		byte spt = _dependSptId[part];
		
		int trans = p & (~0xff);
		int tileIndex = ti | trans;
		
		// Only item type 1 gets a base tile, and an attachment whose type for the item is 4
		// suppresses it. Any attachment is drawn afterwards, so it lands on top.
		if(ap != null){
			if(ap.getType(tg) != 4){
				if(_itemType[part][tg] == 1){//将动画精灵画出来
					_sptSets[spt].draw(g, x, y, tileIndex, anc, Graphics.LEFT|Graphics.TOP);
				}
			}
			ap.draw(g, p, x, y, anc);
		}else {
			if(_itemType[part][tg] == 1){//将动画精灵画出来
				_sptSets[spt].draw(g, x, y, tileIndex, anc, Graphics.LEFT|Graphics.TOP);
			}
		}
	}
	
	public void load(String url) throws Exception{
		DataInputStream dis = R.openDataInputStream(url, -1);
		try {
			loadHeader(dis);
			_partNum = (byte)dis.readByte();
			_partName = new String[_partNum];
			_dependSptId = new byte[_partNum];
			_itemNum = new byte[_partNum];
			_itemType = new byte[_partNum][];
			_tileId = new byte[_partNum][];
		
			_avatarParts = new AvatarParts[_partNum][];
		
			for(int i = 0; i < _partNum; ++i){
				_partName[i] = dis.readUTF();
				_dependSptId[i] = dis.readByte();
				_itemNum[i] = dis.readByte();
				_itemType[i] = new byte[_itemNum[i]];
				_tileId[i] = new byte[_itemNum[i]];
				for(int j = 0; j < _itemNum[i]; ++j){
					_itemType[i][j] = (byte)dis.readByte();
					_tileId[i][j] = (byte)dis.readByte();
				}
			}
		} finally {
			// Closed even if reading fails; the dependencies are only resolved after a full read.
			dis.close();
		}
		loadDependResources();
	}
	
	protected void loadDependResources(){
		int len = _dependUrls.length;
		
		_sptSets = new SptSet[len];

		try {
			for (int i = 0; i < len; ++i) {//依次读取数据包目录下的所有sptset（可以保证同一id不会读取两次）
				// Same id rule as Avatar: a missing set goes through loadSpt, and the slot takes
				// whatever the cache then holds. An exception stops resolving and leaves the later
				// slots null.
				int sid = Integer.parseInt(_dependUrls[i].substring(5, _dependUrls[i].length() - 4));//获取spt集编码
			
				if (ResourceManager._spts[sid] == null) {
					Scene._resource.loadSpt(sid, 0);//读入spt_url
				}
				this._sptSets[i] = ResourceManager._spts[sid];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadAvatarParts(String url){
		AvatarParts avatarParts = new AvatarParts();
		
		try {
			avatarParts.load(url);
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		}
		
		int attach = avatarParts.getAttachPartId();
		
		if(_avatarParts[attach] == null){
			_avatarParts[attach] = new AvatarParts[1];
		}else{
			// Grows the group by one, so load order sets the index that Avatar selects: the third
			// file attaching to a part gets index 2.
			AvatarParts[] ap_temp = new AvatarParts[_avatarParts[attach].length + 1];
			System.arraycopy(_avatarParts[attach], 0, ap_temp, 0, _avatarParts[attach].length);
			_avatarParts[attach] = ap_temp;
		}
		_avatarParts[attach][_avatarParts[attach].length - 1] = avatarParts;
	}
}
