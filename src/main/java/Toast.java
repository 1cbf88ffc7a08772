/*
 * Shows the name of the hand type in Campaign.lastMatch[0] in a popup frame centred on the screen,
 * until Game.now passes the time set by show. draw both expires and paints it, so it has to run
 * every frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The name of the hand just played, shown for a while in the middle of the screen.
 */
public final class Toast {

    public static boolean visible;

    private static String text;

    private static long hideTime;

    public static void show(int ms) {
        text = Icons.names[Campaign.lastMatch[0]];
        hideTime = Game.now + ms;
        visible = true;
    }

    public static void draw(Graphics g) {
        // The toast hides on the first draw at or after hideTime.
        if (visible && Game.now >= hideTime) {
            visible = false;
        }
        if (visible) {
            Panel.drawFrame(g, (Canvas2.width - Canvas2.titleFont.stringWidth(text)) >> 1,
                    (Canvas2.height - Canvas2.titleFont.lineHeight) >> 1,
                    Canvas2.titleFont.stringWidth(text), Canvas2.titleFont.lineHeight, 3);
            Canvas2.titleFont.drawText(g, text, Canvas2.width >> 1, Canvas2.height >> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
    }
}
