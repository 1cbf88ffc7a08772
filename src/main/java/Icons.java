/**
 * The names of the hands, by hand type: 0 none, 1 pair, 2 two pair, 3 three of a kind, 4
 * straight, 5 flush, 6 full house, 7 four of a kind, 8 straight flush, 9 five of a kind.
 */
public final class Icons {

    private static final int HAND_NAMES = 1700000100;

    public static String[] names = new String[10];

    static {
        for (int i = 0; i < names.length; i++) {
            names[i] = StringTable.text(HAND_NAMES + i);
        }
    }
}
