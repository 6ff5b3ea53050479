package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the MIDlet starts the canvas, which loads, loops and shows its menus. */
public class StartTest {
    @Test
    public void startLoadsAndShowsTheSplashThenTheMenu() throws Throwable {
        Phone.run(StartTest.class, "checkStart");
    }

    public static void checkStart() {
        PlayCanvas c = Phone.canvas();
        assertTrue(c.loaded);
        assertNotNull(c.splashImage);
        assertNotNull(MenuCanvas.menuFont);
        assertTrue(c.getFont().measureText("AB".toCharArray(), 0, 2) > 0);
        c.showSplash();
        assertEquals(-7, c.item.getLineCount());
        for (int i = 0; i < PlayCanvas.SPLASH_TICKS; i++) {
            c.tick();
        }
        assertEquals(PlayCanvas.MAIN, c.screenId);
        assertEquals(-2, c.item.getLineCount());
    }

    @Test
    public void keysMoveTheFocusAndPauseResumes() throws Throwable {
        Phone.run(StartTest.class, "checkMenus");
    }

    public static void checkMenus() {
        PlayCanvas c = Phone.canvas();
        c.showMain();
        int down = c.getKeyCode(javax.microedition.lcdui.Canvas.DOWN);
        c.keyPressed(down);
        assertEquals(1, c.item.getCursor());
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        assertEquals(0, c.item.getCursor());
        c.onPause();
        c.resume();
        assertFalse(GameCanvas.paused);
        c.showPause();
        assertEquals(-4, c.item.getLineCount());
        c.keyPressed(down);
        assertEquals("QUIT", new String((char[]) c.footerText));
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        assertEquals("RESUME", new String((char[]) c.footerText));
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        assertEquals(PlayCanvas.PLAY, c.screenId);
        assertFalse(MenuCanvas.paused);
    }

    @Test
    public void everyMenuTypePaints() throws Throwable {
        Phone.run(StartTest.class, "checkPaint");
    }

    /** Lit pixels of the screen after a paint. */
    private static int lit(PlayCanvas c) {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        c.paint(screen.getGraphics());
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xFFFFFF) != 0 ? 1 : 0;
        }
        return n;
    }

    public static void checkPaint() {
        PlayCanvas c = Phone.canvas();
        c.showSplash();
        assertTrue(lit(c) > 0);
        c.showMain();
        assertTrue(lit(c) > 0);
        c.showLevels();
        assertEquals(-5, c.item.getLineCount());
        assertTrue(lit(c) > 0);
        c.showPause();
        assertTrue(lit(c) > 0);
        int[] texts = {-3, -10, -11};
        for (int i = 0; i < texts.length; i++) {
            c.showMessage(texts[i], "GAME OVER", c.scoreLines(), PlayCanvas.MAIN);
            assertTrue(lit(c) > 0);
        }
        c.showLoading();
        assertEquals(-6, c.item.getLineCount());
        assertTrue(lit(c) > 0);
        c.screenId = PlayCanvas.SCORES;
        c.scoreInfo.removeAllElements();
        c.showScoreRows();
        assertEquals(-8, c.item.getLineCount());
        c.addInfo("NO SERVER");
        assertEquals(-9, c.item.getLineCount());
        assertTrue(lit(c) > 0);
        c.showMain();
    }
}
