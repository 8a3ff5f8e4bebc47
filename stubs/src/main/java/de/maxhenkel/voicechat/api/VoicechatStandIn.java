package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for the Simple Voice Chat client: it keeps the plugins' event listeners and delivers the
 * events of the typed `voice` commands, each with 20 ms of 48 kHz samples.
 */
public final class VoicechatStandIn implements EventRegistration, VoicechatClientApi {

    private static final UUID FRIEND = UUID.nameUUIDFromBytes("Friend".getBytes(StandardCharsets.UTF_8));

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new HashMap<>();
    private boolean inGroup;

    record Entity(UUID getId, short[] getRawAudio, boolean isWhispering, float getDistance)
            implements ClientReceiveSoundEvent.EntitySound {
    }

    record Locational(UUID getId, short[] getRawAudio, Position getPosition, float getDistance)
            implements ClientReceiveSoundEvent.LocationalSound {
    }

    record Static(UUID getId, short[] getRawAudio) implements ClientReceiveSoundEvent.StaticSound {
    }

    record Own(short[] getRawAudio, boolean isWhispering, VoicechatClientApi getVoicechat) implements ClientSoundEvent {
    }

    record At(double getX, double getY, double getZ) implements Position {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
        listeners.computeIfAbsent(eventClass, c -> new ArrayList<>()).add((Consumer<Object>) listener);
    }

    @Override
    public Object getGroup() {
        // Gives a plain string for the group, where Simple Voice Chat gives a group object.
        return inGroup ? "Group" : null;
    }

    @Override
    public double getVoiceChatDistance() {
        // Gives a fixed 48 blocks, where Simple Voice Chat gives the voice distance the server is
        // set to.
        return 48.0;
    }

    /** `voice entity [whisper]`, `voice locational`, `voice static`, `voice own [whisper]`, `voice group join|leave`. */
    public void command(String argument) {
        String[] words = argument.split(" ");
        boolean whisper = words.length > 1 && words[1].equals("whisper");
        short[] samples = new short[960];
        // Every sound carries the same 960 samples, 20 ms of a 440 Hz tone at amplitude 8000
        // sampled at 48 kHz, not voice picked up from a microphone.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 48000));
        switch (words[0]) {
            case "entity" -> deliver(ClientReceiveSoundEvent.EntitySound.class, new Entity(FRIEND, samples, whisper, 48f));
            case "locational" -> {
                double x = Minecraft.getInstance().player == null ? 0 : Minecraft.getInstance().player.getX();
                deliver(ClientReceiveSoundEvent.LocationalSound.class, new Locational(FRIEND, samples, new At(x + 3, 64, 0), 48f));
            }
            case "static" -> deliver(ClientReceiveSoundEvent.StaticSound.class, new Static(FRIEND, samples));
            case "own" -> deliver(ClientSoundEvent.class, new Own(samples, whisper, this));
            case "group" -> {
                inGroup = words.length > 1 && words[1].equals("join");
                System.out.println("[voice] " + (inGroup ? "joined a group" : "not in a group"));
            }
            default -> System.out.println("Usage: voice entity [whisper] | locational | static | own [whisper] | group join|leave");
        }
    }

    private void deliver(Class<?> type, Object event) {
        System.out.println("[voice] " + event.getClass().getSimpleName().toLowerCase() + " sound, 960 samples");
        listeners.getOrDefault(type, List.of()).forEach(l -> l.accept(event));
    }
}
