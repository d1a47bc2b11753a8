package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;

import java.util.Iterator;
import java.util.List;

/**
 * Options parsed from the part of a pickup storeTo string after "pickup:".
 */
public class PickupStoreDestParameters {
	public static final String PARAM_EMAIL_LINKS = "emailLinks";
	public static final String PARAM_EXPIRY_PREFIX = "expire=";
	
	private final String expiryString;	
	private final boolean emailLinks;
	private final ConversionFormat[] conversionFormats;
	private final String filename;

	public PickupStoreDestParameters(String expiryString, boolean emailLinks, ConversionFormat[] conversionFormats, String filename) {
		this.expiryString = expiryString;
		this.emailLinks = emailLinks;
		this.conversionFormats = conversionFormats;
		this.filename = filename;
		
	}

	/** return the expiry period (or null if not specified) */
	public String getExpiryString() {
		return expiryString;
	}
	
	/** return true if the email links parameter has been set */
	public boolean isEmailLinks() {
		return emailLinks;
	}

	/** set with the formats, taking the filename (or defaulting if not set) into account */
	public ConversionFormat[] getConversionFormats() {
		return conversionFormats;
	}

	/** the possibly blank file name */
	public String getFilename() {
		return filename;
	}

	/** given a list of parameters from the string, extract the params, etc, and return 
	 *  defaulting any values as needed */
	public static PickupStoreDestParameters extract(List<String> paramList) {
		boolean emailLinks = false;
		String expiryString = null;
		ConversionFormat[] formats = null;
		String fileName = null;
		
		// strip off any 'recognised' parameters
		for(Iterator<String> it = paramList.iterator(); it.hasNext();) {
			String param = it.next();
			if (PARAM_EMAIL_LINKS.equals(param)) {
				emailLinks = true;
				it.remove();
			} else if (param.startsWith(PARAM_EXPIRY_PREFIX)) {
				String[] split = param.split("=", -1);
				// "expire=" with no value counts as not specified, so the default expiry applies.
				expiryString = split[1].isEmpty() ? null : split[1];
				it.remove();
			}
		}
		
		// now extract the file name and conversion formats set
		if (!paramList.isEmpty()) {
			// A single remaining entry counts as formats only if getFormatArray returns a
			// non-empty array with no null entries, as with "pdf,doc". Otherwise it is the file
			// name, as with "report.pdf".
			if (paramList.size() == 1) {
				// this could be either the filename, or a list of formats 
				// (if a comma separated list)
				
				// however, the format list could be quite long, so don't look at the total length 
				// but try and parse it as a format list.
				String param = paramList.get(0);
				
				ConversionFormat[] tmpFormats = ConversionFormat.getFormatArray(param);
				boolean cleanFormatString = false;
				if (tmpFormats != null && tmpFormats.length > 0) {
					cleanFormatString = true;
					for(ConversionFormat cf : tmpFormats) {
						if (cf == null) {
							cleanFormatString = false;
							break;
						}
					}
				}
				
				if (!cleanFormatString) {
					fileName = param;
				} else {
					formats = tmpFormats;
				}
			} else {
				// lets assume the filename is first, then 
				// the conversion formats.
				fileName = paramList.get(0);
				formats = ConversionFormat.getFormatArray(paramList.get(1));
			}
			
			// if the formats has not been set, then look now to see if the set file name
			// helps us to default the format
			if (formats == null) {
				// Formats fall back to the one matching the file name. Both stay null when nothing
				// is left after stripping.
				ConversionFormat fileFormat = ConversionFormat.getFormatForFileName(fileName);
				if (fileFormat != null) {
					formats = new ConversionFormat[] { fileFormat };
				}
			}
			 
		}
		
		return new PickupStoreDestParameters(expiryString, emailLinks, formats, fileName);
	}

}
