import javax.microedition.lcdui.Graphics;

/**
 * The level's 16-pixel tiles. Tile 10 is solid, LADDER and VINE can be climbed, 0 is empty.
 * Outside the map the sides are solid, and above and below are empty, so falling past the
 * bottom leaves the map.
 */
final class TileMap {
    static final int SOLID = 10;
    static final int LADDER = 11;
    static final int VINE = 12;
    /** Falling speed is capped at fallLimit << 10, that is fallLimit * 4 pixels a tick. */
    static int fallLimit = 2;
    static byte[][] tiles = new byte[0][0];
    static int cols;
    static int rows;

    private TileMap() {
    }

    /** Reads a map of '#' solid, 'H' ladder, 'V' vine and anything else empty. */
    static void load(String[] map) {
        rows = map.length;
        cols = map[0].length();
        tiles = new byte[rows][cols];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                char c = map[y].charAt(x);
                tiles[y][x] = (byte) (c == '#' ? SOLID : c == 'H' ? LADDER : c == 'V' ? VINE : 0);
            }
        }
    }

    static int tileAt(int x, int y) {
        if (x < 0 || x >= cols) {
            return SOLID;
        }
        if (y < 0 || y >= rows) {
            return 0;
        }
        return tiles[y][x];
    }

    static void paint(Graphics g, int camX, int camY) {
        for (int y = camY >> 4; y <= camY + 320 >> 4; y++) {
            for (int x = camX >> 4; x <= camX + 240 >> 4; x++) {
                int t = tileAt(x, y);
                if (t != 0) {
                    g.setColor(t == SOLID ? 0x806040 : t == LADDER ? 0xC0A000 : 0x20A020);
                    if (t == SOLID) {
                        g.fillRect((x << 4) - camX, (y << 4) - camY, 16, 16);
                    } else {
                        g.drawRect((x << 4) - camX + 2, (y << 4) - camY, 11, 15);
                    }
                }
            }
        }
    }
}
