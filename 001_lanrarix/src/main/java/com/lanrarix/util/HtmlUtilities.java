package com.lanrarix.util;

public class HtmlUtilities {

	/**
	 * Injects toInject into injectInto, inserting it just after the opening
	 * &lt;body&gt; tag of injectInto.
	 * <br>
	 * If there is no body tag, it is inserted after the closing &lt;/head&gt;
	 * tag, or failing that after the opening &lt;html&gt; tag. If none of
	 * these are found, the two are appended (toInject first). If injectInto
	 * is empty then toInject is returned. If toInject is empty and
	 * injectInto is not, then injectInto is returned.
	 * 
	 * @param toInject The string to inject
	 * @param injectInto The string to inject into
	 * @return See above 
	 */
	public static String injectHtmlIntoBody(String toInject, String injectInto) {
		// Starting from toInject means an empty injectInto returns toInject unchanged.
		String result = toInject;
		if (!StringUtilities.isEmpty(injectInto)) {
			if (StringUtilities.isEmpty(toInject)) {
				result = injectInto;
			} else {
				// Tags are searched in a lowercased copy so matching ignores case. The positions
				// found are then applied to the original string.
				String injectIntoLowercase = injectInto.toLowerCase();
				// "<body" has no closing '>' so tags with attributes still match. The insert goes
				// after the next '>', e.g. right after "<body class=x>".
				int idx = injectIntoLowercase.indexOf("<body");
				if (idx==-1) {
					idx=injectIntoLowercase.indexOf("</head>");
					if (idx==-1) {
						idx=injectIntoLowercase.indexOf("<html");
						if (idx==-1) {
							// With no usable anchor, toInject is simply prepended.
							result = result + injectInto;
						} else {
							idx = injectIntoLowercase.indexOf('>', idx);
							if (idx==-1) {
								result = result + injectInto;
							} else {
								StringBuffer sb = new StringBuffer(injectInto);
								sb.insert(idx+1, toInject);
								result = sb.toString();
							}
						}
					} else {
						StringBuffer sb = new StringBuffer(injectInto);
						sb.insert(idx+"</head>".length(), toInject);
						result = sb.toString();
					}
				} else {
					idx = injectIntoLowercase.indexOf('>', idx);
					if (idx==-1) {
						result = result + injectInto;
					} else {
						StringBuffer sb = new StringBuffer(injectInto);
						sb.insert(idx+1, toInject);
						result = sb.toString();
					}
				}
			}
		}
		return result;
	}
}
