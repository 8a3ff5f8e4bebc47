package de.maxhenkel.voicechat.api;

/** Stand-in for Simple Voice Chat's client API: the group the player is in (null if none) and the voice distance. */
public interface VoicechatClientApi {
    Object getGroup();

    double getVoiceChatDistance();
}
