/*
 * Tests the config in four ways: loading broken or empty files, clamping hand-edited values,
 * saving edits made in the config screen along with their effects on the buffer and on clips, and
 * the Mod Menu entry. reload swaps the private static instance through reflection and then loads
 * the file. After each test the instance made at start is restored, because the open config screen
 * keeps editing that object.
 */
package net.prilelor.flashbackclipper.client;

import com.google.gson.JsonParser;
import com.moulberry.flashback.Flashback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {

    private static Path configFile;
    private static ClipperConfig startConfig;

    @BeforeAll
    static void startClient() throws Exception {
        start(Map.of());
        configFile = gameDir.resolve("config/flashbackclipper.json");
        startConfig = ClipperConfig.get();
    }

    /** Loads the file as at start; the config screen keeps editing the instance made at start, put back after. */
    private static void reload(String json) throws Exception {
        Files.writeString(configFile, json);
        setInstance(null);
        ClipperConfig.load();
    }

    private static void setInstance(ClipperConfig config) throws Exception {
        // Reflection is used because instance is a private static field.
        var instance = ClipperConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, config);
    }

    @AfterEach
    void putBackTheConfigMadeAtStart() throws Exception {
        setInstance(startConfig);
    }

    @Test
    void anEmptyOrBrokenFileGivesTheDefaultsWrittenBackWhole() throws Exception {
        // Truncated JSON is dropped as a whole, so its 30 is lost and the default of 120 is used.
        // All seven keys are then written back.
        reload("{ \"clipDurationSeconds\": 30, ");
        assertEquals(120, ClipperConfig.get().clipDurationSeconds);
        assertEquals(7, JsonParser.parseString(Files.readString(configFile)).getAsJsonObject().size());
        // An empty file likewise gives the defaults.
        reload("");
        assertEquals("clips", ClipperConfig.get().clipsFolderName);
        assertEquals(7, JsonParser.parseString(Files.readString(configFile)).getAsJsonObject().size());
    }

    @Test
    void handEditedValuesAreClampedWhereRead() throws Exception {
        reload("{\"clipDurationSeconds\": 5000, \"chunkLengthSeconds\": 1, \"bufferRetentionSeconds\": 100}");
        ClipperConfig config = ClipperConfig.get();
        // 5000 is clamped down to 600.
        assertEquals(600, config.clipDurationSecondsClamped());
        // A 1 s chunk is clamped up to 5 s, which is 100 ticks.
        assertEquals(100, config.chunkLengthTicks());
        // The minimum: 600 s clip + 2 chunks of 5 s + 10 s.
        assertEquals(620 * 20, config.retentionTicks());
        // Above the maximum, retention is capped at 7200 s.
        config.bufferRetentionSeconds = 9000;
        assertEquals(7200 * 20, config.retentionTicks());
        // Zero falls back to the minimum, the same as 100 did.
        config.bufferRetentionSeconds = 0;
        assertEquals(620 * 20, config.retentionTicks());
        config.clipDurationSeconds = 1;
        // 1 is clamped up to the 10 s minimum.
        assertEquals(10, config.clipDurationSecondsClamped());
    }

    @Test
    void theConfigScreenEditsTheLiveConfigAndSavesItOnClose() throws Exception {
        String screen = run("config");
        assertTrue(screen.contains("  [Replay Buffer]") && screen.contains("Clip Length (seconds) [clipDurationSeconds] = 120 (10-600)"), screen);
        assertFalse(screen.contains("Record Voice Chat"), "hidden without Simple Voice Chat");
        run("set clipDurationSeconds 5", "set chunkLengthSeconds 9999", "set autoStartBuffer true",
                "set bufferRetentionSeconds 400", "set clipsFolderName My Clips", "set showToasts false", "close");
        var saved = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        // The screen clamps while setting: 5 became 10 and 9999 became 300.
        assertEquals(10, saved.get("clipDurationSeconds").getAsInt());
        assertEquals(300, saved.get("chunkLengthSeconds").getAsInt());
        assertTrue(saved.get("autoStartBuffer").getAsBoolean());
        assertEquals(400, saved.get("bufferRetentionSeconds").getAsInt());
        assertEquals("My Clips", saved.get("clipsFolderName").getAsString());

        // The values take effect: auto start, the button's text, the clip's length and folder, no toasts.
        String played = run("join", "tick 20", "pause");
        assertTrue(ClipperBuffer.isRunning());
        assertTrue(played.contains("\"Save Clip (last 10s)\""), played);
        // 300 ticks exceed the 10 s clip, so the clip comes out as 200 ticks.
        played = run("close", "tick 300", "key key.flashbackclipper.save_clip", "tick") + awaitPrinted("Clip saved");
        assertFalse(played.contains("[toast]"), played);
        // With toasts off, the save shows up only in the log.
        assertTrue(played.contains("INFO flashbackclipper - Clip saved"), played);
        assertEquals(Flashback.getReplayFolder().resolve("My Clips"), ClipExporter.getLastClipFile().getParent());
        assertEquals(200, meta(unzip(ClipExporter.getLastClipFile())).totalTicks);
        run("disconnect");
    }

    @Test
    void modMenuOpensFlashbacksConfigScreenWithTheClipperCategory() {
        String screen = run("modmenu");
        assertTrue(screen.contains("== Flashback ==") && screen.contains("  [Replay Buffer]"), screen);
        run("close");
    }
}
