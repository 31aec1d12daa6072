/*
 * Parses a JSON array setting into an ExclusionList. Each array element must be an object holding
 * an osRestriction string and an exclusion object. parseValue walks the array, and parseExclusion
 * validates each element and builds one exclusion from the first of pathStartsWith, pathContains,
 * extension or regex that it finds. translateOsRestriction maps the restriction name to an
 * optional Os. Any failure aborts the whole setting with SettingsValidationException, so no
 * partial list is returned.
 */
package com.renrilin.setting;

import com.renrilin.io.exclusions.v2.AExclusion;
import com.renrilin.io.exclusions.v2.ContainsExclusion;
import com.renrilin.io.exclusions.v2.ExclusionList;
import com.renrilin.io.exclusions.v2.ExtensionExclusion;
import com.renrilin.io.exclusions.v2.RegExExclusion;
import com.renrilin.io.exclusions.v2.StartsWithExclusion;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * A setting for conversion of a Gson JSON string to an Exclusion List.
 * For example:
 *
 * @Settings (values={...,
 * @Setting(name=LC_EXCLUSIONS, value="[{\"exclusion\":{\"pathStartsWith\":\"/private/var/db\"},\"osRestriction\":\"osWindows\"},{\"exclusion\":
 * {\"pathContains\":\"/system\"},\"osRestriction\":\"osAny\"},{\"exclusion\":{\"extension\":\"ext1\"},\"osRestriction\":\"osLinux\"},{\"exclusion\":
 * {\"regex\":\"$.exe$\"},\"osRestriction\":\"osLinux\"}]")
 * ...})
 */
public class ExclusionListSetting extends SettingDefinition<ExclusionList> {
    /**
     * These JSON keys and osRestriction names must match the stored setting text exactly,
     * including case.
     */
    public static final String EXCLUSION_JSON_ELEMENT_NAME = "exclusion";
    public static final String PATH_STARTS_WITH_JSON_ELEMENT_NAME = "pathStartsWith";
    public static final String PATH_CONTAINS_JSON_ELEMENT_NAME = "pathContains";
    public static final String EXTENSION_JSON_ELEMENT_NAME = "extension";
    public static final String REGEX_JSON_ELEMENT_NAME = "regex";
    public static final String OS_RESTRICTION_JSON_ELEMENT_NAME = "osRestriction";
    public static final String WINDOWS_JSON_ELEMENT_NAME = "osWindows";
    public static final String MAC_JSON_ELEMENT_NAME = "osMac";
    public static final String LINUX_JSON_ELEMENT_NAME = "osLinux";
    public static final String ANY_OS_JSON_ELEMENT_NAME = "osAny";

    private static final Logger log = LoggerFactory.getLogger(ExclusionListSetting.class);

    public ExclusionListSetting(String name) {
        super(name);
    }

    @Override
    protected ExclusionList parseValue(String exclusionsJsonString) {
        // A TreeSet orders exclusions by their natural ordering and keeps only one of any entries
        // that compare equal, so duplicate entries in the JSON collapse to one.
        Set<AExclusion> exclusionSet = new TreeSet<>();
        JsonParser parser = new JsonParser();
        // The try also covers per-element parsing, so a SettingsValidationException thrown by
        // parseExclusion is caught and rewrapped with the setting name and the full value.
        try {
            JsonElement exclusionsJson = parser.parse(exclusionsJsonString);
            // Gson throws IllegalStateException when the top level is not an array, for example a
            // single object; the catch below handles it.
            JsonArray exclusionArray = exclusionsJson.getAsJsonArray();
            for (JsonElement exclusion : exclusionArray) {
                // A non-object element, such as a bare string, throws IllegalStateException here
                // and fails the whole setting.
                exclusionSet.add(parseExclusion(exclusion.getAsJsonObject()));
            }
        } catch (Exception e) {
            // Logs only the cause message; the exception thrown next carries the setting name, the
            // raw value and the cause.
            log.info("Provided JSON string is invalid: {}", e.getMessage());
            throw new SettingsValidationException("Setting {} unable to parse ExclusionList value {}",
                    super.getName(), exclusionsJsonString, e);
        }

        return new ExclusionList(exclusionSet);
    }

    private AExclusion parseExclusion(final JsonObject exclusion) {
        // Both keys are required; an element missing either one falls to the final else.
        if (exclusion.has(EXCLUSION_JSON_ELEMENT_NAME) && exclusion.has(OS_RESTRICTION_JSON_ELEMENT_NAME)) {
            final String osRestriction = exclusion.get(OS_RESTRICTION_JSON_ELEMENT_NAME).getAsString();

            final String[] possibleOsRestrictions =
                { WINDOWS_JSON_ELEMENT_NAME, MAC_JSON_ELEMENT_NAME, LINUX_JSON_ELEMENT_NAME, ANY_OS_JSON_ELEMENT_NAME };

            // Checks against the four accepted names before translating, so the default branch of
            // translateOsRestriction is not reached from this path.
            if (!Arrays.asList(possibleOsRestrictions).contains(osRestriction)) {
                throw new SettingsValidationException(
                        "Invalid os_restriction value: {}.  Must be one of {}",
                        osRestriction, (Object[])possibleOsRestrictions
                );
            }

            final Optional<Os> osRestrictionTyped = translateOsRestriction(osRestriction);

            // If the exclusion value is not a JSON object, this cast throws ClassCastException,
            // which parseValue catches.
            final JsonObject exclusionBody = exclusion.getAsJsonObject(EXCLUSION_JSON_ELEMENT_NAME);

            // Keys are tested in this fixed order. A body holding both pathStartsWith and regex
            // therefore becomes a StartsWithExclusion, and the regex is ignored.
            if (exclusionBody.has(PATH_STARTS_WITH_JSON_ELEMENT_NAME)) {
                return new StartsWithExclusion(exclusionBody.get(PATH_STARTS_WITH_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
            } else if (exclusionBody.has(PATH_CONTAINS_JSON_ELEMENT_NAME)) {
                return new ContainsExclusion(exclusionBody.get(PATH_CONTAINS_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
            } else if (exclusionBody.has(EXTENSION_JSON_ELEMENT_NAME)) {
                return new ExtensionExclusion(exclusionBody.get(EXTENSION_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
            } else if (exclusionBody.has(REGEX_JSON_ELEMENT_NAME)) {
                return new RegExExclusion(exclusionBody.get(REGEX_JSON_ELEMENT_NAME).getAsString(), osRestrictionTyped);
            } else {
                throw new SettingsValidationException("Invalid exclusion class: {}", exclusionBody);
            }
        } else {
            throw new SettingsValidationException("Setting {} unable to parse Exclusion value {}",
                    super.getName(), exclusion);
        }
    }

    private Optional<Os> translateOsRestriction(final String osRestriction) {
        switch (osRestriction) {
            case WINDOWS_JSON_ELEMENT_NAME:
                return Optional.of(Os.Windows);
            case MAC_JSON_ELEMENT_NAME:
                return Optional.of(Os.Macintosh);
            case LINUX_JSON_ELEMENT_NAME:
                return Optional.of(Os.Linux);
            case ANY_OS_JSON_ELEMENT_NAME:
                // osAny yields an empty Optional rather than a specific Os.
                return Optional.empty();
            default:
                throw new SettingsValidationException("Invalid os_restriction: {}", osRestriction);
        }
    }
}
