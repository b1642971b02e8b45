package me.bloodred.chunkdeleter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.bukkit.command.CommandSender;

import standin.StandInChunk;
import standin.StandInServer;
import standin.StandInWorld;

/** ChunkDeleter enabled on the stand-in server in a fresh run folder, its config.yml holding the overrides given. */
final class PluginServer implements AutoCloseable {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    final StandInServer server;
    final File dataFolder;
    ChunkDeleter plugin;

    PluginServer(File runFolder, String configYaml) throws IOException {
        dataFolder = new File(runFolder, "plugins/ChunkDeleter");
        // With no YAML, no config.yml is written and the plug-in creates its defaults.
        if (configYaml != null) {
            writeConfig(configYaml);
        }
        // Autoflush makes each line visible to console() as soon as it is printed.
        server = new StandInServer(runFolder, new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    PluginServer start() throws IOException {
        plugin = (ChunkDeleter) server.start();
        return this;
    }

    void writeConfig(String yaml) throws IOException {
        // Called before the server starts, when plugins/ChunkDeleter does not exist yet.
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), yaml);
    }

    String readFile(String name) throws IOException {
        return Files.readString(new File(dataFolder, name).toPath());
    }

    StandInWorld world() {
        return server.getWorld("world");
    }

    String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    /** Types the line on the server console. */
    void command(String line) {
        command(server.getConsoleSender(), line);
    }

    void command(CommandSender sender, String line) {
        server.callOnMain(() -> server.dispatchCommand(sender, line));
    }

    /** Loads the chunk, as a player walking there would, and waits until its access is recorded. */
    StandInChunk load(int x, int z) {
        StandInChunk chunk = server.callOnMain(() -> world().getChunkAt(x, z));
        // Access recording happens after the load returns, so this waits for exactly one row for
        // the chunk.
        await(() -> rowsAt(x, z) == 1);
        return chunk;
    }

    /** Loads the chunks 20 + i,-i for i = 1..count in one server tick, so their accesses are recorded together. */
    void loadTogether(int count) {
        server.callOnMain(() -> {
            // For count 3 this loads 21,-1, 22,-2 and 23,-3.
            IntStream.rangeClosed(1, count).forEach(i -> world().getChunkAt(20 + i, -i));
            return null;
        });
    }

    /** Waits until the chunk is unloaded and its row is gone. */
    void awaitDeleted(int x, int z) {
        await(() -> !world().isChunkLoaded(x, z) && rowsAt(x, z) == 0);
    }

    boolean isTracked(int x, int z) {
        // Tracked means the chunk is loaded and has exactly one row.
        return world().isChunkLoaded(x, z) && rowsAt(x, z) == 1;
    }

    void awaitConsole(String text) {
        await(() -> console().contains(text));
    }

    private int rowsAt(int x, int z) {
        return rows("chunk_x = " + x + " AND chunk_z = " + z);
    }

    int rows(String condition) {
        return sql("SELECT COUNT(*) FROM chunk_data WHERE " + condition);
    }

    /** Runs the SQL on the plug-in's database: a query's first value, or the count of rows an update changed. */
    int sql(String sql) {
        // The database name comes from the plug-in's config and is resolved against the data
        // folder; each call opens its own connection.
        File database = new File(dataFolder, plugin.getConfigManager().getSqliteFile());
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             Statement statement = connection.createStatement()) {
            return statement.execute(sql) ? statement.getResultSet().getInt(1) : statement.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls every 20 ms for up to 10 s; because it sleeps before each check, the condition is
     * tested at least once even if the deadline has already passed.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait silently.
                throw new IllegalStateException(e);
            }
            if (condition.getAsBoolean()) {
                return;
            }
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("Condition not met within 10 seconds");
    }

    @Override
    public void close() {
        server.stop();
    }
}
