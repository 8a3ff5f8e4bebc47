package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for Minecraft's FileUtil: finds a file name in a folder that no file uses yet. */
public final class FileUtil {

    private FileUtil() {}

    public static String findAvailableName(Path folder, String name, String extension) throws IOException {
        if (name.isBlank() || name.matches(".*[/\\\\:*?\"<>|].*")) throw new IOException("Invalid file name: " + name);
        String candidate = name + extension;
        for (int i = 1; Files.exists(folder.resolve(candidate)); i++) {
            candidate = name + " (" + i + ")" + extension;
        }
        return candidate;
    }
}
