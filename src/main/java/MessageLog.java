/*
 * Keeps a screen-high ring buffer of text lines wrapped to the display width and paints them over
 * the screen. The buffer is sized on the first addLine from the current screen height. Once it is
 * full, new lines overwrite the oldest.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageLog {
    
    private static String[] lines = null;
    
    /**
     * Next slot to write; once the buffer is full, it is also the oldest line.
     */
    private static int head;
    
    private static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    
    public static String message;
    
    // Splits the text into lines that fit the screen width and stores them in a ring buffer.
    public static void addLine(String line, boolean repaint) {
        if (line == null) {
            line = "(null)";
        }
        
        if (lines == null) {
            lines = new String[Canvas2.height / (font.getHeight() + 2)];
        }
        
        while (line.length() > 0) {
            int i;
            // Grows the prefix until it reaches width - 4. Example: if the first 10 characters
            // reach it, i is 9 and 9 characters are stored.
            for (i = 0; i < line.length(); ++i) {
                if (font.stringWidth(line.substring(0, i + 1))
                        >= Canvas2.width - 4) {
                    break;
                }
            }
            lines[head] = line.substring(0, i);
            head = (head + 1) % lines.length;
            line = line.substring(i);
        }
        
        if (repaint) {
            Canvas2.refreshScreen();
        }
    }

    // Draws the lines over the screen, oldest first.
    public static void draw(Graphics g) {
        if (lines == null) {
            return;
        }
        g.setFont(font);
        int y = 0;
        // Starts at head so the oldest lines come first; empty slots take no space.
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[(head + i) % lines.length];
            if (line != null) {
                g.setColor(0);
                g.fillRect(0, y, Canvas2.width, font.getHeight() + 2);
                g.setColor(0xFFFFFF);
                g.drawString(line, 2, y + 1, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 2;
            }
        }
    }
}
