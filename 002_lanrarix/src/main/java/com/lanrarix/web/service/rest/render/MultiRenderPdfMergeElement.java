/*
 * Pairs one rendered PDF file with the render result describing it, from which the merger reads
 * page count, error flag and padding requests. The override name stays null until set, and cleanup
 * deletes the file.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.CoordinatedRenderResult;
import com.lanrarix.util.FileUtilities;

import java.io.File;

public class MultiRenderPdfMergeElement {
	
	
	File f;
	CoordinatedRenderResult renderResult;
	String overrideName; 
	
	public MultiRenderPdfMergeElement(File f, CoordinatedRenderResult renderResult) {
		this.f = f;
		this.renderResult = renderResult;
	}

	public File getFile() {
		return f;
	}
	
	public void cleanup() {
		FileUtilities.delete(f);
	}

	public boolean paddToEvenPage() {
		return renderResult.isPadToEvenPageRequested();
	}
	
	public boolean paddToOddPage() {
		return renderResult.isPadToOddPageRequested();
	}

	public String getOverrideName() {
		return overrideName;
	}

	public void setOverrideName(String overrideName) {
		this.overrideName = overrideName;
	}
}
