package com.renrilin.logging.stats;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.Level;

/**
 * The one-line form of a stats entry, fields split by a space and a missing field written as "-":
 * <pre>
 * timestamp level messageId processId message
 * 2026-12-10T20:46:21.123Z INFO REST /api/computer GET 200 35
 * </pre>
 * The timestamp is the entry's, in UTC.
 */
public class C42StatsFormat {

    /**
     * X writes "Z" for a zero offset, so every timestamp ends in Z, as in ".123Z". withZone is
     * needed because an Instant has no fields of its own to format.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX")
            .withZone(ZoneOffset.UTC);

    public String format(StatsEntry entry, Level level) {
        // getTimestamp is taken as epoch milliseconds.
        String timestamp = TIMESTAMP.format(Instant.ofEpochMilli(entry.getTimestamp()));
        return StatsEntry.joiner.join(timestamp, level, entry.getMessageId(), entry.getProcessId(), entry.getMessage());
    }
}
