// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import java.io.PrintStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.ConsoleCommandSender;

/** The console: holds every permission and prints what it is sent as plain text. */
public final class StandInConsole implements ConsoleCommandSender {

    private final PrintStream out;

    StandInConsole(PrintStream out) {
        this.out = out;
    }

    /**
     * Unlike Bukkit, grants even default-false permissions.
     */
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
