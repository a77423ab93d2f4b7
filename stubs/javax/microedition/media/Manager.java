/*
 * Stand-in for JSR-135's javax.microedition.media.Manager: the host (MicroEmulator) has no MP3
 * player, and its createPlayer(String) answers null. This one, compiled ahead of the host's jars,
 * creates a FilePlayer for an MP3 file of the emulator's file system or for a stream. Only the
 * members the suite calls are here.
 */
package javax.microedition.media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.cldc.file.FileSystemFileConnection;

public final class Manager {

    private Manager() {
    }

    /**
     * A player for a "file:" locator such as "file:///c/music/song.mp3"; one to three slashes may
     * stand before the path, whose first folder is a root of the emulator's file system.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!locator.startsWith("file:")) {
            throw new MediaException("Unsupported locator " + locator);
        }
        String path = locator.substring(5);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        File file = new File(FileSystemFileConnection.getRoot(null), path);
        if (!file.isFile()) {
            throw new IOException("File not found: " + locator);
        }
        return new FilePlayer(file);
    }

    /** A player for a stream of the given type, kept in a temporary file while it lives. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        File file = File.createTempFile("player", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) > 0;) {
                out.write(buffer, 0, read);
            }
        }
        return new FilePlayer(file);
    }
}
