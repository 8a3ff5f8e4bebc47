package net.minecraft.network;

import java.util.Arrays;
import java.util.UUID;

/** Stand-in for Minecraft's FriendlyByteBuf: a growable big-endian byte buffer with VarInts. */
public class FriendlyByteBuf {

    /**
     * This buffer only writes. It has no reader index and no read methods, unlike the game's
     * buffer, which wraps a Netty ByteBuf and reads as well.
     */
    private byte[] data = new byte[1024];
    private int size;

    public int writerIndex() {
        return size;
    }

    public FriendlyByteBuf writeByte(int value) {
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = (byte) value;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public FriendlyByteBuf writeShort(int value) {
        return writeByte(value >>> 8).writeByte(value);
    }

    public FriendlyByteBuf writeInt(int value) {
        return writeShort(value >>> 16).writeShort(value);
    }

    public FriendlyByteBuf writeLong(long value) {
        return writeInt((int) (value >>> 32)).writeInt((int) value);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    public FriendlyByteBuf setInt(int index, int value) {
        for (int i = 0; i < 4; i++) data[index + i] = (byte) (value >>> (24 - 8 * i));
        return this;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }

    /**
     * This resets only the write position, since there is no reader index to reset.
     */
    public void clear() {
        size = 0;
    }
}
