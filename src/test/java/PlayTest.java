/*
 * JUnit cases for the flow from world map to level play to result pages, plus scoring a hand and
 * the rules that stop or end a level. Harness moves between states with key presses and frames,
 * while the cases set Campaign fields such as lastWorld, lastLevel, difficulty and movesLeft
 * directly to reach a case quickly. pairs places fixed cards so that PAIR, the cells (0, 0) and
 * (1, 0), makes a pair, and win plays that pair on a level and runs on to state 10. Fields changed
 * for one case are set back before it ends, since the classes hold them statically.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class PlayTest {

    /**
     * Cells are given as {column, row}, the order in which Harness.card and Campaign.board take
     * them.
     */
    private static final int[][] PAIR = {{0, 0}, {1, 0}};

    /** A pair of aces at (0, 0) and (1, 0), a pair of twos at (2, 0) and (3, 0). */
    private static void pairs() {
        Harness.card(0, 0, 0);
        Harness.card(1, 0, 13);
        Harness.card(2, 0, 1);
        Harness.card(3, 0, 14);
    }

    @Test
    public void worldMapWrapsOverTheOpenWorlds() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.startLabel);
        // With worlds 0 to 2 open, UP from world 0 wraps to 2 and RIGHT from 2 wraps back to 0.
        Campaign.lastWorld = 2;
        Campaign.currentWorld = 0;
        Harness.action(Canvas.UP);
        assertEquals(2, Campaign.currentWorld);
        Harness.action(Canvas.RIGHT);
        assertEquals(0, Campaign.currentWorld);
        Harness.fire();
        assertEquals(3, Game.state);
    }

    @Test
    public void modeSelectionPicksTheOptionOrReturns() throws Exception {
        Harness.toMenu(true);
        // With difficulty 2, fire on the map opens state 2 first, and the right soft key returns
        // to the map.
        Campaign.difficulty = 2;
        Harness.pick(Dialog.startLabel);
        Harness.fire();
        assertEquals(2, Game.state);
        Harness.key(Harness.SOFT_RIGHT);
        assertEquals(1, Game.state);
        // Fire, DOWN and fire pick the second option and set both selectedIndex and levelIndex to
        // 1.
        Harness.fire();
        Harness.action(Canvas.DOWN);
        Harness.fire();
        assertEquals(1, Campaign.selectedIndex);
        assertEquals(1, Campaign.levelIndex);
        // in demo mode the map's hold opens the selection; backing out of it stays on the map
        Harness.toMenu(false);
        Canvas2.demoMode = true;
        Campaign.difficulty = 2;
        Harness.pick(Dialog.startLabel);
        // The 1100 ms sleep and updateState(1001) pass enough time for the map to move on by
        // itself to state 2.
        Thread.sleep(1100);
        Harness.frame();
        Game.updateState(1001);
        assertEquals(2, Game.state);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.frame();
        // demoMode is cleared before the assert so that a failure cannot leave it set for later
        // cases.
        Canvas2.demoMode = false;
        assertEquals(1, Game.state);
        Campaign.difficulty = 0;
    }

    @Test
    public void levelPanelWrapsOverTheOpenLevels() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.startLabel);
        Campaign.lastWorld = 0;
        // lastLevel 3 makes fire on the map select level 3, the last one open; DOWN then wraps to
        // 0 and UP goes back to 3.
        Campaign.lastLevel = 3;
        Harness.fire();
        assertEquals(3, Campaign.selectedIndex);
        Harness.action(Canvas.DOWN);
        assertEquals(0, Campaign.selectedIndex);
        Harness.action(Canvas.UP);
        assertEquals(3, Campaign.selectedIndex);
        Harness.key(Harness.SOFT_RIGHT);
        assertEquals(1, Game.state);
        // Two fires and a frame reach state 7 for the selected level, with levelIndex 3.
        Harness.fire();
        Harness.fire();
        Harness.frame();
        assertEquals(7, Game.state);
        assertEquals(3, Campaign.levelIndex);
    }

    @Test
    public void introStartsTheLevelOrLeavesForTheMenu() throws Exception {
        Harness.toMenu(true);
        // With no board, the continue label leads to state 7 with dialog mode 1 instead of to
        // play.
        Campaign.board = null;
        Harness.pick(Dialog.continueLabel);
        Harness.frame();
        assertEquals(7, Game.state);
        assertEquals(1, Canvas2.dialogBox.mode);
        Harness.key(Harness.SOFT_RIGHT);
        assertSame(Dialog.menuItems, Canvas2.dialogBox.lines);
        Harness.pick(Dialog.continueLabel);
        Harness.frame();
        // From that page the left soft key goes on to state 4, while the right soft key went back
        // to the menu.
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(4, Game.state);
    }

    @Test
    public void messagesExplainGoalsAndSpecialCardsBeforePlay() throws Exception {
        Harness.intro(0, 5);
        Harness.key(Harness.SOFT_LEFT);
        // level 5 has two goals and item, bomb, ice and burnt cards
        assertTrue(Campaign.queue.firstElement() instanceof int[]);
        // The queue starts with an int[] entry and ends with a Card, which is checked after the
        // loop; this level must queue at least six entries.
        int messages = Campaign.queue.size();
        assertTrue(messages >= 6);
        Object last = Campaign.queue.lastElement();
        // The first entry is already shown, so messages - 1 fires step through the rest, each
        // keeping state 4; one more fire after the last one starts play.
        for (int i = 1; i < messages; i++) {
            Harness.fire();
            assertEquals(4, Game.state);
        }
        assertEquals(8, ((Card) last).type);
        assertTrue(LevelData.cardText(8, 1).startsWith(Canvas2.dialogBox.lines[0]));
        Harness.fire();
        assertEquals(5, Game.state);
    }

    @Test
    public void playingAHandScoresItAndDealsNewCards() throws Exception {
        Harness.play(0, 4);
        Harness.action(Canvas.UP);
        Harness.action(Canvas.UP);
        Harness.action(Canvas.UP);
        assertEquals(4, Game.cursorRow);
        pairs();
        Card first = Campaign.board[0][0];
        Harness.select(PAIR);
        // Selecting the pair sets lastMatch[0] to 1, the first card's variant to 2 and bit 64 of
        // Canvas2.mode.
        assertEquals(1, Campaign.lastMatch[0]);
        assertEquals(2, first.variant);
        assertTrue((Canvas2.mode & 64) != 0);
        int badge = Stats.badges[1];
        // Playing the pair scores 10, takes one from badges[1], deals a new card at (0, 0) and
        // empties the selection stack.
        Harness.playHand();
        assertEquals(0, Campaign.mode);
        assertEquals(10, Campaign.statValues[0]);
        assertEquals(badge - 1, Stats.badges[1]);
        assertNotSame(first, Campaign.board[0][0]);
        assertEquals(0, Campaign.stack.size());
        Harness.select(new int[][] {{0, 0}});
        // A single selected card is dropped again by the 0 key.
        Harness.key(Canvas.KEY_NUM0);
        assertEquals(0, Campaign.stack.size());
    }

    @Test
    public void theSameHandTwiceIsLocked() throws Exception {
        Harness.play(0, 1);
        pairs();
        Harness.select(PAIR);
        Harness.playHand();
        // A second pair, at row 4, is the same hand as the one just played, so it sets locked and
        // clears bit 64; the left soft key then ends in mode 0.
        Harness.card(0, 4, 2);
        Harness.card(1, 4, 15);
        Harness.select(new int[][] {{0, 4}, {1, 4}});
        assertTrue(Campaign.locked);
        assertEquals(0, Canvas2.mode & 64);
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(0, Campaign.mode);
    }

    @Test
    public void anUnplayableCardExplainsItself() throws Exception {
        Harness.play(0, 1);
        // A card in state 1 cannot be played; selecting it opens state 9 showing cardText(-1, 0),
        // and fire returns to play with mode 0.
        Campaign.board[2][2].state = 1;
        Harness.select(new int[][] {{2, 2}});
        Harness.frame();
        assertEquals(9, Game.state);
        assertEquals(LevelData.cardText(-1, 0), Canvas2.dialogBox.lines[0]);
        Harness.fire();
        assertEquals(5, Game.state);
        assertEquals(0, Campaign.mode);
    }

    /** Wins level (0, level), whose only goal one pair makes, up to the level info page. */
    private static void win(int level) throws Exception {
        Harness.play(0, level);
        for (int i = 0; i < 10; i++) {
            // Setting badges[1] to 1 and the others to -1 lets one pair finish the level, which
            // isDone confirms before the hand is played.
            Stats.badges[i] = i == 1 ? 1 : -1;
        }
        pairs();
        Harness.select(PAIR);
        assertTrue(Campaign.isDone());
        Harness.playHand();
        assertEquals(3, Campaign.mode);
        // 25 frames reach state 12, and updateState(2100) moves on to state 10.
        Harness.frames(25);
        assertEquals(12, Game.state);
        Game.updateState(2100);
        assertEquals(10, Game.state);
    }

    @Test
    public void winningOpensTheNextLevelThroughTheResultPages() throws Exception {
        win(0);
        // Winning level 0 opens level 1; two fires pass through state 8, a page of more than ten
        // lines, to state 3 with level 1 selected.
        assertEquals(1, Campaign.lastLevel);
        Harness.fire();
        assertEquals(8, Game.state);
        assertTrue(Canvas2.dialogBox.lines.length > 10);
        Harness.fire();
        assertEquals(3, Game.state);
        assertEquals(1, Campaign.selectedIndex);
    }

    @Test
    public void runningOutOfMovesLoses() throws Exception {
        Harness.play(0, 1);
        // With difficulty 1 and one move left, the pair uses the last move, so mode becomes 2 with
        // overHint as the notes.
        Campaign.difficulty = 1;
        Campaign.movesLeft = 1;
        pairs();
        Harness.select(PAIR);
        Harness.playHand();
        Campaign.difficulty = 0;
        assertEquals(2, Campaign.mode);
        assertEquals(Campaign.overHint, Campaign.notes);
        Harness.frame();
        assertEquals(12, Game.state);
        // After losing, lastLevel and selectedIndex stay at 1.
        assertEquals(1, Campaign.lastLevel);
        assertEquals(1, Campaign.selectedIndex);
    }

    @Test
    public void theLimitedVersionEndsAfterWorldZero() throws Exception {
        win(9);
        Harness.fire();
        // the MIDlet ends here: no more frames are painted
        Harness.canvas.keyPressed(Harness.canvas.getKeyCode(Canvas.FIRE));
        // One FIRE press and a single runLoop pass after winning level 9 must set pendingExit,
        // stop GameCanvas.running and set suspended; both flags are reset for later cases.
        Canvas2.runLoop();
        assertTrue(Dialog.pendingExit);
        assertFalse(GameCanvas.running);
        assertTrue(Canvas2.suspended);
        Dialog.pendingExit = false;
        Canvas2.suspended = false;
    }
}
