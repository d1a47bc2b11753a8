package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataManipulator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Echos the input data to the output channel.
 * <p>
 * Used to test the channel piping of the 
 * pipeline.
 */
public class EchoManipulator implements DataManipulator {
	private WritableByteChannel outputChannel;
	private static final Logger log = LogManager.getLogger(EchoManipulator.class);
	
	/* (non-Javadoc)
	 * @see com.lanrarix.util.pipeline.DataManipulator#manipulate(java.nio.ByteBuffer)
	 */
	public void manipulate(ByteBuffer data) throws IOException {
		// Logs only the remaining bytes, decoded with the platform charset. It needs an
		// array-backed buffer and leaves position unchanged, so the write below still sends
		// everything.
		log.debug("Chunk:" + new String(data.array(), data.arrayOffset() + data.position(), data.limit() - data.position()));
		// Writes whatever the channel accepts. Any unwritten bytes stay in the buffer after its
		// position.
		this.outputChannel.write(data);
	}

	/* (non-Javadoc)
	 * @see com.lanrarix.util.pipeline.DataManipulator#setOutputChannel(java.nio.channels.WritableByteChannel)
	 */
	public void setOutputChannel(WritableByteChannel outChannel) {
		this.outputChannel = outChannel;
	}
}
