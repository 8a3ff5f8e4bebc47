package com.moulberry.flashback.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Stand-in for Flashback's replay exporter: zips a recording folder into a replay file. */
public final class ReplayExporter {

    private ReplayExporter() {}

    public static void export(Path recordFolder, Path replayFile, String name) {
        try (OutputStream out = Files.newOutputStream(replayFile); ZipOutputStream zip = new ZipOutputStream(out);
             var walk = Files.walk(recordFolder)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                zip.putNextEntry(new ZipEntry(recordFolder.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        } catch (IOException e) {
            System.err.println("Failed to export replay " + name + ": " + e);
            try {
                Files.deleteIfExists(replayFile);
            } catch (IOException ignored) {
            }
        }
    }
}
