package me.bloodred.chunkdeleter;

import java.util.logging.Level;

import me.bloodred.chunkdeleter.commands.ChunkDeleterCommand;
import me.bloodred.chunkdeleter.data.ChunkDataManager;
import me.bloodred.chunkdeleter.listeners.ChunkEventListener;
import me.bloodred.chunkdeleter.managers.ChunkCleanupManager;
import me.bloodred.chunkdeleter.managers.ConfigManager;
import me.bloodred.chunkdeleter.utils.MessageUtils;
import me.bloodred.chunkdeleter.utils.SchedulerUtils;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for ChunkDeleter
 * Automatically deletes unused chunks based on configurable criteria
 */
public class ChunkDeleter extends JavaPlugin {
    
    private static ChunkDeleter instance;
    private ConfigManager configManager;
    private ChunkDataManager dataManager;
    private ChunkCleanupManager cleanupManager;
    private SchedulerUtils schedulerUtils;
    
    @Override
    public void onEnable() {
        instance = this;
        
        // Initialize managers
        this.configManager = new ConfigManager(this);
        this.schedulerUtils = new SchedulerUtils(this);
        this.configManager.loadConfig();
        
        // Initialize data manager
        this.dataManager = new ChunkDataManager(this);
        if (!dataManager.initialize()) {
            getLogger().severe("Failed to initialize data manager! Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize cleanup manager
        this.cleanupManager = new ChunkCleanupManager(this);
        
        // Register event listeners
        getServer().getPluginManager().registerEvents(new ChunkEventListener(this), this);
        
        // Register commands
        getCommand("chunkdeleter").setExecutor(new ChunkDeleterCommand(this));
        
        // Start cleanup task if enabled
        if (this.configManager.isEnabled()) {
            this.cleanupManager.startCleanupTask();
        }
        
        MessageUtils.sendConsoleMessage("<green>ChunkDeleter v" + getDescription().getVersion() + " has been enabled!");
        if (schedulerUtils.isFolia()) {
            MessageUtils.sendConsoleMessage("<green>Detected Folia! Using threaded region scheduler for optimal performance.");
        } else {
            MessageUtils.sendConsoleMessage("<green>Running on Paper/Spigot with standard scheduler.");
        }
    }
    
    @Override
    public void onDisable() {
        // Stop cleanup task
        if (cleanupManager != null) {
            cleanupManager.shutdown();
        }
        
        // Shut down data manager
        if (dataManager != null) {
            dataManager.shutdown();
        }
        
        MessageUtils.sendConsoleMessage("<red>ChunkDeleter has been disabled!");
    }
    
    /**
     * Reloads the plugin configuration
     */
    public void reload() {
        try {
            // Stop cleanup task
            if (cleanupManager != null) {
                cleanupManager.stopCleanupTask();
            }
            
            // Reload configuration
            this.configManager.loadConfig();
            
            // Restart cleanup task if enabled
            if (this.configManager.isEnabled() && cleanupManager != null) {
                cleanupManager.startCleanupTask();
            }
            
            MessageUtils.sendConsoleMessage("<green>Configuration reloaded successfully!");
            
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error while reloading configuration!", e);
        }
    }
    
    /**
     * Gets the plugin instance
     */
    public static ChunkDeleter getInstance() {
        return instance;
    }
    
    /**
     * Gets the configuration manager
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Gets the data manager
     */
    public ChunkDataManager getDataManager() {
        return dataManager;
    }
    
    /**
     * Gets the cleanup manager
     */
    public ChunkCleanupManager getCleanupManager() {
        return cleanupManager;
    }
    
    /**
     * Gets the scheduler utilities
     */
    public SchedulerUtils getSchedulerUtils() {
        return schedulerUtils;
    }
}
