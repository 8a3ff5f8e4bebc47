package com.moulberry.flashback.io;

import com.moulberry.flashback.CachedChunkPacket;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for Flashback's replay saver: one worker thread runs the submitted writes in order. It
 * keeps the level chunk cache: each chunk's data is written once to level_chunk_caches/(index / 10000)
 * and found again by position until the cache is cleared.
 */
public class AsyncReplaySaver {

    private final Path recordFolder;
    private final Long2ObjectOpenHashMap<List<CachedChunkPacket>> cachedChunkPackets = new Long2ObjectOpenHashMap<>();
    private int totalWrittenChunkPackets = 0;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Replay saver");
        thread.setDaemon(true);
        return thread;
    });
    private final ReplayWriter writer;

    public AsyncReplaySaver(Path recordFolder) {
        this.recordFolder = recordFolder;
        this.writer = new ReplayWriter(this);
    }

    /** Runs the task on the worker, after every task submitted before it. */
    public void submit(Consumer<ReplayWriter> task) {
        worker.execute(() -> {
            try {
                task.accept(writer);
            } catch (Throwable t) {
                System.err.println("Replay saver task failed: " + t);
                t.printStackTrace();
            }
        });
    }

    /** The cache index of the level chunk's data, written to its cache file when not cached yet. */
    int cacheLevelChunk(long position, byte[] data) throws IOException {
        List<CachedChunkPacket> cached = cachedChunkPackets.computeIfAbsent(position, p -> new ArrayList<>());
        for (CachedChunkPacket packet : cached) {
            if (Arrays.equals(packet.data(), data)) return packet.index();
        }
        int index = totalWrittenChunkPackets++;
        Path file = Files.createDirectories(recordFolder.resolve("level_chunk_caches")).resolve(String.valueOf(index / 10000));
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
            out.writeInt(data.length);
            out.write(data);
        }
        cached.add(new CachedChunkPacket(index, data));
        return index;
    }

    /** Waits for every submitted write, then stops the worker. */
    public void finish() throws InterruptedException {
        worker.shutdown();
        worker.awaitTermination(1, TimeUnit.MINUTES);
    }

    public Path recordFolder() {
        return recordFolder;
    }
}
