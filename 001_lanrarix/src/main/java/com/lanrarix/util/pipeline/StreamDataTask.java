package com.lanrarix.util.pipeline;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link DataTask} reading from a stream and writing to a stream.
 */
public interface StreamDataTask extends DataTask {

	/**
	 * @return the input
	 */
	InputStream getInputStream();

	/**
	 * @return the output, possibly null
	 */
	OutputStream getOutputStream();
}
