// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
}
