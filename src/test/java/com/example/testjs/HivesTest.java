/*
 * Checks that hives and their journal survive a new activity and come back as the JSON the page
 * parses. That JSON covers the list summary, the open hive with every numeric field, and the
 * journal newest first. A second test checks that a new hive takes the current
 * MainActivity.macAddress and that a log line stays on one line.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class HivesTest {
    /**
     * Double quotes, single quotes and a newline together check that text crosses JSON and the
     * javascript: literal unchanged.
     */
    private static final String ENTRY = "Матка \"Ника\" на месте,\nрасплод 'печатный'";

    private static JsonObject lastData() {
        // Each onData call carries one JSON object; the last one answers the most recent request.
        return JsonParser.parseString(Page.last("onData")).getAsJsonObject();
    }

    @Test
    public void hivesAndJournalOutliveARestart() {
        JSBridge page = Page.bridge(Page.start().get());
        String first = page.createHive("Улей 1");
        String north = page.createHive("Улей 'Север'");
        page.listHives();
        // The list's hives sit under "log", the same key the open hive uses for its journal.
        assertEquals(2, lastData().getAsJsonArray("log").size());

        // Arguments follow saveHive's order: name, mac, breed, year, then type through honey.
        page.saveHive(first, "Улей 1", "", "карника", 2024, 2, 10, 3, 4, 5, 6, 7);
        page.addEntry(first, "Осмотр");
        page.addEntry(first, ENTRY);
        page.deleteHive(north);

        List<String> notes = Page.notes();
        assertTrue(notes.contains("success|Улей 'Север'|Улей создан"));
        assertTrue(notes.contains("success|Улей 1|Информация сохранена успешно"));
        assertTrue(notes.contains("info|Улей 'Север'|Улей удален"));
        // saveLogSuccess echoes the new entry as JSON with its content and formatted time.
        JsonObject shown = JsonParser.parseString(Page.last("saveLogSuccess")).getAsJsonObject();
        assertEquals(ENTRY, shown.get("content").getAsString());
        assertFalse(shown.get("time").getAsString().isEmpty());

        // A new activity reloads the hives, so what follows checks persistence, not objects kept
        // in memory.
        page = Page.bridge(Page.start().get());
        page.listHives();
        JsonArray hives = lastData().getAsJsonArray("log");
        assertEquals(1, hives.size());
        JsonObject summary = hives.get(0).getAsJsonObject();
        assertEquals("Улей 1", summary.get("name").getAsString());
        // The summary carries the saved year as date and the newest journal entry as text.
        assertEquals(2024, summary.get("date").getAsInt());
        assertEquals(ENTRY, summary.get("text").getAsString());

        page.openHive(first);
        JsonObject hive = lastData();
        assertEquals("open", hive.get("command").getAsString());
        assertEquals("карника", hive.get("breed").getAsString());
        int[] numbers = {2, 10, 3, 4, 5, 6, 7};
        String[] fields = {"type", "frames", "cb", "ob", "dry", "wax", "honey"};
        for (int i = 0; i < fields.length; i++) assertEquals(numbers[i], hive.get(fields[i]).getAsInt());
        JsonArray log = hive.getAsJsonArray("log");
        assertEquals(2, log.size());
        // ENTRY comes first because it was added after "Осмотр".
        assertEquals(ENTRY, log.get(0).getAsJsonObject().get("content").getAsString());
        assertEquals("Осмотр", log.get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void newHiveIsBoundToTheCurrentMacAndLogLineIsOneLine() {
        JSBridge page = Page.bridge(Page.start().get());
        // Set before createHive, because the new hive takes the address current at that moment.
        MainActivity.macAddress = "AA:BB:CC:DD:EE:FF";
        page.openHive(page.createHive("Улей"));
        assertEquals("AA:BB:CC:DD:EE:FF", lastData().get("mac").getAsString());

        String log = new Message("Улей", "a\nb\r\nc").getLog();
        // The \r\n pair counts as one break, so the result is single-spaced.
        assertTrue(log, log.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d Улей: a b c"));
    }
}
