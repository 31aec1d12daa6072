/*
 * Checks the three text reports of JVMRuntimeStats against values this JVM reports itself: system
 * properties, the processor count, memory pool names from the management beans, and the runtime's
 * input arguments.
 */
package com.renrilin.jvm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.List;
import org.junit.jupiter.api.Test;

class JVMRuntimeStatsTest {

	@Test
	void reportsThisJvmsFigures() {
		String system = JVMRuntimeStats.buildSystemMetaInfo();
		assertTrue(system.contains("Platform: " + System.getProperty("os.name") + "\n"), system);
		assertTrue(system.contains("Arch: " + System.getProperty("os.arch") + "\n"), system);
		assertTrue(system.contains("# CPUs: " + Runtime.getRuntime().availableProcessors() + "\n"), system);

		String memory = JVMRuntimeStats.buildMemoryUsage();
		assertTrue(memory.startsWith("Heap Memory:\n"), memory);
		assertTrue(memory.contains("\nNon-Heap Memory:\n"), memory);
		assertTrue(memory.contains("% of max)"), memory);
		for (var pool : ManagementFactory.getMemoryPoolMXBeans()) {
			assertTrue(memory.contains("Pool name: " + pool.getName() + "\n"), pool.getName());
		}
		// Besides the heap and non-heap sections, direct NIO buffer memory is listed with a
		// MemoryUsed figure.
		assertTrue(memory.contains("NIO-direct\n") && memory.contains("\tMemoryUsed="), memory);

		// A filter that matches no JVM argument ends the report with "JVM parameters: No Match"; a
		// null filter leaves the parameters section out.
		String jvm = JVMRuntimeStats.buildJVMInfo("no-such-jvm-flag");
		assertTrue(jvm.contains("JVM: " + System.getProperty("java.vm.name")), jvm);
		assertTrue(jvm.contains("JVM Uptime: "), jvm);
		assertTrue(jvm.endsWith("JVM parameters: No Match"), jvm);
		assertFalse(JVMRuntimeStats.buildJVMInfo(null).contains("JVM parameters"));
		List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
		// Upper-casing the first argument still finds it, so the filter match ignores case;
		// without arguments there is nothing to test.
		if (!args.isEmpty()) {
			assertTrue(JVMRuntimeStats.buildJVMInfo(args.get(0).toUpperCase()).contains(args.get(0)));
		}
	}
}
