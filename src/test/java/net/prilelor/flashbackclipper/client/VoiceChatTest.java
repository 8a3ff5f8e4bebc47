/*
 * Starts the client with the Simple Voice Chat stub and checks two things. Voice events must reach
 * the buffer's first chunk and the clips saved from it, and nothing is recorded while the buffer
 * or the option is off. sounds searches raw chunk bytes for a 17-byte pattern: the kind byte
 * followed by the source UUID's two longs. Each recorded event therefore counts as one match.
 */
package net.prilelor.flashbackclipper.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class VoiceChatTest {

    /**
     * nameUUIDFromBytes is deterministic, so the other speaker has the same UUID in every run.
     */
    private static final UUID FRIEND = UUID.nameUUIDFromBytes("Friend".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void startWithSimpleVoiceChat() throws Exception {
        System.setProperty("stub.voicechat", "true");
        // Start's output must report the plugin, or none of the voice commands would be recorded.
        assertTrue(start(Map.of()).contains("Simple Voice Chat found"));
    }

    @AfterEach
    void leave() {
        run("disconnect");
    }

    /** How many recorded sounds of the kind (0 entity, 1 locational, 2 static) from the source the data holds. */
    private static int sounds(byte[] data, int kind, UUID source) {
        byte[] pattern = ByteBuffer.allocate(17).put((byte) kind)
                .putLong(source.getMostSignificantBits()).putLong(source.getLeastSignificantBits()).array();
        int count = 0;
        // Every offset is tried, so overlapping matches are counted too.
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (java.util.Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) count++;
        }
        return count;
    }

    private static byte[] firstChunk() throws Exception {
        Path chunk = recordFolder().resolve("c0.flashback");
        // 250 ticks pass the first 200-tick chunk, so c0 is written.
        run("tick 250");
        await(() -> Files.exists(chunk));
        return Files.readAllBytes(chunk);
    }

    @Test
    void eachVoiceEventIsRecordedIntoTheBufferAndReachesTheClips() throws Exception {
        // All events fall in the first chunk, which the saved clip also holds as c0.
        run("join", "key key.flashbackclipper.toggle_buffer", "tick", "voice entity", "voice locational", "voice static",
                "voice own", "voice group join", "voice own", "voice group leave");
        UUID player = Minecraft.getInstance().player.getUUID();
        byte[] chunk = firstChunk();
        for (byte[] data : new byte[][]{chunk, unzipClip()}) {
            assertEquals(1, sounds(data, 0, FRIEND));
            assertEquals(1, sounds(data, 1, FRIEND));
            assertEquals(1, sounds(data, 2, FRIEND));
            assertEquals(1, sounds(data, 0, player), "own voice, not in a group");
            assertEquals(1, sounds(data, 2, player), "own voice in a group");
        }
    }

    private static byte[] unzipClip() throws Exception {
        run("key key.flashbackclipper.save_clip", "tick");
        awaitPrinted("[toast] Clip saved");
        return unzip(ClipExporter.getLastClipFile()).get("c0.flashback");
    }

    @Test
    void nothingIsWrittenWhenTheBufferOrTheOptionIsOff() throws Exception {
        // This entity event comes before the buffer starts and must not be recorded.
        run("join", "voice entity", "key key.flashbackclipper.toggle_buffer", "tick");
        assertTrue(run("config").contains("Record Voice Chat [recordVoiceChat] = true"));
        // With the option off, these three events are dropped as well. The option is turned back
        // on afterwards, since the config is shared with the other tests.
        run("set recordVoiceChat false", "close", "voice entity", "voice static", "voice own");
        byte[] chunk = firstChunk();
        run("config", "set recordVoiceChat true", "close");
        assertEquals(0, sounds(chunk, 0, FRIEND) + sounds(chunk, 2, FRIEND));
        assertEquals(0, sounds(chunk, 0, Minecraft.getInstance().player.getUUID()));
    }
}
