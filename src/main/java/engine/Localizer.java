package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Texts of the application: settings from the JAD, UTF-8 resources and the table of UI strings.
 */
public final class Localizer {
    /** UI strings, one a line of the table that init loads. */
    public static String[] strings;

    /**
     * The JAD holds plain UTF-8 text, which MIDP reads as such, so the value is returned as given;
     * null stays null.
     */
    public static String decode(String value) {
        return value;
    }

    /**
     * Reads a UTF-8 resource of the MIDlet jar; a missing one throws.
     */
    public static StringBuffer readResource(String name) throws IOException {
        // Names resolve against Object's package, so only names starting with "/" reach the jar
        // root.
        InputStream is = new Object().getClass().getResourceAsStream(name);
        if (is == null) throw new IOException(name);
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) text.append((char) c);
        reader.close();
        return text;
    }

    /**
     * Loads the string table path + lang, one string a line.
     */
    public static void init(int mode, String path, String lang) throws IOException {
        String text = readResource(path + lang).toString();
        Vector lines = new Vector();
        int start = 0, end;
        // "a\nb\n" gives two lines, not three, and "a\n\nb" keeps the empty middle line. A "\r"
        // before '\n' stays in the line.
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        if (start < text.length()) lines.addElement(text.substring(start));
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }
}
