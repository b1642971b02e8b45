// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player at a location with the permissions given, who keeps what it is sent as plain text. */
public final class StandInPlayer implements Player {

    private final String name;
    private final Location location;
    private final Set<String> permissions;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    StandInPlayer(String name, Location location, Set<String> permissions) {
        this.name = name;
        this.location = location;
        this.permissions = permissions;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String toString() {
        return name;
    }
}
