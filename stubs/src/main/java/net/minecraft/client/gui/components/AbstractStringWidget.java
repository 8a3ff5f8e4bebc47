package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's text label widget. */
public class AbstractStringWidget extends AbstractWidget {
    public AbstractStringWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public String toString() {
        // Printed for the player here; Minecraft draws widgets on screen instead.
        return "label " + super.toString();
    }
}
