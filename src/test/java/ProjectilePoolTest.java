/*
 * Calls ProjectilePool's static methods and arrays directly to test several things. These are sine
 * and cosine folding into quarter tables, slot allocation and truncation, how launch scales
 * direction, orbiting motion, and the private out-of-bounds check reached by reflection. The
 * pool's state is static, so the tests that use slots start the game first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class ProjectilePoolTest {
    @Test
    public void sinAndCosFoldAnyAngleIntoTheQuarterTable() {
        // Angles are in degrees: 150 mirrors to 30, 200 takes the negated entry for 20, -30
        // negates 30 and 390 wraps by 360; sin(30) and cos(60) both give about 2048, half of 4096.
        assertEquals(2047, ProjectilePool.sin(30));
        assertEquals(2047, ProjectilePool.sin(150));
        assertEquals(-DragonSword.sinTable[20], ProjectilePool.sin(200));
        assertEquals(-2047, ProjectilePool.sin(-30));
        assertEquals(2047, ProjectilePool.sin(390));
        assertEquals(2048, ProjectilePool.cos(300));
        assertEquals(-DragonSword.cosTable[20], ProjectilePool.cos(200));
        assertEquals(2048, ProjectilePool.cos(-60));
    }

    @Test
    public void allocateTruncateAndLaunch() throws Exception {
        Harness.start();
        ProjectilePool.truncate(0);
        // After truncate(0) the first allocation gets slot 0 and count becomes 1; a new slot reads
        // as finished until it is launched.
        int shot = ProjectilePool.allocate(1);
        assertEquals(0, shot);
        assertEquals(1, ProjectilePool.count);
        assertTrue(ProjectilePool.finished[shot]);
        DragonSword.battleMode = 1; // in battle an orbiting kind-10 slot starts spent
        int orbit = ProjectilePool.allocate(10);
        assertEquals(2, ProjectilePool.state[orbit]);
        assertEquals(0, ProjectilePool.lifeTimer[orbit]);
        DragonSword.battleMode = 0;

        ProjectilePool.setPosition(0, 0, shot);
        ProjectilePool.launch(3, 4, 10, shot); // dist 5: 10 * 128 * 3 / 5
        // The same rule gives dirY as 10 * 128 * 4 / 5 = 1024; launch also sets state 1 and clears
        // finished.
        assertEquals(768, ProjectilePool.dirX[shot]);
        assertEquals(1024, ProjectilePool.dirY[shot]);
        assertEquals(1, ProjectilePool.state[shot]);
        assertFalse(ProjectilePool.finished[shot]);

        // truncate lowers count to 1 but leaves the dropped slot's state at 2.
        ProjectilePool.truncate(1);
        assertEquals(1, ProjectilePool.count);
        assertEquals(2, ProjectilePool.state[orbit]);
    }

    @Test
    public void anOrbitingShotStartsRightOfItsCentre() throws Exception {
        Harness.newGame();
        int orbit = ProjectilePool.allocate(10);
        ProjectilePool.range[orbit] = 0; // travelled, its angle, stays 0
        ProjectilePool.travelled[orbit] = 0;
        ProjectilePool.setPosition(0, 0, orbit);
        ProjectilePool.activate(orbit);
        // With the angle at 0 the shot sits on the positive x side of its centre; posX is 16.16
        // fixed point, so 30 << 16 is 30 px.
        ProjectilePool.advanceAll(25);
        assertTrue(ProjectilePool.posX[orbit] > 30 << 16); // 68 * cosine(0): 34 px
    }

    @Test
    public void projectilesMayFlyTwoTilesPastTheMapEdge() throws Exception {
        Harness.start();
        // isOutOfBounds is private and static, so it is fetched by reflection and invoked with a
        // null target for slot 0.
        Method out = ProjectilePool.class.getDeclaredMethod("isOutOfBounds", int.class);
        out.setAccessible(true);
        DragonSword.mapCols = 16;
        DragonSword.mapRows = 14;
        // A tile is 1 << 20 here, 16 px in 16.16 fixed point, so (16 + 2) << 20 lies exactly two
        // tiles past the last column and is still inside; one unit more is outside.
        ProjectilePool.setPosition((16 + 2) << 20, 0, 0);
        assertFalse((Boolean) out.invoke(null, 0));
        ProjectilePool.setPosition(((16 + 2) << 20) + 1, 0, 0);
        assertTrue((Boolean) out.invoke(null, 0));
        ProjectilePool.setPosition(0, ((14 + 2) << 20) + 1, 0);
        assertTrue((Boolean) out.invoke(null, 0));
        // -2228224 is -(34 << 16), 34 px before the top-left corner, and still counts as inside.
        ProjectilePool.setPosition(-2228224, -2228224, 0);
        assertFalse((Boolean) out.invoke(null, 0));
    }
}
