// Stand-in for a Paper server, which no registry here serves: it loads and runs ChunkDeleter for real.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server thread, ticking every 50 ms unless a test sets another tick, and four async workers.
 * Paper's region and global schedulers run on the server thread, its async scheduler on the workers.
 */
final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler, RegionScheduler {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private volatile Thread serverThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> serverThread = thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> thread(r, "Async worker"));
    private volatile long tickMillis = 50;

    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    boolean isServerThread() {
        return Thread.currentThread() == serverThread;
    }

    void setTickMillis(long tickMillis) {
        this.tickMillis = tickMillis;
    }

    <T> T callOnMain(Callable<T> work) {
        try {
            return main.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    /** Schedules the task, once when the period is 0; an exception is logged, as Bukkit does. */
    private Future<?> schedule(ScheduledExecutorService executor, Runnable task, long delayMillis, long periodMillis) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A scheduled task failed", e);
            }
        };
        return periodMillis > 0
                ? executor.scheduleAtFixedRate(guarded, delayMillis, periodMillis, TimeUnit.MILLISECONDS)
                : executor.schedule(guarded, delayMillis, TimeUnit.MILLISECONDS);
    }

    private BukkitTask bukkitTask(ScheduledExecutorService executor, Runnable task, long delayTicks, long periodTicks) {
        Future<?> future = schedule(executor, task, delayTicks * tickMillis, periodTicks * tickMillis);
        return () -> future.cancel(false);
    }

    private ScheduledTask foliaTask(ScheduledExecutorService executor, Consumer<ScheduledTask> task, long delayMillis, long periodMillis) {
        AtomicReference<Future<?>> future = new AtomicReference<>();
        // Only two states come back: a second cancel gives ALREADY_EXECUTED, where Folia gives
        // CANCELLED_ALREADY, and Folia also reports a running or repeating task apart.
        ScheduledTask handle = () -> future.get().cancel(false)
                ? ScheduledTask.CancelledState.CANCELLED_BY_CALLER : ScheduledTask.CancelledState.ALREADY_EXECUTED;
        future.set(schedule(executor, () -> task.accept(handle), delayMillis, periodMillis));
        return handle;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return bukkitTask(main, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return bukkitTask(main, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return bukkitTask(async, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return bukkitTask(async, task, delay, Math.max(1, period));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return foliaTask(main, task, 0, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        // A delay of 0 or less runs at once here, where Folia refuses a delay below 1 tick with
        // IllegalArgumentException.
        return foliaTask(main, task, delayTicks * tickMillis, 0);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return foliaTask(async, task, 0, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        // A period of 0 runs the task once here, where Folia refuses a period below 1 with
        // IllegalArgumentException.
        return foliaTask(async, task, unit.toMillis(initialDelay), unit.toMillis(period));
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        // The world and chunk are not read: the task runs on the one server thread, where Folia
        // runs it on the thread of the region that owns that chunk.
        return foliaTask(main, task, 0, 0);
    }
}
