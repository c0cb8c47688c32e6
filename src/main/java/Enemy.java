import javax.microedition.lcdui.Graphics;

/**
 * Every level actor that is not the player. typeId ENEMY walks at the player and attacks it;
 * the props (no class of their own) set the player's fields by typeId before its tick: BOX
 * (falls, solid, pushed and stood on), ANCHOR (param[0] is the moveMode: 0 rail, 1 rope, 2
 * pole, 3 ledge platform) and SWING (a swing point). Props leave the player's tick to
 * PlayerHero, except the rope, which drives state 18.
 */
final class Enemy extends Actor {
    static final int ENEMY = 1;
    static final int BOX = 16;
    static final int ANCHOR = 17;
    static final int SWING = 18;
    /** Enemy animations in the enemy sprite set. */
    static final int IDLE = 0;
    static final int WALK = 1;
    static final int ATTACK = 2;
    static final int HURT = 3;
    /** The player's state on a rail, rope and pole (moveMode 0 to 2). */
    private static final int[] HOLD_STATE = {19, 18, 20};
    /** A 16-pixel solid block. */
    private static final byte[][] BOX_MAP = {{TileMap.SOLID}};

    /** From LevelData: the prop's extent or the enemy's patrol, see LevelData.actors. */
    int[] param;
    private Actor holder;
    private boolean noticed;
    private boolean struck;
    private boolean touching;
    private boolean standing;

    final void update() {
        PlayerHero p = World.player;
        switch (typeId) {
            case BOX:
                updateBox(p);
                break;
            case ANCHOR:
                updateAnchor(p);
                break;
            case SWING:
                updateSwingPoint(p);
                break;
            default:
                updateEnemy(p);
        }
    }

    /**
     * Walks at the player once it has seen it (in front, within 100 pixels) or been hit, else
     * patrols param[0] pixels either side of where it started; attacks within reach and hits with
     * its attack frames. Near the player it sets primaryEnemy (on the player's left) or
     * secondaryEnemy (on its right). Held (grabbedBy) while its holder attacks. A dying player
     * (state 11, whose HP still comes back) is left alone.
     */
    private void updateEnemy(PlayerHero p) {
        int dx = (p.posX - posX) >> 8;
        int dy = (p.posY - posY) >> 8;
        if (Math.abs(dx) < 64 && Math.abs(dy) < 40) {
            if (dx > 0) {
                p.primaryEnemy = this;
            } else {
                p.secondaryEnemy = this;
            }
        }
        if (hasFlag(WAS_HIT)) {
            clearFlag(WAS_HIT);
            noticed = true;
            setAnim(HURT);
        }
        if (holder != null && holder.state != 8 && holder.state != 9) {
            holder = null;
        }
        if (Math.abs(dx) < 100 && dx * getFacing() > 0 && Math.abs(dy) < 40) {
            noticed = true;
        }
        if (holder != null || anim == HURT && !hasFlag(ANIM_END) || p.stats[4] <= 0 || p.state == 11) {
            velX = 0;
        } else if (anim == ATTACK && !hasFlag(ANIM_END)) {
            if (isAttackFrame() && !struck) {
                hitInfo[2] = (byte) (sprites().frameOffset(anim, frame) * getFacing());
                updateHitBox();
                if (hitsActor(p)) {
                    struck = true;
                    dealDamage(p);
                }
            }
        } else if (noticed && Math.abs(dx) <= 26) {
            setFacing(dx < 0 ? -1 : 1);
            struck = false;
            playAnim(ATTACK, 0, 1);
        } else {
            if (noticed) {
                setFacing(dx < 0 ? -1 : 1);
            } else if (Math.abs((param[1] + param[0] * getFacing() << 8) - posX) < 512) {
                turnAround();
            }
            if (anim != WALK) {
                setAnim(WALK);
            }
            velX = 256 * getFacing();
        }
        applyMovement();
    }

    /** Rails, ropes, poles and platforms draw as lines, a swing point as its rope. */
    final void drawSprite(Graphics g) {
        if (typeId != ANCHOR && typeId != SWING) {
            super.drawSprite(g);
            return;
        }
        int x = (posX >> 8) - World.camX;
        int y = (posY >> 8) - World.camY;
        g.setColor(0xE0E0E0);
        if (typeId == SWING) {
            PlayerHero p = World.player;
            int len = p.state == 24 ? p.ropeLength : param[0];
            int ex = p.state == 24 ? (p.posX >> 8) - World.camX : x;
            g.fillRect(x - 2, y - 2, 5, 5);
            g.drawLine(x, y, ex, y + len - 40);
        } else if (param[0] == 0 || param[0] == 3) {
            g.fillRect(x, y, param[1], param[0] == 0 ? 2 : 4);
        } else {
            g.fillRect(x - 1, y, param[0] == 2 ? 3 : 2, param[1]);
        }
    }

    /** Holds this enemy still while holder's attack lasts. */
    final void grabbedBy(Actor h) {
        holder = h;
    }

    /** Whether this body box lies within dist pixels of box placed at fixed-point (x, y). */
    final boolean isInRange(int x, int y, short[] box, int dist) {
        getAbsBox(1, tmpBox2);
        int bx = x >> 8;
        int by = y >> 8;
        return tmpBox2[0] <= bx + box[2] + dist && tmpBox2[2] >= bx + box[0] - dist && tmpBox2[1] <= by + box[3] + dist
                && tmpBox2[3] >= by + box[1] - dist;
    }

    /**
     * Falls and is solid. Tells the player when it touches this box (updateTarget 1, then 2) and
     * when it stands on it (3, then 4); sets pushBlocked while the player holds the key toward it
     * and a wall stands on its far side.
     */
    private void updateBox(PlayerHero p) {
        applyMovement();
        if (wallHit) {
            // Stopped by a wall, the box keeps no speed, so that the player's contact check
            // (contactX) does not pull it back by that speed.
            velX = 0;
        }
        boolean nowTouching = p.touches(this);
        if (nowTouching) {
            p.updateTarget(1, this);
        } else if (touching) {
            p.updateTarget(2, this);
        }
        touching = nowTouching;
        getAbsBox(1, tmpBox);
        p.getAbsBox(1, tmpBox2);
        boolean nowStanding = tmpBox2[3] == tmpBox[1] - 1 && tmpBox2[0] <= tmpBox[2] && tmpBox2[2] >= tmpBox[0];
        if (nowStanding) {
            p.updateTarget(3, this);
        } else if (standing) {
            p.updateTarget(4, this);
        }
        standing = nowStanding;
        if (p.relativeActor == this && p.state == 26) {
            boolean right = p.posX < posX;
            int side = right ? tmpBox[2] + 1 : tmpBox[0] - 1;
            Actor.pushBlocked = Keys.held(right ? 8 : 4)
                    && solid(side, tmpBox[1], side, tmpBox[3], this, null, Integer.MAX_VALUE);
        } else if (p.relativeActor == null || p.relativeActor.typeId != BOX) {
            Actor.pushBlocked = false;
        }
    }

    public final byte[][] getCollisionMap() {
        return typeId == BOX ? BOX_MAP : null;
    }

    /**
     * An anchor offers itself (hasAnchor, moveMode, attach point, limits, facing) while the
     * player is on it. Rail, rope and pole take a player in the air, but not one that let go of
     * such a prop and has not landed since (its previous state is the hold state), else a drop or a
     * jump straight off would be caught again; the ledge platform takes one that lands on it or
     * walks onto it, and holds it up while it stands there.
     */
    private void updateAnchor(PlayerHero p) {
        int mode = param[0];
        int x = posX >> 8;
        int y = posY >> 8;
        int px = p.posX >> 8;
        int py = p.posY >> 8;
        p.getAbsBox(1, tmpBox2);
        int top = tmpBox2[1];
        if (mode < 3 && p.prevState == HOLD_STATE[mode]) {
            return;
        }
        if (mode == 0) {
            // Rail from x to x + length at y: the hands within reach of it.
            if (!onGround && px > x && px < x + param[1] && top >= y - 4 && top <= y + 8) {
                p.attachY = y + 2 - p.bounds[1] << 8;
                p.minX = x - 8 << 8;
                p.maxX = x + param[1] + 8 << 8;
                offer(p, mode);
            }
        } else if (mode == 3) {
            // Ledge platform from x to x + length with its top at y; the ledge goes on past its end.
            boolean band = py >= y - 2 && py <= y + 8;
            Actor.anchorReleased = p.state == 30 && band && px > x + param[1];
            if (band && px >= x && px <= x + param[1] && p.velY >= 0 && !(p.state == 30 && p.anim == AnimIds.ids[30][9])) {
                p.attachY = y - 2 << 8;
                p.minX = x << 8;
                p.maxX = x + param[1] << 8;
                World.nextEvent = param[2];
                if (p.state == 30) {
                    p.posY = y - 1 << 8;
                    p.velY = 0;
                }
                offer(p, mode);
            }
        } else if ((p.state == 18 || p.state == 20) && p.attachX == posX) {
            if (p.state == 18) {
                updateRope(p, y + param[1]);
            } else {
                // Sliding down the pole, slowed; off its foot, the player lets go.
                p.velY = Math.min(p.velY, 256);
                if (py >= y + param[1] || onGround) {
                    p.moveMode = 4;
                }
            }
        } else if (!onGround && Math.abs(px - x) <= 10 && top >= y && top <= y + param[1]) {
            // Rope or pole at x from y down param[1] pixels: grabbed where the hands are.
            p.attachX = posX;
            p.attachY = p.posY;
            p.minY = y - p.bounds[1] << 8;
            offer(p, mode);
        }
    }

    private static void offer(PlayerHero p, int mode) {
        p.hasAnchor = true;
        p.moveMode = mode;
        p.facing = p.getFacing();
    }

    /** State 18: up and down climb the rope between minY and its bottom; attack jumps off. */
    private void updateRope(PlayerHero p, int bottom) {
        p.clearFlag(GRAVITY);
        p.velX = 0;
        p.velY = 0;
        if (Keys.pressed(16384)) {
            p.changeState(5);
            p.setAnim(AnimIds.ids[5][1]);
            p.velX = 1024 * p.getFacing();
        } else if (Keys.pressed(1) || Keys.held(1)) {
            p.velY = -Math.min(512, p.posY - p.minY);
        } else if ((Keys.pressed(2) || Keys.held(2)) && (p.posY >> 8) + p.bounds[1] < bottom - 8) {
            p.velY = 512;
        }
    }

    /**
     * A swing point at the position: a rope of param[0] pixels that the player can lengthen to
     * param[1] (steering when param[2] is 1). It offers itself to a player in the air near the
     * rope's end, unless the player jumped off a swing and has not landed since.
     */
    private void updateSwingPoint(PlayerHero p) {
        p.canSteer = param[2] == 1;
        if (p.state == 24) {
            return;
        }
        int dx = (p.posX - posX) >> 8;
        int dy = (p.posY - posY) >> 8;
        if (!onGround && p.prevState != 24 && Math.abs(dx) <= 16 && dy >= param[0] - 24 && dy <= param[0] + 16) {
            p.hasSwingPoint = true;
            p.anchorX = posX;
            p.anchorY = posY;
            p.ropeLength = param[0];
            p.maxRopeLength = param[1];
        }
    }
}
