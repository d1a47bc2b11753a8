/*
 * Byte stream over a window of a byte array that records the logical index of the array's first
 * byte. Nested windows share the array of the stream they were cut from, so they can be cut by
 * logical position without copying.
 */
package com.lanrarix.util.ris;

import com.lanrarix.util.NumberUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A ByteArrayInputStream that gives access to its underlying buffer.
 * This allows us to use accessors to the underlying buffer rather than
 * simply dropping any buffer space we don't care about.
 * 
 */
@SuppressWarnings({"PMD.AvoidUsingNativeCode","PMD.ArrayIsStoredDirectly"})
public class AccessibleByteArrayInputStream extends ByteArrayInputStream implements LinkedInputStream {
	
	private long logicalStartIdx;
	// The root stream whose buffer this window indexes. Nested windows keep that same root, so
	// offsets are always taken against a single logical start.
	private LinkedInputStream bufferHoldingAncestor;
	
	public AccessibleByteArrayInputStream(byte[] buffer, long logicalStartIdx){
		super(buffer);
		this.logicalStartIdx = logicalStartIdx;
	}
	
	public AccessibleByteArrayInputStream(AccessibleByteArrayInputStream abais, long newLogicalOffset, int newLen){
		super(abais.getBuffer(), getOffset(abais, newLogicalOffset), newLen);
		logicalStartIdx = newLogicalOffset;
		if (abais.getAncestor() != null){
			bufferHoldingAncestor = abais.getAncestor();
		} else {
			bufferHoldingAncestor = abais;
		}
		// Moves the parent past the carved bytes so that it continues after this window.
		abais.skip(newLen);
	}
	
	public AccessibleByteArrayInputStream(AccessibleFileInputStream afis, long newLogicalOffset, int newLen) throws IOException {
		// The file stream's getBuffer reads its remaining bytes into a fresh array, so the offset
		// is right only when that stream sits at its logical start.
		super(afis.getBuffer(), getOffset(afis, newLogicalOffset), newLen);
		logicalStartIdx = newLogicalOffset;
		if (afis.getAncestor() != null){
			bufferHoldingAncestor = afis.getAncestor();
		} else {
			bufferHoldingAncestor = afis;
		}
	}

	public LinkedInputStream getAncestor() {
		return bufferHoldingAncestor;
	}

	public byte[] getBuffer() {
		return buf;
	}

	public long getLogicalStartIndex() {
		return logicalStartIdx;
	}
	
	private static int getOffset(LinkedInputStream lis, long logicalOffset){
		if (lis.getAncestor() != null){
			lis = lis.getAncestor();
		}
		// Example: an ancestor starting at logical 100 and a new offset of 130 give array offset
		// 30.
		return NumberUtilities.longToInt(logicalOffset - lis.getLogicalStartIndex());
	}

}
