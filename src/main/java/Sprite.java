/*
 * Wraps an image whose size is fixed at construction and draws it at a Graphics anchor, mirrored
 * when the frame is 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn at a position. Frame 1 draws it mirrored, frame 0 plain.
 */
public final class Sprite {

    public int width;

    public int height;

    private final Image image;

    private int frame;

    Sprite(Image image) {
        this.image = image;
        width = image.getWidth();
        height = image.getHeight();
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        // The region is always the whole image; any frame other than 1 draws it unmirrored.
        g.drawRegion(image, 0, 0, width, height,
                frame == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y, anchor);
    }
}
