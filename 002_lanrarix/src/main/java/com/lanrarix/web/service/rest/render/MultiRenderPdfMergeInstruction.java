/*
 * Groups rendered PDF files into ordered sets, one set per output document, ready to be merged.
 * One constructor unpacks a zip of rendered parts into temp files. It pairs each entry, by
 * position, with the coordinated render result at the same index, and starts a new set whenever
 * that result requests a new file. The other constructor wraps already-rendered intermediate files
 * into a single set. Callers read the sets through items() and call cleanup() afterwards, which
 * runs cleanup on every element.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.document.CoordinatedRenderResult;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.common.RenderResultWithFile;
import com.lanrarix.web.service.common.ServiceResultRenderIntermediateSuccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipInputStream;

public class MultiRenderPdfMergeInstruction {

	private List<MultiRenderPdfMergeElementSet> pdfMergeSets = new ArrayList<MultiRenderPdfMergeElementSet>();
	private final boolean compressSingleDocument;

	/**
	 * Entry i of the zip is paired with coordinated result i, so the entries must be in result
	 * order, and an extra entry makes get(idx) throw. The first set is created and named from
	 * result 0 before any entry is read, so a successful run always yields at least one set, even
	 * for an empty zip. On any exception the finally block cleans up the elements already added
	 * and deletes the temp file in progress.
	 */
	public MultiRenderPdfMergeInstruction(RenderResultWithFile result, boolean compressSingleDocument) throws IOException {
		this.compressSingleDocument = compressSingleDocument;
		int idx = 0;
		ZipInputStream zipStream = new ZipInputStream(new FileInputStream(result.getFile()));
		boolean complete = false;
		File tmpFile = null;
		try{
			
			MultiRenderPdfMergeElementSet set = new MultiRenderPdfMergeElementSet();
			set.setOverrideName(result.getResult().getCoordinatedResults().get(idx).getNewFileName());
			
			pdfMergeSets.add(set);
			
			while(zipStream.getNextEntry() != null){
				// The idx > 0 guard sends the first entry into the set created above, so a
				// new-file request on result 0 cannot leave an empty leading set.
				if(idx > 0 && result.getResult().getCoordinatedResults().get(idx).isNewFileRequested()){
					set = new MultiRenderPdfMergeElementSet();
					set.setOverrideName(result.getResult().getCoordinatedResults().get(idx).getNewFileName());
					pdfMergeSets.add(set);
				}
				tmpFile = FileUtilities.createTempFile("dmmerg", "mpdf");
				FileUtilities.streamOut(zipStream, tmpFile);
				set.add(new MultiRenderPdfMergeElement(tmpFile, result.getResult().getCoordinatedResults().get(idx)));
				// Once the element holds the file, clearing tmpFile keeps the finally block from
				// deleting it; the element's own cleanup then covers it.
				tmpFile = null;
				idx++;
			}
			complete = true;
		}finally{
			if(!complete){
				cleanup();
				if(tmpFile != null){
					tmpFile.delete();
				}
			}
			zipStream.close();
		}
	}
	
	/**
	 * All results go into one set with no override name; an empty collection adds no set, so
	 * items() is then empty.
	 */
	public MultiRenderPdfMergeInstruction(Collection<ServiceResultRenderIntermediateSuccess> results, boolean compressSingleDocument){
		this.compressSingleDocument = compressSingleDocument;
		MultiRenderPdfMergeElementSet set = new MultiRenderPdfMergeElementSet();
		for(ServiceResultRenderIntermediateSuccess result : results){
			set.add(new MultiRenderPdfMergeElement(result.getRenderedFile(), new CoordinatedRenderResult(result.getRenderResult().getResult())));
		}
		if(!set.isEmpty()){
			pdfMergeSets.add(set);
		}
	}
	
	public List<MultiRenderPdfMergeElementSet> items(){
		return pdfMergeSets;
	}

	public boolean isCompressSingleDocument() {
		return compressSingleDocument;
	}
	
	public static class MultiRenderPdfMergeElementSet{
		private List<MultiRenderPdfMergeElement> items = new ArrayList<MultiRenderPdfMergeElement>();
		private String overrideName;
		
		public List<MultiRenderPdfMergeElement> getItems(){
			return items;
		}
		
		public String getOverrideName() {
			return overrideName;
		}

		public void setOverrideName(String overrideName) {
			this.overrideName = overrideName;
		}

		public void add(MultiRenderPdfMergeElement e){
			items.add(e);
		}
		
		public boolean isEmpty(){
			return items.isEmpty();
		}
	}
	
	/**
	 * The first constructor also calls this when reading the zip fails part way.
	 */
	public void cleanup(){
		for(MultiRenderPdfMergeElementSet set : pdfMergeSets){
			for(MultiRenderPdfMergeElement i : set.items){
				i.cleanup();
			}
		}
	}
}
