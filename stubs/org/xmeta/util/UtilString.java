// Stand-in for the thing engine that hosts these actions: our own small version, not the engine.
package org.xmeta.util;

import java.util.Locale;

import org.xmeta.ActionContext;

public class UtilString {
	/**
	 * "lang:d=default&en=English...": the text of the default locale's language, else d. Other
	 * strings are returned as they are.
	 */
	public static String getString(String str, ActionContext actionContext) {
		if (str == null || !str.startsWith("lang:")) return str;
		String language = Locale.getDefault().getLanguage(), text = null;
		for (String part : str.substring(5).split("&")) {
			int eq = part.indexOf('=');
			String key = part.substring(0, eq);
			if (key.equals(language) || (text == null && key.equals("d"))) text = part.substring(eq + 1);
		}
		return text;
	}
}
