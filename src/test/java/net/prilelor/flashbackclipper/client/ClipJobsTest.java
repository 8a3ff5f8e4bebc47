/*
 * Runs whole save-clip jobs against a live buffer whose clip length is 30 s, or 600 ticks. The
 * tests cover where the clip is saved and how long it is, the refusals while the buffer is off,
 * while a save is running and inside a replay, a request dropped by a close, and the rolling
 * window that deletes old chunks and cache files. assertClip checks each clip from its own
 * contents. It counts ticks through the scanner and matches the cache files present against those
 * the chunks reference.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.record.FlashbackMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.prilelor.flashbackclipper.mixin.AsyncReplaySaverAccessor;
import net.prilelor.flashbackclipper.mixin.RecorderAccessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class ClipJobsTest {

    @BeforeAll
    static void startClient() throws Exception {
        start(Map.of("config/flashbackclipper.json", "{\"clipDurationSeconds\": 30}"));
    }

    @AfterEach
    void leave() {
        // The disconnect stops the buffer, so each test starts without one.
        run("disconnect");
    }

    /** Checks a saved clip: its length, the ticks its chunks hold, and that it has just the cache files they reference. */
    private static void assertClip(Path clip, int ticks) throws Exception {
        Map<String, byte[]> files = unzip(clip);
        FlashbackMeta meta = meta(files);
        assertEquals(ticks, meta.totalTicks);
        int chunkTicks = 0;
        Set<Integer> referenced = new HashSet<>();
        for (String chunk : meta.chunks.keySet()) {
            chunkTicks += ticksIn(files.get(chunk));
            referenced.addAll(ChunkFileScanner.scanReferencedCacheFiles(files.get(chunk)));
        }
        assertEquals(ticks, chunkTicks);
        int highest = referenced.stream().mapToInt(i -> i).max().orElseThrow();
        // Every cache file up to the highest referenced one must exist and be non-empty exactly
        // when referenced. The next file must be absent.
        for (int i = 0; i <= highest; i++) {
            assertEquals(referenced.contains(i), files.get("level_chunk_caches/" + i).length > 0, "cache file " + i);
        }
        assertNull(files.get("level_chunk_caches/" + (highest + 1)));
    }

    @Test
    void saveClipWritesTheLastClipLengthWithTheCacheFilesItReferences() throws Exception {
        // 1000 ticks is 50 s, more than the 30 s clip, so the full length is buffered.
        run("join", "key key.flashbackclipper.toggle_buffer", "tick 1000");
        assertTrue(run("key key.flashbackclipper.save_clip", "tick").contains("[toast] Replay Buffer: Saving clip of the last 30s..."));
        String saved = awaitPrinted("[toast] Clip saved: Clip ");
        Path clip = ClipExporter.getLastClipFile();
        assertEquals(Flashback.getReplayFolder().resolve("clips"), clip.getParent());
        assertTrue(saved.contains(clip.getFileName() + " (30s)"), saved);
        assertClip(clip, 600);

        // Toggling twice restarts the buffer with empty footage. The following 101 ticks make
        // about 5 s, less than 30, so the toast says only that much was buffered.
        run("key key.flashbackclipper.toggle_buffer", "key key.flashbackclipper.toggle_buffer", "tick", "tick 100");
        run("pause", "click Save Clip", "tick");
        assertTrue(awaitPrinted("[toast] Clip saved").contains("(5s - only that much was buffered)"));
    }

    @Test
    void saveClipIsRefusedWhenOffWhileSavingAndInAReplay() throws Exception {
        run("join");
        assertTrue(run("key key.flashbackclipper.save_clip", "tick").contains("The buffer isn't running - start it from the pause menu"));
        run("key key.flashbackclipper.toggle_buffer", "tick 700");
        // Holds the saver so that the export waits behind it.
        CountDownLatch hold = new CountDownLatch(1);
        // Tasks on the recorder's saver run one after another, so this held task blocks the export
        // queued after it.
        var saver = ((RecorderAccessor) ClipperBuffer.getRecorder()).flashbackclipper$getAsyncReplaySaver();
        saver.submit(writer -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The first request is queued behind the held task. Until the hold is released, a second
        // request and a toggle are both refused.
        run("key key.flashbackclipper.save_clip", "tick");
        assertTrue(run("key key.flashbackclipper.save_clip", "tick").contains("[toast] Replay Buffer: Already saving a clip, please wait"));
        assertTrue(run("key key.flashbackclipper.toggle_buffer", "tick").contains("Wait for the current clip to finish saving"));
        hold.countDown();
        awaitPrinted("[toast] Clip saved");

        // Opening the saved clip makes both keys refuse while in the replay.
        Flashback.openReplayWorld(ClipExporter.getLastClipFile());
        assertTrue(Flashback.isInReplay());
        assertTrue(run("key key.flashbackclipper.save_clip", "tick").contains("Can't save a clip while viewing a replay"));
        assertTrue(run("key key.flashbackclipper.toggle_buffer", "tick").contains("Can't start the buffer inside a replay"));
    }

    @Test
    void aCloseBeforeTheRotationDropsTheRequest() {
        run("join", "key key.flashbackclipper.toggle_buffer", "tick 50");
        ClipperState.requestClip(30);
        // The end-tick hook is passed true right after a request. It drops the request with a
        // toast instead of exporting.
        ClipperState.afterEndTick(ClipperBuffer.getRecorder(), true);
        assertTrue(run("").contains("[toast] Replay Buffer: The buffer stopped before the clip could be saved"));
    }

    @Test
    void theRollingWindowDropsOldChunksAndCachesButClipsKeepWhatTheyReference() throws Exception {
        run("join", "key key.flashbackclipper.toggle_buffer", "tick 2000");
        Path folder = recordFolder();
        // Retention: 30 s clip + 2 chunks of 10 s + 10 s = 1200 ticks, six chunks of 200.
        await(() -> Files.exists(folder.resolve("c9.flashback")) && !Files.exists(folder.resolve("c3.flashback")));
        assertTrue(Files.exists(folder.resolve("c4.flashback")));

        // 180000 ticks is 150 minutes, long enough for cache file 0 to leave the window.
        run("tick 180000");
        await(() -> !Files.exists(folder.resolve("level_chunk_caches/0")));
        var saver = (AsyncReplaySaverAccessor) ((RecorderAccessor) ClipperBuffer.getRecorder()).flashbackclipper$getAsyncReplaySaver();
        // Cached chunk packets kept by the saver stay under a tenth of all those written, so they
        // are dropped along with old footage.
        assertTrue(saver.flashbackclipper$getCachedChunkPackets().size() < saver.flashbackclipper$getTotalWrittenChunkPackets() / 10);
        run("key key.flashbackclipper.save_clip", "tick");
        awaitPrinted("[toast] Clip saved");
        // The clip still holds every cache file its chunks reference, even after older files were
        // deleted.
        assertClip(ClipExporter.getLastClipFile(), 600);
    }
}
