/* Stand-in for Bukkit's Entity (stubs/, not the real API), with Paper's entity scheduler. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    EntityScheduler getScheduler();
}
