/* Stand-in for Paper's ScheduledTask (stubs/, not the real API): a task of the Folia schedulers. */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER
    }
}
