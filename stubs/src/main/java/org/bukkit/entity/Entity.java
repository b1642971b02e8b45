// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {

    Location getLocation();
}
