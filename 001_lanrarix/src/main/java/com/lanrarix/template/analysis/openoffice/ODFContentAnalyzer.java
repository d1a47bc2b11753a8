package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads a ODF and produces an analysis of its structure and content.
 */
public class ODFContentAnalyzer {

    /**
     * Read once when the class loads; it sizes the reader's work arrays.
     */
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size");
    /**
     * Number of elements kept both behind and ahead of the element the handler is given.
     */
    private final int HISTORY_SIZE = DMProperties.getInt("lanrarix.analyzer.history.size", 10);

    /**
     * One reader per analyzer. Its work arrays are fields reused on every call, so one analyzer
     * must not process two streams at the same time.
     */
    private XMLStreamReader reader = new XMLStreamReader();

    protected final boolean processingStylesDocument;
    
    private WritableCharArray stylesToPromoteToStylesXml;
    private ListStyles listStylesOfInterest;
    
    public ODFContentAnalyzer() {
        this(false);
    }

    
    
    /**
     * @param processingStylesDocument whether or not we are processing a 
     * stand alone styles.xml document (<code>true</code>) or not <code>false</code>
     * 
     */
    public ODFContentAnalyzer(boolean processingStylesDocument) {
        this.processingStylesDocument = processingStylesDocument;
    }



    /**
     * Process the content passed in the inputstream and return an analysis of
     * the content.
     * 
     * @param inputStream the open stream reader for the content.xml
     * @return the ODF template analysis result
     * @throws IOException in the case of {@link IOException}s encountered
     *             during processing
     */
    public ODFTemplateAnalysis process(InputStream inputStream,boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertiesProvider)
            throws IOException, TemplateParseException {
        // Final analysis validation stays enabled on this path.
        return process(inputStream, templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix, false, allowPaddedFields, propertiesProvider);
    }



    /**
     * Process the content passed in the inputstream and return an analysis of
     * the content.
     * 
     * @param inputStream the open stream reader for the content.xml
     * @param skipFinalAnalysisValidation whether or not to skip final
     *            analysis validation
     * @return the ODF template analysis result
     * @throws IOException in the case of {@link IOException}s encountered
     *             during processing
     */
    public ODFTemplateAnalysis process(InputStream inputStream, boolean templateErrorsFatal, String plainTextFieldPrefix, String plainTextFieldSuffix, boolean skipFinalAnalysisValidation, boolean allowPaddedFields, PropertiesProvider propertiesProvider)
            throws IOException, TemplateParseException {

        ODFTemplateAnalysis analysis = new ODFTemplateAnalysis();
        // the buffered handler wraps the underlying processor to ensure
        // consistent access to the past/future - i.e. the interface of the
        // tag handler is consistent for all elements in the stream
        XMLComponentHandler handler = new BufferedHandler(new ODFHandlerObfImpl(analysis, processingStylesDocument, templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix, allowPaddedFields, propertiesProvider), HISTORY_SIZE);
        // Set before reading so the delegate has it from the first element.
        handler.setSkipFinalAnalysisValidation(skipFinalAnalysisValidation);
        
        // A styles document receives the state collected earlier, either from a content pass on
        // this analyzer or through the setters. A content document instead produces that state,
        // collected below after reading.
        if (this.processingStylesDocument) {
            handler.setStylesToPromoteToStylesXml(getStylesToPromoteToStylesXml());
            handler.setListStylesOfInterest(getListStylesOfInterest());
        }
        // invoke the reader, in which it will lead the content stream and
        // invoke the appropriate handler methods
        reader.process(inputStream, handler);
        
        // Overwrites any state set earlier, including with whatever null the handler returns.
        if (!this.processingStylesDocument) {
            this.stylesToPromoteToStylesXml = handler.getStylesToPromoteToStylesXml();
            setListStylesOfInterest(handler.getListStylesOfInterest());
        }
        
        // Attached in both modes. It may be null if neither a content pass nor a setter supplied
        // it.
        analysis.setListStyles(getListStylesOfInterest());
        return analysis;
    }

    
    
    /**
     * @return the stylesToPromoteToStylesXml
     */
    public WritableCharArray getStylesToPromoteToStylesXml() {
        return stylesToPromoteToStylesXml;
    }

    
    
    /**
     * @param stylesToPromoteToStylesXml the stylesToPromoteToStylesXml to set
     */
    public void setStylesToPromoteToStylesXml(WritableCharArray stylesToPromoteToStylesXml) {
        this.stylesToPromoteToStylesXml = stylesToPromoteToStylesXml;
    }

    
    
    /**
     * @return the listStylesOfInterest
     */
    public ListStyles getListStylesOfInterest() {
        return listStylesOfInterest;
    }

    
    
    /**
     * @param listStylesOfInterest the listStylesOfInterest to set
     */
    public void setListStylesOfInterest(ListStyles listStylesOfInterest) {
        this.listStylesOfInterest = listStylesOfInterest;
    }

    
    
    /**
     * The main class for iterating through the content stream
     */
    public static class XMLStreamReader {

        // work arrays
        private final WritableCharArray charBuffer = new WritableCharArray(BUFFER_SIZE);
        private char[] buffer = new char[BUFFER_SIZE];

        public XMLStreamReader() {
            // empty
        }

        /**
         * @param inputStream
         * @throws IOException
         */
        public void process(InputStream inputStream, XMLComponentHandler handler) throws IOException, TemplateParseException {
            // Input is decoded as UTF-8 regardless of any encoding declared in the XML.
            Reader inputReader = null;
            // the content is read as UTF-8
            inputReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));

            // start from an empty work buffer, whatever an earlier call left in it
            charBuffer.zero();
            // default not in this tag
            boolean tagOpen = false;

            // streamIdx is the position in the stream originally
            long streamIdx = 0;
            // idx is the index into the buffer currently being worked on
            int idx = 0;

            // read in the first chunk
            long len = 0;
            // A read may fill less than the whole buffer; only the first len chars of each block
            // are used.
            len = inputReader.read(buffer);
            while (len != -1) {
                int ch;
                // Characters are split into tags, from '<' through '>', and the text between them.
                // charBuffer carries over between blocks, so a tag or text run may span several
                // reads.
                do { // need to do this in case there is no xml in the string
                    ch = buffer[idx++];
                    if (ch != -1) { // if there is something I can get my
                                    // teeth into...
                        if (tagOpen) {
                            // add to the buffer as long as it's not an end tag
                            if (ch != (int) '>') {
                                // add to the buffer
                                charBuffer.append((char) ch);
                            } else {
                                // end tag, add the end tag
                                charBuffer.append('>');
                                // and push the tag through the processing chain
                                handler.tag(charBuffer, streamIdx, null, null);
                                // and reset the chunk buffer
                                charBuffer.zero();
                                // as we're no longer in a tag
                                tagOpen = false;
                            }
                        } else {
                            // we could be in plain text, so lets look for tag
                            // start
                            if (ch == (int) '<') {
                                // start tag found, what do we do?

                                // first - if the chunk has anything in it then
                                // flush it
                                if (charBuffer.length() != 0) {
                                    // streamIdx already points past the text and the '<' is not
                                    // yet counted, so streamIdx - 1 is the last text char. For
                                    // example, text at 0-4 followed by '<' at 5 reports end 4.
                                    handler.contentChunk(charBuffer, streamIdx - 1, null, null);
                                    // and reset the chunk buffer
                                    charBuffer.zero();
                                }

                                // note that we are in tag mode
                                tagOpen = true;
                                // and then add the tag start to the buffer
                                charBuffer.append('<');
                            } else {
                                // add to the buffer
                                charBuffer.append((char) ch);
                            }
                        }
                        // Counted after the handler call, so a tag is reported with the position
                        // of its '>'. For example, "<p>" at 5-7 is passed with idx 7.
                        streamIdx++;
                    }
                } while (idx < len);
                // reset the idx and attempt to read in next block
                len = inputReader.read(buffer);
                // if len == -1 then ch is not used.
                idx = 0;
            }
            // Only text followed by a tag is passed on as a content chunk; text after the last tag
            // is never handed to contentChunk.
            if (tagOpen) {
                // EOF while End Tag is open
                throw new IOException("EOF while tag open");
            } else {
                // EOF Normal
                handler.finish(streamIdx, null);
            }
        }
    }

    /**
     * Simply maintains a within-stream reference to the primary handler object
     * and manages the stream history and provides the interface to the handler
     */
    private static class BufferedHandler implements XMLComponentHandler {

        // the history vector keeps a history of events in the stream
        // it is always the LAST BufferedElements that have been processed
        // this is a PUSH FRONT list
        private final BufferedElementList history = new BufferedElementList();

        // the future buffer keeps a queue of the current buffered elements
        // ultimately will be the n-1 last elements (but will accumulate until
        // the end of the doc is reached)
        private final BufferedElementList future = new BufferedElementList();

        // the delegated object
        private final XMLComponentHandler delegate;

        // the size of the history and future buffers
        private final int size;

        /**
         * Constructor
         * 
         * @param delegate the underlying primary tag handler
         * @param size the size of the history buffer
         */
        public BufferedHandler(XMLComponentHandler delegate, int size) {
            // size bounds both history and lookahead. A size below 1 means process never releases
            // elements and all of them wait for finish.
            this.delegate = delegate;
            this.size = size;
        }

        /**
         * @param chunk intercepts a content chunk
         */
        public void contentChunk(WritableCharArray chunk, long idx, BufferedElementList ignoredHistory, BufferedElementList ignoredFuture) throws IOException, TemplateParseException {
            // contentChunks are recorded in process below
            process(chunk, idx, false /* isTag */);
        }

        /**
         * @param tag intercepts a tag object
         */
        public void tag(WritableCharArray tag, long idx, final BufferedElementList ignoredHistory, final BufferedElementList ignoredFuture) throws IOException, TemplateParseException {
            // tags are recorded in process below
            process(tag, idx, true /* isTag */);
        }
        
        /**
         * Only forwarded; this wrapper keeps no copy of the flag.
         */
        public void setSkipFinalAnalysisValidation(boolean skip) {
            this.delegate.setSkipFinalAnalysisValidation(skip);
        }

        /**
         * Store the event in the history array of size specified in the
         * instantiation parameter. The history array contains the HISTORY
         * objects in the stream from newest to oldest. The future array
         * contains the FUTURE objects in the stream from oldest to newest.
         * 
         * @param tag
         * @param isTag
         */
        private void process(WritableCharArray tag, long idx, boolean isTag) throws IOException, TemplateParseException {
            // store the new element into the future array
            future.add(new BufferedElement(WritableCharArray.clone(tag), idx, isTag));

            // when the future array accumulates 'size' objects, then pump them
            // into the analysis
            if (future.size() == size) {
                // extract the current element (will always be the oldest
                // in the future - i.e. 0)
                BufferedElement currentElement = future.remove(0);

                // and output to the appropriate delegate method
                processElement(currentElement);

                // then update the history array.
                // note that the HISTORY is a PUSH FRONT list, but we MUST
                // remember to REMOVE FROM BACK
                // special note vis-a-vis remove(0) and add(0...). Only extract
                // one element from the head of the
                // future but to remain greater than the max, we must remove
                // however many elements past 'size'
                // is in the history array. This will always either be one or
                // zero (no inserts are more than one
                // element)
                history.add(0, currentElement);
                // Keeps history at most size long, with the newest element at index 0.
                if (history.size() > size) {
                    history.remove(history.size() - 1);
                }
            }
        }

        /**
         * @param element
         * @throws IOException
         */
        private void processElement(BufferedElement element) throws IOException, TemplateParseException {
            // lets simply PASS the current history arrays to the handler
            if (element.isTag) {
                // element.data is the clone taken on arrival, so it survives the reader zeroing
                // and reusing its buffer. history and future are passed live and change after this
                // returns, so a delegate must copy anything it keeps, as CollectingPlainTextField
                // does with the history.
                delegate.tag(element.data, element.endIdx, history, future);
            } else {
                delegate.contentChunk(element.data, element.endIdx, history, future);
            }

            // we leave it to the handler to pump the output after each
            // element is picked out of the future
        }

        /**
         * Actions the end of the document, should be invoked after parsing
         * content stream
         * 
         * @throws TemplateParseException
         */
        public void finish(long idx, BufferedElementList ignoredHistory) throws IOException, TemplateParseException {
            // lets manually flush the future buffer and pass the elements
            // to the delegate

            // we don't actually need to maintain any resemblance to size of the
            // future array any more
            while (future.size() > 0) {

                // get the current element from the future element buffer
                BufferedElement element = future.remove(0);

                // process the element
                processElement(element);

                // then update the history array.
                // note that the history is a PUSH FRONT list, but we MUST
                // remember to REMOVE FROM BACK
                // special note vis-a-vis remove(0) and add(0...). Only extract
                // one element from the head of the
                // future but to remain greater than the max, we must remove
                // however many elements past 'size'
                // is in the history array. This will always either be one or
                // zero (no inserts are more than one
                // element)
                history.add(0, element);
                // Same trim as in process, so history never exceeds size while the lookahead
                // drains.
                if (history.size() > size) {
                    history.remove(history.size() - 1);
                }
            }

            // inform the delegate that the document is complete
            delegate.finish(idx, history);
        }

        /**
         * @return the stylesToPromoteToStylesXml
         */
        public WritableCharArray getStylesToPromoteToStylesXml() {
            // These accessors forward to the delegate without holding state of their own.
            return delegate.getStylesToPromoteToStylesXml();
        }

        /**
         * @param stylesToPromote the stylesToPromoteToStylesXml to set
         */
        public void setStylesToPromoteToStylesXml(WritableCharArray stylesToPromote) {
            delegate.setStylesToPromoteToStylesXml(stylesToPromote);
        }

        /**
         * @return the listStylesOfInterest
         */
        public ListStyles getListStylesOfInterest() {
            return delegate.getListStylesOfInterest();
        }

        /**
         * @param listStylesOfInterest the listStylesOfInterest to set
         */
        public void setListStylesOfInterest(ListStyles listStylesOfInterest) {
            delegate.setListStylesOfInterest(listStylesOfInterest);
        }

        
        
    }

    /**
     * This primarily is a list of buffered elements.<br>
     * Its iterator allows the current element to be removed while iterating
     * without skipping the following element.
     * 
     */
    public static class BufferedElementList {
        
        /**
         * Never null, since both constructors assign a list.
         */
        private final ArrayList list;
        
        /**
         * @return the number of elements
         */
        public int size() {
            return list.size();
        }


        /**
         * Instantiate an empty and accumulating list
         */
        public BufferedElementList() {
            super();
            this.list = new ArrayList();
        }
        
        
        /**
         * @param copyFrom the list to copy, may be null
         */
        public BufferedElementList(BufferedElementList copyFrom) {
            super();
            // Copies the list of references only. Elements are shared with the source, so their
            // data must not be changed through either list.
            this.list = copyFrom == null ? new ArrayList() : new ArrayList(copyFrom.list);
        }
        
        
        /**
         * As the API suggests
         * 
         * @param idx
         * @return
         */
        public BufferedElement get(int idx) {
            return (BufferedElement) list.get(idx);
        }


        /**
         * As the API suggests
         * 
         * @param idx
         * @return
         */
        public BufferedElement remove(int idx) {
            return (BufferedElement) list.remove(idx);
        }


        /**
         * As the API suggests
         * 
         * @param element
         */
        public void add(BufferedElement element) {
            list.add(element);
        }


        /**
         * As the API suggests
         * 
         * @param idx
         * @param element
         */
        public void add(int idx, BufferedElement element) {
            list.add(idx, element);
        }
        
        
        /**
         * @return the iterator
         */
        public Iterator iterator() {
            // The iterator reads this list live; elements added during iteration are seen by
            // hasNext.
            return new BufferedElementListIterator(this);
        }


        /**
         * Iterates from the first element to the last; removing steps the
         * index back so the next element is not skipped
         */
        private static class BufferedElementListIterator implements Iterator {

            private BufferedElementList list;
            private int idx = -1;
            
            
            public BufferedElementListIterator(BufferedElementList list) {
                super();
                this.list = list;
            }


            /**
             * @see java.util.Iterator#hasNext()
             */
            public boolean hasNext() {
                // idx starts at -1, so an empty list gives false at once.
                return idx < list.size()-1;
            }

            /**
             * @see java.util.Iterator#next()
             */
            public Object next() {
                // Past the end, the list's own IndexOutOfBoundsException is thrown.
                return list.get(++idx);
            }

            /**
             * @see java.util.Iterator#remove()
             */
            public void remove() {
                // Steps idx back so the following next() returns the element that shifted into
                // this slot. For example, removing at index 2 leaves idx at 1, and next returns
                // the new index 2.
                list.remove(idx--);
            }
            
        }



        public String toString() {
            if (list == null) {
                return "<null>";
            } else if (list.isEmpty()) {
                return "<empty>";
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("list=");
                for (Iterator it=list.iterator();it.hasNext();) {
                    sb.append(it.next().toString());
                    sb.append('\n');
                }
                return sb.toString();
            }
        }

        
        
        
    }

    /**
     * This class is used to store each of the elements in the stream
     */
    public static class BufferedElement {

        // the string data of the element
        final WritableCharArray data;

        // the end position of the element in the stream
        final long endIdx;
        
        // boolean flag, true => the data is just a tag, false => document content
        final boolean isTag;

        /**
         * Creates a new element using the parameters passed
         * 
         * @param data
         * @param endIdx
         * @param isTag
         */
        public BufferedElement(WritableCharArray data, long endIdx, boolean isTag) {
            super();
            this.data = data;
            this.isTag = isTag;
            this.endIdx = endIdx;
        }

        /**
         * Determines and returns the start index of the element in the stream
         * 
         * @return the element start index
         */
        public long getStartIdx() {
            // For a tag, endIdx is the position of '>'. For example, a 6-char tag ending at 20
            // starts at 15, the '<'.
            return (endIdx - data.length() + 1);
        }
        
        
        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append(isTag ? "TAG   " : "CHUNK ");
            sb.append("[end:").append(endIdx).append("]");
            sb.append(" [").append((data == null ? "<NULL>" : data.toString())).append(']');
            return sb.toString();
        }
        
        
        
    }

}
