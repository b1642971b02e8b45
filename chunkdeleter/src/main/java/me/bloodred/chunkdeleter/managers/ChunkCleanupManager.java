/*
 * Runs a repeating background cycle that reads tracked chunks from the data manager and sets aside
 * those in disabled or missing worlds and those judged protected. The rest are either marked or
 * unloaded and untracked. startCleanupTask schedules performCleanup on a timer, plus an optional
 * statistics timer. performCleanup chooses which chunk lists to fetch from config, and
 * processChunksForDeletion walks each list, sending protection checks and deletions to the region
 * scheduler for that chunk. Session counters are shared by those async runs and by the statistics,
 * getter and reset methods, and stopCleanupTask or shutdown cancels the timers.
 */
package me.bloodred.chunkdeleter.managers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import me.bloodred.chunkdeleter.ChunkDeleter;
import me.bloodred.chunkdeleter.data.ChunkDataManager;
import me.bloodred.chunkdeleter.data.ChunkDataManager.ChunkInfo;
import me.bloodred.chunkdeleter.data.ChunkDataManager.ChunkStatistics;
import me.bloodred.chunkdeleter.utils.ChunkProtectionUtils;
import me.bloodred.chunkdeleter.utils.MessageUtils;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Manages chunk cleanup operations and scheduling
 */
public class ChunkCleanupManager {

    /**
     * Source of config, scheduler, data manager and loggers; most settings are read through it on
     * each cycle rather than cached here, and only the two timer intervals are fixed when their
     * task starts.
     */
    private final ChunkDeleter plugin;
    /**
     * Opaque handle returned by the scheduler utility and only ever passed back to cancelTask;
     * null means no cleanup timer is held.
     */
    private Object cleanupTask;
    /**
     * Same kind of handle for the statistics timer; it stays null when statistics logging is off.
     */
    private Object statisticsTask;

    // Statistics counters
    private final AtomicInteger totalScanned = new AtomicInteger(0);
    /**
     * Atomic because it is incremented from async cleanup runs and read by the statistics and
     * getter methods on other threads; it counts only deletions where deleteChunk returned true,
     * since construction or the last resetStatistics.
     */
    private final AtomicInteger totalDeleted = new AtomicInteger(0);
    /**
     * Counts each positive protection check, so a chunk that stays protected across several cycles
     * is counted once per cycle.
     */
    private final AtomicInteger totalProtected = new AtomicInteger(0);

    public ChunkCleanupManager(ChunkDeleter plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the cleanup task
     */
    public void startCleanupTask() {
        // Cancelling any held timer first means a repeated call replaces the old cleanup timer
        // instead of running two side by side.
        if (cleanupTask != null) {
            plugin.getSchedulerUtils().cancelTask(cleanupTask);
        }

        // The interval is read only here, so a changed value applies only when this method is
        // called again.
        long intervalSeconds = plugin.getConfigManager().getCleanupInterval();
        // Both 30 and intervalSeconds are given in seconds; the returned handle is kept so stop
        // and restart can cancel it.
        cleanupTask = plugin.getSchedulerUtils().runTaskTimerAsync(
                this::performCleanup, 30L, intervalSeconds, TimeUnit.SECONDS
        );

        // The statistics timer is started only when statistics logging is enabled.
        if (plugin.getConfigManager().isLogStatistics()) {
            startStatisticsTask();
        }

        MessageUtils.sendConsoleMessage("<green>Chunk cleanup task started with " + intervalSeconds + " second interval");
        plugin.getFileLogger().logMessage("Cleanup task started with " + intervalSeconds + " second interval");
    }

    /**
     * Stop the cleanup task
     */
    public void stopCleanupTask() {
        // Each handle is set to null after cancelling, so the null checks here and in the start
        // methods keep reflecting whether a timer is held.
        if (cleanupTask != null) {
            plugin.getSchedulerUtils().cancelTask(cleanupTask);
            cleanupTask = null;
        }

        if (statisticsTask != null) {
            plugin.getSchedulerUtils().cancelTask(statisticsTask);
            statisticsTask = null;
        }

        MessageUtils.sendConsoleMessage("<red>Chunk cleanup task stopped");
        plugin.getFileLogger().logMessage("Cleanup task stopped");
    }

    /**
     * Start the statistics logging task
     */
    private void startStatisticsTask() {
        if (statisticsTask != null) {
            plugin.getSchedulerUtils().cancelTask(statisticsTask);
        }

        // The interval is used as both timing arguments with MINUTES, so the statistics timer is
        // given the same value for its first run as for its repeat.
        long intervalMinutes = plugin.getConfigManager().getStatisticsInterval();
        statisticsTask = plugin.getSchedulerUtils().runTaskTimerAsync(
                this::logStatistics, intervalMinutes, intervalMinutes, TimeUnit.MINUTES
        );
    }

    /**
     * Perform the main cleanup operation
     */
    private void performCleanup() {
        // When disabled, each scheduled run returns at once while the timer keeps firing, so
        // re-enabling resumes cleanup without rescheduling.
        if (!plugin.getConfigManager().isEnabled()) {
            return;
        }

        // Any exception in the cycle is caught and logged here, so it does not propagate out of
        // the scheduled task.
        try {
            if (plugin.getConfigManager().isDebug()) {
                MessageUtils.sendConsoleMessage("<yellow>Starting chunk cleanup cycle...");
            }

            ChunkDataManager dataManager = plugin.getDataManager();
            // Config minutes converted to milliseconds for getOldChunks, e.g. 60 minutes gives 60
            // * 60 * 1000 = 3,600,000 ms.
            long maxAge = plugin.getConfigManager().getTimeBeforeDeletion() * 60 * 1000L;
            // Caps how many old chunks are fetched in one cycle; the marked-chunk query below is
            // given no such cap.
            int maxChunksPerCycle = plugin.getConfigManager().getMaxChunksPerCycle();

            // Immediate mode deletes old chunks in one step; otherwise this cycle marks the old
            // chunks and deletes those returned by getMarkedChunks for the grace period.
            if (plugin.getConfigManager().isImmediateDeletion()) {
                List<ChunkInfo> oldChunks = dataManager.getOldChunks(maxAge, maxChunksPerCycle);
                processChunksForDeletion(oldChunks, true);
            } else {
                List<ChunkInfo> oldChunks = dataManager.getOldChunks(maxAge, maxChunksPerCycle);
                processChunksForDeletion(oldChunks, false);

                // The grace period is converted the same way, e.g. 30 minutes gives 1,800,000 ms.
                long gracePeriod = plugin.getConfigManager().getGracePeriod() * 60 * 1000L;
                List<ChunkInfo> markedChunks = dataManager.getMarkedChunks(gracePeriod);
                processChunksForDeletion(markedChunks, true);
            }

            if (plugin.getConfigManager().isDebug()) {
                MessageUtils.sendConsoleMessage("<yellow>Chunk cleanup cycle completed");
            }

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error during chunk cleanup!", e);
            plugin.getFileLogger().logMessage("Error during chunk cleanup: " + e.getMessage());
        }
    }

    /**
     * Process a list of chunks for deletion or marking
     */
    private void processChunksForDeletion(List<ChunkInfo> chunks, boolean deleteNow) {
        // An empty list returns before any counting, so no summary line is written for it.
        if (chunks.isEmpty()) return;

        int processed = 0;
        int deleted = 0;
        int protectedCount = 0;

        // Each chunk has its own try, so a failure is logged as a warning and the rest of the list
        // is still handled.
        for (ChunkInfo chunkInfo : chunks) {
            try {
                // Check if world is enabled
                if (!plugin.getConfigManager().isWorldEnabled(chunkInfo.worldName)) {
                    // Chunks in disabled worlds keep their tracking data and are not counted as
                    // processed or scanned.
                    continue;
                }

                World world = plugin.getServer().getWorld(chunkInfo.worldName);
                if (world == null) {
                    // World no longer exists, remove from tracking
                    plugin.getDataManager().removeChunkData(chunkInfo.worldName, chunkInfo.chunkX, chunkInfo.chunkZ);
                    continue;
                }

                // processed counts only chunks that reach the protection check, so it can be lower
                // than the list size.
                processed++;
                totalScanned.incrementAndGet();

                // Check protection rules on the thread that owns the chunk
                if (plugin.getSchedulerUtils().callForRegion(world, chunkInfo.chunkX, chunkInfo.chunkZ,
                        () -> isChunkProtected(world, chunkInfo.chunkX, chunkInfo.chunkZ))) {
                    // Protected chunks are counted and skipped whether this call marks or deletes.
                    protectedCount++;
                    totalProtected.incrementAndGet();

                    // If chunk was marked for deletion but is now protected, unmark it
                    if (chunkInfo.markedForDeletion) {
                        // A new access is recorded only when the chunk was already marked; a
                        // protected chunk that was never marked gets no data change.
                        plugin.getDataManager().recordChunkAccess(chunkInfo.worldName, chunkInfo.chunkX, chunkInfo.chunkZ);
                    }
                    continue;
                }

                // Delete or mark the chunk
                if (deleteNow) {
                    // A false result (entities present or an exception) is not counted and leaves
                    // the chunk's tracking data in place.
                    if (deleteChunk(world, chunkInfo.chunkX, chunkInfo.chunkZ)) {
                        deleted++;
                        totalDeleted.incrementAndGet();
                    }
                } else {
                    // Marking only updates tracking data; the chunk itself is left untouched until
                    // a later call with deleteNow set.
                    plugin.getDataManager().markChunkForDeletion(chunkInfo.worldName, chunkInfo.chunkX, chunkInfo.chunkZ);
                    if (plugin.getConfigManager().isDebug()) {
                        MessageUtils.sendConsoleMessage("<yellow>Marked chunk " + chunkInfo.chunkX + "," +
                                chunkInfo.chunkZ + " in " + chunkInfo.worldName + " for deletion");
                    }
                }

            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Error processing chunk " + chunkInfo.chunkX + "," +
                        chunkInfo.chunkZ + " in " + chunkInfo.worldName, e);
            }
        }

        // The summary is written only if something was deleted or protected, so a pass that only
        // marked chunks writes none even with deletion logging on.
        if (plugin.getConfigManager().isLogDeletions() && (deleted > 0 || protectedCount > 0)) {
            String logMessage = "Cleanup cycle: Processed " + processed + ", Deleted " + deleted +
                    ", Protected " + protectedCount + " chunks";
            MessageUtils.sendConsoleMessage("<green>" + logMessage);
            plugin.getFileLogger().logMessage(logMessage);
        }
    }

    /**
     * Check if a chunk is protected from deletion
     */
    private boolean isChunkProtected(World world, int chunkX, int chunkZ) {
        // Check spawn protection
        if (isChunkNearSpawn(world, chunkX, chunkZ)) {
            // Spawn protection has no enable setting, only a radius, so it applies regardless of
            // the other protection toggles.
            return true;
        }

        // Check player proximity
        if (plugin.getConfigManager().isProtectPlayerChunks() && isChunkNearPlayers(world, chunkX, chunkZ)) {
            // Returning here skips the content checks below, which can only run on a loaded chunk.
            return true;
        }

        // Check if chunk is loaded and has significant contents
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            // Tile entities and structures are only inspected for loaded chunks; an unloaded chunk
            // can be protected only by spawn or player distance.
            Chunk chunk = world.getChunkAt(chunkX, chunkZ);

            // Protection needs the chunk to reach the configured minimum tile entity count, as
            // counted by ChunkProtectionUtils.
            if (plugin.getConfigManager().isProtectTileEntities() &&
                    ChunkProtectionUtils.hasSignificantTileEntities(chunk, plugin.getConfigManager().getMinTileEntities())) {
                return true;
            }

            if (plugin.getConfigManager().isProtectStructures() &&
                    ChunkProtectionUtils.hasImportantStructures(chunk)) {
                return true;
            }
        }

        // Check claimed chunks (integration with claim plugins)
        if (plugin.getConfigManager().isProtectClaimedChunks()) {
            // This would integrate with claim plugins if available
        }

        // Reaching here means no enabled rule matched, so the chunk may be marked or deleted.
        return false;
    }

    /**
     * Check if chunk is near spawn
     */
    private boolean isChunkNearSpawn(World world, int chunkX, int chunkZ) {
        Location spawn = world.getSpawnLocation();
        // Shifting right by 4 divides by 16 rounding down, turning a block coordinate into a chunk
        // coordinate; block x 100 gives chunk 6 and block x -1 gives chunk -1.
        int spawnChunkX = spawn.getBlockX() >> 4;
        int spawnChunkZ = spawn.getBlockZ() >> 4;

        int protectionRadius = plugin.getConfigManager().getSpawnProtectionRadius();

        int deltaX = Math.abs(chunkX - spawnChunkX);
        int deltaZ = Math.abs(chunkZ - spawnChunkZ);

        // Each axis is compared with the radius on its own, giving a square; radius 2 around spawn
        // chunk (6, -2) protects x 4..8 and z -4..0, 25 chunks in all.
        return deltaX <= protectionRadius && deltaZ <= protectionRadius;
    }

    /**
     * Check if chunk is near players
     */
    private boolean isChunkNearPlayers(World world, int chunkX, int chunkZ) {
        // Same square test as for spawn, repeated for each player in this world only; players in
        // other worlds never protect the chunk.
        int protectionRadius = plugin.getConfigManager().getPlayerProtectionRadius();

        // Returns on the first player in range; a world with no players yields false.
        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;

            int deltaX = Math.abs(chunkX - playerChunkX);
            int deltaZ = Math.abs(chunkZ - playerChunkZ);

            if (deltaX <= protectionRadius && deltaZ <= protectionRadius) {
                return true;
            }
        }

        return false;
    }

    /**
     * Delete a chunk safely using region scheduler; false if it was skipped or failed
     */
    private boolean deleteChunk(World world, int chunkX, int chunkZ) {
        // The check, unload and untracking all run inside callForRegion on the thread that owns
        // the chunk, and its boolean is handed back to the cleanup loop.
        return plugin.getSchedulerUtils().callForRegion(world, chunkX, chunkZ, () -> {
            try {
                // A chunk that is not loaded skips the entity check and goes straight to having
                // its tracking data removed.
                if (world.isChunkLoaded(chunkX, chunkZ)) {
                    Chunk chunk = world.getChunkAt(chunkX, chunkZ);

                    // Check if chunk still has entities before unloading
                    if (chunk.getEntities().length > 0) {
                        return false; // Skip deletion if entities are present
                    }

                    // Unload the chunk
                    world.unloadChunk(chunkX, chunkZ, false);
                }

                // Remove tracking data
                plugin.getDataManager().removeChunkData(world.getName(), chunkX, chunkZ);

                // Log the deletion
                plugin.getFileLogger().logChunkDeletion(world.getName(), chunkX, chunkZ, "Automatic cleanup");

                // This per-chunk line is separate from the cycle summary, and both depend on
                // isLogDeletions.
                if (plugin.getConfigManager().isLogDeletions()) {
                    MessageUtils.sendConsoleMessage("<green>Deleted chunk " + chunkX + "," + chunkZ +
                            " in " + world.getName());
                }
                // True only after the tracking data is removed and the deletion has been written
                // to the file log.
                return true;

            } catch (Exception e) {
                // Any exception turns into false, which the caller treats like a skipped chunk.
                plugin.getLogger().log(Level.WARNING, "Failed to delete chunk " + chunkX + "," + chunkZ +
                        " in " + world.getName(), e);
                plugin.getFileLogger().logMessage("Failed to delete chunk " + chunkX + "," + chunkZ +
                        " in " + world.getName() + ": " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Trigger manual cleanup
     */
    public void triggerManualCleanup() {
        // Written before scheduling, so the line appears even if the run then returns early
        // because cleanup is disabled.
        plugin.getFileLogger().logMessage("Manual cleanup triggered by admin");
        // Runs one cycle outside the timer; the periodic task and its schedule are left as they
        // are.
        plugin.getSchedulerUtils().runTaskAsync(this::performCleanup);
    }

    /**
     * Log current statistics
     */
    private void logStatistics() {
        // These totals come from the data manager's stored chunk data, while the session line
        // below comes from this class's counters.
        ChunkStatistics stats = plugin.getDataManager().getStatistics();

        String consoleMessage = "Chunk Statistics - Total: " + stats.totalChunks +
                ", Marked: " + stats.markedChunks +
                ", Old: " + stats.oldChunks;

        MessageUtils.sendConsoleMessage("<green>" + consoleMessage);

        String sessionMessage = "Session Statistics - Scanned: " + totalScanned.get() +
                ", Deleted: " + totalDeleted.get() +
                ", Protected: " + totalProtected.get();

        MessageUtils.sendConsoleMessage("<green>" + sessionMessage);

        // The same two lines go to the file log, without the colour tag.
        plugin.getFileLogger().logMessage(consoleMessage);
        plugin.getFileLogger().logMessage(sessionMessage);
    }

    /**
     * Get session statistics
     */
    public int[] getSessionStatistics() {
        // The order is scanned, deleted, protected; each counter is read separately, so the three
        // values are not taken at one instant.
        return new int[]{totalScanned.get(), totalDeleted.get(), totalProtected.get()};
    }

    /**
     * Reset session statistics
     */
    public void resetStatistics() {
        // Only clears this class's counters; the data manager's chunk statistics are unaffected.
        totalScanned.set(0);
        totalDeleted.set(0);
        totalProtected.set(0);
        plugin.getFileLogger().logMessage("Session statistics reset");
    }

    /**
     * Shutdown and cleanup
     */
    public void shutdown() {
        // Cancels both timers through stopCleanupTask before writing the shutdown line.
        stopCleanupTask();
        plugin.getFileLogger().logMessage("Cleanup manager shutdown");
    }
}
