/*
 * Runs tasks on the thread that owns server state. The scheduler is chosen once, when the class
 * loads. If reflection finds a global region scheduler, every task is handed to it. Otherwise a
 * task runs inline when the caller is already on the primary thread and is queued on the Bukkit
 * scheduler when it isn't.
 */
package com.talsatro.minecraft;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs a task on the server's main thread, or on Folia's global region scheduler when that is
 * present. Resolved by reflection so the plugin keeps working on servers that lack those classes.
 */
final class MainThread {

    /**
     * Declaration order matters: foliaExecute reads FOLIA_SCHEDULER, so swapping these lines would
     * always disable the region path.
     */
    private static final Object FOLIA_SCHEDULER = foliaScheduler();
    private static final Method FOLIA_EXECUTE = foliaExecute();

    private MainThread() {}

    static void run(Plugin plugin, Runnable task) {
        // Tasks for a disabled plugin are dropped without a message.
        if (!plugin.isEnabled()) return;
        if (FOLIA_SCHEDULER != null && FOLIA_EXECUTE != null) {
            try {
                FOLIA_EXECUTE.invoke(FOLIA_SCHEDULER, plugin, task);
            } catch (ReflectiveOperationException ex) {
                plugin.getLogger().warning("Couldn't schedule on Folia: " + ex);
            }
            // A failed region-scheduler call is only logged; the Bukkit scheduler is not tried as
            // a fallback.
            return;
        }
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    private static Object foliaScheduler() {
        try {
            // Probes for the class first. Catching Throwable turns any missing class or method
            // into null.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method foliaExecute() {
        if (FOLIA_SCHEDULER == null) return null;
        try {
            Class<?> scheduler = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            return scheduler.getMethod("execute", Plugin.class, Runnable.class);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
