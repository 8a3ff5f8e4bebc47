package com.moulberry.flashback.packet;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Flashback's recorded voice chat sound, in its three kinds. */
public sealed interface FlashbackVoiceChatSound {

    /** Writes the kind (0 entity, 1 locational, 2 static), the source, the samples and the kind's own fields. */
    StreamCodec<FriendlyByteBuf, FlashbackVoiceChatSound> STREAM_CODEC = (buf, sound) -> {
        buf.writeVarInt(sound instanceof SoundEntity ? 0 : sound instanceof SoundLocational ? 1 : 2);
        buf.writeUUID(sound.source());
        buf.writeVarInt(sound.samples().length);
        for (short sample : sound.samples()) buf.writeShort(sample);
        switch (sound) {
            case SoundEntity e -> buf.writeBoolean(e.whispering()).writeFloat(e.distance());
            case SoundLocational l -> buf.writeDouble(l.position().x()).writeDouble(l.position().y())
                    .writeDouble(l.position().z()).writeFloat(l.distance());
            case SoundStatic s -> { }
        }
    };

    UUID source();

    short[] samples();

    record SoundEntity(UUID source, short[] samples, boolean whispering, float distance) implements FlashbackVoiceChatSound {
    }

    record SoundLocational(UUID source, short[] samples, Vec3 position, float distance) implements FlashbackVoiceChatSound {
    }

    record SoundStatic(UUID source, short[] samples) implements FlashbackVoiceChatSound {
    }
}
