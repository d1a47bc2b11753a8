package com.lanrarix.util.pipeline.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Thread that copies everything from inChannel to outChannel until end of input. The constructor
 * starts it.
 */
public class IOPiper extends Thread {
	private static long INSTANCE_NUMBER = 0;
	private boolean running = true;
	private ReadableByteChannel inChannel;
	private WritableByteChannel outChannel;
	private ByteBuffer buffer;
	private Exception failedException;
	
	public IOPiper(ReadableByteChannel inChannel, WritableByteChannel outChannel, int bufferSize) {
		this.setName("IOPiper "+IOPiper.INSTANCE_NUMBER++);
		this.inChannel  = inChannel;
		this.outChannel = outChannel;
		this.buffer = ByteBuffer.allocate(bufferSize);
		this.start();
	}
	
	public void shutdown() {
		if (running) {
			running = false;
		}
		// Interrupting a thread blocked on an interruptible channel closes that channel. The
		// resulting exception is recorded as the failure.
		this.interrupt();
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	public boolean failed() {
		return this.failedException != null;
	}
	
	public Exception getFailureException() {
		return this.failedException;
	}
	
	public static void shutdown(IOPiper piper) {
		if (piper != null) {
			piper.shutdown();
		}
	}
	
	public void run() {
		try {
			boolean bufferHasRemaining = true;
			
			buffer.clear();
			// Keeps looping after end of input (read returns -1) until the buffer holds no
			// unwritten bytes, so the tail is not lost.
			while (inChannel.read(buffer) >= 0 || bufferHasRemaining) {
				buffer.flip();
				outChannel.write(buffer);
				bufferHasRemaining = buffer.hasRemaining();
				// move any unwritten bytes to the start of the buffer
				// so the next read appends after them.
				buffer.compact();
			}
			
			this.running = false;
			
		} catch (IOException ioe) {
			this.failedException = ioe;
			this.running = false;
			buffer.clear();
		} finally {
			// Only pipe channels are closed here. Any other channel is left open for its owner.
			IOPiper.closeIfPipe(inChannel);
			IOPiper.closeIfPipe(outChannel);
		}
	}
	
	/**
	 * Checks if the supplied channel is a Pipe channel
	 * before closing it.  if it is not one the method
	 * will return immediately.
	 * 
	 * @param ch Channel
	 */
	private static void closeIfPipe(Channel ch) {
		if (ch != null) {
			if (ch instanceof Pipe.SinkChannel || ch instanceof Pipe.SourceChannel) { 
				try {
					ch.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	
	
	
}
