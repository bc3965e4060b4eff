// Stand-in for Bukkit's BukkitScheduler.
package org.bukkit.scheduler;

public interface BukkitScheduler {
    void runTask(org.bukkit.plugin.Plugin plugin, Runnable task);
}
