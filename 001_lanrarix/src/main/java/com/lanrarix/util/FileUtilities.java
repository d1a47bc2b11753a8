package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.mime.MimeUtilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for reading/writing/copying/cleanup of files and streams
 * 
 * 
 * @see Logger
 */
public class FileUtilities {

	private static final Logger log = LogManager.getLogger(FileUtilities.class);

	/** Default stream buffer size - can be changed by System property */
	private static final int BUFFER_SIZE = DMProperties.getInt(
			"lanrarix.stream.buffer.size", 4096);

	public static final int KB = 1024;
	public static final int MB = KB * KB;
	/**
	 * GB is 1073741824, still within int range. The divisions in convertBytesToString are done in
	 * long.
	 */
	public static final int GB = MB * KB;

	public static String convertBytesToString(long fileSize) {
		String resultSize;
		// Integer division truncates and the largest unit with a non-zero quotient wins. For
		// example, 1536 gives "1 Kb" and 1048575 gives "1023 Kb".
		if (fileSize / GB > 0) {
			resultSize = new StringBuffer().append(
					String.valueOf(fileSize / GB)).append(" Gb").toString();
		} else if (fileSize / MB > 0) {
			resultSize = new StringBuffer().append(
					String.valueOf(fileSize / MB)).append(" Mb").toString();
		} else if (fileSize / KB > 0) {
			resultSize = new StringBuffer().append(
					String.valueOf(fileSize / KB)).append(" Kb").toString();
		} else {
			resultSize = new StringBuffer().append(String.valueOf(fileSize))
					.append(" bytes").toString();
		}
		return resultSize;
	}

	/**
	 * Create a temporary directory
	 */
	public static File createTempDir(String prefix, String suffix)
			throws IOException {
		// createTempFile reserves a unique name, then the file is deleted and a directory is made
		// under the same name. Either step failing throws an IOException with no message.
		File tempFile = File.createTempFile(prefix, suffix);
		if (!tempFile.delete()) {
			throw new IOException();
		}
		if (!tempFile.mkdir()) {
			throw new IOException();
		}
		return tempFile;
	}

	public static File createTempFile(String prefix, String suffix)
			throws IOException {
		File tempFile = File.createTempFile(prefix, suffix);
		return tempFile;
	}

	public static File createTempFile(String prefix, String suffix, File parent)
			throws IOException {
		File tempFile = File.createTempFile(prefix, suffix, parent);
		return tempFile;
	}

	/**
	 * deletes a file or directory, including all sub-files
	 */
	public static boolean deleteRecursively(File root) {
		if (root != null) {
			if (root.isDirectory()) {
				File kids[] = root.listFiles();
				boolean allDeleted = true;
				// Children go first because a directory can only be deleted once empty. &= does
				// not short-circuit, so every child is tried even after a failure.
				for (int i = 0; i < kids.length; i++) {
					allDeleted &= deleteRecursively(kids[i]);
				}
				allDeleted &= root.delete();
				return allDeleted;
			} else {
				return root.delete();
			}
		}
		// A null root returns false, unlike delete(File), which treats null as success.
		return false;
	}

	/**
	 * Attempt to delete all files in the list, regardless of failures <b>Note:
	 * </b> does not support recursive deletion
	 * 
	 * @return true only if all files were successfully deleted
	 */
	public static boolean delete(File[] files) {
		boolean allDeleted = true;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				// &= does not short-circuit, so every file is attempted. A directory that still
				// has contents fails to delete.
				allDeleted &= files[i].delete();
			}
		}
		return allDeleted;
	}

	/**
	 * Attempt to delete a single file
	 * 
	 * @param file
	 * @return true only if the file was deleted
	 */
	public static boolean delete(File file) {
		boolean allDeleted = true;
		// A null file counts as success and returns true.
		if (file != null) {
			allDeleted = file.delete();
		}
		return allDeleted;
	}

	/**
	 * Zip up the contents of a given directory
	 * 
	 * @param zipFile
	 *            Name of zip file to produce
	 * @param sourceDir
	 *            Directory to zip up
	 * @throws IOException
	 */
	public static void zip(File zipFile, File sourceDir) throws IOException {
		zip(zipFile, sourceDir, null);
	}

	/**
	 * Zip up a subset of the contents of a given directory
	 * 
	 * @param zipFile
	 *            Name of zip file to produce
	 * @param sourceDir
	 *            Directory to zip up
	 * @param limitTo
	 *            Files to limit the zipping operation to. These should be
	 *            full-pathed files.
	 * @throws IOException
	 */
	public static void zip(File zipFile, File sourceDir, List limitTo)
			throws IOException {
		zip(zipFile, sourceDir, limitTo, -1);
	}

	/**
	 * Zip up a subset of the contents of a given directory
	 * 
	 * @param zipFile
	 *            Name of zip file to produce
	 * @param sourceDir
	 *            Directory to zip up
	 * @param limitTo
	 *            Files to limit the zipping operation to. These should be
	 *            full-pathed files.
	 * @param level
	 *            zip compression level ([0,9]), -1 for default
	 * @throws IOException
	 * @see java.util.zip.ZipOutputStream#setLevel(int)
	 */
	public static void zip(File zipFile, File sourceDir, List limitTo, int level)
			throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(
				zipFile));
		// -1 selects the default compression. Values outside -1 and 0 to 9 are rejected by
		// ZipOutputStream.setLevel.
		zipOut.setLevel(level);
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			if (buffer.length == 0)
				throw new IllegalStateException(
						"BUFFER_SIZE is zero - bad configuration");
			File[] filesToZip = sourceDir.listFiles();
			for (int i = 0; i < filesToZip.length; i++) {
				// limitTo is matched with File.equals, so its files must have the same path form
				// that sourceDir.listFiles produces, that is, sourceDir joined with the name.
				if (filesToZip[i].isFile()
						&& (limitTo == null || limitTo.contains(filesToZip[i]))) {
					// Entries use the bare file name, so the archive is flat. The isFile test
					// skips subdirectories of sourceDir.
					zipOut.putNextEntry(new ZipEntry(filesToZip[i].getName()));
					FileInputStream fin = new FileInputStream(filesToZip[i]);
					try {
						int len;
						while ((len = fin.read(buffer)) != -1) {
							zipOut.write(buffer, 0, len);
						}
					} finally {
						fin.close();
					}
					zipOut.closeEntry();
				}
			}
		} finally {
			zipOut.close();
		}
	}

	/**
	 * Unzip the given file into the given dest
	 * 
	 * @param zipFile
	 *            Zip file to extract
	 * @param extractTo
	 *            Where to extract the zipFile to
	 * @return String[] of filenames that were extracted
	 * @throws IOException
	 */
	public static String[] unzip(File zipFile, File extractTo)
			throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			String[] files = unzip(zin, extractTo);
			return files;
		} finally {
			close(zin);
		}
	}

	/**
	 * Unzip the given stream into the given dest directory
	 * 
	 * @param zipStream
	 *            Zip stream to extract
	 * @param extractTo
	 *            Where to extract the zipStream to
	 * @return String[] of filenames that were extracted
	 * @throws IOException
	 */
	public static String[] unzip(ZipInputStream zipStream, File extractTo)
			throws IOException {
		ArrayList entryNames = new ArrayList();
		ZipEntry entry;
		byte[] buffer = new byte[BUFFER_SIZE];
		while ((entry = zipStream.getNextEntry()) != null) {
			if (entry.isDirectory()) {
				entryTarget(extractTo, entry.getName()).mkdirs();
			} else {
				File destFile = entryTarget(extractTo, entry.getName());
				// Only file entries are reported, under their names as stored in the archive.
				// Directory entries are created but not listed.
				entryNames.add(entry.getName());
				// Parents are created because an archive may hold a file entry with no preceding
				// directory entry.
				destFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(destFile);
				try {
					// streamOut reads only the current entry to its end. zipStream stays open for
					// the next entry and is closed by the caller.
					streamOut(zipStream, fout, buffer);
				} finally {
					close(fout);
				}
			}
		}
		String[] result = new String[entryNames.size()];
		entryNames.toArray(result);
		return result;
	}

	/**
	 * Resolve a zip entry name against the extraction directory, ensuring the
	 * result lies within that directory
	 */
	private static File entryTarget(File extractTo, String entryName)
			throws IOException {
		// The base goes through "." and getCanonicalPath so that it is compared in the same
		// resolved form as the entry path, with ".." already collapsed.
		String basePath = new File(extractTo, ".").getCanonicalPath();
		File destFile = new File(extractTo, entryName);
		String destPath = destFile.getCanonicalPath();
		// The separator is appended before the prefix test so that a sibling such as /tmp/out2
		// does not pass for a base of /tmp/out. An entry that resolves to the base itself is
		// allowed by the equals test.
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		// An entry that escapes extractTo, for example "../x", stops the whole extraction with an
		// IOException. Entries already written stay on disk.
		if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside the target directory: "
					+ entryName);
		}
		return destFile;
	}

	/**
	 * Jar the given directory into the given file
	 */
	public static void jar(File dir, File jarFile) throws IOException {
		JarOutputStream jout = null;
		try {
			// jout is assigned inline so the finally can close it. If the constructor throws, jout
			// is null and close ignores it.
			jar(dir, (jout = new JarOutputStream(new FileOutputStream(jarFile))));
		} finally {
			close(jout);
		}
	}

	/**
	 * Jar the contents of the given directory into the given JarOutputStream
	 * 
	 * @param dir
	 *            Directory to jar up
	 * @param jarStream
	 *            JarOutputStream for the output of the operation
	 * @throws IOException
	 */
	public static void jar(File dir, JarOutputStream jarStream)
			throws IOException {
		// Entry names are relative to dir, and dir's own name is not included.
		jar(dir, jarStream, "", new byte[BUFFER_SIZE]);
	}

	/**
	 * Do not use this method - only for use internally
	 */
	public static void jar(File dir, JarOutputStream jarStream, String path,
			byte[] buffer) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			StringBuffer newEntry = new StringBuffer();
			if (path != null)
				newEntry.append(path);
			// A slash is added only when path does not already end with one, so "a" and "a/" both
			// give "a/b" for a child b.
			if (newEntry.length() > 0
					&& newEntry.charAt(newEntry.length() - 1) != '/')
				newEntry.append('/');
			newEntry.append(files[i].getName());
			if (files[i].isDirectory()) {
				// Directory entries end in '/' and are written before their contents, so an empty
				// directory still appears in the jar.
				newEntry.append('/');
				JarEntry entry = new JarEntry(newEntry.toString());
				jarStream.putNextEntry(entry);
				jarStream.closeEntry();
				jar(files[i], jarStream, newEntry.toString(), buffer);
			} else {
				JarEntry entry = new JarEntry(newEntry.toString());
				jarStream.putNextEntry(entry);
				streamOut(files[i], jarStream, buffer);
				jarStream.closeEntry();
			}
		}
	}

	/**
	 * Writes the given InputStream to the given File. Use this method when
	 * memory consumption rules out storing to a byte[] first The buffer size
	 * for this processing is as per BUFFER_SIZE
	 * 
	 * @param in
	 *            InputStream to copy data from
	 * @param dest
	 *            File to copy data to (incl path)
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(InputStream in, File dest)
			throws IOException {
		storeToFile(in, dest, new byte[BUFFER_SIZE]);
	}

	/**
	 * Writes the given InputStream to the given targetName Use this method when
	 * memory consumption rules out storing to a byte[] first
	 * 
	 * @param in
	 *            InputStream to copy data from
	 * @param dest
	 *            File to copy data to (incl path)
	 * @param buffer
	 *            Buffer to use for copying. Must not be null. Use
	 *            streamOut(InputStream in, File dest) for a default buffer size
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(InputStream in, File dest, byte[] buffer)
			throws IOException {
		if (buffer == null || buffer.length == 0)
			throw new IllegalArgumentException(
					"buffer cannot be null or zero-sized");
		// in is read to its end but not closed, so the caller owns it. dest is always closed.
		OutputStream out = new FileOutputStream(dest);
		try {
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the given InputStream to the given targetName. Use this method
	 * when memory consumption rules out storing to a byte[] first The buffer
	 * size used is as per BUFFER_SIZE
	 * 
	 * @param in
	 *            InputStream to copy data from
	 * @param dest
	 *            File to copy data to (incl path)
	 * @param length
	 *            The number of bytes to copy
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(InputStream in, File dest, long length)
			throws IOException {
		storeToFile(in, dest, new byte[BUFFER_SIZE], length);
	}

	/**
	 * Writes the given java.io.Reader to the given targetName as a UTF-8 Use
	 * this method when memory consumption rules out storing to a char[] first
	 * The buffer size used is as per BUFFER_SIZE
	 * 
	 * @param in
	 *            Reader to copy data from
	 * @param dest
	 *            File to copy data to (incl path)
	 * @param length
	 *            The number of characters to copy
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(Reader in, File dest, long length)
			throws IOException {
		storeToFile(in, dest, new char[BUFFER_SIZE], length);
	}

	/**
	 * Writes the given java.io.Reader to the given targetName as a UTF-8 Use
	 * this method when memory consumption rules out storing to a char[] first
	 * 
	 * @param in
	 *            Reader to copy data from
	 * @param dest
	 *            File to copy data to (incl path)
	 * @param buffer
	 *            Buffer to use for copying. Must not be null.
	 * @param length
	 *            The number of characters to copy
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(Reader in, File dest, char[] buffer,
			long length) throws IOException {
		if (buffer == null || buffer.length == 0)
			throw new IllegalArgumentException(
					"buffer cannot be null or zero-sized");
		// The output is always UTF-8, whatever the platform default.
		Writer out = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
		try {
			long readSoFar = 0;
			int len;
			// maxRead never exceeds the characters still owed, so the reader is not read past
			// length. A length of 0 or less writes an empty file.
			int maxRead = (int) Math.min(buffer.length, length - readSoFar);
			while (readSoFar < length) {
				len = in.read(buffer, 0, maxRead);
				if (len == -1) {
					// A source that ends early fails with IOException, and dest keeps the
					// characters already written.
					throw new IOException("End of stream before length");
				}
				out.write(buffer, 0, len);
				readSoFar += len;
				maxRead = (int) Math.min(buffer.length, length - readSoFar);
			}
		} finally {
			close(out);
		}
	}

	/**
	 * Writes the given InputStream to the given targetName Use this method when
	 * memory consumption rules out storing to a byte[] first
	 * 
	 * @param in
	 *            InputStream to copy data from
	 * @param dest
	 *            File to copy data to (incl path)
	 * @param buffer
	 *            Buffer to use for copying. Must not be null. Use
	 *            streamOut(InputStream in, File dest) for a default buffer size
	 * @param length
	 *            The number of bytes to copy
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(InputStream in, File dest, byte[] buffer,
			long length) throws IOException {
		if (buffer == null || buffer.length == 0)
			throw new IllegalArgumentException(
					"buffer cannot be null or zero-sized");
		OutputStream out = new FileOutputStream(dest);
		try {
			long readSoFar = 0;
			int len;
			// Same bounding as the Reader version: no byte past length is read, and a source that
			// ends early throws while dest keeps what was written.
			int maxRead = (int) Math.min(buffer.length, length - readSoFar);
			while (readSoFar < length) {
				len = in.read(buffer, 0, maxRead);
				if (len == -1) {
					throw new IOException("End of stream before length");
				}
				out.write(buffer, 0, len);
				readSoFar += len;
				maxRead = (int) Math.min(buffer.length, length - readSoFar);
			}
		} finally {
			close(out);
		}
	}

	/**
	 * Writes the given String to the given targetFile using a PrintWriter
	 * 
	 * @param dest
	 *            File to copy data to (incl path)
	 * 
	 * @throws IOException
	 */
	public static void storeToFile(String in, File dest) throws IOException {
		// PrintWriter(File) writes in the platform default charset, unlike the Reader overloads,
		// which write UTF-8.
		PrintWriter out = new PrintWriter(dest);
		try {
			out.print(in);
		} finally {
			out.close();
		}
	}

	/**
	 * Copy a file
	 * 
	 * @param src
	 * @param dest
	 * @exception IOException
	 */
	public static void copyFile(File src, File dest) throws IOException {
		// A null or missing src fails before dest is touched. Otherwise dest is created or
		// truncated.
		if (src != null && src.exists()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(dest);
				streamOut(src, fos);
			} finally {
				close(fos);
			}
		} else {
			throw new IOException("Source file for copy does not exist");
		}
	}

	/**
	 * Recursively copy a directory, stopping at the first failure
	 */
	public static void copyDir(final File srcDir, final File destDir)
			throws IOException {
		if (srcDir == null || !srcDir.exists()) {
			throw new IOException("Source dir for copy does not exist");
		} else if (!srcDir.isDirectory()) {
			throw new IOException("Source dir for copy is not a directory");
		} else {
			if (!destDir.exists()) {
				// A missing destination is created together with any missing parents. An existing
				// plain file at that path is rejected.
				destDir.mkdirs();
			} else if (!destDir.isDirectory()) {
				throw new IOException("Dest dir for copy is not a directory");
			}

			final List copyFailures = new ArrayList();
			srcDir.listFiles(new FileFilter() {
				public boolean accept(File path) {
					// Once one copy has failed, later children are skipped. After listing ends,
					// the first failure is rethrown, and whatever was copied before it stays in
					// destDir.
					if (!copyFailures.isEmpty())
						return false;
					try {
						if (path.isDirectory()) {
							// The filter only serves to visit each child, and its return value is
							// discarded. Nested directories are copied depth-first into the
							// matching child of destDir.
							copyDir(path, new File(destDir, path.getName()));
						} else {
							copyFile(path, new File(destDir, path.getName()));
						}
					} catch (IOException e) {
						copyFailures.add(e);
					}
					return true;
				}
			});
			if (!copyFailures.isEmpty())
				throw (IOException) copyFailures.get(0);
		}
	}

	/**
	 * Copies data from the source file to the output stream
	 * 
	 * @param inFile
	 *            Source File to copy from
	 * @param dest
	 *            Dest File to copy to
	 * @return Size of the transfer, in bytes
	 * @throws IOException
	 */
	public static long streamOut(File inFile, File dest) throws IOException {
		return streamOut(inFile, dest, false);
	}

	/**
	 * Copies data from the source file to the output stream
	 * 
	 * @param inFile
	 *            Source File to copy from
	 * @param dest
	 *            Dest File to copy to
	 * @param append
	 *            Whether to append to an existing dest file (otherwise
	 *            overwritten)
	 * @return Size of the transfer, in bytes
	 * @throws IOException
	 */
	public static long streamOut(File inFile, File dest, boolean append)
			throws IOException {
		// With append false, dest is truncated before the copy.
		FileOutputStream fout = new FileOutputStream(dest, append);
		try {
			return streamOut(inFile, fout, new byte[BUFFER_SIZE]);
		} finally {
			close(fout);
		}
	}

	/**
	 * Copies data from the source file to the output stream
	 * 
	 * @param inFile
	 *            Source File to copy from
	 * @param dest
	 *            OutputStream to copy to
	 * @return Size of the transfer, in bytes
	 * @throws IOException
	 */
	public static long streamOut(File inFile, OutputStream dest)
			throws IOException {
		return streamOut(inFile, dest, new byte[BUFFER_SIZE]);
	}

	/**
	 * Copies data from the source file to the output stream
	 * 
	 * @param inFile
	 *            Source File to copy from
	 * @param dest
	 *            OutputStream to copy to
	 * @param buffer
	 *            Buffer to use for copying
	 * @return Size of the transfer, in bytes
	 * @throws IOException
	 */
	public static long streamOut(File inFile, OutputStream dest, byte[] buffer)
			throws IOException {
		InputStream in = new FileInputStream(inFile);
		try {
			return streamOut(in, dest, buffer);
		} finally {
			in.close();
		}
	}

	/**
	 * Copies data from the source InputStream to the given file
	 * 
	 * @param in
	 *            InputStream to copy from
	 * @param f
	 *            File to copy to
	 * @return Size of the transfer, in bytes
	 * @throws IOException
	 */
	public static long streamOut(InputStream in, File f) throws IOException {
		FileOutputStream fout = new FileOutputStream(f);
		try {
			return streamOut(in, fout, new byte[BUFFER_SIZE]);
		} finally {
			close(fout);
		}
	}

	/**
	 * Copies data from the source InputStream to the output stream
	 * 
	 * @param in
	 *            InputStream to copy from
	 * @param dest
	 *            OutputStream to copy to
	 * @param buffer
	 *            Buffer to use for the copy (see streamOut(InputStream in, File
	 *            dest) for use of system default buffer size)
	 * @return Size of the transfer, in bytes
	 * @throws IOException
	 */
	public static long streamOut(InputStream in, OutputStream dest, byte[] buffer)
			throws IOException {
		// dest is flushed but left open, and the caller owns both streams. An empty source returns
		// 0.
		if (buffer == null || buffer.length == 0)
			throw new IllegalArgumentException(
					"buffer cannot be null or zero-sized");
		int len;
		long count = 0;
		while ((len = in.read(buffer)) != -1) {
			dest.write(buffer, 0, len);
			count += len;
		}
		dest.flush();
		return count;
	}

	/**
	 * Copies data from the source Reader to the given Writer
	 * 
	 * @param in
	 *            Reader to copy from
	 * @param dest
	 *            Writer to copy to
	 * @return Size of the transfer, in chars
	 * @throws IOException
	 */
	public static long streamOut(Reader in, Writer dest) throws IOException {
		// This uses a fixed 4096 chars rather than BUFFER_SIZE. -1 means copy until end of stream.
		char[] buffer = new char[4096];
		return streamOut(in, dest, buffer, -1);
	}

	/**
	 * Copies data from the source Reader to the given Writer
	 * 
	 * @param in
	 *            Reader to copy from
	 * @param dest
	 *            Writer to copy to
	 * @param buffer
	 *            Character buffer to use for the copy. Must not be null.
	 * @param transferLen
	 *            Total number of chars to transfer (negative value means
	 *            'until EOF')
	 * @return Size of the transfer, in chars
	 * @throws IOException
	 */
	public static long streamOut(Reader in, Writer dest, char[] buffer,
			long transferLen) throws IOException {
		if (buffer == null || buffer.length == 0)
			throw new IllegalArgumentException(
					"buffer cannot be null or zero-sized");
		int len;
		long readSoFar = 0;
		int maxRead = transferLen < 0 ? buffer.length : (int) Math.min(
				buffer.length, transferLen - readSoFar);
		// The loop tests for a positive count rather than -1. Once transferLen is reached, maxRead
		// drops to 0 and read returns 0, which ends the copy. For example, transferLen 10 reads 10
		// chars, then asks for 0 and stops.
		while ((len = in.read(buffer, 0, maxRead)) > 0) {
			dest.write(buffer, 0, len);
			readSoFar += len;
			maxRead = transferLen < 0 ? buffer.length : (int) Math.min(
					buffer.length, transferLen - readSoFar);
		}
		dest.flush();
		return readSoFar;
	}

	/**
	 * Close the given stream
	 * 
	 * @param out
	 *            OutputStream to close
	 */
	public static void close(OutputStream out) {
		// Close failures are logged and swallowed, so these can be called from finally blocks
		// without masking an earlier exception.
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				log.warn("Close failed", e);
			}
		}
	}

	/**
	 * Close the given stream
	 * 
	 * @param in
	 *            InputStream to close
	 */
	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				log.warn("Close failed", e);
			}
		}
	}

	/**
	 * Close the given writer
	 * 
	 * @param out
	 *            Writer to close
	 */
	public static void close(Writer out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				log.warn("Close failed", e);
			}
		}
	}

	/**
	 * Close the given reader
	 * 
	 * @param r
	 *            Reader to close
	 */
	public static void close(Reader r) {
		if (r != null) {
			try {
				r.close();
			} catch (IOException e) {
				log.warn("Close failed", e);
			}
		}
	}

	/**
	 * Read bytes from a file up to a specified maximum
	 * 
	 * @param f
	 *            File to read
	 * @param maxSize
	 *            Maximum number of bytes to read from f
	 * @return byte[] with maxSize or fewer bytes (i.e. fewer will be returned
	 *         only if the f is not sufficiently large)
	 * @throws IOException
	 * @see #readIntoMemory(File, int, int)
	 */
	public static byte[] readPartial(File f, int maxSize) throws IOException {
		// A maxSize of 0 returns an empty array without reading. Each read asks for at most the
		// bytes still allowed, so no more than maxSize bytes are kept.
		int readBytesRemaining = maxSize;
		InputStream in = new FileInputStream(f);
		// maxSize doubles as the initial capacity.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(maxSize);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while (readBytesRemaining > 0
					&& (len = in.read(buffer, 0, Math.min(buffer.length, readBytesRemaining))) != -1) {
				baos.write(buffer, 0, len);
				readBytesRemaining -= len;
			}
		} finally {
			close(in);
		}
		return baos.toByteArray();
	}

	/**
	 * Read stream into a byte array for easier processing Do not use for large
	 * streams!
	 * 
	 * @param f
	 *            File to read
	 * @param maxSize
	 *            Maximum number of bytes to read from f (negative number means
	 *            "no limit")
	 * @param initialSize
	 *            Initial size for the result buffer (will be expanded as
	 *            necessary to fit all read data)
	 * @return byte[] with all of f's data, or null if more than maxSize is
	 *         read. Note that if maxSize = f.length() then the data will really
	 *         be returned instead of null
	 * @throws IOException
	 * @see #readPartial(File, int)
	 */
	public static byte[] readIntoMemory(File f, int maxSize, int initialSize)
			throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return readIntoMemory(in, maxSize, initialSize);
		} finally {
			close(in);
		}
	}

	/**
	 * Read stream into a byte array for easier processing Do not use for large
	 * streams!
	 * 
	 * @param in
	 *            InputStream to read from
	 * @param maxSize
	 *            Maximum number of bytes to read from in (negative number means
	 *            "no limit")
	 * @param initialSize
	 *            Initial size for the result buffer (will be expanded as
	 *            necessary to fit all read data)
	 * @return byte[] with all of the stream's data, or null if more than
	 *         maxSize is read. Note that if maxSize equals the stream length
	 *         then the data will really be returned instead of null
	 * @throws IOException
	 * @see #readPartial(File, int)
	 */
	public static byte[] readIntoMemory(InputStream in, int maxSize,
			int initialSize) throws IOException {
		byte[] readBuffer = new byte[BUFFER_SIZE];
		byte[] resultBuffer = new byte[initialSize];
		if (readBuffer == null || readBuffer.length == 0)
			throw new IllegalArgumentException(
					"buffer cannot be null or zero-sized");
		int len;
		int offset = 0;
		while ((len = in.read(readBuffer, 0, BUFFER_SIZE)) != -1) {
			// Growth is by the larger of initialSize and the bytes just read, so one read always
			// fits. With initialSize 1000 and 4096-byte reads, the buffer goes 1000, 5096, 9192.
			if (len + offset > resultBuffer.length) {
				// need to extend the incoming buffer before allowing the arrays
				// to be copied
				byte[] tmp = new byte[resultBuffer.length
						+ Math.max(initialSize, len)];
				System.arraycopy(resultBuffer, 0, tmp, 0, resultBuffer.length);
				resultBuffer = tmp;
			}
			System.arraycopy(readBuffer, 0, resultBuffer, offset, len);
			offset += len;
			// The limit is checked after the bytes are stored, so a stream exactly maxSize long is
			// returned and one byte more yields null. Any negative maxSize, not just -1, disables
			// the limit.
			if (maxSize > -1 && offset > maxSize) {
				// Oops, ran overlimit
				return null;
			}
		}
		// Trimming makes the array length equal the byte count. An empty stream gives a
		// zero-length array.
		if (resultBuffer.length != offset) {
			// resize down to what was really read
			byte[] tmp = new byte[offset];
			System.arraycopy(resultBuffer, 0, tmp, 0, tmp.length);
			resultBuffer = tmp;
		}
		return resultBuffer;
	}

	/**
	 * Takes a path name and converts any elements of the path that are ./ or
	 * referential relative elements such ../ into an absolute path.
	 * <p>
	 * <b>Note: </b>no filesystem checks are made.
	 * 
	 * @param path
	 * @return path, if unchanged or a new String if different to <code>path</code>
	 */
	public static String relativePathToAbsolute(String path) {
		// A path with no '.' cannot hold "." or ".." elements and is returned as the same object.
		if (path == null || path.indexOf(".") == -1)
			return path;

		// Only '/' separates elements. A leading '/' yields an empty first element that is kept,
		// so "/a/./b/../c" becomes "/a/c". A ".." with nothing left to remove is dropped, so
		// "../a" becomes "a". Trailing empty elements vanish in split, so "a/./b/" becomes "a/b".
		String[] elements = path.split("/");
		ArrayList newElements = new ArrayList();
		for (int i = 0; i < elements.length; i++) {
			if (elements[i].equals("..")) {
				if (newElements.size() > 0) {
					newElements.remove(newElements.size() - 1);
				}
			} else if (!elements[i].equals(".")) {
				newElements.add(elements[i]);
			}
		}

		WritableCharArray wca = new WritableCharArray(100);
		for (Iterator it = newElements.iterator(); it.hasNext();) {
			wca.append((String) it.next());
			if (it.hasNext()) // skip the last one
				wca.append('/');
		}
		return wca.toString();
	}

	/**
	 * Either adds a new file into the given zip file, or replaces an existing
	 * file with the same name
	 * 
	 * @param zipFile
	 *            Zip File to use
	 * @param entryName
	 *            Zip entry name of the File
	 * @param newFile
	 *            File to add to the zip
	 * @throws IOException
	 */
	public static void addToZip(File zipFile, String entryName, File newFile)
			throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(newFile);
			addToZip(zipFile, entryName, in);
		} finally {
			close(in);
		}
	}

	/**
	 * Either adds a new file into the given zip file, or replaces an existing
	 * file with the same name
	 * 
	 * @param zipFile
	 *            Zip File to use
	 * @param entryName
	 *            Zip entry name of the File
	 * @param newItem
	 *            InputStream to add to the zip
	 * @throws IOException
	 * @see #addToZip(File, String, File)
	 */
	public static void addToZip(File zipFile, String entryName,
			InputStream newItem) throws IOException {
		// newItem is read to its end but not closed here, so the caller owns it.
		File tmpFile = createTempFile("dmfu", "atzip");
		ZipInputStream zipIn = null;
		ZipOutputStream zipOut = null;
		try {
			// The whole archive is copied to tmpFile first, because opening the output stream
			// below truncates zipFile.
			copyFile(zipFile, tmpFile);
			// "old" zip file is now in tmpFile
			zipIn = new ZipInputStream(new FileInputStream(tmpFile));
			zipOut = new ZipOutputStream(new FileOutputStream(zipFile));

			boolean fileAdded = false;
			ZipEntry entry;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((entry = zipIn.getNextEntry()) != null) {
				// Only the name is carried into the new entry. Other entry fields start fresh.
				zipOut.putNextEntry(new ZipEntry(entry.getName()));
				if (entryName.equals(entry.getName())) {
					// This is the file to replace
					streamOut(newItem, zipOut, buffer);
					fileAdded = true;
				} else {
					// Just copy other items
					streamOut(zipIn, zipOut, buffer);
				}
			}
			// A name not found in the archive is appended as the last entry.
			if (!fileAdded) {
				// The entry did not already exist
				zipOut.putNextEntry(new ZipEntry(entryName));
				streamOut(newItem, zipOut, buffer);
			}
		} finally {
			close(zipIn);
			close(zipOut);
			// The temporary copy is removed whether or not the rewrite succeeded.
			delete(tmpFile);
		}
	}

	/**
	 * Extract a single file from the given zipFile into the given target
	 * 
	 * @param zipFile
	 *            Zip File to extract single file from
	 * @param entryName
	 *            Zip entry name to extract
	 * @param writeTo
	 *            Dest file to write the extracted entry to
	 * @return <b>true</b> iff the entry was successfully extracted
	 * @throws IOException
	 */
	public static boolean extractFromZip(File zipFile, String entryName,
			File writeTo) throws IOException {
		boolean written = false;
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				// Only the first entry with a matching name is extracted.
				if (entryName.equals(entry.getName())) {
					// writeTo is created or overwritten only when the entry is found.
					streamOut(zipIn, writeTo);
					written = true;
					break;
				}
			}
		} finally {
			close(zipIn);
		}
		return written;
	}

	/**
	 * Extract a single file from the given zipFile into the given output stream
	 * 
	 * @param zipFile
	 *            Zip File to extract single file from
	 * @param entryName
	 *            Zip entry name to extract
	 * @param writeTo
	 *            OutputStream to write the extracted entry to
	 * @return <b>true</b> iff the entry was successfully extracted
	 * @throws IOException
	 */
	public static boolean extractFromZip(File zipFile, String entryName,
			OutputStream writeTo) throws IOException {
		boolean written = false;
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new FileInputStream(zipFile));
			byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				if (entryName.equals(entry.getName())) {
					// writeTo is flushed but not closed, so the caller owns it.
					streamOut(zipIn, writeTo, buffer);
					written = true;
					break;
				}
			}
		} finally {
			close(zipIn);
		}
		return written;
	}

	public static String[] getZipEntries(File f) throws IOException {
		String[] result = null;
		// A null file gives null rather than an empty array. Directory entries are listed too.
		if (f != null) {
			List items = new ArrayList();
			ZipInputStream zin = new ZipInputStream(new FileInputStream(f));
			try {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					items.add(entry.getName());
				}
			} finally {
				FileUtilities.close(zin);
			}
			result = new String[items.size()];
			items.toArray(result);
		}
		return result;
	}

	/**
	 * Get filename extension without the dot (eg 'doc')
	 * 
	 * @param filename
	 * @return The extension name, or (never null) a blank String if the
	 *         filename does not have an extension
	 */
	public static String getFilenameExtension(String filename) {
		if (StringUtilities.isEmpty(filename))
			return "";

		// Only the last dot counts: "a.b.doc" gives "doc" and "name." gives "".
		int idx = filename.lastIndexOf('.');
		if (idx < 0)
			return "";
		else
			return filename.substring(idx + 1);
	}

	/**
	 * An attempt at identifying a DOCX file
	 * 
	 * @param f
	 * @return true iff f is readable and is thought to be a DOCX format
	 * 
	 * @throws IOException
	 *             if reading f fails
	 */
	public static boolean isDocxFormat(File f) throws IOException {
		boolean is = false;
		// An unreadable file returns false instead of throwing.
		if (f.canRead()) {
			InputStream in = new FileInputStream(f);
			try {
				return isDocxFormat(in);
			} finally {
				close(in);
			}
		}
		return is;
	}

	public static boolean isDocxFormat(InputStream in) throws IOException {
		return MimeUtilities.isDocxFormat(in);
	}

	/**
	 * Convert an input file to a Base64 output file
	 * 
	 * @param inFile
	 * @param outFile
	 * @throws IOException
	 */
	public static void toBase64(File inFile, File outFile) throws IOException {
		InputStream fin = null;
		OutputStream fout = null;
		try {
			fin = new FileInputStream(inFile);
			fout = new FileOutputStream(outFile);
			toBase64(fin, fout);
		} finally {
			close(fin);
			close(fout);
		}
	}

	/**
	 * Encode and convert from inStream to outStream using Base64Helper
	 * 
	 * @param inStream
	 * @param outStream
	 * @throws IOException
	 */
	public static void toBase64(InputStream inStream, OutputStream outStream)
			throws IOException {
		// 3 * 1024 is a multiple of 3, so each full chunk encodes to exactly 4096 Base64
		// characters with no padding, and the encoded chunks join into one continuous stream. Only
		// the final short chunk may carry padding.
		final int bufferSize = 1024 * 3;
		BufferedInputStream in = new BufferedInputStream(inStream, bufferSize);
		try {
			byte[] chunk = new byte[bufferSize];
			int len = 0;
			// The loop continues only while the whole chunk is filled. A shorter chunk only occurs
			// at end of stream and is treated as the tail.
			while ((len = readChunk(in, chunk)) == bufferSize) {
				outStream.write(Base64Helper.toBase64(chunk).getBytes());
			}
			if (len > 0) {
				// write the remainder (len < buffer size)
				byte[] remainder = new byte[len];
				System.arraycopy(chunk, 0, remainder, 0, len);
				outStream.write(Base64Helper.toBase64(remainder).getBytes());
			}
		} finally {
			// Closing the buffered wrapper also closes inStream. outStream is left open for the
			// caller.
			close(in);
		}
	}

	private static int readChunk(InputStream in, byte[] chunk) throws IOException {
		int total = 0;
		int n;
		while (total < chunk.length
				&& (n = in.read(chunk, total, chunk.length - total)) != -1) {
			total += n;
		}
		return total;
	}

	/**
	 * Expensive. Remove the UTF-8 byte order mark, if present. Do not remove
	 * UTF BOM unless you are sure it is not expected.
	 * 
	 * @param file
	 * @return <b>true</b> if the BOM was present and stripped from the file.
	 * @throws IOException
	 */
	public static boolean stripByteOrderMark(File file) throws IOException {
		if (file.length() < 2) // too small to start with a BOM
			return false;
		byte[] buffer = new byte[8192];
		byte[] bom = new String("\uFEFF").getBytes("UTF-8");
		InputStream in = null;
		OutputStream out = null;
		File tmpFile = null;
		boolean copied = false;
		try {
			in = new FileInputStream(file);
			// A UTF-8 BOM is three bytes. A two-byte file passes the size check above but fails
			// here, because fewer than three bytes are read.
			int len = in.read(buffer, 0, bom.length);
			boolean bomFound = false;
			if (len == bom.length) {
				bomFound = true;
				for (int i = 0; i < bom.length; i++) {
					if (buffer[i] != bom[i]) {
						bomFound = false;
						break;
					}
				}
			}
			if (!bomFound)
				return false;

			// copy everything after the BOM, then write it back over the file
			tmpFile = FileUtilities.createTempFile("dm_", "bom");
			out = new FileOutputStream(tmpFile);
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			copied = true;
		} finally {
			close(in);
			close(out);
			if (tmpFile != null) {
				// The temporary copy is written back only inside the finally, after in and out are
				// closed, and only if the copy completed. This means file is no longer open for
				// reading when it is overwritten.
				if (copied)
					copyFile(tmpFile, file);
				FileUtilities.delete(tmpFile);
			}
		}
		return true;
	}

	/**
	 * This method delegates to
	 * {@link com.lanrarix.util.mime.MimeUtilities#isRtfFormat(File)}.
	 * 
	 * A very limited, and optimistic, check to see if the given file is really
	 * RTF format. This does not cater to all the possible formats, including
	 * undocumented extensions, of RTF.
	 * 
	 * @param file
	 *            File to check
	 * @return <b>true</b> iff the contents of file are consistent with RTF
	 *         format
	 * @throws IOException
	 */
	public static boolean isRtfFormat(File file) throws IOException {
		return MimeUtilities.isRtfFormat(file);
	}

	/**
	 * Get the parent path of the given path
	 * 
	 * @param childPath
	 *            e.g. a template file name
	 * @return the path of the parent, e.g. c:\tmp\ e.g. /tmp/a/ etc.
	 */
	public static String getParentPath(String childPath) {
		String parentPath = "";

		if (childPath != null) {
			int pos = childPath.length() - 1;

			// skip back over any trailing slashes (a line comprised of only
			// slashes will evaluate to an empty path)
			char ch;
			// Both '/' and '\\' count as separators. For example, "/tmp/a/b.doc" gives "/tmp/a/"
			// and "/tmp/a/" gives "/tmp/".
			for (; pos >= 0 && ((ch = childPath.charAt(pos)) == '/' || ch == '\\'); pos--) {
			}

			// skip back over the last path element
			char ch1;
			for (; pos >= 0 && (ch1 = childPath.charAt(pos)) != '/' && ch1 != '\\'; pos--) {
			}

			// pos is now the index of the separator before the last element. It must be above 0,
			// so a name with no separator such as "b.doc", or one whose only separator is the
			// first character such as "/a", gives an empty string.
			if (pos > 0) {
				parentPath = childPath.substring(0, pos + 1);
			}
		}
		return parentPath;
	}

	/**
	 * Simple, cheap implementation of a file that tries desperately to delete
	 * itself when garbage collected
	 * <p>
	 * Do not use if you expect a lot of files, because the garbage collector
	 * may lag. A good technique is to call <b>System.runFinalization()</b>
	 * every so often, but this takes effort on the programmer's part
	 * <p>
	 * Consider using something like:
	 * 
	 * <pre>
	 * final FileUtilities.FileCleanupOnFinalize x = new FileUtilities.FileCleanupOnFinalize(
	 * 		FileUtilities.createTempFile(&quot;myapp&quot;, &quot;tmp&quot;));
	 * 
	 * // Ugly
	 * InputStream in = null;
	 * try {
	 * 	in = new FileInputStream(x);
	 * 	// use stream
	 * } finally {
	 * 	FileUtilities.close(in); // null check included
	 * }
	 * 
	 * // Nice
	 * InputStream in = null;
	 * try {
	 * 	in = new FileInputStream(x.getPath());
	 * 	// use stream
	 * } finally {
	 * 	FileUtilities.close(in); // null check included
	 * 	x.delete(); // You MUST do this, or "reference" x
	 * }
	 * 
	 * // When you are done with x
	 * x = null;
	 * System.runFinalization();
	 * </pre>
	 * 
	 * If you use the reference technique (e.g. above), then the file will not
	 * be deleted untill the reference is set to null, or it goes out of scope
	 */
	public static class FileCleanupOnFinalize extends File {

		public FileCleanupOnFinalize(String pathname) {
			super(pathname);
		}

		/**
		 * Convenience
		 * 
		 * @param wrapped
		 */
		public FileCleanupOnFinalize(File wrapped) {
			this(wrapped.getPath());
		}

		protected void finalize() throws Throwable {
			super.finalize();
			// An already removed file returns early, so it is not logged as a failed cleanup.
			if (!exists())
				return;
			// delete(File) is not recursive, so a directory that still has contents stays on disk.
			if (!FileUtilities.delete(this)) {
				if (log.isDebugEnabled())
					log.debug("COULD NOT CLEANUP (DELETE) " + getPath());
			} else if (log.isDebugEnabled()) {
				log.debug("Cleaned up self " + getPath());
			}
		}
	}
}
