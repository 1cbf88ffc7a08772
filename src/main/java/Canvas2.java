/*
 * Drives the program frame by frame: runLoop calls update about every 50 ms unless paused, then
 * repaints, and update branches on the current screen (loading, pages, menu, settings or game).
 * Key presses set bits in a mask that update clears at the end of each frame, so each press is
 * seen for one frame only. Loading runs one Game.loadResources step per frame and shows a
 * percentage, then falls through into the page program; the menu opens once both report a negative
 * cursorRow. Menu labels switch screens, and pause and resume bank and restart Campaign's card
 * clocks.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The shell: the loop, the keys, the soft-key bar and the screens around the game: the loading
 * page, the main menu, the settings, the help and about pages.
 */
public final class Canvas2 {

    /**
     * Values of screen; update handles any other value, GAME included, in its default branch as
     * the game.
     */
    private static final int LOADING = 0;
    private static final int PAGES = 1;
    private static final int MENU = 2;
    private static final int SETTINGS = 3;
    private static final int GAME = 4;

    /** Game.state of the world map. */
    private static final int WORLD_MAP = 1;

    /**
     * Bits of the one-frame keys mask; the two soft-key bits are set by consumeKey and
     * handleCommand.
     */
    private static final int KEY_FIRE = 16;
    private static final int KEY_DOWN = 128;
    private static final int KEY_UP = 256;
    private static final int KEY_SOFT2 = 2097152;
    private static final int KEY_SOFT1 = 4194304;

    /** Bits of mode whose labels sit on the left of the bar; the others sit on the right. */
    private static final int LEFT_LABELS = 1 | 4 | 64 | 128 | 4096;

    /**
     * Sleep between frames in ms; a frame takes this plus its work, and update gets the measured
     * gap.
     */
    private static final int FRAME_TIME = 50;
    /**
     * Only scales the percentage: step 14 shows 14 * 100 / 28 = 50%, and Math.min caps it at 100
     * if loading needs more steps.
     */
    private static final int LOAD_STEPS = 28;
    private static final int MENU_COLOUR = 0x204080;
    private static final int BAR_COLOUR = 0xC8D0E0;
    private static final int SELECTION_COLOUR = 0xF0C040;
    /**
     * The page numbers handed to StateMachine.setProgram for the help screen.
     */
    private static final int[] HELP_PAGES = {0, 1, 3};

    // texts, label i of the bar is BAR_LABELS + i for the bit 1 << i
    private static final int BAR_LABELS = 1700000000;
    private static final int DIFFICULTY_LABELS = 1700000020;
    private static final int HELP_TEXT = 1700000030;
    private static final int ABOUT_TEXT = 1700000031;
    private static final int DEFAULT_TEXT = 1700000032;
    private static final int LINK = 1700000033;
    private static final int STEP_TEXTS = 1700000500;
    // images
    private static final int HELP_IMAGE = 1700000040;
    private static final int BANNER = 1700000041;

    public static int width, height, bottomBarHeight;

    public static BitmapFont titleFont, textFont, hudFont, messageFont;

    public static Sprite topBanner;

    /**
     * The counter's cursorRow also holds the loading status: 0 while steps remain, -1 once done,
     * -2 after a failure.
     */
    public static final Dialog dialogBox = new Dialog(), popup = new Dialog(), counter = new Dialog();

    /** The soft-key bar, one label a bit. */
    public static int mode;

    public static int idleMode = 0;

    public static boolean busy;

    public static int[] activeTutorial;

    public static boolean skipEnabled = true;

    public static String dialogText = "", defaultDialogText, softLabel;

    /** The key code of the device's extra fire key; none here. */
    public static int fireKey = 0;

    public static boolean suspended;

    public static int variant = 2;

    public static boolean demoMode = false, debugKeys = false;

    /** The limited version: the game ends at level id levelLimit (world 1). */
    public static final boolean limitEnabled = true;

    public static final int levelLimit = 10;

    private static MIDlet midlet;

    private static GameCanvas canvas;

    /**
     * screen is one of the constants above, keys the bits pressed in this frame, step the number
     * of loading steps run.
     */
    private static int screen, keys, step;

    private static long lastFrame, pauseTime;

    private static boolean paused;

    private static String[] difficultyLabels = new String[3];

    private static String[] barLabels = new String[13];

    /** Takes the MIDlet and its canvas and opens the loading page. */
    static void init(MIDlet parent, GameCanvas gameCanvas) {
        // The size is stored first, so width and height are known before the counter is placed
        // during loading.
        midlet = parent;
        canvas = gameCanvas;
        onSizeChanged(canvas.getWidth(), canvas.getHeight());
        // All four fonts are one BitmapFont with image id 0, so text uses the system font, and its
        // metrics are read from /0.fnt.
        titleFont = textFont = hudFont = messageFont = new BitmapFont(0, 0);
        // Two pixels more than the line height, which leaves room for drawBar writing the labels
        // at y + 1.
        bottomBarHeight = hudFont.lineHeight + 2;
        topBanner = ImageLoader.load(BANNER);
        defaultDialogText = StringTable.text(DEFAULT_TEXT);
        for (int bit = 0; bit < barLabels.length; bit++) {
            barLabels[bit] = StringTable.text(BAR_LABELS + bit);
        }
        softLabel = barLabels[6];
        for (int i = 0; i < 3; i++) {
            difficultyLabels[i] = StringTable.text(DIFFICULTY_LABELS + i);
        }
        Game.stepTexts = new String[Game.STEP_TOTAL];
        for (int i = 0; i < Game.STEP_TOTAL; i++) {
            Game.stepTexts[i] = StringTable.text(STEP_TEXTS + i);
        }
        Panel.setStyle(2);
        screen = LOADING;
        step = 0;
        // Zero lets update run loading steps; update stops them once this becomes negative.
        counter.cursorRow = 0;
        // A new Game goes to the state machine, followed by the same two messages that openPages
        // sends after setting a program.
        StateMachine.handleMessage(null, -2000000004, 0, new Game());
        StateMachine.handleMessage(null, -2000000006, 0, null);
        StateMachine.handleMessage(null, -2000000007, 0, null);
        // Seeding lastFrame makes the first frame's duration small instead of the full clock
        // value.
        lastFrame = System.currentTimeMillis();
    }

    /** Runs a frame, and goes on while GameCanvas.running. */
    public static void runLoop() {
        // A do-while, so one frame runs even if running is already false.
        do {
            long now = System.currentTimeMillis();
            if (!paused) {
                update(now, (int) (now - lastFrame));
            }
            // lastFrame moves on while paused too, so the first frame after a resume does not get
            // the whole paused time as its duration.
            lastFrame = now;
            canvas.repaint();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
                // An interrupted sleep ends the loop.
                return;
            }
        } while (GameCanvas.running);
    }

    private static void update(long now, int duration) {
        switch (screen) {
            case LOADING:
                busy = true;
                if (counter.cursorRow >= 0) {
                    try {
                        boolean done = Game.loadResources(step++);
                        // The counter shows the share of LOAD_STEPS done so far and is re-centred
                        // on each step.
                        Panel.show(counter, Math.min(100, step * 100 / LOAD_STEPS) + "%", messageFont);
                        counter.setBounds(width >> 1, height * 2 / 3, 0, 0, 48);
                        // -1 stops further loading steps and satisfies the counter half of the
                        // check that opens the menu.
                        counter.cursorRow = done ? -1 : 0;
                    } catch (Exception e) {
                        // -2 also stops loading, and the exception text goes to MessageLog; being
                        // negative, it still lets the menu open.
                        counter.cursorRow = -2;
                        MessageLog.addLine(e.toString(), false);
                    }
                }
                // the loading page is a page program too
            case PAGES:
                StateMachine.handleMessage(null, -2000000009, 0, null);
                // After loading, the counter is already negative, so on the PAGES screen only
                // Game.cursorRow decides when the menu returns.
                if (Game.cursorRow < 0 && counter.cursorRow < 0) {
                    StateMachine.handleMessage(null, -2000000005, 0, null);
                    StateMachine.handleMessage(null, -2000000008, 0, null);
                    busy = false;
                    activeTutorial = null;
                    counter.visible = false;
                    popup.visible = false;
                    showMenu();
                }
                break;
            case MENU:
                if (isPressed(KEY_FIRE) || isPressed(KEY_SOFT1)) {
                    pick(Panel.pick(dialogBox));
                }
                break;
            case SETTINGS:
                if (isPressed(KEY_FIRE) || isPressed(KEY_SOFT1)) {
                    // The settings rows are the difficulty values: the highlighted row index
                    // becomes Campaign.difficulty, while the right soft key returns without a
                    // change.
                    Campaign.difficulty = dialogBox.cursorRow;
                    showMenu();
                } else if (isPressed(KEY_SOFT2)) {
                    showMenu();
                }
                break;
            default:
                Game.now = now;
                // The right soft key leaves for the menu only during play or on the world map,
                // banking the card clocks first; otherwise Game.updateState runs and can still
                // read the key.
                if (isPressed(KEY_SOFT2) && (Game.isPlaying() || Game.state == WORLD_MAP)) {
                    Campaign.startTimer(now);
                    showMenu();
                } else {
                    Game.updateState(duration);
                }
                break;
        }
        // Clearing the mask here ends every press after exactly one frame.
        keys = 0;
    }

    private static void pick(String label) {
        // Choices are matched by their label text, so the labels must differ; Game.start gets 0
        // for start and 1 for continue.
        if (label.equals(Dialog.startLabel) || label.equals(Dialog.continueLabel)) {
            screen = GAME;
            Game.start(label.equals(Dialog.startLabel) ? 0 : 1);
        } else if (label.equals(Dialog.settingsLabel)) {
            screen = SETTINGS;
            Panel.setTitle(Dialog.settingsLabel);
            Dialog.show(difficultyLabels, titleFont);
            // Set after the list is shown, so the current difficulty starts highlighted.
            dialogBox.cursorRow = Campaign.difficulty;
            setMode(3);
        } else if (label.equals(Dialog.helpLabel)) {
            activeTutorial = HELP_PAGES;
            dialogText = "no_push";
            // The help program gets an image, the help text id and null as its arguments.
            openPages(HELP_PAGES, new Object[] {ImageLoader.load(HELP_IMAGE), new Integer(HELP_TEXT), null});
        } else if (label.equals(Dialog.aboutLabel)) {
            activeTutorial = null;
            dialogText = StringTable.text(ABOUT_TEXT);
            openPages(new int[] {3}, StateMachine.createArgs());
        } else if (label.equals(Dialog.exitLabel)) {
            exit();
        } else if (label.equals(Dialog.moreLabel)) {
            // The flag is set and the loop stopped before the link is opened.
            suspended = true;
            GameCanvas.setRunning(false);
            GameCanvas.openLinkAndExit(midlet, StringTable.text(LINK));
        }
    }

    /**
     * Enters the page screen: the dialogs are reset, the program is set, and then the same two
     * messages that init sends are sent.
     */
    private static void openPages(int[] pages, Object[] args) {
        screen = PAGES;
        Dialog.reset();
        Panel.setStyle(2);
        StateMachine.setProgram(pages, args);
        StateMachine.handleMessage(null, -2000000006, 0, null);
        StateMachine.handleMessage(null, -2000000007, 0, null);
    }

    static void showMenu() {
        screen = MENU;
        Panel.setStyle(2);
        Panel.setAnchor(Graphics.TOP | Graphics.HCENTER);
        Panel.setTitle(Dialog.caption);
        // A new player gets the short menu, but only when one is defined.
        Dialog.show(Menus.isNewPlayer() && Dialog.shortMenuItems != null ? Dialog.shortMenuItems
                : Dialog.menuItems, titleFont);
        setMode(1);
    }

    static void exit() {
        suspended = true;
        GameCanvas.setRunning(false);
        midlet.notifyDestroyed();
    }

    public static void renderFrame(Graphics g) {
        long now = System.currentTimeMillis();
        Overlay.restoreClip(g);
        if (screen == GAME) {
            Game.render(g);
            Overlay.restoreClip(g);
            drawBox(g, dialogBox, now);
        } else if (screen == LOADING || screen == PAGES) {
            // Pages are drawn by the state machine, which receives the Graphics as its argument;
            // the banner and boxes are drawn over them.
            StateMachine.handleMessage(null, -2000000010, 0, g);
            topBanner.draw(g, 0, 0);
            drawBox(g, counter, now);
            drawBox(g, popup, now);
        } else {
            Overlay.clear(g, MENU_COLOUR);
            topBanner.draw(g, 0, 0);
            drawBox(g, dialogBox, now);
        }
        Overlay.restoreClip(g);
        drawBar(g);
        if (screen == GAME) {
            Toast.draw(g);
        }
        MessageLog.draw(g);
    }

    private static void drawBox(Graphics g, Dialog box, long now) {
        long shown = now - box.blinkStart;
        // For the first blinks * 500 ms the box hides in alternate 250 ms windows: at 100 ms (100
        // / 250 = 0, even) it is hidden, at 300 ms (1, odd) it is drawn, and after that time it is
        // always drawn.
        if (!box.visible || (shown < box.blinks * 500L && shown / 250 % 2 == 0)) {
            return;
        }
        Panel.drawFrame(g, box.x, box.y, box.width, box.height, box.style);
        if (box.title != null) {
            box.font.drawText(g, box.title, box.x + (box.width >> 1), box.y - 6,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
        // A box with an image shows only the image, with no text lines.
        if (box.image != null) {
            box.image.draw(g, box.x, box.y);
            return;
        }
        int lineHeight = box.font.lineHeight;
        int align = box.anchor & (Graphics.HCENTER | Graphics.RIGHT);
        int x = align == Graphics.HCENTER ? box.x + (box.width >> 1)
                : (align == Graphics.RIGHT ? box.x + box.width : box.x);
        int row = 0;
        // A list draws from its first line and highlights the cursor row, while a text box starts
        // at cursorRow as a scroll offset; drawing stops when the next line would pass the box, so
        // a height of 50 with lines of 12 shows 4 lines.
        for (int i = box.list ? 0 : Math.max(0, box.cursorRow); i < box.lines.length
                && (row + 1) * lineHeight <= box.height; i++) {
            if (box.list && i == box.cursorRow) {
                g.setColor(SELECTION_COLOUR);
                g.fillRect(box.x, box.y + row * lineHeight, box.width, lineHeight);
            }
            box.font.drawText(g, box.lines[i], x, box.y + row * lineHeight, Graphics.TOP | align);
            row++;
        }
    }

    /** The soft-key labels; while Game's idle effect runs the bar slides off. */
    private static void drawBar(Graphics g) {
        // While event bit 512 is pending in the game, the bar is drawn at Game.idleBudget instead
        // of the bottom edge.
        int y = screen == GAME && (Game.pendingEvents & 512) != 0 ? Game.idleBudget
                : height - bottomBarHeight;
        g.setColor(BAR_COLOUR);
        g.fillRect(0, y, width, bottomBarHeight);
        boolean left = false;
        boolean right = false;
        for (int bit = 0; bit < barLabels.length; bit++) {
            if ((mode & (1 << bit)) == 0) {
                continue;
            }
            String label = barLabels[bit];
            // Each side shows only the lowest set bit that belongs to it: mode 3 puts bit 0's
            // label on the left and bit 1's on the right.
            if ((LEFT_LABELS & (1 << bit)) != 0 && !left) {
                hudFont.drawText(g, label, 2, y + 1);
                left = true;
            } else if ((LEFT_LABELS & (1 << bit)) == 0 && !right) {
                hudFont.drawText(g, label, width - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
                right = true;
            }
        }
    }

    /** Draws the frame of a page between the banner and the bar. */
    public static void drawDialog(Graphics g) {
        // The frame fills the space between the banner plus a margin and the bar minus a margin.
        int top = topBanner.height + Panel.marginY;
        Panel.drawFrame(g, Panel.marginX, top, width - (Panel.marginX << 1),
                height - bottomBarHeight - top - Panel.marginY);
    }

    public static void onSizeChanged(int w, int h) {
        width = w;
        height = h;
        Card.updateMargin();
    }

    /** The canvas is hidden: updates and the card clocks stop. */
    public static void pauseGame() {
        // The guard keeps a second pause from overwriting pauseTime.
        if (!paused) {
            paused = true;
            pauseTime = System.currentTimeMillis();
            if (screen == GAME) {
                Campaign.startTimer(pauseTime);
            }
        }
    }

    /** The canvas is shown again: effects and card clocks go on from where they were. */
    public static void resumeGame() {
        if (paused) {
            paused = false;
            long now = System.currentTimeMillis();
            // Game effects move on by the paused duration; the card clocks restart only during
            // play on an existing board.
            Game.advanceTime((int) (now - pauseTime));
            if (screen == GAME && Game.isPlaying() && Campaign.board != null) {
                Campaign.updateSelection(now);
            }
        }
    }

    /** Takes the soft keys, and any key while paused, which resumes. */
    public static boolean consumeKey(int code) {
        // While paused, any key resumes and is swallowed.
        if (paused) {
            resumeGame();
            return true;
        }
        if (code == -6 || code == -7) {
            // -6 gives the left soft key and -7 the right, unless DeviceInfo.softkeyRight swaps
            // them: with the flag true, -6 gives KEY_SOFT2.
            setKeyState((code == -6) != DeviceInfo.softkeyRight ? KEY_SOFT1 : KEY_SOFT2);
            return true;
        }
        return false;
    }

    public static void setKeyState(int mask) {
        keys |= mask;
    }

    /** Up and down move the selection of the shown list, or scroll the shown text. */
    public static void dispatchKey(int mask) {
        Dialog box = dialogBox.visible ? dialogBox : popup;
        if (!box.visible || box.lines == null || (mask & (KEY_UP | KEY_DOWN)) == 0) {
            return;
        }
        int count = box.lines.length;
        if (box.list) {
            // A list wraps around: pressing up on row 0 of 4 adds 3 and lands on row 3.
            box.cursorRow = (box.cursorRow + ((mask & KEY_UP) != 0 ? count - 1 : 1)) % count;
        } else if ((mask & KEY_UP) != 0) {
            box.cursorRow = Math.max(0, box.cursorRow - 1);
        } else if (box.cursorRow + box.height / box.font.lineHeight < count) {
            box.cursorRow++;
        }
    }

    /** Keys last one frame, so a release changes nothing. */
    public static void releaseKey() {
    }

    public static boolean isPressed(int mask) {
        return (keys & mask) != 0;
    }

    public static void resetKeys() {
        keys = 0;
    }

    /** A command acts as the soft key it stands for. */
    public static void handleCommand(Command cmd) {
        // BACK acts as the right soft key, and every other command type acts as the left one.
        setKeyState(cmd.getCommandType() == Command.BACK ? KEY_SOFT2 : KEY_SOFT1);
    }

    public static void refreshScreen() {
        canvas.repaint();
        // serviceRepaints makes the pending paint happen before this method returns.
        canvas.serviceRepaints();
    }

    public static void setMode(int m) {
        mode = m;
    }

    public static void requestRepaint(int m) {
        setMode(m);
        canvas.repaint();
    }

    /** Plays the sound cue id. */
    public static void postEvent(int id) {
        try {
            // Each cue creates and starts a new player for the resource /id.wav.
            Manager.createPlayer(Canvas2.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav")
                    .start();
        } catch (Exception e) {
            // no sound: a MediaException, or a host without an audio line
        }
    }

    /** Rebuilds the main menu when it is shown. */
    public static void invalidate() {
        // The menu is rebuilt only while it is on screen, and other screens are left untouched.
        if (screen == MENU) {
            showMenu();
        }
    }
}
