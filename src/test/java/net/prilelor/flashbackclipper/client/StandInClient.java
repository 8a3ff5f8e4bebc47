package net.prilelor.flashbackclipper.client;

import com.google.gson.JsonParser;
import com.moulberry.flashback.record.FlashbackMeta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;
import net.prilelor.flashbackclipper.mixin.AsyncReplaySaverAccessor;
import net.prilelor.flashbackclipper.mixin.RecorderAccessor;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: starts the stand-in client once in this JVM (each test class has its own) in a new
 * game directory, and runs typed commands, returning what they printed (standard output and log).
 */
final class StandInClient {

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    static Path gameDir;

    private StandInClient() {}

    /** Starts the client once, after writing the given files (paths relative to the game directory). */
    static String start(Map<String, String> files) throws IOException {
        gameDir = Files.createTempDirectory("clipper");
        for (var file : files.entrySet()) {
            Files.createDirectories(gameDir.resolve(file.getKey()).getParent());
            Files.writeString(gameDir.resolve(file.getKey()), file.getValue());
        }
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        int from = PRINTED.size();
        Main.start(gameDir);
        return PRINTED.toString().substring(from);
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            // Whole writes under one lock, so a line logged on another thread is not interleaved.
            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (PRINTED) {
                    PRINTED.write(b, off, len);
                    original.write(b, off, len);
                }
            }
        }, true);
    }

    static String run(String... commands) {
        int from = PRINTED.size();
        for (String command : commands) Main.command(command);
        return PRINTED.toString().substring(from);
    }

    /** Lets background work and the client's tasks run until the condition holds (10 s at most). */
    static String await(BooleanSupplier condition) {
        int from = PRINTED.size();
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Main.command("wait 0.05");
        assertTrue(condition.getAsBoolean(), "timed out");
        return PRINTED.toString().substring(from);
    }

    static String awaitPrinted(String text) {
        int from = PRINTED.size();
        await(() -> PRINTED.toString().substring(from).contains(text));
        return PRINTED.toString().substring(from);
    }

    static Map<String, byte[]> unzip(Path zip) throws IOException {
        Map<String, byte[]> files = new java.util.TreeMap<>();
        try (var in = new java.util.zip.ZipInputStream(Files.newInputStream(zip))) {
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) files.put(entry.getName(), in.readAllBytes());
        }
        return files;
    }

    /** The metadata of an unzipped clip. */
    static FlashbackMeta meta(Map<String, byte[]> clip) {
        return FlashbackMeta.fromJson(JsonParser.parseString(new String(clip.get("metadata.json"))).getAsJsonObject());
    }

    /** The ticks a chunk holds, as the scanner counts them when asked to trim more than there are. */
    static int ticksIn(byte[] chunk) {
        try {
            ChunkFileScanner.trimChunkStart(chunk, Integer.MAX_VALUE);
        } catch (IOException e) {
            return Integer.parseInt(e.getMessage().replaceAll("Chunk contains only (\\d+) ticks.*", "$1"));
        }
        throw new AssertionError("no tick count");
    }

    static Path recordFolder() {
        var saver = ((RecorderAccessor) ClipperBuffer.getRecorder()).flashbackclipper$getAsyncReplaySaver();
        return ((AsyncReplaySaverAccessor) saver).flashbackclipper$getRecordFolder();
    }
}
