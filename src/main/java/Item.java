/**
 * An item the player carries. data = {kind (0 equipment, 1 reserve item, 2 skill), definition id,
 * count, id}; the id is the definition the item was created with, and stays when a skill's
 * definition moves up a level. The definition in LevelData.items gives the type, the level needed
 * and the 12 stat changes.
 */
final class Item {
    final short[] data;

    private Item(short kind, int definition) {
        data = new short[] {kind, (short) definition, 0, (short) definition};
    }

    static Item create(short kind, int definition) {
        return new Item(kind, definition);
    }

    /** The equipment slot type 0..4 (stats[20..24]), 2 for a skill, 5 for a reserve item. */
    final int getType() {
        return LevelData.items[data[1]][0];
    }

    /** Value n of the definition: 0 type, 1 price, 2 the level it needs. */
    final int getValue(int n) {
        return LevelData.items[data[1]][n];
    }

    /** A fresh copy of the definition's changes to stats[0..11]. */
    final short[] getStats() {
        short[] out = new short[12];
        System.arraycopy(LevelData.items[data[1]], 3, out, 0, 12);
        return out;
    }

    static boolean sameKind(Item a, Item b) {
        return a.data[0] == b.data[0] && a.data[1] == b.data[1];
    }
}
