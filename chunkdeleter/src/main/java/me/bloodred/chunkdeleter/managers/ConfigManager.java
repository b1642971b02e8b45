package me.bloodred.chunkdeleter.managers;

import me.bloodred.chunkdeleter.ChunkDeleter;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Reads the plugin settings from config.yml
 */
public class ConfigManager {

    private final ChunkDeleter plugin;

    public ConfigManager(ChunkDeleter plugin) {
        this.plugin = plugin;
    }

    /**
     * Saves the default config.yml if absent and reloads it
     */
    public void loadConfig() {
        // Writes the bundled config.yml only when none exists, so an admin's edited file is never
        // replaced.
        plugin.saveDefaultConfig();
        // getConfig keeps what it last read, so without this reload any edits made on disk since
        // would go unseen. Keys missing from the file fall back to the bundled defaults.
        plugin.reloadConfig();
    }

    /**
     * Sets a value and saves config.yml
     */
    public void set(String path, Object value) {
        plugin.getConfig().set(path, value);
        // Saves the whole in-memory config, so it overwrites any disk edits that were not yet
        // reloaded.
        plugin.saveConfig();
    }

    private FileConfiguration config() {
        // Fetched on every call, so each getter reflects the latest loadConfig.
        return plugin.getConfig();
    }

    public boolean isEnabled() {
        return config().getBoolean("enabled");
    }

    public String getSqliteFile() {
        return config().getString("database.sqlite-file");
    }

    /**
     * Minutes a chunk must go unused before it may be deleted
     */
    public long getTimeBeforeDeletion() {
        return config().getLong("cleanup.time-before-deletion");
    }

    /**
     * Seconds between cleanup cycles
     */
    public long getCleanupInterval() {
        return config().getLong("cleanup.interval");
    }

    public int getMaxChunksPerCycle() {
        return config().getInt("cleanup.max-chunks-per-cycle");
    }

    public boolean isImmediateDeletion() {
        return config().getBoolean("cleanup.immediate-deletion");
    }

    /**
     * Minutes a marked chunk waits before it is deleted
     */
    public long getGracePeriod() {
        return config().getLong("cleanup.grace-period");
    }

    /**
     * A world is enabled unless it is listed in worlds.disabled-worlds
     */
    public boolean isWorldEnabled(String worldName) {
        // A missing list reads as empty, which enables every world. Names must match exactly, case
        // included.
        return !config().getStringList("worlds.disabled-worlds").contains(worldName);
    }

    public int getSpawnProtectionRadius() {
        return config().getInt("protection.spawn-radius");
    }

    public int getPlayerProtectionRadius() {
        return config().getInt("protection.player-radius");
    }

    public boolean isProtectPlayerChunks() {
        return config().getBoolean("protection.player-chunks");
    }

    public boolean isProtectTileEntities() {
        return config().getBoolean("protection.tile-entities");
    }

    public int getMinTileEntities() {
        return config().getInt("protection.min-tile-entities");
    }

    public boolean isProtectStructures() {
        return config().getBoolean("protection.structures");
    }

    public boolean isProtectClaimedChunks() {
        return config().getBoolean("protection.claimed-chunks");
    }

    public boolean isDebug() {
        return config().getBoolean("logging.debug");
    }

    public boolean isLogDeletions() {
        return config().getBoolean("logging.log-deletions");
    }

    public boolean isLogStatistics() {
        return config().getBoolean("logging.log-statistics");
    }

    /**
     * Minutes between statistics log lines
     */
    public long getStatisticsInterval() {
        return config().getLong("logging.statistics-interval");
    }

    /**
     * Modrinth API address that lists PerfoBooster's versions
     */
    public String getPerfoBoosterApiUrl() {
        return config().getString("perfobooster.api-url");
    }
}
