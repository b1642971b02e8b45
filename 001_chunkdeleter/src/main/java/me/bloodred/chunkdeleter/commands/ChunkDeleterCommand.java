package me.bloodred.chunkdeleter.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.bloodred.chunkdeleter.ChunkDeleter;
import me.bloodred.chunkdeleter.data.ChunkDataManager;
import me.bloodred.chunkdeleter.utils.MessageUtils;

import org.bukkit.Chunk;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main command handler for ChunkDeleter
 * Provides admin commands for plugin management
 */
public class ChunkDeleterCommand implements CommandExecutor, TabCompleter {
    
    private final ChunkDeleter plugin;
    
    public ChunkDeleterCommand(ChunkDeleter plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // Show help
            showHelp(sender);
            return true;
        }
        
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                showHelp(sender);
                break;
                
            case "reload":
                handleReload(sender);
                break;
                
            case "stats":
            case "statistics":
                handleStats(sender);
                break;
                
            case "clean":
            case "cleanup":
                handleCleanup(sender);
                break;
                
            case "toggle":
                handleToggle(sender);
                break;
                
            case "version":
            case "info":
                handleInfo(sender);
                break;
                
            case "debug":
                handleDebug(sender, args);
                break;
                
            default:
                MessageUtils.sendMessage(sender, "<red>Unknown subcommand: " + subCommand);
                MessageUtils.sendMessage(sender, "<gray>Use <yellow>/" + label + " help <gray>for command list");
                break;
        }
        
        return true;
    }
    
    /**
     * Shows command help
     */
    private void showHelp(CommandSender sender) {
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessage("<white>ChunkDeleter <gray>(v" + plugin.getDescription().getVersion() + ")");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Command Help");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " help <gray>- Show this help message");
        MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " reload <gray>- Reload plugin configuration");
        MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " stats <gray>- Show chunk deletion statistics");
        MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " clean <gray>- Manually trigger chunk cleanup");
        MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " toggle <gray>- Enable/disable chunk deletion");
        MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " info <gray>- Show plugin information");
        if (sender.hasPermission("chunkdeleter.admin")) {
            MessageUtils.sendConsoleMessageNoPrefix("<white>/" + getCommandLabel() + " debug <gray>- Toggle debug mode");
        }
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
    }
    
    /**
     * Handles reload command
     */
    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.reload")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }
        
        try {
            plugin.reload();
            MessageUtils.sendMessage(sender, "<green>Plugin configuration reloaded successfully!");
        } catch (Exception e) {
            MessageUtils.sendMessage(sender, "<red>Error reloading plugin: " + e.getMessage());
            MessageUtils.sendConsoleMessage("<red>Error during reload: " + e.getMessage());
        }
    }
    
    /**
     * Handles statistics command
     */
    private void handleStats(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.stats")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }
        
        ChunkDataManager.ChunkStatistics dbStats = plugin.getDataManager().getStatistics();
        int[] sessionStats = plugin.getCleanupManager().getSessionStatistics();
        
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessage("<white>Chunk Statistics");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Database Statistics");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Total tracked chunks: <yellow>" + dbStats.totalChunks);
        MessageUtils.sendConsoleMessageNoPrefix("<white>Marked for deletion: <yellow>" + dbStats.markedChunks);
        MessageUtils.sendConsoleMessageNoPrefix("<white>Old chunks: <yellow>" + dbStats.oldChunks);
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Session Statistics");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Scanned: <yellow>" + sessionStats[0]);
        MessageUtils.sendConsoleMessageNoPrefix("<white>Deleted: <yellow>" + sessionStats[1]);
        MessageUtils.sendConsoleMessageNoPrefix("<white>Protected: <yellow>" + sessionStats[2]);
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Configuration");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Enabled: " + (plugin.getConfigManager().isEnabled() ? "<green>Yes" : "<red>No"));
        MessageUtils.sendConsoleMessageNoPrefix("<white>Time before deletion: <yellow>" + plugin.getConfigManager().getTimeBeforeDeletion() + " <white>minutes");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Cleanup interval: <yellow>" + plugin.getConfigManager().getCleanupInterval() + " <white>seconds");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Max chunks per cycle: <yellow>" + plugin.getConfigManager().getMaxChunksPerCycle());
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
    }
    
    /**
     * Handles manual cleanup command
     */
    private void handleCleanup(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.clean")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }
        
        if (!plugin.getConfigManager().isEnabled()) {
            MessageUtils.sendMessage(sender, "<red>Chunk deletion is currently disabled!");
            return;
        }
        
        MessageUtils.sendMessage(sender, "<green>Starting manual chunk cleanup...");
        
        plugin.getCleanupManager().triggerManualCleanup();
        
        // Show results after a short delay
        plugin.getSchedulerUtils().runTaskLater(() -> {
            int[] stats = plugin.getCleanupManager().getSessionStatistics();
            MessageUtils.sendMessage(sender, "<green>Chunk cleanup finished! Deleted <yellow>{chunks}</yellow> <green>chunks.", 
                "{chunks}", String.valueOf(stats[1]));
        }, 60L); // Wait 3 seconds
    }
    
    /**
     * Handles toggle command
     */
    private void handleToggle(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.toggle")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }
        
        boolean currentState = plugin.getConfigManager().isEnabled();
        boolean newState = !currentState;
        
        // Update config
        plugin.getConfigManager().set("enabled", newState);
        
        if (newState) {
            plugin.getCleanupManager().startCleanupTask();
            MessageUtils.sendMessage(sender, "<green>Chunk deletion has been enabled!");
        } else {
            plugin.getCleanupManager().stopCleanupTask();
            MessageUtils.sendMessage(sender, "<red>Chunk deletion has been disabled!");
        }
    }
    
    /**
     * Handles info command
     */
    private void handleInfo(CommandSender sender) {
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessage("<white>Plugin Information");
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
        MessageUtils.sendConsoleMessageNoPrefix("<white>Plugin: <yellow>" + plugin.getDescription().getName());
        MessageUtils.sendConsoleMessageNoPrefix("<white>Version: <yellow>" + plugin.getDescription().getVersion());
        MessageUtils.sendConsoleMessageNoPrefix("<white>Author: <yellow>" + plugin.getDescription().getAuthors().get(0));
        MessageUtils.sendConsoleMessageNoPrefix("<white>Description: <yellow>" + plugin.getDescription().getDescription());
        if (plugin.getSchedulerUtils().isFolia()) {
            MessageUtils.sendConsoleMessageNoPrefix("<white>Server: <yellow>Folia (Region Threaded)");
        } else {
            MessageUtils.sendConsoleMessageNoPrefix("<white>Server: <yellow>Paper/Spigot");
        }
        MessageUtils.sendConsoleMessageNoPrefix("<white>Status: " + (plugin.getConfigManager().isEnabled() ? "<green>Enabled" : "<red>Disabled"));
        MessageUtils.sendConsoleMessageNoPrefix("<gray>---------------------------------");
    }
    
    /**
     * Handles debug command
     */
    private void handleDebug(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chunkdeleter.admin")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }
        
        boolean currentDebug = plugin.getConfigManager().isDebug();
        boolean newDebug = !currentDebug;
        
        // Update config
        plugin.getConfigManager().set("logging.debug", newDebug);
        
        MessageUtils.sendMessage(sender, "<gray>Debug mode " + (newDebug ? "<green>enabled" : "<red>disabled"));
        
        if (args.length > 1) {
            String debugAction = args[1].toLowerCase();
            
            if (debugAction.equals("chunk") && sender instanceof Player) {
                Player player = (Player) sender;
                Chunk chunk = player.getLocation().getChunk();
                
                // Show chunk debug info
                long lastAccess = plugin.getDataManager().getLastAccessTime(
                    chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
                
                MessageUtils.sendMessage(sender, "<gray>Current chunk: <yellow>" + chunk.getX() + "," + chunk.getZ());
                MessageUtils.sendMessage(sender, "<gray>World: <yellow>" + chunk.getWorld().getName());
                MessageUtils.sendMessage(sender, "<gray>Last accessed: <yellow>"
                    + (lastAccess > 0 ? ((System.currentTimeMillis() - lastAccess) / 1000 / 60) + " minutes ago" : "Never"));
                MessageUtils.sendMessage(sender, "<gray>Loaded: " + (chunk.isLoaded() ? "<green>Yes" : "<red>No"));
            }
        }
    }
    
    /**
     * Gets the command label for help text
     */
    private String getCommandLabel() {
        return "chunkdeleter";
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("help", "reload", "stats", "clean", "toggle", "info");
            if (sender.hasPermission("chunkdeleter.admin")) {
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("debug");
            }
            
            String partial = args[0].toLowerCase();
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(partial)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            if (sender.hasPermission("chunkdeleter.admin") && sender instanceof Player) {
                List<String> debugOptions = Arrays.asList("chunk");
                String partial = args[1].toLowerCase();
                for (String option : debugOptions) {
                    if (option.startsWith(partial)) {
                        completions.add(option);
                    }
                }
            }
        }
        
        return completions;
    }
}
