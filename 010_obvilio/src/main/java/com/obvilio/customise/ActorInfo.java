/*
 * Keeps a per-scene record of actor state (action code and x, y position) in a static two-level
 * table, scene id to actor id to ActorInfo, and serializes it to and from a data stream. Callers
 * add actors with recordSceneActorID, look them up with checkIsHaveCurActor and clear everything
 * with resetAllRecordSceneActorID, while saveActorAction and loadActorAction must agree on one
 * byte layout.
 */
package com.obvilio.customise;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class ActorInfo {
	
	private int _actorAction;
	
	private int _x, _y;
	
	public int getCurAction() {
		return _actorAction;
	}
	public int getCurX() {
		return _x;
	}
	public int getCurY() {
		return _y;
	}
	
	public void setCurAction(int action) {
		_actorAction = action;
	}
	
	public void setCurCoordinate(int x, int y) {
		_x = x;
		_y = y;
	}
	
	/** 记录场景内所有npc的动作等信息 **/
	private static Hashtable _sceneID = new Hashtable();
	
	/**
	 * Creates the scene's inner table on first use, and a repeated actor id replaces the earlier
	 * entry. The table keeps the passed object itself, so later setter calls on it change what
	 * gets saved.
	 */
	public static void recordSceneActorID(int actorID, ActorInfo actor, int sceneID) {
		Hashtable table = new Hashtable();
		if ( _sceneID.containsKey( new Integer(sceneID) ) ) table = (Hashtable)_sceneID.get(new Integer(sceneID));
		table.put( new Integer(actorID), actor );
		_sceneID.put( new Integer(sceneID), table );
	}
	public static void resetAllRecordSceneActorID() {
		_sceneID = null;
		_sceneID = new Hashtable();
	}
	public static ActorInfo checkIsHaveCurActor(int sceneID, int actorID) {
		Hashtable table = (Hashtable)_sceneID.get(new Integer(sceneID));
		if (table == null) return null;
		if ( table.containsKey( new Integer(actorID) ) ) return (ActorInfo)table.get(new Integer(actorID));
		return null;
	}
	
	/**
	 * Reads the layout written by saveActorAction. A leading 0 flag returns without touching the
	 * current table; otherwise the table is emptied and rebuilt.
	 */
	public static void loadActorAction(DataInputStream is) {
		try {
			byte isNotNull = is.readByte();
			if (isNotNull == 0) return;
			if (_sceneID == null) _sceneID = new Hashtable();
			else _sceneID.clear();
			byte sceneNum = is.readByte();
			for( int i=0; i<sceneNum; i++) {
				byte sceneID = is.readByte();
				Hashtable table = new Hashtable();
				int actorNum = is.readInt();
				for( int j=0; j<actorNum; j++ ) {
					byte actorID = is.readByte();
					ActorInfo actor = new ActorInfo();
					actor.setCurAction( is.readInt() );
					actor.setCurCoordinate( is.readInt(), is.readInt() );
					table.put( new Integer(actorID), actor );
				}
				_sceneID.put( new Integer(sceneID), table );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void saveActorAction(DataOutputStream os) {
		try {
			if (_sceneID == null) {
				os.writeByte(0);
				return;
			} else os.writeByte(1);
			// Layout is a flag byte and a scene count byte, then per scene its id byte and an int
			// actor count, then per actor its id byte and three ints for action, x and y. Ids are
			// cast to bytes, so they round-trip only within -128..127.
			os.writeByte( _sceneID.size() );
			for( Enumeration e = _sceneID.keys(); e.hasMoreElements(); ) {
				Integer sceneID = (Integer)e.nextElement();
				os.writeByte( sceneID.byteValue() );
				Hashtable table = (Hashtable)_sceneID.get(sceneID);
				os.writeInt( table.size() );
				for( Enumeration j = table.keys(); j.hasMoreElements(); ) {
					Integer actorID = (Integer)j.nextElement();
					os.writeByte( actorID.byteValue() );
					ActorInfo actor = (ActorInfo)table.get(actorID);
					os.writeInt( actor.getCurAction() );
					os.writeInt( actor.getCurX() );
					os.writeInt( actor.getCurY() );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
