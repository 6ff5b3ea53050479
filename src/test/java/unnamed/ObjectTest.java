package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Pickups, hazards, the beam, destructible objects and tile walls. */
public class ObjectTest {
    /** Holds a direction key 12 ticks, or until the player touches u or fires a beam. */
    static void walkInto(PlayCanvas c, int action, Unit u) {
        int key = c.getKeyCode(action);
        c.keyPressed(key);
        for (int i = 0; i < 12 && (u == null || GameCanvas.curSprite.partner != u) && GameCanvas.beamTime == 0; i++) {
            c.tick();
        }
        c.keyReleased(key);
    }

    @Test
    public void theActionKeyTakesAPickupHazardsHurtTheBeamFiresAndObjectsBreak() throws Throwable {
        Phone.run(ObjectTest.class, "checkObjects");
    }

    public static void checkObjects() {
        PlayCanvas c = CombatTest.play(1);
        Unit p = GameCanvas.curSprite;
        Unit e = CombatTest.enemy(15);
        CombatTest.only(e, null);
        // An enemy touching a tile object takes the kinds 1 and 5 as partner, and not the
        // player's kinds 0 and 4.
        int[] kinds = {0, 1, 4, 5};
        for (int k = 0; k < kinds.length; k++) {
            Unit t = CombatTest.unit(6, kinds[k], 0);
            e.partner = null;
            e.posX = t.posX + t.bounds[0] - e.bounds[0];
            e.posY = t.posY + t.bounds[1] - e.bounds[1];
            GameCanvas.findUnit(32, e);
            assertEquals(kinds[k] == 1 || kinds[k] == 5, e.partner == t);
        }
        // The player walks onto the weapon-2 pickup and presses the action key.
        Unit weapon = CombatTest.unit(7, 2, 0);
        p.posX = weapon.posX - 4096;
        p.posY = weapon.posY;
        walkInto(c, Canvas.RIGHT, weapon);
        assertTrue(p.partner == weapon);
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        assertEquals(2, p.attributes[15]);
        assertTrue(weapon.hasFlag(Integer.MIN_VALUE));
        // A unit on the hazard (kind 9, map cells 4..6, 9..10) takes its special damage each tick.
        CombatTest.place(e, 5, 10);
        int hp = e.attributes[0];
        c.tick();
        assertEquals(hp - Unit.attackTable[6][9][6], e.attributes[0]);
        // The player touching the kind-11 object fires its beam: for BEAM_TICKS ticks an enemy
        // on a ray takes the beam's damage, and the player who fired it does not.
        Unit beamer = CombatTest.unit(6, 11, 0);
        int[] beamerOwn = beamer.attributes;
        CombatTest.ticks(c, 4);
        p.posX = beamer.posX - 6144;
        p.posY = beamer.posY;
        walkInto(c, Canvas.RIGHT, beamer);
        assertEquals(GameCanvas.BEAM_TICKS, GameCanvas.beamTime + 1);
        e.posX = GameCanvas.beam[0] - 3 * 4096 - e.bounds[0];
        e.posY = GameCanvas.beam[1] - 3 * 4096 - e.bounds[1];
        p.posX = GameCanvas.beam[0] + 4096;
        p.posY = GameCanvas.beam[1] + 4096;
        hp = e.attributes[0];
        int playerHp = p.attributes[0];
        GameCanvas.updateBeam();
        assertEquals(hp - Unit.attackTable[6][11][6], e.attributes[0]);
        assertEquals(playerHp, p.attributes[0]);
        CombatTest.ticks(c, GameCanvas.BEAM_TICKS);
        assertEquals(0, GameCanvas.beamTime);
        assertTrue(beamer.attributes != beamerOwn);
        // A destructible of kind 28 shows its damage frame, and 7 ticks after its last hit
        // explodes and goes.
        Unit crate = CombatTest.unit(6, 28, 0);
        int[] crateOwn = crate.attributes;
        crate.useAbility(0, false, false, 0, 0);
        assertEquals(3, crate.sprite.animState);
        while (crate.attributes[0] > 0) {
            crate.useAbility(0, false, false, 0, 0);
        }
        CombatTest.ticks(c, 6);
        assertFalse(crate.hasFlag(0x40000000));
        ScreenBase.clearEffects();
        c.tick();
        assertTrue(crate.attributes != crateOwn);
        assertTrue(CombatTest.effect(ScreenBase.EXPLOSION));
    }

    @Test
    public void theActionKeyBreaksATargetBesideThePlayer() throws Throwable {
        Phone.run(ObjectTest.class, "checkMelee");
    }

    public static void checkMelee() {
        PlayCanvas c = CombatTest.play(1);
        CombatTest.only(null, null);
        Unit target = CombatTest.unit(6, -1, 62);
        CombatTest.place(GameCanvas.curSprite, 2, 1);
        c.tick();
        int kills = GameCanvas.kills;
        int hp = target.attributes[0];
        int fire = c.getKeyCode(Canvas.FIRE);
        c.keyPressed(fire);
        assertEquals(hp - Unit.attackTable[8][9][2], target.attributes[0]);
        for (int i = 0; i < 20 && GameCanvas.kills == kills; i++) {
            c.keyPressed(fire);
            c.tick();
        }
        assertEquals(kills + 1, GameCanvas.kills);
    }

    @Test
    public void eachPickupGroupChangesItsOwnThing() throws Throwable {
        Phone.run(ObjectTest.class, "checkPickups");
    }

    public static void checkPickups() {
        CombatTest.play(2);
        Unit p = GameCanvas.curSprite;
        // Weapons 0 to 5 set the weapon row, abilities 6 to 11 the ability and its cost.
        p.applyPickup(CombatTest.unit(7, 4, 0));
        assertEquals(4, p.attributes[15]);
        assertEquals(Unit.emptyRows[4][2], p.attributes[16]);
        p.applyPickup(CombatTest.unit(7, 10, 0));
        assertEquals(10, GameCanvas.abilityKind);
        assertEquals(Unit.emptyRows[10][4], GameCanvas.abilityCost);
        // Stacked items 12 and 13 count up by the pickup's amount (attributes[3]).
        GameCanvas.repeatKind = -1;
        p.applyPickup(CombatTest.unit(7, 13, 0));
        assertEquals(13, GameCanvas.repeatKind);
        assertEquals(2, GameCanvas.repeatCount);
        // Collectibles (14) count in kills; the last of counterB brings the bonus.
        int score = GameCanvas.score;
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            Unit u = GameCanvas.sprites[i];
            if (u.state == 7 && u.kind == 14) {
                assertEquals(score, GameCanvas.score);
                p.applyPickup(u);
            }
        }
        assertEquals(BitmapFont.counterB, GameCanvas.kills);
        assertEquals(score + 2500, GameCanvas.score);
        assertTrue(GameCanvas.flashing);
    }

    @Test
    public void aTileWallStopsTheWayCracksUnderExplodingShotsAndBreaks() throws Throwable {
        Phone.run(ObjectTest.class, "checkTileWall");
    }

    /** Fires a shot of the kind from the player to the right and waits for its end. */
    private static void shoot(PlayCanvas c, int kind) {
        Unit p = GameCanvas.curSprite;
        Unit s = p.spawn(p.posX, p.posY, Unit.attackTable[8][kind][4], 0, 40960, kind, 0);
        for (int i = 0; i < 30 && !s.hasFlag(0x40000000); i++) {
            c.tick();
        }
    }

    public static void checkTileWall() {
        PlayCanvas c = CombatTest.play(1);
        Unit p = GameCanvas.curSprite;
        CombatTest.only(null, null);
        Unit wall = CombatTest.unit(4, 0, 0);
        int[] wallOwn = wall.attributes;
        int[] tiles = wall.path.clone();
        // The standing wall stops the player walking at it (its segments, attributes[4 ..]).
        CombatTest.place(p, 12, 3);
        walkInto(c, Canvas.RIGHT, wall);
        assertTrue(p.posX + p.bounds[2] < wall.posX);
        assertTrue(p.posX + p.bounds[2] > wall.posX - 1024);
        // A shot that does not explode stops at it and leaves it whole.
        shoot(c, 0);
        assertEquals(30, wall.attributes[0]);
        // An exploding one costs its damage; each tile takes its next id and debris flies.
        ScreenBase.clearEffects();
        shoot(c, 7);
        assertEquals(30 - Unit.attackTable[8][7][2], wall.attributes[0]);
        boolean debris = false;
        for (int k = 2; k < tiles.length; k += 3) {
            int next = BitmapFont.tagValue(tiles[k]);
            assertEquals(next == -1 ? tiles[k] : next, wall.path[k]);
            assertEquals(wall.path[k], BitmapFont.tileOverrides[tiles[k - 1] + tiles[k - 2] * BitmapFont.mapHeight]);
            debris |= next != -1;
        }
        assertTrue(debris);
        assertTrue(CombatTest.effect(ScreenBase.DEBRIS) || CombatTest.effect(ScreenBase.DEBRIS + 1)
                || CombatTest.effect(ScreenBase.DEBRIS + 2) || CombatTest.effect(ScreenBase.DEBRIS + 3));
        // It breaks: 15 points a tile, the count of broken walls, its tiles cleared, a blast.
        int score = GameCanvas.score;
        int broken = GameCanvas.stats[2];
        shoot(c, 7);
        shoot(c, 7);
        c.tick();
        assertEquals(score + 15 * (tiles.length / 3), GameCanvas.score);
        assertEquals(broken + 1, GameCanvas.stats[2]);
        assertTrue(wall.attributes != wallOwn);
        assertTrue(CombatTest.effect(ScreenBase.BLAST));
        for (int k = 2; k < tiles.length; k += 3) {
            assertEquals(-1, BitmapFont.tileOverrides[tiles[k - 1] + tiles[k - 2] * BitmapFont.mapHeight]);
        }
        // Now the way is open.
        int x = p.posX;
        walkInto(c, Canvas.RIGHT, null);
        assertTrue(p.posX > x + 4096);
    }
}
