/*
 * Boots the game once to the title, then has its loaders read single records and checks the fields
 * they fill against fixed numbers. Most loaders write into shared static state
 * (GameRenderer.units, GameRenderer.argList, GameData) and the tests read the values back from
 * there rather than from return values. The tests run in no fixed order, and each reads its own
 * record.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One record of each /bin kind, read by the game's own loaders, lands in the field its readers use
 * (expected values: tools/gen_resources.py and tools/gen_events.py).
 */
public class RecordsTest {
    static GameLoader loader;

    @BeforeClass
    public static void boot() throws Exception {
        // The boot has read equipment.bin, skill.bin, status.bin and hecheng.bin.
        GameHarness.toTitle();
        // The title screen, a GameLoader, supplies the load methods used below.
        loader = GameHarness.canvas.titleScreen;
    }

    @Test
    public void generalAsTheBattleUnitReadsIt() {
        // Appends the general as an Item to GameRenderer.units, so lastElement is the one just
        // read.
        loader.loadGeneral(2, 2);
        Item cato = (Item) GameRenderer.units.lastElement();
        assertEquals(62, cato.mainEquip);
        assertEquals(1, cato.mode);
        assertEquals(84, cato.subEquip);
        assertEquals(6, cato.lv);
        Monster m = new Monster(cato);
        // Attack, defense and speed are written as sums; the 4 in attack equals the attack of item
        // 62, the mainEquip checked above.
        assertArrayEquals(new int[] {2, 2, 252, 2, 3, 80, 60, 15 + 4, 8 + 7, 35 + 8, 25, 80, 8, 3, 5, 5, 3, 1},
                new int[] {m.monsterId, m.portraitId, m.spriteIndex, m.unitType, m.level, m.maxHp, m.maxMp, m.attack,
                        m.defense, m.speed, m.agility, m.luck, m.magic, m.moveRange, m.evasion, m.attackRange,
                        m.aiRules[0][0], m.aiRules[0][1]});
    }

    @Test
    public void itemSkillStatusAndMaterialRows() {
        ItemInfo staff = GameData.itemInfos[62];
        assertArrayEquals(new int[] {62, 1, 1, 10, 4, 8, 80, 0}, new int[] {staff.id, staff.category, staff.slotType,
                staff.iconFrame, staff.attack, staff.magicAttack, staff.price, staff.gearIndex});
        ItemInfo charm = GameData.itemInfos[98];
        // gearIndex indexes GameData.monsterTypes, and part is read through that link.
        assertArrayEquals(new int[] {11, 3, 9, 3}, new int[] {charm.category, charm.skillId, charm.gearIndex,
                GameData.monsterTypes[charm.gearIndex].part});
        assertEquals(2, GameData.itemInfos[7].effectId);
        Stats slash = GameData.monsterTypes[1];
        assertArrayEquals(new int[] {0, 3, 2, 20, 5, 1, -1, 212, 1, 3, 2}, new int[] {slash.targetMode, slash.formulaId,
                slash.hitCount, slash.attack, slash.mpCost, slash.rangeId, slash.statusEffectId, slash.effectSpriteIndex,
                slash.requiredLevel, slash.animEntryCount, slash.animTable[2][1]});
        assertEquals(0, GameData.monsterTypes[4].statusEffectId);
        CombatantStats poison = GameData.itemTypes[0];
        assertArrayEquals(new int[] {0, 0, 1, 3, 70, 20, 10}, new int[] {poison.id, poison.kind, poison.slotType,
                poison.duration, poison.chance, poison.formulaId, poison.attack});
        assertEquals(5, GameData.itemTypes[2].defenseDelta);
        Frame material = GameData.materials[68];
        assertArrayEquals(new int[] {166, 0, 100}, new int[] {material.itemId, material.selfCombinable,
                material.combinations[0]});
    }

    @Test
    public void missionAndEnemyRecords() {
        // Fills GameData.playerInfo, a Character, with the mission record instead of returning it.
        loader.loadMission(1);
        Character mission = GameData.playerInfo;
        assertArrayEquals(new int[] {1, 1, -1, -1}, new int[] {mission.mapId, mission.eventId, mission.posX, mission.posY});
        Monster slime = new Monster((short) 100, (byte) 2, (byte) 3);
        assertArrayEquals(new int[] {100, 10, 260, 1, 40, 18, 5, 95, 3, 1, 10, 0, 1, 30, 0, 2, -1},
                new int[] {slime.monsterId, slime.portraitId, slime.spriteIndex, slime.level, slime.maxHp, slime.attack,
                        slime.defense, slime.luck, slime.moveRange, slime.attackRange, slime.exp, slime.itemIds[0],
                        slime.itemCounts[0], slime.rewardGold, slime.rewardItem, slime.direction, slime.skillSlots[0]});
    }

    @Test
    public void regionsOnTheirPathNodes() {
        // loadNpcs returns the regions; the Walker reads path 100 into 17 nodes and its links, the
        // first link's frontSprite being node 1.
        Actor[] regions = loader.loadNpcs(null, 0);
        Walker walker = new Walker(306, 306);
        walker.loadPath(100);
        assertEquals(17, walker.nodes.size());
        NodeLink first = (NodeLink) walker.edges.elementAt(0);
        assertSame(walker.getNode(1), first.frontSprite);
        Actor town = regions[1];
        assertArrayEquals(new int[] {1001, 321, 3, 3, 0, 0, 0}, new int[] {town.id, town.endX, town.targetPos[0],
                town.targetPos[1], town.state, town.serviceType, town.eventId});
        // findNode sets the town's x, y and nodeId from the path.
        walker.findNode(town, 16, 16);
        assertArrayEquals(new int[] {112, 112, 1}, new int[] {town.x, town.y, town.nodeId});
        assertArrayEquals(new int[] {1, 4, 2, 1}, new int[] {regions[0].serviceType, regions[9].state,
                regions[5].state, regions[6].eventId});
    }

    @Test
    public void scriptAndDialogPages() {
        Event reader = new Event();
        // loadEvent returns nothing: the script lands in GameRenderer.argList, read just below.
        reader.loadEvent(0, 0);
        Event[] script = GameRenderer.argList;
        assertEquals(11, script.length);
        assertArrayEquals(new int[] {0, 10, 10, 0, 0, 0}, script[0].params);
        assertArrayEquals(new int[] {18, 0, 0, 0, 500}, new int[] {script[4].id, script[4].params[0],
                script[4].params[1], script[4].params[2], script[4].params[3]});
        assertEquals(21, script[10].id);
        // Event 1 replaces argList with its own script.
        reader.loadEvent(1, 0);
        assertEquals(3, GameRenderer.argList[0].id);
        assertEquals(3, GameRenderer.argList[0].params[1]);
        // Cleared because a non-null argList is a loaded script for the menu screen and keeps
        // GameHarness.onMap false.
        GameRenderer.argList = null;
        // loadTileSets returns dialog 1's four pages and leaves each page's header in
        // reader.pageInfo; dialog 0's first page has nine entries in its first row.
        int[][][] pages = reader.loadTileSets("/bin/dialog.bin", 1);
        assertEquals(4, pages.length);
        assertArrayEquals(new short[] {0, 102, 0, 1, 102, 0}, reader.pageInfo[0]);
        assertEquals(1, reader.pageInfo[2][5]);
        pages = reader.loadTileSets("/bin/dialog.bin", 0);
        assertEquals(9, pages[0][0].length);
    }
}
