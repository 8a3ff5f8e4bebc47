package net.prilelor.flashbackclipper.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * A minimal scanner for Flashback replay chunk files, reading the raw chunk format directly.
 *
 * <p>Format (all integers big-endian):
 * <pre>
 *   int MAGIC
 *   VarInt actionCount
 *   repeat actionCount: String actionName
 *   int    snapshotSize
 *   byte[] snapshot     (snapshotSize bytes)
 *   repeat until EOF:
 *     VarInt actionIndex
 *     int    actionSize
 *     byte[] actionData (actionSize bytes)
 * </pre>
 */
final class ChunkFileScanner {

    /**
     * Every chunk must begin with this exact int; both entry points reject anything else before
     * reading further.
     */
    private static final int MAGIC = 0xD780E884;
    private static final String LEVEL_CHUNK_CACHED_ACTION = "flashback:action/level_chunk_cached";
    private static final String NEXT_TICK_ACTION = "flashback:action/next_tick";
    // Number of cached chunk entries per file in "level_chunk_caches"
    static final int CACHE_FILE_SIZE = 10_000;

    private final byte[] data;
    private int pos;

    private ChunkFileScanner(byte[] data) {
        this.data = data;
    }

    /**
     * Removes the first {@code trimTicks} ticks from a replay chunk: the non-{@code next_tick}
     * actions before the cut point are folded into the snapshot, the {@code next_tick} actions
     * are dropped and the rest of the chunk is copied byte-for-byte.
     *
     * @throws IOException if the chunk cannot be parsed or contains fewer ticks than requested
     */
    static byte[] trimChunkStart(byte[] data, int trimTicks) throws IOException {
        ChunkFileScanner scanner = new ChunkFileScanner(data);
        if (scanner.readInt() != MAGIC) throw new IOException("Invalid replay chunk magic");
        int actionCount = scanner.readVarInt();
        int nextTickIndex = -1;
        for (int i = 0; i < actionCount; i++) {
            String actionName = scanner.readString();
            // If a name were declared twice, the last index wins.
            if (NEXT_TICK_ACTION.equals(actionName)) nextTickIndex = i;
        }
        // Ticks are counted by next_tick actions, so a chunk without that action cannot be trimmed
        // at all.
        if (nextTickIndex == -1) throw new IOException("Chunk declares no next_tick action");

        // The offset of the size field is kept so the header before it can be copied unchanged and
        // only the size rewritten.
        int snapshotSizePos = scanner.pos;
        int snapshotSize = scanner.readInt();
        if (snapshotSize < 0 || snapshotSize > scanner.remaining()) {
            throw new IOException("Invalid snapshot size: " + snapshotSize);
        }
        int snapshotDataStart = scanner.pos;
        // The snapshot is skipped, not parsed; its bytes are copied whole into the output.
        scanner.pos += snapshotSize;

        // Walk the action stream until enough next_ticks have passed. The actions preceding
        // the cut point are copied to a buffer (to be folded into the snapshot), the rest of
        // the chunk is copied verbatim.
        ByteArrayOutputStream movedActions = new ByteArrayOutputStream();
        int ticksPassed = 0;
        // The loop stops right after the trimTicks-th next_tick, so every action after it falls
        // into the verbatim tail. With trimTicks <= 0 nothing is moved and the chunk is rebuilt
        // unchanged.
        while (ticksPassed < trimTicks && scanner.remaining() > 0) {
            int actionStart = scanner.pos;
            int actionIndex = scanner.readVarInt();
            int actionSize = scanner.readInt();
            if (actionSize < 0 || actionSize > scanner.remaining()) {
                throw new IOException("Invalid action size: " + actionSize);
            }
            scanner.pos += actionSize;
            // Dropping these next_tick actions means the folded snapshot contains no tick
            // advances.
            if (actionIndex == nextTickIndex) {
                ticksPassed++;
            } else {
                // Index, size and payload are copied together, so the moved bytes keep the same
                // framing as entries already in the snapshot.
                movedActions.write(data, actionStart, scanner.pos - actionStart);
            }
        }
        if (ticksPassed < trimTicks) {
            throw new IOException("Chunk contains only " + ticksPassed + " ticks, needed " + trimTicks);
        }

        byte[] moved = movedActions.toByteArray();
        // The moved length includes each action's framing. For example, a 1000-byte snapshot plus
        // moved entries totalling 42 bytes gives 1042.
        int newSnapshotSize = snapshotSize + moved.length;

        // The output is never larger than the input. It only loses the framed next_tick entries
        // that were dropped.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        out.write(data, 0, snapshotSizePos);         // magic + action list
        // Written in the same big-endian order that readInt expects.
        out.write((newSnapshotSize >>> 24) & 0xFF);  // new snapshot size (big endian)
        out.write((newSnapshotSize >>> 16) & 0xFF);
        out.write((newSnapshotSize >>> 8) & 0xFF);
        out.write(newSnapshotSize & 0xFF);
        out.write(data, snapshotDataStart, snapshotSize); // old snapshot
        out.write(moved, 0, moved.length);           // actions before the cut point
        out.write(data, scanner.pos, data.length - scanner.pos); // the rest, verbatim
        return out.toByteArray();
    }

    /**
     * Collects the indices of all level chunk cache files a replay chunk references via
     * {@code flashback:action/level_chunk_cached} actions, in the snapshot as well as in
     * the action stream.
     */
    static Set<Integer> scanReferencedCacheFiles(byte[] data) throws IOException {
        ChunkFileScanner scanner = new ChunkFileScanner(data);
        Set<Integer> referenced = new HashSet<>();
        if (scanner.readInt() != MAGIC) throw new IOException("Invalid replay chunk magic");

        int actionCount = scanner.readVarInt();
        int cachedActionIndex = -1;
        for (int i = 0; i < actionCount; i++) {
            String actionName = scanner.readString();
            if (LEVEL_CHUNK_CACHED_ACTION.equals(actionName)) cachedActionIndex = i;
        }
        // If a chunk never declares the cached action, it cannot reference any cache file, so the
        // rest is not read.
        if (cachedActionIndex == -1) return referenced;

        // The size is only validated and the position stays at the snapshot start. The loop below
        // therefore walks snapshot entries and stream entries as one sequence, since they share
        // the index/size/data framing.
        int snapshotSize = scanner.readInt();
        if (snapshotSize < 0 || snapshotSize > scanner.remaining()) {
            throw new IOException("Invalid snapshot size: " + snapshotSize);
        }

        // Parse snapshot and action data
        while (scanner.remaining() > 0) {
            int actionIndex = scanner.readVarInt();
            int actionSize = scanner.readInt();
            if (actionSize < 0 || actionSize > scanner.remaining()) {
                throw new IOException("Invalid action size: " + actionSize);
            }
            int actionEnd = scanner.pos + actionSize;
            if (actionIndex == cachedActionIndex) {
                // Only the leading VarInt of the payload is needed; the rest is skipped by jumping
                // to actionEnd.
                int cacheIndex = scanner.readVarInt();
                // For example, cache entry 23456 lives in file 23456 / 10000 = 2.
                referenced.add(cacheIndex / CACHE_FILE_SIZE);
            }
            // The code jumps to the recorded end however much of the payload was read, so the next
            // entry starts at its framing.
            scanner.pos = actionEnd;
        }
        return referenced;
    }

    private int remaining() {
        return data.length - pos;
    }

    /**
     * Big-endian: for example, the bytes 00 00 01 02 give 258.
     */
    private int readInt() throws IOException {
        if (remaining() < 4) throw new IOException("Unexpected end of data");
        int value = ((data[pos] & 0xFF) << 24)
                | ((data[pos + 1] & 0xFF) << 16)
                | ((data[pos + 2] & 0xFF) << 8)
                | (data[pos + 3] & 0xFF);
        pos += 4;
        return value;
    }

    /**
     * Seven bits per byte, lowest group first, and a set high bit means more bytes follow. For
     * example, AC 02 gives 300.
     */
    private int readVarInt() throws IOException {
        int value = 0;
        int shift = 0;
        while (true) {
            if (remaining() < 1) throw new IOException("Unexpected end of data");
            byte b = data[pos++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            shift += 7;
            if (shift > 35) throw new IOException("VarInt too big");
        }
    }

    private String readString() throws IOException {
        int length = readVarInt();
        // Lengths that decode as negative, or that run past the data, are rejected before any
        // bytes are read.
        if (length < 0 || length > remaining()) {
            throw new IOException("Invalid string length: " + length);
        }
        // The length counts UTF-8 bytes, not characters.
        String value = new String(data, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return value;
    }
}
