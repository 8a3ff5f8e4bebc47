/*
 * Holds the clipper settings as one lazily created shared instance: get() loads it on first use
 * from a JSON file in Fabric's config folder, falling back to defaults, and load always writes it
 * back. The public fields carry Lattice annotations that generate the screen widgets. The clamped
 * accessors and retentionTicks re-apply the ranges, because Gson fills fields from the file
 * without checking them. Times are stored in seconds and converted at 20 ticks per second.
 */
package net.prilelor.flashbackclipper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.moulberry.lattice.annotation.LatticeOption;
import com.moulberry.lattice.annotation.constraint.LatticeIntRange;
import com.moulberry.lattice.annotation.constraint.LatticeShowIf;
import com.moulberry.lattice.annotation.widget.LatticeWidgetButton;
import com.moulberry.lattice.annotation.widget.LatticeWidgetSlider;
import com.moulberry.lattice.annotation.widget.LatticeWidgetTextField;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.prilelor.flashbackclipper.compat.ClipperVoiceChat;

/**
 * User settings, shown in Flashback's config screen with Lattice and persisted to
 * {@code config/flashbackclipper.json}.
 */
public class ClipperConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first load; each later load replaces it.
     */
    private static ClipperConfig instance;

    @LatticeOption(title = "flashbackclipper.option.clip_duration", description = "flashbackclipper.option.clip_duration.description")
    @LatticeIntRange(min = 10, max = 600, clampMin = 10, clampMax = 600)
    @LatticeWidgetSlider
    public int clipDurationSeconds = 120;

    @LatticeOption(title = "flashbackclipper.option.chunk_length", description = "flashbackclipper.option.chunk_length.description")
    @LatticeIntRange(min = 5, max = 300, clampMin = 5, clampMax = 300)
    @LatticeWidgetSlider
    public int chunkLengthSeconds = 10;

    @LatticeOption(title = "flashbackclipper.option.auto_start", description = "flashbackclipper.option.auto_start.description")
    @LatticeWidgetButton
    public boolean autoStartBuffer = false;

    /**
     * Zero or below means no override, and retentionTicks then uses its computed minimum.
     */
    @LatticeOption(title = "flashbackclipper.option.retention", description = "flashbackclipper.option.retention.description")
    @LatticeIntRange(min = 0, max = 3600, clampMin = 0, clampMax = 7200)
    @LatticeWidgetSlider
    public int bufferRetentionSeconds = 0;

    @LatticeOption(title = "flashbackclipper.option.clips_folder", description = "flashbackclipper.option.clips_folder.description")
    @LatticeWidgetTextField
    public String clipsFolderName = "clips";

    /**
     * Shown in the screen only when hasSimpleVoiceChat returns true.
     */
    @LatticeOption(title = "flashbackclipper.option.record_voice_chat", description = "flashbackclipper.option.record_voice_chat.description")
    @LatticeWidgetButton
    @LatticeShowIf(function = "hasSimpleVoiceChat")
    public boolean recordVoiceChat = true;

    @LatticeOption(title = "flashbackclipper.option.toasts", description = "flashbackclipper.option.toasts.description")
    @LatticeWidgetButton
    public boolean showToasts = true;

    public boolean hasSimpleVoiceChat() {
        return ClipperVoiceChat.isSupported();
    }

    public static ClipperConfig get() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    public int clipDurationSecondsClamped() {
        // Same bounds as the slider, so a file value of 5 yields 10 and 900 yields 600.
        return Math.clamp(clipDurationSeconds, 10, 600);
    }

    public int chunkLengthSecondsClamped() {
        return Math.clamp(chunkLengthSeconds, 5, 300);
    }

    public int chunkLengthTicks() {
        // Seconds to ticks at 20 per second: the default 10 s gives 200 ticks.
        return chunkLengthSecondsClamped() * 20;
    }

    /**
     * The minimum is the configured clip length plus two chunks and ten seconds. A
     * positive setting can raise it, capped at 7200 seconds.
     */
    public int retentionTicks() {
        // With defaults this is 120 + 2*10 + 10 = 150 s, so 3000 ticks. A setting of 100 is raised
        // to 150; a setting of 9000 is capped at 7200, giving 144000 ticks.
        int minimumSeconds = clipDurationSecondsClamped() + 2 * chunkLengthSecondsClamped() + 10;
        if (bufferRetentionSeconds <= 0) {
            return minimumSeconds * 20;
        }
        return Math.max(Math.min(bufferRetentionSeconds, 7200), minimumSeconds) * 20;
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("flashbackclipper.json");
    }

    public static void load() {
        Path file = configPath();
        if (Files.exists(file)) {
            try {
                // Gson keeps initializer values for fields missing from the file, and returns null
                // for an empty file, which the check below turns into defaults.
                instance = GSON.fromJson(Files.readString(file), ClipperConfig.class);
            } catch (Exception e) {
                FlashbackclipperClient.LOGGER.error("Failed to read config, using defaults", e);
            }
        }
        if (instance == null) {
            instance = new ClipperConfig();
        }
        // Writing right after loading creates the file on first run and adds fields an older file
        // lacks; a failed write is only logged.
        save();
    }

    public static void save() {
        // Nothing to write before load has set an instance.
        if (instance == null) return;
        try {
            Files.writeString(configPath(), GSON.toJson(instance));
        } catch (Exception e) {
            FlashbackclipperClient.LOGGER.error("Failed to save config", e);
        }
    }
}
