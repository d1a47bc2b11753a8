package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * Utilities and methods to help with the generation of hashes for files.
 */
public class HashUtilities {
	static final Logger log = LogManager.getLogger(HashUtilities.class);

	/**
	 * Digest the file and all sub files if it is a directory, logging the
	 * names and hashes at debug level.
	 * @param digest
	 * @param file
	 * @throws IOException 
	 */
	protected static void digest(MessageDigest digest, File file)
		throws IOException {
		if (file.isDirectory()) {
			File[] subs = file.listFiles();
			for (int i=0; subs != null && i<subs.length; i++) {
				digest(digest, subs[i]);
			}
		} else {
			// The stream is closed in finally so a failed read does not leave the file open.
			// Closing the buffered wrapper also closes the file stream.
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				log.debug(digest(digest, in) + " : " + file.getName());
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}
	
	/**
	 * Finishes the digest and renders it as lowercase hex, two characters per byte. A 16-byte MD5
	 * gives 32 characters. digest() also resets the MessageDigest for its next use.
	 */
	public static String getHexString(MessageDigest digest, DigestInputStream in)
		throws IOException {
        StringBuffer hexString = new StringBuffer(); 
        byte[] code = digest.digest();
        int digestLength = code.length;
        for (int i=0; i<digestLength; i++) {
            hexString.append(hexDigit(code[i]));
        }
        return hexString.toString();
	}
	/**
	 * Given a message digest and an open input stream, workout the hash
	 * for the file presented as a hexadecimal string.
	 * @param digest Must be MD5, SHA etc
	 * @param inStream the input file
	 * @return a hex string of the digest
	 * @throws IOException
	 */
	public static String digest(MessageDigest digest, InputStream inStream)
		throws IOException {
        // Resets the digest so bytes left by an earlier caller are not folded into this hash.
        digest.reset();
        DigestInputStream in = new DigestInputStream(inStream, digest);
        byte[] buffer = new byte[4096];
		// Reading to end of stream is what feeds the digest; the bytes read are discarded. The
		// stream is not closed here.
		while(in.read(buffer)!=-1){}
        return getHexString(digest, in);
	}
	
    /**
     * High nibble first, then low. Masking with 0xF drops sign extension, so byte -1 (0xFF) gives
     * "ff".
     */
    private static String hexDigit(byte value) {
        StringBuffer sb = new StringBuffer();
        char c = (char) ((value >> 4) & 0xF);
        if (c > 9) {
            c = (char) ((c - 10) + 'a');
        } else {
            c = (char) (c + '0');
        }
        sb.append(c);
        c = (char) (value & 0xF);
        if (c > 9) {
            c = (char) ((c - 10) + 'a');
        } else {
            c = (char) (c + '0');
        }
        sb.append(c);
        return sb.toString();
    }

}
