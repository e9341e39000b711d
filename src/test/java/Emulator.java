import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator once with JobsMIDlet and the game on its app class path, then runs test code
 * inside it: the game's resources load only through the emulator's MIDlet class loader.
 */
public class Emulator {
    private static ClassLoader loader;

    /** Runs the static no-argument method of a class loaded by the MIDlet class loader. */
    public static Object run(String className, String method) throws Throwable {
        try {
            return midletLoader().loadClass(className).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static synchronized ClassLoader midletLoader() {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            // No test reaches the gateway address in the code: a test that runs the score server
            // points the gateway at it; any other request is refused on this machine.
            System.setProperty("gateway", "http://127.0.0.1:9");
            String dir = System.getProperty("build.dir", "target");
            Headless.main(new String[] {"--rms", "memory", "--appclasspath",
                dir + "/classes:" + dir + "/data:" + dir + "/test-classes", "JobsMIDlet"});
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return loader;
    }
}
