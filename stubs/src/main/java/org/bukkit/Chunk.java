// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.generator.structure.GeneratedStructure;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    Collection<GeneratedStructure> getStructures();
}
