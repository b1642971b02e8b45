// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.block;

public interface BlockState {
}
