package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Shots, hits, melee, death and score; the effects at muzzles and impacts. */
public class CombatTest {
    // ---------------------------------------------------------------- helpers, also for EnemyTest and ObjectTest

    static PlayCanvas play(int level) {
        PlayCanvas c = Phone.canvas();
        Phone.play(c, level);
        GameCanvas.immune = false;
        return c;
    }

    static void ticks(PlayCanvas c, int n) {
        for (int i = 0; i < n; i++) {
            c.tick();
        }
    }

    /** The first live unit of the state with that kind, or with that group when kind is -1. */
    static Unit unit(int state, int kind, int groupId) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Unit u = GameCanvas.sprites[i];
            if (u.state == state && (kind == -1 ? u.groupId == groupId : u.kind == kind)) {
                return u;
            }
        }
        return null;
    }

    static Unit enemy(int groupId) {
        return unit(0, -1, groupId);
    }

    /** Leaves only the player and the given enemies in the level. */
    static void only(Unit a, Unit b) {
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Unit u = GameCanvas.sprites[i];
            if (u.state == 0 && !u.flagged && u != a && u != b) {
                u.setFlags(Integer.MIN_VALUE);
            }
        }
        GameCanvas.removeReleased();
    }

    /** Puts a unit on the centre of a map cell (units stand 20 px lower than the map). */
    static void place(Unit u, int col, int row) {
        u.posX = (col << 12) + 2048;
        u.posY = (row << 12) + 2048 + 5120;
    }

    /** The shot of the shooter that came last into the pool, or null. */
    static Unit lastShot(Unit shooter) {
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            Unit u = GameCanvas.sprites[i];
            if (u.state == 8 && u.target == shooter && !u.hasFlag(0x40000000)) {
                return u;
            }
        }
        return null;
    }

    /** The shots of the shooter that left its muzzle this tick: one step from where they began. */
    static java.util.Vector newShots(Unit shooter) {
        java.util.Vector shots = new java.util.Vector();
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Unit u = GameCanvas.sprites[i];
            if (u.state == 8 && u.target == shooter && u.posX - u.attributes[7] == u.attributes[4]
                    && u.posY - u.attributes[8] == u.attributes[5]) {
                shots.addElement(u);
            }
        }
        return shots;
    }

    static boolean effect(int id) {
        for (int i = 0; i < ScreenBase.MAX_EFFECTS; i++) {
            if (ScreenBase.effectIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- shots, hits, melee, death and score

    @Test
    public void thePlayerAndAnEnemyShootUntilTheEnemyDiesAndTheScoreGrows() throws Throwable {
        Phone.run(CombatTest.class, "checkDuel");
    }

    public static void checkDuel() {
        PlayCanvas c = play(1);
        Unit p = GameCanvas.curSprite;
        Unit e = enemy(11);
        only(e, null);
        place(p, 3, 2);
        int score = GameCanvas.score;
        int points = GameCanvas.stats[6];
        int dead = GameCanvas.stats[0];
        boolean playerFired = false;
        boolean enemyFired = false;
        boolean knockedBack = false;
        boolean barShown = false;
        int lowest = p.attributes[0];
        Image screen = Image.createImage(240, 320);
        for (int i = 0; i < 300 && !e.hasFlag(0x40000000); i++) {
            c.tick();
            playerFired |= lastShot(p) != null;
            enemyFired |= lastShot(e) != null;
            knockedBack |= e.hasFlag(64);
            lowest = Math.min(lowest, p.attributes[0]);
            if (!barShown && e.attributes[29] > 0 && e.attributes[0] > 15) {
                // The enemy hit to 16 of 20 shows a green bar over its head.
                c.paint(screen.getGraphics());
                int[] rgb = new int[1];
                screen.getRGB(rgb, 0, 1, BitmapFont.screenCol(e.posX - 1920) + 1,
                        BitmapFont.screenRow(e.posY - (e.sprite.getRegionHeight() << 8) + 1536) + 1, 1, 1);
                assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
                barShown = true;
            }
        }
        assertTrue(playerFired && enemyFired && barShown);
        assertTrue(lowest < p.attributes[1]);
        // A state-0 unit dies through a knockback (flag 64) and then act.
        assertTrue(knockedBack);
        assertTrue(e.hasFlag(0x40000000));
        assertEquals(score + Unit.attackTable[0][e.kind][4], GameCanvas.score);
        assertEquals(points + Unit.attackTable[0][e.kind][4], GameCanvas.stats[6]);
        int[] own = e.attributes;
        ticks(c, 31);
        // Released into the pool: reset, or already taken again.
        assertTrue(e.attributes != own);
        assertEquals(dead + 1, GameCanvas.stats[0]);
    }

    @Test
    public void hitsTakeTheShotsDamageAndMeleePushesAway() throws Throwable {
        Phone.run(CombatTest.class, "checkDamage");
    }

    public static void checkDamage() {
        PlayCanvas c = play(1);
        Unit p = GameCanvas.curSprite;
        Unit e = enemy(11);
        only(e, null);
        // A shot of kind 1 (as findUnit(16) hands it on) costs its damage, and the bar shows.
        e.useAbility(1, false, false, 0, 0);
        assertEquals(20 - Unit.attackTable[8][1][2], e.attributes[0]);
        assertEquals(45, e.attributes[29]);
        // An enemy within the player's reach is punched (fireAt): damage of kind 9 and a push
        // along the offset, of the length attackTable[8][9][5], for the knockback time.
        place(p, 3, 2);
        p.attributes[19] = 50;
        e.posX = p.posX + 3072;
        e.posY = p.posY;
        int x = e.posX;
        c.tick();
        assertEquals(20 - Unit.attackTable[8][1][2] - Unit.attackTable[8][9][2], e.attributes[0]);
        assertTrue(e.hasFlag(64));
        assertTrue(e.attributes[4] > 1900 && e.attributes[5] == 0);
        int knockback = 1;
        while (e.hasFlag(64)) {
            c.tick();
            knockback++;
        }
        assertEquals(Unit.attackTable[8][9][6], knockback);
        assertTrue(e.posX - x >= 5 * 2048);
        // A lethal hit of kind 0 or 1 knocks back, then act: the dead unit lies 30 ticks and
        // leaves a pickup of its weapon row less one.
        int pickups = 0;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            pickups += GameCanvas.sprites[i].state == 7 ? 1 : 0;
        }
        e.attributes[0] = 2;
        e.useAbility(0, false, false, 1024, 0);
        assertTrue(e.hasFlag(64));
        ticks(c, Unit.attackTable[8][0][6] + 1);
        assertTrue(e.hasFlag(0x40000000));
        assertEquals(30 - 1, e.attributes[2]);
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            pickups -= GameCanvas.sprites[i].state == 7 ? 1 : 0;
        }
        assertEquals(-1, pickups);
    }

    @Test
    public void theWeaponRowGivesReloadAndStraightTurnedOrTripleShots() throws Throwable {
        Phone.run(CombatTest.class, "checkWeapons");
    }

    public static void checkWeapons() {
        PlayCanvas c = play(1);
        Unit p = GameCanvas.curSprite;
        Unit e = enemy(11);
        only(e, null);
        e.attributes[0] = 1000;
        place(p, 3, 2);
        // Weapon 2 (a pickup of the level): a straight and a turned shot take turns, and a volley
        // comes every reload + 1 ticks, the reload being emptyRows[2][1].
        p.applyPickup(unit(7, 2, 0));
        int[] times = new int[4];
        int[] vy = new int[4];
        int n = 0;
        for (int t = 0; t < 80 && n < 4; t++) {
            c.tick();
            java.util.Vector shots = newShots(p);
            if (shots.size() > 0) {
                assertTrue(effect(76) && effect(81));
                times[n] = t;
                vy[n++] = ((Unit) shots.elementAt(0)).attributes[5];
            }
        }
        assertEquals(4, n);
        assertEquals(Unit.emptyRows[2][1] + 1, times[2] - times[1]);
        assertEquals(Unit.emptyRows[2][1] + 1, times[3] - times[2]);
        assertTrue((vy[1] == 0) != (vy[2] == 0));
        assertTrue((vy[2] == 0) != (vy[3] == 0));
        // Weapon 4 fires three shots a volley: one straight, one turned either way.
        p.attributes[15] = 4;
        java.util.Vector shots = new java.util.Vector();
        for (int t = 0; t < 20 && shots.size() == 0; t++) {
            c.tick();
            shots = newShots(p);
        }
        assertEquals(3, shots.size());
        int up = 0;
        int down = 0;
        for (int i = 0; i < 3; i++) {
            int v = ((Unit) shots.elementAt(i)).attributes[5];
            up += v < 0 ? 1 : 0;
            down += v > 0 ? 1 : 0;
        }
        assertTrue(up == 1 && down == 1);
        assertTrue(effect(77));
    }

    @Test
    public void shotsFlyTheirRangeAndBarriersStopThem() throws Throwable {
        Phone.run(CombatTest.class, "checkRange");
    }

    public static void checkRange() {
        PlayCanvas c = play(1);
        Unit p = GameCanvas.curSprite;
        only(null, null);
        // A shot of kind 0 along the open row 7 ends at its range.
        int x = (2 << 12) + 2048;
        int y = (7 << 12) + 2048 + 5120;
        Unit s = p.spawn(x, y, 1024, 0, 0, 0, 0);
        for (int i = 0; i < 60 && !s.hasFlag(0x40000000); i++) {
            c.tick();
        }
        int reach = ImageCache.distance(s.posX - x, s.posY - y);
        assertTrue(reach <= Unit.attackTable[8][0][3] + 256 && reach > Unit.attackTable[8][0][3] - 1024);
        // The plain barrier over the thin wall (map row 5) stops a shot at once: it costs 15.
        int barrier = BitmapFont.wallsB[1];
        s = p.spawn((6 << 12) + 2048, barrier + 2560, 0, -1024, 0, 0, 0);
        ticks(c, 3);
        assertTrue(s.hasFlag(0x40000000));
        assertEquals(6 - 15, s.attributes[0]);
        assertTrue(s.posY >= barrier - 1024);
        // The soft barrier over the low wall (map row 9) costs 1, and the shot flies on.
        int soft = BitmapFont.wallsB[6 + 1];
        s = p.spawn((13 << 12) + 2048, soft + 2560, 0, -1024, 0, 0, 0);
        ticks(c, 4);
        assertFalse(s.hasFlag(0x40000000));
        assertEquals(6 - 1, s.attributes[0]);
        assertTrue(s.posY < soft);
    }

    // ---------------------------------------------------------------- effects at muzzles and impacts

    @Test
    public void effectsShowAtMuzzlesAndImpactsLiveTheirTimeAndAreDrawn() throws Throwable {
        Phone.run(CombatTest.class, "checkEffects");
    }

    public static void checkEffects() {
        PlayCanvas c = play(1);
        Unit p = GameCanvas.curSprite;
        Unit e = enemy(11);
        only(e, null);
        e.attributes[0] = 1000;
        place(p, 3, 2);
        ScreenBase.clearEffects();
        Unit s = null;
        for (int i = 0; i < 30 && s == null; i++) {
            c.tick();
            java.util.Vector shots = newShots(p);
            s = shots.size() > 0 ? (Unit) shots.elementAt(0) : null;
        }
        // The muzzle flash stands at the player's centre plus dirOffsets of the facing (right),
        // and the tracer, whose handle the shot keeps, flies with the shot.
        int tracer = s.attributes[11];
        int slot = tracer & 0xFF;
        assertEquals(78, ScreenBase.effectIds[slot]);
        boolean muzzle = false;
        for (int i = 0; i < ScreenBase.MAX_EFFECTS; i++) {
            muzzle |= ScreenBase.effectIds[i] == 76 && ScreenBase.effectX[i] == p.posX + (Unit.dirOffsets[0][0][0] << 8);
        }
        assertTrue(muzzle);
        while (!s.hasFlag(0x40000000)) {
            c.tick();
        }
        // The shot's end (a hit on the enemy) removes its tracer.
        assertTrue(ScreenBase.effectIds[slot] == 0 || ScreenBase.effectSerials[slot] != tracer >>> 8);
        assertTrue(e.attributes[0] < 1000);
        // An impact drawn over the map changes what the screen shows there, and goes after its time.
        ScreenBase.clearEffects();
        Image a = Image.createImage(240, 320);
        Image b = Image.createImage(240, 320);
        c.paintLevel(a.getGraphics());
        ScreenBase.addEffect(ScreenBase.EXPLOSION, 3, p.posX, p.posY, 0);
        c.paintLevel(b.getGraphics());
        int sx = BitmapFont.screenCol(p.posX);
        int sy = BitmapFont.screenRow(p.posY);
        int[] pa = new int[16 * 16];
        int[] pb = new int[16 * 16];
        a.getRGB(pa, 0, 16, sx - 8, sy - 8, 16, 16);
        b.getRGB(pb, 0, 16, sx - 8, sy - 8, 16, 16);
        assertFalse(java.util.Arrays.equals(pa, pb));
        for (int i = 0; i < ScreenBase.lifeOf(ScreenBase.EXPLOSION); i++) {
            assertTrue(effect(ScreenBase.EXPLOSION));
            ScreenBase.update();
        }
        assertFalse(effect(ScreenBase.EXPLOSION));
    }
}
