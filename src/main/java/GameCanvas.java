/*
 * MIDP canvas that passes platform callbacks to the static game code in Canvas2. Visibility
 * changes pause and resume the game unless it is suspended. Key presses become bit masks that are
 * stored and dispatched. Painting and size changes are delegated, and run hosts the main loop so
 * the canvas can be handed to a Thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    
    public static boolean running;

    
    public GameCanvas() {
        setFullScreenMode(true);
    }
    
    public final void hideNotify() {
        if (!Canvas2.suspended) {
            Canvas2.pauseGame();
        }
    }
    
    public final void showNotify() {
        if (!Canvas2.suspended) {
            Canvas2.resumeGame();
        }
    }
    
    public final void keyPressed(int keyCode) {
        // consumeKey may take the key first. Otherwise the mapped mask is both recorded as held
        // and dispatched.
        if (Canvas2.consumeKey(keyCode)) {
            return;
        }
        
        int key = mapKey(keyCode);
        Canvas2.setKeyState(key);
        Canvas2.dispatchKey(key);
    }
    
    public final void keyReleased(int keyCode) {
        // Releases regardless of which key went up.
        Canvas2.releaseKey();
    }
    
    // Translates a device key code into the game's key bit mask.
    private int mapKey(int keyCode) {
        // The configured fire key is checked first, so it wins even if its code equals a keypad
        // code.
        if (keyCode == Canvas2.fireKey) {
            return 35651584;
        }
        
        switch (keyCode) {
            // Keypad keys return fixed masks; any other code falls through to the game-action
            // lookup.
            case Canvas.KEY_NUM0:
                return 1048576;
            case Canvas.KEY_NUM1:
                return 524288;
            case Canvas.KEY_NUM2:
                return 262400;
            case Canvas.KEY_NUM3:
                return 131072;
            case Canvas.KEY_NUM4:
                return 65600;
            case Canvas.KEY_NUM5:
                return 32784;
            case Canvas.KEY_NUM6:
                return 16416;
            case Canvas.KEY_NUM7:
                return 8192;
            case Canvas.KEY_NUM8:
                return 4224;
            case Canvas.KEY_NUM9:
                return 2048;
            case Canvas.KEY_STAR:
                return 512;
            case Canvas.KEY_POUND:
                return 1024;
        }
        
        int action = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code; such a code maps
        // to 0.
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }

        switch (action) {
            case Canvas.UP:
                return 256;
            case Canvas.DOWN:
                return 128;
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.FIRE:
                return 16;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
        }
        
        // 0 means the key has no game meaning.
        return 0;
    }
    
    public static void setRunning(boolean run) {
        running = run;
    }
    
    public static void openLinkAndExit(MIDlet parent, String url) {
        // A failed request is ignored; the MIDlet is destroyed either way.
        try {
            parent.platformRequest(url);
        } catch (Exception e) {
        }
        
        parent.notifyDestroyed();
    }
    
    public final void run() {
        Canvas2.runLoop();
    }
    
    public final void sizeChanged(int width, int height) {
        // A shrink in either dimension re-requests full screen and keeps the old size; only equal
        // or larger sizes reach Canvas2.
        if (height < Canvas2.height || width < Canvas2.width) {
            setFullScreenMode(true);
            return;
        }
        
        Canvas2.onSizeChanged(width, height);
    }
    
    public final void paint(Graphics g) {
        // Exceptions from rendering are swallowed so they do not leave paint.
        try {
            Canvas2.renderFrame(g);
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command cmd, Displayable display) {
        Canvas2.handleCommand(cmd);
    }
}
