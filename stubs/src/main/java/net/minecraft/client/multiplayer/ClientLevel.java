package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Stand-in for the client's level: its dimension, and the level chunks within view of the player
 * (two chunks each way). A level chunk's data is made from its position, so the same chunk always
 * has the same data.
 */
public class ClientLevel {

    public static final int VIEW_DISTANCE = 2;

    private final ResourceKey dimension;

    public ClientLevel(String dimension) {
        this.dimension = new ResourceKey(Identifier.fromNamespaceAndPath("minecraft", dimension));
    }

    public ResourceKey dimension() {
        return dimension;
    }

    /** Positions (x in the high half, z in the low half) of the chunks in view of the player. */
    public List<Long> chunksInView(LocalPlayer player) {
        int centerX = (int) Math.floor(player.getX() / 16);
        List<Long> chunks = new ArrayList<>();
        for (int x = centerX - VIEW_DISTANCE; x <= centerX + VIEW_DISTANCE; x++) {
            for (int z = -VIEW_DISTANCE; z <= VIEW_DISTANCE; z++) {
                chunks.add(((long) x << 32) | (z & 0xFFFFFFFFL));
            }
        }
        return chunks;
    }

    public byte[] chunkData(long position) {
        byte[] data = new byte[64];
        new Random(position).nextBytes(data);
        return data;
    }
}
