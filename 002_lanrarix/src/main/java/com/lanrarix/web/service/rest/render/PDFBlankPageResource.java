/*
 * Maps a page size in PDF points to the file name of a blank page resource for A4, A3, Letter or
 * Legal, in portrait or landscape. The static block registers each size under the nine integer
 * keys within one point of its rounded width and height. getByPoints probes the nine neighbours of
 * the requested size, so sizes up to two points off in each dimension still match. Unknown sizes
 * return null.
 */
package com.lanrarix.web.service.rest.render;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps page sizes in points to blank PDF page resources.
 */
public class PDFBlankPageResource {

	public static final String BLANK_A4_PORTRAIT = "blankPdfA4Portrait.pdf";
	public static final String BLANK_A4_LANDSCAPE = "blankPdfA4Landscape.pdf";
	public static final String BLANK_A3_PORTRAIT = "blankPdfA3Portrait.pdf";
	public static final String BLANK_A3_LANDSCAPE = "blankPdfA3Landscape.pdf";
	public static final String BLANK_LETTER_PORTRAIT = "blankPdfLetterPortrait.pdf";
	public static final String BLANK_LETTER_LANDSCAPE = "blankPdfLetterLandscape.pdf";
	public static final String BLANK_LEGAL_PORTRAIT = "blankPdfLegalPortrait.pdf";
	public static final String BLANK_LEGAL_LANDSCAPE = "blankPdfLegalLandscape.pdf";

	
	private static final Map<Key, String> LOOKUP = new HashMap<Key, String>();
	private static final float POINTS_PER_INCH = 72f;
	/**
	 * 72 / 25.4 gives about 2.8346 points per millimetre, so A4 at 210 x 297 mm is about 595.3 x
	 * 841.9 points, which rounds to 595 x 842.
	 */
	private static final float POINTS_PER_MM = POINTS_PER_INCH / 25.4f;
	
	static {
		// Width comes before height, so portrait and landscape of one paper size land on different
		// keys.
		putKeysIntoLookup(210 * POINTS_PER_MM, 297 * POINTS_PER_MM, BLANK_A4_PORTRAIT); //A4 Portrait
		putKeysIntoLookup(297 * POINTS_PER_MM, 210 * POINTS_PER_MM, BLANK_A4_LANDSCAPE); //A4 Landscape
		putKeysIntoLookup(297 * POINTS_PER_MM, 420 * POINTS_PER_MM, BLANK_A3_PORTRAIT); //A3 Portrait
		putKeysIntoLookup(420 * POINTS_PER_MM, 297 * POINTS_PER_MM, BLANK_A3_LANDSCAPE); //A3 Landscape
		putKeysIntoLookup(612, 792, BLANK_LETTER_PORTRAIT); //Letter Portrait
		putKeysIntoLookup(792, 612, BLANK_LETTER_LANDSCAPE); //Letter Landscape
		putKeysIntoLookup(612, 1008, BLANK_LEGAL_PORTRAIT); //Legal Portrait
		putKeysIntoLookup(1008, 612, BLANK_LEGAL_LANDSCAPE); //Legal Landscape
	}
	
	/**
	 * Example: 596.2 x 841.0 rounds to 596 x 841. Its probe (595, 841) falls within A4 portrait's
	 * registered keys, 594 to 596 by 841 to 843, so the result is blankPdfA4Portrait.pdf. The
	 * first key found in probe order wins.
	 */
	public static String getByPoints(float w, float h){
		String found = null;
		Key[] keys = Key.keys(w, h);
		for(Key k : keys){
			found = LOOKUP.get(k);
			if(found != null){
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * A later call overwrites an earlier one on any key the two share.
	 */
	private static void putKeysIntoLookup(float w, float h, String resource){
		for(Key k : Key.keys(w, h)){
			LOOKUP.put(k, resource);
		}
	}
	
	private static class Key {
		private final int w;
		private final int h;
		
		/**
		 * Math.round rounds halves up, so 595.5 becomes 596; the nine keys cover rounded width and
		 * height each minus one, equal and plus one.
		 */
		public static Key[] keys(float w, float h){
			int wint = Math.round(w);
			int yint = Math.round(h);
			return new Key[]{
					new Key(wint - 1, yint - 1),
					new Key(wint, yint - 1),
					new Key(wint + 1, yint - 1),
					new Key(wint - 1, yint),
					new Key(wint, yint),
					new Key(wint + 1, yint),
					new Key(wint - 1, yint + 1),
					new Key(wint, yint + 1),
					new Key(wint + 1, yint + 1),
			};
		}
		
		public Key(int w, int h) {
			super();
			this.w = w;
			this.h = h;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + h;
			result = prime * result + w;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			Key other = (Key) obj;
			if (h != other.h) {
				return false;
			}
			if (w != other.w) {
				return false;
			}
			return true;
		}		
	}
}
