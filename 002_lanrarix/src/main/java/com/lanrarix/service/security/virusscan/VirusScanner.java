/*
 * Contract for scanning one file and for checking whether the scanning backend is ready.
 */
package com.lanrarix.service.security.virusscan;

import java.io.File;
import java.io.IOException;

public interface VirusScanner
{

	public VirusScanResult scan (File theFile) throws IOException;


	public VirusScannerCheckResult checkReadyStatus () throws IOException;
}
