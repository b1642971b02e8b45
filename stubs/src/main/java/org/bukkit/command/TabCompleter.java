// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
