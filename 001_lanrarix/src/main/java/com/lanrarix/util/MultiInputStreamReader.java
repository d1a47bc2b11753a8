package com.lanrarix.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MultiInputStreamReader extends InputStream
{

  private InputStream currentStream;
  private long currentStreamLength;
  private long currentStreamReadSoFar;

  private static final int READ_SUBSTREAM = 3;
  private static final int READ_POSTAMBLE = 4;

  private byte[] postambleBuffer = new byte[MultiInputStreamBuilder.STREAM_POSTAMBLE.length];
  private DataInputStream dis;

  /**
   * the current read state
   */
  private int state = 0;
  private boolean headerRead;

  /**
   * read a multi-stream input stream.<br/>
   * <strong>FORMAT:</strong><br/> The first stream created by the 
   * MultiInputStreamBuilder is preceded
   * by the version bytes 0x00, 0x01 and then prefixed by the string "MULTIStream" in ASCII.<br/>
   * each stream is preceded with its length, in bytes, which 
   * must be a 64 bit signed integer (long in java) in Big Endian format.
   * <br/>
   * following each stream is the string "EOSMarker", in ASCII
   *  
   * @param in the MultiInputStream
   */
  public MultiInputStreamReader(InputStream in)
  {
    this.currentStream = in;
    this.dis = new DataInputStream(in);
  }

  public boolean nextStream() throws IOException
  {
    boolean eof = false;
    
    if (!headerRead) {
      try {
        // version bytes, not checked
        dis.readShort();
  
        {
          // read in the stream identifier to ensure that it looks like a
          // MultiInputStream.
          byte[] buffer = new byte[MultiInputStreamBuilder.STREAM_IDENTIFIER.length];
          dis.readFully(buffer);
          validateStreamIdentifier(buffer);
        }
      } catch (EOFException eof2) {
        eof=true;
      }
      headerRead = true;
    }
    
    currentStreamReadSoFar = 0;
    if (!eof) {
      try {
        currentStreamLength = dis.readLong();
        state = READ_SUBSTREAM;
      } catch (EOFException e) {
        eof = true;
      }
    }
    return !eof;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    // -1 also once the sub-stream's postamble has been read, until nextStream
    int bytesRead = -1;
    if (state == READ_SUBSTREAM)
    {
      int maxRead =
          (int) Math.min(currentStreamLength - currentStreamReadSoFar, len);
      int readLen = currentStream.read(b, off, maxRead);
      if (readLen == -1) {
        throw new EOFException("Stream truncated - end of sub-stream not reached");
      }
      currentStreamReadSoFar += readLen;
      if (currentStreamReadSoFar == currentStreamLength) {
        state = READ_POSTAMBLE;
      }
      bytesRead = readLen;
    } else if (state == READ_POSTAMBLE) {
      // actually valdiate the postamble
      dis.readFully(postambleBuffer);
      validatePostamble(postambleBuffer);
      state = 0;
    }
    return bytesRead;
  }
  
  public void close() throws IOException
  {
    dis = null;
    currentStream.close();
  }

  private static void validatePostamble(byte[] postamble) throws IOException
  {
    if (!Arrays.equals(postamble, MultiInputStreamBuilder.STREAM_POSTAMBLE)) {
      throw new IOException("Stream corrupted - end of sub-stream not found");
    }
  }

  private static void validateStreamIdentifier(byte[] bytes) throws IOException
  {
    if (!Arrays.equals(bytes, MultiInputStreamBuilder.STREAM_IDENTIFIER)) {
      throw new IOException("Not a MultiInputStream");
      
    }
    
  }

  
  public static void main(String[] args) throws IOException
  {
    String streamFile = "C:/temp/lanrarix/filestore/orig.doc/MIN.strm";
    MultiInputStreamReader min = new MultiInputStreamReader(new FileInputStream(streamFile));
    int num=0;
    byte[] buffer = new byte[40];
    while (min.nextStream()) {
      FileOutputStream fos = new FileOutputStream("C:/temp/lanrarix/filestore/orig.doc/file."+num);
      int len;
      while ((len=min.read(buffer)) != -1) {
        fos.write(buffer, 0, len);
      }
      fos.close();
      num++;
    }
    min.close();
    
  }

  public int read() throws IOException
  {
    throw new IOException("read() not supported");
  }

  public long skip(long n) throws IOException
  {
    throw new IOException("Skip not supported");
  }
}
