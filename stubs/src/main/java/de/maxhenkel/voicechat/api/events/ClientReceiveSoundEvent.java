package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Position;

import java.util.UUID;

/** Stand-in for Simple Voice Chat's events for received voice, in its three kinds. */
public interface ClientReceiveSoundEvent {
    UUID getId();

    short[] getRawAudio();

    interface EntitySound extends ClientReceiveSoundEvent {
        boolean isWhispering();

        float getDistance();
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
        Position getPosition();

        float getDistance();
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
