/*
 * Routes the plugin's admin subcommands and offers tab completion for them. onCommand lowercases
 * the first argument and hands off to a handler method. Each handler checks its own permission
 * node before touching state held by the shared plugin object: configuration, the chunk data
 * store, the cleanup manager, the scheduler and the file logger. Toggle and debug flip boolean
 * settings, and toggle also starts or stops the cleanup task to match. The optimize path runs its
 * two HTTP requests in an async task, then returns through runTask before messaging the sender.
 */
package me.bloodred.chunkdeleter.commands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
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

    /**
     * Shared plugin instance. Every handler reaches configuration, chunk data, cleanup, scheduling
     * and logging through it rather than holding its own references.
     */
    private final ChunkDeleter plugin;

    public ChunkDeleterCommand(ChunkDeleter plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never falls back to printing the command's usage text.
     * Unknown subcommands and errors are reported by message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help page is shown, the same as for "help".
        if (args.length == 0) {
            // Show help
            sendHelp(sender);
            return true;
        }
        
        // Lowercasing makes subcommands case-insensitive, so "Stats" and "STATS" both reach
        // handleStats. Several cases share a handler as aliases: stats/statistics, clean/cleanup
        // and version/info.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                sendHelp(sender);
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
                handleClean(sender);
                break;
                
            case "toggle":
                handleToggle(sender);
                break;
                
            case "version":
            case "info":
                handleInfo(sender);
                break;
                
            case "debug":
                // Debug is the only handler that receives the full argument array, because it
                // reads an optional second argument.
                handleDebug(sender, args);
                break;
                
            case "optimize":
                handleOptimize(sender);
                break;
                
            case "logs":
                handleLogs(sender);
                break;
                
            default:
                // The hint uses the label the sender actually typed, so it stays correct when the
                // command ran through an alias. The help text instead always uses getCommandLabel.
                MessageUtils.sendMessage(sender, "<red>Unknown subcommand: " + subCommand);
                MessageUtils.sendMessage(sender, "<gray>Use <yellow>/" + label + " help <gray>for command list");
                break;
        }
        
        return true;
    }

    /**
     * Shows command help
     */
    public void sendHelp(CommandSender sender) {
        // Help needs no permission. The version line uses the prefixed send, while separators and
        // entries do not. Entries are built from getCommandLabel, so they always show the fixed
        // command name.
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessage(sender, "<#202020>(v" + plugin.getDescription().getVersion() + ")");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Command Help");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " help <gray>- Show this help message");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " reload <gray>- Reload plugin configuration");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " stats <gray>- Show chunk deletion statistics");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " clean <gray>- Manually trigger chunk cleanup");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " toggle <gray>- Enable/disable chunk deletion");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " info <gray>- Show plugin information");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " optimize <gray>- Download and install PerfoBooster");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " logs <gray>- View log file information");

        // The debug entry is listed only for holders of chunkdeleter.admin, the same node
        // handleDebug requires.
        if (sender.hasPermission("chunkdeleter.admin")) {
            MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " debug <gray>- Toggle debug mode");
        }
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
    }

    /**
     * Shows command help
     */
    private void showHelp(CommandSender sender) {
        // Unlike sendHelp, this variant writes every line to the console whatever the sender is,
        // and lists fewer entries. Only the debug line depends on the sender's chunkdeleter.admin
        // permission.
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
    public void handleReload(CommandSender sender) {
        // Each handler repeats this permission check and returns early with a message, because the
        // dispatcher in onCommand checks no permissions itself.
        if (!sender.hasPermission("chunkdeleter.reload")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }

        // Any exception from plugin.reload is caught and its message is reported to both the
        // sender and the console, so a failed reload never propagates out of the command.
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
    public void handleStats(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.stats")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }

        // Two sources are combined: counts from the data manager and the session counters from the
        // cleanup manager.
        ChunkDataManager.ChunkStatistics dbStats = plugin.getDataManager().getStatistics();
        int[] sessionStats = plugin.getCleanupManager().getSessionStatistics();

        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessage(sender, "<white>Chunk Statistics");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Database Statistics");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Total tracked chunks: <yellow>" + dbStats.totalChunks);
        MessageUtils.sendMessageNoPrefix(sender, "<white>Marked for deletion: <yellow>" + dbStats.markedChunks);
        MessageUtils.sendMessageNoPrefix(sender, "<white>Old chunks: <yellow>" + dbStats.oldChunks);
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Session Statistics");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        // The session array is read by position: index 0 is shown as scanned, 1 as deleted and 2
        // as protected. handleClean reads index 1 with the same meaning.
        MessageUtils.sendMessageNoPrefix(sender, "<white>Scanned: <yellow>" + sessionStats[0]);
        MessageUtils.sendMessageNoPrefix(sender, "<white>Deleted: <yellow>" + sessionStats[1]);
        MessageUtils.sendMessageNoPrefix(sender, "<white>Protected: <yellow>" + sessionStats[2]);
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Configuration");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        // The units shown come only from these labels: the deletion threshold is printed as
        // minutes and the interval as seconds, exactly as the config manager returns them.
        MessageUtils.sendMessageNoPrefix(sender, "<white>Enabled: " + (plugin.getConfigManager().isEnabled() ? "<green>Yes" : "<red>No"));
        MessageUtils.sendMessageNoPrefix(sender, "<white>Time before deletion: <yellow>" + plugin.getConfigManager().getTimeBeforeDeletion() + " <white>minutes");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Cleanup interval: <yellow>" + plugin.getConfigManager().getCleanupInterval() + " <white>seconds");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Max chunks per cycle: <yellow>" + plugin.getConfigManager().getMaxChunksPerCycle());
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
    }

    /**
     * Handles manual cleanup command
     */
    public void handleClean(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.clean")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }

        // A manual run is refused while deletion is disabled, so toggling deletion off also blocks
        // this command.
        if (!plugin.getConfigManager().isEnabled()) {
            MessageUtils.sendMessage(sender, "<red>Chunk deletion is currently disabled!");
            return;
        }

        MessageUtils.sendMessage(sender, "<green>Starting manual chunk cleanup...");

        // The result message is scheduled right after the trigger call returns. It is tied only to
        // a fixed delay, not to the cleanup finishing.
        plugin.getCleanupManager().triggerManualCleanup();

        // After the delay of 60 passed to runTaskLater, counter index 1 is read and substituted
        // for {chunks}. It is the same session counter that stats shows as Deleted, so the message
        // reports whatever value the cleanup manager holds at that moment.
        plugin.getSchedulerUtils().runTaskLater(() -> {
            int[] stats = plugin.getCleanupManager().getSessionStatistics();
            MessageUtils.sendMessage(sender, "<green>Chunk cleanup finished! Deleted <yellow>{chunks}</yellow> <green>chunks.",
                    "{chunks}", String.valueOf(stats[1]));
        }, 60L);
    }

    /**
     * Handles manual cleanup command
     */
    private void handleCleanup(CommandSender sender) {
        // Same sequence as handleClean: permission check, enabled check, trigger, then a delayed
        // report of session counter index 1.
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
    public void handleToggle(CommandSender sender) {
        if (!sender.hasPermission("chunkdeleter.toggle")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }

        // The new state is the inverse of the current config value, so repeated calls alternate
        // between true and false.
        boolean currentState = plugin.getConfigManager().isEnabled();
        boolean newState = !currentState;

        // The flag is written under the key "enabled". The cleanup task is then started or stopped
        // so the running task matches the new setting.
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
    public void handleInfo(CommandSender sender) {
        // Info requires no permission. The author line shows only the first entry of the
        // description's author list. The server line is chosen by the scheduler utility's Folia
        // detection.
        MessageUtils.sendMessageNoPrefix(sender, "<gray>---------------------------------");
        MessageUtils.sendMessage(sender, "<white>Plugin Information");
        MessageUtils.sendMessageNoPrefix(sender, "<gray>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Plugin: <yellow>" + plugin.getDescription().getName());
        MessageUtils.sendMessageNoPrefix(sender, "<white>Version: <yellow>" + plugin.getDescription().getVersion());
        MessageUtils.sendMessageNoPrefix(sender, "<white>Author: <yellow>" + plugin.getDescription().getAuthors().get(0));
        MessageUtils.sendMessageNoPrefix(sender, "<white>Description: <yellow>" + plugin.getDescription().getDescription());
        if (plugin.getSchedulerUtils().isFolia()) {
            MessageUtils.sendMessageNoPrefix(sender, "<white>Server: <yellow>Folia (Region Threaded)");
        } else {
            MessageUtils.sendMessageNoPrefix(sender, "<white>Server: <yellow>Paper/Spigot");
        }
        MessageUtils.sendMessageNoPrefix(sender, "<white>Status: " + (plugin.getConfigManager().isEnabled() ? "<green>Enabled" : "<red>Disabled"));
        MessageUtils.sendMessageNoPrefix(sender, "<gray>---------------------------------");
    }

    /**
     * Handles debug command
     */
    public void handleDebug(CommandSender sender, String[] args) {
        // Debug is gated on chunkdeleter.admin, the same node that controls its visibility in help
        // and tab completion.
        if (!sender.hasPermission("chunkdeleter.admin")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }
        
        // The flag flips before any argument is read, so "debug chunk" also toggles debug mode as
        // well as printing chunk info.
        boolean currentDebug = plugin.getConfigManager().isDebug();
        boolean newDebug = !currentDebug;
        
        // Update config
        plugin.getConfigManager().set("logging.debug", newDebug);
        
        MessageUtils.sendMessage(sender, "<gray>Debug mode " + (newDebug ? "<green>enabled" : "<red>disabled"));
        
        // A second argument of "chunk" is acted on only for players, because it needs a location.
        // From the console, and for any other word, the argument is ignored without a message.
        if (args.length > 1) {
            String debugAction = args[1].toLowerCase();
            
            if (debugAction.equals("chunk") && sender instanceof Player) {
                Player player = (Player) sender;
                Chunk chunk = player.getLocation().getChunk();
                
                // Show chunk debug info
                long lastAccess = plugin.getDataManager().getLastAccessTime(
                    chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
                
                // Chunk.getX and getZ are chunk indices, not block coordinates. They are the same
                // values passed with the world name to getLastAccessTime.
                MessageUtils.sendMessage(sender, "<gray>Current chunk: <yellow>" + chunk.getX() + "," + chunk.getZ());
                MessageUtils.sendMessage(sender, "<gray>World: <yellow>" + chunk.getWorld().getName());
                // Minutes use integer division. A last access 150000 ms ago gives 150000/1000 =
                // 150 seconds, then 150/60 = 2, shown as "2 minutes ago". Zero or a negative value
                // is shown as Never.
                MessageUtils.sendMessage(sender, "<gray>Last accessed: <yellow>"
                    + (lastAccess > 0 ? ((System.currentTimeMillis() - lastAccess) / 1000 / 60) + " minutes ago" : "Never"));
                MessageUtils.sendMessage(sender, "<gray>Loaded: " + (chunk.isLoaded() ? "<green>Yes" : "<red>No"));
            }
        }
    }

    public void handleLogs(CommandSender sender) {
        // Logs has its own permission node, chunkdeleter.logs, and the handler only reports
        // information about the log file.
        if (!sender.hasPermission("chunkdeleter.logs")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }

        showLogInfo(sender);
    }

    private void showLogInfo(CommandSender sender) {
        // Both the path and the size come from the file logger, and the size is rendered through
        // formatFileSize.
        File logFile = plugin.getFileLogger().getLogFile();
        long fileSize = plugin.getFileLogger().getLogFileSize();

        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessage(sender, "<white>Chunk Deletion Log Information");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Log file path: <yellow>" + logFile.getAbsolutePath());
        MessageUtils.sendMessageNoPrefix(sender, "<white>File size: <yellow>" + formatFileSize(fileSize));
        MessageUtils.sendMessageNoPrefix(sender, "<white>File exists: " + (logFile.exists() ? "<green>Yes" : "<red>No"));

        // The last-modified line is printed only when the file exists, because File.lastModified
        // returns 0 for a missing file and would show the epoch start. Instant.toString gives an
        // ISO-8601 UTC timestamp.
        if (logFile.exists()) {
            MessageUtils.sendMessageNoPrefix(sender, "<white>Last modified: <yellow>" + Instant.ofEpochMilli(logFile.lastModified()).toString());
        }

        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
        MessageUtils.sendMessageNoPrefix(sender, "<white>Commands:");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " logs tail [lines] <gray>- Show recent log entries");
        MessageUtils.sendMessageNoPrefix(sender, "<white>/" + getCommandLabel() + " logs clear <gray>- Clear the log file");
        MessageUtils.sendMessageNoPrefix(sender, "<#202020>---------------------------------");
    }

    private String formatFileSize(long bytes) {
        // Picks the largest binary unit the size reaches, dividing by 1024 per step and keeping
        // one decimal. For example, 1023 stays 1023 B, 1536 becomes 1.5 KB and 5242880 becomes 5.0
        // MB. String.format uses the default locale, so the decimal mark may be a comma.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    public void handleOptimize(CommandSender sender) {
        // The checks run in order: permission, already installed, server version, then scheduler
        // support. The first failure sends its message and returns before any network work starts.
        if (!sender.hasPermission("chunkdeleter.optimize")) {
            MessageUtils.sendMessage(sender, "<red>You don't have permission to use this command!");
            return;
        }

        if (plugin.isPerfoBoosterInstalled()) {
            MessageUtils.sendMessage(sender, "<green>PerfoBooster is already installed!");
            return;
        }

        if (!plugin.isServerVersionCompatible()) {
            MessageUtils.sendMessage(sender, "<red>PerfoBooster requires Minecraft 1.20.1 or higher!");
            MessageUtils.sendMessage(sender, "<red>Your server version is not compatible.");
            return;
        }

        // Passes on Folia, or on any server where Paper's RegionScheduler class can be loaded, as
        // probed by hasRegionScheduler.
        if (!plugin.getSchedulerUtils().isFolia() && !hasRegionScheduler()) {
            MessageUtils.sendMessage(sender, "<red>PerfoBooster requires Paper/Folia with RegionScheduler support!");
            MessageUtils.sendMessage(sender, "<red>Please update to a compatible server software.");
            return;
        }

        MessageUtils.sendMessage(sender, "<yellow>Downloading PerfoBooster plugin...");
        MessageUtils.sendMessage(sender, "<gray>This may take a few moments...");

        // The HTTP work runs in an async task so the command does not block the server thread.
        // Every result message is sent back through runTask, so the sender is messaged from a
        // scheduled task rather than from the async thread.
        plugin.getSchedulerUtils().runTaskAsync(() -> {
            try {
                // The download helper catches its own exceptions and returns false, so most
                // failures land in the else branch. The catch below covers anything thrown outside
                // it, such as while scheduling the reply.
                boolean success = downloadPerfoBooster();
                plugin.getSchedulerUtils().runTask(() -> {
                    if (success) {
                        MessageUtils.sendMessage(sender, "<green>✓ PerfoBooster has been downloaded successfully!");
                        MessageUtils.sendMessage(sender, "<yellow>Please restart your server to enable PerfoBooster.");
                        MessageUtils.sendMessage(sender, "<gray>PerfoBooster will provide optimal performance for ChunkDeleter operations.");
                    } else {
                        MessageUtils.sendMessage(sender, "<red>✗ Failed to download PerfoBooster!");
                        MessageUtils.sendMessage(sender, "<red>Please check your internet connection and try again.");
                        MessageUtils.sendMessage(sender, "<gray>You can manually download PerfoBooster from:");
                        MessageUtils.sendMessage(sender, "<gray>https://modrinth.com/plugin/perfobooster");
                    }
                });
            } catch (Exception e) {
                plugin.getLogger().severe("Error downloading PerfoBooster: " + e.getMessage());
                plugin.getSchedulerUtils().runTask(() -> {
                    MessageUtils.sendMessage(sender, "<red>Error downloading PerfoBooster: " + e.getMessage());
                });
            }
        });
    }

    private boolean downloadPerfoBooster() {
        // The download takes two requests. First the configured API URL is fetched as text, then
        // the first url value found in that text is downloaded. A non-200 status, a missing URL or
        // an exception is logged and returns false; only a completed file write returns true.
        try {
            String apiUrl = plugin.getConfigManager().getPerfoBoosterApiUrl();

            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "ChunkDeleter/" + plugin.getDescription().getVersion());

            if (connection.getResponseCode() != 200) {
                plugin.getLogger().warning("Failed to fetch PerfoBooster versions: HTTP " + connection.getResponseCode());
                return false;
            }

            // Read the JSON response
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Lines are joined without newlines, which is enough here because the URL search only
            // looks for text between quotes.
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();

            // Extract the first download URL found in the response
            String jsonResponse = response.toString();
            // This is a text search, not a JSON parse, so whichever "url" key appears first in the
            // response is used.
            String downloadUrl = extractDownloadUrl(jsonResponse);

            if (downloadUrl == null) {
                plugin.getLogger().warning("Could not find download URL for PerfoBooster");
                return false;
            }

            // Download the file
            URL downloadUrlObj = new URL(downloadUrl);
            // The second connection uses the default GET method and sends the same User-Agent
            // header as the API request.
            HttpURLConnection downloadConnection = (HttpURLConnection) downloadUrlObj.openConnection();
            downloadConnection.setRequestProperty("User-Agent", "ChunkDeleter/" + plugin.getDescription().getVersion());

            if (downloadConnection.getResponseCode() != 200) {
                plugin.getLogger().warning("Failed to download PerfoBooster: HTTP " + downloadConnection.getResponseCode());
                return false;
            }

            // Save to plugins directory
            File pluginsDir = plugin.getDataFolder().getParentFile();
            // The target is the parent of this plugin's data folder, under a fixed file name.
            // FileOutputStream truncates an existing file with that name, so a previous copy is
            // overwritten.
            File outputFile = new File(pluginsDir, "PerfoBooster.jar");

            try (InputStream inputStream = downloadConnection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {

                // Copies in 4096-byte chunks until read returns -1. Only bytesRead bytes of each
                // chunk are written, since a read can return fewer bytes than the buffer holds.
                // Try-with-resources closes both streams even if a write fails.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            plugin.getLogger().info("PerfoBooster downloaded successfully to: " + outputFile.getAbsolutePath());
            return true;

        } catch (Exception e) {
            plugin.getLogger().severe("Error downloading PerfoBooster: " + e.getMessage());
            return false;
        }
    }

    private String extractDownloadUrl(String jsonResponse) {
        try {
            // Simple string search - find the first download URL
            int urlIndex = jsonResponse.indexOf("\"url\":\"");
            if (urlIndex == -1) return null;

            // The pattern "url":" is 7 characters long, so the start index lands on the first
            // character of the value. For {"url":"abc"} the match is at 1, the start is 8, the
            // next quote is at 11, and substring returns abc.
            int startIndex = urlIndex + 7; // Length of "url":"
            int endIndex = jsonResponse.indexOf("\"", startIndex);
            // Without a closing quote there is no end to the value, so null is returned rather
            // than the rest of the text.
            if (endIndex == -1) return null;

            return jsonResponse.substring(startIndex, endIndex);
        } catch (Exception e) {
            // Any unexpected exception is logged and turned into null, the same signal the caller
            // gets when no URL is found.
            plugin.getLogger().warning("Error parsing Modrinth API response: " + e.getMessage());
            return null;
        }
    }

    private boolean hasRegionScheduler() {
        try {
            // Only checks that the class can be loaded. Class.forName throws
            // ClassNotFoundException on servers without that scheduler API, and that is reported
            // as false.
            Class.forName("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Gets the command label for help text
     */
    private String getCommandLabel() {
        // A fixed name used in help and log usage lines, independent of the alias that reached
        // onCommand.
        return "chunkdeleter";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Always returns a fresh mutable list. It is empty when nothing matches, and for argument
        // positions other than the two handled below.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
            // "debug" is appended. Calling add on the original would throw
            // UnsupportedOperationException.
            List<String> subCommands = Arrays.asList("help", "reload", "stats", "clean", "toggle", "info");
            if (sender.hasPermission("chunkdeleter.admin")) {
                subCommands = new ArrayList<>(subCommands);
                subCommands.add("debug");
            }
            
            // Matching is by prefix after lowercasing. An empty partial matches every entry,
            // because every string starts with "".
            String partial = args[0].toLowerCase();
            for (String subCommand : subCommands) {
                if (subCommand.startsWith(partial)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            // The chunk option is offered only to admins who are players, the same conditions
            // under which handleDebug acts on it.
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
