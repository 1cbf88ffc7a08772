/*
 * JUnit cases for the first-run tutorial and the record that ends it. Menus.submit with a nine-int
 * record for difficulty 0 switches the menu from shortMenuItems to menuItems, and after
 * Harness.restart, start goes straight to the map instead of to the tutorial. Menus.isNewPlayer
 * stays true for a difficulty with no record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void theMenuIsShortUntilTheTutorialIsRecorded() throws Exception {
        Harness.toMenu(false);
        assertSame(Dialog.shortMenuItems, Canvas2.dialogBox.lines);
        Menus.submit(new int[9], 0);
        Canvas2.invalidate();
        assertSame(Dialog.menuItems, Canvas2.dialogBox.lines);
    }

    @Test
    public void theTutorialRunsItsStepsAndRecordsTheLevel() throws Exception {
        Harness.toMenu(false);
        Harness.pick(Dialog.startLabel);
        Harness.fire();
        // Start and then fire open the tutorial in state 11; further fires step through its pages,
        // raise bit 128 in pendingEvents and return to play in state 5 between steps.
        assertEquals(11, Game.state);
        Harness.fire();
        Harness.fire();
        assertTrue((Game.pendingEvents & 128) != 0);
        Harness.fire();
        Harness.fire();
        assertEquals(5, Game.state);
        Harness.card(0, 0, 0);
        Harness.card(1, 0, 13);
        // Selecting each card of the pair brings the tutorial back to state 11 with more pages to
        // step through.
        Harness.select(new int[][] {{0, 0}});
        assertEquals(11, Game.state);
        Harness.fire();
        Harness.fire();
        Harness.fire();
        Harness.select(new int[][] {{1, 0}});
        assertEquals(11, Game.state);
        Harness.fire();
        assertTrue((Game.pendingEvents & 128) != 0);
        Harness.fire();
        Harness.fire();
        assertEquals(5, Game.state);
        Harness.playHand();
        assertEquals(11, Game.state);
        // Playing the pair raises badges[1] to 2, and five more fires reach play again.
        assertEquals(2, Stats.badges[1]);
        for (int step = 10; step < 15; step++) {
            Harness.fire();
        }
        assertEquals(5, Game.state);
        // badges[1] is set to 1 so that one more pair finishes the level; after 25 frames the
        // tutorial shows state 11, isNewPlayer turns false, and fire leads to state 3.
        Stats.badges[1] = 1;
        Harness.card(0, 0, 0);
        Harness.card(1, 0, 13);
        Harness.select(new int[][] {{0, 0}, {1, 0}});
        Harness.playHand();
        Harness.frames(25);
        assertEquals(11, Game.state);
        assertFalse(Menus.isNewPlayer());
        Harness.fire();
        assertEquals(3, Game.state);
    }

    @Test
    public void aRecordOutlivesARestartPerDifficulty() throws Exception {
        Harness.toMenu(false);
        Menus.submit(new int[9], 0);
        Harness.restart();
        assertSame(Dialog.menuItems, Canvas2.dialogBox.lines);
        Harness.pick(Dialog.startLabel);
        Harness.fire();
        assertEquals(3, Game.state);
        Campaign.difficulty = 1;
        assertTrue(Menus.isNewPlayer());
        Campaign.difficulty = 0;
    }
}
