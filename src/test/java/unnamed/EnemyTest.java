package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies on the path nodes, their modes, turrets, spawners and the way home. */
public class EnemyTest {
    @Test
    public void enemiesComeAlongTheNodesPatrolOrHoldAndShoot() throws Throwable {
        Phone.run(EnemyTest.class, "checkNodes");
    }

    public static void checkNodes() {
        PlayCanvas c = CombatTest.play(1);
        Unit p = GameCanvas.curSprite;
        // Group 11 has mode 2 (attributes[13]) and no patrol; group 14 has mode 0.
        Unit walker = CombatTest.enemy(11);
        Unit sentry = CombatTest.enemy(14);
        CombatTest.only(walker, sentry);
        // The player stands at node #1, so lastTile is 0; the walker's nearest node is #5.
        assertEquals(0, GameCanvas.lastTile);
        int[] route = BitmapFont.pathBetween(4, 0);
        BitmapFont first = GameCanvas.actors[route[0] - 1];
        boolean routed = false;
        boolean passedFirst = false;
        boolean sentryFired = false;
        int range = Unit.attackTable[8][Unit.emptyRows[walker.attributes[15]][0]][3];
        for (int i = 0; i < 200 && CombatTest.lastShot(walker) == null; i++) {
            c.tick();
            routed |= walker.path != null && walker.path.length == route.length && walker.path[1] == route[1];
            if (!passedFirst && walker.path != null && walker.path[0] == -1) {
                passedFirst = true;
                assertTrue(Math.abs(walker.posX - first.frameIndex) <= 4096 + 2048);
            }
            sentryFired |= CombatTest.lastShot(sentry) != null;
            assertEquals(sentry.attributes[7], sentry.posX);
            assertEquals(sentry.attributes[8], sentry.posY);
        }
        assertTrue(routed && passedFirst && sentryFired);
        // The walker stopped and fires once the player is in range.
        assertTrue(CombatTest.lastShot(walker) != null);
        assertTrue(ImageCache.distance(p.posX - walker.posX, p.posY - walker.posY) < range);
        assertTrue(walker.hasFlag(2));
        // Group 12 patrols (attributes[12] 1) from its nearest node to its team node #7 while the
        // player is out of its range.
        c = CombatTest.play(1);
        p = GameCanvas.curSprite;
        Unit patrol = CombatTest.enemy(12);
        CombatTest.only(patrol, null);
        CombatTest.place(p, 9, 13);
        int y = patrol.posY;
        for (int i = 0; i < 20; i++) {
            c.tick();
        }
        route = BitmapFont.pathBetween(5, 6);
        assertEquals(route.length, patrol.path.length);
        assertEquals(route[route.length - 1], patrol.path[route.length - 1]);
        assertTrue(patrol.posY > y);
        // Group 26 holds its anchor (patrol mode 3). A cell off it, it takes a route and follows it.
        c = CombatTest.play(2);
        Unit guard = CombatTest.enemy(26);
        CombatTest.only(guard, null);
        CombatTest.place(GameCanvas.curSprite, 3, 6);
        guard.posY -= 4096;
        int x = guard.posX;
        CombatTest.ticks(c, 10);
        assertTrue(guard.path != null && guard.posX > x);
    }

    @Test
    public void aTurretTakesItsEnemyTheSwitchWakesTheSpawnerAndHurtUnitsComeHome() throws Throwable {
        Phone.run(EnemyTest.class, "checkTurretSpawnerHome");
    }

    public static void checkTurretSpawnerHome() {
        PlayCanvas c = CombatTest.play(1);
        // Group 13 has mask 32: it takes the nearest free turret as its target, walks to it and
        // takes its place; the turret then fires at the player, its shots passing itself.
        Unit seeker = CombatTest.enemy(13);
        Unit turret = CombatTest.unit(2, 2, 0);
        CombatTest.only(seeker, null);
        for (int i = 0; i < 200 && !seeker.hasMask(0x200000); i++) {
            c.tick();
        }
        assertTrue(seeker.hasMask(0x200000));
        assertTrue(seeker.partner == turret && turret.partner == seeker);
        assertEquals(turret.posX, seeker.posX);
        Unit shot = null;
        for (int i = 0; i < 30 && shot == null; i++) {
            c.tick();
            shot = CombatTest.lastShot(seeker);
        }
        assertTrue(shot != null && turret.hasFlag(2));
        CombatTest.ticks(c, 10);
        assertEquals(turret.attributes[1], turret.attributes[0]);
        // The switch (kind 27) destroyed raises event 8192 on its group 40: the spawner wakes and
        // sends one enemy at once and then one each attributes[1] ticks, up to attributes[3].
        GameCanvas.immune = true;
        Unit spawner = CombatTest.unit(6, 6, 0);
        Unit button = CombatTest.unit(6, 27, 0);
        assertFalse(spawner.burstActive);
        while (button.attributes[0] > 0) {
            button.useAbility(0, false, false, 0, 0);
        }
        assertTrue(spawner.burstActive);
        assertTrue(CombatTest.effect(ScreenBase.SPARKLE));
        int[] counts = new int[3];
        for (int t = 1; t <= 3 * spawner.attributes[1]; t++) {
            c.tick();
            int n = 0;
            for (int i = 0; i < GameCanvas.spriteCount; i++) {
                n += GameCanvas.sprites[i].state == 0 && GameCanvas.sprites[i].groupId == 40 ? 1 : 0;
            }
            if (t == 1 || t == spawner.attributes[1] + 1 || t == 3 * spawner.attributes[1]) {
                counts[t == 1 ? 0 : t == spawner.attributes[1] + 1 ? 1 : 2] = n;
            }
        }
        assertArrayEquals(new int[] {1, 2, spawner.attributes[3]}, counts);
        GameCanvas.immune = false;
        // In level 2, group 23 has mask 128: hurt to half away from its anchor, it comes home under
        // flag 8192, healing, and drops the flag there (while the player is beyond its range).
        c = CombatTest.play(2);
        Unit hurt = CombatTest.enemy(23);
        CombatTest.only(hurt, null);
        CombatTest.place(GameCanvas.curSprite, 18, 2);
        CombatTest.place(hurt, 10, 12);
        hurt.useAbility(1, false, false, 0, 0);
        hurt.useAbility(1, false, false, 0, 0);
        assertTrue(hurt.hasFlag(8192));
        int hp = hurt.attributes[0];
        for (int i = 0; i < 200 && hurt.hasFlag(8192); i++) {
            c.tick();
        }
        assertFalse(hurt.hasFlag(8192));
        assertTrue(Math.abs(hurt.posX - hurt.attributes[7]) <= 4096);
        assertTrue(hurt.attributes[0] > hp);
    }

    @Test
    public void aPathRunsFromNodeToNodeThroughTheTree() throws Throwable {
        Phone.run(EnemyTest.class, "checkPath");
    }

    public static void checkPath() {
        CombatTest.play(1);
        // Level 1's nodes: #1 (2,12) - #2 (2,7) - #3 (10,7), which joins #4 (10,11), #5 (12,2)
        // and #6 (17,7); #6 - #7 (17,12).
        assertArrayEquals(new int[] {1, 2, 3, 6, 7}, BitmapFont.pathBetween(0, 6));
        assertArrayEquals(new int[] {4, 3, 5}, BitmapFont.pathBetween(3, 4));
        assertArrayEquals(new int[] {2}, BitmapFont.pathBetween(1, 1));
        assertNull(BitmapFont.pathBetween(-1, 2));
    }
}
