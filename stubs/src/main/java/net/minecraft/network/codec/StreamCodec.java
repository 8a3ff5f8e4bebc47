package net.minecraft.network.codec;

/** Stand-in for Minecraft's StreamCodec, reduced to the encoding half that is called. */
public interface StreamCodec<B, V> {
    void encode(B buffer, V value);
}
