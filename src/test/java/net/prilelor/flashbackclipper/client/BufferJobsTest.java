/*
 * Drives the replay buffer through the client's commands: starting and stopping it from the pause
 * menu and the toggle key, the auto start countdown after joining, and where the clipper's buttons
 * sit beside Flashback's recording controls. One client serves every test in the class. So after
 * each test, leave disconnects, turns auto start off through the config screen, closes the screen
 * and moves Flashback's controls back to the right. The next test then begins from the same state.
 */
package net.prilelor.flashbackclipper.client;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.combo_options.RecordingControlsLocation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class BufferJobsTest {

    @BeforeAll
    static void startClient() throws Exception {
        start(Map.of());
    }

    @AfterEach
    void leave() {
        run("disconnect", "config", "set autoStartBuffer false", "close");
        Flashback.getConfig().recordingControls.controlsLocation = RecordingControlsLocation.RIGHT;
    }

    @Test
    void pauseMenuStartsTheBufferThenStopsItAndDiscardsTheFootage() {
        run("join");
        String menu = run("pause");
        // Before the buffer runs, the start button takes the row at y 92. The save button uses
        // that row once the buffer is running.
        assertTrue(menu.contains("\"Start Replay Buffer\" x=87 y=92 20x20 icon flashbackclipper:dynamic_buffer_start found"), menu);
        String started = run("click Start");
        assertTrue(started.contains("(closed Game Menu)") && started.contains("[toast] Replay Buffer: Buffer started"), started);
        Path folder = recordFolder();
        // 201 ticks pass the default 200-tick chunk. The first chunk file and the first cache file
        // appear once background writing catches up, so the test polls for them.
        run("tick 201");
        await(() -> Files.exists(folder.resolve("c0.flashback")) && Files.exists(folder.resolve("level_chunk_caches/0")));

        menu = run("pause");
        assertTrue(menu.contains("\"Save Clip (last 2m)\" x=87 y=92 20x20 icon flashbackclipper:icon_save_clip.png found"), menu);
        assertTrue(menu.contains("\"Stop Replay Buffer\" x=87 y=116 20x20 icon flashbackclipper:icon_buffer_stop.png found"), menu);
        assertTrue(run("click Stop").contains("[toast] Replay Buffer: Buffer stopped, footage discarded"));
        // The buffer stops at once, but its record folder may be deleted after the click returns,
        // hence the wait.
        assertFalse(ClipperBuffer.isRunning());
        await(() -> !Files.exists(folder));
    }

    @Test
    void toggleKeyStartsAndStopsAndEachIsRefusedWhereItCantRun() {
        // With no world joined, the key is refused.
        assertTrue(run("key key.flashbackclipper.toggle_buffer", "tick").contains("Join a world to start the buffer"));
        assertTrue(run("join", "key key.flashbackclipper.toggle_buffer", "tick").contains("[toast] Replay Buffer: Buffer started"));
        assertTrue(run("pause").contains("Stop Replay Buffer"));
        run("close");
        // A direct start while the buffer is running only reports. Running an empty command
        // collects what that call printed.
        ClipperBuffer.start();
        assertTrue(run("").contains("[toast] Replay Buffer: The buffer is already running"));
        assertTrue(run("key key.flashbackclipper.toggle_buffer", "tick").contains("Buffer stopped, footage discarded"));
        // Stopping a buffer that is already stopped is refused the same way.
        ClipperBuffer.stop();
        assertTrue(run("").contains("[toast] Replay Buffer: The buffer isn't running"));
    }

    @Test
    void autoStartStartsTwentyTicksAfterJoiningAndADisconnectCancelsIt() {
        // After 19 ticks the countdown has not finished. The 20th tick starts the buffer.
        run("config", "set autoStartBuffer true", "close", "join", "tick 19");
        assertFalse(ClipperBuffer.isRunning());
        run("tick");
        assertTrue(ClipperBuffer.isRunning());

        Path folder = recordFolder();
        // A disconnect stops the buffer, and its folder is removed afterwards.
        run("tick 250", "disconnect");
        assertFalse(ClipperBuffer.isRunning());
        await(() -> !Files.exists(folder));

        // A countdown left by the disconnect would fire in the next world even with auto start off.
        run("join", "tick 10", "disconnect", "config", "set autoStartBuffer false", "close", "join", "tick 30");
        assertFalse(ClipperBuffer.isRunning());
    }

    @Test
    void buttonsStandOppositeFlashbacksControlsInRowsAtLeast24Apart() {
        run("join", "key key.flashbackclipper.toggle_buffer", "tick");
        // With Flashback's controls on the left, the clipper's buttons move to the other side,
        // from x 87 to x 319.
        Flashback.getConfig().recordingControls.controlsLocation = RecordingControlsLocation.LEFT;
        String menu = run("pause");
        assertTrue(menu.contains("\"Save Clip (last 2m)\" x=319 y=92") && menu.contains("\"Stop Replay Buffer\" x=319 y=116"), menu);

        // Only the outermost column's rows count: here the one row of the right column, then 24 below it.
        menu = pauseScreenWithRowsAt(160);
        // Controls are still on the left, so the buttons go right of the column at x 160. Its
        // 50-wide button ends at 210, and 4 more gives 214. The rows are at y 100 and 124.
        assertTrue(menu.contains("\"Save Clip (last 2m)\" x=214 y=100") && menu.contains("\"Stop Replay Buffer\" x=214 y=124"), menu);
        // One column of three rows (the first is kept), the second too close to the first.
        Flashback.getConfig().recordingControls.controlsLocation = RecordingControlsLocation.RIGHT;
        menu = pauseScreenWithRowsAt(100);
        // Controls on the right put the 20-wide buttons left of the column at x 100: 100 - 4 - 20
        // = 76. The rows are the first row, y 40, and 24 below it, y 64.
        assertTrue(menu.contains("\"Save Clip (last 2m)\" x=76 y=40") && menu.contains("\"Stop Replay Buffer\" x=76 y=64"), menu);
    }

    /** Opens a pause screen with buttons at y 40 and 52 at x 100, and at y 100 at the given x; returns its widgets. */
    private static String pauseScreenWithRowsAt(int lastX) {
        Minecraft.getInstance().gui.setScreen(new PauseScreen() {
            @Override
            protected void init() {
                widgets.add(new Button(100, 40, 50, 20, Component.literal("A"), b -> {}));
                widgets.add(new Button(100, 52, 50, 20, Component.literal("B"), b -> {}));
                widgets.add(new Button(lastX, 100, 50, 20, Component.literal("C"), b -> {}));
            }
        });
        // Each widget prints its label, position, size and icon, which the asserts search for.
        return Minecraft.getInstance().gui.screen.widgets.toString();
    }
}
