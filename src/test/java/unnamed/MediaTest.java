/*
 * Checks images that ImageCache builds, and the tones and vibration that reach the emulated phone.
 * Every test body runs inside the emulator's class loader through Phone.run, so checkImages and
 * playSounds work on the game classes loaded there. The sound test puts ToneSpy in place of the
 * emulator's static tone player and wraps the current Device in a proxy that records vibrate
 * arguments. It then runs playSounds and restores both in a finally block before checking the
 * recorded notes and vibrations.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.midp.media.audio.PCTone;

/** Images as the cache builds them, tones and vibration as the phone gets them. */
public class MediaTest {
    @Test
    public void paletteSwapAndMirror() throws Throwable {
        Phone.run(MediaTest.class, "checkImages");
    }

    private static int[] row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        // Copies one row of pixels, a full image width long, starting at column 0 of row y.
        image.getRGB(rgb, 0, image.getWidth(), 0, y, image.getWidth(), 1);
        return rgb;
    }

    public static void checkImages() {
        // The canvas is taken first so that its loop is stopped before the images are built.
        Phone.canvas();
        // Images 10 and 18 share one file; 10 takes palette 1, 18 keeps the file's own.
        Image swapped = ImageCache.getImage(10);
        Image plain = ImageCache.getImage(18);
        assertEquals(plain.getWidth(), swapped.getWidth());
        boolean differs = false;
        int[] a = row(swapped, 8);
        int[] b = row(plain, 8);
        // One differing pixel in row 8 is enough to show that the palette was applied.
        for (int x = 0; x < a.length; x++) {
            differs |= a[x] != b[x];
        }
        assertTrue(differs);
        Image body = ImageCache.getImage(21);
        Image mirror = ImageCache.getFlippedImage(21);
        assertNotNull(mirror);
        // Every pixel must equal the one at the mirrored column; with a width of 10, column 0
        // matches column 9.
        for (int y = 0; y < body.getHeight(); y++) {
            int[] left = row(body, y);
            int[] right = row(mirror, y);
            for (int x = 0; x < left.length; x++) {
                assertEquals(left[x], right[left.length - 1 - x]);
            }
        }
        // The flipped image must also be registered in the cache, so that indexOf finds it.
        assertTrue(ImageCache.indexOf(mirror) >= 0);
    }

    /** Counts the tones that reach the phone's tone player. */
    public static final class ToneSpy extends PCTone {
        /**
         * Holds each note in play order in place of sounding it; the test reads entries 0 and 1.
         */
        public final Vector notes = new Vector();

        public void play(double note, double duration, double volume) {
            notes.addElement(new Double(note));
        }
    }

    @Test
    public void tonesAndVibrationReachThePhone() throws Throwable {
        Phone.boot();
        // The phone's tone player and device are shared with the emulator's loader: spy on both.
        Field field = Manager.class.getDeclaredField("pcTone");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> unsafeClass = unsafe.getClass();
        // The static field's base and offset let putObject write the spy straight into pcTone,
        // rather than going through Field.set.
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        long offset = ((Long) unsafeClass.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field)).longValue();
        Method put = unsafeClass.getMethod("putObject", Object.class, long.class, Object.class);
        field.setAccessible(true);
        // The real player is kept so that the finally block can put it back.
        Object real = field.get(null);
        ToneSpy spy = new ToneSpy();
        put.invoke(unsafe, base, offset, spy);
        final Vector vibrations = new Vector();
        final Device device = DeviceFactory.getDevice();
        // The proxy logs the first argument of each vibrate call and forwards every call, vibrate
        // included, to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations.addElement(args[0]);
                        }
                        return m.invoke(device, args);
                    }
                }));
        try {
            Phone.run(MediaTest.class, "playSounds");
        } finally {
            // Restoring in finally leaves later tests with the real player and device even when
            // playSounds fails.
            put.invoke(unsafe, base, offset, real);
            DeviceFactory.setDevice(device);
        }
        // The level's start plays its tone (75); the broken wall its own (71) and a 700 ms vibration.
        assertEquals(2, spy.notes.size());
        assertEquals(75.0, ((Double) spy.notes.elementAt(0)).doubleValue(), 0);
        assertEquals(71.0, ((Double) spy.notes.elementAt(1)).doubleValue(), 0);
        assertEquals(1, vibrations.size());
        assertEquals(new Integer(700), vibrations.elementAt(0));
    }

    /** Inside the emulator: a level starts, and its state-4 tile wall breaks. */
    public static void playSounds() {
        Phone.play(Phone.canvas(), 1);
        // Each sprite in state 4 is acted on with -1; the assertions expect exactly one broken
        // wall's tone and vibration from this.
        for (int i = 0; i < GameCanvas.spriteCount; i++) {
            if (GameCanvas.sprites[i].state == 4) {
                GameCanvas.sprites[i].act(-1);
            }
        }
    }
}
