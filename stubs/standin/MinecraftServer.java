// Stand-in for the Minecraft server: enables the plugin.yml plugin, then runs console lines on its main thread.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.talsatro.minecraft.api.CrossidApi;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class MinecraftServer {
    public static JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        start(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) run(line);
        stop();
    }

    public static void start(File pluginsFolder) throws Exception {
        Bukkit.console = new Sender("console");
        Bukkit.PLUGINS.add("PlaceholderAPI");
        PluginDescriptionFile description = new PluginDescriptionFile(MinecraftServer.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(pluginsFolder, description.getName()));
        onMainThread(() -> plugin.setEnabled(true));
    }

    public static void stop() {
        onMainThread(() -> plugin.setEnabled(false));
    }

    public static void run(String line) {
        String[] words = line.split(" ", 2);
        if (words.length < 2) return;
        onMainThread(() -> {
            if (words[0].equals("api")) {
                CrossidApi.get().lookup(player(words[1]).getUniqueId()).thenApply(String::valueOf)
                        .exceptionally(error -> error.getCause().getMessage())
                        .thenAccept(text -> System.out.println("api: " + text));
            } else if (words[1].startsWith("/")) {
                String[] command = words[1].substring(1).split(" ");
                CommandSender sender = words[0].equals("console") ? Bukkit.getConsoleSender() : player(words[0]);
                // Calls onCommand directly and ignores its result; a Bukkit server first checks
                // the command's permission and shows its usage when onCommand returns false.
                plugin.onCommand(sender, new Command(command[0]), command[0], Arrays.copyOfRange(command, 1, command.length));
            } else {
                System.out.println(words[0] + ": " + PlaceholderAPI.setPlaceholders(player(words[0]), words[1]));
            }
        });
    }

    public static Player player(String name) {
        return new Person(name);
    }

    private static void onMainThread(Runnable task) {
        CompletableFuture.runAsync(task, next -> Bukkit.getScheduler().runTask(plugin, next)).join();
    }

    private record Sender(String getName) implements CommandSender {
        @Override public void sendMessage(String message) { System.out.println("[to " + getName + "] " + message.replaceAll("\u00a7.", "")); }
    }

    private record Person(String getName) implements Player {
        @Override public void sendMessage(String message) { new Sender(getName).sendMessage(message); }
        /**
         * Always the offline-mode UUID for the name, whereas an online-mode server uses each
         * player's account UUID.
         */
        @Override public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName).getBytes(UTF_8)); }
    }
}
