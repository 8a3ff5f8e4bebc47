/*
 * Mixin accessor exposing Flashback Recorder's private replay saver, metadata and ticks written in
 * the current chunk. The returned saver can be cast to AsyncReplaySaverAccessor to reach its own
 * fields.
 */
package net.prilelor.flashbackclipper.mixin;

import com.moulberry.flashback.io.AsyncReplaySaver;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.record.Recorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link Recorder} internals used by the clip buffer. */
@Mixin(value = Recorder.class, remap = false)
public interface RecorderAccessor {

    @Accessor("asyncReplaySaver")
    AsyncReplaySaver flashbackclipper$getAsyncReplaySaver();

    @Accessor("metadata")
    FlashbackMeta flashbackclipper$getMetadata();

    @Accessor("writtenTicksInChunk")
    int flashbackclipper$getWrittenTicksInChunk();

}
