/*
 * Reads a byte range of a file and counts consumed bytes in currentPos, so reads stop at
 * fileEndIndex; getBuffer hands out the rest of the range as a new array. A stream can be reopened
 * from another to restart at its range start. It can also be cut from a parent over a new file,
 * which advances the parent past the cut range, and level counts that nesting.
 */
package com.lanrarix.util.ris;

import com.lanrarix.util.NumberUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A FileInputStream limited to a range of its file that can hand out
 * the rest of that range as a buffer.
 * 
 */
@SuppressWarnings("PMD.AvoidUsingNativeCode")
public class AccessibleFileInputStream extends FileInputStream implements LinkedInputStream {
	private long logicalStartIdx;
	private File fileUsed;
	private long fileStartIndex;
	private long fileEndIndex;
	private long currentPos;
	private int level;

	public AccessibleFileInputStream(AccessibleFileInputStream original) throws IOException {
		super(original.fileUsed);
		logicalStartIdx = original.logicalStartIdx;
		fileUsed = original.fileUsed;
		fileStartIndex = original.fileStartIndex;
		fileEndIndex = original.fileEndIndex;
		level = original.level;
		// Goes through the overriding skip, so currentPos starts at fileStartIndex and bytesLeft
		// counts only the range.
		skip(fileStartIndex);
	}
	
	public AccessibleFileInputStream(File file, long logicalStartIdx) throws IOException{
		super(file);
		fileUsed = file;
		fileStartIndex = 0;
		// Uses super.available because this class's own available throws; on a just-opened file it
		// gives the bytes remaining in the file.
		fileEndIndex = super.available(); 
		level = 1;
		this.logicalStartIdx = logicalStartIdx;
		skip(fileStartIndex);
	}
	
	public AccessibleFileInputStream(File file, AccessibleFileInputStream afis, long newLogicalOffset, long newLen) throws IOException {
		super(file);
		fileUsed = file;
		fileStartIndex = newLogicalOffset - afis.getLogicalStartIndex();
		fileEndIndex = fileStartIndex + newLen; 
		logicalStartIdx = newLogicalOffset;
        level = afis.getLevel() + 1;
		skip(fileStartIndex);
		afis.skip(newLen);
	}

	public byte[] getBuffer() throws IOException {
		byte[] buffer = new byte[NumberUtilities.longToInt(bytesLeft())];
		read(buffer);
		return buffer;
	}

	public long getLogicalStartIndex() {
		return logicalStartIdx;
	}

	public LinkedInputStream getAncestor() {
		return null;
	}

	public int available() throws IOException{
		throw new IOException("available() not applicable to this AccessibleFileInputStream");
	}
	
	public int read() throws IOException{
		if (bytesLeft() > 0){
			currentPos ++;
			return super.read();
		}
		return -1;
	}
	
	public int read(byte[] bytes, int off, int len) throws IOException{
		if ((bytes == null) || (bytesLeft() == 0)) {
			return -1;
		}
		long bytesLeft = bytesLeft();
		int readLength = len;
		// Clamps the read to the range end: with 10 bytes left and len 64, at most 10 are read.
		if (bytesLeft < readLength){
			readLength = (int) bytesLeft;
		}
		currentPos += readLength;
		return super.read(bytes, off, readLength);
	}
	
	public int read(byte[] bytes) throws IOException{
		// All or nothing: returns -1 unless the whole array fits in what is left of the range.
		if ((bytes == null) || (bytesLeft() < bytes.length)) {
			return -1;
		}
		currentPos += bytes.length;
		return super.read(bytes);
	}

	public long skip(long length) throws IOException{
		long result = super.skip(length);
		currentPos += result;
		return result;
	}
	
	public int getLevel() {
		return level;
	}

	protected long bytesLeft(){
		return fileEndIndex - currentPos; 
	}
}
