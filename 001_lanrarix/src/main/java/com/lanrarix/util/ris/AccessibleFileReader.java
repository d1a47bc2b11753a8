/*
 * Character counterpart of the byte file stream: reads a char range of a file with FileReader's
 * default charset and tracks consumed chars in currentPos, so reads stop at fileEndIndex. A reader
 * can be reopened from another to restart at the range start, or cut from a parent, which advances
 * the parent past the cut range. getBuffer hands out the remaining chars.
 */
package com.lanrarix.util.ris;

import com.lanrarix.util.NumberUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A FileReader limited to a range of its file that can hand out
 * the rest of that range as a buffer.
 *
 */
public class AccessibleFileReader extends FileReader implements RepeatableReader.LinkedReader {
    private long logicalStartIdx;
    private File fileUsed;
    private long fileStartIndex;
    private long fileEndIndex;
    private long currentPos;
    private int level;

    public AccessibleFileReader(AccessibleFileReader original) throws IOException {
        super(original.fileUsed);
        logicalStartIdx = original.logicalStartIdx;
        fileUsed = original.fileUsed;
        fileStartIndex = original.fileStartIndex;
        fileEndIndex = original.fileEndIndex;
        level = original.level;
        skip(fileStartIndex);
    }
    
    public AccessibleFileReader(File file, long logicalStartIdx) throws IOException{
        super(file);
        fileUsed = file;
        fileStartIndex = 0;
        // The end is a char count rather than the file length, because decoded chars can differ
        // from bytes; charCount decodes the whole file once to obtain it.
        fileEndIndex = charCount(file);
        level = 1;
        this.logicalStartIdx = logicalStartIdx;
        skip(fileStartIndex);
    }
    
    public AccessibleFileReader(File file, AccessibleFileReader afis, long newLogicalOffset, long newLen) throws IOException {
        super(file);
        fileUsed = file;
        // The start is relative to the parent's logical start: with the parent at 50 and a new
        // offset of 80, the range begins 30 chars in.
        fileStartIndex = newLogicalOffset - afis.getLogicalStartIndex();
        fileEndIndex = fileStartIndex + newLen; 
        logicalStartIdx = newLogicalOffset;
        level = afis.getLevel() + 1;
        // Reader.skip reads through the overriding read, so this also moves currentPos to
        // fileStartIndex. fileEndIndex must be set first, or the range check would stop the skip
        // early.
        skip(fileStartIndex);
        // Advances the parent past the cut chars so that it resumes after this range.
        afis.skip(newLen);
    }

    /* (non-Javadoc)
     * @see com.lanrarix.util.ris.RepeatableReader.LinkedReader#getBuffer()
     */
    public char[] getBuffer() throws IOException {
        // Sized from the chars left in the range; read(char[]) below reads only when the whole
        // array fits.
        char[] buffer = new char[NumberUtilities.longToInt(bytesLeft())];
        read(buffer);
        return buffer;
    }
    
    /* (non-Javadoc)
     * @see com.lanrarix.util.ris.RepeatableReader.LinkedReader#getLogicalStartIndex()
     */
    public long getLogicalStartIndex() {
        return logicalStartIdx;
    }

    /* (non-Javadoc)
     * @see com.lanrarix.util.ris.RepeatableReader.LinkedReader#getAncestor()
     */
    public RepeatableReader.LinkedReader getAncestor() {
        return null;
    }

    public int available() throws IOException{
        throw new IOException("available() not applicable to this AccessibleFileInputStream");
    }
    
    public int read() throws IOException{
        if (bytesLeft() > 0){
            currentPos ++;
            return super.read();
        }
        return -1;
    }
    
    public int read(char[] bytes, int off, int len) throws IOException{
        if ((bytes == null) || (bytesLeft() == 0)) {
            return -1;
        }
        long bytesLeft = bytesLeft();
        int readLength = len;
        // Clamps the read to the range end: with 10 chars left and len 64, at most 10 are read.
        if (bytesLeft < readLength){
            readLength = (int) bytesLeft;
        }
        currentPos += readLength;
        return super.read(bytes, off, readLength);
    }
    
    public int read(char[] bytes) throws IOException{
        // Returns -1 unless the whole array fits in the range. currentPos still advances, because
        // Reader.read(char[]) calls the overriding read(char[], int, int).
        if ((bytes == null) || (bytesLeft() < bytes.length)) {
            return -1;
        }
        return super.read(bytes);
    }

    public long skip(long length) throws IOException{
        // Reader.skip reads through read(char[], int, int), which already advances currentPos.
        return super.skip(length);
    }
    
    /* (non-Javadoc)
     * @see com.lanrarix.util.ris.RepeatableReader.LinkedReader#getLevel()
     */
    public int getLevel() {
        return level;
    }

    protected long bytesLeft(){
        return fileEndIndex - currentPos; 
    }

    private static long charCount(File file) throws IOException {
        FileReader reader = new FileReader(file);
        try {
            // skip returns how many chars it passed before the end, which is the file's char
            // count. The finally block closes this extra reader even if skipping fails.
            return reader.skip(Long.MAX_VALUE);
        } finally {
            reader.close();
        }
    }
}
