/*
 * JUnit cases for start-up: the loading counter, the main menu cursor, and how key presses reach
 * Canvas2.isPressed. toMenu(false) leaves the short menu shown under Dialog.caption, while
 * toMenu(true) shows the full menu of seven items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ShellTest {

    @Test
    public void loadingPageCountsUpAndEndsInTheMenu() throws Exception {
        Harness.start(false);
        Harness.frames(3);
        // After three frames the loading counter is visible with a line ending in "%"; once the
        // menu is reached, its cursor row is -1.
        assertTrue(Canvas2.counter.visible);
        assertTrue(Canvas2.counter.lines[0].endsWith("%"));
        Harness.toMenu(false);
        assertEquals(-1, Canvas2.counter.cursorRow);
        assertNotNull(Card.numberFont);
        assertEquals(7, Dialog.menuItems.length);
        assertSame(Dialog.shortMenuItems, Canvas2.dialogBox.lines);
        assertEquals(Dialog.caption, Canvas2.dialogBox.title);
    }

    @Test
    public void menuWrapsAndStartOpensTheWorldMap() throws Exception {
        Harness.toMenu(true);
        assertSame(Dialog.menuItems, Canvas2.dialogBox.lines);
        // The cursor wraps: UP from row 0 goes to 6, the last of seven items, and DOWN goes back
        // to 0.
        Harness.action(Canvas.UP);
        assertEquals(6, Canvas2.dialogBox.cursorRow);
        Harness.action(Canvas.DOWN);
        assertEquals(0, Canvas2.dialogBox.cursorRow);
        Harness.fire();
        assertEquals(1, Game.state);
        Harness.frame();
    }

    @Test
    public void keysReachIsPressed() throws Exception {
        Harness.start(true);
        GameCanvas canvas = Harness.canvas;
        canvas.keyPressed(Harness.SOFT_LEFT);
        canvas.keyPressed(Harness.SOFT_RIGHT);
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        canvas.keyPressed(Canvas.KEY_STAR);
        canvas.keyPressed(Canvas.KEY_NUM0);
        // Each of the five presses must set a bit that Canvas2.isPressed reports; after one frame
        // isPressed(-1) is false, so the frame clears them.
        assertTrue(Canvas2.isPressed(4194304));
        assertTrue(Canvas2.isPressed(2097152));
        assertTrue(Canvas2.isPressed(256));
        assertTrue(Canvas2.isPressed(512));
        assertTrue(Canvas2.isPressed(1048576));
        Harness.frame();
        assertFalse(Canvas2.isPressed(-1));
    }
}
