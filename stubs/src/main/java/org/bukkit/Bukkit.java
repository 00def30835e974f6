// Stand-in for the Bukkit API's static access point: hands out the running stand-in server as scheduler and plugin manager.
package org.bukkit;

public final class Bukkit {
    static Server server;

    /**
     * Both getters return the server itself, while Bukkit returns separate scheduler and plugin
     * manager objects.
     */
    public static Server getScheduler() {
        return server;
    }

    public static Server getPluginManager() {
        return server;
    }
}
