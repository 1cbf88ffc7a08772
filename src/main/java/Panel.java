import javax.microedition.lcdui.Graphics;

/**
 * The style of the next boxes: 0 no frame, 1 and 2 a framed box, 3 a popup box. A box keeps the
 * style, line alignment and title that were current when it was shown.
 */
public final class Panel {

    public static int marginX;

    public static int marginY;

    static int style;

    static int anchor = Graphics.TOP | Graphics.LEFT;

    static String title;

    public static void setStyle(int style) {
        Panel.style = style;
        marginX = margin(style);
        marginY = marginX;
    }

    /** Alignment of the lines in the next boxes, as Graphics anchor bits. */
    public static void setAnchor(int anchor) {
        Panel.anchor = anchor;
    }

    /** A title line over the next box; null for none. */
    public static void setTitle(String title) {
        Panel.title = title;
    }

    public static void show(Dialog box, Sprite sprite, int row) {
        box.open(null, null, sprite, null);
        box.cursorRow = row;
        box.setBounds(Canvas2.width >> 1, Canvas2.height >> 1, 0, 0, 48);
    }

    public static void show(Dialog box, String text, BitmapFont font) {
        box.open(text, null, null, font);
    }

    /** The text of the selected item. */
    public static String pick(Dialog box) {
        return box.lines[box.cursorRow];
    }

    /** Draws the frame of the current style around a content rectangle. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, x, y, w, h, style);
    }

    static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        if (style == 0) {
            return;
        }
        int margin = margin(style);
        g.setColor(style == 3 ? 0xFFF4C0 : 0xE8E0D0);
        g.fillRect(x - margin, y - margin, w + (margin << 1), h + (margin << 1));
        g.setColor(style == 3 ? 0xA06000 : 0x304070);
        g.drawRect(x - margin, y - margin, w + (margin << 1) - 1, h + (margin << 1) - 1);
    }

    private static int margin(int style) {
        return style == 0 ? 0 : (style == 3 ? 3 : 4);
    }
}
