/*
 * Puts the player straight into states through enter, which sets the state and its base animation
 * without any input, and checks that each runs and returns to idle. It also sets camera fields,
 * World flags and script values by hand, then checks camX, camY and whether held keys move the
 * player. The World state and paused flag are shared, so tests set them back to PLAYING and
 * unpaused before later steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** States and camera modes that other game code sets on the level's player. */
public class StatesAndCameraTest extends GameTestBase {
    void enter(int state) {
        hero.changeState(state);
        hero.setAnim(id(state, 0));
    }

    @Test
    public void event11RespawnsTheParkedPlayerAndSetsTheSwitches() {
        // World state 13, pause, fade 0 and state 45 are set up before event 11 runs.
        placeAt(1000, 175);
        World.setState(13);
        World.setPaused(true);
        World.setFade(0);
        enter(45);
        World.nextEvent = 11;
        World.triggerEvent();
        tick(1);
        // One tick later the player is back at spawnX, the view is at x 0, fade is 1, the game is
        // unpaused and id(45, 2) is showing.
        assertEquals(hero.spawnX, hero.posX);
        assertEquals(0, World.camX);
        assertEquals(1, World.fade);
        assertFalse(World.paused);
        assertEquals(id(45, 2), hero.anim);
        World.setState(World.PLAYING);
        assertTrue(tickUntilState(0, 60));
        // Returning to idle sets bits 12 and 13 of switches[0].
        assertEquals(1 << 12 | 1 << 13, World.switches[0]);
        // Locked: event 11 ends the game instead.
        hero.isLocked = true;
        enter(45);
        World.triggerEvent();
        tick(1);
        assertEquals(World.GAME_OVER, World.gameState);
    }

    @Test
    public void otherStatesRunAndReturnToIdle() {
        enter(23);
        tick(13);
        // State 23 moves to id(23, 1) after 13 ticks, and DOWN leaves it.
        assertEquals(id(23, 1), hero.anim);
        tap(DOWN);
        assertTrue(tickUntilState(0, 40));
        enter(29);
        assertTrue(tickUntilState(0, 20));
        enter(34);
        tick(2);
        tap(UP);
        assertEquals(0, hero.state);
        enter(35);
        tick(2);
        // State 35 keeps invincible at 1 while it runs and clears it on the way back to idle.
        assertEquals(1, hero.invincible);
        assertTrue(tickUntilState(0, 20));
        assertEquals(0, hero.invincible);
        enter(36);
        tick(10);
        assertEquals(id(36, 1), hero.anim);
        tap(DOWN);
        assertTrue(tickUntilState(0, 20));
        enter(46);
        assertTrue(tickUntilState(0, 20));
        enter(49);
        assertTrue(tickUntilState(0, 20));
    }

    @Test
    public void cameraLocksAndOneTimeModes() {
        placeAt(600, 255);
        Actor.camTargetX = 1000;
        hero.cameraMode = 0x1000000;
        tick(1);
        // Mode 0x1000000 puts camX at camTargetX less 120: 1000 - 120 = 880.
        assertEquals(1000 - 120, World.camX);
        hero.cameraMode = 0x8000000;
        Actor.camTargetY = 200;
        tick(1);
        // Mode 0x8000000 does the same for y: 200 - 160 = 40.
        assertEquals(200 - 160, World.camY);
        // Within camMinX..camMaxX, snapped while cameraLocked.
        PlayerHero.cameraLocked = true;
        Actor.camMinX = 700;
        Actor.camMaxX = 1200;
        hero.cameraMode = 0x2000000;
        tick(1);
        // Mode 0x2000000 snaps camX to camMinX, 700, and camY stays 40.
        assertEquals(700, World.camX);
        assertEquals(40, World.camY);
        PlayerHero.cameraLocked = false;
        // A mode without lock bits is used for one call: the view then goes back to following.
        hero.cameraMode = 0x0808;
        tick(1);
        // After the one call the mode is cleared to 0.
        assertEquals(0, hero.cameraMode);
        hero.refresh();
        tick(1);
        // Following again, camX is px 600 plus 30 ahead of facing right, less 120, which is 510.
        assertEquals(600 + 30 - 120, World.camX);
    }

    @Test
    public void pausedOrScriptedThePlayerWaits() {
        World.setPaused(true);
        int x = px();
        hold(RIGHT, 5);
        // While paused, five ticks of RIGHT do not move the player.
        assertEquals(x, px());
        World.setState(13);
        hold(RIGHT, 5);
        // In World state 13 the input moves the player even though the pause is still on.
        assertTrue(px() > x);
        World.setState(World.PLAYING);
        World.setPaused(false);
        World.scriptIndex = 0;
        World.script.values.put(new Integer(16399), new Integer(1));
        x = px();
        hold(RIGHT, 5);
        // With script index 0, value 1 under key 16399 stops the player, and value 2 lets it walk
        // again.
        assertEquals(x, px());
        World.script.values.put(new Integer(16399), new Integer(2));
        hold(RIGHT, 5);
        assertTrue(px() > x);
    }
}
