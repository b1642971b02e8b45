/*
 * Once registered with Bukkit, hands each chunk load it receives to the plugin's data manager,
 * which records the load as an access to that chunk.
 */
package me.bloodred.chunkdeleter.listeners;

import me.bloodred.chunkdeleter.ChunkDeleter;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Records each chunk load as an access to that chunk
 */
public class ChunkEventListener implements Listener {

    private final ChunkDeleter plugin;

    public ChunkEventListener(ChunkDeleter plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        plugin.getDataManager().recordChunkAccess(event.getChunk());
    }
}
