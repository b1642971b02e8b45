// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package io.papermc.paper.plugin.lifecycle.event.types;

public interface LifecycleEventType<O, E> {

    String name();
}
