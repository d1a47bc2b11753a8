/*
 * Copies a zip archive from a task's input channel to its output channel entry by entry, so each
 * entry is decompressed and compressed again. processTask walks the entries, and processZipEntry2
 * copies each one through the worker's shared 1024-byte buffer.
 */
package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.ChannelDataTask;
import com.lanrarix.util.pipeline.DataManipulatorFactory;
import com.lanrarix.util.pipeline.DataTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipChannelDataWorker extends BasicChannelDataWorker {
	private final byte[] buffer = new byte[1024];
	
	public ZipChannelDataWorker(DataManipulatorFactory dataManipulatorFactory) {
		super(dataManipulatorFactory);
	}

	protected void processTask(DataTask task) throws IOException {
		// Any task other than a ChannelDataTask fails here with ClassCastException.
		ChannelDataTask channelDataTask = (ChannelDataTask)task;
		InputStream in = Channels.newInputStream(channelDataTask.getInputChannel());
		ZipInputStream zipIn = new ZipInputStream(in);
		ZipOutputStream zipOut = 
			new ZipOutputStream(
					Channels.newOutputStream(channelDataTask.getOutputChannel()));
		
		ZipEntry entry;
		while((entry = zipIn.getNextEntry()) != null) {
			this.processZipEntry2(entry, zipIn, zipOut);
		}
		// finish writes the archive's closing data without closing the output channel.
		zipOut.finish();
	}
	
	/**
	 * Copy the data of the current entry of the input zip into a new
	 * entry of the same name in the output zip.
	 */
	protected void processZipEntry2(ZipEntry entry, ZipInputStream zipIn, ZipOutputStream zipOut) throws IOException {
		long streamed = 0;
		int read = 0;
		System.out.println("entry:"+entry.getSize()+" "+entry.getName());
		// Only the name is carried over to the new entry.
		zipOut.putNextEntry(new ZipEntry(entry.getName()));

		// read returns -1 at the end of the current entry, not at the end of the whole archive.
		while((read = zipIn.read(buffer)) != -1) {
			zipOut.write(buffer, 0, read);
			streamed += read;
		}
		
		zipOut.closeEntry();
	}
}
