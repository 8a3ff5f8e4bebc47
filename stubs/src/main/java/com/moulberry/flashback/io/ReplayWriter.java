package com.moulberry.flashback.io;

import com.moulberry.flashback.action.Action;
import com.moulberry.flashback.action.ActionRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Stand-in for Flashback's replay writer, used on the saver's worker: it builds the open chunk in the
 * chunk format (magic, the declared actions, the snapshot, then framed actions) and writes it out.
 */
public class ReplayWriter {

    private static final int MAGIC = 0xD780E884;

    private final AsyncReplaySaver saver;
    private final FriendlyByteBuf buf = new FriendlyByteBuf();
    private List<Action> declared;
    private int actionSizeIndex;

    ReplayWriter(AsyncReplaySaver saver) {
        this.saver = saver;
    }

    public FriendlyByteBuf friendlyByteBuf() {
        return buf;
    }

    public void startAction(Action action) {
        buf.writeVarInt(declared.indexOf(action));
        actionSizeIndex = buf.writerIndex();
        buf.writeInt(0);
    }

    public void finishAction(Action action) {
        buf.setInt(actionSizeIndex, buf.writerIndex() - actionSizeIndex - 4);
    }

    /** Opens a chunk: the header, then a snapshot holding the level chunks in view. */
    public void startChunk(List<Long> levelChunks, List<byte[]> data) throws IOException {
        buf.clear();
        declared = List.copyOf(ActionRegistry.getActions());
        buf.writeInt(MAGIC).writeVarInt(declared.size());
        for (Action action : declared) {
            byte[] name = action.name().toString().getBytes(StandardCharsets.UTF_8);
            buf.writeVarInt(name.length).writeBytes(name);
        }
        int snapshotSizeIndex = buf.writerIndex();
        buf.writeInt(0);
        writeLevelChunks(levelChunks, data);
        buf.setInt(snapshotSizeIndex, buf.writerIndex() - snapshotSizeIndex - 4);
    }

    /** Level chunks as level_chunk_cached actions: the VarInt cache index, then the position. */
    public void writeLevelChunks(List<Long> levelChunks, List<byte[]> data) throws IOException {
        for (int i = 0; i < levelChunks.size(); i++) {
            int index = saver.cacheLevelChunk(levelChunks.get(i), data.get(i));
            startAction(ActionRegistry.LEVEL_CHUNK_CACHED);
            buf.writeVarInt(index).writeLong(levelChunks.get(i));
            finishAction(ActionRegistry.LEVEL_CHUNK_CACHED);
        }
    }

    public void nextTick() {
        startAction(ActionRegistry.NEXT_TICK);
        finishAction(ActionRegistry.NEXT_TICK);
    }

    /** Writes the chunk file and metadata.json, keeping the previous metadata as metadata.json.old. */
    public void writeChunk(String name, String metadataJson) throws IOException {
        Path recordFolder = saver.recordFolder();
        Files.write(recordFolder.resolve(name), buf.toByteArray());
        Path metadata = recordFolder.resolve("metadata.json");
        if (Files.exists(metadata)) {
            Files.move(metadata, recordFolder.resolve("metadata.json.old"), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.writeString(metadata, metadataJson);
    }
}
