/*
 * Builds chunk files byte by byte and tests the scanner that trims a chunk's start and lists the
 * cache files a chunk references. A chunk here is the magic number, a varint count of action
 * names, each name as a varint length and UTF-8 bytes, then a sized snapshot and a stream of
 * entries. Each entry is an action index, a four-byte size and a payload. The helpers write this
 * layout piece by piece, so a test can corrupt any single field.
 */
package net.prilelor.flashbackclipper.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChunkFileScannerTest {

    /**
     * The four bytes every chunk begins with. The scanner rejects a chunk whose first byte is
     * changed.
     */
    static final int MAGIC = 0xD780E884;

    static byte[] varInt(int value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seven bits go into each byte, low bits first, with the top bit set on every byte but the
        // last. For example, 300 becomes 0xAC 0x02. The unsigned shift ends the loop for negative
        // values too.
        for (; (value & ~0x7F) != 0; value >>>= 7) out.write((value & 0x7F) | 0x80);
        out.write(value);
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] bigEndian(int value) {
        // Most significant byte first, as the magic number and the sizes are written.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** An action entry: index 0 is next_tick, 1 level_chunk_cached, 2 another action. */
    static byte[] entry(int index, byte[] payload) {
        return join(varInt(index), bigEndian(payload.length), payload);
    }

    static byte[] tick() {
        return entry(0, new byte[0]);
    }

    static byte[] cached(int cacheIndex) {
        // The payload is the cache index as a varint followed by two further bytes that the
        // scanner must step over.
        return entry(1, join(varInt(cacheIndex), new byte[]{7, 7}));
    }

    static byte[] other(int value) {
        return entry(2, new byte[]{(byte) value});
    }

    static byte[] chunk(byte[] snapshot, byte[]... stream) {
        // Declares the three actions in the order the entry indexes expect.
        return chunkDeclaring(new String[]{"flashback:action/next_tick", "flashback:action/level_chunk_cached", "x:other"},
                snapshot, stream);
    }

    static byte[] chunkDeclaring(String[] actions, byte[] snapshot, byte[]... stream) {
        byte[] header = join(bigEndian(MAGIC), varInt(actions.length));
        for (String action : actions) {
            byte[] name = action.getBytes(StandardCharsets.UTF_8);
            header = join(header, varInt(name.length), name);
        }
        // The snapshot holds entries in the same format as the stream, which is what lets trimming
        // fold stream entries into it.
        return join(header, bigEndian(snapshot.length), snapshot, join(stream));
    }

    @Test
    void trimFoldsTheActionsBeforeTheCutIntoTheSnapshotAndDropsTheirTicks() throws IOException {
        // The stream has three ticks. Trimming 2 moves every non-tick entry before the second tick
        // into the snapshot after its existing entry and drops those two ticks. Only other(9) and
        // the last tick stay in the stream.
        byte[] original = chunk(cached(1), other(7), tick(), cached(23456), tick(), other(9), tick());
        assertArrayEquals(chunk(join(cached(1), other(7), cached(23456)), other(9), tick()),
                ChunkFileScanner.trimChunkStart(original, 2));
        // Trimming zero returns the same bytes.
        assertArrayEquals(original, ChunkFileScanner.trimChunkStart(original, 0));

        IOException tooFew = assertThrows(IOException.class, () -> ChunkFileScanner.trimChunkStart(original, 4));
        assertEquals("Chunk contains only 3 ticks, needed 4", tooFew.getMessage());
        // A chunk that declares no next_tick action has no ticks to count, so any trim of one or
        // more fails.
        byte[] noTicks = chunkDeclaring(new String[]{"flashback:action/level_chunk_cached"}, new byte[0]);
        assertThrows(IOException.class, () -> ChunkFileScanner.trimChunkStart(noTicks, 1));
    }

    @Test
    void scanFindsTheCacheFilesReferencedInTheSnapshotAndTheStream() throws IOException {
        // The indexes 5, 23456 and 30000 fall in cache files 0, 2 and 3, each index divided by
        // 10000. The snapshot and the stream both count.
        assertEquals(Set.of(0, 2, 3), ChunkFileScanner.scanReferencedCacheFiles(
                chunk(cached(5), tick(), cached(23456), other(1), cached(30000), tick())));
        byte[] noCachedAction = chunkDeclaring(new String[]{"flashback:action/next_tick"}, new byte[0], tick());
        // If level_chunk_cached is not declared, the result is an empty set rather than an error.
        assertEquals(Set.of(), ChunkFileScanner.scanReferencedCacheFiles(noCachedAction));
    }

    @Test
    void malformedChunksAreRejected() {
        byte[] good = chunk(cached(5), tick(), other(3), tick());
        byte[] badMagic = good.clone();
        badMagic[0] = 0;
        byte[] snapshotTooLong = chunk(new byte[0], tick());
        snapshotTooLong[snapshotTooLong.length - 6] = 100; // the snapshot size, now past the end
        // An entry whose size is -1.
        byte[] negativeActionSize = join(chunk(new byte[0]), varInt(0), bigEndian(-1));
        // An entry that claims ten bytes but has one.
        byte[] actionPastTheEnd = join(chunk(new byte[0]), varInt(2), bigEndian(10), new byte[]{1});
        // A header whose only action name claims 50 bytes but has one.
        byte[] stringPastTheEnd = join(bigEndian(MAGIC), varInt(1), varInt(50), new byte[]{'a'});
        // Six continuation bytes make a varint longer than the five an int can need.
        byte[] varIntTooBig = join(chunk(new byte[0]), new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1});
        // Cut off after the magic number and one more byte.
        byte[] truncated = java.util.Arrays.copyOf(good, 5);
        // Each malformed chunk must make both entry points throw IOException.
        for (byte[] bad : new byte[][]{badMagic, snapshotTooLong, negativeActionSize, actionPastTheEnd, stringPastTheEnd,
                varIntTooBig, truncated}) {
            assertThrows(IOException.class, () -> ChunkFileScanner.trimChunkStart(bad, 1));
            assertThrows(IOException.class, () -> ChunkFileScanner.scanReferencedCacheFiles(bad));
        }
    }
}
