package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless mode in this JVM and presses keys through the
 * emulator's own event queue, the way a player's keys reach the canvas.
 */
final class Emulator {
    // Key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    /** Starts a new GameMidlet and returns its canvas, on the splash screen. */
    static MainCanvas start() {
        Displayable before = current();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "src.GameMidlet"});
        waitFor(() -> current() instanceof MainCanvas && current() != before);
        return (MainCanvas) current();
    }

    static Displayable current() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the game and leaves the splash with a key, once the prompt shows. */
    static MainCanvas mainMenu() {
        MainCanvas game = start();
        waitFor(() -> game.timer >= 80);
        press(SELECT);
        waitFor(() -> game.state == 1);
        return game;
    }

    /** Chooses new game on the main menu and waits for map 1. */
    static MainCanvas newGame() {
        MainCanvas game = mainMenu();
        press(SELECT);
        waitFor(() -> game.state == 3 && !game.transitioning && game.mapId == 1);
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A short press: held over a few frames, then released. */
    static void press(int keyCode) {
        hold(keyCode, 100);
        pause(60);
    }

    static void hold(int keyCode, int millis) {
        display().keyPressed(keyCode);
        pause(millis);
        display().keyReleased(keyCode);
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("the game did not get there in 10 s");
            }
            pause(20);
        }
    }
}
