/*
 * Five tests run in name order on one started MIDlet, and a, b, d and e each go on from the screen
 * the test before left. They cover a bundled melody's playback and volume, a fetched melody's
 * cache entry, MusicPlayer.formatTime fed through static fields, the date picker's limits, and a
 * birthday kept across restart().
 */
package box;

import static box.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The birthday, bundled and fetched melodies; and MusicPlayer's time and the
 * DatePicker's clamping.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MediaTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Harness.start();
    }

    private static Object player(String field) throws Exception {
        return get("MusicPlayer", field);
    }

    @Test
    public void a_bundledMelodyPlaysPausesAndTurnsVolume() throws Exception {
        // The third category of menu entry 0, then its first item, reaches melody 61; its
        // two-second duration already shows before playing.
        openMenuEntry(0);
        press(DOWN, DOWN, FIRE, FIRE);
        waitForState(Game.MELODY);
        assertEquals(61, field(player("track"), "id"));
        assertEquals("00:00/00:02", field(get("Game", "instance.timeLabel"), "text"));
        press(FIRE);
        assertEquals((byte) 0, player("state"));
        // While the state byte is 0 the label reaches 00:01 within three seconds; after the next
        // FIRE, state 1 keeps position fixed for 1.2 seconds.
        waitFor(() -> "00:01/00:02".equals(field(get("Game", "instance.timeLabel"), "text")), 3000);
        press(FIRE);
        assertEquals((byte) 1, player("state"));
        Object paused = player("position");
        Thread.sleep(1200);
        assertEquals(paused, player("position"));
        press(LEFT, LEFT);
        assertEquals(10, player("volume"));
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(12, player("volume"));
        assertEquals("Громкость: 12", field(get("Game", "instance.volumeLabel"), "text"));
        press(FIRE);
        // Played to its end, the melody goes idle and back to the start
        waitFor(() -> (Byte) player("state") == 2, 5000);
        assertEquals(0, player("position"));
        press(RIGHT_SOFT);
        waitForState(Game.LIST);
        // Going back to the list drops MusicPlayer.player to null.
        assertNull(get("MusicPlayer", "player"));
    }

    @Test
    public void b_fetchedMelodyIsCachedUnderItsId() throws Exception {
        // From the list that test a left, the next item is fetched: consent comes first, LEFT_SOFT
        // accepts, and the blob cached under id 62 must equal stubs/data/mel/62.
        press(DOWN, FIRE);
        waitForState(Game.CONSENT);
        press(LEFT_SOFT);
        waitForState(Game.MELODY);
        assertEquals(62, field(player("track"), "id"));
        byte[] melody = Files.readAllBytes(new File("stubs/data/mel/62").toPath());
        assertEquals(Arrays.asList(62), get("Navigation", "cacheKeys"));
        Object record = ((java.util.Vector<?>) get("Navigation", "cacheValues")).elementAt(0);
        assertArrayEquals(melody, (byte[]) call("GameStorage", "readBlob", record));
        press(FIRE);
        assertEquals((byte) 0, player("state"));
        press(RIGHT_SOFT);
        waitForState(Game.LIST);
        // Opening 62 a second time leaves cacheKeys at one entry, so no duplicate is stored.
        press(DOWN, FIRE);
        waitForState(Game.MELODY);
        assertEquals(62, field(player("track"), "id"));
        assertEquals(Arrays.asList(62), get("Navigation", "cacheKeys"));
        press(RIGHT_SOFT);
        waitForState(Game.LIST);
        press(RIGHT_SOFT, RIGHT_SOFT);
        waitForState(Game.MENU);
    }

    @Test
    public void c_formatTimeShowsMinutesAndClampsPosition() throws Exception {
        Object track = create("ProductInfo");
        setField(track, "duration", 125);
        set("MusicPlayer", "track", track);
        set("MusicPlayer", "position", 61);
        // With duration 125, a position of 61 shows as 01:01 and one of 600 shows as the duration,
        // 02:05, not 10:00.
        assertEquals("01:01/02:05", call("MusicPlayer", "formatTime"));
        set("MusicPlayer", "position", 600);
        assertEquals("02:05/02:05", call("MusicPlayer", "formatTime"));
    }

    private static Object picker(String field) throws Exception {
        return field(get("Game", "instance.datePicker"), field);
    }

    @Test
    public void d_datePickerClampsMonthAndDay() throws Exception {
        openMenuEntry(4);
        waitForState(Game.BIRTHDAY);
        // Digits go in as their character codes; "31" fills the day and "19" the month, which is
        // held at 12.
        typeKeys("31");
        typeKeys("19");
        assertEquals(12, picker("month"));
        press(LEFT);
        typeKeys("04");
        assertEquals(4, picker("month"));
        // LEFT steps back to the month; month 4 pulls day 31 down to 30.
        assertEquals(30, picker("day"));
        typeKeys("2023");
        press(LEFT);
        typeKeys("02");
        // With year 2023 and month 2, day 30 falls to 28, and a day typed as "00" becomes 1.
        assertEquals(28, picker("day"));
        press(LEFT, LEFT);
        typeKeys("00");
        assertEquals(1, picker("day"));
        press(RIGHT_SOFT);
        waitForState(Game.MENU);
    }

    @Test
    public void e_birthdayIsSavedAndShownAfterRestart() throws Exception {
        openMenuEntry(4);
        waitForState(Game.BIRTHDAY);
        // Eight digits fill day, month and year in that order, and LEFT_SOFT stores them.
        typeKeys("15031990");
        press(LEFT_SOFT);
        waitForState(Game.MENU);
        assertArrayEquals(new int[] {15, 3, 1990}, (int[]) call("GameStorage", "loadBirthDay"));
        // After restart(), with a new Game run through startApp, the picker shows the stored date.
        restart();
        openMenuEntry(4);
        waitForState(Game.BIRTHDAY);
        assertEquals(Arrays.asList(15, 3, 1990), Arrays.asList(picker("day"), picker("month"), picker("year")));
    }
}
