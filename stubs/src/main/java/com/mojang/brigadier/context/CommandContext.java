// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package com.mojang.brigadier.context;

/**
 * This stub's context holds only the source, unlike Brigadier's.
 */
public class CommandContext<S> {

    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
