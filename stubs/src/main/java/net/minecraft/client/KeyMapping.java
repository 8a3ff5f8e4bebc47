package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's key mapping: a named key in a category, counting the presses not yet consumed. */
public class KeyMapping {

    /** Every mapping the game knows, in the order they were registered. */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    /**
     * Minecraft's constructor puts each mapping into its static maps, but this one registers
     * nothing; only KeyMappingHelper adds it to ALL.
     */
    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public void click() {
        clickCount++;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return Component.translatable(name).getString() + " [" + name + "] in "
                + Component.translatable(category.translationKey()).getString() + ": " + InputConstants.keyName(key);
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }

        public String translationKey() {
            return "key.category." + id.namespace() + "." + id.path();
        }
    }
}
