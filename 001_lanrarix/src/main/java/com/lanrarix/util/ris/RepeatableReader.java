package com.lanrarix.util.ris;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.NumberUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.CharArrayReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * A Reader over a logical range of some source data which can be reset and read again. The data is held in memory when it fits
 * within the given maximum, otherwise it is stored in a temporary file.
 * <p/>
 * When the source is another RepeatableReader its storage is shared where possible:
 * <ul>
 * <li>When the source holds its data in memory, the source's buffer is shared and only the logical start idx and length are kept
 * here.</li>
 * <li>When the source holds its data in a file and this range fits into memory, the range is copied from the source into memory.</li>
 * <li>When the source holds its data in a file and this range does not fit into memory, the source's file is shared and only the
 * logical start and end idx are kept here.</li>
 * </ul>
 * When the source is a plain Reader, the range is copied into memory if it fits, otherwise into a temporary file which is deleted
 * on close.
 * <p/>
 * Logical start indexes are kept to be able to offset into a parent's storage.
 */
public class RepeatableReader extends Reader {

  /**
   * Linked readers allow access to the original buffer and logical index into the buffer.
   */
  public interface LinkedReader {
    long getLogicalStartIndex();

    char[] getBuffer() throws IOException;

    LinkedReader getAncestor();
  }

  /**
   * A char array reader exposing its buffer and logical start index so that the buffer can be shared by derived readers.
   */
  public static class AccessibleCharArrayReader extends CharArrayReader implements LinkedReader {
    private long logicalStartIdx;

    /** The reader which originally holds the shared buffer */
    private LinkedReader bufferHoldingAncestor;

    public AccessibleCharArrayReader(char[] buffer, long logicalStartIdx) {
      super(buffer);
      this.logicalStartIdx = logicalStartIdx;
    }

    /** For our linked cache store */
    public AccessibleCharArrayReader(AccessibleCharArrayReader abais, long newLogicalOffset, int newLen) throws IOException {
      // Shares the source's char array rather than copying it. The physical offset is measured
      // from the logical start of the reader that holds the buffer. For example, if that reader
      // starts at 100 and the new range starts at 150, reading begins at buffer index 50.
      super(abais.getBuffer(), getOffset(abais, newLogicalOffset), newLen);
      logicalStartIdx = newLogicalOffset;
      // Always point at the reader whose buffer index 0 matches its logical start, so the chain
      // stays one level deep however many times a range is derived.
      if (abais.getAncestor() != null) {
        bufferHoldingAncestor = abais.getAncestor();
      } else {
        bufferHoldingAncestor = abais;
      }
      // Advance the source past the shared region as if it had been consumed
      abais.skip(newLen);
    }

    public LinkedReader getAncestor() {
      return bufferHoldingAncestor;
    }

    public char[] getBuffer() {
      return buf;
    }

    public long getLogicalStartIndex() {
      return logicalStartIdx;
    }

    /** Convert the provided logical offset into an offset into the physical buffer. */
    private static int getOffset(LinkedReader lis, long logicalOffset) {
      // A derived reader's own logical start is not buffer index 0, so offsets must be measured
      // against the buffer-holding ancestor when there is one.
      if (lis.getAncestor() != null) {
          lis = lis.getAncestor();
      }
      return NumberUtilities.longToInt(logicalOffset - lis.getLogicalStartIndex());
    }
  }

  private static final Logger log = LogManager.getLogger(RepeatableReader.class);

  /** The delegate which will be used until this class is closed */
  private Reader delegate;

  // The logical starting point of this data.
  private long logicalStartIdx;

  // The logical ending point of this data.
  private long logicalEndIdx;

  // The length of this data.
  private long length;

  // The maximum amount of memory that we should allocate to buffer this data
  // from an input stream.
  private int maxMemory;

  /** If we had to go the file route, this is where the temp file is */
  private File tempFile;

  /**
   * Creates a RepeatableReader for a source Reader between a logical start index and a logical end index. Data between the
   * indexes inclusive belongs in this reader. The first char this reader contains is at pos 0 with length logicalEndIdx-logicalStartIdx
   * +1
   * 
   * @param reader
   *          source data, if a RepeatableReader, we may be able to share it's blocks.
   * @param logicalStartIdx
   *          logical data starting point inclusive of the source data.
   * @param logicalEndIdx
   *          logical data ending point inclusive of the source data.
   * @param maxMemory
   *          maximum amount of memory we use if we have to create it.
   * @throws IOException
   *           if errors arose copying the source data and storing it in this repeatable.
   */
  private RepeatableReader(Reader reader, long logicalStartIdx, long logicalEndIdx, int maxMemory) throws IOException {
    this.logicalEndIdx = logicalEndIdx;
    this.logicalStartIdx = logicalStartIdx;
    this.maxMemory = maxMemory;

    // Both ends are inclusive, so start 10 and end 19 give a length of 10.
    length = logicalEndIdx - logicalStartIdx + 1l;

    if (reader instanceof RepeatableReader) {
      RepeatableReader parentReader = (RepeatableReader) reader;

      // In-memory delegates created here are always AccessibleCharArrayReader, so the cast below
      // holds. The int length fits because the range lies inside a parent char array.
      if (parentReader.isMemoryMapped()) {
        this.delegate = new AccessibleCharArrayReader((AccessibleCharArrayReader) parentReader.delegate, logicalStartIdx,
            (int) length);
      }

      else {
        // A delegate that is not in memory is always a RepeatableFileReader in this constructor.
        RepeatableFileReader parentsFileReader = (RepeatableFileReader) parentReader.delegate;

        // The memory threshold
        if (length <= maxMemory) {
          // Position the parent at the start of this range before copying
          parentReader.reset();
          long toSkip = logicalStartIdx - parentReader.logicalStartIdx;
          while (toSkip > 0) {
            long skipped = parentReader.skip(toSkip);
            if (skipped <= 0) {
              break;
            }
            toSkip -= skipped;
          }
          char[] buffer = new char[(int) length];
          int len;
          int readSoFar = 0;
          while ((len = parentReader.read(buffer, readSoFar, (int) length - readSoFar)) > 0) {
            readSoFar += len; // we might not get it all in one read
          }

          delegate = new AccessibleCharArrayReader(buffer, logicalStartIdx);
        }

        else {
          delegate = new RepeatableFileReader(parentsFileReader, logicalStartIdx, logicalEndIdx);
        }
      }
    }

    else {
      if (length <= maxMemory) {
        char[] buffer = new char[(int) length];
        int len;
        int readSoFar = 0;
        while ((len = reader.read(buffer, readSoFar, (int) length - readSoFar)) > 0) {
          readSoFar += len; // we might not get it all in one read
        }

        delegate = new AccessibleCharArrayReader(buffer, logicalStartIdx);
      }

      else {
        // Only a range larger than maxMemory goes to a temp file. close() deletes this file.
        tempFile = FileUtilities.createTempFile("dm_", "rr1");
        try {
          FileUtilities.storeToFile(reader, tempFile, length);

          if (tempFile.length() <= 0) {
            throw new EOFException("InputStream received is empty.");
          }
        } catch (IOException e) {
          tempFile.delete();
          throw e;
        }

        delegate = new RepeatableFileReader(tempFile, logicalStartIdx, logicalEndIdx);
      }
    }
  }

  /**
   * Return a RepeatableReader for this reader indicating a logical start index and logical end index into this stream.
   * 
   * @param reader
   *          source data, if a RepeatableReader, we may be able to share it's blocks.
   * @param logicalStartIdx
   *          logical data starting point inclusive of the source data.
   * @param logicalEndIdx
   *          logical data ending point inclusive of the source data.
   * @param maxMemory
   *          maximum amount of memory we use if we have to create it.
   * @return a RepeatableReader who's position 0 will be at the logicalStartIdx of the source reader and is length
   *         logicalEndIdx-logicalStartIdx+1. The source data may be shared, the returned RepeatableReader is independant and
   *         position/repeats are not shared with the source data.
   * @throws IOException
   *           if errors arose copying the source data and storing it in this repeatable.
   */
  public static RepeatableReader getReader(Reader reader, long logicalStartIdx, long logicalEndIdx, int maxMemory)
      throws IOException {
    if (reader instanceof RepeatableReader) {
      RepeatableReader ris = (RepeatableReader) reader;
      // Bounds are checked only against a RepeatableReader source. A plain Reader is accepted with
      // any indexes.
      if (logicalStartIdx < ris.logicalStartIdx || logicalStartIdx > ris.logicalEndIdx) {
          throw new IllegalArgumentException("logical start is outside current " + ris.getClass().getName());
      }

      if (logicalEndIdx < ris.logicalStartIdx || logicalEndIdx > ris.logicalEndIdx) {
          throw new IllegalArgumentException("logical end is outside current " + ris.getClass().getName());
      }
    }

    return new RepeatableReader(reader, logicalStartIdx, logicalEndIdx, maxMemory);
  }

  // ------------------------------------------------------------------- //
  // implementation
  // ------------------------------------------------------------------- //

  public boolean isMemoryMapped() {
    // True for both in-memory paths, whether the buffer is shared or copied.
    return delegate instanceof CharArrayReader;
  }

  public int read() throws IOException {
    return delegate.read();
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
    return delegate.read(cbuf, off, len);
  }

  public int read(char[] cbuf) throws IOException {
    return delegate.read(cbuf);
  }

  /** Reset this stream to itself's start. */
  public synchronized void reset() throws IOException {
    // For an in-memory delegate this returns to the range's start offset, which CharArrayReader
    // uses as its initial mark.
    delegate.reset();
  }

  public void close() throws IOException {
    delegate.close();
    // tempFile is set only when this reader created the file. Readers that share a parent's file
    // leave deletion to the parent.
    if ((tempFile != null) && !tempFile.delete()) {
      log.warn("Could not delete temp file");
    }
  }

  public long skip(long n) throws IOException {
    return delegate.skip(n);
  }

  // ------------------------------------------------------------------- //
  // test and package use
  // ------------------------------------------------------------------- //

  protected Reader getDelegate() {
    return delegate;
  }
}
