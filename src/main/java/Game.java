/*
 * Runs the game's screens as a static state machine shared with Campaign, Canvas2, Dialog and
 * Panel. setState() enters a screen, resetting dialogs and keys and requesting a repaint with
 * soft-key flags; updateState() takes each frame's duration, reads keys and timers and moves
 * between states; render() draws the current one. Animations are bits in pendingEvents:
 * startEffect() sets one and stamps Game.now, the render methods measure against that stamp and
 * call stopEffect(), which can chain blink, shuffle and move into the end of a turn.
 * loadResources() must run to its last step before drawing, because the render methods read what
 * it loads.
 */
import javax.microedition.lcdui.Graphics;

public final class Game {
    // game states
    private static final int ST_WORLD_MAP = 1;
    /**
     * setState() requests a repaint only for states 1 to 12, and render(), updateState() and
     * isPlaying() each switch on these values, so a new state must be handled in all of them.
     */
    private static final int ST_MODE_SELECT = 2;
    private static final int ST_LEVEL_SELECT = 3;
    private static final int ST_MESSAGE = 4;
    private static final int ST_PLAY_LEVEL = 5;
    private static final int ST_ITEMS = 6;
    private static final int ST_LEVEL_INTRO = 7;
    private static final int ST_RESULT = 8;
    private static final int ST_HELP = 9;
    private static final int ST_LEVEL_INFO = 10;
    private static final int ST_TUTORIAL = 11;
    private static final int ST_RETRY = 12;

    // running effects, stored as bits in pendingEvents
    private static final int EVENT_ALL = -1;
    /**
     * Each effect owns one bit, so several can run at once. stopEffect(EVENT_ALL) clears every
     * bit, but since -1 matches no case there it starts no chained effect and sets no hold timer.
     */
    private static final int EVENT_SCROLL = 1;
    private static final int EVENT_FLASH = 2;
    private static final int EVENT_BLINK = 4;
    private static final int EVENT_GAUGE = 8;
    private static final int EVENT_SHUFFLE = 16;
    private static final int EVENT_MOVE = 32;
    private static final int EVENT_SHOOT = 64;
    private static final int EVENT_POPUP = 128;
    private static final int EVENT_SLIDE = 256;
    private static final int EVENT_IDLE = 512;

    // key masks checked with Canvas2.isPressed()
    private static final int KEY_FIRE = 16;
    /**
     * Several keys can be down in one frame; updateState() tests them in else-if chains, so when
     * two are held only the first one in a chain acts.
     */
    private static final int KEY_RIGHT = 32;
    private static final int KEY_LEFT = 64;
    private static final int KEY_DOWN = 128;
    private static final int KEY_UP = 256;
    private static final int KEY_ITEMS = 512;
    private static final int KEY_DEBUG = 1024;
    private static final int KEY_REFRESH = 1048576;
    private static final int KEY_SOFT2 = 2097152;
    private static final int KEY_SOFT1 = 4194304;

    // values of Campaign.mode
    private static final int MODE_NORMAL = 0;
    /**
     * MODE_WORKING makes updateState() drop all input and skip every state's handling, hold, retry
     * and idle timers included; stopEffect(EVENT_MOVE) is where this class sets it back to
     * MODE_NORMAL. MODE_SAVING makes entering ST_PLAY_LEVEL finish the level instead of updating
     * the selection.
     */
    private static final int MODE_INTRO = 1;
    private static final int MODE_OVER = 2;
    private static final int MODE_SAVING = 3;
    private static final int MODE_HELP = 4;
    private static final int MODE_WORKING = 5;

    // kinds of tutorial steps
    private static final int STEP_HEADER = 1;
    /**
     * stepKinds uses these values plus 0 for a plain centred text. showStep() draws 0, STEP_GAME
     * and STEP_END alike, while updateState() gives STEP_GAME, STEP_END and STEP_RESUME their
     * extra behaviour.
     */
    private static final int STEP_RESUME = 2;
    private static final int STEP_SOFTKEY = 3;
    private static final int STEP_CURSOR = 4;
    private static final int STEP_GAME = 5;
    private static final int STEP_END = 6;

    // size of the popup boxes
    private static final int POPUP_WIDTH = 76;
    /**
     * Outer box size in pixels; callers pass Dialog.show() these sizes less twice the Panel
     * margins, so the text area is smaller by the frame on each side.
     */
    private static final int POPUP_HEIGHT = 50;

    /**
     * The board is indexed [column][row]; the cursor moves over 6 columns (0 to 5) and 5 rows (0
     * to 4) with wraparound, and every loadLevelImages() call puts it back at column 2, row 2.
     */
    public static int cursorColumn;
    public static int cursorRow;
    /**
     * Index 0 to 5 of the item menu, laid out as 3 columns by 2 rows, so index / 3 is the row and
     * index % 3 the column; setState(ST_ITEMS) sets it to 0.
     */
    private static int selectedItem;
    /**
     * Current screen, one of the ST_ values; during setState() it still holds the previous screen
     * until the very end.
     */
    public static int state;

    /**
     * iconImages is nulled on entering the level selection; renderHud() and restoreAction() read
     * index 0 as the frame of every badge slot and the other indexes as badge pictures.
     */
    public static Sprite backgroundImage, panelImage, headerImage, iconImages[];

    private static Sprite selectorImage, pathImage, pointerImage, dotImage, emptyDotImage,
            worldIcons[] = new Sprite[5], imgArrow, imgFooter, tileImage, itemFrames[],
            itemIcons[], itemsTabImage, itemsCaptionImage, cursorHighlight, popupArrowImage;

    /**
     * Used by renderMessage() for any line that contains the bonus prefix.
     */
    private static BitmapFont highlightFont;

    /**
     * Top-left of whichever large image is on screen: loadPanel() centres the level panel here,
     * and setState(ST_WORLD_MAP) centres the world background only when it first loads it, so both
     * screens share these two fields.
     */
    private static int panelX, panelY;

    /**
     * Horizontal step between badge slots in the header, a fifth of the width right of the header:
     * a 176-pixel screen and a 56-pixel header give 24 pixels per slot.
     */
    public static int itemSpacing;

    /**
     * popupSide says where the pointer sits around the dialog box, 0 above it, 1 to its right, 2
     * below it, 3 to its left, and is also the pointer frame used. popupAnchorX is the pointer's
     * centre along that edge, an x for sides 0 and 2 and a y for sides 1 and 3. popupWidth and
     * popupHeight are the size of one frame.
     */
    private static int popupSide, popupAnchorX, popupHeight, popupWidth;

    /**
     * Bit set of running effects; the render methods and updateState() test bits with AND, and
     * only startEffect() and stopEffect() change it in this class.
     */
    public static int pendingEvents;

    /**
     * Pixel distance the cursor highlight is drawn away from its card, subtracted in
     * renderBoard(); it is set when the cursor moves and decays to 0 within 100 ms.
     */
    private static int scrollOffsetX = 0, scrollOffsetY = 0;

    /**
     * Start stamps of the effects, each taken from Game.now by startEffect(); every animation
     * works from now minus its stamp, and advanceTime() moves some of them later.
     */
    private static long
    // inertial scrolling of the board
    lastKeyTime,
            // blinking of the items tab
            lastBlinkTime,
            // flying texts
            lastFlashTime,
            // badge gauge animation
            gaugeStartTime,
            // path animation on the level panel
            lastShotTime,
            // popup pointer blinking
            lastBlinkToggle,
            // arrow sliding on the world map
            lastSlideTime;

    /**
     * Shared clock in milliseconds; start() sets it from the system clock, and the effect stamps,
     * the render methods and the Campaign calls here all read it.
     */
    public static long now;

    /**
     * Set to the screen height less one HUD line when EVENT_IDLE starts; after 2 seconds of the
     * effect updateState() raises it each frame and stops the effect once it passes the screen
     * height.
     */
    public static int idleBudget;

    /**
     * holdTimer is -1 while the world-map hold countdown is off. The end of the arrow slide sets
     * it to 0, updateState() adds each frame duration, and above 1000 it enters the world as if
     * fire were pressed; entering the world sets it back to 0. resultTimer times ST_RETRY and
     * idleTime times EVENT_IDLE.
     */
    private static int idleTime, holdTimer, resultTimer;

    /**
     * Either a Card, shown with a popup at that card, or an int array whose index 0 is a header
     * slot and index 1 a badge index, as restoreAction() reads it; it must be set before
     * setState(ST_MESSAGE), which shows it.
     */
    private static Object pendingAction = null;

    /**
     * World index whose level images and panel are loaded; -1 makes the next loadLevelImages() or
     * loadPanel() load again even for the same world.
     */
    private static int cachedLevel, cachedPanel;

    /**
     * ST_MODE_SELECT compares the picked label with these using equals(), mapping high, mid and
     * low to level index 2, 1 and 0.
     */
    private static String optionHigh, optionMid, optionLow;

    /**
     * Labels of the option dialog that setState(ST_MODE_SELECT) opens.
     */
    private static String[] optionLabels;

    /**
     * Prefixes of the points, bonus and extra lines in renderMessage(), and the text shown there
     * while the board is locked.
     */
    private static String pointsPrefix, bonusPrefix, extraPrefix, lockedText;

    /**
     * titleText to footerText build the summary in showStats(); infoText, alertText and
     * warningText are the flying texts drawn by render().
     */
    public static String titleText, subtitleText, statsLabel, rulesLabel, scoreLabel, hintText,
            footerText, infoText, warningText, alertText;

    /**
     * centerLabel heads the world map and headingText fills the retry box.
     */
    private static String centerLabel, headingText;

    // tutorial variables
    private static int stepCount;

    /**
     * Tutorial texts indexed by step in the same order as stepKinds; showStep() reads the entry of
     * each step it shows.
     */
    public static String[] stepTexts;

    /**
     * Stack size at the last return from play to the tutorial; it keeps the same stack size from
     * returning twice.
     */
    private static int lastStepCount;

    /**
     * Kind of each tutorial step, indexed by stepCount: steps 4, 7 and 10 hand play to the player,
     * step 2 points at the cursor card, step 8 at the soft key, step 12 at the header badges and
     * step 15 ends the tutorial. Pressing fire past the last index opens the level selection.
     */
    private static final int[] stepKinds = {0, 0, 4, 0, 5, 0, 0, 5, 3, 0, 5, 0, 1, 0, 0, 6};

    /**
     * Number of tutorial steps, 16.
     */
    public static final int STEP_TOTAL = stepKinds.length;

    /**
     * True from tutorial step 1 until a STEP_END step or a new tutorial; outside demo mode it
     * sends the first flips and the end of each move back to ST_TUTORIAL.
     */
    public static boolean tutorialActive = false;
    public static int counter = 0;

    /**
     * Mode 0 opens the world map; any other value goes straight to resumeLevel() with the world
     * and level index already held in Campaign.
     */
    public static void start(final int mode) {
        now = System.currentTimeMillis();
        // force reloading the level images
        cachedLevel = -1;
        cachedPanel = -1;
        if (mode == 0) {
            Game.setState(ST_WORLD_MAP);
            return;
        }
        resumeLevel();
    }

    /**
     * Starts the level at Campaign.currentWorld and selectedIndex. whichLevel() numbers levels
     * world * 10 + index, so with levelLimit 12 world 1, index 2 gives 12 and the method sets
     * Dialog.pendingExit and closes the dialog instead of starting; a limit of 0 or less never
     * stops play.
     */
    public static void resumeLevel() {
        // stop at the level limit of the limited version
        if (Canvas2.limitEnabled
                && (whichLevel(Campaign.currentWorld, Campaign.selectedIndex) >= Canvas2.levelLimit)
                && (Canvas2.levelLimit > 0)) {
            Dialog.pendingExit = true;
            Dialog.close();
            return;
        }
        // Frees memory before the images of a possibly new world are loaded.
        System.gc();
        Game.loadLevelImages(Campaign.currentWorld);
        // The queue is checked only after startLevel(), so anything it holds by then is shown
        // before play begins.
        Campaign.startLevel(now, true);
        int next;
        // show the queued messages before playing
        if (Campaign.queue.size() > 0) {
            // setState(ST_MESSAGE) shows pendingAction through restoreAction(), so it is set
            // before the call; the element stays in the queue until fire removes it.
            Game.pendingAction = Campaign.queue.firstElement();
            next = ST_MESSAGE;
        } else {
            next = ST_PLAY_LEVEL;
        }
        Game.setState(next);
        // Restarts the idle counter with zero idle time and a budget one HUD line above the screen
        // bottom.
        Game.startEffect(EVENT_IDLE);
    }

    /**
     * Campaign.reset() runs before the images are loaded so they follow the Campaign.currentWorld
     * that reset leaves. lastStepCount 0 lets the first flipped card return to the tutorial.
     */
    private static void beginTutorial() {
        tutorialActive = false;
        stepCount = 0;
        cachedLevel = -1;
        cachedPanel = -1;
        Campaign.reset();
        Game.loadLevelImages(Campaign.currentWorld);
        // With stepCount 0 the tutorial shows its first text and render() skips the board, which
        // tutorial step 1 builds through Campaign.startLevel().
        Game.setState(ST_TUTORIAL);
        lastStepCount = 0;
        Stats.reset();
        Game.startEffect(EVENT_IDLE);
    }

    /**
     * True for the states that draw the level with its board; the item menu, the level intro, the
     * map, the selections and the result and info screens return false.
     */
    public static boolean isPlaying() {
        return state == ST_TUTORIAL || state == ST_HELP || state == ST_PLAY_LEVEL
                || state == ST_MESSAGE || state == ST_RETRY;
    }

    /**
     * Drops the level and panel sprites and asks for a collection. cachedLevel and cachedPanel
     * keep their indexes, so these images load again only after start() or beginTutorial() sets
     * them to -1 or a different world is asked for.
     */
    public static void releaseImages() {
        backgroundImage = null;
        pathImage = null;
        pointerImage = null;
        panelImage = null;
        iconImages = null;
        headerImage = null;
        tileImage = null;
        imgFooter = null;
        System.gc();
    }

    /**
     * Loads one step of the game resources.
     *
     * @param step the index of the step
     * @return true when there are no more steps
     */
    public static boolean loadResources(final int step) {
        // Called with step 0, 1, 2 and so on until it returns true; any step above 27 ends
        // loading. Later steps rely on earlier ones. Step 3 lists labels from steps 0 to 2, steps
        // 17 and 18 measure the Card.cardImages loaded in step 16, and step 25 sets the pointer size
        // that showPopup() uses.
        switch (step) {
            // Steps 0 to 2 read the menu labels that step 3 puts together.
            case 0:
                Dialog.caption = StringTable.text(1629421815);
                Dialog.startLabel = StringTable.text(555680168);
                Dialog.continueLabel = StringTable.text(1629421956);
                break;
            case 1:
                Dialog.aboutLabel = StringTable.text(555680144);
                Dialog.helpLabel = StringTable.text(555680145);
                Dialog.exitLabel = StringTable.text(1629421954);
                break;
            case 2:
                Dialog.settingsLabel = StringTable.text(1629421957);
                Dialog.moreLabel = StringTable.text(1629421958);
                break;
            case 3: {
                String[] items;
                // Variant 2 adds the more label as a seventh entry after exit; other variants get
                // six entries.
                if (Canvas2.variant == 2) {
                    items = new String[7];
                    items[0] = Dialog.startLabel;
                    items[1] = Dialog.continueLabel;
                    items[2] = Dialog.settingsLabel;
                    items[3] = Dialog.helpLabel;
                    items[4] = Dialog.aboutLabel;
                    items[5] = Dialog.exitLabel;
                    items[6] = Dialog.moreLabel;
                } else {
                    items = new String[6];
                    items[0] = Dialog.startLabel;
                    items[1] = Dialog.continueLabel;
                    items[2] = Dialog.settingsLabel;
                    items[3] = Dialog.helpLabel;
                    items[4] = Dialog.aboutLabel;
                    items[5] = Dialog.exitLabel;
                }
                Dialog.menuItems = items;
                // Outside demo mode a four-entry short menu of start, help, about and exit is also
                // built; in demo mode shortMenuItems keeps whatever it held.
                if (!Canvas2.demoMode) {
                    Dialog.shortMenuItems = new String[]{Dialog.startLabel, Dialog.helpLabel,
                            Dialog.aboutLabel, Dialog.exitLabel};
                }
                break;
            }
            case 4:
                optionHigh = StringTable.text(1629421959);
                optionMid = StringTable.text(1629421960);
                optionLow = StringTable.text(1629421961);
                // Stored low, mid, high, which is the order the option dialog lists them.
                optionLabels = new String[]{optionLow, optionMid, optionHigh};
                break;
            case 5:
                pointsPrefix = StringTable.text(1629421808);
                bonusPrefix = StringTable.text(1629421809);
                extraPrefix = StringTable.text(1629421810);
                lockedText = StringTable.text(1629421814);
                break;
            case 6:
                titleText = StringTable.text(1629421819);
                subtitleText = StringTable.text(1629421821);
                statsLabel = StringTable.text(1629421820);
                rulesLabel = StringTable.text(1629421822);
                break;
            case 7:
                hintText = StringTable.text(1629421824);
                footerText = StringTable.text(1629421825);
                scoreLabel = StringTable.text(1629421826);
                break;
            case 8:
                centerLabel = StringTable.text(1629421816);
                headingText = StringTable.text(1629421830);
                break;
            case 9:
                Campaign.overTitle = StringTable.text(1629421842);
                Campaign.overText = StringTable.text(1629421843);
                Campaign.overHint = StringTable.text(1629421844);
                break;
            case 10:
                Campaign.clearTitle = StringTable.text(1629421811);
                Campaign.clearText = StringTable.text(1629421812);
                Campaign.clearHint = StringTable.text(1629421813);
                break;
            // These steps load nothing and return false, so loading simply moves on to the next
            // step.
            case 11:
            case 12:
            case 13:
            case 21:
            case 26:
                break;
            case 14:
                imgArrow = ImageLoader.load(1644954090);
                dotImage = ImageLoader.load(1644954084);
                emptyDotImage = ImageLoader.load(1644954085);
                selectorImage = ImageLoader.load(1644954088);
                break;
            case 15:
                // Takes the shared world icon array in place of the five-entry array the field was
                // created with; renderLevel() and loadLevelImages() index it by world.
                worldIcons = Assets.worldIcons;
                break;
            case 16:
                // For each of the 5 card images row 0 is the plain image, and rows 1 and 2 load
                // the same image with a second resource, taking two consecutive ids per image (i
                // << 1 and i << 1 plus 1).
                for (int i = 0; i < 5; i++) {
                    Card.cardImages[0][i] = ImageLoader.load(1644298272 + i);
                    Card.cardImages[1][i] = ImageLoader.load(1644298272 + i, 1677918657 + (i << 1));
                    Card.cardImages[2][i] = ImageLoader.load(1644298272 + i,
                            1677918657 + (i << 1) + 1);
                }
                break;
            case 17:
                // Card image 3 is a strip of 4 equal symbols and card image 1 a strip of 13 equal
                // digits, so one frame is the width divided by the count; a 52-pixel strip gives
                // symbols 13 pixels wide.
                Card.symbolWidth = Card.cardImages[0][3].width / 4;
                Card.digitWidth = Card.cardImages[0][1].width / 13;
                break;
            case 18:
                cursorHighlight = ImageLoader.load(1644954080);
                Card.overlayImage = ImageLoader.load(1644954092);
                // The card size comes from plain image 0 and feeds board layout, popups and the
                // distance the flying texts rise.
                Card.cardWidth = Card.cardImages[0][0].width;
                Card.cardHeight = Card.cardImages[0][0].height;
                break;
            case 19:
                Card.markImage = ImageLoader.load(1644954087);
                Card.glowImage = ImageLoader.load(1644954091);
                break;
            case 20:
                // A new array of 21 holds the tinted images, while specialImages is filled in
                // place and needs at least 21 slots.
                Card.tintedImages = new Sprite[21];
                for (int i = 0; i < 21; i++) {
                    Card.specialImages[i] = ImageLoader.load(1644429379 + i);
                    Card.tintedImages[i] = ImageLoader.load(1644429379 + i, 1678049368 + i);
                }
                break;
            case 22:
                // renderMenu() uses frame 0 as the grid background, frame 1 behind an item count
                // and frame 2 as the selection mark. itemIcons holds two pictures per item, the
                // even index for an item the player has and the odd one for an item at zero.
                itemFrames = new Sprite[3];
                itemFrames[0] = ImageLoader.load(1644757453);
                itemFrames[1] = ImageLoader.load(1644757454);
                itemFrames[2] = ImageLoader.load(1644757455);
                itemIcons = new Sprite[12];
                for (int i = 0; i < 12; i++) {
                    itemIcons[i] = ImageLoader.load(1644822992 + i);
                }
                break;
            case 23:
                itemsTabImage = ImageLoader.load(1644954081);
                itemsCaptionImage = ImageLoader.load(1644954082);
                break;
            case 24:
                Card.numberFont = new BitmapFont(1645019639, 1661796854);
                highlightFont = new BitmapFont(639500289, 1661796856);
                break;
            case 25:
                popupArrowImage = ImageLoader.load(1644954089);
                // showPopup() and renderPopup() size and place the pointer with popupHeight and
                // popupWidth, so this step must have run before either is called.
                popupHeight = popupArrowImage.height;
                // the pointer image holds one frame for each side
                popupWidth = popupArrowImage.width / 4;
                break;
            case 27:
                StringTable.unload(622133759);
                System.gc();
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * Loads the level panel of one world with its path dot and pointer sprites; because of the
     * cache check, panelX and panelY are recomputed only when the world changes.
     */
    private static void loadPanel(final int id) {
        // don't load the panel again if it's the same as the last one
        if (id == cachedPanel) {
            return;
        }
        // store the panel index
        cachedPanel = id;
        // free the previous panel image before loading the new one to avoid
        // running out of memory on some phones
        Game.panelImage = null;
        System.gc();
        // load the panel centered on the screen
        Game.panelImage = ImageLoader.load(33554484 + id);
        // The shift binds after the subtraction, so this halves the free space: a 176-pixel screen
        // and a 160-pixel panel put it at x 8. The height leaves out the bottom bar, so the panel
        // centres in the area above it.
        Game.panelX = Canvas2.width - Game.panelImage.width >> 1;
        Game.panelY = Canvas2.height - Canvas2.bottomBarHeight - Game.panelImage.height >> 1;
        // load panel details
        Game.pathImage = ImageLoader.load(1644691513 + id);
        Game.pointerImage = ImageLoader.load(1644691518 + id);
    }

    /**
     * Loads the header, tile and footer of a world's levels; the cursor reset runs even when the
     * images are cached, so every level starts with the cursor on column 2, row 2.
     */
    private static void loadLevelImages(final int id) {
        // set the default cursor position
        cursorColumn = cursorRow = 2;
        // don't load level images if they're the same as the ones loaded previously
        if (id == cachedLevel) {
            return;
        }
        // store the index of the loaded level
        cachedLevel = id;
        // load the header
        Game.headerImage = ImageLoader.load(1644691493 + id);
        // calculate the spaces between the bonus icons in the header
        Game.itemSpacing = (Canvas2.width - Game.headerImage.width) / 5;
        // load the tile
        Game.tileImage = ImageLoader.load(1644691503 + id);
        // Difficulty 1 uses one fixed footer on which renderHud() prints the moves left; other
        // difficulties show the icon of world id, so worldIcons needs an entry for that world.
        Game.imgFooter = Campaign.difficulty == 1 ? ImageLoader.load(1644954086)
                : worldIcons[id];
    }

    /**
     * Uses one item of type id if the player has any: ids 0 to 5 each call one Campaign action,
     * then the item and total counts drop by one and play resumes with a move effect. A zero count
     * or any other id leaves everything as it was and the menu stays open.
     */
    private static void useItem(final int id, final long now) {
        // make sure the item count is positive
        if (Campaign.items[id] > 0) {
            // assume the item can be used
            boolean used = true;
            // execute code depending on the type of the item
            switch (id) {
                case 0:
                    Campaign.applyFreeze(now);
                    break;
                case 1:
                    Campaign.applyReveal();
                    break;
                case 2:
                    Campaign.applyShuffle();
                    break;
                case 3:
                    Campaign.applyPeek();
                    break;
                case 4:
                    Campaign.applyUndo();
                    break;
                case 5:
                    Campaign.applyBomb();
                    break;
                default:
                    used = false;
            }
            if (!used) {
                return;
            }
            // subtract one item and refresh the level if used
            --Campaign.items[id];
            --Campaign.itemCount;
            Campaign.refresh();
            // The move effect ends 250 ms later in renderBoard(); outside the tutorial its stop
            // ends the turn only if the mode is MODE_WORKING.
            Game.startEffect(EVENT_MOVE);
            Game.setState(ST_PLAY_LEVEL);
            Canvas2.postEvent(1258291634);
        }
    }

    /**
     * Enters a screen. Dialogs and keys are reset on every call, each case prepares its screen and
     * picks soft-key flags, and Game.state is assigned last, so the cases still see the previous
     * state, as the world-map case relies on.
     */
    public static void setState(final int state) {
        // reset dialogs
        Dialog.reset();
        // reset keys, this need to be done here because the keyRelease() method might not
        // get called
        Canvas2.resetKeys();
        int softKeys = 0;
        switch (state) {
            case ST_WORLD_MAP:
                // With the level limit reached the dialog is closed and nothing else here runs;
                // the state still becomes ST_WORLD_MAP and the repaint gets soft-key flags 0.
                if (Canvas2.limitEnabled && Dialog.pendingExit) {
                    Dialog.close();
                    break;
                }
                Panel.setStyle(0);
                // Stopping every bit at once ends any slide, scroll or path animation from the
                // previous screen without running their chained follow-ups.
                Game.stopEffect(EVENT_ALL);
                // don't load the background again when coming back from the mode selection
                if (Game.state != ST_MODE_SELECT) {
                    // load the background and save its position
                    System.gc();
                    // The background is loaded once and then kept, and its position is computed
                    // only on that first load.
                    if (Game.backgroundImage == null) {
                        Game.backgroundImage = ImageLoader.load(1644954083);
                        Game.panelX = Canvas2.width - Game.backgroundImage.width >> 1;
                        Game.panelY = Canvas2.height - Canvas2.bottomBarHeight
                                - Game.backgroundImage.height >> 1;
                    }
                    // slide the arrow inviting the user to go forward
                    if (Menus.isNewPlayer()) {
                        // Frame 0 is set before each slide because renderLevel() only ever
                        // switches the arrow to frame 1.
                        Game.imgArrow.setFrame(0);
                        Game.startEffect(EVENT_SLIDE);
                    }
                    // reset the hold timer
                    Game.holdTimer = -1;
                }
                softKeys = 3;
                break;
            case ST_MODE_SELECT:
                // create the pick dialog
                Panel.setStyle(2);
                // The dialog lists low, mid and high; updateState() reads the choice with
                // Panel.pick().
                Dialog.show(optionLabels, Canvas2.titleFont);
                softKeys = 3;
                break;
            case ST_LEVEL_SELECT:
                if (Canvas2.limitEnabled && Dialog.pendingExit) {
                    Dialog.close();
                    break;
                }
                Game.iconImages = null;
                Game.loadPanel(Campaign.currentWorld);
                // Worlds below lastWorld have all 10 levels open. In world lastWorld only levels
                // up to lastLevel are reachable, and the selection jumps to the last of them.
                if (Campaign.currentWorld < Campaign.lastWorld) {
                    Campaign.lastIndex = 9;
                } else {
                    // With lastWorld 2 and lastLevel 6, entering world 2 sets lastIndex and
                    // selectedIndex to 6 so the pointer starts on the newest level; in worlds 0
                    // and 1 the earlier selection is kept and all 10 levels are in reach.
                    Campaign.selectedIndex = Campaign.lastIndex = Campaign.lastLevel;
                }

                Panel.setStyle(0);
                Panel.setTitle(null);
                Game.stopEffect(EVENT_ALL);
                // EVENT_SHOOT restarts on each entry, so the line to the newest level is drawn
                // again dot by dot; when it ends stopEffect() clears the keys.
                Game.startEffect(EVENT_SHOOT);
                softKeys = 3;
                break;
            case ST_MESSAGE:
                // show the pending message
                Game.restoreAction(pendingAction);
                softKeys = 32;
                break;
            case ST_PLAY_LEVEL:
                Panel.setStyle(2);
                // A level in MODE_SAVING is finished on entering play; otherwise the selection is
                // updated for the current time.
                if (Campaign.mode == MODE_SAVING) {
                    Campaign.finishLevel(now);
                } else {
                    Campaign.updateSelection(now);
                }

                // 96 is 32 plus 64; the extra bit is added only while a move is allowed and the
                // board is not locked, the same rule updateState() applies each frame.
                softKeys = 32;
                if (Campaign.canMove() && (Campaign.mode != MODE_WORKING)
                        && !Campaign.locked) {
                    softKeys = 96;
                }
                break;
            case ST_ITEMS:
                Panel.setStyle(0);
                softKeys = 384;
                // start at the first item of the menu
                selectedItem = 0;
                Campaign.startTimer(now);
                break;
            case ST_LEVEL_INTRO:
                // show the level intro text
                softKeys = 12;
                // The intro text is shown top-centred and all effects halt; render() draws the
                // level under it but no flying texts.
                Panel.setAnchor(Graphics.TOP | Graphics.HCENTER);
                Dialog.show(Campaign.introTexts, 1, Canvas2.titleFont);
                Game.stopEffect(EVENT_ALL);
                break;
            case ST_RESULT:
                // show the level summary
                softKeys = 1;
                // showStats() builds and shows the whole summary text, and stopping the effects
                // leaves nothing animating behind it.
                Game.showStats();
                Game.stopEffect(EVENT_ALL);
                break;
            case ST_HELP:
                Panel.setStyle(3);
                // The help dialog is centred on the screen and uses the popup box size less the
                // frame margins.
                Dialog.show(Campaign.introTexts, Canvas2.width >> 1, Canvas2.height >> 1,
                        POPUP_WIDTH - (Panel.marginX << 1),
                        POPUP_HEIGHT - (Panel.marginY << 1), Canvas2.textFont, 176);
                softKeys = 32;
                break;
            case ST_LEVEL_INFO: {
                // show info about the level using a popup dialog
                Panel.setStyle(2);
                // The header reads level name, comma, world name on its own line; the help text id
                // steps by 10 per world and 1 per level, so world 2, level 4 reads the id 24 past
                // the base.
                final String header = LevelData.levelNames[Campaign.worldIndex][Campaign.levelIndex]
                        + ", " + LevelData.worldNames[Campaign.worldIndex] + "\n";
                final String fullHelp = header
                        + StringTable.text(1629421849 + Campaign.worldIndex * 10 + Campaign.levelIndex);
                Panel.setAnchor(Graphics.TOP | Graphics.LEFT);
                Dialog.show(fullHelp, 1, Canvas2.textFont);
                softKeys = 1;
                break;
            }
            case ST_TUTORIAL:
                // showStep() shows the current stepCount's text or popup; soft-key flag 64 is
                // added only when a board exists, allows moves and is not locked.
                Game.showStep(stepCount);
                softKeys = 32;
                if (Campaign.board != null && Campaign.canMove() && !Campaign.locked) {
                    softKeys = 96;
                }
                break;
            case ST_RETRY:
                Panel.setStyle(0);
                // updateState() counts resultTimer up from here and opens ST_LEVEL_INFO after 2000
                // ms; render() draws the heading box over the level meanwhile.
                resultTimer = 0;
                break;
            default:
                break;
        }
        // request repainting the game objects if the game is in any of the drawing states
        if ((state > 0) && (state < 13)) {
            // Covers every state from 1 to 12; any other value skips the repaint but is still
            // stored as the state.
            Canvas2.requestRepaint(softKeys);
        }
        // save the new state in the game state variable
        Game.state = state;
    }

    /**
     * Processes button presses from the user and attends to effects and actions that can be
     * triggered over time.
     *
     * @param duration the duration of the last frame
     */
    public static void updateState(final int duration) {
        // don't allow user input while working
        if (Campaign.mode == MODE_WORKING) {
            // Keys pressed while a move is working are thrown away, and the return also skips
            // every state's handling and the idle counter for that frame.
            Canvas2.resetKeys();
            return;
        }
        // handle the input depending on the state
        final int prevColumn = cursorColumn;
        // The old cursor is kept so the scroll slide can be worked out after the key is handled.
        final int prevRow = cursorRow;
        int softKeys = 0;
        switch (state) {
            case ST_WORLD_MAP:
                // holdTimer only counts once it is 0 or more; at -1 it stays off until the arrow
                // slide ends.
                if (holdTimer > -1) {
                    holdTimer += duration;
                }
                if (Canvas2.isPressed(KEY_UP) || Canvas2.isPressed(KEY_LEFT)) {
                    // Steps back one world with wraparound over lastWorld + 1 worlds. With
                    // lastWorld 3, world 0 goes to 3 and world 2 to 1. Only worlds 0 to
                    // lastWorld can be selected.
                    Campaign.currentWorld = (Campaign.currentWorld + Campaign.lastWorld)
                            % (Campaign.lastWorld + 1);
                } else if (Canvas2.isPressed(KEY_DOWN) || Canvas2.isPressed(KEY_RIGHT)) {
                    // Steps forward one world, wrapping from lastWorld back to 0; with lastWorld
                    // 3, world 3 goes to 0.
                    Campaign.currentWorld = (Campaign.currentWorld + 1) % (Campaign.lastWorld + 1);
                } else if (Canvas2.isPressed(KEY_FIRE) || Canvas2.isPressed(KEY_SOFT1)
                        || (holdTimer > 1000)) {
                    // The hold counts again from 0, so that coming back from the mode selection,
                    // which keeps the timer, does not reopen it at once.
                    if (holdTimer > 0) {
                        holdTimer = 0;
                    }
                    // Outside demo mode, for a new player, confirming a world runs the
                    // tutorial instead. Difficulty 2 asks for an option first and then starts the
                    // level directly.
                    if (!Canvas2.demoMode && Menus.isNewPlayer()) {
                        Game.beginTutorial();
                    } else {
                        Game.setState(Campaign.difficulty == 2 ? ST_MODE_SELECT : ST_LEVEL_SELECT);
                    }
                }
                // The debug key opens every world and level and re-enters the map, which also
                // turns the hold countdown off.
                if (Canvas2.debugKeys && Canvas2.isPressed(KEY_DEBUG)) {
                    Campaign.lastWorld = 4;
                    Campaign.currentWorld = 4;
                    Campaign.lastIndex = 9;
                    Campaign.selectedIndex = 9;
                    Campaign.lastLevel = 9;
                    Game.setState(ST_WORLD_MAP);
                }
                break;
            case ST_MODE_SELECT:
                if (Canvas2.isPressed(KEY_SOFT1) || Canvas2.isPressed(KEY_FIRE)) {
                    // Panel.pick() returns the chosen label; an answer that matches none of the
                    // three leaves selectedIndex as it was.
                    final String answer = Panel.pick(Canvas2.dialogBox);
                    if (answer.equals(optionHigh)) {
                        Campaign.selectedIndex = 2;
                    } else if (answer.equals(optionMid)) {
                        Campaign.selectedIndex = 1;
                    } else if (answer.equals(optionLow)) {
                        Campaign.selectedIndex = 0;
                    }
                    // The option chosen is the level index that resumeLevel() starts in the
                    // current world, so mid starts level index 1.
                    resumeLevel();
                    // Clears the keys again for the limit path of resumeLevel(), which returns
                    // without calling setState().
                    Canvas2.resetKeys();
                }
                // go back to the world map
                if (Canvas2.isPressed(KEY_SOFT2)) {
                    Game.setState(ST_WORLD_MAP);
                }
                break;
            case ST_LEVEL_SELECT:
                if (Canvas2.isPressed(KEY_UP) || Canvas2.isPressed(KEY_LEFT)) {
                    // move to the previous level
                    final int total = Campaign.lastIndex + 1;
                    // Steps back with wraparound over lastIndex + 1 levels: with lastIndex 4,
                    // index 0 goes to 4 and index 3 to 2.
                    Campaign.selectedIndex = (Campaign.selectedIndex + Campaign.lastIndex) % total;
                } else if (Canvas2.isPressed(KEY_DOWN) || Canvas2.isPressed(KEY_RIGHT)) {
                    // move to the next level
                    final int total = Campaign.lastIndex + 1;
                    // With lastIndex 4, index 4 goes to 0.
                    Campaign.selectedIndex = (Campaign.selectedIndex + 1) % total;
                } else if (Canvas2.isPressed(KEY_SOFT2)) {
                    Game.setState(ST_WORLD_MAP);
                } else if (Canvas2.isPressed(KEY_FIRE) || Canvas2.isPressed(KEY_SOFT1)) {
                    Game.resumeLevel();
                }
                break;
            case ST_MESSAGE:
                if (Canvas2.isPressed(KEY_FIRE)) {
                    // remove the shown message from the queue
                    Campaign.queue.removeElementAt(0);
                    // go back to play mode when the queue is empty
                    if (Campaign.queue.size() <= 0) {
                        // Stopping EVENT_POPUP ends the pointer blink that showPopup() started for
                        // the messages.
                        Game.pendingAction = null;
                        Game.stopEffect(EVENT_POPUP);
                        Game.setState(ST_PLAY_LEVEL);
                        break;
                    }
                    // show the next message
                    Game.pendingAction = Campaign.queue.firstElement();
                    // The queue head is now the next message, so the next fire removes exactly the
                    // message now on screen.
                    Game.restoreAction(Game.pendingAction);
                }
                break;
            case ST_PLAY_LEVEL:
                // reveal the level with the debug key
                if (Canvas2.debugKeys && Canvas2.isPressed(KEY_DEBUG)) {
                    Campaign.revealAll(true);
                }
                // The intro and game-over modes are checked before any key, and their returns skip
                // the board update for that frame.
                if (Campaign.mode == MODE_INTRO) {
                    Game.setState(ST_LEVEL_INTRO);
                    return;
                }
                if (Campaign.mode == MODE_OVER) {
                    // Returning players and demo mode go to the retry screen; a new player outside
                    // demo mode submits a nine-entry score array, zero except index 1 at -1, under
                    // the current difficulty and goes back to the tutorial.
                    if (Canvas2.demoMode || !Menus.isNewPlayer()) {
                        Game.setState(ST_RETRY);
                        return;
                    }
                    final int[] scores = new int[9];
                    scores[1] = -1;
                    Menus.submit(scores, Campaign.difficulty);
                    Canvas2.invalidate();
                    Game.setState(ST_TUTORIAL);
                } else if (Campaign.mode == MODE_HELP) {
                    Game.setState(ST_HELP);
                } else if (Canvas2.isPressed(KEY_UP)) {
                    // Rows wrap between 0 and 4 and columns between 0 and 5; only one arrow is
                    // handled per frame.
                    cursorRow = (cursorRow == 0) ? 4 : (cursorRow - 1);
                } else if (Canvas2.isPressed(KEY_DOWN)) {
                    cursorRow = (cursorRow == 4) ? 0 : (cursorRow + 1);
                } else if (Canvas2.isPressed(KEY_LEFT)) {
                    cursorColumn = (cursorColumn == 0) ? 5 : (cursorColumn - 1);
                } else if (Canvas2.isPressed(KEY_RIGHT)) {
                    cursorColumn = (cursorColumn == 5) ? 0 : (cursorColumn + 1);
                } else if (Canvas2.isPressed(KEY_ITEMS)) {
                    Game.setState(ST_ITEMS);
                } else if (Canvas2.isPressed(KEY_SOFT1)) {
                    // Soft key 1 ends the turn: with a bonus the bonus texts fly first
                    // (EVENT_BLINK, 750 ms), then stopEffect() chains the shuffle (600 ms) and the
                    // move (250 ms), and MODE_WORKING blocks input until the move ends.
                    if (Campaign.canMove() && !Campaign.locked) {
                        Game.startEffect(Campaign.hasBonus() ? EVENT_BLINK : EVENT_SHUFFLE);
                        Campaign.mode = MODE_WORKING;
                        softKeys = 32;
                        Canvas2.requestRepaint(32);
                    }
                } else if (Canvas2.isPressed(KEY_FIRE)) {
                    Campaign.flipCard(cursorColumn, cursorRow);
                    if (!Canvas2.demoMode) {
                        final int newStackHeight = Campaign.stack.size();
                        // return to the tutorial after the first and second flipped card
                        if (tutorialActive && (lastStepCount < newStackHeight)
                                && ((Campaign.stack.size() == 1) || (Campaign.stack.size() == 2))) {
                            Game.setState(ST_TUTORIAL);
                            // The first flip makes the stack 1 and returns once, setting
                            // lastStepCount to 1; a flip that reaches 2 returns again; a third
                            // flip with stack 3 stays in play.
                            lastStepCount = newStackHeight;
                        }
                    }
                } else if (Canvas2.isPressed(KEY_REFRESH)) {
                    Campaign.refresh();
                    Canvas2.requestRepaint(32);
                }

                // adjust the scroll offset if the user is moving the selector
                if ((cursorColumn != prevColumn) || (cursorRow != prevRow)) {
                    // The offsets start at the distance just moved and renderBoard() lets them fall
                    // to zero. The highlight, drawn at the card position minus the offset,
                    // therefore slides from the old card to the new one.
                    scrollOffsetX += (cursorColumn - prevColumn) * Card.cardWidth;
                    // Moving down one row where the rows are 20 px apart adds 20, so the highlight
                    // starts 20 px up and slides down onto the new card.
                    scrollOffsetY += Campaign.board[cursorColumn][cursorRow].screenY
                            - Campaign.board[prevColumn][prevRow].screenY;

                    // don't scroll across the whole board when the cursor wraps around
                    if (prevColumn - cursorColumn == 5) {
                        // Wrapping from column 5 to 0 slides in one card width from the left, as a
                        // one-step move right would, instead of sweeping back over the whole row.
                        scrollOffsetX = Card.cardWidth;
                    } else if (cursorColumn - prevColumn == 5) {
                        // Wrapping from column 0 to 5 slides in one card width from the right.
                        scrollOffsetX = -Card.cardWidth;
                    } else if (Math.abs(prevRow - cursorRow) == 4) {
                        // A row wrap gets no vertical slide at all.
                        scrollOffsetY = 0;
                    }

                    // Stamps lastKeyTime, which renderBoard() uses to shrink the offsets.
                    Game.startEffect(EVENT_SCROLL);
                }

                // advance the timers unless the item menu has been opened
                if (state != ST_ITEMS) {
                    // The state test catches a switch away from play made by this frame's key;
                    // timers and settle() also pause while a move is working.
                    if (Campaign.mode != MODE_WORKING) {
                        Campaign.tickTimers(false, now);
                        Campaign.settle();
                    }
                    softKeys |= 32;
                    if (Campaign.canMove() && !Campaign.locked) {
                        softKeys |= 64;
                    }
                    Canvas2.requestRepaint(softKeys);
                }

                // The board is updated on every play frame, even when the state changed above.
                Campaign.updateBoard(now);
                break;
            case ST_ITEMS:
                if (Canvas2.isPressed(KEY_UP)) {
                    // Up and down move by a row of 3 and left and right by one, clamped to 0 to 5
                    // without wrapping; right from 2 goes to 3, the first item of the second row,
                    // and up from 1 stays at 1.
                    if ((selectedItem - 3) >= 0) {
                        selectedItem -= 3;
                    }
                } else if (Canvas2.isPressed(KEY_DOWN)) {
                    if ((selectedItem + 3) < 6) {
                        selectedItem += 3;
                    }
                } else if (Canvas2.isPressed(KEY_LEFT)) {
                    if ((selectedItem - 1) >= 0) {
                        selectedItem--;
                    }
                } else if (Canvas2.isPressed(KEY_RIGHT)) {
                    if ((selectedItem + 1) < 6) {
                        selectedItem++;
                    }
                } else if (Canvas2.isPressed(KEY_SOFT2)) {
                    Game.setState(ST_PLAY_LEVEL);
                } else if (Canvas2.isPressed(KEY_SOFT1) || Canvas2.isPressed(KEY_FIRE)) {
                    // useItem() returns to play only for ids 0 to 5 with a count above zero;
                    // otherwise the menu stays open.
                    Game.useItem(selectedItem, now);
                } else if (Canvas2.debugKeys && Canvas2.isPressed(KEY_DEBUG)) {
                    // unlock all items
                    for (int i = 0; i < Campaign.items.length; ++i) {
                        Campaign.items[i] = 1;
                    }
                }
                break;
            case ST_LEVEL_INTRO:
                if (Canvas2.isPressed(KEY_SOFT1)) {
                    // Soft key 1 starts the level again through resumeLevel(); soft key 2 closes
                    // the dialog.
                    Game.resumeLevel();
                } else if (Canvas2.isPressed(KEY_SOFT2)) {
                    Dialog.close();
                }
                break;
            case ST_RESULT:
                if (Canvas2.isPressed(KEY_SOFT1) || Canvas2.isPressed(KEY_FIRE)) {
                    // the last level of the last world ends the game
                    if ((Campaign.worldIndex == 4) && (Campaign.levelIndex == 9)) {
                        Dialog.close();
                        break;
                    }
                    // Same limit test as resumeLevel(); here it only marks pendingExit, which the
                    // next setState() to the map or to the level panel acts on by closing the
                    // dialog.
                    if (Canvas2.limitEnabled
                            && (whichLevel(Campaign.currentWorld, Campaign.selectedIndex) >= Canvas2.levelLimit)
                            && (Canvas2.levelLimit > 0)) {
                        Dialog.pendingExit = true;
                    }
                    // When worldIndex equals lastWorld the level selection follows; any other
                    // world returns to the map.
                    if (Campaign.worldIndex == Campaign.lastWorld) {
                        Game.setState(ST_LEVEL_SELECT);
                        break;
                    }
                    Game.setState(ST_WORLD_MAP);
                    // prompt the player to go forward
                    if (Campaign.currentWorld == Campaign.lastWorld) {
                        // When the current world is the newest one the arrow slide runs again; its
                        // end starts the hold countdown that enters the world on its own after
                        // 1000 ms.
                        Game.imgArrow.setFrame(0);
                        Game.startEffect(EVENT_SLIDE);
                    }
                }
                break;
            case ST_HELP:
                if (Canvas2.isPressed(KEY_FIRE)) {
                    Game.setState(ST_PLAY_LEVEL);
                }
                break;
            case ST_LEVEL_INFO:
                if (Canvas2.isPressed(KEY_SOFT1) || Canvas2.isPressed(KEY_FIRE)) {
                    Game.setState(ST_RESULT);
                }
                break;
            case ST_TUTORIAL:
                // advance to the next step
                if (Canvas2.isPressed(KEY_FIRE)) {
                    // stepCount is raised before the checks, so each branch below acts on the step
                    // being entered.
                    stepCount++;
                    if (stepCount == stepKinds.length) {
                        Game.setState(ST_LEVEL_SELECT);
                        return;
                    }
                    // Step 1 builds the tutorial level and its stats and turns tutorialActive on,
                    // which later sends flips and the end of moves back here.
                    if (stepCount == 1) {
                        Campaign.startLevel(now, true);
                        Stats.reset();
                        tutorialActive = true;
                    }
                    // A STEP_GAME step gives control to play without showing its text yet; when a
                    // flip or the end of a move returns to ST_TUTORIAL, setState() shows it.
                    if (stepKinds[stepCount] == STEP_GAME) {
                        Game.setState(ST_PLAY_LEVEL);
                        break;
                    }
                    // STEP_END also hands over to play but turns tutorialActive off, so play then
                    // continues without coming back.
                    if (stepKinds[stepCount] == STEP_END) {
                        tutorialActive = false;
                        Game.setState(ST_PLAY_LEVEL);
                        break;
                    }
                    if (stepKinds[stepCount] == STEP_RESUME) {
                        // The queue head becomes pendingAction and leaves the queue at once.
                        pendingAction = Campaign.queue.firstElement();
                        Campaign.queue.removeElementAt(0);
                    }
                    Game.showStep(stepCount);
                }
                break;
            case ST_RETRY:
                resultTimer += duration;
                // After 2000 ms on the retry screen the level info opens, with showAll cleared
                // first so the backgrounds follow the current world again.
                if (resultTimer > 2000) {
                    Campaign.showAll = false;
                    Game.setState(ST_LEVEL_INFO);
                }
                break;
            default:
                break;
        }
        // advance the idle timer
        if (((pendingEvents & EVENT_IDLE) == EVENT_IDLE)) {
            // idleTime counts milliseconds since EVENT_IDLE started; the budget does not grow
            // during the first 2000.
            idleTime += duration;
            // Each later frame adds duration times the HUD line height over 2000, at least 1: a 50
            // ms frame with a 12 px line adds 1, a 400 ms frame adds 2. Starting 12 below the
            // height, the effect stops once 13 more have been added.
            if (idleTime > 2000) {
                // increase the idle counter depending on the font size and elapsed time
                idleBudget += Math.max(1, duration * Canvas2.hudFont.lineHeight / 2000);
                // stop when the budget exceeds the screen height
                if (idleBudget > Canvas2.height) {
                    Game.stopEffect(EVENT_IDLE);
                }
            }
        }
    }

    /**
     * Draws the screen of the current state.
     *
     * @param g the repaint graphics instance
     */
    public static void render(final Graphics g) {
        // Reads the shared clock once so every layer of this frame uses the same time.
        final long now = Game.now;
        boolean abort = false;
        switch (state) {
            case ST_WORLD_MAP:
            case ST_MODE_SELECT:
            case ST_LEVEL_SELECT:
                renderLevel(g, now);
                break;
            case ST_LEVEL_INTRO:
                // The intro falls through to draw the full level but sets abort, so no flying
                // texts are drawn over it.
                abort = true;
            case ST_MESSAGE:
            case ST_PLAY_LEVEL:
            case ST_HELP:
            case ST_RETRY:
                // showAll picks the background of Campaign.allLevel instead of the current
                // world's.
                LevelData.drawBackground(g, Game.tileImage,
                        LevelData.backgrounds[Campaign.showAll ? Campaign.allLevel : Campaign.currentWorld]);
                renderHud(g, now);
                renderBoard(g, now);
                // In play the score box is drawn unless the level is saving; ST_MESSAGE draws the
                // popup pointer unless Dialog.getMode() returns 3; ST_RETRY places the heading box
                // at the screen centre.
                if ((state == ST_PLAY_LEVEL) && (Campaign.mode != MODE_SAVING)) {
                    renderMessage(g);
                } else if ((state == ST_MESSAGE) && (Dialog.getMode() != 3)) {
                    renderPopup(g, now);
                } else if (state == ST_RETRY) {
                    Panel.setAnchor(Graphics.TOP | Graphics.HCENTER);
                    Panel.show(Canvas2.dialogBox, Game.headingText, Canvas2.hudFont);
                    Canvas2.dialogBox.setBounds(Canvas2.width / 2, Canvas2.height / 2, 0, 0, 240);
                }
                break;
            case ST_ITEMS:
                renderMenu(g);
                break;
            case ST_RESULT:
            case ST_LEVEL_INFO:
                LevelData.drawBackground(g, Game.tileImage,
                        LevelData.backgrounds[Campaign.worldIndex]);
                // The result and info screens draw only the background here.
                abort = true;
                break;
            case ST_TUTORIAL:
                LevelData.drawBackground(g, Game.tileImage,
                        LevelData.backgrounds[Campaign.worldIndex]);
                renderHud(g, now);
                // The board is skipped on step 0, before step 1 builds the tutorial level.
                if (Campaign.board != null && Game.stepCount > 0) {
                    renderBoard(g, now);
                }
                if (((pendingEvents & EVENT_POPUP) == EVENT_POPUP) && (Dialog.getMode() != 3)) {
                    renderPopup(g, now);
                }
                break;
            default:
                break;
        }
        // abort now if we've been asked to not draw any extra elements
        if (abort) {
            return;
        }
        // draw the flying texts
        if (((pendingEvents & EVENT_BLINK) == EVENT_BLINK)) {
            // For 750 ms after lastFlashTime the three texts rise by up to 5/2 card heights: with
            // 20 px cards the offset grows to 50 px and is 25 px at 375 ms. Each text appears only
            // while its stat value is above zero.
            if (now - Game.lastFlashTime < 750) {
                final int offset = (int) (now - Game.lastFlashTime) * (Card.cardHeight * 5 >> 1)
                        / 750;
                if (Campaign.statValues[5] > 0) {
                    Canvas2.hudFont.drawText(g, Game.infoText, Canvas2.width >> 2,
                            (Canvas2.height >> 2) + (Card.cardHeight * 5 >> 2) - offset);
                }
                if (Campaign.statValues[3] > 0) {
                    Canvas2.hudFont.drawText(g, Game.alertText, Canvas2.width,
                            (Canvas2.height >> 1) - offset, Graphics.VCENTER | Graphics.RIGHT);
                }
                if (Campaign.statValues[4] > 0) {
                    Canvas2.hudFont.drawText(g, Game.warningText, Canvas2.width >> 2,
                            Canvas2.height - (Card.cardHeight * 5 >> 2) - offset);
                }
                // While the texts fly render() returns here each frame; the stop below runs on the
                // first frame after 750 ms.
                return;
            }
            // Stopping the blink starts the shuffle through stopEffect(); both stamps are then set
            // to this frame's time.
            stopEffect(EVENT_BLINK);
            Card.lastFlashTime = now;
            lastBlinkTime = now;
        }
    }

    /**
     * Draws either the world map or, in ST_LEVEL_SELECT, the current world's level panel, both at
     * panelX and panelY, then fills the screen right of the image with the colour Overlay.clear()
     * used.
     */
    private static void renderLevel(final Graphics g, final long now) {
        Sprite img;
        final int world = Campaign.currentWorld;
        Overlay.clear(g, 0x2AC3E0);
        if (state == ST_LEVEL_SELECT) {
            img = Game.panelImage;
            img.draw(g, Game.panelX, Game.panelY);
            // index of the last reachable level
            final int max = (world < Campaign.lastWorld) ? 9 : Campaign.lastIndex;
            // The dot at the last reachable level is drawn top-aligned first; the loop then draws
            // the line and a centred dot for every level.
            Game.dotImage.draw(g, LevelData.positions[world][max][0] + Game.panelX,
                    LevelData.positions[world][max][1] + Game.panelY,
                    Graphics.TOP | Graphics.HCENTER);
            // Levels up to max get the path sprite and a dotted line to the next level, later ones
            // the empty dot; with max 3, lines join 0 to 1, 1 to 2 and 2 to 3.
            for (int i = 0; i < LevelData.positions[world].length; i++) {
                Sprite dot;
                if (i <= max) {
                    if (i != max) {
                        Game.drawPath(g, i, LevelData.positions[world][i][0] + Game.panelX,
                                LevelData.positions[world][i][1] + Game.panelY,
                                LevelData.positions[world][i + 1][0] + Game.panelX,
                                LevelData.positions[world][i + 1][1] + Game.panelY);
                    }
                    dot = pathImage;
                } else {
                    dot = emptyDotImage;
                }
                dot.draw(g, LevelData.positions[world][i][0] + Game.panelX,
                        LevelData.positions[world][i][1] + Game.panelY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
            // The pointer marks selectedIndex, which updateState() steps within 0 to lastIndex.
            Game.pointerImage.draw(g, LevelData.positions[world][Campaign.selectedIndex][0]
                    + Game.panelX, LevelData.positions[world][Campaign.selectedIndex][1] + Game.panelY,
                    Graphics.VCENTER | Graphics.HCENTER);
            // The level name is right-aligned at 9/10 of the panel width and 1/16 of its height
            // down: a 160 by 128 panel puts it at x +144, y +8.
            Canvas2.titleFont.drawText(g, LevelData.levelNames[world][Campaign.selectedIndex],
                    Game.panelX + (img.width * 9 / 10), Game.panelY + (img.height * 1 / 16),
                    Graphics.TOP | Graphics.RIGHT);
        } else {
            img = Game.backgroundImage;
            img.draw(g, Game.panelX, Game.panelY);
            // draw the icons of all the worlds
            for (int i = 0; i <= Campaign.lastWorld; i++) {
                // worldIcons needs an entry for every world from 0 to lastWorld.
                Game.worldIcons[i].draw(g, LevelData.worldPositions[i][0] + Game.panelX,
                        LevelData.worldPositions[i][1] + Game.panelY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // draw the selector to mark the current world
            Game.selectorImage.draw(g, LevelData.worldPositions[Campaign.currentWorld][0] + Game.panelX,
                    LevelData.worldPositions[Campaign.currentWorld][1] + Game.panelY,
                    Graphics.VCENTER | Graphics.HCENTER);

            final int x = LevelData.worldPositions[Campaign.currentWorld][0];
            final int y = LevelData.worldPositions[Campaign.currentWorld][1];

            // slide the arrow from the previous world to the current one
            if (((pendingEvents & EVENT_SLIDE) == EVENT_SLIDE)) {
                // The slide starts at the previous world's position, or at the screen centre for
                // world 0, and both are offset by panelX and panelY when drawn.
                final int initialX = Campaign.currentWorld == 0 ? Canvas2.width >> 1
                        : LevelData.worldPositions[Campaign.currentWorld - 1][0];
                final int initialY = Campaign.currentWorld == 0 ? Canvas2.height >> 1
                        : LevelData.worldPositions[Campaign.currentWorld - 1][1];
                // Linear over 1000 ms: halfway through, an arrow with 40 px to travel has moved
                // 20.
                int dx = (int) (now - Game.lastSlideTime) * (x - initialX) / 1000;
                int dy = (int) (now - Game.lastSlideTime) * (y - initialY) / 1000;
                // Past 1000 ms the arrow snaps to the end and the slide stops, which starts the
                // hold countdown.
                if (now - Game.lastSlideTime > 1000) {
                    stopEffect(EVENT_SLIDE);
                    dx = x - initialX;
                    dy = y - initialY;
                }
                // Frame 1 is used for a slide to the right; otherwise the frame set when the slide
                // started stays.
                if (x > initialX) {
                    Game.imgArrow.setFrame(1);
                }
                Game.imgArrow.draw(g, initialX + dx + Game.panelX, initialY + dy + Game.panelY,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else if (holdTimer > -1) {
                // After the slide, while the hold countdown runs, the arrow rests on the current
                // world.
                Game.imgArrow.draw(g, x + Game.panelX, y + Game.panelY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }

            // Backgrounds taller than 98 px leave one text line above the labels, shorter ones
            // only 2 px.
            final int margin = ((img.height > 98) ? Canvas2.textFont.lineHeight : 2);

            Canvas2.textFont.drawText(g, Game.centerLabel, Canvas2.width >> 1,
                    Game.panelY + margin, Graphics.TOP | Graphics.HCENTER);
            Canvas2.textFont.drawText(g, LevelData.worldNames[Campaign.currentWorld],
                    Canvas2.width >> 1, Game.panelY + Canvas2.textFont.lineHeight + margin,
                    Graphics.TOP | Graphics.HCENTER);
        }

        if (img != null) {
            // fill the area to the right of the image
            final int x = Game.panelX + img.width;
            g.setColor(0x2AC3E0);
            // Fills from the image's right edge to the screen edge over the image's height.
            g.fillRect(x, Game.panelY, Canvas2.width - x, img.height);
        }
    }

    /**
     * Draws the dotted line between two levels of the level panel.
     *
     * @param g the drawing graphics
     * @param index the index of the level where the line starts
     * @param x0 the x coordinate of the starting point
     * @param y0 the y coordinate of the starting point
     * @param x1 the x coordinate of the ending point
     * @param y1 the y coordinate of the ending point
     */
    private static void drawPath(final Graphics g, final int index, final int x0, final int y0,
            final int x1, final int y1) {
        // Dots are spaced about 2 px along the longer axis with at least 2 divisions: from (0,0)
        // to (30,10) max is 15, giving 14 dots at x 2, 4 up to 28; the end points get no dot.
        final int steps = Math.max(Math.abs(x0 - x1), Math.abs(y0 - y1)) / 2;
        final int max = Math.max(2, steps);
        g.setColor(0xFF0000);
        int start = 0;
        // animate the line leading to the last reachable level
        if (((pendingEvents & EVENT_SHOOT) == EVENT_SHOOT) && (index == Campaign.lastIndex - 1)) {
            // Only the line into the newest level, at index lastIndex - 1, animates, starting with
            // one dot and adding one every 100 ms; with max 15 the effect stops once 1300 ms have
            // passed.
            start = 2 + (int) (System.currentTimeMillis() - lastShotTime) / 100;
            // stop the effect when we have reached the end of the path
            if (start >= max) {
                Game.stopEffect(EVENT_SHOOT);
            }
        } else {
            // Every other line, and this one once the effect has ended, is drawn complete.
            start = max;
        }
        for (int i = 1; i < max; i++) {
            // draw the leading dot larger
            int width = 1;
            // The newest dot, at i equal to start - 1, is 2 px wide while the animation runs.
            if (start < max && i == start - 1) {
                width = 2;
            }

            if (i < start) {
                g.fillRect(x0 + (((x1 - x0) * i) / max), y0 + (((y1 - y0) * i) / max), width,
                        width);
            }
        }
    }

    /**
     * Numbers levels across worlds at 10 per world, so world 3, level 2 is 32; the level limit is
     * compared with it.
     */
    private static int whichLevel(final int worldIndex, final int levelIndex) {
        return ((worldIndex * 10) + levelIndex);
    }

    /**
     * Draws the header with the score, the footer, the badge slots and the items caption; the
     * caption part changes the clip and may return early, so it comes last.
     */
    private static void renderHud(final Graphics g, final long now) {
        // draw the header on the upper left side
        Game.headerImage.draw(g, 0, 0);
        // The score is right-aligned to x 44 inside the header.
        Card.numberFont.drawText(g, String.valueOf(Campaign.statValues[0]), 44, 2,
                Graphics.TOP | Graphics.RIGHT);
        Game.imgFooter.draw(g, 0, 12);
        if (Campaign.difficulty == 1) {
            // Moves left are printed centred on the difficulty 1 footer, 3 px above its last text
            // line.
            Card.numberFont.drawText(g, String.valueOf(Campaign.movesLeft), Game.imgFooter.width >> 1,
                    12 + Game.imgFooter.height - Card.numberFont.lineHeight - 3,
                    Graphics.VCENTER | Graphics.HCENTER);
        }
        // draw the icons for the accumulated badges
        final int left = Game.headerImage.width + 1;
        int slot = 0;
        // Badges at 0 or more and those at -2 take the next slot, left to right from just past the
        // header; any other negative value takes no slot.
        for (int i = 0; i < Stats.badges.length; i++) {
            if (Stats.badges[i] >= 0) {
                // A slot shows the base frame, the count, and the badge picture lowered by the
                // frame height.
                Game.iconImages[0].draw(g, left + slot * itemSpacing, 0);
                Card.numberFont.drawText(g, String.valueOf(Stats.badges[i]),
                        left + slot * itemSpacing + 6, 4);
                // A count of 0 raises the picture over 500 ms, so at 250 ms it sits half the frame
                // height down; then the gauge stops, the value becomes -2 and a picture is loaded
                // into iconImages[i].
                if (Stats.badges[i] == 0) {
                    Game.iconImages[0].draw(g, left + slot * itemSpacing, 0);
                    if (now - gaugeStartTime > 500) {
                        stopEffect(EVENT_GAUGE);
                        Stats.badges[i] = -2;
                        Game.iconImages[i] = ImageLoader.load(1644626040 + i - 1);
                    } else {
                        Game.iconImages[i].draw(g, left + slot * itemSpacing,
                                Game.iconImages[0].height
                                        * (int) (100L - (now - gaugeStartTime) * 100L / 500L) / 100);
                    }
                } else {
                    Game.iconImages[i].draw(g, left + slot * itemSpacing, Game.iconImages[0].height);
                }
                slot++;
            } else if (Stats.badges[i] == -2) {
                Game.iconImages[i].draw(g, left + slot * itemSpacing, 0);
                slot++;
            }
        }
        // the caption image holds one strip per language
        final int captionY = itemsCaptionImage.height
                - itemsCaptionImage.height / 6 * (Lang.index + 1);
        // The tab and caption are drawn only while the player holds items. The caption image is 6
        // equal strips, and captionY shifts it so strip Lang.index, counted from the top, lands in
        // a one-strip clip at the header's bottom: a 60 px image with Lang.index 1 gives 40.
        if (Campaign.itemCount > 0) {
            itemsTabImage.draw(g, Game.headerImage.width - 1, Game.headerImage.height,
                    Graphics.BOTTOM | Graphics.RIGHT);
            // EVENT_FLASH runs 1200 ms: 400 ms of the caption sliding in, then 200 ms periods
            // where it shows in odd ones (600 to 800 and 1000 to 1200 ms) and is hidden in even
            // ones.
            if ((pendingEvents & EVENT_FLASH) == EVENT_FLASH) {
                if (now - lastBlinkTime >= 1200) {
                    stopEffect(EVENT_FLASH);
                }
                g.setClip(0, 0, Game.headerImage.width, Game.headerImage.height);
                // slide the caption in, then blink it
                if (now - lastBlinkTime < 400) {
                    // Clip and image start with their right edge at twice the header width and
                    // move left by the caption width over 400 ms.
                    g.setClip((Game.headerImage.width << 1)
                            - (int) (now - lastBlinkTime) * itemsCaptionImage.width / 400
                            - itemsCaptionImage.width,
                            Game.headerImage.height - itemsCaptionImage.height / 6,
                            itemsCaptionImage.width, itemsCaptionImage.height / 6);
                    itemsCaptionImage.draw(g, (Game.headerImage.width << 1)
                            - (int) (now - lastBlinkTime) * itemsCaptionImage.width / 400,
                            Game.headerImage.height + captionY, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }
                if ((now - lastBlinkTime - 400L) / 200L % 2L != 1L) {
                    return;
                }
            }
            g.setClip(Game.headerImage.width - itemsCaptionImage.width,
                    Game.headerImage.height - itemsCaptionImage.height / 6,
                    itemsCaptionImage.width, itemsCaptionImage.height / 6);
            itemsCaptionImage.draw(g, Game.headerImage.width, Game.headerImage.height + captionY,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws all 30 cards, the cursor highlight and the card timers, and ends the scroll, shuffle
     * and move effects when their time is up.
     */
    private static void renderBoard(final Graphics g, final long now) {
        // let the scroll offsets decay to zero
        if (now - lastKeyTime > 100L) {
            // 100 ms after the last cursor move the offsets are 0 and the scroll stops.
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            stopEffect(EVENT_SCROLL);
        } else {
            if (scrollOffsetX != 0) {
                // Each frame removes the elapsed fraction of what is left: 20 px at 30 ms becomes
                // 14, then at 60 ms 14 - 8 gives 6.
                scrollOffsetX = (int) (scrollOffsetX - (now - lastKeyTime) * scrollOffsetX / 100L);
            }
            if (scrollOffsetY != 0) {
                scrollOffsetY = (int) (scrollOffsetY - (now - lastKeyTime) * scrollOffsetY / 100L);
            }
        }
        // The shuffle ends 600 ms after Card.lastFlashTime; stopEffect() then saves a snapshot and
        // starts the move.
        if ((pendingEvents & EVENT_SHUFFLE) == EVENT_SHUFFLE && now - Card.lastFlashTime >= 600L) {
            stopEffect(EVENT_SHUFFLE);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                // Cards come before the highlight and the timers after it, so the timers stay on
                // top.
                Campaign.board[i][j].draw(g, now);
            }
        }
        // Full-screen clip for the highlight, whatever clip the card drawing left.
        g.setClip(0, 0, Canvas2.width, Canvas2.height);
        final Card selected = Campaign.board[cursorColumn][cursorRow];
        // The highlight is drawn only when the card stored at the cursor slot reports that slot as
        // its own column and row.
        if (selected.column == cursorColumn && selected.row == cursorRow) {
            cursorHighlight.draw(g, selected.screenX - 2 - scrollOffsetX,
                    selected.screenY - 2 - scrollOffsetY);
        }
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                Campaign.board[i][j].drawTimer(g, now);
            }
        }
        // The move ends 250 ms after Card.lastMoveTime, but not while the level is saving;
        // stopEffect() then ends the turn.
        if ((pendingEvents & EVENT_MOVE) == EVENT_MOVE && now - Card.lastMoveTime >= 250L
                && Campaign.mode != MODE_SAVING) {
            stopEffect(EVENT_MOVE);
        }
        Overlay.restoreClip(g);
    }

    /**
     * While a move is possible shows a box of lines for the last match: the locked text with the
     * match name, or the name, the points and any bonus or extra value above 0.
     */
    private static void renderMessage(final Graphics g) {
        String[] lines = null;
        if (Campaign.canMove()) {
            if (Campaign.locked) {
                // For Lang.index 2 the locked text is cut into the fixed ranges 0 to 15, 16 to 31
                // and 32 to 51, skipping the characters at 15 and 31, so it must be at least 51
                // characters long.
                if (Lang.index == 2) {
                    final String first = lockedText.substring(0, 15);
                    final String second = lockedText.substring(16, 31);
                    final String third = lockedText.substring(32, 51);
                    lines = new String[]{first, second, third, Icons.names[Campaign.lastMatch[0]]};
                } else {
                    lines = new String[]{lockedText, Icons.names[Campaign.lastMatch[0]]};
                }
            } else {
                lines = new String[4];
                lines[0] = Icons.names[Campaign.lastMatch[0]];
                lines[1] = pointsPrefix + Campaign.statValues[1];
                if (Campaign.statValues[6] > 0) {
                    lines[2] = bonusPrefix + Campaign.statValues[6];
                }
                if (Campaign.statValues[7] > 0) {
                    lines[3] = extraPrefix + Campaign.statValues[7];
                }
            }
        }
        if (lines != null) {
            final BitmapFont font = Canvas2.textFont;
            int maxWidth = 0;
            int totalHeight = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    maxWidth = Math.max(maxWidth, font.stringWidth(lines[i]));
                    totalHeight += font.lineHeight;
                }
            }
            final int marginY = Panel.marginY;
            final int marginX = Panel.marginX;
            // place the box away from the last flipped card
            final Card last = (Card) Campaign.stack.lastElement();
            int x;
            int bottom;
            // Vector.lastElement() throws on an empty vector, so the stack must hold a card. The
            // box goes to the side away from that card: a card in columns 0 to 2 of rows 0 to 2
            // puts it at the right edge near the bottom, columns 3 to 5 of those rows at the left.
            if (last.column < 3 && last.row <= 2) {
                x = Canvas2.width - maxWidth - (marginX << 1);
                bottom = Canvas2.height - totalHeight - Canvas2.hudFont.lineHeight;
            } else if (last.column >= 3 && last.row <= 2) {
                x = 0;
                bottom = Canvas2.height - totalHeight - Canvas2.hudFont.lineHeight;
            } else {
                // Cards in rows 3 and 4 use the same left or right rule, and the bottom value sits
                // 5 card heights above the screen bottom plus two margins.
                x = last.column < 3 && last.row > 2 ? Canvas2.width - maxWidth - (marginX << 1) : 0;
                bottom = Canvas2.height - 5 * Card.cardHeight + (marginY << 1);
            }
            // top is two margins above bottom and the frame is drawn one margin further down, at
            // bottom minus one margin.
            final int top = bottom - (marginY << 1);
            Panel.drawFrame(g, x + marginX, top + marginY, maxWidth, totalHeight);
            int row = 0;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null) {
                    BitmapFont lineFont;
                    // Lines holding the bonus prefix use the highlight font; rows are spaced by
                    // the text font's line height either way.
                    if (lines[i].indexOf(bonusPrefix) != -1) {
                        lineFont = highlightFont;
                    } else {
                        lineFont = font;
                    }
                    lineFont.drawText(g, lines[i], x + marginX + (maxWidth >> 1),
                            top + marginY + row * font.lineHeight, Graphics.TOP | Graphics.HCENTER);
                    row++;
                }
            }
        }
    }

    /**
     * Draws the pointer beside the dialog box on popupSide as one frame of popupArrowImage,
     * clipped out of its 4-frame strip.
     */
    private static void renderPopup(final Graphics g, final long now) {
        final int marginY = Panel.marginY;
        final int marginX = Panel.marginX;
        int x = 0;
        int y = 0;
        boolean shift = false;
        if ((pendingEvents & EVENT_POPUP) == EVENT_POPUP) {
            // While EVENT_POPUP runs the pointer is shifted by a quarter of its size in odd 200 ms
            // periods, upward for sides 0 and 2 and rightward for sides 1 and 3.
            shift = (now - lastBlinkToggle) / 200L % 2L == 1L;
        }
        final int boxX = Canvas2.dialogBox.x;
        final int boxY = Canvas2.dialogBox.y;
        final int boxWidth = Canvas2.dialogBox.width;
        final int boxHeight = Canvas2.dialogBox.height;
        // offset of the pointer frame for the current side
        final int frame = popupSide * popupWidth;
        switch (popupSide) {
            case 0:
                x = popupAnchorX - (popupWidth >> 1);
                y = boxY - popupHeight - marginY - (shift ? popupHeight >> 2 : 0);
                break;
            case 1:
                y = popupAnchorX - (popupHeight >> 1);
                x = boxX + boxWidth + marginX + (shift ? popupWidth >> 2 : 0);
                break;
            case 2:
                x = popupAnchorX - (popupWidth >> 1);
                y = boxY + boxHeight + marginY - (shift ? popupHeight >> 2 : 0);
                break;
            case 3:
                y = popupAnchorX - (popupHeight >> 1);
                x = boxX - marginX - popupWidth + (shift ? popupWidth >> 2 : 0);
                break;
            default:
                break;
        }
        g.setClip(x, y, popupWidth, popupHeight);
        // Drawing the strip at x minus the frame offset puts frame popupSide in the clip: with 10
        // px frames, side 2 draws the strip at x - 20.
        popupArrowImage.draw(g, x - frame, y);
        Overlay.restoreClip(g);
    }

    /**
     * Draws the item menu: a 128 px square at the bottom centre, a rounded inner panel 17 px down,
     * the selected item's name on a 116 by 22 label, and a grid of frames with counts and icons.
     */
    private static void renderMenu(final Graphics g) {
        g.setColor(0x143060);
        final int boxX = Canvas2.width - 128 >> 1;
        int y = Canvas2.height - 128;
        g.fillRect(boxX, y, 128, 128);
        g.setColor(0x8997B1);
        final int innerX = Canvas2.width - 122 >> 1;
        y += 17;
        g.fillRoundRect(innerX, y, 122, 94, 15, 15);
        g.setColor(0x143060);
        final int labelX = Canvas2.width - 116 >> 1;
        final int labelY = y + itemFrames[0].height;
        g.fillRoundRect(labelX, labelY, 116, 22, 15, 15);
        Canvas2.titleFont.drawText(g, LevelData.itemNames[selectedItem], Canvas2.width >> 1,
                labelY + Canvas2.titleFont.lineHeight, Graphics.TOP | Graphics.HCENTER);
        // The grid is 3 frame widths wide and centred, and its two rows of cells sit 6 and 34 px
        // below its top.
        final int gridX = Canvas2.width - itemFrames[0].width * 3 >> 1;
        final int gridY = labelY - itemFrames[0].height;
        for (int i = 0; i < 3; i++) {
            itemFrames[0].draw(g, gridX + itemFrames[0].width * i, gridY);
        }
        // mark the selected item
        itemFrames[2].draw(g, gridX + itemFrames[0].width * (selectedItem % 3) + 3,
                gridY + (selectedItem / 3 == 0 ? 6 : 34));
        // Cells start 3 px in; itemIcons holds 12 pictures, two per item, so this loop needs
        // Campaign.items to have at most 6 entries.
        final int cellLeft = gridX + 3;
        for (int i = 0; i < Campaign.items.length; i++) {
            final int cellY = gridY + (i >= 3 ? 34 : 6);
            final int cellX = cellLeft + i % 3 * itemFrames[0].width;
            // An item with a count shows the count frame with the number and the even icon to its
            // right; at 0 the odd icon is centred in the cell.
            if (Campaign.items[i] > 0) {
                itemFrames[1].draw(g, cellX, cellY);
                Card.numberFont.drawText(g, String.valueOf(Campaign.items[i]),
                        cellX + (itemFrames[1].width >> 1), cellY + (itemFrames[1].height >> 1),
                        Graphics.VCENTER | Graphics.HCENTER);
                itemIcons[i << 1].draw(g,
                        cellX + itemFrames[1].width + (itemFrames[2].width - itemFrames[1].width >> 1),
                        cellY + (itemFrames[2].height >> 1), Graphics.VCENTER | Graphics.HCENTER);
            } else {
                itemIcons[(i << 1) + 1].draw(g, cellX + (itemFrames[2].width >> 1),
                        cellY + (itemFrames[2].height >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Sets the effect's bit and stamps its start with Game.now; calling it for a running effect
     * restarts its clock. A combined mask sets all its bits but matches no case, so no stamp is
     * taken.
     */
    public static void startEffect(final int effect) {
        // mark the effect as running
        pendingEvents |= effect;
        long now = Game.now;
        switch (effect) {
            case EVENT_SCROLL:
                lastKeyTime = now;
                return;
            case EVENT_FLASH:
                lastBlinkTime = now;
                return;
            case EVENT_BLINK:
                lastFlashTime = now;
                return;
            case EVENT_GAUGE:
                gaugeStartTime = now;
                return;
            case EVENT_SHUFFLE:
                // While the level is not done a toast shows, or an event is posted if a toast is
                // already visible; when done, the event posted depends on statValues[4].
                if (!Campaign.isDone()) {
                    if (!Toast.visible) {
                        Toast.show(800);
                    } else {
                        Canvas2.postEvent(1258291635);
                    }
                } else {
                    final int event = (Campaign.statValues[4] > 0) ? 1258291638 : 1258291637;
                    Canvas2.postEvent(event);
                }
                // This stamp starts the 600 ms after which renderBoard() ends the shuffle.
                Card.lastFlashTime = now;
                return;
            case EVENT_MOVE:
                Card.lastMoveTime = now;
                return;
            case EVENT_SHOOT:
                lastShotTime = now;
                return;
            case EVENT_POPUP:
                lastBlinkToggle = now;
                return;
            case EVENT_SLIDE:
                lastSlideTime = now;
                return;
            case EVENT_IDLE:
                // start just above the bottom line
                idleBudget = Canvas2.height - Canvas2.hudFont.lineHeight;
                idleTime = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the bits in effects and runs a follow-up only when effects is exactly one chained
     * value: blink starts the shuffle, the shuffle saves a snapshot and starts the move, the move
     * ends the turn, the path animation clears keys and the slide starts the hold countdown.
     */
    private static void stopEffect(final int effects) {
        // remove the effect flags
        pendingEvents &= ~effects;
        // chain the effects
        switch (effects) {
            case EVENT_BLINK:
                startEffect(EVENT_SHUFFLE);
                return;
            case EVENT_SHUFFLE:
                Campaign.saveSnapshot(now);
                startEffect(EVENT_MOVE);
                return;
            case EVENT_MOVE:
                // return to the tutorial if it's running
                if (!Canvas2.demoMode && tutorialActive) {
                    // In the tutorial the end of a move goes back to ST_TUTORIAL and resets the
                    // mode; after step 1 it also ends the level and sets badge 1 and lastBadge to
                    // 2.
                    Game.setState(ST_TUTORIAL);
                    Campaign.mode = MODE_NORMAL;
                    if (stepCount > 1) {
                        Campaign.endLevel(now);
                        Stats.badges[1] = 2;
                        Stats.lastBadge = 2;
                        return;
                    }
                    break;
                }
                // A move started by soft key 1 left the mode at MODE_WORKING; ending it restores
                // normal input and calls Campaign.endLevel().
                if (Campaign.mode == MODE_WORKING) {
                    Campaign.mode = MODE_NORMAL;
                    Campaign.endLevel(now);
                    return;
                }
                break;
            case EVENT_SHOOT:
                // Keys pressed during the path animation are dropped when it ends.
                Canvas2.resetKeys();
                return;
            case EVENT_SLIDE:
                // start counting the hold time
                holdTimer = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Moves effect start stamps later by t, so an effect 300 ms in before a gap of t ms still
     * reads 300 ms after it. The play-screen stamps shift only in ST_PLAY_LEVEL, the pointer blink
     * stamp in every state.
     */
    public static void advanceTime(final int t) {
        // shift the time stamps of the running effects
        if (Game.state == ST_PLAY_LEVEL) {
            lastKeyTime += t;
            lastBlinkTime += t;
            lastFlashTime += t;
            gaugeStartTime += t;
            Card.lastMoveTime += t;
            Card.lastFlashTime += t;
        }
        lastBlinkToggle += t;
    }

    /**
     * Places a popup box of POPUP_WIDTH by POPUP_HEIGHT next to an item at (offsetX, offsetY)
     * sized itemWidth by itemHeight, and records where renderPopup() draws the pointer. It prefers
     * below and centred, then above, then, for items with a non-zero y, beside.
     */
    private static void showPopup(final int offsetX, final int offsetY, final String text,
            final int itemWidth, final int itemHeight) {
        Panel.setStyle(3);
        Panel.setAnchor(Graphics.TOP | Graphics.LEFT);
        // calculate the width and horizontal position of the popup
        int width = POPUP_WIDTH;
        // An item at x 100 that is 20 wide has its centre at 110, giving a box x of 72.
        int x = offsetX + (itemWidth >> 1) - (POPUP_WIDTH >> 1);
        // the popup is placed below the item
        int y = offsetY + itemHeight + popupHeight;
        // remember where the pointer goes
        popupSide = 0;
        popupAnchorX = offsetX + (itemWidth >> 1);
        // move the popup above the item when it doesn't fit below
        if (y + POPUP_HEIGHT > Canvas2.height) {
            // The box moves above the item, leaving one pointer height between them.
            y = offsetY - POPUP_HEIGHT - popupHeight;
            popupSide = 2;
        }
        // offsetY 0 marks the header items; for those only x is pulled in from the right edge.
        if (offsetY != 0) {
            // place the popup beside the item when it doesn't fit horizontally
            if (x < 0) {
                // Past the left edge the box goes to the item's right with the pointer on side 3;
                // past the right edge it goes to the left with side 1; both centre on the item's
                // middle y, which becomes the anchor. On a 176 px screen an item at x 150, 20
                // wide, gives x 122, past the edge, so the box moves to 150 - 76 - popupWidth.
                x = offsetX + itemWidth + popupWidth;
                y = offsetY + (itemHeight >> 1) - (POPUP_HEIGHT >> 1);
                popupSide = 3;
                popupAnchorX = offsetY + (itemHeight >> 1);
            } else if (x + POPUP_WIDTH > Canvas2.width) {
                x = offsetX - POPUP_WIDTH - popupWidth;
                y = offsetY + (itemHeight >> 1) - (POPUP_HEIGHT >> 1);
                popupSide = 1;
                popupAnchorX = offsetY + (itemHeight >> 1);
            }
            // keep the popup on the screen
            if (y + POPUP_HEIGHT > Canvas2.height) {
                // The box is then kept on screen vertically, and a box still past either side is
                // narrowed rather than moved.
                y = Canvas2.height - POPUP_HEIGHT;
            }
            if (y < 0) {
                y = 0;
            }
            if (x + POPUP_WIDTH > Canvas2.width) {
                width = Canvas2.width - x;
            }
            if (x < 0) {
                width += x;
                x = 0;
            }
        } else if (x + POPUP_WIDTH > Canvas2.width) {
            x = Canvas2.width - POPUP_WIDTH;
        }

        // The text area is the box less one margin on each side.
        Dialog.show(text, x + Panel.marginX, y + Panel.marginY, width - (Panel.marginX << 1),
                POPUP_HEIGHT - (Panel.marginY << 1), Canvas2.textFont, 5);
        // start blinking the pointer
        startEffect(EVENT_POPUP);
    }

    /**
     * Builds the result summary: title, subtitle, score with the target, rules with the first
     * description, the penalty line, hint with summary, and footer with notes.
     */
    private static void showStats() {
        StringBuffer sb = new StringBuffer();
        sb.append(titleText);
        sb.append("\n\n").append(subtitleText).append("\n");
        sb.append(Campaign.statValues[0]).append("\n").append("(").append(statsLabel).append(" = ")
                .append(Stats.targetScore).append(")\n\n");
        sb.append(rulesLabel).append("\n");
        sb.append(Campaign.descriptions[0]).append("\n\n");
        sb.append(scoreLabel).append("\n");
        if (Campaign.penalty > 0) {
            // With a penalty the line shows the penalty times 100 and real minus penalty over
            // Stats.total: penalty 2, difficulty 0 and total 10 give 200 (8/10); other
            // difficulties take real from Stats.alternateTotal.
            final int real = (Campaign.difficulty == 0) ? Stats.total : Stats.alternateTotal;
            sb.append(Campaign.penalty * 100).append(" (").append(real - Campaign.penalty)
                    .append("/").append(Stats.total).append(") \n\n");
        } else {
            sb.append(0).append("\n\n");
        }
        sb.append(hintText).append("\n");
        sb.append(Campaign.summary).append("\n\n");
        sb.append(footerText).append("\n");
        sb.append(Campaign.notes);
        Panel.setAnchor(Graphics.TOP | Graphics.HCENTER);
        Dialog.show(sb.toString(), 0, Canvas2.textFont);
    }

    /**
     * Shows the popup of a queued message: a Card gets a pointer at that card, an int array a
     * pointer at a header badge slot.
     */
    static void restoreAction(final Object action) {
        try {
            if (action instanceof Card) {
                final Card lastCard = (Card) action;
                // show a popup with the card information
                final String message = LevelData.cardText(lastCard.type, 1);
                // The card's screen x and stacked y place the popup, sized by the common card
                // width and height.
                showPopup(lastCard.screenX, lastCard.getStackedY(), message, Card.cardWidth,
                        Card.cardHeight);
                return;
            }
            // show a popup with the badge information
            final int[] goal = (int[]) action;
            // Uses the slot geometry of renderHud(): slot goal[0] starts itemSpacing times the
            // slot past the header, and the height covers the base frame plus the badge picture.
            final int x = Game.headerImage.width + 1 + itemSpacing * goal[0];
            final int maxWidth = Math.max(Game.iconImages[0].width,
                    Game.iconImages[goal[1]].width);
            final int maxHeight = Game.iconImages[0].height + Game.iconImages[goal[1]].height;
            final String message = Icons.names[goal[1]] + "\n"
                    + LevelData.handDescriptions[goal[1]];
            // offsetY 0 tells showPopup() this is a header item.
            showPopup(x, 0, message, maxWidth, maxHeight);
        } catch (final Exception e) {
            System.out.println("bleeeeee");
        }
    }

    /**
     * Shows one tutorial step: kinds 0, STEP_GAME and STEP_END get a centred box, the pointing
     * kinds a popup at a screen element, and any other kind shows nothing. The pointer blink stops
     * first and showPopup() starts it again for pointing steps.
     */
    private static void showStep(final int step) {
        Panel.setStyle(3);
        Panel.setAnchor(Graphics.TOP | Graphics.LEFT);
        final int marginY = Panel.marginY;
        final int marginX = Panel.marginX;
        stopEffect(EVENT_POPUP);
        switch (stepKinds[step]) {
            case 0:
            case STEP_GAME:
            case STEP_END:
                Dialog.show(stepTexts[step], Canvas2.width >> 1, Canvas2.height >> 1,
                        POPUP_WIDTH - (marginX << 1), POPUP_HEIGHT - (marginY << 1),
                        Canvas2.textFont, 48);
                return;
            case STEP_HEADER: {
                // point at the badges in the header
                final int x = Game.headerImage.width + 1;
                // Points at the first badge slot, sized as the base frame plus badge picture 1.
                final int maxWidth = Math.max(Game.iconImages[0].width, Game.iconImages[1].width);
                final int maxHeight = Game.iconImages[0].height + Game.iconImages[1].height;
                showPopup(x, 0, stepTexts[step], maxWidth, maxHeight);
                break;
            }
            case STEP_SOFTKEY: {
                // point at the soft key label
                final int y = Canvas2.height - Canvas2.hudFont.lineHeight;
                // The soft-key label sits in the bottom text line, at the right edge when
                // DeviceInfo.softkeyRight is set and at the left otherwise; its non-zero y lets
                // the popup go beside it.
                final int labelWidth = Canvas2.hudFont.stringWidth(Canvas2.softLabel);
                final int x = DeviceInfo.softkeyRight ? Canvas2.width - labelWidth : 0;
                showPopup(x, y, stepTexts[step], labelWidth, Canvas2.hudFont.lineHeight);
                break;
            }
            case STEP_CURSOR: {
                // point at the card under the cursor
                final int x = Campaign.board[cursorColumn][cursorRow].screenX - 2;
                final int y = Campaign.board[cursorColumn][cursorRow].screenY - 2;
                // The popup targets the same spot where renderBoard() draws the highlight, 2 pixels
                // up and left of the card.
                showPopup(x, y, stepTexts[step], cursorHighlight.width, cursorHighlight.height);
                break;
            }
            default:
                return;
        }
    }
}
