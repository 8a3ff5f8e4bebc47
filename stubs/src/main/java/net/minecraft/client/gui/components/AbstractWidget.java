package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's widget: a text in a box on the screen. */
public abstract class AbstractWidget {

    protected final int x, y, width, height;
    protected final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRight() {
        return x + width;
    }

    public Component getMessage() {
        return message;
    }

    /** Pressing the widget; a label does nothing. */
    public void onPress() {
    }

    @Override
    public String toString() {
        return "\"" + message.getString() + "\" x=" + x + " y=" + y + " " + width + "x" + height;
    }
}
