package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.AbstractStringWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the game menu: its title and the usual buttons, in the game's layout. */
public class PauseScreen extends Screen {

    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        int left = width / 2 - 102;
        int right = width / 2 + 4;
        int top = height / 4 + 8;
        widgets.add(new AbstractStringWidget(width / 2 - 30, 40, 60, 9, title));
        widgets.add(new Button(left, top, 204, 20, Component.literal("Back to Game"), b -> minecraft.gui.setScreen(null)));
        // The buttons from Advancements to Open to LAN do nothing here, where in the game each one
        // opens its own screen.
        widgets.add(new Button(left, top + 24, 98, 20, Component.literal("Advancements"), b -> {}));
        widgets.add(new Button(right, top + 24, 98, 20, Component.literal("Statistics"), b -> {}));
        widgets.add(new Button(left, top + 48, 98, 20, Component.literal("Give Feedback"), b -> {}));
        widgets.add(new Button(right, top + 48, 98, 20, Component.literal("Report Bugs"), b -> {}));
        widgets.add(new Button(left, top + 72, 98, 20, Component.literal("Options..."), b -> {}));
        widgets.add(new Button(right, top + 72, 98, 20, Component.literal("Open to LAN"), b -> {}));
        widgets.add(new Button(left, top + 104, 204, 20, Component.literal("Save and Quit to Title"), b -> minecraft.disconnect()));
    }
}
