// Stands in for Bukkit's scheduler: repeating tasks in ticks of 50 ms, sync ones on the main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	public final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
	final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(4);

	/**
	 * Returns no task id, unlike Bukkit, whose id lets a task be cancelled.
	 */
	public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) { repeat(mainThread, task, delay, period); }

	public void scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) { repeat(asyncThreads, task, delay, period); }

	void repeat(ScheduledExecutorService threads, Runnable task, long delay, long period) {
		threads.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		mainThread.shutdownNow();
		asyncThreads.shutdownNow();
	}
}
