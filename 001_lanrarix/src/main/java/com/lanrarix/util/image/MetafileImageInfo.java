package com.lanrarix.util.image;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>
 * Determines whether the supplied value is a EMF or WMF metafile. Accepts an
 * {@link ImageInfoProvider} as a delegate to call if the format is not found.
 * </p>
 * 
 * @see ImageInfoProvider
 * 
 */
public class MetafileImageInfo implements ImageInfoProvider {
	private static final Logger log = LogManager.getLogger(MetafileImageInfo.class);

	private InputStream in;

	private ImageInfoProvider delegate;

	private boolean isMetafile = false;

	private int width;

	private int height;

	private static final int EMF_MAGIC_NUMBER = 0x00000001;

	private static final String EMF_SIGNATURE = " EMF";

	private static final long WMF_PLACEABLE_MAGIC_NUMBER = Long.parseLong("9AC6CDD7", 16);

	/**
	 * Creates a new instance, delegating requests for image data to the supplied
	 * delegate.
	 * 
	 * @param delegate
	 */
	public MetafileImageInfo(ImageInfoProvider delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sets the input stream to use for calls to {@link #check()}.
	 * 
	 * @param in InputStream
	 */

	public void setInput(InputStream in) {
		this.in = in;
	}

	/**
	 * Examines the input stream to determine whether the input is EMF or WMF format.
	 * If the metafile-specific logic cannot check it out, it passes off to the
	 * delegate for checking.
	 * 
	 * @see ImageInfoProvider#check()
	 * @return true if it is a image file, false otherwise
	 */
	public boolean check() throws IOException {
		isMetafile = false;
		if (in == null) {
			return false;
		}

		// The buffered wrapper lets the peeked header be rewound, so the delegate always sees the
		// stream from its first byte. The mark limit covers the full 44-byte read.
		BufferedInputStream bis = new BufferedInputStream(in);
		bis.mark(44);
		byte[] bytes = new byte[44];
		// One read may return fewer than 44 bytes. Unread slots stay zero, so a short EMF header
		// fails the signature check and goes to the delegate instead of underflowing the buffer.
		int bytesRead = bis.read(bytes, 0, 44);
		// Fewer than 16 bytes cannot hold either header, so the stream goes to the delegate
		// untouched.
		if (bytesRead < 16) {
			bis.reset();
			delegate.setInput(bis);
			return delegate.check();
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Marked at offset 0 so each checker reads the magic number again as its first field.
		byteBuffer.mark();

		long magicNumber = getUnsignedIntLE(byteBuffer);
		// wind back
		byteBuffer.reset();

		// Check if metafile (EMF or WMF) before passing to delegate
		try {
			// Only a full header match returns true here. After that, getWidth and getHeight
			// report this object's values instead of the delegate's.
			if (magicNumber == EMF_MAGIC_NUMBER) {
				checkEMF(byteBuffer);
				return true;
			} else {
				// For WMF, first 4 bytes are a valid signature.
				if (magicNumber == WMF_PLACEABLE_MAGIC_NUMBER) {
					checkWMF(byteBuffer);
					return true;
				}
			}
		} catch (IllegalArgumentException e) {
			// A header mismatch is not an error. It is logged, and the stream is rewound and
			// handed to the delegate.
			log.warn(e.getMessage());
		}

		bis.reset();
		delegate.setInput(bis);
		return delegate.check();
	}

	/**
	 * Returns the delegate's {@link #getWidth()} method or our internal value
	 * depending on whether the image is of a supported type.
	 * 
	 * @see ImageInfoProvider#getWidth()
	 * @return the width
	 */
	public int getWidth() {
		return isMetafile ? width : delegate.getWidth();
	}

	/**
	 * Returns the delegate's {@link #getHeight()} method or our internal value
	 * depending on whether the image is of a supported type.
	 * 
	 * @see ImageInfoProvider#getHeight()
	 * @return the height
	 */
	public int getHeight() {
		return isMetafile ? height : delegate.getHeight();
	}

	/**
	 * @param byteBuffer
	 * @throws IllegalArgumentException
	 */
	private void checkEMF(ByteBuffer byteBuffer) throws IllegalArgumentException {
		// skip record type and record size
		byteBuffer.getInt();
		byteBuffer.getInt();

		// Extract dimensions
		final int left = byteBuffer.getInt();
		final int top = byteBuffer.getInt();
		final int right = byteBuffer.getInt();
		final int bottom = byteBuffer.getInt();

		// skip frame
		byteBuffer.getInt();
		byteBuffer.getInt();
		byteBuffer.getInt();
		byteBuffer.getInt();

		// Check signature.
		byte[] signatureBytes = new byte[4];
		byteBuffer.get(signatureBytes);
		String signature = new String(signatureBytes);

		if (!EMF_SIGNATURE.equals(signature)) {
			throw new IllegalArgumentException("EMF image failed signature check");
		}

		// Bounds are signed ints. For example, left 10 and right 110 give a width of 100.
		width = right - left;
		height = bottom - top;

		isMetafile = true;
	}

	/**
	 * Read an 'unsigned int' from a byte buffer, retaining it as a long to preserve
	 * unsignedness.
	 * 
	 * @param byteBuffer
	 * @return the unsigned value
	 */
	private static long getUnsignedIntLE(ByteBuffer byteBuffer) {
		byte[] bytes = new byte[4];
		byteBuffer.get(bytes);
		return getUnsignedIntLE(bytes);
	}

	/**
	 * Converts unsigned int from an array of bytes in LittleEndian.
	 * 
	 * @param b Byte Array
	 * @return the unsigned value
	 */
	static long getUnsignedIntLE(byte[] b) {
		// Masking stops sign extension. Bytes {0x01,0,0,0} give 1 and {0xFF,0xFF,0xFF,0xFF} give
		// 4294967295 rather than -1, so values above Integer.MAX_VALUE still compare equal to the
		// long constants.
		long b0 = b[0] & 0x000000FF;
		long b1 = b[1] & 0x000000FF;
		long b2 = b[2] & 0x000000FF;
		long b3 = b[3] & 0x000000FF;

		return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
	}

	/**
	 * Reads the placeable WMF header and validates its checksum.
	 * 
	 * @param byteBuffer
	 * @throws IllegalArgumentException
	 */
	private void checkWMF(ByteBuffer byteBuffer) throws IllegalArgumentException {

		// This header takes 22 bytes, well within the 44 already buffered.
		final int magicNumber1 = byteBuffer.getShort();
		final int magicNumber2 = byteBuffer.getShort();

		// skip handle
		byteBuffer.getShort();

		// Extract dimensions
		final int left = byteBuffer.getShort();
		final int top = byteBuffer.getShort();
		final int right = byteBuffer.getShort();
		final int bottom = byteBuffer.getShort();
		final int inch = byteBuffer.getShort();
		// skip reserved
		byteBuffer.getInt();

		final int checksum = byteBuffer.getShort();

		// check checksum
		int cs = 0;
		cs ^= magicNumber1; // Hex Value of Bytes 0-1
		cs ^= magicNumber2; // Hex Value of Bytes 2-3
		cs ^= left; // Hex Value of Bytes 6-7
		cs ^= top; // Hex Value of Bytes 8-9
		cs ^= right; // Hex Value of Bytes 10-11
		cs ^= bottom; // Hex Value of Bytes 12-13
		cs ^= inch; // Hex Value of Bytes 14-15

		// Words, checksum and cs are all sign-extended shorts. The XOR of sign-extended values
		// equals the sign-extended XOR, so this comparison holds even when a word has its top bit
		// set.
		if (checksum != cs) {
			throw new IllegalArgumentException("WMF image failed checksum");
		}

		width = right - left;
		height = bottom - top;

		isMetafile = true;
	}

}
