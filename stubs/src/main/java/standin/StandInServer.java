// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One world ("world", spawn at 0,64,0), a console, players, a scheduler, and the plug-in that
 * plugin.yml on the classpath names, with its data folder at plugins/NAME under the run folder.
 */
public final class StandInServer implements Server, LifecycleEventManager<Plugin> {

    private final File runFolder;
    private final StandInConsole console;
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInWorld world = new StandInWorld("world", pluginManager, scheduler);
    private final List<LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>> commandHandlers = new CopyOnWriteArrayList<>();
    private final Map<String, LiteralCommandNode<CommandSourceStack>> brigadierCommands = new ConcurrentHashMap<>();
    /**
     * getBukkitVersion reports this string, or whatever setBukkitVersion last stored, rather than
     * a version read from a running game.
     */
    private volatile String bukkitVersion = "1.21.4-R0.1-SNAPSHOT";

    public StandInServer(File runFolder, PrintStream out) {
        this.runFolder = runFolder;
        this.console = new StandInConsole(out);
        Bukkit.setServer(this);
    }

    /** Loads the plug-in named by plugin.yml, enables it and registers its Brigadier commands. */
    public Plugin start() throws IOException {
        PluginDescriptionFile description;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IOException("No plugin.yml on the classpath");
            }
            description = new PluginDescriptionFile(stream);
        }
        Plugin plugin = loadPlugin(description);
        callOnMain(() -> {
            pluginManager.enablePlugin(plugin);
            fireCommandsEvent();
            return null;
        });
        return plugin;
    }

    /** Creates the plug-in whose main class the description names, without enabling it. */
    public Plugin loadPlugin(PluginDescriptionFile description) {
        try {
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, getClass().getClassLoader())
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(runFolder, "plugins/" + description.getName()), this);
            pluginManager.addPlugin(plugin);
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + description.getMain(), e);
        }
    }

    /** Disables every plug-in and ends the scheduler's threads. */
    public void stop() {
        callOnMain(() -> {
            pluginManager.disablePlugins();
            return null;
        });
        scheduler.shutdown();
    }

    /** Runs the work on the server thread and waits for it, as console input is handled. */
    public <T> T callOnMain(Callable<T> work) {
        return scheduler.callOnMain(work);
    }

    public StandInPlayer addPlayer(String name, double x, double z, String... permissions) {
        StandInPlayer player = new StandInPlayer(name, new Location(world, x, 64, z), Set.of(permissions));
        world.addPlayer(player);
        return player;
    }

    /** Sets the length of a server tick, 50 ms by default; call it before start. */
    public void setTickMillis(long tickMillis) {
        scheduler.setTickMillis(tickMillis);
    }

    public void setBukkitVersion(String bukkitVersion) {
        this.bukkitVersion = bukkitVersion;
    }

    private void fireCommandsEvent() {
        Commands registrar = (node, description, aliases) -> {
            Set<String> labels = new HashSet<>(aliases);
            labels.add(node.getLiteral());
            labels.forEach(label -> brigadierCommands.put(label, node));
            return labels;
        };
        commandHandlers.forEach(handler -> handler.run(() -> registrar));
    }

    /**
     * The event type is never looked at, so every handler is kept and later run as a commands
     * handler, whereas Paper keeps handlers apart by their event type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <E> void registerEventHandler(LifecycleEventType<? super Plugin, ? extends E> eventType,
                                         LifecycleEventHandler<? super E> eventHandler) {
        // COMMANDS is the only lifecycle event there is
        commandHandlers.add((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) eventHandler);
    }

    /** Runs a command line through the Brigadier commands first, then through the CommandMap. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        LiteralCommandNode<CommandSourceStack> node = brigadierCommands.get(words[0].toLowerCase());
        if (node == null) {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        CommandSourceStack source = () -> sender;
        // Each further word must equal a child node's name, so only literal paths resolve and
        // argument nodes are never parsed, unlike Paper's Brigadier dispatch, which parses
        // arguments and hands their values to the command.
        for (int i = 1; node != null && node.canUse(source) && i < words.length; i++) {
            node = node.getChild(words[i]);
        }
        if (node == null || !node.canUse(source) || node.getCommand() == null) {
            sender.sendMessage(Component.text("Unknown or incomplete command: " + commandLine));
            return false;
        }
        node.getCommand().run(new CommandContext<>(source));
        return true;
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public StandInWorld getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }
}
