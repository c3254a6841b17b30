package unnamed;

import static org.junit.Assert.assertEquals;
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
        // A phone starts each MIDlet in a fresh VM: the images that the canvas keeps in statics
        // must not carry over from an earlier start in this JVM.
        MainCanvas.iconImage = null;
        MainCanvas.numberImage = null;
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
        // Released before the load ends, so the press does not also page the opening dialog.
        hold(SELECT, 20);
        waitFor(() -> game.state == 3 && !game.transitioning && game.mapId == 1);
        return game;
    }

    /** Pages through the dialog showing with select until it closes or another one follows. */
    static void closeDialog(MainCanvas game) {
        String text = game.dialogText;
        for (int i = 0; i < 100 && game.dialogActive && game.dialogText == text; i++) {
            press(SELECT);
        }
    }

    /** Wins the battle showing with 万剑穿 (skill 1, both foes) each round, then leaves it. */
    static void winBattle(MainCanvas game) {
        Battle battle = game.battle;
        for (int round = 0; round < 20 && battle.state == 0; round++) {
            press(LEFT);
            press(SELECT);
            press(DOWN);
            press(SELECT);
            waitFor(() -> battle.state == 0 || battle.state == 7 || battle.state == 8);
        }
        assertEquals("victory", 8, battle.state);
        press(SELECT);
        waitFor(() -> game.state == 3);
    }

    /**
     * Stands the hero two steps before a cell and walks up-right (the up key) into it until the
     * condition holds.
     */
    static void walkInto(MainCanvas game, int tileX, int tileY, Condition until) {
        game.playerX = 16 * tileX - 24;
        game.playerY = 16 * tileY - 12;
        display().keyPressed(UP);
        waitFor(until);
        display().keyReleased(UP);
        waitFor(() -> !game.transitioning);
        pause(100);
    }

    /** Reads one of the battle's private fields (foe HP, who is down, the damage of a foe hit). */
    static int battleField(MainCanvas game, String name) {
        try {
            java.lang.reflect.Field field = Battle.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(game.battle);
            return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A random source whose next battle of cell 40 brings two foes, or one. */
    static java.util.Random foes(int count) {
        for (long seed = 0;; seed++) {
            java.util.Random random = new java.util.Random(seed);
            random.nextInt(); // the foe type
            if ((random.nextInt() >>> 1) % 2 == count - 1) {
                return new java.util.Random(seed);
            }
        }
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
            pause(5);
        }
    }
}
