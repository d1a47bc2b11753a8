/*
 * Passes data through unchanged: manipulate writes each buffer to the channel last given to
 * setOutputChannel, so that call must come first or manipulate throws a NullPointerException.
 */
package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.DataManipulator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * NoOp implmentation that just pipes through. I do nothing actually.
 */
public class BasicNoOpManipulator implements DataManipulator
{
   protected WritableByteChannel outputChannel;

   public void manipulate(ByteBuffer data) throws IOException 
   {
      outputChannel.write(data);
   }


   public void setOutputChannel(WritableByteChannel outChannel)
   {
      this.outputChannel = outChannel;
   }
}
