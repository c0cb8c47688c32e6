/*
 * Tests of fighting, driven one tick or key tap at a time with the helpers this class inherits:
 * combo steps against the first placed enemy, a missed step, streak scoring, grabs from behind,
 * the special move and skills, crouch and vine attacks, enemy hits on the player, and death
 * leading to the game over screen. Each test reads World's shared static state and the hero's
 * stats, where stats[4] is HP (as the HUD shows it) and stats[12] the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, combos, hits, damage and death. */
public class CombatTest extends GameTestBase {
    Enemy enemy(int n) {
        return World.actors[n];
    }

    /**
     * Counts effect slots that still have ticks left, the same test World uses to draw a slot or
     * hand it out again.
     */
    int effectsShown() {
        int n = 0;
        for (int i = 0; i < World.effect.length; i++) {
            n += World.effect[i][7] > 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * Walks the list that World.tick rebuilds each tick from actors with HP above zero, so a
     * killed actor is gone from it after the next tick.
     */
    boolean active(Actor a) {
        for (int n = World.firstActive; n != -1; n = World.nextActive[n]) {
            if (World.actors[n] == a) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void comboHitsPushesKillsAndFillsTheMeter() {
        Enemy e = enemy(0);
        placeAt(272, 255);
        // World.startLevel gives an enemy 60 HP, so the hit must bring it below that and push it
        // more than 1024 position units to the right.
        int x = e.posX;
        tap(FIRE);
        assertEquals(8, hero.state);
        assertEquals(40, hero.anim);
        tick(4);
        assertTrue(e.stats[4] < 60);
        assertTrue(e.posX > x + 1024);
        assertEquals(1, effectsShown());
        tap(FIRE);
        // Waits at most 20 ticks for the first step's animation (40) to end, so the check on 41
        // shows whether the second tap chained into it.
        for (int i = 0; i < 20 && hero.anim == 40; i++) {
            tick(1);
        }
        assertEquals(41, hero.anim);
        // The step that hit filled the meter past its top: one stock banked, meter emptied.
        assertEquals(1, World.specialStock);
        assertEquals(0, hero.stats[6]);
        assertEquals(1, effectsShown());
        // A kill is counted and the enemy leaves the active list.
        e.stats[4] = 1;
        e.moveTo(295, 255);
        tickUntilState(0, 30);
        tap(FIRE);
        tick(4);
        assertEquals(1, World.counters[3]);
        assertFalse(active(e));
    }

    @Test
    public void aComboStepThatMissesEndsTheCombo() {
        placeAt(200, 255);
        tap(FIRE);
        tick(3);
        tap(FIRE);
        assertTrue(tickUntilState(0, 20));
        assertNotEquals(41, hero.anim);
    }

    @Test
    public void theStreakIsPaidIntoTheScoreAndShown() {
        // A large HP pool keeps the enemy alive through both combo steps, so every hit adds to the
        // streak.
        enemy(0).stats[4] = enemy(0).stats[5] = 1000;
        placeAt(272, 255);
        int score = hero.stats[12];
        tap(FIRE);
        tick(4);
        tap(FIRE);
        tick(6);
        assertTrue(PlayerHero.hitStreak > 5);
        // World.tick clears bonusDirty only after more than 60 further ticks, so the bonus is
        // still shown when checked here.
        for (int i = 0; i < 80 && PlayerHero.hitStreak > 0; i++) {
            tick(1);
        }
        assertEquals(0, PlayerHero.hitStreak);
        assertTrue(hero.stats[12] > score);
        assertTrue(PlayerHero.bonusDirty);
        assertEquals(hero.stats[12] - score, PlayerHero.bonusScore);
    }

    @Test
    public void attackBehindAnEnemyThatFacesAwayGrabsIt() {
        // Standing at 282 puts the player behind the enemy, so the attack starts the grab state 9
        // rather than the combo state 8.
        placeAt(282, 255);
        tap(FIRE);
        assertEquals(9, hero.state);
        assertEquals(id(9, 0), hero.anim);
        tick(12);
        assertTrue(enemy(0).stats[4] < 60);
    }

    @Test
    public void anAttackedEnemyIsHeldAndDoesNotStrikeBack() {
        Enemy e = enemy(0);
        e.stats[4] = e.stats[5] = 1000;
        // Turned to face the player at 270; the loop checks the hit reaction state 10 never comes
        // while the attack holds it.
        e.setFacing(-1);
        placeAt(270, 255);
        tap(FIRE);
        assertEquals(8, hero.state);
        int hp = hero.stats[4];
        for (int i = 0; i < 10; i++) {
            tick(1);
            assertNotEquals(10, hero.state);
        }
        assertTrue(hero.stats[4] >= hp);
    }

    @Test
    public void specialMoveAndSkills() {
        int hp = hero.stats[4];
        tap(16);
        assertEquals(8, hero.state);
        assertEquals(id(8, 8), hero.anim);
        // The special move takes 20 HP, checked straight after the tap.
        assertEquals(hp - 20, hero.stats[4]);
        tickUntilState(0, 40);
        tap(32);
        assertEquals(48, hero.state);
        assertEquals(id(48, 0), hero.anim);
        assertTrue(tickUntilState(0, 30));
        placeAt(272, 255);
        tap(64);
        // Skill 64 is used at 272, within reach, and its hit must land within 8 ticks.
        assertEquals(id(48, 1), hero.anim);
        tick(8);
        assertTrue(enemy(0).stats[4] < 60);
    }

    @Test
    public void crouchAttackAndVineAttackHit() {
        placeAt(272, 255);
        tap(DOWN);
        tick(2);
        tap(FIRE);
        assertEquals(id(4, 3), hero.anim);
        tick(6);
        assertTrue(enemy(0).stats[4] < 60);
        // On the vine, attack when an enemy is near.
        Enemy e = enemy(1);
        placeAt(1016, 159);
        tap(DOWN);
        tick(12);
        hold(DOWN, 7);
        e.moveTo(1036, 255);
        tap(FIRE);
        assertEquals(id(28, 3), hero.anim);
        tick(4);
        assertTrue(e.stats[4] < 60);
    }

    @Test
    public void enemyHitsHurtTheReactionReturnsAndInvincibleOrDeadTakesNone() {
        placeAt(320, 255);
        hero.setFacing(-1);
        int hp = hero.stats[4];
        assertTrue(tickUntilState(10, 30));
        assertTrue(hero.stats[4] < hp);
        assertTrue(tickUntilState(0, 30));
        // Crouching: the crouch reaction, back to crouching.
        placeAt(320, 255);
        tap(DOWN);
        assertTrue(tickUntilState(10, 30));
        assertEquals(id(4, 4), hero.anim);
        assertTrue(tickUntilState(4, 30));
        // Invincible while rolling, and nothing once dead.
        hero.invincible = 1;
        assertFalse(hero.takeDamage(5));
        hero.invincible = 0;
        hero.stats[4] = 0;
        assertFalse(hero.takeDamage(5));
    }

    @Test
    public void killedByAnEnemyThePlayerDiesAndFireStartsAgain() {
        placeAt(320, 255);
        hero.setFacing(-1);
        // One HP, so the first enemy hit kills and the dying state 11 follows.
        hero.stats[4] = 1;
        assertTrue(tickUntilState(11, 40));
        // The death animation plays the three times that PlayerHero asks for, undisturbed.
        for (int i = 0; i < 35; i++) {
            tick(1);
            assertEquals(11, hero.state);
            assertEquals(id(11, 0), hero.anim);
        }
        // After the restart the hero's stats come from LevelData again, so HP is above zero.
        expectGameOverThenRestart();
        assertTrue(hero.stats[4] > 0);
    }
}
