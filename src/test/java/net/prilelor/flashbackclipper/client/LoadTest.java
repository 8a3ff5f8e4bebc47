/*
 * Starts the client through the loader with a leftover temp recording in place and checks what
 * loading does. It checks that no voice chat plugin loads without Simple Voice Chat and that the
 * config file is written with seven keys. It also checks that the leftover folder is removed, that
 * both key bindings and the Replay Buffer category are registered, and that the recorder mixin is
 * applied.
 */
package net.prilelor.flashbackclipper.client;

import com.google.gson.JsonParser;
import com.moulberry.flashback.Flashback;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.prilelor.flashbackclipper.mixin.RecorderAccessor;

import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class LoadTest {

    @Test
    void loadsThroughTheLoaderWithMixinsAppliedAndWritesItsConfig() throws Exception {
        // A leftover chunk under clipper_temp, which loading is expected to clear.
        String started = start(Map.of("flashback/clipper_temp/leftover/c0.flashback", "old"));
        assertFalse(started.contains("Simple Voice Chat found"), "no voice chat plugin without Simple Voice Chat");

        var config = JsonParser.parseString(Files.readString(gameDir.resolve("config/flashbackclipper.json"))).getAsJsonObject();
        assertEquals(Set.of("clipDurationSeconds", "chunkLengthSeconds", "autoStartBuffer", "bufferRetentionSeconds",
                "clipsFolderName", "recordVoiceChat", "showToasts"), config.keySet());
        Path leftovers = gameDir.resolve("flashback/clipper_temp");
        await(() -> !Files.exists(leftovers));

        String keys = run("keys");
        assertTrue(keys.contains("Save Clip [key.flashbackclipper.save_clip] in Flashback Clipper: F9"), keys);
        assertTrue(keys.contains("Toggle Replay Buffer [key.flashbackclipper.toggle_buffer] in Flashback Clipper: unbound"), keys);
        // The clipper's category comes first among Flashback's config subcategories.
        assertEquals("Replay Buffer", Flashback.configElements.subcategories.getFirst().title.getString());

        run("join", "key key.flashbackclipper.toggle_buffer", "tick");
        // The recorder implements the accessor interface only when the mixin was applied.
        assertInstanceOf(RecorderAccessor.class, ClipperBuffer.getRecorder());
    }
}
