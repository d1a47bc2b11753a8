package com.lanrarix.web.service.util;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Prints digest of argument files.
 */
public class MD5Utilities2 {

    /** Logging */
    private static final Logger log = LogManager.getLogger(MD5Utilities2.class);

    /**
     * Recursively digests all files below 'file', logging the digest of each
     * file with its name. Any IOExceptions will be passed upwards.
     */
    static void digest(MessageDigest digest, File file) throws IOException {
        if (file.isDirectory()) {
            File[] subs = file.listFiles();
            // must be done in array order!
            for (int i = 0; subs != null && i < subs.length; i++) {
                digest(digest, subs[i]);
            }
        } else {
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                // Each logged value covers one file only, since the stream digest resets the
                // shared digest first. Results appear only when debug logging is on.
                log.debug( digest(digest, in)+" : "+file.getName() );
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Processes a single file and generates a string representation of its
     * MD5 hash code.
     *
     * @param theFile
     *            the file to process
     * @return a string representation of its MD5 hash code
     * @exception IOException
     *            if the file cannot be read
     */
    public static String getMD5Hash(File theFile) throws IOException {
        // Get a MessageDigest object
        MessageDigest digest = getMD5Digest();
        // Open the file and digest it
        FileInputStream inputStream = new FileInputStream(theFile);
        try {
            return digest(digest, inputStream);
        } finally {
            // This overload opens the file, so it closes it; the InputStream overload leaves
            // closing to the caller.
            FileUtilities.close(inputStream);
        }
    }

    /**
     * Processes a single stream and generates a string representation of its
     * MD5 hash code.
     *
     * @param in
     *            the stream to process
     * @return a string representation of its MD5 hash code
     * @exception IOException
     *            if the stream cannot be read
     */
    public static String getMD5Hash(InputStream in) throws IOException {
        // Get a MessageDigest object
        MessageDigest digest = getMD5Digest();
        // The stream is read to its end but not closed; the caller owns it.
        return digest(digest, in);
    }

    /** Returns an MD5 version of MessageDigest. */
    public static MessageDigest getMD5Digest() {
        MessageDigest digest = null;
        try {
            // Returns null if MD5 is not available, after logging the error.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
            log.error("Could not instantiate MessageDigest", nsae);
        }
        return digest;
    }

    /**
     * Gets the digest in a printable form.
     */
    public static String getHexString(MessageDigest digest, DigestInputStream in)
            throws IOException {
        StringBuffer hexString = new StringBuffer();
        // digest() completes the hash and resets the digest for reuse. MD5 gives 16 bytes, so the
        // result is 32 lowercase hex characters.
        byte[] code = digest.digest();
        int digestLength = code.length;
        for (int i = 0; i < digestLength; i++) {
            hexString.append(hexDigit(code[i]));
        }
        return hexString.toString();
    }

    /** Builds a digest and returns it in a printable form */
    public static String digest(MessageDigest digest, InputStream in)
            throws IOException {
        digest.reset();

        DigestInputStream din = new DigestInputStream(in, digest);
        byte[] buffer = new byte[4096];
        // Reads to end of stream only to feed the digest; the data itself is discarded.
        while (din.read(buffer) != -1)
            ;

        return getHexString(digest, din);
    }

    /** Returns a printable hex value of the given byte */
    private static String hexDigit(byte x) {
        StringBuffer sb = new StringBuffer();
        char c;

        // Upper four bits
        c = (char) ((x >> 4) & 0xf);
        // The & 0xf drops sign extension: byte 0xA3 (-93) shifted right is -6, and masking gives
        // 10, written as 'a'. The low nibble 3 gives '3', so the result is "a3".
        if (c > 9) {
            c = (char) ((c - 10) + 'a');
        } else {
            c = (char) (c + '0');
        }
        sb.append(c);

        // Lower four bits

        c = (char) (x & 0xf);
        if (c > 9) {
            c = (char) ((c - 10) + 'a');
        } else {
            c = (char) (c + '0');
        }

        sb.append(c);

        return sb.toString();
    }

    /**
     * Application entry point. Accepts a file or directory name, or reads standard input if none given.
     */
    public static void main(String[] args) throws Exception {
        // Only a lone -h shows usage and exits; with several arguments only the first is digested.
        if (args.length==1 && "-h".equalsIgnoreCase(args[0])) {
            printUsage();
            System.exit(0);
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        if (args.length == 0) {
            // With no arguments the digest of standard input goes to the debug log.
            log.debug(digest(digest, System.in));
        } else {
            digest(digest, new File(args[0]));
        }
    }

    /** Prints the usage of this program. */
    private static void printUsage() {
        // do nothing
    }
}
