/*
 * Holds the lines of a key=value version text, splitting out the version, revision and version-key
 * lines and keeping all other lines, in order, as a preamble. toString writes the preamble first
 * and those three lines after it; a line that was never found prints as null. setBuild replaces
 * the revision line, so call it before computeVersionKey if the key should reflect the new
 * revision.
 */
package com.lanrarix.util;

public class Version {

  private final static String KEY_VERSION="version=";
  private final static String KEY_REVISION="git.commit.id.abbrev=";
  private final static String KEY_VERSION_KEY="versionKey=";

  private String preamble = "";
  private String versionLine, revisionLine, versionKeyLine;

  public Version(String contents) {
  	String[] split = contents.split("\n");
  	for (int i=0; i<split.length; i++) {
  	  if (split[i].startsWith(KEY_VERSION))
  	    versionLine = split[i] + "\n";
  	  else
  	  if (split[i].startsWith(KEY_REVISION))
  	    revisionLine = split[i] + "\n";
  	  else
  	  if (split[i].startsWith(KEY_VERSION_KEY))
  	    versionKeyLine = split[i] + "\n";
  	  else
  	    preamble = preamble + split[i] + "\n";
  	}
  	
  }

  public void setBuild(int build) {
  	revisionLine = KEY_REVISION+build+"\n";
  }
  
  /**
   * The key is computed from the stored lines, which keep their trailing newlines.
   */
  public void computeVersionKey() {
  	String key = VersionKeyEncoder.encode(versionLine, revisionLine);
  	versionKeyLine = KEY_VERSION_KEY + key;
  }
  
  public String getVersionLine() {
  	return versionLine;
  }

  public String getVersionNumber() {
  	return versionLine.substring(KEY_VERSION.length());
  }
  
  public String getRevisionLine() {
  	return revisionLine;
  }

  public String getRevisionNumber() {
  	return revisionLine.substring(KEY_REVISION.length());
  }
  
  public String getVersionKey() {
    return versionKeyLine.substring(KEY_VERSION_KEY.length());
  }
  
  public String toString() {
  	return preamble + versionLine + revisionLine + versionKeyLine;
  }
  
} // end Version
