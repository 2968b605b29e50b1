/*
 * Tracks one role's level, experience, current primary and secondary values, skill list and six
 * equipment slots, and derives its 17 stats from role tables, GameConfig scaling and equipped
 * buffs. Stats are cached: computeStats fills them only when loaded is false, and equipment or
 * level changes call clearDirty so the next getStats rebuilds them. advanceLevels adds experience,
 * raises the level and returns per-level text of the gains. save and load stream the same fields
 * in the same order, using GameData and GameProgress for skill energy and per-item extra data.
 */
package com.obvilio.game;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.db.PlayerStats;
import com.obvilio.db.RoleInfo;
import com.obvilio.util.GameUiUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public class RoleStats {
   private static final String[] LEVEL_UP_TEXT = {"升级！"};
   private RoleInfo roleInfo;
   private int roleId;
   /**
    * Slots 1 to 7, 9, 10, 12 and 13 get base or derived values; the other slots come only from
    * equipment.
    */
   public int[] stats = new int[17];
   /**
    * Current value, capped at stats[4] by clampToMax; setPrimary keeps it at least 1.
    */
   private int primary;
   public int level;
   /**
    * Current value, capped at stats[6] by clampToMax; setSecondary keeps it at least 0.
    */
   private int secondary;
   /**
    * Level before the latest advanceLevels call; buildDescriptions reports levels previousLevel+1
    * through level.
    */
   private int previousLevel;
   private int exp;
   private int[] skillIds;
   private int[] extraSlots;
   private int[] equipment;
   private boolean loaded;

   public final int getRank() {
      return this.roleInfo.getId();
   }

   public final String getName() {
      return this.roleInfo.getName();
   }

   public final int[] getSkillIds() {
      return this.skillIds;
   }

   public void refreshSkills() {
      // Rank 0 at level 0 gets a fixed four-skill list instead of the table scan.
      if(this.level == 0 && this.getRank() == 0) {
         this.skillIds = new int[]{32, 28, 12, 19};
      } else {
         Hashtable monsters = GameData.getInstance().getMonsters();
         int[] candidates = new int[monsters.size()];
         int count = 0;

         // Looks up every id from monsters.size() down to 1, so skillIds ends in descending id
         // order; an entry qualifies when its base equals roleId and its depth is at most
         // getMaxLevel(), e.g. at level 10 a depth-10 skill qualifies and a depth-11 one does not.
         for(int id = monsters.size(); id >= 1; --id) {
            PlayerStats entry = (PlayerStats)monsters.get(new Integer(id));
            if(this.roleId == entry.getBase() && entry.getDepth() <= this.getMaxLevel()) {
               candidates[count++] = id;
            }
         }

         this.skillIds = new int[count];
         if(count != 0) {
            System.arraycopy(candidates, 0, this.skillIds, 0, count);
         }

         candidates = null;
         System.gc();
      }
   }

   public int[] collectUsableSkills() {
      GameData data = GameData.getInstance();
      int[] skills = this.getSkillIds();
      int[] usable = new int[this.getSkillIds().length];
      int count = 0;

      // Scanning backwards reverses the skillIds order; zero ids and skills whose hasBonus is
      // false are left out.
      for(int i = this.getSkillIds().length - 1; i >= 0; --i) {
         if(skills[i] != 0 && data.getMonster(skills[i]).hasBonus()) {
            usable[count++] = skills[i];
         }
      }

      int[] result = new int[count];
      System.arraycopy(usable, 0, result, 0, count);
      usable = null;
      return result;
   }

   public final void reload() {
      this.clearDirty();
      this.updateStats();
   }

   /**
    * Rebuilds stats if stale, refreshes skills for the current level, then refills primary and
    * secondary to their maximums stats[4] and stats[6].
    */
   public final void updateStats() {
      int[] current = this.getStats();
      this.refreshSkills();
      this.primary = current[4];
      this.secondary = current[6];
   }

   private final void clearDirty() {
      this.loaded = false;
   }

   public final void computeStats() {
      if(!this.loaded) {
         this.loaded = true;
         // Base values come from the role table at getMaxLevel(), which may adopt
         // GameMenuScreen.setting[5] as the level.
         int[] base = this.roleInfo.getStats(this.getMaxLevel());
         GameConfig config = GameConfig.getInstance();
         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = 0;
         }

         this.stats[1] = base[0];
         this.stats[2] = base[1];
         this.stats[3] = base[2];
         // Equipment for slots 0 to 3 is added before the derived stats, so it feeds the scaling:
         // base[0] 10 plus an item giving 3 at index 1 makes stats[1] 13 and stats[4]
         // scaleHit(roleId, 13).
         this.applyEquip(0, 4);
         this.stats[4] = config.scaleHit(this.roleId, this.stats[1]);
         this.stats[6] = config.scaleCrit(this.roleId, this.stats[2]);
         this.stats[5] = config.scaleDodge(this.roleId, this.stats[1]);
         this.stats[7] = config.scaleBlock(this.roleId, this.stats[2]);
         // Uses base[2] rather than stats[3], so equipment bonuses at index 3 do not change
         // stats[9].
         this.stats[9] = config.scaleSpeed(this.roleId, base[2]);
         this.stats[10] = config.passThroughCost(this.stats[3]);
         this.stats[13] = config.passThroughInt(this.stats[3]);
         this.stats[12] = config.scaleEvade(this.roleId, this.stats[3]);
         this.applyEquip(4, this.stats.length);
      }
   }

   public final int[] getStats() {
      this.computeStats();
      return this.stats;
   }

   public final int getPrimary() {
      return this.primary;
   }

   public final void setPrimary(int value) {
      this.primary = Math.max(value, 1);
   }

   public final int getSecondary() {
      return this.secondary;
   }

   public final void setSecondary(int value) {
      this.secondary = Math.max(value, 0);
   }

   /**
    * At level 0, a positive GameMenuScreen.setting[5] is adopted and stored as the level. Otherwise
    * this reports 60 and leaves level at 0.
    */
   public final int getMaxLevel() {
      if(this.level == 0) {
         if(GameMenuScreen.setting == null) {
            return 60;
         }

         if(GameMenuScreen.setting[5] <= 0) {
            return 60;
         }

         this.level = GameMenuScreen.setting[5];
      }

      return this.level;
   }

   public final void setExp(int value) {
      this.exp = value;
   }

   public final void setLevel(int value) {
      this.level = value;
      this.reload();
   }

   public final int getExp() {
      return this.exp;
   }

   public final int getNeedExp() {
      return this.roleInfo.getPower(this.level);
   }

   public final String[][] advanceLevels(int gained) {
      this.previousLevel = this.level;
      // At level 60 the gained experience is not added and null is returned; null is also returned
      // when no level is gained.
      if(this.level == 60) {
         return null;
      } else {
         this.exp += gained;
         if(this.exp >= this.roleInfo.getPower(this.level)) {
            // exp is never reduced, so it is compared with getPower at each new level until it
            // falls short or 60 is reached; exp 250 with getPower 100 at level 1 and 300 at level
            // 2 stops at level 2.
            while(this.exp >= this.roleInfo.getPower(this.level) && this.level < 60) {
               ++this.level;
               this.reload();
            }

            return this.buildDescriptions();
         } else {
            return null;
         }
      }
   }

   // Builds one block of level-up text for every level gained since previousLevel.
   private final String[][] buildDescriptions() {
      // Each block has room for 40 lines: one header, twelve stat lines and up to 27 learned
      // skills.
      String[][] lines = new String[this.level - this.previousLevel][40];
      String[][] result = new String[lines.length][];
      // Shared buffer from GameUiUtil, emptied before each header is built.
      StringBuffer buffer = GameUiUtil.getTextBuffer();
      GameConfig config = GameConfig.getInstance();

      for(int step = 0; step < this.level - this.previousLevel; ++step) {
         int fromLevel = this.previousLevel + step;
         int toLevel = this.previousLevel + step + 1;
         int fromMight = this.roleInfo.getStats(fromLevel)[0];
         int toMight = this.roleInfo.getStats(toLevel)[0];
         int fromSpirit = this.roleInfo.getStats(fromLevel)[1];
         int toSpirit = this.roleInfo.getStats(toLevel)[1];
         int fromAgility = this.roleInfo.getStats(fromLevel)[2];
         int toAgility = this.roleInfo.getStats(toLevel)[2];
         // Each derived pair uses the same GameConfig call as computeStats for that stat slot but
         // without equipment, so the text shows only the role table's gains.
         int fromStamina = config.scaleHit(this.roleId, fromMight);
         int toStamina = config.scaleHit(this.roleId, toMight);
         int fromAttack = config.scaleDodge(this.roleId, fromMight);
         int toAttack = config.scaleDodge(this.roleId, toMight);
         int fromEnergy = config.scaleCrit(this.roleId, fromSpirit);
         int toEnergy = config.scaleCrit(this.roleId, toSpirit);
         int fromMagic = config.scaleBlock(this.roleId, fromSpirit);
         int toMagic = config.scaleBlock(this.roleId, toSpirit);
         int fromDefense = config.scaleSpeed(this.roleId, fromAgility);
         int toDefense = config.scaleSpeed(this.roleId, toAgility);
         int fromCritRate = config.passThroughCost(fromAgility);
         int toCritRate = config.passThroughCost(toAgility);
         int fromCounterRate = config.scaleEvade(this.roleId, fromAgility);
         int toCounterRate = config.scaleEvade(this.roleId, toAgility);
         int fromBlock = config.passThroughInt(fromAgility);
         int toBlock = config.passThroughInt(toAgility);
         buffer.delete(0, buffer.length());
         buffer.append(this.getName());
         buffer.append(LEVEL_UP_TEXT[0]);
         int index = 0;
         lines[step][index] = buffer.toString();
         // Each line joins a label, the from value, a separator character and the to value, with
         // numbers formatted by toFullWidthNumber.
         lines[step][++index] = "\u7b49\u7ea7\uff1a" + GameUiUtil.toFullWidthNumber(fromLevel) + (char)65293 + GameUiUtil.toFullWidthNumber(toLevel);
         lines[step][++index] = "\u6b66\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromMight) + (char)65293 + GameUiUtil.toFullWidthNumber(toMight);
         lines[step][++index] = "\u7075\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromSpirit) + (char)65293 + GameUiUtil.toFullWidthNumber(toSpirit);
         lines[step][++index] = "\u8eab\u6cd5\uff1a" + GameUiUtil.toFullWidthNumber(fromAgility) + (char)65293 + GameUiUtil.toFullWidthNumber(toAgility);
         lines[step][++index] = "\u4f53\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromStamina) + (char)65293 + GameUiUtil.toFullWidthNumber(toStamina);
         lines[step][++index] = "\u653b\u51fb\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromAttack) + (char)65293 + GameUiUtil.toFullWidthNumber(toAttack);
         lines[step][++index] = "\u7cbe\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromEnergy) + (char)65293 + GameUiUtil.toFullWidthNumber(toEnergy);
         lines[step][++index] = "\u6cd5\u672f\u80fd\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromMagic) + (char)65293 + GameUiUtil.toFullWidthNumber(toMagic);
         lines[step][++index] = "\u9632\u5fa1\u529b\uff1a" + GameUiUtil.toFullWidthNumber(fromDefense) + (char)65293 + GameUiUtil.toFullWidthNumber(toDefense);
         lines[step][++index] = "\u66b4\u51fb\u7387\uff1a" + GameUiUtil.toFullWidthNumber(fromCritRate) + (char)65293 + GameUiUtil.toFullWidthNumber(toCritRate);
         lines[step][++index] = "\u95ea\u907f\u53cd\u51fb\u7387\uff1a" + GameUiUtil.toFullWidthNumber(fromCounterRate) + (char)65293 + GameUiUtil.toFullWidthNumber(toCounterRate);
         lines[step][++index] = "\u683c\u6321\uff1a" + GameUiUtil.toFullWidthNumber(fromBlock) + (char)65293 + GameUiUtil.toFullWidthNumber(toBlock);
         Hashtable monsters = GameData.getInstance().getMonsters();

         // Adds a line for each skill of this role whose depth equals the new level, in ascending
         // id order; null entries are skipped.
         for(int id = 1; id < monsters.size() + 1; ++id) {
            PlayerStats entry = (PlayerStats)monsters.get(new Integer(id));
            if(entry != null && this.roleId == entry.getBase() && entry.getDepth() == toLevel) {
               lines[step][++index] = "\u5b66\u4f1a\uff1a" + entry.getName();
            }
         }

         result[step] = new String[index + 1];
         System.arraycopy(lines[step], 0, result[step], 0, index + 1);
      }

      return result;
   }

   public final int[] getEquipBonus() {
      return this.equipment;
   }

   private final void applyEquip(int from, int to) {
      GameData data = GameData.getInstance();

      // Each non-zero slot adds its buff's values, then those of every buff id stored in
      // GameProgress level data for that item.
      for(int slot = 0; slot < this.equipment.length; ++slot) {
         if(this.equipment[slot] != 0) {
            BuffInfo item = data.getBuff(this.equipment[slot]);
            if(item != null) {
               this.addRange(item.getValues(), from, to);
               byte[] extras = GameProgress.getInstance().getLevelData(this.equipment[slot]);

               for(int i = 0; i < extras.length; ++i) {
                  BuffInfo extra = data.getBuff(extras[i]);
                  if(extra != null) {
                     this.addRange(extra.getValues(), from, to);
                  }
               }
            }
         }
      }

   }

   public final void addRange(int[] values, int from, int to) {
      if(values != null) {
         for(int i = from; i < to; ++i) {
            // values must hold at least to entries; a null array adds nothing.
            this.stats[i] += values[i];
         }

      }
   }

   public final void unequip(int slot) {
      // The removed id goes to incrementLevel and the stats are marked stale; an empty slot only
      // marks them stale.
      int previous = this.equipment[slot];
      this.equipment[slot] = 0;
      if(previous != 0) {
         GameProgress.getInstance().incrementLevel(previous);
      }

      this.clearDirty();
   }

   public final void equip(int slot, int itemId) {
      int previous = this.equipment[slot];
      this.equipment[slot] = itemId;
      GameProgress progress = GameProgress.getInstance();
      // The new id goes to decrementLevel and any replaced id to incrementLevel, the reverse of
      // unequip.
      progress.decrementLevel(itemId);
      if(previous != 0) {
         progress.incrementLevel(previous);
      }

      this.clearDirty();
   }

   public final void setEquipBonus(int itemId, int index, int value) {
      // Changes the extra buff ids that applyEquip reads, so stats are marked stale.
      GameProgress.getInstance().setLevelData(itemId, index, value);
      this.clearDirty();
   }

   public final void clampToMax() {
      int[] current = this.getStats();
      // Lowers, never raises: primary 120 with stats[4] now 100 becomes 100.
      this.primary = Math.min(current[4], this.primary);
      this.secondary = Math.min(current[6], this.secondary);
   }

   public static final RoleStats create(int roleId) {
      RoleStats role = new RoleStats();
      role.init(roleId);
      return role;
   }

   private void init(int roleId) {
      this.roleId = roleId;
      this.roleInfo = GameData.getInstance().getRole(roleId);
      this.level = 0;
      this.equipment = new int[6];
      this.extraSlots = new int[7];
      this.refreshSkills();
   }

   private RoleStats() {
   }

   public final void save(DataOutputStream out) {
      try {
         GameData data = GameData.getInstance();
         GameProgress progress = GameProgress.getInstance();
         // Stream order: level, primary, secondary, exp, then an id and energy pair per skill,
         // then per slot an item id, an extras count and the extras; load reads back in the same
         // order.
         out.writeInt(this.level);
         out.writeInt(this.primary);
         out.writeInt(this.secondary);
         out.writeInt(this.exp);
         int count = this.skillIds.length;

         for(int i = 0; i < count; ++i) {
            out.writeInt(this.skillIds[i]);
            out.writeInt(data.getMonster(this.skillIds[i]).getHalfEnergy());
         }

         count = this.equipment.length;

         for(int i = 0; i < count; ++i) {
            out.writeInt(this.equipment[i]);
            // Extra data bytes are written as ints; a null array is written as count 0.
            byte[] extras = progress.getLevelData(this.equipment[i]);
            if(extras != null) {
               out.writeInt(extras.length);

               for(int j = 0; j < extras.length; ++j) {
                  out.writeInt(extras[j]);
               }
            } else {
               out.writeInt(0);
            }
         }
      } catch (Exception ignored) {
      }

   }

   public final void load(DataInputStream in) {
      try {
         GameData data = GameData.getInstance();
         GameProgress progress = GameProgress.getInstance();
         this.level = in.readInt();
         this.primary = in.readInt();
         this.secondary = in.readInt();
         this.exp = in.readInt();
         // The skill count is not stored: refreshSkills rebuilds skillIds from the loaded level,
         // and its length decides how many id and energy pairs are read, so save and load agree
         // only when that level yields the same skill count.
         this.refreshSkills();
         int count = this.skillIds.length;

         for(int i = 0; i < count; ++i) {
            this.skillIds[i] = in.readInt();
            data.getMonster(this.skillIds[i]).setEnergy(in.readInt());
         }

         count = this.equipment.length;

         for(int i = 0; i < count; ++i) {
            this.equipment[i] = in.readInt();
            int extraCount = in.readInt();
            // A zero count allocates empty level data for the item instead of setting entries.
            if(extraCount != 0) {
               for(int j = 0; j < extraCount; ++j) {
                  int value = in.readInt();
                  progress.setLevelData(this.equipment[i], j, value);
               }
            } else {
               progress.allocateLevelData(this.equipment[i], 0);
            }
         }

         this.clearDirty();
      } catch (Exception ignored) {
      }

   }

   public void syncPrimary() {
      this.primary = this.getStats()[4];
   }

   public void syncSecondary() {
      this.secondary = this.getStats()[6];
   }

   public final void reset() {
      this.level = 0;
      this.exp = 0;
      int count = this.equipment.length;

      // Slots are cleared directly, without the incrementLevel calls that unequip makes.
      for(int i = 0; i < count; ++i) {
         this.equipment[i] = 0;
      }

      this.reload();
   }
}
