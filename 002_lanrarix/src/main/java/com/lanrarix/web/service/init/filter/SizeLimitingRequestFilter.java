package com.lanrarix.web.service.init.filter;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.DWSResponseBuilder;
import com.lanrarix.web.service.rest.LanrarixApplicationEndpoints;
import com.lanrarix.web.service.rest.RestPayloadUtils;
import com.lanrarix.web.service.rest.RestUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Placed in the REST pipeline, this filter protects against
 * overly large payloads to the REST layer which will throw
 * HTTP 400 responses if oversized {@link RestPayloadUtils#getMaxPayloadSizeMb}.
 * <p/>
 * It works by wrapping the {@link InputStream} provided
 * within the request context of Jersey, forwards all bytes and
 * counts them.  If the max is breached, the filter throws
 * a {@link WebApplicationException} with HTTP 400 (BAD_REQUEST).
 * <p/>
 * Request headers are copied (first value of each), with a special one added to show
 * the total size so far read:
 * <p/>
 * X-Lanrarix-Payload-Size
 * <p/>
 * If the stream is oversized, the header X-Lanrarix-Payload-Max is set
 * to the maximum value and also the header:
 * <p/>
 * X-Lanrarix-Payload-Oversized: true
 * <p/>
 * will appear
 */
public class SizeLimitingRequestFilter implements ContainerRequestFilter {

    private static final Logger LOG = LogManager.getLogger(SizeLimitingRequestFilter.class);

    /**
     * A flag to allow us to hook reading of the services properties upon
     * first use.
     */
    private static boolean PROPERTIES_SET = false;

    /**
     * Whether a max payload applies in order to defend availability, DEFAULT is ON
     */
    private static boolean PAYLOAD_DEFENCE_ENABLED;
    /**
     * Execution max for an incoming request regardless of the application area, DEFAULT is 500Mb.
     * This will only kick in when {@link #PAYLOAD_DEFENCE_ENABLED} is true.
     */
    private static int MAX_PAYLOAD_ABSOLUTE_LEN_MB;
    /**
     * Precomputed max payload to stream through, DEFAULT is 500 * 1024 * 1024 bytes
     */
    private static int MAX_PAYLOAD_ABSOLUTE_LEN_BYTES;


    /**
     * The settings are read once, on the first request, under the class lock, and are not re-read
     * after ServiceProperties.refresh. While ServiceProperties is uninitialised, every request
     * throws and the read is retried.
     */
    private static synchronized void initProperties() {
        if (!PROPERTIES_SET) {
            if (!ServiceProperties.isInitialised()) {
                String msg = "Init failure - ServiceProperties must be initialised before this filter is applied";
                LOG.fatal(msg);
                throw new IllegalStateException(msg);
            }

            PAYLOAD_DEFENCE_ENABLED = ServiceProperties.getBoolean("payload.incoming.defenceEnabled", true);
            MAX_PAYLOAD_ABSOLUTE_LEN_MB = ServiceProperties.getInt("payload.incoming.absolute.maxLenMb", 500);
            // This is long arithmetic. The default of 500 gives 524,288,000 bytes. Values of 2048
            // or more are capped at the largest int.
            MAX_PAYLOAD_ABSOLUTE_LEN_BYTES = (int) Math.min(MAX_PAYLOAD_ABSOLUTE_LEN_MB * 1024L * 1024L, Integer.MAX_VALUE);
            LOG.info("Payload defence enabled:" + PAYLOAD_DEFENCE_ENABLED);
            int defaultPayloadMaxLenMb = RestPayloadUtils.getDefaultMaxPayloadMb();
            // Sign convention: above 0 is a limit in Mb, 0 means unlimited, and a negative value
            // means disabled.
            if (defaultPayloadMaxLenMb > 0) {
                LOG.info("Default Web payload size:" + defaultPayloadMaxLenMb + " Mb");
            } else {
                if (defaultPayloadMaxLenMb == 0) {
                    LOG.info("Default Web payload size: <not limited>");
                } else {
                    LOG.info("Default Web payload size: <disabled>");
                }
            }

            PROPERTIES_SET = true;
        }
    }


    @Override
    public void filter(final ContainerRequestContext req) {
        initProperties();

        // normalise the request path to find the application area
        String path = req.getUriInfo().getPath();
        // Normalise so "rest/render/" and "/rest/render" look up the same area. For example,
        // "rest/render//" becomes "/rest/render", and "/" becomes "".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        // get rid of any trailing slashes
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        AccountEnvironmentError.ApplicationArea appArea = LanrarixApplicationEndpoints.getApplicationArea(path);
        // The size lookup is still made with a null area.
        if (appArea == null) {
            LOG.warn("No application area mapped to ["+path+"].  Default payload protection applies.");
        }
        int maxStreamLenMb = RestPayloadUtils.getMaxPayloadSizeMb(appArea);

        // Negative limits skip wrapping. A limit of 0 is still wrapped: size is tracked in the
        // header but never rejected.
        if (PAYLOAD_DEFENCE_ENABLED && maxStreamLenMb > -1) {
            //wrap the input stream
            SizeLimitingInputStream limitingStream = new SizeLimitingInputStream(req, maxStreamLenMb, appArea);
            // Replacing the entity stream makes every downstream reader pass through the counter.
            req.setEntityStream(limitingStream);
        }
    }


    /**
     * Works as follows (once the bytes read exceed the max)
     * <p/>
     * firstSegment - captures the first {@link #PRESERVE_END_BYTES} bytes of the stream
     * <p/>
     * if no accessKey is found in the start of the stream, we continue reading to the end
     * of the stream (up to the absolute max) keeping the last bytes read, so the accessKey
     * can be looked for there.  Streams beyond the absolute max are recorded as
     * "could not find access key".
     */
    public class SizeLimitingInputStream extends InputStream {

        /**
         * Number of bytes kept from the start of the stream so we can lift
         * accessKey values out of them
         */
        private final int PRESERVE_END_BYTES =
                ServiceProperties.getInt("payload.incoming.scanForIdentifiers.bufferSize", 500);

        private final long maxStreamLenBytes;
        private final long maxStreamLenMb;
        private final InputStream delegate;
        private final MultivaluedMap<String, String> newHeaders;
        private final CollectingByteArray firstSegment;
        private final int preserveStartAndEndBytes;
        private final AccountEnvironmentError.ApplicationArea appArea;
        private final long statedContentLength;

        private long sofar;

        /**
         * Construct a limiter for the input stream.
         *
         * @param req          the input request context
         * @param maxStreamLenMb the max length in Mb
         * @param appArea      the application area of the request
         */
        public SizeLimitingInputStream(final ContainerRequestContext req, final long maxStreamLenMb, final AccountEnvironmentError.ApplicationArea appArea) {
            delegate = req.getEntityStream();
            // This is long arithmetic: 500 Mb gives 524,288,000 bytes. A value of 0 disables the
            // check in count.
            this.maxStreamLenBytes = maxStreamLenMb * 1024L * 1024L;
            this.maxStreamLenMb = maxStreamLenMb;

            final MultivaluedMap<String, String> firstValues = new MultivaluedHashMap<String, String>();
            final MultivaluedMap<String, String> headers = req.getHeaders();
            // Only the first value of each header is kept, so two Accept headers become one.
            for (String header : headers.keySet()) {
                firstValues.add(header, headers.getFirst(header));
            }
            req.getHeaders().clear();
            req.getHeaders().putAll(firstValues);
            newHeaders = req.getHeaders();
            // The size header starts at "0" before any byte is read.
            updatePayloadSizeHeader();

            // record the stated content length (if there is one) of the stream
            String statedContentLengthStr = req.getHeaderString("content-length");
            // An absent header is recorded as 0 and an unparsable one as -1, so the log and stats
            // can tell the two apart.
            long statedContentLength = 0L;
            if (statedContentLengthStr != null) {
                try {
                    statedContentLength = Long.valueOf(statedContentLengthStr);
                } catch (NumberFormatException e) {
                    // be relaxed about this, just display to the log
                    LOG.warn("Ignoring badly stated content-length header [" + statedContentLengthStr + "]");
                    statedContentLength = -1L;
                }
            }
            this.statedContentLength = statedContentLength;

            // This field is read per stream, unlike the static limits, so a refreshed buffer size
            // applies to later requests.
            preserveStartAndEndBytes = PRESERVE_END_BYTES;
            firstSegment = new CollectingByteArray(preserveStartAndEndBytes);
            this.appArea = appArea;
        }

        private void updatePayloadSizeHeader() {
            newHeaders.putSingle("X-Lanrarix-Payload-Size", String.valueOf(sofar));
        }

        @Override
        public int read() throws IOException {
            int v = delegate.read();
            if (v >= 0) {
                firstSegment.add((byte) v);
            }
            count(v < 0 ? v : 1);
            return v;
        }

        @Override
        public int read(final byte[] b) throws IOException {
            int readLen = delegate.read(b);
            // End of stream (-1) and zero-length reads add nothing. count still runs, so the check
            // is re-evaluated.
            if (readLen > 0) {
                firstSegment.add(b, 0, readLen);
            }
            count(readLen);
            return readLen;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            int readLen = delegate.read(b, off, len);
            if (readLen > 0) {
                firstSegment.add(b, off, readLen);
            }
            count(readLen);
            return readLen;
        }


        /**
         * This is called after every read, including the one that hits end of stream.
         */
        private void count(final int readBytes) throws IOException {
            if (readBytes > 0) {
                sofar += readBytes;
            }
            updatePayloadSizeHeader();
            // The comparison is strictly greater than. With a 1 Mb limit, 1,048,576 bytes pass and
            // 1,048,577 bytes are rejected.
            if (maxStreamLenBytes > 0L && sofar > maxStreamLenBytes) {

                newHeaders.putSingle("X-Lanrarix-Payload-Oversized", String.valueOf(Boolean.TRUE));
                newHeaders.putSingle("X-Lanrarix-Payload-Max", String.valueOf(maxStreamLenBytes));

                // This holds only the first PRESERVE_END_BYTES bytes, 500 by default.
                String start = firstSegment.getAsString();

                String accessKey = RestUtils.attemptToExtractFieldFromTextJsonOrXML(start, "accessKey");
                if (accessKey != null) {
                    LOG.info("Found accessKey in start of oversized payload");
                }

                // if there was no accessKey identified, we will
                // read to the end to try to find it for the statistics
                if (accessKey == null) {
                    LOG.info("Oversized stream detected, scanning to end of stream to find accessKey if possible");
                    // keep the final bytes of content
                    // through the use of double buffering
                    int bufLen = 4096;
                    int len1 = -1;
                    byte[] buffer1 = new byte[bufLen];
                    int len2 = -1;
                    byte[] buffer2 = new byte[bufLen];
                    byte[] workingBuffer = buffer1;
                    int len;

                    // only go a limited way down stream to consume the remaining, an absolute
                    // length check. Beyond this, the access key is not looked for.
                    while (sofar < MAX_PAYLOAD_ABSOLUTE_LEN_BYTES && (len = delegate.read(workingBuffer, 0, bufLen)) != -1) {
                        if (workingBuffer == buffer1) {
                            len1 = len;
                            workingBuffer = buffer2;
                        } else {
                            len2 = len;
                            workingBuffer = buffer1;
                        }
                        sofar += len;
                    }
                    if (sofar >= MAX_PAYLOAD_ABSOLUTE_LEN_BYTES) {
                        LOG.warn("Could not find access key in excessive payload (over " + MAX_PAYLOAD_ABSOLUTE_LEN_MB + " Mb)");
                    } else {
                        // work out which buffer was last
                        String buffer1Str = len1 > 0 ? new String(buffer1, 0, len1) : "";
                        String buffer2Str = len2 > 0 ? new String(buffer2, 0, len2) : "";
                        String endBufferStr;
                        if (workingBuffer == buffer1) {
                            // order is 1 then 2
                            endBufferStr = buffer1Str + buffer2Str;
                        } else {
                            // order is 2 then 1
                            endBufferStr = buffer2Str + buffer1Str;
                        }
                        accessKey = RestUtils.attemptToExtractFieldFromTextJsonOrXML(endBufferStr, "accessKey");

                        if (accessKey != null) {
                            LOG.info("Found accessKey in end of oversized payload");
                        }
                    }
                }

                // one way or another, the payload is being rejected - log it
                LOG.error("Payload oversized and aborted. accessKey found=" + (accessKey != null) + ", appArea=" + appArea + " aborted at size:" + maxStreamLenBytes + " bytes.  Stated size=" + statedContentLength);
                // store the access key sanitized now for the stats update
                accessKey = RestUtils.sanitize(accessKey);

                AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);

                // record stats even if the access key doesn't resolve to an account
                if (appArea != null) {
                    StatsManager.setValueAddDelta(accountEnv, Stat.dynamicStat(Stat.PAYLOAD_OVERSIZED, appArea.name()), 1L);
                    StatsManager.setValueHighWatermark(accountEnv, Stat.dynamicStat(Stat.PAYLOAD_OVERSIZED_BYTES_READ_MAX, appArea.name()), sofar);
                    StatsManager.setValueHighWatermark(accountEnv, Stat.dynamicStat(Stat.PAYLOAD_OVERSIZED_BYTES_STATED_MAX, appArea.name()), statedContentLength);
                }

                DWSResponseBuilder rb = DWSResponse.status(Response.Status.BAD_REQUEST)
                        .shortMsg("Payload Too Large (max=" + maxStreamLenMb + " Mb)")
                        .recordAnyErrors(accessKey, appArea, null);
                // Throwing from a read aborts whatever is consuming the entity. JAX-RS turns the
                // exception into the built response.
                throw new WebApplicationException(rb.build(MediaType.APPLICATION_JSON_TYPE));

            }
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            return delegate.equals(obj);
        }

        @Override
        public long skip(final long n) throws IOException {
            return delegate.skip(n);
        }

        @Override
        public int available() throws IOException {
            return delegate.available();
        }

        @Override
        public String toString() {
            return delegate.toString();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
            super.close();
        }

        @Override
        public void mark(final int readlimit) {
            delegate.mark(readlimit);
        }

        @Override
        public void reset() throws IOException {
            // The count restarts at zero so bytes re-read after reset are not counted twice. This
            // matches a mark set at the start of the stream.
            sofar = 0L;
            delegate.reset();
        }

        @Override
        public boolean markSupported() {
            return delegate.markSupported();
        }
    }

    /**
     * Class to collect a fixed number of bytes from a stream
     */
    public static class CollectingByteArray {

        /**
         * Only the first size bytes are kept, and later adds are ignored once the array is full.
         * With size 500, adding 300 and then 300 keeps all of the first chunk and the first 200
         * bytes of the second. A size of 0 keeps nothing.
         */
        private int dataOffset = 0;
        private int dataSize;
        private final byte[] data;

        /**
         * Capture a maximum of size bytes
         *
         * @param size the maximum number of bytes to keep
         */
        public CollectingByteArray(int size) {
            dataSize = size;
            data = new byte[dataSize];
        }

        public void add(byte[] b, int offset, int len) {
            if (dataOffset < dataSize) {
                int remainingBuffer = dataSize - dataOffset;
                int copySize = Math.min(remainingBuffer, len);
                if (copySize > 0) {
                    System.arraycopy(b, offset, data, dataOffset, copySize);
                    dataOffset += copySize;
                }
            }
        }

        public void add(byte b) {
            if (dataOffset < dataSize) {
                data[dataOffset] = b;
                dataOffset++;
            }
        }

        public String getAsString() {
            // This decodes with the platform default charset. A multi-byte character cut at the
            // boundary may decode as a replacement character.
            return new String(data, 0, dataOffset);
        }
    }
}
