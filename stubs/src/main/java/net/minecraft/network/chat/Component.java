package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for Minecraft's text component: literal text, or a translation key resolved from the
 * assets/&lt;mod id&gt;/lang/en_us.json files on the class path. A missing key shows as the key, as the game does.
 */
public final class Component {

    private static Map<String, String> language;

    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        if (!translatable) return text;
        String format = language().get(text);
        if (format == null) return text;
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray();
        try {
            // Any Java format pattern works here, where the game's translations accept only %s,
            // %n$s and %%.
            return String.format(format, shown);
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language != null) return language;
        language = new HashMap<>();
        try {
            // Each loaded mod's (and the game's) assets/<id>/lang/en_us.json, from every jar or folder.
            for (String namespace : FabricLoader.getInstance().getModIds()) {
                // Only en_us is read here, and only once, where the game loads the chosen language
                // over en_us and reloads it with the resources.
                load("assets/" + namespace + "/lang/en_us.json");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't read the language files", e);
        }
        return language;
    }

    private static void load(String resource) throws Exception {
        Enumeration<URL> files = Component.class.getClassLoader().getResources(resource);
        while (files.hasMoreElements()) {
            try (InputStream in = files.nextElement().openStream()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
            }
        }
    }
}
