/*
 * Drives the running MIDlet through Harness: it starts once for the class, then the tests press
 * keys and read or call static members of the box and engine classes by name. The browsing tests
 * share that one instance and each ends back at the main menu, since state carries from one test
 * to the next. The last test builds a scrolling label off screen and checks the pixels it paints.
 */
package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, browsing a catalog down and back, reading an SMS text; and a list entry
 * too long for its width.
 */
public class BrowseTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void startShowsMainMenuWithAllEntries() throws Exception {
        assertEquals(Game.MENU, state());
        // Two catalogs give actions 0 and 1, followed by all six fixed entries; the friend and WAP
        // entries appear only because both are configured.
        assertEquals(Arrays.asList(0, 1, -1, -2, -3, -4, -5, -6), get("Game", "instance.menuActions"));
        Vector<?> log = (Vector<?>) get("Navigation", "pendingLog");
        // The newest pending log record is the start record, type 1.
        Object start = log.lastElement();
        assertEquals((byte) 1, field(start, "type"));
    }

    @Test
    public void browseCatalogDownAndBackToMenu() throws Exception {
        openMenuEntry(1);
        waitForState(Game.LIST);
        assertEquals("Приколы", call("Navigation", "currentTitle"));
        String[] titles = {"Про работу", "Утро", "Понедельник"};
        for (int i = 0; i < titles.length; i++) {
            press(FIRE);
            assertEquals(titles[i], call("Navigation", "currentTitle"));
            // The stack top rises by one for each level: entering the catalog gives 1, and each
            // FIRE adds one.
            assertEquals(i + 2, get("Navigation", "stackTop"));
        }
        assertEquals(Game.SMS_LIST, state());
        // Three backs return to the catalog's first level; the fourth reaches the root, which
        // shows the menu with stack top 0.
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals("Приколы", call("Navigation", "currentTitle"));
        press(RIGHT_SOFT);
        assertEquals(Game.MENU, state());
        assertEquals(0, get("Navigation", "stackTop"));
    }

    @Test
    public void readWholeSmsText() throws Exception {
        openMenuEntry(0);
        press(FIRE, FIRE);
        assertEquals(Game.SMS_LIST, state());
        assertEquals("Романтика", call("Navigation", "currentTitle"));
        // DOWN selects the second text of the list before FIRE opens it.
        press(DOWN, FIRE);
        assertEquals(Game.TEXT, state());
        Object text = call("Navigation", "currentMenuEntry");
        assertEquals("Когда ты рядом, мир становится ярче.", field(text, "text"));
        press(RIGHT_SOFT);
        assertEquals(Game.SMS_LIST, state());
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(Game.MENU, state());
    }

    @Test
    public void longEntryScrollsToItsLastCharacter() throws Exception {
        // The label gets the game's icons and font, and width 226, the item width of a view.
        Object label = create("items.ScrollingLabel", get("FormView", "current"), "Очень длинное название этой категории ШШ",
                get("Game", "instance.icons"), 0, 0, 4);
        label.getClass().getField("font").set(label, get("Game", "instance.font"));
        label.getClass().getField("width").set(label, 226);
        invoke(label.getClass(), label, "layout");
        // Scrolls to the greatest offset the label allows.
        setField(label, "scrollOffset", field(label, "maxScroll"));
        Image image = Image.createImage(240, 20);
        invoke(label.getClass(), label, "paint", image.getGraphics());
        // The greatest scroll puts the text's end at the label's right edge, where it is drawn
        int[] end = new int[10 * 20];
        // Reads a 10 by 20 block at x 216 to 225, the rightmost 10 pixels of the 226-pixel label.
        image.getRGB(end, 0, 10, 216, 0, 10, 20);
        assertTrue(Arrays.stream(end).anyMatch(pixel -> (pixel & 0xFFFFFF) != 0xFFFFFF));
    }
}
