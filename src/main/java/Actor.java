import javax.microedition.lcdui.Graphics;

/**
 * Base of every level actor: the player, enemies and props. Positions and speeds are fixed point
 * with 8 fraction bits. The statics below updateCollision are the player's view of the tiles
 * around it for the current tick; only the player calls updateCollision.
 */
abstract class Actor {
    /** Flag: faces left. */
    static final int FACE_LEFT = 0x80000001;
    /** Flag: can be hit. */
    static final int HITTABLE = 0x80000008;
    /** Flag: the current animation reached its end. */
    static final int ANIM_END = 0x44000000;
    /** Flag: was hit by the player this tick. */
    static final int WAS_HIT = 0x40800000;
    /** Flag: falls under gravity. */
    static final int GRAVITY = 0x40002000;
    /** Speed gained each tick while falling: half a pixel. */
    static final int GRAVITY_STEP = 128;

    static short[] tmpBox = new short[4];
    static short[] tmpBox2 = new short[4];
    /** While set, no actor changes state. */
    static boolean sceneLocked;
    static boolean onGround;
    static boolean hitCeiling;
    static boolean blockedLeft;
    static boolean blockedRight;
    static boolean fellOut;
    static boolean nearEdge;
    static int edgeX;
    static boolean canHang;
    static int hangX;
    static int hangY;
    static int hangFacing;
    static boolean canGrabLedge;
    static int grabX;
    static int grabY;
    static boolean canGrabClimb;
    static boolean canClimbDown;
    static boolean onLadder;
    static boolean onRope;
    static boolean canJumpOff;
    static int climbX;
    static int climbY;
    /** Set while the actor the player pushes is stopped by a wall. */
    static boolean pushBlocked;
    /** Set when the player walks off the end of a ledge platform. */
    static boolean anchorReleased;
    static int camTargetX;
    static int camTargetY;
    static int camMinX;
    static int camMaxX;

    short[] stats = new short[29];
    int typeId;
    int groupId;
    int spriteId;
    int flags;
    int state;
    int prevState;
    int stateTimer;
    int anim = -1;
    int frame;
    int queuedAnim = -1;
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int pushOffset;
    int invincible;
    /** Body box left, top, right, bottom in pixels facing right; [8] is the front foot. */
    short[] bounds = new short[9];
    /** [2] is the push in pixels that this actor's current hit gives. */
    byte[] hitInfo = new byte[4];
    int[] pendingFlags = new int[1];
    Actor relativeActor;
    int cameraMode;
    int defaultCamera;
    /** Set by applyMovement when a wall stopped the horizontal move. */
    boolean wallHit;
    private int flagWordA;
    private int flagWordB;
    private int frameTicks;
    private int loopsLeft;
    private int animTicks;
    private int hitPause;
    private int lastTick;
    private int relativeX;
    private int relativeY;
    private final short[] hitBox = new short[4];
    private final short[] box = new short[4];

    /** Readies the actor for a new level: at rest, hittable and under gravity. */
    void enterLevel() {
        velX = velY = accelX = accelY = pushOffset = 0;
        invincible = 0;
        queuedAnim = -1;
        relativeActor = null;
        lastTick = World.ticks;
        setFlag(HITTABLE);
        setFlag(GRAVITY);
    }

    boolean changeState(int s) {
        if (sceneLocked) {
            return false;
        }
        prevState = state;
        state = s;
        stateTimer = 0;
        return true;
    }

    final SpriteSet sprites() {
        return World.spriteSets[spriteId];
    }

    /**
     * Starts animation id, or queues a replay when it is already playing. Returns false when the
     * sprite set has no such animation.
     */
    final boolean setAnim(int id) {
        if (!sprites().has(id)) {
            return false;
        }
        if (id == anim) {
            queuedAnim = id;
            return true;
        }
        startAnim(id, 0, 0);
        return true;
    }

    /** Starts animation id with ticks per frame and a number of plays; <= 0 means its own. */
    final void playAnim(int id, int ticksPerFrame, int loops) {
        if (sprites().has(id)) {
            startAnim(id, ticksPerFrame, loops);
        }
    }

    private void startAnim(int id, int ticksPerFrame, int loops) {
        int[] a = sprites().anims[id];
        anim = id;
        frame = 0;
        frameTicks = ticksPerFrame > 0 ? ticksPerFrame : a[1];
        loopsLeft = loops > 0 ? loops : a[2] == 1 ? 0 : 1;
        animTicks = 0;
        queuedAnim = -1;
        clearFlag(ANIM_END);
        if (a[3] != SpriteSet.KEEP) {
            velX = a[3] * getFacing();
        }
        if (a[4] != SpriteSet.KEEP) {
            velY = a[4];
        }
    }

    /**
     * One animation step. A counted play starts over until its last play; at the end of that (or
     * of each round of an endless loop) the end flag is set, then the queued animation plays, the
     * animation loops, or its last frame holds for good.
     */
    final void animate() {
        if (anim < 0) {
            return;
        }
        if (hitPause > 0) {
            hitPause--;
            return;
        }
        int[] a = sprites().anims[anim];
        animTicks++;
        if (animTicks % frameTicks != 0 || ++frame < a[0]) {
            return;
        }
        if (loopsLeft > 1) {
            loopsLeft--;
            frame = 0;
            return;
        }
        setFlag(ANIM_END);
        if (queuedAnim >= 0) {
            startAnim(queuedAnim, frameTicks, 0);
            setFlag(ANIM_END);
        } else if (loopsLeft == 0) {
            frame = 0;
        } else {
            frame = a[0] - 1;
        }
    }

    /** Bit 31 of mask selects one flag word and bit 30 the other; the low 30 bits are the flags. */
    final void setFlag(int mask) {
        if (mask < 0) {
            flagWordA |= mask & 0x3FFFFFFF;
        }
        if ((mask & 0x40000000) != 0) {
            flagWordB |= mask & 0x3FFFFFFF;
        }
    }

    final void clearFlag(int mask) {
        if (mask < 0) {
            flagWordA &= ~(mask & 0x3FFFFFFF);
        }
        if ((mask & 0x40000000) != 0) {
            flagWordB &= ~(mask & 0x3FFFFFFF);
        }
    }

    final boolean hasFlag(int mask) {
        int bits = mask & 0x3FFFFFFF;
        return ((mask < 0 ? flagWordA : flagWordB) & bits) == bits;
    }

    final int getFacing() {
        return hasFlag(FACE_LEFT) ? -1 : 1;
    }

    final void setFacing(int f) {
        if (f == -1) {
            setFlag(FACE_LEFT);
        } else {
            clearFlag(FACE_LEFT);
        }
    }

    final void turnAround() {
        setFacing(-getFacing());
    }

    /** Flips the sprite and boxes to the other side, without touching the speed. */
    final void mirror() {
        turnAround();
    }

    /** Stops all motion where the actor now is and moves the view there at once. */
    final void refresh() {
        velX = velY = accelX = accelY = pushOffset = 0;
        syncPosition();
        snapCamera();
    }

    /** Places the actor at pixel (x, y). */
    final void moveTo(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    /** Records where relativeActor is, so that this actor moves with it from now on. */
    final void syncPosition() {
        if (relativeActor != null) {
            relativeX = relativeActor.posX;
            relativeY = relativeActor.posY;
        }
    }

    /**
     * One tick of motion: accel into speed, gravity while GRAVITY is set (falling capped at
     * TileMap.fallLimit << 10), then speed plus pushOffset into position. With flags bit
     * 0x1000000 the body box stops at solid cells; a landing stops the fall. Standing on
     * relativeActor, its move since the last tick is added first; beside it (pushing) it is not.
     */
    final void applyMovement() {
        if (relativeActor != null) {
            getAbsBox(1, box);
            relativeActor.getAbsBox(1, tmpBox2);
            if (box[3] < tmpBox2[1]) {
                posX += relativeActor.posX - relativeX;
                posY += relativeActor.posY - relativeY;
            }
            syncPosition();
        }
        velX += accelX;
        velY += accelY;
        if (hasFlag(GRAVITY)) {
            velY += GRAVITY_STEP;
        }
        if (velY > TileMap.fallLimit << 10) {
            velY = TileMap.fallLimit << 10;
        }
        int dx = velX + pushOffset;
        pushOffset = 0;
        if ((flags & 0x1000000) == 0) {
            posX += dx;
            posY += velY;
            wallHit = false;
            return;
        }
        wallHit = move(dx, false);
        if (move(velY, true) && velY > 0) {
            velY = 0;
        }
    }

    /** Moves d along one axis a pixel at a time, stopping before solid cells; true if stopped. */
    private boolean move(int d, boolean vertical) {
        int pos = vertical ? posY : posX;
        int steps = (pos + d >> 8) - (pos >> 8);
        int dir = steps > 0 ? 1 : -1;
        getAbsBox(1, box);
        for (int k = dir; steps != 0 && k != steps + dir; k += dir) {
            boolean hit = vertical
                    ? solid(box[0], box[1] + k, box[2], box[3] + k, this, null, k > 0 ? box[3] + 1 : Integer.MAX_VALUE)
                    : solid(box[0] + k, box[1], box[2] + k, box[3], this, relativeActor, Integer.MAX_VALUE);
            if (hit) {
                pos = (pos >> 8) + k - dir << 8;
                if (vertical) {
                    posY = pos;
                } else {
                    posX = pos;
                }
                return true;
            }
        }
        if (vertical) {
            posY += d;
        } else {
            posX += d;
        }
        return false;
    }

    /** The top of a vine with no vine above it holds like a floor. */
    private static boolean isVineTop(int tx, int ty) {
        return TileMap.tileAt(tx, ty) == TileMap.VINE && TileMap.tileAt(tx, ty - 1) != TileMap.VINE;
    }

    /**
     * Whether the pixel box l..r, t..b meets a solid tile, a vine top whose top row is at or below
     * floorFrom, or a solid cell of another actor's collision map (self and skip excluded).
     */
    static boolean solid(int l, int t, int r, int b, Actor self, Actor skip, int floorFrom) {
        for (int ty = t >> 4; ty <= b >> 4; ty++) {
            for (int tx = l >> 4; tx <= r >> 4; tx++) {
                if (TileMap.tileAt(tx, ty) == TileMap.SOLID || ty << 4 >= floorFrom && isVineTop(tx, ty)) {
                    return true;
                }
            }
        }
        for (int n = World.firstActive; n != -1; n = World.nextActive[n]) {
            Actor a = World.actors[n];
            byte[][] map = a.getCollisionMap();
            if (a == self || a == skip || map == null) {
                continue;
            }
            a.getAbsBox(1, tmpBox2);
            for (int cy = 0; cy < map.length; cy++) {
                for (int cx = 0; cx < map[cy].length; cx++) {
                    int cl = tmpBox2[0] + (cx << 4);
                    int ct = tmpBox2[1] + (cy << 4);
                    if (map[cy][cx] == TileMap.SOLID && cl <= r && cl + 15 >= l && ct <= b && ct + 15 >= t) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean solidAt(int x, int y, Actor self) {
        return solid(x, y, x, y, self, null, y);
    }

    /**
     * Probes the tiles around the body box after the move and sets the statics for this tick:
     * ground, ceiling, walls, falling out of the map, edges and hanging, ledge corners, ladders
     * and vines.
     */
    final void updateCollision() {
        getAbsBox(1, box);
        int l = box[0];
        int t = box[1];
        int r = box[2];
        int b = box[3];
        int x = posX >> 8;
        int f = getFacing();
        onGround = solid(l, b + 1, r, b + 1, this, null, b + 1);
        hitCeiling = solid(l, t - 1, r, t - 1, this, null, Integer.MAX_VALUE);
        blockedLeft = solid(l - 1, t, l - 1, b, this, null, Integer.MAX_VALUE);
        blockedRight = solid(r + 1, t, r + 1, b, this, null, Integer.MAX_VALUE);
        fellOut = t > TileMap.rows << 4;
        // An edge: on ground with the front foot over two empty cells.
        int foot = x + f * bounds[8];
        nearEdge = onGround && !solidAt(foot, b + 1, this) && !solidAt(foot, b + 17, this);
        int edge = f == 1 ? (foot >> 4 << 4) - 1 : (foot >> 4 << 4) + 16;
        edgeX = edge + (f == 1 ? 0 : 2 * bounds[8]) << 8;
        // Hanging from that edge: facing back to the edge, body beside it, head just below it.
        canHang = nearEdge;
        hangFacing = -f;
        hangX = edge + (f == 1 ? 1 + bounds[2] : -1 - bounds[2]) << 8;
        hangY = b + 1 + 4 - bounds[1] << 8;
        // A ledge corner in front at head height, with room above it.
        canGrabLedge = false;
        int front = f == 1 ? r + 1 : l - 1;
        if (!onGround) {
            for (int cy = t - 8 >> 4; cy <= t + 4 >> 4; cy++) {
                int cornerY = cy << 4;
                if (cornerY >= t - 8 && cornerY <= t + 4 && solid(front, cornerY, front, cornerY, this, null, Integer.MAX_VALUE)
                        && !solidAt(front, cornerY - 1, this) && !solidAt(front, cornerY - 16, this)) {
                    canGrabLedge = true;
                    grabX = x << 8;
                    grabY = cornerY + 4 - bounds[1] << 8;
                    break;
                }
            }
        }
        // Ladders and vines are read at the body's centre column.
        int midY = t + b >> 1;
        onLadder = TileMap.tileAt(x >> 4, midY >> 4) == TileMap.LADDER;
        int ahead = f == 1 ? r + 8 : l - 8;
        canJumpOff = onLadder && !solid(ahead, t, ahead, b, this, null, Integer.MAX_VALUE);
        onRope = TileMap.tileAt(x >> 4, midY >> 4) == TileMap.VINE;
        canGrabClimb = TileMap.tileAt(x >> 4, t >> 4) == TileMap.VINE;
        canClimbDown = onGround && isVineTop(x >> 4, b + 1 >> 4);
        // From the air a vine is taken where the player is (PlayerHero places it a body height
        // above grabY); from the top of a vine, the head goes just below that top.
        if (canGrabClimb || canClimbDown) {
            grabX = (x >> 4 << 4) + 8 << 8;
            grabY = canClimbDown ? (b + 1 >> 4 << 4) + 47 << 8 : posY + (bounds[3] - bounds[1] << 8);
        }
    }

    /**
     * Moves box down onto the floor below it (up to two tiles) and sets onGround, and hitCeiling
     * when the box there meets a solid cell.
     */
    static void snapToFloor(short[] box, int facing) {
        int drop = 0;
        while (drop < 32 && !solid(box[0], box[3] + 1, box[2], box[3] + 1, null, null, box[3] + 1)) {
            box[1]++;
            box[3]++;
            drop++;
        }
        onGround = drop < 32;
        hitCeiling = solid(box[0], box[1], box[2], box[3], null, null, Integer.MAX_VALUE);
    }

    /**
     * Writes box kind 1 (body), 2 (hit box of the frame, zero when not an attack frame) or 0
     * (drawn rectangle) as left, top, right, bottom in pixels relative to the position, mirrored
     * when facing left. A low frame (crouching) lowers the top of the body box too.
     */
    final void getBox(int kind, short[] out) {
        SpriteSet s = sprites();
        if (kind == 2) {
            s.getHitBox(anim, frame, out);
        } else {
            s.getRect(anim, out);
            if (kind == 1) {
                out[1] = (short) Math.max(bounds[1], out[1]);
                out[0] = bounds[0];
                out[2] = bounds[2];
                out[3] = bounds[3];
            }
        }
        if (hasFlag(FACE_LEFT)) {
            short left = out[0];
            out[0] = (short) -out[2];
            out[2] = (short) -left;
        }
    }

    /** getBox in world pixels. */
    final void getAbsBox(int kind, short[] out) {
        getBox(kind, out);
        out[0] += posX >> 8;
        out[2] += posX >> 8;
        out[1] += posY >> 8;
        out[3] += posY >> 8;
    }

    private static boolean overlaps(short[] a, int l, int t, int r, int b) {
        return a[0] <= r && a[2] >= l && a[1] <= b && a[3] >= t;
    }

    /** Whether other's body box is in the 8-pixel strip in front of this actor. */
    final boolean touches(Actor other) {
        getAbsBox(1, box);
        int l = getFacing() == 1 ? box[2] + 1 : box[0] - 8;
        other.getAbsBox(1, tmpBox2);
        return overlaps(tmpBox2, l, box[1], l + 7, box[3]);
    }

    final boolean hasType(int t) {
        return typeId == t;
    }

    final boolean isKind(int k) {
        return groupId == k;
    }

    /**
     * The first live solid actor (flags bit 1) of type t (-1: any) that the body box would meet
     * moved dx pixels.
     */
    final Actor findActorAt(int dx, int t) {
        getAbsBox(1, box);
        for (int n = World.firstActive; n != -1; n = World.nextActive[n]) {
            Actor a = World.actors[n];
            if (a != this && (a.flags & 1) != 0 && (t == -1 || a.typeId == t)) {
                a.getAbsBox(1, tmpBox2);
                if (overlaps(tmpBox2, box[0] + dx, box[1], box[2] + dx, box[3])) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * The first live actor of type t (-1: any) whose group has one of groupBits, within rangeX
     * pixels beside the body box (side -1: either side, else in front) and rangeY above or below.
     */
    final Actor findTarget(int t, int groupBits, int rangeX, int rangeY, int side) {
        getAbsBox(1, box);
        int l = box[0] - (side == -1 || getFacing() == -1 ? rangeX : 0);
        int r = box[2] + (side == -1 || getFacing() == 1 ? rangeX : 0);
        for (int n = World.firstActive; n != -1; n = World.nextActive[n]) {
            Actor a = World.actors[n];
            if (a != this && (t == -1 || a.typeId == t) && (World.actorFlags[a.groupId] & groupBits) != 0 && a.stats[4] > 0) {
                a.getAbsBox(1, tmpBox2);
                if (overlaps(tmpBox2, l, box[1] - rangeY, r, box[3] + rangeY)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The position from which this tick's move leaves this actor flush beside other. */
    final int contactX(Actor other) {
        getBox(1, box);
        other.getAbsBox(1, tmpBox2);
        int x = posX < other.posX ? tmpBox2[0] - 1 - box[2] : tmpBox2[2] + 1 - box[0];
        return (x << 8) - velX;
    }

    final boolean isAttackFrame() {
        return sprites().isAttackFrame(anim, frame);
    }

    /** Keeps the current absolute hit box for hitsActor. */
    final void updateHitBox() {
        getAbsBox(2, hitBox);
    }

    /** Whether the kept hit box overlaps t's body box. */
    final boolean hitsActor(Actor t) {
        if (t == null || hitBox[0] == hitBox[2]) {
            return false;
        }
        t.getAbsBox(1, tmpBox2);
        return overlaps(tmpBox2, hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
    }

    /** Takes max(1, attack - t's defence) from t and pushes it by hitInfo[2] pixels. */
    final void dealDamage(Actor t) {
        t.takeDamage(Math.max(1, stats[8] - t.stats[9]));
        t.pushOffset += hitInfo[2] << 8;
    }

    /** Ignored while invincible or at zero HP; returns whether the damage was applied. */
    boolean takeDamage(int hp) {
        if (invincible > 0 || stats[4] <= 0) {
            return false;
        }
        stats[4] -= hp;
        return true;
    }

    /** A landed hit holds the attacker's animation for two ticks, so the blow is felt. */
    final void onHitLanded() {
        hitPause = 2;
    }

    /** Keeps HP within 0..max HP and the meter within 0..meter max. */
    final void clampStats() {
        stats[4] = (short) Math.max(0, Math.min(stats[4], stats[5]));
        stats[6] = (short) Math.max(0, Math.min(stats[6], stats[7]));
    }

    /** Whether the current animation has played for n ticks. */
    final boolean idleFor(int n) {
        return animTicks >= n;
    }

    /** Paused actors are frozen. */
    final boolean isFrozen() {
        return World.paused;
    }

    /** World ticks since this actor last asked, so ticks spent frozen count too. */
    final int elapsedTicks() {
        int n = World.ticks - lastTick;
        lastTick = World.ticks;
        return n;
    }

    final int addEffect(SpriteSet s, short effectAnim, int x, int y, int width, int height, boolean onScreen, byte layer,
            int ticks) {
        return World.addEffect(s, effectAnim, x, y, width, height, onScreen, layer, ticks);
    }

    final void removeEffect(int id) {
        World.removeEffect(id);
    }

    /** The next camera move goes all the way. */
    final void snapCamera() {
        World.snap = true;
    }

    void drawSprite(Graphics g) {
        int drawX = (posX >> 8) - World.camX;
        int drawY = (posY >> 8) - World.camY;
        sprites().draw(g, anim, frame, drawX, drawY, hasFlag(FACE_LEFT), null);
        drawOverlay(g, drawX, drawY, hasFlag(FACE_LEFT));
    }

    /** Outlines the actor while it is invincible. */
    final void drawOverlay(Graphics g, int x, int y, boolean flip) {
        if (invincible > 0) {
            getBox(0, box);
            g.setColor(0xFFFF00);
            g.drawRect(x + box[0] - 2, y + box[1] - 2, box[2] - box[0] + 4, box[3] - box[1] + 4);
        }
    }

    /** Solid 16-pixel cells (tile 10) from the body box's top left, or null. */
    public byte[][] getCollisionMap() {
        return null;
    }
}
