package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's screen: a title and widgets, printed as a player would see them. */
public class Screen {

    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    /** The screen's own widget list, which Fabric's Screens.getWidgets hands out. */
    public final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    public void print() {
        System.out.println("== " + title.getString() + " ==");
        widgets.forEach(w -> System.out.println("  " + w));
    }

    /** Handles a typed command meant for this screen; false when the screen has none by that name. */
    public boolean command(String name, String argument) {
        return false;
    }
}
