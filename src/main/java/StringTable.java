/*
 * Reads UTF-8 text resources and maps numeric ids to texts. The first lookup parses /strings.txt
 * into a hashtable keyed by Integer, and later lookups only query it. read also feeds tokens,
 * which splits data files into words for other classes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's texts by id, read once from the data file /strings.txt, one "id text" per line.
 */
public final class StringTable {

    private static final String FILE = "/strings.txt";

    private static Hashtable table;

    public static String text(int id) {
        return lookup(id);
    }

    public static String lookup(int id) {
        // The table is filled once; unload then removes single ids, which afterwards look up as
        // null.
        if (table == null) {
            table = new Hashtable();
            String data = read(FILE);
            int start = 0;
            while (start < data.length()) {
                int end = data.indexOf('\n', start);
                if (end < 0) {
                    end = data.length();
                }
                String line = data.substring(start, end).trim();
                int space = line.indexOf(' ');
                // A line is split at its first space, so "42 Hello world" maps 42 to "Hello
                // world". Lines with no space, or an empty line, are skipped.
                if (space > 0) {
                    table.put(new Integer(Integer.parseInt(line.substring(0, space))),
                            line.substring(space + 1));
                }
                start = end + 1;
            }
        }
        // Ids not in the file give null.
        return (String) table.get(new Integer(id));
    }

    public static void unload(int id) {
        if (table != null) {
            table.remove(new Integer(id));
        }
    }

    /** The whole resource as UTF-8 text, empty when there is none. */
    static String read(String name) {
        InputStream in = StringTable.class.getResourceAsStream(name);
        // A missing resource reads as an empty string, so callers parse nothing from it.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** The words of a text, split at white space. */
    static Vector tokens(String text) {
        Vector words = new Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            // Any char at or below a space, tabs and newlines included, separates words; the extra
            // pass at i == length flushes the last word, so "a  b" gives a and b.
            boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (space && start >= 0) {
                words.addElement(text.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        return words;
    }
}
