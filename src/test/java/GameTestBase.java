import static org.junit.Assert.assertEquals;

import org.junit.Before;

/** Starts the level as the MIDlet does and drives it through World.tick with Keys. */
abstract class GameTestBase {
    static final int UP = 1;
    static final int DOWN = 2;
    static final int LEFT = 4;
    static final int RIGHT = 8;
    static final int FIRE = 16384;

    PlayerHero hero;

    @Before
    public void startLevel() {
        World.startLevel();
        hero = World.player;
    }

    static int id(int state, int variant) {
        return AnimIds.ids[state][variant];
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            World.tick();
        }
    }

    /** Presses the keys for one tick and releases them. */
    void tap(int keys) {
        Keys.keyDown(keys);
        tick(1);
        Keys.keyUp(keys);
    }

    /** Holds the keys down for n ticks, then releases them. */
    void hold(int keys, int n) {
        Keys.keyDown(keys);
        tick(n);
        Keys.keyUp(keys);
    }

    /** Ticks until the player is in state s, at most max ticks; returns whether it got there. */
    boolean tickUntilState(int s, int max) {
        for (int i = 0; i < max && hero.state != s; i++) {
            tick(1);
        }
        return hero.state == s;
    }

    /** Waits for the game over screen (World state 8), then starts again with FIRE. */
    void expectGameOverThenRestart() {
        for (int i = 0; i < 100 && World.gameState != World.GAME_OVER; i++) {
            tick(1);
        }
        assertEquals(World.GAME_OVER, World.gameState);
        tick(1);
        tap(FIRE);
        assertEquals(World.PLAYING, World.gameState);
        hero = World.player;
    }

    /** Places the player standing at pixel (x, feet y), idle and facing right, with the view there. */
    void placeAt(int x, int y) {
        hero.moveTo(x, y);
        hero.setFacing(1);
        hero.changeState(0);
        hero.setAnim(id(0, 0));
        hero.refresh();
        tick(1);
    }

    int px() {
        return hero.posX >> 8;
    }

    int py() {
        return hero.posY >> 8;
    }
}
