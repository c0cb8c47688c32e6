/*
 * Calls the player's item methods directly on World.player and reads the results back from
 * itemsById and reserveItems, which are keyed by item id as a String and hold Items whose data[2]
 * is the stack count. Item.create takes a kind and an id. Adding an item of the same kind grows a
 * stack, an item of another kind takes over the id, and equipping changes stats[9], stats[4],
 * stats[5] and the slot ids in stats[20..24]. The final test builds its own PlayerHero to test
 * initLevel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's public item calls, on the player that the level created. */
public class InventoryTest extends GameTestBase {
    Item held(int id) {
        return (Item) hero.itemsById.get(String.valueOf(id));
    }

    Item reserve(int id) {
        return (Item) hero.reserveItems.get(String.valueOf(id));
    }

    @Test
    public void addingStacksReplacesAnotherKindAndStopsPast5000() {
        assertTrue(hero.addItem(Item.create((short) 0, 0)));
        // Held id 0 grows to a stack of 2, and reserve id 5 grows from 3 to 4.
        assertEquals(2, held(0).data[2]);
        assertTrue(hero.addReserveItem(Item.create((short) 1, 5)));
        assertEquals(4, reserve(5).data[2]);
        Item other = Item.create((short) 1, 0);
        assertTrue(hero.addItem(other));
        // The new object itself is stored and keeps its own count of 1.
        assertSame(other, held(0));
        assertEquals(1, other.data[2]);
        // Once one held stack is above 5000, both add calls return false even for other ids, and
        // nothing is stored.
        held(1).data[2] = 5001;
        assertFalse(hero.addItem(Item.create((short) 0, 12)));
        assertFalse(hero.addReserveItem(Item.create((short) 1, 6)));
        assertNull(held(12));
    }

    @Test
    public void findItemById() {
        assertSame(held(3), hero.findItemById(3));
        assertNull(hero.findItemById(9));
    }

    @Test
    public void removingTakesACountAndDropsTheStack() {
        hero.addItem(Item.create((short) 0, 2));
        hero.addItem(Item.create((short) 0, 2));
        assertTrue(hero.removeItem(2, 1));
        // Two adds and a removal of 1 leave 2, so the stack went from 1 to 3 to 2; removing 5,
        // more than the count, still returns true and deletes the entry.
        assertEquals(2, held(2).data[2]);
        assertTrue(hero.removeItem(2, 5));
        assertNull(held(2));
        // A negative id and an id that is not held both return false.
        assertFalse(hero.removeItem(-1, 1));
        assertFalse(hero.removeItem(42, 1));
        // Reserve id 5 goes from 3 to 1, and removing the last one deletes the entry.
        assertTrue(hero.removeReserveItem(5, 2));
        assertEquals(1, reserve(5).data[2]);
        assertTrue(hero.removeReserveItem(5, 1));
        assertNull(reserve(5));
    }

    @Test
    public void equippingNeedsTheLevelAndSwapsTheSlotsStats() {
        hero.addItem(Item.create((short) 0, 7));
        // At level 1, id 7 is refused, and both the slot id in stats[20] and attack stats[8] stay
        // unchanged.
        assertFalse(hero.equipById(7));
        assertEquals(0, hero.stats[20]);
        assertEquals(15, hero.stats[8]);
        hero.addItem(Item.create((short) 0, 12));
        assertTrue(hero.equipById(12));
        assertEquals(12, hero.stats[21]);
        // Id 12 goes into slot 1 (stats[21]) and swaps the old item's defence of 3 for its own 8,
        // so 9 becomes 14.
        assertEquals(9 - 3 + 8, hero.stats[9]);
        // Taking off the helmet's +10 max HP clamps HP before a new one adds to max HP only.
        hero.stats[4] = hero.stats[5];
        Item helmet = Item.create((short) 1, 2);
        helmet.data[3] = 20;
        hero.addItem(helmet);
        assertTrue(hero.equipById(20));
        // HP starts full at 110 and ends at 100, while max HP goes back to 110.
        assertEquals(100, hero.stats[4]);
        assertEquals(110, hero.stats[5]);
    }

    @Test
    public void effectiveStatsAreTheChangeAgainstTheSlot() {
        // The result is the candidate's stats less those of the item in the slot: defence 8 minus
        // 3 is 5.
        short[] diff = hero.getEffectiveStats(Item.create((short) 0, 12));
        assertEquals(8 - 3, diff[9]);
        // When the slot holds -1, there is nothing to subtract, and the result equals the
        // candidate's own stats.
        hero.stats[21] = -1;
        assertArrayEquals(Item.create((short) 0, 12).getStats(), hero.getEffectiveStats(Item.create((short) 0, 12)));
    }

    @Test
    public void usingAReserveItemAppliesItOnceClampsAndUsesItUp() {
        hero.stats[4] = 100;
        assertTrue(hero.useReserveItem(5));
        // HP 100 plus the item's gain stops at the max of 110, and the stack drops from 3 to 2.
        assertEquals(110, hero.stats[4]);
        assertEquals(2, reserve(5).data[2]);
        hero.stats[6] = 0;
        assertTrue(hero.useReserveItem(6));
        // Id 6 takes stats[6] from 0 to 50, and because it was the only one, its entry is removed.
        assertEquals(50, hero.stats[6]);
        assertNull(reserve(6));
    }

    @Test
    public void initLevelGrowsStatsByTheCurvesAndUnlocksSkillsOnce() {
        PlayerHero h = new PlayerHero();
        h.stats[26] = 3;
        h.initLevel();
        assertEquals(3, h.stats[19]);
        // stats[26] = 3 sets level 3: max HP is 10 * 3 + 90 plus the helmet's 10, which is 130,
        // and attack is (900 + 700) / 100 = 16 plus the sword's 5, which is 21.
        assertEquals(10 * 3 + 90 + 10, h.stats[5]);
        assertEquals((300 * 3 + 700) / 100 + 5, h.stats[8]);
        assertEquals(1, h.equipSlots[0].data[2]);
        assertEquals(1, h.equipSlots[1].data[2]);
        assertEquals(9, h.equipSlots[1].data[1]);
    }
}
