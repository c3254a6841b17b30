/*
 * Tests the splash and the main menu. The splash (state 0) shows until the timer reaches 80, and
 * then any key opens the menu (state 1). The five-entry picker wraps both ways. Help and about
 * both use state 2, with menuCursor telling which screen shows, and leaving either resets the
 * cursor to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.Emulator.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void splashShowsUntilAKeyOpensTheMainMenu() {
        MainCanvas game = start();
        assertEquals(0, game.state);
        // By this point the splash image is loaded; RIGHT leaves it just as select does.
        waitFor(() -> game.timer >= 80);
        assertNotNull(game.splashImage);
        press(RIGHT);
        waitFor(() -> game.state == 1);
        assertEquals(0, game.menuCursor);
        assertNotNull(game.menuImage);
    }

    @Test
    public void mainMenuPickerWrapsOverItsFiveEntries() {
        MainCanvas game = mainMenu();
        // LEFT from entry 0 wraps to 4, and RIGHT from 4 wraps back to 0.
        press(LEFT);
        assertEquals(4, game.menuCursor);
        press(RIGHT);
        assertEquals(0, game.menuCursor);
        for (int i = 1; i <= 4; i++) {
            press(RIGHT);
            assertEquals(i, game.menuCursor);
        }
        press(RIGHT);
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void helpScrollsWithinItsLinesAndGoesBack() {
        MainCanvas game = mainMenu();
        // Two RIGHTs reach entry 2, help; the screen keeps menuCursor at 2.
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        assertEquals(2, game.state);
        assertEquals(2, game.menuCursor);
        press(UP);
        assertEquals(0, game.helpScroll);
        // UP at offset 0 stays at 0; ten DOWNs stop at 8, the last offset.
        for (int i = 0; i < 10; i++) {
            press(DOWN);
        }
        assertEquals(8, game.helpScroll);
        press(UP);
        assertEquals(7, game.helpScroll);
        press(SOFT_RIGHT);
        assertEquals(1, game.state);
        assertEquals(0, game.menuCursor);
        assertEquals(0, game.helpScroll);
    }

    @Test
    public void aboutGoesBackToTheMainMenu() {
        MainCanvas game = mainMenu();
        // Two LEFTs from 0 wrap to 3, about, which SOFT_LEFT leaves, while help was left with
        // SOFT_RIGHT.
        press(LEFT);
        press(LEFT);
        press(SELECT);
        assertEquals(2, game.state);
        assertEquals(3, game.menuCursor);
        press(SOFT_LEFT);
        assertEquals(1, game.state);
        assertEquals(0, game.menuCursor);
    }
}
