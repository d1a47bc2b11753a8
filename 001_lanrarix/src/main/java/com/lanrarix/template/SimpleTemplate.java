package com.lanrarix.template;

import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Model class for a Template with it's metadata and contents.
 */
public class SimpleTemplate implements Template {

  private static final Logger log = LogManager.getLogger(SimpleTemplate.class);
  private long length;
  private TemplateIdentifier id;
  private TemplateDetails details;
  private TemplateAnalysis analysis;
  private InputStream inputStream;
  /**
   * Set only by readExternal. It backs inputStream and is deleted by cleanup.
   */
  private File deserializeFile;

  /**
   * @return size in bytes of the template input stream.
   */
  @Override
  public long getLength() {
    return this.length;
  }

  /**
   * Sets the size of the template input stream.
   * @param length to set
   */
  public void setLength(long length) {
    this.length = length;
  }

  /**
   * Gets the analysis results of this template. Will be null if template has
   * not been analysed.
   * @return analysis
   */
  @Override
  public TemplateAnalysis getAnalysis() {
    return this.analysis;
  }

  /**
   * Sets the analysis results of this template.
   * @param analysis to set
   */
  public void setAnalysis(TemplateAnalysis analysis) {
    this.analysis = analysis;
  }

  /**
   * Gets any additional information about this template.
   * @return details
   */
  @Override
  public TemplateDetails getDetails() {
    return this.details;
  }

  /**
   * Sets the additional information for this template
   * @param details to set
   */
  public void setDetails(TemplateDetails details) {
    this.details = details;
  }

  /**
   * Gets the identifier for this template
   * @return template id
   */
  @Override
  public TemplateIdentifier getId() {
    return this.id;
  }

  /**
   * Sets the id for this template
   * @param id to set
   */
  public void setId(TemplateIdentifier id) {
    this.id = id;
  }

  /**
   * Gets the stream containing the actual contents of this template
   * @return template input stream. Null if not known.
   */
  @Override
  public InputStream getInputStream() {
    return this.inputStream;
  }

  /**
   * Sets the actual contents of this template.
   * @param inputStream to set
   */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Reads the object contents from given input stream.
   * @param in
   * @throws java.io.IOException
   * @throws java.lang.ClassNotFoundException
   */
  @Override
  public void readExternal(ObjectInput in)
          throws IOException, ClassNotFoundException {

    // read the size and id
    this.length = in.readLong();
    this.id = (TemplateIdentifier) in.readObject();
    this.details = (TemplateDetails) in.readObject();
    this.analysis = (TemplateAnalysis) in.readObject();

    // the rest is easiest done into a tmp file
    File outFile = File.createTempFile(
            "dm_",
            SimpleTemplate.class.getSimpleName());
    FileOutputStream outStream = null;
    try {
      outStream = new FileOutputStream(outFile);
      byte[] buffer = new byte[4096];
      int len;

      // read the stream into the file
      while ((len = in.read(buffer)) != -1) {
        outStream.write(buffer, 0, len);
      }
      outStream.close();
      // and reopen from there
      this.inputStream = new FileInputStream(outFile);
      // delete this file on cleanup
      this.deserializeFile = outFile;
    } catch (IOException e) {
      // tidy up before we rethrow the exception
      FileUtilities.close(outStream);
      FileUtilities.delete(outFile);
      FileUtilities.close(inputStream);
      throw e;
    } finally {
      // On success the stream is already closed, and closing a FileOutputStream twice has no
      // effect.
      FileUtilities.close(outStream);
    }
  }

  /**
   * Consumes inputStream to the end. A null stream throws NullPointerException.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {

    byte[] buffer = new byte[4096];
    int readLen;
    //write the objects
    out.writeLong(this.length);
    out.writeObject(this.id);
    out.writeObject(this.details);
    out.writeObject(this.analysis);

    // write the stream
    while ((readLen = inputStream.read(buffer)) != -1) {
      out.write(buffer, 0, readLen);
    }
  }


  // object overriding
  /**
   * Two SimpleTemplates are equal if they all have the same length, details,
   * identifier, analysis and either both or neither have a stream
   * @param comparedObject
   * @return true if objects are equal
   */
  @Override
  public boolean equals(Object comparedObject) {

    if (this == comparedObject) {
      return true;
    }
    if (comparedObject == null || !(comparedObject instanceof SimpleTemplate)) {
      return false;
    }

    SimpleTemplate other = (SimpleTemplate) comparedObject;

    // Streams are compared by presence only. deepEquals compares their bytes.
    return getLength() == other.getLength()
            && Equivalence.bothNullOrBothNotNull(getInputStream(), other.getInputStream())
            && Equivalence.equivalentObjects(getId(), other.getId())
            && Equivalence.equivalentObjects(getDetails(), other.getDetails())
            && Equivalence.equivalentObjects(getAnalysis(), other.getAnalysis());

  }

  // equals plus a byte-by-byte comparison of the streams
  boolean deepEquals(final SimpleTemplate other) {
    return (equals(other)
            && Equivalence.inputStreamsEqual(getInputStream(), other.getInputStream()));
  }

  @SuppressWarnings("boxing")
  @Override
  public int hashCode() {
    // The cast applies to length before doubling. Example: length 100 with a stream gives 201
    // before the member hashes are added.
    int hash = (int) this.length * 2;
    // modifier if we have a document
    if (inputStream != null) {
      hash += 1;
    }
    hash += id == null ? 0 : id.hashCode();
    hash += details == null ? 0 : details.hashCode();
    hash += analysis == null ? 0 : analysis.hashCode();
    return hash;
  }

  @Override
  public void cleanup() {
    FileUtilities.close(this.inputStream);
    this.inputStream = null;
    // deserializeFile is only set for deserialized templates. For others this has nothing to
    // delete.
    FileUtilities.delete(this.deserializeFile);
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // A stream that is still open here means cleanup was never called.
      if (this.inputStream != null) {
        log.warn(" cleanup in finalizer");
      }
      cleanup();
    } finally {
      super.finalize();
    }
  }
}
