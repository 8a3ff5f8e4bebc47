package net.prilelor.flashbackclipper.mixin;

import com.moulberry.flashback.record.Recorder;

import net.prilelor.flashbackclipper.client.ClipperBuffer;
import net.prilelor.flashbackclipper.client.ClipperState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks Flashback's {@link Recorder#endTick} for the clip buffer's recorder only.
 */
@Mixin(value = Recorder.class, remap = false)
public class MixinRecorder {

    /**
     * Replaces the 6000-tick chunk length threshold in {@code endTick} with the clip
     * buffer's threshold when this is the buffer recorder.
     */
    @ModifyConstant(method = "endTick", constant = @Constant(intValue = 6000))
    private int flashbackclipper$chunkLengthThreshold(int original) {
        // Other recorders keep the original 6000-tick threshold.
        if (!ClipperBuffer.isBufferRecorder(this)) return original;
        return ClipperState.chunkLengthThreshold();
    }

    /**
     * TAIL runs after endTick has finished, including any chunk split. The close flag is passed
     * through unchanged.
     */
    @Inject(method = "endTick", at = @At("TAIL"))
    private void flashbackclipper$afterEndTick(boolean close, CallbackInfo ci) {
        if (!ClipperBuffer.isBufferRecorder(this)) return;
        // The cast through Object is needed because the mixin class is not statically a Recorder.
        ClipperState.afterEndTick((Recorder)(Object)this, close);
    }
}
