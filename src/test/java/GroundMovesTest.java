/*
 * Drives the level's player from its starting state through ground moves, and checks state
 * numbers, AnimIds animation ids, pixel positions and stats after exact counts of World ticks.
 * Each test begins on the fresh level that GameTestBase sets up, presses keys with tap, hold or
 * Keys.keyDown/keyUp, and steps the world one tick at a time, so the tick counts are themselves
 * part of what is checked. Within one test, placeAt resets position, facing and state between
 * segments.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, ground moves, crouching, jumping and regaining HP. */
public class GroundMovesTest extends GameTestBase {
    @Test
    public void startSetsUpTheLevelAndTheCameraFollows() {
        // Level curves at level 1: max HP 100 (+10 helmet), attack 10 (+5 sword), defence 5 (+3 +1).
        assertEquals(1, hero.stats[19]);
        assertEquals(110, hero.stats[5]);
        assertEquals(15, hero.stats[8]);
        assertEquals(9, hero.stats[9]);
        // stats[20] to stats[24] hold the item id in each of the five equipment slots, and at the
        // start slot n holds id n.
        for (int slot = 0; slot < 5; slot++) {
            assertEquals(slot, hero.stats[20 + slot]);
        }
        // Reserve items are keyed by their id as a String, and data[2] is the stack count: three
        // of id 5 and one of id 6.
        assertEquals(3, ((Item) hero.reserveItems.get("5")).data[2]);
        assertEquals(1, ((Item) hero.reserveItems.get("6")).data[2]);
        assertEquals(1, hero.equipSlots[0].data[2]);
        assertEquals(0, hero.equipSlots[1].data[2]);
        assertEquals(0, hero.state);
        // Sixty ticks of RIGHT and then thirty idle ticks give the camera time to settle before
        // screenX (px minus camX) is checked.
        hold(RIGHT, 60);
        tick(30);
        // The view is ahead of the facing: the player stands left of the screen centre.
        int screenX = px() - World.camX;
        assertTrue("camera followed to " + World.camX, World.camX > 0);
        assertTrue(screenX < 120 && screenX > 60);
        // After turning left the view moves ahead the other way, so the player ends right of
        // screen x 120.
        hold(LEFT, 40);
        tick(30);
        assertTrue(px() - World.camX > 120);
    }

    @Test
    public void idleVariantWalkRunStopAndTurn() {
        // The idle variant id(0, 1) shows after 61 standing ticks, and the base idle id(0, 0) is
        // back within another 30.
        tick(61);
        assertEquals(id(0, 1), hero.anim);
        tick(30);
        assertEquals(id(0, 0), hero.anim);
        Keys.keyDown(RIGHT);
        tick(1);
        assertEquals(1, hero.state);
        int x = px();
        // Walking moves 2 pixels a tick, so 10 ticks after the first add 20.
        tick(10);
        Keys.keyUp(RIGHT);
        assertEquals(x + 20, px());
        tickUntilState(0, 20);
        // Double tap: run.
        tap(RIGHT);
        // A tap, two ticks and a new press of the same direction start a run (state 2) and not a
        // walk.
        tick(2);
        Keys.keyDown(RIGHT);
        tick(1);
        assertEquals(2, hero.state);
        x = px();
        tick(5);
        // Running moves 4 pixels a tick, twice the walk: 5 ticks add 20.
        assertEquals(x + 20, px());
        Keys.keyUp(RIGHT);
        // Letting go of a run passes through state 3 before idle.
        assertTrue(tickUntilState(3, 20));
        assertTrue(tickUntilState(0, 20));
        tap(LEFT);
        assertEquals(-1, hero.getFacing());
    }

    @Test
    public void crouchCrawlTurnAndStand() {
        tap(DOWN);
        assertEquals(4, hero.state);
        assertEquals(id(4, 0), hero.anim);
        tick(6);
        Keys.keyDown(RIGHT);
        tick(2);
        assertEquals(id(4, 2), hero.anim);
        int x = px();
        tick(4);
        Keys.keyUp(RIGHT);
        // Crawling moves 1 pixel a tick, so 4 ticks add 4.
        assertEquals(x + 4, px());
        tickUntilAnim(id(4, 0), 20);
        tick(6);
        // Key 256 turns round while crouched, and from the next tick the player stays invincible
        // until the crouch animation id(4, 0) comes back.
        tap(256);
        assertEquals(id(4, 1), hero.anim);
        assertEquals(-1, hero.getFacing());
        tick(1);
        assertEquals(1, hero.invincible);
        tickUntilAnim(id(4, 0), 30);
        assertEquals(0, hero.invincible);
        tick(6);
        tap(512);
        assertEquals(1, hero.getFacing());
        tickUntilAnim(id(4, 0), 30);
        tap(UP);
        assertEquals(0, hero.state);
    }

    /**
     * Unlike tickUntilState, fails the test itself when hero.anim does not reach anim within max
     * ticks.
     */
    private void tickUntilAnim(int anim, int max) {
        for (int i = 0; i < max && hero.anim != anim; i++) {
            tick(1);
        }
        assertEquals(anim, hero.anim);
    }

    @Test
    public void jumpAirControlFallLandAndRegain() {
        int ground = py();
        tap(UP);
        assertEquals(5, hero.state);
        assertEquals(id(5, 0), hero.anim);
        tick(5);
        assertTrue(py() < ground - 20);
        tap(RIGHT);
        // velX is in 1/256 pixel units, as px() is posX >> 8, so 3072 is 12 pixels a tick of air
        // control.
        assertEquals(3072, hero.velX);
        assertTrue(tickUntilState(7, 60));
        assertEquals(ground, py());
        assertTrue(tickUntilState(0, 20));
        // Run jump.
        placeAt(88, 255);
        tap(RIGHT);
        tick(1);
        Keys.keyDown(RIGHT);
        tick(2);
        tap(UP);
        // Jumping from a run uses variant 5 of the jump animation, and that jump ends in id(7, 1).
        assertEquals(id(5, 5), hero.anim);
        Keys.keyUp(RIGHT);
        assertTrue(tickUntilState(7, 60));
        assertEquals(id(7, 1), hero.anim);
        // Walking off the plateau's edge falls (state 6).
        placeAt(716, 175);
        hold(LEFT, 12);
        assertTrue(tickUntilState(6, 10));
        assertTrue(tickUntilState(7, 60));
        // HP comes back by stats[11] every 12 ticks.
        hero.stats[4] = 50;
        tick(24);
        // From 50, two 12-tick periods give 52, so stats[11] is 1 at level 1.
        assertEquals(52, hero.stats[4]);
    }
}
