/**
 * The language of the texts; the items caption image holds one strip per language.
 */
public final class Lang {

    public static int index = 0;
}
