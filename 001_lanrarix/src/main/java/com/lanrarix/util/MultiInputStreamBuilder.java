package com.lanrarix.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultiInputStreamBuilder extends InputStream
{
  private static final int VERSION_NUMBER = 1;
  private File[] files;
  private InputStream currentStream;
  private int currentStreamIdx = -1;
  private byte[] streamPreamble;
  private int streamPreambleIdx = -1;
  static final byte[] STREAM_POSTAMBLE = "EOSMarker".getBytes();
  static final byte[] STREAM_IDENTIFIER = "MULTIStream".getBytes();
  
  private int streamPostambleIdx = -1;
  
  public MultiInputStreamBuilder(File[] files)
  {
    this.files = files;
  }

  public void close() throws IOException
  {
    // closes the sub-stream currently being read, if any
    if (currentStream != null) {
      currentStream.close();
    }
  }
  
  public int read(byte[] b, int off, int len) throws IOException
  {
    int bytesRead = 0;

    // add the postamble bytes here...
    if (streamPostambleIdx != -1)
    {
      while (streamPostambleIdx < STREAM_POSTAMBLE.length
          && bytesRead < len)
      {
        b[off + bytesRead] = STREAM_POSTAMBLE[streamPostambleIdx];
        bytesRead++;
        streamPostambleIdx++;
      }
      if (streamPostambleIdx == STREAM_POSTAMBLE.length) {
        // completely processed the postamble, so clear it
        streamPostambleIdx = -1;
      }
    }
    
    // then add the preamble bytes
    if (streamPreambleIdx != -1) {
      while (streamPreambleIdx < streamPreamble.length && bytesRead < len) {
        b[off + bytesRead] = streamPreamble[streamPreambleIdx];
        bytesRead++;
        streamPreambleIdx++;
      }
      if (streamPreambleIdx == streamPreamble.length) {
        // completely processed the header, so clear it.
        streamPreamble = null;
        streamPreambleIdx = -1;
      }
    }
    
    if (bytesRead < len) {
      if (currentStream == null) {
        // we haven't started yet, so first stream needs preamble
        // get the next stream, and save the preamble so we can repeat it
        // when we come to it in the next part of this read() method
        getNextStream();
        if (currentStream == null) {
          return (bytesRead == 0 ? -1 : bytesRead);
        } else {
          // successfully got the next stream
          return bytesRead + read(b, off + bytesRead, len - bytesRead);
        }
      } else {
        // read from the real stream...
        int readFromReal = currentStream.read(b, off + bytesRead, len - bytesRead);
        if (readFromReal == -1) {
          streamPostambleIdx = 0; // record that we will need to process the postamble
          // this stream is finished.  So get the next one.
          getNextStream();
          // fill the request from the postamble (and any next preamble) rather than return 0
          return bytesRead + read(b, off + bytesRead, len - bytesRead);
        } else {
          bytesRead += readFromReal;  
        }
      }
    }
    return bytesRead;
  }
  
  private void getNextStream() throws IOException
  {
    if (currentStream != null) {
      currentStream.close();
      currentStream = null;
    }
    // have a real stream before we need to write any preamble
    currentStreamIdx++;
    if (currentStreamIdx < files.length) {
      // note - we do not close this underlying stream
      // we need it be be available for reading as the caller
      // of this method will inevitably want to read from this
      // object
      currentStream = new FileInputStream(files[currentStreamIdx]);
      // set the length bit.
      int arrayIdx = 0;
      if (currentStreamIdx == 0) {
        streamPreamble = new byte[2 + STREAM_IDENTIFIER.length + 8];
        streamPreamble[arrayIdx++] = (byte)(VERSION_NUMBER >> 8);
        streamPreamble[arrayIdx++] = (byte)(VERSION_NUMBER);
        System.arraycopy(STREAM_IDENTIFIER, 0, streamPreamble, arrayIdx, STREAM_IDENTIFIER.length);
        arrayIdx += STREAM_IDENTIFIER.length;
      } else {
        streamPreamble = new byte[8];
      }
      // now put the length of the stream in...
      long streamLen = files[currentStreamIdx].length();
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>56);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>48);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>40);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>32);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>24);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>16);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>8);
      streamPreamble[arrayIdx++] = (byte)(streamLen >>>0);

      streamPreambleIdx = 0;
    }
  }

  public int read() throws IOException
  {
    throw new IOException("read() not supported");
  }

  public long skip(long n) throws IOException
  {
    throw new IOException("Skip not supported");
  }
  
  public static void main(String[] args) throws IOException
  {
    String streamFile = "MIN.strm";
    File dir = new File("C:/temp/lanrarix/filestore/orig.doc");
    MultiInputStreamBuilder min = new MultiInputStreamBuilder(dir.listFiles(new FileFilter() {
      public boolean accept(File f) {
        return f.isFile() && !f.getName().equals("MIN.strm");
      }
    }));
    FileOutputStream fos = new FileOutputStream("C:/temp/lanrarix/filestore/orig.doc/MIN.strm");
    byte[] buffer = new byte[40];
    int len;
    while ((len = min.read(buffer)) != -1)
    {
      fos.write(buffer, 0, len);
    }
    min.close();
    fos.close();
  }
}
