/**
 * Integer trigonometry. Angles are in 1/256 of a turn, so 64 is a right angle and 64 points
 * straight down on the screen, where y grows downwards.
 */
final class Geometry {
    /** sin of 0..64 (a quarter turn) in 1/1024. */
    private static final short[] SIN = {0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369, 392,
            415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706, 724, 742, 759, 775, 792, 807, 822, 837,
            851, 865, 878, 891, 903, 915, 926, 936, 946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019,
            1021, 1023, 1024, 1024};

    private Geometry() {
    }

    private static int sin(int a) {
        a &= 255;
        if (a <= 64) {
            return SIN[a];
        }
        if (a <= 128) {
            return SIN[128 - a];
        }
        return -sin(a - 128);
    }

    /** r * sin(a). */
    static int sinMul(int r, int a) {
        return (int) ((long) r * sin(a) >> 10);
    }

    /** r * cos(a). */
    static int cosMul(int r, int a) {
        return sinMul(r, a + 64);
    }
}
