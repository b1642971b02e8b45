// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public interface ReloadableRegistrarEvent<R> {

    R registrar();
}
