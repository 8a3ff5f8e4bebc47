package net.minecraft.client.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;

/** Stand-in for the client's player: it walks east at a steady pace, 0.4 blocks a tick. */
public class LocalPlayer {

    private final UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
    private final RegistryAccess registryAccess = new RegistryAccess();
    private double x;

    public UUID getUUID() {
        return uuid;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public double getX() {
        return x;
    }

    public void tick() {
        x += 0.4;
    }
}
