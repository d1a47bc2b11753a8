package com.lanrarix.util.mime;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Class to support mapping to and from mime types and file extensions.
 * The mappings are loaded from a resource called mime.types.
 * 
 * Each line of the resource holds a mime type followed by one or more
 * file extensions, all separated by whitespace.  Blank lines and lines
 * whose first non-space character is "#" are ignored.
 */
public class MimeTypes {
  
  private final static Logger log =  LogManager.getLogger(MimeTypes.class);

	/**
	 * kv-extension pairs.  A HashMap will return null when not found.
	 **/
	private static final Map TYPES = new HashMap();

	/**
   * Load up the mime type mappings.
   **/ 
	private static void initTypes() {
		BufferedReader r = null;
    InputStream in = null;
		try {
      in = MimeTypes.class.getResourceAsStream("mime.types"); 
      // A missing resource is only logged. TYPES then stays empty, and every lookup returns null.
      if (in == null) {
        log.error("Unable to locate mime.types resource");
      } else {  
        r = new BufferedReader(new InputStreamReader(in));
        String line = null;
        while ((line = r.readLine()) != null) {
          // A malformed line is logged and skipped so that the remaining lines still load.
          try {
            registerType(line);
          }catch (BadDescription e) {
            log.error(e);
          }
        }
        log.debug("Mime extensions mapped:" + TYPES.size());
      }
 		} catch (IOException e) {
			log.error("Unable to load mime types:", e);
		} finally {
      FileUtilities.close(r);
      FileUtilities.close(in);
		}

	}	

	/**
   * Thrown when an invalid mime type description is registered.
   **/
  public static class BadDescription extends Exception {
    /** Change this if fields change in this class. */
    private static final long serialVersionUID  = 1L;
		public BadDescription(
        final String   msg) {
      super(msg);
		}
  }

  /**
   * Register a mime type by describing it in the format desribed
   * in the header of this class.
   * @throws BadDescription thrown if the description is invalid
   **/
  public static void registerType(
      final java.lang.String desc) throws BadDescription {
    if (desc == null) return;
    if (desc.trim().isEmpty()) return;
    if (desc.trim().startsWith("#")) return;
    // Leading whitespace yields an empty first token. For example, "  text/plain txt" splits to
    // ["", "text/plain", "txt"], and the two-argument form then rejects the empty mime type.
    String[] parts = desc.split("\\s+");
    if (parts.length < 2) {
			throw new BadDescription(
          "Invalid mime description:\""+desc+"\"");
    } else {
      // Drops the mime type and keeps only the extensions. For example, ["text/html", "html",
      // "htm"] gives ["html", "htm"].
      String[] parts2 = new String[parts.length-1];
      System.arraycopy(parts, 1, parts2, 0, parts2.length);
      registerType(parts[0], parts2);
    }
  }

  /**
   * Register a extension to the mime type mapping.  Note that 
   * existing mappings cannot be remapped, an existing mapping 
   * to a different mime type will result in an exception unless
   * the mime type is the same in which case nothing will happen.
   * @param mimeType the mime type to register
   * @param fileExtensions all the file extensions to be associated 
   * with the given mime type.
   * @throws BadDescription thrown on attempt to remap a file extension
   **/
  public static void registerType(
            final String        mimeType, 
            final String[]      fileExtensions) throws BadDescription {
    if (mimeType == null || "".equals(mimeType.trim())) {
      throw new BadDescription("No mime string specified");
    }
    if (fileExtensions == null || fileExtensions.length == 0) {
      throw new BadDescription("No file extensions specified");
    }
    // Types and extensions are both stored lower-case, so callers of getExtensions must pass
    // lower-case types to get a match.
    String mt = mimeType.toLowerCase();
    // Extensions registered before a clashing one stay registered when the exception is thrown. A
    // null element throws NullPointerException.
    for (int i = 0; i < fileExtensions.length; i++) {
      String xtn = fileExtensions[i];
      xtn = xtn.toLowerCase();
      Object old = TYPES.get(xtn);
      if (old == null) {
        TYPES.put(xtn, mt);
      }else if (!old.equals(mt)) throw new BadDescription(
            "Cannot map extension \"" + xtn + "\" to \"" + mt +"\""+
            " because it is already mapped to \"" + old + "\"");
      // if you are trying to map to the same type then don't bother
    } 
  }
  
	/**
 	 * Registered file extension to mime type mapping.
   * @return the mime type for the given path, or null if the given path
   * does not have a registered extension.  No attempt is made to open the file.
	 **/
	public static java.lang.String getByName(
      final java.lang.String path) {
		java.lang.String type = null;
		if (path != null) {
      int idx = path.lastIndexOf('.');
			if (idx != -1 && idx < path.length()){
        // Everything after the last dot is the key. For example, "report.odt" gives "odt", ".txt"
        // gives "txt", and "dir.v2/file" gives "v2/file".
        String xtn = path.substring(idx+1);
        String key = (String)TYPES.get(xtn.toLowerCase());
        if (key != null) {
          type = key;
        } 
      }
		}
	
		return type;
	}

  /**
   * A list of all file extensions that map to a given mime type
   * @return a Set (no specific order) of all file extensions known to 
   * map to the given mime type.  The set will be empty but not null if 
   * there are no known extensions.
   **/
  public static Set getExtensions(final String mimeType) {
    Set exts = new HashSet();
    Iterator iterator = TYPES.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry e = (Map.Entry)iterator.next();
      // mimeType must not be null. The match is exact against the stored lower-case values.
      if (mimeType.equals(e.getValue())) {
        exts.add(e.getKey());
      }
    }
    return exts;
  }
  
  /**
   * A list of all file extensions that map to any one of the 
   * given set of mime-types.
   * @param mimeTypes a collection of mime types to acquire 
   * extensions for.
   * @return a Set (no specific order) of all file extensions known to 
   * map to any one of the given mime type.  The set will be empty but 
   * not null if there are no known extensions.
   **/
  public static Set getExtensions(final Set mimeTypes) {
    Set exts = new HashSet();
    Iterator iterator = TYPES.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry e = (Map.Entry)iterator.next();
      // mimeTypes must not be null. Its entries must be lower-case to match.
      if (mimeTypes.contains(e.getValue())) {
        exts.add(e.getKey());
      }
    }
    return exts;
  }
  
  /**
   * Initialise the types.
   **/   
	static {
    // Must stay after the log and TYPES declarations. Static initialisers run in textual order,
    // and initTypes uses both.
    initTypes();
	}
  
  public static void main(final String[] args)  {
    System.out.println(getByName("abc.odt"));
  }
}
