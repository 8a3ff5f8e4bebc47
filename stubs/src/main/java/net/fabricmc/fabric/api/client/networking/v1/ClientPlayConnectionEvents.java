package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for Fabric's connection events, fired on joining and leaving a world. The stand-in client
 * has no network connection, so the handler and sender are passed as null.
 */
public final class ClientPlayConnectionEvents {

    public static final Event<Join> JOIN =
            new Event<>(listeners -> (handler, sender, client) -> listeners.forEach(l -> l.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(listeners -> (handler, client) -> listeners.forEach(l -> l.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() {}

    public interface Join {
        void onPlayReady(Object handler, Object sender, Minecraft client);
    }

    public interface Disconnect {
        void onPlayDisconnect(Object handler, Minecraft client);
    }
}
