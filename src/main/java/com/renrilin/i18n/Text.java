package com.renrilin.i18n;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Utility to encapsulate localization of string messages from one or more resource bundles.
 */
public class Text {

    private static final Logger log = LoggerFactory.getLogger(Text.class);

    private static Text self;

    public static final String EMPTY = "";
    public static final String NEWLINE = "\n";
    public static final String SPACE = " ";
    public static final String QUOTE = "!";

    private List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    private boolean useNames = false; // Lets you know what the keys are.
    public final Properties durationLabels;

    /**
     * Uses the default locale and the system class loader.
     */
    public Text(String... bundleNames) {
        this(createBundleList(Locale.getDefault(), ClassLoader.getSystemClassLoader(), bundleNames));
    }

    public Text(Locale locale, ClassLoader loader, String... bundleNames) {
        this(createBundleList(locale, loader, bundleNames));

    }

    /**
     * Null bundles are skipped.
     */
    public Text(List<ResourceBundle> bundles) {

        // The bundles must be filled before durationLabels below, because the labels are looked up
        // in them through getString.
        for (ResourceBundle bundle : bundles) {
            if (bundle != null) {
                this.bundles.add(bundle);
            } else {
                log.error("Found a null NLS bundle, not adding it to our NLS bundles.");
            }
        }

        // Labels are resolved once, while useNames is still false, so a later setUseNames does not
        // change them. A key found in no bundle stores its quoted form, e.g. "!time.minute!".
        durationLabels = new Properties();
        durationLabels.put("<1min", this.getString("time.lessThanMinute"));
        durationLabels.put("min", this.getString("time.minute"));
        durationLabels.put("hr", this.getString("time.hour"));
        durationLabels.put("day", this.getString("time.day"));
        durationLabels.put("mon", this.getString("time.month"));
        durationLabels.put("yr", this.getString("time.year"));
        durationLabels.put("mins", this.getString("time.minutes"));
        durationLabels.put("hrs", this.getString("time.hours"));
        durationLabels.put("days", this.getString("time.days"));
        durationLabels.put("mons", this.getString("time.months"));
        durationLabels.put("yrs", this.getString("time.years"));
    }

    private static List<ResourceBundle> createBundleList(Locale locale, ClassLoader loader, String... bundleNames) {
        List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
        for (String name : bundleNames) {
            ResourceBundle bundle = createBundle(name, locale, loader);
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        // An empty list is returned rather than an error. Every lookup then falls back to the
        // quoted key.
        if (bundles.isEmpty()) {
            log.info("No NLS resource bundle found. Locale: {} Loader: {} Bundle Names: {}", locale, loader, bundleNames);
        }
        return bundles;
    }

    /**
     * Returns null when the bundle cannot be found. The warning is logged only in the dev
     * environment.
     */
    public static ResourceBundle createBundle(String name, Locale locale, ClassLoader loader) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(name, locale, loader);
            return bundle;
        } catch (MissingResourceException e) {
            if (SystemProperties.isDevEnv()) {
                log.warn(e.getMessage() + ". " + loader);
            }
            return null;
        }
    }

    public static synchronized void setInstance(Text text) {
        self = text;
    }

    /**
     * Clears the JDK's internal ResourceBundle cache via reflection.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void clearResourceBundleCache() {
        // Reaches into the private "cacheList" field of ResourceBundle. Any failure, such as a
        // missing field or denied access, is only logged as a warning.
        try {
            Class cls = ResourceBundle.class;
            Field cacheList = cls.getDeclaredField("cacheList");
            cacheList.setAccessible(true);
            Method method = Map.class.getDeclaredMethod("clear");
            method.invoke(cacheList.get(ResourceBundle.class));
        } catch (Exception e) {
            log.warn("Unable to clear ResourceBundle cache.", e);
        }
    }

    /**
     * Get singleton instance.
     */
    public static Text getInstance() {
        // Created lazily through LangUtils.getImpl on first use, unless setInstance already
        // supplied an instance.
        if (self == null) {
            self = (Text) LangUtils.getImpl(Text.class, Text.class.getName());
        }
        return self;
    }

    /**
     * When true, getString returns the key in place of the text, with or without arguments.
     */
    public void setUseNames(boolean useNames) {
        this.useNames = useNames;
    }

    /**
     * Get the localized string for a key.
     * 
     * @param key
     *            Key in the resource bundles. A key starting with "!" is returned as-is without the leading "!".
     * @param objects
     *            Replacement values in the string.
     * @return String representation.
     */
    public String getString(String key, Object... objects) {
        if (!LangUtils.hasValue(key)) {
            return QUOTE + key + QUOTE;
        }
        // A "!" prefix marks literal text: "!Hello" returns "Hello" with no lookup and no
        // formatting.
        if (key.startsWith("!")) {
            return key.substring(1);
        }
        String format = null;

        if (!bundles.isEmpty()) {
            // Bundles are tried in list order. The first one holding a non-empty value wins; an
            // empty value falls through to the next bundle.
            for (ResourceBundle bundle : bundles) {
                try {
                    format = bundle.getString(key);
                    if (LangUtils.hasValue(format)) {
                        break;
                    }
                } catch (MissingResourceException e) {
                    continue;
                }
            }
        }

        // If we still don't have a string then use the quoted key as the string.
        if (!LangUtils.hasValue(format)) {
            format = QUOTE + key + QUOTE;
        }

        // With no arguments the text is returned raw, not passed through MessageFormat, so "''"
        // and "{0}" stay exactly as written.
        if (objects.length < 1) {
            if (useNames) {
                return key;
            } else {
                return format;
            }
        } else {

            // Each "''" is collapsed and then every apostrophe is doubled, so MessageFormat prints
            // apostrophes literally. Both "it's {0}" and "it''s {0}" give "it's x". As a result,
            // apostrophe quoting of braces cannot be used in these strings.
            if (format.indexOf('\'') >= 0) {
                // Remove possible double apostrophes
                format = format.replaceAll("''", "'");

                // Then escape apostrophes
                format = format.replaceAll("'", "''");
            }

            String message = MessageFormat.format(format, objects);
            if (useNames) {
                return key;
            } else {
                return message;
            }

        }
    }

    /**
     * Uses getString locale lookup, but pluralizes a word by taking all values that match 0, 1, and more than 1 of key
     * and appending .none, .one, or .many to it depending on the number and formats.
     * 
     * @param key
     * @param files
     */
    public String getPlural(String key, long files) {
        // ChoiceFormat picks .none for counts below 1 (negatives included), .one for exactly 1,
        // and .many from 2 up. For example 0 gives none, 1 gives one and 7 gives many.
        double[] limits = { 0, 1, 2 };
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };

        ChoiceFormat fileChoice = new ChoiceFormat(limits, fileStrings);
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats(new Format[] { fileChoice });
        return messageFormat.format(new Object[] { new Long(files) });
    }

    /**
     * Same as getElapsedTimeString(millis, false).
     * 
     * @param millis
     * @return
     */
    public String getElapsedTimeString(long millis) {
        return getElapsedTimeString(millis, false);
    }

    /**
     * Uses internationalized durationLabels
     * 
     * @param millis
     * @param round
     * @return
     */
    public String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, durationLabels);
    }

    /**
     * Keys come out sorted. A key present in several bundles appears once, with the first
     * non-empty value in bundle order. With useNames on, every value is the key itself.
     */
    public Map<String, String> export() {
        Map<String, String> export = new TreeMap<String, String>();

        for (ResourceBundle bundle : bundles) {
            Enumeration<String> keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                if (!export.containsKey(key)) {
                    String value = getString(key);
                    export.put(key, value);
                }
            }

        }

        return export;
    }

}
