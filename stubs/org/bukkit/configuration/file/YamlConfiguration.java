// Stand-in for Bukkit's YamlConfiguration; its loadConfiguration is in FileConfiguration.
package org.bukkit.configuration.file;

public class YamlConfiguration extends FileConfiguration {}
