// Stand-in for Bukkit's Command: a plugin.yml command, by name.
package org.bukkit.command;

public record Command(String getName) {}
