/*
 * Mixin accessor giving the clip buffer read access to three private fields of Flashback's
 * AsyncReplaySaver. Each getter returns the field's current value, so the chunk packet map is the
 * saver's live map.
 */
package net.prilelor.flashbackclipper.mixin;

import com.moulberry.flashback.CachedChunkPacket;
import com.moulberry.flashback.io.AsyncReplaySaver;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.file.Path;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the record folder and cached chunk packet state of {@link AsyncReplaySaver}. */
@Mixin(value = AsyncReplaySaver.class, remap = false)
public interface AsyncReplaySaverAccessor {

    @Accessor("recordFolder")
    Path flashbackclipper$getRecordFolder();

    @Accessor("cachedChunkPackets")
    Long2ObjectOpenHashMap<List<CachedChunkPacket>> flashbackclipper$getCachedChunkPackets();

    /**
     * Count of chunk packets the saver has written so far.
     */
    @Accessor("totalWrittenChunkPackets")
    int flashbackclipper$getTotalWrittenChunkPackets();
}
