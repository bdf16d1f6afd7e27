/* Stand-in for Bukkit's CommandSender (stubs/, not the real API): the members the plugin calls. */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);
}
