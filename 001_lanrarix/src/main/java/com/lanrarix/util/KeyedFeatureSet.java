package com.lanrarix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** A FeatureSet whose capabilities are derived from the license key.
 * 
 */
public class KeyedFeatureSet extends AbstractFeatureSet {
	private final int maxConverters;
	private final boolean expired;
	private final int throttleLevel;
	private final boolean compatibleWithBuild;
	private final int maxTemplates;
	private final boolean tornadoKey;

	/**
	 * Decodes the key and logs the details by default.
	 */
	public KeyedFeatureSet() {
		this(Boolean.TRUE);
	}
	
	/**
	 * Decodes the configured license key and site details.
	 * 
	 * When logDetails is TRUE, the license details are both logged and
	 * printed to standard out.
	 */
	public KeyedFeatureSet(Boolean logDetails) {
		String key = DMProperties.getString(Scrambler.LANRARIX_KEY_PROP.toString());
		// These most restrictive defaults remain when the key is missing or fails to decode; no
		// exception escapes the constructor.
		boolean tmpExpired = true;
		int tmpMaxConverters = 0;
		int tmpThrottleLevel = 0;
		int tmpMaxTemplates = 0;
		boolean tmpCompatibleWithBuild = false;
		boolean tmpTornadoKey = false;
		if (key!=null && !"".equals(key)) {
			String siteDetails = DMProperties.getString(Scrambler.LANRARIX_SITE_PROP.toString());
			if (siteDetails==null || "".equals(siteDetails)) {
				LOG.info(Scrambler.MSG_NO_LICENSE_SITE_FOUND);
			}
			try {
				KeyedFeatures features = LicenseKeyDecoder.decodeKey(key, siteDetails);
				boolean unlimitedTime = UNLIMITED_TIME.equals(features.getExpiry());
				// 999 is the sentinel for unlimited converters and for unlimited update months.
				boolean unlimitedConverters = 999 == features.getMaxConverters();
				boolean unlimitedUpdates = 999 == features.getUpdateMonths();

				// Expiry is checked against the host clock only once, at construction.
				tmpExpired = unlimitedTime? false: new Date().after(features.getExpiry());
				tmpMaxConverters = features.getMaxConverters();
				tmpThrottleLevel = features.getThrottleLevel();
				tmpMaxTemplates = features.getMaxTemplates();
				tmpTornadoKey = features.isTornadoKey();
				if (tmpExpired) LOG.fatal("** License has expired **");
				// Update end date is generated date plus updateMonths, e.g. generated 15 Mar with
				// 12 months gives 15 Mar of the next year. That date is passed to
				// VersionKeyDecoder.validFor.
				Calendar cal = Calendar.getInstance();
				cal.setTime(features.getGeneratedDate());
				cal.add(Calendar.MONTH, features.getUpdateMonths());
				tmpCompatibleWithBuild = unlimitedUpdates? true: VersionKeyDecoder.validFor(cal.getTime());

				StringBuffer msg = new StringBuffer();
				SimpleDateFormat sdf =  new SimpleDateFormat("dd MMM yyyy");
				
				msg.append(Scrambler.MSG_LICENSE_DETAILS + "\n");
				msg.append(Scrambler.MSG_EXPIRES);
				msg.append(unlimitedTime? Scrambler.MSG_NEVER.toString(): sdf.format(features.getExpiry()));
				msg.append("\n");
				msg.append(Scrambler.MSG_MAX_PARALLEL_CONVS);
				msg.append(unlimitedConverters? Scrambler.MSG_UNLIMITED.toString(): Integer.toString(tmpMaxConverters));
				msg.append("\n");
				if (siteDetails!=null && !"".equals(siteDetails)) {
					msg.append(siteDetails);
					msg.append("\n");
				}
				msg.append(Scrambler.MSG_UPDATES_VALID_UNTIL.toString() + features.getUpdatesUntilExpiry());
				msg.append("\n");
				msg.append(Scrambler.MSG_MAX_TEMPLATES.toString()+
					(features.getMaxTemplates() == 0? Scrambler.MSG_UNLIMITED.toString():String.valueOf(features.getMaxTemplates())));	
				if (features.isTornadoKey()) {
					msg.append("\n");
					msg.append(Scrambler.MSG_KEY_SUITABLE_FOR_TORNADO);
				}
				String msgString = msg.toString();
				// Each newline becomes the prefix text, so every detail line carries it within the
				// single logged string.
				msgString = msgString.replaceAll("\n", Scrambler.MSG_LANRARIX_DASH_PREFIX.toString());
				if (Boolean.TRUE.equals(logDetails)) {
					if (LOG.isInfoEnabled()) {
						LOG.info(msgString);
					}
					System.out.println(msgString);
				}
			} catch (InvalidKeyException e) {
				if (e.getMessage()!=null) {
					StringBuffer message = new StringBuffer();
					// Fifteen asterisks make the decoder's message stand out in the log.
					for (int i=0; i<15; i++) message.append('*');
					message.append(' ');
					message.append(e.getMessage());
					LOG.fatal(message.toString());				
				} else {
					LOG.fatal(Scrambler.MSG_LICENSE_KEY
						+ " ["+ key + "] " + Scrambler.MSG_IS_NOT_VALID + ".");
				}
			}
		} else {
			LOG.fatal(Scrambler.MSG_NO_LICENSE_KEY_FOUND);
		}
		// Finals are assigned once from temporaries because they cannot be set on the several
		// paths inside the try.
		expired = tmpExpired;
		maxConverters = tmpMaxConverters;
		throttleLevel = tmpThrottleLevel;
		compatibleWithBuild = tmpCompatibleWithBuild;
		maxTemplates = tmpMaxTemplates;
		tornadoKey = tmpTornadoKey; 
	}

	/**
	 * Sets the key and site system properties from a stream, unless both are already configured.
	 * Blank and '#' lines are skipped. The last remaining line is the key, and all earlier lines,
	 * joined without separators, are the site. A stream with no such lines sets both to "". A null
	 * stream does nothing; otherwise the stream is closed.
	 */
	public static void setProps(InputStream in) throws IOException {
		if (!StringUtilities.isEmpty(DMProperties.getString(Scrambler.LANRARIX_KEY_PROP.toString())) &&
				!StringUtilities.isEmpty(DMProperties.getString(Scrambler.LANRARIX_SITE_PROP.toString()))	) {
			LOG.debug(Scrambler.LK_OVERRIDE_IN_PLACE);
			return;
		}else if(in!=null) {
			BufferedReader r=null;
			try {
				// Uses the platform default charset.
				r = new BufferedReader(new InputStreamReader(in));
				String line,key="";
				ArrayList lines = new ArrayList();
				while ((line = r.readLine()) != null) {
					line = line.trim();
					if(line.startsWith("#") || line.length()==0){	// key or site will not be prefixed with '#'
						continue;
					}
					lines.add(line);
					key=line;
				}
				// all lines but the last make up the site, the last line is the key
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<lines.size()-1;i++){
					sb.append(lines.get(i));
				}
				System.setProperty(Scrambler.LANRARIX_SITE_PROP.toString(),sb.toString());
				System.setProperty(Scrambler.LANRARIX_KEY_PROP.toString(),key);
			} finally {
				FileUtilities.close(r);
				FileUtilities.close(in);
			}
		}
	}

	/**
	 * Get the maximum number of converters allowed to be running in parallel.
	 * A value of 999 represents no restriction on the number of converters
	 * running.
	 * @return The value read from the license key.
	 */
	public int getMaxConverters() {
		return maxConverters;
	}

	/** This is checked against the system date set 
	 * on the current host running the service.
	 */
	public boolean isExpired() {
		return expired;
	}

	/** For throttling the service.
	 * 
	 */
	public int getThrottleLevel() {
		return throttleLevel;
	}

	public boolean compatibleWithBuild() {
		return compatibleWithBuild;
	}

	/** The number of templates that can be loaded into the system.
	 * 
	 * @return 0 means unlimited
	 */
	public int getMaxTemplates() {
		return maxTemplates;
	}

	/**
	 * Is this a key for Tornado?
	 */
	public boolean isTornadoKey() {
		return tornadoKey;
	}
}
