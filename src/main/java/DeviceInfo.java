/**
 * What differs between phones.
 */
public final class DeviceInfo {

    /** False: the "play" label and action sit on the left soft key. */
    public static boolean softkeyRight = false;
}
