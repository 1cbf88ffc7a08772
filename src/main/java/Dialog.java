import java.util.Vector;

/**
 * A box of text lines, a pick list or an image, and the manager of the shared box
 * Canvas2.dialogBox and of the main menu's labels.
 */
public final class Dialog {

    public static String caption, startLabel, continueLabel, settingsLabel, helpLabel, aboutLabel,
            exitLabel, moreLabel;

    public static String[] menuItems, shortMenuItems;

    /** Set when the limited version has ended: close() then exits the MIDlet. */
    public static boolean pendingExit;

    public int x, y, width, height;

    /**
     * The selected row of a list, or the first shown line of a text. The loading counter uses -1
     * for loading finished and -2 for loading failed.
     */
    public int cursorRow;

    public int mode;

    public boolean visible;

    BitmapFont font;

    String[] lines;

    Sprite image;

    boolean list;

    int style, anchor;

    String title;

    long blinkStart;

    int blinks;

    private String text;

    /** A pick list in the shared box, mode 2. */
    public static void show(String[] items, BitmapFont font) {
        Canvas2.dialogBox.open(null, items, null, font);
        Canvas2.dialogBox.mode = 2;
        Canvas2.dialogBox.setBounds(Canvas2.width >> 1, (Canvas2.height - Canvas2.bottomBarHeight) >> 1,
                0, 0, 48);
    }

    public static void show(String[] lines, int mode, BitmapFont font) {
        show(join(lines), mode, font);
    }

    /** Text in the shared box, centred and wrapped; getMode() returns mode. */
    public static void show(String text, int mode, BitmapFont font) {
        show(text, Canvas2.width >> 1, (Canvas2.height - Canvas2.bottomBarHeight) >> 1, 0, 0, font, 48);
        Canvas2.dialogBox.mode = mode;
    }

    public static void show(String[] lines, int x, int y, int w, int h, BitmapFont font, int flags) {
        show(join(lines), x, y, w, h, font, flags);
    }

    public static void show(String text, int x, int y, int w, int h, BitmapFont font, int flags) {
        Canvas2.dialogBox.open(text, null, null, font);
        Canvas2.dialogBox.mode = 0;
        Canvas2.dialogBox.setBounds(x, y, w, h, flags);
    }

    /** Hides the shared box. */
    public static void reset() {
        Canvas2.dialogBox.visible = false;
    }

    /** The mode of the shared box, 3 when it is hidden. */
    public static int getMode() {
        return Canvas2.dialogBox.visible ? Canvas2.dialogBox.mode : 3;
    }

    /** Leaves the game for the main menu, or exits when the limited version has ended. */
    public static void close() {
        if (pendingExit) {
            Canvas2.exit();
        } else {
            Canvas2.showMenu();
        }
    }

    /**
     * Places the box: flag 16 makes x the centre, 32 makes y the centre, else they are the top
     * left corner. A width or height of 0 fits the content.
     */
    public void setBounds(int x, int y, int w, int h, int flags) {
        int fitWidth = 0;
        int fitHeight = 0;
        if (image != null) {
            fitWidth = image.width;
            fitHeight = image.height;
        } else {
            if (text != null) {
                lines = wrap(text, font, w > 0 ? w : Canvas2.width - 16);
            }
            for (int i = 0; i < lines.length; i++) {
                fitWidth = Math.max(fitWidth, font.stringWidth(lines[i]));
            }
            fitHeight = Math.min(lines.length * font.lineHeight,
                    Canvas2.height - Canvas2.bottomBarHeight - 16);
        }
        width = w > 0 ? w : fitWidth;
        height = h > 0 ? h : fitHeight;
        this.x = (flags & 16) != 0 ? x - (width >> 1) : x;
        this.y = (flags & 32) != 0 ? y - (height >> 1) : y;
    }

    /** Shows or hides the box on the screen. */
    public void attach(Game screen, boolean on) {
        visible = on;
    }

    void open(String text, String[] items, Sprite image, BitmapFont font) {
        this.text = text;
        this.lines = items;
        this.list = items != null;
        this.image = image;
        if (font != null) {
            this.font = font;
        }
        cursorRow = 0;
        style = Panel.style;
        anchor = Panel.anchor;
        title = Panel.title;
        Panel.title = null;
        visible = true;
    }

    private static String join(String[] lines) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                sb.append(i > 0 ? "\n" : "").append(lines[i]);
            }
        }
        return sb.toString();
    }

    /** Splits a text at each \n and, between words where it can, at the width. */
    private static String[] wrap(String text, BitmapFont font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            while (font.stringWidth(line) > width) {
                int cut = line.length() - 1;
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut--;
                }
                int space = line.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                out.addElement(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
            out.addElement(line);
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
