package me.bloodred.chunkdeleter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.bloodred.chunkdeleter.commands.ChunkDeleterCommand;
import me.bloodred.chunkdeleter.registrar.LegacyCommand;

import org.bukkit.command.CommandMap;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The info and debug subcommands, replies to the player who asks, and the legacy registrar's routing. */
class CommandRoutingTest {

    @TempDir
    File runFolder;

    private PluginServer server;

    @BeforeEach
    void start() throws IOException {
        server = new PluginServer(runFolder, null).start();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void infoShowsThePlugin() {
        server.command("chunkdeleter info");

        assertTrue(server.console().contains("Plugin: ChunkDeleter"));
        assertTrue(server.console().contains("Version: 1.0.0"));
        assertTrue(server.console().contains("Author: BloodRed"));
        assertTrue(server.console().contains("Status: Enabled"));
    }

    @Test
    void debugTogglesAndSavesDebugMode() throws IOException {
        server.command("chunkdeleter debug");

        assertTrue(server.console().contains("Debug mode enabled"));
        assertTrue(server.readFile("config.yml").contains("debug: true"));
    }

    @Test
    void debugChunkShowsThePlayersChunk() {
        // 3 * 16 + 8 = 56 and 4 * 16 + 8 = 72 place the player in the middle of chunk 3,4.
        StandInPlayer admin = server.server.addPlayer("Admin", 3 * 16 + 8, 4 * 16 + 8, "chunkdeleter.admin");

        server.command(admin, "chunkdeleter debug chunk");

        assertTrue(admin.getMessages().contains("[ChunkDeleter] Current chunk: 3,4"), admin.getMessages().toString());
        assertTrue(admin.getMessages().contains("[ChunkDeleter] World: world"));
        assertTrue(admin.getMessages().contains("[ChunkDeleter] Last accessed: 0 minutes ago"));
    }

    @Test
    void answersThePlayerWhoAsks() {
        // Without chunkdeleter.stats, as the last test shows, stats would refuse this player.
        StandInPlayer admin = server.server.addPlayer("Admin", 0, 0, "chunkdeleter.admin", "chunkdeleter.stats", "chunkdeleter.logs");

        server.command(admin, "chunkdeleter help");
        server.command(admin, "chunkdeleter stats");
        server.command(admin, "chunkdeleter info");
        server.command(admin, "chunkdeleter logs");

        assertTrue(admin.getMessages().contains("/chunkdeleter clean - Manually trigger chunk cleanup"), admin.getMessages().toString());
        assertTrue(admin.getMessages().contains("Total tracked chunks: 0"));
        assertTrue(admin.getMessages().contains("Plugin: ChunkDeleter"));
        assertTrue(admin.getMessages().contains("File exists: Yes"));
        // Replies go to the player who asked, so the help header never reaches the console.
        assertFalse(server.console().contains("Command Help"));
    }

    @Test
    void legacyCommandRoutesChecksPermissionsAndCompletes() {
        // Registers the legacy commands on the server's command map, which the dispatches below
        // use directly.
        new LegacyCommand(server.plugin, new ChunkDeleterCommand(server.plugin)).registerCommands();
        CommandMap commandMap = server.server.getCommandMap();
        StandInPlayer admin = server.server.addPlayer("Admin", 0, 0, "chunkdeleter.admin");

        // cd, chunkdel and chunkdeleter all reach the same executor; the console is allowed every
        // subcommand, while admin lacks chunkdeleter.stats.
        server.server.callOnMain(() -> commandMap.dispatch(server.server.getConsoleSender(), "cd stats"));
        server.server.callOnMain(() -> commandMap.dispatch(admin, "cd stats"));
        server.server.callOnMain(() -> commandMap.dispatch(server.server.getConsoleSender(), "chunkdel info"));
        server.server.callOnMain(() -> commandMap.dispatch(server.server.getConsoleSender(), "chunkdeleter debug"));

        assertTrue(server.console().contains("Total tracked chunks: 0"));
        assertTrue(server.console().contains("Plugin: ChunkDeleter"));
        assertTrue(server.console().contains("Debug mode enabled"));
        // Admin gets only the permission message and no statistics.
        assertEquals(List.of("[ChunkDeleter] You don't have permission to view statistics!"), admin.getMessages());
        // Completions for t leave out toggle for admin but include it for the console, so they are
        // filtered by the sender's permissions.
        List<String> completions = commandMap.getCommand("cd").tabComplete(admin, "cd", new String[]{"t"});
        assertFalse(completions.contains("toggle"));
        completions = commandMap.getCommand("cd").tabComplete(server.server.getConsoleSender(), "cd", new String[]{"t"});
        assertTrue(completions.contains("toggle"));
    }
}
