/*
 * Checks zip entry names before they are used as file paths. Returns null when the name is
 * acceptable or empty, and otherwise returns a message naming the first rule it breaks.
 */
package com.lanrarix.util;

import java.io.File;
import java.util.zip.ZipEntry;

public class ZipValiationUtilities {
  
  public static String validateSafePath(ZipEntry entry, boolean leadingSeparatorAllowed) {
    return validateSafePath(entry.getName(), leadingSeparatorAllowed);
  }
  
  public static String validateSafePath(String path, boolean leadingSeparatorAllowed){
    String validationFailMsg = null;
    if(!StringUtilities.isEmpty(path)){
      // The checks run in order on the trimmed name: a leading double backslash, then a leading
      // separator when one is not allowed, then any colon.
      path = path.trim();
      if(path.startsWith("\\\\")){
        validationFailMsg = "entry cannot be a UNC reference";
      }
      else if(!leadingSeparatorAllowed && (path.startsWith("/") || path.startsWith("\\"))){
        validationFailMsg = "entry cannot start with a path separator";
      }
      else if(path.indexOf(':') != -1){
        validationFailMsg = "entry cannot contain the ':' character";
      }
      else{
        File f = new File(path);
        String element = f.getName();
        // Each path element is checked, from the last one back to the root, so a trimmed ".."
        // anywhere is rejected; which characters count as separators depends on java.io.File for
        // the platform.
        while(element != null){
          if(element.trim().equals("..")){
            validationFailMsg =  "entry cannot contain the '..' sequence";
            break;
          }
          f = f.getParentFile();
          element = f == null ? null : f.getName();
        }
      }
    }
    return validationFailMsg;
  }
}
