package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Stand-in for Fabric's screen events: after a screen's widgets are made, and a screen's own remove event. */
public final class ScreenEvents {

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) ->
            listeners.forEach(l -> l.afterInit(client, screen, width, height)));

    private static final Map<Screen, Event<Remove>> REMOVE = new WeakHashMap<>();

    private ScreenEvents() {}

    public static Event<Remove> remove(Screen screen) {
        return REMOVE.computeIfAbsent(screen, s -> new Event<>(listeners -> closed -> listeners.forEach(l -> l.onRemove(closed))));
    }

    /** Called by the client when the screen closes. */
    public static void removed(Screen screen) {
        Event<Remove> event = REMOVE.remove(screen);
        if (event != null) event.invoker().onRemove(screen);
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface Remove {
        void onRemove(Screen screen);
    }
}
