/*
 * JUnit cases for hand recognition, for how played cards leave the board, and for opening the next
 * world. hand rebuilds a 6 by 5 board of plain cards, puts the given indexes in row 0 and flips
 * each one with Campaign.flipCard, then reads the hand type from lastMatch[0]. Stats.lastBadge is
 * set to -1 around the checks, because a value of 1 makes a pair lock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

    /** The hand type of a selection of cards by index, on a fresh board of plain cards. */
    private static int hand(int[] indexes) {
        Campaign.board = new Card[6][5];
        // n / 5 is the column and n % 5 the row, which fills all 30 cells with index 0 of type -1.
        for (int n = 0; n < 30; n++) {
            Campaign.board[n / 5][n % 5] = new Card(n / 5, n % 5, 0, -1);
        }
        // The stack is cleared so that only the cards flipped below count.
        Campaign.stack.removeAllElements();
        for (int i = 0; i < indexes.length; i++) {
            Campaign.board[i][0] = new Card(i, 0, indexes[i], -1);
            Campaign.flipCard(i, 0);
        }
        return Campaign.lastMatch[0];
    }

    @Test
    public void everyHandTypeWithJokersWild() throws Exception {
        Harness.start(true);
        Stats.lastBadge = -1;
        // Matching goes by index % 13, with 52 and 53 as wild: {52, 5} pairs through 52, {9, 10,
        // 11, 12, 13} is a run ending on 13 % 13 = 0, {11, 12, 0, 1, 15} does not wrap round, and
        // {0, 2, 4, 6, 21} fails because 21 lies outside 0 to 12.
        assertEquals(0, hand(new int[] {0, 1}));
        assertEquals(1, hand(new int[] {0, 13}));
        assertEquals(1, hand(new int[] {52, 5}));
        assertEquals(0, hand(new int[] {0, 13, 1}));
        assertEquals(2, hand(new int[] {0, 13, 1, 14}));
        assertEquals(3, hand(new int[] {0, 13, 52}));
        assertEquals(4, hand(new int[] {0, 1, 2, 3, 17}));
        assertEquals(4, hand(new int[] {9, 10, 11, 12, 13}));
        assertEquals(0, hand(new int[] {11, 12, 0, 1, 15}));
        assertEquals(5, hand(new int[] {0, 2, 4, 6, 8}));
        assertEquals(6, hand(new int[] {0, 13, 26, 1, 14}));
        assertEquals(6, hand(new int[] {0, 13, 52, 1, 14}));
        assertEquals(7, hand(new int[] {0, 13, 26, 39}));
        assertEquals(7, hand(new int[] {0, 13, 26, 52, 1}));
        assertEquals(8, hand(new int[] {0, 1, 2, 52, 4}));
        assertEquals(9, hand(new int[] {0, 13, 26, 52, 53}));
        assertEquals(0, hand(new int[] {0, 2, 4, 6, 21}));
        Stats.lastBadge = 1;
        hand(new int[] {0, 13});
        assertTrue(Campaign.locked);
        Stats.lastBadge = -1;
    }

    @Test
    public void playedCardsLeaveAndTheCardsAboveFall() throws Exception {
        Harness.play(0, 4);
        Card top = Campaign.board[0][0];
        Harness.card(0, 3, 0);
        Harness.card(0, 4, 13);
        Harness.select(new int[][] {{0, 3}, {0, 4}});
        Campaign.saveSnapshot(Game.now);
        // Removing the cards at rows 3 and 4 moves the card from (0, 0) down two rows to (0, 2).
        assertSame(top, Campaign.board[0][2]);
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                // n starts one past the cell's own number, so each pair of cells is compared once
                // and no index may appear twice.
                for (int n = c * 5 + r + 1; n < 30; n++) {
                    assertFalse(Campaign.board[c][r].index == Campaign.board[n / 5][n % 5].index);
                }
            }
        }
    }

    @Test
    public void winningTheLastLevelOfAWorldOpensTheNextWorld() throws Exception {
        Harness.toMenu(true);
        Campaign.lastWorld = 1;
        Campaign.lastLevel = 9;
        Campaign.currentWorld = 1;
        Campaign.selectedIndex = 9;
        Campaign.board = null;
        // Ending level 9 of world 1 must open world 2: mode 3 right after endLevel, then mode 2
        // after a 1000 ms update, with lastWorld and currentWorld at 2 and level 0 selected.
        Campaign.startLevel(Game.now, true);
        for (int i = 0; i < 10; i++) {
            Stats.badges[i] = i == 1 ? 1 : -1;
        }
        hand(new int[] {0, 13});
        Campaign.endLevel(Game.now);
        assertEquals(3, Campaign.mode);
        Campaign.updateBoard(Game.now + 1000);
        assertEquals(2, Campaign.mode);
        assertEquals(2, Campaign.lastWorld);
        assertEquals(2, Campaign.currentWorld);
        assertEquals(0, Campaign.lastLevel);
        assertEquals(0, Campaign.selectedIndex);
    }
}
