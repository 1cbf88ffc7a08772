/*
 * JUnit cases for timed and face-down cards: selection limits, what happens when a clock runs out,
 * bonus scoring, and when clocks run or stand still. special places a card of the given type at
 * (2, 2) with index 4 and moves its clock back by calling resetTimer with the current time minus
 * the elapsed ms. The last case calls the Card timer methods directly with chosen times to check
 * banking, freezing in state 2, and that type 8 never expires.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SpecialCardsTest {

    /** A card of this type at (2, 2) whose clock has run for elapsed ms. */
    private static Card special(int type, int elapsed) {
        Card card = new Card(2, 2, 4, type);
        card.resetTimer(System.currentTimeMillis() - elapsed);
        Campaign.board[2][2] = card;
        return card;
    }

    @Test
    public void faceDownCardsCannotBeSelected() throws Exception {
        Harness.play(0, 4);
        Harness.card(2, 2, 4).state = 1;
        Harness.select(new int[][] {{2, 2}});
        assertEquals(0, Campaign.stack.size());
    }

    @Test
    public void anExpiredBombBurnsAndTheThirdPenaltyLoses() throws Exception {
        Harness.play(0, 4);
        // With penalty already at 1, the expired type-6 card turns into type 8, cannot be played
        // and raises penalty to 2 while play goes on in mode 0; a second expired card makes mode
        // 2.
        Campaign.penalty = 1;
        Card bomb = special(6, 21000);
        Harness.frame();
        assertEquals(8, bomb.type);
        assertFalse(bomb.isPlayable());
        assertEquals(2, Campaign.penalty);
        assertEquals(0, Campaign.mode);
        special(6, 21000);
        Harness.frame();
        assertEquals(2, Campaign.mode);
    }

    @Test
    public void aBombPlayedInTimeScoresABonus() throws Exception {
        Harness.play(0, 4);
        special(6, 0);
        // Index 17 pairs with index 4, since 17 % 13 is 4; the type-6 card adds 1 to statValues[3]
        // and 50 to statValues[6], and the hand scores 10 for the pair plus the 50 bonus, 60 in
        // all.
        Harness.card(3, 2, 17);
        Harness.select(new int[][] {{2, 2}, {3, 2}});
        assertEquals(1, Campaign.statValues[3]);
        assertEquals(50, Campaign.statValues[6]);
        Harness.key(Harness.SOFT_LEFT);
        assertTrue((Game.pendingEvents & 4) != 0);
        Harness.playHand();
        assertEquals(60, Campaign.statValues[0]);
    }

    @Test
    public void iceThawsIntoAPlainCard() throws Exception {
        Harness.play(0, 4);
        Card ice = special(7, 0);
        Harness.select(new int[][] {{2, 2}});
        // A type-7 card cannot be selected until its clock passes; at 13000 ms it is type -1 and
        // can be selected normally.
        assertEquals(0, Campaign.stack.size());
        Harness.frame();
        Harness.fire();
        ice.resetTimer(System.currentTimeMillis() - 13000);
        Harness.frame();
        assertEquals(-1, ice.type);
        Harness.select(new int[][] {{2, 2}});
        assertEquals(1, Campaign.stack.size());
    }

    @Test
    public void clocksStopWhileTheItemMenuIsOpen() throws Exception {
        Harness.play(0, 4);
        Card bomb = special(6, 19000);
        Harness.key(Canvas.KEY_STAR);
        // 19000 ms plus the 1200 ms spent in the menu would pass 20000 ms, so the card staying
        // type 6 shows that the clock stood still.
        Thread.sleep(1200);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.frame();
        assertEquals(6, bomb.type);
    }

    @Test
    public void cardClocksStartWithPlayNotWithTheIntroOrTheMessages() throws Exception {
        Harness.intro(0, 2);
        Card bomb = null;
        for (int n = 0; n < 30; n++) {
            if (Campaign.board[n / 5][n % 5].type == 6) {
                bomb = Campaign.board[n / 5][n % 5];
            }
        }
        // Time spent on the intro page and in the messages must not count: the clock reads 0 when
        // play starts and at least 400 after a later 400 ms sleep.
        Thread.sleep(400);
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(4, Game.state);
        Thread.sleep(400);
        while (Game.state == 4) {
            Harness.fire();
        }
        assertEquals(0, bomb.getElapsed(Game.now));
        Thread.sleep(400);
        Harness.frame();
        assertTrue(bomb.getElapsed(Game.now) >= 400);
        assertEquals(6, bomb.type);
    }

    @Test
    public void theResultPageCountsPenaltiesAgainstTimedCardsDealt() throws Exception {
        Harness.play(0, 4);
        Campaign.penalty = 2;
        // The third penalty ends the level, and the result page must contain 300 followed by
        // Stats.total - 3 and Stats.total in brackets.
        special(6, 21000);
        Harness.frames(2);
        Game.updateState(2100);
        Harness.fire();
        StringBuffer page = new StringBuffer();
        for (int i = 0; i < Canvas2.dialogBox.lines.length; i++) {
            page.append(Canvas2.dialogBox.lines[i]).append('\n');
        }
        assertTrue(page.toString().indexOf("300 (" + (Stats.total - 3) + "/" + Stats.total + ")") >= 0);
    }

    @Test
    public void cardClocksBankTimeFreezeAndNeverExpireWithoutALimit() throws Exception {
        Harness.play(0, 4);
        Card bomb = special(6, 0);
        long start = System.currentTimeMillis();
        bomb.resetTimer(start);
        // Two accumulateTime calls and then startTimer at 40000 leave a clock that is not up at
        // 44000 but is up at 45001; state 2 from 44000 holds it through 90000, and back in state 0
        // it is up again by 91001.
        bomb.accumulateTime(start + 15000);
        bomb.accumulateTime(start + 30000);
        bomb.startTimer(start + 40000);
        assertFalse(bomb.isTimeUp(start + 44000));
        assertTrue(bomb.isTimeUp(start + 45001));
        bomb.setState(2, start + 44000);
        assertFalse(bomb.isTimeUp(start + 90000));
        bomb.setState(0, start + 90000);
        assertTrue(bomb.isTimeUp(start + 91001));
        Card burnt = special(8, 0);
        // A type-8 card is never up, even at Long.MAX_VALUE / 2.
        assertFalse(burnt.isTimeUp(Long.MAX_VALUE / 2));
    }
}
