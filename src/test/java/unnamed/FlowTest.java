/*
 * Drives a PlayCanvas through the game's flow around play: the message box that startLevel opens,
 * a win by destroying every target of kind 31 or 32, the exit unit found by mask 65536, and the
 * player's death. Each check runs through Phone.run and reads the static state shared by
 * GameCanvas, TextScroller and BitmapFont, so each one first builds a fresh canvas and level. The
 * end of a level or a game is followed tick by tick: a flag or nextPhase is set, one tick moves
 * the phase, END_TICKS ticks bring the MESSAGE screen, and FIRE leaves it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The opening message box, the end of a level and of a game. */
public class FlowTest {

    /**
     * A fresh 240 by 320 image to paint into, so paint runs without a device screen.
     */
    private static Graphics screen() {
        return Image.createImage(240, 320).getGraphics();
    }

    private static void ticks(PlayCanvas c, int n) {
        for (int i = 0; i < n; i++) {
            c.tick();
        }
    }

    @Test
    public void openingTextShowsPageByPageAndCloses() throws Throwable {
        Phone.run(FlowTest.class, "checkMessageBox");
    }

    public static void checkMessageBox() {
        PlayCanvas c = Phone.canvas();
        c.startLevel(1, true);
        assertEquals(8, GameCanvas.phase);
        Graphics g = screen();
        int fire = c.getKeyCode(Canvas.FIRE);
        int presses = 0;
        int pages = 0;
        // The loop ends once phase leaves 8 or after 600 ticks; FIRE is pressed only while
        // TextScroller.state is 5, and at most once every 20 ticks.
        for (int i = 0; i < 600 && GameCanvas.phase == 8; i++) {
            c.tick();
            c.paint(g);
            if (TextScroller.pageFull) {
                pages++;
            }
            if (TextScroller.state == 5 && i % 20 == 19) {
                c.keyPressed(fire);
                presses++;
            }
        }
        assertEquals(2, GameCanvas.phase);
        assertTrue(pages > 0);
        assertTrue(presses >= 2);
        assertEquals(null, TextScroller.text);
    }

    @Test
    public void destroyingAllTargetsWinsAndTheNextLevelLoads() throws Throwable {
        Phone.run(FlowTest.class, "checkTargets");
    }

    public static void checkTargets() {
        PlayCanvas c = Phone.canvas();
        c.startGame();
        ticks(c, 2);
        // Forcing state 0 here takes the place of paging through the opening text as
        // checkMessageBox does.
        TextScroller.state = 0;
        c.tick();
        int score = GameCanvas.score;
        // gameOver is asserted false before each target is destroyed, so the win must come only
        // with the last one.
        for (int i = GameCanvas.spriteCount - 1; i >= 0; i--) {
            Unit u = GameCanvas.sprites[i];
            if (u.state == 6 && (u.kind == 31 || u.kind == 32)) {
                assertFalse(GameCanvas.gameOver);
                // A target is destroyed where the player sees it.
                u.active = true;
                u.act(-1);
            }
        }
        // After the win, kills equals counterA, endReason is 21 and the score has grown by at
        // least 5000.
        assertEquals(BitmapFont.counterA, GameCanvas.kills);
        assertTrue(GameCanvas.gameOver);
        assertEquals(21, GameCanvas.endReason);
        assertTrue(GameCanvas.score >= score + 5000);
        c.tick();
        assertEquals(5, GameCanvas.phase);
        ticks(c, PlayCanvas.END_TICKS);
        assertEquals(PlayCanvas.MESSAGE, c.screenId);
        assertEquals(-10, c.item.getType());
        // FIRE on this message leads to LOADING, and two ticks later level 2 is being played.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        assertEquals(PlayCanvas.LOADING, c.screenId);
        assertEquals(-6, c.item.getType());
        ticks(c, 2);
        assertEquals(PlayCanvas.PLAY, c.screenId);
        assertEquals(2, c.level);
        assertEquals(5, BitmapFont.counterB);
    }

    @Test
    public void theExitCompletesOnlyWhenNoUnitHoldsMask32768() throws Throwable {
        Phone.run(FlowTest.class, "checkExit");
    }

    public static void checkExit() {
        PlayCanvas c = Phone.canvas();
        Phone.play(c, 1);
        Unit exit = GameCanvas.findByMask(65536);
        assertNotNull(exit);
        // While sprites[1] holds mask 32768, act on the exit must leave levelDone false.
        Unit keeper = GameCanvas.sprites[1];
        keeper.setMask(32768);
        exit.act(-1);
        assertFalse(GameCanvas.levelDone);
        keeper.clearMask(32768);
        // The level is loaded again, so the second act starts from a fresh level.
        Phone.play(c, 1);
        GameCanvas.findByMask(65536).act(-1);
        assertTrue(GameCanvas.levelDone);
    }

    @Test
    public void thePlayersDeathEndsInGameOverAndTheMenu() throws Throwable {
        Phone.run(FlowTest.class, "checkDeath");
    }

    public static void checkDeath() {
        PlayCanvas c = Phone.canvas();
        Phone.play(c, 1);
        // The mortar (weapon row 11) with mask 16 goes on without a target once the player is dead.
        CombatTest.enemy(17).setMask(16);
        // Releasing the player sets nextPhase to 6 and a cursor image; the next tick makes 6 the
        // phase.
        GameCanvas.curSprite.releaseSelection();
        assertEquals(6, GameCanvas.nextPhase);
        assertNotNull(GameCanvas.cursorImage);
        c.tick();
        assertEquals(6, GameCanvas.phase);
        c.paint(screen());
        ticks(c, PlayCanvas.END_TICKS);
        assertEquals(PlayCanvas.MESSAGE, c.screenId);
        assertEquals(-11, c.item.getType());
        // After a death, FIRE on the message leads to MAIN, not to LOADING as it does after a win.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        assertEquals(PlayCanvas.MAIN, c.screenId);
    }
}
