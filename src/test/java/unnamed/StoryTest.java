/*
 * Plays the story by walking into NPC cells and paging through dialogs while checking storyStep.
 * On map 1 each talk advances the step. Closing the dialog at step 2 starts a forced battle, and
 * winning it reaches step 3. The master's talk scene (state 11) then leads to map 2 at step 6. The
 * second test jumps to the final step to reach the ending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Test;

public class StoryTest {

    @Test
    public void theOldFoxTheForcedBattleAndTheMasterLeadToMap2() {
        MainCanvas game = newGame();
        closeDialog(game);
        // The same cell (24, 12) gives a new dialog at each step: 0 to 1, then 1 to 2.
        walkInto(game, 24, 12, () -> game.dialogActive);
        assertEquals(1, game.storyStep);
        closeDialog(game);
        walkInto(game, 24, 12, () -> game.dialogActive);
        assertEquals(2, game.storyStep);
        closeDialog(game);
        assertEquals("closing at step 2 starts a battle", 5, game.state);
        winBattle(game);
        assertEquals(3, game.storyStep);

        walkInto(game, 24, 22, () -> game.dialogActive);
        assertEquals(4, game.storyStep);
        closeDialog(game);
        // Closing step 4's dialog opens the talk scene at step 5; closing that loads map 2 at (80,
        // 224) with step 6 and a new dialog.
        assertEquals("the talk scene", 11, game.state);
        assertEquals(5, game.storyStep);
        closeDialog(game);
        waitFor(() -> game.mapId == 2 && !game.transitioning);
        assertEquals(3, game.state);
        assertEquals(6, game.storyStep);
        assertEquals(80, game.playerX);
        assertEquals(224, game.playerY);
        assertTrue(game.dialogActive);
        closeDialog(game);

        walkInto(game, 21, 14, () -> game.dialogActive);
        // An ordinary NPC on map 2 talks without advancing the step.
        assertTrue("the NPC talks", game.dialogText.startsWith("~止情"));
        assertEquals(6, game.storyStep);
    }

    @Test
    public void theLastDialogShowsTheEndingUntilANewKey() {
        MainCanvas game = newGame();
        closeDialog(game);
        // At step 18 the talk at (24, 12) is the last one, step 19, and closing it shows the
        // ending, state 9.
        game.storyStep = 18;
        walkInto(game, 24, 12, () -> game.dialogActive);
        assertEquals(19, game.storyStep);
        closeDialog(game);
        pause(300);
        assertEquals("the key that closed the dialog does not also close the ending", 9, game.state);
        press(SELECT);
        waitFor(() -> game.state == 1);
        // Leaving the ending for the main menu also resets the story to step 0.
        assertEquals(0, game.storyStep);
    }
}
