package com.lanrarix.util.mime;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.mime.magic.MagicItem;
import com.lanrarix.util.mime.magic.MagicRegistry;
import com.lanrarix.util.mime.zip.DocxZipEntryProcessor;
import com.lanrarix.util.mime.zip.OdtZipEntryProcessor;
import com.lanrarix.util.mime.zip.ZipEntryLineByLineProcessor;
import com.lanrarix.util.mime.zip.ZipEntryProcessor;
import com.lanrarix.util.mime.zip.ZipEntryProcessorFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class MimeUtilities {

	/** The zip entry processors registered. */
	private static ZipEntryProcessorFactory ZIP_ENTRY_PROCESSORS = ZipEntryProcessorFactory.build();
	/** The magic processor. */
	private static MagicRegistry MAGIC_REGISTRY = new MagicRegistry();
	/** The used sample size. */
	private static final int TEXT_SCAN_SIZE = 
				DMProperties.getInt("lanrarix.mime.types.text.sampleSize", 4096);



    /**
     * Returns the best guessed mime type for the given file.
     * @return the mime type or null if none could be determined.
     **/
    public static String getMimeType(File file) throws IOException {
      String type = null;
      // Empty files are never opened and yield null.
      if (file.length() > 0) {
          // Zip containers are tried first. Magic and then text checks run only when the file is
          // not a zip.
          ZipInputStream zin = openZip(file);
          if(zin != null) {
              try	{
                  type = determineTypeFromZipStream(zin);
              } finally {
                  FileUtilities.close(zin);
              }    
          } else { // not a zip file
	          // check with magic
              type = determineTypeFromMagic(file);
              if (type == null) {
            	  // check with textual tests
                  type = determineTypeFromTextTypes(file);  
              }
          }
      }
      return type;
    }
    
	/**
	 * Open zip.
	 *
	 * @param f the f
	 * @return the zip input stream
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	//	checks that the file contains a real zip
	private static ZipInputStream openZip(File f) throws IOException {
		ZipInputStream result = null;
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new FileInputStream(f));
			// A non-null first entry is taken as proof of a zip. The stream is reopened so the
			// caller reads from the first entry rather than after it.
			if (zin.getNextEntry() != null) {
				// close stream and re-open to start again from the first entry
				FileUtilities.close(zin);
				// Cleared so the finally block does not close this already-closed stream again.
				// The finally block only closes zin when no entry was found or an exception
				// occurred.
				zin = null;
				result = new ZipInputStream(new FileInputStream(f));
			}
		} finally {
				FileUtilities.close(zin);
		}
		
		return result;
	}

	/**
	 * Determine type from text types.
	 *
	 * @param f the f
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static String determineTypeFromTextTypes(File f) throws IOException {
		String type = null;
		char [] sample = readChars(f, TEXT_SCAN_SIZE);
		if (isTextSample(sample)) {
		    // default to text
			type = MimeTypes.getByName(".txt");
			// check the text types
			if (isHtmlSample(sample)) {
			    type = MimeTypes.getByName(".html");
			} else if (isXmlSample(sample)) {
				// Flat XML that the ODT entry processor accepts is reported as odt rather than
				// xml.
				if (isFODT(sample)) {
					type = MimeTypes.getByName(".odt");
				} else {
		    	type = MimeTypes.getByName(".xml");
				}
			}
		}
		return type;
	}
	
	/**
	 * Determine type from magic.
	 *
	 * @param f the f
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static String determineTypeFromMagic(File f) throws IOException {
		String type  = MAGIC_REGISTRY.findMimeType(f);
		// RTF is only tried when no magic signature matched.
		if (type == null && isRtfFormat(f)) {
		    return MimeTypes.getByName(".rtf");
		}
		return type;
	}
	
	/**
	 * Determine type from zip stream.
	 *
	 * @param zin the zin
	 * @return the string
	 * @throws ZipException the zip exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static String determineTypeFromZipStream(ZipInputStream zin) throws ZipException, IOException {
		String type = null;
		ZipEntry e;
		// Every entry is scanned, so a later matching entry overwrites the type found for an
		// earlier one.
		while ((e = zin.getNextEntry()) != null) {
		    List candidates = ZIP_ENTRY_PROCESSORS.getProcessorsFor(e.getName());
		    if (candidates != null) {
			    boolean entryExtractionRequired = false;
			    for (int i = 0; i < candidates.size(); i++) {
			        // extract to a file only if required to do so
			        ZipEntryProcessor zep = (ZipEntryProcessor)candidates.get(i);
			        // One processor that needs the contents is enough to extract the entry once
			        // for all candidates.
			        if (zep.inspectsEntryContents()) {
			            entryExtractionRequired = true;
			            break;
			        }
			    }
		        File tmpEntryFile = null;
		        try {
		            if (entryExtractionRequired) {
		                tmpEntryFile = FileUtilities.createTempFile("dm_", "met");
		                FileUtilities.storeToFile(zin, tmpEntryFile);
		            }
		            for (int i = 0; i < candidates.size(); i++) {
		                ZipEntryProcessor zep = (ZipEntryProcessor)candidates.get(i);
		                // tmpEntryFile is null here when no extraction was needed. The first
		                // matching candidate decides the type for this entry.
		                if (zep.matches(e.getName(), tmpEntryFile)) {
		                    type = zep.getMimeType();
		                    break;
		                }
		            }
		        } finally {
		            // Runs even if matching throws, so extracted entries are not left behind.
		            FileUtilities.delete(tmpEntryFile);
		        }
		    }
		}
		return type;
	}

	/**
	 * Checks if is docx format.
	 *
	 * @param in the in
	 * @return true, if is docx format
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isDocxFormat(InputStream in) throws IOException {
		return isZipFormat(in, new DocxZipEntryProcessor());
	}
	
	/**
	 * Checks if is odt format.
	 *
	 * @param f the f
	 * @return true, if is odt format
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isOdtFormat(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return isOdtFormat(in);
		} finally {
			FileUtilities.close(in);
		}
	}

	/**
   * Returns true if the given input stream contains an odt file.
   * The stream should not be considered to be open after this function.
   **/
	public static boolean isOdtFormat(InputStream in) throws IOException {
	  return isZipFormat(in, new OdtZipEntryProcessor());
	}
  
	/**
	 * Checks for magic signature.
	 *
	 * @param f the f
	 * @param signature the signature
	 * @return true, if successful
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean hasMagicSignature(File f, MagicItem signature) throws IOException {
	    return MAGIC_REGISTRY.hasSignature(f, signature);
	}
	
	/**
	 * Checks if is zip format.
	 *
	 * @param in the in
	 * @param processor the processor
	 * @return true, if is zip format
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static boolean isZipFormat(
			InputStream in,
			ZipEntryLineByLineProcessor processor) throws IOException {
		boolean is = false;
    ZipInputStream zin = null;
    try {
	    zin = new ZipInputStream(in);
	    ZipEntry e;
	    while ((e = zin.getNextEntry()) != null) {
	      if (e.getName().equals(processor.getEntryName())) {
	          BufferedReader br = null;
	          // Hunt for matching line in the entry
	          try {
	              // The entry is decoded with the platform default charset.
	              br = new BufferedReader(new InputStreamReader(zin));
	              String line;
	              while ((line = br.readLine()) != null) {
	                  if (processor.matches(line)) {
	                      is=true;
	                      break;
	                  }
	              }
	          } finally {
	              br=null; // don't close this stream to allow reading of more zip entries
	          }
	      }
	    }
	  } finally {
		  FileUtilities.close(zin);
      // The caller's stream is always closed here, as isOdtFormat documents.
      FileUtilities.close(in);
	  }
	  return is;
	}



	/**
	 * Checks if is xml file.
	 *
	 * @param f the f
	 * @return true, if is xml file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isXmlFile(File f) throws IOException {
		char [] sample = readChars(f, TEXT_SCAN_SIZE);
		return isXmlSample(sample);
	}
	
	/**
	 * Checks if is html file.
	 *
	 * @param f the f
	 * @return true, if is html file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isHtmlFile(File f) throws IOException {
		char [] sample = readChars(f, TEXT_SCAN_SIZE);
		return isHtmlSample(sample);
	}
	
	/**
	 * Checks if is text character.
	 *
	 * @param ch the ch
	 * @return true, if is text character
	 */
	private static boolean isTextCharacter(char ch) {
	    // The range 33 to 126 is printable ASCII without space. Space passes as whitespace.
	    // Control characters such as NUL fail, which marks a sample as binary.
	    return (Character.isValidCodePoint(ch) &&
	            (
	            		// handles unicode
	            		Character.isLetterOrDigit(ch) || Character.isWhitespace(ch) ||
	            		// printable ASCII symbols
	            		(ch > 32 && ch < 127) ||
	            		// other defined non-control characters such as punctuation, symbols and surrogates
	            		(ch > 127 && ch != '\ufffd' && !Character.isISOControl(ch) && Character.isDefined(ch))
	            ));
	}
	
	/**
	 * Checks if is text file.
	 *
	 * @param f the f
	 * @return true, if is text file
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isTextFile(File f) throws IOException {
    	char [] sample = readChars(f, TEXT_SCAN_SIZE);
    	return isTextSample(sample);
	}
	
	/**
	 * Checks if is text sample.
	 *
	 * @param sample the sample
	 * @return true, if is text sample
	 */
	private static boolean isTextSample(char [] sample) {
        boolean valid = true;
		// An empty sample counts as text.
		int idx = skipBOM(sample);
        for (int i = idx; i < sample.length; i++) {
            char ch = sample[i];
            if (!isTextCharacter(ch)) {
            	valid = false;
            	break;
            }
        }
        return valid;
	}
	
/**
 * Skip the BOM (byte-order mark)
 * @return the index of the first character after the BOM, or 0 if none.
 */	
	private static int skipBOM(char[] source) {
		// byte-order markers as they may appear in the decoded characters
		char[][] BOMS =
		{
			{0xFFFD, 0xFFFD},
			{'\ufeff'},
		};
		int stringStartIdx = 0;
		// The first BOM that matches wins. A sample shorter than a BOM is never matched by it.
		for (int i = 0;  i < BOMS.length; i ++){
			char [] bom = BOMS[i]; 
			if (source.length < bom.length) {
				continue;
			}
			boolean match = true;
			for (int j = 0; j < bom.length; j ++) {
				if (source[j] != bom[j]) {
					match = false;
					break;
				}
			}
			if (match) {
				// BOM here, let's shift
				stringStartIdx = bom.length;
				break;
			}
		}
	return stringStartIdx;
	}
	
	
	/**
	 * Checks if is html sample.
	 *
	 * @param sample the sample
	 * @return true, if is html sample
	 */
	private static boolean isHtmlSample(char [] sample) {
		boolean html = false;
		// Only the start of the sample is checked, case-insensitively and after leading
		// whitespace.
		int start = skipBOM(sample);
		String trimmed = new String(sample, start, sample.length - start).trim().toLowerCase();
		html = (trimmed.startsWith("<!doctype html") || trimmed.startsWith("<html"));
		return html;
	}
	
	/**
	 * Checks if is xml sample.
	 *
	 * @param sample the sample
	 * @return true, if is xml sample
	 */
	private static boolean isXmlSample(char [] sample) {
		// if it starts with a < and is otherwise just valid characters then call it xml
        boolean isXml = true;
		int idx = skipBOM(sample);
        // skip over whitespace
        while (idx < sample.length && Character.isWhitespace(sample[idx])) {
            idx++;
        }
        // An empty or all-whitespace sample is reported as XML, because isXml starts as true.
        if (idx < sample.length) {
        	// first non-whitespace character must be <
        	isXml = ('<' == sample[idx]);
            idx++;
        }
        while (isXml && idx < sample.length) {
            if (!isTextCharacter(sample[idx])) {
            	isXml = false;
            	break;
            }
            idx++;
        }
        return isXml;
	}
	
	/**
	 * Read chars.
	 *
	 * @param f the f
	 * @param maxLen the max len
	 * @return the char[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static char [] readChars(File f, int maxLen) throws IOException {
		if (maxLen < 1) {
			throw new IOException(new StringBuffer("maxLen must be greater than 0.  Was ").append(maxLen).toString());
		}
		StringBuffer sb = new StringBuffer();
    // maxLen counts decoded characters, not bytes. Malformed UTF-8 is replaced with U+FFFD, which
    // isTextCharacter rejects.
    Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
    try {
        for (int i = 0; i < maxLen; i++) {
            int ch = r.read();
            if (ch == -1) {
            	break;
            }
            sb.append((char)ch);
        }
    } finally {
			FileUtilities.close(r);
    }
    return sb.toString().toCharArray();
	}
	
	/**
	 * Checks if is FODT.
	 *
	 * @param contentSample the content sample
	 * @return true, if is FODT
	 */
	private static boolean isFODT(char [] contentSample) {
	  return new OdtZipEntryProcessor().matches(new String(contentSample));
	}

    /**
     * Checks if is doc 97 - 2003
     * @param file the f
     * @return true, if is doc.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static boolean isDocFormat(File file)
            throws IOException {
        return hasMagicSignature(file, MagicRegistry.FILE_MAGIC_DOC97);
    }


	/**
	 * Determine if a file is an RTF file.
	 * Expects to find "{", followed by "\" then "rtf1". 
	 * 
	 * @param file the file to test
	 * @return true, if it is rtf.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static boolean isRtfFormat(File file) throws IOException {
		// An unreadable file is reported as not RTF instead of throwing.
		if (!file.canRead()) {
            return false;
        }
		InputStream in = new FileInputStream(file);
		try {
		    return isRtfFormat(in);
		} finally {
			FileUtilities.close(in);
		}
	}
	
	/**
	 * Determine if a stream is opened on an RTF file.
	 * Expects to find "{", followed by "\" then "rtf1". 
	 * 
	 * @param in the stream to test.
	 * @return true, if it is rtf.
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static boolean isRtfFormat(InputStream in) throws IOException {
		// Skip to the first {, ignoring any leading whitespace
		int i;
		// Whitespace before "{" is skipped. Any other first character ends the test.
		do {
			i=in.read();
		} while (i!=-1 && Character.isWhitespace(i) && (char) i != '{');
		// End of stream (-1) casts to 0xFFFF, which never equals "{", so an empty stream returns
		// false.
		if (((char)i)!='{') {
			return false;
		}
		do {
			i=in.read();
		} while (i!=-1 && Character.isWhitespace(i) && (char) i != '\\');
		if (((char)i)!='\\') {
			return false;
		}
		// Each read must return the next letter of "rtf1" in order. End of stream fails the same
		// way.
		try {
			// must start \rtf1
			if      (((char)in.read())!='r') return false;
			else if (((char)in.read())!='t') return false;
			else if (((char)in.read())!='f') return false;
			else if (((char)in.read())!='1') return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}
    

}
