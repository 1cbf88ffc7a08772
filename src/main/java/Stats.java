/**
 * The goals of the level being played and what was dealt in it.
 */
public final class Stats {

    /** Per hand type: above 0 still to make, 0 just made, -2 done, -1 not a goal. */
    public static int[] badges = new int[10];

    public static int targetScore;

    /** Timed cards dealt. */
    public static int total;

    /** Special cards dealt. */
    public static int alternateTotal;

    /** Hand type of the last scored hand. */
    public static int lastBadge;

    public static void reset() {
        for (int i = 0; i < badges.length; i++) {
            badges[i] = -1;
        }
        total = 0;
        alternateTotal = 0;
        lastBadge = -1;
    }
}
