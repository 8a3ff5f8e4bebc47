package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's system toast. */
public class SystemToast {

    /**
     * This prints the toast at once, where the game queues a toast that is drawn and fades.
     */
    public static void add(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.show(title.getString(), message.getString());
    }

    public static class SystemToastId {
    }
}
