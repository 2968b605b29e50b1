/*
 * Record of a name and a second text field, read as two UTF strings by the package-private
 * factory; a read error is printed and the partial record is returned.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class DataMissionThing {
	private String _missionThingName;
	private String _missionThingAccount;
	
	public String getName(){
		return _missionThingName;
	}
	
	public String getMissionThingAccount(){
		return _missionThingAccount;
	}
	
	static final DataMissionThing produceMissionThingData(DataInputStream dis){
		DataMissionThing dmt = new DataMissionThing();
		try {
			dmt._missionThingName = dis.readUTF();
			dmt._missionThingAccount = dis.readUTF();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println("DataMissionThing::produceMissionThing() error is: " + e);
		}
		return dmt;
	}
}
