/*
 * Holds one party member's level, experience, current HP/MP/SP, equipment slots and usable skill
 * list, and derives its combat stats from them. updateInfo caches the stat table in _info, built
 * from the role's per-level attributes in GameDB plus equipment bonuses. Each level or equipment
 * change clears the cache flag, so the next getCurrentInfo call rebuilds the table. Level changes
 * go through resetData, which rebuilds stats, refreshes the skill list and refills HP and MP, and
 * obtainExperience also returns text rows for a level-up report. Inventory counts live in the
 * RoleTeamData singleton, which the equip and item methods update, and save and load write and
 * read the same binary field order.
 */
package com.obvilio.game;

import com.obvilio.db.DataEquip;
import com.obvilio.db.DataRole;
import com.obvilio.db.DataSkill;
import com.obvilio.db.DataThing;
import com.obvilio.db.GameDB;
import com.obvilio.util.Function;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class GameRoleData
{
    /**
     * Role id given to init; it selects the DataRole record, is passed to every GameRule formula,
     * and is matched against each skill's owning role.
     */
    private int           _curRoleInx;
    private DataRole      _dataRole;
    /**
     * Cache flag for _info: cleared after any level or equipment change and set by updateInfo, so
     * repeated getCurrentInfo calls reuse the table.
     */
    private boolean       _infoValidFlag;
    /**
     * _info is indexed by the C_INFO_ constants, so it needs 17 entries for index 16. Entry 0 is
     * never assigned by updateInfo; entries 8, 14 and 16 hold only the equipment bonuses.
     */
    private static final int C_INFO_SIZE             = 17;
    public static final int C_INFO_STRENGTH         = 1;
    public static final int C_INFO_INTELLIGENCE     = 2;
    public static final int C_INFO_INTERNAL_FORCE   = 3;

    public static final int C_INFO_MAX_HP           = 4;
    public static final int C_INFO_INJURE           = 5;
    public static final int C_INFO_MAX_MP           = 6;
    public static final int C_INFO_SKILL_INJURE     = 7;


    public static final int C_INFO_DEFENCE          = 9;

    public static final int C_INFO_BANG_RATE        = 10;
    public static final int C_INFO_MISS_RATE        = 11;
    public static final int C_INFO_MISS_ATTACK      = 12;
    public static final int C_INFO_PARRY_RATE       = 13;

    public static final int C_INFO_SKILL_PROFICIENCY = 14;
    public static final int C_INFO_ATTACK_RATE      = 15;
    public static final int C_INFO_SKILL_DEFENCE    = 16;

    /**
     * Returned directly by getCurrentInfo, so callers see later recomputations in place; read it
     * through getCurrentInfo so a stale table is rebuilt first.
     */
    public int[] _info = new int[C_INFO_SIZE];

    /**
     * Current pools; setHP keeps HP at least 1, setMP and setSP keep the others at least 0, and
     * useThing caps SP at 100.
     */
    private int _hp, _mp, _sp;
    public int                _level;
    /**
     * Level held before the latest gain; produceVictoryInfo emits one row per level from here up
     * to _level.
     */
    private int                _lostLevel;
    private int                _experience;

    private int[]              _skillInx;
    /**
     * Skill ids granted regardless of level; only the keys matter, since every stored value is 0.
     */
    private Hashtable          _specialSkill;
    private int[]              _orificeInx;
    /**
     * Six slots of equipment ids after init, where 0 counts as empty when gear is handed back to
     * the team.
     */
    private int[]              _equipInx;

    public final int getAnimationIndex()
    {
        return _dataRole.getAnimationIndex();
    }
    public final int getHeadSptInx()
    {
        return GameRule.getInstance().getHeadSptInx(getAnimationIndex());
    }
    public final int getBodySptInx()
    {
        return GameRule.getInstance().getBodySptInx(getAnimationIndex());
    }

    //得到显示名称
    public final String getRoleName()
    {
        return _dataRole.getName();
    }
    //得到当前角色应该能使用武功列表
    public final int[] getSkillIndex()
    {
        return _skillInx;
    }
    /**
     * Rebuilds _skillInx from the GameDB skills owned by this role, or by role 3 when role 1 is in
     * a scenario above 50, that are unlocked by level or by the special set. Keys are read from
     * size down to 1, so ids come out in descending order; with five skills where ids 2 and 4
     * match, the result is {4, 2}.
     */
    public void updateSkillIndex()
    {
     // At level 0, skill 1 is put in the special set so it passes the unlock test below.
     if(_level==0)
     {
      addSpecialSkillIndex(1);
     }
        GameDB gameDB = GameDB.getGameDataBase();
        Hashtable dataSkillList = gameDB.getSkillData();
        int[] temp = new int[ dataSkillList.size() ];
        int i = 0;
        for(int cnt = dataSkillList.size();cnt>=1;cnt--)
        {
            DataSkill dataSkill = (DataSkill)dataSkillList.get(new Integer(cnt));
            int boundSkillRole = _curRoleInx;
            if(_curRoleInx==1&&RoleTeamData.getInstance().getScenario()[0]>50)
            {
               boundSkillRole = 3;
            }
            if(boundSkillRole == dataSkill.getRoleInx())
            {
                if(dataSkill.getLevelGet()<=getLevel()||_specialSkill.get(new Integer(cnt))!=null)
                {
                    temp[i++] = cnt;
                }
            }
        }
        // Copies only the i matches into an exactly sized array; with no matches the list is empty
        // rather than null.
        _skillInx=new int[i];
        if(i!=0)
            System.arraycopy(temp,0,_skillInx,0,i);
        temp = null;
    }

    public final void addSpecialSkillIndex(int inx)
    {
        _specialSkill.put(new Integer(inx),new Integer(0));
    }
    /**
     * Removing a grant rebuilds the list at once, so the skill disappears unless the level alone
     * still unlocks it.
     */
    public final void disSpecialSkillIndex(int inx)
    {
        _specialSkill.remove(new Integer(inx));
        updateSkillIndex();
    }
    public final void resetSpecialSkillIndex()
    {
        _specialSkill.clear();
        updateSkillIndex();
    }
    public final int getBangRate()
    {
        GameDB db = GameDB.getGameDataBase();
        int rate = 0;
        int length = _equipInx.length;
        for(int i = 0;i<length;i++)
        {
        }
        return rate;
    }
    /**
     * Clearing the flag first makes rest recompute stats for the new level or gear before it
     * refills HP and MP to the new maxima.
     */
    public final void resetData()
    {
        setInfoInvalidFlag();
        rest();

    }
    public final void rest()
    {
        int[] info = getCurrentInfo();
        updateSkillIndex();
        _hp = info[C_INFO_MAX_HP];
        _mp = info[C_INFO_MAX_MP];
    }
    public void resetPro()
    {
        int[] skillIndex = getSkillIndex();
        if(skillIndex==null||skillIndex.length==0)
            return;
    }
    private final void setInfoInvalidFlag()
    {
        _infoValidFlag = false;
    }
    /**
     * Order matters: the three base attributes get their equipment bonus first, so the derived
     * maxima and damage use boosted values, and then entries 4 to 16 are rewritten and receive
     * their own bonus.
     */
    public final void updateInfo()
    {
        if(_infoValidFlag)
        {
            return;
        }
        // Set before the work, so later calls return at once until something clears it.
        _infoValidFlag = true;
        int[] levelInfo = _dataRole.getAttribute( getLevel() );
        GameRule gameRule = GameRule.getInstance();

        _info[C_INFO_STRENGTH] = levelInfo[0];
        _info[C_INFO_INTELLIGENCE] = levelInfo[1];
        _info[C_INFO_INTERNAL_FORCE] = levelInfo[2];

        addOffsetAttribute(C_INFO_STRENGTH,C_INFO_INTERNAL_FORCE);
        _info[C_INFO_MAX_HP] = gameRule.getHPBaseStrength(_curRoleInx,_info[C_INFO_STRENGTH]);
        _info[C_INFO_MAX_MP] = gameRule.getSPBaseIntelligence(_curRoleInx,_info[C_INFO_INTELLIGENCE]);

        _info[C_INFO_INJURE] = gameRule.getAttackInjureBaseStrength(_curRoleInx,_info[C_INFO_STRENGTH]);
        _info[C_INFO_SKILL_INJURE] = gameRule.getSPAttackBaseIntelligence(_curRoleInx,_info[C_INFO_INTELLIGENCE]);


        // Defence is derived from the table value levelInfo[2], not from _info, so equipment
        // bonuses to internal force do not feed into it.
        _info[C_INFO_DEFENCE] = gameRule.getDefenceBaseIntelforce(_curRoleInx,levelInfo[2]);


        _info[C_INFO_BANG_RATE] = gameRule.getBangRate(0);
        _info[C_INFO_PARRY_RATE] = gameRule.getParryRate(0);
        _info[C_INFO_MISS_ATTACK] = gameRule.getMissAttackRate(0);
        _info[C_INFO_ATTACK_RATE] = gameRule.getHitRate(0);
        _info[C_INFO_MISS_RATE] = gameRule.getMissRate(0);
        // addAttribute adds in place, so these must be reset on each rebuild or the previous
        // rebuild's bonus would stack.
        _info[8] = _info[C_INFO_SKILL_PROFICIENCY] = _info[C_INFO_SKILL_DEFENCE] = 0;

      addOffsetAttribute(C_INFO_MAX_HP,C_INFO_SKILL_DEFENCE);
    }
    public final int[] getCurrentInfo()
    {
        updateInfo();
        return _info;
    }
    public final int getHP(){return _hp;}
    public final void setHP(int hp){_hp = Math.max(hp,1);}
    public final int getMP(){return _mp;}
    public final void setMP(int mp){_mp = Math.max(mp,0);}
    public final int getSP(){return _sp;}
    public final void setSP(int sp){_sp = Math.max(sp, 0);}

    public final int getLevel()
    {
        return _level;
    }
    public final void setExperience(int experience)
    {
        _experience=experience;
    }
    /**
     * Sets the level directly with no experience check, then rebuilds stats and refills HP and MP
     * through resetData.
     */
    public final void setLevel(int level)
    {
        _level = level;
        resetData();
    }
    public final int getLevelForShow()
    {
        return _level;
    }
    public final int getCurrentExperience()
    {
        return _experience;
    }
    //升到该等级需要经验值
    public final int getLevelUpExperience()
    {
        return _dataRole.getExperence(_level);
    }
    /**
     * Returns null at level 60 or when no level is gained, otherwise one report row per level
     * gained. Each threshold is getExperence of the level being left and is subtracted as the
     * level rises, capped at 60; at level 3 with 50 experience and thresholds 100, 200, 300 for
     * levels 3 to 5, gaining 300 gives 350, then level 4 with 250, then level 5 with 50: two rows.
     */
    public final String[][] obtainExperience(int experience)
    {
        _lostLevel=_level;
        // At the cap the gained experience is not added at all.
        if(_level == 60)return null;
        _experience += experience;
        if(_experience >=_dataRole.getExperence(_level))
        {
           while(_experience >=_dataRole.getExperence(_level)&&_level<60)
           {
              _level++;
              _experience-=_dataRole.getExperence(_level-1);
              // Each step refills HP and MP through resetData, so a level gain also fully restores
              // the role.
              resetData();
           }
           return produceVictoryInfo();
        }
        return null;
    }
    /**
     * Each row holds the header line, the old level and its three table attributes, the new level
     * and its three attributes, then one line for each skill of _curRoleInx whose unlock level
     * equals the new level. Rows are filled in 40-slot arrays and trimmed to their used length, so
     * the 9 fixed entries leave room for 31 skill lines.
     */
    private final String[][] produceVictoryInfo()
    {
        String[][] upLevelInfo = new String[_level-_lostLevel][40];
        String[][] buffer = new String[upLevelInfo.length][];
        // Shared buffer from Function, cleared before each header is built; the row keeps only the
        // toString copy.
        StringBuffer _strBuffer = Function.getInfoBuffer();
        GameRule gameRule = GameRule.getInstance();
        for (int mloop = 0; mloop < _level-_lostLevel; mloop++)
        {
            int cur = 0;
            int curLevelInx = _lostLevel+mloop;
            int nextLevelInx = _lostLevel+mloop+1;
            int curHP = _dataRole.getAttribute(curLevelInx)[0];
            int nextHP = _dataRole.getAttribute(nextLevelInx)[0];
            int curMP = _dataRole.getAttribute(curLevelInx)[1];
            int nextMP = _dataRole.getAttribute(nextLevelInx)[1];
            int curATK = _dataRole.getAttribute(curLevelInx)[2];
            int nextATK = _dataRole.getAttribute(nextLevelInx)[2];

            //最大血
            int curMAXHP = gameRule.getHPBaseStrength(_curRoleInx,curHP);
            int nextMAXHP = gameRule.getHPBaseStrength(_curRoleInx,nextHP);
            int curATKHP = gameRule.getAttackInjureBaseStrength(_curRoleInx,curHP);
            int nextATKHP = gameRule.getAttackInjureBaseStrength(_curRoleInx,nextHP);
            //最大魔法
            int curMAXMP = gameRule.getSPBaseIntelligence(_curRoleInx,curMP);
            int nextMAXMP = gameRule.getSPBaseIntelligence(_curRoleInx,nextMP);
            int curATKMP = gameRule.getSPAttackBaseIntelligence(_curRoleInx,curMP);
            int nextATKMP = gameRule.getSPAttackBaseIntelligence(_curRoleInx,nextMP);
            //防御力初始
            int curDEF = gameRule.getDefenceBaseIntelforce(_curRoleInx,curATK);
            int nextDEF = gameRule.getDefenceBaseIntelforce(_curRoleInx,nextATK);

            _strBuffer.delete(0,_strBuffer.length());
            // After scenario 50, the role named by ROLENAME_JINGHUA is shown under
            // ROLENAME_SHUIYUE in the header.
            if((Function.getCurScenario()>50)&&this.getRoleName().equals(GameParameter.ROLENAME_JINGHUA))
            {
              _strBuffer.append(GameParameter.ROLENAME_SHUIYUE);
            } else
            {
              _strBuffer.append(this.getRoleName());
            }
            _strBuffer.append(GameParameter.SHENGJI);
            upLevelInfo[mloop][cur++] = _strBuffer.toString();
            upLevelInfo[mloop][cur++] = ""+curLevelInx;
            //等级初始属性值
            upLevelInfo[mloop][cur++] = ""+curHP;
            upLevelInfo[mloop][cur++] = ""+curMP;
            upLevelInfo[mloop][cur++] = ""+curATK;
            upLevelInfo[mloop][cur++] = ""+nextLevelInx;
            //下等级初始属性值
            upLevelInfo[mloop][cur++] = ""+nextHP;
            upLevelInfo[mloop][cur++] = ""+nextMP;
            upLevelInfo[mloop][cur++] = ""+nextATK;
            Hashtable skillHashTable = GameDB.getGameDataBase().getSkillData();
            // Keys are read from 1 to the table size; null entries are skipped.
            for (int iloop = 1; iloop < skillHashTable.size() + 1; iloop++)
            {
                DataSkill skillData = (DataSkill) (skillHashTable.get(new Integer(iloop)));
                if (skillData != null)
                {
                    if (_curRoleInx == skillData.getRoleInx())
                    {
                        int skillGetLevel = skillData.getLevelGet();
                        // skill learned on reaching the next level
                        if (skillGetLevel == nextLevelInx)
                        {
                            upLevelInfo[mloop][cur++] = ""+GameParameter.XUEHUI
                                                                + skillData.getName();
                            // Refreshes _skillInx so the newly unlocked skill is usable straight
                            // away.
                            updateSkillIndex();
                        }
                    }
                }
            }
            buffer[mloop] = new String[cur];
            System.arraycopy(upLevelInfo[mloop],0,buffer[mloop],0,cur);
        }
        return buffer;
    }
    public final int[] getOrificeInx(){return _orificeInx;}
    public final int[] getEquipInx(){return _equipInx;}

    /**
     * Adds each equipped item's offset table to _info entries start through end inclusive; slots
     * whose id has no equipment record are skipped.
     */
    private final void addOffsetAttribute(int start,int end)
    {
        GameDB gameDB = GameDB.getGameDataBase();
        for(int i=0;i<_equipInx.length;i++)
        {

           DataEquip equip = gameDB.getEquipData(_equipInx[i]);
           if(equip==null)
              continue;
           int[] type = equip.getOffSetAttribute();
           addAttribute(type,start,end);
        }
    }

    /**
     * Adds psInInfo[i] to _info[i] for i from start to end, so the array needs at least end+1
     * entries; a null array adds nothing.
     */
    public final void addAttribute(int[] psInInfo,int start,int end)
    {
     if(psInInfo == null)return;
     for(int i=start;i<=end;i++)
     {
        _info[i]+=psInInfo[i];
     }
    }
    /**
     * Empties a slot, returns its item to team inventory and clears the stat cache; an already
     * empty slot changes only the cache flag.
     */
    public final void getOutEquip(int returnInx)
    {
        int inx = _equipInx[returnInx];
        _equipInx[returnInx]=0;
        if(inx != 0)
          RoleTeamData.getInstance().increaseEquip(inx);
        setInfoInvalidFlag();
    }
    /**
     * Takes one packInx from team inventory into the slot and returns any item the slot held,
     * keeping inventory counts balanced across a swap.
     */
    public final void getIntoEquip(int intoInx,int packInx)
    {
        int texchInx = _equipInx[intoInx];
        _equipInx[intoInx]=packInx;
        RoleTeamData data = RoleTeamData.getInstance();
        data.decreaseEquip(packInx);
        if(texchInx != 0)
          data.increaseEquip(texchInx);
        setInfoInvalidFlag();
    }
    /**
     * Sets a slot without touching team inventory, unlike getIntoEquip and getOutEquip.
     */
    public final void setPosEquip(int inx,int equip)
    {
        _equipInx[inx] = equip;
        setInfoInvalidFlag();
    }
    public final void getIntoOrifice(int orificeInx,int equipInx,int equipPackInx)
    {
        RoleTeamData data = RoleTeamData.getInstance();
        setInfoInvalidFlag();
    }
    /**
     * Effect values above 10 restore that many points; values up to 10 are tenths of the maximum,
     * so with max HP 500 an HP effect of 3 gives 500*3/10 = 150 while 40 gives 40. HP and MP stop
     * at their maxima, SP at 100, and one of the item is removed from team inventory.
     */
    public final void useThing(int inx)
    {
       GameDB db = GameDB.getGameDataBase();
       DataThing info = db.getThingData(inx);
       int[] tgInfo = getCurrentInfo();
       int maxRateHp = info.getEffectHP();
       int maxRateMp = info.getEffectMP();
       int maxSp = info.getEffectSP();
       maxRateHp = (maxRateHp>10)?maxRateHp:tgInfo[GameRoleData.C_INFO_MAX_HP]*maxRateHp/10;
       maxRateMp = (maxRateMp>10)?maxRateMp:tgInfo[GameRoleData.C_INFO_MAX_MP]*maxRateMp/10;
       _hp = Math.min(tgInfo[GameRoleData.C_INFO_MAX_HP],_hp+maxRateHp);
       _mp = Math.min(tgInfo[GameRoleData.C_INFO_MAX_MP],_mp+maxRateMp);
       _sp = Math.min(100,_sp+maxSp);
       RoleTeamData.getInstance().decreaseThing(inx);
    }
    /**
     * Clamps current HP and MP to maxima rebuilt from the current level and gear; it never raises
     * them.
     */
    public final void adjustForAttribute()
    {
       int[] info = getCurrentInfo();
       _hp = Math.min(info[GameRoleData.C_INFO_MAX_HP],_hp);
       _mp = Math.min(info[GameRoleData.C_INFO_MAX_MP],_mp);
    }
    //得到当前等级装备
    public final int getCurLevelEquip(int level,int type)
    {
       GameDB db = GameDB.getGameDataBase();
       DataEquip equip = null;
       int size = db.getEquipData().size();
       int inx=38;
       for(;inx>0;inx--)
       {
          equip = db.getEquipData(inx);
          if(equip!=null)
          {
            if(equip.getKind()==type&&equip.getMinLevel()<=level)
            {
              break;
            }
          }
       }
       if(equip!=null)
         return inx;
       return -1;
    }

    /**
     * Only way to create instances, since the constructor is private.
     */
    public final static GameRoleData produceRoleData(int roleInx)
    {
        GameRoleData data = new GameRoleData();
        data.init(roleInx);
        return data;
    }

    public final void addThreeLevel(int level)
    {
       addLevee(level);
    }
    /**
     * Raises the level by the given amount, capped at 60 (58 plus 3 gives 60), and rebuilds stats
     * and HP/MP once rather than per level.
     */
    private final void addLevee(int level)
    {
      _lostLevel=_level;
      if(_level == 60)return;
      if(_level<60)
      {
        _level+=level;
        if(_level>=60)
          _level=60;
        resetData();
      }
      produceVictoryInfo();
    }
    /**
     * Role 0 starts at level 0, all others at level 1. HP and MP stay 0 until rest, resetData or
     * load sets them, and the stat cache starts invalid so the first read builds it.
     */
    private final void init(int roleInx)
    {
        _curRoleInx = roleInx;
        GameDB db = GameDB.getGameDataBase();
        _dataRole = db.getRoleData(roleInx);
        if(roleInx==0)
            _level=0;
        else
            _level = 1;

        _specialSkill = new Hashtable(10);
        _equipInx = new int[6];
        _orificeInx = new int[7];
        updateSkillIndex();

    }
    private GameRoleData(){}
    /**
     * Writes level, HP, MP, SP and experience as ints, then the special-skill count and each id as
     * one byte, then the six equipment ids as ints; load must read in exactly this order. Orifice
     * slots are not written, and an exception stops the write with nothing reported.
     */
    public final void save(DataOutputStream os)
    {
        try
        {
            GameDB db = GameDB.getGameDataBase();

            RoleTeamData data = RoleTeamData.getInstance();
            os.writeInt(_level);

            os.writeInt(_hp);
            os.writeInt(_mp);
            os.writeInt(_sp);

            os.writeInt(_experience);

            os.writeByte(_specialSkill.size());
            for (Enumeration e = _specialSkill.keys(); e.hasMoreElements(); )
            {
             Integer temp = (Integer)e.nextElement();
             os.writeByte(temp.byteValue());
            }
            int length = _equipInx.length;
            for(int i=0;i<length;i++)
            {
               int inx = _equipInx[i];
               os.writeInt(inx);
            }

        }catch(Exception e)
        {
        }
    }
    /**
     * Reads fields in save's order; HP, MP and SP are taken from the stream without refilling, and
     * the stats are left invalid so the next read rebuilds them for the loaded level and gear.
     */
    public final void load(DataInputStream is)
    {
        try
        {

            GameDB db = GameDB.getGameDataBase();
            RoleTeamData data = RoleTeamData.getInstance();
            _level = is.readInt();
             _hp = is.readInt();
             _mp = is.readInt();
             _sp = is.readInt();
             _experience = is.readInt();

            // Clears grants and rebuilds the list with the loaded level, so at level 0 skill 1 is
            // granted again before the saved ids are added.
            resetSpecialSkillIndex();
            byte length = is.readByte();
            for(int i=0;i<length;i++)
            {
              byte inx = is.readByte();
              _specialSkill.put(new Integer(inx),new Integer(0));
            }

            // Rebuilt again so the loaded grants take effect.
            updateSkillIndex();
            int equipLength = _equipInx.length;
            for(int i=0;i<equipLength;i++)
            {
                _equipInx[i] = is.readInt();
            }
            setInfoInvalidFlag();
        }catch(Exception e)
        {
        }
    }
    /**
     * Refills HP to the maximum, rebuilding stats first if they are stale; resetMp does the same
     * for MP.
     */
    public void resetHp()
    {
      _hp=getCurrentInfo()[C_INFO_MAX_HP];
    }
    public void resetMp()
    {
      _mp=getCurrentInfo()[C_INFO_MAX_MP];
    }
    /**
     * Returns the role to level 0 with no experience or gear; slots are zeroed without going back
     * to team inventory, grants are cleared (skill 1 is granted again at level 0), and resetData
     * refills HP and MP.
     */
    public final void reset()
    {
      _level=0;
      _experience = 0;
      int length = _equipInx.length;
      for(int i=0;i<length;i++)
      {
       _equipInx[i]=0;
      }
      resetSpecialSkillIndex();
      resetData();
    }
}
