package net.prilelor.flashbackclipper.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.moulberry.flashback.Flashback;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the pieces together:
 *
 * - a virtual recorder (ClipperBuffer) keeps a rolling window of world data
 * - keybinds + buttons in the pause menu start/stop the buffer and save clips
 * - ClipperState keeps the buffer pruned and exports clips on request
 */
public class FlashbackclipperClient implements ClientModInitializer {

	public static final Logger LOGGER = LoggerFactory.getLogger("flashbackclipper");

	private static final KeyMapping.Category KEYBIND_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("flashbackclipper", "main"));
	private static KeyMapping saveClipKey;
	private static KeyMapping toggleBufferKey;

	private static int delayedBufferStart = 0;

	// Development-self-test: set -Dflashbackclipper.autotest=1 on the dev client and
	// it buffers, saves overlapping clips and opens one as a replay by itself.
	// No-op in released jars (dev env only).
	private static final boolean AUTOTEST = FabricLoader.getInstance().isDevelopmentEnvironment()
            && "1".equals(System.getProperty("flashbackclipper.autotest"));
	private static int autotestTicks = 0;
	private static int autotestStage = 0;

	@Override
    public void onInitializeClient() {
        ClipperConfig.load();
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> ClipperConfigCategory.register());
		// Clear leftovers in the temp folder off the main thread.
		CompletableFuture.runAsync(() -> ClipExporter.deleteQuietly(getClipperTempFolder()));

		saveClipKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.flashbackclipper.save_clip",
                InputConstants.Type.KEYSYM,
                298, // F9
                KEYBIND_CATEGORY
        ));

		toggleBufferKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.flashbackclipper.toggle_buffer",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                KEYBIND_CATEGORY
        ));

		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			if (ClipperConfig.get().autoStartBuffer && !Flashback.isInReplay() && !ClipperBuffer.isRunning()) {
				// A countdown in client ticks, decremented in onStartTick only while a level is
				// loaded.
				delayedBufferStart = 20; // start about a second after joining
			}
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Cancels an auto-start still counting down, so it doesn't fire in the next world.
			delayedBufferStart = 0;
			ClipperBuffer.onDisconnect();
		});

		ClientTickEvents.START_CLIENT_TICK.register(FlashbackclipperClient::onStartTick);
		ClientTickEvents.END_CLIENT_TICK.register(ClipperBuffer::onEndClientTick);

		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			PauseMenuButtons.onScreenInit(client, screen);
			// Lattice config screens edit the live config; save it when they close.
			if (screen.getClass().getName().startsWith("com.moulberry.lattice")) {
				// Registered per screen instance, so the config is saved each time such a screen
				// closes.
				ScreenEvents.remove(screen).register(s -> ClipperConfig.save());
			}
		});
	}

	/**
	 * Temporary folder used by the clipper, inside Flashback's data directory.
	 */
	public static Path getClipperTempFolder() {
		return Flashback.getDataDirectory().resolve("clipper_temp");
	}

	private static void onStartTick(Minecraft client) {
		if (AUTOTEST) {
			runAutotest(client);
		}
		// The countdown pauses while no level is loaded. It is cancelled outright if a replay
		// opened or the buffer was already started some other way.
		if (delayedBufferStart > 0 && client.level != null) {
			if (Flashback.isInReplay() || ClipperBuffer.isRunning()) {
				delayedBufferStart = 0; // no need to start it any more
			} else if (--delayedBufferStart == 0) {
				ClipperBuffer.start();
			}
		}
		// Drains every press queued this tick. Extra presses while a clip is queued are ignored by
		// requestClip.
		while (saveClipKey.consumeClick()) {
			ClipperState.requestClip(ClipperConfig.get().clipDurationSecondsClamped());
		}
		// Each press toggles, so an even number of presses in one tick leaves the buffer as it
		// was.
		while (toggleBufferKey.consumeClick()) {
			if (ClipperBuffer.isRunning()) {
				ClipperBuffer.stop();
			} else {
				ClipperBuffer.start();
			}
		}
	}

	/**
	 * Autotest timeline (in-world seconds):
	 * - 5: buffer starts
	 * - 95: save a 30s clip
	 * - 105: save a second, overlapping 30s clip
	 * - 115: open the last saved clip as a replay
	 * - 135: report the state
	 */
	private static void runAutotest(Minecraft client) {
		if (client.level == null) {
			return;
		}
		// Counts only ticks with a level loaded. At 20 ticks per second, 1900 ticks is 95s.
		autotestTicks++;
		// Stage 5 has no case, so after the report only the tick counter keeps advancing.
		switch (autotestStage) {
			case 0 -> {
				if (autotestTicks >= 100) {
					LOGGER.info("[AUTOTEST] starting buffer at t={}s", autotestTicks / 20);
					ClipperBuffer.start();
					autotestStage = 1;
				}
			}
			case 1 -> {
				if (autotestTicks >= 1900) {
					LOGGER.info("[AUTOTEST] t=95s, {}", ClipperState.describeStatus());
					LOGGER.info("[AUTOTEST] requesting 30s clip");
					ClipperState.requestClip(30);
					autotestStage = 2;
				}
			}
			case 2 -> {
				if (autotestTicks >= 2100) {
					LOGGER.info("[AUTOTEST] requesting second 30s clip at t=105s");
					// If the first export is still running, requestClip refuses this request with
					// an error toast.
					ClipperState.requestClip(30);
					autotestStage = 3;
				}
			}
			case 3 -> {
				if (autotestTicks >= 2300) {
					Path clip = ClipExporter.getLastClipFile();
					if (clip != null) {
						LOGGER.info("[AUTOTEST] opening replay {}", clip);
						Flashback.openReplayWorld(clip);
					} else {
						LOGGER.error("[AUTOTEST] no clip was saved!");
					}
					autotestStage = 4;
				}
			}
			case 4 -> {
				if (autotestTicks >= 2700) { // ~t=135s, 20s into the replay
					LOGGER.info("[AUTOTEST] done. inReplay={} world={}", Flashback.isInReplay(), client.level == null ? "null" : client.level.dimension().identifier());
					autotestStage = 5;
				}
			}
		}
	}
}
