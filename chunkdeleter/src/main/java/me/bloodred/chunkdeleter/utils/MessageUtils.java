/*
 * Turns MiniMessage-formatted strings into Adventure components and sends them to a command sender
 * or the server console. The tag in PREFIX is prepended unless a NoPrefix variant is used. The
 * varargs overloads first do plain-text placeholder substitution, then call the prefixed senders,
 * so substitution happens before MiniMessage parsing.
 */
package me.bloodred.chunkdeleter.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class MessageUtils {

    private static final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Ends in reset so the tag's colour and bold do not carry into the message text.
     */
    private static final String PREFIX = "<#202020>[<#ff0000><bold>ChunkDeleter</bold><#202020>] <reset>";

    public static final String NO_PERMISSION = "<red>You don't have permission to use this command!";
    public static final String PLUGIN_RELOADED = "<green>Plugin configuration reloaded successfully!";
    public static final String PLUGIN_ENABLED = "<green>Chunk deletion has been enabled!";
    public static final String PLUGIN_DISABLED = "<red>Chunk deletion has been disabled!";
    public static final String CLEANUP_STARTED = "<green>Starting manual chunk cleanup...";
    /**
     * The {chunks} placeholder is filled through the replacements overloads, e.g. passing
     * "{chunks}", "12".
     */
    public static final String CLEANUP_FINISHED = "<green>Chunk cleanup finished! Deleted <yellow>{chunks}</yellow> <green>chunks.";

    public static void sendMessage(CommandSender sender, String message) {
        Component component = miniMessage.deserialize(PREFIX + message);
        sender.sendMessage(component);
    }

    public static void sendConsoleMessage(String message) {
        Component component = miniMessage.deserialize(PREFIX + message);
        Bukkit.getConsoleSender().sendMessage(component);
    }

    /**
     * Replacements are read as key/value pairs, and a trailing key with no value is skipped:
     * ("{chunks}", "5", "{x}") replaces only {chunks}. Each pair works on the previous result, so
     * a value containing a later key gets replaced too.
     */
    public static void sendMessage(CommandSender sender, String message, String... replacements) {
        String processedMessage = message;
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                processedMessage = processedMessage.replace(replacements[i], replacements[i + 1]);
            }
        }
        sendMessage(sender, processedMessage);
    }

    public static void sendConsoleMessage(String message, String... replacements) {
        String processedMessage = message;
        // Values go in before parsing, so any MiniMessage tags inside a value are rendered as
        // formatting.
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                processedMessage = processedMessage.replace(replacements[i], replacements[i + 1]);
            }
        }
        sendConsoleMessage(processedMessage);
    }

    public static void sendMessageNoPrefix(CommandSender sender, String message) {
        Component component = miniMessage.deserialize(message);
        sender.sendMessage(component);
    }

    public static void sendConsoleMessageNoPrefix(String message) {
        Component component = miniMessage.deserialize(message);
        Bukkit.getConsoleSender().sendMessage(component);
    }
}
