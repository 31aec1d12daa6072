package com.renrilin.utils;

import static java.math.RoundingMode.DOWN;
import static java.math.RoundingMode.HALF_UP;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Byte;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class Formatter
{
    public static final String FORMAT_KEY = "format";
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";
    private static Base16 base16 = new Base16();

    private static class Formats
    {
        /**
         * DecimalFormat is not thread-safe, so each thread gets its own instances.
         */
        private static ThreadLocal<Formats> FORMATS = new ThreadLocal<Formats>() {
            @Override
            protected Formats initialValue()
            {
                return new Formats();
            }
        };

        public static DecimalFormat getSizeDecimalFormat(boolean morePrecision)
        {
            return morePrecision ? FORMATS.get().sizePreciseDecimalFormat : FORMATS.get().sizeDecimalFormat;
        }

        private final DecimalFormat sizeDecimalFormat = new DecimalFormat("0.0");
        private final DecimalFormat sizePreciseDecimalFormat = new DecimalFormat("0.00");
    }


    public static String getShortLocalDateString(Date date)
    {
        return getShortLocalDateString(date, null);
    }


    public static String getShortLocalDateString(Date date, String defaultValue)
    {
        // Uses the JVM default locale's short date style.
        return date == null ? defaultValue : java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(date);
    }

    public static String getIsoDateString(Date date)
    {
        return getIsoDateString(date, null);
    }

    public static String getIsoDateString(Date date, String defaultValue)
    {
        return date == null ? defaultValue : getDateString(date, "yyyy-MM-dd");
    }

    public static String getDateString(Date date)
    {
        return date != null ? getDateString(date.getTime(), DEFAULT_DATE_FORMAT) : null;
    }

    public static String getDateString(Date date, String pattern)
    {
        return date != null ? getDateString(date.getTime(), pattern) : null;
    }

    public static String getDateString(long timeMs, String pattern)
    {
        return Time.getTimeString(new Date(timeMs), pattern);
    }

    public static String getHourMinuteString(int hmMs)
    {
        return getHourMinuteString((long)hmMs);
    }

    /**
     * hmMs is in milliseconds, and seconds are truncated. For example, 5,400,000 ms is 90 min,
     * giving "01:30". Hours do not wrap at 24.
     */
    public static String getHourMinuteString(long hmMs)
    {
        long totalMin = hmMs / Time.MINUTE;
        long numHours = totalMin / 60;
        long numMinutes = totalMin % 60;
        DecimalFormat dc = new DecimalFormat("00");
        return dc.format(numHours) + ":" + dc.format(numMinutes);
    }

    /**
     * The raw offset ignores daylight saving. An unknown ID resolves to GMT and gives 0.
     */
    public int getTimeZoneOffset(String timeZoneString)
    {
    	return java.util.TimeZone.getTimeZone(timeZoneString).getRawOffset();
    }

    /**
     * num is in hundredths. For example, 12345 with "0.00" gives "123.45".
     */
    public static String getNumberString(long num, String pattern)
    {
        double dnum = (double)num / 100.00;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(Integer num, String pattern)
    {
    	if(num == null)
    		return "";

    	return getNumberString(num.intValue(), pattern);
    }

    public static String getNumberString(int num, String pattern)
    {
        double dnum = (double)num / 100.00;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    public static String getNumberString(double num, String pattern)
    {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }
    
    /**
     * A null num throws. Only an exact ".00" is dropped, so "12.50" stays as it is. This assumes
     * the default locale uses '.' as the decimal separator.
     */
    public static String getTruncatedPriceString(Double num)
    {
    	DecimalFormat df = new DecimalFormat("0.00");
        String price = df.format(num.doubleValue());
        if (price.substring(price.length() - ".00".length()).equals(".00")) {
        	price = price.substring(0, price.length() - ".00".length());
        }
        return price;
    }
    
    /**
     * amount is in cents. For example, 123456 gives "1,234.56".
     */
    public static String getPriceString(int amount)
    {
    	DecimalFormat df = new DecimalFormat("#,##0.00");
    	return df.format(amount / 100.00);
    }

    public static String getTruncatedPriceString(int amount)
    {
    	String tgt = getPriceString(amount);
    	if (tgt.endsWith(".00")) {
    		tgt = tgt.substring(0, tgt.length() - ".00".length());
    	}
    	return tgt;
    }

    public static String formatPhoneString(String phone)
    {
    	if (phone == null) {
    		return null;
    	}
    	// Non-digits are stripped, then one leading 0 or 1 is dropped. For example,
    	// "1-555-123-4567" becomes "(555)123-4567". Anything not ten digits comes back unchanged.
    	String digits = phone.replaceAll("\\D", "").replaceAll("^[01]", "");
    	if (digits.length() == 10) {
    		return "(" + digits.substring(0, 3) + ")" + digits.substring(3, 6) + "-" + digits.substring(6, 10);
    	} else {
    		return phone;
    	}
    }

    public static String getDurationString(long millis)
    {
        if (millis < Time.SECOND)
        {
            return millis + "ms";
        }
        if (millis < Time.MINUTE)
        {
            return (millis / Time.SECOND) + "sec ";
        }
        long seconds = millis / Time.SECOND;
        if (seconds < 3600)
        {
            // For example, 125,000 ms gives "2min 5sec", and from one hour on, 3,725,000 ms gives
            // "1hr 2min".
            return (seconds / 60) + "min " + (seconds % 60) + "sec";
        }
        long totalMin = millis / Time.MINUTE;
        return (totalMin / 60) + "hr " + (totalMin % 60) + "min";
    }
    
    public static String getElapsedTimeString(long millis, boolean round)
    {
    	return Time.getElapsedTimeString(millis, round);
    }
    
    public static String getElapsedTimeString(long millis)
    {
    	return Time.getElapsedTimeString(millis);
    }

    public static String getElapsedTimeString(Date date)
    {
        return Time.getElapsedTimeString(date);
    }

    public static String getElapsedTimeString(Date date, boolean round)
    {
    	return Time.getElapsedTimeString(date, round);
    }

    public static String getFileSizeString(Long bytes, String defaultValue)
    {
        if (bytes == null) {
            return defaultValue;
        }
        return getFileSizeString(bytes);
    }

    public static String getFileSizeString(Long bytes)
    {
        return getSizeString(bytes, Byte.Type.Decimal, false);
    }
    
    public static String getFileSizeStringAsBits(Long bytes)
    {
        return getSizeStringAsBits(bytes, Byte.Type.Decimal, false);
    }
    
    private static String formatSize(double size, boolean morePrecision)
    {
        RoundingMode roundMode = HALF_UP;
        //values just below 1000 (fraction from 0.95, or 0.995 with morePrecision) are rounded down so they don't show as 1000
        long intPart = (long) size;
        if (intPart == 999L)
        {
            final double fractionPart = size - intPart;
            final double roundDownLimit = morePrecision ? 0.995 : 0.95;
            roundMode = fractionPart >= roundDownLimit ? DOWN : HALF_UP;
        }

        // Scale is 1, or 2 with morePrecision. For example, 999.96 at scale 1 rounds DOWN to 999.9
        // rather than showing 1000.0. An all-zero fraction is dropped afterwards: 12.0 gives "12",
        // while 12.50 stays "12.50".
        BigDecimal bd = new BigDecimal(size).setScale(morePrecision ? 2 : 1, roundMode);
        String format = Formats.getSizeDecimalFormat(morePrecision).format(bd);

        if (!morePrecision && format.endsWith(".0"))
        {
            format = format.substring(0, format.length() - 2);
        }
        else if (morePrecision && format.endsWith(".00"))
        {
            format = format.substring(0, format.length() - 3);
        }
        return format;
    }
    
    public static String getSizeString(Long bytes, Byte.Type type, boolean morePrecision)
    {
        return getSizeString(bytes, type, morePrecision, null);
    }

    public static String getMemorySizeString(Long bytes)
    {
        // max stops scaling at MB, so 5 GiB gives "5120MB".
        return getSizeString(bytes, Byte.Type.Binary, true, 1048576L);
    }

    public static String getDiskSizeString(Long bytes)
    {
        // Scaling stops at GB, so 2 TB gives "2000GB".
        return getSizeString(bytes, Byte.Type.Decimal, true, 1000000000L);
    }

    private static String getSizeString(Long bytes, Byte.Type type, boolean morePrecision, Long max)
    {
        // A null or non-positive size gives "0MB", and anything under one KB gives "1KB". For
        // example, 1,500,000 decimal bytes gives "1.5MB".
        if ((bytes != null) && (bytes > 0L))
        {
                int KB = Byte.Type.Decimal.equals(type) ? 1000 : 1024;
            if (bytes < KB) return "1KB";

            String[] labels = new String[] { "KB", "MB", "GB", "TB", "PB", "EB" };

            // Loop must also catch unexpected large file size units, in which case we keep using the last label
            for (int i = 0; i < labels.length; i++) {
                double amt = Math.pow(KB, i + 1);
                double size = (bytes / amt);

                // The unit rises until the value drops below one KB step, the last label is
                // reached, or the step reaches max.
                if ((size < KB) || (i == labels.length - 1) || (max != null && amt >= max))
                {
                    String format = formatSize(size, morePrecision);
                    return format + labels[i];
                }
            }

            assert(false);
            return "0MB";
        }

        return "0MB";
    }

    public static String getSizeStringAsBits(Long bytes, Byte.Type type, boolean morePrecision)
    {
        if (bytes != null && bytes > 0)
        {
                int KB = Byte.Type.Decimal.equals(type) ? 1000 : 1024;
                double bits = bytes.doubleValue() * 8;
            // Small values print whole bits, so 100 bytes gives "800 b".
            if (bits < KB) return (int) bits + " b";

            String[] labels = new String[] { "Kb", "Mb", "Gb", "Tb", "Pb", "Eb" };

            // Loop must also catch unexpected large file size units, in which case we keep using the last label
            for (int i = 0; i < labels.length; i++)
            {
                        double amt = Math.pow(KB, i + 1);
                        double size = (bits / amt);
                if ((size < KB) || (i == labels.length - 1))
                {
                            String format = formatSize(size, morePrecision);
                            return format + labels[i];
                }
            }
            assert (false);
            return "0b";
        }
        return "0Mb";
    }

    public static String safeScript(String str)
    {
    	// Backslashes are escaped first, so the backslashes added for quotes and newlines are not
    	// doubled again. A null str throws.
    	str = str.replaceAll("\\\\", "\\\\\\\\");
    	str = str.replaceAll("\"", "\\\\\"");
    	str = str.replaceAll("\n", "\\\\n");
    	str = str.replaceAll("\r", "");
    	return str;
    }

    public static String urlEncode(String str)
    {
        if (str == null) { return ""; }

        String result = null;
        try {
          // Form encoding, so spaces become "+".
          result = URLEncoder.encode(str, "UTF-8");
        }
        catch(UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
       return result;
    }

    public static String htmlEncode(String str)
    {
        if (str == null) { return ""; }
        return HTMLEncoder.encode(str);
    }

    public static String htmlEncode(String str, boolean replaceNewLines)
    {
        if (str == null) { return ""; }
        return HTMLEncoder.encode(str, replaceNewLines);
    }

    public static String leftTrim(String str, int len)
    {
        if (str == null) { return ""; }

        // Keeps the last len characters behind "...", so the result can be len + 3 long.
        return (str.length() > len) ? "..." + str.substring(str.length() - len) : str;
    }

    public static String midTrim(String str, int totalLength, int endLength)
    {
        if (totalLength <= (endLength + 1) || (str == null))
        {
            return "";
        }
        if (str.length() <= totalLength)
        {
            return str;
        }
        // For example, ("abcdefghijklmnop", 10, 3) gives "abcde..nop", exactly totalLength. Any
        // literal "..." in either piece is removed as well.
        int effectiveLength = totalLength - 2; // account for the length of the dots
        String startString = rightTrim(str, effectiveLength - endLength);
        startString = startString.replace("...", "");
        String endString = leftTrim(str, endLength);
        endString = endString.replace("...", "");
        return startString + ".." + endString;
    }

    public static String rightTrim(String str, int len)
    {
        if (str == null) { return ""; }

        // indexOf starting at len never returns an index below len, so the cut always lands at
        // len.
        int idx = str.indexOf(" ", len);
        if (idx < 0 || idx > len) idx = len;
        if (idx < 0) idx = 0;

        return (str.length() > len) ? str.substring(0, idx) + "..." : str;
    }

    public static String base16Encode(String str)
    {
        // Both directions use the platform default charset.
        return str != null ? base16.encode(str.getBytes()) : null;
    }

    public static String base16Decode(String str)
    {
        return new String(base16.decode(str));
    }

    /**
     * Takes a string and replaces the spaces with:&amp;nbsp;
     *
     **/
    public String createNoBreakString(String str)
    {
        if (str == null) return "";
        char[] chars = str.toCharArray();
        StringBuffer buffer = new StringBuffer(str.length());
        for (char element : chars)
        {
            switch (element)
            {
                case ' ':
                    buffer.append("&nbsp;");
                    break;
                default:
                    buffer.append(element);
            }
        }
        return buffer.toString();
    }

    public static String maskCreditCardNumber(String ccn)
    {
        // A null ccn throws. The first and last four characters are kept, so 16 characters give 4
        // + 8 x's + 4, and 8 or fewer come back unchanged.
        int len = ccn.length();
        if(len > 8)
        {
            int maskLen = len - 8;
            return ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
        }
        else
            return ccn;
    }

    private static String repeatChar(char c, int num)
    {
        StringBuffer buf = new StringBuffer(num);
        for(int i = 0; i < num; i++)
            buf.append(c);
        return buf.toString();
    }

    /**
     * This method takes a string and does the following:
     *  - Returns an empty string if src is null
     *  - otherwise replace all but the last four characters with ex(es) and return
     * @param src The String to be obscured.
     * @return The obscured number.
     */
    public static String obscureNumber(String src)
    {
        String obscured = "";

        if (src == null) {
            return obscured;
        }

        if (src.length() <= 4) {
            obscured = src;
        } else {
            String beginning = src.substring(0, src.length() - 4);
            String end = src.substring(src.length() - 4);
            // For example, "123456789" gives "XXXXX6789".
            obscured = beginning.replaceAll(".", "X") + end;
        }

        return obscured;
    }

    /**
     * This method determines if a given number has been obscured.
     * @param src The String to test.
     * @return True for obscured, false for not.
     */
    public static boolean isObscured(String src)
    {
        boolean obscured = false;
        if (src == null ||
            "".equals(src) ||
            src.length() <= 4)
        {
            obscured = false;
        }
        else
        {
            String prefix = src.substring(0, src.length() - 4);
            // True only if every character before the last four is 'X'. The flag is set only when
            // the loop reaches the final prefix character. Strings of length 4 or less are never
            // obscured.
            for(int i = 0; i<prefix.length(); i++)
            {
                if(prefix.charAt(i) == 'X')
                {
                    if(i == prefix.length() - 1)
                    {
                        obscured = true;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        return obscured;
    }

    public static String plural(String str, long num)
    {
        // Only an exact count of 1 is singular, so 0 is plural. A null str stays null.
        return (str == null) ? str : (num == 1) ? str : str + "s";
    }

    public static String buildDelineatedList(List<?> objects, String separator)
    {
        if (objects == null) return "";

        return buildDelineatedString(objects.toArray(), separator);
    }

    public static String buildDelineatedString(Object[] objects, String separator)
    {
        if ((objects == null) || (objects.length <= 0)) return "";

        StringBuffer buffer = new StringBuffer();
        String prefix = "";

        for (Object element : objects)
        {
            if (element == null)
            {
                // Null elements appear as "null".
                buffer.append(prefix + element);
            }
            else
            {
                buffer.append(prefix + element.toString());
            }

            prefix = separator;
        }

        return buffer.toString();
    }

    public static String buildCommaDelineatedString(Object[] objects)
    {
        return (buildDelineatedString(objects, ","));
    }

    /**
     * Break a long string into one with line breaks. Break will occur after every lineLength characters.
     * Handy for emails.
     *
     * @param src The String to be broken.
     * @param lineLength THe length of each line.
     * @param lineBreak What to add at the break. for email, typically "\n".
     * @return String
     */
    public static String breakString(String src, int lineLength, String lineBreak)
    {
        if (src == null) { return src; }

        StringBuilder sb = new StringBuilder(src.length());
        int startPos  = 0;
        int endPos    = startPos + lineLength;
        boolean breakTheLine = false;

        while (startPos < src.length())
        {
            // Should we break the line before appending the substring?
            if (breakTheLine)   { sb.append(lineBreak); }

            // If we can still grab lineLength characters grab it and append it
            if (endPos <= src.length())
            {
                sb.append(src.substring(startPos, endPos));
            }

            // Else if we can grab everything between startPos and end of src, append that
            else if (startPos < src.length())
            {
                sb.append(src.substring(startPos));
            }

            // Else, our alogritm is coded incorrectly or there is a bug somewhere else in the code.
            else
            {
                throw new DebugRuntimeException
                (
                    "breakString algorithm has failed. startPos is greater than src length.",
                    "src="        + src,
                    "lineLength=" + lineLength,
                    "lineBreak="  + lineBreak,
                    "startPos="   + startPos,
                    "endPos="     + endPos
                );
            }

            // Update positions
            startPos  = endPos;
            endPos    = startPos + lineLength;
            breakTheLine = true;
        }

        return (sb.toString());
    }

    /**
     * This function pads a string with a given character until the string is at the given fieldWidth
     * If the length of value is greater than fieldWidth, padding is not preformed
     *
     * @param value the string to be padded, null acceptable
     * @param fieldWidth the desired length of the input string
     * @param padCharacter the character used to pad 'value'.  must not be null or longer than one character.
     *
     * This method is deprecated. Please use padLeft/padRight as relevant.
     */
    @Deprecated
    public static String padString(String value, int fieldWidth, String padCharacter)
    {
        // An empty padCharacter passes this check and adds nothing.
        if(padCharacter == null || padCharacter.length() > 1)
            throw new IllegalArgumentException("Cannot pad a string with a null character or one that is too long. Provided character=" + padCharacter);

        if (value == null) { value = ""; }

        StringBuffer paddedString = new StringBuffer(fieldWidth);
        for(int i = 0; i < fieldWidth - value.length(); i++)
        {
           paddedString.append(padCharacter);
        }
        paddedString.append(value);

        // A value longer than fieldWidth reaches this check and throws DebugRuntimeException.
        if (paddedString.length() > fieldWidth)
        {
           throw new DebugRuntimeException
           (
               "Padding algorithm has failed.",
               "value="         + value,
               "fieldWidth="    + fieldWidth,
               "padCharacter="  + padCharacter
           );
        }

        return paddedString.toString();
    }

    public static String padRight(String str, int len)
    {
       return padString(str, len, ' ', false);
    }

    public static String padLeft(String str, int len)
    {
       return padString(str, len, ' ', true);
    }

    public static String padString(String str, int n, char c, boolean paddingLeft)
    {
        // A null str throws here.
        StringBuilder buff = new StringBuilder(str);
        final int strLength = buff.length();

        if( n > 0 && n > strLength )
        {
           // Either branch adds exactly n - strLength characters. For example, ("ab", 5, ' ',
           // false) appends at i = 3, 4 and 5, giving "ab   ".
           for( int i = 0; i <= n; i++ )
           {
              if( paddingLeft )
              {
                 if( i < n - strLength )
                 {
                    buff.insert( 0, c );
                 }
              }
              else if( i > strLength )
              {
                 buff.append( c );
              }
           }
        }

        return buff.toString();
     }
    /**
     * Removes leading forward or backslashes off of a string
     *
     * @param src the string to remove the slashes from
     * @return src input string re-written with leading slashes removed
     */
    public static String removeLeadingSlashes(String src)
    {
        if (src == null) return src;

        // cut off all leading slashes of either flavor
        String result = src.replaceFirst("^[\\/\\\\]+", "");

        return result;
    }

    /**
     * Removes trailing forward or backslashes off of a string
     *
     * @param src the string to remove the slashes from
     * @return src input string re-written with trailing slashes removed
     */
    public static String removeTrailingSlashes(String src)
    {
        if (src == null) return src;

        // cut off all trailing slashes of either flavor
        String result = src.replaceFirst("[\\/\\\\]+$", "");

        return result;
    }

    /**
     * Replaces all backslashes with forward slashes
     *
     * @param src the string to process
     * @return src input string re-written with forward slashes
     */
    public static String translateBackslashesToForwardSlashes(String src)
    {
        if (src == null) return src;

        src = src.replaceAll("\\\\", "/");

        return src;
    }

    /**
     * Replaces all escaped spaces with normal spaces
     *
     * @param src the string to process
     * @return src string without escaped spaces
     */
    public static String pruneSpaceEscapes(String src)
    {
        if (src == null) return src;

        src = src.replaceAll("\\\\ ", " ");

        return src;
    }

    /**
     * Escapes spaces in the given path
     *
     * @param src the string to process
     * @return src string with spaces escaped
     */
    public static String escapeSpaces(String src)
    {
        if (src == null) return src;

        src = src.replaceAll(" ", "\\\\ ");

        return src;
    }

    /**
     * Take a string and slice it.
     * 
     * A positive length slices the string to the given length.
     * A negative length slices the string to the given length before ending.
     * 
     * slice("foobar", 2) = "fo"
     * slice("foobar", -2) = "ar"
     *
     * @param src The string to slice.
     * @param length The length to slice the string to.
     * @return The sliced string.
     */
    public static String slice(String src, int length)
    {
        if (!LangUtils.hasValue(src)) return src;
        if (src.length() <= length) return src;
        if (length >= 0)
        {
            return src.substring(0, length);
        }
        // A negative length larger in magnitude than the string throws. For example, -6 on
        // "foobar" returns the whole string, and -7 throws.
        return src.substring(src.length() + length);
    }
}
