/*
 * Bukkit plugin entry point that builds the plugin's shared managers when the plugin is enabled
 * and shuts them down when it is disabled. onEnable creates the config manager, scheduler helper
 * and file logger, loads the config, then initializes the data manager. If that fails, the plugin
 * disables itself before the listener, permissions, commands or cleanup manager are created.
 * Commands go through Paper's Lifecycle API when its class can be found, and fall back to legacy
 * registration otherwise or when that attempt throws. Other code reaches the managers through the
 * static instance and the getters.
 */
package me.bloodred.chunkdeleter;

import java.util.logging.Level;

import me.bloodred.chunkdeleter.commands.ChunkDeleterCommand;
import me.bloodred.chunkdeleter.data.ChunkDataManager;
import me.bloodred.chunkdeleter.listeners.ChunkEventListener;
import me.bloodred.chunkdeleter.managers.ChunkCleanupManager;
import me.bloodred.chunkdeleter.managers.ConfigManager;
import me.bloodred.chunkdeleter.registrar.LegacyCommand;
import me.bloodred.chunkdeleter.registrar.PaperMCCommand;
import me.bloodred.chunkdeleter.utils.FileLogger;
import me.bloodred.chunkdeleter.utils.MessageUtils;
import me.bloodred.chunkdeleter.utils.SchedulerUtils;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for ChunkDeleter
 * Automatically deletes unused chunks based on configurable criteria
 */
public class ChunkDeleter extends JavaPlugin {

    /**
     * Set at the start of onEnable and not cleared in onDisable, so getInstance returns null only
     * before the first enable.
     */
    private static ChunkDeleter instance;
    private ConfigManager configManager;
    private ChunkDataManager dataManager;
    private ChunkCleanupManager cleanupManager;
    private SchedulerUtils schedulerUtils;
    private FileLogger fileLogger;
    private ChunkDeleterCommand commandHandler;
    
    /**
     * MiniMessage-tagged text placed in front of the console messages sent through sendRichMessage
     * in command registration, and returned by getPrefix.
     */
    private static final String PREFIX = "<#202020>[<#FF0000><bold>ChunkDeleter</bold></#FF0000>]</#202020> ";

    @Override
    public void onEnable() {
        // Assigned before anything else so that getInstance already returns this plugin during
        // every setup step below.
        instance = this;
        
        // Initialize managers
        configManager = new ConfigManager(this);
        // Created before the config is loaded because the Folia check later in onEnable and
        // checkPerfoBooster read it.
        schedulerUtils = new SchedulerUtils(this);
        fileLogger = new FileLogger(this);
        
        // Load configuration
        configManager.loadConfig();
        
        // Initialize data manager
        dataManager = new ChunkDataManager(this);
        // On failure the method returns at once, leaving cleanupManager and commandHandler null;
        // the null checks in onDisable and reload exist for this case.
        if (!dataManager.initialize()) {
            getLogger().severe("Failed to initialize data manager! Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize cleanup manager
        cleanupManager = new ChunkCleanupManager(this);
        
        // Register event listener
        getServer().getPluginManager().registerEvents(new ChunkEventListener(this), this);
        
        // Register permissions
        registerPermissions();
        
        // Register commands based on API availability
        commandHandler = new ChunkDeleterCommand(this);
        // The command handler must exist before this call, because both the Lifecycle and the
        // legacy registrar receive it.
        registerCommands();
        
        // Start cleanup task if enabled
        if (configManager.isEnabled()) {
            // When the config has the feature disabled, no cleanup task runs until reload finds it
            // enabled.
            cleanupManager.startCleanupTask();
        }
        
        // Display startup banner
        MessageUtils.sendConsoleMessage("<green>ChunkDeleter v" + getDescription().getVersion() + " has been enabled!");
        MessageUtils.sendConsoleMessage("<green>Enabling ChunkDeleter!!!\n" +
            "<#FF0000><bold>╔═══╦╗───────╔╗─╔═══╗──╔╗───╔╗\n" +
            "║╔═╗║║───────║║─╚╗╔╗║──║║──╔╝╚╗\n" +
            "║║─╚╣╚═╦╗╔╦═╗║║╔╗║║║╠══╣║╔═╩╗╔╬══╦═╗\n" +
            "║║─╔╣╔╗║║║║╔╗╣╚╝╝║║║║║═╣║║║═╣║║║═╣╔╝\n" +
            "║╚═╝║║║║╚╝║║║║╔╗╦╝╚╝║║═╣╚╣║═╣╚╣║═╣║\n" +
            "╚═══╩╝╚╩══╩╝╚╩╝╚╩═══╩══╩═╩══╩═╩══╩╝</bold></#FF0000>");
        
        // Report which scheduler is in use
        if (schedulerUtils.isFolia()) {
            // isFolia is checked apart from checkPerfoBooster, which also counts a plain
            // RegionScheduler class as region support.
            MessageUtils.sendConsoleMessage("<green>Detected Folia! Using threaded region scheduler for optimal performance.");
        } else {
            MessageUtils.sendConsoleMessage("<green>Running on Paper/Spigot with standard scheduler.");
        }
        
        // Check for PerfoBooster plugin
        checkPerfoBooster();
        
        // Log to file
        fileLogger.logMessage("ChunkDeleter v" + getDescription().getVersion() + " enabled");
        // Prints the absolute log path so admins can find the file that logMessage writes to.
        MessageUtils.sendConsoleMessage("<green>File logging enabled: " + fileLogger.getLogFile().getAbsolutePath());
    }
    
    /**
     * Registers eight permission nodes, all defaulting to server operators; chunkdeleter.optimize
     * and chunkdeleter.logs guard the optimize and log commands mentioned elsewhere.
     */
    private void registerPermissions() {
        // Register all permissions with their defaults
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.*",
            "Gives access to all ChunkDeleter commands",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.admin",
            "Access to all ChunkDeleter features",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.reload",
            "Permission to reload the plugin configuration",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.stats",
            "Permission to view chunk deletion statistics",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.clean",
            "Permission to manually trigger chunk cleanup",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.toggle",
            "Permission to enable/disable chunk deletion",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.optimize",
            "Permission to download and install PerfoBooster plugin",
            PermissionDefault.OP
        ));
        getServer().getPluginManager().addPermission(new Permission(
            "chunkdeleter.logs",
            "Permission to view and manage chunk deletion log files",
            PermissionDefault.OP
        ));
    }
    
    private void registerCommands() {
        // Try to detect if Lifecycle API is available
        boolean hasLifecycleAPI = false;
        try {
            // Class.forName only checks that the Paper Lifecycle type exists without using it, so
            // servers that lack it reach the legacy path instead of failing on a missing class.
            Class.forName("io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType");
            hasLifecycleAPI = true;
        } catch (ClassNotFoundException e) {
            hasLifecycleAPI = false;
        }
        
        if (hasLifecycleAPI) {
            // Use Lifecycle API
            try {
                // Any Exception from building or registering the Paper commands is caught below,
                // so a partial Lifecycle failure still falls back to legacy registration.
                PaperMCCommand paperMCCommand = new PaperMCCommand(this, commandHandler);
                paperMCCommand.registerCommands();
                getServer().getConsoleSender().sendRichMessage(PREFIX + "<green>Commands registered using Lifecycle API");
            } catch (Exception e) {
                // Fall back to Legacy API
                getServer().getConsoleSender().sendRichMessage(PREFIX + "<yellow>Lifecycle API failed, falling back to Legacy command registration");
                // Reached only after the Lifecycle path threw; legacy registration is the last
                // attempt.
                registerLegacyCommands();
            }
        } else {
            // Use Legacy API
            getServer().getConsoleSender().sendRichMessage(PREFIX + "<yellow>Lifecycle API not available, using Legacy command registration");
            // Servers without the Lifecycle class go straight to legacy registration with no error
            // shown.
            registerLegacyCommands();
        }
    }
    
    /**
     * If legacy registration also throws, the failure is only logged: the plugin stays enabled
     * with its listener and cleanup task running but has no commands.
     */
    private void registerLegacyCommands() {
        try {
            LegacyCommand legacyCommand = new LegacyCommand(this, commandHandler);
            legacyCommand.registerCommands();
            getServer().getConsoleSender().sendRichMessage(PREFIX + "<green>Commands registered using Legacy API");
        } catch (Exception ex) {
            getServer().getConsoleSender().sendRichMessage(PREFIX + "<red>Failed to register commands with both APIs!");
            getLogger().severe("Command registration failed: " + ex.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // Stop cleanup task
        if (cleanupManager != null) {
            // The cleanup task is shut down before the data manager so that no cleanup run is left
            // using data that is being closed.
            cleanupManager.shutdown();
        }
        
        // Shutdown data manager
        if (dataManager != null) {
            dataManager.shutdown();
        }
        
        // Log to file
        if (fileLogger != null) {
            // The file logger is still open here, so the disable event is recorded after the other
            // managers have stopped.
            fileLogger.logMessage("ChunkDeleter v" + getDescription().getVersion() + " disabled");
        }
        
        MessageUtils.sendConsoleMessage("<red>ChunkDeleter has been disabled!");
    }
    
    /**
     * Check if PerfoBooster is installed and recommend installation if not.
     * The recommendation applies to Paper/Folia 1.20.1+ with RegionScheduler.
     */
    private void checkPerfoBooster() {
        // Region scheduling counts as available either on Folia or when Paper's RegionScheduler
        // class is present; the warning needs this and a version check to both pass.
        boolean hasRegionScheduler = schedulerUtils.isFolia() || hasRegionScheduler();
        boolean isCompatibleVersion = isServerVersionCompatible();
        
        // Check if PerfoBooster is needed
        if (hasRegionScheduler && isCompatibleVersion) {
            if (!isPerfoBoosterInstalled()) {
                MessageUtils.sendConsoleMessage("<yellow>⚠ WARNING: PerfoBooster plugin is not installed!");
                MessageUtils.sendConsoleMessage("<yellow>PerfoBooster is recommended to prevent server lag when using ChunkDeleter");
                MessageUtils.sendConsoleMessage("<yellow>on Paper/Folia servers 1.20.1+ with RegionScheduler support.");
                MessageUtils.sendConsoleMessage("<yellow>Use <white>/chunkdeleter optimize <yellow>to download and install PerfoBooster automatically.");
            } else {
                MessageUtils.sendConsoleMessage("<green>✓ PerfoBooster detected! Optimal performance mode enabled.");
            }
        }
    }
    
    /**
     * Check if the server version is 1.20.1 or higher.
     *
     * @return true if version is compatible
     */
    public boolean isServerVersionCompatible() {
        // Parses the Bukkit version string and accepts 1.20.1 and later.
        String version = Bukkit.getBukkitVersion();
        
        // Parse version (e.g., "1.20.4-R0.1-SNAPSHOT" -> [1, 20, 4])
        try {
            // Text after the first hyphen is dropped before splitting on dots, e.g.
            // "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4", then [1, 20, 4], which passes on patch 4 >=
            // 1.
            String[] versionParts = version.split("-")[0].split("\\.");
            int major = Integer.parseInt(versionParts[0]);
            int minor = Integer.parseInt(versionParts[1]);
            // A two-part version has no patch and is treated as patch 0: "1.21" passes on minor
            // 21, while "1.20" fails because patch 0 < 1.
            int patch = versionParts.length > 2 ? Integer.parseInt(versionParts[2]) : 0;
            
            // Check if version is 1.20.1 or higher
            if (major > 1) return true;
            if (major == 1 && minor > 20) return true;
            if (major == 1 && minor == 20 && patch >= 1) return true;
            
            // Anything older, such as "1.19.4" with minor 19, ends here.
            return false;
        } catch (Exception e) {
            getLogger().warning("Could not parse server version: " + version);
            // A non-numeric part, or a string with no dot that leaves versionParts[1] out of
            // range, is caught here, and the method answers false.
            return false;
        }
    }
    
    /**
     * Check if RegionScheduler is available (Paper/Folia specific).
     * 
     * @return true if RegionScheduler class exists
     */
    private boolean hasRegionScheduler() {
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Check if PerfoBooster plugin is installed.
     *
     * @return true if PerfoBooster is detected
     */
    public boolean isPerfoBoosterInstalled() {
        // Detection is by the exact plugin name "PerfoBooster" as known to the plugin manager.
        return Bukkit.getPluginManager().getPlugin("PerfoBooster") != null;
    }
    
    /**
     * Gets the plugin prefix.
     * 
     * @return Plugin prefix
     */
    public String getPrefix() {
        return PREFIX;
    }
    
    /**
     * Reloads the plugin configuration
     */
    public void reload() {
        // Any exception is logged and swallowed, so callers always see reload return normally; if
        // loadConfig throws, the task stopped below stays stopped.
        try {
            // Stop cleanup task
            if (cleanupManager != null) {
                // Stopping the task before loading the config keeps a running task from seeing
                // values change partway through a run.
                cleanupManager.stopCleanupTask();
            }
            
            // Reload config
            configManager.loadConfig();
            
            // Restart cleanup task if enabled
            if (configManager.isEnabled() && cleanupManager != null) {
                // The task restarts only when the reloaded config is enabled, so reload is also
                // how a disabled config takes effect.
                cleanupManager.startCleanupTask();
            }
            
            // Log to file
            if (fileLogger != null) {
                // Records every reload in the log file, whichever caller started it.
                fileLogger.logMessage("Configuration reloaded by admin");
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
        // Returns null before the first onEnable.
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
        // Null if the data manager failed to initialize during onEnable.
        return cleanupManager;
    }

    /**
     * Gets the scheduler utilities
     */
    public SchedulerUtils getSchedulerUtils() {
        return schedulerUtils;
    }
    
    /**
     * Returns the file logger created in onEnable, or null before that.
     */
    public FileLogger getFileLogger() {
        return fileLogger;
    }
}
