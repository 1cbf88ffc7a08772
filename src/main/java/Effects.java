/**
 * Box effects.
 */
public final class Effects {

    /** The box blinks n times, hidden then shown for 250 ms each, as it appears. */
    public static void play(Dialog box, int n) {
        box.blinkStart = System.currentTimeMillis();
        box.blinks = n;
    }
}
