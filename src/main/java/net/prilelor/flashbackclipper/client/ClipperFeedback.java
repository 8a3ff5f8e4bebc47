/*
 * Reports clipper events twice: a log line at info or error level, written at once, and a system
 * toast queued onto the client thread with Minecraft.schedule. The showToasts setting is read when
 * the queued task runs, so it affects only the toast. Every toast uses the single CLIP_TOAST id.
 */
package net.prilelor.flashbackclipper.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;

/**
 * User feedback for clipper actions. Everything is always logged, toasts can be
 * disabled in the config.
 */
public final class ClipperFeedback {

    public static final SystemToast.SystemToastId CLIP_TOAST = new SystemToast.SystemToastId();

    private ClipperFeedback() {}

    public static void toast(String title, String message) {
        show(title, message);
        FlashbackclipperClient.LOGGER.info("{}: {}", title, message);
    }

    public static void toastError(String title, String message) {
        show(title, message);
        FlashbackclipperClient.LOGGER.error("{}: {}", title, message);
    }

    private static void show(String title, String message) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.schedule(() -> {
            if (ClipperConfig.get().showToasts) {
                SystemToast.add(minecraft.gui.toastManager(), CLIP_TOAST,
                        Component.literal(title), Component.literal(message));
            }
        });
    }

    /**
     * Splits into whole minutes and leftover seconds: 125 gives "2m 5s", 120 gives "2m", 45 gives
     * "45s", and 0 gives "0s".
     */
    public static String formatDuration(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        if (minutes > 0 && seconds > 0) return minutes + "m " + seconds + "s";
        if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }
}
