/*
 * Finds the native library files named in configuration under a set of search directories and
 * returns them, and their distinct parent directories, as arrays. init reads the search path and
 * library list properties, resolves each name in each existing directory, optionally copies found
 * files into a fresh unique temp subdirectory, then replaces the single static instance. Both
 * getters run init on every call, so each call rescans the disk and, with copying on, makes a new
 * temp subdirectory. An empty result is returned as null arrays, not empty ones.
 */
package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Static utility class that locates the OpenOffice native library
 * files to be loaded and the directories containing them, optionally
 * copying them to a temporary area first.
 * 
 * Implemented as a Singleton.
 */
public class NativeLibraryLoaderUtilities {

    /** logger for this class */
	private static final Logger log = LogManager.getLogger(
			NativeLibraryLoaderUtilities.class);
	
	/** OO's home, read from properties */
	private static final String OPEN_OFFICE_LOCATION = DMProperties.getString(
			"lanrarix.openoffice.location");
	
	/** name of property that gives additional library search paths */
	private static final String LIB_SEARCHPATH = "lanrarix.openoffice.libraries.searchpath";
	
	/** name of property that gives additional library list */
	private static final String LIB_LIST = "lanrarix.openoffice.libraries.list";
	
	private static final boolean COPY_LIBS = DMProperties.getBoolean("lanrarix.openoffice.libraries.copy", true);

	private static NativeLibraryLoaderUtilities instance;
	
	// instance
	private final File[] nativeLibFiles;
	private final File[] nativeLibDirectories;
	
	
	/**
	 * Creates a new, writable directory under java.io.tmpdir/lanrarix/libs after ageing out old
	 * siblings via cleanupOld. Each name is "lib_", the current millis, a random int in 0..124522,
	 * "_" and the attempt index, so the fourth attempt ends in "_3". Up to 1000 names are tried,
	 * and IOException is thrown if none is free or the result is not writable.
	 */
	private static File getTmpDir() throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		tmpDir = new File(tmpDir, "lanrarix/libs");
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		} 
		else {
			// remove any unique dirs older than 2mins
			cleanupOld(tmpDir);
			if (! tmpDir.exists()) {
				// just deleted it
				tmpDir.mkdirs();
			}
		}
		int nUniqueTries = 1000;
		// find first unique dir name to create
		File uniqueTmp = null;
		for (int i=0; i<nUniqueTries; i++) {
			String rnd = new StringBuffer()
				.append("lib_").append(System.currentTimeMillis())
				.append((int)(Math.random() * 124523))
				.append("_")
				.append(i).toString();
			File f = new File(tmpDir, rnd);
			if (!f.exists()) {
				f.mkdirs();
				uniqueTmp = f;
				break;
			}
		}
		if (uniqueTmp == null)
			throw new IOException("Could not create unique random dir after "+nUniqueTries+" attempts.");
		if (!uniqueTmp.canWrite())
			throw new IOException("Unable to write into temp area:"+uniqueTmp.getPath());
		return uniqueTmp;
	}
	
	/**
	 * Removes entries more than two minutes old in two passes: an aged entry is first renamed with
	 * a TODELETE prefix, and only an aged entry already carrying that prefix is deleted
	 * recursively, so removal happens on a later run. Rename results are not checked.
	 */
	private static void cleanupOld(File libsRoot) {
		long deleteOlderThan = System.currentTimeMillis() - (1000 * 60 * 2); // 2mins
		File[] kids = libsRoot.listFiles();
		for (int i=0; i<kids.length; i++) {
			if (kids[i].lastModified() < deleteOlderThan) {
				if (kids[i].getName().startsWith("TODELETE")) {
					FileUtilities.deleteRecursively(kids[i]);
				}
				else {
					// try to rename for later deletion
					kids[i].renameTo(new File(kids[i].getAbsoluteFile().getParent(),
							"TODELETE"+kids[i].getName()));
				}
			}
		}
	}
		
	public static File[] getOONativeLibraryDirectories() {
		init();
		return instance.nativeLibDirectories;
	}
	
	public synchronized static File[] getOONativeLibraries() {
		init();
		return instance.nativeLibFiles;
	}

	private synchronized static void init() {
		File tmpLibraryDir = null;
		// Local copy of the flag, so a failure to create the temp area turns copying off for this
		// run only.
		boolean copyingLibs = COPY_LIBS;
		if (log.isDebugEnabled()) {
			log.debug("Loading native libraries.  Copying to temp area="+copyingLibs);
		}
		if (copyingLibs) {
			try {
				tmpLibraryDir = getTmpDir();
				if (log.isDebugEnabled()) {
					log.debug("Copying native libraries to "+tmpLibraryDir.getAbsolutePath());
				}
			}
			catch (IOException e) {
				log.error("Unable to create tmp area, library copying disabled", e);
				copyingLibs = false;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("LOADING LIBRARIES from classloader: " 
				+ NativeLibraryLoaderUtilities.class.getClassLoader()
				+ "@" + System.identityHashCode(
					NativeLibraryLoaderUtilities.class.getClassLoader()));
		}
		// Both properties are split on ';', and each search path entry also goes through a
		// processor built from the OpenOffice location plus '/'. If either yields null, no
		// libraries are found.
		String[] searchPath = DMProperties.getStringArray(LIB_SEARCHPATH, ";",
				new DMProperties.LeadingHomePropertyValueProcessor(OPEN_OFFICE_LOCATION+"/"));
		String[] libraries = DMProperties.getStringArray(LIB_LIST, ";");
		// Keeps discovery order, search path outer and library list inner, and ignores files
		// already added.
		Set nativeLibFilesList = new LinkedHashSet();
		if (searchPath != null && libraries != null) {
			for (int i = 0; i<searchPath.length; i++) {
				if (!(new File(searchPath[i]).exists()))
					continue; //not there then dont bother trying
				
				for (int j = 0; j<libraries.length; j++) {
					// Platform file name for the base name, e.g. "foo" becomes "libfoo.so" on
					// Linux and "foo.dll" on Windows.
					String library = System.mapLibraryName(libraries[j]);
	
					File candidate = new File(searchPath[i], library);
					if (log.isDebugEnabled()) {
						log.debug("Candidate library:"+candidate.getPath()+" exists? "+candidate.exists());
					}
					// Falls back to the configured name as a literal file name when the mapped
					// name is missing, contains a dot and differs from it; e.g. "libfoo.so.1" maps
					// to "liblibfoo.so.1.so" on Linux, which is absent, so "libfoo.so.1" is tried.
					if (!candidate.exists() && libraries[j].indexOf('.') != -1
							&& !library.equals(libraries[j])) {
						candidate = new File(searchPath[i], libraries[j]);
					}
					if (log.isDebugEnabled()) {
						log.debug("Candidate library:"+candidate.getPath()+" exists? "+candidate.exists());
					}
					if (candidate.exists()) {
						if (copyingLibs) {
							try {
								File f = new File(tmpLibraryDir, candidate.getName());
								// A same-named file from a later search path maps to this same
								// copy, so the set drops it and the earliest path wins; without
								// copying, both would be kept.
								if (!f.exists()) {
									FileUtilities.copyFile(candidate, f);
								}
								candidate = f;
							}
							catch (IOException e) {
								// On failure candidate still points at the original file, which is
								// added in place of a copy.
								log.error("Unable to copy lib "+candidate.getName(), e);
							}
						}
						nativeLibFilesList.add(candidate);
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Native libraries: "+nativeLibFilesList.size()+" found");
		}
		instance =  new NativeLibraryLoaderUtilities(nativeLibFilesList);
	}

	
	/**
	 * Turns the found set into the files array plus the ordered, de-duplicated set of their parent
	 * directories; successful copies all share the one temp directory.
	 */
	private NativeLibraryLoaderUtilities(final Set libFiles) {
		if (!libFiles.isEmpty()) {
			nativeLibFiles = new File[libFiles.size()];
			libFiles.toArray(nativeLibFiles);			
			final Set nativeLibraryDirs = new LinkedHashSet();
			for (Iterator it = libFiles.iterator(); it.hasNext();) {
				final File libFile = (File)it.next();
				nativeLibraryDirs.add(libFile.getParentFile());
			}
			nativeLibDirectories = new File[nativeLibraryDirs.size()];
			nativeLibraryDirs.toArray(nativeLibDirectories);
		}
		else {
			nativeLibFiles = null;
			nativeLibDirectories = null;
		}

		if (log.isDebugEnabled()) {
			if (nativeLibFiles == null) {
				log.debug("Native library files: <none>");
			}
			else {
				StringBuffer sb = new StringBuffer();
				sb.append('[');
				for (int i=0;i<nativeLibFiles.length;i++) {
					if (i>0) {
						sb.append(',');
					}
					sb.append(nativeLibFiles[i].getAbsolutePath());
				}
				sb.append(']');
				log.debug("Native library files:"+sb.toString());
			}
			if (nativeLibDirectories == null) {
				log.debug("Native library dirs: <none>");
			}
			else {
				StringBuffer sb = new StringBuffer();
				sb.append('[');
				for (int i=0;i<nativeLibDirectories.length;i++) {
					if (i>0) {
						sb.append(',');
					}
					sb.append(nativeLibDirectories[i].getAbsolutePath());
				}
				sb.append(']');
				log.debug("Native library dirs:"+sb.toString());
			}
		}
	}
}
