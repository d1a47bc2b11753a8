package com.lanrarix.document.converter.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.RemoteConverter;
import com.lanrarix.document.converter.RemoteConverterGateway;
import com.lanrarix.util.DMProperties;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * A pool group of two gateways to a remote converter server, as the pool builds them; the tyre
 * kick needs no office.
 */
class ConverterPoolGroupTest {

	@Test
	void tyreKickWhileAConverterIsInUseTakesNoneOffline() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		DMProperties.initialise(null);
		RemoteConverter server = new RemoteConverter(port);
		Thread serving = new Thread(server, "pool-group-test");
		serving.start();
		ConverterPoolGroup group = new ConverterPoolGroup("g", "g");
		try {
			for (int i = 0; i < 2; i++) {
				ConverterInstance instance = new ConverterInstance(new ConverterPoolProperties("127.0.0.1", port, null,
						RemoteConverterGateway.class.getName(), null), false);
				instance.initialize();
				group.addInstance(instance);
			}
			DocumentFormatConverter inUse = group.getConverterFromPool();
			// the one converter left is checked, returned, and borrowed again within the same pass
			group.kickTheTyres();
			assertEquals(0, group.getGroupStatus().getConverterCountOffline());
			group.returnConverterToPool(inUse, false);
		} finally {
			group.shutdown();
			server.shutdown();
			serving.join(10000);
			DMProperties.release();
		}
	}
}
