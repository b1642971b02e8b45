// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.PluginManager;

/** A world whose chunks load on request (firing ChunkLoadEvent) and stay loaded until unloaded. */
public final class StandInWorld implements World {

    private final String name;
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler;
    private final Map<Long, StandInChunk> chunks = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();

    StandInWorld(String name, PluginManager pluginManager, StandInScheduler scheduler) {
        this.name = name;
        this.pluginManager = pluginManager;
        this.scheduler = scheduler;
    }

    /** Like Folia, refuses access to a chunk off the thread that owns it (here the server thread). */
    void ensureServerThread() {
        if (!scheduler.isServerThread()) {
            throw new IllegalStateException("Chunk accessed off the server thread");
        }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    void addPlayer(Player player) {
        players.add(player);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getSpawnLocation() {
        // Fixed at 0,64,0 here, where a real world's spawn can be moved.
        return new Location(this, 0, 64, 0);
    }

    @Override
    public List<Player> getPlayers() {
        return new ArrayList<>(players);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(key(x, z));
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        ensureServerThread();
        StandInChunk chunk = chunks.get(key(x, z));
        if (chunk == null) {
            chunk = new StandInChunk(this, x, z);
            chunks.put(key(x, z), chunk);
            pluginManager.callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    @Override
    public boolean unloadChunk(int x, int z, boolean save) {
        ensureServerThread();
        return chunks.remove(key(x, z)) != null;
    }
}
