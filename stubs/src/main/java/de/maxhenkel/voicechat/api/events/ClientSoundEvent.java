package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

/** Stand-in for Simple Voice Chat's event for the player's own voice. */
public interface ClientSoundEvent {
    short[] getRawAudio();

    boolean isWhispering();

    VoicechatClientApi getVoicechat();
}
