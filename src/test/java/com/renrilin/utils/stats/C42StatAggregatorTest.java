/*
 * Checks C42StatAggregator, which keeps named groups of stats and takes updates by group and stat
 * name. On each compute it passes the group's values, in the order the stats were declared, to the
 * reporter given to its constructor; here that reporter collects the arrays in a list. Groups
 * added with addGroupNoSchedule compute only when asked, while addGroup computes on a period by
 * itself.
 */
package com.renrilin.utils.stats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class C42StatAggregatorTest {

    /**
     * CopyOnWriteArrayList lets the test thread read reports that the scheduled group adds from
     * another thread.
     */
    private final List<double[]> reports = new CopyOnWriteArrayList<>();
    private final C42StatAggregator aggregator = new C42StatAggregator((group, values) -> reports.add(values));

    @Test
    void groupsComputeAndResetTheirStats() {
        aggregator.addGroupNoSchedule("upload", C42Stat.sum("bytes"), C42Stat.max("peak"), C42Stat.averageSize("avg"),
                C42Stat.uniqueCount("users"), C42Stat.constant("limit", 3));
        for (int i = 1; i <= 4; i++) {
            aggregator.update("upload", "bytes", i * 10);
            aggregator.update("upload", "peak", i * 10);
            aggregator.update("upload", "avg", i * 10);
            aggregator.update("upload", "users", i % 2 == 0 ? "ann" : "bob");
        }
        aggregator.computeNow("upload");
        aggregator.computeNow("upload");

        assertEquals(2, reports.size());
        // The updates 10, 20, 30, 40 give sum 100, max 40 and average 25; the users are ann and
        // bob, so 2; the constant is 3.
        assertArrayEquals(new double[] { 100, 40, 25, 2, 3 }, reports.get(0));
        // A second compute with no updates in between shows every stat reset to 0, except the
        // constant, which stays 3.
        assertArrayEquals(new double[] { 0, 0, 0, 0, 3 }, reports.get(1));
    }

    @Test
    void unknownGroupsAndStatsAreRefused() {
        aggregator.addGroupNoSchedule("upload", C42Stat.sum("bytes"));
        // An unknown group or stat name throws IllegalStateException instead of being ignored.
        assertThrows(IllegalStateException.class, () -> aggregator.update("download", "bytes", 1));
        assertThrows(IllegalStateException.class, () -> aggregator.update("upload", "files", 1));
        assertThrows(IllegalStateException.class, () -> aggregator.computeNow("download"));
    }

    @Test
    void scheduledGroupsReportByThemselves() throws InterruptedException {
        aggregator.addGroup("ticks", 20, C42Stat.sum("n"));
        aggregator.update("ticks", "n", 5);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Waits up to 20 seconds for a report whose first value is 5, then removes the group
        // before asserting.
        while (reports.stream().noneMatch(r -> r[0] == 5) && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        aggregator.removeGroup("ticks");
        assertTrue(reports.stream().anyMatch(r -> r[0] == 5));
    }
}
