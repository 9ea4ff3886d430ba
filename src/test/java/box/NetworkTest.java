/*
 * Drives the network paths of one started MIDlet against ContentServer of stubs/, in name order,
 * each test going on from the screen and cache that the one before left. It covers consent and the
 * statistics post, the shop, pictures and their cache, the WAP link, and transfers that are
 * cancelled or cut short. pausingServer answers with a pause or a short body; tests point
 * AppConfig.trurl or http.proxyPort at it and set them back afterwards, so that later tests reach
 * ContentServer again.
 */
package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import stubs.ContentServer;

/**
 * Through the content server of stubs/: consent and statistics, the shop,
 * pictures, the WAP link; and the picture cache, fetches cancelled or cut short, and a statistics
 * answer cut short. Later tests start where earlier ones left the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    @Test
    public void a_firstNetworkActionAsksConsentAndSendsStatistics() throws Exception {
        // Menu entry 2 asks consent first; declining returns to the menu with no statistics post,
        // and the cursor stays on entry 2 for the next FIRE.
        openMenuEntry(2);
        waitForState(Game.CONSENT);
        press(RIGHT_SOFT);
        waitForState(Game.MENU);
        assertTrue(ContentServer.statistics.isEmpty());
        press(FIRE);
        waitForState(Game.CONSENT);
        press(LEFT_SOFT);
        waitForState(Game.SHOP);
        // Accepting posts exactly one statistics request, stores device code D1001 and the session
        // as last sent, empties the pending log and writes one AccessToHttp record.
        assertEquals(1, ContentServer.statistics.size());
        assertTrue(ContentServer.statistics.get(0).matches("data=0~0~.*~1~1-\\d+"));
        assertEquals("D1001", call("GameStorage", "loadStatId"));
        assertEquals(get("Navigation", "sessionId"), call("GameStorage", "loadLastSend"));
        assertEquals(0, ((Vector<?>) get("Navigation", "pendingLog")).size());
        assertEquals(1, RecordStore.openRecordStore("AccessToHttp", false).getNumRecords());
    }

    @Test
    public void b_shopListsReleasesAndShowsOne() throws Exception {
        Vector<?> items = (Vector<?>) get("Navigation", "shopItems");
        assertEquals(2, items.size());
        assertEquals("2", field(items.elementAt(1), "value"));
        assertEquals("Сборник \"Праздники\"", field(items.elementAt(1), "key"));
        press(DOWN, FIRE);
        waitForState(Game.RELEASE);
        // The release screen takes its six fields from the second shop item, and its image decodes
        // 160 pixels wide.
        assertEquals(Arrays.asList("Сборник \"Праздники\"", "Цена: 30 руб.", "Размер: 140 КБ",
                "Поздравления к праздникам: SMS, открытки, мелодии.", "Выпуск 2", "2"),
                Arrays.asList((String[]) get("Navigation", "shopFields")));
        Object image = get("Navigation", "releaseImage");
        assertEquals(160, image.getClass().getMethod("getWidth").invoke(image));
        press(RIGHT_SOFT);
        waitForState(Game.SHOP);
        press(RIGHT_SOFT);
        waitForState(Game.MENU);
        // A later network action of the session asks nothing
        press(FIRE);
        waitForState(Game.SHOP);
        press(RIGHT_SOFT);
        waitForState(Game.MENU);
        assertEquals(1, ContentServer.statistics.size());
    }

    @Test
    public void c_picturesBundledFetchedCachedAndFailed() throws Exception {
        openMenuEntry(0);
        press(DOWN, FIRE);
        waitForState(Game.LIST);
        assertEquals("Открытки", call("Navigation", "currentTitle"));
        press(FIRE);
        waitForState(Game.PICTURE);
        assertEquals(51, field(get("Navigation", "currentPage"), "id"));
        // Page 51 opens with 1424 bytes; RIGHT fetches 52, whose bytes match stubs/data/pic/52.png
        // and become the only cache key.
        assertEquals(1424, ((byte[]) get("Navigation", "contentBytes")).length);
        press(RIGHT);
        waitFor(() -> state() == Game.PICTURE && (Integer) field(get("Navigation", "currentPage"), "id") == 52, 5000);
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/pic/52.png").toPath()), (byte[]) get("Navigation", "contentBytes"));
        assertEquals(Arrays.asList(52), get("Navigation", "cacheKeys"));
        press(LEFT);
        waitFor(() -> (Integer) field(get("Navigation", "currentPage"), "id") == 51, 5000);
        press(RIGHT);
        waitFor(() -> (Integer) field(get("Navigation", "currentPage"), "id") == 52, 5000);
        // Going back to 51 and on to 52 again still leaves a single key, so the second visit
        // stores nothing new.
        assertEquals(Arrays.asList(52), get("Navigation", "cacheKeys"));
        assertEquals(Game.PICTURE, state());

        Object trurl = get("AppConfig", "trurl");
        set("AppConfig", "trurl", trurl + "none/");
        press(RIGHT);
        waitForState(Game.MESSAGE);
        set("AppConfig", "trurl", trurl);
        press(FIRE);
        waitForState(Game.LIST);
    }

    private static byte[] picture53() throws Exception {
        return Files.readAllBytes(new File("stubs/data/pic/53.png").toPath());
    }

    /**
     * Answers the next requests with a body announced at the given length: its first cut bytes,
     * a pause, then the rest of it, and closes.
     */
    private static int pausingServer(int requests, byte[] body, int length, int cut) throws Exception {
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                for (int i = 0; i < requests; i++) {
                    try (Socket socket = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Skips the request line and headers up to the blank line; a connection
                        // closed before that makes readLine return null, and the exception ends
                        // the thread in the outer catch.
                        while (!in.readLine().isEmpty()) {
                        }
                        OutputStream out = socket.getOutputStream();
                        // Content-Length announces length even when body is shorter, which test g
                        // uses to end a transfer early.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes());
                        out.write(body, 0, cut);
                        out.flush();
                        // The 1.5-second pause keeps the progress bar up long enough for a key
                        // press to cancel or redirect the fetch.
                        Thread.sleep(1500);
                        out.write(body, cut, body.length - cut);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void d_fetchCancelledOrLeftForAnotherPicture() throws Exception {
        Object trurl = get("AppConfig", "trurl");
        byte[] picture = picture53();
        set("AppConfig", "trurl", "http://127.0.0.1:" + pausingServer(2, picture, picture.length, 200) + "/");
        Object bar = get("Game", "progressBar");
        press(DOWN, DOWN, FIRE);
        waitFor(() -> get("Game", "instance.screen.scene") == bar, 5000);
        press(RIGHT_SOFT);
        waitForState(Game.MESSAGE);
        // RIGHT_SOFT during the pause cancels the fetch: a message follows and abortCode is 1.
        assertEquals(1, get("Navigation", "abortCode"));
        press(FIRE);
        waitForState(Game.LIST);
        press(DOWN, DOWN, FIRE);
        waitFor(() -> get("Game", "instance.screen.scene") == bar, 5000);
        // LEFT during the second fetch shows page 52 from the cache, and the unfinished 53 is not
        // added.
        press(LEFT);
        waitForState(Game.PICTURE);
        assertEquals(52, field(get("Navigation", "currentPage"), "id"));
        assertEquals(Arrays.asList(52), get("Navigation", "cacheKeys"));
        set("AppConfig", "trurl", trurl);
        press(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
        waitForState(Game.MENU);
    }

    @Test
    public void e_cacheKeepsTheSevenNewest() throws Exception {
        String url = get("AppConfig", "trurl") + "52.png";
        Vector<?> keys = (Vector<?>) get("Navigation", "cacheKeys");
        Vector<?> records = (Vector<?>) get("Navigation", "cacheValues");
        Object oldest = records.elementAt(0);
        set("Navigation", "abortCode", 0);
        for (int id = 100; id < 107; id++) call("Navigation", "fetchBytes", url, 1847, id);
        get("Game", "instance.screen").getClass().getField("scene").set(get("Game", "instance.screen"), get("Game", "instance"));
        // keys and records were read before the loop, so these checks see the same vectors that
        // fetchBytes changed: seven new ids push out 52, whose record no longer reads, and the
        // first record now holds 1847 bytes.
        assertEquals(Arrays.asList(100, 101, 102, 103, 104, 105, 106), keys);
        assertNull(call("GameStorage", "readRawBlob", oldest));
        assertEquals(1847, ((byte[]) call("GameStorage", "readRawBlob", records.elementAt(0))).length);
    }

    @Test
    public void f_wapLinkGoesToThePlatform() throws Exception {
        Vector<String> messages = new Vector<>();
        // The listener collects every message text MicroEmulator reports; entry 6 must report the
        // /wap address on the port that start() wrote into the jad, and leave the app on the menu.
        Message.addListener((level, title, text, error) -> messages.add(text));
        openMenuEntry(6);
        waitFor(() -> !messages.isEmpty(), 5000);
        assertTrue(messages.get(0).endsWith("http://127.0.0.1:" + port + "/wap"));
        assertEquals(Game.MENU, state());
    }

    @Test
    public void g_fetchCutShortIsAnErrorAndNotCached() throws Exception {
        byte[] picture = picture53();
        Object trurl = get("AppConfig", "trurl");
        set("AppConfig", "trurl", "http://127.0.0.1:" + pausingServer(1, Arrays.copyOf(picture, 200), picture.length, 200) + "/");
        openMenuEntry(0);
        press(DOWN, FIRE);
        waitForState(Game.LIST);
        press(DOWN, DOWN, FIRE);
        waitForState(Game.MESSAGE);
        set("AppConfig", "trurl", trurl);
        // The short transfer ends in MESSAGE and 53 stays out of the cache.
        assertFalse(((Vector<?>) get("Navigation", "cacheKeys")).contains(53));
        press(FIRE, RIGHT_SOFT, RIGHT_SOFT);
        waitForState(Game.MENU);
    }

    @Test
    public void h_statisticsAnswerCutShortKeepsDeviceCodeAndSession() throws Exception {
        Object session = get("Navigation", "sessionId");
        // The answer here announces 7 bytes but sends 2, so the statistics reply is cut short.
        System.setProperty("http.proxyPort", String.valueOf(pausingServer(1, new byte[] {2, 5}, 7, 2)));
        // Clearing statsSent lets entry 2 send statistics again; consent was already given in this
        // session, so SHOP comes straight away.
        setField(get("Game", "instance"), "statsSent", false);
        openMenuEntry(2);
        waitForState(Game.SHOP);
        System.setProperty("http.proxyPort", String.valueOf(port));
        assertEquals("D1001", get("Navigation", "deviceCode"));
        // The cut answer changes neither the device code nor the session id.
        assertEquals(session, get("Navigation", "sessionId"));
    }
}
