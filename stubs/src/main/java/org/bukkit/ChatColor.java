// Stand-in for the Bukkit API's chat colours: each one reads as '§' and its code.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GREEN('a'), GOLD('6'), WHITE('f'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
