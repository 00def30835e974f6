/*
 * Runs a server plugin that tests the configured translation link once at start-up, warns the
 * console every minute if the test failed, and polls an update link on a timer. Both results are
 * handed to an EventListener. The /tra command handler covers the reload, help, ahelp and check
 * subcommands. It also treats a two-letter first argument other than the server language as a
 * source language: it joins the remaining words, translates them into the server language through
 * Translator and makes the player chat the prefixed result. Any NullPointerException in the
 * handler is taken as a broken config and triggers reloadConfig.
 */
package evvotor.translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    private static Main instance;
    public void onEnable(){
        reloadConfig();
        instance = this;
        // One-element array so the scheduled lambda can write to it and EventListener read it.
        final boolean[] isUpdateFound = {false};
        // The link is tested only here, and the command lambda and the listener capture this
        // value, so a later reload or an edited link does not change it until the plugin is
        // enabled again.
        boolean isWorks = new Translator(Objects.requireNonNull(getConfig().getString("settings.google_apps_script_link"))).isWorks();
        if(!isWorks) {
            // The first warning comes after 50 ticks and then repeats every 1200 ticks, which is
            // one minute at 20 ticks per second.
            Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
                getServer().getConsoleSender().sendMessage(ChatColor.DARK_RED + "Translator plugin is configured incorrectly!");
            }, 50L, 1200L);
        }
        // Runs off the main thread because getVersion blocks on network I/O. The first check comes
        // after 100 ticks, and the period is the configured seconds times 20, so 3600 becomes
        // 72000 ticks.
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
                String version = getVersion();
                // An exact string match against the plugin's declared version. Because getVersion
                // returns an empty string on failure, a failed fetch neither reports "no updates"
                // nor sets the flag.
                if(version.equals(getDescription().getVersion())){
                        getServer().getConsoleSender().sendMessage(ChatColor.GREEN + "[Tra] No updates found...");
                    } else if(!version.isEmpty()) {
                        getServer().getConsoleSender().sendMessage(ChatColor.GOLD + "[Tra] Update found! see https://www.spigotmc.org/resources/translator.97555/");
                        getServer().getConsoleSender().sendMessage(version);
                        getServer().getConsoleSender().sendMessage(getDescription().getVersion());
                        // Written from the async task and read by the listener; once set to true,
                        // it is never reset.
                        isUpdateFound[0] = true;
                    }},100L, (long) getConfig().getInt("settings.time_between_checks_for_updates") * 20);
        Bukkit.getPluginManager().registerEvents(new EventListener(isWorks, isUpdateFound), this);
        Objects.requireNonNull(getCommand("tra")).setExecutor((sender, command, label, args) -> {
            try {
                // Stays true only when no branch below claims the arguments.
                boolean isArgsWrong = true;
                if (args.length == 1 && args[0].equals("reload")) {
                    isArgsWrong = false;
                    if(sender.hasPermission("tra.admin")) {
                        reloadConfig();
                        send(sender, "messages.reloaded");
                    } else {
                        send(sender, "messages.noPerms");
                        // Returning false makes Bukkit show the command's usage text as well.
                        return false;
                    }
                } else if (args.length <= 2) {
                    if (args.length == 0 || (args[0].equals("help") && args.length == 1)) {
                        isArgsWrong = false;
                        if(getConfig().isList("messages.help")) {
                            for (int i = 0; i < getConfig().getStringList("messages.help").size(); i++) {
                                sender.sendMessage(ChatColor.WHITE + getConfig().getStringList("messages.help").get(i).replace("%server_lang%", Objects.requireNonNull(getConfig().getString("settings.server_lang"))).replace("&", "§"));
                            }
                        } else {
                            // Reaches the catch at the end of the handler, which reports an
                            // invalid config and restores defaults.
                            throw new NullPointerException();
                        }
                    } else if (args.length == 1 && args[0].equals("ahelp")) {
                        isArgsWrong = false;
                        if(sender.hasPermission("tra.admin")) {
                            // Unlike help, this list is not checked with isList; a missing key
                            // yields an empty list, so nothing is printed.
                            for (int i = 0; i < getConfig().getStringList("messages.adminHelp").size(); i++) {
                                sender.sendMessage(ChatColor.WHITE + getConfig().getStringList("messages.adminHelp").get(i).replace("%server_lang%", Objects.requireNonNull(getConfig().getString("settings.server_lang"))).replace("&", "§"));
                            }
                        } else {
                            send(sender, "messages.noPerms");
                        }
                    } else if (args[0].equals("check") && args.length == 2) {
                        isArgsWrong = false;
                        if(sender.hasPermission("tra.admin")) {
                            try {
                                // toURI rejects strings that parse as a URL but are not valid
                                // URIs.
                                new URL(args[1]).toURI();
                                if (args[1].startsWith("https://script.google.com")) {
                                    if(new Translator(args[1]).isWorks()) {
                                        sender.sendMessage(ChatColor.GREEN + "It works!");
                                    } else {
                                        // VerifyError is used only as a local signal caught below,
                                        // so a wrong host and a failed test give the same reply.
                                        throw new VerifyError();
                                    }
                                } else {
                                    throw new VerifyError();
                                }
                            } catch (MalformedURLException | URISyntaxException exception) {
                                sender.sendMessage(ChatColor.RED + "Url is not correct");
                            } catch (VerifyError error) {
                                sender.sendMessage(ChatColor.RED + "It not works!(");
                            }
                        } else {
                            send(sender, "messages.noPerms");
                            return false;
                        }
                    }
                }
                // Checked for any argument count. For example, "/tra de guten tag" with
                // server_lang "en" matches here, while "/tra en hi" does not, because it names the
                // server language.
                if (args.length > 1 && args[0].length() == 2 && !args[0].equals(getConfig().getString("settings.server_lang"))) {
                    isArgsWrong = false;
                    if(isWorks) {
                        if (sender instanceof Player) {
                            StringBuilder answer = new StringBuilder();
                            // Joins args[1] up to the second-to-last with trailing spaces, then
                            // adds the last one: ["de","guten","tag"] gives "guten tag".
                            for (int i = 1; i < args.length - 1; i++) {
                                answer.append(args[i]).append(" ");
                            }
                            answer.append(args[args.length - 1]);
                            try {
                                Translator tr = new Translator(args[0], answer.toString(), Objects.requireNonNull(getConfig().getString("settings.server_lang")), Objects.requireNonNull(getConfig().getString("settings.google_apps_script_link")));
                                // On a server configured as Windows, the raw response is passed
                                // through encoderWindows before use.
                                if (Objects.requireNonNull(getConfig().getString("settings.server_operating_system")).equalsIgnoreCase("windows")) {
                                    answer = new StringBuilder(encoderWindows(tr.getTranslation()));
                                } else {
                                    answer = new StringBuilder(tr.getTranslation());
                                }
                                // The prefix gets %lang% replaced by the source code and & turned
                                // into the § colour sign.
                                answer = new StringBuilder(Objects.requireNonNull(getConfig().getString("messages.prefix")).replace("&", "§").replace("%lang%", args[0]) + answer);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The bounds apply to the whole prefixed text, and both keys must be
                            // integers or the config is treated as invalid.
                            if (getConfig().isInt("settings.max_message_length") && getConfig().isInt("settings.min_message_length")) {
                                if (answer.length() <= getConfig().getInt("settings.max_message_length") && answer.length() >= getConfig().getInt("settings.min_message_length")) {
                                    ((Player) sender).chat(answer.toString());
                                } else {
                                    send(sender, "messages.message_length_error");
                                }
                            } else {
                                throw new NullPointerException();
                            }
                        } else {
                            send(sender, "messages.onlyPlayer");
                        }
                    }
                }
                if (isArgsWrong) {
                    send(sender, "messages.notCorrect");
                    sender.sendMessage(ChatColor.YELLOW + "Hey! Use /tra ahelp to view admin tools!");
                }
                return true;
            } catch (NullPointerException e) {
                sender.sendMessage(ChatColor.RED + "Config.yml is invalid, loading default config...");
                getServer().getConsoleSender().sendMessage(ChatColor.RED + "Config.yml is invalid, loading default config...");
                reloadConfig();
                return false;
            }
        });
    }
    /**
     * Looks up a message by config path and turns & into § colour codes; a missing path throws
     * NullPointerException to the caller.
     */
    private void send(CommandSender sender, String path){
        sender.sendMessage(Objects.requireNonNull(getConfig().getString(path)).replace("&", "§"));
    }
    // Re-reads the Windows-1251 bytes of the text as UTF-8.
    private String encoderWindows(String word) throws UnsupportedEncodingException {
        return new String(word.getBytes("Windows-1251"), StandardCharsets.UTF_8);
    }
    @Override
    public void reloadConfig() {
        super.reloadConfig();
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public static Main getInstance(){
        return instance;
    }
    public void onDisable() {}
    /**
     * Returns the whole body of the update link with its lines joined without separators. On an
     * IOException it prints the trace and returns whatever was read, which may be empty.
     */
    public String getVersion()  {
        StringBuilder sb = new StringBuilder();
        try {
            final URL url = new URL(getConfig().getString("settings.update_check_link"));
            try (BufferedReader urlr = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String inputLine;
                while ((inputLine = urlr.readLine()) != null) sb.append(inputLine);
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
