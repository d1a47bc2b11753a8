package com.lanrarix.document.converter;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MD5Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Captures a reference to a flag file, and its corresponding shake.
 * 
 */
public class ChecksummedFile implements Serializable
{

    /**
     * The flag file.
     */
    final File flagFile;

    /**
     * The shake of the flag file.
     */
    final String md5;

    /**
     * Constructs.
     * 
     * @param flagFile the flag file to reference.
     * @throws IOException thrown if the shake fails.
     */
    public ChecksummedFile(File flagFile) throws IOException
    {
        // The digest is taken once, at construction; later changes to the file are not reflected
        // in md5.
        super();
        this.flagFile = flagFile;
        FileInputStream fin = new FileInputStream(flagFile);
        try
        {
            md5 = MD5Utilities.digest(MD5Utilities.getMD5Digest(),
                    fin);
        }
        finally
        {
            // Runs even when digesting fails, so the stream is always closed.
            FileUtilities.close(fin);
        }
    }

    /**
     * Equal only when both the recorded digest and the file match.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof ChecksummedFile))
        {
            return false;
        }
        ChecksummedFile otherShaker = (ChecksummedFile) other;
        return md5.equals(otherShaker.md5)
                && flagFile.equals(otherShaker.flagFile);
    }

}
