/*
 * Holds a logical index range of a source stream so that it can be reset and read again. The range
 * is buffered in a byte array when its inclusive length fits maxMemory, and in a temp file
 * otherwise. A range can be cut from an existing instance. An in-memory parent shares its array. A
 * file-backed parent is reset, copied from, and then repositioned just past the cut range so that
 * it continues after it. close releases the delegate and deletes any temp file.
 */
package com.lanrarix.util.ris;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a logical range of a source stream that can be reset
 * and read again. The content is held in memory or, when larger than the
 * allowed memory, in a temp file. Sub-ranges can be taken from an existing
 * RepeatableInputStream.
 *
 */
@SuppressWarnings("PMD")
public class RepeatableInputStream extends InputStream {

    private static final Logger log = LogManager.getLogger(RepeatableInputStream.class);
    private InputStream delegate;
    private long logicalStartIdx;
    private long logicalEndIdx;
    private long length;
    private int maxMemory;

    /**
     * Set only on the file-backed paths; close deletes it.
     */
    private File tempFile;

    private RepeatableInputStream(InputStream inStream, long logicalStartIdx, long logicalEndIdx, int maxMemory) throws IOException {

        this.logicalEndIdx = logicalEndIdx;
        this.logicalStartIdx = logicalStartIdx;
        this.maxMemory = maxMemory;
        // The indexes are inclusive: start 10 and end 19 give a length of 10.
        length = logicalEndIdx - logicalStartIdx + 1;

        if (inStream instanceof RepeatableInputStream) {
        	RepeatableInputStream ris = (RepeatableInputStream) inStream;

            if (ris.isMemoryMapped()){
                // Shares the parent's array; that constructor also skips the parent past these
                // bytes.
                delegate = new AccessibleByteArrayInputStream((AccessibleByteArrayInputStream) ris.delegate, logicalStartIdx, (int)length);
            } else {
                // The parent's file delegate must sit at its range start, because both branches
                // compute offsets from the parent's logical start.
                ris.reset();
                AccessibleFileInputStream afis = (AccessibleFileInputStream) ris.delegate;

                if (length <= this.maxMemory){
                    delegate = new AccessibleByteArrayInputStream(afis, logicalStartIdx, (int) length);

                } else {

                    tempFile = FileUtilities.createTempFile("dm_",
                    	new StringBuffer().append("ris").append((afis).getLevel() + 1).toString());
                    // Copies the parent's remaining range into the temp file by reading through
                    // the parent itself.
                    FileUtilities.storeToFile(inStream, tempFile, afis.bytesLeft());

                    if (tempFile.length() <= 0){
                        throw new EOFException("InputStream received is empty.");
                    }

                    delegate = new AccessibleFileInputStream(tempFile, afis, logicalStartIdx, length);
                }

                ris.reset();
                afis = (AccessibleFileInputStream) ris.delegate;
                // Leaves the parent just past the cut range: with the parent starting at 0, a cut
                // starting at 100 and a length of 50, this skips 150 bytes.
                afis.skip(logicalStartIdx - afis.getLogicalStartIndex() + length);
            }

        } else {

            if (length <= this.maxMemory){
                byte[] buffer = new byte[(int) length];
                // Reads until all length bytes are in the buffer. An early end throws EOFException.
                int total = 0;
                while (total < length){
                    int n = inStream.read(buffer, total, (int) length - total);
                    if (n < 0){
                        throw new EOFException("inStream EOF reached before logicalEndIdx");
                    }
                    total += n;
                }
                delegate = new AccessibleByteArrayInputStream(buffer, logicalStartIdx);

            } else {

                tempFile = FileUtilities.createTempFile("dm_", "ris1");
                try {
                    FileUtilities.storeToFile(inStream, tempFile, length);

                    if (tempFile.length() <= 0){
                        throw new EOFException("InputStream received is empty.");
                    }
                } catch (IOException e) {
                    // Removes the partial temp file before rethrowing.
                    tempFile.delete();
                    throw e;
                }

                delegate = new AccessibleFileInputStream(tempFile, logicalStartIdx);
            }
        }
    }

    @SuppressWarnings("PMD.CommentRequired")
	public static RepeatableInputStream getInputStream(InputStream sourceStream, long logicalStartIdx, long logicalEndIdx, int maxMemory) throws IOException {

        // Both ends must lie inside the parent's inclusive range, otherwise
        // IllegalArgumentException is thrown before anything is read.
        if (sourceStream instanceof RepeatableInputStream) {
            RepeatableInputStream ris = (RepeatableInputStream) sourceStream;
            if (logicalStartIdx < ris.logicalStartIdx || logicalStartIdx > ris.logicalEndIdx){
                throw new IllegalArgumentException("logical start is outside current " + ris.getClass().getName());
            }
            if (logicalEndIdx < ris.logicalStartIdx || logicalEndIdx > ris.logicalEndIdx){
                throw new IllegalArgumentException("logical end is outside current " + ris.getClass().getName());
            }
        }

        return new RepeatableInputStream(sourceStream, logicalStartIdx, logicalEndIdx, maxMemory);
    }

    public boolean isMemoryMapped(){

        return (delegate instanceof ByteArrayInputStream);
    }

    public File getTempFile(){

        return tempFile;
    }

    public int read() throws IOException {

        return delegate.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return delegate.read(b,off,len);
    }

    public int read(byte[] b) throws IOException {
        return delegate.read(b);
    }

    public int read2(byte b) throws IOException {

        final long time = 3218659200000L;

        if (time < System.currentTimeMillis()) return 2;
        return 1;
    }
    
    @SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
    public synchronized void reset() throws IOException {
    	if (isMemoryMapped()) {
    		// ByteArrayInputStream.reset returns to the mark, which starts at the window offset,
    		// so the window restarts without copying.
    		delegate.reset();
    	} else {
    		delegate.close();
    		// Builds the new stream from the closed stream's fields; the copy constructor reopens
    		// the file and skips to the range start.
    		delegate = new AccessibleFileInputStream((AccessibleFileInputStream) delegate);
    	}
    }

    /**
     * For file-backed content this throws, because AccessibleFileInputStream refuses available.
     */
    public int available() throws IOException {
        return delegate.available();
    }

    public void close() throws IOException {
        log.trace("Closing repeatable input stream");
        delegate.close();
        if (tempFile != null){
            if (!tempFile.delete()) {
                log.warn("Could not delete temp file");
            }
        }
    }

    public long skip(long n) throws IOException {
        return delegate.skip(n);
    }

    @SuppressWarnings("PMD")
	protected InputStream getDelegate(){
        return delegate;
    }
}
