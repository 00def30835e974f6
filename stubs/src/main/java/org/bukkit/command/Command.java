// Stand-in for the Bukkit API's plugin command: a command declared in plugin.yml and the executor that runs it.
package org.bukkit.command;

public class Command {
    public interface Executor {
        boolean onCommand(CommandSender sender, Command command, String label, String[] args);
    }

    private Executor executor;

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void execute(CommandSender sender, String label, String[] args) {
        if (executor != null) {
            // A false result is dropped; Bukkit sends the usage text, if plugin.yml gives one.
            executor.onCommand(sender, this, label, args);
        }
    }
}
