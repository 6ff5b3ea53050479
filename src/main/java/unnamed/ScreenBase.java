package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The effects that live over the map for a few frames (muzzle flashes, tracers, impacts, debris,
 * explosions), each drawn by a ShapeEffects procedure, and the sounds of the game.
 */
public final class ScreenBase {
    public static final int MAX_EFFECTS = 48;

    /** Effect ids that the game code asks for, beside the shot effects 73 and 76 to 81. */
    public static final int EXPLOSION = 74;
    public static final int BLAST = 75;
    public static final int SPARKLE = 82;
    /** Debris of a tile wall: one id for each of the four tile kinds that tagKind gives. */
    public static final int DEBRIS = 90;

    public static final int[] DEBRIS_COLOURS = {0x808080, 0xA06030, 0x606060, 0xC0C0C0};

    public static final int[] effectIds = new int[MAX_EFFECTS];
    public static final int[] effectLayers = new int[MAX_EFFECTS];
    public static final int[] effectX = new int[MAX_EFFECTS];
    public static final int[] effectY = new int[MAX_EFFECTS];
    public static final int[] effectAngles = new int[MAX_EFFECTS];
    public static final int[] effectAges = new int[MAX_EFFECTS];
    /** Counts the effects ever added, so an old handle never removes the slot's next effect. */
    public static final int[] effectSerials = new int[MAX_EFFECTS];
    public static int serial;

    /**
     * Starts effect id at the world point (x, y), turned by angle degrees, on the given layer (1
     * under the units, 3 over them). Returns its handle for removeEffect, or -1 when all slots are
     * taken.
     */
    public static int addEffect(int id, int layer, int x, int y, int angle) {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (effectIds[i] == 0) {
                effectIds[i] = id;
                effectLayers[i] = layer;
                effectX[i] = x;
                effectY[i] = y;
                effectAngles[i] = angle;
                effectAges[i] = 0;
                effectSerials[i] = ++serial;
                return (serial << 8) | i;
            }
        }
        return -1;
    }

    public static void removeEffect(int handle) {
        if (handle < 0) {
            return;
        }
        int i = handle & 0xFF;
        if (i < MAX_EFFECTS && effectSerials[i] == handle >>> 8) {
            effectIds[i] = 0;
        }
    }

    public static void clearEffects() {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            effectIds[i] = 0;
        }
    }

    /**
     * How many frames an effect lives; a tracer lives as long as a shot flies its range, or until
     * its shot (kinds 0 and 1) removes it.
     */
    public static int lifeOf(int id) {
        switch (id) {
            case 73:
            case 76:
            case 77:
                return 3;
            case 78:
            case 81:
                return 30;
            case SPARKLE:
                return 8;
            case BLAST:
                return 16;
            default:
                return 10;
        }
    }

    /** Ages every effect by one frame, moves the debris and drops the effects whose time is up. */
    public static void update() {
        ShapeEffects.time++;
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (effectIds[i] != 0) {
                if (effectIds[i] >= DEBRIS) {
                    effectX[i] -= ImageCache.cos(effectAngles[i] + 45) << 1;
                    effectY[i] -= ImageCache.sin(effectAngles[i] + 45) << 1;
                }
                if (++effectAges[i] >= lifeOf(effectIds[i])) {
                    effectIds[i] = 0;
                }
            }
        }
    }

    /** Draws the effects of one layer at their place on the screen. */
    public static void draw(Graphics g, int layer) {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (effectIds[i] == 0 || effectLayers[i] != layer) {
                continue;
            }
            int x = BitmapFont.screenCol(effectX[i]);
            int y = BitmapFont.screenRow(effectY[i]);
            int age = effectAges[i];
            int angle = effectAngles[i];
            // ImageCache.cos is the negated cosine, so the x step takes its sign back.
            int dx = -ImageCache.cos(angle) * 6 >> 8;
            int dy = -ImageCache.sin(angle) * 6 >> 8;
            ShapeEffects.seed = i;
            ScreenConfig.apply(g);
            switch (effectIds[i]) {
                case 73:
                    ShapeEffects.drawZigzag(g, x, y, 3 - age, 0xFFFFFF);
                    break;
                case 76:
                    ShapeEffects.drawFlare(g, x + dx, y + dy, dx, dy, dx >> 1, dy >> 1, 2, 0xFFFF00, 0xFFFFFF);
                    break;
                case 77:
                    ShapeEffects.drawStarBurst(g, x, y, 2, 3 - age, 0xFFFFFF, 0xFFFF00, 0xFF8000);
                    break;
                case 78:
                case 81:
                    // A tracer flies 4 pixels a frame, as a shot of speed 1024 does, over its
                    // 120-pixel range.
                    ShapeEffects.drawSpark(g, x + dx * age * 2 / 3, y + dy * age * 2 / 3, 3, 0xFFFF00, 0xFF8000);
                    break;
                case 79:
                    ShapeEffects.drawOrbit(g, x, y, age, lifeOf(79), 8, 8, angle, 0xFFAA00);
                    break;
                case EXPLOSION:
                    ShapeEffects.drawStarBurst(g, x, y, 3, 2 + age / 2, 0xFF0000, 0xFF8000, 0xFFFF00);
                    break;
                case BLAST:
                    ShapeEffects.drawOrbit(g, x, y, age, lifeOf(BLAST), 24, 16, angle, 0xFF4000);
                    ShapeEffects.drawStarBurst(g, x, y, 4, 3 + age / 3, 0xFF0000, 0xFF8000, 0xFFFF00);
                    break;
                case DEBRIS:
                case DEBRIS + 1:
                case DEBRIS + 2:
                case DEBRIS + 3:
                    ShapeEffects.drawZigzag(g, x, y, 3, DEBRIS_COLOURS[effectIds[i] - DEBRIS]);
                    break;
                case SPARKLE:
                    ShapeEffects.drawSpark(g, x, y, 4 + age, 0xFFFFFF, 0x00FFFF);
                    break;
                default:
                    ShapeEffects.drawRay(g, x, y, dx * age, dy * age, 1, 0xFFFFFF);
                    break;
            }
        }
    }

    /**
     * Plays a note (MIDI number) for duration milliseconds at volume 0 to 100. The channel is the
     * caller's grouping of its sounds: MIDP mixes tones, so each is simply started.
     */
    public static void playSound(int note, int channel, int volume, int duration) {
        try {
            Manager.playTone(note, duration, volume);
        } catch (MediaException e) {
            // A phone without a tone generator stays silent.
        } catch (IllegalArgumentException e) {
            // A note or volume outside the device's range stays silent.
        }
    }
}
