/*
 * Tests the screens opened from the world (state 3): status with the right soft key (6), equipment
 * with select (7), the shop by walking into a cell of map 3 (8), and the pause menu with the left
 * soft key (4). It also checks that hiding the canvas pauses the game. Each test starts from a new
 * game with the opening dialog closed, presses keys and reads the state and item menu fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {

    private static MainCanvas inTheWorld() {
        MainCanvas game = newGame();
        closeDialog(game);
        return game;
    }

    @Test
    public void theRightSoftKeyShowsAndLeavesTheStatusScreen() {
        MainCanvas game = inTheWorld();
        // The same soft key opens and closes the status screen.
        press(SOFT_RIGHT);
        assertEquals(6, game.state);
        press(SOFT_RIGHT);
        assertEquals(3, game.state);
    }

    @Test
    public void selectOpensTheEquipmentScreenWhereEquippingSwapsTheBonusAndPotionsRestoreMp() {
        MainCanvas game = inTheWorld();
        // Weapon 3 gives a bonus of 9 and the weapon at cursor 1 gives 4: equipping it sets
        // weaponIndex 2 and attack 14 - 9 + 4 = 9.
        game.weaponIndex = 3;
        game.attack = 14;
        game.itemMenu.weapons[1][0] = 1;
        game.mpCurrent = 70;
        press(SELECT);
        assertEquals(7, game.state);
        // The select that opens the screen must not also equip the item under the cursor.
        assertEquals("the opening press equips nothing", 3, game.weaponIndex);
        press(RIGHT);
        assertEquals(1, game.itemMenu.cursor);
        press(SELECT);
        assertEquals(2, game.weaponIndex);
        assertEquals(14 - 9 + 4, game.attack);
        // UP moves to tab 2, the potions; the potion at cursor 1 adds 20 MP (70 to 90) and its
        // count drops to 2.
        press(UP);
        assertEquals(2, game.itemMenu.tab);
        press(RIGHT);
        press(SELECT);
        assertEquals(90, game.mpCurrent);
        assertEquals(2, game.itemMenu.potions[1][0]);
        press(SOFT_RIGHT);
        assertEquals(3, game.state);
    }

    @Test
    public void theShopSellsForGoldRefusesWithoutAndItsExitTabLeaves() throws Exception {
        MainCanvas game = inTheWorld();
        // loadMap jumps straight to map 3, which has the shop cell at (12, 5).
        game.loadMap(3);
        walkInto(game, 12, 5, () -> game.state == 8);
        // The walking key may have been read by the shop as well: back to the weapons tab.
        if (game.itemMenu.tab != 0) {
            press(DOWN);
        }
        assertEquals(0, game.itemMenu.tab);
        // With 30 gold, the first weapon costs 20 (30 to 10, count up to 2); the second press
        // can't pay, so gold and count stay the same and the message changes.
        game.gold = 30;
        press(SELECT);
        assertEquals(2, game.itemMenu.weapons[0][0]);
        assertEquals(10, game.gold);
        String bought = game.itemMenu.message.toString();
        press(SELECT);
        assertEquals(2, game.itemMenu.weapons[0][0]);
        assertEquals(10, game.gold);
        assertNotEquals("not enough gold", bought, game.itemMenu.message.toString());
        // Two DOWNs reach the potions, and a 10-gold potion spends what is left; one more DOWN
        // reaches tab 3, exit.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals("a potion costs 10", 4, game.itemMenu.potions[0][0]);
        assertEquals(0, game.gold);
        press(DOWN);
        assertEquals(3, game.itemMenu.tab);
        press(SELECT);
        assertEquals(3, game.state);
    }

    @Test
    public void thePauseMenuResumesSavesOpensHelpAndGoesBackToTheMainMenu() {
        MainCanvas game = inTheWorld();
        press(SOFT_LEFT);
        assertEquals(4, game.state);
        press(SELECT);
        assertEquals("resume", 3, game.state);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals("help", 2, game.state);
        press(SOFT_RIGHT);
        assertEquals("help goes back to the pause menu", 4, game.state);
        press(SOFT_RIGHT);
        assertEquals(3, game.state);

        // Making another Displayable current hides the canvas, which moves the game to the pause
        // menu and keeps the world state (3) in savedState.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("call"));
        waitFor(() -> game.state == 4);
        assertEquals(3, game.savedState);
        display.setCurrent(game);
        // UP from entry 0 wraps to 4; one more UP reaches 3, the main-menu entry.
        press(UP);
        assertEquals(4, game.menuCursor);
        press(UP);
        press(SELECT);
        assertEquals(1, game.state);
    }
}
