package me.bloodred.chunkdeleter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import me.bloodred.chunkdeleter.commands.ChunkDeleterCommand;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.generator.structure.GeneratedStructure;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** The plug-in's jobs, run on the stand-in server through its console as an admin would. */
class ChunkDeleterTest {

    /**
     * A wait of 0 minutes makes every tracked chunk old enough, and immediate deletion skips the
     * marking step, so a single clean can delete any unprotected chunk.
     */
    private static final String DELETE_OLD_AT_ONCE = "cleanup: {time-before-deletion: 0, immediate-deletion: true}\n";

    @TempDir
    File runFolder;

    private PluginServer server;

    private PluginServer start(String configYaml) throws IOException {
        server = new PluginServer(runFolder, configYaml).start();
        return server;
    }

    @AfterEach
    void stop() {
        // The field is null when a test has already closed its server, so that server is not
        // stopped twice.
        if (server != null) {
            server.close();
        }
    }

    @Test
    void enablesWithDefaultsAndDisables() throws IOException {
        // With null no config.yml is written, so the plug-in saves its default one, which the next
        // check reads for the default wait of 10080 minutes.
        start(null);

        assertTrue(server.readFile("config.yml").contains("time-before-deletion: 10080"));
        assertTrue(new File(server.dataFolder, "chunks.db").isFile());
        assertTrue(server.console().contains("ChunkDeleter v1.0.0 has been enabled!"));
        server.command("chunkdeleter stats");
        assertTrue(server.console().contains("Total tracked chunks: 0"));

        // The field is cleared before closing so the @AfterEach hook skips it, while stopped still
        // gives the console output and the log written while disabling.
        PluginServer stopped = server;
        server = null;
        stopped.close();
        assertTrue(stopped.console().contains("ChunkDeleter has been disabled!"));
        assertTrue(stopped.readFile("chunkdeleter.log").contains("ChunkDeleter v1.0.0 disabled"));
    }

    @Test
    void tracksLoadedChunks() throws IOException {
        start(null);
        server.load(5, 5);

        server.command("chunkdeleter stats");
        assertTrue(server.console().contains("Total tracked chunks: 1"));

        // Chunks loaded together are recorded by several async workers at once
        server.loadTogether(200);
        // Each chunk 20 + i,-i has chunk_x + chunk_z = 20, so this counts exactly the 200 chunks
        // loaded together; chunk 5,5 sums to 10 and is left out.
        PluginServer.await(() -> server.rows("chunk_x + chunk_z = 20") == 200);
        // 200 rows plus the one for 5,5; a duplicate row from concurrent recording would make the
        // total larger.
        assertEquals(201, server.rows("1 = 1"));
    }

    @Test
    void cleanDeletesAnOldChunkAtOnce() throws IOException {
        start(DELETE_OLD_AT_ONCE);
        server.load(20, 20);

        server.command("chunkdeleter clean");
        // Waits for both the unload and the removal of the row before the log line is checked, and
        // that line gives the reason Automatic cleanup even for a clean command.
        server.awaitDeleted(20, 20);
        server.awaitConsole("Chunk cleanup finished! Deleted 1 chunks.");
        assertTrue(server.readFile("chunkdeleter.log").contains("Deleted chunk 20,20 in world (Automatic cleanup)"));
    }

    @Test
    void forgetsChunksOfWorldsThatAreGone() throws IOException {
        start(null);
        // Rows an earlier run left for a world the server no longer has, removed by several async workers at once
        server.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 100) "
                + "INSERT INTO chunk_data (world_name, chunk_x, chunk_z, last_accessed) SELECT 'gone', i, i, 0 FROM n");

        server.command("chunkdeleter clean");
        // Nothing else was loaded, so an empty table means all 100 rows for the world named gone
        // were removed.
        PluginServer.await(() -> server.rows("1 = 1") == 0);
    }

    @Test
    void cleanupTaskDeletesAndReportsStatisticsByItself() throws IOException {
        server = new PluginServer(runFolder, "cleanup: {time-before-deletion: 0, immediate-deletion: true, interval: 1}\n"
                + "logging: {statistics-interval: 1}\n");
        // Set before start; where a timer counts ticks, as on SchedulerUtils' non-Folia path, 1
        // minute is 60000 / 50 = 1200 ticks, which at 1 ms each ends well inside the 10-second
        // wait.
        server.server.setTickMillis(1);
        server.start();
        // Loaded without load(), which waits for the chunk's row, because the running cleanup task
        // may delete that row before the wait sees it.
        server.server.callOnMain(() -> server.world().getChunkAt(20, 20));

        server.awaitDeleted(20, 20);
        server.awaitConsole("Session Statistics - Scanned: ");
        assertTrue(server.console().contains("Chunk Statistics - Total: "));
        String log = server.readFile("chunkdeleter.log");
        assertTrue(log.contains("Deleted chunk 20,20 in world (Automatic cleanup)"));
        assertTrue(log.contains("Chunk Statistics - Total: ") && log.contains("Session Statistics - Scanned: "));
    }

    @Test
    void cleanMarksFirstAndDeletesAfterTheGracePeriod() throws IOException {
        start("cleanup: {time-before-deletion: 0, immediate-deletion: false, grace-period: 1}\n");
        server.load(20, 20);

        server.command("chunkdeleter clean");
        // A grace period of 1 minute makes this clean only mark the chunk, so it stays loaded.
        PluginServer.await(() -> server.rows("marked_for_deletion = 1") == 1);
        assertTrue(server.world().isChunkLoaded(20, 20));

        // writeConfig replaces config.yml whole; after reload the grace period is 0, so the next
        // clean deletes the chunk already marked.
        server.writeConfig("cleanup: {time-before-deletion: 0, immediate-deletion: false, grace-period: 0}\n");
        server.command("chunkdeleter reload");
        server.command("chunkdeleter clean");
        server.awaitDeleted(20, 20);
    }

    @Test
    void protectionsSpareTheirChunks() throws IOException {
        start(DELETE_OLD_AT_ONCE + "protection: {spawn-radius: 2, player-radius: 1}\n");
        // 30 * 16 = 480 blocks puts Steve in chunk 30,30, so chunk 31,31 lies within the player
        // radius of 1.
        server.server.addPlayer("Steve", 30 * 16, 30 * 16);
        Entity guest = () -> null;
        server.load(1, 1);
        server.load(31, 31);
        server.load(40, 40).addTileEntity(new BlockState() { });
        server.load(50, 50).addStructure(new GeneratedStructure() { });
        server.load(55, 55).addEntity(guest);
        server.load(60, 60);

        server.command("chunkdeleter clean");
        server.awaitDeleted(60, 60);
        // Six chunks are processed and one is deleted, which leaves five spared, yet only four are
        // counted as protected.
        server.awaitConsole("Processed 6, Deleted 1, Protected 4 chunks");
        assertTrue(server.isTracked(1, 1), "near spawn");
        assertTrue(server.isTracked(31, 31), "near a player");
        assertTrue(server.isTracked(40, 40), "holds a tile entity");
        assertTrue(server.isTracked(50, 50), "holds a structure");
        assertTrue(server.isTracked(55, 55), "holds an entity");
    }

    @Test
    void skipsChunksOfDisabledWorlds() throws IOException {
        // The test world is named world, so listing it turns cleanup off there; with debug on, the
        // test waits for the cycle-completed line, then checks that the chunk was kept.
        start(DELETE_OLD_AT_ONCE + "worlds: {disabled-worlds: [world]}\nlogging: {debug: true}\n");
        server.load(20, 20);

        server.command("chunkdeleter clean");
        server.awaitConsole("Chunk cleanup cycle completed");
        assertTrue(server.isTracked(20, 20));
    }

    @Test
    void deletesAtMostMaxChunksPerCycle() throws IOException {
        start("cleanup: {time-before-deletion: 0, immediate-deletion: true, max-chunks-per-cycle: 2}\n");
        server.load(20, 20);
        server.load(21, 21);
        server.load(22, 22);

        server.command("chunkdeleter clean");
        // Three old chunks with a limit of 2 per cycle: one clean deletes two and leaves one row.
        PluginServer.await(() -> server.rows("1 = 1") == 1);
        server.awaitConsole("Processed 2, Deleted 2, Protected 0 chunks");
    }

    @Test
    void refusesToCleanWhileDeletionIsDisabled() throws IOException {
        start(DELETE_OLD_AT_ONCE + "enabled: false\n");
        server.load(20, 20);

        server.command("chunkdeleter clean");
        assertTrue(server.console().contains("Chunk deletion is currently disabled!"));
        assertFalse(server.console().contains("Starting manual chunk cleanup"));
    }

    @Test
    void togglePersistsEnabled() throws IOException {
        start(null);

        server.command("chunkdeleter toggle");
        assertTrue(server.console().contains("Chunk deletion has been disabled!"));
        assertTrue(server.readFile("config.yml").contains("enabled: false"));

        server.command("chunkdeleter toggle");
        assertTrue(server.console().contains("Chunk deletion has been enabled!"));
        assertTrue(server.readFile("config.yml").contains("enabled: true"));
    }

    @Test
    void reloadRereadsConfig() throws IOException {
        start(null);
        // The new value on disk only takes effect after reload, as the stats line then shows.
        server.writeConfig("cleanup: {max-chunks-per-cycle: 7}\n");

        server.command("chunkdeleter reload");
        assertTrue(server.console().contains("Plugin configuration reloaded successfully!"));
        server.command("chunkdeleter stats");
        assertTrue(server.console().contains("Max chunks per cycle: 7"));
    }

    @Test
    void helpListsTheCommands() throws IOException {
        start(null);

        server.command("chunkdeleter help");
        assertTrue(server.console().contains("/chunkdeleter clean - Manually trigger chunk cleanup"));
        assertTrue(server.console().contains("/chunkdeleter logs - View log file information"));
    }

    @Test
    void logsShowsTheLogFile() throws IOException {
        start(null);

        // cd works as an alias of chunkdeleter.
        server.command("cd logs");
        File log = new File(server.dataFolder, "chunkdeleter.log");
        assertTrue(server.console().contains("Log file path: " + log.getAbsolutePath()));
        assertTrue(server.console().contains("File exists: Yes"));

        // Only console output after this length is searched, so the line must come from the direct
        // onCommand call, which runs on the main thread with a null Command.
        int shown = server.console().length();
        server.server.callOnMain(() -> new ChunkDeleterCommand(server.plugin).onCommand(server.server.getConsoleSender(), null, "cd", new String[]{"logs"}));
        assertTrue(server.console().substring(shown).contains("Log file path: "));
    }

    @Test
    void refusesPlayersWithoutPermission() throws IOException {
        start(null);
        StandInPlayer guest = server.server.addPlayer("Guest", 0, 0);
        StandInPlayer admin = server.server.addPlayer("Admin", 0, 0, "chunkdeleter.admin");

        server.command(guest, "chunkdeleter stats");
        server.command(admin, "chunkdeleter stats");
        // Neither player has chunkdeleter.stats, so both are told the command is unknown, even the
        // holder of chunkdeleter.admin, and no statistics reach the console.
        assertTrue(guest.getMessages().get(0).startsWith("Unknown or incomplete command"));
        assertTrue(admin.getMessages().get(0).startsWith("Unknown or incomplete command"));
        assertFalse(server.console().contains("Chunk Statistics"));
    }
}
