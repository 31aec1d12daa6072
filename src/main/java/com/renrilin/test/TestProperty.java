/*
 * Declares one boolean property, false by default and applied without restart, that says whether
 * quarantined tests run; the annotations register its name, default and description.
 */
package com.renrilin.test;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

@PropertyContainer
public interface TestProperty {

	@Property(name = "c42.test.includeQuarantinedTests", requiresRestart = false, defaultValue = "false")
	@PropertyDescription("If true, quarantined tests will be executed. The default is to not execute quarantined tests.")
	public static final BooleanProperty INCLUDE_QUARANTINED_TESTS = BooleanProperty.create();
}
