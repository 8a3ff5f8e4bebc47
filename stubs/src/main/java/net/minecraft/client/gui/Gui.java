package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game's GUI: the open screen (shown as it opens) and the toasts. */
public class Gui {

    public static final int WIDTH = 427, HEIGHT = 240;

    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    public Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null) {
            ScreenEvents.removed(previous);
            System.out.println("(closed " + previous.getTitle().getString() + ")");
        }
        if (next != null) {
            // Always lays out at 427x240, where Minecraft passes the window's scaled size.
            next.init(minecraft, WIDTH, HEIGHT);
            next.print();
        }
    }
}
