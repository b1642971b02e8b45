// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {

    String getName();

    Location getSpawnLocation();

    List<Player> getPlayers();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    boolean unloadChunk(int x, int z, boolean save);
}
