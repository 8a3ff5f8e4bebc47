package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Fabric Loader: the mods are the fabric.mod.json files on the class path. Simple Voice
 * Chat counts as installed only when the start sets -Dstub.voicechat=true.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private Path gameDir = Path.of("run");

    private FabricLoader() {
        try {
            for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    // A jar on the class path twice (as the agent too) holds the same mod.
                    if (mods.stream().noneMatch(m -> m.get("id").equals(mod.get("id")))) mods.add(mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        try {
            return Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public List<String> getModIds() {
        List<String> ids = new ArrayList<>(List.of("minecraft"));
        mods.forEach(mod -> ids.add(mod.get("id").getAsString()));
        if (Boolean.getBoolean("stub.voicechat")) ids.add("voicechat");
        return ids;
    }

    public boolean isModLoaded(String id) {
        return getModIds().contains(id);
    }

    /** The mixin configs that the mods name. */
    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : mods) {
            // Reads each entry as a plain config name, whereas fabric.mod.json also allows an
            // object with config and environment keys, which Fabric Loader accepts.
            if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(c -> configs.add(c.getAsString()));
        }
        return configs;
    }

    /** Creates every mod's entrypoints of the kind, in the order the mods were found. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) continue;
            for (JsonElement name : all.getAsJsonArray(key)) {
                try {
                    // Takes each entry as the name of a class with a public no-argument
                    // constructor, whereas Fabric Loader also accepts object entries and
                    // Class::member references.
                    entrypoints.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Couldn't create entrypoint " + name, e);
                }
            }
        }
        return entrypoints;
    }
}
