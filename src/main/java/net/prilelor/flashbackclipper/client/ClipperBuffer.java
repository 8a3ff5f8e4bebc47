/*
 * Keeps one Flashback Recorder in a shared static field and manages its lifetime. start creates it
 * only while in a world and outside a replay, and onEndClientTick advances it once per call. stop,
 * onDisconnect and a failing tick all go through discard. discard clears the field first, resets
 * ClipperState, closes the recorder, then deletes its output folder on a background thread.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.record.Recorder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * Owns the lifetime of the replay buffer recorder, a regular Flashback {@link Recorder}.
 */
public final class ClipperBuffer {

    /**
     * Null whenever no buffer runs; volatile so a value set or cleared on one thread is seen by
     * readers on others.
     */
    private static volatile Recorder recorder = null;

    private ClipperBuffer() {}

    public static Recorder getRecorder() {
        return recorder;
    }

    public static boolean isRunning() {
        return recorder != null;
    }

    /**
     * Whether the given object is the running buffer recorder.
     */
    public static boolean isBufferRecorder(Object recorderObj) {
        // Read once into a local so a concurrent discard can't change the value between the null
        // check and the comparison.
        Recorder buffer = recorder;
        return buffer != null && buffer == recorderObj;
    }

    public static void start() {
        Minecraft minecraft = Minecraft.getInstance();
        if (Flashback.isInReplay()) {
            ClipperFeedback.toastError("Replay Buffer", "Can't start the buffer inside a replay");
            return;
        }
        if (minecraft.player == null || minecraft.level == null) {
            ClipperFeedback.toastError("Replay Buffer", "Join a world to start the buffer");
            return;
        }
        if (recorder != null) {
            ClipperFeedback.toastError("Replay Buffer", "The buffer is already running");
            return;
        }

        recorder = new Recorder(minecraft.player.registryAccess());
        ClipperFeedback.toast("Replay Buffer", "Buffer started");
    }

    public static void stop() {
        if (recorder == null) {
            ClipperFeedback.toastError("Replay Buffer", "The buffer isn't running");
            return;
        }
        // discard deletes the recorder's data, so stopping is refused while ClipperState reports a
        // clip being saved.
        if (ClipperState.isClipInProgress()) {
            ClipperFeedback.toastError("Replay Buffer", "Wait for the current clip to finish saving");
            return;
        }

        discard();
        ClipperFeedback.toast("Replay Buffer", "Buffer stopped, footage discarded");
    }

    public static void onDisconnect() {
        if (recorder != null) {
            discard();
        }
    }

    /**
     * Drives the buffer recorder by one tick; stops the buffer if the recorder fails.
     */
    public static void onEndClientTick(Minecraft minecraft) {
        // Local copy for the same reason as in isBufferRecorder: discard may null the field while
        // this runs.
        Recorder current = recorder;
        if (current == null) return;

        try {
            current.endTickWithContext(false);
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.error("Replay buffer recorder failed, stopping buffer", e);
            discard();
            ClipperFeedback.toastError("Replay Buffer", "Buffer crashed and was stopped (see log)");
        }
    }

    /**
     * Stops the running recorder and deletes its recorded data in the background.
     */
    private static void discard() {
        Recorder finishing = recorder;
        // Clearing before closing means isRunning reports false and onEndClientTick skips, even if
        // the closing call below throws.
        recorder = null;
        ClipperState.onBufferReset();

        try {
            finishing.endTickWithContext(true);
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.error("Error while closing replay buffer recorder", e);
        }

        // finish runs off the calling thread and returns the folder that is then deleted; failures
        // there are only logged.
        CompletableFuture.runAsync(() -> {
            try {
                ClipExporter.deleteQuietly(finishing.finish());
            } catch (Exception e) {
                FlashbackclipperClient.LOGGER.error("Failed to discard replay buffer data", e);
            }
        });
    }
}
