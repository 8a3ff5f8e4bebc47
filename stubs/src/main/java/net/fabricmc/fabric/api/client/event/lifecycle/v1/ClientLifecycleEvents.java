/*
 * Unlike Fabric's class, lacks the CLIENT_STOPPING event.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Stand-in for Fabric's client lifecycle events. */
public final class ClientLifecycleEvents {

    public static final Event<ClientStarted> CLIENT_STARTED =
            new Event<>(listeners -> client -> listeners.forEach(l -> l.onClientStarted(client)));

    private ClientLifecycleEvents() {}

    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }
}
