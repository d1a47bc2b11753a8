/*
 * Computes SHA-256 hashes of a file or stream by handing a fresh SHA-256 MessageDigest and the
 * stream to the inherited digest method. The file overload opens its own stream and closes it in
 * finally, even when digest throws.
 */
package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Utilities extends HashUtilities {
	
    static final Logger log = LogManager.getLogger(SHA256Utilities.class);

	public static String getSHA256Hash(final File theFile) throws IOException {
		MessageDigest digest = getSHA256Digest();
        FileInputStream inputStream = new FileInputStream(theFile);
        try {
                return digest(digest, inputStream);
        } finally {
                FileUtilities.close(inputStream);
        }
	}

	public static String getSHA256Hash(final InputStream in) throws IOException {
		MessageDigest digest = getSHA256Digest();
        return digest(digest, in);
	}
	
	/**
	 * Returns a new digest each call, or logs the NoSuchAlgorithmException and returns null, which
	 * callers pass straight on to digest.
	 */
	public static MessageDigest getSHA256Digest() {
        MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException nsae) {
			digest = null;
			log.error("Could not instantiate MessageDigest", nsae);
		}
		return digest;
	}
}
