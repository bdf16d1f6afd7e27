/* Stand-in for Bukkit's Event (stubs/, not the real API): what the plugin manager hands to listeners. */
package org.bukkit.event;

public abstract class Event {
}
