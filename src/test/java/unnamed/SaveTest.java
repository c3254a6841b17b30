/*
 * Tests the record store round trip. Save on the pause menu writes the position, stats, gear, item
 * counts and story step, and continue on the main menu reads them back onto map 1. With no store,
 * continue starts a new game. Exit ends the MIDlet. The emulator runs with an in-memory store, so
 * a test removes the store itself when it needs none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    @Test
    public void continueRestoresWhatThePauseMenuSaved() {
        MainCanvas game = newGame();
        closeDialog(game);
        // Every value is set away from its new-game default, so each assert after the load shows
        // that the field came from the save.
        game.playerX = 320;
        game.playerY = 160;
        game.level = 3;
        game.expCurrent = 130;
        game.expMax = 200;
        game.gold = 300;
        game.attack = 9;
        game.defense = 4;
        game.hpCurrent = 180;
        game.hpMax = 206;
        game.mpCurrent = 140;
        game.mpMax = 154;
        game.weaponIndex = 2;
        game.armorIndex = 3;
        game.itemMenu.weapons[1][0] = 1;
        game.itemMenu.armors[2][0] = 2;
        game.itemMenu.potions[0][0] = 4;
        game.itemMenu.potions[1][0] = 5;
        game.storyStep = 6;
        // SOFT_LEFT opens the pause menu; DOWN to entry 1, then select saves and resumes.
        press(SOFT_LEFT);
        press(DOWN);
        press(SELECT);
        assertEquals("save and resume", 3, game.state);

        // Changed after the save so that continue must restore them.
        game.storyStep = 0;
        game.itemMenu.potions[1][0] = 0;
        // Two UPs from entry 0 wrap to 4 and then 3, back to the main menu.
        press(SOFT_LEFT);
        press(UP);
        press(UP);
        press(SELECT);
        assertEquals(1, game.state);
        // RIGHT picks entry 1, continue; the short hold ends before loading, so the press reaches
        // nothing on the map.
        press(RIGHT);
        hold(SELECT, 20);
        waitFor(() -> game.state == 3 && !game.transitioning);

        assertEquals(320, game.playerX);
        assertEquals(160, game.playerY);
        assertEquals(1, game.mapId);
        assertEquals(3, game.level);
        assertEquals(130, game.expCurrent);
        assertEquals(200, game.expMax);
        assertEquals(300, game.gold);
        assertEquals(9, game.attack);
        assertEquals(4, game.defense);
        assertEquals(180, game.hpCurrent);
        assertEquals(206, game.hpMax);
        assertEquals(140, game.mpCurrent);
        assertEquals(154, game.mpMax);
        assertEquals(2, game.weaponIndex);
        assertEquals(3, game.armorIndex);
        assertEquals(1, game.itemMenu.weapons[1][0]);
        assertEquals(2, game.itemMenu.armors[2][0]);
        assertEquals(4, game.itemMenu.potions[0][0]);
        assertEquals(5, game.itemMenu.potions[1][0]);
        assertEquals(6, game.storyStep);
        // A loaded game opens no dialog, unlike a new game.
        assertFalse(game.dialogActive);
    }

    @Test
    public void continueWithNoSaveStartsANewGame() throws Exception {
        MainCanvas game = mainMenu();
        // listRecordStores gives null when no store exists; deleting xjGame otherwise leaves
        // continue nothing to read.
        if (RecordStore.listRecordStores() != null) {
            RecordStore.deleteRecordStore("xjGame");
        }
        press(RIGHT);
        hold(SELECT, 20);
        waitFor(() -> game.state == 3 && !game.transitioning);
        // The new-game spawn and opening dialog show that continue fell back to a new game.
        assertEquals(224, game.playerX);
        assertEquals(224, game.playerY);
        assertTrue(game.dialogActive);
    }

    @Test
    public void exitOnTheMainMenuEndsTheMidlet() {
        MainCanvas game = mainMenu();
        // LEFT wraps from 0 to 4, exit; afterwards the canvas has dropped its battle and is no
        // longer current.
        press(LEFT);
        press(SELECT);
        waitFor(() -> current() != game);
        assertNull(game.battle);
        assertNotSame(game, current());
    }
}
