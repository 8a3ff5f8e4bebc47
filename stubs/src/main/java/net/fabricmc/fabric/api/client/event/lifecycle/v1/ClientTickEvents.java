package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric's client tick events, fired at the start and end of each client tick. */
public final class ClientTickEvents {

    public static final Event<StartTick> START_CLIENT_TICK =
            new Event<>(listeners -> client -> listeners.forEach(l -> l.onStartTick(client)));
    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(listeners -> client -> listeners.forEach(l -> l.onEndTick(client)));

    private ClientTickEvents() {}

    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
