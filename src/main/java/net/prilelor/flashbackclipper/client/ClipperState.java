package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.io.AsyncReplaySaver;
import com.moulberry.flashback.record.FlashbackChunkMeta;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.record.Recorder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.prilelor.flashbackclipper.mixin.AsyncReplaySaverAccessor;
import net.prilelor.flashbackclipper.mixin.RecorderAccessor;

/**
 * Clip-request policy and the periodic housekeeping around the recorder.
 *
 * Threading: the dedup cache reset and buffer pruning are submitted to the
 * AsyncReplaySaver's worker thread rather than run inline in afterEndTick.
 */
public final class ClipperState {

    private ClipperState() {}

    // Save-clip state
    private static boolean clipRequested = false;       // clip requested now
    private static int requestedClipTicks = 0;          // duration of the requested clip
    /**
     * -1 until the first request. A chunk count above this value means the forced rotation has
     * happened.
     */
    private static int chunksAtRequest = -1;            // chunk count when clip was requested
    private static final AtomicBoolean clipInProgress = new AtomicBoolean(false);

    // Chunk-rotation tracking
    private static int lastSeenChunkCount = -1;
    /**
     * Chunk rotations seen since the last dedup cache reset was scheduled.
     */
    private static int chunksSinceDedupReset = 0;

    // Cache-prune bookkeeping. lastResetCacheCounter is the saver's
    // totalWrittenChunkPackets at the latest dedup cache reset;
    // previousResetCacheCounter is the value at the reset before that.
    // Both are updated on the saver's worker thread and read by the prune
    // task, hence volatile.
    private static volatile long lastResetCacheCounter = 0;
    private static volatile long previousResetCacheCounter = 0;

    /**
     * Resets all per-recording counters and drops any pending clip request.
     */
    static void onBufferReset() {
        // Back to -1 so the first count seen after a reset is taken as a baseline, not a rotation.
        // clipInProgress is left alone, so an export already running keeps its flag until it
        // finishes.
        lastSeenChunkCount = -1;
        chunksSinceDedupReset = 0;
        lastResetCacheCounter = 0;
        previousResetCacheCounter = 0;
        clipRequested = false;
    }

    public static boolean isClipInProgress() {
        return clipInProgress.get();
    }

    /**
     * Save-clip entry point: export the buffer's trailing clipSeconds of footage
     * (bounded by what's actually buffered).
     */
    public static void requestClip(int clipSeconds) {
        Minecraft minecraft = Minecraft.getInstance();
        Recorder recorder = ClipperBuffer.getRecorder();
        if (Flashback.isInReplay()) {
            ClipperFeedback.toastError("Replay Buffer", "Can't save a clip while viewing a replay");
            return;
        }
        if (recorder == null) {
            ClipperFeedback.toastError("Replay Buffer", "The buffer isn't running - start it from the pause menu");
            return;
        }
        if (minecraft.level == null) {
            return;
        }
        if (clipInProgress.get()) {
            ClipperFeedback.toastError("Replay Buffer", "Already saving a clip, please wait");
            return;
        }
        // A second request while one is queued is dropped silently, and the first request's
        // duration stands.
        if (clipRequested) {
            return; // same clip already queued
        }
        // 20 ticks per second, so a 30s clip is 600 ticks.
        requestedClipTicks = clipSeconds * 20;
        // Snapshot of the chunk count. afterEndTick exports once the count rises above it.
        chunksAtRequest = ((RecorderAccessor) recorder).flashbackclipper$getMetadata().chunks.size();
        clipRequested = true;
        ClipperFeedback.toast("Replay Buffer", "Saving clip of the last " + ClipperFeedback.formatDuration(clipSeconds) + "...");
    }

    /**
     * Chunk length the recorder should rotate at. While a clip is requested
     * this is 0, forcing a rotation so the open chunk is closed off for the clip.
     */
    public static int chunkLengthThreshold() {
        // Used in place of the configured length only while a request is pending, so the next
        // recorder tick rotates.
        return clipRequested ? 0 : ClipperConfig.get().chunkLengthTicks();
    }

    /**
     * Called after every recorder tick: starts the clip export once the
     * requested rotation has happened, and on each chunk rotation resets the
     * dedup cache when due and prunes chunks past the retention window.
     */
    public static void afterEndTick(Recorder recorder, boolean close) {
        FlashbackMeta metadata = ((RecorderAccessor) recorder).flashbackclipper$getMetadata();
        int chunkCount = metadata.chunks.size();

        // Checked before the rotation early-return so a pending request is resolved on a closing
        // tick even if no chunk was added.
        if (clipRequested) {
            if (close) {
                clipRequested = false;
                ClipperFeedback.toastError("Replay Buffer", "The buffer stopped before the clip could be saved");
            } else if (chunkCount > chunksAtRequest) {
                // The request forced a new chunk, so everything before it is closed. Export it.
                clipRequested = false;
                startClipExport(recorder);
            }
        }

        if (chunkCount == lastSeenChunkCount) {
            return; // no rotation this tick - nothing flushed, nothing to prune
        }
        // lastSeenChunkCount of -1 means this is the first count since start or reset. That is
        // only a baseline, not a rotation.
        boolean rotated = chunkCount > lastSeenChunkCount && lastSeenChunkCount >= 0;
        lastSeenChunkCount = chunkCount;
        if (!rotated) {
            return; // first observation, or the chunk count went down
        }

        // The dedup reset is submitted before the prune task, so on the saver's worker the reset
        // counters are updated before the prune reads them.
        maybeResetDedupCache(recorder, close);
        pruneOldChunks(recorder, metadata, close);
    }

    // ---------------- chunk-packet dedup cache ----------------

    /**
     * Periodically clears the saver's cached chunk packets so the cache can't
     * grow without bound over a long recording, and records the saver's
     * written chunk-packet counter at each reset for cache file pruning.
     * The clear runs on the saver's worker thread.
     */
    private static void maybeResetDedupCache(Recorder recorder, boolean closing) {
        if (closing) {
            return;
        }
        // Reset roughly every 6000 ticks, but at least every 2 chunks.
        int ticksBetweenResets = 6000;
        // With 1200-tick chunks this is 6000/1200 = 5 rotations. With 6000-tick chunks it is 1,
        // raised to 2. With 200-tick chunks it is 30.
        int chunksBeforeReset = Math.max(2, ticksBetweenResets / ClipperConfig.get().chunkLengthTicks());
        if (++chunksSinceDedupReset < chunksBeforeReset) {
            return;
        }
        chunksSinceDedupReset = 0;
        AsyncReplaySaver saver = ((RecorderAccessor) recorder).flashbackclipper$getAsyncReplaySaver();
        try {
            saver.submit(writer -> {
        // Runs on the saver's worker, so the counter read and the clear happen together, between
        // writes.
        AsyncReplaySaverAccessor access = (AsyncReplaySaverAccessor) saver;
        // Slide the boundary along with the new reset: the value we're
        // overwriting becomes the new "previous", and the current value
        // becomes the new "last".
        previousResetCacheCounter = lastResetCacheCounter;
        lastResetCacheCounter = access.flashbackclipper$getTotalWrittenChunkPackets();
        access.flashbackclipper$getCachedChunkPackets().clear();
            });
        } catch (Exception e) {
            // Cache reset is an optimization; a dropped submit just means one
            // cycle without dedup reset. Don't let it crash the tick.
            FlashbackclipperClient.LOGGER.warn("Failed to schedule dedup cache reset", e);
        }
    }

    // ---------------- clip export ----------------

    private static void startClipExport(Recorder recorder) {
        // Allows only one export at a time. The flag is cleared in the export's finally block, or
        // in the catch below if the submit fails.
        if (!clipInProgress.compareAndSet(false, true)) {
            return;
        }
        // Copied to a local because a later request can overwrite the static before the export
        // runs.
        int ticks = requestedClipTicks;
        Path recordFolder = getRecordFolder(recorder);
        // Queue behind the saver's pending writes, then export on another
        // thread so the game keeps running.
        AsyncReplaySaver saver = ((RecorderAccessor) recorder).flashbackclipper$getAsyncReplaySaver();
        try {
            // The submitted task only starts the export on another thread and returns, so the
            // saver's worker is not held up by the export.
            saver.submit(writer -> CompletableFuture.runAsync(() -> {
                try {
                    ClipExporter.exportClip(recordFolder, ticks);
                } finally {
                    clipInProgress.set(false);
                }
            }));
        } catch (Exception e) {
            clipInProgress.set(false);
            FlashbackclipperClient.LOGGER.error("Failed to schedule clip export", e);
            ClipperFeedback.toastError("Clip failed", "Couldn't schedule clip export: " + e.getMessage());
        }
    }

    // ---------------- buffer pruning ----------------

    /**
     * Deletes chunk files older than the retention window, and cache files no
     * longer referenced by the remaining chunks. Skipped while closing or while
     * a clip export is in progress. The file deletion is queued behind the
     * saver's pending writes and runs on another thread.
     */
    private static void pruneOldChunks(Recorder recorder, FlashbackMeta metadata, boolean closing) {
        ClipperConfig config = ClipperConfig.get();
        // Skipped during an export so the folder handed to ClipExporter is not pruned while it
        // runs.
        if (closing || clipInProgress.get()) {
            return;
        }
        List<Map.Entry<String, FlashbackChunkMeta>> entries = new ArrayList<>(metadata.chunks.entrySet());
        // Keep the newest chunks adding up to at least the retention length.
        int retention = config.retentionTicks();
        int keptTicks = 0;
        int cutoff = 0; // chunks before this index roll off
        // Walks from the last entry back, treating map order as oldest first. Example: retention
        // 6000 and eight 1200-tick chunks. The sum reaches 6000 at i=3, so chunks 0-2 are dropped.
        for (int i = entries.size() - 1; i >= 0; i--) {
            keptTicks += entries.get(i).getValue().duration;
            if (keptTicks >= retention) {
                cutoff = i;
                break;
            }
        }
        // cutoff stays 0 when the whole buffer is still shorter than the retention length, or when
        // only the first chunk reaches it. In both cases nothing is dropped.
        if (cutoff <= 0) {
            return;
        }
        // Snapshot the names to drop and to keep before handing off to the worker.
        List<String> prefixNames = new ArrayList<>();
        for (int i = 0; i < cutoff; i++) {
            prefixNames.add(entries.get(i).getKey());
        }
        List<String> retainedNames = new ArrayList<>();
        for (int i = cutoff; i < entries.size(); i++) {
            retainedNames.add(entries.get(i).getKey());
        }
        Path recordFolder = getRecordFolder(recorder);
        AsyncReplaySaver saver = ((RecorderAccessor) recorder).flashbackclipper$getAsyncReplaySaver();
        try {
            saver.submit(writer -> CompletableFuture.runAsync(() -> {
        int deleted = 0;
        for (String key : prefixNames) {
            try {
                if (Files.deleteIfExists(recordFolder.resolve(key))) {
                    deleted++;
                }
            } catch (Exception e) {
                FlashbackclipperClient.LOGGER.warn("Failed to prune buffer chunk {}", key, e);
            }
        }
        int deletedCaches = pruneUnreferencedCacheFiles(recordFolder, retainedNames);
        if (deleted > 0 || deletedCaches > 0) {
            FlashbackclipperClient.LOGGER.info("Pruned {} old replay buffer chunk(s) and {} cache file(s)", deleted, deletedCaches);
        }
            }));
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.warn("Failed to schedule buffer prune", e);
        }
    }

    /**
     * Deletes cache files under {@code level_chunk_caches/} that are not
     * referenced by any of {@code retainedChunkNames} and whose whole key
     * range (10000 keys per file) lies before the previous dedup reset.
     *
     * <p>Uses {@link ChunkFileScanner} to find the cache files each retained
     * chunk file references.
     */
    private static int pruneUnreferencedCacheFiles(Path recordFolder, List<String> retainedChunkNames) {
        // Uses the reset before the latest one, so only cache keys from two resets back are
        // candidates. A value of 0 means fewer than two resets have run, and nothing is pruned.
        long boundary = previousResetCacheCounter;
        if (boundary <= 0) {
            return 0;
        }

        // Build the set of cache file numbers still referenced by retained chunks.
        Set<Integer> referenced = new HashSet<>();
        try {
            for (String chunkName : retainedChunkNames) {
                Path p = recordFolder.resolve(chunkName);
                if (!Files.exists(p)) {
                    continue;
                }
                referenced.addAll(ChunkFileScanner.scanReferencedCacheFiles(Files.readAllBytes(p)));
            }
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.warn("Failed to scan retained chunks, skipping cache prune", e);
            return 0;
        }

        Path cachesDir = recordFolder.resolve("level_chunk_caches");
        if (!Files.exists(cachesDir)) {
            return 0;
        }

        int deletedCount = 0;
        try (var stream = Files.newDirectoryStream(cachesDir)) {
            for (Path cf : stream) {
                int fileNum;
                boolean entirelyBeforeBoundary;
                try {
                    // Files whose names are not plain integers are skipped. With a boundary of
                    // 25000, file 1 (keys 10000-19999) qualifies, but file 2 (20000-29999) does
                    // not.
                    fileNum = Integer.parseInt(cf.getFileName().toString());
                    long firstKeyInFile = (long) fileNum * ChunkFileScanner.CACHE_FILE_SIZE;
                    long lastKeyInFile = firstKeyInFile + ChunkFileScanner.CACHE_FILE_SIZE - 1;
                    entirelyBeforeBoundary = lastKeyInFile < boundary;
                } catch (NumberFormatException ignored) {
                    continue;
                }
                if (!entirelyBeforeBoundary) {
                    continue; // file may still be growing
                }
                if (referenced.contains(fileNum)) {
                    continue; // still referenced by a retained chunk
                }
                if (Files.deleteIfExists(cf)) {
                    deletedCount++;
                }
            }
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.warn("Failed to prune cache files", e);
        }
        return deletedCount;
    }

    private static Path getRecordFolder(Recorder recorder) {
        AsyncReplaySaver saver = ((RecorderAccessor) recorder).flashbackclipper$getAsyncReplaySaver();
        return ((AsyncReplaySaverAccessor) saver).flashbackclipper$getRecordFolder();
    }

    /** Human-readable one-line status. */
    public static String describeStatus() {
        Recorder recorder = ClipperBuffer.getRecorder();
        if (recorder == null) {
            return "Replay buffer: not running" + (Flashback.RECORDER != null ? " (a normal Flashback recording is active)" : "");
        }
        RecorderAccessor access = (RecorderAccessor) recorder;
        FlashbackMeta metadata = access.flashbackclipper$getMetadata();
        Path recordFolder = getRecordFolder(recorder);
        // Count the open chunk plus the closed chunks whose files still exist.
        int bufferedTicks = access.flashbackclipper$getWrittenTicksInChunk();
        for (Map.Entry<String, FlashbackChunkMeta> entry : metadata.chunks.entrySet()) {
            if (Files.exists(recordFolder.resolve(entry.getKey()))) {
                bufferedTicks += entry.getValue().duration;
            }
        }
        ClipperConfig config = ClipperConfig.get();
        StringBuilder status = new StringBuilder("Replay buffer: running");
        status.append(" | buffered: ~").append(ClipperFeedback.formatDuration(bufferedTicks / 20));
        status.append(" | clip length: ").append(ClipperFeedback.formatDuration(config.clipDurationSecondsClamped()));
        status.append(" | granularity: ").append(ClipperFeedback.formatDuration(config.chunkLengthSecondsClamped()));
        status.append(" | retention: ").append(ClipperFeedback.formatDuration(config.retentionTicks() / 20));
        if (Flashback.RECORDER != null) {
            status.append(" | normal Flashback recording also active");
        }
        return status.toString();
    }
}
