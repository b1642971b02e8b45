package me.bloodred.chunkdeleter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthStandIn;

/** chunkdeleter optimize, against the Modrinth stand-in on this machine. */
class OptimizeTest {

    /** A plug-in that stands for an installed PerfoBooster. */
    public static class PerfoBooster extends JavaPlugin {
    }

    @TempDir
    File runFolder;

    @TempDir
    File modrinthFolder;

    private PluginServer server;

    private File downloaded() {
        return new File(runFolder, "plugins/PerfoBooster.jar");
    }

    private PluginServer start(int modrinthPort) throws IOException {
        server = new PluginServer(runFolder, "perfobooster: {api-url: 'http://127.0.0.1:" + modrinthPort
                + "/v2/project/perfobooster/version'}\n").start();
        return server;
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void downloadsPerfoBoosterFromModrinth() throws IOException {
        byte[] jar = "PerfoBooster jar".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(modrinthFolder, "PerfoBooster-1.0.jar").toPath(), jar);
        // Port 0 lets the system pick a free port, which is read back for the config.
        HttpServer modrinth = ModrinthStandIn.start(modrinthFolder, 0);
        try {
            start(modrinth.getAddress().getPort());

            server.command("chunkdeleter optimize");
            server.awaitConsole("PerfoBooster has been downloaded successfully!");
            assertArrayEquals(jar, Files.readAllBytes(downloaded().toPath()));
        } finally {
            modrinth.stop(0);
        }
    }

    @Test
    void reportsAFailedDownload() throws IOException {
        int closedPort;
        // The socket is closed at once, leaving a port nothing listens on, so the download fails.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        start(closedPort);

        server.command("chunkdeleter optimize");
        server.awaitConsole("Failed to download PerfoBooster!");
        // A failed download must leave no jar behind.
        assertFalse(downloaded().exists());
    }

    @Test
    void refusesOnOldServersAndWhenInstalled() throws IOException {
        // Port 0 is never contacted, because both optimize calls here stop before downloading.
        start(0);

        // 1.19.4 is below the 1.20.1 that the command requires.
        server.server.setBukkitVersion("1.19.4-R0.1-SNAPSHOT");
        server.command("chunkdeleter optimize");
        assertTrue(server.console().contains("PerfoBooster requires Minecraft 1.20.1 or higher!"));

        // Loading a plug-in named PerfoBooster makes optimize treat it as installed.
        server.server.loadPlugin(new PluginDescriptionFile("PerfoBooster", "1.0", PerfoBooster.class.getName()));
        server.command("chunkdeleter optimize");
        assertTrue(server.console().contains("PerfoBooster is already installed!"));
        assertFalse(server.console().contains("Downloading PerfoBooster"));
    }
}
