package com.renrilin.utils.stats;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listener that simply records the given stat values to the log.
 *
 */
public class C42StatLogger implements C42StatListener {

    private static final Logger log = LoggerFactory.getLogger(C42StatLogger.class);

    private static final String infix = ":: ";

    // cache of logging format strings so we don't have to build them for every operation
    private final Map<Object, String> groupLogFormats = new HashMap<>();

    @Override
    public void handle(C42StatGroup group, double[] values) {
        List<String> statNames = group.getStatNames();
        // A null or mismatched value array is silently ignored.
        if ((values == null) || (statNames.size() != values.length)) {
            return;
        }

        String groupLogFormat = groupLogFormats.get(group.getGroupKey());
        if (groupLogFormat == null) {
            groupLogFormat = buildGroupLogFormat(group);
            groupLogFormats.put(group.getGroupKey(), groupLogFormat);
        }

        // Check all values for 0 (sparse stat logging)
        boolean shouldLog = false;
        // Logs only when some non-constant stat is positive. A group of all zeros, negatives or
        // only constants writes nothing.
        for (int i = 0; i < statNames.size(); i++) {
            // Constants alone don't trigger logging
            if (!(group.getStat(statNames.get(i)) instanceof C42StatConstant)) {
                // Note this stat group as non-zero if the value is positive
                if (values[i] > 0.0) {
                    shouldLog = true;
                    break;
                }
            }
        }

        if (shouldLog) {
            // Values are boxed to fill the "{}" placeholders in stat order.
            log.info(groupLogFormat, Arrays.stream(values).mapToObj(Double::valueOf).toArray());
        }
    }

    @VisibleForTesting
    String buildGroupLogFormat(C42StatGroup group) {
        // Group "io" with stats "reads" and "bytes" gives "io:: reads={}, bytes={}".
        StringBuilder groupLogFormatBuilder = new StringBuilder(group.getGroupName() + infix);
        List<String> statNames = group.getStatNames();
        for (Iterator<String> statIter = statNames.iterator(); statIter.hasNext();) {
            groupLogFormatBuilder.append(statIter.next() + "={}");
            if (statIter.hasNext()) {
                groupLogFormatBuilder.append(", ");
            }
        }
        return groupLogFormatBuilder.toString();
    }

    int getNumGroupLogFormats() {
        return groupLogFormats.size();
    }

    String getGroupLogFormat(Object groupKey) {
        return groupLogFormats.get(groupKey);
    }

}
