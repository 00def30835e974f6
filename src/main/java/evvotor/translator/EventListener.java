/*
 * Warns players who hold tra.admin, each time one joins, that the plugin's setup failed and, as a
 * separate message, that an update was found.
 */
package evvotor.translator;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class EventListener implements Listener {
    private final boolean isWorks;
    /**
     * Read through element 0 at each join, not copied, so a value stored there after registration
     * still reaches later joins; it must hold at least one element.
     */
    private final boolean[] isUpdateFound;
    public EventListener(boolean isWorks, boolean[] isUpdateFound){
        this.isWorks = isWorks;
        this.isUpdateFound = isUpdateFound;
    }
    @EventHandler
    public void onJoin(PlayerJoinEvent event){
        Player player = event.getPlayer();
        if(player.hasPermission("tra.admin")) {
            if(!isWorks) {
                player.sendMessage(ChatColor.DARK_RED + "Translator plugin is configured incorrectly!");
            }
            if(isUpdateFound[0]) {
                player.sendMessage(ChatColor.GOLD + "[Tra] Update found! see https://www.spigotmc.org/resources/translator.97555/");
            }
        }
    }
}
