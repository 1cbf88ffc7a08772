import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The worlds and levels. Special card types: 0 to 5 item cards, one per item; 6 bomb, 7 ice,
 * 8 burnt. Each line of /levels.txt is one level, world by world: target score, moves
 * (difficulty 1), item cards, bombs, ice cards, burnt cards, face-down cards, the number of goals,
 * then per goal its hand type and count.
 */
public final class LevelData {

    private static final int LEVEL_NAMES = 1700000200;
    private static final int WORLD_NAMES = 1700000250;
    private static final int ITEM_NAMES = 1700000260;
    private static final int HAND_DESCRIPTIONS = 1700000270;
    private static final int CARD_TEXTS = 1700000280;
    private static final int DESCRIPTIONS = 1700000300;

    /** Time limits in ms of the timed types 6, 7 and 8, at type - 6; 0 never runs out. */
    public static final int[] timeLimits = {20000, 12000, 0};

    public static int[][][] positions = new int[5][10][2];

    public static int[][] worldPositions = {{34, 70}, {80, 112}, {132, 84}, {140, 148}, {58, 156}};

    public static int[] backgrounds = {0x3A7D44, 0x8A6A3A, 0x3A5A8D, 0x7D3A6A, 0x5A5A5A};

    public static String[][] levelNames = new String[5][10];

    public static String[] worldNames = new String[5];

    /** The item names. */
    public static String[] itemNames = new String[6];

    /** The descriptions of the hands, by hand type. */
    public static String[] handDescriptions = new String[10];

    /** Per level: target, moves, specials, goal count, goals. */
    static int[][] levels = new int[50][];

    static String[] descriptions = new String[50];

    static {
        Vector data = StringTable.tokens(StringTable.read("/levels.txt"));
        int next = 0;
        for (int n = 0; n < 50; n++) {
            int length = 8 + 2 * Integer.parseInt((String) data.elementAt(next + 7));
            levels[n] = new int[length];
            for (int i = 0; i < length; i++) {
                levels[n][i] = Integer.parseInt((String) data.elementAt(next++));
            }
            levelNames[n / 10][n % 10] = StringTable.text(LEVEL_NAMES + n);
            descriptions[n] = StringTable.text(DESCRIPTIONS + n);
            // the dots zigzag up the panel from left to right
            positions[n / 10][n % 10][0] = 14 + (n % 10) * 15;
            positions[n / 10][n % 10][1] = 130 - (n % 10) * 9 - (n % 2) * 16;
        }
        for (int i = 0; i < 10; i++) {
            handDescriptions[i] = StringTable.text(HAND_DESCRIPTIONS + i);
        }
        for (int i = 0; i < 6; i++) {
            itemNames[i] = StringTable.text(ITEM_NAMES + i);
        }
        for (int i = 0; i < 5; i++) {
            worldNames[i] = StringTable.text(WORLD_NAMES + i);
        }
    }

    /** -1 plain card (type -1), 1 item card (types 0 to 5), 0 timed card (types 6 to 8). */
    public static int typeOf(int type) {
        return type < 0 ? -1 : (type < 6 ? 1 : 0);
    }

    /** Text n of a card type, 0 its name and 1 its help; type -1 is the face-down card. */
    public static String cardText(int type, int n) {
        return StringTable.text(CARD_TEXTS + (type + 1) * 2 + n);
    }

    /** Fills the colour and tiles the image over it. */
    public static void drawBackground(Graphics g, Sprite tile, int colour) {
        Overlay.clear(g, colour);
        if (tile != null) {
            for (int y = 0; y < Canvas2.height; y += tile.height) {
                for (int x = 0; x < Canvas2.width; x += tile.width) {
                    tile.draw(g, x, y);
                }
            }
        }
    }
}
