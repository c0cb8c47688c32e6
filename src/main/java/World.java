import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The level and the game loop. One tick reads the keys, runs the events and effects, updates the
 * props and enemies and then the player (the props set the player's fields for that tick), steps
 * every animation and moves the camera. paint draws the tiles, actors, effects, particles and a
 * one-line HUD.
 */
final class World {
    static final int PLAYING = 0;
    static final int GAME_OVER = 8;
    /** How long an event runs once triggered. */
    static final int EVENT_TICKS = 40;

    static SpriteSet[] spriteSets;
    static SpriteSet[] effectSprites = new SpriteSet[29];
    static Enemy[] actors = new Enemy[0];
    static int firstActive = -1;
    static int[] nextActive = new int[0];
    /** Per group id: bit 1 = the player can hit it. */
    static int[] actorFlags = new int[16];
    static PlayerHero player;
    static int camX;
    static int camY;
    static boolean snap;
    static int gameState;
    static int ticks;
    /** [3] counts kills. */
    static int[] counters = new int[4];
    static int specialStock;
    /** -1: no script runs. */
    static int scriptIndex = -1;
    static Script script = new Script();
    static GameOverScreen gameOverScreen = new GameOverScreen();
    /** The running event, or -1; nextEvent is the one triggerEvent starts. */
    static int eventId = -1;
    static int nextEvent = -1;
    private static int eventTicks;
    private static boolean eventDone;
    static boolean paused;
    static boolean redraw;
    /** 0: faded out (black), else shown. */
    static int fade = 1;
    /** Per group: one bit per switch. */
    static int[] switches = new int[4];
    private static int bonusTicks;

    private static final int EFFECTS = 8;
    private static SpriteSet[] effectSet = new SpriteSet[EFFECTS];
    /** Per effect: anim, x, y, width, height, on screen (1), layer, ticks left (0: free). */
    static int[][] effect = new int[EFFECTS][8];

    private static final int PARTICLES = 48;
    private static int[][] particle = new int[PARTICLES][9];
    private static Random random = new Random();

    private World() {
    }

    /** Starts the level from LevelData: map, player, props and enemies. */
    static void startLevel() {
        TileMap.load(LevelData.map);
        spriteSets = new SpriteSet[] {new SpriteSet(LevelData.playerAnims, new short[] {-6, -39, 6, 0}, 0x2040FF),
                new SpriteSet(LevelData.enemyAnims, new short[] {-7, -31, 7, 0}, 0xC02020),
                new SpriteSet(LevelData.propAnims, new short[] {-8, -15, 7, 0}, 0xA07030)};
        effectSprites[28] = new SpriteSet(LevelData.hitEffectAnims, new short[] {-16, -16, 16, 16}, 0xFFA000);
        actorFlags[10] = actorFlags[11] = 1;
        gameState = PLAYING;
        camX = camY = 0;
        counters = new int[4];
        specialStock = 0;
        scriptIndex = -1;
        eventId = nextEvent = -1;
        eventDone = false;
        paused = false;
        fade = 1;
        switches = new int[4];
        effect = new int[EFFECTS][8];
        particle = new int[PARTICLES][9];
        firstActive = -1;
        actors = new Enemy[LevelData.actors.length];
        nextActive = new int[actors.length];
        for (int n = 0; n < actors.length; n++) {
            int[] row = LevelData.actors[n];
            Enemy a = new Enemy();
            a.typeId = row[0];
            a.groupId = row[1];
            a.moveTo(row[2], row[3]);
            a.param = new int[] {row.length > 4 ? row[4] : 0, row.length > 5 ? row[5] : 0, row.length > 6 ? row[6] : 0};
            a.stats[4] = 1;
            if (a.typeId == Enemy.ENEMY) {
                a.spriteId = 1;
                a.stats[4] = a.stats[5] = 60;
                a.stats[8] = 16;
                a.stats[9] = 10;
                a.bounds = new short[] {-7, -31, 7, 0, 0, 0, 0, 0, 4};
            } else {
                a.spriteId = 2;
                a.bounds = new short[] {-8, -15, 7, 0, 0, 0, 0, 0, 0};
            }
            a.enterLevel();
            a.setAnim(Enemy.IDLE);
            if (a.typeId == Enemy.ENEMY || a.typeId == Enemy.BOX) {
                a.flags = 0x1000001;
            } else {
                a.clearFlag(Actor.GRAVITY);
            }
            actors[n] = a;
        }
        Keys.reset();
        player = new PlayerHero();
        System.arraycopy(LevelData.playerStats, 0, player.stats, 0, player.stats.length);
        System.arraycopy(LevelData.playerBounds, 0, player.bounds, 0, player.bounds.length);
        player.spawnX = player.posX = LevelData.spawnX;
        player.spawnY = player.posY = LevelData.spawnY;
        player.initLevel();
        player.enterLevel();
        player.scrollView();
        gameOverScreen.setActive(false);
    }

    /** One game tick. */
    static void tick() {
        ticks++;
        Keys.update();
        if (gameState == GAME_OVER) {
            if (gameOverScreen.update()) {
                startLevel();
            }
            return;
        }
        if (eventId >= 0 && --eventTicks <= 0) {
            eventId = -1;
            eventDone = true;
        }
        for (int i = 0; i < EFFECTS; i++) {
            if (effect[i][7] > 0) {
                effect[i][7]--;
            }
        }
        if (PlayerHero.bonusDirty && ++bonusTicks > 60) {
            PlayerHero.bonusDirty = false;
            PlayerHero.bonusScore = 0;
            bonusTicks = 0;
        }
        // Live actors form the active list; an actor at 0 HP leaves it.
        firstActive = -1;
        for (int n = actors.length - 1; n >= 0; n--) {
            if (actors[n].stats[4] > 0) {
                nextActive[n] = firstActive;
                firstActive = n;
            }
        }
        for (int n = firstActive; n != -1; n = nextActive[n]) {
            if (!paused) {
                actors[n].update();
            }
        }
        player.updatePlayer();
        if (!paused) {
            for (int n = firstActive; n != -1; n = nextActive[n]) {
                actors[n].animate();
            }
        }
        if (!paused || gameState == 13 || gameState == 14) {
            player.animate();
        }
        if (gameState != GAME_OVER) {
            player.scrollView();
        }
        for (int i = 0; i < PARTICLES; i++) {
            int[] p = particle[i];
            if (p[4] > 0) {
                p[4]--;
                p[0] += p[2];
                p[1] += p[3];
                p[3] += p[7];
            }
        }
    }

    /** Centres the view on pixel (x, y), a quarter of the way each tick, or at once after a snap. */
    static void setCamera(int x, int y) {
        int tx = Math.max(0, Math.min(x - 120, (TileMap.cols << 4) - 240));
        int ty = Math.max(0, Math.min(y - 160, (TileMap.rows << 4) - 320));
        if (snap) {
            camX = tx;
            camY = ty;
            snap = false;
        } else {
            camX += (tx - camX) / 4;
            camY += (ty - camY) / 4;
        }
    }

    static void setState(int s) {
        gameState = s;
    }

    /** Ends the level: no actor acts any more. */
    static void endLevel() {
        actors = new Enemy[0];
        firstActive = -1;
    }

    /** Starts nextEvent; it is done EVENT_TICKS ticks later. */
    static void triggerEvent() {
        eventId = nextEvent;
        eventTicks = EVENT_TICKS;
        eventDone = false;
    }

    /** Whether the last triggered event has run to its end. */
    static boolean isEventDone() {
        return eventDone;
    }

    static void setFade(int f) {
        fade = f;
    }

    static void setPaused(boolean p) {
        paused = p;
    }

    static void setSwitch(int group, int n) {
        switches[group] |= 1 << n;
    }

    /**
     * Shows animation anim of s at (x, y), in world pixels, clipped to width x height, for ticks
     * ticks; onScreen keeps it at the same place on the screen. Layer 1 draws over the HUD.
     * Returns the effect's id.
     */
    static int addEffect(SpriteSet s, short anim, int x, int y, int width, int height, boolean onScreen, byte layer, int ticks) {
        for (int i = 0; i < EFFECTS; i++) {
            if (effect[i][7] <= 0) {
                effectSet[i] = s;
                effect[i] = new int[] {anim, onScreen ? x - camX : x, onScreen ? y - camY : y, width, height, onScreen ? 1 : 0, layer,
                        ticks};
                return i + 1;
            }
        }
        return 0;
    }

    static void removeEffect(int id) {
        if (id > 0 && id <= EFFECTS) {
            effect[id - 1][7] = 0;
        }
    }

    /**
     * Throws count particles from the area width x height pixels whose bottom left is (x, y), each
     * with speed (velX, velY) plus or minus a pixel a tick, times speedScale, living life ticks,
     * of colour (gray, gray, gray), size pixels, falling faster by gravity pixels a tick each tick;
     * front draws them over the actors.
     */
    static void spawnParticles(boolean front, int x, int y, int velX, int velY, int width, int count, int height, int life,
            int gray, int size, int gravity, int speedScale) {
        for (int i = 0, made = 0; i < PARTICLES && made < count; i++) {
            int[] p = particle[i];
            if (p[4] <= 0) {
                p[0] = x + random.nextInt(width + 1);
                p[1] = y - random.nextInt(height + 1);
                p[2] = (velX + random.nextInt(3) - 1) * speedScale;
                p[3] = (velY + random.nextInt(3) - 1) * speedScale;
                p[4] = life;
                p[5] = gray << 16 | gray << 8 | gray;
                p[6] = size;
                p[7] = gravity;
                p[8] = front ? 1 : 0;
                made++;
            }
        }
    }

    private static void paintParticles(Graphics g, int front) {
        for (int i = 0; i < PARTICLES; i++) {
            int[] p = particle[i];
            if (p[4] > 0 && p[8] == front) {
                g.setColor(p[5]);
                g.fillRect(p[0] - camX, p[1] - camY, p[6], p[6]);
            }
        }
    }

    private static void paintEffects(Graphics g, int layer) {
        for (int i = 0; i < EFFECTS; i++) {
            int[] e = effect[i];
            if (e[7] > 0 && e[6] == layer) {
                int x = e[5] == 1 ? e[1] : e[1] - camX;
                int y = e[5] == 1 ? e[2] : e[2] - camY;
                g.setClip(x, y, e[3], e[4]);
                effectSet[i].draw(g, e[0], 0, x + e[3] / 2, y + e[4] / 2, false, null);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x5080C0);
        g.fillRect(0, 0, 240, 320);
        TileMap.paint(g, camX, camY);
        paintParticles(g, 0);
        for (int n = firstActive; n != -1; n = nextActive[n]) {
            actors[n].drawSprite(g);
        }
        player.drawSprite(g);
        paintParticles(g, 1);
        paintEffects(g, 0);
        short[] s = player.stats;
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 16);
        g.setColor(0xFFFFFF);
        g.drawString("HP " + s[4] + "/" + s[5] + " MP " + s[6] + " x" + specialStock + " " + s[12]
                + (PlayerHero.bonusDirty ? " +" + PlayerHero.bonusScore : ""), 2, 2, Graphics.TOP | Graphics.LEFT);
        paintEffects(g, 1);
        if (gameState == GAME_OVER) {
            gameOverScreen.paint(g);
        }
        if (fade == 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        }
    }
}
