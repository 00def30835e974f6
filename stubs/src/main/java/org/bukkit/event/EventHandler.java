// Stand-in for the Bukkit API's annotation marking a listener method that handles an event.
package org.bukkit.event;

import java.lang.annotation.*;

/**
 * Bukkit's version also carries priority and ignoreCancelled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
