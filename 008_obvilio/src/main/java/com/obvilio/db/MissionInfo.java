/*
 * Holds a mission's name and description, read as two UTF strings. read never sets id, so getId
 * returns 0, while GameData keys missions by the byte id it reads before each record.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class MissionInfo
{
    private String name;
    private String description;
    private int id;

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public int getId() {
        return this.id;
    }

    static final MissionInfo read(final DataInputStream inData) {
        final MissionInfo dlObjs = new MissionInfo();
        try {
            dlObjs.name = inData.readUTF();
            dlObjs.description = inData.readUTF();
        }
        catch (final Exception e) {
            e.printStackTrace();
            System.out.println("DataMissionThing::produceMissionThing() error is: " + e);
        }
        return dlObjs;
    }
}
