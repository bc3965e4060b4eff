package com.talsatro.minecraft;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** Player-facing messages, read from the {@code messages} section of the configuration. */
final class Messages {

    private final FileConfiguration config;

    Messages(FileConfiguration config) {
        this.config = config;
    }

    /** A raw message with {@code {placeholders}} filled in. No prefix, no color codes yet. */
    String text(String key, String... replacements) {
        String raw = config.getString("messages." + key);
        // A missing key falls back to the key itself as the text.
        return fill(raw == null ? key : raw, replacements);
    }

    /** Sends a message with the prefix attached and color codes applied. */
    void send(CommandSender to, String key, String... replacements) {
        String text = text(key, replacements);
        // Setting a message to "" in the config silences it.
        if (text.isEmpty()) return;
        to.sendMessage(color(text("prefix") + text));
    }

    /** A multi-line message (a yaml list). */
    void sendList(CommandSender to, String key) {
        for (String line : config.getStringList("messages." + key)) {
            if (line.isEmpty()) continue;
            to.sendMessage(color(text("prefix") + line));
        }
    }

    static String fill(String text, String... replacements) {
        // Replacements are name/value pairs, and a trailing unpaired name is ignored. fill("Hi
        // {player}", "player", "Ann") gives "Hi Ann", and a null value becomes "".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String value = replacements[i + 1];
            text = text.replace("{" + replacements[i] + "}", value == null ? "" : value);
        }
        return text;
    }

    static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
