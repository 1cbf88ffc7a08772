/**
 * Images shared by several screens.
 */
public final class Assets {

    private static final int WORLD_ICONS = 1700000410;

    /** The icons of the 5 worlds. */
    public static Sprite[] worldIcons = new Sprite[5];

    static {
        for (int i = 0; i < worldIcons.length; i++) {
            worldIcons[i] = ImageLoader.load(WORLD_ICONS + i);
        }
    }
}
