/*
 * Static helpers for request-style parameter maps. The `filter*` methods run strings through
 * XSSFilter, recursing into nested maps and lists. `filterMap` with `addRaw` also keeps unfiltered
 * values under key + "...raw". Each `required*` and `optional*` reader gets a trimmed string from
 * `getParam`, checks or parses it, and records a failure by putting the key into the caller's
 * `errors` map while still returning a value. `getRawParam` only finds raw values if the map was
 * built by `filterMap` with `addRaw` set.
 */
package com.renrilin.utils;

import com.renrilin.validation.rules.CreditCardRule;
import com.renrilin.validation.rules.EmailRule;
import com.renrilin.validation.rules.PhoneNumberRule;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

public class Validate
{

	/**
	 * Appended to a key to store its unfiltered value, e.g. "name" becomes "name...raw";
	 * `getRawParam` looks for this entry.
	 */
	private static final String RAW_SUFFIX = "...raw";

	public static String filter(String s)
	{
		return XSSFilter.text(s);
	}

	// applies the same filtering as filter()
	public static String filterNoEncode(String s)
	{
		return XSSFilter.text(s);
	}

	public static String filterEmail(String email)
	{
		return XSSFilter.email(email);
	}

    public static Map filterMap(Map map) {
        return filterMap(map, false);
    }

    /**
     * Builds a new HashMap and filters both keys and values. With `addRaw`, the original value is
     * also stored under the original key plus the suffix, but only when filtering changed the key
     * or the value.
     */
    public static Map filterMap(Map map, boolean addRaw)
    {
        Map rv = new HashMap();
        Iterator iter = map.keySet().iterator();
        while(iter.hasNext()) {
            Object key = iter.next();
            Object filtered_key = filterObject(key);
            Object value = map.get(key);
            Object filtered_value = filterObject(value);
            
            // add the raw value if the key or value is different
            if(addRaw)
            {
	            // `Objects.equals` lets a null key or value be compared without throwing.
	            if(!Objects.equals(key,  filtered_key) || !Objects.equals(value, filtered_value))
	            {
	            	rv.put(key + RAW_SUFFIX, value);
	            }
            }
            
            rv.put(filtered_key, filtered_value);
        }
        return rv;
    }
    
    /**
     * Works on a new LinkedList, so the caller's list is not modified. Each element is swapped for
     * its filtered form in place through the iterator.
     */
    public static List filterList(List list) {
        LinkedList rv = new LinkedList(list);
        ListIterator rvIter = rv.listIterator();
        while(rvIter.hasNext()) {
            Object value = rvIter.next();
            Object filtered_value = filterObject(value);
            rvIter.set(filtered_value);
        }
        return rv;
    }

	/**
	 * Values of any other type, such as numbers or arrays, pass through unchanged. Nested maps
	 * always get raw copies, whatever the outer call asked for.
	 */
	private static Object filterObject(Object value)
	{
		Object filtered = value;
		if(value instanceof Map) {
		    filtered = filterMap((Map) value,true);
		}
		else if(value instanceof String) {
		    filtered = filter((String) value);
		}
		else if(value instanceof List) {
		    filtered = filterList((List) value);
		}
		return filtered;
	}

	public static String requiredString(String key, Map params, Map errors)
	{
		return requiredString(key, params, errors, false);
	}
	
	/**
	 * @param key of the string to validate
	 * @param params parameters to read the key from
	 * @param errors errors that stores keys that fail validation
	 * @param raw if true, return the raw unencoded parameter instead of the XSS encoded parameter 
	 * @return the key param, or null if no param exists
	 */
	public static String requiredString(String key, Map params, Map errors, boolean raw)
	{
		// With `raw`, the "...raw" entry is preferred and the filtered value is the fallback.
		String value = raw ? getRawParam(key, params) : getParam(key, params);
		if (value == null || value.length() < 1)
		{
			errors.put(key, key);
		}
		return value;
	}

	public static String requiredString(String key, Map params, Map errors, int minLength, int maxLength)
	{
		String value = getParam(key, params);
		// Both bounds are inclusive, so min 2 and max 4 accept "abc" but reject "abcde".
		if (value == null || value.length() < minLength || value.length() > maxLength)
		{
			errors.put(key, key);
		}
		return value;
	}

	/**
	 * Never records an error; the `errors` argument is not used.
	 */
	public static String optionalString(String key, Map params, Map errors)
	{
		String value = getParam(key, params);
		return value;
	}

	public static String optionalString(String key, Map params, Map errors, int minLength, int maxLength)
	{
		String value = getParam(key, params);
		// A missing value is allowed; only a value that is present and out of bounds is flagged.
		if (value != null && (value.length() < minLength || value.length() > maxLength))
		{
			errors.put(key, key);
		}
		return value;
	}

	public static String optionalString(String key, String defaultValue, Map params, Map errors)
	{
		String fromParams = getParam(key, params);
		if (fromParams == null)
		{
			return defaultValue;
		}
		return fromParams;
	}

	public static boolean requiredBoolean(String key, Map params, Map errors)
	{
		boolean result = false;
		String value = getParam(key, params);

		if (value == null)
		{
			errors.put(key, key);
		}
		else
		{
			// "on" counts as true. Any other string except a case-insensitive "true" gives false,
			// and no error is recorded.
			if ("on".equals(value))
			{
				value = "true";				// by convention, on == true
			}
			result = Boolean.valueOf(value);
		}
		return result;
	}

	public static boolean optionalBooleanWithDefault(String key, Map params, Map errors, boolean defaultValue)
	{
		boolean result = defaultValue;
		String value = getParam(key, params);
		if (value != null)
		{
			if ("on".equals(value))
			{
				value = "true";					// by convention, on == true
			}
			result = Boolean.valueOf(value);
		}
		return result;
	}

	public static Boolean optionalBoolean(String key, Map params, Map errors)
	{
		Boolean result = null;
		String value = getParam(key, params);
		if (value != null && value.length() > 0)
		{
			if ("on".equals(value))
			{
				value = "true";					// by convention, on == true
			}
			result = Boolean.valueOf(value);
		}
		return result;
	}

	public static Timestamp requiredDate(String key, Map params, Map errors)
	{
		return requiredDate(key, "MM/dd/yyyy", params, errors);
	}

	/**
	 * A missing value is recorded as an error and returns null. If `Time.parseDateFromString`
	 * throws, the error is recorded and null is returned as well.
	 */
	public static Timestamp requiredDate(String key, String pattern, Map params, Map errors)
	{
		Date date = null;
		String value = getParam(key, params);
		if (value == null)
		{
			errors.put(key, key);
			return null;
		}
		try
		{
			date = Time.parseDateFromString(pattern, value);
		}
		catch (Exception e)
		{
			errors.put(key, key);
		}
		Timestamp stamp = null;
		if (date != null)
		{
			stamp = new Timestamp(date.getTime());
		}
		return stamp;
	}

	public static Timestamp optionalDate(String key, Map params, Map errors)
	{
		return optionalDate(key, "MM/dd/yyyy", params, errors);
	}

	/**
	 * An absent value returns null and records no error; only a value that fails to parse is
	 * flagged.
	 */
	public static Timestamp optionalDate(String key, String pattern, Map params, Map errors)
	{
		String value = getParam(key, params);
		if (value == null)
		{
			return null;
		}

		Date date = null;
		try
		{
			date = Time.parseDateFromString(pattern, value);
		}
		catch (Exception e)
		{
			errors.put(key, key);
			return null;
		}
		Timestamp stamp = null;
		if (date != null)
		{
			stamp = new Timestamp(date.getTime());
		}
		return stamp;
	}

	public static String optionalTime(String key, Map params, Map errors)
	{
		String time = null;
		String temp = getParam(key, params);
		if (temp != null && temp.length() > 0)
		{
			try
			{
				Time.parseDateFromString("HH:mm", temp);
				// The length check runs after parsing, so a value such as "09:30:15" is rejected
				// even if the "HH:mm" parse accepts it. The original string is returned, not the
				// parsed result.
				if (temp.length() > 5)
				{
					throw new Exception("Length cannot be greater than 5");
				}
				time = temp;
			}
			catch (Exception e)
			{
				errors.put(key, key);
			}
		}
		return time;
	}

	public static int requiredInt(String key, Map params, Map errors)
	{
		String value = getParam(key, params);
		int result = 0;
		try
		{
			// A missing value makes `parseInt` throw NumberFormatException, so absence and bad
			// input both record an error and return 0.
			result = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			errors.put(key, key);
		}
		return result;
	}

	public static long requiredLong(String key, Map params, Map errors)
	{
		String value = getParam(key, params);
		long result = 0;
		try
		{
			result = Long.parseLong(value);
		}
		catch (Exception e)
		{
			errors.put(key, key);
		}
		return result;
	}

	public static Long optionalLong(String key, Map params, Map errors)
	{
		Long result = null;
		String value = getParam(key, params);
		if (value != null)
		{
			try
			{
				result = Long.valueOf(value);
			}
			catch (Exception e)
			{
				errors.put(key, key);
			}
		}
		return result;
	}

	public static int requiredInt(String key, Map params, Map errors, int min, int max)
	{
		String value = getParam(key, params);
		int result = 0;
		try
		{
			result = Integer.parseInt(value);
			// An out-of-range value is still returned; for example, min 1 and max 10 with "15"
			// records an error and returns 15.
			if (result < min || result > max)
			{
				errors.put(key, key);
			}
		}
		catch (Exception e)
		{
			errors.put(key, key);
		}
		return result;
	}

	public static Integer optionalInt(String key, Map params, Map errors)
	{
		Integer result = null;
		String value = getParam(key, params);
		if (value != null)
		{
			try
			{
				result = Integer.valueOf(value);
			}
			catch (Exception e)
			{
				errors.put(key, key);
			}
		}
		return result;
	}

	public static int optionalIntWithDefault(String key, Map params, Map errors, int defaultValue)
	{
		Integer result = optionalInt(key, params, errors);
		// Falls back to the default when the value is absent or does not parse; a parse failure is
		// still recorded in `errors`.
		return result != null ? result.intValue() : defaultValue;
	}

	public static Integer optionalInt(String key, Map params, Map errors, int min, int max)
	{
		Integer result = null;
		String value = getParam(key, params);
		if (value != null)
		{
			try
			{
				result = Integer.valueOf(value);
				// Range checking is handed to `requiredInt`, which reads the same parameter again
				// and records any out-of-range error; the parsed value is returned either way.
				requiredInt(key, params, errors, min, max);
			}
			catch (Exception e)
			{
				errors.put(key, key);
			}
		}
		return result;
	}

	public static double requiredDouble(String key, Map params, Map errors)
	{
		String value = getParam(key, params);
		double result = 0.0;
		try
		{
			// A missing value makes `parseDouble` throw, which is caught here and recorded like
			// bad input; the result stays 0.0.
			result = Double.parseDouble(value);
		}
		catch (Exception e)
		{
			errors.put(key, key);
		}
		return result;
	}

	public static Double optionalDouble(String key, Map params, Map errors)
	{
		Double result = null;
		String value = getParam(key, params);
		if (value != null)
		{
			try
			{
				result = Double.valueOf(value);
			}
			catch (Exception e)
			{
				errors.put(key, key);
			}
		}
		return result;
	}

	public static float requiredFloat(String key, Map params, Map errors, float min, float max)
	{
		String value = getParam(key, params);
		float result = 0;
		try
		{
			result = Float.parseFloat(value);
			// Both bounds are inclusive, and an out-of-range value is still returned after the
			// error is recorded.
			if (result < min || result > max)
			{
				errors.put(key, key);
			}
		}
		catch (Exception e)
		{
			errors.put(key, key);
		}
		return result;
	}

	public static Float optionalFloat(String key, Map params, Map errors)
	{
		Float result = null;
		String value = getParam(key, params);
		if (value != null)
		{
			try
			{
				result = Float.valueOf(value);
			}
			catch (Exception e)
			{
				errors.put(key, key);
			}
		}
		return result;
	}

	/**
	 *
	 * Helper method for retrieving and cleaning a string out of the parameter map.
	 *
	 * @param key
	 * @param params
	 */
	public static String getParam(String key, Map params)
	{
		Object o = params.get(key);
		String value = null;
		// An array value, such as a multi-valued parameter, is turned into one string through
		// `ArrayUtils.toString`; other objects use `toString`.
		if (o instanceof Object[])
		{
			value = ArrayUtils.toString((Object[]) o);
		}
		else
		{
			value = (o != null) ? o.toString() : null;
		}
		if (value != null)
		{
			value = value.trim();
			// A value that is empty after trimming becomes null, so callers treat "   " exactly
			// like a missing key.
			if (value != null && value.length() == 0)
			{
				value = null;
			}
		}
		return value;
	}
	
	/**
	 * Gets the raw value of the param.  If there is no raw value available, the XSS encoded value is returned
	 * 
	 * @param key of the param
	 * @param params map of params to read from
	 * @return raw param or XSS encoded param if no raw param exists
	 */
	public static String getRawParam(String key, Map params)
	{
		// Relies on `filterMap` having stored the raw copy. If no raw entry exists, for example
		// because filtering left the value unchanged, the filtered value is used.
		String rawKey = key + RAW_SUFFIX;
		
		// use raw param if it exists
		String value = getParam(rawKey, params);
		
		// fallback to xss-safed param
		value = value != null ? value : getParam(key, params);
		
		return value;
	}

	public static String requiredPhoneNumber(String key, Map params, Map errors)
	{
		String phoneNumber = requiredString(key, params, errors);
		// A missing number has already been recorded by `requiredString`, so the format check runs
		// only when a value is present.
		if (phoneNumber != null)
		{
			if (!PhoneNumberRule.isValidNumber(phoneNumber))
			{
				errors.put(key, key);
			}
		}
		return phoneNumber;
	}

	public static String requiredEmailAddress(String key, Map params, Map errors)
	{
		String email = requiredString(key, params, errors);
		if (email != null)
		{
			if (!EmailRule.isValidEmail(email))
			{
				errors.put(key, key);
			}
		}
		else
		{
			errors.put(key, key);
		}
		return email;
	}

	public static String requiredCreditCardNumber(String key, Map params, Map errors)
	{
		String number = requiredString(key, params, errors);
		if (number != null)
		{
			// The check applies only to a value that is present; a missing one has already been
			// recorded by `requiredString`.
			if (!CreditCardRule.isValidNumber(number))
			{
				errors.put(key, key);
			}

		}
		return number;
	}

	public static String requiredCreditCardExpireDate(String key, Map params, Map errors, String pattern)
	{
		String exp = requiredString(key, params, errors);
		if (exp != null)
		{
			// The caller's pattern is passed through so `CreditCardRule` can read the expiry in
			// the expected layout.
			if (!CreditCardRule.isValidExpiration(exp, pattern))
			{
				errors.put(key, key);
			}
		}
		return exp;
	}

}
