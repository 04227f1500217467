package org.alvalix.velvalin.utils.sqlite;

/**
 * Message text may arrive with XML character references left in it; they are turned back into
 * characters before the text is stored or shown.
 */
public class EscapeChars {

	/**
	 * Replaces &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and numeric references
	 * (&amp;#NN; and &amp;#xHH;) with their characters, in one left-to-right pass, so "&amp;amp;lt;"
	 * becomes "&amp;lt;". Anything else, including unknown or malformed references, is kept as is.
	 * Null gives null.
	 */
	public static String unescapeChars(String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int end = (c == '&') ? text.indexOf(';', i + 1) : -1;
			if (end > i + 1 && end - i <= 12) {
				String entity = text.substring(i + 1, end);
				String replacement = replacementFor(entity);
				if (replacement != null) {
					out.append(replacement);
					i = end + 1;
					continue;
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static String replacementFor(String entity) {
		if (entity.equals("amp")) return "&";
		if (entity.equals("lt")) return "<";
		if (entity.equals("gt")) return ">";
		if (entity.equals("quot")) return "\"";
		if (entity.equals("apos")) return "'";
		if (entity.length() > 1 && entity.charAt(0) == '#') {
			try {
				int codePoint;
				if (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') {
					codePoint = Integer.parseInt(entity.substring(2), 16);
				} else {
					codePoint = Integer.parseInt(entity.substring(1), 10);
				}
				if (Character.isValidCodePoint(codePoint)) {
					return new String(Character.toChars(codePoint));
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
