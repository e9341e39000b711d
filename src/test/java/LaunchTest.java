import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Job 1. One game per class: the launch runs first and the exit from the prompt last (by name).
 * What belongs to the emulator itself (the device's screen, MIDlet contexts) is handled here, on
 * its side of the class loaders.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {
    @Test
    public void logosMusicQuestionAndMainMenu() throws Throwable {
        Emulator.run("LaunchJobs", "logosMusicQuestionAndMainMenu");
    }

    @Test
    public void sidewaysScreenAsksToTurnUpright() throws Throwable {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        int w = display.getFullWidth();
        int h = display.getFullHeight();
        turn(display, Math.max(w, h), Math.min(w, h));
        String sideways = (String) Emulator.run("LaunchJobs", "shown");
        turn(display, w, h);
        String upright = (String) Emulator.run("LaunchJobs", "shown");
        assertTrue(sideways, Play.shows(sideways, "\u5c06\u5c4f\u5e55\u7ad6\u7f6e"));
        assertTrue(upright, !Play.shows(upright, "\u5c06\u5c4f\u5e55\u7ad6\u7f6e"));
    }

    @Test
    public void trialCheckStopsStartApp() throws Throwable {
        // The trial MIDlet is a launch of its own: it must not take over the running game's context.
        MIDletContext running = MIDletBridge.getMIDletContext();
        MIDletBridge.setThreadMIDletContext(null);
        try {
            Emulator.run("LaunchJobs", "trialCheckStopsStartApp");
        } finally {
            MIDletBridge.setThreadMIDletContext(running);
        }
    }

    @Test
    public void whenHiddenAsksToReturnToGame() throws Throwable {
        MIDlet ended = (MIDlet) Emulator.run("LaunchJobs", "whenHiddenAsksToReturnToGame");
        assertNull(MIDletBridge.getMIDletContext(ended));
    }

    /** Turns the device's screen as MicroEmulator does when its window is resized. */
    private static void turn(DeviceDisplayImpl display, int w, int h) {
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        display.setDisplayPaintable(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }
}
