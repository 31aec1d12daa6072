package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Dynamic rate limiter based on the duration of your code block. By maintaining a history of past execution durations,
 * and the amount of time it is allowed to throttle, an estimate can be made of how long the current code block should
 * take to execute and how long to sleep for to meet the throttling rate. Simply instantiate an instance, and call
 * {@link #throttle()} inside of your loop.
 */
public class AdaptiveThrottle {

    /**
     * Fields change without synchronization, so each instance should be driven by a single thread.
     */
    private final Logger log;
    private final String throttleName;

    /**
     * Multiplied with the average historical runtime to calculate the sleep time for throttling.
     */
    private final double rateMultiplier;

    /**
     * Defines the number of past execution run times to keep track of. More cache history results in a smoother
     * average run time; less history gives precedence to recent executions.
     */
    private final int maxCacheSize;

    /**
     * Each entry reads a system property and falls back to its default. The Number default is
     * converted by whichever accessor the caller uses. Values are read only when a throttle is
     * built.
     */
    private enum Config {
        MAX_HISTORY_CACHE_SIZE("c42.adaptiveThrottle.maxHistoryCacheSize", 20),
        DEFAULT_RATE_MULTIPLER("c42.adaptiveThrottle.defaultRateMultiplier", 1.0),
        MAX_THROTTLE_DURATION("c42.adaptiveThrottle.maxThrottleTimeMillis", TimeUnit.SECONDS.toMillis(1));

        private final String propName;
        private final Number defValue;

        Config(String propName, Number defValue) {
            this.propName = propName;
            this.defValue = defValue;
        }

        private int getValueAsInt() {
            return SystemProperties.getOptionalInt(propName, defValue.intValue());
        }

        private double getValueAsDouble() {
            return SystemProperties.getOptionalDouble(propName, defValue.doubleValue());
        }

        private long getValueAsLong() {
            return SystemProperties.getOptionalLong(propName, defValue.longValue());
        }
    }

    /**
     * A cache of recent execution run times, oldest first.
     */
    private final LinkedList<Long> durationCache = new LinkedList<>();

    /**
     * The summation of all run times currently stored in our cache. This presummation is used to improve performance.
     */
    private long cachedDuration = 0;

    private final Stopwatch stopwatch;

    /**
     * The most amount of time in ms that we are allowed to throttle. The calculated sleep duration will never exceed
     * this value.
     */
    private final long maxThrottleTimeAllowed;

    /**
     * The total number of milliseconds this {@link AdaptiveThrottle} instance has slept for.
     */
    private long totalDurationThrottled = 0;

    private long iterations = 0;

    /**
     * Instances should only be constructed with {@link #buildThrottle(String)} or its overloads.
     * 
     * @throws {@link IllegalArgumentException} if any parameter is incorrectly configured
     */
    private AdaptiveThrottle(String throttleName, Optional<Double> rateMultiplier, Optional<Long> maxThrottleTime,
            Optional<Integer> maxCacheSize) {
        this.throttleName = throttleName;
        this.log = LoggerFactory.getLogger(AdaptiveThrottle.class, this.throttleName + "-Throttle: ");
        // An empty Optional, meaning a null builder argument, takes the system property or else
        // the default.
        this.rateMultiplier = rateMultiplier.orElse(Config.DEFAULT_RATE_MULTIPLER.getValueAsDouble());
        this.maxCacheSize = maxCacheSize.orElse(Config.MAX_HISTORY_CACHE_SIZE.getValueAsInt());
        this.maxThrottleTimeAllowed = maxThrottleTime.orElse(Config.MAX_THROTTLE_DURATION.getValueAsLong());
        validateConfig();
        this.stopwatch = new Stopwatch();
    }

    /**
     * Prevents incorrect arguments from being passed in when the throttle is created.
     * 
     * @throws {@link IllegalArgumentException} if any parameter is incorrectly configured
     */
    private void validateConfig() {
        // A rate multiplier or max throttle time of 0 makes every sleep 0. The cache size must be
        // positive: with 0, the first throttle() call would remove from an empty list and throw
        // NoSuchElementException.
        Preconditions.checkArgument(LangUtils.hasValue(throttleName), "Throttle name is required");
        Preconditions.checkArgument(rateMultiplier >= 0, "Rate multiplier must be greater than or equal to 0");
        Preconditions.checkArgument(maxCacheSize > 0, "Max history cache size must be greater than 0");
        Preconditions.checkArgument(maxThrottleTimeAllowed >= 0,
                "Max throttle time must be greater than or equal to 0");
    }

    /**
     * This method evaluates the current duration from the last time this method was called. The current duration is
     * used to calculate a dynamic sleep time, based on the average runtime from a cache of historical runtimes. Note:
     * You have no control over how long this call blocks for.
     */
    public long throttle() {
        // Runtimes are treated as milliseconds, because they feed Thread.sleep. The stopwatch is
        // reset only after sleeping, so this runtime covers the caller's work and not the previous
        // sleep.
        long runtime = stopwatch.stop();
        iterations++;

        // Keep the cache at its max size by dumping the oldest entry once we're maxed out
        if (durationCache.size() == maxCacheSize) {
            // Evicting before adding keeps the size at or below maxCacheSize and keeps
            // cachedDuration equal to the sum of the cache.
            long oldestCachedDuration = durationCache.remove();
            cachedDuration -= oldestCachedDuration;
        }

        // Add the current runtime to our cache
        durationCache.add(runtime);
        cachedDuration += runtime;

        // Compute the average run time, multiply the average by the rate multiplier to get the final sleep duration
        long avgDuration = (cachedDuration / durationCache.size());
        long sleepDuration = (long) (avgDuration * rateMultiplier);
        if (sleepDuration > maxThrottleTimeAllowed) {
            log.debug("Calculated sleep duration of {}ms is greater than the max allowed; throttling for the max allowed of {}ms",
                    sleepDuration, maxThrottleTimeAllowed);
            sleepDuration = maxThrottleTimeAllowed;
        }
        // This counts the requested sleep, not the time actually slept.
        totalDurationThrottled += sleepDuration;

        // Since we don't have any control over the behavior associated with the OS and how long it takes to execute an
        // Object.wait or Thread.sleep operation (we know it will probably fall short of the specified duration), we
        // will start another stopwatch to calculate how much more time it needs to spin for to hit our mark.
        Stopwatch _stopwatch = new Stopwatch();
        // Sleeps again for whatever time remains until the elapsed time reaches sleepDuration. A
        // sleepDuration of 0 skips the loop.
        for (long sleep = sleepDuration - _stopwatch.getElapsed(); sleep > 0;
                sleep = sleepDuration - _stopwatch.getElapsed()) {
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                // The interrupt is logged and swallowed, and the loop keeps sleeping. Thread.sleep
                // clears the interrupt flag when it throws, so callers never see the interruption.
                log.debug("Thread was interrupted while throttling for {} ms", sleep);
            }
        }

        // Resetting after the sleep starts timing the caller's next block of work.
        stopwatch.reset();

        // This is the capped duration, not the measured one.
        return sleepDuration;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(AdaptiveThrottle.class.getSimpleName()).append('{');
        sb.append("thottleName=").append(throttleName);
        sb.append(", rateMultiplier=").append(rateMultiplier);
        sb.append(", maxCacheSize=").append(maxCacheSize);
        sb.append(", durationCache=").append(durationCache);
        sb.append(", cachedDuration=").append(TimeDuration.print(cachedDuration));
        sb.append(", maxThrottleTimeAllowed=").append(TimeDuration.print(maxThrottleTimeAllowed));
        sb.append(", totalDurationThrottled=").append(TimeDuration.print(totalDurationThrottled));
        sb.append(", iterations=").append(iterations);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Creates an adaptive throttle instance with defaults for the cache size, rate multiplier and max allotted time to
     * sleep, taken from system properties where set.
     */
    public static AdaptiveThrottle buildThrottle(String throttleName) {
        // Null arguments become empty Optionals, so every setting uses its default.
        return buildThrottle(throttleName, null, null, null);
    }

    /**
     * Creates an adaptive throttle instance with a specified rate multipler. This multiplier multiplies the average
     * historical run time to calculate the sleep time. A null multiplier uses the default; the cache size and max
     * allotted time to sleep use their defaults.
     */
    public static AdaptiveThrottle buildThrottle(String throttleName, Double rateMultiplier) {
        return buildThrottle(throttleName, rateMultiplier, null);
    }

    /**
     * Creates an adaptive throttle instance with a specified rate multipler and max allotted time to sleep. Null values
     * use the defaults.
     */
    public static AdaptiveThrottle buildThrottle(String throttleName, Double rateMultiplier, Long maxThrottleTime) {
        return buildThrottle(throttleName, rateMultiplier, maxThrottleTime, null);
    }

    /**
     * Creates an adaptive throttle instance with a specified rate multipler, max allotted time to sleep, and max cache
     * size. Null values use the defaults.
     */
    public static AdaptiveThrottle buildThrottle(String throttleName, Double rateMultiplier, Long maxThrottleTime,
            Integer maxCacheSize) {
        return new AdaptiveThrottle(throttleName, Optional.ofNullable(rateMultiplier),
                Optional.ofNullable(maxThrottleTime), Optional.ofNullable(maxCacheSize));
    }
}
