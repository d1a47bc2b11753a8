package com.lanrarix.util;

import java.io.IOException;
import java.io.Writer;

/**
 * aka Char-the-bastard!
 * Wrapper for an array of chars that may be grown and manipulated.
 * Behaves somewhat like a StringBuffer
 *
 */
public class WritableCharArray implements Cloneable {
  /**
   * chars is capacity. Only the first idx characters are content, and anything after them is
   * stale.
   */
  private char[] chars;
  private int idx = 0;
  
  public WritableCharArray(int size){
    chars = new char[size];
  }
  
  public WritableCharArray(String startWith){
    // Capacity starts at exactly the string length, so the next append grows the array.
    this(startWith.length());
    append(startWith);
  }
  
  public static WritableCharArray clone(WritableCharArray wca){
    return wca == null ? null : (WritableCharArray) wca.clone();
  }
  
  /**
   * The array is copied so the clone and the original never share storage. idx is copied by
   * super.clone().
   */
  protected Object clone(){
    WritableCharArray clone;
    try {
      clone = (WritableCharArray) super.clone();
      if(chars != null){
        char[] charsClone = new char[chars.length];
        System.arraycopy(chars, 0, charsClone, 0, chars.length);
        clone.chars = charsClone;
      }
    } catch (CloneNotSupportedException e) {
      // won't happen because we're a WritableCharArray that extends Object.
      throw new RuntimeException("Impossible!", e);
    }
    
    return clone; 
  }
  
  /**
   * Write all the characters in this {@link WritableCharArray} to a {@link Writer}
   * 
   * @param writer
   * @throws IOException
   */
  public void writeTo(Writer writer) throws IOException{
    // Only the used part is written, never the spare capacity.
    writer.write(chars, 0, idx);
  }
  
  /**
   * Write part of the characters from this {@link WritableCharArray} to a {@link Writer}
   * 
   * @param writer
   * @throws IOException
   */
  public void writeTo(Writer writer, int offset, int len) throws IOException{
    writer.write(chars, offset, len);
  }
  
  /**
   * Append the characters in this {@link WritableCharArray} onto the supplied {@link StringBuffer}
   * 
   * @param sb
   */
  public void appendTo(StringBuffer sb){
    sb.append(chars, 0, idx); 
  }
  
  public WritableCharArray append(char ch){
    if(idx == chars.length){
      grow();
    }
    chars[idx++] = ch;
    return this;    
  }
  
  public WritableCharArray append(long l){
    return append(String.valueOf(l));    
  }
  
  public boolean endsWith(String str){
    // A null string, an empty one, or one longer than the content never matches.
    if(str == null || str.length() > length() || str.length() <= 0){
      return false;
    }
    for(int i = str.length() - 1; i >= 0; i--){
      // This compares backwards from the end. With a length-3 string, i = 2 checks chars[idx - 1].
      if(chars[idx - (str.length() - i)] != str.charAt(i)){
        return false;
      }
    }
    return true;
  }
  
  public WritableCharArray append(String str){
    if(str != null && str.length() > 0){
      // One doubling may not be enough for a long string, so this repeats until it fits.
      while(chars.length - idx < str.length()){
        grow();
      }
      str.getChars(0, str.length(), chars, idx);
      idx += str.length();
    }
    return this;    
  }
  
  public WritableCharArray append(WritableCharArray other){
    if(other != null && other.length() > 0){
      // The length is read before growing, so appending a buffer to itself copies its original
      // content once.
      int otherLen = other.length();
      
      while(chars.length - idx < otherLen){
        grow();
      }
      
      // use a System.arraycopy for efficiency
      System.arraycopy(other.chars, 0, chars, idx, otherLen);
      idx += otherLen;
    }
    return this;
  }
  
  private void grow(){
    // Doubling 0 stays 0, which would make the grow loops in append spin forever. An empty array
    // therefore starts at 1.
    if(chars.length == 0){
      chars = new char[1];
    }
    else{
      char[] newchars = new char[chars.length * 2];
      System.arraycopy(chars, 0, newchars, 0, chars.length);
      chars = newchars;
    }    
  }
  
  /**
   * @return The capacity of this buffer. At least the number of chars held.
   */
  public int capacity(){
    return chars.length;
  }
  
  /**
   * Capacity and old characters are kept. Only the length is reset.
   */
  public WritableCharArray zero(){
    idx = 0;
    return this;
  }
  
  /**
   * This can only shrink. Growing must go through append.
   */
  public WritableCharArray setLength(int newLength){
    if(newLength > idx){
      throw new IndexOutOfBoundsException(
      "setLength cannot grow the buffer beyond current size");
    }
    if(newLength < 0){
      throw new IndexOutOfBoundsException(
      "setLength cannot set to negative size");
    }
    idx = newLength;
    return this;    
  }
  
  public int length(){
    return idx;
  }
  
  public boolean startsWith(String starter){
    boolean startsWith = false;
    if(starter != null){
      int strlen = starter.length();
      if(idx >= strlen){
        startsWith = true;
        for(int i = 0; i < strlen; i++){
          if(chars[i] != starter.charAt(i)){
            startsWith = false;
            break;
          }
        }
      }
    }
    return startsWith;
  }
  
  public boolean startsWith(String starter, char[] charSuffixes){
    // This matches only if the character right after starter is one of charSuffixes. A null
    // charSuffixes always gives false.
    if(starter != null && starter.length() < idx) {
      boolean mightMatch = false;
      if(charSuffixes != null) {
        char compareChar = chars[starter.length()];
        for(int i = 0; i < charSuffixes.length; i++) {
          if(compareChar == charSuffixes[i]) {
            mightMatch = true;
            break;
          }
        }
      }
      return mightMatch && startsWith(starter);
    }
    return false;
  }
  
  
  public int indexOf(char ch, int offset){
    int indexOf = -1;
    // This returns -1 when offset is at or past the length.
    for(int i = offset; i < idx; i++){
      if(chars[i] == ch){
        indexOf = i;
        break;
      }
    }
    return indexOf;
  }
  
  public int indexOf(char ch){
    return indexOf(ch, 0);
  }
  
  public int indexOf(String search){
    return indexOf(search, 0);
  }
  
  public int indexOf(String search, int offset){
    int indexOf = -1;
    // An offset past the length gives -1 without scanning.
    if(search != null && offset <= idx){
      int searchLen = search.length();
      int searchIdx = 0;
      int matched = 0;
      for(int i = offset; i < idx; i++){
        if(chars[i] == search.charAt(searchIdx)){
          matched++;
          searchIdx++;
        }
        else{
          // restart matching one position after where the failed attempt began
          i -= matched;
          // Example: searching "aab" in "aaab". The mismatch at i = 2 with 2 matched sets i to 0,
          // and the loop then resumes at 1.
          matched = 0;
          searchIdx = 0;
        }
        if(matched == searchLen){
          // i is the last matched position, so a length-3 match ending at 5 starts at 3.
          indexOf = i - searchLen + 1;
          break;
        }
      }
    }

    return indexOf;
  }
  
  public char charAt(int idx){
    if(idx < 0 || idx >= this.idx){
      throw new ArrayIndexOutOfBoundsException(
          idx + " outside range 0.." + this.idx);
    }
    return chars[idx];
  }

  public void setCharAt(int idx, char ch){
    if(idx < 0 || idx >= this.idx){
      throw new ArrayIndexOutOfBoundsException(
          idx + " outside range 0.." + this.idx);
    }
    chars[idx] = ch;
  }
  
  public String getString(int start, int count){
    if(start + count > idx){
      throw new ArrayIndexOutOfBoundsException(
          start + " + " + count + " greater than length:" + idx);
    }
    return new String(chars, start, count);
  }
  
  /**
   * Returns a {@link String} consisting of the characters from startIdx up to the end.
   * @param startIdx the starting index to return. If this is equal to {@link #length()}
   * then this method returns the empty {@link String} ("").
   * @return a new {@link String}
   */
  public String substring(int startIdx){
    return substring(startIdx, idx);
  }
  
  /**
   * Returns a {@link String} consisting of the characters from startIdx up to but not including endIdx.
   * @param startIdx the starting index to return. If this is equal to {@link #length()}
   * then this method returns the empty {@link String} ("").
   * @param endIdx the element after starIdx. If this is equal to startIdx this method returns the empty {@link String} ("").
   * @return a new {@link String}
   */
  public String substring(int startIdx, int endIdx){
    if(startIdx > idx){
      throw new ArrayIndexOutOfBoundsException(
          "startIdx " + startIdx + " greater than array end " + idx);
    }
    if(endIdx > idx){
      throw new ArrayIndexOutOfBoundsException(
          "endIdx " + endIdx + " greater than array end " + idx);
    }
    // A negative start, or an end before the start, is rejected by the String constructor.
    return new String(chars, startIdx, endIdx - startIdx);
  }
  
  public char[] getChars(){
    // This returns a copy trimmed to the length, so later changes to the buffer don't affect it.
    char[] newchars = new char[idx];
    System.arraycopy(chars, 0, newchars, 0, idx);
    return newchars;
  }
  
  public String toString(){
    return new String(getChars());
  }
  
  public String[] splitNoRegex(String splitWith) {
    return StringUtilities.splitNoRegex(this.toString(), splitWith);
  }
}
