/*
 * Bridges Simple Voice Chat client events into the clip buffer. registerEvents subscribes four
 * handlers. Each handler first checks ClipperVoiceChat.isRecording, then builds the matching
 * FlashbackVoiceChatSound variant with a copied sample array. It passes that sound to
 * ClipperVoiceChat.record, which queues the actual write on the client thread. Received sounds
 * keep the sender id from the event, while audio the local player sends is attributed to the
 * player's UUID.
 */
package net.prilelor.flashbackclipper.compat;

import com.moulberry.flashback.packet.FlashbackVoiceChatSound;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.prilelor.flashbackclipper.client.FlashbackclipperClient;

/**
 * Simple Voice Chat plugin that captures received and sent voice audio and forwards each
 * sound to {@link ClipperVoiceChat} for writing into the buffer.
 */
public class ClipperVoiceChatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "flashbackclipper";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Each received kind maps to its own sound variant: entity sounds keep the whisper flag
        // and distance, locational sounds carry a position, and static sounds carry only the id
        // and the audio.
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, this::onReceiveEntitySound);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, this::onReceiveLocationalSound);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, this::onReceiveStaticSound);
        registration.registerEvent(ClientSoundEvent.class, this::onSendSound);
        FlashbackclipperClient.LOGGER.info("Simple Voice Chat found, voice audio will be recorded into clips");
    }

    private void onReceiveEntitySound(ClientReceiveSoundEvent.EntitySound event) {
        // Checking here as well as inside record skips cloning the audio buffer when nothing would
        // be written.
        if (!ClipperVoiceChat.isRecording()) return;
        ClipperVoiceChat.record(new FlashbackVoiceChatSound.SoundEntity(
                event.getId(), copyAudio(event.getRawAudio()), event.isWhispering(), event.getDistance()));
    }

    private void onReceiveLocationalSound(ClientReceiveSoundEvent.LocationalSound event) {
        if (!ClipperVoiceChat.isRecording()) return;
        // The voice chat Position is converted to a Minecraft Vec3 so the locational sound stores
        // ordinary world coordinates.
        Position pos = event.getPosition();
        ClipperVoiceChat.record(new FlashbackVoiceChatSound.SoundLocational(
                event.getId(), copyAudio(event.getRawAudio()),
                new Vec3(pos.getX(), pos.getY(), pos.getZ()), event.getDistance()));
    }

    private void onReceiveStaticSound(ClientReceiveSoundEvent.StaticSound event) {
        if (!ClipperVoiceChat.isRecording()) return;
        ClipperVoiceChat.record(new FlashbackVoiceChatSound.SoundStatic(
                event.getId(), copyAudio(event.getRawAudio())));
    }

    private void onSendSound(ClientSoundEvent event) {
        if (!ClipperVoiceChat.isRecording()) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // Without a local player there is no UUID to attribute the outgoing audio to, so the sound
        // is dropped.
        if (player == null) return;

        UUID id = player.getUUID();
        VoicechatClientApi api = event.getVoicechat();
        short[] audio = copyAudio(event.getRawAudio());

        // While the player is in a group, their own voice is stored as a static sound with no
        // position. Otherwise it becomes an entity sound tied to the player, using the configured
        // voice chat distance narrowed to a float.
        if (api.getGroup() != null) {
            ClipperVoiceChat.record(new FlashbackVoiceChatSound.SoundStatic(id, audio));
        } else {
            ClipperVoiceChat.record(new FlashbackVoiceChatSound.SoundEntity(
                    id, audio, event.isWhispering(), (float)api.getVoiceChatDistance()));
        }
    }

    // Copy the samples before they are handed to another thread; null becomes empty.
    private static short[] copyAudio(short[] audio) {
        return audio == null ? new short[0] : audio.clone();
    }
}
