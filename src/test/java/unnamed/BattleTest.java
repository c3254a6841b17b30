/*
 * Plays battles through the emulator and reads Battle's private fields with battleField to check
 * the outcome. Each test starts a new game, sets the random source so that the battle cell (16,
 * 16) brings one or two foes, and walks in. It then presses keys on the battle ring, where
 * menuCursor 0 is attack. After each turn waitForTheRing waits for state 0 (the ring again), 7
 * (defeat) or 8 (victory). The expected numbers follow from stats the tests write straight into
 * MainCanvas before pressing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

public class BattleTest {

    /** A new game on map 1, dialog closed, walked into the battle cell (16, 16). */
    private static MainCanvas battle(int foes) {
        MainCanvas game = newGame();
        closeDialog(game);
        // Set before the walk: foes picks a seed whose second nextInt decides the foe count of the
        // next battle, so the source must be in place when the cell is entered.
        game.random = foes(foes);
        walkInto(game, 16, 16, () -> game.state == 5);
        assertEquals(0, game.battle.state);
        // The walking key may have been read by the ring as well: back to attack.
        if (game.battle.menuCursor != 0) {
            press(UP);
        }
        assertEquals(0, game.battle.menuCursor);
        // With one foe the right foe starts down (rightDown is 1); with two foes both stand.
        assertEquals(foes == 1 ? 1 : 0, battleField(game, "rightDown"));
        return game;
    }

    private static void waitForTheRing(MainCanvas game) {
        // States 7 and 8 end the battle, so waiting for 0 alone would time out after the final
        // blow.
        waitFor(() -> game.battle.state == 0 || game.battle.state == 7 || game.battle.state == 8);
    }

    @Test
    public void attackOnAPickedTargetHitsThatFoeAndBothFoesHitBack() {
        MainCanvas game = battle(2);
        int maxHp = battleField(game, "maxHp");
        press(SELECT);
        // With two foes, select on attack opens the target pick (state 9); RIGHT moves the
        // selection from 0 to 1, the right foe.
        assertEquals("target pick", 9, game.battle.state);
        press(RIGHT);
        assertEquals(1, game.battle.selection);
        press(SELECT);
        waitForTheRing(game);
        assertEquals(maxHp, battleField(game, "leftHp"));
        // Only the picked foe loses HP, and a plain attack costs no MP.
        assertEquals(maxHp - 5, battleField(game, "rightHp"));
        assertEquals(100, game.mpCurrent);
        // Each of the two standing foes hits back once for the same damage, so HP drops by twice
        // it; for example, a damage of 3 leaves 94.
        assertEquals(100 - 2 * battleField(game, "damage"), game.hpCurrent);
    }

    @Test
    public void victoryAddsExpAndGoldLevelsUpAndClearsTheBattleCells() {
        // With one foe the first select attacks at once, and attack 100 ends the battle in that
        // single hit.
        MainCanvas game = battle(1);
        game.attack = 100;
        // The asserts below show one level-up from the gain: level 2, experience back to 0, a new
        // expMax of 15, and HP and MP filled to their new maxima.
        game.expCurrent = 4;
        press(SELECT);
        waitForTheRing(game);
        assertEquals(8, game.battle.state);
        // This holds only because gold was 0 before the battle.
        assertEquals(battleField(game, "coinGain"), game.gold);
        assertEquals(2, game.level);
        assertEquals(0, game.expCurrent);
        assertEquals(15, game.expMax);
        assertEquals(101, game.attack);
        assertEquals(3, game.defense);
        assertEquals(103, game.hpMax);
        assertEquals(103, game.hpCurrent);
        assertEquals(102, game.mpCurrent);
        press(SELECT);
        waitFor(() -> game.state == 3);
        // After victory only the entered battle cell goes from 40 to 0; the cell at [11][13] keeps
        // its 40.
        assertEquals("the battle cell is cleared", 0, game.collisionMap[16][16]);
        assertEquals("cells further off stay", 40, game.collisionMap[11][13]);
    }

    @Test
    public void defeatShowsTheGameOverScreenThenTheMainMenu() {
        MainCanvas game = battle(1);
        // With 1 HP the return hit ends the battle in defeat, state 7.
        game.hpCurrent = 1;
        press(SELECT);
        waitForTheRing(game);
        assertEquals(7, game.battle.state);
        press(SELECT);
        // Select on the defeat screen leads to state 9, the game over screen; a further key (RIGHT
        // here) returns to the main menu.
        pause(200);
        assertEquals(9, game.state);
        press(RIGHT);
        waitFor(() -> game.state == 1);
    }

    @Test
    public void fleeingReturnsToTheWorldAndTheNextBattleHasBothFoes() {
        MainCanvas game = battle(2);
        game.attack = 100;
        // The first select opens the target pick; the second hits the default target, 0, the left
        // foe.
        press(SELECT);
        press(SELECT);
        waitForTheRing(game);
        assertEquals("the left foe is beaten", 1, battleField(game, "leftDown"));
        // DOWN from attack (cursor 0) reaches 3, flee; select returns to the world at once.
        press(DOWN);
        assertEquals(3, game.battle.menuCursor);
        press(SELECT);
        assertEquals(3, game.state);
        game.random = foes(2);
        walkInto(game, 16, 16, () -> game.state == 5);
        // A new battle resets both down flags, so the foe beaten before fleeing stands again.
        assertEquals(0, battleField(game, "leftDown"));
        assertEquals(0, battleField(game, "rightDown"));
    }

    @Test
    public void skillsCostTheirMpAndHitThePickedFoeOrBoth() {
        MainCanvas game = battle(2);
        // Attack 2 keeps the damage countable: skill 0 takes 4 from the picked foe and costs 10
        // MP.
        game.attack = 2;
        int maxHp = battleField(game, "maxHp");
        // LEFT from attack moves to cursor 1, skills, which opens the skill list (state 5).
        press(LEFT);
        assertEquals(1, game.battle.menuCursor);
        press(SELECT);
        assertEquals("skill list", 5, game.battle.state);
        press(SELECT);
        assertEquals("skill 0 asks for a target", 9, game.battle.state);
        // LEFT from selection 0 wraps to 1, the right foe.
        press(LEFT);
        press(SELECT);
        waitForTheRing(game);
        assertEquals(90, game.mpCurrent);
        assertEquals(maxHp - 4, battleField(game, "rightHp"));
        assertEquals(maxHp, battleField(game, "leftHp"));

        // Two DOWNs pick a skill that needs no target, costs 20 MP (90 to 70) and takes 8 from
        // each foe: the right foe goes from -4 to -12, the left from 0 to -8.
        press(LEFT);
        press(SELECT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        waitForTheRing(game);
        assertEquals(70, game.mpCurrent);
        assertEquals(maxHp - 12, battleField(game, "rightHp"));
        assertEquals(maxHp - 8, battleField(game, "leftHp"));

        // A plain attack after a skill on both foes stays a plain attack.
        press(SELECT);
        press(SELECT);
        waitForTheRing(game);
        assertEquals(70, game.mpCurrent);
        // The plain attack hits the default left foe for 2 (from -8 to -10) and leaves MP at 70.
        assertEquals(maxHp - 10, battleField(game, "leftHp"));
    }

    @Test
    public void theSkillListOffersOnlyWhatTheMpPaysFor() {
        MainCanvas game = battle(2);
        // Below 10 MP LEFT skips the skills entry and lands on 2, items.
        game.mpCurrent = 9;
        press(LEFT);
        assertEquals("no skill below 10 MP", 2, game.battle.menuCursor);
        // With 19 MP, DOWN reaches choice 1, but the next DOWN wraps back to 0 because skill 2
        // needs 20.
        game.mpCurrent = 19;
        press(LEFT);
        assertEquals(1, game.battle.menuCursor);
        press(SELECT);
        press(DOWN);
        assertEquals(1, battleField(game, "choice"));
        press(DOWN);
        assertEquals("skill 2 needs 20 MP", 0, battleField(game, "choice"));
        // At 14 MP, DOWN no longer leaves choice 0, so skill 1 costs more than 14; the list checks
        // the current MP on each move.
        game.mpCurrent = 14;
        press(DOWN);
        assertEquals(0, battleField(game, "choice"));
        // SOFT_RIGHT leaves the skill list for the ring.
        press(SOFT_RIGHT);
        assertEquals(0, game.battle.state);
    }

    @Test
    public void theItemScreenUsesARedPotionAndGoesBackToTheRing() {
        MainCanvas game = battle(1);
        // HP 90 lets a red potion raise it to 100, visible as a full restore.
        game.hpCurrent = 90;
        press(LEFT);
        press(LEFT);
        assertEquals(2, game.battle.menuCursor);
        // Items is battle state 1; UP moves the item screen's tab to 2, the potions.
        press(SELECT);
        assertEquals(1, game.battle.state);
        press(UP);
        assertEquals("potions", 2, game.itemMenu.tab);
        press(SELECT);
        assertEquals(100, game.hpCurrent);
        assertEquals(2, game.itemMenu.potions[0][0]);
        // SOFT_RIGHT returns to the ring while the game stays in battle, state 5.
        press(SOFT_RIGHT);
        assertEquals(0, game.battle.state);
        assertEquals(5, game.state);
    }
}
