package com.lanrarix.web.service.util;

import com.lanrarix.service.user.InvalidSpecificationException;
import com.lanrarix.util.StringUtilities;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtilities {

    public static String extractHost(String url) throws MalformedURLException {
        // java.net.URL throws MalformedURLException for a missing or unknown scheme.
        URL parsed = new URL(url);
        return parsed.getHost();
    }

    //make the file into a regex string
    private static String createRegexFromString(String resource) {
        // locate the host part (after "://" up to the first '/', '?' or '#')
        int hostStart = resource.indexOf("://");
        // Without "://" both bounds stay -1. No position then counts as host, and every '*'
        // becomes ".*".
        int hostEnd = -1;
        if (hostStart >= 0) {
            // Skips past "://" so the host starts at the next character and ends at the first '/',
            // '?' or '#'.
            hostStart += 3;
            hostEnd = resource.length();
            for (int j = hostStart; j < resource.length(); ++j) {
                final char h = resource.charAt(j);
                if (h == '/' || h == '?' || h == '#') {
                    hostEnd = j;
                    break;
                }
            }
        }
        StringBuilder out = new StringBuilder();
        for(int i = 0; i < resource.length(); ++i) {
            final char c = resource.charAt(i);
            switch(c) {
                case '*':
                    if (i >= hostStart && i < hostEnd) {
                        // wildcard within the host only spans host characters
                        out.append("[^/?#@\\\\]*");
                    } else {
                        out.append(".*");
                    }
                    break;

                case '.':
                    //match actual dot, not expand to any character
                    out.append("\\.");
                    break;

                //escape some used regex characters
                case '\\':
                    out.append("\\\\");
                    break;
                case '?':
                    out.append("\\?");
                    break;
                default:
                    if ("+()[]{}^$|".indexOf(c) >= 0) {
                        out.append('\\');
                    }
                    out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Matches any url with the supplied wildcard prefix.
     * Wildcards are not checked for consistency of domain like parts with more than 1 '.',
     * normally see where wildccards are supported with only 1 '.' before star wildcard.
     * Different semantics of this function, which uses simple regex matching where a wildcard in the host part
     * of a url (after "://") only spans host characters, and elsewhere allows unconstrained pattern,
     * examples" "*.com*" would match 'prefix.compose/a/b'
     * @param resourceUrl
     * @param whiteListedPrefix
     * @return
     */
    public static boolean matchesWildcardPrefix(String resourceUrl, String whiteListedPrefix) {
        // String.matches needs the whole string to match, so the trailing ".*" turns the pattern
        // into a prefix test.
        String patternString = createRegexFromString(whiteListedPrefix).concat(".*");

        if (resourceUrl.matches(patternString)) {
            return true;
        }
        return false;
    }


    /**
     * validates a wildcard format, separated by dots, eg https://*.abc(.xyz) for basic wildcard, must have at least
     * 2 static elements at the end of the host, and no elements within the host can be empty, so not allowed https://a..b
     * @param whiteListedPrefix
     */
    public static void validateWildcardPrefix(String whiteListedPrefix) throws InvalidSpecificationException {
        String hostname;
        try {
            hostname = extractHost(whiteListedPrefix);
        } catch (MalformedURLException e) {
            throw new InvalidSpecificationException("Invalid url specified [" + whiteListedPrefix + "].  Must be a url");
        }
        // A URL with no host, or no '*' in its host, needs no further checks.
        if (StringUtilities.isEmpty(hostname) || hostname.indexOf('*') == -1) {
            return;
        }
        final String[] elements = hostname.split("\\.");
        // Host "*.a.b" splits into three elements, the minimum accepted; "*.com" gives two and is
        // rejected.
        if (elements.length <= 2) {
            throw new InvalidSpecificationException("Invalid wildcard format for: \"" + whiteListedPrefix + "\". Must have at least 2 static elements at end of host, eg https://*.a.b");
        }
        // The last two elements must be non-empty and free of '*', so "a.*.b" fails here.
        for (int i=elements.length-1; i >= elements.length-2; i--) {
            if (elements[i].isEmpty() || elements[i].contains("*")) {
                throw new InvalidSpecificationException("Invalid wildcard format for: \"" + whiteListedPrefix + "\". Must have at least 2 static elements at end of host, eg https://*.a.b");
            }
        }
        // Earlier elements may hold '*' but must not be empty, so "*..a.b" is rejected.
        for (int i=0; i < elements.length-2; i++) {
            if (elements[i].isEmpty()) {
                throw new InvalidSpecificationException("Invalid wildcard format for: \"" + whiteListedPrefix + "\". No elements in host can be empty, eg https://*.a.b");
            }
        }
    }

}
