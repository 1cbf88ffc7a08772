import java.util.Random;
import java.util.Vector;

/**
 * The rules: the board of 6 by 5 cards, the selection and its poker hand, goals, moves, special
 * cards, items and the opening of levels.
 */
public final class Campaign {

    private static final int HAND_ICONS = 1700000400;
    private static final int DONE_ICONS = 1644626040;

    /** Points of each hand type. */
    private static final int[] POINTS = {0, 10, 20, 30, 40, 50, 60, 80, 100, 150};

    private static final int BOMB_BONUS = 50;
    private static final int ITEM_EXTRA = 20;
    private static final int LEFT_BONUS = 10;
    private static final int FREEZE_TIME = 6000;
    private static final int SAVE_TIME = 1000;

    /** currentWorld is the world chosen on the map; lastWorld and lastLevel are the last open ones. */
    public static int currentWorld, selectedIndex, lastWorld, lastLevel, lastIndex,
            worldIndex, levelIndex, allLevel, mode, difficulty, itemCount, penalty, movesLeft;

    public static boolean showAll, locked;

    public static Card[][] board;

    /** The selected cards, at most 5. */
    public static Vector stack = new Vector();

    /** Cards and int[]{header slot, badge} to explain before play. */
    public static Vector queue = new Vector();

    public static int[] items = new int[6];

    /**
     * 0 score, 1 points of the selected hand, 3 bombs in it, 4 jokers, 5 item cards, 6 bonus,
     * 7 extra.
     */
    public static int[] statValues = new int[8];

    /** [0] the hand type of the selection. */
    public static int[] lastMatch = new int[1];

    public static String[] introTexts, descriptions;

    public static String summary, notes, overTitle, overText, overHint, clearTitle, clearText,
            clearHint;

    private static final Random random = new Random();

    private static int boardWorld, boardLevel;

    private static long freezeEnd, saveStart;

    /** Index, type and state of every slot, score, moves and badges before the last hand. */
    private static int[] snapshot;

    private static int[] snapshotBadges;

    /** For the tutorial: world 0, level 0, no board, no items. */
    public static void reset() {
        currentWorld = 0;
        selectedIndex = 0;
        board = null;
        for (int i = 0; i < items.length; i++) {
            items[i] = 0;
        }
        itemCount = 0;
        stack.removeAllElements();
        queue.removeAllElements();
    }

    /**
     * Plays level selectedIndex of world currentWorld. With resume, the board in progress of
     * that level is kept unless it is over; a kept level that waits on its intro now queues its
     * messages. The card clocks stay stopped until play begins (updateSelection).
     */
    public static void startLevel(long now, boolean resume) {
        boolean kept = resume && board != null && mode != 2 && boardWorld == currentWorld
                && boardLevel == selectedIndex;
        worldIndex = currentWorld;
        levelIndex = selectedIndex;
        if (kept) {
            if (mode == 1) {
                mode = 0;
                queueMessages();
            }
            if (Game.iconImages == null) {
                loadIcons();
            }
            startTimer(now);
            return;
        }
        int[] level = LevelData.levels[worldIndex * 10 + levelIndex];
        boardWorld = worldIndex;
        boardLevel = levelIndex;
        Stats.reset();
        Stats.targetScore = level[0];
        for (int i = 8; i < level.length; i += 2) {
            Stats.badges[level[i]] = level[i + 1];
        }
        movesLeft = level[1];
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = 0;
        }
        penalty = 0;
        showAll = true;
        allLevel = worldIndex;
        snapshot = null;
        freezeEnd = 0;
        stack.removeAllElements();
        queue.removeAllElements();
        board = new Card[6][5];
        fall(now);
        place(level[2], -1, now);
        place(level[3], 6, now);
        place(level[4], 7, now);
        place(level[5], 8, now);
        place(level[6], -2, now);
        startTimer(now);
        evaluate();
        loadIcons();
        String description = LevelData.descriptions[worldIndex * 10 + levelIndex];
        descriptions = new String[] {description};
        introTexts = new String[] {LevelData.levelNames[worldIndex][levelIndex], description};
        if (Menus.isNewPlayer()) {
            mode = 0;
            queueMessages();
        } else {
            mode = 1;
        }
    }

    /** Deals count special cards on free plain cards: type -1 a random item, -2 face-down. */
    private static void place(int count, int type, long now) {
        for (int i = 0; i < count; i++) {
            Card card;
            do {
                card = board[random.nextInt(6)][random.nextInt(5)];
            } while (!card.isEmptyFree());
            if (type == -2) {
                card.state = 1;
            } else {
                card.setType(type == -1 ? random.nextInt(6) : type);
                card.resetTimer(now);
                Stats.alternateTotal++;
                if (LevelData.typeOf(card.type) == 0) {
                    Stats.total++;
                }
            }
        }
    }

    private static void queueMessages() {
        int slot = 0;
        for (int i = 0; i < Stats.badges.length; i++) {
            if (Stats.badges[i] >= 0) {
                queue.addElement(new int[] {slot++, i});
            }
        }
        for (int type = 0; type <= 8; type++) {
            Card card = find(type);
            if (card != null) {
                queue.addElement(card);
            }
        }
    }

    private static Card find(int type) {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                if (board[c][r].type == type) {
                    return board[c][r];
                }
            }
        }
        return null;
    }

    /** Icon 0 is the count frame, icon i the hand i, or its done icon once made. */
    private static void loadIcons() {
        Game.iconImages = new Sprite[10];
        Game.iconImages[0] = ImageLoader.load(HAND_ICONS);
        for (int i = 1; i < 10; i++) {
            Game.iconImages[i] = ImageLoader.load(Stats.badges[i] == -2 ? DONE_ICONS + i - 1
                    : HAND_ICONS + i);
        }
    }

    /** Lets the cards of each column fall into the gaps and deals new ones from the top. */
    private static void fall(long now) {
        for (int c = 0; c < 6; c++) {
            int row = 4;
            for (int r = 4; r >= 0; r--) {
                Card card = board[c][r];
                if (card != null) {
                    board[c][r] = null;
                    board[c][row] = card;
                    card.setTarget(c, row--);
                }
            }
            for (; row >= 0; row--) {
                board[c][row] = new Card(c, row, freeIndex(), -1);
                board[c][row].resetTimer(now);
            }
        }
    }

    /** A random card of the 52 and 2 jokers that is not on the board. */
    private static int freeIndex() {
        while (true) {
            int index = random.nextInt(54);
            boolean used = false;
            for (int c = 0; c < 6; c++) {
                for (int r = 0; r < 5; r++) {
                    used |= board[c][r] != null && board[c][r].index == index;
                }
            }
            if (!used) {
                return index;
            }
        }
    }

    /** A playable card toggles in the selection; any other card explains itself. */
    public static void flipCard(int column, int row) {
        Card card = board[column][row];
        if (!card.isPlayable()) {
            int type = card.state == 1 ? -1 : card.type;
            introTexts = new String[] {LevelData.cardText(type, 0), LevelData.cardText(type, 1)};
            mode = 4;
            return;
        }
        if (stack.contains(card)) {
            stack.removeElement(card);
            card.variant = 0;
        } else if (stack.size() < 5) {
            stack.addElement(card);
        }
        evaluate();
    }

    /** Works out the hand of the selection, its points and what it holds. */
    private static void evaluate() {
        int[] counts = new int[13];
        int suit = -1;
        boolean flush = stack.size() == 5;
        for (int i = 3; i < statValues.length; i++) {
            statValues[i] = 0;
        }
        for (int i = 0; i < stack.size(); i++) {
            Card card = (Card) stack.elementAt(i);
            if (card.isJoker()) {
                statValues[4]++;
            } else {
                counts[card.rank]++;
                flush &= suit == -1 || suit == card.suit;
                suit = card.suit;
            }
            if (card.type == 6) {
                statValues[3]++;
            } else if (LevelData.typeOf(card.type) == 1) {
                statValues[5]++;
            }
        }
        int type = handType(counts, stack.size(), flush);
        lastMatch[0] = type;
        statValues[1] = POINTS[type];
        statValues[6] = type > 0 ? statValues[3] * BOMB_BONUS : 0;
        statValues[7] = type > 0 ? statValues[5] * ITEM_EXTRA : 0;
        Game.alertText = "+" + statValues[6];
        Game.infoText = "+" + statValues[7];
        Game.warningText = "*" + statValues[4];
        locked = type > 0 && type == Stats.lastBadge;
        for (int i = 0; i < stack.size(); i++) {
            ((Card) stack.elementAt(i)).variant = type > 0 ? 2 : 1;
        }
    }

    /**
     * The hand that all n selected cards make, jokers being wild; counts holds the cards of each
     * rank (rank 0 is the ace, also above the king in a straight).
     */
    private static int handType(int[] counts, int n, boolean flush) {
        int ranks = 0;
        int most = 0;
        int fewest = 5;
        int low = 13;
        int high = -1;
        int lowAceHigh = 13;
        for (int r = 0; r < 13; r++) {
            if (counts[r] > 0) {
                ranks++;
                most = Math.max(most, counts[r]);
                fewest = Math.min(fewest, counts[r]);
                low = Math.min(low, r);
                high = r;
                lowAceHigh = Math.min(lowAceHigh, r == 0 ? 13 : r);
            }
        }
        int highAceHigh = counts[0] > 0 ? 13 : high;
        boolean straight = n == 5 && most <= 1
                && (high - low <= 4 || highAceHigh - lowAceHigh <= 4);
        switch (n) {
            case 2:
                return ranks <= 1 ? 1 : 0;
            case 3:
                return ranks <= 1 ? 3 : 0;
            case 4:
                return ranks <= 1 ? 7 : (ranks == 2 && most <= 2 ? 2 : 0);
            case 5:
                if (ranks <= 1) {
                    return 9;
                }
                if (straight && flush) {
                    return 8;
                }
                if (ranks == 2) {
                    return fewest == 1 ? 7 : 6;
                }
                return flush ? 5 : (straight ? 4 : 0);
            default:
                return 0;
        }
    }

    public static boolean canMove() {
        return lastMatch[0] > 0;
    }

    public static boolean hasBonus() {
        return statValues[3] > 0 || statValues[4] > 0 || statValues[5] > 0;
    }

    /** True when the selected hand makes the last goal of the level. */
    public static boolean isDone() {
        boolean any = false;
        for (int i = 0; i < Stats.badges.length; i++) {
            if (Stats.badges[i] > 0) {
                if (i != lastMatch[0] || Stats.badges[i] > 1) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** Clears the selection. */
    public static void refresh() {
        for (int i = 0; i < stack.size(); i++) {
            ((Card) stack.elementAt(i)).variant = 0;
        }
        stack.removeAllElements();
        evaluate();
    }

    /**
     * Restarts the card clocks, unless the level waits on its intro, evaluates the selection
     * again and ends a card's help.
     */
    public static void updateSelection(long now) {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                board[c][r].accumulateTime(now);
                if (mode != 1) {
                    board[c][r].startTimer(now);
                }
            }
        }
        evaluate();
        if (mode == 4) {
            mode = 0;
        }
    }

    /** Banks every card clock. */
    public static void startTimer(long now) {
        if (board != null) {
            for (int c = 0; c < 6; c++) {
                for (int r = 0; r < 5; r++) {
                    board[c][r].accumulateTime(now);
                }
            }
        }
    }

    /** An expired bomb burns and counts a penalty, the third loses; expired ice turns plain. */
    public static void tickTimers(boolean all, long now) {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                Card card = board[c][r];
                if ((all || card.state == 0) && LevelData.typeOf(card.type) == 0
                        && card.isTimeUp(now)) {
                    if (card.type == 6) {
                        card.setTypeAt(8, now);
                        stack.removeElement(card);
                        card.variant = 0;
                        evaluate();
                        if (++penalty == 3 && mode != 3) {
                            end(false);
                        }
                    } else {
                        card.setType(-1);
                    }
                }
            }
        }
    }

    /** Fills any gap left on the board. */
    public static void settle() {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                if (board[c][r] == null) {
                    fall(Game.now);
                    return;
                }
            }
        }
    }

    /** Keeps the board for Undo and takes the selected cards off it; the others fall. */
    public static void saveSnapshot(long now) {
        snapshot = new int[93];
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                Card card = board[c][r];
                snapshot[(c * 5 + r) * 3] = card.index;
                snapshot[(c * 5 + r) * 3 + 1] = card.type;
                snapshot[(c * 5 + r) * 3 + 2] = card.state;
                if (stack.contains(card)) {
                    board[c][r] = null;
                }
            }
        }
        snapshot[90] = statValues[0];
        snapshot[91] = movesLeft;
        snapshot[92] = Stats.lastBadge;
        snapshotBadges = new int[10];
        System.arraycopy(Stats.badges, 0, snapshotBadges, 0, 10);
        fall(now);
    }

    /** Scores the hand played, lowers its badge, awards its items and counts the move. */
    public static void endLevel(long now) {
        int type = lastMatch[0];
        statValues[0] += statValues[1] + statValues[6] + statValues[7];
        if (type > 0 && Stats.badges[type] > 0 && --Stats.badges[type] == 0) {
            Game.startEffect(8);
        }
        if (statValues[5] > 0) {
            for (int i = 0; i < stack.size(); i++) {
                Card card = (Card) stack.elementAt(i);
                if (LevelData.typeOf(card.type) == 1) {
                    items[card.type]++;
                    itemCount++;
                }
            }
            Game.startEffect(2);
        }
        Stats.lastBadge = type;
        movesLeft--;
        refresh();
        boolean goals = false;
        boolean done = true;
        for (int i = 0; i < Stats.badges.length; i++) {
            goals |= Stats.badges[i] != -1;
            done &= Stats.badges[i] <= 0;
        }
        if (goals && done) {
            mode = 3;
            saveStart = now;
        } else if (difficulty == 1 && movesLeft <= 0) {
            end(false);
        }
    }

    /** Ends a freeze after its time and the saving after about a second. */
    public static void updateBoard(long now) {
        if (freezeEnd != 0 && now >= freezeEnd) {
            freezeEnd = 0;
            for (int c = 0; c < 6; c++) {
                for (int r = 0; r < 5; r++) {
                    if (board[c][r].state == 2) {
                        board[c][r].setState(0, now);
                    }
                }
            }
        }
        if (mode == 3 && now - saveStart >= SAVE_TIME) {
            finishLevel(now);
        }
    }

    /** Ends the saving: a bonus for the moves or items left, and the next level opens. */
    public static void finishLevel(long now) {
        statValues[0] += LEFT_BONUS * (difficulty == 1 ? movesLeft : itemCount);
        end(true);
        int world = worldIndex;
        int level = levelIndex + 1;
        if (level == 10) {
            world++;
            level = 0;
        }
        if (world < 5) {
            if (world > lastWorld || (world == lastWorld && level > lastLevel)) {
                lastWorld = world;
                lastLevel = level;
            }
            currentWorld = world;
            selectedIndex = level;
        }
    }

    private static void end(boolean cleared) {
        mode = 2;
        summary = (cleared ? clearTitle : overTitle) + "\n" + (cleared ? clearText : overText);
        notes = cleared ? clearHint : overHint;
    }

    /** Turns every hidden card face up. */
    public static void revealAll(boolean on) {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                if (on && board[c][r].state == 1) {
                    board[c][r].setState(0, Game.now);
                }
            }
        }
    }

    /** Stops the clock of every timed card for a while. */
    public static void applyFreeze(long now) {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                Card card = board[c][r];
                if (card.state == 0 && (card.type == 6 || card.type == 7)) {
                    card.setState(2, now);
                }
            }
        }
        freezeEnd = now + FREEZE_TIME;
    }

    public static void applyReveal() {
        revealAll(true);
    }

    /** The plain cards change places. */
    public static void applyShuffle() {
        Vector cards = new Vector();
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                if (board[c][r].isEmptyFree()) {
                    cards.addElement(board[c][r]);
                }
            }
        }
        Vector slots = new Vector();
        for (int i = 0; i < cards.size(); i++) {
            slots.insertElementAt(cards.elementAt(i), random.nextInt(slots.size() + 1));
        }
        for (int i = 0; i < cards.size(); i++) {
            Card slot = (Card) slots.elementAt(i);
            Card card = (Card) cards.elementAt(i);
            int column = slot.column;
            int row = slot.row;
            board[column][row] = card;
            card.setTarget(column, row);
        }
    }

    /** One face-down card turns up. */
    public static void applyPeek() {
        for (int n = 0; n < 30; n++) {
            Card card = board[n / 5][n % 5];
            if (card.state == 1) {
                card.setState(0, Game.now);
                return;
            }
        }
    }

    /** Puts back the board, score and badges from before the last hand. */
    public static void applyUndo() {
        if (snapshot == null) {
            return;
        }
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                int slot = (c * 5 + r) * 3;
                board[c][r] = new Card(c, r, snapshot[slot], snapshot[slot + 1]);
                board[c][r].resetTimer(Game.now);
                if (snapshot[slot + 2] == 1) {
                    board[c][r].state = 1;
                }
            }
        }
        statValues[0] = snapshot[90];
        movesLeft = snapshot[91];
        Stats.lastBadge = snapshot[92];
        System.arraycopy(snapshotBadges, 0, Stats.badges, 0, 10);
        loadIcons();
        snapshot = null;
    }

    /** Burnt and ice cards are removed and replaced. */
    public static void applyBomb() {
        for (int c = 0; c < 6; c++) {
            for (int r = 0; r < 5; r++) {
                if (board[c][r].type == 7 || board[c][r].type == 8) {
                    board[c][r] = null;
                }
            }
        }
        fall(Game.now);
    }
}
