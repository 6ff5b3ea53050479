/*
 * Loads level 1 through Phone.play and checks the state the load builds. It then moves the player,
 * by a held key and by setting posX, against the walls and the camera. Last, it draws the map with
 * the camera at its right end and compares each whole cell on the screen with its tile in the
 * tileset. Positions are in world units: a 16-pixel cell is 4096 units (col << 12), and units
 * stand 5120 units, the 20-pixel bar, lower than the map.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A level from the pack, the map under the top bar, the player's moves. */
public class LevelTest {
    @Test
    public void levelHoldsWhatItsBytesDescribe() throws Throwable {
        Phone.run(LevelTest.class, "checkLoad");
    }

    public static void checkLoad() {
        PlayCanvas c = Phone.canvas();
        Phone.play(c, 1);
        assertEquals(PlayCanvas.PLAY, c.screenId);
        assertEquals(2, GameCanvas.phase);
        assertEquals(21, BitmapFont.wallCount);
        assertEquals(2, BitmapFont.wallCount2);
        assertEquals(2, BitmapFont.pairCount);
        assertTrue(BitmapFont.hasPair(13, 10));
        assertEquals(7, GameCanvas.blipCount);
        assertNotNull(GameCanvas.player);
        assertNotNull(GameCanvas.exit);
        assertEquals(4, BitmapFont.counterA);
        assertEquals(20, BitmapFont.mapWidth);
        assertNotNull(BitmapFont.tilesetImage);
        Unit p = GameCanvas.curSprite;
        assertTrue(p.flagged);
        assertEquals(0, p.state);
        assertNotNull(GameCanvas.findByMask(65536));
        int walls = 0;
        // Each state-4 unit keeps its column, row and tile in path[0], path[1] and path[2];
        // tileOverrides is column-major, so with map height h, cell (col 2, row 3) is entry 3 +
        // 2h.
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i].state == 4) {
                walls++;
                // A standing tile wall shows its tiles over the floor of the map.
                int[] path = GameCanvas.sprites[i].path;
                assertEquals(path[2], BitmapFont.tileOverrides[path[1] + path[0] * BitmapFont.mapHeight]);
            }
        }
        assertEquals(1, walls);
        // The player's unit is in view, so it is drawn.
        c.tickLevel();
        assertTrue(p.active);
    }

    @Test
    public void directionKeysMoveThePlayerAndWallsStopIt() throws Throwable {
        Phone.run(LevelTest.class, "checkMove");
    }

    public static void checkMove() {
        PlayCanvas c = Phone.canvas();
        Phone.play(c, 1);
        GameCanvas.immune = true;
        try {
            Unit p = GameCanvas.curSprite;
            // Row 7 is open to the left border wall at x = 1 tile.
            p.posX = 4 << 12;
            p.posY = (7 << 12) + 5120;
            int left = c.getKeyCode(Canvas.LEFT);
            c.keyPressed(left);
            for (int i = 0; i < 60; i++) {
                c.tickLevel();
            }
            // edge is the left side of the player's box; it must stop on or right of the wall's
            // side at 1 << 12, and less than 1024 units (4 px) past it.
            int edge = p.posX + p.bounds[0] - p.bounds[2];
            assertTrue(p.posX < 4 << 12);
            assertTrue(edge >= 1 << 12);
            assertTrue(edge < (1 << 12) + 1024);
            // Releasing LEFT zeroes attributes[4], so the next tick leaves posX unchanged.
            c.keyReleased(left);
            assertEquals(0, p.attributes[4]);
            int x = p.posX;
            c.tickLevel();
            assertEquals(x, p.posX);
            // The camera follows the player across the map.
            int camX = BitmapFont.camX;
            p.posX = 16 << 12;
            c.tickLevel();
            assertTrue(BitmapFont.camX > camX);
        } finally {
            GameCanvas.immune = false;
        }
    }

    @Test
    public void mapShowsItsOwnTilesAtTheRightEnd() throws Throwable {
        Phone.run(LevelTest.class, "checkRightEnd");
    }

    public static void checkRightEnd() {
        PlayCanvas c = Phone.canvas();
        Phone.play(c, 1);
        GameCanvas.immune = true;
        try {
            // The player stands at the right end; the camera follows it there, tick by tick.
            Unit p = GameCanvas.curSprite;
            // camX starts at -1 so the loop runs at least once; posX is set to column 19 on every
            // tick, and the loop stops when camX has not moved between two ticks.
            int camX = -1;
            for (int i = 0; i < 200 && camX != BitmapFont.camX; i++) {
                camX = BitmapFont.camX;
                p.posX = 19 << 12;
                c.tickLevel();
            }
            assertEquals(BitmapFont.boundsMaxX, BitmapFont.camX);
        } finally {
            GameCanvas.immune = false;
        }
        Image screen = Image.createImage(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        BitmapFont.drawMap(screen.getGraphics());
        // left and top are the map pixel at the screen's top-left corner. top takes off TOP_BAR
        // because drawMap leaves the bar free, so map row r lands at screen y r * 16 - top. For
        // example, if camY - marginY is 0, top is -20 and row 0 lands at y 20.
        int left = (BitmapFont.camX - ScreenConfig.marginX) >> 8;
        int top = ((BitmapFont.camY - ScreenConfig.marginY) >> 8) - ScreenConfig.TOP_BAR;
        int[] shown = new int[256];
        int[] tile = new int[256];
        int cells = 0;
        for (int col = 0; col < BitmapFont.mapWidth; col++) {
            for (int row = 0; row < BitmapFont.mapHeight; row++) {
                int x = col * 16 - left;
                int y = row * 16 - top;
                // Cells cut by a screen edge or lying under the top bar are skipped; only whole
                // cells are compared.
                if (x < 0 || y < ScreenConfig.TOP_BAR || x + 16 > ScreenConfig.screenWidth || y + 16 > ScreenConfig.screenHeight) {
                    continue;
                }
                // An override other than -1 replaces the map's own tile. The tileset holds
                // tilesetCols tiles of 16 px in each row, so tile id 7 with 4 columns lies at x
                // 48, y 16.
                int id = BitmapFont.tileIds[row + col * BitmapFont.mapHeight];
                if (BitmapFont.tileOverrides[row + col * BitmapFont.mapHeight] != -1) {
                    id = BitmapFont.tileOverrides[row + col * BitmapFont.mapHeight];
                }
                screen.getRGB(shown, 0, 16, x, y, 16, 16);
                BitmapFont.tilesetImage.getRGB(tile, 0, 16, id % BitmapFont.tilesetCols * 16,
                        id / BitmapFont.tilesetCols * 16, 16, 16);
                assertArrayEquals("cell " + col + "," + row, tile, shown);
                cells++;
            }
        }
        // At least 195 whole cells (13 by 15) must have matched.
        assertTrue(cells >= 13 * 15);
    }
}
