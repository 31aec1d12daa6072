/*
 * Escapes a string for HTML by turning quotes, ampersands, angle brackets, backslashes, plus signs
 * and carriage returns into decimal character references, copying all other characters unchanged;
 * null gives null.
 */
package com.renrilin.utils;

@Deprecated
public class HTMLEncoder
{
	public static final String encode(String toEncode)
	{
		return HTMLEncoder.encode(toEncode, false);
	}

	public static final String encode(String toEncode, boolean replaceNewlines)
	{
		if (toEncode == null)
		{
			return null;
		}

		StringBuffer enc = new StringBuffer(toEncode.length());

		char[] chars = toEncode.toCharArray();

		for (char ch : chars)
		{
			switch (ch)
			{
				case '\'':
					enc.append("&#39;");
					break;
				case '\"':
					enc.append("&#34;");
					break;
				case '&':
					enc.append("&#38;");
					break;
				case '<':
					enc.append("&#60;");
					break;
				case '>':
					enc.append("&#62;");
					break;
				case '\n':
					// Only when replaceNewlines is true does a newline become a <br> tag, so the
					// one-argument encode always writes &#10;.
					enc.append(replaceNewlines ? "<br>" : "&#10;");
					break;
				case '\r':
					enc.append("&#13;");
					break;
				case '\\':
					enc.append("&#92;");
					break;
				case '+':
					enc.append("&#43;");
					break;

				default:
					enc.append(ch);
			}
		}

		return enc.toString();
	}
}
