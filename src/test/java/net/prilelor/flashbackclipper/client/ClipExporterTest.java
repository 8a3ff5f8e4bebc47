/*
 * Exports clips from recordings built by hand and inspects the zip. The tests check which chunks
 * are kept, how the first kept chunk is trimmed, how markers are shifted, which cache files are
 * copied or left empty, and what happens with a missing chunk file or broken metadata. Each test
 * builds a fresh recording in the game directory, and getLastClipFile names the zip that the
 * latest export wrote.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.record.FlashbackChunkMeta;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.record.ReplayMarker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.ChunkFileScannerTest.*;
import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class ClipExporterTest {

    @BeforeAll
    static void startClient() throws Exception {
        start(Map.of());
    }

    /** Four 200-tick chunks referencing cache files 4, 4, 3 and 0; markers at ticks 500, 600, 800 and 801. */
    private static Path recording() throws Exception {
        Path folder = Files.createTempDirectory(gameDir, "recording");
        FlashbackMeta meta = new FlashbackMeta();
        int[] caches = {40000, 40001, 30000, 5};
        for (int i = 0; i < 4; i++) {
            // Each chunk holds one other action and then 200 ticks. Its cache reference sits in
            // the snapshot.
            byte[][] ticks = Collections.nCopies(200, tick()).toArray(byte[][]::new);
            Files.write(folder.resolve("c" + i + ".flashback"), chunk(cached(caches[i]), join(other(i), join(ticks))));
            meta.chunks.put("c" + i + ".flashback", new FlashbackChunkMeta());
            meta.chunks.get("c" + i + ".flashback").duration = 200;
        }
        // Marker 801 lies past the 800 total ticks.
        for (int tick : new int[]{500, 600, 800, 801}) meta.replayMarkers.put(tick, new ReplayMarker());
        meta.totalTicks = 800;
        Files.createDirectories(folder.resolve("level_chunk_caches"));
        // Only cache files 0, 3 and 4 exist. Each holds its own name, so the copies can be told
        // apart.
        for (String cache : List.of("0", "3", "4")) Files.writeString(folder.resolve("level_chunk_caches/" + cache), "data " + cache);
        Files.writeString(folder.resolve("metadata.json"), meta.toJson().toString());
        return folder;
    }

    @Test
    void keepsJustEnoughChunksTrimsTheOvershootShiftsMarkersAndFillsCacheGaps() throws Exception {
        // 250 ticks take two chunks from the end: c3 gives 200 and c2 the other 50. c2 is trimmed
        // from 200 ticks to its last 50.
        ClipExporter.exportClip(recording(), 250);
        Map<String, byte[]> clip = unzip(ClipExporter.getLastClipFile());
        FlashbackMeta meta = meta(clip);
        assertEquals(250, meta.totalTicks);
        assertEquals(List.of("c2.flashback", "c3.flashback"), List.copyOf(meta.chunks.keySet()));
        assertEquals(50, meta.chunks.get("c2.flashback").duration);
        assertEquals(50, ticksIn(clip.get("c2.flashback")));
        // 550 ticks were cut: 600 moves to 50, 800 to 250 (the clip's end); 500 and 801 fall outside.
        assertEquals(Set.of(50, 250), meta.replayMarkers.keySet());
        assertEquals("data 0", new String(clip.get("level_chunk_caches/0")));
        assertEquals("data 3", new String(clip.get("level_chunk_caches/3")));
        // Files 1 and 2 lie between referenced ones and are written empty, so the numbering has no
        // gaps. File 4 is referenced only by the dropped c0 and c1.
        assertEquals(0, clip.get("level_chunk_caches/1").length + clip.get("level_chunk_caches/2").length);
        assertNull(clip.get("level_chunk_caches/4"));
        assertNull(clip.get("c1.flashback"));
    }

    @Test
    void theWalkBackStopsAtAMissingChunkFile() throws Exception {
        Path recording = recording();
        Files.delete(recording.resolve("c2.flashback"));
        // Without c2 the walk back stops after c3. The clip is then 200 ticks, which is reported
        // as 10s.
        ClipExporter.exportClip(recording, 250);
        assertTrue(run("").contains("(10s - only that much was buffered)"));
        assertEquals(Set.of("c3.flashback"), meta(unzip(ClipExporter.getLastClipFile())).chunks.keySet());
    }

    @Test
    void metadataFallsBackToTheOldCopyAndFailsWithoutEither() throws Exception {
        Path recording = recording();
        // The readable metadata moves to the .old name and a broken file takes its place, so the
        // export has to use the old copy.
        Files.move(recording.resolve("metadata.json"), recording.resolve("metadata.json.old"));
        Files.writeString(recording.resolve("metadata.json"), "{ broken");
        ClipExporter.exportClip(recording, 250);
        assertEquals(250, meta(unzip(ClipExporter.getLastClipFile())).totalTicks);

        Files.delete(recording.resolve("metadata.json.old"));
        // With only the broken file left, the export does not throw. It reports the failure as a
        // toast.
        ClipExporter.exportClip(recording, 250);
        assertTrue(run("").contains("[toast] Clip failed: Could not read recording metadata"));
    }
}
