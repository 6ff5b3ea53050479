/*
 * Checks start-up, menu navigation and painting of the game canvas, with every body running inside
 * the emulator through Phone.run. checkStart looks at loaded resources and at a font whose files
 * are missing, then ticks the splash for SPLASH_TICKS to reach the main menu. checkMenus drives
 * the cursor and the pause keys. checkPaint renders each menu type into a 240 by 320 offscreen
 * image and compares pixels. A screen counts as showing its rows when it differs from the same
 * item built with blank rows, and an image counts as shown when its centre pixel lands at the
 * expected point.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The MIDlet starts the canvas, which loads, loops and shows its menus. */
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
        // A width above zero for two characters shows that the canvas font has its glyph metrics.
        assertTrue(c.getFont().measureText("AB".toCharArray(), 0, 2) > 0);
        // A font whose files are missing is not kept, and asking for it says so.
        BitmapFont.loadFont(new int[] {99}, "/missing");
        try {
            // Font 99 was loaded from a missing path, so building it must throw
            // IllegalArgumentException; reaching fail means it was kept.
            new BitmapFont(99, false);
            fail();
        } catch (IllegalArgumentException e) {
        }
        c.showSplash();
        assertEquals(-7, c.item.getType());
        // Exactly SPLASH_TICKS ticks must be enough to leave the splash for the main menu, an item
        // of type -2.
        for (int i = 0; i < PlayCanvas.SPLASH_TICKS; i++) {
            c.tick();
        }
        assertEquals(PlayCanvas.MAIN, c.screenId);
        assertEquals(-2, c.item.getType());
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
        // Pausing and then resuming must leave GameCanvas.paused false.
        c.onPause();
        c.resume();
        assertFalse(GameCanvas.paused);
        c.showPause();
        assertEquals(-4, c.item.getType());
        c.keyPressed(down);
        // On the pause menu the footer follows the cursor: row 1 shows QUIT and row 0 shows
        // RESUME.
        assertEquals("QUIT", new String((char[]) c.footerText));
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        assertEquals("RESUME", new String((char[]) c.footerText));
        // FIRE on RESUME must return to play and clear MenuCanvas.paused.
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        assertEquals(PlayCanvas.PLAY, c.screenId);
        assertFalse(MenuCanvas.paused);
    }

    @Test
    public void everyMenuTypePaintsWhatItHolds() throws Throwable {
        Phone.run(StartTest.class, "checkPaint");
    }

    /** The screen after a paint. */
    private static int[] paint(PlayCanvas c) {
        // The pixels come back row by row, so the pixel at (x, y) sits at index y * 240 + x.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        c.paint(screen.getGraphics());
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** A screen of the type shows its rows: it differs from the same screen with blank rows. */
    private static void assertShowsRows(PlayCanvas c, int type, String[] rows, String[] options) {
        // Each blank row is a single space, so the row count and layout match and only the text
        // differs.
        String[] blank = new String[rows.length];
        java.util.Arrays.fill(blank, " ");
        c.show(c.screenId, c.makeItem(type, blank, options));
        int[] without = paint(c);
        c.show(c.screenId, c.makeItem(type, rows, options));
        assertEquals(type, c.item.getType());
        assertFalse("type " + type, java.util.Arrays.equals(without, paint(c)));
    }

    /** The image's centre pixel stands at the screen's (x, y). */
    private static void assertShowsImage(PlayCanvas c, javax.microedition.lcdui.Image image, int x, int y) {
        int[] centre = new int[1];
        // The centre is found by integer halving; for a 50 by 31 image it is pixel (25, 15).
        image.getRGB(centre, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        assertEquals(centre[0], paint(c)[y * 240 + x]);
    }

    public static void checkPaint() {
        PlayCanvas c = Phone.canvas();
        // Painting takes no new hold on the header image, so a level load cannot drop it.
        byte held = ImageCache.refCounts[3];
        c.showSplash();
        assertShowsImage(c, c.splashImage, 120, 160);
        c.showMain();
        assertShowsRows(c, -2, PlayCanvas.MAIN_ROWS, null);
        c.showPause();
        assertShowsRows(c, -4, PlayCanvas.PAUSE_ROWS, null);
        c.showLevels();
        assertShowsRows(c, -5, new String[] {"1", "2"}, null);
        int[] messageTypes = {-3, -10, -11};
        for (int i = 0; i < messageTypes.length; i++) {
            // Each message type is built with an empty text and the score lines as options, then
            // checked with a GAME OVER row.
            c.showMessage(messageTypes[i], "", null, PlayCanvas.MAIN);
            assertShowsRows(c, messageTypes[i], new String[] {"GAME OVER"}, c.scoreLines());
        }
        // The text screen's BACK label stands whole on the screen: it shows left of where OK starts.
        int[] shown = paint(c);
        c.screenId = PlayCanvas.LOADING;
        int[] hidden = paint(c);
        // okX is 240 minus the width of the primary label; a 30-pixel label gives 210.
        int okX = 240 - c.getFont().measureText(c.getPrimaryLabel(), 0, c.getPrimaryLabel().length);
        boolean whole = false;
        // Only the first 300 rows are compared; one differing pixel left of okX is enough.
        for (int i = 0; i < 240 * 300; i++) {
            whole |= shown[i] != hidden[i] && i % 240 < okX;
        }
        assertTrue(whole);
        c.showLoading();
        assertEquals(-6, c.item.getType());
        // The header image is centred across the 240-pixel width and drawn from the top, so its
        // centre sits at x 120 and half its height.
        assertShowsImage(c, c.headerImage, 120, c.headerImage.getHeight() / 2);
        c.screenId = PlayCanvas.SCORES;
        // With scoreInfo empty, showScoreRows builds a type -8 item; after addInfo the same rows
        // must show as type -9.
        c.scoreInfo.removeAllElements();
        c.showScoreRows();
        assertShowsRows(c, -8, new String[] {"1 player 700"}, null);
        c.addInfo("NO SERVER");
        assertEquals(-9, c.item.getType());
        assertShowsRows(c, -9, new String[] {"1 player 700"}, null);
        c.showMain();
        assertEquals(held, ImageCache.refCounts[3]);
    }
}
