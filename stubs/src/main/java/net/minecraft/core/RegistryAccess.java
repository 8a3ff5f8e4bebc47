package net.minecraft.core;

/** Stand-in for Minecraft's RegistryAccess: the player's registries, which the recorder is handed. */
public class RegistryAccess {
}
