// Stands in for Bukkit's scheduler: repeating tasks in ticks of 50 ms, sync ones on the main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	public final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
	final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(4);
	int tasks;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) { return repeat(mainThread, task, delay, period); }

	public int scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) { return repeat(asyncThreads, task, delay, period); }

	synchronized int repeat(ScheduledExecutorService threads, Runnable task, long delay, long period) {
		threads.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS);
		return ++tasks;
	}

	public void shutdown() {
		mainThread.shutdownNow();
		asyncThreads.shutdownNow();
	}
}
