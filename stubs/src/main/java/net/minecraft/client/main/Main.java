package net.minecraft.client.main;

import com.moulberry.flashback.Flashback;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Stand-in for the Minecraft client's start: loads the mods through the stand-in loader, then reads
 * typed commands from standard input, one a line, and prints what a player would see. The game
 * directory is the first argument (default run). Ticks run 20 a second; -Dstub.tps=N runs N a second
 * (0: as fast as they go).
 */
public final class Main {

    private static final VoicechatStandIn VOICE = new VoicechatStandIn();
    private static Minecraft minecraft;

    private Main() {}

    public static void main(String[] args) throws IOException {
        // The game directory is the first plain argument here, where the game reads it from a
        // --gameDir option.
        start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && command(line.trim()); ) {
        }
        if (minecraft.level != null) command("disconnect");
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        System.exit(0);
    }

    public static Minecraft start(Path gameDir) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        minecraft = new Minecraft();
        // These entrypoints run from here, after the Minecraft object exists, where in a Fabric
        // client the loader runs them while that object is being made.
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        if (loader.isModLoaded("voicechat")) {
            loader.getEntrypoints("voicechat", VoicechatPlugin.class).forEach(p -> p.registerEvents(VOICE));
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);
        minecraft.runTasks();
        System.out.println("Client started, mods " + loader.getModIds() + ", game directory " + gameDir.toAbsolutePath());
        return minecraft;
    }

    /** Runs one typed command; false when it is quit. */
    public static boolean command(String line) {
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        Screen screen = minecraft.gui.screen;
        switch (parts[0]) {
            case "", "#" -> { }
            case "quit" -> {
                return false;
            }
            case "join" -> {
                if (minecraft.level != null) System.out.println("Already in a world");
                else {
                    minecraft.join("overworld");
                    System.out.println("Joined a world");
                }
            }
            case "disconnect" -> System.out.println(minecraft.disconnect() ? "Left the world" : "Not in a world");
            case "tick" -> tick(argument.isEmpty() ? 1 : Integer.parseInt(argument));
            case "wait" -> waitFor(Double.parseDouble(argument));
            case "keys" -> KeyMapping.ALL.forEach(System.out::println);
            case "key" -> KeyMapping.ALL.stream().filter(k -> k.getName().equals(argument)).findFirst().ifPresentOrElse(
                    k -> { k.click(); System.out.println("Pressed " + k.getName()); },
                    () -> System.out.println("No key mapping " + argument));
            case "pause" -> {
                if (minecraft.level == null) System.out.println("Not in a world");
                else minecraft.gui.setScreen(new PauseScreen());
            }
            case "click" -> {
                AbstractWidget widget = screen == null ? null : screen.widgets.stream()
                        .filter(w -> w.getMessage().getString().toLowerCase().contains(argument.toLowerCase())).findFirst().orElse(null);
                if (widget == null) System.out.println("No widget with " + argument);
                else {
                    System.out.println("Clicked \"" + widget.getMessage().getString() + "\"");
                    widget.onPress();
                }
            }
            case "close" -> minecraft.gui.setScreen(null);
            case "config" -> minecraft.gui.setScreen(Flashback.createConfigScreen(screen));
            case "modmenu" -> {
                for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                    Screen config = api.getModConfigScreenFactory().create(screen);
                    if (config != null) minecraft.gui.setScreen(config);
                }
            }
            case "voice" -> {
                if (FabricLoader.getInstance().isModLoaded("voicechat")) VOICE.command(argument);
                else System.out.println("Simple Voice Chat is not installed");
            }
            default -> {
                if (screen == null || !screen.command(parts[0], argument)) System.out.println("Unknown command: " + line);
            }
        }
        minecraft.runTasks();
        return true;
    }

    private static void tick(int count) {
        int tps = Integer.getInteger("stub.tps", 20);
        long start = System.nanoTime();
        for (int i = 0; i < count; i++) {
            minecraft.tick();
            long due = start + (i + 1) * 1_000_000_000L / Math.max(tps, 1);
            if (tps > 0 && due > System.nanoTime()) sleep((due - System.nanoTime()) / 1_000_000);
        }
        System.out.println("(" + count + " tick(s) passed)");
    }

    /** Lets background work run, with the client's tasks, while no tick passes. */
    private static void waitFor(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            minecraft.runTasks();
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
