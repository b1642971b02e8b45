// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.List;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getBukkitVersion();

    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();

    CommandMap getCommandMap();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    World getWorld(String name);

    List<World> getWorlds();

    BukkitScheduler getScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    RegionScheduler getRegionScheduler();
}
