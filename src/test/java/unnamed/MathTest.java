/*
 * Checks the fixed-point math helpers on ImageCache: a table-driven sine and cosine scaled so that
 * 90 degrees gives 256, an approximate distance, and segment intersection that returns the
 * crossing point or null.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The math that shots, effects and shapes rest on. */
public class MathTest {
    @Test
    public void sineTableServesEveryQuadrant() {
        assertEquals(0, ImageCache.sin(0));
        // sin(30) gives 128, half of the 256 that sin(90) gives, so 256 stands for 1.0 in this
        // table.
        assertEquals(128, ImageCache.sin(30));
        assertEquals(256, ImageCache.sin(90));
        assertEquals(128, ImageCache.sin(150));
        // 270 and -30 check the negative half of the wave and negative angles.
        assertEquals(-256, ImageCache.sin(270));
        assertEquals(-128, ImageCache.sin(-30));
        // cos is sin(angle - 90): a turned shot is rebuilt from it with the angle plus 180.
        assertEquals(ImageCache.sin(-90), ImageCache.cos(0));
    }

    @Test
    public void distanceIsCloseToEuclidean() {
        // A 3-4-5 triangle scaled by 1000; the result only has to land within 200 of 5000, so an
        // approximation passes.
        assertTrue(Math.abs(ImageCache.distance(3000, 4000) - 5000) < 200);
        // Flipping both signs must not change the result.
        assertEquals(ImageCache.distance(-300, 400), ImageCache.distance(300, -400));
    }

    @Test
    public void segmentsCrossOrMiss() {
        int[] hit = ImageCache.lineIntersection(0, 0, 2560, 0, 1280, -1280, 1280, 1280);
        assertArrayEquals(new int[] {1280, 0}, hit);
        // The second segment runs from y 256 to 1280, so it never reaches y 0 and null comes back.
        assertNull(ImageCache.lineIntersection(0, 0, 2560, 0, 1280, 256, 1280, 1280));
    }
}
