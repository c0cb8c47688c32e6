import javax.microedition.lcdui.Graphics;

/**
 * One actor kind's animations. Each anims[id] row is {frames, ticks per frame, loops (1 or 0),
 * velX given at the start (times the facing), velY given at the start, top of the drawn
 * rectangle (0: the set's own), first attack frame (-1: none), last attack frame, hit box left,
 * top, right, bottom, push}. A speed of KEEP keeps the actor's current speed. The art is missing,
 * so a frame draws as a placeholder rectangle, with the hit box on attack frames.
 */
final class SpriteSet {
    static final int KEEP = 32767;
    final int[][] anims;
    /** The drawn rectangle: left, top, right, bottom, relative to the actor's position. */
    final short[] rect;
    final int color;

    SpriteSet(int[][] anims, short[] rect, int color) {
        this.anims = anims;
        this.rect = rect;
        this.color = color;
    }

    final boolean has(int id) {
        return id >= 0 && id < anims.length && anims[id] != null;
    }

    final boolean isAttackFrame(int id, int frame) {
        int[] a = anims[id];
        return a[6] >= 0 && frame >= a[6] && frame <= a[7];
    }

    /** The drawn rectangle of animation id, facing right. */
    final void getRect(int id, short[] out) {
        out[0] = rect[0];
        out[1] = (short) (anims[id][5] != 0 ? anims[id][5] : rect[1]);
        out[2] = rect[2];
        out[3] = rect[3];
    }

    /** The hit box of the frame facing right, or all zeros when it is not an attack frame. */
    final void getHitBox(int id, int frame, short[] out) {
        boolean hit = isAttackFrame(id, frame);
        for (int i = 0; i < 4; i++) {
            out[i] = (short) (hit ? anims[id][8 + i] : 0);
        }
    }

    /** The push in pixels that a hit from this frame gives, facing right. */
    final int frameOffset(int id, int frame) {
        return isAttackFrame(id, frame) ? anims[id][12] : 0;
    }

    /** Draws the frame at screen point (x, y), mirrored when flip, or box instead when given. */
    final void draw(Graphics g, int id, int frame, int x, int y, boolean flip, short[] box) {
        short[] r = box;
        if (r == null) {
            r = new short[4];
            getRect(id, r);
        }
        int left = flip ? -r[2] : r[0];
        g.setColor(color);
        g.fillRect(x + left, y + r[1], r[2] - r[0] + 1, r[3] - r[1] + 1);
        g.setColor(0xFFFFFF);
        g.drawLine(x, y + r[1] + 4, x + (flip ? -5 : 5), y + r[1] + 4);
        if (box == null && isAttackFrame(id, frame)) {
            getHitBox(id, frame, r);
            left = flip ? -r[2] : r[0];
            g.setColor(0xFF0000);
            g.drawRect(x + left, y + r[1], r[2] - r[0], r[3] - r[1]);
        }
    }
}
