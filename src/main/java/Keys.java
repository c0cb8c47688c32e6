/**
 * The game's key state, as bits: 1 up, 2 down, 4 left, 8 right, 16 special, 32 and 64 skills,
 * 256 and 512 crouch-turn, 16384 attack. The Canvas reports presses and releases at any time;
 * update() turns them into the state that one World tick reads, so a key pressed and released
 * between two ticks still counts as pressed once.
 */
final class Keys {
    /** Ticks within which a second press of the same key counts as a double tap. */
    static final int TAP_TICKS = 8;
    private static int down;
    private static int latched;
    private static int ignored;
    private static int now;
    private static int last;
    private static int pressedBits;
    private static int tappedBits;
    private static int tick;
    private static int[] pressTick = new int[16];

    private Keys() {
    }

    static void keyDown(int bit) {
        down |= bit;
        latched |= bit;
    }

    static void keyUp(int bit) {
        down &= ~bit;
        ignored &= ~bit;
    }

    /** Reads the keys for a new tick. */
    static void update() {
        tick++;
        now = (down | latched) & ~ignored;
        latched = 0;
        pressedBits = now & ~last;
        tappedBits = 0;
        for (int i = 0; i < 16; i++) {
            if ((pressedBits & 1 << i) != 0) {
                if (pressTick[i] > 0 && tick - pressTick[i] <= TAP_TICKS) {
                    tappedBits |= 1 << i;
                }
                pressTick[i] = tick;
            }
        }
        last = now;
    }

    /** Went down since the last tick. */
    static boolean pressed(int mask) {
        return (pressedBits & mask) != 0;
    }

    /** Down now and on the last tick. */
    static boolean held(int mask) {
        return (now & ~pressedBits & mask) != 0;
    }

    /** Pressed now and also pressed within TAP_TICKS before: a double tap. */
    static boolean tapped(int mask) {
        return (tappedBits & mask) != 0;
    }

    static boolean anyKey() {
        return now != 0;
    }

    /** Forgets the keys now down until they are pressed again. */
    static void clear() {
        ignored |= down | now;
        now = 0;
        pressedBits = 0;
        tappedBits = 0;
        latched = 0;
    }

    /** Releases every key, as at the start of a level. */
    static void reset() {
        down = latched = ignored = now = last = pressedBits = tappedBits = tick = 0;
        pressTick = new int[16];
    }
}
