/*
 * Unit checks of Actor's damage, knockback, monster-contact and hit-box rules on actors built
 * directly, with the MIDlet started first so DragonSword.unlockFlags exists. hero() gives each
 * test a 30 hit-point actor that can be hurt at once, and the tests then set unlock flags and
 * private fields to pick the case under test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ActorTest {
    static Actor hero() throws Exception {
        Harness.start();
        // The tests below set entry 1 of unlockFlags to choose the armour case, so the array must
        // exist before the hero is built.
        Harness.waitFor(() -> DragonSword.unlockFlags != null, 5000);
        Actor hero = new Actor(0, 0, Image.createImage(585, 32));
        hero.health = hero.maxHealth = 30;
        // -1 leaves the hero open to damage from the first hit; the first test resets it the same
        // way before its second case.
        hero.invulnerableTimer = -1;
        return hero;
    }

    @Test
    public void damageIsScaledThenTheHeroIsBrieflyInvulnerable() throws Exception {
        Actor hero = hero();
        DragonSword.unlockFlags[1] = 0;
        assertTrue(hero.takeDamage(8));
        assertTrue(hero.health >= 30 - 8 && hero.health <= 30 - 6); // 0.75 to 1.0 of 8
        assertTrue(hero.isInvulnerable());
        int health = hero.health;
        // A hit during the invulnerable time returns false and leaves health unchanged.
        assertFalse(hero.takeDamage(8));
        assertEquals(health, hero.health);

        hero.invulnerableTimer = -1;
        DragonSword.unlockFlags[1] = 1; // the armour halves it, rounding up
        hero.health = 30;
        hero.takeDamage(8);
        // Halved, 8 becomes 4, and the same 0.75 to 1.0 scaling leaves 3 to 4 points lost, so
        // health ends at 26 or 27.
        assertTrue(hero.health >= 30 - 4 && hero.health <= 30 - 3);
    }

    @Test
    public void knockBackFollowsTheDirectionCode() throws Exception {
        Actor hero = hero();
        hero.applyStun(0);
        assertEquals(-5440, hero.knockX);
        assertFalse(hero.hitFlag);
        // Codes 0, 2 and 3 push left, down and right by the same 5440, and code 2 also sets
        // stunTimer to 200.
        hero.applyStun(2);
        assertEquals(0, hero.knockX);
        assertEquals(5440, hero.knockY);
        assertEquals(200, hero.stunTimer);
        Actor monster = new Actor(1, 0, Image.createImage(244, 24));
        monster.applyStun(3);
        assertEquals(5440, monster.knockX);
        // The monster, built with first argument 1, has hitFlag set after the stun, while the
        // hero's stays false.
        assertTrue(monster.hitFlag);
    }

    @Test
    public void aJumpingMonsterCanBeHitInItsWindUpAndHurtsTheHeroInTheAir() throws Exception {
        Actor hero = hero();
        hero.battleSlot = 0;
        hero.attack = 5;
        Actor monster = new Actor(1, 1, Image.createImage(244, 24));
        monster.team = 1;
        monster.mode = 3;
        monster.health = 10;
        monster.attack = 8;
        monster.invulnerableTimer = -1;
        // windUp and jumpTimer are private, so reflection puts the monster in its wind-up (windUp
        // 500) or in the air (windUp 0, jumpTimer 100).
        java.lang.reflect.Field windUp = Actor.class.getDeclaredField("windUp");
        windUp.setAccessible(true);
        windUp.set(monster, 500);
        hero.collideWith(monster); // still winding up on the ground
        assertTrue(monster.health < 10);
        assertEquals(30, hero.health);

        windUp.set(monster, 0);
        java.lang.reflect.Field jumpTimer = Actor.class.getDeclaredField("jumpTimer");
        jumpTimer.setAccessible(true);
        jumpTimer.set(monster, 100); // in the air
        // Reset so the first hit's invulnerability cannot absorb the second contact.
        monster.invulnerableTimer = -1;
        int health = monster.health;
        hero.collideWith(monster);
        assertTrue(hero.health < 30);
        assertEquals(health, monster.health);
    }

    @Test
    public void boxesOverlapTheBodyAroundItsCentre() throws Exception {
        Actor hero = hero();
        hero.setWorldPosition(100 << 16, 100 << 16);
        int bodyY = Actor.getBodyY(hero);
        // In 16.16 units, height << 15 is half the height, so the body centre lies half the height
        // above worldY.
        assertEquals((100 << 16) - (hero.height << 15), bodyY);
        assertTrue(Actor.overlaps(hero.worldX, bodyY, 1 << 16, 1 << 16, hero));
        // Edges are exclusive: an offset of exactly halfWidth misses while one unit less still
        // overlaps, and an offset of halfHeight misses vertically too.
        assertFalse(Actor.overlaps(hero.worldX + hero.halfWidth, bodyY, 1 << 16, 1 << 16, hero));
        assertTrue(Actor.overlaps(hero.worldX + hero.halfWidth - 1, bodyY, 1 << 16, 1 << 16, hero));
        assertFalse(Actor.overlaps(hero.worldX, bodyY + hero.halfHeight, 1 << 16, 1 << 16, hero));
    }
}
