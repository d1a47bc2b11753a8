package com.lanrarix.util.ris;

import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;

/**
 * A UTF-8 reader over a range of a file that can be reset and read again.
 *
 */
public class RepeatableFileReader extends Reader {

    /**
     * initialOffset and readSoFar count chars, not bytes, because skipping happens after UTF-8
     * decoding.
     */
    Reader delegate;
    File file;
    long baseLogicalStartIdx;
    long length;
    long initialOffset;
    long readSoFar;

    public RepeatableFileReader(File file, long logicalStartIdx, long logicalEndIdx) throws IOException {
        this.file = file;
        baseLogicalStartIdx = logicalStartIdx;
        // The end index is inclusive: start 10 and end 19 give length 10.
        length = logicalEndIdx - logicalStartIdx + 1;
        buildDelegate();
    }

    /**
     * Create a new RepeatableFileReader based on an existing one
     * @param containingReader the reader from which we're descending
     * @param logicalStartIdx the logical start index of this reader
     * @param logicalEndIdx the logical end index of this reader
     */
    public RepeatableFileReader(RepeatableFileReader containingReader, long logicalStartIdx, long logicalEndIdx)
            throws IOException {

        file = containingReader.file;
        baseLogicalStartIdx = containingReader.baseLogicalStartIdx;
        length = logicalEndIdx - logicalStartIdx + 1;
        // Char offset from the file start, which holds baseLogicalStartIdx. Example: base 0 and
        // start 40 skip 40 chars.
        initialOffset = logicalStartIdx - baseLogicalStartIdx;
        buildDelegate();
        // Moves the parent past this sub-range. Reader.skip reads through the parent's read(), so
        // it stops at the parent's range end.
        containingReader.skip(length);
    }

    /**
     * Close the stream and release any system resources associated with it.
     *
     * @throws IOException Thrown if an I/O error occurs
     */
    public void close() throws IOException {
        if (delegate != null) {
            delegate.close();
        }
    }

    public int read(char[] cbuf, int off, int len) throws IOException {

        // A len of 0 also returns -1, not 0.
        int maxRead = (int) Math.min(len, length - readSoFar);

        if (maxRead == 0) return -1;

        int read = delegate.read(cbuf, off, maxRead);

        if (read == -1) return -1;

        readSoFar += read;

        return read;
    }

    public int read() throws IOException {
        if (readSoFar >= length) return -1;

        int read = delegate.read();

        if (read != -1) readSoFar += 1;

        return read;
    }

    public int read(CharBuffer target) throws IOException {
        throw new IOException("read(CharBuffer) not supported");
    }

    public int read(char[] cbuf) throws IOException {
        return read(cbuf, 0, cbuf.length);
    }

    /**
     * Also works after close(), because buildDelegate reopens the file and skips back to the range
     * start.
     */
    public void reset() throws IOException {
        close();
        buildDelegate();
    }

    public long skip(long n) throws IOException {
        return super.skip(n);
    }

    private void buildDelegate() throws IOException {
        FileUtilities.close(delegate);
        delegate = new InputStreamReader(new FileInputStream(file), "UTF-8");
        readSoFar = 0;
        delegate.skip(initialOffset);
        // readSoFar counts from the range start, so the initial skip is not counted.
        readSoFar = 0;        
    }

    public static void main(String[] args) throws IOException {
    }

}
