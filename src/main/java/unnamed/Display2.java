package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Fixed steps of the game's aiming, and the phone's vibration.
 */
public final class Display2 {
    /** One aim step along x and y when a unit has no target: a tile, in world units. */
    public static final int stepX = 16 << 8;
    public static final int stepY = 16 << 8;
    /** The drop of a shot placed at an aim point: half a tile, in world units. */
    public static final int pad = 8 << 8;

    /** Vibrates the phone for the given milliseconds. */
    public static void pauseFor(int ms) {
        Display.getDisplay(GameMidlet.getInstance()).vibrate(ms);
    }
}
