/*
 * Lazily builds one shared set of lookup tables from the resource /res/data.bin. init creates the
 * single instance and runs six loaders, each reading a counted list of records from a numbered
 * entry into a Hashtable keyed by Integer id. Each loader builds a fresh table and swaps it in
 * only after the whole entry is read, so on an error the field keeps its previous contents, which
 * is an empty table on first load. loadActions also fills actionIndex, which maps each stage
 * number to the ids of the actions listed under it.
 */
package com.obvilio.db;

import com.obvilio.game.GameConstants;
import com.obvilio.util.ResourceUtil;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GameData
{
    /**
     * Getters hand out these live tables, so a caller's changes show up for every other caller.
     */
    private Hashtable actions = new Hashtable();
    private Hashtable buffs = new Hashtable();
    private Hashtable roles = new Hashtable();
    private Hashtable monsters = new Hashtable();
    private Hashtable skills = new Hashtable();
    private Hashtable items = new Hashtable();
    private Hashtable missions = new Hashtable();
    /**
     * Set by init and never cleared; getInstance creates it on first use.
     */
    private static GameData instance;
    // Action ids grouped by the stage they belong to
    private Vector[] actionIndex = new Vector[60];

    private GameData() {}

    public static final GameData getInstance()
    {
        if (instance == null)
        {
            init();
        }
        return instance;
    }

    public final ActionInfo getAction(final int dwId)
    {
        // The key is boxed to Integer to match how the loaders store it; an id that was not loaded
        // returns null.
        return (ActionInfo)this.actions.get(new Integer(dwId));
    }

    public final Hashtable getActions()
    {
        return this.actions;
    }

    public final int getActionCount()
    {
        return this.actions.size();
    }

    public final BuffInfo getBuff(final int dwId)
    {
        return (BuffInfo)this.buffs.get(new Integer(dwId));
    }

    public final Hashtable getBuffs()
    {
        return this.buffs;
    }

    public final int getBuffCount()
    {
        return this.buffs.size();
    }

    public final RoleInfo getRole(final int dwId)
    {
        return (RoleInfo)this.roles.get(new Integer(dwId));
    }

    public final Hashtable getRoles()
    {
        return this.roles;
    }

    public final int getRoleCount()
    {
        return this.roles.size();
    }

    public final PlayerStats getMonster(final int dwId)
    {
        return (PlayerStats)this.monsters.get(new Integer(dwId));
    }

    public final Hashtable getMonsters()
    {
        return this.monsters;
    }

    public final ItemInfo getItem(final int dwId)
    {
        return (ItemInfo)this.items.get(new Integer(dwId));
    }

    public final Hashtable getItems()
    {
        return this.items;
    }

    public final int getItemCount()
    {
        return this.items.size();
    }

    public final MissionInfo getMission(final int dwId)
    {
        return (MissionInfo)this.missions.get(new Integer(dwId));
    }

    /**
     * Returns at once when already built. Each loader catches its own errors, so a bad entry
     * leaves only its own table empty while the later loaders still run.
     */
    public static final void init()
    {
        if (instance != null)
        {
            return;
        }
        instance = new GameData();
        try
        {
            instance.loadRoles();
            instance.loadBuffs();
            instance.loadItems();
            instance.loadMonsters();
            instance.loadActions();
            instance.loadMissions();
        }
        catch (final Exception ex) {}
    }

    /**
     * Each role sits in its own entry, found at GameConstants.roleEntries[index]. The index 0..2 is
     * both the key and the position RoleInfo.read uses in names and ids. The table is replaced
     * only after all three roles are read.
     */
    private final void loadRoles()
    {
        try
        {
            InputStream honSteam = null;
            DataInputStream inData = null;
            // Exactly three roles are read, which matches the three entries in RoleInfo.names and
            // RoleInfo.ids.
            final int role_count = 3;
            final Hashtable table = new Hashtable();
            for (int index = 0; index < role_count; ++index)
            {
                honSteam = ResourceUtil.openEntry("/res/data.bin", GameConstants.roleEntries[index]);
                inData = new DataInputStream(honSteam);
                table.put(new Integer(index), RoleInfo.read(inData, index));
                if (honSteam != null)
                {
                    honSteam.close();
                }
            }
            this.roles = table;
        }
        catch (final Exception ex) {}
    }

    /**
     * Every bucket is null until loadActions has run, and an index outside 0..59 throws.
     */
    public Vector getActionIds(final int index)
    {
        return this.actionIndex[index];
    }

    private final void loadActions()
    {
        try
        {
            InputStream honSteam = ResourceUtil.openEntry("/res/data.bin", 6);
            DataInputStream inData = new DataInputStream(honSteam);
            // The count is a signed byte, so at most 127 actions. A negative count skips the loop
            // and installs an empty table.
            final int nCount = inData.readByte();
            final Hashtable table = new Hashtable();
            // Every bucket starts empty before any record is read.
            for (int index = 0; index < this.actionIndex.length; ++index)
            {
                this.actionIndex[index] = new Vector(1, 3);
            }
            for (int index = 0; index < nCount; ++index)
            {
                // Action ids in this entry are signed bytes, so only -128..127.
                final int nId = inData.readByte();
                final ActionInfo dlObjs = ActionInfo.read(inData);
                table.put(new Integer(nId), dlObjs);
                final int[] stages = dlObjs.getStages();
                // A stage outside 0..59 throws here. The exception is printed and that action's
                // remaining stages are skipped, but the action is already in the table. For
                // example, stages {2, 70, 5} put the id into bucket 2 only.
                try
                {
                    for (int i = 0; i < stages.length; ++i)
                    {
                        this.actionIndex[stages[i]].addElement(new Integer(nId));
                    }
                }
                catch (final Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if (honSteam != null)
            {
                honSteam.close();
            }
            this.actions = table;
        }
        catch (final Exception ex2) {}
    }

    private final void loadBuffs()
    {
        try
        {
            InputStream honSteam = ResourceUtil.openEntry("/res/data.bin", 5);
            DataInputStream inData = new DataInputStream(honSteam);
            final int nCount = inData.readByte();
            final Hashtable table = new Hashtable();
            for (int index = 0; index < nCount; ++index)
            {
                // Buff ids are read as shorts, unlike the byte ids of every other entry.
                final int nId = inData.readShort();
                if (nId == 63)
                {
                    final int n = 0;
                }
                table.put(new Integer(nId), BuffInfo.read(inData));
            }
            if (honSteam != null)
            {
                honSteam.close();
            }
            this.buffs = table;
        }
        catch (final Exception ex) {}
    }

    private final void loadMonsters()
    {
        try
        {
            InputStream honSteam = ResourceUtil.openEntry("/res/data.bin", 4);
            DataInputStream inData = new DataInputStream(honSteam);
            // Same layout as the other entries: a byte count, then for each record a byte id
            // followed by the record itself.
            final int nCount = inData.readByte();
            final Hashtable table = new Hashtable();
            for (int index = 0; index < nCount; ++index)
            {
                final int nId = inData.readByte();
                table.put(new Integer(nId), PlayerStats.read(inData));
            }
            if (honSteam != null)
            {
                honSteam.close();
            }
            this.monsters = table;
        }
        catch (final Exception ex) {}
    }

    private final void loadItems()
    {
        try
        {
            InputStream honSteam = ResourceUtil.openEntry("/res/data.bin", 3);
            DataInputStream inData = new DataInputStream(honSteam);
            final int nCount = inData.readByte();
            final Hashtable table = new Hashtable();
            for (int index = 0; index < nCount; ++index)
            {
                final int nId = inData.readByte();
                table.put(new Integer(nId), ItemInfo.read(inData));
            }
            if (honSteam != null)
            {
                honSteam.close();
            }
            this.items = table;
        }
        catch (final Exception ex) {}
    }

    private final void loadMissions()
    {
        try
        {
            InputStream honSteam = ResourceUtil.openEntry("/res/data.bin", 7);
            DataInputStream inData = new DataInputStream(honSteam);
            final int nCount = inData.readByte();
            final Hashtable table = new Hashtable();
            for (int index = 0; index < nCount; ++index)
            {
                // Unlike the other loaders, this one prints its errors. MissionInfo.read catches
                // its own read errors, so this catch mostly sees failures in opening the entry or
                // reading a count or id.
                final int nId = inData.readByte();
                table.put(new Integer(nId), MissionInfo.read(inData));
            }
            if (honSteam != null)
            {
                honSteam.close();
            }
            this.missions = table;
        }
        catch (final Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
