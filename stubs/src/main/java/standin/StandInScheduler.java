// Stand-in for the server's scheduler: a main thread that ticks every 50 ms and runs what is due, async tasks on a pool.
package standin;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

class StandInScheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable run;
        final boolean async;
        final long period;
        long due;

        Task(Plugin plugin, Runnable run, boolean async, long due, long period) {
            this.plugin = plugin;
            this.run = run;
            this.async = async;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile long tick;
    private volatile boolean running = true;

    StandInScheduler() { mainThread.start(); }

    private void loop() {
        while (running) {
            try {
                // Sleeps a fixed 50 ms after each pass, so ticks fall behind Bukkit's 20 per
                // second whenever tasks take time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            tick++;
            for (Task task : tasks) {
                if (!running) return;
                if (task.due > tick) continue;
                if (task.period > 0) task.due = tick + task.period; else tasks.remove(task);
                if (task.async) pool.execute(() -> run(task)); else run(task);
            }
        }
    }

    private static void run(Task task) {
        try {
            task.run.run();
        } catch (Throwable t) {
            Logger.getLogger("").log(Level.WARNING, "Task of " + (task.plugin == null ? "server" : task.plugin.getName()) + " generated an exception", t);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable run, boolean async, long delay, long period) {
        Task task = new Task(plugin, run, async, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the action on the main thread and waits for it, as the server does with a console line. */
    void callSync(Runnable action) {
        if (Thread.currentThread() == mainThread || !running) {
            action.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, () -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        }, false, 0, 0);
        done.join();
    }

    void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    void shutdown() {
        running = false;
        mainThread.interrupt();
        try {
            if (Thread.currentThread() != mainThread) mainThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }
}
