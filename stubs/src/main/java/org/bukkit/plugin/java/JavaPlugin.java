// Stand-in for the Bukkit API's plugin base class: the host hands it its server, version, folder, bundled config and commands.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.Config;

public abstract class JavaPlugin {
    public record Description(String version) {
        public String getVersion() {
            return version;
        }
    }

    private Server server;
    private Description description;
    private File configFile;
    private String bundledConfig;
    private Map<String, Command> commands;
    private Config config;

    public void init(Server server, String version, File dataFolder, String bundledConfig, Map<String, Command> commands) {
        this.server = server;
        this.description = new Description(version);
        this.configFile = new File(dataFolder, "config.yml");
        this.bundledConfig = bundledConfig;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public Description getDescription() {
        return description;
    }

    public Command getCommand(String name) {
        return commands.get(name);
    }

    public Config getConfig() {
        if (config == null) {
            loadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        loadConfig();
    }

    private void loadConfig() {
        try {
            // Malformed YAML throws out of here, while Bukkit's reloadConfig logs the error and
            // goes on with an empty config that still has the jar's defaults.
            config = new Config(configFile.exists() ? Files.readString(configFile.toPath()) : null, new Config(bundledConfig, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            write(bundledConfig);
        }
    }

    public void saveConfig() {
        write(getConfig().dump());
    }

    private void write(String text) {
        try {
            configFile.getParentFile().mkdirs();
            Files.writeString(configFile.toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
