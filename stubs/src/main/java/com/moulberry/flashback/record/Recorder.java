package com.moulberry.flashback.record;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.io.AsyncReplaySaver;
import com.moulberry.flashback.io.ReplayWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;

/**
 * Stand-in for Flashback's recorder. Each tick it records the level chunks that came into view, then
 * a next_tick; at 6000 ticks, or on close, the chunk closes and its file and metadata are written on
 * the saver's worker; the next chunk opens with a snapshot of the chunks in view.
 */
public class Recorder {

    private final AsyncReplaySaver asyncReplaySaver;
    private final FlashbackMeta metadata = new FlashbackMeta();
    private int writtenTicksInChunk = 0;
    private List<Long> chunksInView = List.of();
    private boolean closed;

    /**
     * The registryAccess argument is ignored here, while Flashback's recorder uses it to encode
     * the packets it records.
     */
    public Recorder(RegistryAccess registryAccess) {
        Path folder = Flashback.getDataDirectory().resolve("recording").resolve(UUID.randomUUID().toString());
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        asyncReplaySaver = new AsyncReplaySaver(folder);
        openChunk();
    }

    public boolean readyToWrite() {
        return !closed;
    }

    /** Runs the task on the saver, writing into the open chunk. */
    public void submitCustomTask(Consumer<ReplayWriter> task) {
        asyncReplaySaver.submit(task);
    }

    public void endTickWithContext(boolean close) {
        if (!closed) endTick(close);
    }

    private void endTick(boolean close) {
        // Records only level chunks coming into view and tick ends, while Flashback's recorder
        // also records the game's packets and entity movement.
        List<Long> seen = chunksInView;
        List<Long> entered = new ArrayList<>(updateView());
        entered.removeAll(seen);
        List<byte[]> data = chunkData(entered);
        write(writer -> {
            writer.writeLevelChunks(entered, data);
            writer.nextTick();
        });
        writtenTicksInChunk++;
        if (writtenTicksInChunk >= 6000 || close) {
            String name = "c" + metadata.chunks.size() + ".flashback";
            FlashbackChunkMeta chunkMeta = new FlashbackChunkMeta();
            chunkMeta.duration = writtenTicksInChunk;
            metadata.chunks.put(name, chunkMeta);
            metadata.totalTicks += writtenTicksInChunk;
            writtenTicksInChunk = 0;
            String json = metadata.toJson().toString();
            write(writer -> writer.writeChunk(name, json));
            if (close) {
                closed = true;
            } else {
                openChunk();
            }
        }
    }

    private void openChunk() {
        List<Long> snapshot = updateView();
        List<byte[]> data = chunkData(snapshot);
        write(writer -> writer.startChunk(snapshot, data));
    }

    private interface WriterTask {
        void run(ReplayWriter writer) throws IOException;
    }

    private void write(WriterTask task) {
        asyncReplaySaver.submit(writer -> {
            try {
                task.run(writer);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private List<Long> updateView() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null && minecraft.player != null) {
            chunksInView = minecraft.level.chunksInView(minecraft.player);
        }
        return chunksInView;
    }

    private static List<byte[]> chunkData(List<Long> positions) {
        Minecraft minecraft = Minecraft.getInstance();
        return positions.stream().map(p -> minecraft.level == null ? new byte[0] : minecraft.level.chunkData(p)).toList();
    }

    /** Waits for the saver's writes, stops it and returns the recording's folder. */
    public Path finish() throws InterruptedException {
        endTickWithContext(true);
        asyncReplaySaver.finish();
        return asyncReplaySaver.recordFolder();
    }
}
