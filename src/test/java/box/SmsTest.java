/*
 * Drives SMS sending through the menus of one started MIDlet, in name order, and reads the outbox
 * file, where each part sent becomes a line of number, tab and text. Tests a and b leave history
 * and a stored number; c restarts and reads the history, d relies on the stored number, e calls
 * SmsSender directly with a proxy listener, and f reads the first statistics post after the
 * restart.
 */
package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ContentServer;

/**
 * Sending a text, the history of sent messages, telling a friend; and the rules
 * of SmsSender. The history test reads, after a restart, what the send tests left; the last test,
 * what the restart left of the statistics log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    /**
     * Eleven digits, typed as character key codes; the app stores it for later forms.
     */
    static final String NUMBER = "89161234567";

    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    /** From the menu to the form of the given text of "Тексты / Романтика". */
    private static void openSendForm(int text) throws Exception {
        openMenuEntry(0);
        // Two FIREs enter the first category and its first subcategory; DOWN presses pick the
        // text, FIRE opens it and LEFT_SOFT opens the send form.
        press(FIRE, FIRE);
        for (int i = 0; i < text; i++) press(DOWN);
        press(FIRE, LEFT_SOFT);
        waitForState(Game.FORM);
    }

    private static void backToMenu() throws Exception {
        // Four back presses lead from the text view to the menu.
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        waitForState(Game.MENU);
    }

    @Test
    public void a_sendTextFromCatalogKeepsNumberAndHistory() throws Exception {
        openSendForm(0);
        typeKeys(NUMBER);
        press(LEFT_SOFT);
        waitForState(Game.SENT);
        List<String> sent = outbox();
        // The last outbox line must be the number, a tab and the whole first text; the number is
        // stored, and the history gets one entry with the number at index 0.
        assertEquals(NUMBER + "\tТы - моё солнце, моя весна и моя радость. Думаю о тебе каждую минуту!", sent.get(sent.size() - 1));
        assertEquals(NUMBER, call("GameStorage", "loadSelectedNumber"));
        Vector<?> tree = (Vector<?>) get("Navigation", "smsHistory");
        assertEquals(1, tree.size());
        assertEquals(NUMBER, ((Vector<?>) tree.elementAt(0)).elementAt(0));
        press(FIRE);
        waitForState(Game.TEXT);
        // The form now starts with the last number; a long text goes in parts
        press(RIGHT_SOFT, DOWN, DOWN, FIRE, LEFT_SOFT);
        waitForState(Game.FORM);
        assertEquals(NUMBER, field(get("Game", "instance.numberField"), "content"));
        press(LEFT_SOFT);
        waitForState(Game.SENT);
        sent = outbox();
        assertTrue(sent.get(sent.size() - 2).startsWith(NUMBER + "\t1/2>Я хочу рассказать тебе"));
        assertTrue(sent.get(sent.size() - 1).startsWith(NUMBER + "\t2/2>"));
        // The two-part send adds one history item, so the entry holds the number and two messages.
        assertEquals(3, ((Vector<?>) tree.elementAt(0)).size());
        press(FIRE);
        backToMenu();
    }

    @Test
    public void b_emptyNumberIsNotSent() throws Exception {
        openSendForm(1);
        for (int i = 0; i < NUMBER.length(); i++) press(RIGHT);
        // After eleven RIGHT presses, eleven presses of key code -8 leave the number field empty.
        for (int i = 0; i < NUMBER.length(); i++) press(-8);
        assertEquals("", field(get("Game", "instance.numberField"), "content"));
        // Within a second, a deletion ends the multi-tap: the same key then inserts anew
        press(DOWN, RIGHT, '2', -8, '2');
        // In the text field the result shows a single "а" added after "К", not a different letter
        // from a second tap.
        assertEquals("Каогда ты рядом, мир становится ярче.", field(get("Game", "instance.textField"), "content"));
        int before = outbox().size();
        press(LEFT_SOFT);
        waitForState(Game.NOT_SENT);
        // An empty number sends nothing and leaves the stored number as it was.
        assertEquals(before, outbox().size());
        assertEquals(NUMBER, call("GameStorage", "loadSelectedNumber"));
        press(FIRE);
        waitForState(Game.TEXT);
        backToMenu();
    }

    @Test
    public void c_historyAfterRestartShowsNewestFirstAndDeletes() throws Exception {
        restart();
        openMenuEntry(3);
        waitForState(Game.HISTORY);
        press(FIRE);
        waitForState(Game.MESSAGES);
        // The entry holds the number, the older message at 1 and the newer at 2; messageTexts
        // lists the newest first.
        Vector<?> entry = (Vector<?>) ((Vector<?>) get("Navigation", "smsHistory")).elementAt(0);
        Object newest = entry.elementAt(2);
        String[] texts = (String[]) get("Navigation", "messageTexts");
        assertEquals(2, texts.length);
        assertTrue(texts[0].startsWith("Я хочу рассказать тебе"));
        press(LEFT_SOFT);
        texts = (String[]) get("Navigation", "messageTexts");
        assertEquals(1, texts.length);
        assertTrue(texts[0].startsWith("Ты - моё солнце"));
        // After LEFT_SOFT removes the newest message, readSmsDirection returns 0 for its record
        // and 1 for the one kept.
        assertEquals(0, call("GameStorage", "readSmsDirection", newest));
        assertEquals(1, call("GameStorage", "readSmsDirection", entry.elementAt(1)));
        press(LEFT_SOFT);
        waitForState(Game.HISTORY);
        // Deleting the last message also drops the number's entry and returns to HISTORY.
        assertEquals(0, ((Vector<?>) get("Navigation", "smsHistory")).size());
        press(RIGHT_SOFT);
        waitForState(Game.MENU);
    }

    @Test
    public void d_tellFriendSendsFriendSms() throws Exception {
        openMenuEntry(5);
        // Entry 5 opens a form already holding the stored number, so LEFT_SOFT sends the
        // invitation to it.
        waitForState(Game.FORM);
        press(LEFT_SOFT);
        waitForState(Game.SENT);
        List<String> sent = outbox();
        assertEquals(NUMBER + "\tПосмотри SMS Box: тексты, картинки и мелодии в телефоне!", sent.get(sent.size() - 1));
        press(FIRE);
        waitForState(Game.MENU);
    }

    @Test
    public void e_senderSplitsLongTextsIntoNumberedParts() throws Exception {
        Class<?> listenerType = type("sms.SmsListener");
        Vector<String> calls = new Vector<>();
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType},
                (proxy, method, args) -> calls.add(method.getName()));
        Object sender = create("sms.SmsSender", listener);
        StringBuilder text = new StringBuilder();
        while (text.length() < 400) text.append("abcdefghij");
        int before = outbox().size();
        invoke(sender.getClass(), sender, "send", "89160000001", text.toString(), false);
        waitFor(() -> calls.contains("onSendComplete"), 5000);
        List<String> parts = outbox().subList(before, outbox().size());
        assertEquals(3, parts.size());
        // Each part is at most 198 characters with its prefix: "1/3>" leaves 194, so 400
        // characters split as 194, 194 and 12.
        assertEquals("89160000001\t1/3>" + text.substring(0, 194), parts.get(0));
        assertEquals("89160000001\t3/3>" + text.substring(388), parts.get(2));
        // From ten parts on, the prefix "i/nn>" takes two more characters
        while (text.length() < 2000) text.append("abcdefghij");
        before = outbox().size();
        invoke(sender.getClass(), sender, "send", "89160000001", text.toString(), false);
        // Waits for a second onSendComplete after the first one.
        waitFor(() -> calls.lastIndexOf("onSendComplete") > calls.indexOf("onSendComplete"), 5000);
        parts = outbox().subList(before, outbox().size());
        assertEquals(11, parts.size());
        assertEquals("89160000001\t1/11>" + text.substring(0, 193), parts.get(0));
        // With 2000 characters, parts 1 to 9 take 193 each after "i/11>", part 10 takes 192 after
        // "10/11>", and part 11 the last 71.
        assertEquals("89160000001\t10/11>" + text.substring(9 * 193, 9 * 193 + 192), parts.get(9));
        // Two sends before either thread runs: each message goes out once, with its own text
        before = outbox().size();
        // Holding the sender's monitor keeps any of its synchronized code waiting until both send
        // calls have returned.
        synchronized (sender) {
            invoke(sender.getClass(), sender, "send", "89160000002", "first", false);
            invoke(sender.getClass(), sender, "send", "89160000003", "second", false);
        }
        // Four completions in all: two from the sends above and one for each message here.
        waitFor(() -> Collections.frequency(calls, "onSendComplete") == 4, 5000);
        assertEquals(Arrays.asList("89160000002\tfirst", "89160000003\tsecond"), outbox().subList(before, outbox().size()));
    }

    @Test
    public void f_firstStatisticsAfterRestartCarryTheEarlierSession() throws Exception {
        openMenuEntry(2);
        // The first network action of this start asks consent.
        waitForState(Game.CONSENT);
        press(LEFT_SOFT);
        waitForState(Game.SHOP);
        // The start and exit of the session before the restart, then this start
        assertTrue(ContentServer.statistics.get(0).matches("data=0~0~.*~1~1-\\d+~2-\\d+~1-\\d+"));
    }
}
