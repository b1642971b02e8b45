package me.bloodred.chunkdeleter.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import me.bloodred.chunkdeleter.ChunkDeleter;

import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks through Folia's schedulers on Folia, else through Bukkit's scheduler
 */
public class SchedulerUtils {

    /**
     * 20 ticks per second.
     */
    private static final long MILLIS_PER_TICK = 50L;

    private final ChunkDeleter plugin;
    private final boolean folia;

    public SchedulerUtils(ChunkDeleter plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            // This class exists only on Folia.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks whether the server is Folia
     */
    public boolean isFolia() {
        return folia;
    }

    /**
     * Runs a task on the main (global region) thread
     */
    public void runTask(Runnable task) {
        if (folia) {
            // Folia rejects the Bukkit scheduler, so the global region scheduler takes its place.
            plugin.getServer().getGlobalRegionScheduler().run(plugin, scheduledTask -> task.run());
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Runs a task on the main (global region) thread after a delay in ticks
     */
    public void runTaskLater(Runnable task, long ticks) {
        if (folia) {
            plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, scheduledTask -> task.run(), ticks);
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, ticks);
        }
    }

    /**
     * Runs a task off the main thread
     */
    public void runTaskAsync(Runnable task) {
        if (folia) {
            plugin.getServer().getAsyncScheduler().runNow(plugin, scheduledTask -> task.run());
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * Runs a task off the main thread repeatedly; the returned task is for cancelTask
     */
    public Object runTaskTimerAsync(Runnable task, long delay, long period, TimeUnit unit) {
        if (folia) {
            return plugin.getServer().getAsyncScheduler().runAtFixedRate(plugin, scheduledTask -> task.run(), delay, period, unit);
        }
        // Rounds down to whole ticks. 30 SECONDS gives 30000 / 50 = 600 ticks, and anything under
        // 50 ms gives 0.
        return plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, task,
                unit.toMillis(delay) / MILLIS_PER_TICK, unit.toMillis(period) / MILLIS_PER_TICK);
    }

    /**
     * Cancels a task returned by runTaskTimerAsync
     */
    public void cancelTask(Object task) {
        // Throws ClassCastException for any object not returned by runTaskTimerAsync on this
        // server.
        if (folia) {
            ((ScheduledTask) task).cancel();
        } else {
            ((BukkitTask) task).cancel();
        }
    }

    /**
     * Runs a task on the thread that owns the given chunk
     */
    public void runTaskForRegion(World world, int chunkX, int chunkZ, Runnable task) {
        if (folia) {
            plugin.getServer().getRegionScheduler().run(plugin, world, chunkX, chunkZ, scheduledTask -> task.run());
        } else {
            // Without Folia the main thread owns every chunk, so the coordinates go unused.
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Runs a task on the thread that owns the given chunk and waits for its result; not for that thread itself
     */
    public <T> T callForRegion(World world, int chunkX, int chunkZ, Supplier<T> task) {
        // The supplier runs on the region thread while join blocks the caller. Called from that
        // thread (the main thread without Folia), it never returns. An exception from the supplier
        // comes out of join wrapped in CompletionException.
        return CompletableFuture.supplyAsync(task, runnable -> runTaskForRegion(world, chunkX, chunkZ, runnable)).join();
    }
}
