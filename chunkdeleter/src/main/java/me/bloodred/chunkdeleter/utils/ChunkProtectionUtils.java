package me.bloodred.chunkdeleter.utils;

import org.bukkit.Chunk;

/**
 * Checks what a chunk holds that protects it from deletion
 */
public class ChunkProtectionUtils {

    /**
     * Checks whether the chunk holds at least the given number of tile entities
     */
    public static boolean hasSignificantTileEntities(Chunk chunk, int minTileEntities) {
        // With a minimum of 0 or less, every chunk matches, even an empty one.
        return chunk.getTileEntities().length >= minTileEntities;
    }

    /**
     * Checks whether a generated structure stands in the chunk
     */
    public static boolean hasImportantStructures(Chunk chunk) {
        return !chunk.getStructures().isEmpty();
    }
}
