/*
 * Calls DocumentConverter.main without a licence key. It checks that main throws
 * InvalidLicenseException and leaves nothing behind: SystemManager is not initialised, no
 * converter pool exists, no output file is written and no new child process runs.
 */
package com.lanrarix.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.util.InvalidLicenseException;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without a licence key the start-up refuses and leaves nothing running. */
class LicenceGateTest {

	@TempDir
	File dir;

	@Test
	void documentConverterMainIsRefusedWithoutKey() throws Exception {
		File in = OfficeFiles.odt(new File(dir, "in.odt"), "text");
		File out = new File(dir, "out.pdf");
		// The child processes that already exist are recorded first, so only processes started by
		// main are counted below.
		Set<Long> before = ProcessHandle.current().children().map(ProcessHandle::pid).collect(Collectors.toSet());
		InvalidLicenseException e = assertThrows(InvalidLicenseException.class,
				() -> DocumentConverter.main(new String[] { in.getPath(), out.getPath() }));
		assertTrue(e.getMessage().endsWith("No valid license available."), e.getMessage());
		assertFalse(SystemManager.isInitialized());
		// A count of -1 shows that no converter pool was started.
		assertEquals(-1, ConverterPool.getConverterCount());
		assertFalse(out.exists());
		// Any child process missing from the earlier snapshot would be a converter process started
		// by main.
		assertEquals(0, ProcessHandle.current().children().filter(p -> !before.contains(p.pid())).count()); // no soffice
	}
}
