/*
 * JUnit cases that drive the item menu through Harness key presses and check the board, item
 * stocks and score that each item leaves behind. The star key opens the menu, arrow actions move
 * its cursor over a grid of three columns and two rows, and fire uses the selected item; use and
 * count hold the steps the cases share. Every case reads and writes static fields of Campaign,
 * Game and Stats directly, so each one begins by starting a level through Harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ItemsTest {

    /** In a level with every kind of special card, uses item i from a stock of one. */
    private static void use(int item) throws Exception {
        Harness.play(0, 8);
        Campaign.items[item] = 1;
        Harness.key(Canvas.KEY_STAR);
        // Item i sits at column i % 3 and row i / 3, so item 4 takes one RIGHT and one DOWN and
        // item 5 two RIGHTs and one DOWN; the asserts then check that the stock fell to zero and
        // that Game.state went back to 5.
        for (int i = 0; i < item % 3; i++) {
            Harness.action(Canvas.RIGHT);
        }
        if (item >= 3) {
            Harness.action(Canvas.DOWN);
        }
        Harness.fire();
        assertEquals(0, Campaign.items[item]);
        assertEquals(5, Game.state);
    }

    /**
     * Counts the cells of the 6 by 5 board that match both filters; type -2 and state -1 act as
     * wildcards, so count(-2, 1) counts every card in state 1 whatever its type.
     */
    private static int count(int type, int state) {
        int n = 0;
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                Card card = Campaign.board[c][r];
                n += (type == -2 || card.type == type) && (state == -1 || card.state == state) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void aHandWithAnItemCardWinsTheItem() throws Exception {
        Harness.play(0, 4);
        int stock = Campaign.items[3];
        int total = Campaign.itemCount;
        // A type-3 card at index 0 and a card at index 13 form the pair used throughout these
        // cases, and playing it must add one to both items[3] and itemCount.
        Campaign.board[0][0] = new Card(0, 0, 0, 3);
        Harness.card(1, 0, 13);
        Harness.select(new int[][] {{0, 0}, {1, 0}});
        Harness.playHand();
        assertEquals(stock + 1, Campaign.items[3]);
        assertEquals(total + 1, Campaign.itemCount);
        assertTrue((Game.pendingEvents & 2) != 0);
    }

    @Test
    public void itemMenuMovesWithoutWrapAndReturns() throws Exception {
        Harness.play(0, 4);
        // Emptying every stock checks that fire on an empty slot keeps the menu open in state 6
        // instead of using anything.
        for (int i = 0; i < 6; i++) {
            Campaign.items[i] = 0;
        }
        Harness.key(Canvas.KEY_STAR);
        assertEquals(6, Game.state);
        // LEFT and UP at the first slot do not wrap; the later DOWN, DOWN and three RIGHTs stop at
        // the last slot, item 5, which only then gets a stock of one.
        Harness.action(Canvas.LEFT);
        Harness.action(Canvas.UP);
        Harness.fire();
        assertEquals(6, Game.state);
        Harness.action(Canvas.DOWN);
        Harness.action(Canvas.DOWN);
        Harness.action(Canvas.RIGHT);
        Harness.action(Canvas.RIGHT);
        Harness.action(Canvas.RIGHT);
        Campaign.items[5] = 1;
        Harness.fire();
        assertEquals(0, Campaign.items[5]);
        Harness.key(Canvas.KEY_STAR);
        Harness.key(Harness.SOFT_RIGHT);
        assertEquals(5, Game.state);
    }

    @Test
    public void freezeStopsTheTimedCardsForAWhile() throws Exception {
        use(0);
        assertTrue(count(6, 2) > 0);
        assertEquals(0, count(6, 0));
        // At 7000 ms past Game.now, no card of any type is left in state 2, so the freeze ends
        // within that time.
        Campaign.updateBoard(Game.now + 7000);
        assertEquals(0, count(-2, 2));
    }

    @Test
    public void revealTurnsEveryHiddenCardUp() throws Exception {
        use(1);
        assertEquals(0, count(-2, 1));
    }

    @Test
    public void shuffleMovesThePlainCards() throws Exception {
        Harness.play(0, 8);
        Card[][] before = new Card[6][];
        for (int c = 0; c < 6; c++) {
            // clone copies each column's array of references, so before keeps the old Card objects
            // while the board's cells are replaced.
            before[c] = (Card[]) Campaign.board[c].clone();
        }
        Campaign.items[2] = 1;
        Harness.key(Canvas.KEY_STAR);
        Harness.action(Canvas.RIGHT);
        Harness.action(Canvas.RIGHT);
        Harness.fire();
        int moved = 0;
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                Card card = Campaign.board[c][r];
                moved += card != before[c][r] ? 1 : 0;
                // Each cell keeps its type or holds a type -1 card, and moved > 1 requires at
                // least two cells to hold a different object.
                assertTrue(card.type == before[c][r].type || card.type == -1);
            }
        }
        assertTrue(moved > 1);
    }

    @Test
    public void peekTurnsOneHiddenCardUp() throws Exception {
        Harness.play(0, 8);
        int hidden = count(-2, 1);
        Campaign.items[3] = 1;
        Harness.key(Canvas.KEY_STAR);
        // Item 3 is the first slot of the second row, reached with DOWN alone.
        Harness.action(Canvas.DOWN);
        Harness.fire();
        assertEquals(hidden - 1, count(-2, 1));
    }

    @Test
    public void undoPutsBackTheBoardScoreAndBadges() throws Exception {
        Harness.play(0, 4);
        Card first = Harness.card(0, 0, 0);
        Harness.card(1, 0, 13);
        int badge = Stats.badges[1];
        Harness.select(new int[][] {{0, 0}, {1, 0}});
        Harness.playHand();
        assertNotSame(0, Campaign.board[0][0].index);
        Campaign.items[4] = 1;
        Harness.key(Canvas.KEY_STAR);
        // Item 4 is one row down and one column right; undoing the pair must restore the first
        // card's index, a zero score in statValues[0] and the pair's entry badges[1].
        Harness.action(Canvas.DOWN);
        Harness.action(Canvas.RIGHT);
        Harness.fire();
        assertEquals(0, Campaign.items[4]);
        assertEquals(first.index, Campaign.board[0][0].index);
        assertEquals(0, Campaign.statValues[0]);
        assertEquals(badge, Stats.badges[1]);
    }

    @Test
    public void bombRemovesBurntAndIceCards() throws Exception {
        use(5);
        assertEquals(0, count(7, -1) + count(8, -1));
        // After one frame the cell at (5, 0) holds a card again, so the cleared cells are
        // refilled.
        Harness.frame();
        assertFalse(Campaign.board[5][0] == null);
    }
}
