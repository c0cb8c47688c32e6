/*
 * Moves the player onto the level's props at fixed pixel positions and checks the states,
 * animation ids and positions that follow, with y growing downward, so an upward speed is
 * negative. Grabbing a prop snaps the player to a set x or y, and each test checks those snapped
 * values. The box test also reads World.actors[7], relativeActor and the shared Actor.pushBlocked
 * flag. The last test compares hit boxes against World.actors[0] through the shared Actor.tmpBox
 * and tmpBox2 arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rails, rope, pole, ledge platform, swing point and boxes. */
public class PropsTest extends GameTestBase {
    @Test
    public void hangFromARailMoveAttackAndDrop() {
        placeAt(1300, 255);
        tap(UP);
        // A jump from x 1300 catches the rail in state 19 within 12 ticks, with the feet at y 209.
        assertTrue(tickUntilState(19, 12));
        assertEquals(209, py());
        hold(RIGHT, 10);
        assertTrue(px() > 1310);
        tick(1);
        tap(FIRE);
        // FIRE while hanging plays the attack variant id(19, 3).
        assertEquals(id(19, 3), hero.anim);
        tick(14);
        tap(DOWN);
        assertEquals(6, hero.state);
        assertTrue(tickUntilState(0, 40));
        // Down right after moving drops too.
        tap(UP);
        assertTrue(tickUntilState(19, 12));
        hold(RIGHT, 4);
        tick(1);
        tap(DOWN);
        assertTrue(tickUntilState(0, 40));
        // At its end the rail lets go.
        placeAt(1380, 255);
        tap(UP);
        assertTrue(tickUntilState(19, 12));
        hold(RIGHT, 20);
        assertTrue(tickUntilState(6, 5));
    }

    @Test
    public void grabAPoleAttackAndJumpOff() {
        placeAt(1440, 255);
        tap(UP);
        tick(2);
        tap(RIGHT);
        assertTrue(tickUntilState(20, 5));
        // A jump from x 1440 with a right tap grabs the pole in state 20 and snaps x to 1456.
        assertEquals(1456, px());
        // The attack frame may already be showing; if not, the test waits up to 16 ticks for it
        // before UP jumps off upward.
        assertTrue(hero.isAttackFrame() || tickUntilAttackFrame());
        tap(UP);
        assertEquals(5, hero.state);
        assertTrue(hero.velY < 0);
        // Off the pole, left steers the jump, which lands beside it.
        tick(1);
        tap(LEFT);
        assertTrue(tickUntilState(0, 60));
        // The landing is more than 16 pixels left of the pole's x.
        assertTrue(px() < 1456 - 16);
    }

    /**
     * Returns whether an attack frame shows within 16 ticks.
     */
    private boolean tickUntilAttackFrame() {
        for (int i = 0; i < 16 && !hero.isAttackFrame(); i++) {
            tick(1);
        }
        return hero.isAttackFrame();
    }

    @Test
    public void climbARopeAndJumpOffWithAttack() {
        placeAt(1540, 255);
        tap(UP);
        tick(2);
        tap(RIGHT);
        assertTrue(tickUntilState(18, 5));
        // The rope snaps x to 1552, and climbing moves 2 pixels a tick: 10 ticks raise the feet by
        // 20.
        assertEquals(1552, px());
        int y = py();
        hold(UP, 10);
        assertEquals(y - 20, py());
        hold(UP, 60);
        // Sixty more ticks stop at y 96 + 39 and go no higher, and 5 ticks of DOWN lower it by 10.
        assertEquals(96 + 39, py());
        hold(DOWN, 5);
        assertEquals(96 + 39 + 10, py());
        tap(FIRE);
        assertEquals(5, hero.state);
        tick(10);
        // FIRE jumps off into state 5, and the player is still in that state 10 ticks later.
        assertEquals(5, hero.state);
    }

    @Test
    public void landWalkDropTriggerAndLeaveALedgePlatform() {
        placeAt(1660, 255);
        tap(UP);
        assertTrue(tickUntilState(30, 30));
        // A jump from x 1660 lands on the platform in state 30, with id(30, 4) and the feet at y
        // 207.
        assertEquals(id(30, 4), hero.anim);
        assertEquals(207, py());
        // The landing's last frame holds.
        tick(12);
        assertEquals(2, hero.frame);
        // Stand up with a double tap of up, which triggers the platform's event.
        tap(UP);
        tick(1);
        tap(UP);
        assertEquals(id(30, 5), hero.anim);
        // Standing up sets World.eventId to 5, and after 12 ticks the animation has reached id(30,
        // 7).
        assertEquals(5, World.eventId);
        tick(12);
        assertEquals(id(30, 7), hero.anim);
        // Drop through with down.
        tap(DOWN);
        // DOWN plays id(30, 9), then the player falls in state 6 and ends idle.
        assertEquals(id(30, 9), hero.anim);
        assertTrue(tickUntilState(6, 20));
        assertTrue(tickUntilState(0, 30));
        // Once the event is done, landing on the platform again falls through.
        for (int i = 0; i < 40 && !World.isEventDone(); i++) {
            tick(1);
        }
        assertTrue(World.isEventDone());
        tap(UP);
        assertTrue(tickUntilState(30, 30));
        tick(1);
        assertEquals(6, hero.state);
        // Walking off its end onto the ledge: walking again.
        World.triggerEvent();
        placeAt(1700, 207);
        tick(4);
        assertEquals(30, hero.state);
        tap(UP);
        tick(1);
        tap(UP);
        tick(12);
        Keys.keyDown(RIGHT);
        assertTrue(tickUntilState(1, 40));
        Keys.keyUp(RIGHT);
        // Walking right from the platform reaches state 1 and passes x 1728.
        assertTrue(px() > 1728);
    }

    @Test
    public void swingPushSteerAndLetGo() {
        placeAt(1888, 255);
        tap(UP);
        assertTrue(tickUntilState(24, 12));
        // A jump from x 1888 hangs in state 24 with x unchanged and the feet at y 192.
        assertEquals(1888, px());
        assertEquals(192, py());
        hold(LEFT, 2);
        // minX tracks the leftmost pixel over 20 ticks after a two-tick push, which must pass x
        // 1870.
        int minX = px();
        for (int i = 0; i < 20; i++) {
            tick(1);
            minX = Math.min(minX, px());
        }
        assertTrue(minX < 1870);
        hold(UP, 4);
        // Four ticks of UP shorten the rope from 72 to 64, 2 pixels a tick, and holding DOWN lets
        // go into state 6.
        assertEquals(72 - 8, hero.ropeLength);
        Keys.keyDown(DOWN);
        assertTrue(tickUntilState(6, 20));
        Keys.keyUp(DOWN);
        // Attack jumps off.
        placeAt(1888, 255);
        tap(UP);
        assertTrue(tickUntilState(24, 12));
        // FIRE jumps off into state 5, and the jump ends idle.
        tap(FIRE);
        assertEquals(5, hero.state);
        assertTrue(tickUntilState(0, 60));
    }

    @Test
    public void pushPullClimbAndStandOnABox() {
        // The box is compared by identity with relativeActor.
        Enemy box = World.actors[7];
        placeAt(1960, 255);
        Keys.keyDown(RIGHT);
        // Walking right into the box gives state 26 with the box as relativeActor, and 10 more
        // ticks move the box right.
        assertTrue(tickUntilState(26, 20));
        assertEquals(box, hero.relativeActor);
        int x = box.posX;
        tick(10);
        assertTrue(box.posX > x);
        // Pushed to the wall, the push stops and nothing moves while right is held.
        tick(120);
        x = box.posX;
        int heroX = hero.posX;
        // On each of 6 ticks, pushBlocked stays set and neither the box's posX nor the player's
        // changes.
        for (int i = 0; i < 6; i++) {
            tick(1);
            assertTrue(Actor.pushBlocked);
            assertEquals(x, box.posX);
            assertEquals(heroX, hero.posX);
        }
        Keys.keyUp(RIGHT);
        // The box stops at x 2120, and the player is more than 8 pixels left of it.
        assertEquals(2120, box.posX >> 8);
        assertTrue(px() < 2120 - 8);
        // Pull it back, then let go with attack.
        x = box.posX;
        hold(LEFT, 10);
        // Pulling left moves the box left, and the pull animation id(26, 1) shows.
        assertTrue(box.posX < x);
        tick(2);
        assertEquals(id(26, 1), hero.anim);
        x = px();
        tap(FIRE);
        assertEquals(0, hero.state);
        // FIRE lets go: the player is idle and steps back 4 pixels.
        assertEquals(x - 4, px());
        // Take hold again with attack beside it, then climb on, stand and walk on it.
        tick(2);
        tap(FIRE);
        assertEquals(26, hero.state);
        assertEquals(id(26, 1), hero.anim);
        Keys.keyDown(UP);
        assertTrue(tickUntilState(27, 5));
        Keys.keyUp(UP);
        assertTrue(tickUntilState(0, 20));
        // UP climbs on through state 27 to idle on top at y 239, with the box still as
        // relativeActor.
        assertEquals(239, py());
        assertEquals(box, hero.relativeActor);
        Keys.keyDown(LEFT);
        assertTrue(tickUntilState(6, 30));
        Keys.keyUp(LEFT);
        tick(1);
        // Walking left off the box falls in state 6, and one tick later relativeActor is null.
        assertEquals(null, hero.relativeActor);
    }

    @Test
    public void walkingIntoAnEnemyStopsAtItsSide() {
        Enemy e = World.actors[0];
        placeAt(250, 255);
        Keys.keyDown(RIGHT);
        for (int i = 0; i < 40; i++) {
            tick(1);
            // getAbsBox(1, ...) fills the shared arrays with [0] as the left edge and [2] as the
            // right edge, and for 40 ticks of walking the two boxes never overlap or touch in x.
            hero.getAbsBox(1, Actor.tmpBox);
            e.getAbsBox(1, Actor.tmpBox2);
            assertFalse(Actor.tmpBox[2] >= Actor.tmpBox2[0] && Actor.tmpBox[0] <= Actor.tmpBox2[2]);
        }
    }
}
