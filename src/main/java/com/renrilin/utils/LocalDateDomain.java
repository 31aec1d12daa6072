/*
 * Lets Guava range code step through LocalDate values one calendar day at a time, with distance
 * counted in whole days.
 */
package com.renrilin.utils;

import com.google.common.collect.DiscreteDomain;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * DiscreteDomain of LocalDate that shift only by days.
 */
public class LocalDateDomain extends DiscreteDomain<LocalDate> {

    @Override
    public LocalDate next(LocalDate value) {
        return value.plusDays(1);
    }

    @Override
    public LocalDate previous(LocalDate value) {
        return value.minusDays(1);
    }

    @Override
    public long distance(LocalDate start, LocalDate end) {
        // Negative when end comes before start; for example, from day 10 back to day 7 of a month
        // gives -3.
        return start.until(end, ChronoUnit.DAYS);
    }
}
