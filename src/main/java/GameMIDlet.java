import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: shows the game's canvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            canvas.setCommandListener(canvas);
            Canvas2.init(this, canvas);
            Display.getDisplay(this).setCurrent(canvas);
            GameCanvas.setRunning(true);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.setRunning(false);
    }
}
