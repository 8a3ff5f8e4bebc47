package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey, reduced to the identifier it names. */
public record ResourceKey(Identifier identifier) {
}
