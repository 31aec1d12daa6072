/*
 * Captures the "stats" logger with an appender that keeps only formatted messages. It builds one
 * entry of each kind through StatsFactory and checks that each log() writes exactly one line,
 * starting with a UTC timestamp, the INFO level and the kind. Setup makes the logger non-additive
 * at INFO; teardown removes the appender, restores additivity and clears the switch properties so
 * later tests are not affected. The second test checks that each switch set to "false" stops REST
 * logging.
 */
package com.renrilin.logging.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatsEntryTest {

    /**
     * The timestamp is ISO-8601 in UTC with milliseconds, for example 2024-01-02T10:11:12.345Z.
     */
    private static final String TIMESTAMP = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z";
    private static final List<String> SWITCHES = List.of("c42.logging.stats.enabled", "c42.logging.stats.rest.enabled",
            "c42.logging.stats.rest.enabled.computer");

    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final Logger stats = (Logger) LogManager.getLogger("stats");
    /**
     * No layout or filter is given; append stores only the message text, so lines hold what the
     * entries formatted.
     */
    private final AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            lines.add(event.getMessage().getFormattedMessage());
        }
    };

    @BeforeEach
    void capture() {
        appender.start();
        stats.addAppender(appender);
        stats.setLevel(Level.INFO);
        // Without additivity off, stats lines would also reach the root logger's appenders during
        // the test.
        stats.setAdditive(false);
    }

    @AfterEach
    void release() {
        stats.removeAppender(appender);
        stats.setAdditive(true);
        SWITCHES.forEach(System::clearProperty);
    }

    @Test
    void eachEntryKindIsLoggedAsOneStatsLine() {
        StatsFactory.buildLoginStat(true, 42).log();
        StatsFactory.buildRestStat(35, "Computer", "GET", 200).log();
        StatsFactory.buildSearchStat("tax 2024", 12).log();
        StatsFactory.buildBackupStat(7, 1024, 3, 2.5, 4096, "10.0.0.2").log();
        StatsFactory.buildArchiveMaintenanceStat(7, ArchiveMaintenanceStatEntry.Status.SUCCESS, 10, 2, 0, 100, 20, 5, 0, 1, 900).log();
        StatsFactory.buildLocatorServiceStat(7, "plan", 9, null, 1, 2, 3, 6, false, false, true).log();

        String[] kinds = { "LOGINAUTO -", "REST Computer", "SEARCH", "BACKUP", "ARCHIVEMAINTENANCE", "LOCATOR_SERVICE" };
        assertEquals(kinds.length, lines.size(), lines::toString);
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(lines.get(i).matches(TIMESTAMP + " INFO " + kinds[i] + " .*"), lines.get(i));
        }
        // In a REST line, resource, method and status come before the first argument, which is
        // printed last: 35 comes after 200.
        assertTrue(lines.get(1).endsWith(" REST Computer GET 200 35"), lines.get(1));
        // The double 2.5 is printed with two decimals as 2.50.
        assertTrue(lines.get(3).endsWith(" BACKUP - 7 1024 3 2.50 4096 10.0.0.2"), lines.get(3));
    }

    @Test
    void switchesTurnLoggingOff() {
        for (String name : SWITCHES) {
            // Each switch is tried on its own and cleared straight away, so a line from any of the
            // three would show that switch did not turn logging off.
            System.setProperty(name, "false");
            StatsFactory.buildRestStat(35, "Computer", "GET", 200).log();
            System.clearProperty(name);
        }
        // With every switch cleared this entry is logged, so exactly one line is expected.
        StatsFactory.buildRestStat(35, "Users", "GET", 200).log();
        assertEquals(1, lines.size(), lines::toString);
        assertTrue(lines.get(0).contains(" REST Users "), lines.get(0));
    }
}
