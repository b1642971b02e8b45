/*
 * Registers the same command tree through Paper's Brigadier API, building it inside a handler for
 * the lifecycle COMMANDS event. The root literal and each subcommand literal carry a permission
 * requirement. Every executes callback forwards the sender to the shared ChunkDeleterCommand
 * handler and returns a single success. The root is registered with a description and the aliases
 * cd and chunkdel. Subcommand dispatch is done by Brigadier's parser, so a word that matches no
 * literal is rejected as a parse error instead of showing help.
 */
package me.bloodred.chunkdeleter.registrar;

import com.mojang.brigadier.Command;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import me.bloodred.chunkdeleter.ChunkDeleter;
import me.bloodred.chunkdeleter.commands.ChunkDeleterCommand;

import org.bukkit.plugin.Plugin;

public class PaperMCCommand {

    private final ChunkDeleter plugin;
    /**
     * Shared handler with the subcommand logic; this class only builds the tree and passes the
     * sender through.
     */
    private final ChunkDeleterCommand commandHandler;

    public PaperMCCommand(ChunkDeleter plugin, ChunkDeleterCommand commandHandler) {
        this.plugin = plugin;
        this.commandHandler = commandHandler;
    }

    /**
     * Paper marks its lifecycle and Brigadier command APIs as unstable, and the annotation
     * silences that warning.
     */
    @SuppressWarnings("UnstableApiUsage")
    public void registerCommands() {
        // The handler registered below is kept by the lifecycle manager and runs each time the
        // COMMANDS event fires, building the tree afresh on each run.
        LifecycleEventManager<Plugin> manager = plugin.getLifecycleManager();

        manager.registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            final Commands commands = event.registrar();

            // Main chunkdeleter command
            commands.register(
                    Commands.literal("chunkdeleter")
                            .requires(source -> source.getSender().hasPermission("chunkdeleter.admin"))
                            .executes(ctx -> {
                                // The bare root with no subcommand shows help, matching what the
                                // Bukkit registration does for zero arguments.
                                commandHandler.sendHelp(ctx.getSource().getSender());
                                // SINGLE_SUCCESS is 1 and is returned whatever the handler did.
                                return Command.SINGLE_SUCCESS;
                            })
                            .then(Commands.literal("help")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.admin"))
                                    .executes(ctx -> {
                                        commandHandler.sendHelp(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("reload")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.reload"))
                                    .executes(ctx -> {
                                        // A child's requirement is checked on top of the root's,
                                        // so reload needs both chunkdeleter.admin and
                                        // chunkdeleter.reload; Brigadier also hides nodes whose
                                        // requirement fails from suggestions.
                                        commandHandler.handleReload(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("stats")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.stats"))
                                    .executes(ctx -> {
                                        commandHandler.handleStats(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("clean")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.clean"))
                                    .executes(ctx -> {
                                        commandHandler.handleClean(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("toggle")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.toggle"))
                                    .executes(ctx -> {
                                        commandHandler.handleToggle(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("optimize")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.optimize"))
                                    .executes(ctx -> {
                                        commandHandler.handleOptimize(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("logs")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.logs"))
                                    .executes(ctx -> {
                                        commandHandler.handleLogs(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("info")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.admin"))
                                    .executes(ctx -> {
                                        commandHandler.handleInfo(ctx.getSource().getSender());
                                        return Command.SINGLE_SUCCESS;
                                    }))
                            .then(Commands.literal("debug")
                                    .requires(source -> source.getSender().hasPermission("chunkdeleter.admin"))
                                    .executes(ctx -> {
                                        // Builds the args array the handler expects, with "debug"
                                        // at index 0, so handleDebug needs no Brigadier-specific
                                        // code.
                                        commandHandler.handleDebug(ctx.getSource().getSender(), new String[]{"debug"});
                                        return Command.SINGLE_SUCCESS;
                                    })
                                    .then(Commands.literal("chunk")
                                            .executes(ctx -> {
                                                // Only the literal "chunk" is accepted after debug,
                                                // so any other word is a parse error; having no
                                                // requirement of its own, this node is gated by the
                                                // debug and root admin checks.
                                                commandHandler.handleDebug(ctx.getSource().getSender(), new String[]{"debug", "chunk"});
                                                return Command.SINGLE_SUCCESS;
                                            })))
                            .build(),
                    "Main command for ChunkDeleter",
                    List.of("cd", "chunkdel")
            );
        });
    }
}
