package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen and view figures shared by the drawing code. The canvas sets the screen size once; the
 * play view lies under the 20-pixel top bar that BitmapFont.drawMap leaves, and the figures in
 * world units are those pixels shifted left by 8, as positions are kept.
 */
public final class ScreenConfig {
    public static final int TOP_BAR = 20;

    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenHeight;
    public static int sidePanelWidth;
    /** The play view on the screen, as Unit.updateActive compares sprites with it. */
    public static int viewX;
    public static int viewY;
    public static int viewW;
    public static int viewH;
    /** The play view in world units, and half of it: the camera stands at the view's centre. */
    public static int viewWidth;
    public static int viewHeight;
    public static int marginX;
    public static int marginY;
    /** Frames drawn since the start. */
    public static int frameCount;
    /** Bit 0 is the blink phase that hides sprites with render flag 2 every other stretch. */
    public static int flags;

    /** Works the view figures out again from the screen size, after a load. */
    public static void refresh() {
        halfScreenHeight = screenHeight >> 1;
        sidePanelWidth = screenWidth >> 1;
        viewX = 0;
        viewY = TOP_BAR;
        viewW = screenWidth;
        viewH = screenHeight - TOP_BAR;
        viewWidth = viewW << 8;
        viewHeight = viewH << 8;
        marginX = viewWidth >> 1;
        marginY = viewHeight >> 1;
    }

    /** Counts a frame and turns the blink phase every four frames. */
    public static void nextFrame() {
        frameCount++;
        flags = (frameCount & 4) != 0 ? flags | 1 : flags & ~1;
    }

    /** How many images the cache held when imagesChanged last looked. */
    private static int imagesHeld;

    /**
     * Images may have been loaded or let go. Only when the cache holds another number of them than
     * before is a collection asked for, so that what it let go, and the buffers a load decoded
     * into, are freed; a call that only took one more hold on a cached image costs nothing.
     */
    public static void imagesChanged() {
        int held = 0;
        for (int i = 0; i < ImageCache.images.length; i++) {
            held += ImageCache.images[i] != null ? 1 : 0;
        }
        if (held != imagesHeld) {
            imagesHeld = held;
            System.gc();
        }
    }

    /**
     * Puts the graphics on the play view under the top bar, with no translation: units stand 20
     * pixels lower in the world than on the map (loadLevel adds 5120 to their y), so
     * BitmapFont.screenRow gives their place on the screen as it is.
     */
    public static void apply(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, TOP_BAR, viewW, viewH);
    }
}
