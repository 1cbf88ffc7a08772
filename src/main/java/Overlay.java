/*
 * Paints the whole screen one colour, first resetting the clip to the full canvas so an earlier
 * clip can't limit the fill.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Whole-screen drawing helpers.
 */
public final class Overlay {

    public static void clear(Graphics g, int colour) {
        restoreClip(g);
        g.setColor(colour);
        g.fillRect(0, 0, Canvas2.width, Canvas2.height);
    }

    public static void restoreClip(Graphics g) {
        g.setClip(0, 0, Canvas2.width, Canvas2.height);
    }
}
