package com.lanrarix.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.document.DocumentConverter;
import com.lanrarix.document.converter.RemoteConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.util.Configuration;
import com.lanrarix.util.DMProperties;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote converter server (its own LibreOffice) on a loopback port, and a converter pool
 * whose override points at it: the pool holds only the gateway, so the conversion is served
 * remotely.
 */
class RemoteConverterTest {

	@TempDir
	File dir;

	@Test
	void poolConvertsThroughRemoteConverter() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		DMProperties.initialise(null);
		RemoteConverter server = new RemoteConverter(port);
		Thread serving = new Thread(server, "remote-converter-test");
		serving.start();
		try {
			DMProperties.initialise(new Configuration().setConverterPoolConfiguration("127.0.0.1:" + port));
			ConverterPool.initialise(999);
			assertEquals(1, ConverterPool.getGroupStatus().getConverterCountOnline());

			File pdf = new File(dir, "remote.pdf");
			DocumentConverter.convert(OfficeFiles.odt(new File(dir, "r.odt"), "Served remotely"), pdf);
			assertTrue(((String) OfficeFiles.pdf(pdf)[1]).contains("Served remotely"));
		} finally {
			ConverterPool.release();
			server.shutdown();
			serving.join(10000);
			DMProperties.release();
		}
	}
}
