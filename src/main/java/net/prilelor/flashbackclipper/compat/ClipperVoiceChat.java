package net.prilelor.flashbackclipper.compat;

import com.moulberry.flashback.action.ActionRegistry;
import com.moulberry.flashback.compat.simple_voice_chat.ActionSimpleVoiceChatSound;
import com.moulberry.flashback.packet.FlashbackVoiceChatSound;
import com.moulberry.flashback.record.Recorder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.prilelor.flashbackclipper.client.ClipperBuffer;
import net.prilelor.flashbackclipper.client.ClipperConfig;
import net.prilelor.flashbackclipper.client.FlashbackclipperClient;

/**
 * Entry point for mirroring Simple Voice Chat audio into the buffer recording.
 */
public final class ClipperVoiceChat {

    /**
     * Volatile so the flag is seen across threads. A race can at worst log the warning twice.
     */
    private static volatile boolean warnedMissingAction = false;

    private ClipperVoiceChat() {}

    public static boolean isSupported() {
        return FabricLoader.getInstance().isModLoaded("voicechat");
    }

    /** Whether voice chat should currently be recorded into the clip buffer. */
    public static boolean isRecording() {
        if (!ClipperConfig.get().recordVoiceChat) return false;
        Recorder recorder = ClipperBuffer.getRecorder();
        return recorder != null && recorder.readyToWrite();
    }

    /**
     * Queue a voice-chat action for writing into the buffer recording; the write itself
     * runs on the client thread.
     */
    public static void record(FlashbackVoiceChatSound sound) {
        if (!isRecording()) return;
        if (!isActionRegistered()) return;
        // Recorder access is deferred to the client thread.
        Minecraft.getInstance().execute(() -> write(sound));
    }

    private static void write(FlashbackVoiceChatSound sound) {
        Recorder recorder = ClipperBuffer.getRecorder();
        // Checked again because the recorder or config may change between queueing and running.
        if (recorder == null || !ClipperConfig.get().recordVoiceChat) return;
        recorder.submitCustomTask(writer -> {
            // The encoded sound must sit between a start and a finish of the same action.
            writer.startAction(ActionSimpleVoiceChatSound.INSTANCE);
            FlashbackVoiceChatSound.STREAM_CODEC.encode(writer.friendlyByteBuf(), sound);
            writer.finishAction(ActionSimpleVoiceChatSound.INSTANCE);
        });
    }

    private static boolean isActionRegistered() {
        // Only record when Flashback registered its voice chat action; warn once otherwise.
        if (ActionRegistry.getAction(ActionSimpleVoiceChatSound.INSTANCE.name())
                == ActionSimpleVoiceChatSound.INSTANCE) {
            return true;
        }
        if (!warnedMissingAction) {
            warnedMissingAction = true;
            FlashbackclipperClient.LOGGER.warn(
                    "Flashback did not register its Simple Voice Chat action; voice chat will not be recorded into clips");
        }
        return false;
    }
}
