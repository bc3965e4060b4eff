// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

public interface Plugin {
    boolean isEnabled();
    java.util.logging.Logger getLogger();
}
