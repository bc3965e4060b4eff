// Stand-in for Bukkit's server access (Bukkit/Paper is not on Maven Central): one main thread that runs tasks
// in order, and the console and plugin names that standin.MinecraftServer sets.
package org.bukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    public static CommandSender console;
    public static final Set<String> PLUGINS = ConcurrentHashMap.newKeySet();
    private static final ServicesManager services = new ServicesManager();
    private static volatile Thread main;
    private static final ExecutorService scheduler = Executors.newSingleThreadExecutor(task -> {
        main = new Thread(task, "Server thread");
        main.setDaemon(true);
        return main;
    });

    public static boolean isPrimaryThread() { return Thread.currentThread() == main; }
    public static BukkitScheduler getScheduler() { return (plugin, task) -> scheduler.execute(task); }
    public static CommandSender getConsoleSender() { return console; }
    public static ServicesManager getServicesManager() { return services; }
    public static PluginManager getPluginManager() { return PLUGINS::contains; }

    /**
     * Only prints the line; Bukkit's dispatchCommand runs the command and returns false when the
     * command is unknown.
     */
    public static boolean dispatchCommand(CommandSender sender, String line) {
        System.out.println(sender.getName() + " ran /" + line);
        return true;
    }
}
