package net.minecraft.client.gui.components.toasts;

/** Stand-in for Minecraft's toast manager: shows a toast as a printed line. */
public class ToastManager {
    public void show(String title, String message) {
        System.out.println("[toast] " + title + ": " + message);
    }
}
