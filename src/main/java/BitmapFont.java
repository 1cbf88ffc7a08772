/*
 * Draws text either from one image strip, showing one glyph-wide slice at a time, or with the
 * device's small system font when the image id is 0. The constructor reads code/width pairs from
 * the metrics resource into a lookup string of codes, a width per glyph and each glyph's x offset
 * in the strip. stringWidth and drawText both find characters by their index in that lookup string
 * and skip any character that is not in it. drawText moves the origin for centre, right,
 * vertical-centre or bottom anchors, draws glyph by glyph, and then puts back the caller's clip.
 */
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font whose glyphs stand side by side in one image strip. The metrics resource /metricsId.fnt
 * lists pairs "character-code width" in the order of the strip. Without an image (id 0) the text
 * is drawn with the phone's small system font.
 */
public final class BitmapFont {

    public int lineHeight;

    private final Sprite glyphs;

    private final Font systemFont;

    private final String chars;

    private int[] widths;

    private int[] offsets;

    public BitmapFont(int imageId, int metricsId) {
        glyphs = imageId == 0 ? null : ImageLoader.load(imageId);
        Vector metrics = StringTable.tokens(StringTable.read("/" + metricsId + ".fnt"));
        widths = new int[metrics.size() / 2];
        offsets = new int[widths.length];
        StringBuffer codes = new StringBuffer();
        for (int i = 0; i < widths.length; i++) {
            codes.append((char) Integer.parseInt((String) metrics.elementAt(i << 1)));
            widths[i] = Integer.parseInt((String) metrics.elementAt((i << 1) + 1));
            // Each offset is the sum of the widths before it: widths 5, 4, 6 give offsets 0, 5, 9,
            // the x where each glyph starts in the strip.
            offsets[i] = i == 0 ? 0 : offsets[i - 1] + widths[i - 1];
        }
        chars = codes.toString();
        if (glyphs == null) {
            systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            lineHeight = systemFont.getHeight();
        } else {
            systemFont = null;
            // The line height is one pixel more than the strip, giving a row of spacing between
            // lines.
            lineHeight = glyphs.height + 1;
        }
    }

    public int stringWidth(String s) {
        if (systemFont != null) {
            return systemFont.stringWidth(s);
        }
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            int glyph = chars.indexOf(s.charAt(i));
            width += glyph < 0 ? 0 : widths[glyph];
        }
        return width;
    }

    public void drawText(Graphics g, String s, int x, int y) {
        drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        if (systemFont != null) {
            g.setFont(systemFont);
            g.setColor(0);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            int glyph = chars.indexOf(s.charAt(i));
            if (glyph >= 0) {
                // The clip is first set to this glyph's cell and then intersected with the
                // caller's clip, so a glyph never draws outside the area the caller allowed.
                g.setClip(x, y, widths[glyph], glyphs.height);
                g.clipRect(clipX, clipY, clipWidth, clipHeight);
                // The whole strip is drawn shifted left by the glyph's offset, so only this glyph
                // shows through the cell.
                glyphs.draw(g, x - offsets[glyph], y);
                x += widths[glyph];
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
