/*
 * Splits a text resource at each '~' into alternating fields: the first of each pair goes to
 * primary, the second to secondary, so getPrimary(i) and getSecondary(i) belong together. count()
 * reports the number of primary fields. An IOException leaves both lists empty.
 */
package box;

import java.io.IOException;
import java.util.Vector;

import engine.Localizer;

final class PairParser {
    public PairParser(String resourceName) {
        try {
            String text = Localizer.readResource(resourceName).toString();

            int length = text.length();
            int fieldStart = 0;
            boolean expectFirstInPair = true;

            // For example, "a~b~c~" gives primary [a, c] and secondary [b], so count() is 2 but
            // getSecondary(1) throws; any text after the last '~' is dropped.
            for (int i = 0; i < length; i++) {
                if (text.charAt(i) == '~') {
                    if (expectFirstInPair) {
                        primary.addElement(text.substring(fieldStart, i));
                        fieldStart = i + 1;
                        expectFirstInPair = false;
                    } else {
                        secondary.addElement(text.substring(fieldStart, i));
                        fieldStart = i + 1;
                        expectFirstInPair = true;
                    }
                }
            }
        } catch (IOException io) {
        }
    }

    public final String getPrimary(int i) {
        return (String) primary.elementAt(i);
    }

    public final String getSecondary(int i) {
        return (String) secondary.elementAt(i);
    }

    public final int count() {
        return primary.size();
    }

    private Vector primary = new Vector();
    private Vector secondary = new Vector();
}
