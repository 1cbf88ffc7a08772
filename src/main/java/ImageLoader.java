import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Loads the image /id.png. A palette /paletteId.pal lists pairs of colours "from to" (hex RGB),
 * and every pixel of a "from" colour is rewritten to its "to" colour.
 */
public final class ImageLoader {

    public static Sprite load(int id) {
        return load(id, 0);
    }

    public static Sprite load(int id, int paletteId) {
        Image image;
        try {
            image = Image.createImage("/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
        if (paletteId != 0) {
            Vector pairs = StringTable.tokens(StringTable.read("/" + paletteId + ".pal"));
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i + 1 < pairs.size(); i += 2) {
                int from = Integer.parseInt((String) pairs.elementAt(i), 16);
                int to = Integer.parseInt((String) pairs.elementAt(i + 1), 16);
                for (int p = 0; p < rgb.length; p++) {
                    if ((rgb[p] & 0xFFFFFF) == from) {
                        rgb[p] = (rgb[p] & 0xFF000000) | to;
                    }
                }
            }
            image = Image.createRGBImage(rgb, w, h, true);
        }
        return new Sprite(image);
    }
}
