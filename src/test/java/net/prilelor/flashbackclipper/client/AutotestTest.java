/*
 * Runs the development self-test from start to finish. With the development and autotest
 * properties set, starting the client and ticking makes it start the buffer, save clips and open
 * the last clip as a replay.
 */
package net.prilelor.flashbackclipper.client;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static net.prilelor.flashbackclipper.client.StandInClient.*;
import static org.junit.jupiter.api.Assertions.*;

class AutotestTest {

    @Test
    void theDevelopmentSelfTestBuffersSavesClipsAndOpensTheLastAsAReplay() throws Exception {
        System.setProperty("fabric.development", "true");
        System.setProperty("flashbackclipper.autotest", "1");
        start(Map.of());
        assertTrue(run("join", "tick 1950").contains("[AUTOTEST] t=95s, Replay buffer: running"));
        awaitPrinted("[toast] Clip saved");
        String second = run("tick 200");
        // The second save may be refused while the first is still writing, or it may go through.
        // Either outcome passes.
        assertTrue(second.contains("Already saving a clip") || awaitPrinted("[toast] Clip saved").contains("Clip saved"), second);
        String end = run("tick 600");
        assertTrue(end.contains("[flashback] Opened replay Clip ") && end.contains("[AUTOTEST] done. inReplay=true"), end);
    }
}
