import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ledges, edges, vines, ladders, ceilings and pits. */
public class EnvironmentTest extends GameTestBase {
    @Test
    public void grabLedgeClimbUpAndDrop() {
        placeAt(697, 255);
        tap(UP);
        assertTrue(tickUntilState(13, 10));
        tick(10);
        tap(UP);
        assertEquals(12, hero.state);
        // The climb ends standing on the top, with no fall onto it.
        for (int i = 0; i < 30 && hero.state == 12; i++) {
            tick(1);
        }
        assertEquals(0, hero.state);
        assertEquals(175, py());
        // Back down the same wall: walk off, grab the corner on the way, drop with down.
        placeAt(697, 255);
        tap(UP);
        assertTrue(tickUntilState(13, 10));
        tap(DOWN);
        assertEquals(6, hero.state);
        assertTrue(tickUntilState(0, 30));
        assertEquals(255, py());
    }

    @Test
    public void teeterSlideJumpOffAndHangAtAnEdge() {
        placeAt(940, 175);
        tap(RIGHT);
        tick(1);
        Keys.keyDown(RIGHT);
        assertTrue(tickUntilState(14, 20));
        assertEquals(id(14, 0), hero.anim);
        assertEquals(991, px() + hero.bounds[8]);
        Keys.keyUp(RIGHT);
        tick(1);
        assertEquals(id(14, 1), hero.anim);
        assertTrue(tickUntilState(7, 40));
        assertEquals(255, py());
        // Up while teetering jumps off.
        placeAt(940, 175);
        tap(RIGHT);
        tick(1);
        Keys.keyDown(RIGHT);
        assertTrue(tickUntilState(14, 20));
        tap(UP);
        Keys.keyUp(RIGHT);
        assertEquals(16, hero.state);
        assertEquals(34, hero.anim);
        // Down while standing at the edge hangs from it, facing back.
        placeAt(989, 175);
        tap(DOWN);
        assertEquals(12, hero.state);
        assertEquals(-1, hero.getFacing());
        assertTrue(tickUntilState(13, 5));
        assertEquals(998, px());
        tick(10);
        assertEquals(220, py());
    }

    @Test
    public void climbAVine() {
        placeAt(985, 175);
        Keys.keyDown(RIGHT);
        assertTrue(tickUntilState(28, 30));
        Keys.keyUp(RIGHT);
        assertEquals(1016, px());
        tick(2);
        int y = py();
        Keys.keyDown(UP);
        tick(2);
        Keys.keyUp(UP);
        tick(1);
        y -= 8;
        assertEquals(y, py());
        tick(3);
        assertEquals(y, py());
        // Over the top: snapped onto the tile row above the vine, standing.
        hold(UP, 3);
        assertTrue(tickUntilState(0, 20));
        assertEquals(159, py());
        // Down from the top, then down to the ground.
        tap(DOWN);
        assertEquals(28, hero.state);
        assertEquals(207, py());
        Keys.keyDown(DOWN);
        assertTrue(tickUntilState(0, 40));
        Keys.keyUp(DOWN);
        assertEquals(255, py());
        // Step off sideways.
        placeAt(1016, 159);
        tap(DOWN);
        tick(12);
        tap(RIGHT);
        assertEquals(id(28, 5), hero.anim);
        assertEquals(1, hero.getFacing());
        assertTrue(tickUntilState(7, 40));
        // A double tap of down drops.
        placeAt(1016, 159);
        tap(DOWN);
        tick(12);
        tap(DOWN);
        tick(2);
        tap(DOWN);
        assertEquals(id(28, 4), hero.anim);
        assertTrue(tickUntilState(0, 20));
        assertEquals(255, py());
    }

    @Test
    public void jumpOffALadder() {
        // Jumping across to the ladder: on it, the sideways speed stops.
        placeAt(1104, 255);
        tap(UP);
        tick(3);
        tap(RIGHT);
        tick(2);
        assertTrue(Actor.onLadder);
        assertEquals(0, hero.velX);
        int x = px();
        tick(2);
        assertEquals(x, px());
        tap(UP);
        assertEquals(16, hero.state);
        assertEquals(3840, hero.velX);
        assertTrue(tickUntilState(5, 10));
        assertEquals(-3840, hero.velX);
        x = px();
        tick(1);
        assertEquals(x - 15, px());
    }

    @Test
    public void standingUpUnderALowCeilingCrouches() {
        placeAt(460, 255);
        tap(DOWN);
        tick(6);
        Keys.keyDown(RIGHT);
        tick(30);
        Keys.keyUp(RIGHT);
        tick(10);
        assertTrue(px() > 480);
        tap(UP);
        assertEquals(4, hero.state);
        assertEquals(id(4, 0), hero.anim);
    }

    @Test
    public void fallingIntoThePitEndsTheGame() {
        placeAt(2320, 255);
        Keys.keyDown(RIGHT);
        assertTrue(tickUntilState(11, 60));
        Keys.keyUp(RIGHT);
        expectGameOverThenRestart();
        assertEquals(88, px());
    }
}
