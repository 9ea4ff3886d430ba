/*
 * Calls Navigation's static methods by reflection inside the started MIDlet and checks the vectors
 * they build. A level is a Vector with its title at index 0, its parent at index 1 and its
 * children from index 2 on. goForward and goBack move over a stack whose depth stackTop counts,
 * and setTop changes which child the next goForward enters.
 */
package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules browsing rests on: catalog parsing, the navigation stack and PairParser, run inside the
 * started MIDlet, whose class loader finds the catalogs.
 */
public class NavigationTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void loadCatalogNestsCategoriesByLevelAndParsesRecords() throws Exception {
        // In /data/fun the root holds two categories, at indexes 2 and 3, and the parent slot of a
        // nested level is that same Vector object.
        call("Navigation", "loadCatalog", "/data/fun", "Приколы");
        Vector<?> root = (Vector<?>) get("Navigation", "rootLevel");
        assertEquals(4, root.size());
        Vector<?> work = (Vector<?>) root.elementAt(2);
        Vector<?> morning = (Vector<?>) work.elementAt(2);
        assertEquals("Вечер", ((Vector<?>) work.elementAt(3)).elementAt(0));
        assertSame(work, morning.elementAt(1));
        Vector<?> monday = (Vector<?>) morning.elementAt(2);
        // This level holds two records after its title and parent; the one at index 3 carries id
        // 302 and its text.
        assertEquals(4, monday.size());
        assertEquals(302, field(monday.elementAt(3), "id"));
        assertEquals("Будильник звонит - значит, я ещё жив.", field(monday.elementAt(3), "text"));
        // After the records, "^1" puts the next category back on the first level
        Vector<?> jokes = (Vector<?>) root.elementAt(3);
        assertEquals("Анекдоты", jokes.elementAt(0));
        assertEquals(401, field(jokes.elementAt(2), "id"));
        // A catalog of texts leaves formMode false; /data/love sets it to true, as the end of this
        // test checks.
        assertEquals(false, get("Game", "instance.formMode"));

        call("Navigation", "loadCatalog", "/data/love", "Любовь");
        root = (Vector<?>) get("Navigation", "rootLevel");
        // Records of /data/love carry more fields: a page not bundled, with size and resource
        // name, and a melody with kind 2, size and a duration of 2.
        Object page = ((Vector<?>) root.elementAt(3)).elementAt(3);
        assertEquals(52, field(page, "id"));
        assertEquals(false, field(page, "bundled"));
        assertEquals(1847, field(page, "size"));
        assertEquals("52.png", field(page, "resource"));
        Object melody = ((Vector<?>) root.elementAt(4)).elementAt(2);
        assertEquals(61, field(melody, "id"));
        assertEquals((byte) 2, field(melody, "kind"));
        assertEquals(16044, field(melody, "size"));
        assertEquals(2, field(melody, "duration"));
        assertEquals("Нежный вальс, две секунды.", field(melody, "text"));
        assertEquals(true, get("Game", "instance.formMode"));
    }

    @Test
    public void goForwardAndGoBackWalkTheLevels() throws Exception {
        // The stack is reset first, because this class fixes no test order and another test may
        // already have moved it.
        call("Navigation", "resetStack");
        call("Navigation", "loadCatalog", "/data/fun", "Приколы");
        String[] path = {"Приколы", "Про работу", "Утро", "Пятница"};
        for (int level = 0; level < path.length; level++) {
            // At the fourth level, setTop(1) makes goForward enter "Пятница", the second child,
            // not the first.
            if (level == 3) call("Navigation", "setTop", 1);
            assertEquals((byte) 0, call("Navigation", "goForward"));
            assertEquals(path[level], call("Navigation", "currentTitle"));
        }
        // A level of texts: the next step forward opens the text without leaving the level
        assertEquals((byte) 1, call("Navigation", "goForward"));
        assertEquals(4, get("Navigation", "stackTop"));
        call("Navigation", "goBack");
        // From an opened text, goBack keeps stackTop at 4; only the goBack after it moves up a
        // level.
        assertEquals(4, get("Navigation", "stackTop"));
        assertEquals((byte) 1, call("Navigation", "goForward"));
        call("Navigation", "goBack");
        for (int level = path.length - 1; level > 0; level--) {
            call("Navigation", "goBack");
            assertEquals(path[level - 1], call("Navigation", "currentTitle"));
        }
        call("Navigation", "goBack");
        assertEquals(true, call("Navigation", "isRootLevel"));

        call("Navigation", "loadCatalog", "/data/love", "Любовь");
        call("Navigation", "goForward");
        call("Navigation", "setTop", 1);
        call("Navigation", "goForward");
        // In /data/love the first item of the second category makes goForward return 2; in the
        // third category hasForm is set, goForward returns 3, and two goBacks clear hasForm again.
        assertEquals((byte) 2, call("Navigation", "goForward"));
        call("Navigation", "goBack");
        call("Navigation", "goBack");
        call("Navigation", "setTop", 2);
        call("Navigation", "goForward");
        assertEquals(true, get("Navigation", "hasForm"));
        assertEquals((byte) 3, call("Navigation", "goForward"));
        call("Navigation", "goBack");
        call("Navigation", "goBack");
        assertEquals(false, get("Navigation", "hasForm"));
    }

    @Test
    public void pairParserSplitsPairsAndToleratesMissingResource() throws Exception {
        Object main = get("Navigation", "mainList");
        // mainList pairs a title with a catalog path, index 1 being the fun catalog; a parser over
        // a missing resource yields zero pairs instead of failing.
        assertEquals(2, invoke(main.getClass(), main, "count"));
        assertEquals("Приколы", invoke(main.getClass(), main, "getPrimary", 1));
        assertEquals("/data/fun", invoke(main.getClass(), main, "getSecondary", 1));
        Object missing = create("PairParser", "/data/none");
        assertEquals(0, invoke(missing.getClass(), missing, "count"));
    }
}
