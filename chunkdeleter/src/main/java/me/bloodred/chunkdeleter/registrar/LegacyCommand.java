/*
 * Registers the plugin's commands directly into the server command map as Bukkit commands. A
 * single command object takes the first argument as a subcommand and checks the general admin
 * permission, then the subcommand's own permission. It then hands the work to the shared
 * ChunkDeleterCommand handler. Two alias command objects forward execution and tab completion to
 * that same instance, so all three names route to the same code.
 */
package me.bloodred.chunkdeleter.registrar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.bloodred.chunkdeleter.ChunkDeleter;
import me.bloodred.chunkdeleter.commands.ChunkDeleterCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegacyCommand {

    private final ChunkDeleter plugin;
    /**
     * Shared handler holding the subcommand logic; this class only routes, checks permissions and
     * builds completions.
     */
    private final ChunkDeleterCommand commandHandler;

    public LegacyCommand(ChunkDeleter plugin, ChunkDeleterCommand commandHandler) {
        this.plugin = plugin;
        this.commandHandler = commandHandler;
    }

    public void registerCommands() {
        // Main command
        ChunkDeleterBukkitCommand mainCommand = new ChunkDeleterBukkitCommand();
        // The first argument is the command map's fallback prefix, so the command can also be
        // reached in the form /chunkdeleter:chunkdeleter.
        plugin.getServer().getCommandMap().register("chunkdeleter", mainCommand);

        // Alias commands
        plugin.getServer().getCommandMap().register("cd", new AliasBukkitCommand("cd", mainCommand));
        // Each alias is its own command object under its own fallback prefix, on top of the
        // aliases the main command declares in its constructor.
        plugin.getServer().getCommandMap().register("chunkdel", new AliasBukkitCommand("chunkdel", mainCommand));
    }

    /**
     * Non-static so execute and tabComplete can reach the outer plugin and commandHandler.
     */
    private class ChunkDeleterBukkitCommand extends BukkitCommand {

        public ChunkDeleterBukkitCommand() {
            // The usage string lists neither info nor debug, though execute still accepts both.
            super("chunkdeleter", "Main command for ChunkDeleter", "/chunkdeleter [help|reload|stats|clean|toggle|optimize|logs]", Arrays.asList("cd", "chunkdel"));
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            // The admin permission gates every subcommand, and the specific permissions below are
            // checked only after it passes, so a sender needs both.
            if (!sender.hasPermission("chunkdeleter.admin")) {
                sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to use this command!");
                // Returning true even on denial keeps Bukkit from also printing the usage message.
                return true;
            }

            if (args.length == 0) {
                commandHandler.sendHelp(sender);
                return true;
            }

            // Only the first argument is lowercased and matched; extra arguments reach the handler
            // only for debug.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "help":
                    commandHandler.sendHelp(sender);
                    break;
                case "reload":
                    if (!sender.hasPermission("chunkdeleter.reload")) {
                        sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to reload the plugin!");
                        return true;
                    }
                    commandHandler.handleReload(sender);
                    break;
                case "stats":
                    if (!sender.hasPermission("chunkdeleter.stats")) {
                        sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to view statistics!");
                        return true;
                    }
                    commandHandler.handleStats(sender);
                    break;
                case "clean":
                    if (!sender.hasPermission("chunkdeleter.clean")) {
                        sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to manually clean chunks!");
                        return true;
                    }
                    commandHandler.handleClean(sender);
                    break;
                case "toggle":
                    if (!sender.hasPermission("chunkdeleter.toggle")) {
                        sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to toggle chunk deletion!");
                        return true;
                    }
                    commandHandler.handleToggle(sender);
                    break;
                case "optimize":
                    if (!sender.hasPermission("chunkdeleter.optimize")) {
                        sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to optimize the server!");
                        return true;
                    }
                    commandHandler.handleOptimize(sender);
                    break;
                case "logs":
                    if (!sender.hasPermission("chunkdeleter.logs")) {
                        sender.sendRichMessage(plugin.getPrefix() + "<red>You don't have permission to view logs!");
                        return true;
                    }
                    commandHandler.handleLogs(sender);
                    break;
                // info and debug have no permission of their own, so the admin check above is
                // their only gate.
                case "info":
                    commandHandler.handleInfo(sender);
                    break;
                case "debug":
                    // The whole args array is passed on, so the handler sees "debug" at index 0
                    // followed by any extra words.
                    commandHandler.handleDebug(sender, args);
                    break;
                // Unknown subcommands fall back to the help text instead of an error.
                default:
                    commandHandler.sendHelp(sender);
                    break;
            }

            return true;
        }

        @Override
        public @Nullable List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            List<String> completions = new ArrayList<>();

            // Senders without admin get an empty list rather than null, so nothing is suggested.
            if (!sender.hasPermission("chunkdeleter.admin")) {
                return completions;
            }

            // Only the first argument is completed; any later position gets an empty list.
            if (args.length == 1) {
                // Prefix match on the lowercased input: typing "re" suggests "reload" if the
                // sender has chunkdeleter.reload, and an empty partial lists every permitted
                // subcommand.
                String partial = args[0].toLowerCase();
                if ("help".startsWith(partial)) {
                    completions.add("help");
                }

                if (sender.hasPermission("chunkdeleter.reload") && "reload".startsWith(partial)) {
                    completions.add("reload");
                }
                if (sender.hasPermission("chunkdeleter.stats") && "stats".startsWith(partial)) {
                    completions.add("stats");
                }
                if (sender.hasPermission("chunkdeleter.clean") && "clean".startsWith(partial)) {
                    completions.add("clean");
                }
                if (sender.hasPermission("chunkdeleter.toggle") && "toggle".startsWith(partial)) {
                    completions.add("toggle");
                }
                if (sender.hasPermission("chunkdeleter.optimize") && "optimize".startsWith(partial)) {
                    completions.add("optimize");
                }
                if (sender.hasPermission("chunkdeleter.logs") && "logs".startsWith(partial)) {
                    completions.add("logs");
                }
                // This admin check always passes here, since senders without admin already
                // returned above.
                if (sender.hasPermission("chunkdeleter.admin") && "info".startsWith(partial)) {
                    completions.add("info");
                }
                if (sender.hasPermission("chunkdeleter.admin") && "debug".startsWith(partial)) {
                    completions.add("debug");
                }
            }

            return completions;
        }
    }

    /**
     * Static because it needs nothing from the outer instance beyond the parent command passed in.
     */
    private static class AliasBukkitCommand extends BukkitCommand {

        private final ChunkDeleterBukkitCommand parentCommand;

        public AliasBukkitCommand(String name, ChunkDeleterBukkitCommand parentCommand) {
            super(name, "Alias for ChunkDeleter command", "/" + name + " [help|reload|stats|clean|toggle|optimize|logs]", List.of());
            this.parentCommand = parentCommand;
        }

        @Override
        public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
            // Forwards with the label "chunkdeleter", so the parent gets the same label whichever
            // alias was typed.
            return parentCommand.execute(sender, "chunkdeleter", args);
        }

        @Override
        public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) {
            List<String> result = parentCommand.tabComplete(sender, alias, args);
            // Guards against a null from the parent so this override keeps its @NotNull return.
            return result != null ? result : new ArrayList<>();
        }
    }
}
