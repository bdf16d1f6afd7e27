/*
 * Test helper: one stand-in server in a temporary folder, with the freshly built plugin jar in its
 * plugins folder, driven by console lines as a user would drive it.
 */
package net.beltaza.coinflip;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import standin.StandInServer;

final class Host implements AutoCloseable {
    private final Path folder;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInServer server;
    private int seen;

    Host(Path folder) {
        this(folder, true, true);
    }

    Host(Path folder, boolean economy, boolean placeholderApi) {
        this.folder = folder;
        try {
            Files.createDirectories(folder.resolve("plugins"));
            Files.copy(Path.of(System.getProperty("plugin.jar")), folder.resolve("plugins/SKCoinflip.jar"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = new StandInServer(folder.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8),
                economy, placeholderApi);
        server.start();
    }

    /** Runs the console lines; what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        synchronized (printed) {
            String all = printed.toString(StandardCharsets.UTF_8);
            String news = all.substring(seen);
            seen = all.length();
            return news;
        }
    }

    /** A file of the plugin folder. */
    Path file(String path) {
        return file(folder, path);
    }

    static Path file(Path folder, String path) {
        return folder.resolve("plugins/SKCoinflip/" + path);
    }

    /** Writes a file of the plugin folder, as an owner would before the start. */
    static void write(Path folder, String path, String text) throws IOException {
        Files.createDirectories(file(folder, path).getParent());
        Files.writeString(file(folder, path), text);
    }

    String read(String path) throws IOException {
        return Files.readString(file(path));
    }

    void edit(String path, String from, String to) throws IOException {
        String text = read(path);
        assertTrue(text.contains(from), from);
        Files.writeString(file(path), text.replace(from, to));
    }

    /** The file once it holds {@code expected}: saves run on the plugin's own thread. */
    String await(String path, String expected) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.isRegularFile(file(path)) && read(path).contains(expected)) {
                return read(path);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(path + " never held " + expected);
    }

    @Override
    public void close() {
        server.stop();
    }
}
