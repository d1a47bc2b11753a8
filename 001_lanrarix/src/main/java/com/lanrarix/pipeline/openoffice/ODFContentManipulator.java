package com.lanrarix.pipeline.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class ODFContentManipulator
{
    private static final Logger log = LogManager.getLogger(ODFContentManipulator.class);
    /**
     * the stream buffer size used when populating <i>lanrarix.stream.buffer.size</i>
     */
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size");
    /**
     * This buffer holds either the current open tag or the text run since the last tag, never
     * both.
     */
    private final WritableCharArray charBuffer;

    // The instance of the handler for the stream
    private ODFContentManipulator.DefaultODTHandler handler;

    /**
     * This state lives across manipulate calls, so a tag split between two byte arrays is
     * completed on the next call.
     */
    int ch;
    boolean tagOpen;
    long totalRead;
    int idx;
    long len;

    /**
     * Create this object for populating content into the given stream.
     */
    public ODFContentManipulator(DataProvider dp, OutputStream outStream)
    {
        tagOpen = false;
        totalRead = 0;
        idx = 0;
        len = 0;

        // The size comes from lanrarix.stream.buffer.size.
        this.charBuffer = new WritableCharArray(BUFFER_SIZE);
        this.handler = new ODFContentManipulator.DefaultODTHandler();
        this.handler.setUp(dp, outStream);
    }

    /**
     * Process a stream of bytes of (new) input.  Template parse problems are
     * logged rather than thrown.
     *
     * @param dataArray the byte array from which we use bytes [offset .. len - 1]
     * @param offset the byte in the array to begin processing
     * @param len    the index one past the last byte to process
     * @throws java.io.IOException if there is a problem writing output
     */

    public void manipulate(byte[] dataArray, int offset, int len)
            throws IOException, TemplateParseException
    {
        try {
            // len is an end index, not a count. For example, offset 10 with len 20 processes 10
            // bytes.
            for (int i = offset; i < len; i++) {
                // Each byte is handled as one character.
                ch = dataArray[i] & 0xFF;
                totalRead++;
                if (tagOpen) {
                    if (ch == '>') {
                        charBuffer.append('>');
                        handler.tag(charBuffer);
                        charBuffer.zero();
                        tagOpen = false;
                    } else {
                        charBuffer.append((char) ch);
                    }
                } else {
                    if (ch == '<') {
                        // An empty text run between two tags is not passed on.
                        if (charBuffer.length() != 0) {
                            handler.contentChunk(charBuffer);
                            charBuffer.zero();
                        }
                        tagOpen = true;
                        charBuffer.append('<');

                    } else {
                        charBuffer.append((char) ch);

                    }
                }
            }
            // Text after the last '<' seen stays in the buffer. It is written only when a later
            // '<' arrives.
            handler.flush();

        } catch ( TemplateParseException e ) {
        	// Not reached from handler.tag, which logs and drops a bad tag itself so the rest of
        	// the bytes are still processed and flushed.
        	log.error("Error during manipulate", e);
        }
    }

    /**
     * Default implementation of XML tag handler
     */
    static class DefaultODTHandler
    {
        // <text:text-input text:name="DOCUMNET_TYPE" text:description="BOB"/ >
        private static final String TAG_TEXT_DESCRIPTION = "text:description=\"";
        private static final String TAG_TEXT_INPUT_START = "<text:text-input";
        private static final String TAG_TEXT_INPUT_END = "</text:text-input";
        private OutputStreamWriter outputWriter;
        private DataProvider dataProvider;
        private boolean insideTextInput;

        public DefaultODTHandler()
        {

        }

        /** Sets the data source and wraps the output stream in a writer. */
        public void setUp(DataProvider dataProvider, OutputStream out)
        {
            this.dataProvider = dataProvider;
            // The writer uses UTF-8.
            this.outputWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        }

        /** Drops the references to the writer and data source. */
        public void cleanup()
        {
            outputWriter = null;
            dataProvider = null;
        }

        /** Handles text found between tags. */
        public void contentChunk(WritableCharArray chunk) throws IOException
        {
            processContentChunk(chunk);
        }

        private void processContentChunk(WritableCharArray chunk) throws IOException
        {
            if (!insideTextInput) {
                outputWriter.write(decodeUtf8(chunk.getString(0, chunk.length())));
            }
        }

        private static String decodeUtf8(String raw)
        {
            return new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }

        private static String escapeXml(String value)
        {
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /** Handles a complete tag. A bad text-input tag is logged and dropped. */
        public void tag(WritableCharArray tag) throws IOException, TemplateParseException
        {
            try {
                processTag(tag);
            } catch (TemplateParseException e) {
                log.error("Error during manipulate", e);
            }
        }

        // text-input tags are replaced by the value looked up by their description
        private void processTag(WritableCharArray tag) throws IOException, TemplateParseException
        {
            // A text-input tag is replaced entirely by its looked-up value. The tag itself is
            // never written.
            if (tag.startsWith(TAG_TEXT_INPUT_START)) {

                int descriptionStart = tag.indexOf(TAG_TEXT_DESCRIPTION);
                if (descriptionStart == -1) {
                    throw new TemplateParseException("No text:description in tag:" + tag);
                }
                // For text:description="name" the key becomes name.
                descriptionStart += TAG_TEXT_DESCRIPTION.length();
                int descriptionEnd = tag.indexOf("\"", descriptionStart);
                if (descriptionEnd == -1) {
                    throw new TemplateParseException("Can't find end of text:description in tag:" + tag);
                }

                String lookupKey = decodeUtf8(tag.getString(descriptionStart,
                        descriptionEnd - descriptionStart));
                String lookupValue = dataProvider.getString(lookupKey);
                // A missing value writes nothing, so the field disappears from the output.
                if (lookupValue != null) 
                    {
                		outputWriter.write(escapeXml(lookupValue));
                    }
                insideTextInput = !tag.getString(0, tag.length()).endsWith("/>");

            } else if (tag.startsWith(TAG_TEXT_INPUT_END)) {
                // ignore
                insideTextInput = false;
            } else if (!insideTextInput) {
                // All other tags are copied unchanged.
                outputWriter.write(decodeUtf8(tag.getString(0, tag.length())));
            }
        }

        /** Flushes the output writer. */
        public void flush() throws IOException
        {
            outputWriter.flush();
        }
    }

}
