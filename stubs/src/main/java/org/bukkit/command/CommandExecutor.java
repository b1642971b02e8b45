// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
