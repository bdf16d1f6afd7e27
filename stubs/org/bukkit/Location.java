/* Stand-in for Bukkit's Location (stubs/, not the real API): the stand-in has no world to place things in. */
package org.bukkit;

public class Location {
}
