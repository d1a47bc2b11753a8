package com.lanrarix.util.mime.zip;

/**
 * Holds the entry name, mime type and contents flag of a {@link ZipEntryProcessor}.
 */
public abstract class AbstractZipEntryProcessor implements ZipEntryProcessor {

	private final String entryName;
	private final String mimeType;
	private final boolean inspectsContents;

	protected AbstractZipEntryProcessor(String entryName, String mimeType, boolean inspectsContents) {
		this.entryName = entryName;
		this.mimeType = mimeType;
		this.inspectsContents = inspectsContents;
	}

	public String getEntryName() {
		return entryName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean inspectsEntryContents() {
		return inspectsContents;
	}
}
