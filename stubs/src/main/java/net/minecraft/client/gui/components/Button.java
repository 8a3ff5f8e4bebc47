package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's button. */
public class Button extends AbstractWidget {

    private final OnPress onPress;

    /**
     * The game makes buttons through Button.builder; this constructor takes no narration.
     */
    public Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public String toString() {
        return "button " + super.toString();
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
