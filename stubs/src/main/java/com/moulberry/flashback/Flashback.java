package com.moulberry.flashback;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.record.Recorder;
import com.moulberry.lattice.LatticeConfigScreen;
import com.moulberry.lattice.element.LatticeElements;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the Flashback mod: its folders, its config (config/flashback.json when that file
 * exists), its config screen's elements, and replay viewing: a replay is open from openReplayWorld
 * until the player disconnects.
 */
public class Flashback implements ClientModInitializer {

    private static final Gson GSON = new Gson();

    /** The normal Flashback recording; the stand-in never starts one. */
    public static Recorder RECORDER = null;
    public static LatticeElements configElements;
    private static FlashbackConfig config = new FlashbackConfig();
    private static boolean inReplay;

    @Override
    public void onInitializeClient() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("flashback.json");
        try {
            if (Files.exists(file)) config = GSON.fromJson(Files.readString(file), FlashbackConfig.class);
        } catch (Exception e) {
            System.err.println("Couldn't read " + file + ", using defaults: " + e);
        }
        configElements = LatticeElements.fromAnnotations(Component.literal("Flashback"), config);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> inReplay = false);
    }

    public static boolean isInReplay() {
        return inReplay;
    }

    public static Path getDataDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("flashback");
    }

    public static Path getReplayFolder() {
        return getDataDirectory().resolve("replays");
    }

    public static FlashbackConfig getConfig() {
        return config;
    }

    public static Screen createConfigScreen(Screen parent) {
        return new LatticeConfigScreen(configElements, parent);
    }

    /** Leaves the world, reads the replay's metadata and enters the replay. */
    public static void openReplayWorld(Path replay) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.disconnect();
        try (ZipFile zip = new ZipFile(replay.toFile())) {
            var entry = zip.getEntry("metadata.json");
            if (entry == null) throw new IOException("no metadata.json");
            JsonObject json = GSON.fromJson(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8), JsonObject.class);
            FlashbackMeta meta = FlashbackMeta.fromJson(json);
            // Only metadata.json is read and the replay's chunk files are never played back here,
            // unlike Flashback, which plays the recorded replay in the world it opens.
            inReplay = true;
            System.out.println("[flashback] Opened replay " + meta.name + ": " + meta.totalTicks + " ticks in "
                    + meta.chunks.size() + " chunk(s), " + zip.size() + " file(s)");
            minecraft.join("overworld");
        } catch (IOException e) {
            System.out.println("[flashback] Couldn't open replay " + replay + ": " + e.getMessage());
        }
    }
}
