// Stand-in for the Paper API, which no registry here serves: only what ChunkDeleter calls.
package org.bukkit.permissions;

public class Permission {

    private final String name;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
