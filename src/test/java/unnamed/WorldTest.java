/*
 * Tests walking on map 1 and the doors between maps. A new game loads map 1 (32 by 34 tiles of 16
 * px) with the hero at (224, 224) and an opening dialog that blocks walking. Each arrow key walks
 * its own diagonal, sets a direction and shows that direction's standing frame. Walls stop the
 * hero, and the camera is clamped to the map. Each door loads its map at a spawn chosen by the map
 * left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class WorldTest {

    @Test
    public void newGameLoadsMap1WithTheOpeningDialog() {
        MainCanvas game = newGame();
        assertEquals(224, game.playerX);
        assertEquals(224, game.playerY);
        assertEquals(0, game.storyStep);
        assertTrue(game.dialogActive);
        assertEquals(32, game.mapWidth);
        assertEquals(34, game.mapHeight);
        // loadMap adds the battle cells over the file's collision layer.
        assertEquals(40, game.collisionMap[16][16]);
    }

    @Test
    public void selectPagesTheDialogTwoLinesOnAndTheLastPageClosesIt() {
        MainCanvas game = newGame();
        // The dialog page counts lines two at a time: select moves it from 1 to 3, and select on
        // the last page closes the dialog.
        assertEquals(1, game.dialogPage);
        hold(UP, 200);
        assertEquals("no walking while a dialog shows", 224, game.playerX);
        press(SELECT);
        assertEquals(3, game.dialogPage);
        assertTrue(game.dialogActive);
        press(SELECT);
        assertFalse(game.dialogActive);
        assertEquals(3, game.state);
    }

    @Test
    public void eachKeyWalksItsDiagonalWallsBlockAndTheCameraClamps() {
        MainCanvas game = newGame();
        closeDialog(game);
        // Each row holds the key, the expected signs of dx and dy, and the direction it sets.
        int[][] ways = {{UP, 1, -1, 1}, {DOWN, -1, 1, 2}, {LEFT, -1, -1, 3}, {RIGHT, 1, 1, 4}};
        for (int[] way : ways) {
            game.playerX = 224;
            game.playerY = 96;
            hold(way[0], 150);
            pause(60);
            int dx = game.playerX - 224, dy = game.playerY - 96;
            assertTrue("moved on key " + way[0], dx != 0);
            assertEquals(way[1], Integer.signum(dx));
            assertEquals(way[2], Integer.signum(dy));
            assertEquals("4 px across for 2 px down or up", Math.abs(dx), 2 * Math.abs(dy));
            assertEquals(way[3], game.direction);
            // Three frames per direction: direction 1 stands on frame 0, direction 4 on frame 9.
            assertEquals("the standing frame of its direction", 3 * (way[3] - 1), game.walkFrame);
        }
        // Up-left from (224, 96) stops at x 12: 212 px is 53 steps of 4, and 53 steps of 2 px up
        // give 96 - 106 = -10.
        walkToTheWall(game, LEFT, 224, 96, 12);
        assertEquals(-10, game.playerY);
        // Near the top-left corner the camera clamps at (0, 0).
        assertEquals(0, game.cameraX);
        assertEquals(0, game.cameraY);

        // Down-right, the camera clamps at the map size minus the view: 512 - 176 = 336 across and
        // 544 - 208 = 336 down.
        walkToTheWall(game, RIGHT, 400, 440, 476);
        assertEquals(32 * 16 - 176, game.cameraX);
        assertEquals(34 * 16 - 208, game.cameraY);
        assertEquals(3, game.state);
    }

    /** Holds the key from (x, y) until the hero reaches wallX, and a while longer. */
    private static void walkToTheWall(MainCanvas game, int key, int x, int y, int wallX) {
        game.playerX = x;
        game.playerY = y;
        display().keyPressed(key);
        waitFor(() -> game.playerX == wallX);
        // The key stays down a while after wallX is reached, so the assert shows that the wall
        // holds the hero there.
        pause(200);
        display().keyReleased(key);
        assertEquals("the wall stops the walk", wallX, game.playerX);
    }

    @Test
    public void eachDoorLoadsItsMapAtTheSpawnForTheMapLeft() throws Exception {
        MainCanvas game = newGame();
        closeDialog(game);
        int[][] hops = {
            // map to start on, door cell x, y, map it leads to, spawn x, y
            {2, 12, 24, 3, 16, 192}, {3, 26, 24, 4, 48, 416}, {4, 10, 28, 3, 448, 96}, {3, 6, 24, 2, 80, 224},
            {5, 20, 4, 6, 64, 160}, {6, 28, 28, 7, 80, 96}, {7, 3, 12, 6, 320, 416}, {6, 4, 4, 5, 464, 176}};
        for (int[] hop : hops) {
            // After a direct load lastMapId is set by hand to the map the hero stands on, as a
            // door leaves it, since the spawn depends on the map left.
            if (game.mapId != hop[0]) {
                game.loadMap(hop[0]);
                game.lastMapId = game.mapId;
            }
            walkInto(game, hop[1], hop[2], () -> game.mapId == hop[3]);
            assertEquals(hop[3], game.lastMapId);
            assertEquals(3, game.state);
            // The up key may still have walked a step or two on the new map: up-right from the spawn.
            int steps = (game.playerX - hop[4]) / 4;
            assertTrue("spawn of map " + hop[3] + " at " + game.playerX + "," + game.playerY, steps >= 0 && steps < 4);
            assertEquals(hop[4] + 4 * steps, game.playerX);
            assertEquals(hop[5] - 2 * steps, game.playerY);
        }
    }
}
