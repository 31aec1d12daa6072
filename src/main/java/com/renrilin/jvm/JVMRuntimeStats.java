/*
 * Builds plain-text diagnostic reports about the running JVM from the platform management beans.
 * Each of the three public builders returns a self-contained section with its own heading and
 * underline, so callers can join them in any order. The memory report walks heap, non-heap and
 * every memory pool through the shared private helpers. It then queries the two NIO buffer pools
 * generically through the platform MBean server and ends with the maximum direct memory, read
 * reflectively. No mutable state is shared: the beans are looked up once and only read.
 */
package com.renrilin.jvm;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;

public class JVMRuntimeStats {
    private static final Logger log = LoggerFactory.getLogger(JVMRuntimeStats.class);
    /**
     * These bean handles are fetched once at class load and reused by every call, while each
     * getter on them still returns a current reading.
     */
    private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    private static final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

    public static String buildSystemMetaInfo() {
        StringBuilder sb = new StringBuilder();

        sb.append("General System Information:\n");
        sb.append("---------------------------\n");
        sb.append("Platform: ").append(osBean.getName()).append("\n");
        sb.append("Arch: ").append(osBean.getArch()).append("\n");
        sb.append("# CPUs: ").append(osBean.getAvailableProcessors()).append("\n");
        // getSystemLoadAverage returns a negative value when the platform cannot report a load
        // average, and that number is printed as is.
        sb.append("Load: ").append(osBean.getSystemLoadAverage()).append("\n");
        sb.append("\n");

        return sb.toString();
    }

    public static String buildMemoryUsage() {
        StringBuilder sb = new StringBuilder();

        // Heap and non-heap snapshots are both taken up front. The four locals are filled from the
        // heap snapshot first and reassigned below for non-heap, so both blocks use the same
        // formatting.
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage otherUsage = memoryBean.getNonHeapMemoryUsage();
        long init = heapUsage.getInit();
        long max = heapUsage.getMax();
        long used = heapUsage.getUsed();
        long commit = heapUsage.getCommitted();

        sb.append("Heap Memory:\n");
        sb.append("------------\n");
        sb.append(memInitAndMaxStr(init, max));
        sb.append(memUsedStr(used, max));
        sb.append(String.format("commit: %s\n", Formatter.getFileSizeString(commit)));

        init = otherUsage.getInit();
        max = otherUsage.getMax();
        used = otherUsage.getUsed();
        commit = otherUsage.getCommitted();

        sb.append("\nNon-Heap Memory:\n");
        sb.append("----------------\n");
        sb.append(memInitAndMaxStr(init, max));
        sb.append(memUsedStr(used, max));
        sb.append(String.format("commit: %s\n", Formatter.getFileSizeString(commit)));

        sb.append("\nMemory Pools:\n");
        // There is no newline after this underline because each pool entry below begins with one.
        sb.append("---------------");
        List<MemoryPoolMXBean> memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        for (MemoryPoolMXBean memPool : memoryPools) {
            // Each pool's lines are tab-indented under its name, and every helper ends its own
            // line with a newline, so the tab prefixes line up.
            MemoryUsage memUsage = memPool.getUsage();
            sb.append("\nPool name: ").append(memPool.getName()).append("\n");
            sb.append("\t").append(memInitAndMaxStr(memUsage.getInit(), memUsage.getMax()));
            sb.append("\t").append(memUsedStr(memUsage.getUsed(), memUsage.getMax()));
            sb.append("\t").append(memCommitStr(memUsage.getCommitted()));
        }

        try {
            // Guava's ImmutableMap keeps insertion order, so the mapped pool is always printed
            // before the direct one. ObjectName construction can throw
            // MalformedObjectNameException, which is why the map is built inside the try.
            Map<String, ObjectName> beanInfos = ImmutableMap.<String, ObjectName>builder()
                    .put("NIO-mapped", new ObjectName("java.nio:type=BufferPool,name=mapped"))
                    .put("NIO-direct", new ObjectName("java.nio:type=BufferPool,name=direct"))
                    .build();
            sb.append("\nNIO Memory Usage:\n");
            sb.append("-----------------\n");
            MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
            for (Map.Entry<String, ObjectName> poolInfo : beanInfos.entrySet()) {
                sb.append(poolInfo.getKey()).append("\n");
                MBeanInfo beanInfo = beanServer.getMBeanInfo(poolInfo.getValue());
                // Attribute names come from the bean's MBeanInfo rather than a fixed list, so
                // whatever the buffer pool bean exposes is printed.
                Collection<String> attributes = Arrays.stream(beanInfo.getAttributes()).map(MBeanFeatureInfo::getName)
                        .collect(Collectors.toList());
                for (String attr : attributes) {
                    Object attrValue = beanServer.getAttribute(poolInfo.getValue(), attr);
                    String valueStr;
                    // Long values are rendered as byte sizes through Formatter, and anything else
                    // uses its toString.
                    if (attrValue instanceof Long) {
                        valueStr = Formatter.getFileSizeString((Long) attrValue);
                    } else {
                        valueStr = attrValue.toString();
                    }
                    sb.append(String.format("\t%s=%s\n", attr, valueStr));
                }
            }
        } catch (IntrospectionException | InstanceNotFoundException | ReflectionException | MalformedObjectNameException
                 | AttributeNotFoundException | MBeanException e) {
            // Any JMX failure ends the NIO section with this marker. Lines already appended for it
            // stay in the output, and the report goes on to the native memory step.
            sb.append("\n! Failed to find nio direct/mapped mem usage !\n");
            log.warn("Failed to find nio direct/mapped mem usage!", e);
        }

        long maxDirectMemory = -1;
        try {
            // The class is looked up by name and the method is invoked reflectively, so a missing
            // class or method, denied access or a failed call all fall into the catch below.
            final Class<?> sunVM = Class.forName("sun.misc.VM");
            final Method directMemMethod = sunVM.getMethod("maxDirectMemory");
            maxDirectMemory = (Long) directMemMethod.invoke(null, (Object[]) null);
        } catch (final Exception e) {
            log.warn("Failed to find maxDirectMemory");
            sb.append("\n!! Error finding native memory info !!\n");
            // This returns early with everything gathered so far, so the native section and the
            // final blank line are left out and the -1 default is never printed.
            return sb.toString();
        }
        sb.append("\nNative Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("max: %s\n", Formatter.getFileSizeString(maxDirectMemory)));

        sb.append("\n");
        return sb.toString();
    }

    private static String memInitAndMaxStr(long init, long max) {
        return String.format("init/max: %s/%s\n",
                Formatter.getFileSizeString(init),
                Formatter.getFileSizeString(max));
    }

    private static String memUsedStr(long used, long max) {
        // Float division gives the share of max. For used 268435456 and max 1073741824 this is
        // 0.25 * 100, printed as 25.00 %.
        float percentage = ((float) used / (float) max) * 100;
        return String.format("used: %s (%.2f %% of max)\n",
                Formatter.getFileSizeString(used),
                percentage);
    }

    private static String memCommitStr(long commit) {
        return String.format("commit: %s\n", Formatter.getFileSizeString(commit));
    }

    /**
     * A null search leaves out the parameter line entirely. Otherwise each JVM input argument that
     * contains the search text, ignoring case, is listed; for example "xmx" matches "-Xmx2g".
     */
    public static String buildJVMInfo(String jvmParameterSearch) {
        StringBuilder sb = new StringBuilder();

        sb.append("JVM Information:\n");
        sb.append("----------------\n");
        sb.append(String.format("JVM: %s %s %s\n", runtimeBean.getVmName(), runtimeBean.getVmVendor(), runtimeBean.getVmVersion()));
        // With both suppress flags false, zero-valued leading and trailing units are kept, giving
        // text such as "0 days 2 hours 5 minutes 0 seconds".
        sb.append(String.format("JVM Uptime: %s\n", DurationFormatUtils.formatDurationWords(runtimeBean.getUptime(), false, false)));
        if (jvmParameterSearch != null) {
            sb.append("JVM parameters: ");
            Collection<String> params = runtimeBean.getInputArguments().stream()
                    .filter(param -> StringUtils.containsIgnoreCase(param, jvmParameterSearch))
                    .collect(Collectors.toList());
            if (params.isEmpty()) {
                sb.append("No Match");
            } else {
                sb.append(Joiner.on(", ").join(params));
            }
        }

        // The parameter line, when present, has no trailing newline, unlike the other sections.
        return sb.toString();
    }
}
