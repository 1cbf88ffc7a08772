/*
 * Runs a short scripted sequence of popup and dialog states for the current screen, driven by
 * messages sent with a null Game. setProgram stores the sequence plus two closing entries.
 * handleMessage reacts to lifecycle, update and paint messages. update waits for keys and pulls
 * the next state from program. gotoState sets up the popup, counter and mode, then records the
 * state in currentScreen.cursorRow, which update and paintScreen read. All state is static and
 * shared.
 */
import javax.microedition.lcdui.Graphics;

public final class StateMachine {
    
    /**
     * Compared by identity in setProgram to pick the closing state.
     */
    public static final int[] EMPTY = new int[0];
    
    private static Game currentScreen;
    
    private static int[] program = EMPTY;
    
    /**
     * Slot 0 is the sprite for state 0, slot 1 the text for state 1, slot 2 the text drawn in
     * state 2; Integer entries are string ids.
     */
    private static Object[] args;
    
    /**
     * Index of the next program entry to run.
     */
    private static int programCounter;
    
    /**
     * Copies the sequence into an array two longer. The closing entry is -2000000000 during a
     * tutorial, 2 for EMPTY and -1 otherwise. Example: 3 entries give 5; null gives only the
     * closing two.
     */
    public static void setProgram(int[] sequence, Object[] arguments) {
        int offset = 0;
        
        if (sequence != null) {
            program = new int[sequence.length + 2];
            System.arraycopy(sequence, offset, program, offset, sequence.length);
            offset = sequence.length;
        } else {
            program = new int[2];
        }
        
        // The sequence is followed by a closing state and a terminator.
        program[offset] = Canvas2.activeTutorial != null ? -2000000000
                : (sequence != EMPTY ? -1 : 2);
        program[offset + 1] = -2000000000;
        args = arguments;
    }
    
    public static Object[] createArgs() {
        // Slots 0 and 1 start empty; slot 2 is a string id resolved by the -2000000006 message.
        return new Object[] { null, null, new Integer(1629421955) };
    }
    
    public static boolean handleMessage(Game game, int msg, int param, Object data) {
        boolean handled = false;
        
        if (game == null) {
            switch (msg) {
                case -2000000008:
                    currentScreen.releaseImages();
                    setProgram(EMPTY, createArgs());
                    break;
                // The only message that returns true.
                case -2000000004:
                    currentScreen = (Game)data;
                    setProgram(EMPTY, createArgs());
                    handled = true;
                    break;
                case -2000000010:
                    paintScreen((Graphics)data);
                    break;
                case -2000000007:
                    // Restores both panels, then restarts at entry 0. gotoState(2000000001) sets
                    // cursorRow so that the next update pulls program[0] without a key press.
                    currentScreen.restoreAction(Canvas2.counter);
                    currentScreen.restoreAction(Canvas2.popup);
                    programCounter = 0;
                    gotoState(2000000001);
                    break;
                case -2000000005:
                    // Only entries still held as Integer are unloaded, plus one fixed table id.
                    for (int i = 0; i < args.length; ++i) {
                        if (args[i] instanceof Integer) {
                            StringTable.unload(((Integer)args[i]).intValue());
                        }
                    }
                    StringTable.unload(622133691);
                    break;
                case -2000000006:
                    // Replace string ids in the arguments with the loaded strings.
                    for (int i = 0; i < args.length; ++i) {
                        if (args[i] instanceof Integer) {
                            args[i] = StringTable.lookup(((Integer)args[i]).intValue());
                        }
                    }
                    break;
                case -2000000009:
                    update();
                    break;
            }
        }
        
        return handled;
    }
    
    private static void gotoState(int newState) {
        // Mode 1 by default. While Canvas2 is in mode 1, every state ends in mode 2 instead.
        int nextMode = 1;
        
        switch (newState) {
            case 0:
                Panel.show(Canvas2.popup, (Sprite)args[0], -1);
                break;
            case 1:
                // When idle and not busy, state 1 shows nothing, but the mode and cursorRow are
                // still set.
                if ((Canvas2.mode == Canvas2.idleMode) && !Canvas2.busy) {
                    break;
                }
                
                Panel.setAnchor(20);
                Panel.show(Canvas2.popup, (String)args[1], Canvas2.messageFont);
                Canvas2.popup.setBounds(Canvas2.width / 2, Canvas2.height / 2, 0, 40, 432);
                nextMode = (Canvas2.activeTutorial == null ? 2 : 3);
                break;
            case 2:
                Effects.play(Canvas2.counter, 2);
                Canvas2.counter.attach(currentScreen, true);
                Canvas2.popup.attach(currentScreen, false);
                nextMode = 3;
                break;
            case 3:
                if (Canvas2.busy || (Canvas2.mode != Canvas2.idleMode)) {
                    int y = Canvas2.topBanner.height + (Canvas2.messageFont.lineHeight << 1) + 10;
                    
                    // dialogText must not be null here, since equals is called on it. "no_push"
                    // shows the default text and an empty string shows nothing.
                    if (Canvas2.dialogText.equals("no_push")) {
                        Panel.setAnchor(17);
                        Panel.show(Canvas2.popup, Canvas2.defaultDialogText, Canvas2.messageFont);
                        Canvas2.popup.setBounds(Canvas2.width / 2, y + 5,
                                0, Canvas2.height - Canvas2.bottomBarHeight - y - 10, 84);
                        Canvas2.counter.attach(currentScreen, false);
                        Canvas2.popup.attach(currentScreen, true);
                    } else {
                        if (!Canvas2.dialogText.equals("")) {
                            Panel.setAnchor(17);
                            Panel.show(Canvas2.popup, Canvas2.dialogText, Canvas2.messageFont);
                            Canvas2.popup.setBounds(Canvas2.width / 2, y + 5, 0,
                                    Canvas2.height - Canvas2.bottomBarHeight - y - 10, 84);
                            Canvas2.counter.attach(currentScreen, false);
                            Canvas2.popup.attach(currentScreen, true);
                        }
                    }
                    // The mode depends on whether a tutorial is active and whether skipping is
                    // enabled.
                    nextMode = (Canvas2.activeTutorial == null
                        ? (Canvas2.skipEnabled ? 512 : 1024)
                        : (Canvas2.skipEnabled ? 4608 : 5120));
                }
                break;
        }
        
        if (Canvas2.mode == 1) {
            nextMode = 2;
        }
        Canvas2.setMode(nextMode);
        // States without a case, such as -1 or -2000000000, are still recorded; update's default
        // then ignores them, so the program stops advancing.
        currentScreen.cursorRow = newState;
    }
    
    // Advances to the next state of the program on the matching key press.
    private static void update() {
        int newState;
        
        // States 0, 1 and 3 wait for a key. In a tutorial, mask 4194304 advances, and mask 2097152
        // skips the tutorial or goes to -1. Outside a tutorial, mask 2097152 advances.
        switch (currentScreen.cursorRow) {
            case 0:
            case 1:
            case 3:
                if ((Canvas2.mode == Canvas2.idleMode) && !Canvas2.busy) {
                    return;
                }
                if (Canvas2.activeTutorial != null) {
                    if (Canvas2.isPressed(4194304)) {
                        newState = program[programCounter++];
                        break;
                    }
                    if (Canvas2.isPressed(2097152)) {
                        if (Canvas2.skipEnabled) {
                            Canvas2.activeTutorial = null;
                            newState = -2000000000;
                            break;
                        }
                        newState = -1;
                        break;
                    }
                    return;
                }
                if (Canvas2.isPressed(2097152)) {
                    newState = program[programCounter++];
                    break;
                }
                return;
            case 2:
                // A counter row of -1 or -2 jumps at once. The key check below still runs
                // afterwards and can move to -1 again.
                switch (Canvas2.counter.cursorRow) {
                    case -1:
                        gotoState(-1);
                        break;
                    case -2:
                        gotoState(-2000000000);
                        break;
                }
                
                if (Canvas2.isPressed(2097152)) {
                    newState = -1;
                    break;
                }
                return;
            case 2000000001:
                // Entered by the restart message; it pulls the next entry without waiting for a
                // key.
                newState = program[programCounter++];
                break;
            default:
                return;
        }
        
        gotoState(newState);
    }
    
    private static void paintScreen(Graphics g) {
        // Draws the background, then state 2 draws args[2] just above the counter and state 3
        // draws the dialog.
        LevelData.drawBackground(g, Game.backgroundImage, 2802656);
        switch (currentScreen.cursorRow) {
            case 2:
                Canvas2.messageFont.drawText(g, (String)args[2],
                                             Canvas2.width / 2, Canvas2.counter.y - 3, 33);
                break;
            case 3:
                Canvas2.drawDialog(g);
                break;
        }
    }
}
