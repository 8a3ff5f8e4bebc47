package com.moulberry.flashback.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for Flashback's icon button; printed with its icon, found or missing. */
public class FlashbackButton extends Button {

    private final Identifier icon;

    public FlashbackButton(int x, int y, int width, int height, Component message, OnPress onPress, Identifier icon) {
        super(x, y, width, height, message, onPress);
        this.icon = icon;
    }

    /** Shows the message as the tooltip; the printed button shows its message already. */
    public FlashbackButton flashbackWithTooltip() {
        return this;
    }

    @Override
    public String toString() {
        boolean found = Minecraft.getInstance().getTextureManager().exists(icon);
        return super.toString() + " icon " + icon + " " + (found ? "found" : "missing");
    }
}
