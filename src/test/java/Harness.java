import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;

/**
 * Starts GameMIDlet in MicroEmulator as org.microemu.app.Headless does, stops its loop thread and
 * runs the game's frames one by one.
 */
final class Harness {

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameCanvas canvas;

    static MIDlet midlet;

    private static MIDletContext context;

    private static Image screen;

    /** A new game on the loading page; recorded: whether the tutorial is already recorded. */
    static void start(boolean recorded) throws Exception {
        if (canvas == null) {
            Object headless = Class.forName("org.microemu.app.Headless").newInstance();
            Field field = headless.getClass().getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            params.add("--appclassloader");
            params.add("system");
            params.add("GameMIDlet");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false),
                    org.microemu.device.j2se.J2SEDevice.class);
            emulator.initMIDlet(true);
            while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)
                    || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
                Thread.sleep(20);
            }
            midlet = MIDletBridge.getCurrentMIDlet();
            context = MIDletBridge.getMIDletContext();
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            // the MIDlet's own loop stops; the tests run the frames
            GameCanvas.setRunning(false);
            Thread.sleep(300);
            screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
        // an ended MIDlet handed the emulator to its launcher: the game is current again
        MIDletBridge.registerMIDletContext(context);
        MIDletBridge.setCurrentMIDlet(midlet);
        try {
            RecordStore.deleteRecordStore("records");
        } catch (Exception e) {
            // no records yet
        }
        Campaign.difficulty = 0;
        for (int difficulty = 0; recorded && difficulty < 3; difficulty++) {
            Menus.submit(new int[9], difficulty);
        }
        GameCanvas.setRunning(false);
        Canvas2.init(midlet, canvas);
    }

    /** A new game run to the main menu. */
    static void toMenu(boolean recorded) throws Exception {
        start(recorded);
        load();
    }

    /** The MIDlet started again with the records it has, run to the main menu. */
    static void restart() {
        Canvas2.init(midlet, canvas);
        load();
    }

    private static void load() {
        for (int i = 0; i < 40 && (Canvas2.counter.cursorRow != -1 || Canvas2.busy); i++) {
            frame();
        }
    }

    /** Runs one frame of the loop and paints it. */
    static void frame() {
        Canvas2.runLoop();
        Canvas2.renderFrame(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses a key code, or a game action when below 0 is not meant, and runs a frame. */
    static void key(int code) {
        canvas.keyPressed(code);
        frame();
    }

    static void action(int gameAction) {
        key(canvas.getKeyCode(gameAction));
    }

    static void fire() {
        action(Canvas.FIRE);
    }

    /** The colour of a pixel of the last painted frame. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Picks the menu entry with this label. */
    static void pick(String label) {
        while (!Panel.pick(Canvas2.dialogBox).equals(label)) {
            action(Canvas.DOWN);
        }
        fire();
    }

    /** From the menu of a recorded player, Continue deals that level and shows its intro. */
    static void intro(int world, int level) throws Exception {
        toMenu(true);
        Campaign.lastWorld = world;
        Campaign.lastLevel = level;
        Campaign.currentWorld = world;
        Campaign.selectedIndex = level;
        Campaign.board = null;
        pick(Dialog.continueLabel);
        frame();
    }

    /** The intro of that level, then its messages, up to its first move. */
    static void play(int world, int level) throws Exception {
        intro(world, level);
        key(SOFT_LEFT);
        while (Game.state == 4) {
            fire();
        }
        frame();
    }

    /** Puts a plain card of this index at a slot. */
    static Card card(int column, int row, int index) {
        Campaign.board[column][row] = new Card(column, row, index, -1);
        return Campaign.board[column][row];
    }

    /** Selects the cards of these slots, each {column, row}, with the cursor and fire. */
    static void select(int[][] slots) {
        for (int i = 0; i < slots.length; i++) {
            Game.cursorColumn = slots[i][0];
            Game.cursorRow = slots[i][1];
            fire();
        }
    }

    /** Plays the selected hand and runs the frames until the move has ended. */
    static void playHand() {
        key(SOFT_LEFT);
        for (int i = 0; i < 60 && Campaign.mode == 5; i++) {
            frame();
        }
    }
}
