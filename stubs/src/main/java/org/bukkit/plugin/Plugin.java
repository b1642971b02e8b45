// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    void onEnable();

    void onDisable();
}
