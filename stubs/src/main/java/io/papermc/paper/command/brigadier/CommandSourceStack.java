// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {

    CommandSender getSender();
}
