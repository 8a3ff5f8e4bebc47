package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Stand-in for the Minecraft client: the player and level of the world it is in, the GUI, and the
 * tasks queued for the client thread, which run at each tick and between typed commands.
 */
public class Minecraft {

    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Gui gui = new Gui(this);
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread = Thread.currentThread();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues the task for the client thread. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task now on the client thread, else queues it for that thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** One client tick: queued tasks, then the tick events around the world's tick. */
    public void tick() {
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (player != null) player.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Enters a world (a singleplayer one, or a replay's). */
    public void join(String dimension) {
        player = new LocalPlayer();
        level = new ClientLevel(dimension);
        gui.setScreen(null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, this);
    }

    /** Leaves the world; returns false when there was none. */
    public boolean disconnect() {
        if (level == null) return false;
        gui.setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, this);
        player = null;
        level = null;
        return true;
    }

    /** Stand-in for the game window: only the GUI scale is read. */
    public static final class Window {
        public int getGuiScale() {
            return 2;
        }
    }
}
