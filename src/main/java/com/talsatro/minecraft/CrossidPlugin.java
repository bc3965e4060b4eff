/*
 * Wires configuration, messages, rewards and a link service together, registers the service as the
 * CrossidApi provider, and registers the placeholder expansion when PlaceholderAPI is enabled.
 * connect builds a client from config.yml and probes it with a status call, whose outcome sets
 * connected or keyRejected for the accessors to report. The link and unlink commands make
 * asynchronous HTTP calls on a snapshot of the client and hand their follow-up work to
 * MainThread.run before touching the service, rewards or messages.
 */
package com.talsatro.minecraft;

import com.talsatro.minecraft.api.CrossidApi;
import com.talsatro.minecraft.api.CrossidLink;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Connects to Crossid, serves {@link CrossidApi} and the placeholders, and runs the commands. */
public final class CrossidPlugin extends JavaPlugin {

    /**
     * These are volatile because the status callback in connect writes them from an HTTP client
     * thread while commands and the accessors read them.
     */
    private volatile CrossidClient client;
    private volatile boolean connected;
    private volatile boolean keyRejected;
    private CrossidService service;
    private Messages messages;
    private Rewards rewards;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        messages = new Messages(getConfig());
        rewards = new Rewards(this);
        service = new CrossidService(this);
        connect();
        Bukkit.getServicesManager().register(CrossidApi.class, service, this, ServicePriority.Normal);
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) new Placeholders(this).register();
    }

    private void connect() {
        // Resetting first makes a reload start out unconnected; with blank settings the client
        // stays null, so commands answer with the service's unavailable message.
        client = null;
        connected = keyRejected = false;
        String url = getConfig().getString("api-url");
        String key = getConfig().getString("api-key");
        if (url == null || url.isBlank() || key == null || key.isBlank()) {
            getLogger().warning("Set api-url and api-key in config.yml.");
            return;
        }
        client = new CrossidClient(url, key);
        client.status().whenComplete((json, error) -> {
            if (error == null) {
                connected = true;
                getLogger().info("Connected to Crossid.");
            } else if (error.getCause() instanceof CrossidException failure && failure.status() == 401) {
                // This branch is reached only for a 401, and getCause() is needed because
                // whenComplete receives the CompletionException. Dropping the client stops later
                // calls with the rejected key, while status 0 and other failures keep the client.
                keyRejected = true;
                client = null;
                getLogger().severe("The Crossid API key was rejected.");
            } else {
                getLogger().warning(error.getCause().getMessage());
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean link = command.getName().equals("link");
        // The field is read once into a local because connect can null it from another thread; the
        // callbacks below keep using this snapshot.
        CrossidClient client = this.client;
        if (command.getName().equals("crossid")) {
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                // The config is reloaded before Messages is rebuilt so the new texts apply;
                // "reloaded" is sent before the new status call answers.
                reloadConfig();
                messages = new Messages(getConfig());
                service.clear();
                connect();
                messages.send(sender, "reloaded");
            } else {
                messages.sendList(sender, "help");
            }
        } else if (!(sender instanceof Player)) {
            messages.send(sender, "players-only");
        } else if (link && args.length == 0) {
            messages.send(sender, "usage");
        } else if (client == null) {
            messages.send(sender, "error", "error", service.unavailable().getMessage());
        } else {
            Player player = (Player) sender;
            UUID uuid = player.getUniqueId();
            CompletableFuture<Void> done = link
                    ? client.link(uuid, player.getName(), args[0]).thenAccept(json -> MainThread.run(this, () -> {
                        CrossidLink linked = CrossidService.parse(uuid, json);
                        service.put(linked);
                        rewards.onLink(player, linked.discordName(), linked.discordId());
                        messages.send(player, "linked", "discord", linked.discord().orElse(""));
                    }))
                    : client.lookup(uuid).thenCompose(json -> {
                        // Unlinking takes two calls: lookup finds the link id, then unlink deletes
                        // it. A null id ends the chain with a completed null, not an error.
                        String linkId = CrossidService.linkId(json);
                        if (linkId == null) {
                            MainThread.run(this, () -> messages.send(player, "not-linked"));
                            return CompletableFuture.completedFuture(null);
                        }
                        return client.unlink(linkId).thenRun(() -> MainThread.run(this, () -> {
                            service.invalidate(uuid);
                            rewards.onUnlink(player);
                            messages.send(player, "unlinked");
                        }));
                    });
            // Catches a failure from any stage, including the nested unlink call, and unwraps the
            // CompletionException to get the message.
            done.exceptionally(error -> {
                MainThread.run(this, () -> messages.send(player, "error", "error", error.getCause().getMessage()));
                return null;
            });
        }
        return true;
    }

    CrossidClient client() {
        return client;
    }

    boolean isKeyRejected() {
        return keyRejected;
    }

    boolean isConnected() {
        return connected;
    }

    String version() {
        return getDescription().getVersion();
    }

    CrossidService service() {
        return service;
    }
}
