// Stand-in for the Paper server API, written for this project.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task that runs at a tick and then, with a period above zero, every period ticks.
 */
public class BukkitTask {
    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    public BukkitTask(Plugin owner, Runnable task, long firstRun, long period) {
        this.owner = owner;
        this.task = task;
        this.nextRun = firstRun;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    void runIfDue(long tick) {
        if (cancelled || tick < nextRun) {
            return;
        }
        if (period > 0) {
            nextRun = tick + period;
        } else {
            cancelled = true;
        }
        task.run();
    }
}
