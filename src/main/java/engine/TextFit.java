/*
 * Counts how many leading characters of text fit in maxWidth pixels by summing Font.charWidth
 * until the sum reaches maxWidth.
 */
package engine;

public abstract class TextFit {
    public static final int fitChars(Font font, String text, int maxWidth) {
        int width = 0;
        int charPos = 0;

        for (int l = text.length(); width < maxWidth && charPos < l; charPos += 1) {
            width += font.charWidth(text.charAt(charPos));
        }

        // The last counted character pushed the sum past maxWidth, so it is dropped; an exact fit
        // keeps it.
        if (width > maxWidth) charPos -= 1;
        
        return charPos;
    }
}
