/*
 * Tracks when each chunk was last accessed, in a SQLite table keyed by world name and chunk
 * coordinates, with an in-memory map holding recent access times. Recording an access updates the
 * map at once and writes the row on an async task; lookups check the map before querying. A
 * deletion workflow runs through the table: getOldChunks finds unmarked chunks idle past an age,
 * markChunkForDeletion flags one with a timestamp, getMarkedChunks returns flagged chunks past a
 * grace period, and removeChunkData drops a row. initialize must succeed first, because the other
 * methods use the connection and statements it creates; shutdown closes them.
 */
package me.bloodred.chunkdeleter.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.bloodred.chunkdeleter.ChunkDeleter;
import me.bloodred.chunkdeleter.utils.MessageUtils;

import org.bukkit.Chunk;
import org.bukkit.World;

/**
 * Database manager for chunk access tracking using SQLite with WAL mode
 */
public class ChunkDataManager {
    
    private final ChunkDeleter plugin;
    /**
     * Single connection shared by every method and async task; it stays null until initialize
     * opens it.
     */
    private Connection connection;
    /**
     * Maps keys built by getCacheKey to access times in epoch milliseconds. It is concurrent so
     * callers on different threads can read and write it, and entries leave only through
     * removeChunkData, so it keeps one entry per distinct chunk recorded or looked up.
     */
    private final Map<String, Long> chunkCache = new ConcurrentHashMap<>();
    private final String tableName = "chunk_data";
    
    // Prepared statements for performance
    private PreparedStatement insertStmt;
    /**
     * Each reused statement holds its bound parameters on the statement object, so code that binds
     * and runs one locks on that statement; without the lock two tasks could overwrite each
     * other's parameters before execution.
     */
    private PreparedStatement updateStmt;
    private PreparedStatement selectStmt;
    private PreparedStatement deleteStmt;
    private PreparedStatement selectOldChunksStmt;
    private PreparedStatement deleteOldChunksStmt;
    
    /**
     * Only stores the plugin; no database work happens until initialize is called.
     */
    public ChunkDataManager(ChunkDeleter plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Initialize the database connection and create tables
     */
    public boolean initialize() {
        try {
            // Ensure data folder exists
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            
            // Create SQLite connection
            String dbPath = new File(plugin.getDataFolder(), plugin.getConfigManager().getSqliteFile()).getAbsolutePath();
            // The file name comes from the config and is resolved under the plugin's data folder;
            // the SQLite driver creates the file if it is absent.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            
            // Enable WAL mode
            try (Statement stmt = connection.createStatement()) {
                // WAL lets readers proceed while a write is in progress, and synchronous=NORMAL
                // cuts syncs to disk; in WAL mode a crash can lose the latest commits but leaves
                // the database consistent.
                stmt.execute("PRAGMA journal_mode=WAL;");
                stmt.execute("PRAGMA synchronous=NORMAL;");
            }
            
            // Create tables
            createTable();
            
            // Prepare statements
            prepareStatements();
            
            MessageUtils.sendConsoleMessage("<green>Database initialized successfully!");
            return true;
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize database!", e);
            return false;
        }
    }
    
    private void createTable() throws SQLException {
        // Times are stored as epoch milliseconds and marked_for_deletion as 0 or 1; the UNIQUE
        // constraint on world and coordinates is what lets the insert statement below act as an
        // upsert.
        String sql = "CREATE TABLE IF NOT EXISTS chunk_data (id INTEGER PRIMARY KEY AUTOINCREMENT, world_name TEXT NOT NULL, chunk_x INTEGER NOT NULL, chunk_z INTEGER NOT NULL, last_accessed INTEGER NOT NULL, marked_for_deletion INTEGER DEFAULT 0, marked_time INTEGER DEFAULT 0, UNIQUE(world_name, chunk_x, chunk_z));";
        
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
            
            // Create indexes for performance
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_last_accessed ON chunk_data (last_accessed);");
            // The last_accessed index serves the age range filters in getOldChunks and
            // getStatistics; the world and coordinate index serves single-chunk lookups.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_world_chunk ON chunk_data (world_name, chunk_x, chunk_z);");
        }
    }
    
    private void prepareStatements() throws SQLException {
        // On a conflict with the UNIQUE key, SQLite deletes the existing row and inserts a new
        // one, so recording an access also resets marked_for_deletion and marked_time to 0, which
        // cancels any pending deletion mark.
        insertStmt = connection.prepareStatement(
            "INSERT OR REPLACE INTO chunk_data (world_name, chunk_x, chunk_z, last_accessed, marked_for_deletion, marked_time) VALUES (?, ?, ?, ?, 0, 0)"
        );
        
        updateStmt = connection.prepareStatement(
            "UPDATE chunk_data SET last_accessed = ?, marked_for_deletion = 0, marked_time = 0 WHERE world_name = ? AND chunk_x = ? AND chunk_z = ?"
        );
        
        selectStmt = connection.prepareStatement(
            "SELECT last_accessed, marked_for_deletion, marked_time FROM chunk_data WHERE world_name = ? AND chunk_x = ? AND chunk_z = ?"
        );
        
        deleteStmt = connection.prepareStatement(
            "DELETE FROM chunk_data WHERE world_name = ? AND chunk_x = ? AND chunk_z = ?"
        );
        
        // Only unmarked rows match, so a chunk already flagged is not returned again; the LIMIT
        // caps how many rows one call loads.
        selectOldChunksStmt = connection.prepareStatement(
            "SELECT world_name, chunk_x, chunk_z, last_accessed, marked_for_deletion, marked_time FROM chunk_data WHERE last_accessed < ? AND marked_for_deletion = 0 LIMIT ?"
        );
        
        deleteOldChunksStmt = connection.prepareStatement(
            "DELETE FROM chunk_data WHERE last_accessed < ? AND marked_for_deletion = 0"
        );
    }
    
    /**
     * Record chunk access asynchronously
     */
    public void recordChunkAccess(Chunk chunk) {
        // Passes the chunk's world name and chunk coordinates, not block coordinates.
        recordChunkAccess(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }
    
    /**
     * Record chunk access asynchronously
     */
    public void recordChunkAccess(String worldName, int chunkX, int chunkZ) {
        // The time is taken on the calling thread, so the cache and the database row get the same
        // value even if the async task runs much later.
        long currentTime = System.currentTimeMillis();
        String cacheKey = getCacheKey(worldName, chunkX, chunkZ);
        
        // Update cache immediately
        chunkCache.put(cacheKey, currentTime);
        
        // Schedule database update asynchronously
        plugin.getSchedulerUtils().runTaskAsync(() -> {
            // Failures are only logged on the async thread; the caller never learns of them and
            // the cache keeps the new time regardless.
            try {
                // The statement is shared by every async task: bind and run it as one step
                synchronized (insertStmt) {
                    insertStmt.setString(1, worldName);
                    insertStmt.setInt(2, chunkX);
                    insertStmt.setInt(3, chunkZ);
                    insertStmt.setLong(4, currentTime);
                    insertStmt.executeUpdate();
                }
                
                if (plugin.getConfigManager().isDebug()) {
                    MessageUtils.sendConsoleMessage("<yellow>Recorded access for chunk " + chunkX + "," + chunkZ + " in " + worldName);
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to record chunk access!", e);
            }
        });
    }
    
    /**
     * Get last access time for a chunk
     */
    public long getLastAccessTime(String worldName, int chunkX, int chunkZ) {
        // Runs on the calling thread and, on a cache miss, blocks on the database query.
        String cacheKey = getCacheKey(worldName, chunkX, chunkZ);
        
        // Check cache first
        if (chunkCache.containsKey(cacheKey)) {
            return chunkCache.get(cacheKey);
        }
        
        // Query database
        try {
            // Lookups for a chunk whose insert task has not run yet still hit the cache, since
            // recordChunkAccess fills it before scheduling the write.
            synchronized (selectStmt) {
                selectStmt.setString(1, worldName);
                selectStmt.setInt(2, chunkX);
                selectStmt.setInt(3, chunkZ);
                
                ResultSet rs = selectStmt.executeQuery();
                if (rs.next()) {
                    long lastAccessed = rs.getLong("last_accessed");
                    // Caching the result means later calls for this chunk skip the database.
                    chunkCache.put(cacheKey, lastAccessed);
                    return lastAccessed;
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get chunk access time!", e);
        }
        
        // 0 is returned both when no row exists and when the query fails, so the two cases cannot
        // be told apart.
        return 0; // Never accessed
    }
    
    /**
     * Get chunks that are old enough to be marked for deletion
     */
    public List<ChunkInfo> getOldChunks(long maxAge, int limit) {
        List<ChunkInfo> oldChunks = new ArrayList<>();
        // Example: with maxAge 3,600,000 ms and a current time of 10,000,000, cutoffTime is
        // 6,400,000 and only rows accessed before that are returned, at most limit of them.
        long cutoffTime = System.currentTimeMillis() - maxAge;
        
        try {
            synchronized (selectOldChunksStmt) {
                selectOldChunksStmt.setLong(1, cutoffTime);
                selectOldChunksStmt.setInt(2, limit);
                
                ResultSet rs = selectOldChunksStmt.executeQuery();
                while (rs.next()) {
                    // getBoolean maps the stored 0 or 1 to false or true; here it is always false
                    // because the query selects only unmarked rows.
                    ChunkInfo info = new ChunkInfo(
                        rs.getString("world_name"),
                        rs.getInt("chunk_x"),
                        rs.getInt("chunk_z"),
                        rs.getLong("last_accessed"),
                        rs.getBoolean("marked_for_deletion"),
                        rs.getLong("marked_time")
                    );
                    oldChunks.add(info);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get old chunks!", e);
        }
        
        // On an error the list holds whatever rows were read before the failure, possibly none.
        return oldChunks;
    }
    
    /**
     * Mark chunk for deletion
     */
    public void markChunkForDeletion(String worldName, int chunkX, int chunkZ) {
        // A fresh statement is prepared per call, so no lock is needed. The mark time is taken
        // when the task runs, not when the method is called, the cache is left unchanged, and a
        // chunk with no row is simply not updated.
        plugin.getSchedulerUtils().runTaskAsync(() -> {
            try (PreparedStatement stmt = connection.prepareStatement(
                    "UPDATE chunk_data SET marked_for_deletion = 1, marked_time = ? WHERE world_name = ? AND chunk_x = ? AND chunk_z = ?"
                )) {
                stmt.setLong(1, System.currentTimeMillis());
                stmt.setString(2, worldName);
                stmt.setInt(3, chunkX);
                stmt.setInt(4, chunkZ);
                stmt.executeUpdate();
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to mark chunk for deletion!", e);
            }
        });
    }
    
    /**
     * Get chunks marked for deletion that are past grace period
     */
    public List<ChunkInfo> getMarkedChunks(long gracePeriod) {
        List<ChunkInfo> markedChunks = new ArrayList<>();
        // Example: with gracePeriod 600,000 ms, a chunk marked at time T is returned once the
        // current time passes T + 600,000.
        long cutoffTime = System.currentTimeMillis() - gracePeriod;
        
        // No LIMIT is applied, so every flagged row past the grace period is loaded into the list
        // in one call.
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT world_name, chunk_x, chunk_z, last_accessed, marked_for_deletion, marked_time FROM chunk_data WHERE marked_for_deletion = 1 AND marked_time < ?"
            )) {
            stmt.setLong(1, cutoffTime);
            
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ChunkInfo info = new ChunkInfo(
                    rs.getString("world_name"),
                    rs.getInt("chunk_x"),
                    rs.getInt("chunk_z"),
                    rs.getLong("last_accessed"),
                    rs.getBoolean("marked_for_deletion"),
                    rs.getLong("marked_time")
                );
                markedChunks.add(info);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get marked chunks!", e);
        }
        
        return markedChunks;
    }
    
    /**
     * Remove chunk from database
     */
    public void removeChunkData(String worldName, int chunkX, int chunkZ) {
        // The cache entry is dropped at once on the calling thread, while the row is deleted later
        // on the async task.
        String cacheKey = getCacheKey(worldName, chunkX, chunkZ);
        chunkCache.remove(cacheKey);
        
        plugin.getSchedulerUtils().runTaskAsync(() -> {
            try {
                synchronized (deleteStmt) {
                    deleteStmt.setString(1, worldName);
                    deleteStmt.setInt(2, chunkX);
                    deleteStmt.setInt(3, chunkZ);
                    deleteStmt.executeUpdate();
                }
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to remove chunk data!", e);
            }
        });
    }
    
    /**
     * Get database statistics
     */
    public ChunkStatistics getStatistics() {
        try {
            int totalChunks;
            // The three counts come from separate queries run one after another, so they are not a
            // single snapshot if writes happen in between.
            try (PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM chunk_data")) {
                ResultSet rs = stmt.executeQuery();
                totalChunks = rs.next() ? rs.getInt(1) : 0;
            }
            
            int markedChunks;
            try (PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM chunk_data WHERE marked_for_deletion = 1")) {
                ResultSet rs = stmt.executeQuery();
                markedChunks = rs.next() ? rs.getInt(1) : 0;
            }
            
            // The configured time is treated as minutes and converted to milliseconds, for example
            // 1440 minutes gives 86,400,000 ms; the count then uses the same test as getOldChunks
            // but without a limit.
            long cutoffTime = System.currentTimeMillis() - (plugin.getConfigManager().getTimeBeforeDeletion() * 60 * 1000L);
            int oldChunks;
            try (PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM chunk_data WHERE last_accessed < ? AND marked_for_deletion = 0")) {
                stmt.setLong(1, cutoffTime);
                ResultSet rs = stmt.executeQuery();
                oldChunks = rs.next() ? rs.getInt(1) : 0;
            }
            
            return new ChunkStatistics(totalChunks, markedChunks, oldChunks);
            
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to get statistics!", e);
            // On failure all counts are zero, which looks the same as an empty table.
            return new ChunkStatistics(0, 0, 0);
        }
    }
    
    /**
     * Compare worlds stored in the database with the loaded worlds; entries are kept
     */
    public void cleanupOldData() {
        plugin.getSchedulerUtils().runTaskAsync(() -> {
            try {
                // Get worlds present in the database
                List<String> worldsInDb = new ArrayList<>();
                try (PreparedStatement stmt = connection.prepareStatement("SELECT DISTINCT world_name FROM chunk_data")) {
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        worldsInDb.add(rs.getString("world_name"));
                    }
                }
                
                Set<String> loadedWorlds = new HashSet<>();
                for (World world : plugin.getServer().getWorlds()) {
                    loadedWorlds.add(world.getName());
                }
                
                // Entries for worlds that are not loaded are left untouched
                for (String worldName : worldsInDb) {
                    if (!loadedWorlds.contains(worldName)) {
                    }
                }
                
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Failed to cleanup old data!", e);
            }
        });
    }
    
    /**
     * Close database connections
     */
    public void shutdown() {
        try {
            // Null checks let shutdown run after an initialize that failed part way or was never
            // called; statements are closed before the connection that created them.
            if (insertStmt != null) insertStmt.close();
            if (updateStmt != null) updateStmt.close();
            if (selectStmt != null) selectStmt.close();
            if (deleteStmt != null) deleteStmt.close();
            if (selectOldChunksStmt != null) selectOldChunksStmt.close();
            if (deleteOldChunksStmt != null) deleteOldChunksStmt.close();
            
            // The isClosed check keeps a repeated shutdown from closing the connection twice.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Error closing database connection!", e);
        }
    }
    
    private String getCacheKey(String worldName, int chunkX, int chunkZ) {
        // Example: world "world_nether" with chunk -3, 12 gives the key "world_nether:-3:12";
        // negative coordinates keep their sign, so distinct chunks in one world get distinct keys.
        return worldName + ":" + chunkX + ":" + chunkZ;
    }
    
    /**
     * Chunk information holder
     */
    public static class ChunkInfo {
        /**
         * Immutable copy of one table row, built by getOldChunks and getMarkedChunks; both times
         * are epoch milliseconds.
         */
        public final String worldName;
        public final int chunkX;
        public final int chunkZ;
        public final long lastAccessed;
        public final boolean markedForDeletion;
        public final long markedTime;
        
        public ChunkInfo(String worldName, int chunkX, int chunkZ, long lastAccessed, boolean markedForDeletion, long markedTime) {
            this.worldName = worldName;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.lastAccessed = lastAccessed;
            this.markedForDeletion = markedForDeletion;
            this.markedTime = markedTime;
        }
    }
    
    /**
     * Database statistics holder
     */
    public static class ChunkStatistics {
        /**
         * Counts from getStatistics: all rows, flagged rows, and unflagged rows older than the
         * configured deletion time.
         */
        public final int totalChunks;
        public final int markedChunks;
        public final int oldChunks;
        
        public ChunkStatistics(int totalChunks, int markedChunks, int oldChunks) {
            this.totalChunks = totalChunks;
            this.markedChunks = markedChunks;
            this.oldChunks = oldChunks;
        }
    }
}
