package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A party member or an enemy. Its type row (Cipher.fighterTypes) holds: class, battle sprite, face,
 * level, accuracy, evasion, flee chance, critical chance, gold, EXP, max HP, max MP, attack,
 * defence, speed, weapon type, then a counted skill list (an AI script for enemies) and a counted
 * list of loot pairs (item id, chance %). A party member's levels come from its class row in
 * Cipher.intTables: the first level, then per level EXP to the next, max HP, max MP, attack,
 * defence, speed, critical chance and the skill learned.
 *
 * Stats are 19 ids with 5 parts: 0 base, 1 equipment, 2 spare, 3 effective (0 + 1 + 2) and 4 a
 * running value (EXP gained, the battle turn gauge). Ids: 0 level, 1 EXP, 2/3 max/current HP,
 * 4/5 max/current MP, 6 attack, 7 accuracy, 8 defence, 10 speed, 11 critical, 12 evasion,
 * 13 flee, 18 gold.
 */
public final class Fighter {
    public int typeId;
    public String name;
    /** True for the enemy side, which the game plays itself. */
    public boolean isPlayer;
    public boolean defeated;
    /** Left the current battle. */
    public boolean dead;
    public boolean inBattle;
    public int slot;
    public int classId;
    public int spriteId;
    public int iconIndex;
    public short weaponType;
    public short[] equipIds = new short[4];
    public short[] skillIds;
    public int skillIndex;
    public short[] lootTable;
    public int hpDelta;
    public int mpDelta;
    public Animator sprite = new Animator(this);
    private int[][] stats = new int[19][5];

    public Fighter(int typeId, boolean enemy) {
        this.typeId = typeId;
        this.isPlayer = enemy;
        short[] row = Cipher.fighterTypes[typeId];
        name = Cipher.fighterNames[typeId];
        classId = row[0];
        spriteId = row[1];
        iconIndex = row[2];
        // Pairs of stat id and type row value, from accuracy (row[4]) to speed (row[14]).
        int[] base = {7, row[4], 12, row[5], 13, row[6], 11, row[7], 18, row[8], 1, row[9], 2, row[10], 4, row[11], 6, row[12], 8, row[13], 10, row[14]};
        for (int i = 0; i < base.length; i += 2) {
            setStat(base[i], 0, base[i + 1], true);
        }
        setStat(0, 0, row[3], true);
        weaponType = row[15];
        int n = row[16];
        skillIds = new short[n];
        System.arraycopy(row, 17, skillIds, 0, n);
        // The loot count is in shorts, two per pair, and it is read only after the skill list.
        if (row[17 + n] > 0) {
            lootTable = new short[row[17 + n]];
            System.arraycopy(row, 18 + n, lootTable, 0, lootTable.length);
        }
        // A party member's class row replaces the base stats; an enemy (class 0) keeps its type
        // row.
        if (classId > 0) {
            applyLevel(row[3]);
        }
        // HP and MP start full. This must follow applyLevel, which sets the maximums.
        setStat(3, 0, getStat(2), true);
        setStat(5, 0, getStat(4), true);
    }

    public int getStat(int stat) {
        return getStat(stat, 3);
    }

    public int getStat(int stat, int part) {
        return stats[stat][part];
    }

    /** Sets (absolute) or adds to one part; current HP and MP stay between 0 and their maximum. */
    public void setStat(int stat, int part, int value, boolean absolute) {
        stats[stat][part] = absolute ? value : stats[stat][part] + value;
        // Writing part 3 or 4 directly leaves the effective value alone.
        if (part < 3) {
            stats[stat][3] = stats[stat][0] + stats[stat][1] + stats[stat][2];
        }
        for (int i = 3; i <= 5; i += 2) {
            // This runs on every call, so lowering max HP or MP also cuts the current value.
            // Current HP and MP keep their whole value in part 0.
            stats[i][0] = Math.max(0, Math.min(stats[i][0], stats[i - 1][3]));
            stats[i][3] = stats[i][0];
        }
    }

    /** A round or a battle begins: the last changes shown are cleared. */
    public void startRound(boolean battleStart) {
        hpDelta = 0;
        mpDelta = 0;
    }

    private int[] classRow() {
        return Cipher.intTables[classId - 1];
    }

    private int maxLevel() {
        int[] row = classRow();
        // The first level, then 8 ints per level; for example a row of 81 ints that starts at
        // level 1 reaches level 10.
        return row[0] + (row.length - 1) / 8 - 1;
    }

    private int applyLevel(int level) {
        int[] row = classRow();
        // For example, with a first level of 1, level 3 starts at 1 + 2 * 8 = 17.
        int at = 1 + (level - row[0]) * 8;
        setStat(0, 0, level, true);
        setStat(1, 0, row[at], true);
        int[] ids = {2, 4, 6, 8, 10, 11};
        for (int i = 0; i < ids.length; i++) {
            setStat(ids[i], 0, row[at + 1 + i], true);
        }
        return row[at + 7];
    }

    /**
     * Raises the level to newLevel when the class has it: the EXP needed is spent, HP and MP fill
     * up, and the skill the level teaches is added to learned.
     */
    public boolean tryLevelUp(int newLevel, Vector learned) {
        if (classId <= 0 || newLevel > maxLevel()) {
            return false;
        }
        // Spends the EXP needed for the old level. This must run before applyLevel overwrites part
        // 0, and the result never goes below 0.
        setStat(1, 4, Math.max(0, getStat(1, 4) - getStat(1, 0)), true);
        int skill = applyLevel(newLevel);
        setStat(3, 0, getStat(2), true);
        setStat(5, 0, getStat(4), true);
        if (skill > 0 && learned != null) {
            learned.addElement(new Integer(skill));
        }
        return true;
    }

    public void addSkill(int skillId) {
        // A known skill is not added twice; otherwise the array grows by one.
        for (int i = 0; i < skillIds.length; i++) {
            if (skillIds[i] == skillId) {
                return;
            }
        }
        short[] ids = new short[skillIds.length + 1];
        System.arraycopy(skillIds, 0, ids, 0, skillIds.length);
        ids[skillIds.length] = (short) skillId;
        skillIds = ids;
    }

    /**
     * A blow. The first commit holds no damage formula; this is the plainest one its stats imply:
     * attack against defence, at least 1; a critical hit (result 2) doubles it; HP stops at 0.
     */
    public void applyAttack(Fighter attacker, int result) {
        // For example, attack 12 against defence 9 gives 3, and a critical gives 6.
        int damage = Math.max(1, attacker.getStat(6) - getStat(8));
        if (result == 2) {
            damage <<= 1;
        }
        applyEffect(0, damage);
    }

    /** A skill cast by caster; a harmful one adds the caster's attack to its power. */
    public void applySkill(Fighter caster, BaitItem skill) {
        int power = skill.stats[4];
        // Effect 0 is the harmful kind.
        if (skill.stats[3] == 0) {
            power = Math.max(1, caster.getStat(6) + power - getStat(8));
        }
        applyEffect(skill.stats[3], power);
    }

    /** An item used on this fighter. */
    public void applyItem(BaitItem item) {
        applyEffect(item.stats[3], item.stats[4]);
    }

    /** Effect 0 harms, 1 heals HP, 2 heals MP, 3 revives with that much HP. */
    private void applyEffect(int effect, int amount) {
        int hp = getStat(3, 0);
        int mp = getStat(5, 0);
        // Revive works on anyone; the other effects do nothing to a defeated fighter.
        if (effect == 3) {
            defeated = false;
            setStat(3, 0, amount, true);
        } else if (effect != 2 && !defeated) {
            // Every effect other than 0, 2 and 3 heals HP.
            setStat(3, 0, effect == 0 ? -amount : amount, false);
        } else if (effect == 2 && !defeated) {
            setStat(5, 0, amount, false);
        }
        // The deltas hold the change after clamping, so a heal at full HP shows 0.
        hpDelta = getStat(3, 0) - hp;
        mpDelta = getStat(5, 0) - mp;
    }

    /** Puts the item on (taking off what its slot held) or takes it off. */
    public void equip(BaitItem item, boolean on) {
        // Kinds 10 to 13 map to the four equipment slots.
        int slot = item.kind - 10;
        // The slot's old item comes off first, taking its stat bonuses with it.
        if (on && equipIds[slot] > 0) {
            equip(ResourceCache.getItemRecord(equipIds[slot]), false);
        }
        equipIds[slot] = on ? item.id : 0;
        item.used += on ? 1 : -1;
        // Triples from index 3: stat id, an unread value, the amount; a negative id is skipped.
        for (int i = 3; i + 2 < item.stats.length; i += 3) {
            if (item.stats[i] >= 0) {
                setStat(item.stats[i], 1, on ? item.stats[i + 2] : -item.stats[i + 2], false);
            }
        }
    }

    /**
     * readFrom reads the same order: 95 stat ints, 4 equipment shorts, the skill count and ids,
     * defeated. Type, name and class are not written.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < 5; j++) {
                out.writeInt(stats[i][j]);
            }
        }
        for (int i = 0; i < 4; i++) {
            out.writeShort(equipIds[i]);
        }
        out.writeInt(skillIds.length);
        for (int i = 0; i < skillIds.length; i++) {
            out.writeShort(skillIds[i]);
        }
        out.writeBoolean(defeated);
    }

    /**
     * The fighter must be built from the same type before this, since only stats, equipment,
     * skills and defeated are restored.
     */
    public void readFrom(DataInputStream in) throws IOException {
        for (int i = 0; i < stats.length; i++) {
            for (int j = 0; j < 5; j++) {
                stats[i][j] = in.readInt();
            }
        }
        for (int i = 0; i < 4; i++) {
            equipIds[i] = in.readShort();
        }
        skillIds = new short[in.readInt()];
        for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = in.readShort();
        }
        defeated = in.readBoolean();
    }
}
