package com.lanrarix.template;

import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple data holder class that holds a generated document and its
 * length.
 */
public class BasicDocument implements Document {

  /**
   * Only the instance fields below are written by writeExternal, in a fixed order; these two files
   * never leave this process.
   */
  private static final Logger log = LogManager.getLogger(BasicDocument.class);
  private InputStream inputStream;
  private long length;
  private int documentPageCount;
  private boolean processedByExternalConverter;
  private long remoteWaitTimeMs;
  /**
   * Set only by readExternal. It backs inputStream and is deleted by cleanup.
   */
  private transient File tempFile;
  /**
   * Set only when a file is passed in with deleteOnCleanup true. It is deleted by cleanup.
   */
  private transient File cleanupFile;

  public BasicDocument() {
  }

  /**
   * Constructs a basic document with the given stream and unknown length.
   * @param in of the document
   */
  public BasicDocument(InputStream in) {
    // A length of -1 marks the length as unknown.
    this(in, -1L);
  }

  /**
   * Constructs a basic document from the given file and its length.
   * This constructor does not delete the argument file on cleanup.
   *
   * @param in of the document
   * @exception FileNotFoundException when file does not exists
   */
  public BasicDocument(File in)
          throws FileNotFoundException {
    this(in, false);
  }

  /**
   * Constructs a basic document from the given file and its length.
   *
   * @param in of the document
   * @param deleteOnCleanup set to <code>false</code> to disable deletion of the
   * file.
   * @exception FileNotFoundException when file does not exists
   */
  public BasicDocument(File in, boolean deleteOnCleanup)
          throws FileNotFoundException {
    this(in, deleteOnCleanup, 0);
  }

  /**
   * Constructs a basic document from the given file and its length.
   *
   * @param in of the document
   * @param deleteOnCleanup set to <code>false</code> to disable deletion of the
   * file
   * @param documentPageCount number of pages in this document
   * @exception FileNotFoundException when file does not exists
   */
  public BasicDocument(File in, boolean deleteOnCleanup, int documentPageCount)
          throws FileNotFoundException {
    // The length comes from File.length() when the stream is opened. If the file is missing, the
    // constructor throws before cleanupFile is set.
    this(new FileInputStream(in), in.length(), documentPageCount);
    if (deleteOnCleanup) {
      this.cleanupFile = in;
    }
  }

  /**
   * Constructs a basic document with the given stream and length.
   * @param in of the document
   * @param length of the document
   */
  public BasicDocument(InputStream in, long length) {
    this(in, length, 0);
  }

  /**
   * Constructs a basic document with the given stream, length and page number
   * @param in of the document
   * @param length of the document
   * @param documentPageCount number of pages in this document
   *
   */
  public BasicDocument(InputStream in, long length, int documentPageCount) {
    this.inputStream = in;
    this.length = length;
    this.documentPageCount = documentPageCount;
  }

  @Override
  public InputStream getInputStream() {
    return inputStream;
  }

  /**
   * Sets the input stream
   * @param inputStream
   */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  @Override
  public long getLength() {
    return length;
  }

  /**
   * Sets the length of the document
   * @param length
   */
  public void setLength(long length) {
    this.length = length;
  }

  public int getDocumentPageCount() {
    return this.documentPageCount;
  }

  public void setDocumentPageCount(int documentPageCount) {
    this.documentPageCount = documentPageCount;
  }

  public long getRemoteWaitTime() {
    return this.remoteWaitTimeMs;
  }

  public void setRemoteWaitTime(long remoteWaitTimeMs) {
    this.remoteWaitTimeMs = remoteWaitTimeMs;
  }

  public boolean getPocessedByExternalConverter() {
    return this.processedByExternalConverter;
  }

  public void setProcessedByExternalConverter(boolean processedByExternalConverter) {
    this.processedByExternalConverter = processedByExternalConverter;
  }

  // object overriding
  @Override
  public boolean equals(Object comparedObject) {
    if (this == comparedObject) {
      return true;
    }
    if (comparedObject == null || !(comparedObject instanceof BasicDocument)) {
      return false;
    }
    BasicDocument other = (BasicDocument) comparedObject;

    // Streams are compared only by presence, so two documents with the same fields but different
    // content are equal. hashCode uses the same fields and the same presence test, which keeps the
    // two consistent.
    return
            this.length == other.length
            &&
            this.documentPageCount == other.documentPageCount
            &&
            this.processedByExternalConverter == other.processedByExternalConverter
            &&
            this.remoteWaitTimeMs == other.remoteWaitTimeMs
            &&
            Equivalence.bothNullOrBothNotNull(getInputStream(), other.getInputStream())
            // there may be two different stream objects with equivalant data
            // which are not compare by this method
            ;
  }

  @Override
  public int hashCode() {
    // The long sum is narrowed to its low 32 bits. Example: length 10, 2 pages, not processed and
    // wait 0 give 20 + 2022 + 161 = 2203, or 155826 with a stream.
    int hash = (int) (length * 2
            + 1011 * documentPageCount
            + ((processedByExternalConverter) ? 125 : 161)
            + remoteWaitTimeMs * 643);

    // modifier if we have a document
    if (inputStream != null) {
      hash += 153623;
    }
    return hash;
  }

  /**
   * This method implies the standard equals method working correctly and
   * checks equality of streams by reading the bytes.
   *
   * This method is intended specifically for test cases. It has not been tuned
   * for performance.
   * @param other
   * @return
   */
  @SuppressWarnings("boxing")
  boolean deepEquals(final BasicDocument other) {
    // Reads both streams to the end, so neither can be read again afterwards.
    return (equals(other)
            && Equivalence.inputStreamsEqual(getInputStream(), other.getInputStream()));
  }

  /**
   * Reads long, int, boolean, long, then raw bytes, in exactly the order writeExternal writes
   * them. Changing either side breaks the other.
   */
  @Override
  public void readExternal(ObjectInput in) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("readExternal start");
    }
    // read the fields
    length = in.readLong();
    documentPageCount = in.readInt();
    processedByExternalConverter = in.readBoolean();
    remoteWaitTimeMs = in.readLong();

    // read the remaining bytes into a temporary file and make
    // the input stream just read from that file
    tempFile = File.createTempFile("dm_", "BasicDocument");

    // read the file
    boolean written = false;
    FileOutputStream outStream = new FileOutputStream(tempFile);
    try {
      byte[] buffer = new byte[4096];
      int len = 0;
      // The content has no length prefix. Everything up to the end of the input is document content,
      // so it must be read last.
      while ((len = in.read(buffer)) != -1) {
        outStream.write(buffer, 0, len);
      }
      written = true;
    } finally {
      // close the stream and file
      outStream.close();
      if (!written) {
        FileUtilities.delete(tempFile);
        tempFile = null;
      }
    }
    // The new stream reads from the temp file, which cleanup deletes.
    inputStream = new FileInputStream(tempFile);
    if (log.isDebugEnabled()) {
      log.debug("readExternal end");
    }
  }

  /**
   * Consumes inputStream to the end, so a document can be written only once unless the stream is
   * replaced. A null stream throws NullPointerException.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {

    log.debug("writeExternal start");

    // write the fields
    byte[] buffer = new byte[4096];
    int readLen = 0;
    // This writes the stored length, not the number of content bytes that follow.
    out.writeLong(length);
    out.writeInt(documentPageCount);
    out.writeBoolean(processedByExternalConverter);
    out.writeLong(remoteWaitTimeMs);

    // read the whole stream and write it to the output
    while ((readLen = inputStream.read(buffer)) != -1) {
      out.write(buffer, 0, readLen);
    }
    log.debug("writeExternal end");
  }

  public static void cleanup(BasicDocument doc) {
    cleanup(doc, false);
  }

  public static void cleanup(BasicDocument doc, boolean deleteCleanupFileParent) {
    if (doc != null) {
      doc.cleanup();
      if (deleteCleanupFileParent && doc.cleanupFile != null) {
        // Runs after doc.cleanup() and only when a cleanup file was set.
        FileUtilities.delete(doc.cleanupFile.getParentFile());
      }
    }
  }

  @Override
  public void cleanup() {
    // The stream is closed before the temp file it reads from is deleted.
    FileUtilities.close(this.inputStream);
    this.inputStream = null;

    FileUtilities.delete(this.tempFile);
    this.tempFile = null;

    // cleanupFile is left set so that the static cleanup can still find its parent directory.
    FileUtilities.delete(this.cleanupFile);
  }

  @Override
  protected void finalize()
          throws Throwable {
    // finally safety net
    try {
      // A stream that is still open here means cleanup was never called.
      if (this.inputStream != null) {
        log.warn("Cleanup in finalizer");
      }
      cleanup();
    } finally {
      super.finalize();
    }
  }
}
