package com.lanrarix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DMPropertiesTest {

	@AfterEach
	void reset() {
		System.clearProperty(Configuration.P_CONVERTER_POOL_CONFIG);
		DMProperties.release();
	}

	@Test
	void defaultsAreOverlaidByConfigurationThenSystemProperties() {
		DMProperties.initialise(null);
		assertEquals("1", DMProperties.getString(Configuration.P_CONVERTER_POOL_CONFIG));
		assertEquals(4096, DMProperties.getInt("lanrarix.stream.buffer.size"));
		assertNull(DMProperties.getString("lanrarix.no.such.key"));
		assertEquals(7, DMProperties.getInt("lanrarix.no.such.key", 7));

		DMProperties.initialise(new Configuration().setConverterPoolConfiguration("127.0.0.1:2100"));
		assertEquals("127.0.0.1:2100", DMProperties.getString(Configuration.P_CONVERTER_POOL_CONFIG));

		System.setProperty(Configuration.P_CONVERTER_POOL_CONFIG, "3");
		assertEquals(3, DMProperties.getInt(Configuration.P_CONVERTER_POOL_CONFIG));
	}

	@Test
	void listsJoinSeveralKeysAndResolveTheHomeReference() {
		System.setProperty(Configuration.P_CONVERTER_POOL_CONFIG, "${home}/program; lib");
		String[] values = DMProperties.getStringArray(Configuration.P_CONVERTER_POOL_CONFIG, ";",
				new DMProperties.LeadingHomePropertyValueProcessor("/opt/office/"));
		assertArrayEquals(new String[] {"/opt/office/program", "lib"}, values);
		assertArrayEquals(new String[] {"${home}/program", "lib", "<<"}, DMProperties.getStringArray(
				new String[] {Configuration.P_CONVERTER_POOL_CONFIG, Configuration.P_PLAIN_FIELD_PREFIX}, ";"));
	}
}
