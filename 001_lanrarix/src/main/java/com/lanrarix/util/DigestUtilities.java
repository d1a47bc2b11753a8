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
import java.security.NoSuchAlgorithmException;

/**
 * MD5 helpers that return digests as lower-case hex, 32 chars per digest.
 */
public class DigestUtilities {
    private static final Logger log = LogManager.getLogger(DigestUtilities.class);

    /**
     * Recurses into directories and logs each file's hash with its name. The same digest object is
     * reused, which works because digestStream resets it first.
     */
    static void digestPath(MessageDigest digest, File path) throws IOException {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                digestPath(digest, files[i]);
            }
        } else {
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(path));
                log.debug(digestStream(digest, in) + " : " + path.getName());
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
    }

    /**
     * Generate an MD5 hash for a given file
     */
    public static String digestFile(File f) throws IOException {
        MessageDigest md5Digest = createMd5Digest();
        FileInputStream in = new FileInputStream(f);
        try {
            return digestStream(md5Digest, in);

        } finally {
            FileUtilities.close(in);
        }
    }

    /**
     * Generate an MD5 digest for an input stream
     */
    public static String digest(InputStream is) throws IOException {
        // Reads the stream to its end but does not close it, so the caller still owns it.
        return digestStream(createMd5Digest(), is);
    }

    /**
     * Create an MD5 Digest
     * 
     * @return the new MessageDigest
     */
    public static MessageDigest createMd5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            // should never get here
            log.error("Could not instantiate MessageDigest", e1);
            // Returns null instead of throwing when MD5 is unavailable.
            return null;
        }
    }

    /**
     * Finish & format a digest from a stream that has been updating a digest
     * (that is, when a stream wraps the digest this finishes off and formats
     * it).
     */
    public static String finishDigest(MessageDigest digest,
            DigestInputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        // digest() also resets the digest, so it cannot be finished twice.
        byte[] digestBytes = digest.digest();
        for (byte b : digestBytes) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    /**
     * digest a stream.
     */
    public static String digestStream(MessageDigest digest, InputStream is)
            throws IOException {
        // Reset first so state left by an earlier stream does not leak into this hash.
        digest.reset();
        DigestInputStream in = new DigestInputStream(is, digest);
        byte[] buff = new byte[4096];
        while (in.read(buff) != -1)
            ;
        return finishDigest(digest, in);
    }

    /** format the byte as two lower-case hex digits */
    private static String toHex(byte b) {

        StringBuffer sb = new StringBuffer();
        // The shift sign-extends negative bytes, and masking with 0xf keeps one nibble. For
        // example, byte -81 (0xAF) gives "af".
        char c = (char) ((b >> 4) & 0xf);
        if (c > 9) {
            c = (char) ((c - 10) + 'a');
        } else {
            c = (char) (c + '0');
        }
        sb.append(c);
        c = (char) (b & 0xf);
        if (c > 9) {
            c = (char) ((c - 10) + 'a');
        } else {
            c = (char) (c + '0');
        }
        sb.append(c);
        return sb.toString();
    }

    /**
     * Digest standard input, a file or each file in a directory, logging the
     * results.
     */
    public static void main(String[] args) throws Exception {

        if (args.length == 1 && "-h".equalsIgnoreCase(args[0])) {
            printUsage();
            System.exit(0);
        }

        MessageDigest digest;
        digest = MessageDigest.getInstance("MD5");

        // With no arguments standard input is hashed; otherwise only the first argument is used.
        if (args.length == 0) {
            log.debug(digestStream(digest, System.in));
        } else {
            digestPath(digest, new File(args[0]));
        }
    }

    /**
     * Generate a digest string built from individual md5 hashes for a collection of classes.
     * @param classes a non-null array of classes
     * @return a non-null value
     */
    public static String digestClasses(Class[] classes) throws IOException {

        PathBuilder buff = new PathBuilder(100);
        InputStream in = null;
        for (int i = 0; i < classes.length; i++) {
            String classNm = classes[i].getName();
            String name = classNm.replace('.', '/') + ".class";
            in = classes[i].getClassLoader().getResourceAsStream(name);

            try {
                // A missing class resource contributes a single space, so entries stay in class
                // order.
                if (in == null) {
                    buff.append(" ");
                } else {
                    buff.append(digest(in));
                }
            } finally {
                FileUtilities.close(in);
            }
        }
        return buff.toString();
    }

    private static void printUsage() {
    }

}
