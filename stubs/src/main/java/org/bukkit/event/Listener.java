// Stand-in for the Bukkit API's listener marker: its @EventHandler methods get the server's events.
package org.bukkit.event;

public interface Listener {
}
