// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors;

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
        this.description = null;
        this.authors = List.of();
    }

    /** Reads a plugin.yml. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name or main stays null here, where Bukkit throws InvalidDescriptionException,
        // and a lone author key is not read.
        this.name = (String) map.get("name");
        this.version = String.valueOf(map.get("version"));
        this.main = (String) map.get("main");
        this.description = (String) map.get("description");
        this.authors = (List<String>) map.getOrDefault("authors", List.of());
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
