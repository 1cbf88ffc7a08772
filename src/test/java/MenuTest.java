/*
 * JUnit cases for the main menu dialog and the pages it opens, driven through Harness key presses
 * and picks by label. inMenu treats the menu as open when the shared dialogBox is visible and
 * shows the Dialog.menuItems array itself, compared by reference. The cases also check pausing on
 * hideNotify and resuming on showNotify, the exit path through GameCanvas.running and
 * Canvas2.suspended, and a MessageLog line drawn over the screen. Static fields they change, such
 * as difficulty and suspended, are set back at the end for the cases that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest {

    private static boolean inMenu() {
        return Canvas2.dialogBox.visible && Canvas2.dialogBox.lines == Dialog.menuItems;
    }

    @Test
    public void pauseAndContinueKeepTheBoard() throws Exception {
        Harness.play(0, 4);
        Card card = Campaign.board[0][0];
        Harness.key(Harness.SOFT_RIGHT);
        assertTrue(inMenu());
        Harness.pick(Dialog.continueLabel);
        assertEquals(5, Game.state);
        // The same Card object at (0, 0) shows that the board was kept and not dealt again.
        assertSame(card, Campaign.board[0][0]);
    }

    @Test
    public void worldMapRightSoftKeyOpensTheMenu() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.startLabel);
        assertFalse(inMenu());
        // On the world map the right soft key reopens the menu, and picking start there returns to
        // state 1 with the menu closed.
        Harness.key(Harness.SOFT_RIGHT);
        assertTrue(inMenu());
        Harness.pick(Dialog.startLabel);
        assertEquals(1, Game.state);
        assertFalse(inMenu());
    }

    @Test
    public void settingsSetTheDifficultyUnlessLeft() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.settingsLabel);
        // The settings dialog has three lines; DOWN and fire choose the second one, setting
        // difficulty 1 and going back to the menu.
        assertEquals(3, Canvas2.dialogBox.lines.length);
        Harness.action(Canvas.DOWN);
        Harness.fire();
        assertEquals(1, Campaign.difficulty);
        assertTrue(inMenu());
        Harness.pick(Dialog.settingsLabel);
        Harness.action(Canvas.DOWN);
        // Leaving with the right soft key after moving the cursor keeps the difficulty at 1.
        Harness.key(Harness.SOFT_RIGHT);
        assertEquals(1, Campaign.difficulty);
        assertTrue(inMenu());
        Campaign.difficulty = 0;
    }

    @Test
    public void helpPagesStepAndSkip() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.helpLabel);
        Harness.frame();
        assertEquals(0, Game.cursorRow);
        assertNotNull(Canvas2.popup.image);
        // Each left soft key moves on one page; the cursor row goes from 0 to 1 and then to 3, so
        // one row is passed over, and only the first page has an image.
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(1, Game.cursorRow);
        assertNull(Canvas2.popup.image);
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(3, Game.cursorRow);
        assertTrue(Canvas2.defaultDialogText.startsWith(Canvas2.popup.lines[0]));
        Harness.key(Harness.SOFT_LEFT);
        assertTrue(inMenu());
        Harness.pick(Dialog.helpLabel);
        Harness.frame();
        // The right soft key leaves help at once and clears Canvas2.activeTutorial.
        Harness.key(Harness.SOFT_RIGHT);
        assertTrue(inMenu());
        assertNull(Canvas2.activeTutorial);
    }

    @Test
    public void aboutPageReturnsToTheMenu() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.aboutLabel);
        Harness.frame();
        assertEquals(3, Game.cursorRow);
        assertTrue(Canvas2.dialogText.startsWith(Canvas2.popup.lines[0]));
        // On the about page the left soft key keeps row 3; only the right soft key goes back.
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(3, Game.cursorRow);
        Harness.key(Harness.SOFT_RIGHT);
        assertTrue(inMenu());
    }

    @Test
    public void exitAndMoreEndTheMidlet() throws Exception {
        Harness.toMenu(true);
        Harness.pick(Dialog.exitLabel);
        assertFalse(GameCanvas.running);
        assertTrue(Canvas2.suspended);
        Harness.toMenu(true);
        // suspended is reset before picking more so that the next assertion sees only the effect
        // of that pick.
        Canvas2.suspended = false;
        Harness.pick(Dialog.moreLabel);
        assertTrue(Canvas2.suspended);
        Canvas2.suspended = false;
    }

    @Test
    public void hidingTheCanvasPausesAndShowingItResumesTheEffects() throws Exception {
        Harness.play(0, 4);
        Card bomb = new Card(2, 2, 4, 6);
        // The clock has run 19000 ms; had the 1200 ms of sleep while hidden counted, it would
        // stand at 20200 ms when the type is checked.
        bomb.resetTimer(System.currentTimeMillis() - 19000);
        Campaign.board[2][2] = bomb;
        long moved = Card.lastMoveTime;
        Harness.canvas.hideNotify();
        long before = Game.now;
        Thread.sleep(1200);
        Harness.frame();
        // While the canvas is hidden, a frame does not advance Game.now.
        assertEquals(before, Game.now);
        Harness.canvas.showNotify();
        // showNotify moves Card.lastMoveTime forward by at least the hidden time.
        assertTrue(Card.lastMoveTime - moved >= 1200);
        Harness.frame();
        assertEquals(6, bomb.type);
    }

    @Test
    public void logLinesShowOverTheScreen() throws Exception {
        Harness.toMenu(true);
        Harness.frame();
        // The menu paints the pixel at (1, 1) nonzero, and a logged line paints it 0.
        assertTrue(Harness.pixel(1, 1) != 0);
        MessageLog.addLine("failed", false);
        Harness.frame();
        assertEquals(0, Harness.pixel(1, 1));
    }
}
