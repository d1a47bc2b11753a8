/*
 * Parses a converter-pool override string into exactly one of three forms: a count of embedded
 * converters, a resource path, or a list of remote host and port entries. parse tries an integer
 * first, then treats any string with a colon as a remote list, and anything else as a resource
 * path. Remote lists are split by OverrideTokenizer, which also pulls out a trailing ssl= segment
 * as general SSL settings. Each remote entry may carry its own SSL part, merged with those general
 * settings by sslSettingsFromString. The typed getters throw unless the override is of the
 * matching form.
 */
package com.lanrarix.document.converter.pool;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.ssl.SSLClientSocketSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/*
 * Holds either an integer representing the (default)
 * number of embedded converters, a resource path,
 * or a list of remote converters to use.
 */
public class ConverterPoolConfigOverride {


    /**
     * Three fixed instances with a private constructor, so the is-methods can compare them with
     * ==.
     */
    private static class Type {
        private static final Type EMBEDDED_COUNT = new Type("EMBEDDED_COUNT");
        private static final Type REMOTE_SPEC = new Type("REMOTE_SPEC");
        private static final Type RESOURCE_PATH = new Type("RESOURCE_PATH");
        private final String type;

        private Type(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }
    }

    private final Type type;
    /**
     * The original text for remote and resource forms; for a count it is the re-rendered number,
     * so input 007 gives 7.
     */
    private final String data;
    private int embeddedCount;
    private RemoteSpec[] remoteConverters;
    private String resourceSpec;


    private ConverterPoolConfigOverride(int count) {
        type = Type.EMBEDDED_COUNT;
        this.embeddedCount = count;
        this.data = String.valueOf(count);
    }

    private ConverterPoolConfigOverride(String resourcePath) {
        type = Type.RESOURCE_PATH;
        this.resourceSpec = resourcePath;
        this.data = resourcePath;
    }

    private ConverterPoolConfigOverride(RemoteSpec[] remoteList, String orig) {
        type = Type.REMOTE_SPEC;
        this.remoteConverters = remoteList;
        this.data = orig;
    }


    /**
     * Creates a ConverterPoolConfigOverride object.
     * <p/>
     * This method takes a string value and decides whether this represents a count of local converters, a resource name reference or a
     * list of
     * remote converters.
     * E.g
     * localhost:8100,localhost:8101,ssl=SSLv3;/Projects/my.trustStore;abc123,ssl=SSLV3
     *
     * @param overrideValue A string representing the override value
     * @return a ConverterPoolConfigOverride object
     * @throws com.lanrarix.document.converter.pool.ConverterPoolException If the format of the input string is invalid
     */
    public static ConverterPoolConfigOverride parse(String overrideValue) throws ConverterPoolException {
        // Anything Integer.parseInt accepts becomes an embedded count; only otherwise is the
        // string examined further.
        try {
            int n = Integer.parseInt(overrideValue);
            return new ConverterPoolConfigOverride(n);
        } catch (NumberFormatException nfe) {
            // Look for comma-separated list of <host>:<port> or <host>:<port>:<sslSpec>
            // optionally followed by general SSL settings:
            // ssl=[<sslProtocol>]{0,1}[;<trustStorePath>]{0,1}[;<password>]{0,1}
            // Examples:  ssl=SSLv3;/Projects/my.trust.store;abc123
            //     ssl=TLS;;abc123
            //     ssl=;;abc123
            //     ssl=TLS
            int penultimate = overrideValue.indexOf(':');
            // A single colon anywhere selects the remote form; without one the whole string is
            // kept as a resource path.
            if (penultimate != -1) {
                List remotes = new ArrayList();
                // The tokenizer removes a trailing ssl= segment from the token list and exposes it
                // separately.
                OverrideTokenizer tokenizer = new OverrideTokenizer(overrideValue);
                while (tokenizer.hasNext()) {
                    String token = tokenizer.next();
                    // Fetched for every token, but it is fixed when the tokenizer is built, so
                    // every entry sees the same value.
                    SSLClientSocketSettings generalSSLSettings = tokenizer.getOverallSSLSettings();
                    // Blank tokens, e.g. from a doubled comma, are skipped.
                    if (!token.trim().equals("")) {
                        int colonIndex = token.indexOf(':');
                        // Tokens without a colon are skipped without an error.
                        if (colonIndex >= 0) {
                            String host = token.substring(0, colonIndex).trim();
                            String remainString = token.substring(colonIndex + 1).trim();
                            String portString = null;
                            String sslSettings = null;
                            // Only the first colon after the port separates the SSL part, so a
                            // path such as c:/x inside that part stays intact; e.g.
                            // host:8100:TLS;c:/x gives port 8100 and SSL spec TLS;c:/x.
                            colonIndex = remainString.indexOf(':');
                            if (colonIndex == -1) {
                                portString = remainString;
                            } else {
                                portString = remainString.substring(0, colonIndex);
                                sslSettings = remainString.substring(colonIndex + 1);
                            }
                            try {
                                // A non-numeric port, or a trust store that cannot be read, turns
                                // into a ConverterPoolException.
                                Integer port = Integer.valueOf(portString);
                                remotes.add(new RemoteSpec(host, port, sslSettingsFromString(sslSettings, host, port, generalSSLSettings)));
                            } catch (NumberFormatException nfe1) {
                                throw new ConverterPoolException("Invalid port number: " + portString);
                            } catch (FileNotFoundException e) {
                                throw new ConverterPoolException(e.getMessage());
                            }
                        }
                    }
                }
                // Fails when no token yielded an entry, e.g. the input ":" or ",:".
                if (remotes.size() == 0) {
                    throw new ConverterPoolException("Invalid remote converters specification: " + overrideValue);
                } else {
                    RemoteSpec[] result = new RemoteSpec[remotes.size()];
                    remotes.toArray(result);
                    return new ConverterPoolConfigOverride(result, overrideValue);
                }
            } else {
                return new ConverterPoolConfigOverride(overrideValue);
            }
        }
    }

    /**
     * Builds the SSL settings for one remote entry from its own SSL part, falling back to or
     * deriving from the general settings.
     */
    private static SSLClientSocketSettings sslSettingsFromString(
            String sslSpec,
            String host,
            Integer port,
            SSLClientSocketSettings defaultSSLSettings) throws FileNotFoundException {
        // With no per-entry SSL part the entry gets no SSL unless general settings exist, in which
        // case they are copied with this host and port.
        if (StringUtilities.isEmpty(sslSpec)) {
            if (defaultSSLSettings == null) {
                return null;
            } else {
                return SSLClientSocketSettings.derive(defaultSSLSettings, null, host, port, null, null, null, null, null, null, null, null);
            }
        } else {
            // The part is protocol;trustStorePath;password, and any piece may be empty; e.g.
            // TLS;;pw gives protocol TLS, no trust store and password pw.
            String[] parts = sslSpec.split(";");
            String sslProtocol = parts[0];
            File trustStoreFile = null;
            char[] trustStorePw = null;
            // A trust store path that is given must be readable now, so a bad path fails during
            // parsing, not on first connection.
            if (parts.length > 1 && !StringUtilities.isEmpty(parts[1])) {
                trustStoreFile = new File(parts[1]);
                if (!trustStoreFile.canRead()) {
                    throw new FileNotFoundException("Cannot find trust store at \"" + parts[1] + "\"");
                }
            }
            // String.split drops trailing empty strings, so a password element exists only when a
            // non-empty third piece was given.
            if (parts.length > 2) {
                trustStorePw = parts[2] == null ? null : parts[2].toCharArray();
            }
            SSLClientSocketSettings settings = null;
            // With general settings present, the per-entry values are combined with them through
            // derive instead of building settings from scratch.
            if (defaultSSLSettings == null) {
                settings = new SSLClientSocketSettings(sslProtocol, host, port, null, null, null, null, trustStoreFile, trustStorePw, null, null);
            } else {
                settings = SSLClientSocketSettings.derive(defaultSSLSettings, sslProtocol, host, port, null, null, null, null, trustStoreFile, trustStorePw, null, null);
            }
            return settings;
        }
    }

    public String getOriginalSpec() {
        return data;
    }

    public int getEmbeddedCount() throws IllegalArgumentException {
        // Each getter checks the form first, so asking a resource-path override for its count
        // throws IllegalArgumentException.
        if (!isEmbeddedCount()) {
            throw new IllegalArgumentException("Cannot get the count for config type:" + type);
        }
        return embeddedCount;
    }

    public RemoteSpec[] getRemoteSpec() throws IllegalArgumentException {
        if (!isRemoteSpec()) {
            throw new IllegalArgumentException("Cannot get the remote spec for config type:" + type);
        }
        return remoteConverters;
    }

    public String getResourceSpec() throws IllegalArgumentException {
        if (!isResourcePath()) {
            throw new IllegalArgumentException("Cannot get the resource spec for config type:" + type);
        }
        return resourceSpec;
    }

    public boolean isEmbeddedCount() {
        return Type.EMBEDDED_COUNT == type ? true : false;
    }

    public boolean isRemoteSpec() {
        return Type.REMOTE_SPEC == type ? true : false;
    }

    public boolean isResourcePath() {
        return Type.RESOURCE_PATH == type ? true : false;
    }

    public static class OverrideTokenizer {

        /*
         * Represents a regex that describes a token record
         * that is related to (describes/specifies) the general
         * (i.e. default) SSL settings for all remote converters
         */
        private static final String SSL_PREFIX_REGEX = "^\\s*ssl\\s*=.*";
        /**
         * Comma-separated tokens, trimmed, in input order; next and hasNext walk them with curIdx.
         */
        private List parts = new ArrayList();
        private int curIdx = 0;
        private SSLClientSocketSettings overallSSLSettings;

        public OverrideTokenizer(String spec) {
            if (spec == null) {
                return;
            }
            // With no comma, commaIdx stays -1 and the whole string becomes the tail below.
            int commaIdx = spec.indexOf(',');
            if (commaIdx != -1) {
                String part = spec.substring(0, commaIdx);
                parts.add(part.trim());
                // Adds every segment between two commas; the segment after the last comma is
                // handled as the tail.
                while (commaIdx != -1) {
                    int nextCommaIdx = spec.indexOf(',', commaIdx + 1);
                    if (nextCommaIdx == -1) {
                        break;
                    }
                    part = spec.substring(commaIdx + 1, nextCommaIdx);
                    part = part.trim();
                    parts.add(part.trim());
                    commaIdx = nextCommaIdx;
                }
            }
            // Only this last segment is tested for the ssl= prefix; e.g. a:1,b:2,ssl=TLS gives
            // tokens a:1 and b:2 and general protocol TLS.
            String tail = spec.substring(commaIdx + 1);
            if (tail.matches(SSL_PREFIX_REGEX)) {
                overallSSLSettings = extractGeneralSSLSettings(tail);
            } else {
                parts.add(tail.trim());
            }
        }

        public static void main(String[] args) {
            System.out.println("ssl=TLS;c:/projects/xyz.trustStore.jks;abc123".matches(SSL_PREFIX_REGEX));
        }

        /**
         * Returns the next token in the list.
         * This method throws an IllegalStateException if
         * called when there are no more elements in the list
         *
         * @return the next token in the list
         */
        public String next() {
            // Throws once all tokens are used; check hasNext before each call.
            if (curIdx > parts.size() - 1) {
                throw new IllegalStateException("no elements to fetch");
            }
            return (String) parts.get(curIdx++);
        }

        /**
         * Returns if the tokenizer has more tokens to produce
         *
         * @return if the tokenizer has more tokens to produce
         */
        public boolean hasNext() {
            return curIdx < parts.size() ? true : false;
        }


        /**
         * Returns any SSL settings that apply to all remote converters and may be overriden in a
         * token string
         */
        public SSLClientSocketSettings getOverallSSLSettings() {
            return overallSSLSettings;
        }

        private static SSLClientSocketSettings extractGeneralSSLSettings(String settingsString) {
            String badMsg = "Bad general SSL specification.  Expected \"ssl=<sslProtocol>[;<trustStorePath>[;<trustStorePw>]]\"";
            // Everything after the first equals sign is the settings text; the prefix check has
            // already ensured there is one.
            int equalsIdx = settingsString.indexOf('=');
            if (equalsIdx == -1) {
                throw new IllegalArgumentException(badMsg);
            } else {
                settingsString = settingsString.substring(equalsIdx + 1);
                // One to three semicolon-separated pieces are accepted; e.g. ssl=SSLv3;/p/ts;pw
                // gives protocol SSLv3, trust store /p/ts and password pw.
                String[] parts = settingsString.split(";");
                if (parts.length < 1 || parts.length > 3) {
                    throw new IllegalArgumentException(badMsg);
                } else {
                    String sslProtocol = parts[0].trim();
                    // Unlike per-entry SSL parts, the trust store path here is not checked for
                    // readability.
                    File trustStoreFile = (parts.length > 1 && !StringUtilities.isEmpty(parts[1])) ? new File(parts[1]) : null;
                    char[] trustStorePw = (parts.length > 2) ? parts[2].toCharArray() : null;
                    // Host null and port 0 because these settings are shared; per-entry settings
                    // supply the real host and port through derive.
                    return new SSLClientSocketSettings(sslProtocol, null, 0, null, null, null, null, trustStoreFile, trustStorePw, null, null);
                }
            }
        }
    }

    public static class RemoteSpec {
        private final String host;
        private final Integer port;
        private final SSLClientSocketSettings sslSettings;

        public RemoteSpec(String host, Integer port, SSLClientSocketSettings sslSettings) {
            this.host = host;
            this.port = port;
            this.sslSettings = sslSettings;
        }

        public String getHost() {
            return host;
        }

        public Integer getPort() {
            return port;
        }

        public SSLClientSocketSettings getSslSettings() {
            return sslSettings;
        }
    }
}
