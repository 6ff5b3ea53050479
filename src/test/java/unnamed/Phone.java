package unnamed;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator, headless, as the phone runs it, and runs test bodies
 * inside the emulator's class loader, where the game's classes and resources live.
 */
public final class Phone {
    private static ClassLoader loader;

    private Phone() {
    }

    public static synchronized ClassLoader boot() throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclasspath",
                    "target/classes" + File.pathSeparator + "target/test-classes", "--rms", "memory",
                    "--resizableDevice", "240", "320", "unnamed.Main", "--propertiesjad", "game.jad"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }

    /** Runs the static method of the test class, as the emulator loaded it. */
    public static void run(Class<?> test, String method) throws Throwable {
        Method m = boot().loadClass(test.getName()).getMethod(method);
        try {
            m.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Inside the emulator: loads a level and closes its opening text, so that it plays. */
    public static void play(PlayCanvas c, int level) {
        c.startLevel(level, true);
        TextScroller.state = 0;
        c.tick();
    }

    /** Inside the emulator: the canvas, with its loop stopped so that a test ticks it alone. */
    public static PlayCanvas canvas() {
        PlayCanvas c = (PlayCanvas) javax.microedition.lcdui.Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        c.running = false;
        return c;
    }
}
