// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by label: a command's own name takes a label from another's alias, never the reverse. */
final class StandInCommandMap implements CommandMap {

    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        commands.put(fallbackPrefix + ":" + command.getName(), command);
        command.getAliases().forEach(alias -> commands.putIfAbsent(alias, command));
        Command existing = commands.get(command.getName());
        if (existing != null && existing.getName().equals(command.getName())) {
            return false;
        }
        commands.put(command.getName(), command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
