// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.generator.structure.GeneratedStructure;

/** A loaded chunk and what stands in it. */
public final class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<BlockState> tileEntities = new CopyOnWriteArrayList<>();
    private final List<GeneratedStructure> structures = new CopyOnWriteArrayList<>();

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /**
     * Entities stay in whichever chunk they were added to, whatever their location says, while on
     * a Paper server a chunk's entities are those whose position lies inside it.
     */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void addTileEntity(BlockState tileEntity) {
        tileEntities.add(tileEntity);
    }

    public void addStructure(GeneratedStructure structure) {
        structures.add(structure);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public Entity[] getEntities() {
        world.ensureServerThread();
        return entities.toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        world.ensureServerThread();
        return tileEntities.toArray(new BlockState[0]);
    }

    @Override
    public Collection<GeneratedStructure> getStructures() {
        world.ensureServerThread();
        return List.copyOf(structures);
    }
}
