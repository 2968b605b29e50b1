/*
 * Holds the game's static tables (roles, things, materials, skills, equipment, enemies, mission
 * things and compose recipes) as Hashtables keyed by Integer id. The tables are filled from
 * numbered blocks of /res/data.bin through StreamReader.openDataFile. One shared instance is built
 * by loadDataBase, loadDataLevel or loadDataSecond and handed out by getGameDataBase. Each loader
 * reads a count and then that many id and record pairs, passes record parsing to the matching Data
 * class, and swaps the new table in only after the whole block has been read. Loading enemies also
 * builds a list of enemy ids for each scene.
 */
package com.obvilio.db;

import com.obvilio.game.GameParameter;
import com.obvilio.util.StreamReader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class GameDB {
    /**
     * 怪物数据
     */
    private Hashtable _dataEnemy = new Hashtable();

    /**
     * 装备数据
     */
    private Hashtable _dataEquip = new Hashtable();

    /**
     * 人物数据
     */
    private Hashtable _dataRole = new Hashtable();

    /**
     * 技能数据
     */
    private Hashtable _dataSkill = new Hashtable();

    /**
     * 物品数据
     */
    private Hashtable _dataThing = new Hashtable();

    /**
     * 任务物品
     */
    private Hashtable _dataMissionThing = new Hashtable();

    /**
     * 材料数据
     */
    private Hashtable _dataMeterial = new Hashtable();
    
    /**
     * 合成数据
     */
    private Hashtable _dataCompose = new Hashtable();


    /**
     * 最高等级
     */
    private int _maxLevel;

    /**
     * The one shared instance: loadDataSecond reuses it, while loadDataLevel replaces it, so
     * callers holding an earlier reference keep the old tables.
     */
    private static GameDB _dataBase;

	/** 每个场景可出现的怪物索引 */
	private Vector[] _sceneEnemyInx = new Vector[98];

    /**
     * Instances come only from the static loaders; until a table is loaded, its lookups return
     * null and its count is 0.
     */
    private GameDB() {
    }

    /**
     * Creates the instance if needed, then reloads only the enemy block, replacing the enemy table
     * and the scene lists while leaving every other table as it is.
     */
    public static final void loadDataSecond(){
        if (_dataBase == null) {
            _dataBase = new GameDB();
        }
        
        _dataBase.loadEnemyData();
    }
    
    /**
     * Loads every table on first use; an instance that already exists, such as one built by
     * loadDataLevel with roles only, is returned as it is.
     */
    public static final GameDB getGameDataBase() {
        if (_dataBase == null) {
            GameDB.loadDataBase();
        }
        return _dataBase;
    }

    /**
     * Ids are boxed as Integer to match the keys the loaders store, so an int lookup finds them;
     * an unknown id yields null.
     */
    public final DataEnemy getEnemyData(int id) {
        return (DataEnemy) _dataEnemy.get(new Integer(id));
    }

    /**
     * Returns the live table, not a copy, as do the other table getters, so changes made by a
     * caller are seen by every later lookup.
     */
    public final Hashtable getEnemyData() {
        return _dataEnemy;
    }

    public final int getEnemyNum() {
        return _dataEnemy.size();
    }

    /**
     * Equipment ids are read as shorts rather than bytes but are still keyed as Integer.
     */
    public final DataEquip getEquipData(int id) {
        return (DataEquip) _dataEquip.get(new Integer(id));
    }

    public final Hashtable getEquipData() {
        return _dataEquip;
    }

    public final int getEquipNum() {
        return _dataEquip.size();
    }

    public final DataRole getRoleData(int id) {
        return (DataRole) _dataRole.get(new Integer(id));
    }

    public final Hashtable getRoleData() {
        return _dataRole;
    }

    public final int getRoleNum() {
        return _dataRole.size();
    }

    public final DataSkill getSkillData(int id) {
        return (DataSkill) _dataSkill.get(new Integer(id));
    }

    public final Hashtable getSkillData() {
        return _dataSkill;
    }

    public final int getSkillNum() {
        return _dataSkill.size();
    }

    public final DataThing getThingData(int id) {
        return (DataThing) _dataThing.get(new Integer(id));
    }

    public final Hashtable getThingData() {
        return _dataThing;
    }

    public final int getThingNum() {
        return _dataThing.size();
    }

    public final DataMissionThing getDataMissionThing(int id) {
        return (DataMissionThing) _dataMissionThing.get(new Integer(id));
    }

    public final Hashtable getDataMissionThing() {
        return _dataMissionThing;
    }

    public final int getDataMissionThingNum() {
        return _dataMissionThing.size();
    }

    public final DataCompose getDataComposeScroll(int id) {
        return (DataCompose) _dataCompose.get(new Integer(id));
    }
    
    public final Hashtable getDataComposeScroll() {
        return _dataCompose;
    }

    public final int getDataComposeScrollNum() {
        return _dataCompose.size();
    }
    
    public final DataMaterial getMaterialData(int id) {
        return (DataMaterial) _dataMeterial.get(new Integer(id));
    }

    public final Hashtable getMeterialData() {
        return _dataMeterial;
    }

    public final int getMeterialNum() {
        return _dataMeterial.size();
    }

    /**
     * Always replaces the shared instance with a fresh one holding only the two role records;
     * because the instance is then non-null, loadDataBase and getGameDataBase will not fill the
     * other tables.
     */
    public static final void loadDataLevel() {
        _dataBase = new GameDB();
        _dataBase.loadRoleData();
    }

    /**
     * 初始化数据：职业、物品、材料、技能、装备、怪物、任务物品、合成
     */
    public static final void loadDataBase() {
        if (_dataBase != null) {
            return;
        }

        _dataBase = new GameDB();
        // Each loader catches its own exceptions, so a failing block leaves its table empty and
        // the remaining blocks still load.
        try {
            //初始化职业数据
            _dataBase.loadRoleData();
            //初始化物品数据
            _dataBase.loadThingData();
            //初始化材料数据
            _dataBase.loadDataMaterail();
            //初始化技能数据
            _dataBase.loadSkillData();
            //装备
            _dataBase.loadEquipData();
            // 怪
            _dataBase.loadEnemyData();
            //任务物品
            _dataBase.loadDataMissionThing();
            //合成
            _dataBase.loadDataPCompose();
        } catch (Exception err) {

        }
    }

    /**
     * 读取角色数据
     *
     */
    private final void loadRoleData() {
        try {
            InputStream is = null;

            // Roles are not a counted block: exactly two records are read, each from its own block
            // whose index comes from GameParameter.DB_INDEX_ROLE, and each is keyed by its
            // position, 0 or 1.
            int num = 2;
            DataRole data = null;
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
                //读取指定块的数据
                is = StreamReader.openDataFile(
                    "/res/data.bin",
                    GameParameter.DB_INDEX_ROLE[i]
                    );
                DataInputStream tempDis = new DataInputStream(is);
                data = DataRole.produceRoleData(tempDis, i);
                list.put(new Integer(i), data);

                if (is != null) {
                    is.close();
                }
            }
            // Assigned only after both records load; if either fails, the catch leaves the
            // previous role table in place.
            _dataRole = list;
        } catch (Exception e) {

        }
    }
    
    /**
     * Returns the Vector of Integer enemy ids that may appear in the scene; scene must be in
     * 0..97, and every slot is null until loadEnemyData has run.
     */
    public Vector getEnemyInxsByScene(int scene){
    	return _sceneEnemyInx[scene];
    }

    /** 读取怪物接口 */
    private final void loadEnemyData() {
        try {
            byte id;
            DataEnemy data = null;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                6);
            DataInputStream tempDis = new DataInputStream(is);
            // The count is a signed byte: a stored value of 128 or more reads back negative and
            // the loop reads nothing, so a block holds at most 127 entries.
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            // The scene lists are recreated before parsing, so a reload through loadDataSecond
            // does not append duplicates to the old lists.
            for (int i = 0; i < _sceneEnemyInx.length; i++){
    			_sceneEnemyInx[i] = new Vector(1,3);
    		}
            for (int i = 0; i < num; i++) {
                // Each entry is a one-byte id followed by a record that produceEnemyData consumes,
                // leaving the stream at the next id.
                id = tempDis.readByte();
                data = DataEnemy.produceEnemyData(tempDis);
                list.put(new Integer(id), data);
                /**
                 * 每个场景怪索引
                 * */
                int[] existScene = data.getRegionalExistInx();
                // The enemy is already in the table here, so a scene index outside 0..97 only
                // throws, is printed and skips that enemy's remaining scenes. For example, scenes
                // {3, 120, 5} add the id to scene 3 only.
                try{
	                for(int j = 0; j < existScene.length; j++){
	                	_sceneEnemyInx[existScene[j]].addElement(new Integer(id));
	                }
                }catch(Exception e){e.printStackTrace();}
            }

            if (is != null) {
                is.close();
            }
            // Published only after the whole block is read; a failure partway keeps the old enemy
            // table, but the rebuilt scene lists keep whatever was added before it.
            _dataEnemy = list;
        } catch (Exception e) {
        }
    }

    /** 读取装备数据 */
    private final void loadEquipData() {
        try {
            short id;
            DataEquip data;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                5);
            DataInputStream tempDis = new DataInputStream(is);
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
                id = tempDis.readShort();
                data = DataEquip.produceEquipData(tempDis);
                list.put(new Integer(id), data);
            }
            if (is != null) {
                is.close();
            }
            _dataEquip = list;
        } catch (Exception e) {
        }
    }

    /** 读取技能数据 */
    private final void loadSkillData() {
        try {
            byte id;
            DataSkill data;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                4);
            DataInputStream tempDis = new DataInputStream(is);
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
                id = tempDis.readByte();
                data = DataSkill.produceSkillData(tempDis);
                list.put(new Integer(id), data);
            }
            if (is != null) {
                is.close();
            }
            _dataSkill = list;
        } catch (Exception e) {
        }
    }

    /** 读取物品数据 */
    private final void loadThingData() {
        try {
            byte id;
            DataThing data;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                2);
            DataInputStream tempDis = new DataInputStream(is);
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
                id = tempDis.readByte();
                data = DataThing.produceThingData(tempDis);
                list.put(new Integer(id), data);
            }
            if (is != null) {
                is.close();
            }
            _dataThing = list;
        } catch (Exception e) {
        }
    }

    /** 任务读取任务物品生成数据库 */
    private final void loadDataMissionThing() {
        try {
            byte id;
            DataMissionThing data;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                7);
            DataInputStream tempDis = new DataInputStream(is);
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
                id = tempDis.readByte();
                data = DataMissionThing.produceMissionThingData(tempDis);
                list.put(new Integer(id), data);
            }
            if (is != null) {
                is.close();
            }
            _dataMissionThing = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读取材料数据 */
    private final void loadDataMaterail() {
        try {
            byte id;
            DataMaterial data;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                3);
            DataInputStream tempDis = new DataInputStream(is);
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
                id = tempDis.readByte();
                data = DataMaterial.produceDataMaterial(tempDis);
                list.put(new Integer(id), data);
            }
            if (is != null) {
                is.close();
            }
            _dataMeterial = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }   
    
    /** 合成数据*/
    private final void loadDataPCompose() {
        try {
            byte id;
            DataCompose data;

            //读取指定块的数据
            InputStream is = StreamReader.openDataFile(
                "/res/data.bin",
                8);
            DataInputStream tempDis = new DataInputStream(is);
            byte num = tempDis.readByte();
            Hashtable list = new Hashtable();
            for (int i = 0; i < num; i++) {
            	// Each entry has its own try, so a record that throws is printed and the loop
            	// moves on to the next count, and the table can end up with fewer entries than the
            	// stored count.
            	try{
	                id = tempDis.readByte();
	                data = DataCompose.produceDataCompose(tempDis);
	                list.put(new Integer(id), data);
            	}catch(Exception e){e.printStackTrace();}
            }
            if (is != null) {
                is.close();
            }
            _dataCompose = list;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
