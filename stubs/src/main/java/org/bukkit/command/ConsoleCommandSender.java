// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
