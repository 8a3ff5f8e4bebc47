package net.prilelor.flashbackclipper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.record.FlashbackChunkMeta;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.record.ReplayExporter;
import com.moulberry.flashback.record.ReplayMarker;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.util.FileUtil;

/**
 * Assembles a clip archive from a buffer recording and saves it into the clips folder.
 *
 * <ul>
 *   <li>only as many chunks as needed to cover the clip length are kept; earlier chunks
 *       and markers are dropped;</li>
 *   <li>the first kept chunk is trimmed with {@link ChunkFileScanner#trimChunkStart} so
 *       the clip gets as close to the requested length as possible;</li>
 *   <li>only the level chunk cache files the kept chunks reference are copied.</li>
 * </ul>
 */
public final class ClipExporter {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter FILENAME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /**
     * Volatile so a read on another thread sees the latest path written by an export.
     */
    private static volatile Path lastClipFile = null;

    private ClipExporter() {
    }

    /**
     * The most recently saved clip, or null if none was saved yet.
     */
    public static Path getLastClipFile() {
        return lastClipFile;
    }

    /**
     * Saves the last {@code clipTicks} ticks of the given buffer recording folder as a
     * clip archive, assembled in a temporary folder first.
     */
    public static void exportClip(Path recordFolder, int clipTicks) {
        Path tempFolder = null;
        try {
            FlashbackMeta meta = readMeta(recordFolder);

            // Walk back from the newest chunk until enough ticks are covered or a chunk
            // file is missing
            List<Map.Entry<String, FlashbackChunkMeta>> chunkEntries = new ArrayList<>(meta.chunks.entrySet());
            // A cutIndex equal to size means no chunk was kept.
            int cutIndex = chunkEntries.size();
            int keptTicks = 0;
            for (int i = chunkEntries.size() - 1; i >= 0; i--) {
                // A missing file ends the walk, so the kept chunks stay contiguous up to the
                // newest one. The clip can then be shorter than requested.
                if (!Files.exists(recordFolder.resolve(chunkEntries.get(i).getKey()))) break;
                cutIndex = i;
                keptTicks += chunkEntries.get(i).getValue().duration;
                // For example, 200-tick chunks and clipTicks 2450 keep 13 chunks (2600 ticks),
                // which leaves an overshoot of 150.
                if (keptTicks >= clipTicks) break;
            }
            if (cutIndex >= chunkEntries.size()) {
                throw new IOException("No replay chunk data available to clip");
            }

            // These are the ticks before the kept window; they are subtracted from marker ticks
            // below.
            int droppedTicks = 0;
            for (int i = 0; i < cutIndex; i++) {
                droppedTicks += chunkEntries.get(i).getValue().duration;
            }

            // The FlashbackChunkMeta values are the same objects held by meta, so the duration
            // change below ends up in the written metadata.
            List<Map.Entry<String, FlashbackChunkMeta>> kept = chunkEntries.subList(cutIndex, chunkEntries.size());

            // Trim the surplus ticks off the start of the first kept chunk
            Map.Entry<String, FlashbackChunkMeta> firstEntry = kept.get(0);
            byte[] firstChunkData = Files.readAllBytes(recordFolder.resolve(firstEntry.getKey()));
            int overshootTicks = keptTicks - clipTicks;
            if (overshootTicks > 0) {
                // Meta and counters change only after a successful trim, so on failure the
                // durations still match the untrimmed bytes.
                try {
                    firstChunkData = ChunkFileScanner.trimChunkStart(firstChunkData, overshootTicks);
                    firstEntry.getValue().duration -= overshootTicks;
                    keptTicks -= overshootTicks;
                    droppedTicks += overshootTicks;
                } catch (Exception e) {
                    // Keep the untrimmed chunk, the clip just starts a bit earlier
                    FlashbackclipperClient.LOGGER.warn("Failed to trim clip start precisely, including extra lead-in", e);
                }
            }

            // Build the clip-local chunk list and tick-offset the markers accordingly
            LinkedHashMap<String, FlashbackChunkMeta> newChunks = new LinkedHashMap<>();
            for (Map.Entry<String, FlashbackChunkMeta> entry : kept) {
                newChunks.put(entry.getKey(), entry.getValue());
            }

            TreeMap<Integer, ReplayMarker> newMarkers = new TreeMap<>();
            for (Map.Entry<Integer, ReplayMarker> marker : meta.replayMarkers.entrySet()) {
                // For example, with droppedTicks 1000, a marker at 1150 moves to 150. Markers
                // exactly at keptTicks are kept.
                int newTick = marker.getKey() - droppedTicks;
                if (newTick >= 0 && newTick <= keptTicks) {
                    newMarkers.put(newTick, marker.getValue());
                }
            }

            String clipName = "Clip " + LocalDateTime.now().withNano(0).format(FILENAME_FORMAT);

            meta.chunks = newChunks;
            meta.replayMarkers = newMarkers;
            meta.totalTicks = keptTicks;
            // Give the clip its own identity
            meta.replayIdentifier = UUID.randomUUID();
            meta.name = clipName;

            // Assemble the clip in a temp folder
            tempFolder = FlashbackclipperClient.getClipperTempFolder().resolve(UUID.randomUUID().toString());
            Files.createDirectories(tempFolder);
            Files.writeString(tempFolder.resolve("metadata.json"), GSON.toJson(meta.toJson()));
            // The first chunk is written from memory because it may have been trimmed; the others
            // are copied as they are.
            Files.write(tempFolder.resolve(firstEntry.getKey()), firstChunkData);
            for (Map.Entry<String, FlashbackChunkMeta> entry : kept.subList(1, kept.size())) {
                Files.copy(recordFolder.resolve(entry.getKey()), tempFolder.resolve(entry.getKey()), StandardCopyOption.REPLACE_EXISTING);
            }
            Path iconFile = recordFolder.resolve("icon.png");
            if (Files.exists(iconFile)) {
                Files.copy(iconFile, tempFolder.resolve("icon.png"), StandardCopyOption.REPLACE_EXISTING);
            }
            copyLevelChunkCaches(recordFolder, tempFolder, kept);

            // Write the archive to the clips folder
            Path clipsFolder = Flashback.getReplayFolder().resolve(ClipperConfig.get().clipsFolderName);
            Files.createDirectories(clipsFolder);
            String fileName;
            try {
                // If the name lookup fails, a random suffix still keeps an existing archive from
                // being overwritten.
                fileName = FileUtil.findAvailableName(clipsFolder, clipName, ".zip");
            } catch (IOException ignored) {
                fileName = clipName + "_" + UUID.randomUUID() + ".zip";
            }

            Path clipFile = clipsFolder.resolve(fileName);
            ReplayExporter.export(tempFolder, clipFile, clipName);
            // The export can fail without throwing, so the archive's existence is the success
            // check.
            if (!Files.exists(clipFile)) {
                throw new IOException("Export did not produce " + clipFile.getFileName() + " (see log for details)");
            }

            // Remember the saved clip
            lastClipFile = clipFile;

            // At 20 ticks per second with truncation, 2450 ticks becomes 122 s ("2m 2s").
            String coverage = ClipperFeedback.formatDuration(keptTicks / 20);
            if (keptTicks < clipTicks) {
                coverage += " - only that much was buffered";
            }
            ClipperFeedback.toast("Clip saved", fileName + " (" + coverage + ")");
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.error("Failed to export clip", e);
            ClipperFeedback.toastError("Clip failed", String.valueOf(e.getMessage()));
        } finally {
            if (tempFolder != null) {
                deleteQuietly(tempFolder);
            }
        }
    }

    /**
     * Throws only when neither file yields metadata.
     */
    private static FlashbackMeta readMeta(Path recordFolder) throws IOException {
        // Fall back to the backup copy if the main metadata is missing or unreadable
        for (String fileName : new String[]{"metadata.json", "metadata.json.old"}) {
            Path file = recordFolder.resolve(fileName);
            if (!Files.exists(file)) continue;
            try {
                JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
                FlashbackMeta meta = FlashbackMeta.fromJson(json);
                // A null result is treated like a parse failure, and the backup is tried next.
                if (meta != null) return meta;
            } catch (Exception e) {
                FlashbackclipperClient.LOGGER.warn("Failed to parse {}", file, e);
            }
        }
        throw new IOException("Could not read recording metadata");
    }

    private static void copyLevelChunkCaches(Path recordFolder, Path tempFolder,
            List<Map.Entry<String, FlashbackChunkMeta>> kept) throws IOException {
        Path cachesDir = recordFolder.resolve("level_chunk_caches");
        // Without a caches folder, the clip gets no caches folder either.
        if (!Files.exists(cachesDir)) return;

        // Collect which cache files the kept chunks reference
        Set<Integer> referenced = null;
        try {
            referenced = new HashSet<>();
            for (Map.Entry<String, FlashbackChunkMeta> entry : kept) {
                byte[] chunkData = Files.readAllBytes(recordFolder.resolve(entry.getKey()));
                referenced.addAll(ChunkFileScanner.scanReferencedCacheFiles(chunkData));
            }
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.warn("Failed to scan replay chunks for cache references, copying all cache files", e);
            // After any scan failure everything is copied: the archive gets larger, but no
            // referenced cache is missing.
            referenced = null; // fall back to copying everything
        }

        Path destinationDir = tempFolder.resolve("level_chunk_caches");
        Files.createDirectories(destinationDir);
        if (referenced == null) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(cachesDir)) {
                for (Path file : stream) {
                    Files.copy(file, destinationDir.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return;
        }

        // When no references are found, the destination folder exists but stays empty.
        if (referenced.isEmpty()) return;

        // Keep the cache file numbering from 0 up to the highest referenced index intact;
        // files that aren't referenced are written as empty placeholders
        int lastCacheIndex = referenced.stream().mapToInt(Integer::intValue).max().orElse(-1);
        // For example, references {0, 3} copy files 0 and 3 and create empty files 1 and 2.
        for (int index = 0; index <= lastCacheIndex; index++) {
            Path destination = destinationDir.resolve(String.valueOf(index));
            if (referenced.contains(index)) {
                Path source = cachesDir.resolve(String.valueOf(index));
                if (Files.exists(source)) {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    FlashbackclipperClient.LOGGER.warn("Referenced cache file {} is missing from the recording", index);
                    // A placeholder is still created so the numbering has no gap.
                    Files.createFile(destination);
                }
            } else {
                Files.createFile(destination);
            }
        }
    }

    static void deleteQuietly(Path folder) {
        if (!Files.exists(folder)) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order deletes children before their folders. Individual failures are
            // ignored, so some files may remain.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }
}
